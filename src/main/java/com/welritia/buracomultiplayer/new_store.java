/*
 * Runs a chip-pack store screen. On creation it shows a loader and emits a "CS" socket event; the
 * reply reaches uiHandler, and parseChipList fills items_chips, shows the packs in the grid and,
 * on the first load, binds the billing service and starts IabHelper. Once bound, the service's SKU
 * details overwrite each pack's Price with the store's own price string. Tapping a price launches
 * a purchase; a successful one is sent to the server as "HP" with its token, then consumed, and
 * the "HP" reply opens a result dialog. items_chips is the state shared by the adapter, the SKU
 * query and every billing listener.
 */
package com.welritia.buracomultiplayer;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.billing.util.IabHelper;
import com.billing.util.IabResult;
import com.billing.util.Inventory;
import com.billing.util.Purchase;
import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the click listener, but only btn_close is handled.
 */
public class new_store extends BaseActivity implements View.OnClickListener {

	/**
	 * Set when the raw billing service connects and cleared on disconnect; used only for
	 * getSkuDetails and to decide whether to unbind.
	 */
	IInAppBillingService mService;
	FontLoader fonts;
	SoundManager soundManager;
	Button btn_close;
	TextView txt_title;
	private Dialog dialog;
	GridView griddata;
	/**
	 * Pack images indexed by grid position, so position 0 shows chips6 and position 5 shows
	 * chips1.
	 */
	int img_arr_chips[] = { R.drawable.chips6, R.drawable.chips5,
			R.drawable.chips4, R.drawable.chips3, R.drawable.chips2,
			R.drawable.chips1 };

	/**
	 * Shared singleton; setScaledSize overwrites scaledWidth and scaledHeight, so each size must
	 * be read before the next setScaledSize call.
	 */
	CommonData uiScaler = CommonData.getInstance();

	/**
	 * Stays null until the first chip list is parsed; that null check makes billing setup happen
	 * once per activity, and onDestroy resets it.
	 */
	IabHelper mHelper;

	/**
	 * Static so the socket layer can post to it; finish sets it to null.
	 */
	public static Handler uiHandler;

	Context context;

	ServiceConnection mServiceConn;

	/**
	 * Replaced by each getSkuDetails call.
	 */
	Bundle skuDetails = new Bundle();

	/**
	 * Replaced each time a new row is inflated, so every star view starts its own animation
	 * instance.
	 */
	RotateAnimation animation;

