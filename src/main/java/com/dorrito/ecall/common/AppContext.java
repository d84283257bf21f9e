/*
 * Keeps one process-wide AppContext built lazily from the saved phoneNo, account and pwd
 * preferences, the device id and the screen size. It also keeps the activity in front as current,
 * which every lookup here goes through. getIns builds the instance on its first call. setIns
 * replaces the instance, and setting null makes the next getIns rebuild it from preferences.
 * writeToParcel and CREATOR move the nine fields in one fixed order, so an instance survives a
 * round trip through a Parcel.
 */
package com.dorrito.ecall.common;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.dorrito.ecall.logic.handler.LogicFacade;
import com.dorrito.ecall.ui.SuperEcallActivity;

/**
 * 客户端的全局数据：绑定的号码、账号、密码，屏幕尺寸，设备号，渠道号，以及已取得的帮助和关于文本。
 */
public class AppContext implements Parcelable {
	/** 渠道号，每个请求以 f= 参数带上 */
	private static final String AGENT_ID = "0";
	/**
	 * getIns, setModel and the LogicFacade helpers all reach Android through this activity, so it
	 * must be set before the first getIns.
	 */
	public static SuperEcallActivity current;
	private static AppContext ins;

	public String phoneNo;
	public String account;
	public String pwd;
	public int width;
	public int height;
	public String imei;
	public String agent_id = AGENT_ID;
	public String helpTxt;
	public String aboutText;

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other shifts every later value into the wrong field.
	 */
	public static final Parcelable.Creator<AppContext> CREATOR = new Parcelable.Creator<AppContext>() {
		public AppContext createFromParcel(Parcel in) {
			AppContext ctx = new AppContext();
			ctx.phoneNo = in.readString();
			ctx.account = in.readString();
			ctx.pwd = in.readString();
			ctx.width = in.readInt();
			ctx.height = in.readInt();
			ctx.imei = in.readString();
			ctx.agent_id = in.readString();
			ctx.helpTxt = in.readString();
			ctx.aboutText = in.readString();
			return ctx;
		}

		public AppContext[] newArray(int size) {
			return new AppContext[size];
		}
	};

	/**
	 * Synchronized so that two threads cannot both see null and build two instances. Only the
	 * first call reads preferences, and a key that is missing leaves its field null.
	 */
	public static synchronized AppContext getIns() {
		if (ins == null) {
			ins = new AppContext();
			ins.phoneNo = LogicFacade.fromSharedPreferences("phoneNo", null);
			ins.account = LogicFacade.fromSharedPreferences("account", null);
			ins.pwd = LogicFacade.fromSharedPreferences("pwd", null);
			ins.imei = ((TelephonyManager) current.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			ins.setModel();
		}
		return ins;
	}

	public static synchronized void setIns(AppContext appContext) {
		ins = appContext;
	}

	/**
	 * 重新读取屏幕的宽和高
	 */
	public void setModel() {
		// Measures the default display of current; getIns calls it once, and a later call
		// refreshes width and height from whichever activity is current then.
		DisplayMetrics dm = new DisplayMetrics();
		current.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(phoneNo);
		dest.writeString(account);
		dest.writeString(pwd);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeString(imei);
		dest.writeString(agent_id);
		dest.writeString(helpTxt);
		dest.writeString(aboutText);
	}
}
