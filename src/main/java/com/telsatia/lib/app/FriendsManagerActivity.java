/*
 * Shows one of three friend lists (friends, incoming pending requests, suggested) chosen by a
 * radio group, and lets the user add, approve or reject people from list rows or approve everyone
 * at once. Each tab switch detaches the tracked row requests, rebuilds an adapter over the shared
 * mFriends list and sends a get-friends web request. All requests call back into receivedResponse
 * or receivedError, which tell them apart by identity: row requests are keys of
 * mRequestsSubmitted, the list fetch is mrequestGetFriends and the bulk approval is
 * mrequestApproveAll. Loaded entries are sorted by the chosen sort type, and the tab counters are
 * set from each fetch and then adjusted as single approvals and rejections succeed.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.FriendArrayAdapter;
import com.telsatia.lib.adapter.FriendSortTypesAdapter;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.FriendRowView;
import com.telsatia.lib.widget.FriendsListView;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.FriendListObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestDispatcher;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request is built with this Activity as its callback, so each server reply comes back here
 * on receivedResponse or receivedError.
 */
public class FriendsManagerActivity extends Activity implements WSRequest.IWSRequestCallback {
	
	/**
	 * Intent extra holding a tab id; a non-zero value forces that tab and hides the counters
	 * group.
	 */
	public static final String TAB_MODE = "TAB_MODE";
	/**
	 * The tab constants are the radio button ids, so a checked id can be compared with them
	 * directly and passed back to RadioGroup.check.
	 */
	public static final int FM_FRIENDS = R.id.tab_friends;
	public static final int FM_PENDING = R.id.tab_pending;
	public static final int FM_SUGGESTED = R.id.tab_suggested;
	/**
	 * 0 is also the default read for TAB_MODE, which init takes as no forced tab.
	 */
	public static final int FM_ALL = 0;
	/**
	 * Intent extra holding a list group name: "friend" or "outgoing_request" opens the friends
	 * tab, "pending_request" opens the pending tab, and anything else, null included, opens
	 * suggested.
	 */
	public static final String DEFAULT_LIST_TYPE = "DefaultListType";
	
	public static final String LOG_TAG_PREFIX = "fm";
	public static final String LOG_TAG_SUB_FRIENDS = "friends";
	public static final String LOG_TAG_SUB_PENDING = "pending";
	public static final String LOG_TAG_SUB_SUGGESTED = "suggested";
	/**
	 * Stays "fm" until the first switch, then becomes "fm" plus the tab name, so a bulk approval
	 * on the pending tab logs "fmpending.approve_all.click".
	 */
	private String mLogPrefix = LOG_TAG_PREFIX;
	
	private RadioGroup mFriendListTypeSelector;
	
	protected int mID_LAYOUT_FRIENDS_SCREEN = R.layout.friends_manager_screen;
	protected int mID_LAYOUT_SUGGESTED_ROW = R.layout.friend_item_suggested;
	protected int mID_LAYOUT_PENDING_ROW = R.layout.friend_item_pending;
	protected int mID_LAYOUT_FRIEND_ROW = R.layout.friend_item_friend;
	/**
	 * Copied once when the instance is built, so assigning mID_LAYOUT_FRIENDS_SCREEN later does
	 * not change the layout that init inflates.
	 */
	private int mLayoutId = mID_LAYOUT_FRIENDS_SCREEN;
	
	/**
	 * Holds one of the FM_ tab ids; onLoadedFriends and sortFriends read it when a response
	 * arrives, not when the request was sent.
	 */
	private int mCurrentListType = FM_SUGGESTED;
	/**
	 * True only for the first fetch started from init. While it is set, the fetch asks for all
	 * four groups, and a tab switch neither cancels it nor starts another.
	 */
	private boolean mFetchAll = false;
	/**
	 * The single list behind whichever adapter is current; each adapter built in switchFriendsList
	 * wraps this same instance, so clearing, adding or sorting here changes the rows after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Player> mFriends = new ArrayList<Player>();
	/**
	 * Outgoing requests from the last load on the friends tab, kept apart so the with-pending
	 * checkbox can add them to mFriends or take them out.
	 */
	private ArrayList<Player> mFriendsInPending = new ArrayList<Player>();
	/**
	 * Rebuilt on each switch to a tab that has a sort selector: two entries whose "id" and
	 * "image_id" are both the sort's drawable id.
	 */
	ArrayList<HashMap<String, Object>> mSortTypes = new ArrayList<HashMap<String, Object>>();
	private FriendsListView mlvFriends;
	private RelativeLayout mgrpFriendList;
	private ProgressBar mpbLoading;
	private ImageButton mbtnApproveAll;
	private CheckBox mcbWithPending;
	private ExpandableListView mrgSortSelector;
	FriendSortTypesAdapter madapterSortType = null;
	private FriendArrayAdapter mlvAdapter;
	private WSRequest mrequestGetFriends;
	private WSRequest mrequestApproveAll;
	/**
	 * Drawable id of the chosen sort; it starts as A-to-Z in init and keeps its value across tab
	 * switches.
	 */
	private long mCurSortType;
	
