/*
 * Uploads one image file as a multipart POST to the server's "upload" path while a horizontal
 * progress dialog shows the percentage sent, then hands the server's reply text to the profile
 * screen's handler. onPreExecute builds an HTTP client and shows the dialog on the UI thread.
 * doInBackground builds and sends the request, publishing progress as the entity reports bytes
 * written. onProgressUpdate and onPostExecute then update and dismiss the dialog. The totalSize
 * field is shared between the request setup and the progress callback.
 */
package com.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.welritia.buracomultiplayer.ProfileActivity;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/*
 * AsyncTask<Params, Progress, Result>
 */
public class PictureUploadTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Supplies serverConfig, the JSON object that BASE_URL is read from in doInBackground.
     */
    CommonData mData = CommonData.getInstance();
    private Context context;
    private String filePath;
    private HttpClient httpClient;
    private long totalSize;
    private ProgressDialog progressDialog;

    /**
     * The context must be an Activity, because onPreExecute casts it to read the activity window's
     * system UI flags.
     */
    public PictureUploadTask(Context context, String filePath) {
        this.context = context;
        this.filePath = filePath;
    }

    @Override
    protected void onPreExecute() {
        // setting http parameters
        HttpParams httpParams = new BasicHttpParams();
        // The value is 10,000 ms and is used for both the connect timeout and the socket read
        // timeout.
        int connectionTimeout = 1000 * 10;
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, connectionTimeout);
        httpClient = new DefaultHttpClient(httpParams);

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Uploading Picture...");
        progressDialog.setCancelable(false);

        // The window is shown while not focusable, given the activity's system UI visibility
        // flags, and only then made focusable again, so the dialog carries the same system bar
        // state as the activity.
        progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        progressDialog.show();

        progressDialog.getWindow().getDecorView()
            .setSystemUiVisibility(((Activity) context).getWindow().getDecorView().getSystemUiVisibility());

        progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            File sourceFile = new File(filePath);
            String strUrl = null;
            try {
                // If BASE_URL is missing, the JSONException is only printed and strUrl stays null.
                strUrl = mData.serverConfig.getString("BASE_URL");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // BASE_URL is joined to "upload" with no separator added, so any slash must already be
            // part of BASE_URL.
            HttpPost httpPost = new HttpPost(strUrl + "upload");

            DebugLog.log("<<<<<<<<<< url   " + strUrl);

            MultipartProgressEntity entity = new MultipartProgressEntity(new MultipartProgressEntity.ProgressListener() {
                @Override
                public void transferred(long s) {
                    // Runs on the background thread while the entity is written, and
                    // publishProgress hands the value to onProgressUpdate on the UI thread; for
                    // example, 250000 of 1000000 bytes gives (0.25 * 100) = 25.
                    publishProgress((int) ((s / (float) totalSize) * 100));
                    Log.d("DEBUG", s + " - " + totalSize);
                }

            });

            // The file is always labelled image/jpeg, and the stored user id goes with it as the
            // "id" part.
            entity.addPart("photos", new FileBody(sourceFile, "image/jpeg"));
            entity.addPart("id", new StringBody(PrefrenceManager.getStoredUserId()));

            // This must run after both parts are added and before execute, because the progress
            // callback divides by it.
            totalSize = entity.getContentLength();
            httpPost.setEntity(entity);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            String serverResponse = EntityUtils.toString(httpResponse.getEntity());
            DebugLog.log("WWWWWWWWWWW UPLOAD :: " + serverResponse);
            // The profile handler receives what 103 with the raw response string as obj.
            Message msg = new Message();
            msg.what = 103;
            msg.obj = serverResponse;
            ProfileActivity.handler.sendMessage(msg);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // The value is a percentage from 0 to 100, which matches ProgressDialog's default maximum
        // of 100.
        progressDialog.setProgress(progress[0]);

    }

    @Override
    protected void onPostExecute(Void result) {
        progressDialog.dismiss();
    }
}
