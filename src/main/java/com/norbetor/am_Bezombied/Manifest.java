/*
 * Holds the Android vibrate permission name as a string constant.
 */
package com.norbetor.am_Bezombied;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String VIBRATE="android.permission.VIBRATE";
	}
}
