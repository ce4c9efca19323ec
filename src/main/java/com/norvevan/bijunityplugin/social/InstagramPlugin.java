package com.norvevan.bijunityplugin.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.norvevan.bijunityplugin.BIJUnity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Invoke the Instagram app with a content.
 */
public class InstagramPlugin implements SocialPlugin {
  static final private String LOG_TAG = "InstagramPlugin";
  static final private String PACKAGE_INSTAGRAM = "com.instagram.android";
  /**
   * The output canvas is always 612x612, whatever the source aspect ratio.
   */
  static final private float INSTAGRAM_PHOTO_MAX_W = 612;
  static final private float INSTAGRAM_PHOTO_MAX_H = 612;


  static private boolean enableLog = true;
  static private boolean enableVerbose = true;

  // for singleton pattern
  private static InstagramPlugin mInstance;

  private Activity mActivity = null;
  private boolean mInitialized = false;
  private String mGameObject = null;
  private String mKey = null;
  private String mSecret = null;

  private boolean mAppInvoked = false;

  /**
   * for singleton pattern(private constructer)
   * @param currentActivity  Current Activity.
   */
  private InstagramPlugin(Activity currentActivity) {
    mActivity = currentActivity;
    mInitialized = false;
  }

  /**
   * for singleton pattern, get default instance.
   * @param currentActivity  current Activity, or null.
   */
  public static synchronized InstagramPlugin getInstance(Activity currentActivity) {
    debugLog("InstagramPlugin.getInstance currentActivity="
        + ((currentActivity == null)
            ? "(null)"
            : currentActivity.toString()));

    // Only the first call's Activity is kept; later arguments are logged and ignored.
    if (null == mInstance) {
      mInstance = new InstagramPlugin(currentActivity);
    }
    return mInstance;
  }


  /**
   * Every result is passed on to onPreviewResult().
   * @param requestCode request code
   * @param resultCode result code
   * @param data data
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    debugLog("InstagramPlugin [" + requestCode + "] [" + resultCode + "]");

    // Results are only logged; nothing is sent back to Unity.
    onPreviewResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // nop
  }

  @Override
  public void onStart() {
    // nop
  }

  @Override
  public void onResume() {
    // nop
  }

  @Override
  public void onPause() {
    // nop
  }

  @Override
  public void onStop() {
    // nop
  }

  @Override
  public void onDestroy() {
    // nop
  }

  @Override
  public void onBackPressed() {
    // nop
  }


  /**
   * object to String.
   * @param o object
   * @return toString() return value.
   */
  private static String toSS(final Object o) {
    return (null == o) ? "" : o.toString();
  }

  /**
   * check the value is null or empty.
   * @param o  object
   * @return true when null or empty.
   */
  private static boolean isEmpty(final Object o) {
    return "".equals(toSS(o));
  }

  /**
   * output debug log.
   * @param message output message
   */
  private static void debugLog(String message) {
    if (!enableLog) {
      return;
    }

    // Logging failures are swallowed so a log call can never break its caller.
    try {
      Log.i(LOG_TAG, message);
    } catch (Throwable t) {
    }
  }

  /**
   * output exception on stack trace
   * @param message message
   * @param e exception
   */
  private static void debugLog(String message, Throwable e) {
    if (!enableLog) {
      return;
    }

    try {
      StringBuffer stBuf = new StringBuffer();
      stBuf.append(message);
      // The stack trace is added only in verbose mode and only when an exception is given.
      if (enableVerbose && e != null) {
        PrintWriter wrt = null;
        StringWriter strWrt = null;
        try {
          strWrt = new StringWriter(1024);
          wrt = new PrintWriter(strWrt);
          e.printStackTrace(wrt);
          stBuf.append("\n");
          stBuf.append(strWrt.toString());
        } catch (Exception ex) {
        } finally {
          if (wrt != null) {
            try {
              wrt.close();
            } catch (Exception ex) {
            }
          }
          if (strWrt != null) {
            try {
              strWrt.close();
            } catch (Exception ex) {
            }
          }
        }
      }
      Log.i(LOG_TAG, stBuf.toString());
    } catch (Throwable t) {
    }
  }

  /**
   * configure logging.
   * @param isEnabled output to log cat or not (true can output, false cannot)
   * @param isVerbose add stack trace or not (true is add, false won't)
   */
  public void enableLogging(boolean isEnabled, boolean isVerbose) {
    // These flags are static, so they apply to every caller of debugLog, not just this instance.
    enableLog = isEnabled;
    enableVerbose = isVerbose;
  }

  /**
   * callback to C#.
   * @param cb      callback name.
   * @param msg     message.
   */
  private void UnityCallback(String cb, String msg) {
    debugLog("UnityCallback cb[" + cb + "] message[" + msg + "]");
    UnityPlayer.UnitySendMessage(mGameObject, cb, msg);
  }

