/*
 * Holds one shared Context in a static field; get returns null until set is called.
 */
package com.king.analytics;

import android.content.Context;

public class DefoldContext {
	private static Context mContext = null;
	
	public static void set(Context context) {
		mContext = context;
	}
	
	public static Context get() {
		return mContext;
	}

}
