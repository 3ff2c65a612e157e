/*
 * Plays one asset sound at a time through a single shared MediaPlayer guarded by mutex. playSound
 * releases any current player, resolves the alias to an asset path, opens its descriptor and hands
 * preparation to a new thread. That thread takes the same lock, so it runs only after playSound
 * has left its synchronized block. The static l_looped and l_fd pass the arguments to that thread.
 * The block flag stays set from a request until the thread starts the player or fails, and
 * requests arriving meanwhile return without playing.
 */
package com.norbetor.pharo.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.norbetor.pharo.core.App;

import javax.microedition.midlet.MIDlet;

public class PharoSoundImpl {
	public static AssetFileDescriptor l_fd;

	public static boolean l_looped;
	private static int MAXVOLUME=60;
	private static int SNDPOSTSLEEP=0;
	private static int CACHESIZE=1;
	static MediaPlayer m_Mp=null;
	static Object mutex=new Object();
	// set while a sound is being started, so overlapping requests are ignored
	static boolean block=false;
	public static void preload(String soundAlias) {
	}
	public static void stopSound() {
		// playSound calls this while already holding mutex; Java monitors are reentrant, so this
		// does not deadlock.
		synchronized (mutex) {
			if (m_Mp!=null) {
				try {
					m_Mp.stop();
				} catch (Exception ex) {
				}
				// A player that cannot stop (never prepared) is released all the same.
				m_Mp.release();
				m_Mp=null;

			}
		}
	}
	public static void playSound(String soundAlias,boolean musicLooped) {
		synchronized (mutex) {

			if (block) {
				return;
			}
			block=true;
			if (soundAlias==null) {
				block=false;
				return;
			}
			stopSound();
			m_Mp=new MediaPlayer();

			String sFilename = App.getGlobalValue(soundAlias);
			if (sFilename==null||sFilename.length()==0) {
				block=false;
				return;
			}
			// Only one leading separator is removed, e.g. "/snd/a.ogg" becomes "snd/a.ogg", since
			// asset paths are relative to the assets root.
			if (sFilename.charAt(0)=='/'||sFilename.charAt(0)=='\\') {
				sFilename=sFilename.substring(1);
			}

			try {
				AssetManager a = MIDlet.DEFAULT_MIDLET.getActivity().getAssets();
				// openFd throws when the asset is missing, and the outer catch then releases the
				// new player.
				final AssetFileDescriptor fd = a.openFd(sFilename);
				try {
					// the player is prepared and started on a separate thread
					Runnable r = new Runnable() {
						public void run() {
							try {
								// This waits until playSound releases mutex, so the values stored
								// just before the thread starts are already in place.
								synchronized (mutex) {
									m_Mp.setLooping(l_looped);
									m_Mp.setDataSource(l_fd.getFileDescriptor(),l_fd.getStartOffset(),l_fd.getLength());
									m_Mp.prepare();
									m_Mp.start();									
									block = false;
								}
							} catch (Exception e) {
								// On failure the player is released and block is cleared so
								// later play requests are not ignored forever.
								Log.i("Sound", "prepare error:" + e.getMessage());
								synchronized (mutex) {
									if (m_Mp != null) m_Mp.release();
									m_Mp = null;
									block=false;
								}
							} finally {
								try {
									// The descriptor is closed on success and failure alike, after
									// setDataSource has used it.
									fd.close();
								} catch (Exception e) {
								}
							}
						}
					};
					l_looped = musicLooped;
					l_fd = fd;
					new Thread(r).start();							
				} catch (Exception e) {
					Log.i("Sound", "mp error:" + e.getMessage());
					m_Mp=null;
					block=false;
				}
			} catch (Exception e) {
				try {
					Log.i("Sound", "fd error:" + e.getMessage());
					m_Mp.release();
					m_Mp=null;
					block=false;
				} catch (Exception e1) {
					Log.i("Sound", "error:" + e1.getMessage());
					m_Mp=null;
					block=false;
				}
			}
			
		}
	}
	/**
	 * Always true.
	 */
	public static boolean soundSupported() {
		return true;
	}
}
