/*
 * Prints the launched screen's title and language buttons, where the alarm points, its delay and
 * its repeat interval, and whether the check posted notification 1002. launch and fireCheck are
 * shared with MainActivityTest and UpdCheckReceiverTest. fireCheck needs the alarm to have been
 * scheduled already, because it fires the next scheduled alarm and looks the receiver up among the
 * registered ones.
 */
package su.dalbemex.cs16client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.RadioButton;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

/**
 * The start, with Robolectric as the host: opens the app as the launcher would, shows its screen,
 * then fires the update-check alarm as Android does when it is due. Run with
 * {@code mvn -q test -Dtest=Launch} (see README); not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity a = launch(app);
        System.out.println("== " + a.getActionBar().getTitle() + " ==");
        // android.R.id.content is the frame that setContentView fills, so its first child is the
        // RadioGroup MainActivity sets.
        ViewGroup g = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < g.getChildCount(); i++) {
            RadioButton b = (RadioButton) g.getChildAt(i);
            // "(*)" marks the checked button, so the stored language, or "uz" by default, shows.
            System.out.println((b.isChecked() ? " (*) " : " ( ) ") + b.getText());
        }
        // peekNextScheduledAlarm leaves the alarm queued, so fireCheck below can still find it.
        ShadowAlarmManager.ScheduledAlarm al = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        System.out.println("alarm: " + shadowOf(al.operation).getSavedIntent().getComponent().getShortClassName()
            + " in " + (al.triggerAtTime - SystemClock.elapsedRealtime()) / 60000 + " min, every " + al.interval / 60000 + " min");
        fireCheck(app);
        // getNotification gives null when nothing was posted under 1002, and the first branch
        // covers that case.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1002);
        System.out.println(n == null ? "update check: no notification"
            : "update check: notification \"" + n.extras.get(Notification.EXTRA_TITLE) + "\" / \"" + n.extras.get(Notification.EXTRA_TEXT) + "\"");
    }

    /** Starts the activity that the package's launch intent names, as the launcher does. */
    @SuppressWarnings("unchecked")
    static Activity launch(Application app) throws Exception {
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, and
        // the next line would then throw.
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views exist on return.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /** Fires the scheduled alarm and waits until the receiver's background work has finished. */
    static void fireCheck(Application app) throws Exception {
        // findFirst().get() throws NoSuchElementException when no UpdCheckReceiver is registered.
        BroadcastReceiver r = shadowOf(app).getRegisteredReceivers().stream().map(w -> w.broadcastReceiver)
            .filter(x -> x instanceof UpdCheckReceiver).findFirst().get();
        // The pending result from before firing is kept, so a leftover from an earlier check is
        // not taken for this one.
        BroadcastReceiver.PendingResult before = shadowOf(r).getOriginalPendingResult();
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        am.fireAlarm(am.peekNextScheduledAlarm());
        // Idling the main looper delivers the alarm's broadcast, so onReceive runs here.
        shadowOf(Looper.getMainLooper()).idle();
        BroadcastReceiver.PendingResult pr = shadowOf(r).getOriginalPendingResult();
        if (pr == null || pr == before) throw new AssertionError("the alarm reached no UpdCheckReceiver");
        ((ShadowBroadcastPendingResult) Shadow.extract(pr)).getFuture().get(30, TimeUnit.SECONDS);
    }
}
