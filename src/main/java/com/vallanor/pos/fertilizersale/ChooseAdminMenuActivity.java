/*
 * Shows the admin menu as a grid whose items depend on the shop user type held in GlobalVariables,
 * and starts the matching screen or action on a tap. Type 1 gets six items and type 2 gets three;
 * any other type also sees three items, but no tap does anything. Update App downloads an APK over
 * FTP in a background task. It opens the system installer only if the APK has this app's package
 * name and the same signing certificates; otherwise the dialog closes and a failure toast appears.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class ChooseAdminMenuActivity extends Activity {
	String TAG = "ChooseAdminMenuActivity";
	CustomProgressDialog progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_menu);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		DBHelper dbHelper = new DBHelper(ChooseAdminMenuActivity.this);
		dbHelper.getLoginType();
		dbHelper.close();
		List<GridMenuDto> GridMenuDtoList = loadMenuList();
		GridView miscellaneousMenu = findViewById(R.id.nflMenuGrid);
		// Create Adapter and set to GridView
		miscellaneousMenu.setAdapter(new MiscellaneousAdapter(this,
				GridMenuDtoList));
		miscellaneousMenu.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int i,
					long arg3) {

				try {
					// Positions must match loadMenuList's order: for type 1, indices 0 to 5 are
					// Device Details, Maintenance, Set Date/Time, Update App, Update Mobile,
					// Update Pos Pin; type 2 drops Maintenance and the last two, so Set Date/Time
					// is 1 and Update App is 2.
					if (GlobalVariables.getshopUserType().equalsIgnoreCase("1")) {
						if (i == 0) {
							startActivity(new Intent(ChooseAdminMenuActivity.this, DeviceDetailsActivity.class));
						} else if (i == 1) {
							startActivity(new Intent(ChooseAdminMenuActivity.this, AddDeleteUserActivity.class));
						} else if (i == 2) {
							startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
						} else if (i == 3) {
							// Kept in the field so the FTP task can dismiss it when it ends.
							progressBar = new CustomProgressDialog(ChooseAdminMenuActivity.this);
							progressBar.setCanceledOnTouchOutside(false);
							progressBar.show();
							new ftpProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else if (i == 4) {
							startActivity(new Intent(ChooseAdminMenuActivity.this, UpdateMobileActivity.class));
						} else if (i == 5) {
							startActivity(new Intent(ChooseAdminMenuActivity.this, UpdatePinActivity.class));
						}					
					} else if (GlobalVariables.getshopUserType().equalsIgnoreCase("2")) {
						if (i == 0) {
							startActivity(new Intent(ChooseAdminMenuActivity.this, DeviceDetailsActivity.class));
						} else if (i == 1) {
							startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
						} else if (i == 2) {
							progressBar = new CustomProgressDialog(ChooseAdminMenuActivity.this);
							progressBar.setCanceledOnTouchOutside(false);
							progressBar.show();
							new ftpProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				} catch (Exception e) {
					// Any exception, including one from a null user type, is only logged.
					Log.e(TAG, "exception abc..." + e);
				}

			}
		});

	}

	/**
	 * Adding Maintenance and the last two items only for type 1 shifts the indices that the click
	 * handler relies on.
	 */
	private List<GridMenuDto> loadMenuList() {
		List<GridMenuDto> GridMenuDtoList = new ArrayList<>();
		GridMenuDto GridMenuDto1 = new GridMenuDto("Device Details", "");
		GridMenuDto GridMenuDto2 = new GridMenuDto("Maintenance", "");
		GridMenuDto GridMenuDto3 = new GridMenuDto("Set Date/Time", "");
		GridMenuDto GridMenuDto4 = new GridMenuDto("Update App", "");
		GridMenuDto GridMenuDto5 = new GridMenuDto("Update Mobile", "");
		GridMenuDto GridMenuDto6 = new GridMenuDto("Update Pos Pin", "");

		GridMenuDtoList.add(GridMenuDto1);
		Log.e(TAG, "shop user type..." + GlobalVariables.getshopUserType());
		if (GlobalVariables.getshopUserType().equalsIgnoreCase("1")) {
			GridMenuDtoList.add(GridMenuDto2);
		}
		GridMenuDtoList.add(GridMenuDto3);
		GridMenuDtoList.add(GridMenuDto4);
		if (GlobalVariables.getshopUserType().equalsIgnoreCase("1")) {
			GridMenuDtoList.add(GridMenuDto5);
			GridMenuDtoList.add(GridMenuDto6);
		}
		return GridMenuDtoList;
	}

	/**
	 * Connects, checks the greeting reply code, logs in, lists files only for logging, then
	 * downloads appname into the mFMS folder on external storage under the same name. It returns
	 * retrieveFile's result; any exception, including the bad-reply one thrown here, is caught and
	 * logged, so the caller gets false rather than an exception.
	 */
	private boolean connectToFTP(String host, String user, String password, String appname) throws Exception {
		boolean status = false;
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(host);
			System.out.println("FTP Connected");
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new Exception("Exception in connecting to FTP Server");
			}
			ftp.login(user, password);
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// Binary type keeps the APK bytes unchanged, and passive mode has the client open the
			// data connection.
			ftp.enterLocalPassiveMode();

			// listing the files on the server
			FTPFile[] files = ftp.listFiles();

			for (int i = 0; i < files.length; i++) {
				Log.e("xml service", "-------[" + files[i].getName() + "]---------------------");
			}

			// create a local file and write the download into it
			String fileNameWithPath = Environment.getExternalStorageDirectory() + "/";
			// The mFMS folder must already exist; FileOutputStream does not create parent folders,
			// so a missing folder ends in a caught exception and false.
			FileOutputStream fos = new FileOutputStream(fileNameWithPath + "mFMS/" + appname);
			// True only when the server reports the transfer complete.
			status = ftp.retrieveFile(appname, fos);
			if (ftp.isConnected()) {
				try {
					ftp.logout();
					ftp.disconnect();
				} catch (IOException f) {
					f.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return status;
	}

	/**
	 * True only when the archive parses, has at least one signature, carries this app's package
	 * name, and has a signature set equal to the installed app's; comparing HashSets ignores order
	 * and duplicates, and any exception gives false.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			Log.e("xmlservice", "signature check..." + e);
			return false;
		}
	}

	private class ftpProcess extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				// The signature check reads the same path the download wrote, so both names must
				// stay in step.
				boolean ftpsuccess = connectToFTP(getString(R.string.ftp_host), "FTP_USER", "FTP_PASSWORD", "fertilizer_vallanor_big.apk");
				File apkFile = new File(Environment.getExternalStorageDirectory() + "/mFMS/fertilizer_vallanor_big.apk");
				if (ftpsuccess && isSignedLikeThisApp(apkFile)) {
					progressBar.dismiss();
					// Asks the system package installer to open the downloaded APK through a file
					// Uri.
					Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(
							Uri.fromFile(apkFile),
							"application/vnd.android.package-archive");

					promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(promptInstall);
					return "success";
				}
			} catch (Exception e) {
				Log.e("xmlservice", "ftpprocess..." + e);
			}
			return "failure";
		}

		protected void onPostExecute(String str) {
			// On success the dialog was already dismissed in doInBackground, so only failure is
			// handled here.
			if (!str.equals("success")) {
				progressBar.dismiss();
				Toast.makeText(ChooseAdminMenuActivity.this, "App update failed. Please try again.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
