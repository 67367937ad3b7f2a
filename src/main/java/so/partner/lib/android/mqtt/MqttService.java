/*
 * Runs a background Android service that keeps MQTT connections alive, one per app id, and
 * controls them through intents. Callers send an action with extras. onStartCommand passes each
 * action to a helper, which records the change in MqttConnectionsDB and then applies it to the
 * live connection in the shared map from MqttManager. A repeating wake-up alarm restarts the
 * service every ten seconds. On destroy, every live connection is stopped and a one-shot alarm
 * brings the service back.
 */
package so.partner.lib.android.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class MqttService extends Service {
	static final String TAG = MqttService.class.getSimpleName();
	/**
	 * Action names start with the class's simple name, so ACTION_CONNECT is "MqttService_connect".
	 * The connect action carries an API key and the connect-other action does not.
	 */
	static final String ACTION_CONNECT = TAG + "_connect";
	static final String ACTION_CONNECT_OTHER = TAG + "_connect_other";
	static final String ACTION_SUBSCRIBE = TAG + "_subscribe";
	static final String ACTION_UNSUBSCRIBE = TAG + "_unsubscribe";
	static final String ACTION_DISCONNECT = TAG + "_disconnect";
	static final String ACTION_PUBLISH = TAG + "_publish";
	
	static final String EXTRA_APP_ID = "app_id";
	static final String EXTRA_SERVER_URI = "server_uri";
	static final String EXTRA_API_KEY = "api_key";
	static final String EXTRA_CLIENT_ID = "client_id";
	/**
	 * For publish, this key carries a single topic string instead of an array.
	 */
	static final String EXTRA_TOPIC_FILTERS = "topic_filters";
	static final String EXTRA_ALIVE_INTERVAL = "alive_interval";
	static final String EXTRA_MESSAGE = "message";
	/**
	 * Used when a connect intent has no alive_interval extra; 60 * 10 gives 600.
	 */
	private static final int DEFAULT_ALIVE_INTERVAL = 60 * 10;

	/**
	 * Period of the revive alarm in milliseconds: 10 * 1000 is ten seconds.
	 */
	private static final int REVIVE_INTERVAL = 10 * 1000;
	
	private AlarmManager mAlarmManager;
	
	private PendingIntent mPendingIntent;
	
	private MqttClientPersistence persistence;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// This intent has no action, so each alarm delivery only makes sure the service is
		// running; onStartCommand matches no branch for it.
		mPendingIntent = PendingIntent.getService(this, 0, new Intent(this, MqttService.class), PendingIntent.FLAG_UPDATE_CURRENT); 
		// First fires ten seconds after creation, then every ten seconds, and wakes the device if
		// it is asleep.
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REVIVE_INTERVAL, REVIVE_INTERVAL, mPendingIntent); 
		
		try {
			// Falls back to in-memory persistence if the file-based one cannot be created in the
			// private directory.
			persistence  = new MqttDefaultFilePersistence(getDir(TAG, MODE_PRIVATE).getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			persistence  = new MemoryPersistence();
		}

		// Restarts every connection already held by MqttManager. Each one opens its own
		// persistence, since a Paho persistence holds one client's directory and lock.
		Iterator<Entry<String, MqttConnection>> iterator = MqttManager.getWritableConnections(this).entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, MqttConnection> entry = iterator.next();
			MqttConnection connection = entry.getValue();
			connection.start(this, null);
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The intent is null when the system recreates the sticky service, and the alarm's intent
		// has no action; in both cases nothing is dispatched.
		if(intent != null) {
			String action = intent.getAction();
			Log.d(TAG, "Received action of " + action);
			if(ACTION_CONNECT.equals(action)) {
				Bundle bundle = intent.getExtras();
				connect(bundle.getString(EXTRA_APP_ID), 
						bundle.getString(EXTRA_SERVER_URI), 
						bundle.getString(EXTRA_API_KEY), 
						bundle.getString(EXTRA_CLIENT_ID), 
						bundle.getStringArray(EXTRA_TOPIC_FILTERS), 
						bundle.getInt(EXTRA_ALIVE_INTERVAL, DEFAULT_ALIVE_INTERVAL));
			} else if(ACTION_CONNECT_OTHER.equals(action)) {
				Bundle bundle = intent.getExtras();
				connect(bundle.getString(EXTRA_APP_ID), 
						bundle.getString(EXTRA_SERVER_URI), 
						bundle.getString(EXTRA_CLIENT_ID), 
						bundle.getStringArray(EXTRA_TOPIC_FILTERS), 
						bundle.getInt(EXTRA_ALIVE_INTERVAL, DEFAULT_ALIVE_INTERVAL));
			} else if(ACTION_SUBSCRIBE.equals(action)) {
				Bundle bundle = intent.getExtras();
				subscribe(bundle.getString(EXTRA_APP_ID), 
						bundle.getStringArray(EXTRA_TOPIC_FILTERS));
			} else if(ACTION_UNSUBSCRIBE.equals(action)) {
				Bundle bundle = intent.getExtras();
				unsubscribe(bundle.getString(EXTRA_APP_ID), 
						bundle.getStringArray(EXTRA_TOPIC_FILTERS));
			} else if(ACTION_DISCONNECT.equals(action)) {
				Bundle bundle = intent.getExtras();
				disconnect(bundle.getString(EXTRA_APP_ID));
			} else if(ACTION_PUBLISH.equals(action)) {
				Bundle bundle = intent.getExtras();
				publish(bundle.getString(EXTRA_APP_ID), 
						bundle.getString(EXTRA_TOPIC_FILTERS), 
						bundle.getString(EXTRA_MESSAGE));
			}
			
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		// Stops every live connection but leaves it in the map, unlike disconnect, which removes
		// the entry.
		Iterator<Entry<String, MqttConnection>> iterator = MqttManager.getWritableConnections(MqttService.this).entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, MqttConnection> entry = iterator.next();
			MqttConnection connection = entry.getValue();
			connection.stop();
		}
		
		// Schedules a restart 1.5 seconds later with the same pending intent; the recreated
		// service sets the repeating alarm again in onCreate.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1500L, mPendingIntent);
		
		super.onDestroy();
	}

	/**
	 * Creates, registers and starts a connection only when the database accepts a new row for this
	 * app id. A repeated id is logged and the existing connection is left as it is. This overload
	 * takes an API key and builds a PartnerMqttConnection.
	 */
	private void connect(final String id, 
			final String serverUri, 
			final String apiKey, 
			final String clientId, 
			final String[] topics, 
			final int aliveInterval) {
		MqttConnectionsDB mqttDB = new MqttConnectionsDB(this);
		if(mqttDB.addConnection(id, serverUri, apiKey, clientId, topics, aliveInterval)) {
			PartnerMqttConnection connection = new PartnerMqttConnection(id, serverUri, apiKey, clientId, topics, aliveInterval);
			MqttManager.getWritableConnections(MqttService.this).put(id, connection);
			connection.start(this, null);
		} else {
			Log.e(TAG, "connect : app id '" + id + "' is already exist.");
		}
	}
	
	/**
	 * Same flow without an API key, building a GeneralMqttConnection.
	 */
	private void connect(final String id, 
			final String serverUri, 
			final String clientId, 
			final String[] topics, 
			final int aliveInterval) {
		MqttConnectionsDB mqttDB = new MqttConnectionsDB(this);
		if(mqttDB.addConnection(id, serverUri, clientId, topics, aliveInterval)) {
			GeneralMqttConnection connection = new GeneralMqttConnection(id, serverUri, clientId, topics, aliveInterval);
			MqttManager.getWritableConnections(MqttService.this).put(id, connection);
			connection.start(this, null);
		} else {
			Log.e(TAG, "connect : app id '" + id + "' is already exist.");
		}
	}
	
	private void subscribe(final String id, final String[] topics) {
		MqttConnectionsDB mqttDB = new MqttConnectionsDB(this);
		// The stored topics are updated before the lookup, so they change even when no live
		// connection exists for this id.
		mqttDB.addTopic(id, topics);
		
		MqttConnection connection = MqttManager.getWritableConnections(MqttService.this).get(id);
		if(connection != null) {
			connection.subscribe(topics);
		} else {
			Log.e(TAG, "subscribe : app id '" + id + "' is not exist.");
		}
	}
	
	private void unsubscribe(final String id, final String[] topics) {
		MqttConnectionsDB mqttDB = new MqttConnectionsDB(this);
		// As in subscribe, the database is updated whether or not a live connection is found.
		mqttDB.removeTopic(id, topics);
		
		MqttConnection connection = MqttManager.getWritableConnections(MqttService.this).get(id);
		if(connection != null) {
			connection.unsubscribe(topics);
		} else {
			Log.e(TAG, "unsubscribe : app id '" + id + "' is not exist.");
		}
	}
	
	private void disconnect(final String id) {
		MqttConnectionsDB mqttDB = new MqttConnectionsDB(this);
		// The stored row is removed even when no live connection exists for this id.
		mqttDB.removeConnection(id);
		
		MqttConnection connection = MqttManager.getWritableConnections(MqttService.this).remove(id);
		if(connection != null) {
			connection.stop();
		} else {
			Log.e(TAG, "disconnect : app id '" + id + "' is not exist.");
		}
		
	}
	
	/**
	 * Publishing uses only the live connection and writes nothing to the database; for an unknown
	 * id the message is logged and dropped.
	 */
	private void publish(final String id, final String topic, final String message) {
		MqttConnection connection = MqttManager.getWritableConnections(MqttService.this).get(id);
		if(connection != null) {
			connection.publish(topic, message);
		} else {
			Log.e(TAG, "publish : app id '" + id + "' is not exist.");
		}
		
	}
	
}