  /**
   * check the plugin is initialized or not.
   * @return true when the plugin is initialized.
   */
  private boolean isInitialized() {
    return mInitialized;
  }

  /**
   * set up the plugin.
   * @param gameObject target GameObject name to receive callback messages.
   * @param key     key string for login.
   * @param secret  secret string for login.
   * @param auto    auto login or not.
   */
  public void setup(String gameObject, String key, String secret, boolean auto) {
    // The secret is masked in the log; auto is only logged and not stored.
    debugLog("setup "
        + "gameObject[" + gameObject + "] "
        + "key[" + key + "]  "
        + "secret[***]  "
        + "auto[" + auto + "]");
      mGameObject = gameObject;
      mKey = key;
      mSecret = secret;
      // Set even when gameObject is null; UnityCallback then sends to whatever mGameObject holds.
      mInitialized = true;
  }

  /**
   * check the package is installed
   * @param packageName package
   * @return true when the package is installed.
   */
  public boolean checkInstalledPackage(String packageName) {
    return BIJUnity.getInstance(mActivity).checkInstalledPackage(packageName);
  }

  /**
   * invoke browser to the store of package name.
   * @param packageName package name
   * @return true when succeed.
   */
  public boolean invokeStore(String packageName) {
    return BIJUnity.getInstance(mActivity).invokeStore(packageName);
  }

  /**
   * The user canceled the operation.
   * @return always true.
   */
  public boolean isCanceled() {
    // Both branches return true; mAppInvoked only changes what is logged.
    if (mAppInvoked) {
      debugLog("$IGM$ the Instagram app is invoked.");
      mAppInvoked = true;
      return true;
    }else{
      return true;
    }
  }

  /**
   * Create basic instagram intent of SEND.
   * @return created intent.
   */
  public Intent createInstagramIntent() {
    // Create the new Intent using the 'Send' action.
    Intent share = new Intent(Intent.ACTION_SEND);

    // Set the desired package to Instagram
    share.setPackage(PACKAGE_INSTAGRAM);
    return share;
  }

  /**
   * Get Sample size matches to the scale.
   * @param scale get sample size by the scale.
   * @return found sample size.
   */
  public int getSampleSize(final float scale) {
    // This is NOT in muliples of 2!!
    float inScale = 1;
    if (scale > 0) {
      // Rounding 1/scale up means the decoded long side never exceeds 612: 2000 px gives scale
      // 0.306, 1/scale 3.27, inScale 4, and 2000/4 = 500.
      inScale = (float) Math.ceil(1 / scale);
    }

    // find the next power of 2 ups...
    int pow = 1;
    // Rounding up to a power of two keeps the result at or above inScale, so the fit to 612 still
    // holds: inScale 5 becomes 8.
    while (pow < inScale) {
      pow = pow * 2;
    }

    return pow;
  }

  /**
   * load image file, set size for Instagram.
   * @param srcPath src file path
   * @return scaled bitmap.
   */
  public Bitmap createScaledImage(final String srcPath) {
    BitmapFactory.Options options = new BitmapFactory.Options();

    // prepare, get image size
    options.inJustDecodeBounds = true;
    // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
    // loaded.
    BitmapFactory.decodeFile(srcPath, options);

    // resize, place image for instagram
    int srcWidth = options.outWidth;
    int srcHeight = options.outHeight;
    // The longer side decides the scale, so it maps to 612 and the other side ends up shorter;
    // square images use the height branch.
    float scaling = srcWidth > srcHeight ? INSTAGRAM_PHOTO_MAX_W / srcWidth : INSTAGRAM_PHOTO_MAX_H / srcHeight;
    int sample = getSampleSize(scaling);

    // sample 2 means reduce image to the 1/2 size both W and H.

    debugLog("$IGM$ image size scaled to " + scaling + " [" + sample + "]" + " (" + srcWidth + "," + srcHeight + ")" + " => "
        + "(" + (int) (srcWidth * scaling) + "," + (int) (srcHeight * scaling) + ")");

    // load, read src image.
    options.inJustDecodeBounds = false;
    options.inSampleSize = sample;
    options.inPurgeable = true;
    // If the file cannot be decoded this is null, and the getConfig call below throws; preview
    // catches that and returns false.
    Bitmap scaled = BitmapFactory.decodeFile(srcPath, options);

    /*
     * stretch and pillow image.
     */
    Bitmap.Config config = scaled.getConfig();
    // getConfig returns null for some decoded formats, so fall back to a config that has alpha.
    if (config == null) {
      config = Bitmap.Config.ARGB_8888;
    }

    debugLog("$IGM$ bitamp config: " + config);

    final Bitmap result =
        Bitmap.createBitmap(
            (int)INSTAGRAM_PHOTO_MAX_W,
            (int)INSTAGRAM_PHOTO_MAX_H,
            config);

    final Canvas canvas = new Canvas(result);

    // Clear to transparent so the margins around the centred image stay empty in the saved PNG.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

    Paint paint = new Paint();
    paint.setFilterBitmap(true);

    // in the center
    int sw = scaled.getWidth();
    int sh = scaled.getHeight();
    // The sample size keeps sw and sh at or below 612, so the margins are never negative: a
    // 500x375 bitmap gives margins 56 and 118.
    int margin_w = (int) ((INSTAGRAM_PHOTO_MAX_W - sw) / 2);
    int margin_h = (int) ((INSTAGRAM_PHOTO_MAX_H - sh) / 2);
    final Rect dest = new Rect(
        margin_w,
        margin_h,
        margin_w + sw,
        margin_h + sh);
    debugLog("$IGM$ draw to: " + dest.toString());
    // A null source rectangle draws the whole bitmap, and dest has the bitmap's own size, so
    // nothing is stretched.
    canvas.drawBitmap(scaled, null, dest, paint);

    return result;
  }

