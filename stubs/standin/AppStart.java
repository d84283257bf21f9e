// The app's start on this machine, where Robolectric is the Android host: it launches the launcher activity, FlushScreen, as the home screen would, and prints what each screen it reaches shows.
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;

import com.dorrito.ecall.common.data.GridItem;
import com.dorrito.ecall.ui.FlushScreen;
import com.dorrito.ecall.ui.GridHome;
import com.dorrito.ecall.ui.SetupAccountActivity;
import com.dorrito.hyt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * -Dsaved=NUMBER starts as if an earlier run had saved that number; -Dphone=NUMBER is typed on the
 * account screen of a first run. -Decall.service=HOST:PORT points the app at its service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private final Host host = new Host();

	@Test
	public void start() {
		String saved = System.getProperty("saved"), phone = System.getProperty("phone");
		if (saved != null) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("phoneNo", saved).commit();
		}
		host.start(FlushScreen.class);
		show();
		Activity screen = host.settle();
		show();
		if (screen instanceof SetupAccountActivity && phone != null) {
			((EditText) screen.findViewById(R.id.inputno)).setText(phone);
			screen.findViewById(R.id.ok).performClick();
			host.settle();
			show();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				screen = host.settle();
				show();
			}
		}
		if (screen instanceof GridHome) {
			GridView grid = (GridView) screen.findViewById(R.id.gridlist);
			for (int i = 0; i < grid.getCount(); i++) {
				if (((GridItem) grid.getItemAtPosition(i)).getAction() instanceof Class) {
					grid.performItemClick(null, i, i);
					host.settle();
					show();
					host.top().onBackPressed();
					host.settle();
				}
			}
		}
		host.close();
	}

	private void show() {
		System.out.println("== " + host.describe());
	}
}
