/*
 * Shows a table of chip-balance history that arrives as JSON text in the launching intent's "CHL"
 * extra. onCreate first sizes and styles the views. loadHistory then parses each list element into
 * a HistoryEntry of display strings and hands them to HistoryAdapter, which builds rows whose
 * column widths match the header. Layout relies on the shared CommonData singleton: each
 * setScaledSize result must be read from scaledWidth and scaledHeight before the next call
 * overwrites them. While the screen is open, its static messageHandler is registered with
 * SocketManager so that a close event from the socket layer can finish the activity.
 */
package com.welritia.buracomultiplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.FontLoader;
import com.utils.SocketManager;
import com.utils.SoundManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChipsHistory extends BaseActivity implements View.OnClickListener {

	Button closeButton;
	TextView title;
	FontLoader fontLoader;
	SoundManager soundManager;
	Context context;
	/**
	 * Static so it can be handed to SocketManager; createHandler creates it and finish sets it
	 * back to null.
	 */
	public static Handler messageHandler;
	ListView listView;
	LinearLayout headerLayout;
	/**
	 * Shared singleton that supplies screen scaling, number formatting, the loader and socket
	 * access.
	 */
	CommonData screenScaler=CommonData.getInstance();
	/**
	 * Holds the five header column labels, looked up as text1 to text5 in bindViews.
	 */
	TextView[] textViews=new TextView[5];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chips_history);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// init must run before loadHistory because loadHistory sets the adapter on listView, which
		// bindViews looks up.
		init();
		String jsonData = getIntent().getStringExtra("CHL");
		loadHistory(jsonData);
	}
	
	/**
	 * Expects an object whose "data" object holds a "list" array. Each element gives "tp" for the
	 * row type and the longs "c", "uc" and "pc" for the change, total and points columns. Any
	 * parse failure or missing key is caught and printed. Because setAdapter runs only after the
	 * loop, the list then stays empty even if earlier rows parsed.
	 */
	private void loadHistory(String jsonData){
		try {
			JSONObject obj = new JSONObject(jsonData);
			obj = obj.getJSONObject("data");
			
			int len = obj.getJSONArray("list").length();
			ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
			
			for( int i = 0; i < len; ++i){
				HistoryEntry entry = new HistoryEntry();
				JSONObject data = obj.getJSONArray("list").getJSONObject(i);
				entry.setType( data.getString("tp") );
				long change = data.getLong("c");
				
				// A positive change fills the win column and leaves loss at "-". Zero or negative
				// goes to the loss column: c = -500 puts the formatted -500 under loss while win
				// stays "-". For c = 0 the dash stays only if the formatted text is exactly "0",
				// since setLoss ignores that string.
				if(change>0){
					entry.setWin( screenScaler.formatCompactNumber(data.getLong("c")) );
				}else{
					entry.setLoss( screenScaler.formatCompactNumber(data.getLong("c")) );
				}
				entry.setTotal( screenScaler.formatCompactNumber(data.getLong("uc")) );
				entry.setPoints( screenScaler.formatCompactNumber( data.getLong("pc") ) );
				entries.add(entry);
			}
			listView.setAdapter(new HistoryAdapter(entries));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() {
		fontLoader = new FontLoader(this);
		soundManager = SoundManager.getInstance(getApplicationContext());
		context = this;
		
		// The handler has to exist before the next lines register it with SocketManager; otherwise
		// the static field could still be null when passed.
		createHandler();
		
		screenScaler.socketManager=SocketManager.getInstance(context);
		SocketManager.setHandler(messageHandler);
		bindViews();
		layoutViews();
	}

	private void bindViews() {
		headerLayout=(LinearLayout)findViewById(R.id.header_layout);
		title=(TextView)findViewById(R.id.txt_title);
		closeButton = (Button) findViewById(R.id.btn_close);
		listView=(ListView)findViewById(R.id.listView);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(40));
		title.setTypeface(FontLoader.bodyTypeface);
		
		// Resolves ids by name, so text1 to text5 fill array slots 0 to 4. A missing id would
		// leave a null slot, and the setTextSize call below would throw.
		for(int i=0;i<textViews.length;i++)
		{
			textViews[i]=(TextView)findViewById(getResources().getIdentifier("text"+(i+1), "id", getPackageName()));
			textViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(30));
			textViews[i].setTypeface(FontLoader.bodyTypeface);
		}
		
		closeButton.setOnClickListener(this);
		
	}

	/**
	 * Sizes are given in design units and scaled through screenScaler, with one setScaledSize call
	 * per element and its result read back at once.
	 */
	private void layoutViews() {
		int x,y;
		FrameLayout.LayoutParams params;

		//Title
		screenScaler.setScaledSize(1042, 82);
		params=(FrameLayout.LayoutParams)findViewById(R.id.txt_title).getLayoutParams();
		params.width=screenScaler.scaledWidth;
		params.height=screenScaler.scaledHeight;
		params.topMargin=screenScaler.scaleHeight(20);


		screenScaler.setScaledSize(85, 85);
		params=(FrameLayout.LayoutParams)findViewById(R.id.btn_close).getLayoutParams();
		params.width=screenScaler.scaledWidth;
		// Height is taken from scaledWidth as well, so the close button stays square at the scaled
		// width of 85.
		params.height=screenScaler.scaledWidth;
		params.topMargin=screenScaler.scaleHeight(25);
		params.rightMargin=screenScaler.scaleWidthValue(25);
		

		screenScaler.setScaledSize(1112, 559);
		params=(FrameLayout.LayoutParams)findViewById(R.id.lin_list).getLayoutParams();
		params.width=screenScaler.scaledWidth;
		params.height=screenScaler.scaledHeight;
		params.topMargin=screenScaler.scaleHeight(50);
		
		//Header
		screenScaler.setScaledSize(1070, 80);
		android.widget.LinearLayout.LayoutParams headerParams=(android.widget.LinearLayout.LayoutParams)headerLayout.getLayoutParams();
		headerParams.width=screenScaler.scaledWidth;
		headerParams.height=screenScaler.scaledHeight;
		headerParams.topMargin=screenScaler.scaleHeight(5);
		
		screenScaler.setScaledSize(290, 80);
		x=screenScaler.scaledWidth;
		y=screenScaler.scaledHeight;
		LinearLayout.LayoutParams params1=(LinearLayout.LayoutParams)findViewById(R.id.text1).getLayoutParams();
		params1.width=x;
		params1.height=y;
		
		screenScaler.setScaledSize(220, 80);
		x=screenScaler.scaledWidth;
		y=screenScaler.scaledHeight;
		LinearLayout.LayoutParams params2=(LinearLayout.LayoutParams)findViewById(R.id.text2).getLayoutParams();
		params2.width=x;
		params2.height=y;
		
		screenScaler.setScaledSize(180, 80);
		x=screenScaler.scaledWidth;
		y=screenScaler.scaledHeight;
		LinearLayout.LayoutParams params3=(LinearLayout.LayoutParams)findViewById(R.id.text3).getLayoutParams();
		params3.width=x;
		params3.height=y;
		
		screenScaler.setScaledSize(180, 80);
		x=screenScaler.scaledWidth;
		y=screenScaler.scaledHeight;
		LinearLayout.LayoutParams params4=(LinearLayout.LayoutParams)findViewById(R.id.text4).getLayoutParams();
		params4.width=x;
		params4.height=y;
		
		screenScaler.setScaledSize(200, 80);
		x=screenScaler.scaledWidth;
		y=screenScaler.scaledHeight;
		LinearLayout.LayoutParams params5=(LinearLayout.LayoutParams)findViewById(R.id.text5).getLayoutParams();
		params5.width=x;
		params5.height=y;
		
		
		// The list gets 440 design units of height under the 80-unit header, plus a 10-unit bottom
		// margin.
		screenScaler.setScaledSize(1070, 440);
		x=screenScaler.scaledWidth;
		y=screenScaler.scaledHeight;
		LinearLayout.LayoutParams listParams=(LinearLayout.LayoutParams)listView.getLayoutParams();
		listParams.width=x;
		listParams.height=y;
		listParams.bottomMargin=screenScaler.scaleHeight(10);
		
	}

	/**
	 * The callback acts only on the connection-close event; every other message is ignored.
	 */
	private void createHandler() {

		messageHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String event_name = "";
				try {
					// The contains check skips parsing for text that cannot hold an "en" key.
					// Without it, event_name stays empty and matches no event.
					if (msg.obj != null && msg.obj.toString().contains("en")) {
						JSONObject messageObject = new JSONObject(msg.obj.toString());
						event_name = messageObject.getString("en");
					}
					if (event_name.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {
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

	/**
	 * Time of the last accepted click, used to drop taps that arrive within 500 ms of it.
	 */
	private long lastClickTime=0;
	@Override
	public void onClick(View v) {
		// Only accepted clicks update lastClickTime. With taps at 1000, 1300 and 1600 ms, the one
		// at 1300 is dropped and the one at 1600 passes because it comes 600 ms after the last
		// accepted tap.
		if (SystemClock.elapsedRealtime() - lastClickTime < 500){
			return;
		}
		lastClickTime=SystemClock.elapsedRealtime();
		if(v==closeButton)
		{
			screenScaler.animateClick(v);
			// Finishing 100 ms later lets the click animation run before the activity closes.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 100);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points the shared singleton and SocketManager back at this activity, since another
		// screen opened in between may have replaced them. Messages that arrive after resuming
		// then reach this screen's handler.
		screenScaler.context=this;
		screenScaler.activity=this;
		SocketManager.setHandler(messageHandler);
		SocketManager.context=this;
	}

	@Override
	public void finish() {
		super.finish();
		// Drops the static handler reference once the activity is finishing, then swaps in the
		// popup-close exit animation.
		messageHandler=null;
		overridePendingTransition(R.anim.none, R.anim.popup_close);
	}
	
	/**
	 * Holds one history row as ready-to-display strings. Win and loss start as "-", so whichever
	 * column a row does not fill shows a dash.
	 */
	private class HistoryEntry {
		
		private String type;
		private String total;
		private String win;
		private String loss;
		private String points;
		
		public HistoryEntry() {
			type = "";
			total = "";
			win = "-";
			loss = "-";
			points = "";
		}
		
		public String getType() {
			return type;
		}
		
		public void setType(String type) {
			this.type = type;
		}
		
		public String getTotal() {
			return total;
		}
		
		public void setTotal(String total) {
			this.total = total;
		}
		
		public String getWin() {
			return win;
		}
		
		/**
		 * A formatted "0" is ignored, so the dash placeholder stays.
		 */
		public void setWin(String win) {
			if( !win.equals("0") )
				this.win = win;
		}
		
		public String getLoss() {
			return loss;
		}
		
		public void setLoss(String loss) {
			if( !loss.equals("0") )
				this.loss = loss;
		}

		public String getPoints() {
			return points;
		}

		public void setPoints(String points) {
			this.points = points;
		}
	}
	
	/**
	 * Adapts the parsed entries for listView; row views are recycled through the ViewHolder stored
	 * as each view's tag.
	 */
	private class HistoryAdapter extends BaseAdapter
	{
		private ArrayList<HistoryEntry> items;

		public HistoryAdapter(ArrayList<HistoryEntry> items) {
			this.items = items;
			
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
		
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;
			
			// Text sizes, typefaces and column widths are set only when a row is first inflated.
			// Recycled rows keep them and only get new text in bindRow.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.chips_history_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.rowLayout = (LinearLayout) convertView.findViewById(R.id.header_layout);
				viewHolder.typeText = (TextView)convertView.findViewById(R.id.text1);
				viewHolder.totalText = (TextView)convertView.findViewById(R.id.text2);
				viewHolder.winText = (TextView)convertView.findViewById(R.id.text3);
				viewHolder.lossText = (TextView)convertView.findViewById(R.id.text4);
				viewHolder.pointsText = (TextView)convertView.findViewById(R.id.text5);
				
				// A TextView must be selected before it will marquee-scroll, if its layout asks
				// for marquee ellipsizing.
				viewHolder.typeText.setSelected(true);
				
				viewHolder.typeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(30));
				viewHolder.totalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(30));
				viewHolder.winText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(30));
				viewHolder.lossText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(30));
				viewHolder.pointsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(30));
				
				viewHolder.typeText.setTypeface(FontLoader.bodyTypeface);
				viewHolder.totalText.setTypeface(FontLoader.bodyTypeface);
				viewHolder.winText.setTypeface(FontLoader.bodyTypeface);
				viewHolder.lossText.setTypeface(FontLoader.bodyTypeface);
				viewHolder.pointsText.setTypeface(FontLoader.bodyTypeface);
				
				// The row and its five cells repeat the header sizes from layoutViews: 1070 wide,
				// split as 290, 220, 180, 180 and 200.
				screenScaler.setScaledSize(1070, 80);
				LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) viewHolder.rowLayout.getLayoutParams();
				rowParams.width = screenScaler.scaledWidth;
				rowParams.height = screenScaler.scaledHeight;
				
				LinearLayout.LayoutParams params;
				
				screenScaler.setScaledSize(290, 80);
				
				params = (LinearLayout.LayoutParams)convertView.findViewById(R.id.text1).getLayoutParams();
				params.width = screenScaler.scaledWidth;
				params.height = screenScaler.scaledHeight;
				
				screenScaler.setScaledSize(220, 80);
				
				params = (LinearLayout.LayoutParams)convertView.findViewById(R.id.text2).getLayoutParams();
				params.width = screenScaler.scaledWidth;
				params.height = screenScaler.scaledHeight;
				
				screenScaler.setScaledSize(180, 80);
				
				params = (LinearLayout.LayoutParams)convertView.findViewById(R.id.text3).getLayoutParams();
				params.width = screenScaler.scaledWidth;
				params.height = screenScaler.scaledHeight;
				
				screenScaler.setScaledSize(180, 80);
				
				params = (LinearLayout.LayoutParams)convertView.findViewById(R.id.text4).getLayoutParams();
				params.width = screenScaler.scaledWidth;
				params.height = screenScaler.scaledHeight;
				
				screenScaler.setScaledSize(200, 80);
				
				params = (LinearLayout.LayoutParams)convertView.findViewById(R.id.text5).getLayoutParams();
				params.width = screenScaler.scaledWidth;
				params.height = screenScaler.scaledHeight;
				
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			bindRow(viewHolder, position);
			return convertView;
		}
		
		/**
		 * Copies the entry at pos into all five cells on every call, so a recycled row never keeps
		 * text from its previous position.
		 */
		private void bindRow(ViewHolder viewHolder, int pos)
		{
			final HistoryEntry entry=items.get(pos);
			
			viewHolder.typeText.setText(entry.getType());
			viewHolder.totalText.setText(entry.getTotal());
			viewHolder.winText.setText(entry.getWin());
			viewHolder.lossText.setText(entry.getLoss());
			viewHolder.pointsText.setText(entry.getPoints());
		}
		
		/**
		 * Caches the row's views so that recycled rows skip findViewById.
		 */
		class ViewHolder {
			LinearLayout rowLayout;
			TextView typeText;
			TextView totalText;
			TextView winText;
			TextView lossText;
			TextView pointsText;
		}
	}
}
