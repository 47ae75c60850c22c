package com.vallanor.pos.fertilizersale;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

public class GlobalAppState extends Application {

	String TAG = "GlobalAppState";
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "inside onCreate");
	}
	
	public void handleUncaughtException(Thread thread, Throwable e) {
		Log.e(TAG, "inside handleUncaughtException");

		Intent intent = new Intent();
		intent.setAction("com.omneagate.SEND_LOG");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		System.exit(1);

		
	}
}
