/*
 * Bridges a Unity game to Google Plus on Android. A single instance wraps a GameHelper for sign-in
 * and uses the Plus People and share APIs, and it reports results to a Unity GameObject through
 * UnitySendMessage using named callback methods. setup must run first: it stores the GameObject
 * name, resolves a client id and builds the helper on the UI thread, after which the lifecycle
 * forwards and API methods become active. The load methods return whether a request was enqueued
 * and deliver data later as JSON strings from result callbacks. The share dialog's result returns
 * through onActivityResult, which keeps request code 511 for the plugin and passes other codes to
 * the helper.
 */
package com.norvevan.bijunityplugin.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.google.example.games.basegameutils.GameHelper;
import com.unity3d.player.UnityPlayer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlusPlugin implements SocialPlugin, GameHelper.GameHelperListener {

    // Constants for logging.
    private static final String LOG_TAG = "GooglePlusPlugin";
    /**
     * Both flags are static, so they govern all logging in the class. Logging is off until
     * enableLogging turns it on, while verbose defaults to true, so stack traces appear as soon as
     * logging is enabled.
     */
    private static boolean enableLog = false;
    private static boolean enableVerbose = true;

	/**
	 * @param s
	 *            serializable object.
	 * @return string object.
	 */
	private static String toSS(Object s) {
		// Turns null into "" so callers can build and compare strings without null checks; any
		// other object goes through its own toString.
		return (s == null ? "" : s.toString());
	}

	/**
	 * @param s
	 *            serializable object.
	 * @return is null or "".
	 */
	private static boolean isEmpty(Object s) {
		// True only for null or an object whose string form is exactly ""; a string of spaces
		// counts as non-empty.
		return "".equals(toSS(s));
	}

    /**
     * Print debug log.
     * @param s log message.
     */
    private static void debugLog(String s) {
    	if (!enableLog){
    		return;
    	}
    	// Failures from Android logging are swallowed so a debug message can never break the
    	// caller's flow.
    	try {
			Log.i(LOG_TAG, s);
    	} catch (Throwable e) {
    	}
    }

    /**
     * Print debug log.
     * @param s log message.
     * @param ex exception whose stack trace is appended in verbose mode.
     */
    private static void debugLog(String s, Throwable ex) {
    	if (!enableLog){
    		return;
    	}
    	try {
	        StringBuffer sb = new StringBuffer();
	        sb.append(s);
	        
			PrintWriter pw = null;
			StringWriter writer = null;
			// With verbose on and an exception given, the full stack trace follows the message on
			// a new line, e.g. "loadPerson failed: ..." then the trace lines; otherwise only the
			// message is logged.
			if (enableVerbose && ex != null) {
				try {
					writer = new StringWriter(1024);
					pw = new PrintWriter(writer);
					ex.printStackTrace(pw);
					sb.append("\n").append(writer.toString());
				} catch (Exception wex) {
				} finally {
					// Each writer is closed in finally with its own catch, so a failure closing
					// one neither skips the other nor escapes the logger.
					if (pw != null) {
						try {
							pw.close();
						} catch (Exception wex) {
						}
					}
					if (writer != null) {
						try {
							writer.close();
						} catch (Exception wex) {
						}
					}
				}
			}
    		
			Log.i(LOG_TAG, sb.toString());
    	} catch (Throwable e) {
    	}
    }
	
	/**
	 * Enables debug logging.
	 * @param enableLog enable debug logging. 
	 * @param enableVerbose enable verbose debug logging. 
	 */
	public void enableLogging(boolean enableLog, boolean enableVerbose){
		// These write the static flags. The GameHelper reads enableLog only when setup creates it,
		// so a later change here does not alter the helper's own debug logging.
		GooglePlusPlugin.enableLog = enableLog;
		GooglePlusPlugin.enableVerbose = enableVerbose;
	}

    
    //
    // Activity

    private Activity mActivity = null;

    //
    // Constructor and singleton

    public static synchronized GooglePlusPlugin getInstance(Activity currentActivity){
    	debugLog("GooglePlusPlugin.getInstance currentActivity="+(currentActivity == null? "(null)": currentActivity.toString()));
        // Only the first call's activity is kept; later calls return the existing instance and
        // ignore their argument.
        if(mInstance == null){
            mInstance = new GooglePlusPlugin(currentActivity);
        }
        return mInstance;
    }
    private static GooglePlusPlugin mInstance;

    /**
     * The helper is created later by setup, so a freshly built instance reports not initialized.
     */
    private GooglePlusPlugin(Activity currentActivity){
        mActivity = currentActivity;
        mHelper = null;
        mInitialized = false;
    }

    //
    // Lifecycle.
    
    public void onCreate(Bundle savedInstanceState) {
    	debugLog("onCreate : "+ isInitialized());
    }
    public void onDestroy() {
    	debugLog("onDestroy : "+ isInitialized());
    }
    public void onStart() {
    	debugLog("onStart : "+ isInitialized());
        // The helper exists only after setup's UI-thread task has run; before that, start and stop
        // events are dropped.
        if (isInitialized()) {
            mHelper.onStart(mActivity);
        }
    }
    public void onStop() {
        debugLog("onStop : "+ isInitialized());
        if (isInitialized()) {
            mHelper.onStop();
        }
    }
    public void onPause() {
    	debugLog("onPause");
    }
    public void onResume() {
    	debugLog("onResume");
    }
    public void onBackPressed() {
    	debugLog("onBackPressed");
    }
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    	debugLog("onActivityResult requestCode["+requestCode+"] responseCode["+responseCode+"]");
        // Before setup completes, every result is ignored, including a share result, so Unity then
        // gets no share callback.
        if (!isInitialized()) {
        	debugLog("onActivityResult not initialized.");
            return;
        }
        // Share results are consumed here; any other request code is passed on to the GameHelper.
        boolean handled = true;
        switch (requestCode) {
        	case REQUEST_SHARE:
        		onInteractivePost(responseCode, intent);
        		handled = true;
        		break;
        	default:
        		handled = false;
        		break;
        }
        if (handled) {
            // handled by the plugin already
            return;
        }
        mHelper.onActivityResult(requestCode, responseCode, intent);
    }

    //
    // Initialization

    private GameHelper mHelper = null;
    private boolean mInitialized = false;

    /**
     * @return is api module already loaded or not.
     */
    private boolean isInitialized(){
        // Both checks matter: mInitialized is set true on the UI thread only after the helper has
        // been created and configured.
        return mInitialized && mHelper != null;
    }
    
    
    // Object name of unity side.

    private String mGameObject = null;

    /**
     * Client id resolved by setupClientId; null when neither the argument nor the manifest
     * supplies one.
     */
    private String mClientId = null;
    
    /**
     * Setup api.
     * @param gameObject name of the GameObject that receives the plugin callbacks.
     * @param clientId client id.
     * @param autoConnect auto connect.
     */
    public void setup(final String gameObject, final String clientId, final boolean autoConnect) {
		debugLog("setup gameObject[" + gameObject + "] clientid["+clientId+"]");
		
        // A second setup after the helper is ready throws a RuntimeException rather than replacing
        // the helper.
        if (isInitialized()) {
			debugLog("setup already setupped on gameObject[" + gameObject + "] clientid["+clientId+"]");
            // throw exception.
            throw new RuntimeException("GooglePlusPlugin is already setupped.");
        }

        // Keep gameObject.
        mGameObject = gameObject;
        
        // Set up client id.
        setupClientId(clientId); 

        // Create Game Helper.
        mActivity.runOnUiThread(new Runnable() {
            // When setup is called off the UI thread, it returns before this runs, so API calls
            // made right after setup may still see isInitialized() false and take their
            // not-initialized paths.
            public void run() {
            	Activity a = mActivity; 
                mHelper = new GameHelper(a, GameHelper.CLIENT_PLUS );
                mHelper.setup(GooglePlusPlugin.this);
                mHelper.enableDebugLog(enableLog);
                // With autoConnect, the helper connects here at once as well as on later activity
                // starts; without it, connection waits for authenticate.
                mHelper.setConnectOnStart(autoConnect);

                // Start auto connection if set true.
                if (autoConnect) {
                	mHelper.onStart(a);
                }
                // Set last so isInitialized() turns true only once the helper is fully configured.
                mInitialized = true;
            }
        });
    }
    
    private void setupClientId(String clientId) {
    	// An explicit non-empty id wins; otherwise the id is derived from the games APP_ID
    	// metadata entry in the manifest.
    	if (clientId == null || "".equals(clientId)) {
	        // try to determine client id
	        try {
	            Activity a = mActivity;
	            PackageManager pm = a.getPackageManager();
	            ApplicationInfo ai = pm.getApplicationInfo(
	                    a.getPackageName(), PackageManager.GET_META_DATA);
	            String appid = ai.metaData
	                    .getString("com.google.android.gms.games.APP_ID");
	            if (appid != null && !"".equals(appid)) {
	                // E.g. an APP_ID of "12345" yields "12345.apps.googleusercontent.com"; an
	                // empty or absent value leaves mClientId unchanged.
	                mClientId = appid + ".apps.googleusercontent.com";
	            }
	        } catch (Exception e) {
				// Missing metadata ends here, e.g. a null metaData bundle makes getString throw,
				// and the id is cleared.
				debugLog("Unknown client id.");
	            mClientId = null;
	        }
    	} else {
    		mClientId = clientId;
    	}
    }

    // Message sender.

    /**
     *  Sends message to Unity.
     * @param cb callback name.
     * @param param callback parameter.
     */
    private void UnityCallback(String cb, final String param) {
        debugLog("UnityCallback cb["+cb+"] message["+param+"]"); 
        // Delivery is by name: cb is the method invoked on the GameObject named in setup, and
        // param is its single string argument.
        UnityPlayer.UnitySendMessage(mGameObject, cb, param);
    }

    
	// ///////////////////////////////////////////////////////////////////////
	// SocialPlugin.

    //
    // Authentication
    
    /**
     * Process user log-in. If not authenticated, launch the login pop-up.
     * Check if is authenticated via isSignedIn().
     */
    public void authenticate() {
    	debugLog("authenticate");
    	if (!isInitialized()) {
    		debugLog("authenticate not initialized." );
			// Send back a failure callback after a short delay, without holding up the UI thread.
    		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
    			public void run() {
    				// This failure carries a text reason, whereas helper-driven sign-in failures
    				// send an empty string.
    				UnityCallback(_PluginCB_onSignInFailed, "Must be initialized at first.");
    			}
    		}, 500L);
    		return;
    	}
    	
    	debugLog("authenticate");
        // Starts the helper's interactive sign-in; the outcome arrives later through
        // onSignInSucceeded or onSignInFailed.
        mHelper.beginUserInitiatedSignIn();
        
    }
    
    /**
     * Signs out. 
     */
    public void signOut() {
    	if (!isInitialized()) {
    		debugLog("signOut not initialized." );
    		return;
    	}
    	
    	debugLog("signOut" );
    	mHelper.signOut();
    }

    
    /**
     * Check if the API is authenticated. 
     * @return if the API is authenticated or not.
     */
    public boolean isSignedIn() {
    	if (!isInitialized()) {
    		debugLog("isSignedIn not initialized.");
    		return false;
    	}
    	boolean ret = mHelper.isSignedIn();
    	debugLog("isSignedIn: ret["+ret+"]"); 
    	return ret;
    }

    /**
     * GameHelperListener.onSignInSucceeded impl
     */
    @Override
    public void onSignInSucceeded() {
    	debugLog("onSignInSucceeded");
        // Invoked by the GameHelper as its listener; both sign-in callbacks report to Unity with
        // an empty parameter.
        UnityCallback(_PluginCB_onSignInSucceeded, "");
    }
    
    /**
     * GameHelperListener.onSignInFailed impl
     */
    @Override
    public void onSignInFailed() {
    	debugLog("onSignInFailed");
        UnityCallback(_PluginCB_onSignInFailed, "");
    }
    
    /**
     * Gets Google API client timeout.
     * (Default : 3)
     * @return timeout
     */
    protected long getGoogleApiTimeout() {
    	// Used as the wait bound for all three People API result callbacks below; subclasses can
    	// override these two methods, and the defaults 3 and SECONDS give a three-second limit.
    	return 3;
    }
    
    /**
     * Gets Google API client timeout unit.
     * (Default : TimeUnit.SECONDS)
     * @return timeout unit.
     */
    protected TimeUnit getGoogleApiTimeoutUnit() {
    	return TimeUnit.SECONDS;
    }

	/**
	 * Request code given to startActivityForResult for the share dialog and matched in
	 * onActivityResult to route its result to onInteractivePost.
	 */
	static final int	REQUEST_SHARE	                          = 511;
	/**
	 * Each string is the method name passed to UnitySendMessage for one outcome.
	 */
	static final String	_PluginCB_onSignInSucceeded	              = "_PluginCB_onSignInSucceeded";
	static final String	_PluginCB_onSignInFailed	              = "_PluginCB_onSignInFailed";
	static final String	_PluginCB_onLoadPersonSucceeded	          = "_PluginCB_onLoadPersonSucceeded";
	static final String	_PluginCB_onLoadPersonFailed	          = "_PluginCB_onLoadPersonFailed";
	static final String	_PluginCB_onLoadVisiblePeopleSucceeded	  = "_PluginCB_onLoadVisiblePeopleSucceeded";
	static final String	_PluginCB_onLoadVisiblePeopleFailed	      = "_PluginCB_onLoadVisiblePeopleFailed";
	static final String	_PluginCB_onGetUserImageURL	      = "_PluginCB_onGetUserImageURL";
	static final String	_PluginCB_onInteractivePostSucceeded	      = "_PluginCB_onInteractivePostSucceeded";
	static final String	_PluginCB_onInteractivePostFailed	      = "_PluginCB_onInteractivePostFailed";
	
	// Common string.
	private static final String JSONFMT_USER_IMAGE_URL_NULL = "{\"id\":\"%s\",\"url\":\"\",\"error\":\"\"}";

    /**
     * Convert Person to be JSON object.
     * @param person
     * @return json object or null if error.
     */
    private JSONObject toJSON(Person person) {
        try{
        	// A null person yields null, so callers treat it the same as a conversion failure.
        	if(person == null){
				debugLog("toJSON : person is null." );
				return null;
        	}
        	// Obtain a person id, display name and gender.
        	String id = "";
        	String name = "";
        	String gender = "";
        	// Each field defaults to "" when the person lacks it, so the JSON always has all three
        	// keys, e.g. {"id":"123","name":"Ann","gender":"female"}; a person with only a name
        	// object uses that object's toString.
        	if(person.hasId()){
        		id = person.getId();
        	}
        	if(person.hasDisplayName()){
        		name = person.getDisplayName();
        	} else if(person.hasName()){
        		name = person.getName().toString();
        	}
        	if(person.hasGender()){
        		// Any gender value other than male or female becomes "unknown"; with no gender at
        		// all the field stays "".
        		switch (person.getGender()) {
                case Person.Gender.MALE:
                    gender = "male";
                    break;
                case Person.Gender.FEMALE:
                    gender = "female";
                    break;
                default:
                    gender = "unknown";
                    break;
                }
        	}
			JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("name", name);
            json.put("gender", gender);
            return json;
        } catch(Exception ex){
            debugLog("toJSON: person json error. "+ex.getMessage());
        }
        return null;
    }
    


    /**
     * Check if activity result is success or fail.
     * @param resultCode result code.
     * @param defaultSuccess value returned when the activity was cancelled.
     * @return true if success.
     */
    private boolean isActivityResultSuccess(int resultCode, boolean defaultSuccess){
        // A cancelled activity returns the caller's chosen default, so each caller decides whether
        // a cancel counts as success.
        if(resultCode == Activity.RESULT_CANCELED){
        	return defaultSuccess;
        }
        // Result codes 10001 through 10005 mean failure; every other code, RESULT_OK included,
        // counts as success.
        switch (resultCode) {
        // Games activity error result codes.
        case 10001:
        case 10002:
        case 10003:
        case 10004:
        case 10005:
        	return false;
        default:
        	return true;
        }
    }
    
    //
    // LoadPerson
    
	/**
	 * Load Person.
	 * @param userid if null or empty, load person of me.
	 * @return true if event is enqueued.
	 */
	@SuppressWarnings("unchecked")
	public boolean loadPerson(final String userid){
       	debugLog("loadPerson userid["+userid+"]"); 
		boolean ret = false;
        if (!isInitialized()) {
            debugLog("loadPerson not initialized.");
            return ret;
        }
        GoogleApiClient apiCli = mHelper.getApiClient();
		long timeout = getGoogleApiTimeout();
		TimeUnit timeoutUnit = getGoogleApiTimeoutUnit();
		// A null or empty userid becomes "me", the People API's id for the signed-in user.
		final String uid = (isEmpty(userid) ? "me" : userid);
    	if (isEmpty(uid)) {
    		return ret;
    	}

		// Set before the request is made, so true means the request was enqueued; a throw below
		// resets it to false and no callback follows.
		ret = true;
    	try{
	        PendingResult<People.LoadPeopleResult> pr = Plus.PeopleApi.load(apiCli, new String[]{uid});
	    	// The callback gets a result within the configured timeout, and a timeout arrives as a
	    	// non-success status; a non-success status sends Unity the failure callback with the
	    	// result's toString.
	    	pr.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
	    		@Override
	    		public void onResult(People.LoadPeopleResult lpr) {
	            	Status status = lpr.getStatus();
	            	if (status != null && status.isSuccess()) {
	            		Person p = null;
	                	PersonBuffer buf = null;
	                    try {
	                    	buf = lpr.getPersonBuffer();
	                    	// Only the first person in the buffer is used; an empty buffer is
	                    	// reported as a failure.
	                    	p = (buf.getCount() > 0 ? buf.get(0) : null);
	        	            debugLog("loadPerson : "+(p == null ? "(null)" : p.toString()));
	                    	if (p != null) {
	                    		// The person is converted to JSON here, before the finally closes
	                    		// the buffer that backs its data.
	                    		succeedLoadPerson(lpr, p);
	                    	} else {
	    	                    debugLog("loadPerson userid["+userid+"]: No person.");
	    	                    failLoadPerson(lpr);
	                    	}
	                    } catch(Exception ex){
	    	                debugLog("loadPerson failed: Unknown error: "+ex.toString(), ex);
	                		failLoadPerson(lpr);
	                    } finally {
	                    	// The buffer is closed whether the load succeeded, was empty or threw,
	                    	// and close errors are ignored.
	                    	if (buf != null) {
	                    		try { buf.close(); } catch (Exception ex) {
	                    		}
	                    	}
	                    }
	            	} else {
	            		failLoadPerson(lpr);
	            	}
	    		}	
	    	}, timeout, timeoutUnit);
    	} catch (Exception ex){
    		debugLog("loadPerson failed: Could not load person. "+uid); 
            ret = false;
    	}
    	return ret;
	}

	/**
	 * Sends toJSON's output on success; a failed conversion falls back to the failure callback
	 * with the raw result.
	 */
	private void succeedLoadPerson(People.LoadPeopleResult lpr, Person person){
		debugLog("succeedLoadPeople : "+(person == null ? "(null)" : person.toString()));
		JSONObject json = toJSON(person);
		if(json == null){
			failLoadPerson(lpr);
		} else {
			UnityCallback(_PluginCB_onLoadPersonSucceeded, json.toString());
		}
	}
    
	private void failLoadPerson(People.LoadPeopleResult lpr){
		debugLog("failLoadPerson : "+lpr);
		// The failure parameter is the result object's toString, or "" when no result is given.
		UnityCallback(_PluginCB_onLoadPersonFailed, lpr != null ? lpr.toString() : "");
	}

	//
	// LoadVisiblePeople.
    
	/**
	 * Load people visible to the current person.
	 * @param userid must be empty or the id of the current person.
	 * @return true if event is enqueued.
	 */
	@SuppressWarnings("unchecked")
	public boolean loadVisiblePeople(final String userid){
		debugLog("loadVisiblePeople userid["+userid+"]"); 
		boolean ret = false;
        if (!isInitialized()) {
            debugLog("loadVisiblePeople not initialized.");
            return ret;
        }
        GoogleApiClient apiCli = mHelper.getApiClient();
		long timeout = getGoogleApiTimeout();
		TimeUnit timeoutUnit = getGoogleApiTimeoutUnit();

		// Gets the signed-in user synchronously from the client; without an id, nothing is
		// requested and false is returned with no callback.
		Person cur = Plus.PeopleApi.getCurrentPerson(apiCli);
        if (cur == null || !cur.hasId()) {
            debugLog("loadVisiblePeople failed: Could not get current person. "+cur);
			return ret;
        }

       	String id = cur.getId();
    	if (isEmpty(id)) {
    		return ret;
    	}
    	// A non-empty userid must equal the current person's id, e.g. "123" passes only when
    	// signed in as "123"; any other id returns false without a request.
    	if (!isEmpty(userid) && userid.compareTo(id) != 0) {
            debugLog("loadVisiblePeople failed: User must be current person. userid["+userid+"]  current["+id+"]");
    		return ret;
    	}
    	
    	try{
	        // Requests visible people sorted alphabetically with a null page token, so only the
	        // first page is fetched; the next-page token is only logged.
	        PendingResult<People.LoadPeopleResult> pr = Plus.PeopleApi.loadVisible(apiCli, People.OrderBy.ALPHABETICAL, null);
	    	pr.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
	    		@Override
	    		public void onResult(People.LoadPeopleResult lpr) {
	            	Status status = lpr.getStatus();
	            	if (status != null && status.isSuccess()) {
	                	PersonBuffer buf = null;
	                    try {
	                    	buf = lpr.getPersonBuffer();
	        	            String nextPageToken = lpr.getNextPageToken();
	        	            debugLog("loadVisiblePeople : "+buf.getCount()+" next["+nextPageToken+"]");
        	                succeedLoadVisiblePeople(lpr, buf);
	                    } catch(Exception ex){
	    	                debugLog("loadVisiblePeople failed: Unknown error: "+ex.toString());
	                		failLoadVisiblePeople(lpr);
	                    } finally {
	                    	if (buf != null) {
	                    		try { buf.close(); } catch (Exception ex) {
	                    		}
	                    	}
	                    }
	            	} else {
	            		failLoadVisiblePeople(lpr);
	            	}
	    		}	
	    	}, timeout, timeoutUnit);
	    	// Unlike loadPerson, true is set only after the callback has been registered.
	    	ret = true;
    	} catch (Exception ex){
    		debugLog("loadVisiblePeople failed: Could not load visible people. "+id); 
    	}
    	return ret;
	}

	private void succeedLoadVisiblePeople(People.LoadPeopleResult lpr, PersonBuffer buffer){
		debugLog("succeedLoadVisiblePeople : "+(buffer == null ? "(null)" : buffer.getCount()));
		
		JSONObject json = new JSONObject();
		try{
			// Persons that toJSON rejects are skipped, so count equals the number of entries in
			// data, e.g. {"count":2,"data":[{...},{...}]} from a buffer of three with one bad
			// entry.
			int count = buffer.getCount();
			JSONArray people = new JSONArray();
			int validCount = 0;
			for (int i = 0; i < count; i++) {
				Person p = buffer.get(i);
				JSONObject personJson = toJSON(p);
				if (personJson != null) {
					people.put(personJson);
					++validCount;
				}
			}
		
			json.put("count", validCount);
			json.put("data", people);
		} catch(Exception ex){
			// An exception while building the JSON sends the failure callback instead of a partial
			// list.
			failLoadVisiblePeople(lpr);
			return;
		}
		UnityCallback(_PluginCB_onLoadVisiblePeopleSucceeded, json.toString());
	}
    
	private void failLoadVisiblePeople(People.LoadPeopleResult lpr){
		debugLog("failLoadVisiblePeople : "+lpr);
		UnityCallback(_PluginCB_onLoadVisiblePeopleFailed, lpr != null ? lpr.toString() : "");
	}

	//
	// GetUserImageURL.
    
	/**
	 * Get users profile image URL. Person's image is looked up.
	 * @param userid if null or empty, load person of me.
	 * @return true if event is enqueued.
	 */
	@SuppressWarnings("unchecked")
	public boolean getUserImageURL(final String userid){
       	debugLog("getUserProfileImageURL userid["+userid+"]"); 
		boolean ret = false;
        if (!isInitialized()) {
            debugLog("getUserProfileImageURL not initialized.");
            return ret;
        }
        GoogleApiClient apiCli = mHelper.getApiClient();
		long timeout = getGoogleApiTimeout();
		TimeUnit timeoutUnit = getGoogleApiTimeoutUnit();
		// Same defaulting as loadPerson: a null or empty userid is requested as "me".
		final String uid = (isEmpty(userid) ? "me" : userid);
		if (isEmpty(uid)) {
			return ret;
		}

		ret = true;
    	try{
	        PendingResult<People.LoadPeopleResult> pr = Plus.PeopleApi.load(apiCli, new String[]{uid});
	    	pr.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
	    		@Override
	    		public void onResult(People.LoadPeopleResult lpr) {
	            	Status status = lpr.getStatus();
	            	// Success and failure both go to the single _PluginCB_onGetUserImageURL
	            	// callback, so Unity tells them apart by the url field.
	            	if (status != null && status.isSuccess()) {
	                	PersonBuffer buf = null;
	                    try {
	                    	buf = lpr.getPersonBuffer();
	                    	Person p = (buf.getCount() > 0 ? buf.get(0) : null);
	                    	if (p != null) {
	        	            	debugLog("getUserImageURL : "+ p.toString()+" userid["+userid+"]");
	                    		// The caller's userid is passed on, not "me", so the JSON id is
	                    		// what the caller gave, or "" for null.
	                    		onGetUserImageURL(p, userid, null);
	                    	} else {
	    	                    debugLog("getUserImageURL userid["+userid+"]: No person.");
	                    		onGetUserImageURL(p, userid, "no person for: "+userid);
	                    	}
	                    } catch(Exception ex){
	    	                debugLog("getUserImageURL failed: Unknown error: "+ex.toString());
	                    	onGetUserImageURL(null, userid, ex.toString());
	                    } finally {
	                    	if (buf != null) {
	                    		try { buf.close(); } catch (Exception ex) {
	                    		}
	                    	}
	                    }
	            	} else {
	            		onGetUserImageURL(null, userid, status.toString());
	            	}
	    		}	
	    	}, timeout, timeoutUnit);
    	} catch (Exception ex){
    		debugLog("getUserImageURL failed: Could not load person. "+uid); 
            ret = false;
    	}
    	return ret;
	}

	private void onGetUserImageURL(Person person, String userId, String errorMessage){
		debugLog("onGetUserImageURL : "+(person == null ? "(null)" : person.toString())+ "   userid["+userId+"] message["+errorMessage+"]");
		String retString = null;
		try{
			String imageURL = "";
			// The do-while(false) acts as a breakable block: any missing piece leaves imageURL as
			// "".
			do {
				if (person == null || !person.hasImage()) {
					break;
				}
				Person.Image img = person.getImage();
				if (img == null || !img.hasUrl()){
					break;
				}
				imageURL = toSS(img.getUrl());
			} while(false);
			
			JSONObject json = new JSONObject();
			// E.g. userId "123" with a picture gives id "123", the picture's address as url, and
			// an empty error; without a picture, url is "".
			json.put("id", toSS(userId));
			json.put("url", imageURL);
			json.put("error", "");
			retString = json.toString();
		} catch(Exception ex){
			debugLog("onGetUserImageURL failed: "+ex.getMessage(), ex);
			// If building the JSON throws, a preformatted string with the same keys and an empty
			// url is sent, e.g. {"id":"","url":"","error":""} for a null userId.
			retString = String.format(JSONFMT_USER_IMAGE_URL_NULL, toSS(userId));
		}
		UnityCallback(_PluginCB_onGetUserImageURL, retString);
	}
	

	//
	// InteractivePost.
    
	/**
	 * Launch GooglePlay post dialog.
	 * @param title Title of item posted
	 * @param message Message
	 * @param link Link URL
	 * @param attachURL attachment link URL.
	 * @param attachMime attachment mime type.
	 * @param actionName Call-to-action text string
 	 * @param actionLink Call-to-action link
 	 * @param deepLinkId deep link ID: for CtA.
	 * @param description description of attached content. ( For CTA )
	 * @param thumbnailURL link for image asset. ( For CTA )
	 * @return true if event is enqueued.
	 */
    public boolean interactivePost(String title, String message, String link,
        String attachURL, String attachMime,
        String actionName, String actionLink,
        String deepLinkId, String description, String thumbnailURL
     )
    {
        debugLog(String.format("interactivePost title[%s] message[%s] link[%s] attachURL[%s] attachMime[%s] call-to-action[%s] call-to-action-URI[%s] deep-link[%s] description[%s] thumbnailUri[%s]",
      		  title, message, link, attachURL, attachMime, actionName, actionLink, deepLinkId, description, thumbnailURL));
        // Unlike the load methods, this does not check isInitialized; the dialog opens through the
        // activity alone, but its result reaches Unity only when onActivityResult finds the plugin
        // initialized.
        boolean ret = false;
        try {
            PlusShare.Builder psb = new PlusShare.Builder(mActivity);
            boolean setAttachment = false;
            if (!isEmpty(attachURL)) {
                try {
                    Uri u = Uri.parse(attachURL);
                    // Without a given MIME type, the content resolver's type for the URI is used;
                    // any exception drops the attachment, and the post falls back to plain text.
                    attachMime = (isEmpty(attachMime)?
                        mActivity.getContentResolver().getType(u) : attachMime);
                    psb.addStream(u);
                    psb.setType(attachMime);
                    setAttachment = true;
                    debugLog("interactivePost: attachment mime["+attachMime+"] uri["+u+"]");
                } catch (Exception ex) {
                    debugLog("interactivePost: unknown attachment.", ex);
                    setAttachment = false;
                }
            }
            // text/plain is set only when no attachment was added.
            if (!setAttachment) {
                psb.setType("text/plain");
            }
            psb.setText(message);
            // A call-to-action needs actionName. actionLink is parsed as given, the same
            // deepLinkId serves both the button and the content deep link, and an empty title,
            // description or thumbnail is passed as null.
            if (!isEmpty(actionName)) {
                psb.addCallToAction(actionName, Uri.parse(actionLink), deepLinkId);
                if (!isEmpty(link)) {
                    psb.setContentUrl(Uri.parse(link));
                }
                psb.setContentDeepLinkId(deepLinkId,
                    (isEmpty(title)? null : title),
                    (isEmpty(description)? null : description),
                    (!isEmpty(thumbnailURL)? Uri.parse(thumbnailURL) : null));
            } else if (!isEmpty(link)) {
                // Without a call-to-action, link becomes the plain content URL.
                psb.setContentUrl(Uri.parse(link));
            }

            Intent intent = psb.getIntent();
           	// The share activity's result comes back through onActivityResult with REQUEST_SHARE.
           	mActivity.startActivityForResult(intent, REQUEST_SHARE);
           	
           	ret = true;
        } catch (Throwable ex) {
            // Throwable is caught so any failure building or launching the intent returns false
            // instead of propagating to the caller.
            debugLog("interactivePost failed: Unknown error: "+ex.getMessage(), ex);
            ret = false;
        }
        return ret;
    }
    
    /**
     * Called in Activity.onActivityResult(). See Activity#onActivityResult().
     * @param responseCode response code.
     * @param intent Intent data or null.
     */
    private void onInteractivePost(int responseCode, Intent intent) {
        // Both callbacks carry an empty parameter; only the response code decides which one Unity
        // receives.
        debugLog("onInteractivePost : "+ responseCode);
    	// A cancelled share dialog is reported to Unity as a failure.
    	if (isActivityResultSuccess(responseCode, false)) {
    		UnityCallback(_PluginCB_onInteractivePostSucceeded, "");
    	} else {
    		UnityCallback(_PluginCB_onInteractivePostFailed, "");
    	}
    }

}
