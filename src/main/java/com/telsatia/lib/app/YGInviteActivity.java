package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.ContactArrayAdapter;
import com.telsatia.lib.adapter.NativeContactViewBinder;
import com.telsatia.lib.adapter.PlayerContactViewBinder;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.NativeContact;
import com.telsatia.lib.model.NativeContact.EmailItem;
import com.telsatia.lib.model.NativeContact.PhoneItem;
import com.telsatia.lib.model.NativeContactArray;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Player.PlayerComparator;
import com.telsatia.lib.utils.ContactUtils;
import com.telsatia.lib.widget.ContactListView;
import com.telsatia.lib.widget.ContactListView.OnItemCheckedListener;
import com.telsatia.lib.widget.CountBubble;
import com.telsatia.lib.widget.InviteTitle;
import com.telsatia.lib.widget.SelectAllImageButton;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.FriendListObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback;
import com.telsatia.lib.ws.request.WSRequestDispatcher;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class YGInviteActivity extends Activity implements IWSRequestCallback {
	
	/**Activity Log Tag Prefix**/
	public static final String LOG_TAG_PREFIX		= "invite";
	
	
	/**Activity result request codes**/
	private static final int REQ_SEND_INVITE				=	0;
	
	
	/**Intent field flag: what type of information to load**/
	public static final String ARG_KEY = "TASK";
	
	
	/**Values of intent field flag**/
	public static final int
	ARG_LOAD_EMAIL			=	0,
		ARG_LOAD_SMS		=	1,
		ARG_LOAD_NOM		=	2,
		ARG_NO_TASK			=	-1;
	

	/**Dialog Ids**/
	private static final int DLG_NOM_SENT					=	0;
	
	
	/**Handler Message ids**/
	private static final int MSG_SHOW_LOADING		=	0, 
		MSG_HIDE_LOADING			=	1,
		MSG_UPDATE_NATIVE_LIST		=	2,
		MSG_UPDATE_NOM_LIST			=	3;
	
	
	/**Base Url for invitations**/
	private static String mUrlBase;
	
	
	/**Global flag used to override the back button press**/
	private boolean mOverrideBackBtn			=	false;
	
	
	/**Layout Items**/
	private ContactListView mListView			=	null;
	private SelectAllImageButton mSelectAllBtn	=	null;
	private ImageButton mSendBtn				=	null,
						mBackBtn				= 	null,
						mJoinBtn				=	null,
						mChoiceNom				=	null,
						mChoiceSMS				=	null,
						mChoiceEmail			=	null,
						mCloseBtn				=	null;
	private CountBubble mNomCounter				=	null,
						mEmailCounter			=	null,
						mSMSCounter				=	null;
	private RelativeLayout mEmptyView			=	null,
						   mFriendView			= 	null,
						   mChoiceView			=	null;
	LinearLayout mLoadingSpinner				=	null;
	private InviteTitle mInviteTitle			=	null;
	
	
	/**List of friends retrieved via request**/
	private ArrayList<Player> mFriends			=	new ArrayList<Player>();
	
	
	/**Count of contacts with email address / with phone number**/
	private int mEmailCount 					=	0,
				mSMSCount						=	0;
	
	
	/**View Animations**/
	private Animation mAnimFadeIn				=	null,
			mAnimFadeOut						=	null;
	
	
	/**Array of contacts to be handled with the adapter**/
	private NativeContactArray mContactArray	=	null;
	
	
	/**List Adapter**/
	private ContactArrayAdapter mContactAdapter	=	null;
	
	
	/**Integer code of latest request source**/
	private int mCurrentTask					=	ARG_NO_TASK;
	
	
	/**Worker threads**/
	private PopulateNumbers mPopulateNumbers	=	null;
	private PopulateEmails mPopulateEmails		=	null;
	
	
	/**Activity Intent**/
	private Intent mIntent						=	null;
	
	
	/**Application Instance**/
	private YGApplication mApp					=	null;
	
	
	/**Handler**/
	private MyHandler mHandler	=	new MyHandler();
	
	
	/**Service Requests**/
	private WSRequest	mRequestGetFriends, 
	mRequestSendInvites;
	
	
	/**Class Handler**/
	private class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SHOW_LOADING:
				showLoading();
				break;
				
			case MSG_HIDE_LOADING:
				hideLoading();
				break;
				
			case MSG_UPDATE_NATIVE_LIST:
				// The adapter is swapped only while the friend view is showing and the task is
				// still a native one; a result arriving after the user backed out or switched to
				// nom is dropped.
				if(mFriendView.getVisibility() == View.VISIBLE && mCurrentTask != ARG_LOAD_NOM) {
					mContactAdapter = new ContactArrayAdapter((YGApplication)getApplication(), mContactArray, R.layout.contact_list_item);
					mContactAdapter.setViewBinder(new NativeContactViewBinder());
					mListView.setAdapter(mContactAdapter);
					mListView.invalidate();
				}
				// The title's maximum count and the select-all button follow the list only when
				// the choice screen is hidden, so a late result cannot put list controls over the
				// choice screen.
				if(mChoiceView.getVisibility() != View.VISIBLE && mCurrentTask != ARG_LOAD_NOM) {
					mInviteTitle.setMaxCount(mListView.getAdapter().getCount());
					showSelectAllBtn();
				}
				hideLoading();
				break;

			case MSG_UPDATE_NOM_LIST:
				// Same guard as the native case but reversed: only the nom task may install the
				// friend list, so a friend fetch started from the choice screen does not replace
				// an email or SMS list.
				if(mFriendView.getVisibility() == View.VISIBLE && mCurrentTask == ARG_LOAD_NOM) {
					mContactAdapter = new ContactArrayAdapter((YGApplication)getApplication(), mFriends, R.layout.contact_list_item);
					mContactAdapter.setViewBinder(new PlayerContactViewBinder((YGApplication)getApplication()));
					mListView.setAdapter(mContactAdapter);
					mListView.invalidate();
				}
				if(mChoiceView.getVisibility() != View.VISIBLE && mCurrentTask == ARG_LOAD_NOM) {
					mInviteTitle.setMaxCount(mListView.getAdapter().getCount());
					showSelectAllBtn();
				}
				hideLoading();
				break;
			}
		}
	}
	
	
	/**
	 * Convenience function to send a message to this class Handler. If a message
	 * of this type is already queued, the new message will be dropped
	 * in order to prevent a stack of messages.
	 * @param what
	 * Int id of message being sent
	 */
	private void sendMessage(int what) {
		// Because duplicates are dropped, sending MSG_SHOW_LOADING twice before it is handled
		// still produces one fade-in, and show and hide are never merged since they use different
		// ids.
		if(!mHandler.hasMessages(what)) {
			final Message msg = new Message();
			msg.what = what;
			mHandler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Get the String used in log tags for the current task.
	 * @return
	 * String tag
	 */
	private String getLogTagTask() {
		String ret = "";
		switch(mCurrentTask) {
		case ARG_LOAD_EMAIL:
			ret = getResources().getString(R.string.invite_log_tag_email);
			break;
		case ARG_LOAD_SMS:
			ret = getResources().getString(R.string.invite_log_tag_sms);
			break;
		case ARG_LOAD_NOM:
			ret = getResources().getString(R.string.invite_log_tag_nom);
			break;
		}
		return ret;
	}
	
	
	/**
	 * Adds a log to the log manager. Convenience function to ensure 
	 * uniform log tags across all features.
	 * @param tag
	 * Tag of log to be added
	 */
	private void addLog(String tag) {
		StringBuilder logTag = new StringBuilder();
		logTag.append(LOG_TAG_PREFIX);
		logTag.append(".");
		String logTask = getLogTagTask();
		if(logTask.length() > 0) {
			// The tag includes the task only when one is set, for example "invite.email.start" or,
			// with no task, "invite.start".
			logTag.append(getLogTagTask());
			logTag.append(".");
		}
		logTag.append(tag);
		YGLogManager.getInstance().addLog(logTag.toString(), "", System.currentTimeMillis());
	}
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The URL base is a static field reset on every create; the invite links are built from it
        // plus the app tag, marketplace and task tag, such as base + "tag/market/email".
        this.mUrlBase = getResources().getString(R.string.invite_url_base);
    	mIntent = getIntent();
    	// Without the extra, the task stays ARG_NO_TASK and the choice screen opens.
    	if(mIntent.hasExtra(ARG_KEY))
    		mCurrentTask = mIntent.getIntExtra(ARG_KEY, ARG_NO_TASK);
    	mApp = (YGApplication)getApplication();
        
    }
    
    
    /**
     * Fade the loading spinner in, if not already loading.
     */
    private void showLoading() {
    	if(mLoadingSpinner.getVisibility() != View.VISIBLE) {
    		mLoadingSpinner.startAnimation(mAnimFadeIn);
    		mLoadingSpinner.setVisibility(View.VISIBLE);
    	}
    }
    
    
    /**
     * Fade the loading spinner out, if not already hidden.
     */
    private void hideLoading() {
    	if(mLoadingSpinner.getVisibility() != View.GONE) {
    		mLoadingSpinner.startAnimation(mAnimFadeOut);
    		mLoadingSpinner.setVisibility(View.GONE);
    	}
    }
    
    
    /**
     * Fade the empty view in, if not already visible.
     */
    private void showEmptyView() {
    	if(mEmptyView.getVisibility() != View.VISIBLE) {
    		mInviteTitle.setTitle(InviteTitle.TITLE_HIDDEN);
    		mInviteTitle.clearTitleCount();
    		mEmptyView.startAnimation(mAnimFadeIn);
    		mEmptyView.setVisibility(View.VISIBLE);
    	}
    }
    
    
    /**
     * Fade the empty view out, if not already hidden.
     */
    private void hideEmptyView() {
    	if(mEmptyView.getVisibility() != View.INVISIBLE) {
    		mEmptyView.startAnimation(mAnimFadeOut);
    		mEmptyView.setVisibility(View.INVISIBLE);
    	}
    }
    
    
    /**
     * Fade the friend view in, if not already visible.
     */
    private void showFriendView() {
    	if(mFriendView.getVisibility() != View.VISIBLE) {
    		mFriendView.startAnimation(mAnimFadeIn);
    		mFriendView.setVisibility(View.VISIBLE);
    	}
    }
    
    
    /**
     * Fade the friend view out, if not already hidden.
     */
    private void hideFriendView() {
    	if(mFriendView.getVisibility() != View.INVISIBLE) {
    		mFriendView.startAnimation(mAnimFadeOut);
    		mFriendView.setVisibility(View.INVISIBLE);
    	}
    }
    
    
    /**
     * Load all possible choices from which the user can select their friends 
     * or contacts.
     */
    private void loadChoiceCounts() {
		fetchNomFriends();
		new FetchEmailCount().start();
		new FetchSMSCount().start();
    }
    
    
    /**
     * Fade the choice view in, if not already visible.
     */
    private void showChoiceView() {
    	if(mChoiceView.getVisibility() != View.VISIBLE) {
    		mChoiceView.startAnimation(mAnimFadeIn);
    		mInviteTitle.clearTitleCount();
    		mInviteTitle.setTitle(InviteTitle.TITLE_SHARE_VIA);
    		mChoiceView.setVisibility(View.VISIBLE);
    		mOverrideBackBtn = false;
    		loadChoiceCounts();
    	}
    }
    
    
    /**
     * Fade the choice view out, if not already hidden.
     */
    private void hideChoiceView() {
    	if(mChoiceView.getVisibility() != View.INVISIBLE) {
    		mChoiceView.startAnimation(mAnimFadeOut);
    		mChoiceView.setVisibility(View.INVISIBLE);
    	}
    }
    
    
    /**
     * Display the send controls.
     */
    private void showSendControls() {
    	mSendBtn.setVisibility(View.VISIBLE);
    }
    
    
    /**
     * Hide the send controls.
     */
    private void hideSendControls() {
    	mSendBtn.setVisibility(View.INVISIBLE);
    }
    
    
    
    /**
     * Getter function
     * @return
     * SelectAllImageButton
     */
    public SelectAllImageButton getSelectAllBtn() {
    	return mSelectAllBtn;
    }
    
    
    /**
     * Hide the select-all button, as well as reset its state.
     */
    private void hideSelectAllBtn() {
    	mSelectAllBtn.setEnabled(false);
        mSelectAllBtn.setVisibility(View.INVISIBLE);
        mSelectAllBtn.reset();
    }
    
    
    /**
     * Reveal and enable the select-all button.
     */
    private void showSelectAllBtn() {
    	mSelectAllBtn.setEnabled(true);
        mSelectAllBtn.setVisibility(View.VISIBLE);
    }
    
    
    /**
     * Enable the send button and set its graphic.
     */
    private void enableSendBtn() {
    	mSendBtn.setEnabled(true);
    	mSendBtn.setImageResource(R.drawable.invite_btn_send);
    }
    

    /**
     * Disable the send button and set its graphic.
     */
    private void disableSendBtn() {
    	mSendBtn.setEnabled(false);
    	mSendBtn.setImageResource(R.drawable.invite_btn_send_disabled);
    }
    
    
    /**
     * Load the correct view given the current task or clear all views if 
     * current task is not set.
     */
    private void showProperScreen() {
    	// Both populate threads are cancelled before the list is cleared, so an old worker's
    	// MSG_UPDATE_NATIVE_LIST cannot fill the screen being entered; cancelling also queues a
    	// hide of the spinner.
    	if(mPopulateNumbers != null) mPopulateNumbers.cancel();
    	if(mPopulateEmails != null) mPopulateEmails.cancel();
		// Clearing the adapter's items leaves selection state to the list view; the instanceof
		// check covers the first call from init, when no adapter is set yet.
		if(mListView.getAdapter() instanceof ContactArrayAdapter)
			 ((ContactArrayAdapter)mListView.getAdapter()).clearItems();
		
		if(mCurrentTask == ARG_NO_TASK) {
			hideFriendView();
			hideEmptyView();
			hideSendControls();
			hideSelectAllBtn();
			disableSendBtn();
			showChoiceView();
		} else {
			// loadList runs before the friend view is shown; the results arrive later through the
			// handler, which checks that the friend view is visible before swapping adapters.
			loadList();
			showFriendView();
			hideEmptyView();
			hideChoiceView();
			showSendControls();
			enableSendBtn();
		}
    }
    
    
    /**
     * Based on current task, execute code that will populate the proper list.
     */
    private void loadList() {
    	switch(mCurrentTask) {
    	case ARG_LOAD_EMAIL:
    		sendMessage(MSG_SHOW_LOADING);
    		this.mPopulateEmails = new PopulateEmails();
    		this.mPopulateEmails.start();
    		break;
    	case ARG_LOAD_SMS:
    		sendMessage(MSG_SHOW_LOADING);
    		this.mPopulateNumbers = new PopulateNumbers();
    		this.mPopulateNumbers.start();
    		break;
    	case ARG_LOAD_NOM:
    		sendMessage(MSG_SHOW_LOADING);
    		fetchNomFriends();
    		break;
    	}
    }

    
	@Override
	protected void onStart() {
		super.onStart();
		// Views are inflated and bound in onStart instead of onCreate, so every restart rebuilds
		// the layout and shows the screen for the current task again.
		init();
		addLog("start");
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	protected void onPause() {
		// Logs are posted only when the activity is really finishing, not on every pause.
		if(isFinishing()) {
			addLog("end");
			YGLogManager.getInstance().postLogs();
		}
		super.onPause();
	}

	
	@Override
	protected void onDestroy() {
		if(mRequestGetFriends != null) mRequestGetFriends.cancel();
		if(mRequestSendInvites != null) mRequestSendInvites.cancel();
		super.onDestroy();
	}
	


	/**
	 * Push a select-all widget to all items within the current active list. 
	 * Force each list item to have a value set in it's value field (used 
	 * primarily for native contact list items).
	 */
	private void selectAll() {
		mListView.selectAll();
		
		// Filling in each contact's value happens on a worker thread; the adapter refresh is
		// posted back to the UI thread through mHandler because views may only change there.
		new Thread() {
			@Override
			public void run() {
				sendMessage(MSG_SHOW_LOADING);
				int len = mListView.getAdapter().getCount();
				for(int i = 0; i < len; i++) {
					Object o = null;
					try {
						 o = mListView.getAdapter().getItem(i);
					}catch(IndexOutOfBoundsException e) {
						break;
					}
					// A non-contact item means the nom friend list is showing; the list view has
					// already selected every row and players need no chosen value, so the worker
					// just hides the loader and stops.
					if( !(o instanceof NativeContact) ) {
						sendMessage(MSG_HIDE_LOADING);
						return;
					}
					NativeContact contact = (NativeContact)o;
					if(mCurrentTask == ARG_LOAD_SMS) {
						ArrayList<PhoneItem> nums = contact.getNumberList();
						if(nums.size() > 0) {
							for(PhoneItem item : nums) {
								// Prefers the first mobile number; if there is none, the first
								// listed number is used. Contacts with no numbers keep an empty
								// value.
								if(item.TYPE == Phone.TYPE_MOBILE) {
									contact.setValue(item.NUMBER);
									break;
								}
							}
							if(contact.getValue().length() == 0)
								contact.setValue(nums.get(0).NUMBER);
						}
					}else if(mCurrentTask == ARG_LOAD_EMAIL) {
						ArrayList<EmailItem> ems = contact.getEmailList();
						if(ems.size() > 0)
							contact.setValue(ems.get(0).ADDRESS);
					}
				}
				mHandler.post(new Runnable() {
					public void run() {
						((ContactArrayAdapter)mListView.getAdapter()).notifyDataSetChanged();
					}
				});
				sendMessage(MSG_HIDE_LOADING);
			}
		}.start();
	}
	
	
	/**
	 * Push a deselect-all widget to all items within the current active list. 
	 * Clear all values associated to each item in the list (used primarily 
	 * for native contact list items). 
	 * @param showLoader
	 * Flag indicating whether or not the loader should be shown. Particularly, if
	 * this function is called as part of a parent function, avoiding the loader 
	 * will prevent a potential visual artifact.
	 */
	private void deselectAll(final boolean showLoader) {
		mListView.unselectAll();
		new Thread() {
			@Override
			public void run() {
				if(showLoader) sendMessage(MSG_SHOW_LOADING);
				// Only native contact rows carry a value to clear; for the nom list, unselecting
				// the rows in the list view is enough.
				if(mCurrentTask == ARG_LOAD_SMS || mCurrentTask == ARG_LOAD_EMAIL) {
					int len = mListView.getAdapter().getCount();
					for(int i = 0; i < len; i++) {
						Object o = null;
						try {
							 o = mListView.getAdapter().getItem(i);
						}catch(IndexOutOfBoundsException e) {break;}
						((NativeContact)o).setValue("");
					}
				}
				mHandler.post(new Runnable() {
					public void run() {
						((ContactArrayAdapter)mListView.getAdapter()).notifyDataSetChanged();
					}
				});
				if(showLoader) sendMessage(MSG_HIDE_LOADING);
			}
		}.start();
	}
	
	
	/**
	 * Based on current state of this select-all button, execute either the select-all
	 * or deselect-all routine. Additionally every time this function is called, the 
	 * select-all button is toggled (from checked to unchecked or unchecked to checked).
	 */
	private void doSelectAllWork() {
		// The button is toggled before the branch, while the branch is chosen from the list's
		// selection state, so the button's checked state and the list can drift apart if selection
		// is changed row by row.
		this.mSelectAllBtn.toggle();
		try {
			if(this.mListView.isAllSelected()) {
				deselectAll(true);
				addLog("deselectall.click");
			}else {
				addLog("selectall.click");
				selectAll();
			}
		}catch(Exception e) {}
	}
    
    
    private void init() {
        setContentView(R.layout.invite_screen);
        
        //set up views
        this.mEmptyView = 	(RelativeLayout)findViewById(R.id.grp_empty_wrapper);
        this.mFriendView = 	(RelativeLayout)findViewById(R.id.grp_friend_wrapper);
        this.mChoiceView = 	(RelativeLayout)findViewById(R.id.grp_choice_wrapper);
        this.mInviteTitle = (InviteTitle)findViewById(R.id.grp_invite_title);
        this.mLoadingSpinner = (LinearLayout)findViewById(R.id.grp_pb_wrapper);
        // The spinner wrapper takes every touch while visible, so list and buttons cannot be used
        // during loading.
        this.mLoadingSpinner.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				//consume all touch events
				return true;
			}
        });
        
        //animations
        this.mAnimFadeIn = AnimationUtils.loadAnimation(this, R.anim.med_fade_in);
        this.mAnimFadeOut = AnimationUtils.loadAnimation(this, R.anim.med_fade_out);
        
        //choice counters
        this.mNomCounter = (CountBubble)findViewById(R.id.grp_nom_count);
        this.mEmailCounter = (CountBubble)findViewById(R.id.grp_email_count);
        this.mSMSCounter = (CountBubble)findViewById(R.id.grp_sms_count);
        
        //list view
        this.mListView = (ContactListView)findViewById(R.id.lv_contact_list);
        this.mListView.setActivity(this);
        this.mListView.setOnItemCheckedListener(new OnItemCheckedListener() {
			public void onItemChecked(int position, boolean isChecked) {
				if(mChoiceView.getVisibility() != View.VISIBLE) {
					mInviteTitle.setCount(mListView.getCheckedItemPositions().size());
				}
			}
        });
        
        //close button
        this.mCloseBtn = (ImageButton)findViewById(R.id.btn_close_button);
        mCloseBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				addLog("close.click");
				finish();
			}
        });
        
        //select all button
        this.mSelectAllBtn = (SelectAllImageButton)mInviteTitle.findViewById(R.id.btn_select_all);
        this.mSelectAllBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(mListView != null)
					doSelectAllWork();
			}
        });
        
        
        //send button
        this.mSendBtn = (ImageButton)findViewById(R.id.btn_send);
        this.mSendBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				switch(mCurrentTask) {
				case ARG_LOAD_EMAIL:
					sendEmailInvites();
					break;
				case ARG_LOAD_SMS:
					sendSMSInvites();
					break;
				case ARG_LOAD_NOM:
					sendNomInvites();
					break;
				}
			}
        });
        
        //back button
        this.mBackBtn = (ImageButton)findViewById(R.id.btn_back);
        this.mBackBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The back button reuses the hardware back path so both follow the same sub-screen
				// rule.
				KeyEvent e = new KeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, e);
			}
        });
        
        //join button
        this.mJoinBtn = (ImageButton)findViewById(R.id.btn_join_now);
        this.mJoinBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				YGBaseActivity base = mApp.getBaseActivity();
				if(base != null)
					mApp.getBaseActivity().openUserFlow(YGInviteActivity.this);
				else
					Log.e("YG Platform", "Error fetching base activity.");
				addLog("joinnow.click");
			}
        });
        
        //choice nom button
        this.mChoiceNom = (ImageButton)findViewById(R.id.btn_choice_nom);
        this.mChoiceNom.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mOverrideBackBtn = true;
				mCurrentTask = ARG_LOAD_NOM;
				// A result of zero or less is treated as not registered and shows the join-now
				// empty view instead of the friend list.
				if(mApp.isRegisteredPlayer() <= 0) {
					hideFriendView();
					hideChoiceView();
					showEmptyView();
					hideSelectAllBtn();
					disableSendBtn();
				}else {
					mInviteTitle.setTitle(InviteTitle.TITLE_NOM_FRIENDS);
					// The maximum count uses the cached friend list, which may still be empty;
					// MSG_UPDATE_NOM_LIST later resets it from the adapter's real count.
					mInviteTitle.setMaxCount(mFriends.size());
					mInviteTitle.setCount(0);
					showProperScreen();
				}
				addLog("nomplatform.button.click");
			}
        });
        
        //choice email button
        this.mChoiceEmail = (ImageButton)findViewById(R.id.btn_choice_email);
        // The email and SMS choices start disabled and are enabled only by the count threads once
        // at least one matching contact is found.
        this.mChoiceEmail.setEnabled(false);
        this.mChoiceEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurrentTask = ARG_LOAD_EMAIL;
				mInviteTitle.setTitle(InviteTitle.TITLE_EMAIL_FRIENDS);
				mInviteTitle.setMaxCount(0);
				mInviteTitle.setCount(0);
				mOverrideBackBtn = true;
				showProperScreen();
				addLog("button.click");
			}
        });
        
        //choice sms button
        this.mChoiceSMS = (ImageButton)findViewById(R.id.btn_choice_sms);
        this.mChoiceSMS.setEnabled(false);
        this.mChoiceSMS.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurrentTask = ARG_LOAD_SMS;
				mInviteTitle.setTitle(InviteTitle.TITLE_SMS_FRIENDS);
				mInviteTitle.setMaxCount(0);
				mInviteTitle.setCount(0);
				mOverrideBackBtn = true;
				showProperScreen();
				addLog("button.click");
			}
        });
        
        // Runs last, after every view and listener is bound, because it hides and shows those
        // views and may start loading.
        showProperScreen();
    }
    
    
    /**
     * Show a toast error when user clicks to send / submit, but there 
     * are no items selected.
     */
    private void showErrorMessage() {
		String msg = getResources().getString(R.string.invite_error_toast);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    
    
    /**
     * Execute the request to send nom platform invites.
     */
    private void sendNomInvites() {
        //grab all yoink ids where item is checked
        int len = this.mFriends.size();
        ArrayList<Integer> yids = new ArrayList<Integer>();
        // Row positions index straight into mFriends, which holds only when the nom adapter wraps
        // this same sorted list.
        for(int i = 0; i < len; i++) {
        	boolean isChecked = mListView.isItemChecked(i);
        	if(isChecked) {
        		Player p = mFriends.get(i);
        		yids.add(p.getYoinkId());
        	}
        }
        
        //execute request to invite
        if(yids.size() == 0) {
        	showErrorMessage();
        }else {
        	Integer[] yidList = new Integer[yids.size()];
        	yids.toArray(yidList);
        	addLog("friends."+yids.size()+".submit.click");
	        YGApplication app = (YGApplication)getApplication();
	        WSRequestFactory requestFactory = app.getRequestFactory();
	        mRequestSendInvites = requestFactory.createRequestGetSendInvites(this, yidList);
	        if(this.mRequestSendInvites != null) {
	        	sendMessage(MSG_SHOW_LOADING);
	        	this.mRequestSendInvites.submit();
	        }
        }
    }
    
    
    /**
     * Getter function.
     * @return
     * Current task
     */
    public int getCurrentTask() {return mCurrentTask;}
    
    
    /**
	 * Executes an intent, which accesses an email application. The invitation 
	 * link is filled into the subject and body. All selected contacts are put 
	 * in the BCC field, while the To field holds the configured invite address.
	 */
	private void sendEmailInvites() {
        //grab each checked email address
        int len = this.mListView.getAdapter().getCount();
        ArrayList<String> emails = new ArrayList<String>();
        for(int i = 0; i < len; i++) {
        	boolean isChecked = mListView.isItemChecked(i);
        	if(isChecked) {
        		NativeContact c = null;
        		// Checked positions index into mContactArray, which is shared with the adapter; a
        		// position past its end stops the scan, and any other failure skips only that row.
        		try {
        			 c = mContactArray.get(i);
        		}catch(final IndexOutOfBoundsException e) {
        			break;
        		}catch(final Exception e) {
        			continue;
        		}
        		if(c == null || c.getValue() == null)
        			continue;
        		// A value set by select-all wins; a row checked on its own with no value falls
        		// back to the contact's first email address.
        		if(c.getValue().length() > 0) {
        			emails.add(c.getValue());
        		}else {
        			if(c.getEmailList().size() > 0) {
        				EmailItem emailItem = c.getEmailList().get(0);
        				emails.add(emailItem.ADDRESS);
        			}
        		}
        	}
        }
        
        //decide if we should send or throw error
        if(emails.size() == 0) {
        	showErrorMessage();
        }else {
        	addLog("friends."+emails.size()+".submit.click");
        	String subject, message;
        	
        	//set up message parts, resource strings come with some
        	//text placeholders that must be replaced.
        	subject = getResources().getString(R.string.invite_email_subject);
        	message = getResources().getString(R.string.invite_email_message);
        	StringBuilder url = new StringBuilder();
        	url.append(mUrlBase);
        	url.append(mApp.getAppTag());
        	url.append("/");
        	url.append(mApp.getTargetMarketplace());
        	url.append("/");
        	url.append(getLogTagTask());
        	subject = subject.replace("[[GAMENAME]]", ((YGApplication)getApplication()).getAppName());
        	subject = subject.replace("[[URL]]", url.toString());
        	message = message.replace("[[GAMENAME]]", ((YGApplication)getApplication()).getAppName());
        	message = message.replace("[[URL]]", url.toString());
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // The chooser gets every selected address in BCC so recipients do not see each other,
            // while the To field holds a fixed configured address.
            intent.setType("plain/text");
            String[] bccAddresses = new String[emails.size()];
            emails.toArray(bccAddresses);
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.invite_to_email)});
            intent.putExtra(android.content.Intent.EXTRA_BCC, bccAddresses);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            String title = getResources().getString(R.string.invite_chooser_title_email);
            startActivityForResult(Intent.createChooser(intent, title), REQ_SEND_INVITE);
        }
	}
	
	
	/**
	 * Executes an intent, which accesses the messaging application. All contacts
	 * in the intent are seen in the To field. The invitation link is filled 
	 * into the message body.
	 */
	private void sendSMSInvites() {
        //grab each checked SMS number
        int len = this.mListView.getAdapter().getCount();
        StringBuilder numbers = new StringBuilder();
        int cnt = 0;
        for(int i = 0; i < len; i++) {
        	boolean isChecked = mListView.isItemChecked(i);
        	if(isChecked) {
        		NativeContact c = null;
        		try {
        			 c = mContactArray.get(i);
        		}catch(final IndexOutOfBoundsException e) {
        			break;
        		}catch(final Exception e) {
        			continue;
        		}
        		if(c == null || c.getValue() == null)
        			continue;
        		// Numbers are joined with semicolons for the smsto: URI, for example two contacts
        		// give "smsto:5551234;5555678;".
        		if(c.getValue().length() > 0) {
        			numbers.append(c.getValue());
        			numbers.append(";");
        		}else {
        			if(c.getNumberList().size() > 0) {
        				PhoneItem phoneItem = c.getNumberList().get(0);
        				numbers.append(phoneItem.NUMBER);
        			numbers.append(";");
        			}
        		}
        		// cnt also counts checked contacts that had no number, so the logged total can be
        		// higher than the number of recipients.
        		cnt++;
        	}
        }
        
        //decide if we should send or throw error
        if(numbers.length() == 0) {
        	showErrorMessage();
        }else {
        	addLog("friends."+cnt+".submit.click");
        	String message;
        	Uri smsUri = Uri.parse("smsto:" + numbers);
        	Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        	StringBuilder url = new StringBuilder();
        	message = getResources().getString(R.string.invite_sms_message);
        	url.append(mUrlBase);
        	url.append(mApp.getAppTag());
        	url.append("/");
        	url.append(mApp.getTargetMarketplace());
        	url.append("/");
        	url.append(getLogTagTask());
        	message = message.replace("[[GAMENAME]]", ((YGApplication)getApplication()).getAppName());
        	message = message.replace("[[URL]]", url.toString());
        	intent.putExtra("sms_body", message);
            String title = getResources().getString(R.string.invite_chooser_title_sms);
            startActivityForResult(Intent.createChooser(intent, title), REQ_SEND_INVITE);
        }
	}
	
	
	 /**
     * Call wrapper for this.fetchNomFriends( boolean force );
     * Force is false.
     */
    private void fetchNomFriends() {
    	fetchNomFriends(false);
    }
	
	
	/**
     * Execute a web service request to pull user's nom platform 
     * friends.
     * @param force
     * Flag indicating if this request should automatically be sent,
     * even if cached value exists.
     */
    private void fetchNomFriends(boolean force) {
    	// Unregistered players get a zero count and no request; with force false, a non-empty
    	// cache is reused instead of asking the server again.
    	if(mApp.isRegisteredPlayer() <= 0) {
    		mNomCounter.setCount(0);
    	}else if(force == false && mFriends.size() > 0) {
    		sendMessage(MSG_UPDATE_NOM_LIST);
    		mNomCounter.setCount(mFriends.size());
    	} else {
	    	//fetch friends
	    	String param = "[\"friend\"]";
	        YGApplication app = (YGApplication)getApplication();
	        WSRequestFactory requestFactory = app.getRequestFactory();
	        mRequestGetFriends = requestFactory.createRequestGetFriends(this, param);
	        if(mRequestGetFriends != null) mRequestGetFriends.submit();
    	}
    }
    
    
	/**
	 * Clears the cached friends before reading the result, so a null result leaves an empty list
	 * and a zero count, and MSG_UPDATE_NOM_LIST shows it and hides the loading spinner.
	 */
	private void onLoadedFriends(WSRequest request) {
    	mFriends.clear();
    	Object result = request.getResult();
    	if(result == null) {
    		mNomCounter.setCount(0);
    		sendMessage(MSG_UPDATE_NOM_LIST);
    		return;
    	}
    	FriendListObject friendLists = new FriendListObject((JSONObject)result);
    	LeaderboardScoreArray friendArray = friendLists.getFriendArray();
		final int numFriends = friendArray.length();
		// The counter shows the raw array length, so null entries skipped below still count; with
		// 5 entries and one null, the bubble shows 5 while the list holds 4 players.
		mNomCounter.setCount(numFriends);
		for(int i = 0; i < numFriends; i++) {
			LeaderboardScoreObject friendObj = friendArray.get(i);
			if(friendObj == null) continue;
			Player friend = new Player();
			friend.setYoinkId(friendObj.getYoinkId());
			friend.setNickname(friendObj.getNickName());
			friend.setFirstName(friendObj.getFirstName());
			friend.setLastName(friendObj.getLastName());
			friend.setPhotoUrl1(friendObj.getPhotoUrl1());
			friend.setPhotoUrl2(friendObj.getPhotoUrl2());
			friend.setGender(friendObj.getGender());
			friend.setDescription(friendObj.getDescription());
			friend.setFriendType(friendObj.getFriendType());
			friend.setLastPlayedTime(friendObj.getLastPlayedTime());
			friend.setLastPlayedAppId(friendObj.getLastPlayedAppId());
			friend.setLastPlayedAppIconUrl(friendObj.getLastPlayedAppIconUrl());
			mFriends.add(friend);
		}
		// Sorting must happen before the list update, because sendNomInvites maps checked row
		// positions straight onto mFriends indexes.
		sortFriends();
		sendMessage(MSG_UPDATE_NOM_LIST);
    }
    
    
    private void sortFriends() {
    	PlayerComparator comparator = new PlayerComparator(PlayerComparator.SORT_A2Z);
        Collections.sort(mFriends, comparator);
    }
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		YGErrorDialog dialog = null;
		switch(id) {
		case DLG_NOM_SENT:
			dialog = new YGErrorDialog(this);
			dialog.setBackgroundImage(R.drawable.invite_bg_pop);
			break;
		}
		return dialog;
	}


	@Override
	public void receivedResponse(WSRequest request) {
		// Responses are matched by identity against the two stored requests; any other request is
		// ignored, and each field is cleared once handled so a later response cannot be mistaken
		// for it.
		if(request == this.mRequestGetFriends) {
			onLoadedFriends(request);
			this.mRequestGetFriends = null;
		}else if(request == this.mRequestSendInvites) {
			if(request.getResultStatusCode() == WSRequestDispatcher.HTTP_STATUS_SUCCESSFUL) {
				showDialog(DLG_NOM_SENT);
				deselectAll(false);
			}else {
				int err = request.getResultStatusCode();
				showErrorDialog(err);
			}
			sendMessage(MSG_HIDE_LOADING);
			this.mRequestSendInvites = null;
		}
	}
	
	
	/**
	 * Show a popup which details a server response error
	 * @param errorCode
	 * Code describing the error
	 */
	private void showErrorDialog(int errorCode) {
		int msgId = R.drawable.error_msg_server;
		if(errorCode == WSRequestDispatcher.HTTP_STATUS_APP_NO_NETWORK_ERROR)
			msgId = R.drawable.error_msg_connection;
		YGErrorDialog dialog = new YGErrorDialog(this);
		dialog.setCancelable(false);
		dialog.setMessageImage(msgId);
		dialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {}
			
		});
		dialog.show();
	}
	
	
	

	@Override
	public void receivedError(WSRequest request) {
		if(request == this.mRequestGetFriends) {
			// For the friends request, the loader is hidden before the dialog so the error popup
			// is not covered by the spinner's touch-consuming overlay.
			sendMessage(MSG_HIDE_LOADING);
			int err = request.getResultStatusCode();
			showErrorDialog(err);
			mNomCounter.setCount(0);
			this.mRequestGetFriends = null;
		}else if(request == this.mRequestSendInvites) {
			sendMessage(MSG_HIDE_LOADING);
			int err = request.getResultStatusCode();
			showErrorDialog(err);
			this.mRequestSendInvites = null;
		}
	}
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		addLog("back.click");
    		// In a sub-screen, back returns to the choice screen and consumes the key; otherwise
    		// the activity finishes and the key still goes on to the superclass.
    		if(mOverrideBackBtn) {
    			mCurrentTask = ARG_NO_TASK;
    			showProperScreen();
    			sendMessage(MSG_HIDE_LOADING);
    			mOverrideBackBtn = false;
    			return true;
    		}else
    			finish();
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
    	case REQ_SEND_INVITE:
    		mCurrentTask = ARG_NO_TASK;
			showProperScreen();
    		break;
    	//returning from the user flow
    	case YGBaseActivity.ACT_USER_FLOW:
    		if(mApp.isRegisteredPlayer() > 0)
    			showProperScreen();
    		break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    /**
     * Count all of the contacts that have at least one email address 
     * associated to them. After we are successful in retrieving the 
     * count, update the view text.
     */
    private class FetchEmailCount extends Thread {
    	public void run() {
    		// The contact count is queried only while it is below one, so a positive count is
    		// cached for later visits to the choice screen.
    		if(mEmailCount < 1)
    			mEmailCount = ContactUtils.getOnlyContactsWithEmailCount(mApp.getBaseActivity());
			mHandler.post(new Runnable() {
				public void run() {
					mEmailCounter.setCount(mEmailCount);
					if(mEmailCount > 0)
						mChoiceEmail.setEnabled(true);
				}
			});
    	}
    }
    
    
    /**
     * Count all of the contacts that have at least one SMS number 
     * associated to them. After we are successful in retrieving the 
     * count, update the view text.
     */
    private class FetchSMSCount extends Thread {
    	public void run() {
    		if(mSMSCount < 1)
    			mSMSCount = ContactUtils.getOnlyContactsWithNumberCount(mApp.getBaseActivity());
			mHandler.post(new Runnable() {
				public void run() {
					mSMSCounter.setCount(mSMSCount);
					if(mSMSCount > 0)
						mChoiceSMS.setEnabled(true);
				}
			});
    	}
    }
    
    
    /**
     * Build the contact array list, which includes only items with email 
     * addresses.
     */
    private class PopulateEmails extends Thread {
    	
    	/**Flag used to discern if the thread is being cancelled**/
    	private volatile boolean mCancelled = false;
    	
    	public void run() {
    		// The contact array is built once and shared by both populate threads; one run at a
    		// time re-filters that same array by email or by number, and a cancelled run neither
    		// filters it nor posts an update.
    		synchronized(YGInviteActivity.this) {
    			if(mContactArray == null)
    				mContactArray = ContactUtils.createContactsArray(mApp.getBaseActivity());
    			if(!mCancelled)
    				mContactArray.filterByEmail();
    			if(!mCancelled)
    				sendMessage(MSG_UPDATE_NATIVE_LIST);
    		}
		    // The thread clears its own reference when done, so showProperScreen will not cancel a
		    // finished thread and queue a needless hide; a newer thread's reference is kept.
		    if(mPopulateEmails == this)
		    	mPopulateEmails = null;
    	}
    	
    	/**
    	 * Cancel this thread.
    	 */
    	public void cancel() {
    		// Cancelling also queues a hide of the spinner, because a cancelled run never sends
    		// the update message that would hide it.
    		mCancelled = true;
    		mPopulateEmails = null;
    		sendMessage(MSG_HIDE_LOADING);
    	}
    }
    
    
    /**
     * Build the contact array list, which includes only items with phone 
     * numbers.
     */
    private class PopulateNumbers extends Thread {
    	
    	/**Flag used to discern if the thread is being cancelled**/
    	private volatile boolean mCancelled = false;
    	
    	public void run() {
    		synchronized(YGInviteActivity.this) {
    			if(mContactArray == null)
    				mContactArray = ContactUtils.createContactsArray(mApp.getBaseActivity());
    			if(!mCancelled)
    				mContactArray.filterByNumber();
    			if(!mCancelled)
    				sendMessage(MSG_UPDATE_NATIVE_LIST);
    		}
		    if(mPopulateNumbers == this)
		    	mPopulateNumbers = null;
    	}
    	
    	/**
    	 * Cancel this thread.
    	 */
    	public void cancel() {
    		mCancelled = true;
    		mPopulateNumbers = null;
    		sendMessage(MSG_HIDE_LOADING);
    	}
    }
}
