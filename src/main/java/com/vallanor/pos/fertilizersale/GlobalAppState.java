/*
 * Sets up the app at start: it installs a process-wide handler that, on any uncaught exception,
 * starts the log-sending activity by its action and then exits the process. It then passes
 * resources to GlobalVariables, creates the mFMS folder on external storage and prepares the
 * database.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class GlobalAppState extends Application {

	String TAG = "GlobalAppState";
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "inside onCreate");
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				handleUncaughtException(thread, e);
			}
		});
		GlobalVariables.setResources(getResources());
		try {
			// mkdirs simply returns false when the folder already exists. The update download
			// later writes its APK into this folder.
			new File(Environment.getExternalStorageDirectory(), "mFMS").mkdirs();
			new DBHelper(this).createDataBase();
		} catch (IOException e) {
			Log.e(TAG, "createDataBase", e);
		}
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
