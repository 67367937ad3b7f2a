/*
 * Keeps one MQTT client connected to a broker for an app id, subscribes it to its topic filters
 * and rebroadcasts each arriving message as an Android Intent. start() stores the context and
 * persistence and registers a connectivity receiver, and a report of an available network then
 * drives preConnect() and connect(). After connecting, connect() subscribes every filter in
 * mTopicFilters. A failed attempt returns the state to waiting and retries after RESET_DELAY if
 * the network is up. Subscribe and unsubscribe requests are queued in mWaitingTopicOrders and
 * applied by a Handler runnable that polls every TOPIC_MANAGE_DELAY, and broker replies fold the
 * results back into mTopicFilters.
 */
package so.partner.lib.android.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

import so.partner.lib.android.utils.DeviceInfoUtils;

class GeneralMqttConnection extends MqttConnection {
	private static final String TAG = GeneralMqttConnection.class.getSimpleName();
	/**
	 * Milliseconds between a failed connection attempt and the retry in RESET_RUNNABLE.
	 */
	private static final long RESET_DELAY = 2000l;
	private final String APP_ID;
	private final String BROKER_SERVER_URI;
	private final String CLIENT_ID;
	/**
	 * False keeps a persistent MQTT session, so the broker retains the session's subscriptions
	 * across reconnects.
	 */
	private final boolean CLEAN_SESSION = false;
	private final int ALIVE_INTERVAL;
	private final Handler HANDLER;
	/**
	 * Posted only by onConnectFailed. When there is no network it does nothing, and the
	 * connectivity receiver starts the next attempt instead.
	 */
	private final Runnable RESET_RUNNABLE = new Runnable() {
		@Override
		public void run() {
			if (DeviceInfoUtils.isNetworkAvailable(mContext)) {
				preConnect();
			}
		}
	};
	private static final long TOPIC_MANAGE_DELAY = 1000l;
	/**
	 * True while TOPIC_MANAGE_RUNNABLE is scheduled. reserveTopicOrder checks it so only one chain
	 * of posts runs, and the runnable clears it once the queue is empty.
	 */
	private volatile boolean mPostedTopicRunnable;
	// Applies waiting topic orders: retried while connecting, sent to the broker when connected,
	// otherwise folded into the topic filters used on the next connection.
	private final Runnable TOPIC_MANAGE_RUNNABLE = new Runnable() {
		@Override
		public void run() {
			// An empty queue ends the polling chain, and clearing the flag lets the next
			// reserveTopicOrder post the runnable again.
			if (mWaitingTopicOrders.size() == 0) {
				mPostedTopicRunnable = false;
				return;
			}
						
			if (mState == STATE_CONNECTING) {
				HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
			} else if (mState == STATE_CONNECTED) {
				HashSet<String> subscribedTopicFilterSet = new HashSet<>();
				HashSet<String> unsubscribedTopicFilterSet = new HashSet<>();
				
				Iterator<Map.Entry<String, Boolean>> iterator = mWaitingTopicOrders.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Boolean> topicOrder = iterator.next();
					// Each order leaves the queue before its request is sent, so a failure must
					// put it back, which putTopicFilter does.
					iterator.remove();
					
					if (topicOrder.getValue()) {
						subscribedTopicFilterSet.add(topicOrder.getKey());
					} else {
						unsubscribedTopicFilterSet.add(topicOrder.getKey());						
					}					
				}
				
				subscribe(subscribedTopicFilterSet);
				unsubscribe(unsubscribedTopicFilterSet);
				
				// Polling continues so that orders re-queued by failures, or added meanwhile, are
				// sent on a later pass.
				HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
			} else {
				// Not connected: the orders are applied straight to mTopicFilters so the next
				// connect() subscribes to the resulting set. Unsubscribe orders also stay queued
				// until connected, as the broker keeps the session's subscriptions.
				Iterator<Map.Entry<String, Boolean>> iterator = mWaitingTopicOrders.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Boolean> topicOrder = iterator.next();
					
					if (topicOrder.getValue()) {
						iterator.remove();
						mTopicFilters.add(topicOrder.getKey());
					} else {
						mTopicFilters.remove(topicOrder.getKey());						
					}					
				}

				// With only subscribe orders the map is now empty, so the next run only clears
				// mPostedTopicRunnable.
				HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
			}
		}
	};
	/**
	 * Topic filters the broker has confirmed (or that will be subscribed on the next connect).
	 * A concurrent set, as Paho's callback threads change it while the main thread reads it.
	 */
	private Set<String> mTopicFilters;
	/**
	 * Maps a topic filter to true for subscribe or false for unsubscribe, holding only the latest
	 * order per filter. Hashtable synchronizes each single call, because Paho callback threads
	 * also touch it.
	 */
	private Hashtable<String, Boolean> mWaitingTopicOrders;
	/**
	 * Volatile because the Handler thread and Paho callback threads both read and write it.
	 */
	private volatile int mState;
	private Context mContext;
	private MqttAsyncClient mClient;
	private MqttClientPersistence mPersistence;
	private MqttConnectOptions mOpts;
	/**
	 * Reused for every publish: sId is fixed to the client id here and only text changes per call.
	 */
	private final PartnerMqttMessage mPartnerMqttMessage;

	
	/**
	 * new Handler() binds to the calling thread's Looper, so the runnables run on that thread and
	 * a Looper thread is required. Null and empty filters are dropped.
	 */
	GeneralMqttConnection(String appId, String brokerServerUri, String clientId, String[] topicFilters, int aliveInterval) {
		
		APP_ID = appId;		
		BROKER_SERVER_URI = brokerServerUri;
		CLIENT_ID = clientId;
		ALIVE_INTERVAL = aliveInterval;
		
		HANDLER = new Handler();
		
		mTopicFilters = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		if (topicFilters != null) {
			for (String topicFilter : topicFilters) {
				if (topicFilter != null && topicFilter.length() != 0) {
					mTopicFilters.add(topicFilter);
				}
			}
		}

		mWaitingTopicOrders = new Hashtable<>();
		
		mPartnerMqttMessage = new PartnerMqttMessage();
		mPartnerMqttMessage.sId = CLIENT_ID;
	}
	
	
	@Override
	public String getAppId() {
		return APP_ID;
	}

	@Override
	public String getBrokerUri() {
		return BROKER_SERVER_URI;
	}

	@Override
	public String getClientId() {
		return CLIENT_ID;
	}

	@Override
	public String getApiKey() {
		return null;
	}

	/**
	 * Reports the subscriptions as they will be once queued orders apply. For example, confirmed
	 * {a, b} with orders {b:false, c:true} gives {a, c}, in no set order.
	 */
	@Override
	public String[] getTopic() {
		HashSet<String> allTopicFilterSet = new HashSet<>();
		allTopicFilterSet.addAll(mTopicFilters);
		
		for (Map.Entry<String, Boolean> topicOrder : mWaitingTopicOrders.entrySet()) {
			if (topicOrder.getValue()) {
				allTopicFilterSet.add(topicOrder.getKey());
			} else {
				allTopicFilterSet.remove(topicOrder.getKey());
			}
		}
		
		return allTopicFilterSet.toArray(new String[0]);
	}

	@Override
	public String[] getSubscriptions() {
		return null;
	}

	@Override
	public String getConnectionType() {
		return MqttConnection.TYPE_GENERAL;
	}

	@Override
	public int getAliveInterval() {
		return ALIVE_INTERVAL;
	}
	
	@Override
	public int getState() {
		return mState;
	}
	

	@Override
	void start(Context context, MqttClientPersistence persistence) {
		if (context == null) {
			Log.e(TAG, "start : context must not be null.");
			return;
		}

		if (mState != STATE_WAIT_START) {
			Log.e(TAG, "start : already started.");
			return;
		}
		mState = STATE_WAIT_CONNECTING;
		
		mContext = context;
		
		// Without a supplied persistence, in-flight messages go to a private app directory, and if
		// that fails, memory persistence lets start continue.
		if (persistence == null) {
			try {
				mPersistence = new MqttDefaultFilePersistence(context.getDir(MqttService.TAG, Context.MODE_PRIVATE).getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
				mPersistence = new MemoryPersistence();
			}
		} else {
			mPersistence = persistence;
		}

		mOpts = new MqttConnectOptions();
		mOpts.setCleanSession(CLEAN_SESSION);
		mOpts.setKeepAliveInterval(ALIVE_INTERVAL);
		
		context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Cancelling a pending retry keeps the receiver and RESET_RUNNABLE from both connecting. Only
	 * STATE_WAIT_CONNECTING proceeds, so calls while connecting or connected are ignored.
	 */
	private void preConnect() {
		HANDLER.removeCallbacks(RESET_RUNNABLE);
		
		if (mState == STATE_WAIT_CONNECTING) {
			mState = STATE_CONNECTING;
			
			connect();
		}
	}
	
	private void connect() {
		if (mState != STATE_CONNECTING) {
			return;
		}
		
		try {
			// Each attempt builds a new client, with this object as the callback for arriving
			// messages and lost connections.
			mClient = new MqttAsyncClient(BROKER_SERVER_URI, CLIENT_ID, mPersistence, new AlarmPingSender(mContext, this));
			mClient.setCallback(this);
			
			mClient.connect(mOpts, null, new IMqttActionListener() {				
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					Log.i(TAG, APP_ID + " : mqtt connect success");
					
					// stop() may have run while the connect was in flight, so the session that
					// just opened is closed again.
					if (mState == STATE_STOPPING || mState == STATE_STOPED) {
						stop();
						
						return;
					}

					if (mTopicFilters.size() > 0) {
						try {
							// new int[n] is all zeros, so every filter is requested at QoS 0. The
							// state becomes CONNECTED only after this subscribe succeeds.
							mClient.subscribe(mTopicFilters.toArray(new String[0]), new int[mTopicFilters.size()], null, new IMqttActionListener() {
								
								@Override
								public void onSuccess(IMqttToken asyncActionToken) {
									Log.i(TAG, APP_ID + " : mqtt subscribe success");

									if (mState == STATE_STOPPING || mState == STATE_STOPED) {
										stop();
										
										return;
									}

									if (mState == STATE_CONNECTING) {
										mState = STATE_CONNECTED;
									}
								}
								
								@Override
								public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
									Log.e(TAG, APP_ID + " : mqtt subscribe fail", exception);
	
									try {
										mClient.disconnect();
									} catch (Exception e) {}
	
									// A failed initial subscribe counts as a failed connection, so
									// it is disconnected and a retry is scheduled.
									onConnectFailed();
								}
							});
						} catch (Exception e) {
							Log.e(TAG, APP_ID + " : mqtt subscribe fail", e);
							
							try {
								mClient.disconnect();
							} catch (Exception ex) {}
							
							onConnectFailed();
						}
					} else {
						// With no filters to subscribe, the connection counts as complete at once.
						if (mState == STATE_CONNECTING) {
							mState = STATE_CONNECTED;
						}
					}
				}
				
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					Log.e(TAG, APP_ID + " : mqtt connect fail", exception);
					
					onConnectFailed();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, APP_ID + " : mqtt connect fail", e);
			
			onConnectFailed();
		}
	}


	@Override
	void subscribe(String[] topicFilters) {
		reserveTopicOrder(topicFilters, true);
	}

	@Override
	void unsubscribe(String[] topicFilters) {
		reserveTopicOrder(topicFilters, false);
	}
	
	/**
	 * Keeps only orders that would change mTopicFilters. For example, with mTopicFilters {a},
	 * subscribe([a, b]) drops any pending order for a and queues b:true. A later unsubscribe([b])
	 * then removes b's order, because b is not yet confirmed.
	 */
	private synchronized void reserveTopicOrder(String[] topicFilters, boolean subscribe) {
		if (topicFilters == null) {
			return;
		}

		for (String topicFilter : topicFilters) {
			if (topicFilter == null || topicFilter.length() == 0) {
				continue;
			}
			
			if (subscribe != mTopicFilters.contains(topicFilter)) {
				mWaitingTopicOrders.put(topicFilter, subscribe);
			} else {
				mWaitingTopicOrders.remove(topicFilter);
			}
		}
		
		if (!mPostedTopicRunnable) {
			mPostedTopicRunnable = true;
			
			// post rather than postDelayed, so the first pass runs as soon as the Handler thread
			// is free.
			HANDLER.post(TOPIC_MANAGE_RUNNABLE);			
		}
	}

	@Override
	void stop() {
		mState = STATE_STOPPING;
		
		try {
			mContext.unregisterReceiver(mConnectivityReceiver);
		} catch (Exception e) {}
		
		try {
			mClient.disconnect();
		} catch (Exception e) {}

		mState = STATE_STOPED;
	}
	
	/**
	 * Acts only in STATE_CONNECTING, so failures that arrive after stop() do not schedule a retry.
	 */
	private void onConnectFailed() {
		if (mState == STATE_CONNECTING) {
			mState = STATE_WAIT_CONNECTING;
			
			HANDLER.postDelayed(RESET_RUNNABLE, RESET_DELAY);
		}	
	}
	
	private boolean isConnected() {
		return (mClient != null && mClient.isConnected());
	}
	

	@Override
	public void connectionLost(Throwable why) {
		Log.e(TAG, APP_ID + " : connectionLost(" + why.getMessage() + ")");
		
		if (mState == STATE_CONNECTED) {
			mState = STATE_CONNECTING;
			
			if (isConnected()) {
				try {
					mClient.disconnect();
				} catch (Exception e) {}
			}
			connect();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken messageToken) {

	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		MqttPayload payload = getParsedPayload(message.getPayload());
		if (payload == null) {
			Log.e(TAG, APP_ID + " : Topic:\t" + topic + " malformed payload ignored");
			return;
		}
		Log.d(TAG, APP_ID + " : Topic:\t" + topic + " Message:\t" + (payload.getTextType() == MqttPayload.BINARY ? new String((byte[]) payload.getMessage()) : (String) payload.getMessage()) + " QoS:\t" + message.getQos());

		Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
		intent.addCategory(mContext.getPackageName());
		intent.putExtra(MqttReceiver.EXTRA_EVENT, MqttReceiver.EVENT_MESSAGE_ARRIVED);
		intent.putExtra(MqttReceiver.EXTRA_APP_ID, APP_ID);
		intent.putExtra(MqttReceiver.EXTRA_TOPIC, topic);
		intent.putExtra(MqttReceiver.EXTRA_PAYLOAD, payload);
		mContext.sendBroadcast(intent);
	}
	
	
	/**
	 * Requests QoS 0 for every filter. Success folds the set into mTopicFilters, and failure
	 * re-queues it for the next polling pass.
	 */
	private void subscribe(final HashSet<String> subscribedTopicFilterSet) {
		if (subscribedTopicFilterSet.size() > 0) {
			try {
				mClient.subscribe(subscribedTopicFilterSet.toArray(new String[0]), new int[subscribedTopicFilterSet.size()], null, new IMqttActionListener() {
					
					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						removeTopicFilter(subscribedTopicFilterSet, true);
					}
					
					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
						putTopicFilter(subscribedTopicFilterSet, true, exception);
					}
				});
			} catch (MqttException e) {
				putTopicFilter(subscribedTopicFilterSet, true, e);
			}
		}
	}
	
	private void unsubscribe(final HashSet<String> unsubscribedTopicFilterSet) {
		if (unsubscribedTopicFilterSet.size() > 0) {
			try {
				mClient.unsubscribe(unsubscribedTopicFilterSet.toArray(new String[0]), null, new IMqttActionListener() {
					
					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						removeTopicFilter(unsubscribedTopicFilterSet, false);
					}
					
					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
						putTopicFilter(unsubscribedTopicFilterSet, false, exception);
					}
				});			
			} catch (MqttException e) {
				putTopicFilter(unsubscribedTopicFilterSet, false, e);
			}
		}
	}
	
	/**
	 * Runs when the broker confirms a request. A queued order in the same direction is already
	 * satisfied and dropped, while an opposite order placed during the request stays for the next
	 * pass.
	 */
	private void removeTopicFilter(HashSet<String> topicFilterSet, boolean isSubscribed) {
		if (isSubscribed) {
			Log.i(TAG, APP_ID + " : mqtt subscribe success");
			mTopicFilters.addAll(topicFilterSet);
		} else {
			Log.i(TAG, APP_ID + " : mqtt unsubscribe success");
			mTopicFilters.removeAll(topicFilterSet);
		}
		
		for (String topicFilter : topicFilterSet) {
			if (mWaitingTopicOrders.containsKey(topicFilter)) {
				boolean remove = isSubscribed ? mWaitingTopicOrders.get(topicFilter) : !mWaitingTopicOrders.get(topicFilter);
				if (remove) {
					mWaitingTopicOrders.remove(topicFilter);				
				}
			}
		}		
	}
	
	/**
	 * Re-queues the failed filters unless a newer order exists for them, so the polling runnable
	 * retries them while connected.
	 */
	private void putTopicFilter(HashSet<String> topicFilterSet, boolean isSubscribed, Throwable exception) {
		Log.e(TAG, APP_ID + " : mqtt " + (isSubscribed ? "subscribe" : "unsubscribe") + " fail", exception);

		for (String topicFilter : topicFilterSet) {
			if (!mWaitingTopicOrders.containsKey(topicFilter)) {
				mWaitingTopicOrders.put(topicFilter, isSubscribed);
			}
		}
	}
	
	
	/**
	 * Every connectivity change with a usable network calls preConnect, which ignores it unless
	 * the state is STATE_WAIT_CONNECTING.
	 */
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				Log.i(TAG, "Connectivity Changed");

				if (DeviceInfoUtils.isNetworkAvailable(context)) {
					preConnect();
				}
			}
		}
	};


	@Override
	void publish(String topicFilterConnectedApp, String contentMsg) {
		if (mClient == null || !mClient.isConnected()) {
			Log.e(TAG, "Publish Fail: " + APP_ID + " is not connected");
			return;
		}
		
		mPartnerMqttMessage.text = contentMsg;
		String messageJson = new Gson().toJson(mPartnerMqttMessage);

		// getBytes() uses the platform default charset.
		MqttMessage mqttMessage = new MqttMessage(messageJson.getBytes());
		mqttMessage.setQos(1);

		String topic = topicFilterConnectedApp;
		if (topic == null) {
			topic = TOPIC_SEND_GCM;
		}
		
		try {
			if (!topic.equals(TOPIC_SEND_GCM)) {
				Log.d(TAG, "Publish\tTopic:\t" + topic + " Message:\t" + messageJson + " Qos:\t" + mqttMessage.getQos());
			}

			mClient.publish(topic, mqttMessage, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
					Log.i(TAG, "Publish Success");
				}
				
				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					Log.i(TAG, "Publish Fail");
				}
			});
		} catch (MqttPersistenceException e1) {
			Log.e(TAG, "Publish Fail", e1);
		} catch (MqttException e1) {
			Log.e(TAG, "Publish Fail", e1);
		}
	}
}
