/*
 * Callbacks through which HttpRunner checks the network and delivers parsed responses or error
 * text.
 */
package com.dorrito.ecall.util.http;

import com.dorrito.ecall.common.data.Message;
import com.dorrito.ecall.util.http.request.Request;

public interface HttpListener {

	int RESPONSE_OK = 0;

	void onHttpResponse(Request.RequestId rid, Message msg);

	void onHttpError(String error);

	boolean availableNetwork();
}
