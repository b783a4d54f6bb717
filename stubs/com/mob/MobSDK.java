package com.mob;

import android.content.Context;

/** Stand-in for the host framework's SDK entry: it holds the app's Context. */
public class MobSDK {
	private static Context context;

	public static void init(Context context) {
		MobSDK.context = context;
	}

	public static Context getContext() {
		return context;
	}
}