  /**
   * Preview the message on Instagram App. Including image if the attachUrl is set.
   * Note: the text cannot be returned to the caller (C#).
   * @param title Title, only logged.
   * @param message Text to send.
   * @param link Link, only logged.
   * @param attachUrl Image of attached file.
   * @param mimeAttachUrl Mime type of the image of attached file.
   * @return true when success to send.
   */
  public boolean preview(
      String title,
      String message,
      String link,
      String attachUrl,
      String mimeAttachUrl) {
    debugLog("preview : "
        + "title:[" + title + "] "
        + "message:[" + message + "]  "
        + "link:["+ link + "] "
        + "attachUrl:["+ attachUrl + "] "
        + "attachMime:["+ mimeAttachUrl + "]");

    if (!isInitialized()) {
      debugLog("preview: not initialized.");
      return false;
    }

    String localFile = null;
    if (!isEmpty(attachUrl) && attachUrl.startsWith("file://")) {
      // for multi local file transfer,
      // copied file to /public.png of the app.

      FileOutputStream fos = null;

      try {
        // load and resize from the src
        String srcPath = attachUrl.substring("file://".length());
        Bitmap bmp = createScaledImage(srcPath);

        // save to "/public.png" next to the src file
        File publicFile = new File(
            new File(attachUrl.substring("file://".length()))
            .getParent() + "/public.png");
        debugLog("$IGM$ save file to: " + publicFile.getAbsolutePath());

        // Ensure that the directories on the path exist.
        File parent = publicFile.getParentFile();
        if(! parent.exists()){
          parent.mkdirs();
        }

        fos = new FileOutputStream(publicFile);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

        // Convert to file:// style.
        // TODO Multiple images.
        // May need to have only one image; it will convertd to Instagram format first.
        localFile = "file://" + publicFile.getAbsolutePath();
        debugLog("$IGM$ content of : " + localFile);

      } catch (Exception e) {
        debugLog("$IGM$ convert file failed: " + attachUrl);
        // The finally block still closes the stream before this value is returned.
        return false;
      } finally {
        try {
          if (fos != null) {
            fos.close();
          }
        } catch (IOException e) {
        }
        fos = null;
      }
    }

    // attachment is required by instagram.
    if (localFile == null) {
      debugLog("$IGM$ no file: " + attachUrl);
      return false;
    }

    try {
      Intent sendIntent = createInstagramIntent();
      // putExtra() takes a single string.
      if (!isEmpty(message)) {
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
      }
      if (!isEmpty(localFile) && localFile.startsWith("file://")) {
        // just one.
        sendIntent.setType(isEmpty(mimeAttachUrl) ? "image/*" : mimeAttachUrl);
        String readFrom = localFile.substring("file://".length());
        debugLog("$IGM$ read from: " + readFrom);
        // The authority must match a FileProvider declared in the manifest, and the file must be
        // under one of its paths; otherwise this throws and the catch below opens the store.
        Uri contentUri =
          FileProvider.getUriForFile(
            mActivity.getApplicationContext(),
            "com.norvevan.bijunityplugin.fileprovider",
            new File(readFrom));
        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
      }

      // invoke the instagram app.
      mActivity.startActivity(sendIntent);
      // Set only once startActivity has returned without throwing.
      mAppInvoked = true;

      // should tell the instagram will handle the content, the plugin can only guess...
      return true;

    } catch (Exception e) {
      // Any failure here, including no activity handling the intent, ends in the store page, and
      // its result is returned.
      debugLog("$IGM$ could not invoke the Instagram app: " + attachUrl, e);

      // may not be installed.
      debugLog("Instagram is not installed!");

      // to the store
      return invokeStore(PACKAGE_INSTAGRAM);
    }
  }

  /**
   * Process callback from Activity.
   * @param requestCode request code.
   * @param resultCode  result code.
   * @param intent      intent.
   */
  private void onPreviewResult(int requestCode, int resultCode, Intent intent) {
    debugLog("$IGM$ onPreviewResult: "
        + "requestCode:[" + requestCode + "] "
        + "resultCode:[" + resultCode + "]");
  }
}
