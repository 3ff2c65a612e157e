/* Stand-in for the J2ME-to-Android bridge: a connection that can be closed. */
package javax.microedition.io;

import java.io.IOException;

public interface Connection {
	void close() throws IOException;
}
