/*
 * Stand-in for the phone. Runs the app under Robolectric as a device would: the manifest's
 * Application and LAUNCHER activity with real layouts, against the backend stand-in on a loopback
 * port (the app's server setting points at it). It plays the system around the app: it follows
 * started activities and services, returns activity results, answers permission dialogs as a user
 * tapping Allow, and keeps the main looper running in step with the clock; the VPN device is
 * ShadowVpnConsent, ShadowVpnBuilder and ShadowTunInterface. Before the app starts, the phone has
 * a few other apps installed and is on Wi-Fi (Booted). Commands come on
 * standard input; after each it prints what the screen shows (views with id names and texts,
 * dialogs, popups, toasts):
 *   show | tap <id> [index] | type <id> <text> | back | wait <ms> | shot <file.png> | quit
 */
package com.talsafen.sfly.stub.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.stub.backend.Backend;
import com.talsafen.sfly.utils.ServerApi;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Phone {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * The phone as it is when the app's process starts: other apps installed (each with a label, a
	 * launcher activity and its own uid; the video app is one the ad blocking knows) and Wi-Fi
	 * connected with a private address. Then the manifest's SFlyApplication starts as usual.
	 */
	public static class Booted extends SFlyApplication {
		private static final String[][] APPS = {
				{"com.example.chat", "Chat"}, {"com.example.maps", "Maps"},
				{"com.example.news", "News"}, {"com.youku.phone", "Youku"}};

		@Override
		public void onCreate() {
			ShadowPackageManager packages = shadowOf(getPackageManager());
			for (int i = 0; i < APPS.length; i++) {
				PackageInfo info = new PackageInfo();
				info.packageName = APPS[i][0];
				info.applicationInfo = new ApplicationInfo();
				info.applicationInfo.packageName = APPS[i][0];
				info.applicationInfo.nonLocalizedLabel = APPS[i][1];
				info.applicationInfo.uid = 10100 + i;
				info.requestedPermissions = new String[] {"android.permission.INTERNET"};
				info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
				packages.installPackage(info);
				ComponentName launcher = new ComponentName(APPS[i][0], APPS[i][0] + ".MainActivity");
				packages.addActivityIfNotPresent(launcher);
				IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
				filter.addCategory(Intent.CATEGORY_LAUNCHER);
				packages.addIntentFilterForActivity(launcher, filter);
				packages.setNameForUid(info.applicationInfo.uid, info.packageName);
			}
			WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
			wifi.setWifiEnabled(true);
			WifiInfo connection = ShadowWifiInfo.newInstance();
			try {
				shadowOf(connection).setInetAddress(InetAddress.getByName("192.168.1.23"));
			} catch (UnknownHostException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(wifi).setConnectionInfo(connection);
			shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			super.onCreate();
		}
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowTunInterface.class,
			instrumentedPackages = "com.talsafen.sfly.utils", application = Booted.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Session {
		private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
		private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
		private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

		/** An activity on the back stack, with the one that started it and its request code. */
		private static class Screen {
			ActivityController<? extends Activity> controller;
			Activity starter;
			Intent intent;
			int requestCode;
			boolean stopped;
		}

		private Application app;
		private final List<Screen> stack = new ArrayList<Screen>();
		private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
		private long realStart;
		private long clockStart;
		private int toastsSeen;
		private int startId;

		@Test
		public void run() throws Exception {
			app = RuntimeEnvironment.getApplication();
			boot();
			realStart = System.currentTimeMillis();
			clockStart = SystemClock.uptimeMillis();
			// The phone's shared storage is mounted.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// with its standard Download folder (names there are case-insensitive on the phone)
			new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
			Backend.start(0);
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString(ServerApi.KEY_SERVER_URL, Backend.baseUrl()).commit();
			System.out.println("phone: backend at " + Backend.baseUrl());
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			command(() -> open(launch, -1));
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				String[] w = line.trim().split("\\s+", 3);
				if (w[0].equals("quit")) {
					break;
				}
				if (!w[0].isEmpty()) {
					command(() -> run(w));
				}
			}
			Backend.stop();
		}

		/**
		 * The phone is booted before the app starts: the host loads the framework's window, view,
		 * text and graphics classes once, so that their loading does not hold up the app's first
		 * screen (the splash screen times itself by the real clock).
		 */
		private void boot() {
			ActivityController<Activity> boot = Robolectric.buildActivity(Activity.class).setup();
			LinearLayout layout = new LinearLayout(boot.get());
			layout.addView(new EditText(boot.get()));
			layout.addView(new Button(boot.get()));
			layout.addView(new ListView(boot.get()));
			boot.get().setContentView(layout);
			new Dialog(boot.get()).show();
			shadowOf(Looper.getMainLooper()).idle();
			boot.get().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
			boot.pause().stop().destroy();
			ShadowDialog.reset();
		}

		private interface Step {
			void run() throws Exception;
		}

		/** Runs one command, lets the app settle, then prints the screen. A crash is printed, not fatal. */
		private void command(Step step) {
			try {
				step.run();
				settle(1000);
			} catch (Throwable t) {
				System.out.println("phone: the app crashed:");
				t.printStackTrace(System.out);
			}
			print();
		}

		private void run(String[] w) throws Exception {
			switch (w[0]) {
				case "show":
					break;
				case "tap":
					tap(w);
					break;
				case "type": {
					View v = find(w[1]);
					// The text is set in one step, unlike typing on a phone, where the keyboard
					// sends each character. A TextWatcher sees a single change, and a view that is
					// not a TextView is left as it is without a message.
					if (v instanceof TextView) {
						((TextView) v).setText(w.length > 2 ? w[2] : "");
					}
					break;
				}
				case "back":
					back();
					break;
				case "wait":
					settle(Long.parseLong(w[1]));
					break;
				case "shot":
					shot(w[1]);
					break;
				default:
					System.out.println("commands: show | tap <id> [index] | type <id> <text> | back | wait <ms> | shot <file.png> | quit");
			}
		}

		// ---- the system around the app ----

		/**
		 * Lets time pass: background threads run, and the main looper's clock is kept in step with
		 * the real one, running what falls due.
		 */
		private void settle(long ms) throws Exception {
			long end = System.currentTimeMillis() + ms;
			do {
				Thread.sleep(50);
				long behind = System.currentTimeMillis() - realStart - (SystemClock.uptimeMillis() - clockStart);
				// Unlike a phone's clock, the main looper's clock moves only while settle runs and
				// stands still between commands. The next settle then jumps it forward by all the
				// real time missed, so delayed messages that fell due in the meantime run late and
				// together.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
				follow();
			} while (System.currentTimeMillis() < end);
		}

		/**
		 * Carries out what the app asked of the system: activity and service starts, stops,
		 * finishes; again while that makes the app ask for more.
		 */
		private void follow() throws Exception {
			boolean more = true;
			while (more) {
				followOnce();
				more = shadowOf(app).peekNextStartedActivityForResult() != null || shadowOf(app).peekNextStartedService() != null;
			}
		}

		private void followOnce() throws Exception {
			ShadowActivity.IntentForResult next;
			while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
				open(next.intent, next.requestCode);
			}
			Intent intent;
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				stopService(intent.getComponent().getClassName());
			}
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				startService(intent);
			}
			for (String name : new ArrayList<String>(services.keySet())) {
				if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
					stopService(name);
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().isFinishing()) {
					close(stack.get(i));
				}
			}
			Screen top = top();
			if (top != null && top.stopped && shadowOf(app).peekNextStartedActivityForResult() == null) {
				top.controller.restart().resume();
				top.stopped = false;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}

		private Screen top() {
			return stack.isEmpty() ? null : stack.get(stack.size() - 1);
		}

		private void open(Intent intent, int requestCode) throws Exception {
			Activity starter = top() == null ? null : top().controller.get();
			// Unlike Android, which shows a dialog the user may deny, every requested permission
			// is granted at once. The zero-filled results array reads as
			// PackageManager.PERMISSION_GRANTED for each name.
			if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
				String[] names = intent.getStringArrayExtra(PERMISSION_NAMES);
				System.out.println("phone: permission dialog " + Arrays.toString(names) + " -> Allow");
				shadowOf(app).grantPermissions(names);
				Intent data = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, new int[names.length]);
				shadowOf(starter).receiveResult(intent, Activity.RESULT_OK, data);
				return;
			}
			ComponentName component = intent.getComponent();
			if (component == null) {
				ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
				if (info != null) {
					component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
				}
			}
			// Unlike Android, which would start the other app's activity or show a chooser, an
			// intent for another package or for no resolvable activity is only reported. A caller
			// waiting for a result gets RESULT_CANCELED.
			if (component == null || !app.getPackageName().equals(component.getPackageName())) {
				System.out.println("phone: no app on this phone for " + intent);
				if (requestCode >= 0 && starter != null) {
					shadowOf(starter).receiveResult(intent, Activity.RESULT_CANCELED, null);
				}
				return;
			}
			Screen top = top();
			if (top != null && !top.stopped) {
				top.controller.pause().stop();
				top.stopped = true;
			}
			Screen screen = new Screen();
			screen.starter = starter;
			screen.intent = intent;
			screen.requestCode = requestCode;
			screen.controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
			stack.add(screen);
			try {
				screen.controller.setup();
			} catch (RuntimeException e) {
				stack.remove(screen);
				throw e;
			}
		}

		private void close(Screen screen) {
			stack.remove(screen);
			if (!screen.stopped) {
				screen.controller.pause().stop();
			}
			screen.controller.destroy();
			Activity done = screen.controller.get();
			if (screen.requestCode >= 0 && screen.starter != null && !screen.starter.isDestroyed()) {
				shadowOf(screen.starter).receiveResult(screen.intent, shadowOf(done).getResultCode(),
						shadowOf(done).getResultIntent());
			}
		}

		private void startService(Intent intent) throws Exception {
			ComponentName component = intent.getComponent();
			if (component == null) {
				ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
				component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			ServiceController<? extends Service> service = services.get(component.getClassName());
			if (service == null) {
				service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
				services.put(component.getClassName(), service);
				// Unlike Android, which calls onBind only when a client binds, onBind runs once
				// when the service is first started here. Its binder is registered for every later
				// bindService call, and a service that is only bound is never created.
				shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(intent));
			}
			// The start id comes from one counter shared by all services, unlike Android, where
			// each running service counts its own starts from 1. The flags are always 0.
			service.withIntent(intent).startCommand(0, ++startId);
		}

		private void stopService(String name) {
			ServiceController<? extends Service> service = services.remove(name);
			if (service != null) {
				service.destroy();
			}
		}

		// ---- the user ----

		private void tap(String[] w) {
			View v = find(w[1]);
			if (v == null) {
				return;
			}
			if (w.length > 2) {
				int index = Integer.parseInt(w[2]);
				if (v instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) v;
					if (!list.isEnabled()) {
						System.out.println("phone: " + w[1] + " does not respond");
						return;
					}
					View row = list.getChildAt(index - list.getFirstVisiblePosition());
					list.performItemClick(row, index, list.getItemIdAtPosition(index));
					return;
				}
				v = ((ViewGroup) v).getChildAt(index);
			}
			// A touch lands on the innermost clickable view under the finger.
			while (v != null && !v.isClickable() && !v.hasOnClickListeners() && v.getParent() instanceof View) {
				v = (View) v.getParent();
			}
			if (v == null || !v.isEnabled()) {
				System.out.println("phone: " + w[1] + " does not respond");
				return;
			}
			// Unlike a finger on a phone, this dispatches no touch events: performClick calls the
			// click listener directly. Touch listeners, pressed states and gesture detectors do
			// not see the tap.
			v.performClick();
		}

		private void back() {
			PopupWindow popup = shadowOf(app).getLatestPopupWindow();
			if (popup != null && popup.isShowing()) {
				// The latest popup is dismissed whether or not it is focusable, unlike Android,
				// where a popup that cannot take focus lets the back key go to the window beneath.
				popup.dismiss();
				return;
			}
			Dialog dialog = topDialog();
			if (dialog != null) {
				dialog.onBackPressed();
			} else if (top() != null) {
				top().controller.get().onBackPressed();
			}
		}

		private Dialog topDialog() {
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (int i = dialogs.size() - 1; i >= 0; i--) {
				if (dialogs.get(i).isShowing()) {
					return dialogs.get(i);
				}
			}
			return null;
		}

		/** The windows on screen, bottom first: the activity, then dialogs and a popup. */
		private List<View> windows(List<String> labels) {
			List<View> roots = new ArrayList<View>();
			if (top() != null) {
				roots.add(top().controller.get().getWindow().getDecorView());
				labels.add("activity");
			}
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing()) {
					roots.add(dialog.getWindow().getDecorView());
					labels.add("dialog");
				}
			}
			PopupWindow popup = shadowOf(app).getLatestPopupWindow();
			if (popup != null && popup.isShowing()) {
				roots.add(popup.getContentView());
				labels.add("popup");
			}
			return roots;
		}

		/** The shown view with this id name, looked for from the topmost window down. */
		private View find(String idName) {
			List<View> roots = windows(new ArrayList<String>());
			for (int i = roots.size() - 1; i >= 0; i--) {
				View v = find(roots.get(i), idName);
				if (v != null) {
					return v;
				}
			}
			System.out.println("phone: no view " + idName + " on screen");
			return null;
		}

		private View find(View v, String idName) {
			if (!v.isShown()) {
				return null;
			}
			if (idName.equals(idName(v))) {
				return v;
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					View found = find(((ViewGroup) v).getChildAt(i), idName);
					if (found != null) {
						return found;
					}
				}
			}
			return null;
		}

		private static String idName(View v) {
			if (v.getId() == View.NO_ID) {
				return null;
			}
			try {
				return v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				return null;
			}
		}

		// ---- the screen ----

		private void print() {
			Screen top = top();
			System.out.println("=== " + (top == null ? "(no app screen)" : top.controller.get().getClass().getSimpleName()));
			List<String> labels = new ArrayList<String>();
			List<View> roots = windows(labels);
			for (int i = 0; i < roots.size(); i++) {
				if (i > 0) {
					System.out.println("--- " + labels.get(i));
				}
				dump(roots.get(i), "");
			}
			List<Toast> toasts = shadowOf(app).getShownToasts();
			for (; toastsSeen < toasts.size(); toastsSeen++) {
				Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
				System.out.println("toast: " + text);
			}
			System.out.println("---");
		}

		private void dump(View v, String prefix) {
			if (!v.isShown()) {
				return;
			}
			String id = idName(v);
			String text = v instanceof TextView ? ((TextView) v).getText().toString().trim().replace('\n', ' ') : "";
			boolean input = v instanceof EditText || v instanceof CompoundButton || v instanceof AdapterView;
			if (!text.isEmpty() || (id != null && (input || v.hasOnClickListeners() || !(v instanceof ViewGroup)))) {
				StringBuilder line = new StringBuilder(prefix).append(id == null ? "" : id + " ")
						.append('(').append(v.getClass().getSimpleName()).append(')');
				if (v instanceof CompoundButton) {
					line.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
				}
				if (v instanceof AdapterView) {
					line.append(" ").append(((AdapterView<?>) v).getCount()).append(" rows");
				}
				if (!text.isEmpty()) {
					line.append(" \"").append(text).append('"');
				} else if (v instanceof EditText && ((EditText) v).getHint() != null) {
					line.append(" hint \"").append(((EditText) v).getHint()).append('"');
				}
				if (!v.isEnabled()) {
					line.append(" (disabled)");
				}
				System.out.println("  " + line);
			}
			if (v instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) v;
				for (int i = 0; i < group.getChildCount(); i++) {
					String rowPrefix = v instanceof AdapterView
							? (id == null ? "" : id) + "[" + (((AdapterView<?>) v).getFirstVisiblePosition() + i) + "] " : prefix;
					dump(group.getChildAt(i), rowPrefix);
				}
			}
		}

		/** Draws the windows into a PNG; dialogs and popups are drawn centred over the activity. */
		private void shot(String file) throws Exception {
			List<View> roots = windows(new ArrayList<String>());
			if (roots.isEmpty()) {
				return;
			}
			View screen = roots.get(0);
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			for (View root : roots) {
				canvas.save();
				canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
				root.draw(canvas);
				canvas.restore();
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("phone: saved " + file);
		}
	}
}
