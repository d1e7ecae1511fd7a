/*
 * Shows the player's buddies in a four-column grid under four tabs: online friends, all friends,
 * blocked users, and a search by unique ID. Each action shows a loader and sends an event through
 * the shared CommonData singleton. The reply comes back as a JSON string in msg.obj to the static
 * messageHandler, which branches on its "en" field, rebuilds the lists and swaps a fresh adapter
 * into the grid. The field tabIndex ties tabs, reply branches and the text filter together by
 * picking which list is shown and filtered. Grid cells open a profile, a join-table dialog or an
 * unblock dialog.
 */
package com.welritia.buracomultiplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.Keys;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cells are built by the inner FriendAdapter and BlockedUserAdapter, which read the outer lists
 * and call back into the outer request and dialog methods. The activity handles the tab, close, ID
 * search and Add/Remove clicks itself through onClick.
 */
public class Activity_Buddies extends BaseActivity implements View.OnClickListener
{
    Context context;
    /**
     * Set on gridView each time a friend or blocked adapter is rebuilt from a reply.
     */
    private static final int COLUMN_COUNT = 4;
    TextView titleText, noDataText,rankText;
    Button closeButton;
    LinearLayout selectedMenu, searchDataLinear,searchEditLinear,searchUserLinear,bgLinear;
    EditText searchEdit;
    TextView onlineTab, allTab, blockedTab, searchTab,nameText,levelText,joinText,chipsText;
    GridView gridView, listView;
    CircleImageView userImage;
    /**
     * Static so init and onResume can hand it to SocketManager; finish sets it back to null.
     */
    public static Handler messageHandler;
    //search User View
    EditText searchUserEdit;
    /**
     * Each show method dismisses and drops the previous instance before it builds a new one.
     */
    Dialog infoDialog,unblockDialog;
    Button searchUserButton;
    FrameLayout mainFrame;
    ImageView chipsIcon;
    /**
     * Shared CommonData singleton: it sends events and shows and hides the loader. It also holds
     * scaledWidth and scaledHeight between a setScaledSize call and the lines that read them.
     */
    CommonData screen = CommonData.getInstance();
    FontLoader fontLoader;
    FriendAdapter friendAdapter;
    BlockedUserAdapter blockedAdapter;
    /**
     * Id from the last successful unique-ID search; the Add/Remove button in the search panel
     * sends it.
     */
    String selectedUserId ="";
    /**
     * 0 online, 1 all, 2 blocked, 3 search by ID. It picks which list a FBFI reply shows (tabs 0
     * and 1) and which list the text filter works on (tabs 0 to 2).
     */
    int tabIndex = 0;
    SoundManager soundManager;
    /**
     * searchEdit's text with leading whitespace removed, kept between keystrokes so an editor
     * action can write it back.
     */
    private String searchText = "";
    /**
     * friends holds every friend and onlineFriends the online subset, both refilled in place by
     * each FBFI reply. The filtered lists are cleared and refilled on each keystroke and back the
     * adapter while a filter is active.
     */
    ArrayList<Friend> friends = new ArrayList<>();
    ArrayList<Friend> onlineFriends = new ArrayList<>();
    ArrayList<Friend> filteredAll = new ArrayList<>();
    ArrayList<Friend> filteredOnline = new ArrayList<>();

    /**
     * blockedUsers is replaced by a new list on each BUL reply; filteredBlocked is reused by the
     * text filter.
     */
    ArrayList<BlockedUser> blockedUsers = new ArrayList<>();
    ArrayList<BlockedUser> filteredBlocked = new ArrayList<>();
    /**
     * Set from isFB by showSearchResult; false makes the panel button send ABR, true makes it send
     * RB.
     */
    boolean isFriend = false;
    /**
     * Id and name of the friend whose join button was tapped last; the name titles the table
     * dialog.
     */
    String joinPlayerId = "";
    String joinPlayerName = "";
    /**
     * Both are read from a JTB reply by showTableInfoDialog; joinRequestId is what that dialog's
     * Yes button sends back.
     */
    long bootAmount;
    String joinRequestId;
    /**
     * Elapsed realtime of the last accepted click, shared by the 500 ms guard in onClick and the
     * 1000 ms guard in requestProfile.
     */
    private long lastClickTime = 0;
    /**
     * Keeps the screen on while this activity is open, then init wires everything and asks for the
     * friend list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buddies);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();
    }

    /**
     * Order matters here. messageHandler must exist before SocketManager.setHandler, or a null
     * handler would be registered. Views must be bound before applyLayoutSizes reads their layout
     * params. The friend list is requested last, once every view its reply touches is bound.
     */
    private void init()
    {
        fontLoader = new FontLoader(this);
        soundManager = SoundManager.getInstance(getApplicationContext());
        context = this;
        setupHandler();
        screen.socketManager = SocketManager.getInstance(context);
        SocketManager.setHandler(messageHandler);
        bindViews();
        applyLayoutSizes();
        requestFriendList();
    }

    /**
     * Sends FBFI with the stored user id. The reply replaces friends and onlineFriends and, on tab
     * 0 or 1, redraws the grid. It is called from init, from the online and all tabs, and from the
     * handler's what == 105 branch.
     */
    private void requestFriendList()
    {
        // Each request opens a wait with showLoader before sendEvent; every reply branch in
        // messageHandler calls hideLoader to pair with it.
        screen.showLoader(this, getResources().getString(R.string.Please_Wait));
        screen.sendEvent("FBFI", RequestBuilder.buildUidData(PrefrenceManager.getStoredUserId()));
    }

    /**
     * Sends BUL with the stored user id; the BUL branch of messageHandler rebuilds blockedUsers
     * and the grid. It is called by the blocked tab and right after an unblock is confirmed.
     */
    private void requestBlockedList()
    {
        screen.showLoader(this, getResources().getString(R.string.Please_Wait));
        screen.sendEvent("BUL", RequestBuilder.buildUidData(PrefrenceManager.getStoredUserId()));
    }

