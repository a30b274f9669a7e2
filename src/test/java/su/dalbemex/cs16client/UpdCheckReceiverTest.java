/*
 * Runs UpdCheckReceiver's check against UpdateHost, which serves mobile.json from a temporary
 * folder. A newer apk_build must post notification 1002 in the stored language exactly once. A
 * build of 40560396, a file without apk_build, or no file at all must post nothing.
 */
package su.dalbemex.cs16client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import updates.UpdateHost;

/** The alarm's check against the stand-in update host, over HTTPS, which the JVM's proxy settings reach. */
@RunWith(RobolectricTestRunner.class)
public class UpdCheckReceiverTest {
    private File dir;
    private ServerSocket host;
    private Application app;
    private ShadowNotificationManager nm;

    @Before public void setUp() throws Exception {
        dir = Files.createTempDirectory("upd").toFile();
        // keytool makes the keystore only when the file is missing, so the first run creates it
        // and later runs reuse it.
        File keystore = new File("target/updates.p12");
        // Port 0 lets the OS pick a free port, which is read back below for the proxy setting.
        host = UpdateHost.start(0, dir, keystore);
        // These are JVM-wide properties: the app's HTTPS request goes through this proxy and
        // trusts the self-signed keystore.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + host.getLocalPort());
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", UpdateHost.PASSWORD);
        app = RuntimeEnvironment.getApplication();
        nm = shadowOf(app.getSystemService(NotificationManager.class));
        // fireCheck fires the alarm scheduled here, so scheduling must come first.
        UpdCheckReceiver.schedule(app);
    }

    @After public void tearDown() throws Exception {
        host.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private void serve(String json) throws Exception {
        File f = new File(dir, "mobile.json");
        // null deletes the file, so the host answers 404.
        if (json == null) f.delete(); else Files.write(f.toPath(), json.getBytes("UTF-8"));
    }

    @Test public void newerBuildNotifiesOnceInTheStoredLanguage() throws Exception {
        app.getSharedPreferences("boosttop", 0).edit().putString("lang", "en").commit();
        serve("{\"apk_build\": 40560397}");
        Launch.fireCheck(app);
        Notification n = nm.getNotification(1002);
        assertEquals("New X CLIENT version!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to update", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("upd", false));
        // The notified build is stored under upd_notified, which is what keeps the second check
        // below from posting again.
        assertEquals(40560397, app.getSharedPreferences("boosttop", 0).getInt("upd_notified", 0));

        // Cancelling everything first means any notification present after the second check could
        // only come from a new post.
        app.getSystemService(NotificationManager.class).cancelAll();
        Launch.fireCheck(app);
        assertEquals(0, nm.size());
    }

    @Test public void nothingNewerPostsNothing() throws Exception {
        // Each case runs its own check; the JSON, or null, is the assertion message, so a failure
        // names the case.
        for (String json : new String[]{"{\"apk_build\": 40560396}", "{\"version\": 2}", null}) {
            serve(json);
            Launch.fireCheck(app);
            assertEquals(json, 0, nm.size());
        }
    }
}
