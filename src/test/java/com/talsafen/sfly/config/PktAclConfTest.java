/*
 * Checks that PktAclConf keeps the app's own package in its list, while a lock package such as the
 * YouTube one leaves the list after delLockPkt. The plain Application class is used so the app's
 * own Application subclass does not run here.
 */
package com.talsafen.sfly.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PktAclConfTest {

	@Test
	public void lockPackagesLeaveTheListOnlyWhenUnlocked() {
		PktAclConf acl = new PktAclConf(RuntimeEnvironment.getApplication());
		assertTrue(acl.isInAcl("com.talsafen.sfly"));
		assertTrue(acl.isInAcl("com.google.android.youtube"));
		acl.delLockPkt();
		assertFalse(acl.isInAcl("com.google.android.youtube"));
		assertTrue(acl.isInAcl("com.talsafen.sfly"));
	}
}
