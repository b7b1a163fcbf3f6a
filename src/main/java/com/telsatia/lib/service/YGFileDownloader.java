/*
 * Downloads one file from a URI into the app's files directory on a background thread while a
 * YGProgressDialog is shown. It reports to a Handler as FILE_DOWNLOADED with the path, FILE_FAILED
 * or FILE_CANCELLED. Dismissing the dialog sets mIsCancelled, which the copy loop checks between
 * blocks. doInBackground returns the byte count, or -1 on an HTTP or I/O failure. onPostExecute
 * compares that result with the Content-Length, picks the message, and deletes the partial file
 * when the download did not complete.
 */
package com.telsatia.lib.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.telsatia.lib.R;
import com.telsatia.lib.widget.YGProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class YGFileDownloader extends AsyncTask<URI, Integer, Long>
{
	public static final int FILE_DOWNLOADED = 0;
	public static final int FILE_CANCELLED  = 1;
	public static final int FILE_FAILED     = 2;
	private Activity mActivity               = null;
	private Handler mHandler                 = null;
	private YGProgressDialog mProgressDialog = null;
	/**
	 * Content-Length of the response entity, which is negative when the server does not give it.
	 */
	private long mFileSize                   = 0;
	private String mFilePath                 = null;
	private boolean mIsCancelled             = false;

	public YGFileDownloader(Activity pActivity, Handler pHandler) 
	{
		mActivity 	  = pActivity;
		mHandler 	  = pHandler;
	}
	
	/**
	 * Runs on the UI thread after AsyncTask.cancel, in place of onPostExecute; it deletes any file
	 * already started and reports FILE_CANCELLED.
	 */
	@Override
	protected void onCancelled() 
	{
		super.onCancelled();
		
		if(mFilePath != null)
		{
			File file = new File(mFilePath);
			if(file != null && file.exists())
			{
				file.delete();
				mFilePath = null;
			}
		}
		
		if(mHandler != null)
		{
			Message msg = new Message();
			msg.what = FILE_CANCELLED;
			msg.obj = null;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onPreExecute() 
	{
		// do this in the UI thread
		//
		mProgressDialog = new YGProgressDialog(mActivity, R.layout.progress_air_download);
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{	
			public void onDismiss(DialogInterface dialog) 
			{
				// Nulling the field makes doInBackground return 0 at its check after the headers
				// arrive, and it keeps progress updates away from the dismissed dialog.
				mProgressDialog = null;
				cancelBackgroundTask();
			}
		});
		mProgressDialog.show();
		mIsCancelled = false;
	}
	
	private void cancelBackgroundTask()
	{
		mIsCancelled = true;
	}

	@Override
	protected Long doInBackground(URI... params) 
	{
		long totalSize = 0;
		try
		{
			URI uri = params[0];
			// The local name is the last segment of the URI path; for example, /a/b/game.apk is
			// saved as game.apk under getFilesDir.
			String filename = new File(uri.getPath()).getName();
			HttpClient httpClient = new DefaultHttpClient();  
			HttpGet httpGet = new HttpGet(uri);			
			
    		// A 15000 ms connection timeout, set before execute so that it applies to this
    		// request.
    		httpClient.getParams().setParameter("http.connection.timeout", new Integer(15000));
    		HttpResponse httpResponse = httpClient.execute(httpGet);
    		int responseCode = httpResponse.getStatusLine().getStatusCode();
    		
    		mFileSize = httpResponse.getEntity().getContentLength();
    		// When the dialog was dismissed before the headers arrived, this returns 0;
    		// onPostExecute then reports FILE_CANCELLED, because the same dismissal set
    		// mIsCancelled.
    		if(mProgressDialog == null)return Long.valueOf(0);
    		mProgressDialog.setMax((int) mFileSize);
    		
    		Application app = mActivity.getApplication();
    		
    		File file = new File(app.getFilesDir(), filename);
    		mFilePath = file.getAbsolutePath();
    		// A file with the same name and exact length is reused without reading the body. This
    		// check runs before the status code is examined.
    		if(file.exists() && file.length() == mFileSize)
    		{ // file exists
    		  // we have previously downloaded the same exact file
    		  //
    			return Long.valueOf(mFileSize);
    		}
    		
    		if(responseCode == 200) 
    		{
    			FileOutputStream fos = app.openFileOutput(filename, Context.MODE_WORLD_READABLE);
                InputStream inputStream = httpResponse.getEntity().getContent();
                BufferedInputStream bis = new BufferedInputStream(inputStream, 16384);
                BufferedOutputStream bos = new BufferedOutputStream(fos, 16384);
                
                byte[] workBuffer = new byte[16384];
                int count = 0;
                // The flag is checked after each read, so a cancel stops the copy within one block
                // of up to 16384 bytes. Each publishProgress passes that block's byte count, not a
                // running total.
                while((-1 != (count = bis.read(workBuffer))) && !mIsCancelled)
                {
                    bos.write(workBuffer, 0, count);
                    totalSize += count;
                    publishProgress(count);                
                }
                // Closes the input stream on its own thread, so this task does not wait for the
                // close.
                new CloseWorkerStreamsTask(bis).start();
                bos.flush();
                bos.close();
                fos.close();                
    		}
    		else if(responseCode == 404)
    		{
    			totalSize = -1;
    		}
    		else if(responseCode == 408)
    		{
    			totalSize = -1;
    		}
    		else
    		{
    			// Bad response code
    			//
    			totalSize = -1;
    		} 		
		} 
		catch (ClientProtocolException e) 
		{
			totalSize = -1;
		} 
		catch (IOException e) 
		{
			totalSize = -1;
		}
		return totalSize;
	}
	
	protected void onProgressUpdate(Integer... progress) 
	{		
		if(mProgressDialog != null)mProgressDialog.updateProgress(progress[0]);
	}
	
	protected void onPostExecute(Long result) 
	{		
		try
		{
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
		catch(Exception e2)
		{
		}

		if(mHandler != null)
		{			
			Message msg = new Message();
			
			// Example with mFileSize 5000: result 5000 with no cancel gives FILE_DOWNLOADED with
			// the path; result 3000 after a cancel gives FILE_CANCELLED; -1 gives FILE_FAILED.
			// Both non-success cases delete the file.
			if(result < 0)
			{
				if(mFilePath != null)
				{
					File file = new File(mFilePath);
					if(file != null && file.exists())file.delete();
					mFilePath = null;
				}
				msg.what = FILE_FAILED;
				msg.obj = null;
			}
			else if(!mIsCancelled && result >= mFileSize)
			{
				msg.what = FILE_DOWNLOADED;
				msg.obj = mFilePath;
			}
			else
			{
				if(mFilePath != null)
				{
					File file = new File(mFilePath);
					if(file != null && file.exists())file.delete();
					mFilePath = null;
				}
				msg.what = FILE_CANCELLED;
				msg.obj = null;
			}				
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Closes one stream on a separate thread and ignores any exception the close throws.
	 */
	public class CloseWorkerStreamsTask extends Thread
    {
        private InputStream mInputStream = null;
        
        public CloseWorkerStreamsTask(InputStream is)
        {
            mInputStream = is;
        }
        
        public void run()
        {
            if(mInputStream != null)
            {
                try
                {
                    mInputStream.close();
                }
                catch(Exception e){}
            }
        }
    }
}
