/* Stand-in for the J2ME-to-Android bridge: the named record store does not exist. */
package javax.microedition.rms;

public class RecordStoreNotFoundException extends RecordStoreException {
	public RecordStoreNotFoundException(String message) {
		super(message);
	}
}
