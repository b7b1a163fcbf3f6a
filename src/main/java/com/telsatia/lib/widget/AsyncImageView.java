package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.database.ImageCache;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback;

import java.util.ArrayList;

/**
 * An ImageView that shows an image from a URL: from the image cache when it holds the URL,
 * otherwise downloaded through the request factory and then cached. Every fetch ends with one
 * completedLoadImage call to the registered callbacks, whether it succeeded or not.
 */
public class AsyncImageView extends ImageView {

	public interface PostLoadCallback {
		void completedLoadImage(AsyncImageView view, boolean succeeded);
	}

	private final ArrayList<PostLoadCallback> mCallbacks = new ArrayList<PostLoadCallback>();
	/**
	 * Reports the fetches that need no download. View.post would never run for a view that is
	 * never attached, such as the view a gallery builds only to measure.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mDefaultImage = 0;
	/** The image the layout gives; shown when no default image is set. */
	private final Drawable mLayoutImage;
	private boolean mNinePatch = false;
	private byte[] mNinePatchChunk = null;
	/** The URL of the latest fetch; an older download that completes later is not shown. */
	private String mUrl = null;

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLayoutImage = getDrawable();
	}

	public void registerPostFetchCallback(PostLoadCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void unregisterPostFetchCallback(PostLoadCallback callback) {
		mCallbacks.remove(callback);
	}

	public void setDefaultImage(int resId) {
		mDefaultImage = resId;
	}

	public void enable9Patch(boolean on, byte[] ninePatchChunk) {
		mNinePatch = on;
		mNinePatchChunk = ninePatchChunk;
	}

	public void fetch(final String url, YGApplication app) {
		mUrl = url;
		showDefaultImage();
		if (url == null || url.length() == 0) {
			mHandler.post(new Runnable() {
				public void run() {
					notifyCallbacks(false);
				}
			});
			return;
		}

		final ImageCache cache = app.getImageCache();
		if (cache != null && cache.hasKey(url)) {
			final byte[] data = cache.getItemForKey(url);
			mHandler.post(new Runnable() {
				public void run() {
					notifyCallbacks(url.equals(mUrl) ? showImage(data) : false);
				}
			});
			return;
		}

		app.getRequestFactory().createRequestGetImage(new IWSRequestCallback() {
			public void receivedResponse(WSRequest request) {
				byte[] data = (byte[]) request.getResult();
				boolean shown = url.equals(mUrl) && showImage(data);
				if (shown && cache != null) {
					cache.addItem(data, url, false);
				}
				notifyCallbacks(shown);
			}

			public void receivedError(WSRequest request) {
				notifyCallbacks(false);
			}
		}, url).submit();
	}

	private void showDefaultImage() {
		if (mDefaultImage != 0) {
			setImageResource(mDefaultImage);
		} else {
			setImageDrawable(mLayoutImage);
		}
	}

	/** Shows the decoded image; false, leaving the default image, when it does not decode. */
	private boolean showImage(byte[] data) {
		if (data == null) {
			return false;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return false;
		}
		if (mNinePatch && mNinePatchChunk != null) {
			setImageDrawable(new NinePatchDrawable(getResources(), bitmap, mNinePatchChunk, new Rect(), null));
		} else {
			setImageBitmap(bitmap);
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private void notifyCallbacks(boolean succeeded) {
		// A copy, since callbacks unregister themselves while being called.
		ArrayList<PostLoadCallback> callbacks = (ArrayList<PostLoadCallback>) mCallbacks.clone();
		for (PostLoadCallback callback : callbacks) {
			callback.completedLoadImage(this, succeeded);
		}
	}
}
