/* Stand-in for the J2ME-to-Android bridge: the base of the record store errors. */
package javax.microedition.rms;

public class RecordStoreException extends Exception {
	public RecordStoreException(String message) {
		super(message);
	}
}
