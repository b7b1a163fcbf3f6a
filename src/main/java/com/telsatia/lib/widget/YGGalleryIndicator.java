package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.telsatia.lib.R;

import java.util.LinkedList;

public class YGGalleryIndicator extends AdapterView<Adapter> {

	private static final int LAYOUT_MODE_LEFT = 0;
	private static final int LAYOUT_MODE_RIGHT = 1;
	private Adapter mAdapter;
	private int mLeft;
	private int mFirstItemPosition;
	private int mLastItemPosition;
	private int mLeftStart;
	private Rect mRect;
	
	private int mSelectedIndex = -1;
	private int mViewNumber = 5;
	private int mLeftOffset = 0;

	private final LinkedList<View> mCachedItemViews = new LinkedList<View>();
	private OnItemClickListener mOnItemClickListener = null;
	private Animation mAnimZoomIn = null;
	
	private int mLeftShowing = 0;
	
	/**
	 * Create a new YGGalleryIndicator
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public YGGalleryIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode())
			init(context);
	}
	

		
	/**
	 * Create a new YGGalleryIndicator
	 * @param context
	 */
	public YGGalleryIndicator(Context context) {
		this(context, null);
	}

	/**
	 * Create a new YGGalleryIndicator
	 * @param context
	 * @param attrs
	 */
	public YGGalleryIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Initial function
	 * @param context
	 */
	private void init(Context context) {
		mAnimZoomIn = AnimationUtils.loadAnimation(context,
				R.anim.zoom_in);
		mAnimZoomIn.setFillAfter(true);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		// A new list starts unselected and unscrolled, from its first item.
		mSelectedIndex = -1;
		mFirstItemPosition = 0;
		mLeft = 0;
		mLeftOffset = 0;
		mLeftShowing = 0;
		scrollTo(0, 0);

		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return getChildAt(mSelectedIndex - mFirstItemPosition);
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
		
	}

	/**
	 * Clicked event
	 */
	private void fireOnClick(View view, int position, long id) {
		if (mOnItemClickListener == null) {
			performItemClick(view, position, id);
		} else {
			mOnItemClickListener.onItemClick(this, view, position, id);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView#setSelection(int)
	 */
	public void setSelection(int position) {
		
		// The adapter position less the first child's position gives the child; an item that is
		// not a loaded child is not shown as selected.
		View v = getChildAt(position - mFirstItemPosition);
		if (v == null) {
			return;
		}
		setAsSelected(v, position);
		
		//change number of displaying
		int left = v.getLeft();
        // With mViewNumber 5 and mLeftShowing 0, selecting 6 scrolls so that item is last on screen
        // and sets mLeftShowing to 2.
        if (position > mLeftShowing + (mViewNumber - 1)
                && position < getChildCount() - 1)
        {
            scrollTo((v.getWidth()) * (mViewNumber - 1) + left, 0);
            mLeftShowing = position - (mViewNumber - 1);
        }
        else if (position < mLeftShowing && position > 0)
        {
            scrollTo(left - v.getWidth(), 0);
            mLeftShowing = position;
        }
        else if(position == mLeftShowing + (mViewNumber - 1)
                && position < getChildCount() - 1)
        {
            scrollTo(v.getWidth() + left, 0);
        }
        else if (position == mLeftShowing + 1 &&
                position > 0) {
            scrollTo(left - v.getWidth(), 0);
        }
	}
	
	
	/**
	 * Fill view to left or right side of AdapterView
	 */
	private void fill(int offset) {
		
		// Requires at least one child; called only from onLayout when children exist.
		int rightEdge = getChildAt(getChildCount()-1).getRight();
		
		fillRight(rightEdge, offset);
		int leftEdge = getChildAt(0).getLeft();
		fillLeft(leftEdge, offset);
		
	}

	/**
	 * Fill left edge of AdapterView
	 * @param leftEdge
	 * @param offset
	 */
	private void fillLeft(int leftEdge, int offset) {
		// Adds items leftward until the left edge passes 0, moving mLeftOffset by each width so
		// positionItems keeps the existing items in place.
		while (leftEdge+offset > 0&&mFirstItemPosition>0) {
			mFirstItemPosition--;
			View newChild = mAdapter.getView(mFirstItemPosition,
					getCachedView(), this);
			addAndMeasureChild(newChild, LAYOUT_MODE_LEFT);
			int childWidth = newChild.getMeasuredWidth();
			leftEdge -= childWidth;
			mLeftOffset -= childWidth;
		}		
	}


	/**
	 * Fill right edge of AdapterView
	 * @param rightEdge
	 * @param offset
	 */
	private void fillRight(int rightEdge, int offset) {
		
		while (rightEdge + offset < getWidth() &&
                mLastItemPosition < mAdapter.getCount() - 1) {
			mLastItemPosition++;
			View newChild = mAdapter.getView(mLastItemPosition,
					getCachedView(), this);
			addAndMeasureChild(newChild, LAYOUT_MODE_RIGHT);
		}
		
	}


	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView#onLayout(boolean, int, int, int, int)
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);

		if (mAdapter != null
				&& mAdapter.getCount() >= 1) {
			int offset;
			boolean isFirst = false;
			if (getChildCount() == 0) {
				mLastItemPosition = -1;
				offset = 0;
				// First layout fills from mLeft to the right edge; isFirst then resizes the view
				// to fit mViewNumber items.
				fillRight(mLeft, offset);
				isFirst = true;
				
			} else {
				offset = mLeft+mLeftOffset - getChildAt(0).getLeft();
				removeNonVisibleViews(offset);
				fill(offset);
			}
			positionItems();
			if (isFirst) {
				int childWidth = getChildAt(0).getWidth();
				// Width is the first child's width times mViewNumber, e.g. 60 px times 5 gives 300;
				// every item is assumed to be as wide as the first.
				int width = childWidth * mViewNumber + 0*mViewNumber;
				getLayoutParams().width = width;
				setLayoutParams(getLayoutParams());
				
				// Posted so the new width is laid out in a later pass, not inside this one.
				new Handler().post(new Runnable(){

					public void run() {
						requestLayout();
					}});
			}
			invalidate();
		}
	}

