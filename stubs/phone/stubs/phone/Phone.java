/*
 * Stand-in for the phone (the app's host), run in Robolectric: it starts the launcher activity,
 * keeps the activity stack as Android would, and gives the input a person gives a phone (taps,
 * text, GPS fixes, Back and MENU keys, time passing). Its window gives each SurfaceView a surface
 * (WindowSurface). It shows the screen as its visible texts and as a PNG. No game logic lives here.
 *
 * Commands, one a line (stdin, or the file in -Dphone.script):
 *   tap ID | type ID TEXT | gps LAT LON [SPEED BEARING ACCURACY] | back | menu | wait SECONDS
 *   | screen [FILE.png] | quit
 * ID is a view's id name in the app (e.g. btnProfile) or in android (e.g. button1), or the text
 * shown on a button or in a list row (that taps the row); tap takes the rest of the line.
 */
package stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private Application app;

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
	}

	/** The start: reads commands until quit or the end of input. */
	@Test
	public void run() throws Exception {
		String script = System.getProperty("phone.script");
		BufferedReader in = new BufferedReader(script == null
				? new InputStreamReader(System.in) : new FileReader(script));
		start();
		print(screen());
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				String shown = command(line.trim());
				if (shown != null) {
					print(shown);
				}
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
		}
	}

	/** Installs and launches the app as a phone does: permissions granted, GPS on. */
	public Phone start() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.VIBRATE, Manifest.permission.READ_PHONE_STATE);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A phone has a device id (IMEI).
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// Every sound file plays for an hour: Robolectric posts each end of a looping sound twice, so
		// the looping menu music with a short length would flood the main looper.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		stack.push(Robolectric.buildActivity(activityClass(launch), launch).setup());
		showTop(true);
		settle();
		return this;
	}

	/** Runs one command; returns what to print, or null. */
	public String command(String line) throws Exception {
		String[] w = line.split("\\s+", 3);
		switch (w[0]) {
		case "tap":
			tap(line.substring(w[0].length()).trim());
			break;
		case "type":
			type(w[1], w.length > 2 ? w[2] : "");
			break;
		case "gps":
			String[] n = line.split("\\s+");
			gps(Double.parseDouble(n[1]), Double.parseDouble(n[2]),
					n.length > 3 ? Float.parseFloat(n[3]) : 0f, n.length > 4 ? Float.parseFloat(n[4]) : 0f,
					n.length > 5 ? Float.parseFloat(n[5]) : 5f);
			break;
		case "back":
			top().onBackPressed();
			break;
		case "menu":
			key(KeyEvent.KEYCODE_MENU);
			break;
		case "wait":
			waitSeconds(Double.parseDouble(w[1]));
			break;
		case "screen":
			if (w.length > 1) {
				png(w[1]);
			}
			return screen();
		default:
			throw new IllegalArgumentException("unknown command " + w[0]);
		}
		settle();
		return null;
	}

	public Activity top() {
		return stack.peek().get();
	}

	public void tap(String id) {
		View v = find(id);
		if (!v.isEnabled()) {
			throw new IllegalStateException(id + " is disabled");
		}
		// A text in a list row taps the row, as a finger on the list does.
		View row = v;
		while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		if (row.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
		settle();
	}

	public void type(String id, String text) {
		((TextView) find(id)).setText(text);
		settle();
	}

	/** A fix from the GPS provider, as the phone's receiver gives it. */
	public void gps(double latitude, double longitude, float speed, float bearing, float accuracy) {
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setSpeed(speed);
		fix.setBearing(bearing);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(fix);
		settle();
	}

	public void key(int keyCode) {
		Activity a = top();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		settle();
	}

	/** Lets time pass, for the app's own timers and threads and for the main looper. */
	public void waitSeconds(double seconds) throws InterruptedException {
		for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			settle();
		}
	}

	/** The visible texts of the top activity and of the dialogs over it, one a line. */
	public String screen() {
		StringBuilder out = new StringBuilder("[" + top().getClass().getSimpleName() + "]\n");
		for (View root : roots()) {
			texts(root, out);
		}
		return out.toString();
	}

	/** Draws the top activity's window, and the dialogs over it in the middle, into a PNG file. */
	public void png(String file) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View v : roots()) {
			canvas.save();
			canvas.translate((root.getWidth() - v.getWidth()) / 2f, (root.getHeight() - v.getHeight()) / 2f);
			v.draw(canvas);
			canvas.restore();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Runs what is due on the main thread and follows activities started or finished. */
	public void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (boolean changed = true; changed;) {
			changed = false;
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				showTop(false);
				stack.peek().pause().stop();
				stack.push(Robolectric.buildActivity(activityClass(next), next).setup());
				showTop(true);
				changed = true;
			} else if (stack.size() > 1 && top().isFinishing()) {
				showTop(false);
				stack.pop().pause().stop().destroy();
				stack.peek().restart().resume();
				showTop(true);
				changed = true;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Gives each SurfaceView of the top screen its surface once laid out, or takes it back. */
	private void showTop(boolean shown) {
		if (shown) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		showSurfaces(top().getWindow().getDecorView(), shown);
	}

	private static void showSurfaces(View v, boolean shown) {
		if (v instanceof SurfaceView) {
			((WindowSurface) Shadow.extract(v)).setShown(shown);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				showSurfaces(((ViewGroup) v).getChildAt(i), shown);
			}
		}
	}

	private View find(String id) {
		for (View root : reversed(roots())) {
			View v = byId(root, id);
			if (v == null) {
				v = byText(root, id);
			}
			if (v != null && v.isShown()) {
				return v;
			}
		}
		throw new IllegalArgumentException("no view " + id + " on the screen");
	}

	private View byId(View root, String name) {
		Context c = root.getContext();
		int id = c.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0) {
			id = c.getResources().getIdentifier(name, "id", "android");
		}
		return id == 0 ? null : root.findViewById(id);
	}

	private static View byText(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equalsIgnoreCase(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = byText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		roots.add(top().getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.getWindow() != null) {
				roots.add(d.getWindow().getDecorView());
			}
		}
		return roots;
	}

	private static List<View> reversed(List<View> list) {
		List<View> r = new ArrayList<>(list);
		java.util.Collections.reverse(r);
		return r;
	}

	private void texts(View v, StringBuilder out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
			if (t != null && t.length() > 0 || !name.isEmpty()) {
				out.append(name).append(t).append(v.isEnabled() ? "" : " (disabled)").append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), out);
			}
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static void print(String s) {
		System.out.print(s);
		System.out.flush();
	}
}
