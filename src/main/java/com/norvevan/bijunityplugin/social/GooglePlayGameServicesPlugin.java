/*
 * Bridges a Unity game to Google Play Games Services on Android. A single shared instance owns a
 * GoogleApiClient, which setup builds on the UI thread, and asynchronous outcomes go back as named
 * messages to the Unity game object given to setup. Sign-in runs through connect, and the
 * ConnectState it records decides what onConnected and notifyConnectionFailed report. Connection
 * failures are resolved through a sign-in activity whose result returns via onActivityResult, as
 * does the achievements screen, where result code 10001 triggers an internal sign-out and a
 * bounded reconnect that reopens the screen. Until setup's UI-thread task finishes, most public
 * calls return false or an empty string or do nothing, and authenticate instead reports a delayed
 * failure.
 */
package com.norvevan.bijunityplugin.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvevan.bijunityplugin.PluginDefaults;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Implements the plugin contract and both client listener interfaces itself, so the same object is
 * handed to the Builder in setup and re-registered in connect.
 */
public class GooglePlayGameServicesPlugin implements SocialPlugin, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

  /**
   * Set once by getInstance and then returned on every later call whatever Activity is passed, so
   * the first Activity is the one used for UI work, activity launches and token requests.
   */
  private static GooglePlayGameServicesPlugin mInstance = null;
  private static final String LOG_TAG = "GooglePlayGameServicesPlugin";

  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult; another
   * request in the host Activity that used the same value would be routed here.
   */
  static final int REQUEST_SIGN_IN = 630;
  static final int REQUEST_ACHIEVEMENTS = 631;
  
  /**
   * Payloads for _PluginCB_onAchievemtnsSucceeded: the true form is sent only when the
   * achievements screen returned code 10001 after being open more than two seconds, following an
   * internal sign-out; every other success sends the false form.
   */
  private static final String JSON_LOGOUT_FALSE = "{\"logout\":false}";
  private static final String JSON_LOGOUT_TRUE = "{\"logout\":true}";
  
  /**
   * Scope passed to getAccessToken by both reset methods, where it becomes "oauth2:" followed by
   * this value.
   */
  static final String GAMES_SCOPE_URI = "https://www.googleapis.com/auth/games";
  static final String GAMES_API_URI = "https://www.googleapis.com/games/v1management";
  /**
   * The system property "bijunity.gamesApiUri", when set, names another management server in
   * place of GAMES_API_URI.
   */
  static String gamesApiUri() {
	  return System.getProperty("bijunity.gamesApiUri", GAMES_API_URI);
  }

  /**
   * Process-wide flags read by both debugLog overloads; enableVerbose only adds stack traces in
   * the two-argument form. enableLogging changes them for every caller, not just one instance.
   */
  private static boolean enableLog = true;
  private static boolean enableVerbose = true;
  
  /**
   * Synchronized so that two first calls cannot each build an instance; the Activity argument is
   * only used on the first call and merely logged afterwards.
   */
  public static synchronized GooglePlayGameServicesPlugin getInstance(Activity currentActivity) {
	  GooglePlayGameServicesPlugin.debugLog("GPGSPlugin.getInstance currentActivity=" + (currentActivity == null ? "(null)" : currentActivity.toString()));

    if (mInstance == null) {
      mInstance = new GooglePlayGameServicesPlugin(currentActivity);
    }

    return mInstance;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
	  debugLog("onCreate : " + this.isInitialized());
  }

  @Override
  public void onDestroy() {
	  debugLog("onDestroy : " + this.isInitialized());
  }

  /**
   * With auto sign-in on, reconnects quietly each time the Activity starts: NONE makes onConnected
   * and notifyConnectionFailed send no Unity callback. Because connect sets mSignInClicked, a
   * failure here can still open the resolution flow in onConnectionFailed.
   */
  @Override
  public void onStart() {
	  debugLog("onStart : " + this.isInitialized());
	  if (this.isInitialized() && this.mAutoStartSignInflow) {
		  if (this.mGoogleApiClient.isConnected()) {
			  debugLog("onStart : Client was already connected.");
		  } else {
			  this.connect(ConnectState.NONE);
		  }
	  }
  }

  /**
   * Counterpart of onStart: signOut(true) skips the Games sign-out and only disconnects the
   * client, so onStart can later reconnect in the same way.
   */
  @Override
  public void onStop() {
	  debugLog("onStop : " + this.isInitialized());
	  if (this.isInitialized() && this.mAutoStartSignInflow) {
		  if (this.mGoogleApiClient.isConnected()) {
			  signOut(true); // 自動ログインしていた場合は画面を隠した際は内部ログアウトだけ
		  } else {
			  debugLog("onStop : Client already disconnected.");
		  }
	  }
  }

  @Override
  public void onPause() {
	  debugLog("onPause");
  }

  @Override
  public void onResume() {
	  debugLog("onResume");
  }

  @Override
  public void onBackPressed() {
	  debugLog("onBackPressed");
  }

  /**
   * Maps null to the empty string, so isEmpty treats null and "" alike; since isEmpty compares
   * toString results, any object whose toString is empty also counts as empty.
   */
  private static String toSS(Object obj) {
	  return (obj == null ? "" : obj.toString());
  }

  private static boolean isEmpty(Object obj) {
	  return "".equals(GooglePlayGameServicesPlugin.toSS(obj));
  }

  /**
   * Logging must never disturb the caller, so any Throwable raised by Log.i is swallowed.
   */
  private static void debugLog(String message) {
	  if (!GooglePlayGameServicesPlugin.enableLog) return;
	  try {
		  Log.i(LOG_TAG, message);
	  } catch (Throwable exp) {
	  }
  }

  /**
   * With verbose on and a non-null Throwable, the stack trace is printed into a StringWriter with
   * an initial capacity of 1024 characters and appended after a newline, so the whole entry goes
   * out in one Log.i call; failures while closing the writers are ignored.
   */
  private static void debugLog(String message, Throwable exp) {
	  if (!GooglePlayGameServicesPlugin.enableLog) return;
	  try {
		  StringBuffer buf = new StringBuffer();
		  buf.append(message);
		  if (GooglePlayGameServicesPlugin.enableVerbose && exp != null) {
	        PrintWriter pw = null;
	        StringWriter sw = null;
	        try {
	          sw = new StringWriter(1024);
	          pw = new PrintWriter(sw);
	          exp.printStackTrace(pw);
	          buf.append("\n");
	          buf.append(sw.toString());
	        } catch (Exception e) {
	        } finally {
	          try {
	            if (pw != null) pw.close();
	          } catch (Exception e) {
	          }
	          try {
	            if (sw != null) sw.close();
	          } catch (Exception e) {
	          }
	        }
	      }
		  Log.i(LOG_TAG, buf.toString());
	  } catch(Throwable t) {
	  }
  }

  public void enableLogging(boolean enable, boolean enableVerbose) {
	  GooglePlayGameServicesPlugin.enableLog = enable;
	  GooglePlayGameServicesPlugin.enableVerbose = enableVerbose;
  }

  /**
   * Private so instances come only from getInstance; the client stays null and isInitialized stays
   * false until setup has run.
   */
  private GooglePlayGameServicesPlugin(Activity activity) {
    this.mActivity = activity;
    this.mGoogleApiClient = null;
    this.mInitialized = false;
  }

  /**
   * Needs both conditions: mInitialized is set only at the end of setup's UI-thread task, after
   * the client is built, so calls made between setup returning and that task running still see
   * false.
   */
  private boolean isInitialized() {
	  return this.mInitialized && (this.mGoogleApiClient != null);
  }

  /**
   * Unity delivers params to the method named by callback on the game object saved by setup; if
   * this runs before setup, mGameObject is still null.
   */
  private void UnityCallback(String callback, String params) {
	  GooglePlayGameServicesPlugin.debugLog("UnityCallback cb[" + callback + "] message[" + params + "]");
	  UnityPlayer.UnitySendMessage(this.mGameObject, callback, params);
  }

  /**
   * Throws once setup has completed. Otherwise it stores the game object and client id at once,
   * but the client is built later on the UI thread, so setup returns before the plugin is usable.
   */
  public void setup(final String gameObject, final String clientId, final boolean autoConnect) {
	  GooglePlayGameServicesPlugin.this.debugLog("setup gameObject[" + gameObject + "] clientid[" + clientId + "]");
	  if (this.isInitialized()) {
		  GooglePlayGameServicesPlugin.this.debugLog("setup already setupped on gameObject[" + gameObject + "] clientid[" + clientId + "]");
		  throw new RuntimeException("GPGSPlugin is already setupped.");
	  }
	  // Assigned before the UI task so that callbacks caused by the automatic connect inside it
	  // already have a target.
	  this.mGameObject = gameObject;

	  // クライアント ID の設定
	  this.setupClientId(clientId);

	  // UI スレッドで初期化
	  GooglePlayGameServicesPlugin.this.mActivity.runOnUiThread(new Runnable() {
		  public void run() {
			  // Google Api Client の準備
			  GooglePlayGameServicesPlugin.this.mGoogleApiClient =
                      new GoogleApiClient.Builder(GooglePlayGameServicesPlugin.this.mActivity)
                              .addConnectionCallbacks(GooglePlayGameServicesPlugin.this)
                              .addOnConnectionFailedListener(GooglePlayGameServicesPlugin.this)
                              .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                              .build();

              // 自動接続の設定
              GooglePlayGameServicesPlugin.this.mAutoConnect = autoConnect;
              // Both flags copy autoConnect. onStart and onStop act only while
              // mAutoStartSignInflow is true; onConnectionFailed clears it after one resolution
              // attempt, and connect restores it from mAutoConnect.
              GooglePlayGameServicesPlugin.this.mAutoStartSignInflow = autoConnect;

			  // 初期処理完了
			  if (GooglePlayGameServicesPlugin.this.mAutoConnect) {
				  // 自動接続設定されている場合は、接続開始
				  GooglePlayGameServicesPlugin.this.connect();
			  }
			  // Set after connect, which does not read it, so isInitialized turns true only once
			  // the client exists.
			  GooglePlayGameServicesPlugin.this.mInitialized = true;
		  }
	  });
  }

  /**
   * A null or empty argument falls back to the manifest meta-data APP_ID with the OAuth client
   * suffix appended, so an APP_ID of "123" gives "123.apps.googleusercontent.com". An absent or
   * empty APP_ID leaves mClientId unchanged, and a missing metaData bundle throws inside the try,
   * which leaves it null.
   */
  private void setupClientId(String clientId) {
	  if (clientId == null || "".equals(clientId)) {
		  try {
			  Activity activity = this.mActivity;
			  PackageManager packageManager = activity.getPackageManager();
			  ApplicationInfo ai = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			  String appId = ai.metaData.getString("com.google.android.gms.games.APP_ID");
			  if (appId != null && !"".equals(appId)) {
				  this.mClientId = appId + ".apps.googleusercontent.com";
			  }
		  } catch (Exception ex) {
			  GooglePlayGameServicesPlugin.this.debugLog("Unknown client id.");
			  this.mClientId = null;
		  }
	  } else {
		  this.mClientId = clientId;
	  }
  }

  /**
   * Used by setup and authenticate, so a successful connection reports
   * _PluginCB_onSignInSucceeded.
   */
  private void connect() {
	  this.connect(ConnectState.SIGN_IN);
  }

  /**
   * Resets the flags so that a failure will start the resolution flow, records what the connection
   * is for, and re-registers this object if an earlier registration is gone. The recorded state is
   * read later by onConnected and notifyConnectionFailed. Requires a built client, because
   * mGoogleApiClient is dereferenced without a null check.
   */
  private void connect(ConnectState connectState) {
	  this.mSignInClicked = true;
	  this.mAutoStartSignInflow = this.mAutoConnect;
	  this.mResolvingConnectionFailure = false;
	  this.mConnectState = connectState;
	  if (!this.mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
		  debugLog("connect : register callbacks.");
		  this.mGoogleApiClient.registerConnectionCallbacks(this);
	  }
	  if (!this.mGoogleApiClient.isConnectionFailedListenerRegistered(this)) {
		  debugLog("connect : register failed listener.");
		  this.mGoogleApiClient.registerConnectionFailedListener(this);
	  }
	  GooglePlayGameServicesPlugin.this.debugLog("connect : "  + connectState);
	  this.mGoogleApiClient.connect();
  }

  /**
   * Chooses the reaction from the state recorded by connect: ACHIEVEMENTS reopens the screen with
   * the retry count raised by one, NONE reports nothing, and SIGN_IN reports success. For example,
   * a reconnect after showAchievements(0) reopens the screen with retry 1.
   */
  @Override
  public void onConnected(Bundle connectionHint) {
	  debugLog("onConnected: " + this.mConnectState);
	  switch(this.mConnectState) {
	  case ACHIEVEMENTS:
		  if (!this.showAchievements(this.mAchievementRetry + 1)) {
			  this.notifyConnectionFailed("Achievements not be reshown.");
		  }
		  break;
	  case NONE:
		  break;
	  default:
		  this.UnityCallback("_PluginCB_onSignInSucceeded", "");
		  break;
	  }
  }

  /**
   * Reconnects at once without touching mConnectState, so the next onConnected reports according
   * to the earlier purpose.
   */
  @Override
  public void onConnectionSuspended(int cause) {
	  if (!this.isInitialized()) {
		  debugLog("onConnectionSuspended not initialized: " + cause);
		  return;			
	  }
	  this.mGoogleApiClient.connect();
  }

  /**
   * The resolving flag is checked first, so a failure while a resolution is already open ends the
   * attempt with a callback instead of starting a second one. Both trigger flags are cleared
   * before resolveConnectionFailure runs, so each connect call allows at most one resolution,
   * whose outcome returns through onActivityResult with REQUEST_SIGN_IN. The text shown for
   * unresolvable errors is looked up from PluginDefaults by key.
   */
  @Override
  public void onConnectionFailed(ConnectionResult result) {
	  if (this.mResolvingConnectionFailure) {
		  // already resolving
		  this.notifyConnectionFailed("Could not resolve connection.");
		  return;
	  }

	  debugLog("onConnectionFailed: isConnecting[" + this.mSignInClicked + "] autoStartSignInflow[" + this.mAutoStartSignInflow + "]");

	  // if the sign-in button was clicked or if auto sign-in is enabled,
	  // launch the sign-in flow
	  if (this.mSignInClicked || this.mAutoStartSignInflow) {
		  this.mAutoStartSignInflow = false;
		  this.mSignInClicked = false;
		  this.mResolvingConnectionFailure = true;

		  // with specifying unknown error message.
		  Activity activity = this.mActivity;
		  String unknownError = PluginDefaults.getString(activity, "gamehelper_unknown_error");
		  // When no resolution could be started, the resolving flag is cleared again, and a
		  // failure callback goes out only if the client is not still connecting.
		  if (!BaseGameUtils.resolveConnectionFailure(activity, this.mGoogleApiClient, result, REQUEST_SIGN_IN, unknownError)) {
			  debugLog("onConnectionFailed: resolve failed.");
			  this.mResolvingConnectionFailure = false;
			  if (!this.mGoogleApiClient.isConnecting()) {
				  this.notifyConnectionFailed("No resolution.");
			  }
		  }
	  } else {
		  // 接続失敗か初回でバックグランドでの接続エラー
		  debugLog("onConnectionFailed: failed.");
		  this.notifyConnectionFailed("Connection failed.");
	  }
  }

  /**
   * Chooses the failure callback for the current purpose, and with NONE the background reconnects
   * from onStart fail silently. The callback names must match the Unity-side method names exactly.
   */
  private void notifyConnectionFailed(String message) {
	  switch(this.mConnectState) {
	  case ACHIEVEMENTS:
		  UnityCallback("_PluginCB_onAchievemtnsFailed", message);
		  break;
	  case NONE:
		  break;
	  default:
		  UnityCallback("_PluginCB_onSignInFailed", message);
		  break;
	  }
  }

  /**
   * Ignored before setup completes. For sign-in, RESULT_OK reconnects and onConnected then reports
   * according to the recorded state, while any other result sends _PluginCB_onSignInFailed
   * whatever the state; request codes other than the two constants are ignored.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	  debugLog("onActivityResult requestCode[" + requestCode + "] resultCode[" + resultCode + "]");

	  if (!this.isInitialized()) {
		  debugLog("onActivityResult not initialized.");
		  return;
	  }

	  if (requestCode == REQUEST_SIGN_IN) {
		  debugLog("onActivityResult(REQUEST_SIGN_IN): " + resultCode);
		  this.mSignInClicked = false;
		  this.mResolvingConnectionFailure = false;
		  if (resultCode == Activity.RESULT_OK) {
			  this.mGoogleApiClient.connect();
		  } else {
			  this.UnityCallback("_PluginCB_onSignInFailed", "Sign in failed.");
		  }
	  } else if (requestCode == REQUEST_ACHIEVEMENTS) {
		  this.onAchievements(resultCode, intent);
	  }
  }

  private GoogleApiClient getApiClient() {
	  return this.mGoogleApiClient;
  }

  /**
   * Timeout applied to the pending results in signOut and loadPlayer; together with
   * getGoogleApiTimeoutUnit it gives 3 seconds, and a subclass can override both.
   */
  protected long getGoogleApiTimeout() {
      return 3;
  }

  protected TimeUnit getGoogleApiTimeoutUnit() {
      return TimeUnit.SECONDS;
  }

  /**
   * Before setup finishes, failure still arrives as a callback, 500 ms later on the UI thread.
   */
  public void authenticate() {
	  if (!this.isInitialized()) {
		  GooglePlayGameServicesPlugin.this.debugLog("authenticate not initialized.");
		  new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			  public void run() {
				  GooglePlayGameServicesPlugin.this.UnityCallback("_PluginCB_onSignInFailed", "Must be initialized at first.");
			  }
		  }, 500);
		  return;
	  }
	  GooglePlayGameServicesPlugin.this.debugLog("authenticate");
	  // Once initialized, the outcome arrives later through onConnected or onConnectionFailed
	  // rather than from this call.
	  this.connect();
  }

  public void signOut() {
	  signOut(false);
  }

  /**
   * With true, only the client is disconnected; onStop and the achievements retry use this. With
   * false, Games.signOut runs first and its callback disconnects the client only on a successful
   * status. If Games.signOut throws, it falls back to a plain disconnect. Does nothing when not
   * initialized or not connected.
   */
  public void signOut(boolean ignoreGamesSignOut) {
	  if (!this.isInitialized()) {
		  GooglePlayGameServicesPlugin.this.debugLog("signOut not initialized.");
		  return; // ignoring.
	  }
	  GooglePlayGameServicesPlugin.this.debugLog("signOut");

	  final GoogleApiClient apiClient = this.getApiClient();
      final long timeout = this.getGoogleApiTimeout();
      final TimeUnit timeUnit = this.getGoogleApiTimeoutUnit();		
	
	  if (!apiClient.isConnected()) {
	      GooglePlayGameServicesPlugin.this.debugLog("signOut not connected yet.");
	      return;
	  }

	  // Tracks whether the immediate disconnect below must run; it stays false when the
	  // asynchronous Games sign-out is responsible for disconnecting.
	  boolean disconnect = true;
	  if (!ignoreGamesSignOut) {
		  disconnect = false;
          try {
              Games.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                  public void onResult(Status result) {
                      GooglePlayGameServicesPlugin.this.debugLog("signOut: " + result);
                      GooglePlayGameServicesPlugin.this.mSignInClicked = false;
                      if (result.isSuccess()) {
                          GooglePlayGameServicesPlugin.this.debugLog("signOut disconnect.");
                          apiClient.disconnect();
                      }
                  }
              }, timeout, timeUnit);
          } catch (Exception ex) {
              disconnect = true;
              debugLog("signOut failed.", ex);
          }
      }

	  try {
          // Checks isConnected again so that an already disconnected client is not disconnected
          // twice; any error here is swallowed.
          if (disconnect && apiClient.isConnected()) {
              GooglePlayGameServicesPlugin.this.debugLog("signOut abort.");
			  apiClient.disconnect();
		  }
      } catch (Throwable exp) {
      }
      // Cleared on every connected path, so a later connection failure starts a resolution only if
      // connect runs again or mAutoStartSignInflow is still set.
      this.mSignInClicked = false;
  }

  /**
   * Reflects the client's connection only, so the internal sign-out from onStop also makes this
   * false.
   */
  public boolean isSignedIn() {
	  if (!this.isInitialized()) {
		  GooglePlayGameServicesPlugin.this.debugLog("isSignedIn not initialized.");
		  return false;
	  }
	  boolean ret = this.mGoogleApiClient.isConnected();
	  GooglePlayGameServicesPlugin.this.debugLog("isSignedIn: ret[" + ret + "]");
	  return ret;
  }

  /**
   * Builds the payload for _PluginCB_onLoadPlayerSucceeded, with gender always set to the fixed
   * string "unknown". Returns null for a null player or a JSON error, which succeedLoadPlayer
   * turns into a failure callback.
   */
  private JSONObject toJSON(Player player) {
	  try {
		  if (player == null) {
			  GooglePlayGameServicesPlugin.this.debugLog("toJSON : player is null.");
			  return null;
		  }
		  String playerid = player.getPlayerId();
		  String displayName = player.getDisplayName();

		  JSONObject ret = new JSONObject();
		  ret.put("id", playerid);
		  ret.put("name", displayName);
          ret.put("gender", "unknown");
		
		  return ret;
	  } catch (Exception exp) {
		  debugLog("toJSON: player json error. " + exp.getMessage());
		  return null;
	  }
  }

  /**
   * The one-argument form counts a canceled result as success. Codes 10001 to 10008 count as
   * failures and any other code, RESULT_OK included, as success; onAchievements handles 10001
   * before calling this.
   */
  private boolean isActivityResultSuccess(int resultCode) {
	  return isActivityResultSuccess(resultCode, true);
  }

  private boolean isActivityResultSuccess(int resultCode, boolean defaultSuccess) {
	  switch(resultCode) {
	  case Activity.RESULT_CANCELED:
		  return defaultSuccess;
	  // Games の結果エラーコード
	  case 10001:
	  case 10002:
	  case 10003:
	  case 10004:
	  case 10005:
	  case 10006:
	  case 10007:
	  case 10008:
		  return false;
	  default:
		  return true;
	  }
  }

  public String getAccessToken(String scopes) {
	  return this.getAccessToken(new String[] { scopes });
  }

  /**
   * Joins the scopes with spaces after "oauth2:", so {"a","b"} gives "oauth2:a b", and asks
   * GoogleAuthUtil for a token for the current Games account. Returns "" for bad input, when not
   * initialized or not connected, and after IO or auth errors, which are only logged.
   * GoogleAuthUtil.getToken blocks, so callers must not be on the main thread.
   */
  public String getAccessToken(String[] scopes) {
	  if (scopes == null || scopes.length < 1) {
		  GooglePlayGameServicesPlugin.this.debugLog("getAccessToken invalid arguments: scopes");
		  return "";
	  }
	  if (!this.isInitialized()) {
		  GooglePlayGameServicesPlugin.this.debugLog("getAccessToken not initialized.");
		  return "";
	  }
	  GoogleApiClient apiClient = this.getApiClient();
	  if (!apiClient.isConnected()) {
		  GooglePlayGameServicesPlugin.this.debugLog("getAccessToken not connected.");
		  return "";
	  }
	  String account = Games.getCurrentAccountName(apiClient);
	  GooglePlayGameServicesPlugin.this.debugLog("getAccessToken : account=" + account);
	  StringBuffer scopestr = new StringBuffer();
	  scopestr.append("oauth2:");
	  if (scopes.length > 0) {
		  scopestr.append(scopes[0]);
		  for(int idx=1; idx < scopes.length; idx++) {
			  scopestr.append(' ');
			  scopestr.append(scopes[idx]);
		  }
	  }

	  String token = "";

	  GooglePlayGameServicesPlugin.this.debugLog("getAccessToken : scopes=" + scopestr.toString());
    
	  try {
		  token = GoogleAuthUtil.getToken(this.mActivity, account, scopestr.toString());
	  } catch (IOException exp) {
		  // サーバとの通信に失敗。
		  GooglePlayGameServicesPlugin.this.debugLog("getAccessToken : not connected.", exp);
	  } catch (UserRecoverableAuthException exp) {
		  // google play game service や scopes による問題が生じた場合（再度同じ操作を試せばいけるかも）
		  GooglePlayGameServicesPlugin.this.debugLog("getAccessToken : Google Play Game Services maybe invalid.", exp);
	  } catch (GoogleAuthException exp) {
		  // 認証エラー
		  GooglePlayGameServicesPlugin.this.debugLog("getAccessToken : Google authorization has unknown error.", exp);
	  }

	  return token;
  }

  /**
   * Returns true when a request was started, not when a player was loaded; the outcome arrives as
   * _PluginCB_onLoadPlayerSucceeded or _PluginCB_onLoadPlayerFailed. A null or empty id means the
   * signed-in player, and any other id is looked up with the shared timeout. There is no
   * isInitialized check here: without a client, isConnected throws a NullPointerException, which
   * the outer catch turns into false.
   */
  public boolean loadPlayer(final String id) {
	  GooglePlayGameServicesPlugin.this.debugLog("loadPlayer id[" + id + "]");
	  try {
		  final GoogleApiClient apiClient = this.getApiClient();
          final long timeout = this.getGoogleApiTimeout();
          final TimeUnit timeUnit = this.getGoogleApiTimeoutUnit();
		  if (!apiClient.isConnected()) {
			  debugLog("loadPlayer not connected.");
			  return false;
		  }
		  if (!isEmpty(id)) {
			  // Specific person.
			  Games.Players.loadPlayer(apiClient, id).setResultCallback(
					  new ResultCallback<Players.LoadPlayersResult>() {
						  public void onResult(Players.LoadPlayersResult playersResult) {
							  Status status = playersResult.getStatus();
							  if (status == null || !status.isSuccess()) {
								  failLoadPlayer(playersResult);
								  return;
							  }

							  // Only the first entry of the buffer is used, and the buffer is
							  // closed in finally so that it is released on success, on an empty
							  // result and on error alike.
							  PlayerBuffer players = null;
							  try {
								  players = playersResult.getPlayers();
								  Player p = (players.getCount() > 0 ? players.get(0) : null);
								  debugLog("loadPlayer : " + (p == null ? "(null)" : p.toString()));
								  if (p != null) {
									  succeedLoadPlayer(playersResult, p);
								  } else {
									  debugLog("loadPlayer id[" + id + "]: No player.");
									  failLoadPlayer(playersResult);
								  }
							  } catch (Exception exp) {
								  GooglePlayGameServicesPlugin.this.debugLog("loadPerson failed: Unknown error: " + exp.toString(), exp);
								  failLoadPlayer(playersResult);
							  } finally {
								  try {
									  if (players != null) players.close();
								  } catch (Exception exp2) {
								  }
							  }
						  }
					  }, timeout, timeUnit);
		  } else {
			  // current person.
			  final Player me = Games.Players.getCurrentPlayer(apiClient);
			  if (me == null) {
				  GooglePlayGameServicesPlugin.this.debugLog("current player is null.");
				  return false;				
			  }
			  // The current player is available synchronously, but the success callback is sent
			  // from a UI-thread task after a 500 ms pause, so it always arrives after loadPlayer
			  // has returned true.
			  this.mActivity.runOnUiThread(new Runnable() {
				  public void run() {
					  try {
						  Thread.sleep(500);
						  succeedLoadPlayer(null, me);
					  } catch (Exception exp) {
						  GooglePlayGameServicesPlugin.this.debugLog("Unknown error occured for current player.", exp);
						  failLoadPlayer(null);
					  }
				  }
			  });
		  }
	  } catch (Exception exp) {
		  GooglePlayGameServicesPlugin.this.debugLog("loadPlayer failed: Unknown error: " + exp.getMessage(), exp);
		  return false;
	  }
	  return true;
  }

  /**
   * A null result is passed in when the current player is reported, so failLoadPlayer must accept
   * null.
   */
  private void succeedLoadPlayer(Players.LoadPlayersResult playersResult, Player p) {
	  GooglePlayGameServicesPlugin.this.debugLog("succeedLoadPlayer : " + (p == null ? "(null)" : p.toString()));
	  JSONObject json = this.toJSON(p);
	  if (json == null) {
		  this.failLoadPlayer(playersResult);
		  return;		
	  }
	  UnityCallback("_PluginCB_onLoadPlayerSucceeded", json.toString());
  }

  private void failLoadPlayer(Players.LoadPlayersResult playersResult) {
	  GooglePlayGameServicesPlugin.this.debugLog("failLoadPlayer : " + playersResult);
	  // Sends the result's toString as the failure message, or "" when there is no result, as on
	  // the current-player path.
	  UnityCallback("_PluginCB_onLoadPlayerFailed", playersResult == null ? "" : playersResult.toString());
  }

  /**
   * True means the unlock was submitted, not that it succeeded; no callback reports the outcome.
   */
  public boolean unlockAchievement(String achievementId) {
	  GooglePlayGameServicesPlugin.this.debugLog("unlockAchievement achievementId[" + achievementId + "]");
	  try {
		  if (!this.isInitialized()) {
			  GooglePlayGameServicesPlugin.this.debugLog("unlockAchievement not initialized.");
			  return false;
		  }
		  if (isEmpty(achievementId)) {
			  GooglePlayGameServicesPlugin.this.debugLog("unlockAchievement invalid arguments: achievementId");
			  return false;
		  }
		  GoogleApiClient apiClient = this.getApiClient();
		  if (!apiClient.isConnected()) {
			  GooglePlayGameServicesPlugin.this.debugLog("unlockAchievement not connected.");
			  return false;
		  }
		
		  Games.Achievements.unlock(apiClient, achievementId);
		
		  // id を返す？ それとも完了をカリバック？
		  // 当面は実装しない。
		  return true;
	  } catch(Exception exp) {
		  GooglePlayGameServicesPlugin.this.debugLog("unlockAchievement failed: Unknown error: " + exp.getMessage(), exp);
		  return false;
	  }
  }

  /**
   * Follows the same checks as unlockAchievement; step is passed through unchecked.
   */
  public boolean incrementAchievement(String achievementId, int step) {
	  GooglePlayGameServicesPlugin.this.debugLog("incrementAchievement achievementId[" + achievementId + "]  step[" + step + "]");
	  try {
		  if (!this.isInitialized()) {
			  GooglePlayGameServicesPlugin.this.debugLog("incrementAchievement not initialized.");
			  return false;
		  }
		  if (isEmpty(achievementId)) {
			  GooglePlayGameServicesPlugin.this.debugLog("incrementAchievement invalid arguments: achievementId");
			  return false;
		  }
		  GoogleApiClient apiClient = this.getApiClient();
		  if (!apiClient.isConnected()) {
			  GooglePlayGameServicesPlugin.this.debugLog("incrementAchievement not connected.");
			  return false;
		  }
		
		  Games.Achievements.increment(apiClient, achievementId, step);
		
		  // id を返す？ それとも完了をカリバック？
		  // 当面は実装しない。
		  return true;
	  } catch(Exception exp) {
		  GooglePlayGameServicesPlugin.this.debugLog("incrementAchievement failed: Unknown error: " + exp.getMessage(), exp);
		  return false;
	  }
  }

  public boolean showAchievements() {
	  // Starts each user-requested display with a retry count of zero.
	  return this.showAchievements(0);
  }

  /**
   * Records when the screen opened and its retry count, which onAchievements reads, then launches
   * the achievements screen for REQUEST_ACHIEVEMENTS. When not connected it returns false rather
   * than connecting, and onConnected turns that into a failure callback during a retry.
   */
  private boolean showAchievements(int retry) {
	  GooglePlayGameServicesPlugin.this.debugLog("showAchievements : " + this.isInitialized());
	  if (!this.isInitialized()) {
		  GooglePlayGameServicesPlugin.this.debugLog("showAchievements not initialized.");
		  return false;
	  }
	  GoogleApiClient apiClient = this.getApiClient();
	  GooglePlayGameServicesPlugin.this.debugLog("showAchievements : isConnected[" + apiClient.isConnected() + "] isConnecting[" + apiClient.isConnecting() + "]");
	  if (!apiClient.isConnected()) {
		  GooglePlayGameServicesPlugin.this.debugLog("showAchievements not connected.");
		  return false;
	  }
	  try {
		  this.mAchievementTime = System.currentTimeMillis();
		  this.mAchievementRetry = retry;
		  this.mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), REQUEST_ACHIEVEMENTS);
		  return true;
	  } catch(Exception exp) {
		  GooglePlayGameServicesPlugin.this.debugLog("showAchievements failed: Unknown error: " + exp.getMessage(), exp);
		  return false;
	  }
  }

  /**
   * Code 10001 triggers an internal sign-out. If the screen had been open for more than two
   * seconds, success is reported with the logout flag. Otherwise the screen is reopened after a
   * reconnect, at most twice: an opening with retry 0 leads to a reopen with retry 1, that one to
   * a reopen with retry 2, and a quick 10001 at retry 2 fails because 2 > 1.
   */
  private void onAchievements(int resultCode, Intent data) {
	  GooglePlayGameServicesPlugin.this.debugLog("onAchievemtns : " + resultCode + " intent[" + data + "]");

	  if (resultCode == 10001) {
		  // ログアウトして戻ってきた場合は、しばらく待って再度ログインして Achievemtns の再実行
		  // ただし一定回数で失敗したらキャンセルにする。
		  this.signOut(true);
		  // Elapsed milliseconds since showAchievements set mAchievementTime; 2000 ms is the limit
		  // between reporting a logout and retrying.
		  long achievemtntWaitTime = System.currentTimeMillis() - this.mAchievementTime;
		  GooglePlayGameServicesPlugin.this.debugLog("onAchievemtns: process=" + achievemtntWaitTime + " msec.");
		  if (achievemtntWaitTime > (2 * 1000)) {
			  this.UnityCallback("_PluginCB_onAchievemtnsSucceeded", JSON_LOGOUT_TRUE);
		  } else if (mAchievementRetry > 1) {
			  // 1回目とその次の retry だけ待つ。
			  GooglePlayGameServicesPlugin.this.debugLog("re-show achievemtns retry out: " + mAchievementRetry);
			  this.UnityCallback("_PluginCB_onAchievemtnsFailed", "");
		  } else {
			  GooglePlayGameServicesPlugin.this.debugLog("connect to re-show achievemtns.");
			
			  // The 500 ms wait gives the internal sign-out time to settle before connecting with
			  // ACHIEVEMENTS. onConnected then calls showAchievements with the retry count plus
			  // one, and a failed connection reports _PluginCB_onAchievemtnsFailed through
			  // notifyConnectionFailed.
			  this.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// 内部ログアウトの完了を少し待つ。
						Thread.sleep(500);
					} catch(InterruptedException exp) {
						GooglePlayGameServicesPlugin.this.UnityCallback("_PluginCB_onAchievemtnsFailed", "");
						return;
					}
					connect(ConnectState.ACHIEVEMENTS);
				}
			  });
		  }
		
	  } else if (this.isActivityResultSuccess(resultCode)) {
		  // Reached for RESULT_OK, for a cancel and for any code outside 10001 to 10008.
		  this.UnityCallback("_PluginCB_onAchievemtnsSucceeded", JSON_LOGOUT_FALSE);
	  } else {
		  this.UnityCallback("_PluginCB_onAchievemtnsFailed", "");
	  }
  }

  /**
   * Sends a POST to the per-achievement reset endpoint with a games-scope token in the query
   * string, and returns true once a response is received. BasicResponseHandler throws for status
   * codes of 300 or more, and the catch turns that into false. The connection manager is shut down
   * in finally on both outcomes; the call blocks and needs a thread other than the main thread.
   */
  @SuppressWarnings("deprecation")
  public boolean resetAchievement(String achievementId) {
	  GooglePlayGameServicesPlugin.this.debugLog("resetAchievement achievementId[" + achievementId + "]");
	  try {
		  if (!this.isInitialized()) {
			  GooglePlayGameServicesPlugin.this.debugLog("resetAchievement not initialized.");
			  return false;
		  }
		  if (isEmpty(achievementId)) {
			  GooglePlayGameServicesPlugin.this.debugLog("resetAchievement invalid arguments: achievementId");
			  return false;
		  }
		  String accessToken = this.getAccessToken(GAMES_SCOPE_URI);
		  if (isEmpty(accessToken)) {
			  GooglePlayGameServicesPlugin.this.debugLog("resetAchievement no access token.");
			  return false;
		  }
		  String url = gamesApiUri() + "/achievements/" + achievementId
				  + "/reset?access_token=" + accessToken;
		  HttpClient httpClient = new DefaultHttpClient();
		  HttpPost httpPost = new HttpPost(url);
		  ResponseHandler<String> handler = new BasicResponseHandler();
		  String response;
		  try {
			  response = httpClient.execute(httpPost, handler);
		  } finally {
			  httpClient.getConnectionManager().shutdown();
		  }
		  GooglePlayGameServicesPlugin.this.debugLog("resetAchievement[" + achievementId + "] = " + response);
		  return true;
	  } catch (Exception exp) {
		  GooglePlayGameServicesPlugin.this.debugLog("resetAchievement failed: Unknown error: " + exp.getMessage(), exp);		
		  return false;
	  }
  }

  /**
   * Follows the same token, POST and shutdown steps as resetAchievement, but targets the reset-all
   * endpoint and needs no achievement id.
   */
  @SuppressWarnings("deprecation")
  public boolean resetAchievementAll() {
	  GooglePlayGameServicesPlugin.this.debugLog("resetAchievementAll");
	  try {
		  if (!this.isInitialized()) {
			  GooglePlayGameServicesPlugin.this.debugLog("resetAchievementAll not initialized.");
			  return false;
		  }
		  String accessToken = this.getAccessToken(GAMES_SCOPE_URI);
		  if (isEmpty(accessToken)) {
			  GooglePlayGameServicesPlugin.this.debugLog("resetAchievementAll no access token.");
			  return false;
		  }
		  String url = gamesApiUri() + "/achievements/reset?access_token=" + accessToken;
		  HttpClient httpClient = new DefaultHttpClient();
		  HttpPost httpPost = new HttpPost(url);
		  ResponseHandler<String> handler = new BasicResponseHandler();
		  String response;
		  try {
			  response = httpClient.execute(httpPost, handler);
		  } finally {
			  httpClient.getConnectionManager().shutdown();
		  }
		  GooglePlayGameServicesPlugin.this.debugLog("resetAchievementAll = " + response);
		  return true;
	  } catch (Exception exp) {
		  GooglePlayGameServicesPlugin.this.debugLog("resetAchievement failed: Unknown error: " + exp.getMessage(), exp);		
		  return false;
	  }	
  }

  /**
   * Purpose of the current connection, set by connect and read by onConnected and
   * notifyConnectionFailed to choose which Unity callback, if any, to send.
   */
  enum ConnectState {
	  NONE, SIGN_IN, ACHIEVEMENTS
  }

  /**
   * Volatile because it is written inside setup's UI-thread task and read by methods that may run
   * on other threads.
   */
  private volatile GoogleApiClient mGoogleApiClient;

  private boolean mInitialized;

  private String mGameObject;

  private String mClientId;

  private boolean mAutoConnect;
  
  /**
   * mSignInClicked and mAutoStartSignInflow each let onConnectionFailed start a resolution, and
   * mResolvingConnectionFailure marks one in progress until onActivityResult or a resolve that
   * could not start clears it.
   */
  private boolean mSignInClicked;
  
  private boolean mResolvingConnectionFailure;

  private boolean mAutoStartSignInflow;

  private ConnectState mConnectState;
  
  private Activity mActivity;
  
  /**
   * Time the achievements screen was last opened and the number of reopen attempts before it;
   * showAchievements writes both, and onAchievements and onConnected read them.
   */
  public long mAchievementTime;
  public int mAchievementRetry;

  {
	  // Runs before the constructor body; mAutoStartSignInflow starts true and mConnectState
	  // starts as SIGN_IN until setup and connect assign them.
	  mGameObject = null;
	  mClientId = null;
	  mActivity = null;
	  mGoogleApiClient = null;
	  mInitialized = false;
	  mAutoConnect = false;
	  mSignInClicked = false;
	  mResolvingConnectionFailure = false;
	  mAutoStartSignInflow = true;
	  mConnectState = ConnectState.SIGN_IN;
	
	  mAchievementTime = 0;
	  mAchievementRetry = 0;
  }
}
