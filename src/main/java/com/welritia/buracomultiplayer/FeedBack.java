/*
 * Collects a feedback comment with the player's email and sends it over the socket as an "FDBK"
 * event. bindViews fills in and locks the name, and the email too when one is stored; then
 * applyFonts and layoutViews scale text and sizes through the shared CommonData singleton. onClick
 * validates a send tap, shows a loader and sends the event. The "FDBK" reply arrives through the
 * static messageHandler, which hides the loader and shows a thank-you dialog, while a
 * connection-close event finishes the activity instead.
 */
package com.welritia.buracomultiplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.FontLoader;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import org.json.JSONObject;

public class FeedBack extends BaseActivity implements View.OnClickListener {

	FontLoader fontLoader;
	SoundManager soundManager;
	Context context;

	Button sendButton;
	Button closeButton;
	EditText nameEdit, emailEdit, commentEdit;
	TextView title;

	CommonData screenScaler=CommonData.getInstance();
	
	/**
	 * Registered with SocketManager in init and again in onResume, and cleared in finish.
	 */
	public static Handler messageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		init();
	}

	private void init() {
		fontLoader = new FontLoader(this);
		soundManager = SoundManager.getInstance(getApplicationContext());
		context = this;
		
		createHandler();
		screenScaler.socketManager=SocketManager.getInstance(context);
		SocketManager.setHandler(messageHandler);
		
		bindViews();
	}

	private void createHandler() {

		messageHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String event_name = "";
				try {
					// A message without "en" leaves event_name empty and matches no branch; both
					// event names are compared ignoring case.
					if (msg.obj != null && msg.obj.toString().contains("en")) {
						JSONObject messageObject = new JSONObject(msg.obj.toString());
						event_name = messageObject.getString("en");
					}
					if (event_name.equalsIgnoreCase("FDBK")) {
						screenScaler.hideLoader();
						// The loader that onClick showed for a send is hidden here once the reply
						// arrives.
						screenScaler.showMessageDialog(FeedBack.this, "Feedback", "Thanks for the feedback!", 1);
					}
					else if (event_name.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {
						screenScaler.hideLoader();
						finish();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Returning false leaves the message unconsumed, so the Handler's own
				// handleMessage also runs.
				return false;
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		messageHandler=null;
		overridePendingTransition(R.anim.none, R.anim.popup_close);
	}
	private void bindViews() {
		nameEdit = (EditText) findViewById(R.id.name);
		emailEdit = (EditText) findViewById(R.id.email);
		commentEdit = (EditText) findViewById(R.id.comment);
		sendButton = (Button) findViewById(R.id.send_now);
		title = (TextView) findViewById(R.id.txt_title);
		closeButton = (Button) findViewById(R.id.btn_close);

		closeButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);


		int padding=screenScaler.scaleWidthValue(15);
		nameEdit.setPadding(padding, 0, padding, 0);
		emailEdit.setPadding(padding, 0, padding, 0);
		commentEdit.setPadding(padding, padding, padding, 0);

		// The name always comes from stored preferences and cannot be edited.
		nameEdit.setText(""+PrefrenceManager.getUserName());
		nameEdit.setEnabled(false);

		// The email is filled in and locked only when preferences hold a non-empty one; otherwise
		// the field stays empty and editable.
		if(!PrefrenceManager.getEmailId().equals(""))
		{
			emailEdit.setText(""+PrefrenceManager.getEmailId());
			emailEdit.setEnabled(false);
		}

		applyFonts();
		layoutViews();
	}

	private void layoutViews() {
		int x,y;
		FrameLayout.LayoutParams params;
		
		screenScaler.setScaledSize(850, 720);
		params=(FrameLayout.LayoutParams)findViewById(R.id.main_frm1).getLayoutParams();
		params.width=screenScaler.scaledWidth;
		params.height=screenScaler.scaledHeight;
		
		screenScaler.setScaledSize(823,720);
		params=(FrameLayout.LayoutParams)findViewById(R.id.main_frame).getLayoutParams();
		params.width=screenScaler.scaledWidth;
		params.height=screenScaler.scaledHeight;
		
		screenScaler.setScaledSize(85, 85);
		params=(FrameLayout.LayoutParams)findViewById(R.id.btn_close).getLayoutParams();
		params.width=screenScaler.scaledWidth;
		// Height reads scaledWidth as well, keeping the close button square.
		params.height=screenScaler.scaledWidth;
		params.topMargin=screenScaler.scaleHeight(160);
		params.leftMargin=screenScaler.scaleWidthValue(380);


		params=(FrameLayout.LayoutParams)findViewById(R.id.txt_title).getLayoutParams();
		params.topMargin=screenScaler.scaleHeight(40);
		
		params=(FrameLayout.LayoutParams)findViewById(R.id.lnr_feedback_data).getLayoutParams();
		params.topMargin=screenScaler.scaleHeight(200);

		// The name and email fields share this 451 by 58 size, because x and y are reused for the
		// email without another setScaledSize call.
		screenScaler.setScaledSize(451, 58);
		x=screenScaler.scaledWidth;
		y=screenScaler.scaledHeight;
		LinearLayout.LayoutParams params1=(LinearLayout.LayoutParams)nameEdit.getLayoutParams();
		params1.width=x;
		params1.height=y;
		
		//Email
		params1=(LinearLayout.LayoutParams)emailEdit.getLayoutParams();
		params1.width=x;
		params1.height=y;
		// Equal top and bottom margins space the email field between the name and comment fields.
		params1.topMargin=params1.bottomMargin=screenScaler.scaleHeight(10);
		
		screenScaler.setScaledSize(451, 224);
		x=screenScaler.scaledWidth;
		y=screenScaler.scaledHeight;
		LinearLayout.LayoutParams params3=(LinearLayout.LayoutParams)commentEdit.getLayoutParams();
		params3.width=x;
		params3.height=y;
		
		screenScaler.setScaledSize(638,4);
		x=screenScaler.scaledWidth;
		y=screenScaler.scaledHeight;
		LinearLayout.LayoutParams params2=(LinearLayout.LayoutParams)findViewById(R.id.lin_img).getLayoutParams();
		params2.width=x;
		params2.height=y;
		params2.bottomMargin=screenScaler.scaleHeight(20);
		params2.topMargin=screenScaler.scaleHeight(10);

		//Send Button
		screenScaler.setScaledSize(182, 52);
		x=screenScaler.scaledWidth;
		y=screenScaler.scaledHeight;
		
		LinearLayout.LayoutParams params4=(LinearLayout.LayoutParams)sendButton.getLayoutParams();
		params4.width=x;
		params4.height=y;
	}

	private void applyFonts() {
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(40));
		title.setTypeface(FontLoader.bodyTypeface);
		nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(24));
		nameEdit.setTypeface(FontLoader.titleTypeface);
		emailEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(24));
		emailEdit.setTypeface(FontLoader.titleTypeface);
		commentEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(24));
		commentEdit.setTypeface(FontLoader.titleTypeface);
		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(30));
		sendButton.setTypeface(FontLoader.titleTypeface);
	}

	@Override
	protected void onResume() {
		super.onResume();
		screenScaler.context=this;
		screenScaler.activity=this;
		SocketManager.setHandler(messageHandler);
		SocketManager.context=this;
	}
	
	private long lastClickTime=0;
	@Override
	public void onClick(View v) {
		// Taps within 500 ms of the last accepted tap are dropped, and only accepted taps reset
		// lastClickTime, so a quick double tap sends once.
		if (SystemClock.elapsedRealtime() - lastClickTime < 500){
			return;
		}
		lastClickTime=SystemClock.elapsedRealtime();
		if(v==closeButton)
		{
			screenScaler.animateClick(v);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 100);
		}
		else if(v==sendButton)
		{
			screenScaler.animateClick(v);
			final String name=nameEdit.getText().toString();
			final String email=emailEdit.getText().toString();
			final String comment=commentEdit.getText().toString();

			if(name.trim().length()!=0 && email.trim().length()!=0 && comment.trim().length()!=0)
			{
				if(isValidEmail(email))
				{
					screenScaler.showLoader(this,getResources().getString(R.string.Please_Wait));
					// The typed name is not sent; the request carries the stored user id, the
					// comment and the email. The loader stays up until the handler sees the FDBK
					// reply or a close event.
					screenScaler.sendEvent("FDBK",RequestBuilder.buildMessageData(PrefrenceManager.getStoredUserId(),comment,email));
				}
				else
					screenScaler.showMessageDialog(this, "Alert", "Please Enter proper Email.", 0);
			}
			else
				screenScaler.showMessageDialog(this, "Alert", "Blank field Not allowed.", 0);
		}
	}

	/**
	 * Null or empty input returns false without reaching the pattern. Otherwise the whole text
	 * must match Patterns.EMAIL_ADDRESS, so surrounding spaces or extra text make it fail.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
}
