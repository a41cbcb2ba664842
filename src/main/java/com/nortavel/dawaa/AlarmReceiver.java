/*
 * Passes every received broadcast straight to Sched.tick with the context, without reading the
 * intent.
 */
package com.nortavel.dawaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Target of the scheduled alarms; every alarm runs through Sched.tick(). */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        Sched.tick(ctx);
    }
}