    /**
     * Builds the callback that receives socket replies while this activity is registered. It is
     * created in onCreate on the main thread with no Looper argument, so it runs on the main
     * looper and may touch views. A reply is therefore never handled while a click method is still
     * running. An exception in any branch is caught below and printed. Returning false lets the
     * Handler's own handleMessage run as well, and this plain Handler adds nothing there.
     */
    private void setupHandler()
    {
        messageHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {

                try
                {
                    // en stays empty and jobj stays null unless msg.obj's text contains the
                    // substring "en". With en empty, no named branch matches, so such a message
                    // can act only through the msg.what == 105 test. Text that contains "en" but
                    // is not JSON, or that lacks an "en" key, throws here and the outer catch ends
                    // handling.
                    String en = "";
                    JSONObject jobj=null;
                    if (msg.obj != null && msg.obj.toString().contains("en"))
                    {
                        jobj = new JSONObject(msg.obj.toString());
                        en = jobj.getString("en");
                    }

                    //---------- Get Friend List -------------------
                    if (en.equalsIgnoreCase("FBFI"))
                    {
                        // friends and onlineFriends are cleared in place, so any FriendAdapter
                        // holding one of them sees the new contents too. filteredAll and
                        // filteredOnline are not rebuilt by this reply.
                        screen.hideLoader();
                        friends.clear();
                        onlineFriends.clear();
                        JSONArray jarr = jobj.getJSONArray("data");

                        for (int i = 0; i < jarr.length(); i++)
                        {
                            // This runs inside the loop, so it hides noDataText only when data has
                            // at least one entry; the tab 0 or 1 branch below then sets it again.
                            noDataText.setVisibility(View.GONE);
                            Friend friend = new Friend();
                            // Each getString, getLong or getInt throws on a missing key. The outer
                            // catch then ends handling, with the lists holding only the entries
                            // parsed so far. fid alone uses optString and becomes an empty string
                            // when absent.
                            friend.setId(jarr.getJSONObject(i).getString("_id"));
                            friend.setChips(jarr.getJSONObject(i).getLong("chips"));
                            // onf is an int flag: any non-zero value marks the friend online. That
                            // friend is then also added to onlineFriends, which shares the same
                            // Friend objects as friends.
                            friend.setOnline(jarr.getJSONObject(i).getInt("onf") != 0);
                            friend.setFid(jarr.getJSONObject(i).optString("fid"));
                            friend.setLevel(jarr.getJSONObject(i).getInt("level"));
                            friend.setPicture(jarr.getJSONObject(i).getString("pp"));
                            friend.setName(jarr.getJSONObject(i).getString("un"));
                            friend.setTableId(jarr.getJSONObject(i).getString("t_id"));
                            friend.setSelected(false);
                            friends.add(friend);
                            if(friend.isOnline())
                                onlineFriends.add(friend);
                        }

                        // Both lists are sorted by Friend.compareTo, a case-insensitive name
                        // order. For names "bob", "Alice" and "carl" the result is Alice, bob,
                        // carl.
                        Collections.sort(friends);
                        Collections.sort(onlineFriends);

                        // The adapter is detached before the tab check. When tabIndex is 2 or 3 no
                        // friend adapter is attached again, so the grid shows no cells until
                        // another adapter is set.
                        gridView.setNumColumns(COLUMN_COUNT);
                        gridView.setAdapter(null);
                        if (tabIndex == 0)
                        {
                            // Tab 0 shows onlineFriends. With nobody online, the search field and
                            // grid are hidden and noDataText shows the text the online tab set.
                            if (onlineFriends.size() > 0)
                            {
                                gridView.setVisibility(View.VISIBLE);
                                noDataText.setVisibility(View.GONE);
                                friendAdapter = new FriendAdapter(onlineFriends);
                                gridView.setAdapter(friendAdapter);
                                searchEdit.setVisibility(View.VISIBLE);
                            } else
                            {
                                searchEdit.setVisibility(View.GONE);
                                gridView.setVisibility(View.GONE);
                                noDataText.setVisibility(View.VISIBLE);
                            }
                        } else if (tabIndex == 1)
                        {
                            // Tab 1 follows the same rules with the full friends list and the
                            // all-friends empty text.
                            if (friends.size() > 0)
                            {
                                gridView.setVisibility(View.VISIBLE);
                                noDataText.setVisibility(View.GONE);
                                friendAdapter = new FriendAdapter(friends);
                                gridView.setAdapter(friendAdapter);
                                searchEdit.setVisibility(View.VISIBLE);
                            } else
                            {
                                searchEdit.setVisibility(View.GONE);
                                gridView.setVisibility(View.GONE);
                                noDataText.setVisibility(View.VISIBLE);
                            }

                        }
                    }else if(en.equalsIgnoreCase("UPIT"))
                    {
                        screen.hideLoader();
                        Intent profile = new Intent(Activity_Buddies.this, ProfileActivity.class);
                        profile.putExtra(Keys.EXTRA_CALLER,"Buddies");
                        profile.putExtra("MyProfile",false);
                        profile.putExtra("UPIT",msg.obj.toString());
                        startActivity(profile);
                    }else if(en.equalsIgnoreCase("JTB"))
                    {
                        screen.hideLoader();
                        if(!jobj.getBoolean("err"))
                        {
                            showTableInfoDialog(msg.obj.toString());
                        }
                        else
                        {
                            screen.showMessageDialog(Activity_Buddies.this,"Alert",jobj.getString(Keys.ERROR_MESSAGE), 0);
                        }
                    }
                    else if(en.equalsIgnoreCase("Conn_message_remove_and_closeActivity")){
                        screen.hideLoader();
                        finish();
                    }
                    
                    // This if begins a second chain, separate from the one above. So the msg.what
                    // == 105 branch at its end is still reached when en matched FBFI, UPIT, JTB or
                    // the close event above. Only a message whose en is GTI, IU, ABR, RB or BUL skips
                    // the 105 check.
                    if(en.equalsIgnoreCase("GTI"))
                    {
                        screen.hideLoader();
                        // On success the playing screen gets the raw reply under GTI and this
                        // activity finishes. When err is true, only the loader is hidden and
                        // nothing is shown.
                        if(!jobj.getBoolean("err"))
                        {
                            // twoPlayerTable is set from data.player == 2 before the playing screen
                            // starts; any other value clears it.
                            if (jobj.getJSONObject("data").getInt("player")==2)
                                screen.twoPlayerTable = true;
                            else
                                screen.twoPlayerTable = false;
                            Intent playing = new Intent(Activity_Buddies.this, PlayingActivityOnline.class);
                            playing.putExtra("GTI",msg.obj.toString());
                            startActivity(playing);
                            finish();
                        }
                    }else if(en.equalsIgnoreCase("IU"))
                    {
                        screen.hideLoader();
                        searchUserEdit.setText("");
                        if(jobj.getBoolean("err"))
                        {
                            screen.showMessageDialog(Activity_Buddies.this,"Alert",jobj.getString("msg"), 0);
                            searchUserLinear.setVisibility(View.GONE);
                        }
                        else
                        {
                            showSearchResult(jobj);
                        }
                    }else if(en.equalsIgnoreCase("ABR") || en.equalsIgnoreCase("RB"))
                    {
                        screen.hideLoader();
                        boolean err = jobj.getBoolean("err");
                        searchUserLinear.setVisibility(View.GONE);
                        if(err)
                        {
                            screen.showMessageDialog(Activity_Buddies.this,"Alert",jobj.getString("msg"), 0);
                        }
                        else
                        {
                            screen.showMessageDialog(Activity_Buddies.this,"Alert", jobj.getJSONObject("data").getString("msg"), 0);
                        }
                    }else if(en.equalsIgnoreCase("BUL"))
                    {
                        screen.hideLoader();

                        try
                        {
                            // blockedUsers is replaced with a new list rather than cleared, so an
                            // adapter from an earlier reply keeps its own list until setAdapter
                            // below swaps it. Unlike FBFI, this branch does not check tabIndex, so
                            // the grid shows blocked users whichever tab is current when the reply
                            // arrives. The inner catch keeps a malformed reply from reaching the
                            // outer catch; hideLoader has already run by then.
                            blockedUsers = new ArrayList<>();
                            // The list is read under Keys.USER_LIST instead of data. Each entry
                            // needs _id, chips, level, pp and un, and a missing key throws into
                            // the inner catch.
                            JSONArray jarr = jobj.getJSONArray(Keys.USER_LIST);

                            for (int i = 0; i < jarr.length(); i++)
                            {
                                BlockedUser user = new BlockedUser();
                                user.setId(jarr.getJSONObject(i).getString("_id"));
                                user.setChips(jarr.getJSONObject(i).getLong("chips"));
                                user.setLevel(jarr.getJSONObject(i).getInt("level"));
                                user.setPicture(jarr.getJSONObject(i).getString("pp"));
                                user.setName(jarr.getJSONObject(i).getString("un"));
                                blockedUsers.add(user);
                            }

                            // Sorted by BlockedUser.compareTo, case-insensitive by name, the same
                            // order the friend lists use.
                            Collections.sort(blockedUsers);

                            if (jarr.length()>0)
                            {
                                noDataText.setVisibility(View.INVISIBLE);
                            } else
                            {
                                noDataText.setVisibility(View.VISIBLE);
                            }
                            // As in the FBFI branch, the adapter is detached first. A non-empty
                            // list gets a fresh BlockedUserAdapter and the search field. An empty
                            // one shows noDataText with the blocked tab's text.
                            gridView.setNumColumns(COLUMN_COUNT);
                            gridView.setAdapter(null);

                            if (blockedUsers.size() > 0)
                            {
                                gridView.setVisibility(View.VISIBLE);
                                noDataText.setVisibility(View.GONE);
                                blockedAdapter = new BlockedUserAdapter(blockedUsers);
                                gridView.setAdapter(blockedAdapter);
                                searchEdit.setVisibility(View.VISIBLE);
                            } else
                            {
                                searchEdit.setVisibility(View.GONE);
                                gridView.setVisibility(View.GONE);
                                noDataText.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if(msg.what == 105)
                    {
                        DebugLog.log("<<<<<<<<<<< buddies profile");
                        screen.hideLoader();
                        requestFriendList();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * Fills the search result panel from the data of a successful IU reply and stores the user's
     * id for the Add/Remove button. isFB picks the button: 0 gives Add with isFriend false, and 1
     * gives Remove with isFriend true. Any other value leaves the label and isFriend as the
     * previous result set them. A missing key throws partway, leaving the panel visible with only
     * the fields set before the failing line.
     */
    private void showSearchResult(JSONObject jobj)
    {
        try
        {
            JSONObject data = jobj.getJSONObject("data");
            searchUserLinear.setVisibility(View.VISIBLE);
            searchUserEdit.setText("");
            // getShortName and formatCompactNumber come from CommonData; the empty-string
            // concatenation turns their results into text.
            nameText.setText(""+ screen.getShortName(data.getString("un")));
            screen.loadUserImage(context, PrefrenceManager.resolveImageUrl(data.getString("pp")),userImage);
            selectedUserId = data.getString("id");
            chipsText.setText(""+screen.formatCompactNumber(data.getLong("chips")));
            levelText.setText("Level : "+data.getInt("level"));
            if(data.getInt("isFB") == 0)
            {
                joinText.setText("Add");
                isFriend = false;
            }
            else if(data.getInt("isFB") == 1)
            {
                isFriend = true;
                joinText.setText("Remove");
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the views this activity uses, styles their text and wires clicks to onClick. It
     * starts on tab 0 and installs the grid filter and the two keyboard search actions. It must
     * run before applyLayoutSizes, which reads the layout params of fields bound here.
     */
    private void bindViews()
    {
        titleText = (TextView) findViewById(R.id.txt_title);
        closeButton = (Button) findViewById(R.id.btn_close);
        selectedMenu = (LinearLayout) findViewById(R.id.selected_menu);

        searchDataLinear = (LinearLayout) findViewById(R.id.search_data_linear);
        // The search-by-ID panel starts hidden. The search tab shows it, and the other tabs hide
        // it again.
        searchDataLinear.setVisibility(View.GONE);
        
        searchEdit = (EditText) findViewById(R.id.search);
        onlineTab = (TextView) findViewById(R.id.online);
        allTab = (TextView) findViewById(R.id.all);
        blockedTab = (TextView) findViewById(R.id.blocked);
        searchTab = (TextView) findViewById(R.id.search_id);

        gridView = (GridView) findViewById(R.id.gridView1);
        // listView is also a GridView and is sized like gridView; the friend and blocked lists are
        // drawn in gridView.
        listView = (GridView) findViewById(R.id.listview);
        noDataText = (TextView) findViewById(R.id.friend_nodata);
        noDataText.setVisibility(View.GONE);
        // This is the online tab's empty text. Each tab click and a filter with no match replace
        // it.
        noDataText.setText(getResources().getString(R.string.you_have_no_friend_send_buddyrequst));


        //search user view
        searchDataLinear = (LinearLayout) findViewById(R.id.search_data_linear);
        searchEditLinear = (LinearLayout) findViewById(R.id.search_edit_linear);
        searchUserEdit = (EditText) findViewById(R.id.edittext_search_data);
        searchUserButton = (Button) findViewById(R.id.search_user_search);
        searchUserLinear = (LinearLayout) findViewById(R.id.search_user_linear);


        bgLinear = (LinearLayout) findViewById(R.id.bg_lin);
        mainFrame = (FrameLayout) findViewById(R.id.main_frame);
        userImage = (CircleImageView) findViewById(R.id.image);
        nameText = (TextView) findViewById(R.id.txt_name);
        levelText = (TextView) findViewById(R.id.txt_level);
        chipsText = (TextView) findViewById(R.id.txt_chips);
        rankText = (TextView) findViewById(R.id.txt_rank);
        joinText = (TextView) findViewById(R.id.txt_join);
        chipsIcon = (ImageView) findViewById(R.id.chips_icn);

        applyTextStyles();

        // All these share onClick, so they also share its 500 ms guard. searchUserEdit matches no
        // branch there, so a tap on it only updates lastClickTime.
        closeButton.setOnClickListener(this);
        onlineTab.setOnClickListener(this);
        allTab.setOnClickListener(this);
        blockedTab.setOnClickListener(this);
        searchTab.setOnClickListener(this);
        searchUserEdit.setOnClickListener(this);
        searchUserButton.setOnClickListener(this);
        joinText.setOnClickListener(this);


        // Matches the tab that init's FBFI request will fill, so the first reply shows online
        // friends.
        tabIndex = 0;
        selectedMenu.setBackgroundResource(R.drawable.tr_online_select_bdi);


        // Gives the keyboard a search key; the editor listener below reacts to IME_ACTION_SEARCH.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        final InputMethodManager inputManager;

        inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);

        // Filters the current tab's list as the user types, building a fresh adapter over a
        // filtered copy. The source lists stay unchanged, so clearing the text can bring the full
        // list back.
        final TextWatcher textWatcher = new TextWatcher()
        {

            public void afterTextChanged(Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            // Leading whitespace is stripped and written back with this watcher detached, so the
            // setText does not re-enter it. For "  bo" the field becomes "bo" and filtering goes
            // on with "bo". If stripping leaves nothing, as for a lone space, the method returns
            // without filtering and the grid keeps its cells.
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                searchText = searchEdit.getText().toString();
                String tmpValue = searchText.replaceAll("^\\s+", "");

                if (searchText.length() != tmpValue.length())
                {
                    searchText = tmpValue;
                    searchEdit.removeTextChangedListener(this);
                    searchEdit.setText(searchText);
                    searchEdit.addTextChangedListener(this);
                    if (searchText.length() == 0)
                    {

                        return;
                    }
                }

                // Matching is a case-insensitive substring test. An empty search matches every
                // name, because indexOf of an empty string is 0, so clearing the field shows the
                // whole list again. Tab 0 uses searchText, which keeps trailing spaces, so "al "
                // does not match Alice here. Tabs 1 and 2 trim first, so there it would match.
                // When the source list is empty, nothing changes.
                if (tabIndex == 0)
                {
                    if(onlineFriends.size()>0)
                    {
                        filteredOnline.clear();
                        for (int i1 = 0; i1 < onlineFriends.size(); i1++)
                        {
                            if (onlineFriends.get(i1).getName().toLowerCase().indexOf(searchText.toLowerCase()) != -1)
                            {
                                filteredOnline.add(onlineFriends.get(i1));
                            }
                        }
                        // A match swaps in a new FriendAdapter over filteredOnline. No match hides
                        // the grid and shows the no-results text, which stays until a tab click
                        // replaces it.
                        if (filteredOnline.size() > 0)
                        {
                            gridView.setAdapter(null);
                            friendAdapter = new FriendAdapter(filteredOnline);
                            gridView.setAdapter(friendAdapter);
                            gridView.setVisibility(View.VISIBLE);
                            noDataText.setVisibility(View.INVISIBLE);
                            DebugLog.log("_NO_DATA : invisible 270");
                        } else
                        {
                            gridView.setVisibility(View.GONE);
                            DebugLog.log("_NO_DATA : visible 273");
                            noDataText.setText(getResources().getString(R.string.invite_search_no_friends));
                            noDataText.setVisibility(View.VISIBLE);
                        }
                    }
                } else if(tabIndex == 1)
                {
                    // The field is read again and trimmed for each name, instead of using
                    // searchText.
                    DebugLog.log("<<<< search All");
                    if(friends.size()>0)
                    {
                        filteredAll.clear();
                        for (int i1 = 0; i1 < friends.size(); i1++)
                        {
                            String name = friends.get(i1).getName();
                            String search = searchEdit.getText().toString().trim();
                            if (name.toLowerCase().indexOf(search.toLowerCase()) != -1)
                            {
                                filteredAll.add(friends.get(i1));
                            }
                        }
                        if (filteredAll.size() > 0)
                        {
                            gridView.setAdapter(null);
                            friendAdapter = new FriendAdapter(filteredAll);
                            gridView.setAdapter(friendAdapter);
                            gridView.setVisibility(View.VISIBLE);
                            noDataText.setVisibility(View.INVISIBLE);
                        } else
                        {
                            gridView.setVisibility(View.GONE);
                            DebugLog.log("_NO_DATA : visible 309");
                            noDataText.setText(getResources().getString(R.string.invite_search_no_friends));
                            noDataText.setVisibility(View.VISIBLE);
                        }
                    }
                } else if(tabIndex == 2)
                {
                    // Blocked users are filtered the same way into filteredBlocked. No match shows
                    // the You_havent_blocked_any_user text.
                    DebugLog.log("<<<< search blockUser");
                    if(blockedUsers.size()>0)
                    {
                        filteredBlocked.clear();
                        for (int i1 = 0; i1 < blockedUsers.size(); i1++)
                        {
                            String name = blockedUsers.get(i1).getName();
                            String search = searchEdit.getText().toString().trim();
                            if (name.toLowerCase().indexOf(search.toLowerCase()) != -1)
                            {
                                filteredBlocked.add(blockedUsers.get(i1));
                            }
                        }
                        if (filteredBlocked.size() > 0)
                        {
                            gridView.setAdapter(null);
                            blockedAdapter = new BlockedUserAdapter(filteredBlocked);
                            gridView.setAdapter(blockedAdapter);
                            gridView.setVisibility(View.VISIBLE);
                            noDataText.setVisibility(View.GONE);
                        } else{
                            gridView.setVisibility(View.GONE);
                            noDataText.setText(getResources().getString(R.string.You_havent_blocked_any_user));
                            noDataText.setVisibility(View.VISIBLE);
                        }
                    }
                }


            }
        };


        searchEdit.addTextChangedListener(textWatcher);

        // On the search key it hides the soft keyboard. For any editor action it then rewrites the
        // field with searchText, the last leading-stripped value, with the watcher detached so no
        // refilter runs. Returning false leaves the default editor action handling in place.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH)
                    {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

                    }
                    searchEdit.removeTextChangedListener(textWatcher);
                    searchEdit.setText(searchText);
                    searchEdit.addTextChangedListener(textWatcher);
                }
                return false;
            }
        });

        // The unique-ID search from the keyboard. Input is lowercased and trimmed, then compared
        // with the stored unique id lowercased. A match is rejected with a message and hides the
        // result panel. A blank input asks for an id, and anything else sends IU with the trimmed
        // text. Returning true consumes the search action; other actions return false.
        searchUserEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {


                    try
                    {
                        if(searchUserEdit.getText().toString().toLowerCase().trim().equals(PrefrenceManager.getUserUniqueId().toLowerCase()))
                        {
                            searchUserEdit.setText("");
                            screen.showMessageDialog(Activity_Buddies.this,"Alert",getResources().getString(R.string.Its_your_own_Unique_ID_please_enter_your_friend_ID), 0);
                            DebugLog.log("<<<<<<<< get same");
                            searchUserLinear.setVisibility(View.GONE);
                        }
                        else
                        {
                            if(searchUserEdit.getText().toString().trim().length()>0)
                            {
                                DebugLog.log("<<< searchDataEdit");
                                screen.showLoader(Activity_Buddies.this, getResources().getString(R.string.Please_Wait));
                                screen.sendEvent("IU",RequestBuilder.buildUinData(searchUserEdit.getText().toString().trim()));
                            }
                            else
                            {
                                screen.showMessageDialog(Activity_Buddies.this,"Alert",getResources().getString(R.string.Please_enter_unique_id), 0);
                                searchUserLinear.setVisibility(View.GONE);
                            }
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Text sizes pass unit 0, which is TypedValue.COMPLEX_UNIT_PX, so each size is a pixel value
     * taken from screen.scaleWidthFloat.
     */
    private void applyTextStyles()
    {
        noDataText.setTypeface(FontLoader.bodyTypeface);
        noDataText.setTextSize(0, screen.scaleWidthFloat(30));
        titleText.setTextSize(0, screen.scaleWidthFloat(40));
        titleText.setTypeface(FontLoader.bodyTypeface);
        searchEdit.setTextSize(0, screen.scaleWidthFloat(22));
        searchEdit.setTypeface(FontLoader.bodyTypeface);
        onlineTab.setTextSize(0, screen.scaleWidthFloat(30));
        onlineTab.setTypeface(FontLoader.bodyTypeface);
        allTab.setTextSize(0, screen.scaleWidthFloat(30));
        allTab.setTypeface(FontLoader.bodyTypeface);
        blockedTab.setTextSize(0, screen.scaleWidthFloat(30));
        blockedTab.setTypeface(FontLoader.bodyTypeface);
        searchTab.setTextSize(0, screen.scaleWidthFloat(30));
        searchTab.setTypeface(FontLoader.bodyTypeface);
        searchUserEdit.setTextSize(0, screen.scaleWidthFloat(30));
        searchUserEdit.setTypeface(FontLoader.bodyTypeface);
        searchUserButton.setTextSize(0, screen.scaleWidthFloat(30));
        searchUserButton.setTypeface(FontLoader.bodyTypeface);

        // The search result panel gets the same sizes the adapters give each grid cell.
        nameText.setTextSize(0, screen.scaleWidthFloat(20));
        levelText.setTextSize(0, screen.scaleWidthFloat(18));
        chipsText.setTextSize(0, screen.scaleWidthFloat(20));
        rankText.setTextSize(0, screen.scaleWidthFloat(15));
        joinText.setTextSize(0, screen.scaleWidthFloat(30));

        nameText.setTypeface(FontLoader.bodyTypeface);
        levelText.setTypeface(FontLoader.bodyTypeface);
        chipsText.setTypeface(FontLoader.bodyTypeface);
        rankText.setTypeface(FontLoader.bodyTypeface);
        joinText.setTypeface(FontLoader.bodyTypeface);

    }

    /**
     * Sizes views in design units. Each setScaledSize(w, h) call stores scaledWidth and
     * scaledHeight on the shared CommonData, and the lines after it read them. Every read must
     * therefore follow its matching call, with no other setScaledSize in between. This runs from
     * init before the first layout pass, so the in-place LayoutParams edits take effect when the
     * views are first laid out.
     */
    private void applyLayoutSizes()
    {
        FrameLayout.LayoutParams param;

        screen.setScaledSize(1042, 82);
        param = (FrameLayout.LayoutParams) findViewById(R.id.txt_title).getLayoutParams();
        param.width = screen.scaledWidth;
        param.height = screen.scaledHeight;
        param.topMargin = screen.scaleHeight(20);

        screen.setScaledSize(85, 85);
        param = (FrameLayout.LayoutParams) findViewById(R.id.btn_close).getLayoutParams();
        param.width = screen.scaledWidth;
        // Height takes scaledWidth, so the 85 by 85 close button stays square whatever the two
        // scales are. mainFrame, userImage and the chips icon follow the same rule.
        param.height = screen.scaledWidth;
        param.topMargin = screen.scaleHeight(25);
        param.rightMargin = screen.scaleWidthValue(25);

        screen.setScaledSize(1112, 600);
        param = (FrameLayout.LayoutParams) findViewById(R.id.lin_list).getLayoutParams();
        param.width = screen.scaledWidth;
        param.height = screen.scaledHeight;
        param.topMargin = screen.scaleHeight(50);


        screen.setScaledSize(837, 99);
        param = (FrameLayout.LayoutParams) selectedMenu.getLayoutParams();
        param.width = screen.scaledWidth;
        param.height = screen.scaledHeight;
        param.topMargin = screen.scaleHeight(50);

        screen.applyLayoutMargins(onlineTab, 65, 200, 25, 0, 0, 0);
        screen.applyLayoutMargins(allTab, 65, 200, 0, 0, 0, 0);
        screen.applyLayoutMargins(blockedTab, 65, 200, 0, 0, 0, 0);
        screen.applyLayoutMargins(searchTab, 65, 180, 0, 0, 0, 0);

        screen.setScaledSize(490, 45);
        param = (FrameLayout.LayoutParams) searchEdit.getLayoutParams();
        param.width = screen.scaledWidth;
        param.height = screen.scaledHeight;
        param.topMargin = screen.scaleHeight(130);
        param.bottomMargin = screen.scaleHeight(10);

        searchEdit.setPadding(screen.scaleWidthValue(50), 0, screen.scaleWidthValue(20), 0);
        searchUserEdit.setPadding(screen.scaleWidthValue(50), 0, screen.scaleWidthValue(20), 0);

        // gridView, listView and noDataText get the same 1000 by 400 box, and the two grids the
        // same 180 top margin.
        screen.setScaledSize(1000, 400);
        param = (FrameLayout.LayoutParams) gridView.getLayoutParams();
        param.width = screen.scaledWidth;
        param.height = screen.scaledHeight;
        param.topMargin = screen.scaleHeight(180);

        param = (FrameLayout.LayoutParams) listView.getLayoutParams();
        param.width = screen.scaledWidth;
        param.height = screen.scaledHeight;
        param.topMargin = screen.scaleHeight(180);

        param = (FrameLayout.LayoutParams) noDataText.getLayoutParams();
        param.width = screen.scaledWidth;
        param.height = screen.scaledHeight;
        param.topMargin = screen.scaleHeight(25);


        screen.setScaledSize(1000, 400);
        LinearLayout.LayoutParams param2;

        // searchEditLinear gets only a top margin, the same 130 scaled units that searchEdit gets.
        param2 = (LinearLayout.LayoutParams) searchEditLinear.getLayoutParams();
        param2.topMargin = screen.scaleHeight(130);

        screen.setScaledSize(490, 45);
        param2 = (LinearLayout.LayoutParams) searchUserEdit.getLayoutParams();
        param2.width = screen.scaledWidth;
        param2.height = screen.scaledHeight;

        screen.setScaledSize(145, 45);
        param2 = (LinearLayout.LayoutParams) searchUserButton.getLayoutParams();
        param2.width = screen.scaledWidth;
        param2.height = screen.scaledHeight;
        param2.leftMargin = screen.scaleWidthValue(10);

        screen.setScaledSize(800, 400);
        param2 = (LinearLayout.LayoutParams) searchUserLinear.getLayoutParams();
        param2.width = screen.scaledWidth;
        param2.height = screen.scaledHeight;

        screen.setScaledSize(150, 150);
        param2 = (LinearLayout.LayoutParams) mainFrame.getLayoutParams();
        param2.width = screen.scaledWidth;
        param2.height = screen.scaledWidth;

        screen.setScaledSize(120, 120);
        param = (FrameLayout.LayoutParams) userImage.getLayoutParams();
        param.width = screen.scaledWidth;
        param.height = screen.scaledWidth;

        screen.setScaledSize(200, 75);
        param2 = (LinearLayout.LayoutParams) findViewById(R.id.bg_lin).getLayoutParams();
        param2.width = screen.scaledWidth;
        param2.height = screen.scaledHeight;
        // bg_lin and txt_level get negative margins of -15 scaled units, the same values the
        // adapters give each grid cell.
        param2.bottomMargin = screen.scaleHeight(-15);

        param2 = (LinearLayout.LayoutParams) findViewById(R.id.txt_level).getLayoutParams();
        param2.topMargin = screen.scaleHeight(-15);

        screen.setScaledSize(20, 20);
        param2 = (LinearLayout.LayoutParams) findViewById(R.id.chips_icn).getLayoutParams();
        param2.width = screen.scaledWidth;
        param2.height = screen.scaledWidth;
        param2.rightMargin = screen.scaleHeight(5);

        param2 = (LinearLayout.LayoutParams) findViewById(R.id.txt_rank).getLayoutParams();
        param2.leftMargin = param2.rightMargin = screen.scaleWidthValue(2);

        screen.setScaledSize(140, 50);
        param2 = (LinearLayout.LayoutParams) findViewById(R.id.txt_join).getLayoutParams();
        param2.width = screen.scaledWidth;
        param2.height = screen.scaledHeight;
    }
    /**
     * CommonData and SocketManager keep one context and one handler for the app, so they are
     * pointed back at this activity on each resume, for example after returning from
     * ProfileActivity. Without this, replies would go to whichever handler was registered last.
     */
    @Override
    protected void onResume() {
        super.onResume();
        screen.context = this;
        screen.activity = this;
        SocketManager.setHandler(messageHandler);
        SocketManager.context = this;
    }

    /**
     * After the normal finish, the static messageHandler field is cleared so it no longer holds
     * this activity's callback. The popup_close animation replaces the default transition.
     */
    @Override
    public void finish()
    {
        super.finish();
        messageHandler = null;
        overridePendingTransition(R.anim.none, R.anim.popup_close);
    }

    /**
     * Clicks within 500 ms of the last accepted click are dropped. With a click accepted at 1000
     * ms, one at 1300 ms returns here and one at 1600 ms is handled. requestProfile updates the
     * same lastClickTime.
     */
    @Override
    public void onClick(View v)
    {
        if( (SystemClock.elapsedRealtime() - lastClickTime) < 500)
        {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();

        if (v == closeButton)
        {
            screen.animateClick(v);
            // The close waits 100 ms after animateClick before finishing.
            new Handler().postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    finish();
                }
            }, 100);

        } else if (v == onlineTab)
        {
            // Tapping the tab already shown does nothing: no sound and no reload.
            if(tabIndex == 0)
                return;

            SoundManager.playButtonClick();
            // setText("") runs while tabIndex still holds the old tab. If the field had text, the
            // watcher filters that tab with an empty string and may re-attach its full list; the
            // grid is then cleared below. requestFriendList only queues the send, and its reply is
            // handled on this same main thread after onClick returns, so the clearing here happens
            // first.
            searchEdit.setText("");
            tabIndex = 0;
            selectedMenu.setBackgroundResource(R.drawable.tr_online_select_bdi);
            searchEdit.setVisibility(View.GONE);
            searchDataLinear.setVisibility(View.GONE);
            noDataText.setVisibility(View.GONE);
            noDataText.setText(getResources().getString(R.string.you_have_no_friend_send_buddyrequst));
            requestFriendList();
            gridView.setNumColumns(COLUMN_COUNT);
            gridView.setAdapter(null);
        }
        else if (v == allTab)
        {
            // Same steps as the online tab. noDataText gets the all-friends text, which the FBFI
            // branch shows if friends is empty.
            if(tabIndex == 1)
                return;

            SoundManager.playButtonClick();
            searchEdit.setText("");
            tabIndex = 1;
            selectedMenu.setBackgroundResource(R.drawable.tr_allselect_bdi);
            requestFriendList();
            gridView.setNumColumns(COLUMN_COUNT);
            gridView.setAdapter(null);
            searchEdit.setVisibility(View.GONE);
            searchDataLinear.setVisibility(View.GONE);
            noDataText.setVisibility(View.GONE);
            noDataText.setText(getResources().getString(R.string.You_have_no_Friends));
        }
        else if (v == blockedTab)
        {

            // Unlike the friend tabs, this tab does not clear the grid. It keeps its cells until
            // the BUL reply replaces them.
            if(tabIndex == 2)
                return;

            SoundManager.playButtonClick();
            searchEdit.setText("");
            tabIndex = 2;
            selectedMenu.setBackgroundResource(R.drawable.tr_blockedselect_bdi);
            searchEdit.setVisibility(View.GONE);
            searchDataLinear.setVisibility(View.GONE);
            noDataText.setVisibility(View.GONE);
            noDataText.setText(getResources().getString(R.string.you_havent_blocked_anyone_yet));
            requestBlockedList();

        }else if (v == searchTab)
        {
            // The search tab sends nothing. It hides the filter field and both grids and shows the
            // unique-ID panel.
            if(tabIndex == 3)
                return;

            SoundManager.playButtonClick();
            searchEdit.setText("");
            tabIndex = 3;
            noDataText.setVisibility(View.GONE);
            noDataText.setText("");
            selectedMenu.setBackgroundResource(R.drawable.tr_search_select_bdi);
            searchEdit.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            searchDataLinear.setVisibility(View.VISIBLE);
        }
        else if(v ==searchUserButton)
        {
            // Same checks as the keyboard search action on searchUserEdit: your own id is
            // rejected, a blank input asks for an id, and anything else sends IU.
            try
            {
                screen.animateClick(v);
                DebugLog.log("<<<<<<<< get "+searchUserEdit.getText().toString());
                DebugLog.log("<<<<<<<< get 1"+PrefrenceManager.getUserUniqueId().toLowerCase());
                if(searchUserEdit.getText().toString().toLowerCase().trim().equals(PrefrenceManager.getUserUniqueId().toLowerCase()))
                {
                    searchUserEdit.setText("");
                    screen.showMessageDialog(Activity_Buddies.this,"Alert",getResources().getString(R.string.Its_your_own_Unique_ID_please_enter_your_friend_ID), 0);
                    DebugLog.log("<<<<<<<< get same");
                    searchUserLinear.setVisibility(View.GONE);
                }
                else
                {
                    DebugLog.log("<<<<<<<< get same not");
                    if(searchUserEdit.getText().toString().trim().length()>0)
                    {
                        screen.showLoader(this, getResources().getString(R.string.Please_Wait));
                        screen.sendEvent("IU",RequestBuilder.buildUinData(searchUserEdit.getText().toString().trim()));
                    }
                    else
                    {
                        screen.showMessageDialog(Activity_Buddies.this,"Alert",getResources().getString(R.string.Please_enter_unique_id), 0);
                        searchUserLinear.setVisibility(View.GONE);
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }else if(v == joinText)
        {
            // Acts on the user last shown by showSearchResult. isFriend false sends ABR and true
            // sends RB, both with selectedUserId.
            screen.animateClick(v);
            if(!isFriend)
            {
                screen.showLoader(Activity_Buddies.this, getResources().getString(R.string.Please_Wait));
                screen.sendEvent("ABR",RequestBuilder.buildBdidData(selectedUserId));
            }
            else
            {
                screen.showLoader(Activity_Buddies.this, getResources().getString(R.string.Please_Wait));
                screen.sendEvent("RB",RequestBuilder.buildBdidData(selectedUserId));
            }
        }

    }

    /**
     * Builds a new confirm dialog for unblocking id, first dismissing and dropping any previous
     * one so only one exists at a time. The dialog layout is shared, so its title, message, button
     * labels and sizes are all set here, and its close button is hidden.
     */
    private void showUnblockDialog(final String id)
    {
        try
        {
            if (unblockDialog != null)
            {
                if (unblockDialog.isShowing())
                {
                    unblockDialog.dismiss();
                }

                unblockDialog = null;
            }

            unblockDialog = new Dialog(this, R.style.Theme_Transparent4);
            unblockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            unblockDialog.setContentView(R.layout.dialog);
            FrameLayout.LayoutParams param;
            screen.setScaledSize(582, 257);
            param = (FrameLayout.LayoutParams) unblockDialog.findViewById(R.id.main_frame_dialog).getLayoutParams();
            param.width = screen.scaledWidth;
            param.height = screen.scaledHeight;

            TextView title = (TextView) unblockDialog.findViewById(R.id.tvTitle);
            title.setTextSize(0, screen.scaleWidthFloat(34));
            title.setTypeface(FontLoader.bodyTypeface);
            title.setText("Unblock");

            RelativeLayout.LayoutParams param2;
            param2 = (RelativeLayout.LayoutParams) unblockDialog.findViewById(R.id.tvTitle).getLayoutParams();
            param2.topMargin = screen.scaleHeight(10);

            screen.setScaledSize(570, 2);
            param2 = (RelativeLayout.LayoutParams) unblockDialog.findViewById(R.id.line).getLayoutParams();
            param2.width = screen.scaledWidth;
            param2.height = screen.scaledHeight;

            TextView message = (TextView) unblockDialog.findViewById(R.id.tvMessage);
            message.setTypeface(FontLoader.titleTypeface);
            message.setTextSize(0, screen.scaleWidthFloat(26));
            message.setText("Are you sure,want to unblock this player?");


            param2 = (RelativeLayout.LayoutParams) unblockDialog.findViewById(R.id.tvMessage).getLayoutParams();
            param2.leftMargin = param2.rightMargin = screen.scaleWidthValue(25);

            Button yesButton = (Button) unblockDialog.findViewById(R.id.button1);
            yesButton.setTypeface(FontLoader.titleTypeface);
            yesButton.setTextSize(0, screen.scaleWidthFloat(24));
            yesButton.setText("Yes");

            Button noButton = (Button) unblockDialog.findViewById(R.id.button2);
            noButton.setVisibility(View.VISIBLE);
            noButton.setText("No");

            Button btnClose = (Button) unblockDialog.findViewById(R.id.btn_close);
            btnClose.setVisibility(View.GONE);



            screen.setScaledSize(156, 55);
            LinearLayout.LayoutParams param3;
            param3 = (LinearLayout.LayoutParams) unblockDialog.findViewById(R.id.button1).getLayoutParams();
            param3.height = screen.scaledHeight;
            param3.width = screen.scaledWidth;

            param3 = (LinearLayout.LayoutParams) unblockDialog.findViewById(R.id.button2).getLayoutParams();

            param3.height = screen.scaledHeight;
            param3.width = screen.scaledWidth;

            param2 = (RelativeLayout.LayoutParams) unblockDialog.findViewById(R.id.llButtons).getLayoutParams();
            param2.bottomMargin = screen.scaleHeight(30);

            yesButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    screen.animateClick(v);
                    // After the 100 ms delay, Yes dismisses the dialog, sends UBU for the captured
                    // id and at once requests the blocked list. messageHandler has no UBU branch,
                    // so the BUL reply is what redraws the grid and hides the loader.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            unblockDialog.dismiss();
                            screen.showLoader(Activity_Buddies.this, getResources().getString(R.string.Please_Wait));
                            screen.sendEvent("UBU",RequestBuilder.buildBdidData(id));
                            requestBlockedList();
                        }
                    }, 100);
                }
            });
            noButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    screen.animateClick(v);
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            unblockDialog.dismiss();
                        }
                    }, 100);

                }
            });
            // The dialog is shown while FLAG_NOT_FOCUSABLE is set. It then copies the activity's
            // system UI visibility onto the dialog's decor view and only after that becomes
            // focusable, so it starts with the same system bar flags as the activity. Nothing is
            // shown if the activity is already finishing.
            if (!isFinishing())
            {
                unblockDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                unblockDialog.show();
                unblockDialog.getWindow().getDecorView().setSystemUiVisibility(this.getWindow().getDecorView().getSystemUiVisibility());
                unblockDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Sends UPIT for a friend's profile after a tap on a cell picture. It uses its own 1000 ms
     * window on the lastClickTime shared with onClick, so a profile tap within a second of any
     * accepted click is ignored.
     */
    private void requestProfile(String id,View v)
    {

        if( (SystemClock.elapsedRealtime() - lastClickTime) < 1000)
        {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        screen.animateClick(v);
        try
        {
            screen.showLoader(Activity_Buddies.this, getResources().getString(R.string.Please_Wait));
            screen.sendEvent("UPIT",RequestBuilder.buildUidData(id));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the table a friend is playing at, from a successful JTB reply. data.bv becomes
     * bootAmount and data.JTB_Id becomes joinRequestId, and the heading uses joinPlayerName from
     * the last join tap. Yes sends JTB with joinRequestId and 1, while the join button sends it
     * with a table id and 0. A missing key throws after the old dialog is dropped and before show,
     * so no dialog appears.
     */
    public void showTableInfoDialog(String json)
    {
        DebugLog.log("<<<<<<<<<<<<< TableInfoUser "+json);
        try
        {
            if (infoDialog != null)
            {
                if (infoDialog.isShowing())
                {
                    infoDialog.dismiss();
                }

                infoDialog = null;
            }

            infoDialog = new Dialog(this, R.style.Theme_Transparent4);
            infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            infoDialog.setContentView(R.layout.buddies_hub_user_info);
            FrameLayout.LayoutParams param;
            screen.setScaledSize(900, 380);
            param = (FrameLayout.LayoutParams) infoDialog.findViewById(R.id.main_frame).getLayoutParams();
            param.width = screen.scaledWidth;
            param.height = screen.scaledHeight;

            screen.setScaledSize(799, 2);

            LinearLayout.LayoutParams param3;
            param3 = (LinearLayout.LayoutParams) infoDialog.findViewById(R.id.dialog_line).getLayoutParams();
            param3.width = screen.scaledWidth;
            param3.height = screen.scaledHeight;
            param3.bottomMargin = param3.topMargin = screen.scaleHeight(5);
            param3 = (LinearLayout.LayoutParams) infoDialog.findViewById(R.id.tt2).getLayoutParams();
            param3.topMargin = screen.scaleHeight(5);
            param3 = (LinearLayout.LayoutParams) infoDialog.findViewById(R.id.playertype).getLayoutParams();
            param3.bottomMargin = param3.topMargin = screen.scaleHeight(5);
            param3 = (LinearLayout.LayoutParams) infoDialog.findViewById(R.id.would).getLayoutParams();
            param3.bottomMargin = screen.scaleHeight(20);



            screen.setScaledSize(182, 52);
            param3 = (LinearLayout.LayoutParams) infoDialog.findViewById(R.id.yes_btn).getLayoutParams();
            param3.width = screen.scaledWidth;
            param3.height = screen.scaledHeight;

            param3 = (LinearLayout.LayoutParams) infoDialog.findViewById(R.id.no_btn).getLayoutParams();
            param3.width = screen.scaledWidth;
            param3.height = screen.scaledHeight;
            param3.leftMargin = screen.scaleWidthValue(20);

            TextView tv = (TextView) infoDialog.findViewById(R.id.dialog_title);
            tv.setTextSize(0, screen.scaleWidthFloat(34));
            tv.setTypeface(FontLoader.bodyTypeface);

            tv = (TextView) infoDialog.findViewById(R.id.heading);
            tv.setTextSize(0, screen.scaleWidthFloat(30));
            tv.setTypeface(FontLoader.bodyTypeface);

            tv = (TextView) infoDialog.findViewById(R.id.tt2);
            tv.setTextSize(0, screen.scaleWidthFloat(30));
            tv.setTypeface(FontLoader.bodyTypeface);

            tv = (TextView) infoDialog.findViewById(R.id.playertype);
            tv.setTextSize(0, screen.scaleWidthFloat(30));
            tv.setTypeface(FontLoader.bodyTypeface);

            tv = (TextView) infoDialog.findViewById(R.id.would);
            tv.setTextSize(0, screen.scaleWidthFloat(30));
            tv.setTypeface(FontLoader.bodyTypeface);

            tv = (TextView) infoDialog.findViewById(R.id.yes_btn);
            tv.setTextSize(0, screen.scaleWidthFloat(30));
            tv.setTypeface(FontLoader.bodyTypeface);

            tv = (TextView) infoDialog.findViewById(R.id.no_btn);
            tv.setTextSize(0, screen.scaleWidthFloat(30));
            tv.setTypeface(FontLoader.bodyTypeface);

            JSONObject jobj = new JSONObject(json);
            JSONObject data = jobj.getJSONObject("data");

            bootAmount = data.getLong("bv");
            Button yesBtn = ((Button) infoDialog.findViewById(R.id.yes_btn));
            Button noBtn = ((Button) infoDialog.findViewById(R.id.no_btn));
            TextView heading = ((TextView) infoDialog.findViewById(R.id.heading));
            TextView bootText = ((TextView) infoDialog.findViewById(R.id.tt2));
            TextView playerText = ((TextView) infoDialog.findViewById(R.id.playertype));
            bootText.setText("Boot Amount : "+screen.formatNumber(bootAmount));

            heading.setText(screen.getShortName(joinPlayerName)+ " is playing on...");
            // player is read as a long here, while the GTI branch reads the same field as an int.
            playerText.setText("Player : "+data.getLong("player"));

            joinRequestId = data.getString("JTB_Id");

            yesBtn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    screen.animateClick(v);
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            infoDialog.dismiss();
                            screen.showLoader(Activity_Buddies.this, getResources().getString(R.string.Please_Wait));
                            screen.sendEvent("JTB",RequestBuilder.buildInquiryData(joinRequestId,1));

                        }
                    }, 100);

                }
            });
            noBtn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    screen.animateClick(v);
                    new Handler().postDelayed(new Runnable()
                    {


                        @Override
                        public void run()
                        {
                            infoDialog.dismiss();

                        }
                    }, 100);
                }
            });
            if (!isFinishing())
            {
                infoDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                infoDialog.show();
                infoDialog.getWindow().getDecorView().setSystemUiVisibility(this.getWindow().getDecorView().getSystemUiVisibility());
                infoDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * One blocked user parsed from a BUL reply; it sorts by name, ignoring case.
     */
    public class BlockedUser implements Comparable
    {
        String id,picture,name;
        long chips;
        int level;

        public String getId()
        {
            return id;
        }

        public void setId(String id)
        {
            this.id = id;
        }

        public String getPicture()
        {
            return picture;
        }

        public void setPicture(String picture)
        {
            this.picture = picture;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public long getChips()
        {
            return chips;
        }

        public void setChips(long chips)
        {
            this.chips = chips;
        }

        @Override
        public int compareTo(Object another)
        {
            // Raw Comparable: the argument is cast to BlockedUser, so these objects sort only
            // among themselves. Names compare after toLowerCase, so "bob" comes before "Carl".
            return this.name.toLowerCase().compareTo(((BlockedUser) another).getName().toLowerCase());
        }

        public int getLevel()
        {
            return level;
        }

        public void setLevel(int level)
        {
            this.level = level;
        }
    }

    /**
     * One friend from a FBFI reply. The same object can sit in friends, onlineFriends and a
     * filtered list at once, so a change made through one list shows in all of them.
     */
    public class Friend implements Comparable
    {

        String id,fid,picture,name,tableId;
        long chips;
        int level;
        boolean online,selected;

        public String getId()
        {
            return id;
        }

        public void setId(String id)
        {
            this.id = id;
        }

        public void setFid(String fid)
        {
            this.fid = fid;
        }

        public String getPicture()
        {
            return picture;
        }

        public void setPicture(String picture)
        {
            this.picture = picture;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        /**
         * The t_id string. FriendAdapter enables joining only when it is non-empty and not "0".
         */
        public String getTableId()
        {
            return tableId;
        }

        public void setTableId(String tableId)
        {
            this.tableId = tableId;

        }

        public long getChips()
        {
            return chips;
        }

        public void setChips(long chips)
        {
            this.chips = chips;
        }

        public int getLevel()
        {
            return level;
        }

        public void setLevel(int level)
        {
            this.level = level;
        }

        public boolean isOnline()
        {
            return online;
        }

        public void setOnline(boolean online)
        {
            this.online = online;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }
        @Override
        public int compareTo(Object another)
        {
            // Same case-insensitive name order as BlockedUser, with the argument cast to Friend.
            return this.name.toLowerCase().compareTo(((Friend) another).getName().toLowerCase());
        }
    }

    /**
     * Shows blocked users, each cell with an Unblock button. It keeps the list it was given, so a
     * BUL reply, which builds a new list, needs a new adapter to be shown.
     */
    private class BlockedUserAdapter extends BaseAdapter
    {
        ArrayList<BlockedUser> items;

        public BlockedUserAdapter(ArrayList<BlockedUser> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        /**
         * getItem and getItemId both return the position; getView reads items itself.
         */
        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * A cell is inflated and sized only when no recycled view is passed; otherwise the holder
         * stored in its tag is reused. Data and the click listener are set on every call, so a
         * recycled cell never acts on the user it showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            BlockedUserAdapter.ViewHolder holder;
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.adapter_buddiesitem, parent, false);
                holder = new BlockedUserAdapter.ViewHolder();
                holder.mainLinear = (LinearLayout) convertView.findViewById(R.id.main_linear);
                holder.bgLinear = (LinearLayout) convertView.findViewById(R.id.bg_lin);
                holder.frame = (FrameLayout) convertView.findViewById(R.id.main_frame);

                holder.image = (CircleImageView) convertView.findViewById(R.id.image);
                holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                holder.levelText = (TextView) convertView.findViewById(R.id.txt_level);
                holder.chipsText = (TextView) convertView.findViewById(R.id.txt_chips);
                holder.rankText = (TextView) convertView.findViewById(R.id.txt_rank);
                holder.joinText = (TextView) convertView.findViewById(R.id.txt_join);
                holder.chipsIcon = (ImageView) convertView.findViewById(R.id.chips_icn);

                holder.nameText.setTextSize(0, screen.scaleWidthFloat(20));
                holder.levelText.setTextSize(0, screen.scaleWidthFloat(18));
                holder.chipsText.setTextSize(0, screen.scaleWidthFloat(20));
                holder.rankText.setTextSize(0, screen.scaleWidthFloat(15));
                holder.joinText.setTextSize(0, screen.scaleWidthFloat(30));

                holder.nameText.setTypeface(FontLoader.bodyTypeface);
                holder.levelText.setTypeface(FontLoader.bodyTypeface);
                holder.chipsText.setTypeface(FontLoader.bodyTypeface);
                holder.rankText.setTypeface(FontLoader.bodyTypeface);
                holder.joinText.setTypeface(FontLoader.bodyTypeface);
                // The Unblock background is set once at inflation, since every cell from this
                // adapter shows the same button.
                holder.joinText.setBackgroundResource(R.drawable.btn_exit);

                screen.setScaledSize(200, 325);
                FrameLayout.LayoutParams param= (FrameLayout.LayoutParams) holder.mainLinear.getLayoutParams();
                param.width = screen.scaledWidth;
                param.height = screen.scaledHeight;

                screen.setScaledSize(150, 150);
                LinearLayout.LayoutParams param2;
                param2 = (LinearLayout.LayoutParams) holder.frame.getLayoutParams();
                param2.width = screen.scaledWidth;
                param2.height = screen.scaledWidth;

                screen.setScaledSize(120, 120);
                param = ( FrameLayout.LayoutParams) holder.image.getLayoutParams();
                param.width = screen.scaledWidth;
                param.height = screen.scaledWidth;

                screen.setScaledSize(200, 75);
                param2 = (LinearLayout.LayoutParams) convertView.findViewById(R.id.bg_lin).getLayoutParams();
                param2.width = screen.scaledWidth;
                param2.height = screen.scaledHeight;
                param2.bottomMargin = screen.scaleHeight(-15);

                param2 = (LinearLayout.LayoutParams) convertView.findViewById(R.id.txt_level).getLayoutParams();
                param2.topMargin = screen.scaleHeight(-15);

                screen.setScaledSize(20, 20);
                param2 = (LinearLayout.LayoutParams) convertView.findViewById(R.id.chips_icn).getLayoutParams();
                param2.width = screen.scaledWidth;
                param2.height = screen.scaledWidth;
                param2.rightMargin = screen.scaleHeight(5);

                param2 = (LinearLayout.LayoutParams) convertView.findViewById(R.id.txt_rank).getLayoutParams();
                param2.leftMargin = param2.rightMargin = screen.scaleWidthValue(2);

                screen.setScaledSize(140, 50);
                param2 = (LinearLayout.LayoutParams) convertView.findViewById(R.id.txt_join).getLayoutParams();
                param2.width = screen.scaledWidth;
                param2.height = screen.scaledHeight;


                convertView.setTag(holder);
            } else
            {
                holder = (BlockedUserAdapter.ViewHolder) convertView.getTag();
            }

            final BlockedUser blockedUser = items.get(position);
            // Rank is the position in the list shown, so filtered results number from 1; the third
            // match of a filter shows 3.
            holder.rankText.setText("" + (position + 1));
            holder.nameText.setText(""+screen.getShortName(blockedUser.getName()));
            screen.loadUserImage(context, PrefrenceManager.resolveImageUrl(blockedUser.getPicture()),holder.image);
            holder.levelText.setText("Level : "+blockedUser.getLevel());
            holder.chipsText.setText(""+screen.formatCompactNumber(blockedUser.getChips()));

            holder.joinText.setText("Unblock");
            holder.joinText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    screen.animateClick(v);
                    showUnblockDialog(blockedUser.getId());

                }
            });
            return convertView;
        }

        /**
         * Caches the cell's views so a recycled cell skips the findViewById lookups.
         */
        class ViewHolder
        {
            LinearLayout mainLinear, bgLinear;
            CircleImageView image;
            FrameLayout frame;
            ImageView chipsIcon;
            TextView nameText, levelText, chipsText,rankText, joinText;
        }
    }
    /**
     * Shows friends, with a profile request on a picture tap and a join button. It keeps a
     * reference to the list passed in, so in-place changes to that list appear on the next redraw.
     */
    private class FriendAdapter extends BaseAdapter
    {
        ArrayList<Friend> items;

        public FriendAdapter(ArrayList<Friend> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            ViewHolder holder;
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.adapter_buddiesitem, parent, false);
                holder = new ViewHolder();
                holder.mainLinear = (LinearLayout) convertView.findViewById(R.id.main_linear);
                holder.bgLinear = (LinearLayout) convertView.findViewById(R.id.bg_lin);
                holder.frame = (FrameLayout) convertView.findViewById(R.id.main_frame);

                holder.image = (CircleImageView) convertView.findViewById(R.id.image);
                holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                holder.levelText = (TextView) convertView.findViewById(R.id.txt_level);
                holder.chipsText = (TextView) convertView.findViewById(R.id.txt_chips);
                holder.rankText = (TextView) convertView.findViewById(R.id.txt_rank);
                holder.joinText = (TextView) convertView.findViewById(R.id.txt_join);
                holder.chipsIcon = (ImageView) convertView.findViewById(R.id.chips_icn);

                holder.nameText.setTextSize(0, screen.scaleWidthFloat(20));
                holder.levelText.setTextSize(0, screen.scaleWidthFloat(18));
                holder.chipsText.setTextSize(0, screen.scaleWidthFloat(20));
                holder.rankText.setTextSize(0, screen.scaleWidthFloat(15));
                holder.joinText.setTextSize(0, screen.scaleWidthFloat(30));

                holder.nameText.setTypeface(FontLoader.bodyTypeface);
                holder.levelText.setTypeface(FontLoader.bodyTypeface);
                holder.chipsText.setTypeface(FontLoader.bodyTypeface);
                holder.rankText.setTypeface(FontLoader.bodyTypeface);
                holder.joinText.setTypeface(FontLoader.bodyTypeface);


                screen.setScaledSize(200, 325);
                FrameLayout.LayoutParams param= (FrameLayout.LayoutParams) holder.mainLinear.getLayoutParams();
                param.width = screen.scaledWidth;
                param.height = screen.scaledHeight;

                screen.setScaledSize(150, 150);
                LinearLayout.LayoutParams param2;
                param2 = (LinearLayout.LayoutParams) holder.frame.getLayoutParams();
                param2.width = screen.scaledWidth;
                param2.height = screen.scaledWidth;

                screen.setScaledSize(120, 120);
                param = ( FrameLayout.LayoutParams) holder.image.getLayoutParams();
                param.width = screen.scaledWidth;
                param.height = screen.scaledWidth;

                screen.setScaledSize(200, 75);
                param2 = (LinearLayout.LayoutParams) convertView.findViewById(R.id.bg_lin).getLayoutParams();
                param2.width = screen.scaledWidth;
                param2.height = screen.scaledHeight;
                param2.bottomMargin = screen.scaleHeight(-15);

                param2 = (LinearLayout.LayoutParams) convertView.findViewById(R.id.txt_level).getLayoutParams();
                param2.topMargin = screen.scaleHeight(-15);

                screen.setScaledSize(20, 20);
                param2 = (LinearLayout.LayoutParams) convertView.findViewById(R.id.chips_icn).getLayoutParams();
                param2.width = screen.scaledWidth;
                param2.height = screen.scaledWidth;
                param2.rightMargin = screen.scaleHeight(5);

                param2 = (LinearLayout.LayoutParams) convertView.findViewById(R.id.txt_rank).getLayoutParams();
                param2.leftMargin = param2.rightMargin = screen.scaleWidthValue(2);

                screen.setScaledSize(140, 50);
                param2 = (LinearLayout.LayoutParams) convertView.findViewById(R.id.txt_join).getLayoutParams();
                param2.width = screen.scaledWidth;
                param2.height = screen.scaledHeight;


                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            final Friend friend = items.get(position);
            holder.rankText.setText("" + (position + 1));
            holder.nameText.setText(""+screen.getShortName(friend.getName()));
            screen.loadUserImage(context, PrefrenceManager.resolveImageUrl(friend.getPicture()),holder.image);
            holder.levelText.setText("Level : "+friend.getLevel());
            holder.chipsText.setText(""+screen.formatCompactNumber(friend.getChips()));
            // Join is enabled only for an online friend whose table id is non-empty and not "0";
            // an offline friend, a blank id or "0" disables it. Each branch sets the enabled
            // state, background and text colour, so a recycled cell carries nothing over from its
            // last friend.
            if(friend.isOnline() && friend.getTableId().length()>0)
            {
                if(friend.getTableId().equalsIgnoreCase("0"))
                {
                    holder.joinText.setEnabled(false);
                    holder.joinText.setBackgroundResource(R.drawable.btn_disable);
                    holder.joinText.setTextColor(getResources().getColor(R.color.colorDisable));
                }
                else
                {
                    holder.joinText.setEnabled(true);
                    holder.joinText.setBackgroundResource(R.drawable.btn_continue);
                    holder.joinText.setTextColor(getResources().getColor(R.color.colorWhite));
                }
            }
            else
            {
                holder.joinText.setEnabled(false);
                holder.joinText.setBackgroundResource(R.drawable.btn_disable);
                holder.joinText.setTextColor(getResources().getColor(R.color.colorDisable));
            }
            // Replaced on every bind, so the tap asks for this cell's current friend through
            // requestProfile's one-second guard.
            holder.image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    requestProfile(friend.getId(),v);

                }
            });
            // A disabled view does not run its click listener, so this fires only for joinable
            // friends. It saves the friend's id and name for the table dialog and sends JTB with
            // the table id and 0; the reply opens showTableInfoDialog.
            holder.joinText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    screen.animateClick(v);
                    joinPlayerId = friend.getId();
                    joinPlayerName = friend.getName();
                    screen.showLoader(Activity_Buddies.this, getResources().getString(R.string.Please_Wait));
                    screen.sendEvent("JTB",RequestBuilder.buildInquiryData(friend.getTableId(),0));
                   
                }
            });
            return convertView;
        }

        class ViewHolder
        {
            LinearLayout mainLinear, bgLinear;
            CircleImageView image;
            FrameLayout frame;
            ImageView chipsIcon;
            TextView nameText, levelText, chipsText,rankText, joinText;
        }
    }

}
