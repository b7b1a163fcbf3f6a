package com.telsatia.lib.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.model.AppProfileArray;

import java.util.HashSet;
import java.util.Iterator;

public class YGGallery extends Gallery {

	/**
	 * A callback after loading data
	 */
	public interface OnLoadedListener {

		/**
		 * A callback after loading data
		 */
		void onDataLoaded();

	}

	private static final int MSG_AUTO_SCROLL = 0;

	private static final int DEFAULT_AUTOSCROLL_DURATION = 3000;

	/**
	 * User tap indicator to change image
	 */
	public final static int ORIGIN_INDICATOR = 0;

	/**
	 * User swiping gallery to change image
	 */
	public final static int ORIGIN_SLIDE = 1;

	private static final int VIEWPORT_NUM = 5;

	private boolean mIsLocked = false;

	private boolean mIsSingleScroll = false;

	private int mOrigin = -1;

	private boolean mIsEndless = false;

	private boolean mIsTouched = false;

	private int mEndlessOffset = 0;

	private YGGalleryIndicator mIndicator = null;

	private OnLoadedListener mOnLoadedListener = null;

	private OnItemSelectedListener mOnItemSelectedListener = null;

	private AppProfileArray mData = null;

	private Context mContext = null;

	private Animation mAnimFadeIn = null;

	private Animation mAnimFadeOut = null;

	private GalleryAdapter mGalleryAdapter = null;

	private IndicatorAdapter mIndicatorAdapter = null;

	private boolean mAutoScrollEnabled = false;

	private AutoScrollHandler mHandler = new AutoScrollHandler();

	public class IndicatorAdapter extends BaseAdapter {

		private int mCurrentPosition = 0;

		private LayoutInflater mInflater;

		private AppProfileArray mItems = null;

		public IndicatorAdapter(Context context, AppProfileArray items) {
			this.mItems = items;
			// Uses the outer gallery's mContext rather than the context argument.
			this.mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCurrentPosition() {
			return mCurrentPosition;
		}

		public Object getCurrentItem() {
			return getItem(getCurrentPosition());
		}

		@Override
		public int getCount() {

			return this.mItems.length();
		}

		@Override
		public Object getItem( int position ) {
			return this.mItems.get(position);
		}

		@Override
		public long getItemId( int position ) {
			return position;
		}

		public void setCurrentPosition( int position ) {
			mCurrentPosition = position;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.main_menu_indicator_item, null);
			}

			// Every bound image view joins the shared pending set, so the loaded callback fires
			// only once both adapters' images have finished.
			mQueueDownloading.add((AsyncImageView) convertView
					.findViewById(R.id.imgView));
			((AsyncImageView) convertView.findViewById(R.id.imgView))
					.registerPostFetchCallback(mCallbackFetchImage);

			// set Icon image; a missing URL is fetched too, so the view reports back and leaves the
			// pending set
			final String iconUrl = mItems.get(position).getIconUrl();
			((AsyncImageView) convertView.findViewById(R.id.imgView))
					.fetch(iconUrl, (YGApplication) ((Activity) mContext)
							.getApplication());

			((AsyncImageView) convertView.findViewById(R.id.imgView))
					.setScaleType(ImageView.ScaleType.FIT_CENTER);

