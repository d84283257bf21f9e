package com.dorrito.ecall.ui;

import static org.junit.Assert.assertEquals;

import com.dorrito.hyt.R;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

import standin.ServiceStandIn;

public class BalanceChargeTest extends AppCase {

	@Test
	public void showsAndSavesTheAccountsBalance() {
		ServiceStandIn.Account account = home("13900000100");
		account.charge = new BigDecimal("12.50");
		open("查询余额");
		assertEquals(string(R.string.check_balance_suc), toast());
		assertEquals("账户余额：12.50", text(R.id.cm));
		assertEquals("体验金额：5.00", text(R.id.em));
		assertEquals("本月暂无优惠", text(R.id.favor));
		assertEquals("12.50", pref("cm"));
		assertEquals("5.00", pref("em"));

		account.charge = new BigDecimal("20");
		menu(R.string.query);
		assertEquals("账户余额：20", text(R.id.cm));

		account.pwd = "changed";
		menu(R.string.query);
		assertEquals("账号或密码错误", dialog());
		assertEquals("账户余额：20", text(R.id.cm));
	}

	@Test
	public void chargesWithACardOnlyWhenPaid() {
		ServiceStandIn.Account account = home("13900000110");
		open("充值", "电信充值卡");
		menu(R.string.charging);
		assertEquals(string(R.string.err_charge_info), toast());
		type(R.id.input_cardno, "1234567890");
		type(R.id.input_card_pwd, "0000");
		type(R.id.input_faceValue, "15");
		menu(R.string.charging);
		assertEquals(string(R.string.tenTimes), toast());

		type(R.id.input_faceValue, "50");
		menu(R.string.charging);
		assertEquals("充值卡未支付，充值失败", dialog());
		Map<String, String> charge = service.charges.get(service.charges.size() - 1);
		assertEquals("3", charge.get("payType"));
		assertEquals("1234567890", charge.get("cardNo"));
		assertEquals(BigDecimal.ZERO, account.charge);

		service.setPaid(true);
		menu(R.string.charging);
		assertEquals("充值成功，账户余额50元", dialog());
	}
}
