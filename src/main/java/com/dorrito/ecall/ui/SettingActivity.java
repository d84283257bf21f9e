/*
 * Lets the user switch skins from a spinner that starts with the skins SkinManager already holds
 * and can be extended from the server. The first touch on the spinner, while the static
 * requestSkin flag is false, fetches the server list (CHECK_SKIN) and merges new entries into both
 * the adapter and SkinManager's map. Picking an entry applies a local skin after a short delay; a
 * remote skin goes to install if its APK file is already present, to download if it is bought, and
 * to purchase otherwise. The BUY_SKIN and DOWNLOAD responses carry that flow on through the shared
 * skin field, and curIdx keeps the spinner on the applied skin.
 */
package com.dorrito.ecall.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dorrito.ecall.common.data.Message;
import com.dorrito.ecall.common.data.Skin;
import com.dorrito.ecall.logic.handler.LogicFacade;
import com.dorrito.ecall.util.SkinManager;
import com.dorrito.ecall.util.http.HttpRunner;
import com.dorrito.ecall.util.http.request.Request;
import com.dorrito.hyt.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户通过此类来完成皮肤的更改，触摸皮肤列表时到服务器上去读取可供选择的皮肤种类，当你选择的
 * 是已经在本地的皮肤，则直接更换;当你选择的皮肤是未下载的皮肤，则进入购买流程或下载流程;下载完
 * 毕后会提示安装。
 * 
 */
