/*
 * Exercises the user's own ProfileActivity: renaming with validation, buying an avatar against the
 * chip balance, and uploading a picture from the gallery or the camera. Native graphics mode is
 * needed so that jpeg() really encodes and ImageIO can decode the uploaded result. The gallery
 * path feeds a registered content stream to onActivityResult. The camera path uses MediaScanner,
 * registered under MediaStore.AUTHORITY, to learn the file the app gave the camera; the test then
 * writes a JPEG there itself. uploaded() waits for the stored picture path to become a new .jpg
 * address.
 */
package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.utils.PrefrenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The user's own profile from the Dashboard's profile button: name, avatar, picture upload. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends FromDashboard {

    /**
     * The device's media scanner, which Android asks (MediaStore.scanFile) for a content Uri in place of the
     * camera's file Uri when the app targets an SDK below 30; it keeps the scanned file's path.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Null until call() runs; the camera test writes its JPEG to this path.
         */
        String path;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg is the path being scanned; the Uri returned under EXTRA_STREAM is what the
            // caller uses for that file.
            path = arg;
            Bundle out = new Bundle();
            // A fixed Uri, different from the gallery's, so the two pictures cannot be confused.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }

        @Override
        public boolean onCreate() {
            // True means the provider loaded, so the resolver will route calls to it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    ProfileActivity profile() {
        dashboard();
        // Reaches the profile through the Dashboard's button as a guest.
        return open(R.id.btn_profile, ProfileActivity.class);
    }

    /** The edit-picture button, past the storage permission, and one choice of its dialog. */
    void changePicture(int choice) {
        // Granting storage permission first makes the button open its choice dialog directly. The
        // choices are button1 for avatar, button2 for gallery and button3 for camera.
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.id.btn_edit_pic);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        app.run(300);
    }

    @Test
    public void ownProfileShowsAndRenames() {
        ProfileActivity profile = profile();
        assertEquals(me.name, text(R.id.txt_username));
        assertEquals("Unique ID : " + me.uin, text(R.id.txt_uniqueid));
        // A new guest starts at level 1 with 10,000 chips, shown as 10K.
        assertEquals("Level : 1", text(R.id.txt_level));
        assertEquals("10K", text(R.id.txt_chips));
        // lin_bottom holds the buddy and report actions, so it is hidden on the user's own
        // profile.
        assertEquals(View.GONE, profile.findViewById(R.id.lin_bottom).getVisibility());

        // The first tap switches to editing with the current name filled in; each later tap tries
        // to save.
        tap(R.id.btn_edit_name);
        EditText name = profile.findViewById(R.id.edt_user_name);
        assertEquals(me.name, name.getText().toString());
        name.setText("");
        tap(R.id.btn_edit_name);
        // An empty name only sets the field's error and sends no EN.
        assertEquals("Please enter name", name.getError());
        assertTrue(server.received("EN").isEmpty());

        name.setText("Ace");
        tap(R.id.btn_edit_name);
        // A valid name must reach the label, the server's record and the stored preference.
        assertTrue(app.waitFor(() -> text(R.id.txt_username).equals("Ace"), 5000));
        assertEquals("Ace", me.name);
        assertEquals("Ace", PrefrenceManager.getUserName());
    }

    @Test
    public void avatarIsBoughtOrRefused() {
        profile();
        changePicture(R.id.button1); // Avatar: GAA
        assertTrue(app.waitFor(AvatarScreen.class, 5000) != null);
        // Refused because the balance of 10,000 is below the avatar's price.
        row(R.id.avatar_grid, 4, R.id.main_frame).performClick(); // 1,000,000 chips
        assertTrue(app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        assertEquals("Out of Chips", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        row(R.id.avatar_grid, 2, R.id.main_frame).performClick(); // 500 chips
        assertTrue(app.waitFor(() -> app.front() instanceof ProfileActivity, 5000));
        // Row 2 is stored as avatar3.png, and 10,000 - 500 leaves 9,500, shown as 9.5K.
        assertEquals("avatar3.png", PrefrenceManager.getProfilePicPath());
        assertEquals("avatar3.png", me.pp);
        assertEquals(9500, me.chips);
        assertEquals("9.5K", text(R.id.txt_chips));
    }

    @Test
    public void pictureFromGalleryOrCameraIsCroppedAndUploaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with shared storage
        ProfileActivity profile = profile();
        changePicture(R.id.button2); // Gallery
        // The gallery choice sends ACTION_PICK, recorded among app.others.
        assertEquals(Intent.ACTION_PICK, last().getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked Uri serves a 120×80 JPEG, and request code 1 returns it to the gallery
        // branch.
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(120, 80)));
        shadowOf(profile).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        String first = uploaded(null);
        // Cropped to the shorter side: 120×80 becomes 80×80.
        assertEquals(80, ImageIO.read(new URL(first)).getWidth()); // cropped square
        assertEquals(80, ImageIO.read(new URL(first)).getHeight());
        // The upload's progress dialog ends at 100.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());

        // Registered only now, so the gallery step ran without a scanner.
        MediaScanner scanner = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        changePicture(R.id.button3); // Camera
        Intent camera = last();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app has already passed the scanner its camera file path, so writing a 60×90 JPEG
        // there stands for the photo. Request code 2 with null data returns to the camera branch.
        try (OutputStream out = new FileOutputStream(scanner.path)) {
            out.write(jpeg(60, 90));
        }
        shadowOf(profile).callOnActivityResult(2, Activity.RESULT_OK, null);
        // The shorter side is 60 this time, and passing first makes the wait ignore the earlier
        // upload.
        assertEquals(60, ImageIO.read(new URL(uploaded(first))).getHeight());
    }

    Intent last() {
        // The newest intent the app sent outside itself, here the gallery or camera request.
        return app.others.get(app.others.size() - 1);
    }

    /** Waits for the upload's answer to become the picture (not before); its address. */
    String uploaded(String before) {
        // A null before accepts any .jpg. A path must also end in /images/ plus the name the
        // server stored as me.pp.
        assertTrue(app.waitFor(() -> PrefrenceManager.getProfilePicPath().endsWith(".jpg")
                && !PrefrenceManager.getProfilePicPath().equals(before), 10000));
        assertTrue(PrefrenceManager.getProfilePicPath().endsWith("/images/" + me.pp));
        return PrefrenceManager.getProfilePicPath();
    }

    static byte[] jpeg(int width, int height) {
        // A solid blue bitmap of the given size, encoded as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
