/*
 * Base type for a broker connection that subclasses also use as their Paho MqttCallback. It
 * declares the connection-type and state constants and the abstract API, and it parses a raw
 * message body into an MqttPayload.
 */
package so.partner.lib.android.mqtt;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

public abstract class MqttConnection implements MqttCallback {
	public static final String TYPE_PARTNER = "partner";
	public static final String TYPE_GENERAL = "general";

	/**
	 * Lifecycle: start() moves from STATE_WAIT_START to STATE_WAIT_CONNECTING, then
	 * STATE_CONNECTING while an attempt is in flight, STATE_CONNECTED, and STATE_STOPPING to
	 * STATE_STOPED on stop.
	 */
	public static final int STATE_WAIT_START		=	0;
	public static final int STATE_WAIT_CONNECTING	=	1;
	public static final int STATE_CONNECTING		=	2;
	public static final int STATE_CONNECTED			=	3;
	public static final int STATE_STOPPING			=	4;
	public static final int STATE_STOPED			=	5;

	protected static final String TOPIC_SEND_GCM = "$CMD/sendToken";

	protected MqttConnection() {
	}

	public abstract String getAppId();
	public abstract String getBrokerUri();
	public abstract String getClientId();
	public abstract String getApiKey();
	public abstract String[] getTopic();
	public abstract String[] getSubscriptions();
	public abstract String getConnectionType();
	public abstract int getAliveInterval();
	public abstract int getState();

	abstract void start(Context context, MqttClientPersistence persistence);

	abstract void subscribe(String[] topicFilters);
	abstract void unsubscribe(String[] topicFilters);
	abstract void stop();

	abstract void publish(String topicFilterConnectedApp, String contentMsg);

	/**
	 * Layout: one flag byte, an 8-byte big-endian double send date, an 8-byte double message key,
	 * then the body. Anything shorter than 17 bytes yields null.
	 */
	protected MqttPayload getParsedPayload(byte[] payload) {
		if (payload == null || payload.length < 1 + 8 + 8) {
			return null;
		}

		MqttPayload message = new MqttPayload();

		boolean specialMessage;
		short textType;
		boolean isMine;
		long sendDate;
		String messageKey;
		
		// Flag byte bits: 0 mine, 1 and 2 the text type as two binary digits (bit 1 first), 3 special.
		short mask = 0x01;		
		int offset = 0;
		
		specialMessage	=	(payload[offset] >> 3 &	mask) == 1;

		// Bit 1 becomes the first binary digit and bit 2 the second. For example, flag 0b0010
		// gives "10", which is 2, and 0b0100 gives "01", which is 1.
		textType		=	Short.parseShort(new StringBuilder().append((payload[offset] >> 1 & mask)).append((payload[offset] >> 2 &	mask)).toString(), 2);
	
		isMine			=	(payload[offset] >> 0 &	mask) == 1;
		offset++;
		
		// The cast to long truncates the double toward zero.
		sendDate		=	(long)ByteBuffer.wrap(payload, offset, 8).getDouble();
		offset += 8;
		
		messageKey		=	String.valueOf((long)ByteBuffer.wrap(payload, offset, 8).getDouble());
		offset += 8;
				
		Object msg;
		// Type BINARY keeps the raw bytes; other types are decoded as a String with the platform
		// default charset.
		if (textType == MqttPayload.BINARY) {
			msg = getParsedMessage(payload, offset);
		} else {
			msg = new String(getParsedMessage(payload, offset));
		}

		message.setSpecialMessage(specialMessage);
		message.setTextType(textType);
		message.setMine(isMine);
		message.setSendDate(sendDate);
		message.setMessageKey(messageKey);
		message.setMessage(msg);
		
		return message;
	}
		
	/**
	 * Copies from the given offset to the end. The result is empty when the offset equals the
	 * length, as with a 17-byte payload.
	 */
	private byte[] getParsedMessage(byte[] payload, int from) {
		return Arrays.copyOfRange(payload, from, payload.length);
	}
}