	/**
	 * Remove invisible view from AdapterView 
	 * @param offset 
	 */
	private void removeNonVisibleViews(int offset) {
		int childCount = getChildCount();
		View child = null;
		
		// Remove non-visible children from left
		if (mLastItemPosition != mAdapter.getCount() - 1 && childCount > 1) {
			child = getChildAt(0);
			while (child != null && child.getRight()+offset < 0) {
				removeViewInLayout(child);
				childCount--;
				mCachedItemViews.addLast(child);
				mFirstItemPosition++;
				mLeftOffset += child.getMeasuredWidth();
				if (childCount > 1) {
					child = getChildAt(0);
				} else {
					child = null;
				}
			}
		}

		// Remove non-visible children from right
		if (mFirstItemPosition != 0 && childCount > 1) {
			child = getChildAt(childCount - 1);
			while (child != null && child.getLeft()+offset > getWidth()) {
				removeViewInLayout(child);
				childCount--;
				mCachedItemViews.addLast(child);
				mLastItemPosition--;
				if (childCount > 1) {
					child = getChildAt(childCount - 1);
				} else {
					child = null;
				}
			}
		}
	}
	
	/**
	 * Scroll AdapterView 
	 * @param distance 
	 */
	private void scroll(int distance) {
		mLeft  = mLeftStart + distance;
		requestLayout();
	}
	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getChildCount() == 0) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch();
			break;
		case MotionEvent.ACTION_UP:
			clickItem(event);
			break;
		}
		return true;
	}
	
	/*
	 * Remember the left position when a touch starts
	 */
	private void startTouch() {
		// The drag start is stored net of mLeftOffset so scroll keeps it on the same basis as
		// mLeft.
		mLeftStart = getChildAt(0).getLeft()-mLeftOffset;
		
	}

	/**
	 * Click item on current AdapterView and move to new selection
	 * @param event
	 */
	private void clickItem(MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int index = getContainingChildIndex(x, y);
		clickItem(index);
	}
	
	/**
	 * Check the item range which requesting to click
	 */
	private void clickItem(final int index) {
        if (index != -1) {
            final View itemView = getChildAt(index);
            // Child index plus first adapter position gives the adapter position.
            final int position = mFirstItemPosition + index;
            final long id = mAdapter.getItemId(position);
            //Click event
            fireOnClick(itemView, position, id);
            int scrollAmount = itemView.getWidth();
            //animates selection on current AdapterView
            if (index == mLeftShowing && index != 0) {
                mLeftShowing--;
                scroll(scrollAmount);
            } else if (index == mLeftShowing + (mViewNumber - 1)
                    && index != getChildCount() - 1) {
                mLeftShowing++;
                scroll(-scrollAmount);
            }
        }	
	}

	/**
	 * Save selected state on new selected view
	 * @param view
	 * @param index
	 */
    private void setAsSelected( final View view, final int index ) {
		// mSelectedIndex is an adapter position; its view may have left the children.
		final View lastView = getChildAt(mSelectedIndex - mFirstItemPosition);
		if (mSelectedIndex != -1 && lastView != null) {
			lastView.clearAnimation();
			//Reset item state
			setColorFilter(lastView);
			lastView.setSelected(false);
		}
		mSelectedIndex = index;
		clearColorFilter(view);
		view.startAnimation(mAnimZoomIn);
        view.setSelected(true);
	}

    /**
     * Change image on child view by using color filter
     * @param view
     */
    private void setColorFilter(View view) {
        ((ImageView)view.findViewById(R.id.imgView)).setColorFilter(getResources().getColor(R.color.mm_indicator_unselected));
    }

    /**
     * Clear image color filter on child view
     * @param view
     */
    private void clearColorFilter(View view) {
        ((ImageView)view.findViewById(R.id.imgView)).clearColorFilter();
    }

	/**
	 * Verify the coordinate x, y are containing on child view or not
	 * @param x
	 * @param y
	 * @return
	 */
	private int getContainingChildIndex(final int x, final int y) {
		//Creates a new empty Rect. All coordinates are initialized to 0.
		if (mRect == null) {
			mRect = new Rect();
		}
		//Retrieve child view's bounds
		for (int index = 0; index < getChildCount(); index++) {
			getChildAt(index).getHitRect(mRect);
			if (mRect.contains(x, y)) {
				return index;
			}
		}
		return -1;
	}
	
	/**
	 * Add a new child view and perform measuring
	 * @param child
	 * @param layoutMode
	 */
	private void addAndMeasureChild(final View child, final int layoutMode) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		}

		// Index 0 puts the view before the others; -1 appends it at the end.
		final int index = layoutMode == LAYOUT_MODE_LEFT ? 0 : -1;
		child.setLayoutParams(params);

		setColorFilter(child);
		
		addViewInLayout(child, index, params, true);

		final int itemHeight = getHeight(); 

		// MeasureSpec.EXACTLY | itemHeight is an exact spec equal to the view height; UNSPECIFIED
		// gives the child its own width.
		child.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.EXACTLY | itemHeight);
	}

	/**
	 * Layout items on current AdapterView
	 */
	private void positionItems() {
		int left = mLeft + mLeftOffset;

		for (int index = 0; index < getChildCount(); index++) {
			
			final View child = getChildAt(index);
			final int width = child.getMeasuredWidth();
			final int height = child.getMeasuredHeight();
			// Centres each child vertically and places them side by side from mLeft + mLeftOffset.
			final int top = (getHeight() - height) / 2;

			child.layout(left, top, left + width, top + height);
			left += width;
		}
	}
	
	private View getCachedView() {
		if (mCachedItemViews.size() != 0) {
			return mCachedItemViews.removeFirst();
		} else {
			return null;
		}
	}

	/**
	 * Set how many items are viewed on AdapterView
	 * @param viewNum
	 */
	public void setViewNumber(int viewNum ){
		// Affects only later scrolling and layout; the width set on first layout is not
		// recomputed.
		mViewNumber = viewNum;
	}

}