public class SettingActivity extends SuperEcallActivity implements View.OnTouchListener,
		AdapterView.OnItemSelectedListener {
	/**
	 * Skin picked most recently; it is saved with the instance state and restored in onCreate, and
	 * the buy and download responses act on it.
	 */
	private Skin skin;
	/**
	 * 用于更新皮肤选择列表
	 */
	private ArrayAdapter<String> adapter;
	/**
	 * 记录当前选择的皮肤的下标
	 */
	private int curIdx = -1;
	/**
	 * Static, so it is shared by every instance; once true, touches no longer trigger a server
	 * fetch until clearRequestState resets it.
	 */
	private static boolean requestSkin;
	/**
	 * Set just before the delayed apply; onDialogCancel clears it so the pending runnable only
	 * restores the old selection.
	 */
	private boolean applySkin;

	private static final String INSTALLED = "installed";
	private Spinner skinSpinner;

	public static void clearRequestState() {
		requestSkin = false;
	}

	private void buySkin() {
		if (skin == null) {
			showToast(R.string.noRes);
		} else {
			showProgressDialog("");
			getIntent().putExtra("skin", skin);
			// The response is handled in the BUY_SKIN case of onHttpResponse.
			sendRequest(new HttpRunner(this, new Request(Request.RequestId.BUY_SKIN.setArgs(skin.getId()))));
		}
	}

	private void download() {
		showProgressDialog(R.string.downloading);
		String url = skin.getUrl();
		sendRequest(new HttpRunner(this, new Request(Request.RequestId.DOWNLOAD.setArgs(url.substring(url
				.indexOf("down"))))));
	}

	/**
	 * Linear search by display name that returns the first match, or null when no stored skin has
	 * that name.
	 */
	private Skin findByName(String name) {
		Log.i("i", SkinManager.getSkins(this).toString());
		for (Skin skin : SkinManager.getSkins(this).values()) {
			if (skin.getName().equals(name)) {
				return skin;
			}
		}
		return null;
	}

	private void getSkinsFromServer() {
		showProgressDialog(R.string.get_skin);
		sendRequest(new HttpRunner(this, new Request(Request.RequestId.CHECK_SKIN)));
	}

	private void initSkinData() {
		// Only names not already in the adapter are added, so repeated onStart calls do not
		// duplicate entries.
		if (0 != SkinManager.getSkins(this).size()) {
			for (Skin skin : SkinManager.getSkins(this).values()) {
				if (-1 == adapter.getPosition(skin.getName())) {
					adapter.add(skin.getName());
				}
			}
		}
		setSelectedIndex();
	}

	private void notifyDownloadRes(String... ret) {
		// With ret "ok" the prompt reads "ok，" followed by the sure_download text; with no
		// argument the prefix is empty.
		String note = ret != null && ret.length != 0 ? ret[0] + "，" : "";
		showDialog(note + getString(R.string.sure_download), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The download is written to the skin's APK path, so it is refused up front when
				// external storage cannot be written.
				if (!Environment.getExternalStorageDirectory().canWrite()) {
					showDialog(getString(R.string.badsdcard), false);
				} else {
					download();
				}
			}
		}, CANCEL_DFT);
	}

	private void notifySetupApp(final File src, String... note) {
		showDialog(note.length != 0 ? note[0] + getString(R.string.sure_setup) : getString(R.string.sure_setup),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LogicFacade.install(src.getPath());
					}
				}, CANCEL_DFT);
	}

	private void onSkinChanged(String skinId) {
		Log.i("ecall", "start skin:" + skinId);
		// If the progress dialog was cancelled during the delay, the spinner just returns to the
		// applied skin.
		if (!applySkin) {
			skinSpinner.setSelection(curIdx);
		} else {
			// Cached layouts and the window style are dropped before the skin context is swapped,
			// so views rebuilt by onSkinChanged() use the new skin.
			getResources().flushLayoutCache();
			getWindow().getWindowStyle().recycle();
			skinContext = SkinManager.setSkinContext(this, skinContext, skinId);
			onSkinChanged();
			setSelectedIndex();
			dismissDialog();
			showToast(R.string.skinSuc);
			Log.i("ecall", "end:" + skinId);
		}
	}

	private void postChange(final String toAdd, final String toRemove) {
		// Adapter changes are posted to the UI thread because they are made from HTTP response
		// handling.
		runOnUiThread(new Runnable() {
			public void run() {
				if (null != toAdd) {
					adapter.add(toAdd);
				}
				if (null != toRemove) {
					adapter.remove(toRemove);
				}
			}
		});
	}

	private void setSelectedIndex() {
		// The skin id comes from preferences, falling back to the skinId resource of the package
		// context; it must be a key in SkinManager's map.
		String skinId = LogicFacade.fromSharedPreferences(SkinManager.SKIN, "");
		if ("".equals(skinId)) {
			skinId = SkinManager.getContext(getPackageName()).getString(R.string.skinId);
		}
		String name = SkinManager.getSkins(this).get(skinId).getName();
		// curIdx is assigned only here, so it always follows the skin recorded as applied.
		skinSpinner.setSelection(curIdx = adapter.getPosition(name));
	}

	private void setSpinnerAdapter() {
		if (null == adapter) {
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		skinSpinner.setOnTouchListener(this);
		skinSpinner.setOnItemSelectedListener(this);
		skinSpinner.setAdapter(adapter);
	}

	private void toPrefer(String pkg, Skin skin) {
		// Stored under the package key as "name:apkPath:id".
		LogicFacade.toSharedPreferences(pkg, skin.getName() + ":" + skin.getApkPath() + ":" + skin.getId());
	}

	/**
	 * Matches by id; a renamed skin has its adapter entry swapped, its stored name changed and its
	 * preference rewritten. A true result tells the caller that the id is already known.
	 */
	private boolean update(Skin skin) {
		for (Skin old : SkinManager.getSkins(this).values()) {
			if (old.getId().equals(skin.getId())) {
				if (!old.getName().equals(skin.getName())) {
					postChange(skin.getName(), old.getName());
					old.setName(skin.getName());
					toPrefer(old.getPackageName(), skin);
				}
				Log.d("i", "after updating skins:" + SkinManager.getSkins(this));
				return true;
			}
		}
		return false;
	}

	private boolean write(File apk, byte[] data) {
		try {
			// Append is false, so any earlier file at this path is overwritten.
			FileOutputStream fos = new FileOutputStream(apk, false);
			fos.write(data);
			fos.flush();
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			showDialog(getString(R.string.badsdcard));
		} catch (Exception e) {
			Log.e("e", "write", e);
		}
		return false;
	}

	@Override
	protected void initComp() {
		LinearLayout container = (LinearLayout) findViewById(R.id.skins);
		skinSpinner = new Spinner(this);
		container.addView(skinSpinner);
		setSpinnerAdapter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (null != savedInstanceState) {
			skin = (Skin) savedInstanceState.getSerializable("skin");
		}
		setCustomTitleContentView(R.layout.set);
		initComp();
	}

	@Override
	protected void onDialogCancel() {
		requestSkin = true;
		applySkin = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Installed skins and the current skin are saved only when LogicFacade.activities()
		// returns 0.
		if (LogicFacade.activities() == 0) {
			outState.putSerializable(INSTALLED, SkinManager.getSkins(this));
			if (null != skin) {
				outState.putSerializable("skin", skin);
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		initSkinData();
	}

	@Override
	public void onDestroy() {
		SkinManager.getSkins(this);
		super.onDestroy();
	}

	@Override
	public void onHttpError(String error) {
		requestWorker.getReq().getType();
		super.onHttpError(error);
		// After an error, touches stop triggering fetches until clearRequestState is called.
		requestSkin = true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized void onHttpResponse(Request.RequestId reqId, Message msg) {
		switch (reqId) {
			case CHECK_SKIN: {
				// A what of 1 means success, and the body is then a List of Skin; only unknown
				// skins with a non-empty name not already listed are added to the adapter and to
				// the map under their id.
				if (1 == msg.what) {
					for (Skin skin : (List<Skin>) msg.body) {
						if (!update(skin)) {
							String name = skin.getName();
							if (!TextUtils.isEmpty(name) && -1 == adapter.getPosition(name)) {
								postChange(name, null);
								SkinManager.getSkins(this).put(skin.getId(), skin);
							}
						}
					}
					dismissDialog();
					showToast(msg.extra + "，" + getString(R.string.reselect));
					// Marks the list as fetched so later touches open the spinner normally.
					requestSkin = true;
				} else {
					showToast(msg.extra);
				}
			}
				break;
			case BUY_SKIN: {
				String ret = msg.body.toString();
				if (1 == msg.what) {
					// Marked bought so that reselecting it goes straight to the download prompt.
					skin.setBought(true);
					notifyDownloadRes(ret);
				} else {
					showToast(ret);
				}
				break;
			}
			case DOWNLOAD: {
				byte[] data = (byte[]) msg.body;
				if (skin != null) {
					File apk = new File(skin.getApkPath());
					if (write(apk, data)) {
						// The package name read from the downloaded APK becomes the preference key
						// for this skin.
						String pkg = LogicFacade.getPackageInfo(skin.getApkPath());
						toPrefer(pkg, skin);
						notifySetupApp(apk, getString(R.string.downloadSuc) + "，");
					}
				}
			}
				break;
		}
		super.onHttpResponse(reqId, msg);
	}

	public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
		Log.i("i", "onItemSelected:" + position);
		// Reselecting the current index, including the programmatic resets to curIdx, is ignored.
		if (curIdx != position) {
			// The spinner snaps back at once; it moves to the new entry only after
			// setSelectedIndex runs on a successful apply.
			skinSpinner.setSelection(curIdx);
			skin = findByName(adapter.getItem(position));
			if (skin != null) {
				// A null URL marks a skin that is already local; it is applied after a delay of
				// 1000 ms.
				if (skin.getUrl() == null) {
					showProgressDialog(R.string.skinApplying);
					applySkin = true;
					handler.postDelayed(new Runnable() {
						public void run() {
							onSkinChanged(skin.getId());
						}
					}, 1000);
				} else {
					File src = new File(skin.getApkPath());
					// An existing, non-empty APK is offered for install instead of being
					// downloaded again.
					if (src.exists() && src.length() > 0) {
						notifySetupApp(src);
					} else if (skin.isBought()) {
						notifyDownloadRes();
					} else {
						showDialog(R.string.toBuy, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								buySkin();
							}
						}, CANCEL_DFT);
					}
				}
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		// Consuming the first ACTION_DOWN keeps the spinner from opening while the list is
		// fetched.
		if (requestSkin == false && event.getAction() == MotionEvent.ACTION_DOWN) {
			getSkinsFromServer();
			ret = true;
		}
		return ret;
	}
}
