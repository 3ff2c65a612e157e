/* Stand-in for the J2ME-to-Android bridge: no record has that id. */
package javax.microedition.rms;

public class InvalidRecordIDException extends RecordStoreException {
	public InvalidRecordIDException(String message) {
		super(message);
	}
}
