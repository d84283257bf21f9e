/*
 * Splash screen that advances a progress bar on a handler tick which reposts itself. It sends the
 * user into the app or to account setup. Whether the user counts as registered is fixed once, from
 * a non-empty stored phoneNo. Registered users get a background phone-book load at half the
 * maximum and enterApp at the maximum. Unregistered users open SetupAccountActivity at 25, and its
 * result decides between entering the app and closing.
 */
package com.dorrito.ecall.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import com.dorrito.ecall.logic.handler.LogicFacade;
import com.dorrito.ecall.service.PhoneBookHelper;
import com.dorrito.ecall.util.http.ThreadPool;
import com.dorrito.hyt.R;

public class FlushScreen extends SuperEcallActivity {
	private ProgressBar progressBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomTitleContentView(R.layout.flush);
		initComp();
	}
	

	@Override
	protected void initComp() {
		findViewById(R.id.ct).setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// The delay is in milliseconds, so this ticks every 5 ms and adds 1 per tick.
		this.showProgressBar(5, 1);
		
	}
	
	@Override
	protected void setBackground (){
		this.getWindow().setBackgroundDrawable(null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	private void setAccount(){
		startActivityForResult(new Intent(this, SetupAccountActivity.class), 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 200 counts as a finished setup; any other code, including a cancelled
		// setup, closes the splash.
		if (resultCode == 200) {
			enterApp();
		} else {
			finish();
		}
	}
	
	protected void showProgressBar(final int interval, final int incrementBy){
		handler.post(new Runnable() {
			// This is read once, when the runnable is built, so a phone number saved later in this
			// run does not change the branch.
			private boolean registered = !"".equals(LogicFacade.fromSharedPreferences("phoneNo", ""));
			@Override
			public void run() {
				if (isFinishing()) {
					handler.removeCallbacks(this);
					return;
				}
				// The network is checked only when progress is exactly 20. If it is down, the
				// dialog shows and the runnable is not reposted, so the bar halts until the
				// dialog's button finishes the activity.
				if (20==progressBar.getProgress() && ! availableNetwork()) {
					showDialog(getString(R.string.network_unavailable), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							finish();
						}
					},null);
				} else {
					// After back is pressed the tick sleeps 200 ms on the handler's thread instead
					// of advancing, so no further threshold is reached.
					if (exitAsked) {
						SystemClock.sleep(200);
					} else {
						progressBar.incrementProgressBy(incrementBy);
					}
					if (registered) {
						if (progressBar.getMax()/2 == progressBar.getProgress()) {
							ThreadPool.submit(new Runnable() {
								@Override
								public void run() {
									PhoneBookHelper.initPhoneBookInMemory(FlushScreen.this);
								}});
						}else if (progressBar.getMax() == progressBar.getProgress()) {
							enterApp();
						}
					} else if(25 == progressBar.getProgress()){
						setAccount();
					}
				// Each run reposts itself. The chain stops only when the activity is finishing or
				// the network dialog is shown.
				handler.postDelayed(this, interval);
				}
			}});
	}
	
	@Override
	public boolean availableNetwork() {
		return LogicFacade.checkNetWork();
	}
	
	@Override
	public void onBackPressed() {
		this.exitAsked = true;
		super.onBackPressed();
	}
}
