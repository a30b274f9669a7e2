/*
 * Keeps a download running as a foreground service. start() launches the service, and
 * onStartCommand posts an indeterminate progress notification, then takes a partial CPU wake lock
 * and a Wi-Fi lock. progress() redraws that same notification with a throttled percentage. stop()
 * ends the service, and onDestroy releases both locks and removes the notification. The throttle
 * state and the two locks are static, so they are shared by every call in the process. The
 * expected order is start, then progress calls, then stop.
 */
package su.dalbemex.cs16client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Yuklab olish paytida ilovani tirik saqlovchi foreground service:
 * progress bildirishnomasi + partial WAKE_LOCK + Wi-Fi lock.
 */
public class KeepAliveService extends Service {
    private static final String CH = "xc_dl";
    private static final int ID = 7701;
    private static long lastNotify = 0;
    /**
     * -2 never equals a real percentage or the -1 used for the indeterminate bar, so the first
     * progress() call after a reset always passes the equality check.
     */
    private static int lastPct = -2;

    /**
     * Both locks are created lazily once per process and reused by every later start.
     */
    private static PowerManager.WakeLock wake;
    private static WifiManager.WifiLock wifi;

    /** Yuklashni xabardor qiluvchi foreground servisni ishga tushirish. */
    public static void start(Context ctx, String title) {
        try {
            Intent it = new Intent(ctx, KeepAliveService.class).putExtra("t", title);
            // From API 26 a foreground-service start is required, and onStartCommand must then
            // call startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(it);
            else ctx.startService(it);
        } catch (Throwable ignore) {}
    }

    /** Progress yangilash (faqat foiz o'zgarsa va eng ko'pi bilan sekundiga bir marta). */
    public static void progress(Context ctx, String title, int pct, String text) {
        long now = System.currentTimeMillis();
        // Skipped updates are dropped, not deferred. For example, 40% at t=0 is posted; 41% at
        // t=500 ms is skipped because less than 1000 ms have passed; 41% at t=1200 ms is posted. A
        // later 41% is skipped however late it arrives.
        if (pct == lastPct || now - lastNotify < 1000) return;
        lastNotify = now; lastPct = pct;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(ID, build(ctx, title, pct, text));
        } catch (Throwable ignore) {}
    }

    /** Yuklashni to'xtatish uchun — idempotent. */
    public static void stop(Context ctx) {
        // lastPct is reset so the next download's first update is not dropped for matching an old
        // percentage. lastNotify is kept, so an update within a second of stop can still be
        // skipped.
        lastPct = -2;
        try { ctx.stopService(new Intent(ctx, KeepAliveService.class)); } catch (Throwable ignore) {}
    }

    private static Notification build(Context ctx, String title, int pct, String text) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once. IMPORTANCE_LOW and a null sound keep frequent
            // progress redraws silent.
            if (nm != null && nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(CH, "Yuklash", NotificationManager.IMPORTANCE_LOW);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(ctx, CH)
            : new Notification.Builder(ctx);
        // These flags bring an existing MainActivity forward instead of stacking a new copy.
        Intent open = new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) piFlags |= PendingIntent.FLAG_IMMUTABLE;
        // A negative pct shows an indeterminate bar. Math.max clamps the drawn value, so -1 gives
        // setProgress(100, 0, true).
        b.setSmallIcon(android.R.drawable.stat_sys_download)
         .setContentTitle(title == null ? "X CLIENT" : title)
         .setContentText(text == null ? "" : text)
         .setOngoing(true)
         .setOnlyAlertOnce(true)
         .setContentIntent(PendingIntent.getActivity(ctx, 0, open, piFlags))
         .setProgress(100, Math.max(0, pct), pct < 0);
        return b.build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String t = intent != null ? intent.getStringExtra("t") : null;
        // pct -1 makes the first notification indeterminate until progress() supplies a real
        // percentage.
        Notification n = build(this, t, -1, "");
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(ID, n);
            }
        } catch (Throwable t2) { stopSelf(); return START_NOT_STICKY; }

        // Yuklash paytida CPU va Wi-Fi radio uxlab qolmasligi uchun.
        try {
            if (wake == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xclient:dl");
                // Reference counting is off, so acquiring on every start command still needs only
                // one release in onDestroy.
                wake.setReferenceCounted(false);
            }
            // Each start command re-arms the one-hour timeout.
            wake.acquire(60 * 60 * 1000L); // 1 soatgacha, release bilan darhol bo'shaydi
            if (wifi == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    wifi = wm.createWifiLock(Build.VERSION.SDK_INT >= 29
                            ? WifiManager.WIFI_MODE_FULL_HIGH_PERF
                            : WifiManager.WIFI_MODE_FULL,
                        "xclient:dl");
                    wifi.setReferenceCounted(false);
                }
            }
            if (wifi != null) wifi.acquire();
        } catch (Throwable ignore) {}

        // START_NOT_STICKY means the system will not recreate the service after killing the
        // process.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        try {
            // isHeld is checked because the wake lock may already have timed out.
            if (wake != null && wake.isHeld()) wake.release();
            if (wifi != null && wifi.isHeld()) wifi.release();
        } catch (Throwable ignore) {}
        // From API 24 the int flag form is used; older versions take the boolean form.
        if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
