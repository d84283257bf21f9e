/*
 * Builds query strings for a set of server operations and turns the server's replies into Message
 * objects. A caller fixes the operation with RequestId.setArgs, then constructs a Request (or
 * calls setType), which copies that constant's args. requestContent reads those args plus account,
 * password and phone data from AppContext. responseParser decodes the reply either as key=value
 * pairs or, when it contains '<', as XML handed to PullParser for the same type.
 */
package com.dorrito.ecall.util.http.request;

import android.util.Log;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.common.data.Message;
import com.dorrito.ecall.util.Security;
import com.dorrito.ecall.util.xml.PullParser;

import java.util.Properties;

import org.apache.http.message.BasicHeader;

/**
 * Request param prototype.
 */
public class Request {
	public static final String UNIWAP_IP = "http://10.0.0.172:9201";
	public static final String CMWAP_IP = "http://10.0.0.172:80";
	public static final String HOST = "www.service.example:9090";

	/**
	 * Built on the first getBasicHeaders call and reused, so a phone number changed in AppContext
	 * afterwards is not reflected in the headers.
	 */
	private BasicHeader[] headers = null;
	private RequestId type;
	/**
	 * Captured from the enum constant when the type is set; a later setArgs call on that constant
	 * installs a new array and does not change this one.
	 */
	private CharSequence[] args;

	public Request(RequestId type) {
		this.type = type;
		this.args = type.args;
	}

	public BasicHeader[] getBasicHeaders() {
		if (null == headers) {
			headers = new BasicHeader[2];
			headers[0] = new BasicHeader("x-up-calling-line-id",
					AppContext.getIns().phoneNo);
			headers[1] = new BasicHeader("X-Online-Host", HOST);
		}

		return headers;
	}

	public enum RequestId {
		REGISTER, CALL, CHECK_BALANCE, CHARGE, MODIFY_CIPHER, CHIEF_NO, RECOMMAND, CHECK_SKIN, BUY_SKIN, UPDATE, QUERY_CIPHER, CHECK_QX, HELP, ABOUT, TRANSLATE, TIME, 
		DOWNLOAD;
		/**
		 * Held on the enum constant itself, so it is shared by every user of that constant;
		 * setArgs must run just before the Request is built or retyped for the intended values to
		 * be captured.
		 */
		public CharSequence[] args;

		/**
		 * Returns the same constant so the call can be chained, e.g. new
		 * Request(RequestId.MODIFY_CIPHER.setArgs(oldPwd, newPwd)).
		 */
		public RequestId setArgs(CharSequence... args) {
			this.args = args;
			return this;
		}
	}

	public RequestId getType() {
		return type;
	}

