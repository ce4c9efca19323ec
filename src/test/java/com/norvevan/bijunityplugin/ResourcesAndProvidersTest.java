/*
 * Checks three helpers against the app's own resources and manifest. PluginDefaults looks up
 * resources by name, CachedFileProvider serves files from the cache directory through a
 * ContentResolver, and NotificationHelper creates notification channels. The tests share only the
 * application context, and each sets up what it needs itself.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CachedFileProvider, NotificationHelper and PluginDefaults. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesAndProvidersTest {

    /**
     * The application context Robolectric provides, used here for resources, the cache directory,
     * the content resolver and system services.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pluginDefaultsFindResourcesByName() {
        assertEquals("BIJUnity Plugin", PluginDefaults.getString(context, "app_name"));
        // A name with no matching string resource yields the fallback that was passed in.
        assertEquals("fallback", PluginDefaults.getString(context, "no_such_string", "fallback"));
        // The lookup is by name and type; the numeric id is asserted as it stands.
        assertEquals(0x7f060098, PluginDefaults.getResourceIdentifier(context, "notify_icon", PluginDefaults.Type.DRAWABLE));
        assertNotNull(PluginDefaults.getDrawable(context, "notify_icon"));
        // getInstance builds its values from the same resources, so getTitle matches the
        // "app_name" string read above.
        PluginDefaults defaults = PluginDefaults.getInstance(context);
        assertEquals("BIJUnity Plugin", defaults.getTitle());
        assertEquals(0x7f060053, defaults.getAppIconRes());
        assertEquals("OK", defaults.getOk());
    }

    @Test
    public void cachedFileProviderServesOnlyCacheFiles() throws Exception {
        Robolectric.setupContentProvider(CachedFileProvider.class, CachedFileProvider.AUTHORITY);
        // The file sits directly in the cache directory, so the URI path "/shared.txt" names it.
        File file = new File(context.getCacheDir(), "shared.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("cached".getBytes(StandardCharsets.UTF_8));
        }
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(
                Uri.parse("content://" + CachedFileProvider.AUTHORITY + "/shared.txt"), "r");
             FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            byte[] buffer = new byte[16];
            // Sixteen bytes hold the six bytes of "cached", and the test relies on a single read
            // returning all of them.
            assertEquals("cached", new String(buffer, 0, in.read(buffer), StandardCharsets.UTF_8));
        }
        try {
            // %2F encodes a slash, so the path decodes to "../shared_prefs/x.xml", which climbs
            // out of the cache; only a FileNotFoundException in the catch below lets the test
            // pass.
            resolver.openFileDescriptor(Uri.parse("content://" + CachedFileProvider.AUTHORITY + "/..%2Fshared_prefs%2Fx.xml"), "r");
            fail("a path outside the cache must be refused");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void notificationChannelIsCreatedOnce() {
        // The first call creates the default channel.
        assertTrue(NotificationHelper.createDefaultChannel(context));
        // A second create under the same channel, with a new name, still reports true.
        assertTrue(NotificationHelper.createChannel(context, NotificationHelper.getDefaultChannel(), "renamed"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel with id "default" keeps the name it was first created with, not "renamed".
        assertEquals("通知1", manager.getNotificationChannel("default").getName().toString());
    }
}
