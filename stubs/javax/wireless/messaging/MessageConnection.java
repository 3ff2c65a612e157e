/* Stand-in for the J2ME-to-Android bridge: a connection that sends messages; newMessage gives a TextMessage. */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	TextMessage newMessage(int type);

	void send(Message msg) throws IOException;
}
