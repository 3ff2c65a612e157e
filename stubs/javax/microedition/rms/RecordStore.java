/*
 * Stand-in for the J2ME-to-Android bridge: named record stores, each a file in the app's files
 * folder, so they survive a restart. Records are numbered 1, 2, 3... in the order they are added.
 */
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class RecordStore {
	private final File file;
	private final Vector records = new Vector();

	private RecordStore(File f) {
		file = f;
	}

	private static File fileOf(String name) {
		File dir = new File(MIDlet.DEFAULT_MIDLET.getActivity().getFilesDir(), "rms");
		dir.mkdirs();
		StringBuffer safe = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			safe.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' ? String.valueOf(c)
					: "%" + Integer.toHexString(c));
		}
		return new File(dir, safe + ".rs");
	}

	public static synchronized RecordStore openRecordStore(String name, boolean createIfNecessary)
			throws RecordStoreException {
		// Makes a fresh object each call, unlike MIDP, which returns the already open store;
		// separate opens here keep separate copies.
		RecordStore rs = new RecordStore(fileOf(name));
		if (rs.file.exists()) {
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(rs.file));
				try {
					int count = in.readInt();
					for (int i = 0; i < count; i++) {
						byte[] data = new byte[in.readInt()];
						in.readFully(data);
						rs.records.addElement(data);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new RecordStoreException(e.getMessage());
			}
		} else if (createIfNecessary) {
			rs.write();
		} else {
			throw new RecordStoreNotFoundException(name);
		}
		return rs;
	}

	public static synchronized void deleteRecordStore(String name) throws RecordStoreException {
		File f = fileOf(name);
		if (!f.exists())
			throw new RecordStoreNotFoundException(name);
		f.delete();
	}

	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
		synchronized (RecordStore.class) {
			records.addElement(copy(data, offset, numBytes));
			write();
			return records.size();
		}
	}

	public byte[] getRecord(int recordId) throws RecordStoreException {
		check(recordId);
		byte[] data = (byte[]) records.elementAt(recordId - 1);
		// An empty record gives an empty array here; MIDP returns null for a record with no data.
		return copy(data, 0, data.length);
	}

	public void setRecord(int recordId, byte[] data, int offset, int numBytes) throws RecordStoreException {
		synchronized (RecordStore.class) {
			check(recordId);
			records.setElementAt(copy(data, offset, numBytes), recordId - 1);
			write();
		}
	}

	/**
	 * Does nothing here, unlike MIDP, where a closed store rejects later calls.
	 */
	public void closeRecordStore() {
	}

	private void check(int recordId) throws InvalidRecordIDException {
		if (recordId < 1 || recordId > records.size())
			throw new InvalidRecordIDException("" + recordId);
	}

	private static byte[] copy(byte[] data, int offset, int len) {
		byte[] out = new byte[len];
		System.arraycopy(data, offset, out, 0, len);
		return out;
	}

	private void write() throws RecordStoreException {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.writeInt(records.size());
				for (int i = 0; i < records.size(); i++) {
					byte[] data = (byte[]) records.elementAt(i);
					out.writeInt(data.length);
					out.write(data);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.getMessage());
		}
	}
}
