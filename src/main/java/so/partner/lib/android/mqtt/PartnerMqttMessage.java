/*
 * Gson-mapped message payload with JSON fields "sId" and "text".
 */
package so.partner.lib.android.mqtt;

import com.google.gson.annotations.SerializedName;

class PartnerMqttMessage {
	@SerializedName("sId")
	String sId;

	@SerializedName("text")
	String text;
}
