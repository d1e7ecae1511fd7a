/*
 * Backs a grid of invitable players. Each row shows a shortened name, an avatar and an Invite
 * button whose look comes from the caller's invitedUserIds list. Each inflated view is sized once
 * through appState's scaled width and height. Every getView call then rebinds the row. A tap on a
 * row whose id is not yet in the list restyles the button as Invited before any message is posted.
 */
package com.welritia.buracomultiplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.FontLoader;
import com.utils.PrefrenceManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Grid of players with Invite buttons. A tap sends a message to Invite_playing with the user id
 * and seat index.
 */
public class InvitePlayingAdapter extends BaseAdapter {
	Activity							activity;
	/**
	 * names sets the row count. ids and avatarUrls are read at the same positions, so each must be
	 * at least as long as names; otherwise binding stops at the exception caught in getView.
	 */
	String[]							names, ids, avatarUrls;
	CommonData							appState		= CommonData.getInstance();
	LayoutInflater						inflater		= null;
	/**
	 * Sent unchanged as arg1 of every invite message, whichever row is tapped.
	 */
	int									seatIndex;
	boolean[]							invitedUsers;
	/**
	 * Held by reference, not copied, so ids the caller adds later change how rows render on their
	 * next getView. The adapter itself only reads this list.
	 */
	ArrayList<String>					invitedUserIds;
	FontLoader							fontLoader;

	public InvitePlayingAdapter(Context context, String[] usernames, String[] userIds, int seatIndex, boolean[] invitedUser, String[] useravatarurls, ArrayList<String> invitedUserID) {

		// context must be an Activity; any other Context throws ClassCastException here.
		this.activity = (Activity) context;
		this.seatIndex = seatIndex;

		// Array clone() makes copies, so later writes the caller makes to its own arrays do not
		// reach the grid. A null array throws NullPointerException here.
		this.names = usernames.clone();
		this.ids = userIds.clone();
		this.invitedUserIds = invitedUserID;
		this.avatarUrls = useravatarurls.clone();
		this.invitedUsers = invitedUser.clone();
		fontLoader = new FontLoader(context);
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the raw name, not the shortened form shown in the row.
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Fonts and sizes are applied only when a view is inflated. A recycled view keeps them and
		// is only rebound below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.inviteplaying_grid_item, parent, false);
			holder = new ViewHolder();
			holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.main_linear);
			holder.frame = (FrameLayout) convertView.findViewById(R.id.main_frame);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.image);
			holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
			holder.inviteText = (TextView) convertView.findViewById(R.id.txt_invite);

			holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(25));
			holder.inviteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(30));
			holder.nameText.setTypeface(FontLoader.bodyTypeface);
			holder.inviteText.setTypeface(FontLoader.bodyTypeface);

			// setScaledSize writes appState.scaledWidth and scaledHeight, which the following
			// lines read. Each size block must come after its own call, or it picks up the
			// previous block's values.
			appState.setScaledSize(200, 200);
			FrameLayout.LayoutParams rowParams = (FrameLayout.LayoutParams) holder.rowLayout.getLayoutParams();
			rowParams.width = appState.scaledWidth;
			rowParams.height = appState.scaledHeight;

		
			appState.setScaledSize(108, 108);
			LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) holder.frame.getLayoutParams();
			frameParams.width = appState.scaledWidth;
			// Both sides use scaledWidth, so the frame stays square whatever the height scale; the
			// avatar below does the same.
			frameParams.height = appState.scaledWidth;
					
			appState.setScaledSize(92, 92);
			FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) holder.avatar.getLayoutParams();
			avatarParams.width = appState.scaledWidth;
			avatarParams.height= appState.scaledWidth;

			
			appState.setScaledSize(130, 40);
			LinearLayout.LayoutParams inviteParams = (LinearLayout.LayoutParams) holder.inviteText.getLayoutParams();
			inviteParams.width = appState.scaledWidth;
			inviteParams.height= appState.scaledHeight;

			

			convertView.setTag(holder);

		} else
			holder = (ViewHolder) convertView.getTag();

		try {
			// Binding runs on every call because a recycled view may still show another row's
			// name, avatar and button state.
			holder.nameText.setText(appState.getShortName(names[position].toString()));
			appState.loadUserImage(activity,  PrefrenceManager.resolveImageUrl(avatarUrls[position]), holder.avatar);
			// An id already in invitedUserIds gets the disabled Invited look, and any other id
			// gets the active Invite look. Both branches set text, clickability, background and
			// color, which fully resets a recycled view.
			if (invitedUserIds.contains(ids[position])) {
				holder.inviteText.setText("Invited");
				holder.inviteText.setClickable(false);
				holder.inviteText.setBackgroundResource(R.drawable.btn_disable);
				holder.inviteText.setTextColor(activity.getResources().getColor(R.color.colorPink1));

			} else {
				holder.inviteText.setText("Invite");
				holder.inviteText.setClickable(true);
				holder.inviteText.setBackgroundResource(R.drawable.btn_continue);
				holder.inviteText.setTextColor(activity.getResources().getColor(R.color.colorWhite));
			}

			final ViewHolder finalHolder = holder;
			holder.inviteText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// This check is needed because setOnClickListener makes the text clickable
					// again, even on a row set to Invited above. Without it, tapping such a row
					// would send another invite.
					if (!invitedUserIds.contains(ids[position])) {

						appState.animateClick(v);

						// For example, tapping row 2 with seatIndex 3 sends what 1, obj ids[2] and
						// arg1 3.
						Message msg = new Message();
						msg.what = 1;
						msg.obj = ids[position];
						msg.arg1 = seatIndex;
						invitedUsers[position] = true;

						v.setClickable(false);
						finalHolder.inviteText.setText("Invited");
						finalHolder.inviteText.setBackgroundResource(R.drawable.btn_disable);
						finalHolder.inviteText.setTextColor(activity.getResources().getColor(R.color.colorPink1));

						// The button is already restyled by this point, so with a null handler the
						// row shows Invited although no message was sent.
						if (Invite_playing.messageHandler != null)
							Invite_playing.messageHandler.sendMessage(msg);

					}

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Caches a row's child views in the view's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		LinearLayout	rowLayout;
		TextView		nameText;
		CircleImageView	avatar;
		TextView		inviteText;
		FrameLayout		frame;

	}
}
