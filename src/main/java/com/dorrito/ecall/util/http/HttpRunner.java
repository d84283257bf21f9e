/*
 * Runs one Request as a Runnable, giving it up to two attempts and reporting to an HttpListener.
 * run checks the listener's network flag, sends through Http.sendRequest, turns the bytes into a
 * Message and calls onHttpResponse; after the last failed attempt it maps the exception to a
 * message for onHttpError. cancel may be called from another thread to stop further attempts and
 * callbacks.
 */
package com.dorrito.ecall.util.http;

import android.util.Log;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.common.data.Message;
import com.dorrito.ecall.util.http.request.Request;
import com.dorrito.hyt.R;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.HttpHostConnectException;

public class HttpRunner implements Runnable {
	private HttpListener mListener = null;
	private Request req = null;
	private boolean finished;
	private static final int RE_CON_TIMES = 2;
	/**
	 * Volatile so a cancel from another thread is seen by the retry loop.
	 */
	private volatile boolean cancel;

	public HttpRunner(HttpListener listener, Request req) {
		this.mListener = listener;
		this.req = req;
	}

	public void cancel() {
		cancel = true;
	}

	public Request getReq() {
		return req;
	}

	/**
	 * SocketTimeoutException and HttpHostConnectException are tested before the IOException branch
	 * because both are IOException subclasses and would otherwise get the generic connection
	 * message.
	 */
	private void handleException(Exception ex) {
		if (mListener != null) {
			Log.e("e", "handleException", ex);
			String error;
			if (ex instanceof ClientProtocolException)
				error = AppContext.current.getString(R.string.error_client);
			else if (ex instanceof HttpResponseException
					|| ex instanceof HttpHostConnectException)
				error = AppContext.current
						.getString(R.string.error_server_respond);
			else if (ex instanceof SocketTimeoutException)
				error = AppContext.current.getString(R.string.timeout);
			else if (ex instanceof IOException)
				error = AppContext.current.getString(R.string.error_net_connect);
			else
				error = ex.toString();
			mListener.onHttpError(error);
		}

	}

	public boolean isCancel() {
		return cancel;
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	public void run() {
		// Without a network no attempt is made and no callback fires.
		if (!mListener.availableNetwork()) {
			return;
		}
		int i = 0;
		// i is incremented inside the test, so attempts are numbered 1 and 2, and the loop also
		// stops once cancel is set.
		while (!cancel && i++ < RE_CON_TIMES) {
			Log.i("i","requestProtocol -> " + "req: " + req.getType() + ","
							+ "connect time is: " + (i));
			try {
				byte[] response = Http.sendRequest(req);
				Log.i("i","response is: " + response);
				if (mListener != null) {
					Message msg;
					// Downloads pass the raw bytes on with RESPONSE_OK; other requests go through
					// the request's own parser, whose exceptions count as a failed attempt.
					if(req.getType() == Request.RequestId.DOWNLOAD)
						msg = Message.obtainMessage(response,
						HttpListener.RESPONSE_OK);
					else
					 msg = req.responseParser(response);
					// Set even when cancelled, so isFinished reflects completion rather than
					// delivery.
					this.finished = true;// already finished
					if (!this.cancel) mListener.onHttpResponse(req.getType(), msg);
				}else
					return;
				return ;// end
			}
			catch (Exception e) {
				// An exception whose message is the HELP or ABOUT id name ends the run with no
				// retry and no error report.
				if(Request.RequestId.HELP.name().equals(e.getMessage()) || Request.RequestId.ABOUT.name().equals(e.getMessage()))
					return;
				Log.e("i","Exception ......" + e);
				// report the error only after the last attempt
				if (i == RE_CON_TIMES && !cancel)
					handleException(e);
			}
		}
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setReq(Request req) {
		this.req = req;
	}
}
