// Stand-in for the part of the Android host that Robolectric leaves out: it starts the activities the app asks for as one task, hands results back, destroys finished ones, reports the task to ActivityManager, and serves the device's contacts.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	/** The task, bottom first. */
	private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
	/** The activity each one was started by for a result, and with which request. */
	private final Map<Activity, Activity> callers = new HashMap<>();
	private final Map<Activity, Integer> requests = new HashMap<>();
	/** Intents for other programs, such as the package installer. */
	public final List<Intent> outside = new ArrayList<>();
	/** The toast that describe() last named. */
	private Toast toastShown;

	public Host() {
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with one number of the given type to the device's contacts. */
	public void addContact(long id, String name, String number, int type) {
		insert(id, StructuredName.CONTENT_ITEM_TYPE, name, 0);
		insert(id, Phone.CONTENT_ITEM_TYPE, number, type);
	}

	private void insert(long id, String mimeType, String data, int type) {
		ContentValues row = new ContentValues();
		row.put(Data.CONTACT_ID, id);
		row.put(Data.MIMETYPE, mimeType);
		row.put(Data.DATA1, data);
		row.put(Data.DATA2, type);
		app.getContentResolver().insert(Data.CONTENT_URI, row);
	}

	/** Delivers a broadcast to the receivers that the manifest registers for it, as the system does. */
	public void broadcast(Intent intent) throws ReflectiveOperationException {
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name, true, app.getClassLoader())
					.getDeclaredConstructor().newInstance()).onReceive(app, intent);
		}
	}

	/** Launches an activity as the launcher does; settle() then runs the app. */
	public Activity start(Class<? extends Activity> launcher) {
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, launcher), -1);
		return top();
	}

	public Activity top() {
		return task.isEmpty() ? null : task.get(task.size() - 1).get();
	}

	/**
	 * Runs the main looper (at least two seconds of its clock, for the app's delayed steps) and waits
	 * for the app's worker threads, starting and finishing activities as the app asks, until all is
	 * quiet. Returns the activity on top.
	 */
	public Activity settle() {
		long until = System.currentTimeMillis() + 30000;
		for (int step = 0; System.currentTimeMillis() < until; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			boolean changed = startRequested() | destroyFinished();
			if (workersBusy()) {
				sleep();
			} else if (!changed && step >= 40) {
				break;
			}
		}
		return top();
	}

	private boolean startRequested() {
		boolean changed = false;
		for (IntentForResult started; (started = shadowOf(app).getNextStartedActivityForResult()) != null;) {
			if (started.intent.getComponent() == null
					|| !app.getPackageName().equals(started.intent.getComponent().getPackageName())) {
				outside.add(started.intent);
			} else {
				launch(started.intent, started.requestCode);
				changed = true;
			}
		}
		return changed;
	}

	private void launch(Intent intent, int requestCode) {
		Activity caller = top();
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			boolean below = false;
			for (ActivityController<? extends Activity> c : task) {
				below |= c.get().getComponentName().equals(intent.getComponent());
				if (below) {
					c.get().finish();
				}
			}
		}
		if (caller != null && !caller.isFinishing()) {
			find(caller).pause();
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName(), true, app.getClassLoader())
					.asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent);
		task.add(started);
		reportTask();
		started.setup();
		if (requestCode >= 0 && caller != null) {
			callers.put(started.get(), caller);
			requests.put(started.get(), requestCode);
		}
		if (caller != null && !caller.isFinishing()) {
			find(caller).stop();
		}
	}

	private boolean destroyFinished() {
		boolean changed = false;
		for (int i = task.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = task.get(i);
			Activity finished = c.get();
			if (!finished.isFinishing()) {
				continue;
			}
			boolean wasTop = i == task.size() - 1;
			if (wasTop) {
				c.pause();
			}
			task.remove(i);
			reportTask();
			Activity caller = callers.remove(finished);
			Integer request = requests.remove(finished);
			if (caller != null && find(caller) != null) {
				shadowOf(caller).callOnActivityResult(request, shadowOf(finished).getResultCode(),
						shadowOf(finished).getResultIntent());
			}
			if (wasTop && !task.isEmpty() && !top().isFinishing()) {
				task.get(task.size() - 1).restart().resume();
			}
			if (wasTop) {
				c.stop();
			}
			c.destroy();
			changed = true;
		}
		return changed;
	}

	private ActivityController<? extends Activity> find(Activity activity) {
		for (ActivityController<? extends Activity> c : task) {
			if (c.get() == activity) {
				return c;
			}
		}
		return null;
	}

	/** What ActivityManager.getRunningTasks tells the app: this task, with its activities. */
	private void reportTask() {
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.numActivities = task.size();
		if (!task.isEmpty()) {
			info.baseActivity = task.get(0).get().getComponentName();
			info.topActivity = top().getComponentName();
		}
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(
				task.isEmpty() ? Collections.<ActivityManager.RunningTaskInfo>emptyList() : List.of(info));
	}

	/** Destroys what is left of the task. */
	public void close() {
		while (!task.isEmpty()) {
			task.remove(task.size() - 1).pause().stop().destroy();
		}
		reportTask();
	}

	/** A thread of the app's other than this one is busy while one of the app's frames is on its stack. */
	private static boolean workersBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() != Thread.currentThread()) {
				for (StackTraceElement frame : e.getValue()) {
					if (frame.getClassName().startsWith("com.dorrito.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** What the screen shows: the activity, its visible texts, the dialog over it, and a toast shown since the last call. */
	public String describe() {
		StringBuilder out = new StringBuilder(top() == null ? "(no activity)" : top().getClass().getSimpleName());
		if (top() != null) {
			texts(top().getWindow().getDecorView(), out);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		Context owner = dialog == null ? null : dialog.getContext();
		while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		if (dialog != null && dialog.isShowing() && owner == top()) {
			out.append("\n  dialog:");
			texts(dialog.getWindow().getDecorView(), out);
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != toastShown) {
			toastShown = toast;
			out.append("\n  toast: [").append(ShadowToast.getTextOfLatestToast()).append(']');
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
