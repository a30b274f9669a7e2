/*
 * Launches the app as the launcher would. It then checks that creation scheduled a three-hourly
 * alarm aimed at UpdCheckReceiver, that the first button is checked when nothing is stored, and
 * that tapping the second button stores "ru" and moves the check.
 */
package su.dalbemex.cs16client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launcherSchedulesTheCheckAndTheButtonsSetTheLanguage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity a = Launch.launch(app);
        assertTrue(a instanceof MainActivity);
        // getNextScheduledAlarm removes the alarm from the shadow's queue, unlike the peek in
        // Launch.
        ShadowAlarmManager.ScheduledAlarm al = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR * 3, al.interval);
        assertEquals(UpdCheckReceiver.class.getName(), shadowOf(al.operation).getSavedIntent().getComponent().getClassName());

        ViewGroup g = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Children come in LANGS order, so index 0 is "uz" and index 1 is "ru".
        RadioButton uz = (RadioButton) g.getChildAt(0), ru = (RadioButton) g.getChildAt(1);
        assertTrue(uz.isChecked());
        // performClick fires the listener that writes "ru", and the group checks this button and
        // unchecks the previous one.
        ru.performClick();
        assertEquals("ru", app.getSharedPreferences("boosttop", 0).getString("lang", null));
        assertTrue(ru.isChecked());
        assertFalse(uz.isChecked());
    }
}