	/**
	 * One map per pack, with keys Chips, _id, Price, FreeItems, offer, XOFF and InAppId, all
	 * stored as strings. The adapter holds this same list, so in-place edits show once a new
	 * adapter is set.
	 */
	ArrayList<HashMap<String, String>> items_chips = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_store);
		// Keeps the screen on while the store is open.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initialize();

		// Hidden again by the handler when the "CS" reply arrives.
		uiScaler.showLoader(this, getResources().getString(R.string.Please_Wait));

		// The pack-list request carries an empty payload.
		JSONObject emitData = new JSONObject();
		uiScaler.sendEvent("CS", emitData);
	}

	/**
	 * Expects JSON with a "data" array whose elements all hold Items (an int), _id, Price,
	 * FreeItems, offer, XOFF and InAppId. A missing or mistyped key throws at that element and
	 * skips the adapter and billing setup.
	 */
	private void parseChipList(String data) {
		try {
			// Cleared first so a repeated "CS" reply replaces the packs instead of appending to
			// them.
			items_chips.clear();
			JSONObject result = new JSONObject(data);
			JSONArray jsonArray = result.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				HashMap<String, String> item = new HashMap<String, String>();
				// Stored as a decimal string so the adapter can read it back with Long.valueOf.
				item.put("Chips", "" + jsonArray.getJSONObject(i).getInt("Items"));
				item.put("_id", jsonArray.getJSONObject(i).getString("_id"));
				item.put("Price",jsonArray.getJSONObject(i).getString("Price"));
				item.put("FreeItems",jsonArray.getJSONObject(i).getString("FreeItems"));
				item.put("offer",jsonArray.getJSONObject(i).getString("offer"));
				item.put("XOFF",jsonArray.getJSONObject(i).getString( "XOFF"));
				// Lowercased here and again in the SKU list; the later matches use
				// equalsIgnoreCase.
				item.put("InAppId",jsonArray.getJSONObject(i).getString("InAppId").toLowerCase());
				items_chips.add(item);
			}
			griddata.setAdapter(new ChipsAdapter(items_chips));

			try {
				// Only the first successful parse binds billing; later replies reuse the existing
				// helper and connection.
				if (mHelper == null) {
					// Must come first, because setupBilling passes mServiceConn to bindService.
					initServiceConnection();
					setupBilling();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens two billing channels: a raw AIDL binding used only for SKU prices, and IabHelper for
	 * purchase, inventory and consume.
	 */
	private void setupBilling() 
	{
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The binding completes asynchronously; onServiceConnected then starts querySkuDetails.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		Log.d("SERVICES", "Creating IAB helper.");
		mHelper = new IabHelper(this, uiScaler.publicKey);
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			@Override
			public void onIabSetupFinished(IabResult result)
			{
				// There is no return after the message, so the isSetupDone check below still
				// decides whether inventory is queried.
				if (!result.isSuccess()) 
				{
					uiScaler.showMessageDialog(new_store.this, "Alert", "Transaction Cancelled", 0);
				}
				try {
					// The inventory query is skipped while another helper operation is still
					// running.
					if (mHelper.isSetupDone()&& !mHelper.isAsyncInProgress()) {
						mHelper.queryInventoryAsync(mQueryFinishedListener);
					}
				} catch (Exception e) {
					showDialog("Alert",getResources().getString(R.string.Problem_setting_up_inapp_billing),0);
				}
			}
		});
	}

	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		@Override
		public void onQueryInventoryFinished(IabResult result,Inventory inventory) 
		{
			if (result.isFailure()) 
			{
				showDialog("Alert", getResources().getString(R.string.There_is_some_problem_purchasing_this_pack), 0);
				return;
			}
			try {
				for (int psd = 0; psd < items_chips.size(); psd++) 
				{
					String inAppId = items_chips.get(psd).get("InAppId");
					// Both getPurchase and hasPurchase must agree before consuming.
					if (inventory.getPurchase(inAppId) != null) 
					{
						if (inventory.hasPurchase(inAppId)) 
						{
							mHelper.consumeAsync(inventory.getPurchase(inAppId), mConsumeFinishedListener);
							return;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			if (!result.isSuccess()) 
			{
				showDialog("Alert",getResources().getString(R.string.ErrorConsuming),0);
			}
		}
	};
	// Called when a purchase flow finishes.
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			DebugLog.log("_PURCHASE_DATA :@ store "+ purchase);
			if (result.isFailure()) 
			{
				showDialog("Alert",getResources().getString(R.string.There_is_some_problem_purchasing_this_pack),0);
				return;// no purchase done
			}
			for (int psd = 0; psd < items_chips.size(); psd++) 
			{
				String inappid = items_chips.get(psd).get("InAppId");
				String chipsId = items_chips.get(psd).get("_id");

				if (purchase.getSku().toString().equalsIgnoreCase(inappid)) 
				{
					String tkn = purchase.getToken();

					// Falls back to the developer payload when the token is an empty string.
					if (tkn.equals("")) 
					{
						tkn = purchase.getDeveloperPayload();
					}
					// The server is told before consuming; its reply comes back as an "HP" message
					// to uiHandler.
					sendPurchaseToServer(tkn,chipsId,purchase);

					try 
					{
						if (mHelper != null)
						mHelper.consumeAsync(purchase,mConsumeFinishedListener);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
	};
	// Customized Dialog
	public void showDialog(String title, String message, int cashout) 
	{
		try 
		{
			// Dismisses and drops the previous dialog so only one is shown at a time.
			if (dialog != null || (dialog != null && dialog.isShowing())) 
			{
				if (dialog.isShowing()) 
				{
					dialog.dismiss();
				}
				dialog = null;
			}
			dialog = new Dialog(this, R.style.Theme_Transparent4);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog);

			// Sizes are given in design units (here 600 by 300), and uiScaler converts them to the
			// screen.
			uiScaler.setScaledSize(600, 300);
			FrameLayout.LayoutParams lay = (FrameLayout.LayoutParams) dialog.findViewById(R.id.main_frame_dialog).getLayoutParams();
			lay.width = uiScaler.scaledWidth;
			lay.height = uiScaler.scaledHeight;

			TextView tvTitle=(TextView)dialog.findViewById(R.id.tvTitle);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiScaler.scaleWidthFloat(34));
			tvTitle.setTypeface(FontLoader.bodyTypeface);
			tvTitle.setText(""+title);
			//Margin
			RelativeLayout.LayoutParams lp_title=(RelativeLayout.LayoutParams)dialog.findViewById(R.id.tvTitle).getLayoutParams();
			lp_title.topMargin=uiScaler.scaleHeight(10);
			//BottomLine
			uiScaler.setScaledSize(570, 2);
			RelativeLayout.LayoutParams line=(RelativeLayout.LayoutParams)dialog.findViewById(R.id.line).getLayoutParams();
			line.width=uiScaler.scaledWidth;
			line.height=uiScaler.scaledHeight;


			//TextMessage
			TextView tvMessage=(TextView)dialog.findViewById(R.id.tvMessage);
			tvMessage.setTypeface(fonts.titleTypeface);
			tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiScaler.scaleWidthFloat(26));
			tvMessage.setText(""+message);
			RelativeLayout.LayoutParams lp_message=(RelativeLayout.LayoutParams)dialog.findViewById(R.id.tvMessage).getLayoutParams();
			lp_message.leftMargin=lp_message.rightMargin=uiScaler.scaleWidthValue(25);

			//Button
			Button btn1=(Button)dialog.findViewById(R.id.button1);
			btn1.setTypeface(fonts.titleTypeface);
			btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiScaler.scaleWidthFloat(24));
			btn1.setText("OK");
			Button btn2=(Button)dialog.findViewById(R.id.button2);
			btn2.setVisibility(View.GONE);
			// This local shadows the activity's btn_close; it hides the dialog's own close button
			// so OK is the only action.
			Button btn_close=(Button)dialog.findViewById(R.id.btn_close);
			btn_close.setVisibility(View.GONE);
			uiScaler.setScaledSize(156, 55);
			LinearLayout.LayoutParams btn=(LinearLayout.LayoutParams)dialog.findViewById(R.id.button1).getLayoutParams();
			btn.height=uiScaler.scaledHeight;
			btn.width=uiScaler.scaledWidth;
			RelativeLayout.LayoutParams btn_lay_button=(RelativeLayout.LayoutParams)dialog.findViewById(R.id.llButtons).getLayoutParams();
			btn_lay_button.bottomMargin=uiScaler.scaleHeight(30);

			btn1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					uiScaler.animateClick(arg0);
					// The 100 ms delay lets the click animation play before the dialog goes away.
					new Handler().postDelayed(new Runnable() 
					{
						@Override
						public void run() 
						{
							dialog.dismiss();
						}
					}, 100);
				}
			});
			// A dialog is not shown on an activity that is already finishing.
			if (!isFinishing()) 
			{
				// The window is shown non-focusable and given the activity's system UI visibility
				// flags, then made focusable. This keeps the dialog from changing the activity's
				// system bar state.
				dialog.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.show();
				dialog.getWindow()
						.getDecorView()
						.setSystemUiVisibility(
								this.getWindow().getDecorView()
										.getSystemUiVisibility());
				dialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			} else 
			{
				DebugLog.logWithTag("SERVICES", "Activity is finishing................!");
			}
		} catch (Exception e) 
		{
			DebugLog.logWithTag("SERVICES", "EEEEEEEE " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Only builds the connection object; the bind happens in setupBilling. On connect, it sends
	 * every pack's lowercased InAppId under ITEM_ID_LIST to querySkuDetails.
	 */
	private void initServiceConnection() {
		DebugLog
				.log("<<<<<<<<<<<< InitInAppLocalization ");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				ArrayList<String> skuList = new ArrayList<String>();
				// The list is read when the service connects, which relies on parseChipList having
				// filled items_chips before binding.
				for(int i=0;i<items_chips.size();i++)
					skuList.add(items_chips.get(i).get("InAppId").toLowerCase()); 
				Bundle	jsonObj = new Bundle();
				jsonObj.putStringArrayList("ITEM_ID_LIST", skuList);

				querySkuDetails(jsonObj);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				DebugLog
						.log("<<<<<<<<<<<< InitInAppLocalization 3 ");
				// With mService null, onDestroy skips unbindService.
				mService = null;

			}
		};
	}

	/**
	 * Runs the synchronous getSkuDetails call on the UI thread. For each returned entry, it copies
	 * the store's price string into the first pack whose InAppId matches productId, then rebuilds
	 * the adapter. For example, a pack with server Price "0.99" shows the store's formatted string
	 * instead.
	 */
	private void querySkuDetails(final Bundle obj) {
		DebugLog
				.log("<<<<<<<<<<<< getSkuDetails "
						+ obj);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Billing API version 3, item type "inapp".
					skuDetails = mService.getSkuDetails(3,getPackageName(), "inapp", obj);

					int response = skuDetails
							.getInt("RESPONSE_CODE");
					DebugLog
							.log("<<<<<<<<<<<<<<<<<<<<<<< respone code "
									+ response + " " + obj);
					// Code 0 is the billing OK response; any other code leaves the server prices
					// shown.
					if (response == 0) {
						ArrayList<String> responseList = skuDetails
								.getStringArrayList("DETAILS_LIST");
						DebugLog
								.log("<<<<<<<<<<<< getSkuDetails 1"
										+ responseList);
						// An empty details list leaves the prices and the adapter unchanged.
						if (responseList.size() > 0) {
							for (int i = 0; i < responseList.size(); i++) {
								JSONObject thisResponse = new JSONObject(
										responseList.get(i).toString());
								
								String price = thisResponse
										.getString("price");
								String productId = thisResponse
										.getString("productId");
								for (int j = 0; j < items_chips.size(); j++) {
									if (productId.equalsIgnoreCase(items_chips
											.get(j).get("InAppId"))) {

										HashMap<String, String> map = items_chips.get(j);
										map.put("Price", price);
										items_chips.set(j, map);
										
										// finding
										// corresponding
										// product id
										// in our
										// earlier in
										// app list.
										DebugLog
										.log("<<<<<<<<<<< str "
												+ price);
										// Only the first pack with a matching id gets the price.
										break;
									}
								}

							}

							griddata.setAdapter(new ChipsAdapter(items_chips));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}
	// This override call required for IAP gets vending responses
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) { 
		// With no helper, the result is dropped without calling super.
		if(mHelper ==null)
			return;
		// The helper claims results from its own purchase flow; anything else goes to the default
		// handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode,
				data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("SERVICES", "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Binds pack maps to grid cells. getItem and getItemId both return the position, not the map.
	 */
	private class ChipsAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> items;

		public ChipsAdapter(ArrayList<HashMap<String, String>> items_chips) {
			this.items = items_chips;
		}

		class ViewHolder {
			TextView txt_chips;
			TextView txt1_x;
			FrameLayout frm_pack, frm1;
			ImageView img_chips;
			Button btn_price;
			TextView original_price;
			ImageView img_star;
			ImageView erased_chip_text_line;
			RelativeLayout rel_erased;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * New rows are inflated and sized once, and their views are cached in the tag. Styling,
		 * text and the click listener are reapplied on every call, because recycled rows keep the
		 * previous pack's state.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View row = convertView;
			if (convertView == null) {
				row = getLayoutInflater().inflate(
						R.layout.chips_store_adpter, parent, false);
				holder = new ViewHolder();

				holder.txt_chips = (TextView) row.findViewById(R.id.txt_chips);
				holder.txt1_x = (TextView) row.findViewById(R.id.txt1_x);
				holder.original_price = (TextView) row.findViewById(R.id.original_price);

				holder.frm_pack = (FrameLayout) row.findViewById(R.id.frm_pack);
				holder.frm1 = (FrameLayout) row.findViewById(R.id.frm1);
				holder.img_chips = (ImageView) row.findViewById(R.id.img_chips);
				holder.img_star = (ImageView) row.findViewById(R.id.img_star);
				holder.erased_chip_text_line = (ImageView) row.findViewById(R.id.erased_chip_text_line);

				holder.btn_price = (Button) row.findViewById(R.id.btn_price);
				holder.rel_erased=(RelativeLayout)row.findViewById(R.id.rel_erased);

				holder.btn_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiScaler.scaleWidthFloat(28));
				holder.txt1_x.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiScaler.scaleWidthFloat(25));
				holder.txt_chips.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiScaler.scaleWidthFloat(25));
				holder.original_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiScaler.scaleWidthFloat(17));

				holder.txt_chips.setTypeface(FontLoader.bodyTypeface);
				holder.btn_price.setTypeface(FontLoader.bodyTypeface);
				holder.txt1_x.setTypeface(FontLoader.bodyTypeface);
				holder.original_price.setTypeface(FontLoader.bodyTypeface);

				uiScaler.setScaledSize(275, 250);
				FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)row.findViewById(R.id.main_frm).getLayoutParams();
				lp.width = uiScaler.scaledWidth;
				lp.height = uiScaler.scaledHeight;
				lp.topMargin = uiScaler.scaleHeight(30);

				uiScaler.setScaledSize(275, 243);
				FrameLayout.LayoutParams lp_f=(FrameLayout.LayoutParams)row.findViewById(R.id.frm_pack).getLayoutParams();
				lp_f.width = uiScaler.scaledWidth;
				lp_f.height = uiScaler.scaledHeight;

				uiScaler.setScaledSize(124, 106);
				LinearLayout.LayoutParams lp_chip=(LinearLayout.LayoutParams)row.findViewById(R.id.img_chips).getLayoutParams();
				lp_chip.width=uiScaler.scaledWidth;
				lp_chip.height=uiScaler.scaledHeight;
				lp_chip.topMargin=uiScaler.scaleHeight(2);
				lp_chip.bottomMargin=uiScaler.scaleHeight(10);

				uiScaler.setScaledSize(168, 52);
				LinearLayout.LayoutParams lp_s1=(LinearLayout.LayoutParams)row.findViewById(R.id.btn_price).getLayoutParams();
				lp_s1.width=uiScaler.scaledWidth;
				lp_s1.height=uiScaler.scaledHeight;

				uiScaler.setScaledSize(109, 115);
				FrameLayout.LayoutParams lp_frm1=(FrameLayout.LayoutParams)row.findViewById(R.id.frm1).getLayoutParams();
				lp_frm1.width=uiScaler.scaledWidth;
				lp_frm1.height=uiScaler.scaledHeight;

				FrameLayout.LayoutParams lp_x=(FrameLayout.LayoutParams)row.findViewById(R.id.txt1_x).getLayoutParams();
				lp_x.leftMargin=uiScaler.scaleWidthValue(18);
				lp_x.topMargin=uiScaler.scaleHeight(15);

				uiScaler.setScaledSize(1280, 2);
				RelativeLayout.LayoutParams erased_line=(RelativeLayout.LayoutParams)row.findViewById(R.id.erased_chip_text_line).getLayoutParams();
				erased_line.height=uiScaler.scaledHeight;
				// The line is tilted 6 degrees so it crosses out the original amount.
				holder.erased_chip_text_line.setRotation(6f);

				// The star spins from -360 to 360 degrees about its centre over 15000 ms, two full
				// turns, repeating forever.
				animation = new RotateAnimation(-360f, 360f,
						Animation.RELATIVE_TO_SELF, .5f,
						Animation.RELATIVE_TO_SELF, .5f);
				animation.setRepeatCount(Animation.INFINITE);
				animation.setInterpolator(new LinearInterpolator());
				animation.setDuration(15000);
				uiScaler.setScaledSize(200, 200);
				FrameLayout.LayoutParams lp_star = (FrameLayout.LayoutParams) holder.img_star.getLayoutParams();
				lp_star.width = uiScaler.scaledWidth;
				// The height also uses scaledWidth, so the star is square.
				lp_star.height = uiScaler.scaledWidth;
				holder.img_star.startAnimation(animation);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();

			}
			// Even and odd positions get different backgrounds and ribbons. Both branches set the
			// margins, so a recycled row does not keep the other branch's values.
			if ((position % 2 == 0)) {
				//even  0   2   4 6 8
				holder.frm_pack.setBackgroundResource(R.drawable.bg_chips_up);
				FrameLayout.LayoutParams lp_x1=(FrameLayout.LayoutParams)row.findViewById(R.id.frm1).getLayoutParams();
				lp_x1.leftMargin=0;
				lp_x1.topMargin=-uiScaler.scaleHeight(5);

				holder.frm1.setBackgroundResource(R.drawable.twox_riben1);
				FrameLayout.LayoutParams lp_x=(FrameLayout.LayoutParams)row.findViewById(R.id.txt1_x).getLayoutParams();
				lp_x.leftMargin=uiScaler.scaleWidthValue(18);
				lp_x.topMargin=uiScaler.scaleHeight(15);

			} else {
				//odd    1 3 5 7 
				holder.frm_pack.setBackgroundResource(R.drawable.bg_chips_down);
				FrameLayout.LayoutParams lp_frm1=(FrameLayout.LayoutParams)row.findViewById(R.id.frm1).getLayoutParams();
				lp_frm1.leftMargin=uiScaler.scaleWidthValue(18);

				holder.frm1.setBackgroundResource(R.drawable.twox_riben2);
				FrameLayout.LayoutParams lp_x1=(FrameLayout.LayoutParams)row.findViewById(R.id.txt1_x).getLayoutParams();
				lp_x1.leftMargin=uiScaler.scaleWidthValue(18);
				lp_x1.topMargin=uiScaler.scaleHeight(17);

			}
			// Positions 0 to 5 take their image from img_arr_chips (position 2 shows chips4);
			// later positions all show chips1.
			if(position < 6)
			{
				holder.img_chips.setBackgroundResource(img_arr_chips[position]);	
			}
			else
			{
				holder.img_chips.setBackgroundResource(R.drawable.chips1);
			}
			// For an offer ("1"), XOFF becomes a label such as "2X". The struck line shows Chips
			// and the main text shows Chips plus FreeItems, so 1000 and 500 show 1000 struck and
			// 1500. Both values must parse as long, or getView throws.
			if(items.get(position).get("offer").equalsIgnoreCase("1")){
				holder.frm1.setVisibility(View.VISIBLE);
				holder.rel_erased.setVisibility(View.VISIBLE);
				holder.txt1_x.setText(items.get(position).get("XOFF")+"X");
				holder.original_price.setText(""+ uiScaler.formatCompactNumber(Long.valueOf(items.get(position).get("Chips"))));
				holder.txt_chips.setText(""+ uiScaler.formatCompactNumber((Long.valueOf(items.get(position).get("FreeItems"))+Long.valueOf(items.get(position).get("Chips")))));
			}else{
				// INVISIBLE rather than GONE keeps the cell layout the same as an offer cell.
				holder.frm1.setVisibility(View.INVISIBLE);
				holder.rel_erased.setVisibility(View.INVISIBLE);
				holder.txt_chips.setText(""
						+uiScaler.formatCompactNumber( (Long.valueOf(items.get(position).get("Chips")))));
			}

			// Shows the server price until the SKU query replaces it.
			holder.btn_price.setText("" + items.get(position).get("Price"));

			holder.btn_price.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						uiScaler.animateClick(v);
						String sku;
						sku = items.get(position).get("InAppId");

						// A tap does nothing while the helper is missing or busy; 10001 is the
						// request code passed to the helper for the purchase flow.
						if (mHelper != null
								&& !mHelper.isAsyncInProgress())
							mHelper.launchPurchaseFlow(new_store.this, sku,
									10001, mPurchaseFinishedListener);
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
			});

			return row;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (mHelper != null) {
				mHelper.dispose();
				mHelper = null;
			}
			if (mService != null) {
				unbindService(mServiceConn);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: the handler must exist before it is given to SocketManager, and views must be
	 * bound before layoutViews reads griddata.
	 */
	private void initialize() 
	{
		fonts = new FontLoader(this);
		soundManager = SoundManager.getInstance(getApplicationContext());
		context = this;

		createHandler();

		// Stores the socket manager in the shared singleton.
		uiScaler.socketManager = SocketManager.getInstance(context);
		SocketManager.setHandler(uiHandler);

		bindViews();
		layoutViews();


	}

	/**
	 * Sizes the header, the square close button, the divider and the grid, whose design size is
	 * 1000 by 600.
	 */
	private void layoutViews() {

		FrameLayout.LayoutParams lnr_title=(FrameLayout.LayoutParams)findViewById(R.id.lnr_title).getLayoutParams();
		lnr_title.topMargin=uiScaler.scaleHeight(30);

		uiScaler.setScaledSize(348, 79);
		LinearLayout.LayoutParams lnr_title_txt1=(LinearLayout.LayoutParams)findViewById(R.id.frm_title).getLayoutParams();
		lnr_title_txt1.width=uiScaler.scaledWidth;
		lnr_title_txt1.height=uiScaler.scaledHeight;

		uiScaler.setScaledSize(95, 95);
		FrameLayout.LayoutParams lp_btn=(FrameLayout.LayoutParams)findViewById(R.id.btn_close).getLayoutParams();
		lp_btn.width=uiScaler.scaledWidth;
		lp_btn.height=uiScaler.scaledWidth;
		lp_btn.topMargin=uiScaler.scaleHeight(30);
		lp_btn.rightMargin=uiScaler.scaleWidthValue(30);


		uiScaler.setScaledSize(1280, 4);
		LinearLayout.LayoutParams l=(LinearLayout.LayoutParams)findViewById(R.id.lin_img).getLayoutParams();
		l.width=uiScaler.scaledWidth;
		l.height=uiScaler.scaledHeight;


		uiScaler.setScaledSize(1000, 600);
		FrameLayout.LayoutParams lp2=(FrameLayout.LayoutParams)griddata.getLayoutParams();
		lp2.width=uiScaler.scaledWidth;
		lp2.height=uiScaler.scaledHeight;
		lp2.topMargin=uiScaler.scaleHeight(40);

	}

	private void bindViews() {
		txt_title = (TextView) findViewById(R.id.txt_title);
		btn_close = (Button) findViewById(R.id.btn_close);
		griddata = (GridView) findViewById(R.id.griddata);

		txt_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiScaler.scaleWidthFloat(40));
		txt_title.setTypeface(FontLoader.bodyTypeface);

		btn_close.setOnClickListener(this);
	}

	/**
	 * Socket messages carry JSON whose "en" field names the event. "HP" reports a purchase, the
	 * close event ends the activity, and "CS" loads the pack list; other events are ignored.
	 */
	private void createHandler() {

		uiHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String en="";
				try
				{
					JSONObject data =null;
					// Parsed only if the text contains "en"; otherwise en stays empty and no
					// branch runs.
					if(msg.obj!=null && msg.obj.toString().contains("en")){
						data=new JSONObject(msg.obj.toString());
						en=data.getString("en");
					}

					if(en.equalsIgnoreCase("HP"))
					{
						uiScaler.hideLoader();
						boolean err=data.getBoolean("err");
						if(err==false){
							JSONObject aData=data.getJSONObject("data");
							// On success the reply's chips count is formatted compactly into the
							// message.
							long chips=aData.getLong("chips");
							String message=uiScaler.formatCompactNumber(chips)+" Chips added successfully!";
							uiScaler.showMessageDialog(new_store.this, "Chips Purchase", message, 1);
						}else{
							uiScaler.showMessageDialog(new_store.this, data.getString("title"), data.getString("msg"), 0);
						}
					}
					else if(en.equalsIgnoreCase("Conn_message_remove_and_closeActivity")){

							uiScaler.hideLoader();
							finish();

					}else if(en.equalsIgnoreCase("CS")){
						uiScaler.hideLoader();
						parseChipList(msg.obj.toString());
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				// Returns false for every message, handled or not.
				return false;
			}
		});

	}
	@Override
	public void finish() {
		super.finish();
		uiHandler = null;
		overridePendingTransition(R.anim.none, R.anim.popup_close);
	}

	@Override
	protected void onResume() {
		// Points the shared singletons and the socket handler at this activity again each time it
		// resumes.
		super.onResume();
		uiScaler.context = this;
		uiScaler.activity = this;
		SocketManager.setHandler(uiHandler);
		SocketManager.context = this;
	}

	@Override
	public void onClick(View v) {
		// Only the close button is handled; it finishes after 100 ms so the click animation can
		// run.
		if (v == btn_close) {
			uiScaler.animateClick(v);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 100);
		} 
	}

	/**
	 * Shows a loader, hidden when the "HP" reply arrives, and sends the pack id, token and
	 * purchase tagged "chip_store".
	 */
	public void sendPurchaseToServer(String tkn,String chipsID,Purchase purchase)
	{
		uiScaler.showLoader(this, getResources().getString(R.string.Please_Wait));
		uiScaler.sendEvent("HP", RequestBuilder.buildPurchaseData("chip_store", chipsID, tkn, purchase));
	}
}
