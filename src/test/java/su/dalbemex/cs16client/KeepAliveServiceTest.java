/*
 * Drives KeepAliveService through its static start, progress and stop helpers under Robolectric.
 * It checks the foreground notification, the progress bar and the wake lock at each stage, in the
 * order start, progress, stop, destroy.
 */
package su.dalbemex.cs16client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
    @Test public void startProgressStop() {
        Application app = RuntimeEnvironment.getApplication();
        KeepAliveService.start(app, "CS 1.6");
        // start only records the start request, so the test takes that intent and builds the
        // service from it by hand.
        Intent it = shadowOf(app).getNextStartedService();
        // create() runs onCreate, then startCommand(0, 1) runs onStartCommand with flags 0 and
        // start id 1.
        ServiceController<KeepAliveService> sc = Robolectric.buildService(KeepAliveService.class, it).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        // 7701 is the id the service's foreground notification is expected under; the later
        // progress checks read the same id.
        assertEquals(7701, shadowOf(sc.get()).getLastForegroundNotificationId());
        assertEquals("CS 1.6", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // getLatestWakeLock gives the last wake lock made in the process, taken here to be the
        // service's.
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wl.isHeld());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification read back must still show 40 after the call with 41, so the second
        // update is expected to leave it unchanged.
        KeepAliveService.progress(app, "CS 1.6", 40, "40%");
        KeepAliveService.progress(app, "CS 1.6", 41, "41%");
        n = shadowOf(nm).getNotification(7701);
        assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("40%", n.extras.getString(Notification.EXTRA_TEXT));
        // Once a percentage is given, the bar must no longer be indeterminate.
        assertFalse(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        // stop only records a stop request; destroy() runs onDestroy, after which the wake lock
        // taken at start must be released.
        KeepAliveService.stop(app);
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        sc.destroy();
        assertFalse(wl.isHeld());
    }
}
