/*
 * Finds skin packages that share this app's user id, caches them by skin id, and swaps an Android
 * Context for the chosen skin's package context so resources load from it. The chosen skin id is
 * persisted in shared preferences through LogicFacade: initSkinContext reads it back and
 * setSkinContext writes it on each switch. As a broadcast receiver it clears the cache when a
 * matching package is added or removed, so the next getSkins call rescans. SkinDaoImpl separately
 * stores skin records in the DBHelper skin table.
 */
package com.dorrito.ecall.util;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;
import android.util.Log;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.common.data.Skin;
import com.dorrito.ecall.logic.handler.LogicFacade;
import com.dorrito.ecall.service.DBHelper;
import com.dorrito.hyt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SkinManager extends BroadcastReceiver {

	public static String[] skins;
	/**
	 * Shared static cache keyed by skin id, in package-scan order; an empty map means it must be
	 * rebuilt.
	 */
	public static LinkedHashMap<String, Skin> installedSkin;
	
	public static final String SKIN = "skin";
	public static LinkedHashMap<String, Skin> getSkins(Context context) {
		if (installedSkin == null)
			installedSkin = new LinkedHashMap<String, Skin>();
		if (installedSkin.size() == 0) {
			String[] pkgs = context.getPackageManager().getPackagesForUid(
					Process.myUid());
			for (String pkg : pkgs) {
				Skin skin = new Skin();
				skin.setPackageName(pkg);
				// A label "Blue:/sdcard/blue.apk:7" gives name Blue, apk path /sdcard/blue.apk and
				// id 7, replacing the id read from the package's skinId resource. A label "Blue"
				// alone sets the resource id and the name, then info[1] throws; that is caught, so
				// the skin is still stored under the resource id.
				String[] info = getSkinName(pkg).split(":",3);
				try {
					skin.setBought(true);
					skin.setId(getSkinId(pkg));
					skin.setName(info[0]);
					skin.setApkPath(info[1]);
					skin.setId(info[2]);
				} catch (Exception e) {
					Log.w("w", "setApkPath", e);
				}
				// A package whose id matches an earlier one replaces that entry under the same
				// key.
				installedSkin.put(skin.getId(), skin);
			}
		}
		Log.i("i", "get skins:"+installedSkin.toString());
		return installedSkin;
	}

	private static String getSkinId(String pkg) {
		return getContext(pkg).getString(R.string.skinId);
	}
	
	/**
	 * Opens another package's context with CONTEXT_IGNORE_SECURITY so its resources can be read;
	 * logs and returns null if the package cannot be opened.
	 */
	public static Context getContext(String pkg) {
		Context context = null;
		try {
			context = AppContext.current.createPackageContext(pkg,
					Context.CONTEXT_IGNORE_SECURITY);
		} catch (Exception e) {
			Log.w("e", "",e);
		}
		return context;
	}

	public static String getSkinName(String pkg) {
		// A label stored in preferences under the package name takes priority over the package's
		// own userLabel string.
		String info = LogicFacade.fromSharedPreferences(pkg,"") ;
		if(info.equals(""))
		  info = getContext(pkg).getString(R.string.userLabel);
		return info;
	}
	
	/**
	 * get skin theme name(id) from SharedPreferences
	 * @param context
	 */
	public static Context initSkinContext(Context context) {
		// An empty stored id leaves the given context as is.
		String skin = LogicFacade.fromSharedPreferences(SKIN,"");
		if(!"".equals(skin)){
			context = setSkinContext(context, context, skin);
		}
		return context;
	}
	
	/**
	 * 
	 * @param nowContext 上下文环境，某些动态对象需要使用
	 * 
	 * @param context 需要设置皮肤的上下文环境
	 * @param skin 主题id
	 * @return 一个设置完毕的context
	 */
	public static Context setSkinContext(Context nowContext, Context context, String skin) {
		// Choosing the skin nowContext already carries keeps nowContext; otherwise the skin's
		// package context is looked up through the cache. Any exception, such as an id missing
		// from the cache, stores the context argument's own skinId instead and returns that
		// argument unchanged, so every path stores some skin id in preferences.
		if (nowContext.getString(R.string.skinId).equals(skin)){
			context = nowContext;
			LogicFacade.toSharedPreferences(SKIN,skin);
		}
		else
			try {
				context = getContext(getSkins(nowContext).get(skin).getPackageName());
				LogicFacade.toSharedPreferences(SKIN,skin);
			} catch (Exception e) {
				LogicFacade.toSharedPreferences(SKIN,context.getString(R.string.skinId));
			}
		return context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The package name is the scheme-specific part of the package: data URI.
		String pkg = intent.getData().getSchemeSpecificPart();
		if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
			Log.i("i", "onReceive add pkg:"+pkg);
			// Parsed as isSkinInstalled(pkg) || (cache exists && the added package runs under this
			// process's uid), so a newly added shared-uid package also triggers a rescan.
			if(isSkinInstalled(pkg) || installedSkin != null
					&& intent.getIntExtra(Intent.EXTRA_UID, -1) == Process.myUid())
				installedSkin.clear();
		} else if ("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction())) {
			Log.i("i", "onReceive delete pkg:"+pkg);
			// Removal only matters for packages already cached as skins.
			if(isSkinInstalled(pkg))
				installedSkin.clear();
		}
	}
	
	/**
	 * On a match it also deletes the file at the cached skin's apk path before returning true;
	 * with no cache it returns false.
	 */
	boolean isSkinInstalled(String pkg) {
		if (pkg != null && installedSkin != null) {
			for (Skin skin : installedSkin.values()) {
				if (pkg.equals(skin.getPackageName())) {
					if (skin.getApkPath() != null)
						new File(skin.getApkPath()).delete();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads and writes skin rows in the DBHelper.SKIN table; ids is handed to DBHelper as given to
	 * select rows.
	 */
	public static class SkinDaoImpl {
		private  DBHelper db = DBHelper.getDB(AppContext.current);
		private String tableName=DBHelper.SKIN;
		
        /**
         * Maps null fields to empty strings before they are stored.
         */
        private String notNull(String para){
			return para == null ? "" : para;
		}
        
		public void delete(String ids) {
			db.delete(tableName, new String[]{ids}, null);
	
		}
		public ArrayList<Skin> query(String ids) {
			ArrayList<Skin> ret = new ArrayList<Skin>();
			Skin skin;
			// This column order fixes the indexes read below; skinId is written by save and update
			// but not read back here.
			Cursor cur = db.query(
					tableName, new String[] {
						"name", "desc","buy", "url","package","apkName"}, ids);
			if (cur != null) {
				if (cur.moveToFirst()) {
					do {
						skin =new Skin();
						skin.setName(cur.getString(0));
						skin.setDescription(cur.getString(1));
						skin.setBought(cur.getInt(2) == 1);
						skin.setUrl(cur.getString(3));
						skin.setPackageName(cur.getString(4));
						skin.setApkPath(cur.getString(5));
						ret.add(skin);

					} while (cur.moveToNext());
				}
				cur.close();
			}
			return ret;
		}

		public long save(Skin skin) {
			ContentValues values = new ContentValues();
			values.put("skinId", notNull(skin.getId()));
			values.put("name", notNull(skin.getName()));
			values.put("desc", notNull(skin.getDescription()));
			// Bought is stored as 1 or 0 and read back as true only for 1.
			values.put("buy", skin.isBought() ? 1 : 0);
			values.put("url", notNull(skin.getUrl()));
			values.put("package", notNull(skin.getPackageName()));
			values.put("apkName", notNull(skin.getApkPath()));
			return db.insert(tableName, values);
		}
		
		public int update(Skin skin, String ids) {
			ContentValues values = new ContentValues();
			values.put("skinId", notNull(skin.getId()));
			values.put("name", notNull(skin.getName()));
			values.put("desc", notNull(skin.getDescription()));
			values.put("buy", skin.isBought() ? 1 : 0);
			values.put("url", notNull(skin.getUrl()));
			values.put("package", notNull(skin.getPackageName()));
			values.put("apkName", notNull(skin.getApkPath()));
			// Writes the same seven columns as save, to the rows matched by ids.
			return db.update(tableName, values, ids, null);
		}
	}

}
