/*
 * Shows the boot (entry) chip amounts held in the shared CommonData.bootValues as a grid, with two
 * selectors that set the player count to 2 or 4. Pressing a cell's Select button stores the chosen
 * amount in gameManager, posts it with the player count to Dashboard.messageHandler, sends a "UEC"
 * event and closes the screen. Socket traffic is routed to the static handler, which closes the
 * screen when the "Conn_message_remove_and_closeActivity" event arrives. onResume re-registers
 * that handler and this activity on the shared singletons, and finish clears the handler's queue
 * and nulls it.
 */
package com.welritia.buracomultiplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.Keys;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import org.json.JSONObject;

public class BootAmountTable extends BaseActivity implements OnClickListener{

	ImageView leftSelector, rightSelector;
	TextView titleText, subtitleText,subtitleText2;
	GridView gridView;
	Button closeButton;
	FontLoader fontHelper;
	SoundManager soundManager;

	Context context;
	/**
	 * Static so SocketManager and other screens can reach it; it is replaced on every onCreate and
	 * set to null in finish.
	 */
	public static Handler handler;
	CommonData gameManager = CommonData.getInstance();
	/**
	 * Defaults to 2, which matches the left selector; onClick sets it to 2 or 4 and selectAmount
	 * sends it.
	 */
	int playerCount = 2;
	/**
	 * One value per bootValues record, in the same order, so a grid position indexes both the
	 * shown amount and the amount sent on Select.
	 */
	private long[] chipValues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_boot_amount_table);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 

		// Must run before the grid is filled, because bindViews assigns gridView, which is used by
		// setAdapter below.
		initialize();

		DebugLog.log("<<<<<<<<<<< PrivateTableBootValue " + gameManager.bootValues.size());
		// Every record must carry a numeric Keys.ENTRY_KEY entry, otherwise Long.valueOf throws here and
		// onCreate fails. An empty list gives an empty grid.
		chipValues = new long[gameManager.bootValues.size()];
		for(int i=0;i<gameManager.bootValues.size();i++){
			chipValues[i] = Long.valueOf(gameManager.bootValues.get(i).get(Keys.ENTRY_KEY));
		}
		gridView.setAdapter(new BootAmountAdapter());
	}

	private void initialize() {
		fontHelper = new FontLoader(this);
		soundManager = SoundManager.getInstance(getApplicationContext());
		context = BootAmountTable.this;

		// Builds the handler first so the call to SocketManager.setHandler just after registers a
		// non-null handler.
		createHandler();
		gameManager.socketManager = SocketManager.getInstance(context);
		SocketManager.setHandler(handler);

		bindViews();
		layoutViews();
	}

	private void createHandler() {
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				String type = "";
				try {
					if (msg.obj != null) {
						// Quick text check before parsing: a payload without "en" leaves type
						// empty and nothing happens, while text that contains "en" but is not JSON
						// throws in the JSONObject constructor and ends in the catch below.
						if (msg.obj.toString().contains("en")) {
							JSONObject data = new JSONObject(msg.obj.toString());
							type = data.getString("en");

						}
					}
					if (type.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {

						gameManager.hideLoader();
						BootAmountTable.this.finish();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}


				// Returning false marks the message as not consumed, so Handler's own
				// handleMessage still runs after this callback.
				return false;
			}
		});
	}

	/*
	 * @description find the widget
	 */
	private void bindViews() {

		titleText = (TextView) findViewById(R.id.txt_title);
		closeButton = (Button) findViewById(R.id.btn_close);
		leftSelector = (ImageView) findViewById(R.id.select2);
		rightSelector = (ImageView) findViewById(R.id.select4);
		subtitleText = (TextView) findViewById(R.id.title2);
		subtitleText2 = (TextView) findViewById(R.id.title4);
		gridView = (GridView) findViewById(R.id.gridView1);

		// Sizes are set in raw pixels from scaleWidthFloat, so text tracks the screen width rather
		// than the density.
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameManager.scaleWidthFloat(40));
		titleText.setTypeface(FontLoader.bodyTypeface);
		subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameManager.scaleWidthFloat(24));
		subtitleText.setTypeface(FontLoader.bodyTypeface);
		subtitleText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameManager.scaleWidthFloat(24));
		subtitleText2.setTypeface(FontLoader.bodyTypeface);

		closeButton.setOnClickListener(this);
		leftSelector.setOnClickListener(this);
		rightSelector.setOnClickListener(this);
	}

	/*
	 * @description fill the chips table
	 */
	private class BootAmountAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			// The count is fixed when onCreate fills chipValues; later changes to bootValues do
			// not reach the grid.
			return chipValues.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the chip amount; amounts are read straight from
			// chipValues.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Holds one cell's child views; it is stored with setTag so recycled cells skip the
		 * findViewById lookups.
		 */
		class ViewHolder {
			TextView chipsText;
			ImageView chipsImage, starImage;
			FrameLayout packFrame;
			Button priceButton;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			// Inflating, fonts and sizing happen only for new cells; a recycled cell keeps its
			// sizes and only the per-position content below is rebound.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.chips_store_adpter, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.chipsText = (TextView) convertView.findViewById(R.id.txt_chips);
				viewHolder.packFrame = (FrameLayout) convertView.findViewById(R.id.frm_pack);
				viewHolder.chipsImage = (ImageView) convertView.findViewById(R.id.img_chips);
				viewHolder.starImage = (ImageView) convertView.findViewById(R.id.img_star);
				viewHolder.priceButton = (Button) convertView.findViewById(R.id.btn_price);
				viewHolder.priceButton.setBackgroundResource(R.drawable.btn_select);

				viewHolder.chipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameManager.scaleWidthFloat(26));
				viewHolder.priceButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameManager.scaleWidthFloat(26));
				viewHolder.chipsText.setTypeface(FontLoader.bodyTypeface);
				viewHolder.priceButton.setTypeface(FontLoader.bodyTypeface);

				// setScaledSize writes into gameManager.scaledWidth and scaledHeight, and each
				// call overwrites them, so each pair must be read before the next setScaledSize.
				gameManager.setScaledSize(204, 179);
				LayoutParams frameParam = (LayoutParams) convertView.findViewById(R.id.main_frm).getLayoutParams();
				frameParam.width = gameManager.scaledWidth;
				frameParam.height = gameManager.scaledHeight;
				frameParam.topMargin = gameManager.scaleHeight(5);

				frameParam = (LayoutParams) convertView.findViewById(R.id.frm_pack).getLayoutParams();
				frameParam.width = gameManager.scaledWidth;
				frameParam.height = gameManager.scaledHeight;

				gameManager.setScaledSize(82, 75);
				LinearLayout.LayoutParams linParam = (LinearLayout.LayoutParams) convertView.findViewById(R.id.img_chips).getLayoutParams();
				linParam.width = gameManager.scaledWidth;
				linParam.height = gameManager.scaledHeight;
				linParam.topMargin = linParam.bottomMargin = gameManager.scaleHeight(5);

				gameManager.setScaledSize(138, 44);
				linParam = (LinearLayout.LayoutParams) convertView.findViewById(R.id.btn_price).getLayoutParams();
				linParam.width = gameManager.scaledWidth;
				linParam.height = gameManager.scaledHeight;

				gameManager.setScaledSize(200, 200);
				frameParam = (LayoutParams) viewHolder.starImage.getLayoutParams();
				frameParam.width = gameManager.scaledWidth;
				// The star is made square from the scaled width, so the height given to
				// setScaledSize above has no effect here.
				frameParam.height = gameManager.scaledWidth;

				convertView.setTag(viewHolder);

			} else {

				viewHolder = (ViewHolder) convertView.getTag();


			}
			// Rows alternate backgrounds: positions 0 and 2 get bg_chips_up, positions 1 and 3 get
			// bg_chips_down.
			if (position % 2 == 0) {

				viewHolder.packFrame.setBackgroundResource(R.drawable.bg_chips_up);

			} else {

				viewHolder.packFrame.setBackgroundResource(R.drawable.bg_chips_down);

			}
			viewHolder.chipsImage.setBackgroundResource(R.drawable.chips2);



			viewHolder.chipsText.setText(""+gameManager.formatCompactNumber(chipValues[position]));
			viewHolder.priceButton.setText("Select");
			// A fresh listener is set on every bind, so a recycled cell's button captures its
			// current position and not the one it was first built for.
			viewHolder.priceButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) {
						return;
					}
					lastClickTime = SystemClock.elapsedRealtime();
					try {
						gameManager.animateClick(v);
						// selectAmount finishes the activity, so at most one selection leaves this
						// screen.
						selectAmount(position);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			return convertView;
		}

	}


	/*
	 * @description sends the selected boot amount and player count to the dashboard
	 */
	private void selectAmount(int position) {
		try {
			JSONObject data = new JSONObject();
			Message msg = new Message();
			// Dashboard's handler receives a JSON string in obj whose "en" is SELECTED_BOOT_PLAY,
			// with the amount and the player count.
			msg.what = 108;

			data.put("nor_ent_chips", chipValues[position]);
			data.put("player", playerCount);
			
			data.put("en", "SELECTED_BOOT_PLAY");
			msg.obj = data.toString();

			// Stored in the shared gameManager before notifying, so the amount is kept even when
			// the Dashboard handler is null and the message is dropped.
			gameManager.bootValue = chipValues[position];
			if (Dashboard.messageHandler != null)
				Dashboard.messageHandler.sendMessage(msg);
			// This event is sent whether or not the Dashboard message was delivered.
			gameManager.sendEvent("UEC", RequestBuilder.buildChipsData());

			// Inside the try, so an exception on any earlier line skips finish and the screen
			// stays open.
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}


	/**
	 * Scales the header, selectors and grid to the screen size.
	 */
	private void layoutViews() {

		// Header Row
		gameManager.setScaledSize(1042, 82);
		// Each block sets a design size with setScaledSize and then copies the scaled values into
		// that view's layout params.
		LayoutParams frmLayoutParams = (LayoutParams) findViewById(R.id.txt_title).getLayoutParams();
		frmLayoutParams.width = gameManager.scaledWidth;
		frmLayoutParams.height = gameManager.scaledHeight;
		frmLayoutParams.topMargin = gameManager.scaleHeight(20);
        gameManager.setScaledSize(85, 85);
		frmLayoutParams = (LayoutParams) findViewById(R.id.btn_close).getLayoutParams();
		frmLayoutParams.width = gameManager.scaledWidth;
		// The close button is made square from the scaled width.
		frmLayoutParams.height = gameManager.scaledWidth;
		frmLayoutParams.topMargin = gameManager.scaleHeight(25);
		// Horizontal margins use scaleWidthValue and vertical ones use scaleHeight, so each tracks
		// its own screen axis.
		frmLayoutParams.rightMargin = gameManager.scaleWidthValue(25);

		// Body List
		gameManager.setScaledSize(1112, 559);
		frmLayoutParams = (LayoutParams) findViewById(R.id.lin_list).getLayoutParams();
		frmLayoutParams.width = gameManager.scaledWidth;
		frmLayoutParams.height = gameManager.scaledHeight;
		frmLayoutParams.topMargin = gameManager.scaleHeight(50);

		gameManager.setScaledSize(187, 58);
		LinearLayout.LayoutParams linLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.lin_2).getLayoutParams();
		linLayoutParams.width = gameManager.scaledWidth;
		linLayoutParams.height = gameManager.scaledHeight;

		gameManager.setScaledSize(43, 47);
		linLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.select2).getLayoutParams();
		linLayoutParams.width = gameManager.scaledWidth;
		linLayoutParams.height = gameManager.scaledHeight;

		gameManager.setScaledSize(187, 58);
		linLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.lin_4).getLayoutParams();
		linLayoutParams.width = gameManager.scaledWidth;
		linLayoutParams.height = gameManager.scaledHeight;
		linLayoutParams.leftMargin = gameManager.scaleWidthValue(40);

		gameManager.setScaledSize(43, 47);
		linLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.select4).getLayoutParams();
		linLayoutParams.width = gameManager.scaledWidth;
		linLayoutParams.height = gameManager.scaledHeight;

		gameManager.setScaledSize(800, 4);
		linLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.line).getLayoutParams();
		linLayoutParams.width = gameManager.scaledWidth;
		linLayoutParams.height = gameManager.scaledHeight;
		linLayoutParams.topMargin = gameManager.scaleHeight(10);

		gameManager.setScaledSize(1000,420);
		// The grid gets a fixed scaled box; cells beyond it scroll inside the GridView.
		linLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.gridView1).getLayoutParams();
		linLayoutParams.width = gameManager.scaledWidth;
		linLayoutParams.height = gameManager.scaledHeight;
	}//End of Scaling


	/**
	 * Starts at 0 and is shared by onClick and every grid Select button.
	 */
	private long lastClickTime = 0;

	@Override
	public void onClick(View v) {

		// Taps within 500 ms of the last one are ignored, across close, both selectors and the
		// grid's Select buttons. The first tap always passes, since lastClickTime starts at 0.
		if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) {
			return;
		}
		lastClickTime = SystemClock.elapsedRealtime();

		if(v==closeButton){

			gameManager.animateClick(v);
			// finish runs 100 ms later on a new Handler for the current thread, after animateClick
			// has started; finish does not remove this Runnable, because it is not posted on the
			// static handler.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					finish();


				}
			}, 100);

		}else if(v == leftSelector){
			SoundManager.playButtonClick();
			// Only the backgrounds show which selector is active; the selection itself lives in
			// playerCount.
			leftSelector.setBackgroundResource(R.drawable.select1);
			rightSelector.setBackgroundResource(R.drawable.select);
			playerCount = 2;

		}else if(v == rightSelector){
			SoundManager.playButtonClick();
			rightSelector.setBackgroundResource(R.drawable.select1);
			leftSelector.setBackgroundResource(R.drawable.select);
			playerCount = 4;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points the shared singletons back at this activity each time it returns to the front, so
		// socket messages reach this screen's handler and not one registered by another screen in
		// between.
		gameManager.context = this;
		gameManager.activity = this;
		SocketManager.setHandler(handler);
		SocketManager.context = this;
	}

	@Override
	public void finish() {
		super.finish();
		// finish may run more than once (e.g. a quick double tap on "Select")
		if (handler != null) {
			// Drops any messages still queued on the static handler, so none is handled after the
			// screen has closed.
			handler.removeCallbacksAndMessages(null);
		}
		handler = null;

		// Runs after super.finish so the popup_close animation replaces the default exit
		// transition.
		overridePendingTransition(R.anim.none, R.anim.popup_close);
		DebugLog.log("<<<<<<<<<< bootAmount finish");
	}



}
