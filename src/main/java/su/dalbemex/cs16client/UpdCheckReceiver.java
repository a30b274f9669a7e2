/*
 * Checks a remote JSON config for a newer APK build and tells the user once per build. schedule()
 * sets an inexact repeating alarm every three hours that targets this receiver. Each broadcast
 * downloads the config on a background thread kept alive through goAsync and compares its
 * "apk_build" value with the local build from myBuild. When the remote value is larger, it calls
 * notifyNew. notifyNew stores the highest build already announced in the "boosttop" preferences,
 * so the same build is announced once.
 */
package su.dalbemex.cs16client;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdCheckReceiver extends BroadcastReceiver {
    static final String CH = "xc_newver";
    private static final String CONFIG_URL = "https://updates.example/mobile.json";

    static void schedule(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            int fl = PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            // The same request code and intent identify one alarm, so calling schedule again
            // replaces the existing alarm instead of adding another. ELAPSED_REALTIME does not
            // wake the device; the first check fires one interval after scheduling.
            PendingIntent pi = PendingIntent.getBroadcast(
                ctx, 7, new Intent(ctx, UpdCheckReceiver.class), fl);
            long every = AlarmManager.INTERVAL_HOUR * 3;
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + every, every, pi);
        } catch (Exception ignored) {}
    }

    /**
     * Reads up to 32 bytes of the asset, trims the text and parses it. A missing asset, an empty
     * file (n = -1 gives an empty string) or non-numeric text returns Integer.MAX_VALUE, which no
     * remote build can exceed, so no notification is posted.
     */
    static int myBuild(Context ctx) {
        try {
            InputStream in = ctx.getAssets().open("bt_build.txt");
            byte[] b = new byte[32];
            int n = in.read(b); in.close();
            return Integer.parseInt(new String(b, 0, Math.max(0, n), "UTF-8").trim());
        } catch (Exception e) { return Integer.MAX_VALUE; }
    }

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        // goAsync keeps the broadcast alive while the thread works. finish() in the finally block
        // releases it even when the request or parsing fails.
        final PendingResult pr = goAsync();
        new Thread(new Runnable() { public void run() {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(
                    CONFIG_URL + "?t=" + System.currentTimeMillis()).openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(10000);
                InputStream in = c.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try {
                    byte[] b = new byte[8192]; int k;
                    while ((k = in.read(b)) > 0) bo.write(b, 0, k);
                } finally { in.close(); c.disconnect(); }
                JSONObject j = new JSONObject(bo.toString("UTF-8"));
                // A missing or non-numeric field yields 0, which never exceeds a parsed local
                // build.
                int remote = j.optInt("apk_build", 0);
                // For example, remote 121 and local 118 means notifyNew is called with 121.
                if (remote > myBuild(ctx)) notifyNew(ctx, remote);
            } catch (Exception ignored) {
            } finally { pr.finish(); }
        }}).start();
    }

    static void notifyNew(Context ctx, int build) {
        SharedPreferences prefs = ctx.getSharedPreferences("boosttop", Context.MODE_PRIVATE);
        // For example, if 121 was already announced, remote 121 returns here while 122 proceeds.
        // The value is saved only after notify succeeds.
        if (prefs.getInt("upd_notified", 0) >= build) return;
        try {
            // Any language other than "ru" or "en", including the default, gets the Uzbek text.
            String lang = prefs.getString("lang", "uz");
            String t = "ru".equals(lang) ? "Вышла новая версия X CLIENT!"
                     : "en".equals(lang) ? "New X CLIENT version!"
                     : "X CLIENT ning yangi versiyasi chiqdi!";
            String m = "ru".equals(lang) ? "Нажмите, чтобы обновить"
                     : "en".equals(lang) ? "Tap to update"
                     : "Yangilash uchun bosing";
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // NEW_TASK is needed because the activity starts from a receiver context. The "upd"
            // extra marks this launch for MainActivity.
            Intent i = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("upd", true);
            int fl = PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Extras do not distinguish PendingIntents, so request code 2 keeps this one apart
            // from the codes 0 and 1 used elsewhere.
            PendingIntent pi = PendingIntent.getActivity(ctx, 2, i, fl);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel(CH, "Yangi versiya", NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
                b = new Notification.Builder(ctx, CH);
            } else {
                // Before API 26 there are no channels, so sound, vibration and priority are set on
                // the notification itself.
                b = new Notification.Builder(ctx)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
            }
            b.setSmallIcon(ctx.getApplicationInfo().icon).setContentTitle(t).setContentText(m)
                .setContentIntent(pi).setAutoCancel(true);
            // The fixed id 1002 makes a newer announcement replace an older one instead of
            // stacking.
            nm.notify(1002, b.build());
            prefs.edit().putInt("upd_notified", build).apply();
        } catch (Exception ignored) {}
    }
}