	/**
	 * Returns a path and query relative to the server base, and each case expects a fixed args
	 * layout, failing with an exception if too few were set. Cases that break get the shared
	 * &i=&f= suffix, while CHECK_SKIN, HELP, ABOUT and DOWNLOAD return early without it. Constants
	 * with no case, such as TIME, yield only that suffix.
	 */
	public String requestContent() {
		StringBuffer requestContent = new StringBuffer();
		switch (type) {
		case REGISTER:
			requestContent.append("AutoRegister.do?").append("n=")
					.append(Security.encode(args[0].toString()));
			break;

		case CALL:
			// args[0] is encoded, but args[1] is appended exactly as given.
			requestContent.append("CallingService.do?a=")
					.append(Security.encode(AppContext.getIns().account))
					.append("&p=")
					.append(Security.encode(AppContext.getIns().pwd))
					.append("&cm=")
					.append(Security.encode(AppContext.getIns().phoneNo))
					.append("&cb=")
					.append(Security.encode(args[0].toString()))
					.append("&t=").append(args[1]);

			break;

		case CHECK_BALANCE:
			requestContent.append("YESearch.do?a=")
					.append(Security.encode(AppContext.getIns().account))
					.append("&p=")
					.append(Security.encode(AppContext.getIns().pwd))
					.append("&n=")
					.append(Security.encode(AppContext.getIns().phoneNo))
					.append("&m=200");

			break;

		case CHARGE:
			// Arguments are read out of order: args[1] is the card number, args[2] the card
			// password, args[3] the amount and args[0] the pay type, and only the two card fields
			// are encoded.
			requestContent
					.append("PhoneTOServerPayService.do?a=")
					.append(Security.encode(AppContext.getIns().account))
					.append("&n=")
					.append(Security.encode(AppContext.getIns().phoneNo))
					.append("&cardNo=")
					.append(Security.encode(args[1].toString()))
					.append("&cardPass=")
					.append(Security.encode(args[2].toString()))
					.append("&payMoney=").append(args[3])
					.append("&payType=").append(args[0]);

			break;

		case MODIFY_CIPHER:
			requestContent.append("UpdatePasswd.do?").append("a=")
					.append(Security.encode(AppContext.getIns().account))
					.append("&op=")
					.append(Security.encode(args[0].toString()))
					.append("&np=")
					.append(Security.encode(args[1].toString()));
			break;

		case CHIEF_NO:
			requestContent.append("SETPhoneSerive.do?").append("a=")
					.append(Security.encode(args[0].toString()))
					.append("&p=").append(Security.encode(args[1].toString()))
					.append("&n=").append(Security.encode(args[2].toString()));
			break;

		case RECOMMAND:
			requestContent.append("RecommendFriend.do?").append("n=")
					.append(Security.encode(AppContext.getIns().phoneNo))
					.append("&re_p=")
					.append(Security.encode(args[0].toString()));
			break;

		case CHECK_SKIN:
			requestContent.append("GetSkinCfg.do?").append("ScreenWidth=")
					.append(AppContext.getIns().width).append("&ScreenHeight=")
					.append(AppContext.getIns().height).append("&n=")
					.append(Security.encode(AppContext.getIns().phoneNo)).append("&a=")
					.append(Security.encode(AppContext.getIns().account)).append("&p=")
					.append(Security.encode(AppContext.getIns().pwd)).append("&p_os=")
					.append("Android");

			// Returns without the common suffix; its query already carries the phone and account
			// fields.
			return requestContent.toString();

		case BUY_SKIN:
			requestContent.append("BuySkin.do?").append("n=")
					.append(Security.encode(AppContext.getIns().phoneNo)).append("&a=")
					.append(Security.encode(AppContext.getIns().account)).append("&p=")
					.append(Security.encode(AppContext.getIns().pwd)).append("&SkinIDLst=")
					.append(args[0]);
			break;

		case QUERY_CIPHER:
			requestContent.append("SearchPasswdService.do?").append("a=")
					.append(Security.encode(args[0].toString()))
					.append("&n=")
					.append(Security.encode(args[1].toString()));
			break;

		case HELP:
			requestContent.append("appFun/GetHelp.jsp");
			return requestContent.toString();

		case ABOUT:
			requestContent.append("appFun/About.jsp?p=1");
			return requestContent.toString();

		case DOWNLOAD:
			// Treats args[0] as the complete target and adds nothing to it.
			return args[0].toString();
		
		//通用参数
		default:
			break;

		}

		requestContent.append("&i=").append(AppContext.getIns().imei)
				.append("&f=").append(AppContext.getIns().agent_id);

		return requestContent.toString();
	}

	public void setType(RequestId type) {
		this.type = type;
		this.args = type.args;
	}

	/**
	 * Decodes the reply as UTF-8. Any failure, including a pair without '=' or a non-numeric r
	 * value, is rethrown as a RuntimeException whose message is the trimmed reply text.
	 */
	public Message responseParser(byte[] response) {
		String re = "";
		try {
			re = new String(response, "utf8").trim();
			Log.i("i", "response:" + re);

			int left = re.indexOf('<');
			if (-1 == left) {
				re = re.replaceAll("\\s", "");
				Properties resp = new Properties();
				// Drops everything before the first 'r', so a reply such as "  r=0 & b=12.5"
				// becomes "r=0&b=12.5", giving properties r=0 and b=12.5 and result code 0; with
				// no 'r', indexOf returns -1 and substring throws.
				re = re.substring(re.indexOf('r'));
				String[] res = re.split("&");
				for (String s : res) {
					// Splits on the first '=' only, so a value may itself contain '='; a duplicate
					// key keeps its last value.
					String[] t = s.split("=", 2);
					resp.setProperty(t[0], t[1]);
				}

				return Message.obtainMessage(resp,
						Integer.valueOf(resp.getProperty("r")));
			} else {
				byte[] bytes = re.getBytes("utf8");
				
				Message message = null;
				// Only the four XML-producing types are parsed; any other type with an XML reply
				// returns null.
				switch (type) {
				case CHECK_SKIN:
					message = PullParser.getInstance().parse(
							RequestId.CHECK_SKIN, bytes);
					break;
				case BUY_SKIN:
					message = PullParser.getInstance().parse(RequestId.BUY_SKIN,
							bytes);
					break;

				case HELP:
					message = PullParser.getInstance().parse(RequestId.HELP,
							bytes);
					break;

				case ABOUT:
					message = PullParser.getInstance().parse(RequestId.ABOUT,
							bytes);
					break;

				default:
					break;
				}
				return message;
			}
		} catch (Exception e) {
			throw new RuntimeException(re);
		}
	}
}
