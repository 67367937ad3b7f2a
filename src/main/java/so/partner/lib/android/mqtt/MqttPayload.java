/*
 * Serializable holder for one received message and its metadata, which MqttReceiver reads back
 * from an Intent extra. Setters are package-private, so only code in this package fills it, while
 * apps read it through the public getters.
 */
package so.partner.lib.android.mqtt;

import java.io.Serializable;

public class MqttPayload implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Values for textType; the field stays 0, the TEXT value, when setTextType is never called.
     */
    public static final int TEXT = 0;
    public static final int XML = 1;
    public static final int JSON = 2;
    public static final int BINARY = 3;

    private boolean specialMessage;
    private int textType;
    private boolean mine;
    private long sendDate;
    private String messageKey;
    /**
     * Typed as Object, so whatever is stored here must itself be Serializable for the payload to
     * be serialized.
     */
    private Object message;

    MqttPayload() {}

    void setSpecialMessage(boolean specialMessage) {
        this.specialMessage = specialMessage;
    }

    void setTextType(int textType) {
        this.textType = textType;
    }

    void setMine(boolean mine) {
        this.mine = mine;
    }

    void setSendDate(long sendDate) {
        this.sendDate = sendDate;
    }

    void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    void setMessage(Object message) {
        this.message = message;
    }

    public boolean isSpecialMessage() {
        return specialMessage;
    }

    public int getTextType() {
        return textType;
    }

    public boolean isMine() {
        return mine;
    }

    public long getSendDate() {
        return sendDate;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Object getMessage() {
        return message;
    }
}
