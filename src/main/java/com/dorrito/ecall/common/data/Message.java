/*
 * Carries one request result: the parsed body, a result code and an optional note; setExtra
 * returns the same message, so a result can be built in one chained expression.
 */
package com.dorrito.ecall.common.data;

/**
 * 一次请求的结果：body 为解析后的内容，what 为结果码，extra 为附带的说明。
 */
public class Message {
	public Object body;
	public int what;
	public String extra;

	public static Message obtainMessage(Object body, int what) {
		Message msg = new Message();
		msg.body = body;
		msg.what = what;
		return msg;
	}

	public Message setExtra(String extra) {
		this.extra = extra;
		return this;
	}
}
