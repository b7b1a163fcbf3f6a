/*
 * Describes one web service call and turns it into an Apache HTTP request. Host, prefix, service
 * and action form the path, and params, headers and file attachments are collected in lazily
 * created maps. An idempotent request becomes a GET with form-encoded params in the query; any
 * other request becomes a POST with a multipart body. submit hands the request to a new
 * WSRequestDispatcher, whose worker calls toHttpRequest and later calls receivedResponse, which
 * stores the status and content and picks the callback's receivedResponse or receivedError.
 * Configure the request before submit, since toHttpRequest reads the fields only when the worker
 * runs.
 */
package com.telsatia.lib.ws.request;

import android.net.ConnectivityManager;

import com.telsatia.lib.ws.response.WSResponseParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class WSRequest {
    private static final String DEFAULT_SCHEMA = "http";
    private static final String SECURE_SCHEMA = "https";

    private static final String CHAR_PARAM_SEPARATOR = "&";
    private static final String CHAR_KEY_VALUE_SEPARATOR = "=";

    private static final String CHAR_PATH_SEPARATOR = "/";

    /**
     * Default true makes toHttpRequest build a GET with the params in the query; false builds a
     * POST whose params and attachments go in a multipart body.
     */
    private boolean mIsIdempotent = true;
	private boolean mIsSecure = true;
	/**
	 * When non-null, getURI uses this string as the whole URI, so scheme, hostname, prefix,
	 * service, action and params are all left out of the URL.
	 */
	private String mFullUrl;
	private String mServiceHostname;
	private String mServicePrefix;
	private String mServiceName;
	private String mActionName;
    private HashMap<String, String> mParams;
    private HashMap<String, File> mAttachments;
    private HashMap<String, String> mHeaders;
    protected WSResponseParser mResponseParser;
    protected HttpClient  mHttpClient;
    protected ConnectivityManager mConnectivityManager;
    /**
     * Non-null while a submitted run is in flight; submit does nothing until receivedResponse or
     * cancel sets it back to null.
     */
    protected WSRequestDispatcher mDispatcher;
    protected ExecutorService mThreadPool;
    protected IWSRequestCallback mCallback;
    private int mStatusCode;
    private Object mResult;

    /**
     * Callback and connectivity manager may be null: with no callback the outcome is only stored
     * for getResult and getResultStatusCode, and with no connectivity manager the dispatcher skips
     * its network check. Hostname starts empty and the prefix as a single slash until the setters
     * run.
     */
    public WSRequest(IWSRequestCallback callback, 
    				WSResponseParser responseParser, 
    				HttpClient httpClient, 
    				ConnectivityManager connectivityManager,
    				ExecutorService threadPool) {
    	if (responseParser == null) {
    		throw new IllegalArgumentException("The variable 'responseParser' cannot be null");
    	}
    	if (httpClient == null) {
    		throw new IllegalArgumentException("The variable 'httpClient' cannot be null");
    	}
    	if (threadPool == null) {
    		throw new IllegalArgumentException("The variable 'threadPool' cannot be null");
    	}
    	mCallback = callback;
    	mResponseParser = responseParser;
    	mHttpClient = httpClient;
    	mConnectivityManager = connectivityManager;
    	mThreadPool = threadPool;
    	mServiceHostname = "";
    	mServicePrefix = CHAR_PATH_SEPARATOR;
	}

    public void setIsIdempotent(boolean isIdempotent) {
    	this.mIsIdempotent = isIdempotent;
    }
    
	public void setUseSSL(boolean useSSL) {
    	this.mIsSecure = useSSL;
    }
	
	public void setServiceHostname(String hostname) {
		if (hostname == null) {
			throw new IllegalArgumentException("The variable 'hostname' cannot be null");
		}
		mServiceHostname = hostname;
	}
	
	public void setServicePrefix(String prefix) {
		// Normalizes to exactly one leading and one trailing slash, so "api" gives "/api/" and
		// "/api/" is kept as is. A null or empty prefix gives "/".
		StringBuilder sb = new StringBuilder();
		if (prefix == null || prefix.length() == 0) {
			sb.append(CHAR_PATH_SEPARATOR);
		} else {
			if (!prefix.startsWith(CHAR_PATH_SEPARATOR)) {
				sb.append(CHAR_PATH_SEPARATOR);
			}
			sb.append(prefix);
			if (!prefix.endsWith(CHAR_PATH_SEPARATOR)) {
				sb.append(CHAR_PATH_SEPARATOR);
			}
		}
		mServicePrefix = sb.toString();
	}
	
	public void setService(String service) {
		if (service == null) {
			throw new IllegalArgumentException("The variable 'service' cannot be null");
		}
    	mServiceName = service;
    }

	public void setAction(String action) {
		if (action == null) {
			throw new IllegalArgumentException("The variable 'action' cannot be null");
		}
    	mActionName = action;
    }
    
    /**
     * A null name is ignored and a null value is stored as an empty string; adding the same name
     * again replaces the earlier value.
     */
    public void addParam(String name, String value) {
    	if (name!=null) {
	    	if (mParams == null) {
	    		mParams = new HashMap<String, String>();   		
	    	}
	    	if (value == null) {
	    		value = "";
	    	}
	    	mParams.put(name, value);
    	}
    }
    
    /**
     * Only top-level keys are copied, each through getString. Text that is not a JSON object is
     * ignored as a whole, a key whose value getString rejects is skipped, and existing params with
     * the same key are overwritten. For example {"a":"1","b":"x"} adds a=1 and b=x.
     */
    public void addParamWithJSON(String json) {
    	if (json!=null) {
    		JSONObject jsonObj = null;
    		try {
    			jsonObj = new JSONObject(json);
    		} catch (JSONException e) {
    			return;
    		}
        	Iterator<String> keyIter = jsonObj.keys();
        	if (keyIter != null) {
        		if (mParams == null) {
            		mParams = new HashMap<String, String>();
            	}
    	    	while(keyIter.hasNext()) {
    	    		String key = keyIter.next();
    	    		String value = null;
    	    		try {
    	    			value = jsonObj.getString(key);
    	    		} catch (JSONException e) {
    	    			continue;
    	    		}
    	    		if (value == null) {
    	    			continue;
    	    		}
    	    		mParams.put(key, value);
    	    	}
        	}
    	}
    }

	public void removeParam(String name) {
    	if (name != null && mParams != null) {
    		mParams.remove(name);
    	}
    }

	/**
	 * Same rules as addParam, so each header name is sent once with its last value.
	 */
	public void addHeader(String headerName, String headerValue) {
    	if (headerName!=null) {
	    	if (mHeaders == null) {
	    		mHeaders = new HashMap<String, String>();   		
	    	}
	    	if (headerValue == null) {
	    		headerValue = "";
	    	}
	    	mHeaders.put(headerName, headerValue);
    	}
    }

	public WSResponseParser getResponseParser() {
		return mResponseParser;
	}
    
    //------------------------------------------------------------------------------------------------
    // Request conversion methods
    //------------------------------------------------------------------------------------------------
    public HttpUriRequest toHttpRequest() {
    	// Returns null when getURI cannot build a URI. Headers are added after the method is
    	// chosen, so GET and POST both carry them.
    	HttpUriRequest result = null;
    	
    	if (mResponseParser != null) {
	    	URI requestUri = getURI();
	    
	    	if (requestUri != null) {
				if (mIsIdempotent) {
					result = new HttpGet(requestUri); //el query se agrega en getURI
				} else {
					HttpPost postRequest = new HttpPost(requestUri);
					addParamsToPostRequest(postRequest);
					result = postRequest;
				}
		    	
		    	if (mHeaders != null) {
		        	Iterator<Entry<String, String>> iter = mHeaders.entrySet().iterator();
		        	if (iter!=null) {
			    		while(iter.hasNext()) {
			    			Entry<String, String> param = iter.next();
			    			result.addHeader(param.getKey(), param.getValue());
			    		}
		        	}
		    	}
	    	}
		}
    	
       	return result;
	}
    
    public void setFullUrl(String fullUrl){
        mFullUrl = fullUrl;
    }

	/**
	 * Joins prefix, service and action with one slash: prefix "/api/", service "users" and action
	 * "list" give "/api/users/list".
	 */
	public String getPath() {
        return mServicePrefix + mServiceName + CHAR_PATH_SEPARATOR + mActionName;
	}

	public URI getURI() {
    	URI result = null;
		String path = getPath();
		if (path != null || mFullUrl != null) {
	    	try {
                if(mFullUrl != null) {
                    result = new URI(mFullUrl);
                }else{
                    String scheme = (mIsSecure) ? SECURE_SCHEMA : DEFAULT_SCHEMA;
                    String query = null;
                    if (mIsIdempotent) {
                        query = getQuery();
                    }
                    // The multi-argument URI constructor quotes illegal characters in the path. The
                    // query is already form-encoded by getQuery, so it is appended as it is.
                    result = new URI(scheme, mServiceHostname, path, null, null);
                    if (query != null) {
                        result = new URI(result + "?" + query);
                    }
                }
			} catch (URISyntaxException e) {

			}
		}

       	return result;
	}

	/**
	 * Returns null when there are no params. HashMap iteration order is unspecified, so the order
	 * of pairs in the string may differ between runs.
	 */
	public String getQuery() {
    	String result = null;
		if (mParams != null && mParams.size() > 0) {
	    	StringBuilder sb = new StringBuilder();
	    	Iterator<Entry<String, String>> iter = mParams.entrySet().iterator();
	    	if (iter!=null) {
				while(iter.hasNext()) {
					Entry<String, String> param = iter.next();
					// Names and values are form-encoded (UTF-8), so '&', '=' and '+' in a value
					// reach the server as they are.
					try {
						sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
						sb.append(CHAR_KEY_VALUE_SEPARATOR);
						sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}
					sb.append(CHAR_PARAM_SEPARATOR);
				}
				// Every pair is followed by '&', so the last one is removed: {a:"1"} builds "a=1&"
				// and ends as "a=1".
				sb.deleteCharAt(sb.length() - 1);
				result = sb.toString();
    		}
		}

       	return result;
	}

	/**
	 * Called by toHttpRequest for non-idempotent requests. Each param becomes a UTF-8 text part
	 * and each attachment a file part named by its key. The entity is set even when both maps are
	 * empty, so the POST always carries a multipart body; a null request is ignored.
	 */
	public void addParamsToPostRequest(HttpPost request) {
	    if (request != null) {
	    	MultipartEntity reqEntity = new MultipartEntity();
	    	
	    	if (mParams != null && mParams.size() > 0) {
	        	Iterator<Entry<String, String>> iter = mParams.entrySet().iterator();
	        	if (iter!=null) {
		        	Charset charSet = Charset.forName("utf-8");
		        	
		    		while(iter.hasNext()) {
		    			Entry<String, String> param = iter.next();
		    			try {
							reqEntity.addPart(param.getKey(), new StringBody(param.getValue(), charSet));
						} catch (UnsupportedEncodingException e) {
						}
		    		}
	        	}
	    	}
	    	
	    	if (mAttachments != null && mAttachments.size() > 0) {
	        	Iterator<Entry<String, File>> iter = mAttachments.entrySet().iterator();
	        	if (iter!=null) {
		    		while(iter.hasNext()) {
		    			Entry<String, File> param = iter.next();
				    	reqEntity.addPart(param.getKey(), new FileBody(param.getValue()));
		    		}
	        	}
	    	}
	    	request.setEntity(reqEntity);
	    }
	}
    
    /**
     * The file is added only if it exists at this call; a null path or a missing file is ignored.
     * The part name is the file's own name, so "/a/x.png" and "/b/x.png" share one entry and the
     * later one wins.
     */
    public void addAttachment(String attachmentPath) {
    	if (attachmentPath != null) {
    		File file = new File(attachmentPath);
    		if (file.exists()) {
    			String key = file.getName();
    			if (mAttachments == null) {
    				mAttachments = new HashMap<String, File>();
    			}
    			mAttachments.put(key, file);
    		}
    	}
    }
    
    //------------------------------------------------------------------------------------------------
    // Request dispatching methods
    //------------------------------------------------------------------------------------------------
    public void submit() {
        if (mDispatcher == null) {
        	mDispatcher = new WSRequestDispatcher(mHttpClient, mConnectivityManager, mThreadPool);
        	mDispatcher.execute(this);
        }
    }

    /**
     * Cancelling the dispatcher clears its current request, so a result that arrives later is
     * dropped and no callback fires for this run; clearing mDispatcher lets submit start a new
     * run.
     */
    public void cancel() {
        if (mDispatcher != null) {
        	mDispatcher.cancel();
        	mDispatcher = null;
        }
    }

    //------------------------------------------------------------------------------------------------
    // Request callback methods
    //------------------------------------------------------------------------------------------------
    public void setCallback(IWSRequestCallback callback) {
    	this.mCallback = callback;
    }

    //------------------------------------------------------------------------------------------------
    // Request handling methods
    //------------------------------------------------------------------------------------------------
    public void receivedResponse(int statusCode, Object content) {
    	// Called by the dispatcher through its Handler. Codes 200 to 399 go to receivedResponse,
    	// and everything else, including the dispatcher's own 1000 and 1001 codes, goes to
    	// receivedError. For 3xx codes the dispatcher parses no body, so getResult is null.
    	mStatusCode = statusCode;
    	mResult = content;

    	if (mCallback != null) {
            if (statusCode >= WSRequestDispatcher.HTTP_STATUS_SUCCESSFUL && statusCode < WSRequestDispatcher.HTTP_STATUS_CLIENT_ERROR) {
                mCallback.receivedResponse(this);
            } else {
                mCallback.receivedError(this);
    	    }
    	}
    	
    	// Cleared only after the callback returns, so calling submit from inside the callback has
    	// no effect.
    	mDispatcher = null;
    }
    
    public int getResultStatusCode() {
    	return mStatusCode;
    }
    
    public Object getResult() {
    	return mResult;
    }
    
    /**
     * Both methods run on the thread whose Looper the dispatcher's Handler is bound to, which is
     * the thread that called submit; the request passed in gives the status code and the parsed
     * result.
     */
    public interface IWSRequestCallback {
    	public void receivedResponse(WSRequest request);
    	public void receivedError(WSRequest request);
    }
 }
