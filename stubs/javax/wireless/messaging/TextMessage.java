/* Stand-in for the J2ME-to-Android bridge: a message carrying text. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);

	String getPayloadText();
}
