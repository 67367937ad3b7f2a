/*
 * Drives Paho's keep-alive from AlarmManager instead of a timer thread. start registers a receiver
 * for a per-connection action and arms a wakeup alarm. The alarm's broadcast makes the receiver
 * ask the client comms to check for activity, and Paho re-arms the next alarm through schedule.
 * init must run before start, because start reads the keep-alive from the comms; stop cancels the
 * alarm and unregisters the receiver.
 */
package so.partner.lib.android.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

/**
 * Paho's ping sender done with AlarmManager: each keep-alive ping is an alarm, so it also comes
 * while the device sleeps. One action per connection, named after its app id.
 */
class AlarmPingSender implements MqttPingSender {

    private static final String TAG = AlarmPingSender.class.getSimpleName();

    private final Context mContext;
    private final String ACTION;
    private ClientComms mComms;
    private PendingIntent mPendingIntent;
    private boolean mStarted;

    AlarmPingSender(Context context, MqttConnection connection) {
        mContext = context;
        // The app id in the action keeps each connection's alarm, PendingIntent and receiver apart
        // from those of other connections.
        ACTION = MqttService.TAG + ".pingSender." + connection.getAppId();
    }

    @Override
    public void init(ClientComms comms) {
        mComms = comms;
    }

    @Override
    public synchronized void start() {
        mContext.registerReceiver(mAlarmReceiver, new IntentFilter(ACTION));
        // Request code 0 with FLAG_UPDATE_CURRENT means a restart reuses and updates this
        // connection's PendingIntent instead of adding another.
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        mStarted = true;
        schedule(mComms.getKeepAlive());
    }

    @Override
    public synchronized void stop() {
        // Guards the unregister, which Android rejects for a receiver that is not registered, so a
        // second stop does nothing.
        if (!mStarted) {
            return;
        }
        mStarted = false;
        ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(mPendingIntent);
        mContext.unregisterReceiver(mAlarmReceiver);
    }

    @Override
    public synchronized void schedule(long delayInMilliseconds) {
        // Calls after stop are ignored, so a late schedule cannot re-arm a cancelled alarm; the
        // wakeup alarm on elapsed realtime fires even while the device sleeps.
        if (mStarted) {
            ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayInMilliseconds, mPendingIntent);
        }
    }

    private final BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Sending ping : " + ACTION);
            mComms.checkForActivity();
        }
    };
}
