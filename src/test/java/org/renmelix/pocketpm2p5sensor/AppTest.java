package org.renmelix.pocketpm2p5sensor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Switch;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Starts the app as the host does, with the simulated sensor on the USB port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimulatedSensor.class)
public abstract class AppTest {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected Globals globals;

	protected void start(String... permissions) {
		globals = (Globals) RuntimeEnvironment.getApplication();
		shadowOf(globals).grantPermissions(permissions.length > 0 ? permissions
				: new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION});
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		activity = controller.get();
	}

	/** Starts the app, plugs the sensor in and switches Measure on. */
	protected void measure() throws InterruptedException {
		start();
		SimulatedSensor.attach(activity);
		measureSwitch().setChecked(true);
		SimulatedSensor.awaitCommand("POWON");
	}

	private int handledMark;

	/** Waits until the app has handled every line the sensor has sent. */
	protected void handled() throws InterruptedException {
		int mark = ++handledMark;
		SimulatedSensor.sendLine(">SUSPEND TERM=" + mark);
		waitFor("the app to handle the sensor's lines", () -> globals.SENSOR_SUSPENDTERM == mark);
	}

	protected Switch measureSwitch() {
		return activity.findViewById(R.id.Measure_Switch);
	}

	protected boolean select(int itemId) {
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(itemId);
		boolean handled = activity.onOptionsItemSelected(item);
		idle();
		return handled;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, or fails after five seconds. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Destroys the view's surface while its draw loop waits to draw a frame: the loop must end first. */
	protected static void destroyMidFrame(SurfaceView view) throws InterruptedException {
		SurfaceHolder holder = view.getHolder();
		SurfaceHolder.Callback callback = (SurfaceHolder.Callback) view;
		Thread destroy = new Thread(() -> callback.surfaceDestroyed(holder));
		synchronized (holder) {	// the loop draws only while it holds the holder
			callback.surfaceCreated(holder);
			waitFor("the draw loop", () -> loopState(view.getClass()) == Thread.State.BLOCKED);
			destroy.start();
			destroy.join(300);
			assertTrue("the surface went while the loop was drawing", destroy.isAlive());
		}
		destroy.join();
		assertNull(loopState(view.getClass()));
	}

	private static Thread.State loopState(Class<?> type) {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().equals(type.getName()) && frame.getMethodName().equals("run")) return thread.getKey().getState();
			}
		}
		return null;
	}

	@After
	public void stop() {
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}
}
