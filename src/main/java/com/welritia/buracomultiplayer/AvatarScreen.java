/*
 * Shows a grid of avatars read from a JSON string passed in the launching intent under "GAA". It
 * marks the avatar whose image name appears in the saved profile picture path. A tap sends a "CA"
 * event carrying that avatar's id. The reply arrives on the static callbackHandler, which
 * initialize and onResume register with SocketManager. A successful reply with flag 1 saves the
 * chosen image as the profile picture path and closes the screen. selectedIndex carries the tapped
 * position from the click to that reply, and finish clears the handler.
 */
package com.welritia.buracomultiplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.PrefrenceManager;
import com.utils.FontLoader;
import com.utils.RequestBuilder;
import com.utils.DebugLog;
import com.utils.SoundManager;
import com.utils.SocketManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvatarScreen extends BaseActivity implements OnClickListener
{
	CommonData appUtils;
	TextView titleText;
	Button closeButton;
	FontLoader fontManager;
	SoundManager soundManager;
	Context context;
	GridView avatarGrid;
	
	/**
	 * Each map has the keys "_id", "image", "price" and "title", in server order.
	 */
	private ArrayList<HashMap<String, String>> avatarItems;
	/**
	 * Parallel to avatarItems; the adapter shows a check mark at every true position.
	 */
	private boolean[] selectedFlags;
	/**
	 * Position of the last tapped avatar, read when the "CA" reply arrives; it stays 0 until a
	 * tap.
	 */
	private int selectedIndex;
	private long lastClickTime=0;
	
	/**
	 * Static, replaced on every createCallbackHandler call and set to null by finish.
	 */
	public static Handler callbackHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		appUtils = CommonData.getInstance();
		avatarItems = new ArrayList<HashMap<String, String>>();
		selectedIndex=0;
		
		// Must run before loadAvatars, which sets the adapter on avatarGrid, and avatarGrid is
		// only found in findViews.
		initialize();
		
		String avatarList = getIntent().getExtras().getString("GAA");
		loadAvatars(avatarList);
	}
	
	private void loadAvatars(String avatarList)
	{
		try 
		{
			JSONObject data=new JSONObject(avatarList);
			boolean err=data.getBoolean("err");
			// When err is true nothing is listed and the grid gets no adapter. A parse failure
			// partway leaves the earlier items in avatarItems, but no adapter is set.
			if(!err)
			{
				HashMap<String, String> avatarItem = null;
				JSONArray dataAry=data.getJSONArray("data");
				for(int i=0;i<dataAry.length();i++){
					JSONObject dataObj=dataAry.getJSONObject(i);
					avatarItem = new HashMap<String, String>();
					avatarItem.put("_id", dataObj.getString("_id"));
					avatarItem.put("image", dataObj.getString("AvatarImage"));
					avatarItem.put("price", dataObj.getString("AvatarPrice"));
					avatarItem.put("title", dataObj.getString("AvatarTitle"));
					avatarItems.add(avatarItem);
				}
				
				// Mark the avatar the user currently has
				selectedFlags = new boolean[avatarItems.size()];
				for(int i=0;i<avatarItems.size();i++)
				{
					// A substring test, so a longer saved path still matches its image name, and
					// more than one item can be marked.
					if(PrefrenceManager.getProfilePicPath().contains(avatarItems.get(i).get("image")))
					{
						selectedFlags[i]=true;
					}
				}
				avatarGrid.setAdapter(new AvatarAdapter(avatarItems));
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void initialize() 
	{
		fontManager = new FontLoader(this);
		soundManager=SoundManager.getInstance(getApplicationContext());
		context = this;
		// The handler must exist before it is passed to SocketManager two lines below.
		createCallbackHandler();
		appUtils.socketManager = SocketManager.getInstance(context);
		SocketManager.setHandler(callbackHandler);
		findViews();
		// Needs findViews first, because applyTypography sizes titleText.
		layoutViews();
	}
	
	private void findViews()
	{
		titleText = (TextView) findViewById(R.id.txt_title);
		closeButton = (Button) findViewById(R.id.btn_close);
		avatarGrid = (GridView) findViewById(R.id.avatar_grid);
		
		closeButton.setOnClickListener(this);
	}
	
	private void layoutViews() 
	{
		applyTypography();
		// setScaledSize overwrites the shared scaledWidth and scaledHeight, so each block must
		// call it before reading them, and the order of blocks matters.
		appUtils.setScaledSize(850, 720);
		FrameLayout.LayoutParams mainLyParam=(FrameLayout.LayoutParams)findViewById(R.id.main_frm1).getLayoutParams();
		mainLyParam.width=appUtils.scaledWidth;
		mainLyParam.height=appUtils.scaledHeight;
		
		appUtils.setScaledSize(823, 720);
		FrameLayout.LayoutParams mainFrameParam=(FrameLayout.LayoutParams)findViewById(R.id.main_frame).getLayoutParams();
		mainFrameParam.width=appUtils.scaledWidth;
		mainFrameParam.height=appUtils.scaledHeight;
		
		appUtils.setScaledSize(85, 85);
		FrameLayout.LayoutParams closeParam=(FrameLayout.LayoutParams)findViewById(R.id.btn_close).getLayoutParams();
		closeParam.width=appUtils.scaledWidth;
		// Height reuses scaledWidth to keep the button square; the same pattern recurs for the
		// grid cells below.
		closeParam.height=appUtils.scaledWidth;
		closeParam.topMargin=appUtils.scaleHeight(160);
		closeParam.leftMargin=appUtils.scaleWidthValue(380);
		
		FrameLayout.LayoutParams titleParam=(FrameLayout.LayoutParams)findViewById(R.id.txt_title).getLayoutParams();
		titleParam.topMargin=appUtils.scaleHeight(40);
		
		appUtils.setScaledSize(600, 460);
		FrameLayout.LayoutParams gridParam=(FrameLayout.LayoutParams)findViewById(R.id.avatar_grid).getLayoutParams();
		gridParam.width=appUtils.scaledWidth;
		gridParam.height=appUtils.scaledHeight;
		gridParam.topMargin=appUtils.scaleHeight(200);
	}
	
	private void applyTypography() 
	{
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,appUtils.scaleWidthFloat(40));
		titleText.setTypeface(fontManager.bodyTypeface);
	}
	
	private class AvatarAdapter extends BaseAdapter
	{
		ArrayList<HashMap<String, String>> items;
		
		public AvatarAdapter(ArrayList<HashMap<String, String>> items) 
		{
			this.items=items;
		}

		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public Object getItem(int position) 
		{
			// Returns the position, not the avatar map; callers use items directly.
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			// Only newly inflated cells are sized and get a holder; recycled cells already carry
			// both through their tag.
			if(convertView==null)
			{
				convertView = getLayoutInflater().inflate(R.layout.avatar_grid_item, parent, false);
				holder = new ViewHolder();
				holder.frame = (FrameLayout) convertView.findViewById(R.id.main_frame);
				holder.container=(LinearLayout) convertView.findViewById(R.id.main_linear);
				holder.avatarImage = (CircleImageView) convertView.findViewById(R.id.image);
				holder.checkMark = (ImageView) convertView.findViewById(R.id.check);
				holder.priceText = (TextView) convertView.findViewById(R.id.price);
				holder.chipsIcon = (ImageView) convertView.findViewById(R.id.chips_icon);
				
				appUtils.setScaledSize(108, 150);
				FrameLayout.LayoutParams containerLyParam=(FrameLayout.LayoutParams)holder.container.getLayoutParams();
				containerLyParam.width=appUtils.scaledWidth;
				containerLyParam.height=appUtils.scaledHeight;
				
				appUtils.setScaledSize(108, 108);
				LinearLayout.LayoutParams mainLyParam=(LinearLayout.LayoutParams)holder.frame.getLayoutParams();
				mainLyParam.width=appUtils.scaledWidth;
				mainLyParam.height=appUtils.scaledWidth;
				
				appUtils.setScaledSize(92, 92);
				FrameLayout.LayoutParams imageParam=(FrameLayout.LayoutParams)holder.avatarImage.getLayoutParams();
				imageParam.width=appUtils.scaledWidth;
				imageParam.height=appUtils.scaledWidth;
				
				// Reuses the 92 by 92 size set above, so the check mark covers the avatar image
				// exactly.
				FrameLayout.LayoutParams checkParam=(FrameLayout.LayoutParams)holder.checkMark.getLayoutParams();
				checkParam.width=appUtils.scaledWidth;
				checkParam.height=appUtils.scaledWidth;
				
				appUtils.setScaledSize(25, 25);
				LinearLayout.LayoutParams chipsIconParam=(LinearLayout.LayoutParams)holder.chipsIcon.getLayoutParams();
				chipsIconParam.width=appUtils.scaledWidth;
				chipsIconParam.height=appUtils.scaledWidth;
				
				holder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appUtils.scaleWidthFloat(25));
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			final HashMap<String, String> item = items.get(position);
			
			// Visibility is set on every bind because a recycled cell keeps the state of the item
			// it last showed.
			if(selectedFlags[position])
			{
				holder.checkMark.setVisibility(View.VISIBLE);
			}
			else 
			{
				holder.checkMark.setVisibility(View.GONE);
			}
			
			// A price of "0" shows "Free" and hides the chip icon. Any other price is parsed with
			// Long.valueOf, which throws for non-numeric text.
			if(item.get("price").equals("0"))
			{
				holder.priceText.setText("Free");
				holder.priceText.setTypeface(FontLoader.bodyTypeface);
				holder.chipsIcon.setVisibility(View.GONE);
			}
			else
			{
				holder.priceText.setTypeface(FontLoader.bodyTypeface);
				holder.priceText.setText(""+appUtils.formatCompactNumber(Long.valueOf(item.get("price"))));
				holder.chipsIcon.setVisibility(View.VISIBLE);
			}
			appUtils.loadUserImage(context, PrefrenceManager.resolveImageUrl(item.get("image")), holder.avatarImage);
			
			holder.frame.setTag(item.get("price"));
			holder.frame.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v) 
				{
					appUtils.animateClick(v);
					// The check mark moves to the tapped cell at once, before the server answers.
					// The loader stays up until a reply hides it.
					for(int i=0;i<selectedFlags.length;i++)
					{
						selectedFlags[i]=false;
					}
					
					selectedFlags[position]=true;
					notifyDataSetChanged();
					selectedIndex=position;
					appUtils.showLoader(AvatarScreen.this, getResources().getString(R.string.Please_Wait));
					appUtils.sendEvent("CA", RequestBuilder.buildAidData(item.get("_id")));
				}
			});
			
			return convertView;
		}
		
		class ViewHolder
		{
			FrameLayout frame;
			CircleImageView avatarImage;
			ImageView checkMark;
			TextView priceText;
			ImageView chipsIcon;
			LinearLayout container;
		}
	}
	
	
	private void createCallbackHandler()
	{
		callbackHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) 
			{
				String status="";
				try
				{

					// status is read only when the text contains "en"; otherwise it stays empty
					// and no branch below matches.
					if(msg.obj!=null&&msg.obj.toString().contains("en"))
					{
						JSONObject obj = new JSONObject(msg.obj.toString());

						status = obj.getString("en");

					}

					// If err is false and flag is 1, the image is saved and the screen closes. If
					// err is false with any other flag, only the loader is hidden. If err is true,
					// the out-of-chips dialog is shown.
					if(status.equalsIgnoreCase("CA"))
					{
						JSONObject data=new JSONObject(msg.obj.toString());
						boolean err=data.getBoolean("err");
						appUtils.hideLoader();
						if(!err)
						{
							JSONObject dataObj=data.getJSONObject("data");
							int flag=dataObj.getInt("flag");
							if(flag==1)
							{
								// The image saved is the one at selectedIndex, the last tapped
								// position, not a value taken from the reply.
								DebugLog.log("<<<<<<<<<< imag path "+avatarItems.get(selectedIndex).get("image"));
								PrefrenceManager.setProfilePicPath(avatarItems.get(selectedIndex).get("image"));
								finish();
							}
						}
						else
						{
							appUtils.showOutOfChipsDialog(AvatarScreen.this);
						}
					}
					
					else if(status.equalsIgnoreCase("Conn_message_remove_and_closeActivity"))
					{
						appUtils.hideLoader();
						finish();
					}
					else if(status.equalsIgnoreCase("ERROR"))
					{
						appUtils.hideLoader();
						appUtils.showOutOfChipsDialog(AvatarScreen.this);
					}

				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}

				// Returning false lets the Handler go on to its own handleMessage as well.
				return false;
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Points the shared CommonData and SocketManager back at this screen, so replies reach it
		// again after another activity was on top.
		appUtils.context=this;
		appUtils.activity=this;
		SocketManager.setHandler(callbackHandler);
		SocketManager.context=this;
	}


	@Override
	public void finish() 
	{
		super.finish();
		// Cleared after super.finish, so later reads of the static field see null.
		callbackHandler = null;
		overridePendingTransition(R.anim.none, R.anim.popup_close);
	}

	@Override
	public void onClick(final View v) 
	{
		// Ignore clicks that follow the previous one within 500 ms
		if (SystemClock.elapsedRealtime() - lastClickTime < 500)
		{
			return;
		}
		lastClickTime = SystemClock.elapsedRealtime();
		// closeButton is the only view given this listener in findViews.
		if(v==closeButton)
		{
			appUtils.animateClick(v);
			// The 100 ms delay gives the click animation time before the screen closes.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					finish();
				}
			}, 100);
		}
	}
}
