/*
 * Builds one screen of radio buttons, one per LANGS entry, and stores the tapped code under "lang"
 * in the "boosttop" preferences, where the receivers read it. Every creation also schedules the
 * update-check alarm and, on API 33 and up, asks for notification permission.
 */
package su.dalbemex.cs16client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Ilovaning yagona ekrani: bildirishnomalar tilini tanlash.
 * The receivers read "lang" from the "boosttop" preferences; this is where it is set.
 */
public class MainActivity extends Activity {
    /**
     * LANGS and NAMES are parallel arrays: NAMES[i] labels LANGS[i], so both must keep the same
     * length and order.
     */
    private static final String[] LANGS = {"uz", "ru", "en"};
    private static final String[] NAMES = {"O'zbekcha", "Русский", "English"};

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Re-scheduling replaces the same alarm, so every start keeps exactly one.
        UpdCheckReceiver.schedule(this);
        // API 33+ posts no notification without this runtime permission.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);

        final SharedPreferences prefs = getSharedPreferences("boosttop", MODE_PRIVATE);
        // With nothing stored yet, "uz" is used, so the first button starts checked.
        String cur = prefs.getString("lang", "uz");
        RadioGroup g = new RadioGroup(this);
        for (int i = 0; i < LANGS.length; i++) {
            // The code is copied into a final local so each anonymous listener captures its own
            // button's value.
            final String lang = LANGS[i];
            RadioButton b = new RadioButton(this);
            b.setText(NAMES[i]);
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // apply() saves asynchronously, and a tap on the already checked button writes the
                // same value again.
                prefs.edit().putString("lang", lang).apply();
            }});
            g.addView(b);
            // After addView: the group gives the button its id, through which it unchecks it later.
            if (lang.equals(cur)) g.check(b.getId());
        }
        setContentView(g);
    }
}
