/*
 * Asks the web service for the available profile pictures, shows them in a single-check grid and
 * hands the chosen URL and its loaded image to an OnItemSelectedListener. init submits the request
 * from the constructor with this dialog as the callback. receivedResponse fills the grid, while a
 * null result or receivedError shows an error dialog whose dismissal also closes this dialog.
 * onStop cancels the request.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.ContactArrayAdapter;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestDispatcher;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectPhotoDialog extends YGDialog 
						implements WSRequest.IWSRequestCallback {
    
    private SingleCheckGridView mGridView = null;
    private ImageButton mOkayBtn = null;
    private LinearLayout pBarWrapper = null;
    
    private Activity mContext = null;
    private OnItemSelectedListener mOnItemSelectedListener = null;
    private WSRequest mRequestGetPicList = null;
    /**
     * URL to pre-check. mDefaultIndex is its position in the server's list and stays 0 when it is
     * null or absent, so the first picture is then checked.
     */
    private String mDefaultItem = null;
    private int mDefaultIndex = 0;
    
    public SelectPhotoDialog(Activity context) {
        this(context, null);
    }

    public SelectPhotoDialog(Activity context, String defaultItem) {
		super(context, R.layout.user_profile_select_photo_dialog);
		
        mContext = context;
        mDefaultItem = defaultItem;
        init();
    }
    
    @Override
    public void init() {
        mGridView = (SingleCheckGridView) findViewById(R.id.gv_selection);
        YGApplication application = (YGApplication) mContext.getApplication();
        WSRequestFactory factory = application
                .getRequestFactory();
        mRequestGetPicList = factory.createRequestGetAvailableProfilePic(this);
        mRequestGetPicList.submit();
        
        mOkayBtn = (ImageButton) findViewById(R.id.btn_okay);
        mOkayBtn.setEnabled(false);
        mOkayBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Notifies the listener only when a picture is checked; the dialog closes either
                // way.
                if (mGridView.getCheckedPosition() != SingleCheckGridView.INVLD_CHKD_POS) {
                    fireOnItemSelectedListener();
                }
                dismiss();
            }
        });
        
        pBarWrapper = (LinearLayout) findViewById(R.id.grp_sad_loading);
    }
    
    protected void onStop() {
        // Cancels the picture request whenever the dialog stops, whether or not a response has
        // arrived.
        if (mRequestGetPicList != null) {
            mRequestGetPicList.cancel();
        }
        super.onStop();
    };
    
    private void fireOnItemSelectedListener() {
        if (mOnItemSelectedListener != null) {
            // The checked item's child, counted from the first visible item; a checked item
            // scrolled out of view hands over no image.
            GridViewImageItem gvii = (GridViewImageItem) mGridView.getChildAt(
                    mGridView.getCheckedPosition() - mGridView.getFirstVisiblePosition());
            // The checked item is cast to String because the grid's adapter is built from the URL
            // list.
            mOnItemSelectedListener.itemSelected((String)mGridView.getCheckedItem(), gvii == null ? null : gvii.getImageDrawable());
        }
    }
    
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }
    
    public interface OnItemSelectedListener {
        void itemSelected(String url, Drawable image);
    }

    @Override
    public void receivedResponse(WSRequest request) {
        // display results from web service
        if (request == mRequestGetPicList) {
            onPicListLoadedFromServer(request);
        }
    }

    private void onPicListLoadedFromServer(final WSRequest request) {
        // A null result is treated as a failure: the loading view is hidden, OK is enabled and the
        // error dialog is shown with status 0.
        JSONArray result = (JSONArray) request.getResult();
        if (result != null) {
            int len = result.length();
            ArrayList<String> images = new ArrayList<String>();
            for (int i = 0; i < len; i++) {
            	try {
					String link = result.getString(i);
					if (link != null) {
						images.add(link);
						// If the default URL occurs more than once, the last matching index wins;
						// e.g. default "b" in ["a","b","c"] gives index 1.
						if (mDefaultItem != null) {
							if (link.equals(mDefaultItem)) {
								mDefaultIndex = i;
							}
						}
					}
				} catch (JSONException e) {
					/* MUST NEVER BE HERE */
				}
            }
            
            ContactArrayAdapter adapter = new ContactArrayAdapter(mContext, images, R.layout.user_profile_gv_image_item);
            // The binder fetches each URL into the row's iv_image view, and returns false when the
            // data is not a String or that view is missing.
            adapter.setViewBinder(new ContactArrayAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data) {
                    boolean result = false;
                    if (data instanceof String) {
                        AsyncImageView aiv = (AsyncImageView)view.findViewById(R.id.iv_image);
                        if (aiv != null) {
                            aiv.fetch((String)data, (YGApplication)mContext.getApplication());
                            result = true;
                        }
                    }
                    
                    return result;
                }
            });
            mGridView.setAdapter(adapter);
            // Only stores the index; SingleCheckGridView applies the check on its next layout
            // pass.
            mGridView.setDefaultCheckedPosition(mDefaultIndex);
            
            pBarWrapper.setVisibility(View.GONE);
            mOkayBtn.setEnabled(true);
        } else {
            pBarWrapper.setVisibility(View.GONE);
            mOkayBtn.setEnabled(true);
            
            showErrorDialog(0);
        }
    }
    
    private void showErrorDialog(int err) {
        // The server error image is the default; only the no-network status code switches to the
        // connection image.
        int imageResId = R.drawable.error_msg_server;
        
        if (err == WSRequestDispatcher.HTTP_STATUS_APP_NO_NETWORK_ERROR) {
        	imageResId = R.drawable.error_msg_connection;
        }
        
        YGErrorDialog errDialog = new YGErrorDialog(mContext);
        // Cannot be closed with Back; when it is dismissed, this dialog is dismissed too.
        errDialog.setCancelable(false);
        errDialog.setMessageImage(imageResId);
        errDialog.setOnDismissListener(new OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismiss();
            }
        });
        
        errDialog.show();
    }

    @Override
    public void receivedError(WSRequest request) {
        if (request == mRequestGetPicList) {
            // The request's own status code picks the error image.
            int err = request.getResultStatusCode();
            showErrorDialog(err);
        }
    }
    
}
