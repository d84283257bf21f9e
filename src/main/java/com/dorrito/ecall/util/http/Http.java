/*
 * Sends protocol requests over Apache HttpClient and returns the response body as bytes. The
 * public sendRequest takes a Request's content string and headers, sends them to the host named by
 * the ecall.service system property, and passes the stream to convertStreamToByteArray, which
 * reads and closes it. The private sendRequest adapts to the device's default proxy, addressing it
 * directly in wap mode or using it as a routing proxy otherwise. specialWapResponse is a separate
 * HttpURLConnection path for a GET through a wap proxy.
 */
package com.dorrito.ecall.util.http;

import android.net.Proxy;
import android.util.Log;

import com.dorrito.ecall.logic.handler.LogicFacade;
import com.dorrito.ecall.util.http.request.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class Http {

	public static final String POST= "POST";

	public static final String GET = "GET";

	/**
	 * @param appendURL request command, as: auth/activate?deviceId=xxxxxx
	 * @param method Http GET/POST
	 */
	private static InputStream sendRequest(String domain, String appendURL,
			String method,BasicHeader[] basicHeaders) throws HttpResponseException,
			ClientProtocolException, IOException {

		// Connect timeout 9 s and read timeout 15 s; expiry surfaces as an exception to the
		// caller.
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 9000);
		HttpConnectionParams.setSoTimeout(httpParameters, 15000);
		
		String completeUrl = (domain.startsWith("http") ? ""
				: "http://")+domain;
		
		InetSocketAddress pxy = getProxy();
		if(pxy != null){
			// In wap mode the request goes to the proxy host and port, with the real domain stored
			// under the X-Online-Host parameter.
			if(1 == LogicFacade.isWap()){//wap
				completeUrl = "http://" + pxy.getHostName() + ":" + pxy.getPort();
				httpParameters.setParameter("X-Online-Host",domain);
			}else{// net
				HttpHost proxy = new HttpHost(pxy.getHostName(),pxy.getPort());
				httpParameters.setParameter("http.route.default-proxy", proxy);//如果需要代理的话这里需要写代理的服务器地址合端口
			}
		}
		
		HttpRequestBase httpMethod ;
		 
		// These prefixes are posted with any query left in the URL. Other commands must contain
		// "?": the part before it becomes the path and the rest a form-urlencoded body, e.g.
		// "auth/activate?deviceId=42" posts "deviceId=42" to ".../auth/activate"; without "?",
		// indexOf gives -1 and substring throws.
		if (appendURL.startsWith("appFun/")||appendURL.startsWith("down/")) {
				httpMethod = new HttpPost(completeUrl+"/"+appendURL);
		} else {
				//commands request
				//使用post提交
				int i = appendURL.indexOf("?");
				httpMethod = new HttpPost(completeUrl+"/"+appendURL.substring(0, i));
				StringEntity se = new StringEntity(appendURL.substring(i+1));
				System.out.println(appendURL.substring(i+1));
				((HttpPost)httpMethod).setEntity(se);
				se.setContentType("application/x-www-form-urlencoded");
		}
		
		if(basicHeaders!=null){
			for (BasicHeader basicHeader : basicHeaders) {
				httpMethod.addHeader(basicHeader);  
			}
		}
		Log.d("i", httpMethod.getURI().toString());

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		// Zero automatic retries, so repeated attempts are left to HttpRunner.
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, true));

		HttpResponse httpResponse = httpClient.execute(httpMethod);
		int rescode = httpResponse.getStatusLine().getStatusCode();
		// Any status other than 200 becomes an HttpResponseException carrying the code and the
		// URL.
		if (rescode != HttpStatus.SC_OK)
			throw new HttpResponseException(rescode, completeUrl);
		return httpResponse.getEntity().getContent();
	}

	/**
	 * Sends a GET to the given proxy address plus req, with a fixed X-Online-Host and Connection:
	 * close; a non-200 code or any other failure is rethrown as an IOException with the original
	 * message.
	 */
	protected static InputStream specialWapResponse(String pxy, String req)
			throws IOException {
		try {
			URL url = new URL("http://" + pxy +"/"+ req);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("X-Online-Host", "service.example:9090");
			conn.setUseCaches(false);
			conn.setConnectTimeout(9000);
			conn.setDefaultUseCaches(false);
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("User-Agent", "Android");
			conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestMethod(GET);
			conn.setDoInput(true);
			conn.connect();
			int rescode = conn.getResponseCode();
			if (rescode != HttpStatus.SC_OK)
				throw new HttpResponseException(rescode, url.toString());
			return conn.getInputStream();
		} catch (Exception e) {
			Log.e("e", "specialWapResponse", e);
			throw new IOException(e.getMessage());
		}

	}

	public static byte[] convertStreamToByteArray(InputStream is)
			throws IOException {

		// Copies in chunks of up to 1024 bytes until read returns -1, so a 2500-byte body takes at
		// least three reads.
		int bufSize = 1024;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(bufSize);

		byte[] buf = new byte[bufSize];

		try {
			for (;;) {
				int len = is.read(buf);
				if (-1 == len) break;
				baos.write(buf, 0, len);
			}
			baos.flush();
		}
		catch (IOException e) {
			Log.e("e", "convertStreamToByteArray", e);
			throw e;
		}
		finally {
			// Both streams are closed here whether or not reading failed, and close errors are
			// ignored.
			try {
				baos.close();
				is.close();
			}
			catch (Exception e) {}
		}

		return baos.toByteArray();
	}

	public static InetSocketAddress getProxy() {
		InetSocketAddress addr = null;
		// With no default proxy host the result is null, and the private sendRequest then connects
		// directly.
		String proxyHost = Proxy.getDefaultHost();
		if (proxyHost != null) {
			int proxyPort = Proxy.getDefaultPort();
			addr = new InetSocketAddress(proxyHost, proxyPort);
		}
		return addr;
	}
	
	public static byte[] sendRequest(Request req)
			throws HttpResponseException, ClientProtocolException, IOException {
		
			// Path and query come from req.requestContent(); the caller gets no stream to manage
			// because the body is read in full and closed here.
			return  Http.convertStreamToByteArray(
					Http.sendRequest(System.getProperty("ecall.service", "service.example:9090"),
							req.requestContent(),Http.GET, 
							req.getBasicHeaders()));
	}
}
