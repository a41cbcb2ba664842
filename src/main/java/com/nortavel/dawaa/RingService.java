/*
 * Runs a foreground service that plays a looping alarm sound, optionally vibrates and opens
 * AlarmActivity. start() launches it with a tone number and a med id. onStartCommand posts the
 * ongoing alarm notification, takes a wake lock, picks a sound and schedules a stop after 90
 * seconds. The static running flag is true from the first start command until onDestroy, which
 * stops sound and vibration, releases the wake lock and calls Sched.pendingNote.
 */
package com.nortavel.dawaa;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

public class RingService extends Service {
    /**
     * Static, so it can be read without an instance; set in onStartCommand and cleared in
     * onDestroy.
     */
    static boolean running = false;
    private MediaPlayer player;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    private final Handler handler = new Handler(Looper.getMainLooper());

    static void start(Context c, int tone, String medId) {
        Intent i = new Intent(c, RingService.class).putExtra("tone", tone).putExtra("med", medId);
        // From API 26 this must be a foreground-service start, and onStartCommand meets that by
        // calling startForeground.
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }

    static void stop(Context c) {
        c.stopService(new Intent(c, RingService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls back to tone 1 and an empty med id.
        int tone = intent == null ? 1 : intent.getIntExtra("tone", 1);
        Sched.ensureChannels(this);
        Notification n = Sched.nb(this, Sched.CH_RING)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("حان وقت الدواء")
                .setContentText("اضغط لفتح شاشة الدواء")
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(Sched.openAlarmPI(this))
                .setFullScreenIntent(Sched.openAlarmPI(this), true)
                .setOngoing(true)
                .build();
        // Called before the rest of the work, so the service enters the foreground as soon as the
        // start command arrives.
        startForeground(1, n);
        running = true;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A repeated start keeps the first wake lock, which is held for up to 3 minutes, longer
        // than the 90-second auto stop.
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dawaa:ring");
            wakeLock.acquire(3 * 60 * 1000L);
        }
        String medId = intent == null ? "" : intent.getStringExtra("med");
        play(tone, medId);
        try {
            startActivity(new Intent(this, AlarmActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (Throwable t) {
        }
        // Each new start cancels the earlier stop timer, so the 90 seconds count from the latest
        // start.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> stopSelf(), 90 * 1000L); // وقف تلقائي بعد دقيقة ونص
        return START_NOT_STICKY;
    }

    private void play(int tone, String medId) {
        // Stops sound and vibration from an earlier start so a repeated command does not stack
        // players.
        release();
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (Store.maxVol(this)) {
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        }
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        String perMed = "";
        try {
            if (medId != null && !medId.isEmpty()) {
                // A med can hold its own sound for each tone under the key "tone" plus the tone
                // number; any error leaves perMed empty.
                perMed = Store.med(this, medId).optString("tone" + tone);
            }
        } catch (Throwable t) {
        }
        String chosen = perMed.isEmpty() ? Store.tone(this, tone) : perMed;
        // Tries the chosen sound, then the app's sound for the tone, then the system alarm and
        // ringtone defaults; the first one that prepares and starts becomes player, and if every
        // source fails there is no sound.
        for (String s : new String[]{chosen, Store.tone(this, tone),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()}) {
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();
                mp.setAudioAttributes(attrs);
                mp.setDataSource(this, Uri.parse(s));
                mp.setLooping(true);
                mp.prepare();
                mp.start();
                player = mp;
                break;
            } catch (Throwable t) {
                if (mp != null) mp.release();
            }
        }
        if (Store.vib(this)) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                // No delay, 700 ms on, 500 ms off, repeating from index 0 until cancel().
                vibrator.vibrate(new long[]{0, 700, 500}, 0);
            }
        }
    }

    private void release() {
        try {
            if (player != null) {
                player.stop();
                player.release();
            }
        } catch (Throwable t) {
        }
        // player is cleared even when stop or release throws.
        player = null;
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Throwable t) {
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        release();
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable t) {
        }
        running = false;
        // Passing true removes the ongoing alarm notification.
        stopForeground(true);
        Sched.pendingNote(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
