/*
 * Checks the main screen after start: the readout surface is present, the measure switch is off,
 * the graph button is visible, the options menu has seven items and mFace is set. A second test
 * checks that the readout's draw loop ends before its surface is destroyed. A third starts with
 * the camera permission withheld: the app asks for it, and when it is refused the app shows
 * msg_not_started and finishes.
 */
package org.renmelix.pocketpm2p5sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {
	@Test
	public void startsWithReadoutSwitchGraphButtonAndMenu() {
		start();
		assertFalse(activity.isFinishing());
		assertNotNull(activity.findViewById(R.id.indicate_surface_view));
		assertFalse(measureSwitch().isChecked());
		View graph = activity.findViewById(R.id.btn_1);
		assertEquals(View.VISIBLE, graph.getVisibility());
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(7, menu.size());
		assertTrue(globals.mFace != null);
	}

	@Test
	public void readoutDrawLoopEndsBeforeItsSurfaceGoes() throws InterruptedException {
		start();
		destroyMidFrame(activity.findViewById(R.id.indicate_surface_view));
	}

	@Test
	public void missingCameraIsAskedForAndRefusalToastsAndFinishes() {
		// Only these two are granted, so CAMERA must be the one permission requested.
		start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
		assertFalse(activity.isFinishing());
		// The refusal is fed in directly, as the answer to the request the activity made.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.msg_not_started), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
