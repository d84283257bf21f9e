/*
 * Static helpers that reach Android services through AppContext.current. They cover string
 * preferences, network and APN state, the activity count of the top task, killing the package,
 * launching the installer, reading an archive's package name and scaling a bitmap to the grid icon
 * size. Every method except clipBitmap uses current as its only Context, so current must be
 * non-null before any of them runs.
 */
package com.dorrito.ecall.logic.handler;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.util.APNHelper;
import com.dorrito.hyt.R;

import java.io.File;
import java.util.List;

/**
 * 界面与系统之间的公共操作：配置的读写、网络状态、任务中的界面数、结束进程、安装和解析安装包。
 */
public class LogicFacade {

	public static String fromSharedPreferences(String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(AppContext.current).getString(key, defValue);
	}

	public static void toSharedPreferences(String key, String value) {
		// commit writes synchronously, so the value is stored before this returns and a following
		// fromSharedPreferences sees it.
		PreferenceManager.getDefaultSharedPreferences(AppContext.current).edit().putString(key, value).commit();
	}

	/**
	 * @return 是否有可用的网络连接
	 */
	public static boolean checkNetWork() {
		NetworkInfo info = ((ConnectivityManager) AppContext.current
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active; that case, like a network
		// that is not connected, counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * @return 当前接入点是 wap 时为 1，否则为 0
	 */
	public static int isWap() {
		APNHelper apn = new APNHelper(AppContext.current);
		// Compares the id stored under APNHelper.WAP with the preferred APN id; when there is no
		// WAP entry, the result is 0.
		Integer wap = apn.getApns().get(APNHelper.WAP);
		return wap != null && wap.intValue() == apn.getPreferredApn() ? 1 : 0;
	}

	/**
	 * @return 当前任务中本程序的界面数
	 */
	public static int activities() {
		// Only the top task is asked for; if it is empty or its base activity belongs to another
		// package, the count is 0.
		List<RunningTaskInfo> tasks = activityManager().getRunningTasks(1);
		if (tasks.isEmpty() || !AppContext.current.getPackageName().equals(
				tasks.get(0).baseActivity.getPackageName())) {
			return 0;
		}
		return tasks.get(0).numActivities;
	}

	/**
	 * 结束本程序的进程
	 * @return 没有权限时为 false
	 */
	@SuppressWarnings("deprecation")
	public static boolean killPackage() {
		try {
			// Without the needed permission, restartPackage throws SecurityException, which turns
			// into false instead of reaching the caller.
			activityManager().restartPackage(AppContext.current.getPackageName());
			return true;
		} catch (SecurityException e) {
			return false;
		}
	}

	/**
	 * 交给系统安装程序安装
	 */
	public static void install(String path) {
		// The path becomes a file Uri typed as an Android package archive, so the system installer
		// opens it.
		AppContext.current.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(
				Uri.fromFile(new File(path)), "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * @return 安装包中的包名，不是安装包时为 null
	 */
	public static String getPackageInfo(String apkPath) {
		PackageInfo info = AppContext.current.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		// getPackageArchiveInfo yields null when the file cannot be parsed as a package, and that
		// null is passed on.
		return info == null ? null : info.packageName;
	}

	/**
	 * 把图标缩放成网格图标的 scale 倍大小，四周留出 padding 像素。
	 */
	public static Bitmap clipBitmap(Context context, Bitmap src, int scale, int padding) {
		Bitmap grid = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		// The grid icon is decoded only to read its size and is recycled at once. For example, a
		// 48x48 icon with scale 2 and padding 4 gives a 96x96 scaled copy of src, drawn at (4,4)
		// on a new 104x104 ARGB bitmap.
		int width = grid.getWidth() * scale, height = grid.getHeight() * scale;
		grid.recycle();
		Bitmap ret = Bitmap.createBitmap(width + 2 * padding, height + 2 * padding, Bitmap.Config.ARGB_8888);
		new Canvas(ret).drawBitmap(Bitmap.createScaledBitmap(src, width, height, true), padding, padding, null);
		return ret;
	}

	private static ActivityManager activityManager() {
		return (ActivityManager) AppContext.current.getSystemService(Context.ACTIVITY_SERVICE);
	}
}
