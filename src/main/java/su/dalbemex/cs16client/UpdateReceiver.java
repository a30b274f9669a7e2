/*
 * Reacts only to this app's own package being replaced. It first tries to open MainActivity
 * directly, then posts a high-importance notification whose tap opens the same activity. The
 * notification text is chosen from the "lang" preference, with Uzbek as the fallback. Every
 * failure is swallowed.
 */
package su.dalbemex.cs16client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class UpdateReceiver extends BroadcastReceiver {
    private static final String CH = "bt_update";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // 1) open the app right after the update
        Intent i = new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A failed start is swallowed, so the notification below is still posted.
        try { ctx.startActivity(i); } catch (Exception ignored) {}
        // 2) notification - tap to open the app
        try {
            String lang = ctx.getSharedPreferences("boosttop", Context.MODE_PRIVATE).getString("lang", "uz");
            String t = "ru".equals(lang) ? "Приложение обновлено ✅"
                     : "en".equals(lang) ? "App updated ✅" : "Ilova yangilandi ✅";
            String m = "ru".equals(lang) ? "Нажмите, чтобы открыть CS 1.6"
                     : "en".equals(lang) ? "Tap to open CS 1.6"
                     : "CS 1.6 ni ochish uchun bosing";
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            int fl = PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            // This reuses intent i; request code 1 keeps it separate from the update-check
            // PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(ctx, 1, i, fl);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                // The channel is created on every broadcast; re-creating an existing channel id
                // does not duplicate it.
                nm.createNotificationChannel(new NotificationChannel(
                    CH, "Yangilanish", NotificationManager.IMPORTANCE_HIGH));
                b = new Notification.Builder(ctx, CH);
            } else {
                b = new Notification.Builder(ctx);
            }
            b.setSmallIcon(ctx.getApplicationInfo().icon)
             .setContentTitle(t).setContentText(m)
             .setContentIntent(pi).setAutoCancel(true);
            // Id 1001 differs from the update-check id 1002, so both notices can be shown
            // together.
            nm.notify(1001, b.build());
        } catch (Exception ignored) {}
    }
}
