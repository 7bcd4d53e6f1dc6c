package jp.welvivo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start: launches the manifest's launcher activity under Robolectric (the Android host),
 * then plays the Unity game's part: the plug-in calls given in -Dsteps=FILE or -Dcalls="step; step", made
 * by reflection as Unity makes them, and a user's taps, typing and back presses on the screen shown.
 *
 * Steps, one a line ("#" starts a comment):
 *   call CLASS METHOD ARGS...   a static call; its result is kept as $N (N = the step's number)
 *   new CLASS ARGS...           makes an object (AndroidJavaObject); it is kept as $N
 *   on $N METHOD ARGS...        a call on the object that step N returned
 *   set CLASS FIELD VALUE       sets a static field
 *   click ID | click "TEXT" | type ID TEXT | back | wait SECONDS
 * ARGS: "text", 12, 1.5, true, null, activity (the activity shown), $N.
 * After each step it prints the result, each UnitySendMessage, toasts and notifications, the activity shown
 * with its visible texts, and writes target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private final List<ActivityController<? extends Activity>> shown = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, Object> results = new HashMap<String, Object>();
	private final Set<Notification> notificationsSeen = new HashSet<Notification>();
	private CharSequence lastToast;
	/** How far the phone's clock is ahead of this machine's: the waits so far, less the real time they took. */
	private long ahead;
	/** Each alarm with how far ahead the phone's clock was when it was set (its time was read off this machine's). */
	private final Map<ShadowAlarmManager.ScheduledAlarm, Long> alarmsSet = new IdentityHashMap<ShadowAlarmManager.ScheduledAlarm, Long>();

	/** Starts the replacement servers (stubs/) that the app needs, on free ports of this machine. */
	private static void startServers() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true"); // the app's own services (Market billing) run when bound
		net.talterel.server.AdListServer.start();
		jp.co.imobile.server.IconAdServer.start();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new android.content.ComponentName("com.android.vending", "billing"), new com.android.vending.billing.PlayBillingService(RuntimeEnvironment.getApplication())); // Google Play billing (stand-in)
		System.setProperty("frienger.base_url", jp.welvivo.friengerserver.CommunityServer.start());
		jp.welvivo.servers.BannerAdServer.start("tower_banner");
		jp.welvivo.servers.SmaadServer.start();
		jp.welvivo.server.PushServer.start();
		jp.welvivo.server.ParseServer.start("TowerDefenseParseApp", "TowerDefenseParseClient");
		net.cyvenor.server.OfferWallServer.start();
		Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, "media"); // the phone's media store (stand-in)
	}

	@Test
	public void run() throws Exception {
		startServers();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		shown.add(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup());
		System.out.println("[0] launch " + launch.getComponent().getClassName());
		report(0);
		int n = 0;
		for (String step : steps()) {
			System.out.println("[" + ++n + "] " + step);
			try {
				Object result = step(n, tokens(step));
				if (result != null) {
					System.out.println("  = " + result);
				}
			} catch (Exception e) {
				Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
				System.out.println("  ! " + cause);
			}
			report(n);
		}
	}

	private static List<String> steps() throws Exception {
		String file = System.getProperty("steps");
		String calls = System.getProperty("calls");
		List<String> steps = new ArrayList<String>();
		String text = file != null && !file.isEmpty() ? new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8)
				: calls != null ? calls.replace(';', '\n') : "";
		for (String line : text.split("\n")) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				steps.add(line);
			}
		}
		return steps;
	}

	private static List<String> tokens(String step) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = null;
		boolean quoted = false;
		for (char c : step.toCharArray()) {
			if (c == '"') {
				if (token == null) {
					token = new StringBuilder("\"");
				}
				quoted = !quoted;
			} else if (c == ' ' && !quoted) {
				if (token != null) {
					tokens.add(token.toString());
				}
				token = null;
			} else {
				(token == null ? token = new StringBuilder() : token).append(c);
			}
		}
		if (token != null) {
			tokens.add(token.toString());
		}
		return tokens;
	}

	private Activity current() {
		return shown.get(shown.size() - 1).get();
	}

	private Object step(int n, List<String> t) throws Exception {
		String verb = t.get(0);
		if (verb.equals("call") || verb.equals("on")) {
			Object target = verb.equals("on") ? value(t.get(1)) : null;
			Class<?> type = target != null ? target.getClass() : Class.forName(t.get(1));
			Object result = invoke(type, target, t.get(2), t.subList(3, t.size()));
			results.put("$" + n, result);
			return result;
		} else if (verb.equals("new")) {
			Object made = construct(Class.forName(t.get(1)), t.subList(2, t.size()));
			results.put("$" + n, made);
			return made;
		} else if (verb.equals("set")) {
			Field field = Class.forName(t.get(1)).getField(t.get(2));
			field.set(null, convert(value(t.get(3)), field.getType()));
		} else if (verb.equals("click")) {
			PopupWindow popup = popup();
			click(t.get(1).startsWith("\"") ? findText(popup != null ? popup.getContentView() : current().getWindow().getDecorView(), (String) value(t.get(1))) : find(t.get(1)));
		} else if (verb.equals("type")) {
			((TextView) find(t.get(1))).setText((String) value(t.get(2)));
		} else if (verb.equals("back")) {
			Dialog dialog = dialog();
			PopupWindow popup = popup();
			if (popup != null) { // the back key goes to the popup's window first
				popup.getContentView().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				popup.getContentView().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			} else if (dialog != null) {
				dialog.onBackPressed();
			} else {
				current().onBackPressed();
			}
		} else if (verb.equals("wait")) {
			passTime(Long.parseLong(t.get(1)));
		} else {
			throw new IllegalArgumentException("unknown step " + verb);
		}
		return null;
	}

	/** Time passes as on a phone: the clock moves on, due alarms fire, the main thread runs. */
	private void passTime(long seconds) throws Exception {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			alarmsSet.putIfAbsent(alarm, ahead);
		}
		long started = System.currentTimeMillis();
		for (int i = 0; i < 20; i++) { // background work (network, tasks) gets real time too
			LockSupport.parkNanos(50000000L); // real time: the sandbox's Thread.sleep only moves its clock
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		ahead += seconds * 1000 - (System.currentTimeMillis() - started);
		ShadowAlarmManager.ScheduledAlarm alarm;
		while ((alarm = nextDue(shadowOf(alarms), System.currentTimeMillis() + ahead)) != null) {
			alarms.cancel(alarm.operation);
			alarmsSet.remove(alarm);
			alarm.operation.send();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The alarm due first on the phone's clock by now, if any; one set during this wait counts from its end. */
	private ShadowAlarmManager.ScheduledAlarm nextDue(ShadowAlarmManager alarms, long now) {
		ShadowAlarmManager.ScheduledAlarm due = null;
		long dueAt = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			long at = alarm.getTriggerAtMs() + alarmsSet.computeIfAbsent(alarm, a -> ahead);
			if (due == null ? at <= now : at < dueAt) {
				due = alarm;
				dueAt = at;
			}
		}
		return due;
	}

	/** Clicks a view as a finger does: a list's item through its list, else the view or its clickable parent. */
	private static void click(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable()) {
				v.performClick();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		view.performClick();
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private View find(String idName) {
		Activity activity = current();
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		if (id == 0) {
			id = activity.getResources().getIdentifier(idName, "id", "android"); // a dialog's button1, ...
		}
		PopupWindow popup = popup();
		Dialog dialog = dialog();
		View view = popup != null ? popup.getContentView().findViewById(id) : null;
		if (view == null && dialog != null) {
			view = dialog.findViewById(id);
		}
		return view != null ? view : activity.findViewById(id);
	}

	/** The dialog shown over the activity shown, or null (one that an activity below shows stays under this one). */
	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.getWindow().getAttributes().token == current().getWindow().getAttributes().token ? dialog : null;
	}

	/** The popup window shown over the activity shown (a menu, the notification list), or null. */
	private PopupWindow popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() && ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).token
				== current().getWindow().getDecorView().getWindowToken() ? popup : null;
	}

	private Object value(String token) {
		if (token.startsWith("\"")) {
			return token.substring(1);
		} else if (token.startsWith("$")) {
			return results.get(token);
		} else if (token.equals("activity")) {
			return current();
		} else if (token.equals("null")) {
			return null;
		} else if (token.equals("true") || token.equals("false")) {
			return Boolean.valueOf(token);
		} else if (token.contains(".")) {
			return Double.valueOf(token);
		}
		return Long.valueOf(token);
	}

	private static Object convert(Object value, Class<?> type) {
		if (value instanceof Number) {
			Number number = (Number) value;
			if (type == int.class || type == Integer.class) return number.intValue();
			if (type == long.class || type == Long.class) return number.longValue();
			if (type == float.class || type == Float.class) return number.floatValue();
			if (type == double.class || type == Double.class) return number.doubleValue();
			if (type == String.class) return number.toString();
		}
		return value;
	}

	private static boolean fits(Object value, Class<?> type) {
		if (value == null) return !type.isPrimitive();
		if (value instanceof Number) return type.isPrimitive() && type != boolean.class || Number.class.isAssignableFrom(type) || type == String.class;
		if (value instanceof Boolean) return type == boolean.class || type == Boolean.class;
		return type.isInstance(value);
	}

	private Object construct(Class<?> type, List<String> args) throws Exception {
		for (java.lang.reflect.Constructor<?> constructor : type.getConstructors()) {
			Class<?>[] params = constructor.getParameterTypes();
			boolean ok = params.length == args.size();
			Object[] converted = new Object[args.size()];
			for (int i = 0; i < converted.length && ok; i++) {
				Object value = value(args.get(i));
				ok = fits(value, params[i]);
				converted[i] = convert(value, params[i]);
			}
			if (ok) {
				Object made = constructor.newInstance(converted);
				shadowOf(Looper.getMainLooper()).idle();
				return made;
			}
		}
		throw new NoSuchMethodException(type.getName() + " made with " + args.size() + " arguments");
	}

	private Object invoke(Class<?> type, Object target, String name, List<String> args) throws Exception {
		Object[] values = new Object[args.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = value(args.get(i));
		}
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				Class<?>[] params = method.getParameterTypes();
				if (!method.getName().equals(name) || params.length != values.length) continue;
				boolean ok = true;
				Object[] converted = new Object[values.length];
				for (int i = 0; i < values.length && ok; i++) {
					ok = fits(values[i], params[i]);
					converted[i] = convert(values[i], params[i]);
				}
				if (ok) {
					method.setAccessible(true);
					Object result = method.invoke(target, converted);
					shadowOf(Looper.getMainLooper()).idle();
					return result;
				}
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name + " with " + values.length + " arguments");
	}

	/** Runs the services started so far, as a phone does (an IntentService's work on this thread). */
	public static void runStartedServices() throws Exception {
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ComponentName component = started.getComponent();
			if (component == null) { // resolved as Android does; one that no app's manifest serves is left to its binding
				ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(started, 0);
				if (resolved == null) {
					continue;
				}
				component = new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
			}
			Service service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), started).create().get();
			if (service instanceof IntentService) {
				Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				work.setAccessible(true);
				work.invoke(service, started);
			} else {
				service.onStartCommand(started, 0, 1);
			}
			service.onDestroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Follows the screens as a phone shows them: started services run, started activities come on top; a finished
	 * one goes, and the one below gets its result.
	 */
	private void follow() throws Exception {
		Intent started;
		runStartedServices();
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				|| (started = shadowOf(current()).getNextStartedActivity()) != null) {
			if (started.getComponent() == null) {
				System.out.println("  opens outside the app: " + started.toUri(0));
				continue;
			}
			try {
				Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
				shown.add(Robolectric.buildActivity(type, started).setup());
				runStartedServices();
			} catch (Exception e) {
				System.out.println("  ! cannot open " + started + ": " + e);
				break;
			}
		}
		while (shown.size() > 1 && current().isFinishing()) {
			Activity done = shown.remove(shown.size() - 1).pause().stop().destroy().get();
			returnResult(done);
			if (!current().isFinishing()) { // one that finished itself on its result goes next
				shown.get(shown.size() - 1).restart().start().resume();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finished activity's result goes back to the activity below, when that one started it for a result. */
	private void returnResult(Activity done) {
		try {
			shadowOf(current()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		} catch (NullPointerException e) {
			if (!String.valueOf(e.getMessage()).startsWith("No intent matches")) {
				throw e;
			}
		}
	}

	private void report(int n) throws Exception {
		follow();
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && toast != lastToast) {
			System.out.println("  toast: " + toast);
			lastToast = toast;
		}
		NotificationManager notifications = (NotificationManager) current().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			if (!notificationsSeen.add(notification)) continue;
			System.out.println("  notification: " + notification.tickerText + " / " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		Activity activity = current();
		View root = activity.getWindow().getDecorView();
		System.out.println("  shown: " + activity.getClass().getName());
		texts(root, "    ");
		Dialog dialog = dialog();
		if (dialog != null) {
			System.out.println("  dialog:");
			root = dialog.getWindow().getDecorView();
			texts(root, "    ");
		}
		PopupWindow popup = popup();
		if (popup != null) {
			System.out.println("  popup:");
			root = popup.getContentView().getRootView();
			texts(root, "    ");
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, String.format("%02d.png", n));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  screen: " + png.getPath());
	}

	private static void texts(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String id = view.getId() > 0xffffff ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
			System.out.println(indent + id + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
