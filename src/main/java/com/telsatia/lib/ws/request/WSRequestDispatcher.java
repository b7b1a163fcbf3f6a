/*
 * Runs one WSRequest at a time on an executor and hands its outcome back through a Handler.
 * execute stores the request and submits a worker that calls doInBackground. That method checks
 * connectivity, executes the request, parses the body for some status codes, maps exceptions to
 * app codes and posts a MainThreadCallback. The callback forwards to onPostExecute, and from there
 * to WSRequest.receivedResponse, only when its request is still the current one. cancel clears the
 * current request so that a late result is dropped; mRequest and mFuture are the state these steps
 * share.
 */
package com.telsatia.lib.ws.request;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Process;

import com.telsatia.lib.ws.response.WSResponseParser;
import com.telsatia.lib.ws.response.WSResponseStringParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

public class WSRequestDispatcher {
    public static final int HTTP_STATUS_SUCCESSFUL = 200;
    public static final int HTTP_STATUS_MULTIPLE_CHOICES = 300;
    public static final int HTTP_STATUS_CLIENT_ERROR = 400;
    public static final int HTTP_STATUS_SERVER_ERROR = 500;

    /**
     * App-level codes for failures that have no usable HTTP status; because they are at least 400,
     * WSRequest reports them as errors.
     */
    public static final int HTTP_STATUS_APP_UNKNOWN_ERROR = 1000;
    public static final int HTTP_STATUS_APP_NO_NETWORK_ERROR = 1001;

    public static final int HTTP_STATUS_YG_SERVICE_ERROR = 600;

    public static final int YG_SERVICE_ERROR = 10000;

    protected WSRequest mRequest;
    private HttpClient mHttpClient;
    private ConnectivityManager mConnectivityManager;
    /**
     * new Handler() binds to the Looper of the thread that builds the dispatcher, which
     * WSRequest.submit does, so results are delivered on the thread that called submit.
     */
    private final Handler mMainThreadHandler;
    private ExecutorService mThreadPool;
    private Future<?> mFuture;
    
    public WSRequestDispatcher(HttpClient httpClient, ConnectivityManager connectivityManager, ExecutorService threadPool) {
        this.mHttpClient = httpClient;
        this.mConnectivityManager = connectivityManager;
        this.mThreadPool = threadPool;
        mMainThreadHandler = new Handler();
    }

    /**
     * Returns true only if the Future was cancelled; calling it when idle returns false and
     * changes nothing.
     */
    public boolean cancel() {
        boolean result = false;
        if (mRequest != null) {
        	if (mFuture != null) {
            	// Passing true interrupts a running worker. A result already posted still reaches
            	// the main thread, but it is dropped because it belongs to a request no longer
            	// current.
            	result = mFuture.cancel(true);
        	}
            mRequest = null;
            mFuture = null;
        }
        return result;
    }
    
    /**
     * Accepts one request at a time and returns false, without running it, if another request is
     * still current.
     */
    public boolean execute(WSRequest request) {
    	boolean result = false;
        if (mRequest == null) {
        	mRequest = request;
    		// The worker receives the request directly, so clearing mRequest on cancel does not
    		// stop a request that is already running; its result is dropped on arrival.
    		mFuture = mThreadPool.submit(new DispatchWorkerThread(mRequest));
    		result = true;
        }
        return result;
    }
    
