/*
 * Exercises the Instagram, Play Games and Google+ plug-ins that BaseActivity hands out, with
 * MainActivity launched fresh for each test. Results are read from the UnitySendMessage lines the
 * plug-ins log and are awaited while the main looper runs. Callback payloads are parsed as the
 * JSON between the first parenthesis and the last character. Activities the plug-ins start for a
 * result are answered through ShadowActivity.receiveResult. Moves on the controller check how
 * sign-in survives pause, stop, restart and resume.
 */
package com.norvevan.bijunityplugin.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.norvevan.bijunityplugin.BaseActivity;
import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.UnityMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.PlayGamesManagementServer;

/** Instagram, Play Games and Google+, through the plug-ins MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class SocialPluginsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launchMainActivity() throws Exception {
        // The plug-ins are singletons bound to the first activity: each test starts as a new process would.
        for (Class<?> plugin : Arrays.asList(InstagramPlugin.class, GooglePlayGameServicesPlugin.class, GooglePlusPlugin.class)) {
            // Clears each plug-in's mInstance, so it binds to the activity launched below.
            Field instance = plugin.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // BIJUnity is reset and bound to this activity too.
        UnityMessages.newBIJUnity(activity);
    }

    private static void await(String message) throws InterruptedException {
        // Waits up to two seconds; on failure the message lists every line received.
        assertTrue(message + " in " + UnityMessages.all(), UnityMessages.await(message, 2000));
    }

    private static String lastMessage() {
        List<String> all = UnityMessages.all();
        return all.get(all.size() - 1);
    }

    private static JSONObject payload(String message) throws Exception {
        // For "Games._PluginCB_onLoadPlayerSucceeded({...})" this yields "{...}"; the line must
        // end in ')'.
        return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
    }

    @Test
    public void instagramPreviewSharesA612SquareThroughTheFileProvider() throws Exception {
        InstagramPlugin instagram = BaseActivity.getInstagramPlugin();
        File photo = new File(activity.getCacheDir(), "shots/photo.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 300 by 200 PNG under cache/shots, so it is not square.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        instagram.setup("Instagram", "key", "secret", false);
        // With no file to share, preview refuses and returns false.
        assertFalse(instagram.preview("title", "hello", "", "", ""));

        assertTrue(instagram.preview("title", "hello", "", "file://" + photo, "image/png"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the image size, without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(photo.getParent(), "public.png").getPath(), bounds);
        assertEquals(612, bounds.outWidth);
        // The file written beside the source, public.png, is a 612 by 612 square made from the 300
        // by 200 input.
        assertEquals(612, bounds.outHeight);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share intent is addressed to the Instagram package.
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://com.norvevan.bijunityplugin.fileprovider/cache/shots/public.png"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void playGamesSignsInLoadsThePlayerKeepsAndResetsAchievements() throws Exception {
        PlayGamesManagementServer server = PlayGamesManagementServer.start();
        // The system property points the plug-in at the local server; the finally block clears it
        // and stops the server so other tests never see it.
        System.setProperty("bijunity.gamesApiUri", server.getUri());
        try {
            GooglePlayGameServicesPlugin games = BaseActivity.getGooglePlayGameServicesPlugin();
            // With true as the third argument, sign-in starts from setup alone, with no
            // authenticate call.
            games.setup("Games", "", true);
            await("Games._PluginCB_onSignInSucceeded()");
            String token = games.getAccessToken(GooglePlayGameServicesPlugin.GAMES_SCOPE_URI);
            // Once signed in, an access token for the games scope is available.
            assertFalse(token.isEmpty());

            // An empty id loads the signed-in player.
            assertTrue(games.loadPlayer(""));
            String me = lastMessage();
            assertTrue(me, me.startsWith("Games._PluginCB_onLoadPlayerSucceeded("));
            // Loading the player's own id again is accepted.
            assertTrue(games.loadPlayer(payload(me).getString("id")));
            shadowOf(Looper.getMainLooper()).idle();
            // The last line is unchanged, so the second load reported the same player or sent
            // nothing new.
            assertEquals(me, lastMessage());

            // An empty achievement id is refused.
            assertFalse(games.unlockAchievement(""));
            assertTrue(games.unlockAchievement("first_drop"));
            assertTrue(games.incrementAchievement("hundred_drops", 3));
            // showAchievements starts an activity for a result.
            assertTrue(games.showAchievements());
            ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
            // Only first_drop was unlocked; incrementing hundred_drops by 3 does not add it to the
            // list.
            assertArrayEquals(new String[] {"first_drop"}, shown.intent.getStringArrayExtra("unlocked"));
            // Answering RESULT_OK produces the callback with logout false.
            shadowOf(activity).receiveResult(shown.intent, Activity.RESULT_OK, null);
            await("Games._PluginCB_onAchievemtnsSucceeded({\"logout\":false})");

            assertTrue(games.resetAchievement("first_drop"));
            // Resetting one achievement and then all of them are both accepted.
            assertTrue(games.resetAchievementAll());

            // Hidden and shown again, the auto-connected client drops and silently takes up its session.
            controller.pause().stop();
            // Once stopped, the client is no longer signed in.
            assertFalse(games.isSignedIn());
            controller.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            // After restart and resume, sign-in returns without any call from the test.
            assertTrue(games.isSignedIn());
            games.signOut();
            shadowOf(Looper.getMainLooper()).idle();
            // After signOut and idling, the player stays signed out.
            assertFalse(games.isSignedIn());
        } finally {
            System.clearProperty("bijunity.gamesApiUri");
            server.stop();
        }
    }

    @Test
    public void googlePlusSignsInLoadsPeopleAndPosts() throws Exception {
        GooglePlusPlugin plus = BaseActivity.getGooglePlusPlugin();
        plus.authenticate();
        // Advancing the looper 500 ms lets delayed failure reporting run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Before setup there is no receiver name, so the line starts with "null." and the failure
        // says setup must come first.
        await("null._PluginCB_onSignInFailed(Must be initialized at first.)");

        plus.setup("Plus", "", false);
        // setup alone does not sign in here, unlike Play Games with its flag set.
        assertFalse(plus.isSignedIn());
        plus.authenticate();
        await("Plus._PluginCB_onSignInSucceeded()");
        // An empty id loads the signed-in person.
        assertTrue(plus.loadPerson(""));
        shadowOf(Looper.getMainLooper()).idle();
        String me = lastMessage();
        assertTrue(me, me.startsWith("Plus._PluginCB_onLoadPersonSucceeded("));
        String id = payload(me).getString("id");
        assertTrue(plus.loadVisiblePeople(id));
        // The visible-people list for the user is empty: count 0 and no data.
        await("Plus._PluginCB_onLoadVisiblePeopleSucceeded({\"count\":0,\"data\":[]})");
        assertTrue(plus.getUserImageURL(id));
        shadowOf(Looper.getMainLooper()).idle();
        // The image URL contains the person's id.
        assertTrue(lastMessage(), payload(lastMessage()).getString("url").contains(id));

        // A post with a URL opens a share activity for a result.
        assertTrue(plus.interactivePost("Drops", "Look!", "https://example.com/drops", "", "", "", "", "", "", ""));
        ShadowActivity.IntentForResult post = shadowOf(activity).getNextStartedActivityForResult();
        // The request code tells the plug-in which result belongs to the share.
        assertEquals(GooglePlusPlugin.REQUEST_SHARE, post.requestCode);
        assertEquals("Look!", post.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(post.intent, Activity.RESULT_OK, null);
        // RESULT_OK reports success.
        await("Plus._PluginCB_onInteractivePostSucceeded()");
        // A second post, answered with RESULT_CANCELED, reports failure.
        assertTrue(plus.interactivePost("Drops", "Look!", "", "", "", "", "", "", "", ""));
        post = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(post.intent, Activity.RESULT_CANCELED, null);
        await("Plus._PluginCB_onInteractivePostFailed()");

        // Hidden and shown again, the user's sign-in holds.
        controller.pause().stop();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The user is still signed in after being hidden and shown again.
        assertTrue(plus.isSignedIn());
        assertTrue(plus.loadPerson(""));
        shadowOf(Looper.getMainLooper()).idle();
        // The same person comes back after the restart.
        assertEquals(me, lastMessage());
        plus.signOut();
        // signOut takes effect at once, with no idling needed.
        assertFalse(plus.isSignedIn());
    }

    @Test
    public void resumedMainActivityResumesItsPlugins() {
        controller.pause();
        // Clearing the log after the pause means only lines from the resume are counted.
        ShadowLog.clear();
        controller.resume();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GooglePlayGameServicesPlugin")) {
            lines.add(item.msg);
        }
        // Exactly one line, "onResume", under the Play Games plug-in's tag, so the resume reaches
        // that plug-in once.
        assertEquals(Arrays.asList("onResume"), lines);
    }
}