			return convertView;
		}
	}

	public class GalleryAdapter extends BaseAdapter {

		private int mCurrentPosition = 0;

		private LayoutInflater mInflater;

		private AppProfileArray mItems = null;

		public GalleryAdapter(Context context, AppProfileArray items,
				boolean isEnless) {
			this.mItems = items;
			this.mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCurrentPosition() {
			return mCurrentPosition;
		}

		public Object getCurrentItem() {
			return getItem(getCurrentPosition());
		}

		@Override
		public int getCount() {

			return this.mItems.length();
		}

		@Override
		public Object getItem( int position ) {
			return this.mItems.get(position);
		}

		@Override
		public long getItemId( int position ) {
			return position;
		}

		public void setCurrentPosition( int position ) {
			mCurrentPosition = position;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.main_menu_gallery_item, null);

			}

			// Images from both adapters go into one pending set; the loaded listener waits for all
			// of them.
			mQueueDownloading.add((AsyncImageView) convertView
					.findViewById(R.id.imgView));
			((AsyncImageView) convertView.findViewById(R.id.imgView))
					.registerPostFetchCallback(mCallbackFetchImage);

			// set main screen image; a missing URL is fetched too, so the view reports back and
			// leaves the pending set
			String titleScreaenUrl = mItems.get(position)
					.getTitleScreanUrl();
			((AsyncImageView) convertView.findViewById(R.id.imgView))
					.setDefaultImage(R.drawable.mainmenu_gallery_item_bg);
			((AsyncImageView) convertView.findViewById(R.id.imgView))
					.fetch(titleScreaenUrl,
							(YGApplication) ((Activity) mContext)
									.getApplication());
			// The item root is cast to LinearLayout below, so main_menu_gallery_item must have a
			// LinearLayout root.
			AsyncImageView imgView = (AsyncImageView) convertView
					.findViewById(R.id.imgView);
			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			((LinearLayout) convertView).setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			return convertView;
		}
	}

	private class AutoScrollHandler extends Handler {

		@Override
		public void handleMessage( Message msg ) {
			switch (msg.what) {
			case MSG_AUTO_SCROLL:
				// Wraps to 0 after the last item, so with 4 items the order runs 0, 1, 2, 3, 0.
				int nextPosition = mGalleryAdapter.getCurrentPosition() + 1;
				if (nextPosition == mGalleryAdapter.getCount()) {
					nextPosition = 0;
				}

				setGallerySelection(nextPosition, true);

				// Each tick reposts itself with the same delay carried in arg1, so the loop runs
				// until stopAutoScroll clears the flag and removes pending messages.
				if (mAutoScrollEnabled) {
					final Message newMsg = new Message();
					newMsg.what = MSG_AUTO_SCROLL;
					newMsg.arg1 = msg.arg1;
					mHandler.sendMessageDelayed(newMsg, newMsg.arg1);
				}
				break;
			}
		}
	}

	/**
	 * A callback when Gallery item selected
	 */
	public interface OnItemSelectedListener {

		/**
		 * A callback when Gallery item selected
		 * 
		 * @param parent
		 *            The AdapterView where the selection happened
		 * @param view
		 *            The view within the AdapterView that was clicked
		 * @param position
		 *            The position of the view in the adapter
		 * @param id
		 *            The row id of the item that is selected
		 * @param origin
		 *            How image selected (YGGallery.ORIGIN_INDICATOR,
		 *            YGGallery.ORIGIN_SLIDE)
		 */
		void onItemSelected( AdapterView<?> parent, View view, int position,
				long id, int origin );

	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public YGGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		// Load animation
		mAnimFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fast_fade_in);
		mAnimFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fast_fade_out);
		// The fade-out is only attached here; it runs when setGallerySelection starts it.
		setAnimation(mAnimFadeOut);

		// Listen Gallery selection
		super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( AdapterView<?> parent, View view,
					int position, long id ) {

				if (mOnItemSelectedListener != null) {
					mOnItemSelectedListener.onItemSelected(parent, view, position,
							id, mOrigin);
				}
			}

			@Override
			public void onNothingSelected( AdapterView<?> parent ) {
			}
		});
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public YGGallery(Context context) {
		this(context, null);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public YGGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Set data for Gallery
	 * 
	 * @param data
	 */
	public void setGalleryData( AppProfileArray data ) {
		mData = data;
		// isEndless() is passed in but GalleryAdapter does not use it.
		mGalleryAdapter = new GalleryAdapter(mContext, mData, isEndless());
		setAdapter(mGalleryAdapter);

		// Reset current selection to first item
		setSelection(getEndlessOffset());
	}

	/**
	 * Stop Gallery auto scrolling
	 */
	public void stopAutoScroll() {
		mAutoScrollEnabled = false;
		// The flag is cleared before removing messages so a tick already running does not repost
		// itself.
		mHandler.removeMessages(MSG_AUTO_SCROLL);
	}

	/**
	 * Start Gallery auto scroll with default rate
	 */
	public void startAutoScroll() {
		startAutoScroll(DEFAULT_AUTOSCROLL_DURATION);
	}

	/**
	 * Start Gallery auto scroll with custom rate
	 * 
	 * @param milliseconds
	 */
	public void startAutoScroll( int milliseconds ) {
		mAutoScrollEnabled = true;
		Message msg = new Message();
		msg.what = MSG_AUTO_SCROLL;
		msg.arg1 = milliseconds;
		// Each call queues a new chain; calling it twice without stopping gives two interleaved
		// scroll loops.
		mHandler.sendMessageDelayed(msg, msg.arg1);
	}

	@Override
	public void setSelection( int position ) {
		super.setSelection(position);
	}

	/**
	 * Set Gallery selection with animation
	 * 
	 * @param toPos
	 * @param withAnimation
	 */
	private void setGallerySelection( int toPos, boolean withAnimation ) {

		if (withAnimation) {
			// The fade-out starts and is at once replaced by the fade-in on the same view, so in
			// practice only the fade-in is seen.
			startAnimation(mAnimFadeOut);
		}

		setSelection(toPos);

		if (withAnimation) {
			startAnimation(mAnimFadeIn);
		}
	}

	HashSet<View> mQueueDownloading = new HashSet<View>();

	AsyncImageView.PostLoadCallback mCallbackFetchImage = new AsyncImageView.PostLoadCallback() {
		@Override
		public void completedLoadImage( AsyncImageView imgView, boolean success ) {
			// Each view reports once and is then detached, so a reused view registers again on its
			// next bind.
			imgView.unregisterPostFetchCallback(mCallbackFetchImage);
			mQueueDownloading.remove(imgView);

			// The listener is called once and then cleared; a later load needs setOnLoadedListener
			// again.
			if (mQueueDownloading.isEmpty()) {
				if (mOnLoadedListener != null) {
					mOnLoadedListener.onDataLoaded();
					mOnLoadedListener = null;
				}
			}
		}
	};

	/**
	 * Detaches the loaded callback from every pending view so no late download reports back; call
	 * it before discarding the gallery.
	 */
	public void cleanUp() {
		if (!mQueueDownloading.isEmpty()) {
			Iterator<View> removeIter = mQueueDownloading.iterator();
			while (removeIter.hasNext()) {
				View view = removeIter.next();
				if (view instanceof AsyncImageView) {
					((AsyncImageView) view)
							.unregisterPostFetchCallback(mCallbackFetchImage);
				}
			}

			mQueueDownloading.clear();
		}
	}

	/**
	 * Listen for data loaded
	 * 
	 * @param listener
	 */
	public void setOnLoadedListener( OnLoadedListener listener ) {
		mOnLoadedListener = listener;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Gallery#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent( MotionEvent event ) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			setIsTouched(false);
			break;
		case MotionEvent.ACTION_DOWN:
			// Any touch on the gallery marks the next selection as a slide until the indicator
			// sets ORIGIN_INDICATOR.
			mOrigin = ORIGIN_SLIDE;
			setIsTouched(true);
			break;
		default:
			break;
		}

		return super.dispatchTouchEvent(event);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Gallery#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent( MotionEvent motionEvent ) {

		// Disabled auto scroll on touching
		stopAutoScroll();

		return super.onTouchEvent(motionEvent);
	}

	/**
	 * Set displaying indicator for Gallery
	 * 
	 * @param indicator
	 */
	public void setIndicator( YGGalleryIndicator indicator ) {
		mIndicator = indicator;
		// setGalleryData must be called first; mData is null until then. Fewer than 5 items
		// shrinks the indicator to that count.
		if (mData.length() < VIEWPORT_NUM) {
			mIndicator.setViewNumber(mData.length());
		}
		mIndicatorAdapter = new IndicatorAdapter(mContext, mData);
		mIndicator.setAdapter(mIndicatorAdapter);
		mIndicator
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick( AdapterView<?> adapterView,
							View view, int position, long id ) {
						mOrigin = ORIGIN_INDICATOR;
						setIsTouched(false);
						stopAutoScroll();
						setGallerySelection(position, true);
					}

				});
	}

	/**
	 * Get endless state of @YGGallery
	 * 
	 * @return endless state
	 */
	public boolean isEndless() {
		return mIsEndless;
	}

	/**
	 * Enable or disable endless state of @YGGallery
	 * 
	 * @param isEndless
	 */
	public void setEndless( boolean isEndless ) {
		mIsEndless = isEndless;
	}

	/**
	 * Get endless offset of @YGGallery
	 * 
	 * @return endless offset
	 */
	public int getEndlessOffset() {
		// Index of first item (not cycling item)
		return isEndless() ? mEndlessOffset + 1 : mEndlessOffset;
	}

	/**
	 * Check Gallery locking state
	 * 
	 * @return is Gallery in locking state
	 */
	public boolean isLocked() {
		return mIsLocked;
	}

	/**
	 * Lock Gallery scrolling
	 */
	public void lock() {
		mIsLocked = true;
	}

	/**
	 * Unlock Gallery scrolling
	 */
	public void unLock() {
		mIsLocked = false;
	}

	/**
	 * Enable single scroll
	 */
	public void enableSingleScroll() {
		mIsSingleScroll = true;
	}

	/**
	 * Disable single scroll
	 */
	public void disableSingleScroll() {
		mIsSingleScroll = false;
	}

	/**
	 * Get single scroll state
	 * 
	 * @return isSingleScroll
	 */
	public boolean isSingleScroll() {
		return mIsSingleScroll;
	}

	/**
	 * Check scrolling left or not
	 * 
	 * @param e1
	 * @param e2
	 * @return isScrollingLeft
	 */
	private boolean isScrollingLeft( MotionEvent e1, MotionEvent e2 ) {
		// True when the finger moves right, i.e. the content pulls toward the left-hand item.
		return (e2.getX() > e1.getX());
	}

	/* (non-Javadoc)
	 * @see android.widget.Gallery#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY ) {
		// While locked the scroll is consumed without moving.
		return mIsLocked ? true : super.onScroll(e1, e2, distanceX, distanceY);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Gallery#onFling(android.view.MotionEvent,
	 * android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY ) {
		if (!mIsLocked) {
			setIsTouched(true);
			if (!mIsSingleScroll) {
				return super.onFling(e1, e2, velocityX, velocityY);
			} else {
				final int kEvent;
				if (isScrollingLeft(e1, e2)) {
					kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
				} else {
					kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
				}

				// Single scroll moves exactly one item by acting as a D-pad key press, whatever
				// the fling speed.
				onKeyDown(kEvent, null);
			}
		}
		// Always reports the fling handled, even when locked.
		return true;
	}

	/**
	 * Check user touch state
	 * 
	 * @return
	 */
	public boolean isTouched() {
		return mIsTouched;
	}

	public void setIsTouched( boolean isTouched ) {
		mIsTouched = isTouched;
	}

	/**
	 * Set selection callback for Gallery
	 * 
	 * @param listener
	 */
	public void setOnItemSelectedListener( OnItemSelectedListener listener ) {
		mOnItemSelectedListener = listener;
	}

	/**
	 * Left empty so callers cannot replace the internal listener that adds the origin argument.
	 */
	@Override
	public void setOnItemSelectedListener( AdapterView.OnItemSelectedListener listener ) {
		// Hidden method to use internal. Use YGGallery.OnItemSelectedListener instead
	}
}
