/*
 * Checks the first screen of a fresh install. The test asks the package manager for the launcher
 * intent and opens the activity it names. The launcher is expected to pass straight on to the
 * registration status screen, which must show its retailer id and password fields.
 */
package com.vallanor.pos.fertilizersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

public class AppStartTest extends TestSupport {

	@Test
	public void launcherOpensRegistrationStatusOnFreshInstall() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is resolved from the intent's component rather than named directly,
		// so the test follows whatever the manifest declares as launcher.
		open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);

		Activity screen = openNext();
		assertEquals(GetUidStatusRegActivity.class, screen.getClass());
		assertNotNull(screen.findViewById(R.id.checkUidRegRetId));
		assertNotNull(screen.findViewById(R.id.checkUidRegRetPwd));
	}
}