	/**
	 * Per-row requests mapped to the status the adapter returned for them. Being in this map is
	 * how the callbacks recognise a row request, and an entry leaves on its response, on its error
	 * or when the tabs are switched.
	 */
	private HashMap<WSRequest, FriendArrayAdapter.SubmissionStatus> mRequestsSubmitted
		= new HashMap<WSRequest, FriendArrayAdapter.SubmissionStatus>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which init calls.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		init();
	}
	
	/**
	 * The list fetch is cancelled outright. An in-flight approve-all and the row requests are only
	 * detached, so the server still gets them but this destroyed Activity is never called back.
	 */
	@Override
	protected void onDestroy() {
		if (mrequestGetFriends != null) {
			mrequestGetFriends.cancel();
		}
		if (mrequestApproveAll != null) {
			mrequestApproveAll.setCallback(null);
		}
		clearReqeustQueue();
		
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// By now init has already switched to a tab, so the start event carries the tab-specific
		// prefix.
		YGLogManager.getInstance().addLog(mLogPrefix + ".start", "", System.currentTimeMillis());
	}

	@Override
	protected void onPause() {
		// isFinishing is true only when the screen is going away, so the end event is logged and
		// the logs are posted once rather than on every pause.
		if (isFinishing()) {
			YGLogManager.getInstance().addLog(mLogPrefix + ".end", "", System.currentTimeMillis());
			YGLogManager.getInstance().postLogs();
		}
		
		super.onPause();
	}

	/**
	 * The group name extra sets the default tab, but a non-zero TAB_MODE overrides it: TAB_MODE =
	 * R.id.tab_pending with DEFAULT_LIST_TYPE "friend" opens the pending tab and hides the
	 * counters.
	 */
	private void init() {
		int defaultListType = FM_SUGGESTED;
		int tabMode = 0;
		
		Intent intent = getIntent();
		if (intent != null) {
			tabMode = intent.getIntExtra(TAB_MODE, 0);
			String listGroupName = intent.getStringExtra(DEFAULT_LIST_TYPE);
			if ("friend".equalsIgnoreCase(listGroupName) || "outgoing_request".equalsIgnoreCase(listGroupName)) {
				defaultListType = FM_FRIENDS;
			} else if ("pending_request".equalsIgnoreCase(listGroupName)) {
				defaultListType = FM_PENDING;
			}
		} 
		
		if (tabMode != 0) {
			defaultListType = tabMode;
		}
		
		setContentView(mLayoutId);

		// A sort type is set before any list loads, so sortFriends always has one to compare
		// against.
		mCurSortType = R.drawable.fm_friends_text_a_to_z;
		mFriendListTypeSelector = (RadioGroup) findViewById(R.id.grp_status_buttons);
		// RadioGroup.check also fires this listener when the checked id changes, so the check() at
		// the end of switchFriendsList can come through here. The nested switch then finds the
		// button already checked and stops there.
		mFriendListTypeSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String logSubName = null;
				if (checkedId == FM_FRIENDS) {
					logSubName = ".tab_friends";
				} else if (checkedId == FM_PENDING) {
					logSubName = ".tab_pending";
				} else if (checkedId == FM_SUGGESTED) {
					logSubName = ".tab_suggested";
				}
				YGLogManager.getInstance().addLog(mLogPrefix + logSubName + ".click", "", System.currentTimeMillis());
				
				mCurrentListType = checkedId;
				switchListType(checkedId);
			}
		});
		// The counters are shown only when no tab was forced through TAB_MODE.
		if (tabMode == 0) {
			findViewById(R.id.grp_friends_counters).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.grp_friends_counters).setVisibility(View.GONE);
		}
		
		ImageButton btn = (ImageButton) findViewById(R.id.btn_close);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".exit.click", "", System.currentTimeMillis());
				
				quitFriendsManager();
			}
		});
		
		// Setting mFetchAll before the first switch makes the initial fetch cover every group, so
		// both tab counters fill from one response.
		mCurrentListType = defaultListType;
		mFetchAll = true;
		switchListType(mCurrentListType);
	}
	
	private void switchListType(int listType) {
		// Row requests are detached first, so replies to actions taken on the old tab can no
		// longer update the new tab's adapter.
		clearReqeustQueue();
		switchFriendsList(listType);
	}
	
	private void quitFriendsManager() {
		clearReqeustQueue();
		finish();
	}
	
	/**
	 * ArrayList.remove matches by equals and removes only the first match.
	 */
	private void removeFriendFromList(Player pl) {
		mFriends.remove(pl);
		if (mlvAdapter != null) {
			mlvAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Callbacks are nulled and the map emptied, but the requests are not cancelled. Their replies
	 * are dropped, and the rows they changed keep the STS_SUBMITTED state they were last given.
	 */
	private void clearReqeustQueue() {
		if (mRequestsSubmitted != null) {
			Iterator<WSRequest> iter = mRequestsSubmitted.keySet().iterator();
			while (iter.hasNext()) {
				WSRequest wsreq = iter.next();
				if (wsreq != null) {
					wsreq.setCallback(null);
				}
			}
			mRequestsSubmitted.clear();
		}
	}
	
	/**
	 * Builds a JSON array text with one id per player in list order; an empty list gives "[]".
	 */
	private String getIDArray(ArrayList<Player> friends) {
		JSONArray friendIds = new JSONArray();
		for (Player pl : friends) {
			friendIds.put(pl.getYoinkId());
		}
		return friendIds.toString();
	}

	/**
	 * Single-element form used by the per-row add, approve and reject actions.
	 */
	private String getIDArray(Player friend) {
		JSONArray friendIds = new JSONArray();
		friendIds.put(friend.getYoinkId());
		return friendIds.toString();
	}
	
	private void requestAddFriend(Player friend, View view) {
    	YGApplication app = (YGApplication)getApplication();
    	WSRequestFactory reqFactory = app.getRequestFactory();
    	
    	String friendIds = getIDArray(friend);
    	WSRequest request= reqFactory.createRequestAddFriends(this, friendIds);
		if (request != null) {
			request.submit();
			
			// The action id is passed, then the stage: STS_SUBMITTED now, STS_SUCCEEDED on
			// response, STS_FAILED on error. See receivedResponse and receivedError.
			FriendArrayAdapter.SubmissionStatus status = mlvAdapter.setSubmissionStatus(
					friend.getYoinkId(), FriendRowView.ACTION_ADD, FriendArrayAdapter.SubmissionStatus.STS_SUBMITTED, view
				);
			mRequestsSubmitted.put(request, status);
		}
	}
	
	/**
	 * Returns null when the factory builds no request, and callers read null as not started. The
	 * result is not put in mRequestsSubmitted; callbacks recognise it by comparing it with
	 * mrequestApproveAll.
	 */
	private WSRequest requestApproveFriends(ArrayList<Player> friends) {
		WSRequest request = null;
		
    	YGApplication app = (YGApplication)getApplication();
    	WSRequestFactory reqFactory = app.getRequestFactory();
    	
    	String friendIds = getIDArray(friends);
    	request = reqFactory.createRequestApproveFriends(this, friendIds);
		if (request != null) {
			request.submit();
		}
		
		return request;
	}

	/**
	 * Registered in mRequestsSubmitted, so a successful reply moves one from the pending counter
	 * to the friends counter.
	 */
	private void requestApproveFriend(Player friend, View view) {
    	YGApplication app = (YGApplication)getApplication();
    	WSRequestFactory reqFactory = app.getRequestFactory();
    	
    	String friendIds = getIDArray(friend);
    	WSRequest request= reqFactory.createRequestApproveFriends(this, friendIds);
		if (request != null) {
			request.submit();
			
			FriendArrayAdapter.SubmissionStatus status = mlvAdapter.setSubmissionStatus(
					friend.getYoinkId(), FriendRowView.ACTION_APPROVE, FriendArrayAdapter.SubmissionStatus.STS_SUBMITTED, view
				);
			mRequestsSubmitted.put(request, status);
		}
	}
	
	/**
	 * Same flow as approve, but a successful reply only lowers the pending counter.
	 */
	private void requestRejectFriend(Player friend, View view) {
    	YGApplication app = (YGApplication)getApplication();
    	WSRequestFactory reqFactory = app.getRequestFactory();
    	
    	String friendIds = getIDArray(friend);
    	WSRequest request= reqFactory.createRequestRejectFriends(this, friendIds);
		if (request != null) {
			request.submit();
			
			FriendArrayAdapter.SubmissionStatus status = mlvAdapter.setSubmissionStatus(
					friend.getYoinkId(), FriendRowView.ACTION_REJECT, FriendArrayAdapter.SubmissionStatus.STS_SUBMITTED, view
				);
			mRequestsSubmitted.put(request, status);
		}
	}

	private void switchFriendsList(int listType) {
		
		// On the first call there is no current group yet, so all three groups are hidden. After
		// that only the previous group is hidden.
		if (mgrpFriendList != null) {
			mgrpFriendList.setVisibility(View.GONE);
			mgrpFriendList = null;
		} else {
			findViewById(R.id.grp_friends).setVisibility(View.GONE);
			findViewById(R.id.grp_pending).setVisibility(View.GONE);
			findViewById(R.id.grp_suggested).setVisibility(View.GONE);
		}
		
		// The old list view lets go of its adapter before the shared list is cleared under it.
		if (mlvFriends != null) {
			mlvFriends.setAdapter(null);
		}
		mFriends.clear();
		mgrpFriendList = null;
		
		ImageView ivTitle = (ImageView) findViewById(R.id.iv_title);
		// Each branch picks the tab's group, row layout and title, and chooses which counter views
		// show. The friends tab uses the selected friends counter, the pending tab uses the
		// selected pending counter, and the suggested tab shows both plain counters.
		if (listType == FM_FRIENDS) {
			mLogPrefix = LOG_TAG_PREFIX + LOG_TAG_SUB_FRIENDS;
			
			mgrpFriendList = (RelativeLayout)findViewById(R.id.grp_friends);
			mlvAdapter = new FriendArrayAdapter(getApplication(), mFriends, mID_LAYOUT_FRIEND_ROW);
			
			ivTitle.setImageResource(R.drawable.fm_friends_title);
			findViewById(R.id.tab_friends_num).setVisibility(View.GONE);			
			findViewById(R.id.tab_friends_num_selected).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_pending_num).setVisibility(View.VISIBLE);			
			findViewById(R.id.tab_pending_num_selected).setVisibility(View.GONE);
		} else if (listType == FM_PENDING) {
			mLogPrefix = LOG_TAG_PREFIX + LOG_TAG_SUB_PENDING;
			
			mgrpFriendList = (RelativeLayout)findViewById(R.id.grp_pending);
			mlvAdapter = new FriendArrayAdapter(getApplication(), mFriends, mID_LAYOUT_PENDING_ROW);
			
			ivTitle.setImageResource(R.drawable.fm_pending_title);
			findViewById(R.id.tab_friends_num).setVisibility(View.VISIBLE);			
			findViewById(R.id.tab_friends_num_selected).setVisibility(View.GONE);			
			findViewById(R.id.tab_pending_num).setVisibility(View.GONE);			
			findViewById(R.id.tab_pending_num_selected).setVisibility(View.VISIBLE);
		} else if (listType == FM_SUGGESTED) {
			mLogPrefix = LOG_TAG_PREFIX + LOG_TAG_SUB_SUGGESTED;
			
			mgrpFriendList = (RelativeLayout)findViewById(R.id.grp_suggested);
			mlvAdapter = new FriendArrayAdapter(getApplication(), mFriends, mID_LAYOUT_SUGGESTED_ROW);
			
			ivTitle.setImageResource(R.drawable.fm_suggested_title);
			findViewById(R.id.tab_friends_num).setVisibility(View.VISIBLE);			
			findViewById(R.id.tab_friends_num_selected).setVisibility(View.GONE);			
			findViewById(R.id.tab_pending_num).setVisibility(View.VISIBLE);			
			findViewById(R.id.tab_pending_num_selected).setVisibility(View.GONE);
		}
		
		// The widgets are looked up inside the chosen group, so each tab uses its own copies. The
		// approve-all button, sort selector and checkbox may be missing from a group, which is why
		// each is null-checked.
		mlvFriends = (FriendsListView)mgrpFriendList.findViewById(R.id.lv_friends);
		mlvAdapter.setOnClickActionListener(mlistenerClickAction);
		mlvFriends.setAdapter(mlvAdapter);
		mpbLoading = (ProgressBar)mgrpFriendList.findViewById(R.id.pb_loading);
		
		mbtnApproveAll = (ImageButton)mgrpFriendList.findViewById(R.id.btn_approve_all);
		if (mbtnApproveAll != null) {
			mbtnApproveAll.setOnClickListener(mlistenerClickApproveAll);
			// While a bulk approval is in flight the button stays disabled, even after switching
			// away and back.
			mbtnApproveAll.setEnabled(mrequestApproveAll == null);
		}
		
		mrgSortSelector = (ExpandableListView)mgrpFriendList.findViewById(R.id.spn_sort_type);
		if (mrgSortSelector != null) {
			// The sort click listener compares the clicked child id with these same drawable ids.
			mSortTypes.clear();
			
			HashMap<String, Object> sortItem;
			sortItem = new HashMap<String, Object>();
			sortItem.put("id", R.drawable.fm_friends_text_a_to_z);
			sortItem.put("image_id", R.drawable.fm_friends_text_a_to_z);
			mSortTypes.add(sortItem);
			
			sortItem = new HashMap<String, Object>();
			sortItem.put("id", R.drawable.fm_friends_text_last_online);
			sortItem.put("image_id", R.drawable.fm_friends_text_last_online);
			mSortTypes.add(sortItem);
			
			madapterSortType = new FriendSortTypesAdapter(getApplication(), mSortTypes); 
			mrgSortSelector.setAdapter(madapterSortType);
			mrgSortSelector.setOnChildClickListener(mlistenerChangeSortType);
		}
		
		mcbWithPending = (CheckBox)mgrpFriendList.findViewById(R.id.cb_with_pending);
		if (mcbWithPending != null) {
			mcbWithPending.setOnCheckedChangeListener(mlistenerWithPending);
		}
		
		if (mgrpFriendList == null) {
			showErrorMessage();
		} else {
			hideErrorMessage();

			mgrpFriendList.setVisibility(View.VISIBLE);
	    	
	    	String listGroup = null;
	    	// Example: a later switch to the pending tab asks only for ["pending_request"], while
	    	// the first fetch asks for all four groups.
	    	if (mFetchAll) {
	    		listGroup = "[\"friend\",\"outgoing_request\",\"pending_request\",\"suggested\"]";
	    	} else {
		    	if (listType == FM_FRIENDS) {
			    	listGroup = "[\"friend\",\"outgoing_request\"]";
		    	} else if (listType == FM_PENDING) {
			    	listGroup = "[\"pending_request\"]";
		    	} else if (listType == FM_SUGGESTED) {
			    	listGroup = "[\"suggested\"]";
		    	}
		    	
				// A fetch started for another tab is cancelled, so its reply cannot fill this tab.
				// Under mFetchAll the all-groups fetch is kept instead, and its reply fills
				// whichever tab is current when it arrives.
				if (mrequestGetFriends != null) {
					mrequestGetFriends.cancel();
					mrequestGetFriends = null;
				}
	    	}
	    	
	    	// A new fetch starts only when none is in flight, and the spinner shows only if a
	    	// request was actually built.
	    	if (mrequestGetFriends == null) {
		    	YGApplication app = (YGApplication)getApplication();
		    	WSRequestFactory reqFactory = app.getRequestFactory();
		    	
				mrequestGetFriends = reqFactory.createRequestGetFriends(this, listGroup);
				if (mrequestGetFriends != null) {
					showLoadingSpinner();
					mrequestGetFriends.submit();
				}
	    	}
			
			mCurrentListType = listType;
			// Makes the radio buttons match a tab chosen in code, such as the default tab from
			// init.
			mFriendListTypeSelector.check(mCurrentListType);
		}
	}

	private void onLoadedFriends(WSRequest request) {
		Object objResult = request.getResult();
		// A null result leaves the list and counters untouched.
		if (objResult != null) {
			FriendListObject friendLists = new FriendListObject((JSONObject)objResult);
			LeaderboardScoreArray friends = friendLists.getFriendArray();
			LeaderboardScoreArray suggests = friendLists.getSuggestedArray();
			LeaderboardScoreArray pendingsIn = friendLists.getPendingInArray();
			LeaderboardScoreArray pendingsOut = friendLists.getPendingOutArray();
			
			// The friends counter counts accepted friends plus outgoing requests: 3 friends and 2
			// outgoing requests show "5" in both the plain and the selected view.
			if (friends != null || pendingsOut != null) {
				int count = 0;
				if (friends != null) {
					count += friends.length();
				}
				if (pendingsOut != null) {
					count += pendingsOut.length();
				}
				TextView tvCount = (TextView)findViewById(R.id.tv_friends_num);
				tvCount.setText(String.valueOf(count));
				tvCount = (TextView)findViewById(R.id.tv_friends_num_selected);
				tvCount.setText(String.valueOf(count));
			}
			// The pending counter counts incoming requests only.
			if (pendingsIn != null) {
				int count = pendingsIn.length();
				TextView tvCount = (TextView)findViewById(R.id.tv_pending_num);
				tvCount.setText(String.valueOf(count));
				tvCount = (TextView)findViewById(R.id.tv_pending_num_selected);
				tvCount.setText(String.valueOf(count));
			}
			
			// Only the current tab's array is turned into rows; the other groups in an all-groups
			// reply feed the counters alone.
			ArrayList<LeaderboardScoreArray> friendArrays = new ArrayList<LeaderboardScoreArray>();
			if (mCurrentListType == FM_SUGGESTED) {
				friendArrays.add(suggests);
			} else if (mCurrentListType == FM_PENDING) {
				friendArrays.add(pendingsIn);
			} else if (mCurrentListType == FM_FRIENDS) {
				friendArrays.add(friends);
			}
			
			// Both lists are emptied before the refill, so a reload replaces the rows instead of
			// adding to them.
			mFriends.clear();
			mFriendsInPending.clear();
			for (LeaderboardScoreArray friendsResult : friendArrays) {
				int count = friendsResult.length();
				for (int i = 0; i < count; i++) {
					LeaderboardScoreObject objScore = friendsResult.get(i);
					if (objScore != null) {
						Player sfriend = new Player();
						sfriend.setYoinkId(objScore.getYoinkId());
						sfriend.setNickname(objScore.getNickName());
						sfriend.setFirstName(objScore.getFirstName());
						sfriend.setLastName(objScore.getLastName());
						sfriend.setPhotoUrl1(objScore.getPhotoUrl1());
						sfriend.setPhotoUrl2(objScore.getPhotoUrl2());
						sfriend.setGender(objScore.getGender());
						sfriend.setDescription(objScore.getDescription());
						sfriend.setFriendType(objScore.getFriendType());
						sfriend.setLastPlayedTime(objScore.getLastPlayedTime());
						sfriend.setLastPlayedAppId(objScore.getLastPlayedAppId());
						sfriend.setLastPlayedAppIconUrl(objScore.getLastPlayedAppIconUrl());

						mFriends.add(sfriend);
					}
				}
			}
			// Outgoing requests are used only on the friends tab. They always go into
			// mFriendsInPending but reach mFriends only when the checkbox is checked, so with it
			// off and the example above the list shows 3 rows while the counter reads 5.
			if (pendingsOut != null) {
				int count = pendingsOut.length();
				if (mCurrentListType == FM_FRIENDS && count > 0) {
					boolean inPending = mcbWithPending.isChecked();
					
					for (int i = 0; i < count; i++) {
						LeaderboardScoreObject objScore = pendingsOut.get(i);
						if (objScore != null) {
							Player sfriend = new Player();
							sfriend.setYoinkId(objScore.getYoinkId());
							sfriend.setNickname(objScore.getNickName());
							sfriend.setFirstName(objScore.getFirstName());
							sfriend.setLastName(objScore.getLastName());
							sfriend.setPhotoUrl1(objScore.getPhotoUrl1());
							sfriend.setPhotoUrl2(objScore.getPhotoUrl2());
							sfriend.setGender(objScore.getGender());
							sfriend.setDescription(objScore.getDescription());
							sfriend.setFriendType(objScore.getFriendType());
							
							mFriendsInPending.add(sfriend);
							if (inPending) {
								mFriends.add(sfriend);
							}
						}
					}
				}
			}
			// Sorting comes before the notify, so the rows appear in order straight away.
			sortFriends();
			mlvAdapter.notifyDataSetChanged();
			
			// An empty result shows the error text in place of rows.
			if (mFriends.size() > 0) {
				hideErrorMessage();
			} else {
				showErrorMessage();
			}
		}
	}

	/**
	 * Recent-play order applies only on the friends tab with last-online chosen. Every other tab
	 * sorts A-to-Z, even if mCurSortType still holds last-online from an earlier visit.
	 */
	private void sortFriends() {
		Player.PlayerComparator comparator = null;
		if (mCurrentListType == FM_FRIENDS && mCurSortType == R.drawable.fm_friends_text_last_online) {
			comparator = new Player.PlayerComparator(Player.PlayerComparator.SORT_RECENT_PLAY);
		} else {
			comparator = new Player.PlayerComparator(Player.PlayerComparator.SORT_A2Z);
		}
		Collections.sort(mFriends, comparator);
		
	}

	private void showLoadingSpinner() {
		if (mpbLoading != null) mpbLoading.setVisibility(View.VISIBLE);
	}

	private void hideLoadingSpinner() {
		if (mpbLoading != null) mpbLoading.setVisibility(View.GONE);
	}

	private void showErrorMessage() {
		findViewById(R.id.tv_error_message).setVisibility(View.VISIBLE);
	}

	private void hideErrorMessage() {
		findViewById(R.id.tv_error_message).setVisibility(View.GONE);
	}

	private View.OnClickListener mlistenerClickApproveAll = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// An empty list logs nothing and opens no dialog, so no bulk approval with "[]" is
			// ever sent.
			if (mFriends.size() > 0) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".approve_all.click", "", System.currentTimeMillis());

				confirmApproveAll();
			}
		}
	};
	
	// action ids: 1 = add, 11 = approve, 12 = reject
	private FriendRowView.OnClickActionListener mlistenerClickAction = new FriendRowView.OnClickActionListener() {
		@Override
		public void onClick(View view, int actionId) {
			// The view passed on is the row itself, which each listener casts to FriendRowView;
			// unknown action ids fall through and are ignored.
			switch (actionId) {
				case FriendRowView.ACTION_ADD:
					mlistenerClickAdd.onClick(view);
					break;
				case FriendRowView.ACTION_APPROVE:
					mlistenerClickApprove.onClick(view);
					break;
				case FriendRowView.ACTION_REJECT:
					mlistenerClickReject.onClick(view);
					break;
			}
		}
	};

	/**
	 * Unlike approve and reject, add is not held back while a bulk approval is in flight.
	 */
	private View.OnClickListener mlistenerClickAdd = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			YGLogManager.getInstance().addLog(mLogPrefix + ".add_friends.click", "", System.currentTimeMillis());

			FriendRowView friendRow = (FriendRowView)v;
			Player pl = friendRow.getFriend();
			if (pl != null) {
				requestAddFriend(pl, friendRow);
			}
		}
	};
	
	private View.OnClickListener mlistenerClickApprove = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignored while a bulk approval is in flight, so rows cannot be approved one by one
			// until its reply or error clears mrequestApproveAll.
			if (mrequestApproveAll == null) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".approve_friends.click", "", System.currentTimeMillis());

				FriendRowView friendRow = (FriendRowView)v;
				Player pl = friendRow.getFriend();
				if (pl != null) {
					requestApproveFriend(pl, friendRow);
				}
			}
		}
	};
	
	private View.OnClickListener mlistenerClickReject = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mrequestApproveAll == null) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".reject_friends.click", "", System.currentTimeMillis());

				FriendRowView friendRow = (FriendRowView)v;
				Player pl = friendRow.getFriend();
				if (pl != null) {
					requestRejectFriend(pl, friendRow);
				}
			}
		}
	};
	
	private ExpandableListView.OnChildClickListener mlistenerChangeSortType = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			boolean handled = false;
			
			// Stored before the id is matched, so later sortFriends calls from reloads and
			// checkbox toggles follow this choice.
			mCurSortType = id;
			
			String logSubName = null;
			Player.PlayerComparator comparator = null;
			if (id == R.drawable.fm_friends_text_a_to_z) {
				logSubName = ".sort.a2z";
				comparator = new Player.PlayerComparator(Player.PlayerComparator.SORT_A2Z);
				Collections.sort(mFriends, comparator);
				
				handled = true;
			} else if (id == R.drawable.fm_friends_text_last_online) {
				logSubName = ".sort.recent_play";
				comparator = new Player.PlayerComparator(Player.PlayerComparator.SORT_RECENT_PLAY);
				Collections.sort(mFriends, comparator);
				
				handled = true;
			}
			
			// Only a recognised id collapses the selector, shows the chosen sort's image in the
			// header, marks the child as selected and returns true to consume the click.
			if (handled) {
				parent.collapseGroup(groupPosition);
				RelativeLayout groupSelector = (RelativeLayout)madapterSortType.getGroupView(groupPosition, true, null, parent);
				ImageView ivSelectedType = (ImageView)groupSelector.findViewById(R.id.iv_sort_type);
				ivSelectedType.setImageResource((int)id);
				madapterSortType.setSelectedType(childPosition);
				YGLogManager.getInstance().addLog(mLogPrefix + logSubName + ".click", "", System.currentTimeMillis());
				
				mlvAdapter.notifyDataSetChanged();
			}
			
			return handled;
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mlistenerWithPending = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// With no outgoing requests loaded the toggle does nothing. Otherwise the same Player
			// objects are added or removed, so remove matches them, and the list is sorted again.
			if (mFriendsInPending.size() > 0) {
				showLoadingSpinner();
				
				if (isChecked) {
					for (Player pl : mFriendsInPending) {
						mFriends.add(pl);
					}
				} else {
					for (Player pl : mFriendsInPending) {
						mFriends.remove(pl);
					}
				}
				sortFriends();
				mlvAdapter.notifyDataSetChanged();

				hideLoadingSpinner();
			}
		}
	};

	/**
	 * Non-null only while the confirm dialog is showing; the null check keeps a second tap from
	 * opening a second dialog.
	 */
	private Dialog mdlgConfirmApproveAll = null;
	public void confirmApproveAll() {
		if (mdlgConfirmApproveAll == null) {
			mdlgConfirmApproveAll = new Dialog(this, R.style.PopupDialog);
			mdlgConfirmApproveAll.setContentView(R.layout.fm_confirm_approve_all);

			ImageButton btn = (ImageButton) mdlgConfirmApproveAll.findViewById(R.id.btn_yes);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YGLogManager.getInstance().addLog(mLogPrefix + ".approve_all.ok", "", System.currentTimeMillis());

					// Shallow copy of the shown rows; their ids are read straight away to build
					// the bulk request.
					ArrayList<Player> friends = (ArrayList<Player>)mFriends.clone();
					// A non-null result disables the button and blocks row approve and reject
					// until the reply or the error comes back.
					mrequestApproveAll = requestApproveFriends(friends);
					if (mrequestApproveAll != null) {
						showLoadingSpinner();
						mbtnApproveAll.setEnabled(false);
					}
					mdlgConfirmApproveAll.dismiss();
				}
			});

			btn = (ImageButton) mdlgConfirmApproveAll.findViewById(R.id.btn_no);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YGLogManager.getInstance().addLog(mLogPrefix + ".approve_all.no", "", System.currentTimeMillis());

					mdlgConfirmApproveAll.dismiss();
				}
			});

			btn = (ImageButton) mdlgConfirmApproveAll.findViewById(R.id.btn_close);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YGLogManager.getInstance().addLog(mLogPrefix + ".approve_all.close", "", System.currentTimeMillis());

					mdlgConfirmApproveAll.dismiss();
				}
			});

			mdlgConfirmApproveAll.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					YGLogManager.getInstance().addLog(mLogPrefix + ".approve_all.cancel", "", System.currentTimeMillis());

					// Cancelling is also followed by a dismiss, whose listener nulls the field as
					// well; the next tap then builds a fresh dialog.
					mdlgConfirmApproveAll = null;
				}
			});
			mdlgConfirmApproveAll.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mdlgConfirmApproveAll = null;
				}
			});

			mdlgConfirmApproveAll.show();
		}
	}

	private YGErrorDialog mdlgErrorPopup = null;
	/**
	 * Only one error popup exists at a time. It cannot be cancelled, and dismissing it finishes
	 * the Activity, so a failed list fetch or bulk approval ends the screen once it is closed.
	 */
	private void showErrorDialog(int statusCode) {
		if (mdlgErrorPopup == null) {
			// The server message is the default; only the no-network status picks the connection
			// message.
			int messageId = R.drawable.error_msg_server;
			// 1001: connection error
			if (statusCode == WSRequestDispatcher.HTTP_STATUS_APP_NO_NETWORK_ERROR) {
				messageId = R.drawable.error_msg_connection;
			}
			mdlgErrorPopup = new YGErrorDialog(this);
			mdlgErrorPopup.setCancelable(false);
			mdlgErrorPopup.setMessageImage(messageId);
			mdlgErrorPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
					mdlgErrorPopup = null;
				}
			});
			mdlgErrorPopup.show();
		}
	}
	
	@Override
	public void receivedResponse(WSRequest request) {
		// Requests are checked in this order: a row request from the map, then the list fetch,
		// then the bulk approval.
		FriendArrayAdapter.SubmissionStatus status = mRequestsSubmitted.get(request);
		if (status != null) {
			mlvAdapter.setSubmissionStatus(status.friendId, status.type, FriendArrayAdapter.SubmissionStatus.STS_SUCCEEDED, status.view);
			// Counters are parsed from the plain views and written to both variants. With pending
			// "4" and friends "10", an approved row leaves "3" and "11", and a rejected row leaves
			// pending "3" with friends unchanged. An add reply only updates the row status.
			if (status.type == FriendRowView.ACTION_APPROVE) {
				TextView tvPendingCount = (TextView) findViewById(R.id.tv_pending_num);
				int pendingCount = Integer.parseInt((String)tvPendingCount.getText());
				pendingCount --;
				tvPendingCount.setText(String.valueOf(pendingCount));
				tvPendingCount = (TextView) findViewById(R.id.tv_pending_num_selected);
				tvPendingCount.setText(String.valueOf(pendingCount));
				
				tvPendingCount = (TextView) findViewById(R.id.tv_friends_num);
				int friendCount = Integer.parseInt((String)tvPendingCount.getText());
				friendCount ++;
				tvPendingCount.setText(String.valueOf(friendCount));
				tvPendingCount = (TextView) findViewById(R.id.tv_friends_num_selected);
				tvPendingCount.setText(String.valueOf(friendCount));
			} else if (status.type == FriendRowView.ACTION_REJECT) {
				TextView tvPendingCount = (TextView) findViewById(R.id.tv_pending_num);
				int pendingCount = Integer.parseInt((String)tvPendingCount.getText());
				pendingCount --;
				tvPendingCount.setText(String.valueOf(pendingCount));
				tvPendingCount = (TextView) findViewById(R.id.tv_pending_num_selected);
				tvPendingCount.setText(String.valueOf(pendingCount));
			}
			mRequestsSubmitted.remove(request);
		} else if (request == mrequestGetFriends) {
			onLoadedFriends(request);
			// Once the first reply arrives, mFetchAll is cleared, so later switches ask only for
			// their own group and cancel older fetches.
			if (mFetchAll) {
				mFetchAll = false;
			}
			hideLoadingSpinner();
			mrequestGetFriends = null;
		} else if (request == mrequestApproveAll) {
			// Reloads the current tab's list and counters from the server. mrequestApproveAll is
			// still set during this switch, so the rebuilt button starts disabled and is enabled
			// just below.
			switchListType(mCurrentListType);
			// The tab shown now may have no approve-all button.
			if (mbtnApproveAll != null) {
				mbtnApproveAll.setEnabled(true);
			}
			mrequestApproveAll = null;
		}
	}

	@Override
	public void receivedError(WSRequest request) {
		FriendArrayAdapter.SubmissionStatus status = mRequestsSubmitted.get(request);
		if (status != null) {
			// A failed row action only marks its row as failed; the counters keep their values.
			mlvAdapter.setSubmissionStatus(status.friendId, status.type, FriendArrayAdapter.SubmissionStatus.STS_FAILED, status.view);
			mRequestsSubmitted.remove(request);
		} else if (request == mrequestGetFriends) {
			// A failed list fetch shows the popup, which closes the screen when dismissed, and the
			// error text behind it.
			showErrorDialog(request.getResultStatusCode());
			hideLoadingSpinner();
			showErrorMessage();
			mrequestGetFriends = null;
		} else if (request == mrequestApproveAll) {
			// A failed bulk approval also shows the popup; clearing the field lets the row approve
			// and reject actions run again.
			showErrorDialog(request.getResultStatusCode());
			hideLoadingSpinner();
			mrequestApproveAll = null;
		}
	}
}
