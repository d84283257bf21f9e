/*
 * A serializable record of one downloadable skin: server id, name, description, bought flag,
 * download url, package name and local apk path. The apk path comes from setApkPath or, when
 * unset, is derived from the url on the first read and then kept.
 */
package com.dorrito.ecall.common.data;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;

public class Skin implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String description;
	private boolean bought;
	private String url;
	private String packageName;
	private String apkPath;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isBought() {
		return bought;
	}

	public void setBought(boolean bought) {
		this.bought = bought;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * 服务器上的皮肤下载到存储卡上，文件名取下载地址的最后一段。
	 */
	public String getApkPath() {
		// For example, url "down/blue.apk" gives blue.apk under external storage, and a url with
		// no slash keeps its whole text because lastIndexOf returns -1. Once derived, the path
		// stays cached, so a later setUrl does not change it unless setApkPath(null) clears it
		// first.
		if (apkPath == null && url != null) {
			apkPath = new File(Environment.getExternalStorageDirectory(),
					url.substring(url.lastIndexOf('/') + 1)).getPath();
		}
		return apkPath;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}
}
