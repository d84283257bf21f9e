/*
 * Builds the entries shown by each grid screen, each with an icon, a title and an action. The
 * action is an activity class, or for help and about a string resource id. Inner.getInternal picks
 * the entries by Module, and add decodes the icon and resolves the title through
 * AppContext.current, so current must be set before a list is built. GridAdapter draws the items,
 * and the tests find them by their titles.
 */
package com.dorrito.ecall.common.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.ui.CallAcitivity;
import com.dorrito.ecall.ui.ChargeActivity;
import com.dorrito.ecall.ui.ChargingActivity;
import com.dorrito.ecall.ui.CheckBalanceActivity;
import com.dorrito.ecall.ui.CipherRevisionActivity;
import com.dorrito.ecall.ui.ManageAccountActivity;
import com.dorrito.ecall.ui.MeetingActivity;
import com.dorrito.ecall.ui.PairCallActivity;
import com.dorrito.ecall.ui.ReBindAccountActivity;
import com.dorrito.ecall.ui.Recommand;
import com.dorrito.ecall.ui.SettingActivity;
import com.dorrito.ecall.ui.SetupAccountActivity;
import com.dorrito.hyt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 网格中的一项：图标、标题，以及点击后的动作（界面类、Intent 或者帮助、关于的字符串 id）。
 */
public class GridItem {
	private Bitmap icon;
	private String title;
	/**
	 * Holds either a Class or a boxed Integer string id, as getInternal sets it, so code that
	 * reads it has to tell the two apart.
	 */
	private Object action;

	public GridItem(Bitmap icon, String title) {
		this.icon = icon;
		this.title = title;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public Object getAction() {
		return action;
	}

	public void setAction(Object action) {
		this.action = action;
	}

	public static class Inner {
		/** 充值卡的种类，位置加一即充值请求的 payType */
		private static final int[] CARDS = { R.string.mobile, R.string.unicom, R.string.telcom,
				R.string.junwang, R.string.shengda, R.string.zhengtu, R.string.qq, R.string.yibao,
				R.string.jiuyou };

		/**
		 * 每次返回新建的列表，因为界面销毁时会回收图标。
		 */
		public static List<GridItem> getInternal(Module module) {
			List<GridItem> items = new ArrayList<GridItem>();
			// For example, charge yields nine items, one per CARDS entry, all opening
			// ChargingActivity. The third entry, telcom, is the card that BalanceChargeTest sees
			// sent as payType 3.
			switch (module) {
			case desk:
				add(items, R.string.telcall, CallAcitivity.class);
				add(items, R.string.charge, ChargeActivity.class);
				add(items, R.string.check_balance, CheckBalanceActivity.class);
				add(items, R.string.accmanage, ManageAccountActivity.class);
				add(items, R.string.recommand, Recommand.class);
				add(items, R.string.set, SettingActivity.class);
				// Help and about pass their own title id as the action, so their action is an
				// Integer rather than an activity class.
				add(items, R.string.help, R.string.help);
				add(items, R.string.about, R.string.about);
				break;
			case call:
				add(items, R.string.pair_tel, PairCallActivity.class);
				add(items, R.string.multi_tel, MeetingActivity.class);
				break;
			case charge:
				for (int card : CARDS) {
					add(items, card, ChargingActivity.class);
				}
				break;
			case manage:
				add(items, R.string.modify_pwd, CipherRevisionActivity.class);
				add(items, R.string.modify_chief, SetupAccountActivity.class);
				add(items, R.string.acc_set, ReBindAccountActivity.class);
				break;
			}
			return items;
		}

		/**
		 * Each call decodes a fresh bitmap of the same drawable, so recycling one item's icon
		 * leaves the other items' icons untouched.
		 */
		private static void add(List<GridItem> items, int titleId, Object action) {
			GridItem item = new GridItem(BitmapFactory.decodeResource(
					AppContext.current.getResources(), R.drawable.icon),
					AppContext.current.getString(titleId));
			item.setAction(action);
			items.add(item);
		}
	}
}
