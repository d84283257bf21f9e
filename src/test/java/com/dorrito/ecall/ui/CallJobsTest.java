/*
 * Covers the call screens: a pair call to one number, the record list it builds, picking numbers
 * from the phone book, a meeting call with up to ten numbers, and recommending friends. The
 * helpers read the last request the service recorded, as a map from parameter name to value, and
 * reopen the pair-call screen to check what lasts after it is rebuilt.
 */
package com.dorrito.ecall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;

import com.dorrito.ecall.util.http.request.Request;
import com.dorrito.hyt.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CallJobsTest extends AppCase {

	/**
	 * The service appends requests in arrival order, so the newest is the last element.
	 */
	private static Map<String, String> last(List<Map<String, String>> requests) {
		return requests.get(requests.size() - 1);
	}

	private ListView list(int id) {
		return (ListView) host.top().findViewById(id);
	}

	/**
	 * Types the number, sends the call, then confirms the dialog that follows.
	 */
	private void talk(String number) {
		type(R.id.input_phoneno, number);
		menu(R.string.talk);
		ok();
	}

	/**
	 * A record's text starts with the number and a tab, followed by more text, so the tests check
	 * only that prefix.
	 */
	private String record(int position) {
		return ((CallBase.PhoneItem) list(R.id.called).getItemAtPosition(position)).phoneNO;
	}

	/**
	 * Always long-presses the first record; choice 0 removes only that record, while choice 1
	 * removes every record, as the counts below show.
	 */
	private void longPressRecord(int choice) {
		ListView records = list(R.id.called);
		records.getOnItemLongClickListener().onItemLongClick(records, null, 0, 0);
		host.settle();
		shadowOf(latest()).clickOnItem(choice);
		ok();
	}

	/**
	 * Going back and opening the pair-call screen again rebuilds the record list.
	 */
	private void reopenPairCall() {
		host.top().onBackPressed();
		host.settle();
		open("双方通话");
	}

	@Test
	public void pairCallRingsTheNumberAndRecordsIt() {
		home("13900000010");
		open("电话", "双方通话");
		type(R.id.input_phoneno, "13900000010");
		menu(R.string.talk);
		// Calling the bound number itself is refused with a toast.
		assertEquals("不能提交当前系统绑定的手机号码!", toast());

		talk("13900000011");
		assertEquals("13900000010", last(service.calls).get("cm"));
		assertEquals("13900000011", last(service.calls).get("cb"));
		// t is 0 for a pair call; the meeting call below sends 1.
		assertEquals("0", last(service.calls).get("t"));
		// The newest call is listed first.
		assertTrue(record(0).startsWith("13900000011\t"));

		reopenPairCall();
		assertEquals(1, list(R.id.called).getCount());
		assertTrue(record(0).startsWith("13900000011\t"));
	}

	@Test
	public void recordsFillTheNumberAndAreDeleted() {
		home("13900000020");
		open("电话", "双方通话");
		talk("13900000021");
		talk("13900000022");
		talk("13900000023");
		assertTrue(record(0).startsWith("13900000023\t"));

		// The records are newest first (…23, …22, …21), so position 2 is the oldest, and tapping
		// it fills …21 into the input.
		list(R.id.called).performItemClick(null, 2, 2);
		host.settle();
		assertEquals("13900000021", text(R.id.input_phoneno));

		longPressRecord(0);
		assertEquals(2, list(R.id.called).getCount());
		reopenPairCall();
		assertTrue(record(0).startsWith("13900000022\t"));
		assertEquals(2, list(R.id.called).getCount());

		longPressRecord(1);
		assertEquals(0, list(R.id.called).getCount());
		reopenPairCall();
		assertEquals(0, list(R.id.called).getCount());
	}

	@Test
	public void twoCallsPreparedTogetherKeepTheirOwnNumbers() {
		home("13900000090");
		// Both requests come from the same CALL id with different args, and each request's content
		// must keep its own cb.
		Request first = new Request(Request.RequestId.CALL.setArgs("13900000091", "0"));
		Request second = new Request(Request.RequestId.CALL.setArgs("13900000092", "0"));
		assertTrue(first.requestContent().contains("&cb=13900000091&"));
		assertTrue(second.requestContent().contains("&cb=13900000092&"));
	}

	@Test
	public void pairCallPicksANumberFromThePhoneBook() {
		// The contact is stored as "+86139-0000-0031"; picking it must fill 13900000031, with the
		// +86 prefix and dashes gone.
		host.addContact(1, "张三", "+86139-0000-0031", Phone.TYPE_MOBILE);
		home("13900000030");
		open("电话", "双方通话");
		// The phone-book panel stays hidden until add is pressed, and showing it hides the call
		// records.
		assertEquals(View.GONE, host.top().findViewById(R.id.pv).getVisibility());
		click(R.id.add);
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.pv).getVisibility());
		assertEquals(View.GONE, host.top().findViewById(R.id.call_records).getVisibility());

		list(R.id.phones_book).performItemClick(null, 0, 0);
		host.settle();
		assertEquals("13900000031", text(R.id.input_phoneno));
		menu(R.string.talk);
		assertEquals("13900000031", last(service.calls).get("cb"));
	}

	@Test
	public void meetingCallsEveryChosenNumber() {
		host.addContact(1, "李四", "13900000051", Phone.TYPE_MOBILE);
		home("13900000050");
		open("电话", "多方通话");
		list(R.id.phones_book).performItemClick(null, 0, 0);
		host.settle();
		// The title counts the numbers chosen so far, and adding …52 a second time is refused.
		assertEquals("多方通话(1)", text(R.id.title));
		type(R.id.input_phoneno, "13900000052");
		click(R.id.add);
		assertEquals("多方通话(2)", text(R.id.title));
		type(R.id.input_phoneno, "13900000052");
		click(R.id.add);
		assertEquals(string(R.string.exist_comm), toast());

		// Adds …53 to …61: with …51 and …52 already chosen, …53 to …60 reach ten, and …61 is
		// refused with the limit dialog. cb then lists …51 to …60 joined by commas.
		for (int i = 53; i <= 61; i++) {
			type(R.id.input_phoneno, "139000000" + i);
			click(R.id.add);
		}
		assertEquals("多方通话(10)", text(R.id.title));
		assertEquals("最多只能选择10个号码", dialog());

		menu(R.string.talk);
		assertEquals("13900000051,13900000052,13900000053,13900000054,13900000055,13900000056,"
				+ "13900000057,13900000058,13900000059,13900000060", last(service.calls).get("cb"));
		assertEquals("1", last(service.calls).get("t"));
	}

	@Test
	public void recommendsUpToTenTypedNumbers() {
		home("13900000070");
		open("推荐好友");
		// Adds …71 to …81, eleven numbers in all. The eleventh gets the limit dialog and ten are
		// sent: re_p lists them comma-separated, and n carries the bound number.
		for (int i = 71; i <= 81; i++) {
			type(R.id.input_phoneno, "139000000" + i);
			click(R.id.add);
		}
		assertEquals("最多只能推荐10个好友", dialog());
		menu(R.string.recommand);
		assertEquals("已向10位好友发送推荐", dialog());
		assertTrue(last(service.recommendations).get("re_p").startsWith("13900000071,13900000072,"));
		assertEquals("13900000070", last(service.recommendations).get("n"));
	}
}
