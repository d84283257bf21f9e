/*
 * URL-encodes request values as UTF-8, so for example "abc+123" becomes "abc%2B123" and null
 * becomes "". The checked exception is rethrown unchecked, since every Java platform supports
 * UTF-8.
 */
package com.dorrito.ecall.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Security {
	/**
	 * 请求参数的编码（UTF-8 的 URL 编码），由服务器解码。没有的值编码为空串。
	 */
	public static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
