/*
 * Stand-in for the J2ME-to-Android bridge: opens "sms://NUMBER" as a MessageConnection whose
 * send hands the text to Android's SmsManager. Other schemes are not offered.
 */
package javax.microedition.io;

import android.telephony.SmsManager;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Connector {
	public static Connection open(String url) throws ConnectionNotFoundException {
		if (url.startsWith("sms://"))
			return new SmsConnection(url.substring(6));
		throw new ConnectionNotFoundException(url);
	}

	private static class SmsConnection implements MessageConnection {
		private final String number;

		SmsConnection(String number) {
			this.number = number;
		}

		public TextMessage newMessage(int type) {
			return new TextMessage() {
				private String text;

				public void setPayloadText(String data) {
					text = data;
				}

				public String getPayloadText() {
					return text;
				}
			};
		}

		public void send(Message msg) {
			SmsManager.getDefault().sendTextMessage(number, null, ((TextMessage) msg).getPayloadText(), null, null);
		}

		public void close() {
		}
	}
}
