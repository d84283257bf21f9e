// Stand-in for the call-back service (service.example:9090) that the app cannot reach here: it keeps its own accounts and skins, answers each command the app sends, and bills nothing unless a test's own call sets payments paid.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Replies are "r=code&rt=message&..." as the app's Request.responseParser reads them, and XML for the
 * skin list, skin purchase, help and about, as its PullParser reads them. The README tells how to
 * start it; the app reaches it with {@code -Decall.service=127.0.0.1:port}.
 */
public class ServiceStandIn {
	/** The built-in skin (the app's R.string.skinId) and the one skin on sale. */
	static final String DEFAULT_SKIN = "1", SALE_SKIN = "2", SALE_FILE = "blue.apk";

	public static class Account {
		public String account, pwd, phone;
		public BigDecimal charge = BigDecimal.ZERO, experience = new BigDecimal("5.00"), present = BigDecimal.ZERO;
		final Set<String> skins = new HashSet<>();
	}

	private final HttpServer server;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Integer> hits = new HashMap<>();
	private final Random random = new Random();
	private volatile boolean paid;
	/** The form of each call, recommendation and card charge received, as the app sent it. */
	public final List<Map<String, String>> calls = new ArrayList<>(), recommendations = new ArrayList<>(),
			charges = new ArrayList<>();

	public ServiceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ServiceStandIn service = new ServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
		System.out.println("service stand-in on " + service.address());
	}

	/** The value of the app's ecall.service setting that reaches this stand-in. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** Billing: card charges and skin purchases go through only once a test sets this. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** How many requests a command (such as "appFun/GetHelp.jsp") has had. */
	public synchronized int hits(String command) {
		return hits.getOrDefault(command, 0);
	}

	public synchronized Account account(String phone) {
		for (Account a : accounts.values()) {
			if (phone.equals(a.phone)) {
				return a;
			}
		}
		return null;
	}

	/** Registers a number as AutoRegister.do does. */
	public synchronized Account register(String phone) {
		Account a = new Account();
		a.account = String.valueOf(80001 + accounts.size());
		a.pwd = String.format("%06d", random.nextInt(1000000));
		a.phone = phone;
		accounts.put(a.account, a);
		return a;
	}

	private void handle(HttpExchange ex) throws IOException {
		String command = ex.getRequestURI().getPath().substring(1);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
		form.putAll(parse(body));
		byte[] reply;
		synchronized (this) {
			hits.merge(command, 1, Integer::sum);
			reply = command.startsWith("down/") ? download(command.substring(5),
					ex.getRequestHeaders().getFirst("x-up-calling-line-id"))
					: answer(command, form).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (reply != null) {
				out.write(reply);
			}
		}
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private Account signedIn(Map<String, String> form) {
		Account a = accounts.get(form.get("a"));
		return a != null && a.pwd.equals(form.get("p")) ? a : null;
	}

	private static String reply(int r, String rt) {
		return "r=" + r + "&rt=" + rt;
	}

	private String answer(String command, Map<String, String> form) {
		Account a = signedIn(form);
		switch (command) {
		case "AutoRegister.do": {
			Account bound = account(form.get("n"));
			if (bound != null) {
				return "r=-2&a=" + bound.account + "&rt=该号码已绑定账号，请绑定已有账号";
			}
			Account added = register(form.get("n"));
			return "r=0&a=" + added.account + "&ap=" + added.pwd + "&rt=注册成功，欢迎使用";
		}
		case "SETPhoneSerive.do": {
			if (a == null) {
				return reply(0, "账号或密码错误");
			}
			Account bound = account(form.get("n"));
			if (bound != null && bound != a) {
				return reply(0, "该号码已绑定其他账号");
			}
			a.phone = form.get("n");
			return reply(1, "绑定成功");
		}
		case "SearchPasswdService.do": {
			Account found = accounts.get(form.get("a"));
			if (found == null || !found.phone.equals(form.get("n"))) {
				return reply(0, "账号与号码不符");
			}
			return reply(1, "您的密码为:" + found.pwd + "体验愉快");
		}
		case "UpdatePasswd.do": {
			Account found = accounts.get(form.get("a"));
			if (found == null || !found.pwd.equals(form.get("op"))) {
				return reply(0, "原密码错误");
			}
			found.pwd = form.get("np");
			return reply(1, "密码修改成功");
		}
		case "CallingService.do":
			if (a == null || !form.get("cm").equals(a.phone)) {
				return reply(0, "账号或密码错误");
			}
			calls.add(form);
			return reply(1, "呼叫成功，请等待回拨");
		case "RecommendFriend.do":
			if (account(form.get("n")) == null) {
				return reply(0, "号码未注册");
			}
			recommendations.add(form);
			return reply(1, "已向" + form.get("re_p").split(",").length + "位好友发送推荐");
		case "YESearch.do":
			if (a == null) {
				return reply(0, "账号或密码错误");
			}
			return reply(1, a.charge.toPlainString()) + "&eM=" + a.experience + "&pM=" + a.present
					+ "&R" + form.get("m") + "=" + form.get("m") + "本月暂无优惠";
		case "PhoneTOServerPayService.do": {
			Account payer = accounts.get(form.get("a"));
			if (payer == null || !payer.phone.equals(form.get("n"))) {
				return reply(0, "账号与号码不符");
			}
			charges.add(form);
			if (!paid) {
				return reply(0, "充值卡未支付，充值失败");
			}
			payer.charge = payer.charge.add(new BigDecimal(form.get("payMoney")));
			return reply(1, "充值成功，账户余额" + payer.charge.toPlainString() + "元");
		}
		case "GetSkinCfg.do":
			if (a == null) {
				return xml(0, "账号或密码错误", "");
			}
			return xml(1, "皮肤列表已更新", "<SkinList>" + skin("Skin", SALE_SKIN, "蓝色海洋",
					a.skins.contains(SALE_SKIN), "<URL>http://" + server.getAddress().getHostString() + ":"
							+ server.getAddress().getPort() + "/down/" + SALE_FILE + "</URL>")
					+ skin("DefaultSkin", DEFAULT_SKIN, "经典皮肤", true, "") + "</SkinList>");
		case "BuySkin.do":
			if (a == null) {
				return xml(0, "账号或密码错误", "");
			}
			if (!paid) {
				return xml(0, "未支付，购买失败", "");
			}
			a.skins.add(form.get("SkinIDLst"));
			return xml(1, "购买成功", "");
		case "appFun/GetHelp.jsp":
			return xml(1, "", "<HelpInfo><Question>如何回拨？</Question><Answer>输入号码后选择呼叫，稍候接听来电。</Answer></HelpInfo>");
		case "appFun/About.jsp":
			return xml(1, "", "<About><content>回拨电话客户端1.0</content></About>");
		default:
			return reply(0, "未知请求");
		}
	}

	private static String skin(String tag, String id, String name, boolean bought, String more) {
		return "<" + tag + "><SkinID>" + id + "</SkinID><Name>" + name + "</Name><Description>" + name
				+ "</Description><Buy>" + bought + "</Buy>" + more + "</" + tag + ">";
	}

	private static String xml(int code, String msg, String content) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><respCode>" + code + "</respCode><respMsg>"
				+ msg + "</respMsg>" + content + "</Response>";
	}

	/** The skin package, for a number whose account bought that skin. */
	private byte[] download(String file, String phone) throws IOException {
		Account a = phone == null ? null : account(phone);
		if (!SALE_FILE.equals(file) || a == null || !a.skins.contains(SALE_SKIN)) {
			return null;
		}
		try (InputStream in = ServiceStandIn.class.getResourceAsStream(SALE_FILE)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}
}