    /**
     * A resultCode of 0 means no outcome yet. The network check and the exception handlers set app
     * codes; otherwise the server's status is kept, and content stays null unless a body was
     * parsed.
     */
    protected void doInBackground(WSRequest request) {
    	int resultCode = 0;
        Object content = null;

        if (mConnectivityManager != null) {
        	NetworkInfo networkInfo = this.mConnectivityManager.getActiveNetworkInfo();
        	if (networkInfo == null || !networkInfo.isConnected()) {
        		resultCode = HTTP_STATUS_APP_NO_NETWORK_ERROR;
        	}
        }

        if (resultCode == 0) {
            try {
                HttpUriRequest httpRequest = request.toHttpRequest();
                HttpResponse response = mHttpClient.execute(httpRequest);

                resultCode = response.getStatusLine().getStatusCode();

                // 2xx bodies go through the request's own parser, and a 2xx with no entity leaves
                // content null. BufferedHttpEntity reads the whole body into memory before
                // parsing.
                if (resultCode >= HTTP_STATUS_SUCCESSFUL && resultCode < HTTP_STATUS_MULTIPLE_CHOICES) {
                    WSResponseParser parser = request.getResponseParser();
                	HttpEntity entity = response.getEntity();
                	if (entity != null) {
                		entity = new BufferedHttpEntity(entity);
    	            }
                	if (entity != null) {
                        InputStream responseContent = null;
                        try {
                        	responseContent = entity.getContent();
                        	content = parser.parseContent(responseContent);
                        } finally{
                            if(responseContent != null) {
                                responseContent.close();
                            }
                        }
                	}
                } else if(resultCode == HTTP_STATUS_YG_SERVICE_ERROR) {

                    // A 600 response, like a 500 below, is read as text with a string parser
                    // instead of the request's parser, so the server's message reaches getResult.
                    WSResponseParser parser = new WSResponseStringParser();
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        entity = new BufferedHttpEntity(entity);
                    }
                    if (entity != null) {
                        InputStream responseContent = null;
                        try {
                            responseContent = entity.getContent();
                            content = parser.parseContent(responseContent);
                        } finally{
                            if(responseContent != null) {
                                responseContent.close();
                            }
                        }
                    }

                } else if(resultCode == WSRequestDispatcher.HTTP_STATUS_SERVER_ERROR) {

                    WSResponseParser parser = new WSResponseStringParser();
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        entity = new BufferedHttpEntity(entity);
                    }
                    if (entity != null) {
                        InputStream responseContent = null;
                        try {
                            responseContent = entity.getContent();
                            content = parser.parseContent(responseContent);
                        } finally{
                            if(responseContent != null) {
                                responseContent.close();
                            }
                        }
                    }
                } else if (response.getEntity() != null) {
                    // Other codes carry no content, but the body is still read off so the
                    // connection goes back to the pool.
                    response.getEntity().consumeContent();
                }
            } catch (ClientProtocolException ioe) {
            	// ClientProtocolException and SocketTimeoutException both extend IOException, so
            	// they must be caught before it; a timeout is reported with the same code as
            	// having no network.
            	resultCode = HTTP_STATUS_APP_UNKNOWN_ERROR;
            } catch (SocketTimeoutException ioe) {
            	resultCode = HTTP_STATUS_APP_NO_NETWORK_ERROR;
            } catch (IOException ioe) {
            	resultCode = HTTP_STATUS_APP_UNKNOWN_ERROR;
            } catch (IllegalStateException ise) {
            	resultCode = HTTP_STATUS_APP_UNKNOWN_ERROR;
            } catch (Throwable t) {
            	// Any other failure, including one thrown while parsing, ends as the unknown app
            	// code instead of escaping the worker.
            	resultCode = HTTP_STATUS_APP_UNKNOWN_ERROR;
            }
        }

        try {
        	// Every path through the method reaches this post, so failures are delivered the same
        	// way as responses.
        	mMainThreadHandler.post(new MainThreadCallback(request, resultCode, content));
        } catch (Exception e) {
        }

    }

    /**
     * Runs on the Handler's thread. Clearing mRequest and mFuture after delivery returns the
     * dispatcher to idle, so execute would accept a new request.
     */
    protected void onPostExecute(int resultCode, Object content) {
    	if (mRequest != null) {
    		mRequest.receivedResponse(resultCode, content);
    		mRequest = null;
    		mFuture = null;
    	}
    }

	private class DispatchWorkerThread implements Runnable {
        private WSRequest mRequest;

        public DispatchWorkerThread(WSRequest request) {
        	this.mRequest = request;
        }

        public void run() {
            // Lowers the worker's priority to background level before the network and parsing
            // work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            doInBackground(mRequest);
        }
    }

    /**
     * Carries a finished run's request, status and content from the worker to the Handler's
     * thread, where the request is compared by identity with the current one.
     */
    private class MainThreadCallback implements Runnable {
        private WSRequest mRequest;
        private int mStatusCode;
        private Object mContent;

        public MainThreadCallback(WSRequest request, int statusCode, Object content) {
        	this.mRequest = request;
        	this.mStatusCode = statusCode;
        	this.mContent = content;
        }

        public void run() {
        	// A result of a cancelled request is dropped, even when another request is now
        	// running on this dispatcher.
        	if (mRequest == WSRequestDispatcher.this.mRequest) {
        		onPostExecute(mStatusCode, mContent);
        	}
        }
    }
}
