/*
 * Checks that UpdateReceiver answers ACTION_MY_PACKAGE_REPLACED by starting MainActivity with the
 * new-task and clear-top flags and by posting notification 1001 in the stored language. Another
 * action does nothing, even when it is sent to the receiver directly.
 */
package su.dalbemex.cs16client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {
    @Test public void packageReplacedOpensTheAppAndSaysSo() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("boosttop", 0).edit().putString("lang", "en").commit();
        // The broadcast is implicit, so it reaches only receivers declared for this action; idling
        // the main looper delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        int fl = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking requires these two flags to be set but allows any others.
        assertEquals(fl, started.getFlags() & fl);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("App updated ✅", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void anotherActionIsIgnored() {
        Application app = RuntimeEnvironment.getApplication();
        // setClass targets the receiver directly, so only its own action check can reject this
        // broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED).setClass(app, UpdateReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
