/* Stand-in for the J2ME-to-Android bridge: the HTTP connection type, with the members the code names. */
package javax.microedition.io;

import java.io.IOException;

public interface HttpConnection extends Connection {
	int HTTP_MOVED_PERM = 301;
	int HTTP_MOVED_TEMP = 302;
	int HTTP_SEE_OTHER = 303;
	int HTTP_TEMP_REDIRECT = 307;

	void setRequestProperty(String key, String value) throws IOException;

	int getResponseCode() throws IOException;

	String getHeaderField(String name) throws IOException;

	String getHost();

	int getPort();
}
