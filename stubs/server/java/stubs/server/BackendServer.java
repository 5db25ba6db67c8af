// Stand-in for the app's backend (own code): the calls of shared/API.md answered from in-memory data seeded by stubs/server/seed.json; test-only calls: /test/reset, /test/outbox?mobile=M, /test/orderState?tid=T&zt=STATE, /test/garble?path=P (the next answer of P is not JSON), /test/state?what=<a seed list: users|addresses|coupons|orders|ratings|feedback|clicks ...>
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BackendServer implements HttpHandler {

	private static final String RUNNING = "stubs.server.running";
	private static final String IMG = "http://capi.example/img/";
	private static final List<String> SIGNED = Arrays.asList("/oauth/updateapp", "/oauth/mapuser", "/user/receiverlist",
			"/coupons/getcouponsnum", "/order/add", "/order/list", "/order/get", "/user/feedback");
	private static BackendServer server;

	private final Map<String, String> outbox = new HashMap<String, String>();
	private final Random random = new Random();
	private JSONObject db;
	private int seq;
	private String garble;

	/** Starts the server once per JVM (a later Robolectric sandbox finds it running); http on localhost:80, https on :443 (localhost as stubs/hosts maps it). */
	public static BackendServer start() {
		synchronized (System.getProperties()) {
			if (server == null) {
				BackendServer s = new BackendServer();
				if (System.getProperty(RUNNING) == null) {
					s.listen();
					System.setProperty(RUNNING, "1");
				}
				server = s;
			}
			return server;
		}
	}

	/** Reloads the seed and clears the outbox (through the server, so it works from any class loader). */
	public void reset() {
		try {
			new URL("http://localhost/test/reset").openStream().close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void listen() {
		try {
			load();
			ExecutorService one = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "stubs-server");
				t.setDaemon(true);
				return t;
			});
			SSLContext ssl = ssl();
			HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
			HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer s : new HttpServer[] { HttpServer.create(new InetSocketAddress("localhost", 80), 0), https }) {
				s.createContext("/", this);
				s.setExecutor(one);
				one.submit(s::start).get();// a daemon thread starts it, so its dispatcher is a daemon too and the JVM can exit
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Key for every host of stubs/hosts made by keytool on first start; the same context is the JVM's https default, so it trusts the key. */
	private static SSLContext ssl() throws Exception {
		File file = new File("target/stubs/hosts.p12");
		char[] pass = "changeit".toCharArray();
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "api",
					"-keyalg", "RSA", "-validity", "3650", "-dname", "CN=api.shop.example",
					"-ext", "SAN=dns:" + String.join(",dns:", hosts()), "-storetype", "PKCS12",
					"-keystore", file.getPath(), "-storepass", "changeit").inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(file)) {
			keys.load(in, pass);
		}
		KeyStore trust = KeyStore.getInstance("PKCS12", "SUN");
		trust.load(null, null);
		trust.setCertificateEntry("api", keys.getCertificate("api"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Robolectric puts Conscrypt first, which breaks the JDK's TLS class set-up: that runs once here without it
		Provider conscrypt = Security.getProvider("Conscrypt");
		Security.removeProvider("Conscrypt");
		try {
			ctx.getSocketFactory().createSocket().close();
		} finally {
			if (conscrypt != null) {
				Security.insertProviderAt(conscrypt, 1);
			}
		}
		return ctx;
	}

	private static List<String> hosts() throws IOException {
		List<String> names = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get("stubs/hosts"))) {
			names.add(line.trim().split("\\s+")[1]);
		}
		return names;
	}

	private void load() throws IOException, JSONException {
		db = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"));
		outbox.clear();
		seq = 1000;
		garble = null;
		for (JSONObject o : list("orders")) {
			price(o, o.optString("yhqbh"));
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().toLowerCase();
		String type = "application/json;charset=utf-8";
		int status = 200;
		byte[] body;
		try {
			if (path.startsWith("/img/")) {
				type = "image/png";
				body = png(path);
			} else if (path.equals(garble)) {
				garble = null;
				body = "<html>502 Bad Gateway</html>".getBytes("UTF-8");
			} else if (path.startsWith("/download/")) {
				type = "application/vnd.android.package-archive";
				body = ("stand-in update package " + path).getBytes("UTF-8");
			} else {
				JSONObject answer;
				try {
					if (!(ex instanceof HttpsExchange) && !path.startsWith("/test/")) {
						throw new IllegalArgumentException("请使用https");// the API answers over TLS only
					}
					answer = answer(path, params(ex));
				} catch (IllegalArgumentException | JSONException e) {
					answer = new JSONObject().put("code", 0).put("msg", e.getMessage());
				}
				if (answer == null) {
					status = 404;
					answer = new JSONObject().put("code", 0).put("msg", "未知接口 " + path);
				}
				body = answer.toString().getBytes("UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		String all = (query == null ? "" : query) + "&" + new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		for (String pair : all.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return p;
	}

	private JSONObject answer(String path, Map<String, String> p) throws Exception {
		JSONObject app = db.getJSONObject("app");
		if ((p.containsKey("sign") || SIGNED.contains(path)) && !(app.getString("appid").equals(p.get("appid"))
				&& md5("appid" + p.get("appid") + "appsecret" + app.getString("appsecret") + "token" + p.get("token")).equals(p.get("sign")))) {
			throw new IllegalArgumentException("签名错误");
		}
		switch (path) {
		case "/oauth/updateapp": {
			JSONObject v = copy(db.getJSONObject("version"));
			return ok(v.put("url", "http://capi.shop-demo.example/download/" + v.getString("apkName")));
		}
		case "/oauth/token":
			get("用户名或密码错误", "users", "mobile", p.get("username"), "password", str(p, "password").isEmpty() ? null : p.get("password"));
			return ok(null);
		case "/oauth/mapuser":
			return ok(new JSONObject().put("use", db.getInt("mapUse")));
		case "/shop/list":
			return ok(shops(p));
		case "/shop/get": {
			JSONObject s = shop(p.get("shopid"));
			List<JSONObject> rs = ratings(s);
			JSONObject pj = new JSONObject().put("shpj", star(rs)).put("pjsl", rs.size());
			JSONObject last = rs.isEmpty() ? new JSONObject().put("yhzh", "").put("pjsj", "").put("pjjg", 0).put("pjnr", "") : rs.get(0);
			for (String k : new String[] { "yhzh", "pjsj", "pjjg", "pjnr" }) {
				pj.put(k, last.get(k));
			}
			return ok(copy(s).put("mmtp", IMG + s.getString("shzh") + ".png").put("mmxtp", IMG + s.getString("shzh") + "_s.png").put("pjxx", pj));
		}
		case "/goods/categoryversion": {
			String shop = shop(p.get("shopid")).getString("shzh");
			JSONArray one = new JSONArray(), two = new JSONArray();
			for (JSONObject c : list("categories", "shop", shop)) {
				(c.has("sjlmxh") ? two : one).put(c);
			}
			return ok(new JSONObject().put("one", one).put("two", two));
		}
		case "/goods/list":
			return ok(page(goods(p), p));
		case "/goods/shopgoodlog": {
			String[] key = { "shop", p.get("shopid"), "sptm", p.get("sptm"), "hdxh", p.get("hdxh") };
			JSONObject c = find("clicks", key);
			if (c == null) {
				c = new JSONObject().put("shop", key[1]).put("sptm", key[3]).put("hdxh", key[5]);
				db.getJSONArray("clicks").put(c);
			}
			c.put("n", c.optInt("n") + 1);
			return ok(null);
		}
		case "/user/getcustomerloginsms": {
			JSONObject u = find("users", "mobile", send(p, null));
			return ok(new JSONObject().put("nickname", u == null ? "" : u.getString("name")).put("isReg", u == null ? 0 : 1)).put("msg", "验证码已发送");
		}
		case "/user/registermobile":
			send(p, false);
			return ok(null).put("msg", "验证码已发送");
		case "/user/forgetpasssendmobile":
			send(p, true);
			return ok(null).put("msg", "验证码已发送");
		case "/user/checkvalidate":
			code(p.get("mobile"), p.get("validate"));
			return ok(null).put("msg", "验证成功");
		case "/user/register": {
			String mobile = code(p.get("mobile"), p.get("validate"));
			if (str(p, "password").length() < 6) {
				throw new IllegalArgumentException("密码必须大于等于6位");
			}
			if (find("users", "mobile", mobile) != null) {
				throw new IllegalArgumentException("该手机号已注册");
			}
			db.getJSONArray("users").put(new JSONObject().put("mobile", mobile).put("name", str(p, "name")).put("password", p.get("password")));
			outbox.remove(mobile);
			return ok(null).put("msg", "注册成功");
		}
		case "/oauth/tokennewversion": {
			String mobile = code(p.get("username"), p.get("password"));
			outbox.remove(mobile);
			JSONObject u = find("users", "mobile", mobile);
			if (u == null) {
				u = new JSONObject().put("mobile", mobile);
				db.getJSONArray("users").put(u);
			}
			if (!str(p, "nickname").isEmpty() || !u.has("name")) {
				u.put("name", str(p, "nickname"));
			}
			u.put("token", Long.toHexString(random.nextLong())).put("serial", str(p, "serial")).put("devicetype", str(p, "devicetype")).put("invitecode", str(p, "invitecode"));
			return ok(null).put("token", new JSONObject().put("token", u.getString("token"))).put("msg", "登录成功");
		}
		case "/user/updatename":
			if (str(p, "name").trim().isEmpty()) {
				throw new IllegalArgumentException("用户姓名不能为空");
			}
			user(p).put("name", p.get("name"));
			return ok(null).put("msg", "修改成功");
		case "/user/receiverlist": {
			List<JSONObject> l = list("addresses", "user", user(p).getString("mobile"));
			Collections.reverse(l);
			return ok(new JSONArray(l));
		}
		case "/user/receiveradd":
		case "/user/receiveredit": {
			String mobile = user(p).getString("mobile");
			if (!str(p, "rmobile").matches("\\d{11}")) {
				throw new IllegalArgumentException("请输入正确的手机号码");
			}
			JSONObject a;
			if (path.endsWith("add")) {
				a = new JSONObject().put("user", mobile).put("dzxh", String.valueOf(++seq));
				db.getJSONArray("addresses").put(a);
			} else {
				a = get("收货地址不存在", "addresses", "user", mobile, "dzxh", p.get("index"));
			}
			receiver(a, p).put("longitude", str(p, "longitude")).put("latitude", str(p, "latitude"));
			return ok(a.getString("dzxh")).put("msg", "保存成功");
		}
		case "/user/receiverdelete": {
			JSONObject a = get("收货地址不存在", "addresses", "user", user(p).getString("mobile"), "dzxh", p.get("index"));
			JSONArray all = db.getJSONArray("addresses");
			for (int i = 0; i < all.length(); i++) {
				if (all.get(i) == a) {
					all.remove(i);
				}
			}
			return ok(null).put("msg", "删除成功");
		}
		case "/area/list":
			return ok(new JSONArray(list("regions", "parent", p.get("parent"))));
		case "/coupons/fgetcouponsforuser": {
			JSONArray a = new JSONArray();
			for (JSONObject c : list("coupons", "user", user(p).getString("mobile"))) {
				if ("1".equals(p.get("typeValue")) || usable(c)) {
					a.put(copy(c).put("sfyx", usable(c) ? 1 : 0));
				}
			}
			return ok(a);
		}
		case "/coupons/getcouponsnum": {
			int n = 0;
			for (JSONObject c : list("coupons", "user", user(p).getString("mobile"))) {
				n += usable(c) ? 1 : 0;
			}
			return ok(null).put("couponsnum", n);
		}
		case "/user/getsharemes":
			return ok(copy(db.getJSONObject("share")).put("img", Base64.getEncoder().encodeToString(png("share"))));
		case "/order/setrate": {
			JSONObject o = get("订单不存在", "orders", "user", user(p).getString("mobile"), "tid", p.get("tid"));
			if (qrsh(o) != 1) {
				throw new IllegalArgumentException("该订单不能评价");
			}
			if (str(p, "Content").trim().isEmpty()) {
				throw new IllegalArgumentException("评价内容不能为空");
			}
			db.getJSONArray("ratings").put(new JSONObject().put("shop", o.getString("shop")).put("tid", o.getString("tid"))
					.put("user", o.getString("user")).put("pjsj", now("yyyy-MM-dd HH:mm")).put("pjjg", Double.parseDouble(p.get("Result"))).put("pjnr", p.get("Content")));
			o.put("zt", "TRADE_FINISHED").put("rated", true);
			return ok(null).put("msg", "评价成功");
		}
		case "/tenpay/getaccessdataandtoken": {
			JSONObject o = get("订单不存在", "orders", "tid", p.get("tid"));
			if (o.getInt("fkfs") != 2 || !"WAIT_BUYER_PAY".equals(o.getString("zt"))) {
				throw new IllegalArgumentException("该订单无需支付");
			}
			JSONObject pay = db.getJSONObject("pay");
			o.put("prepayid", "wx" + Long.toHexString(random.nextLong()));
			String nonce = Long.toHexString(random.nextLong()), time = String.valueOf(System.currentTimeMillis() / 1000);
			String sign = md5("noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + pay.getString("partnerid") + "&prepayid="
					+ o.getString("prepayid") + "&timestamp=" + time + "&key=" + pay.getString("key")).toUpperCase();
			return ok(new JSONObject().put("partnerid", pay.getString("partnerid")).put("prepayid", o.getString("prepayid"))
					.put("package", "Sign=WXPay").put("noncestr", nonce).put("timestamp", time).put("sign", sign));
		}
		case "/order/add": {
			JSONObject o = new JSONObject().put("user", user(p).getString("mobile")).put("shop", shop(p.get("shopid")).getString("shzh"));
			for (String k : new String[] { "rname", "rmobile", "rstate", "raddress" }) {
				if (str(p, k).trim().isEmpty()) {
					throw new IllegalArgumentException("请填写完整的收货信息");
				}
			}
			if (!"1".equals(p.get("fkfs")) && !"2".equals(p.get("fkfs"))) {
				throw new IllegalArgumentException("请选择支付方式");
			}
			price(o.put("goods", new JSONArray(str(p, "goods"))), str(p, "yhqbh"));
			receiver(o, p).put("tid", now("yyyyMMdd") + ++seq).put("cjsj", now("yyyy-MM-dd HH:mm")).put("fkfs", Integer.parseInt(p.get("fkfs")))
					.put("zt", "1".equals(p.get("fkfs")) ? "WAIT_SELLER_ACCEPT" : "WAIT_BUYER_PAY");
			db.getJSONArray("orders").put(o);
			return ok(new JSONObject().put("tid", o.getString("tid")));
		}
		case "/order/list": {
			List<String> states = Arrays.asList(str(p, "statez").split(","));
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject o : list("orders", "user", user(p).getString("mobile"))) {
				if (states.contains(o.getString("zt"))) {
					l.add(0, order(o));
				}
			}
			return ok(page(l, p));
		}
		case "/order/get":
			return ok(order(get("订单不存在", "orders", "user", user(p).getString("mobile"), "tid", p.get("tid"))));
		case "/shop/pingjialist":
			return ok(page(ratings(shop(p.get("shopid"))), p));
		case "/user/feedback":
			if (str(p, "content").trim().isEmpty()) {
				throw new IllegalArgumentException("请输入反馈内容");
			}
			db.getJSONArray("feedback").put(new JSONObject().put("user", user(p).getString("mobile")).put("content", p.get("content")).put("time", now("yyyy-MM-dd HH:mm")));
			return ok(null).put("msg", "感谢您的反馈");
		case "/test/reset":
			load();
			return ok(null);
		case "/test/outbox": {
			String code = outbox.get(str(p, "mobile"));
			if (code == null) {
				throw new IllegalArgumentException("没有验证码");
			}
			return ok(new JSONObject().put("code", code));
		}
		case "/test/orderstate":
			get("订单不存在", "orders", "tid", p.get("tid")).put("zt", p.get("zt"));
			return ok(null);
		case "/test/garble":
			garble = str(p, "path").toLowerCase();
			return ok(null);
		case "/test/state":
			return ok(db.getJSONArray(str(p, "what")));
		default:
			return null;
		}
	}

	private List<JSONObject> shops(Map<String, String> p) throws JSONException {
		double lat = num(p, "latitude", 0), lon = num(p, "longitude", 0);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject s : list("shops")) {
			if (!s.getString("shmc").contains(str(p, "Keyword"))) {
				continue;
			}
			double d = distance(s, lat, lon);
			List<JSONObject> rs = ratings(s);
			int good = 0, sfxsh = 0;
			for (JSONObject r : rs) {
				good += r.getDouble("pjjg") >= 4 ? 1 : 0;
			}
			for (JSONObject g : list("goods", "shop", s.getString("shzh"))) {
				sfxsh = g.has("hdxh") ? 1 : sfxsh;
			}
			JSONObject row = copy(s).put("d", d).put("jl", d < 1000 ? String.format("%dm", Math.round(d)) : String.format("%.1fkm", d / 1000))
					.put("outRange", d <= s.getDouble("radius") ? 1 : 0).put("mmxtp", IMG + s.getString("shzh") + "_s.png")
					.put("star", star(rs)).put("hpl", (rs.isEmpty() ? 0 : Math.round(100.0 * good / rs.size())) + "%")
					.put("ddzs", s.getInt("ddzs") + list("orders", "shop", s.getString("shzh")).size())
					.put("sfxsh", sfxsh);
			l.add(row.put("ddzs1", "已售" + row.getInt("ddzs") + "单"));
		}
		String sort = str(p, "sort");
		final String key = "1".equals(sort) ? "ddzs" : "2".equals(sort) ? "star" : "d";
		Collections.sort(l, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				int c = Double.compare(a.optDouble(key), b.optDouble(key));
				return c != 0 && !"d".equals(key) ? -c : c != 0 ? c : Double.compare(a.optDouble("d"), b.optDouble("d"));
			}
		});
		return page(l, p);
	}

	private List<JSONObject> goods(Map<String, String> p) throws JSONException {
		String shop = shop(p.get("shopid")).getString("shzh"), cat = str(p, "categoryid");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject g : list("goods", "shop", shop)) {
			JSONObject c = find("categories", "shop", shop, "lmxh", g.getString("cat"));
			boolean in = cat.isEmpty() || cat.equals(g.getString("cat")) || c != null && cat.equals(c.optString("sjlmxh"))
					|| "-1".equals(cat) && g.has("hdxh");
			if (in && g.getString("spmc").contains(str(p, "keyword"))) {
				l.add(goodsRow(g));
			}
		}
		return l;
	}

	private static JSONObject goodsRow(JSONObject g) throws JSONException {
		boolean act = g.has("hdxh");
		return new JSONObject().put("sptm", g.getString("sptm")).put("sptp", IMG + g.getString("sptm") + ".png").put("spmc", g.getString("spmc"))
				.put("ggxh", g.getString("ggxh")).put("lsj", g.getDouble(act ? "hdj" : "lsj")).put("jldw", g.getString("jldw"))
				.put("isActivity", act ? 1 : 0).put("mrxgsl", g.optInt("mrxgsl")).put("original_lsj", g.getDouble("lsj")).put("hdxh", g.optInt("hdxh"));
	}

	/** Prices an order from the server's goods: lines, spze, yf, coupons (spent), zje; refuses what the rules refuse. */
	private void price(JSONObject o, String yhqbh) throws JSONException {
		JSONObject s = shop(o.getString("shop"));
		JSONArray in = o.getJSONArray("goods"), lines = new JSONArray();
		if (in.length() == 0) {
			throw new IllegalArgumentException("请选择商品");
		}
		double spze = 0, xjqje = 0;
		for (int i = 0; i < in.length(); i++) {
			JSONObject g = find("goods", "shop", s.getString("shzh"), "sptm", in.getJSONObject(i).getString("sptm"));
			int n = in.getJSONObject(i).getInt("spsl");
			if (g == null || n < 1) {
				throw new IllegalArgumentException("商品不存在");
			}
			JSONObject line = goodsRow(g).put("spsl", n);
			spze += n * line.getDouble("lsj");
			lines.put(line);
		}
		spze = Math.round(spze * 100) / 100.0;
		if (spze < s.getDouble("qsje")) {
			throw new IllegalArgumentException("未达到起送金额");
		}
		List<JSONObject> used = new ArrayList<JSONObject>();
		for (String id : yhqbh.split(",")) {
			if (!id.isEmpty()) {
				JSONObject c = find("coupons", "user", o.getString("user"), "yhqbh", id);
				if (c == null || !usable(c) || used.contains(c)) {
					throw new IllegalArgumentException("现金券不可用");
				}
				used.add(c);
				xjqje += c.getDouble("je");
			}
		}
		for (JSONObject c : used) {
			c.put("used", true);
		}
		double yf = spze >= s.getDouble("meby") ? 0 : s.getDouble("yf");
		o.put("goods", lines).put("spze", spze).put("yf", yf).put("xjqje", xjqje).put("xjqsl", used.size())
				.put("zje", Math.round(Math.max(0, spze + yf - xjqje) * 100) / 100.0);
	}

	private JSONObject order(JSONObject o) throws JSONException {
		JSONObject s = shop(o.getString("shop"));
		JSONArray lines = o.getJSONArray("goods");
		StringBuilder names = new StringBuilder();
		int n = 0;
		for (int i = 0; i < lines.length(); i++) {
			names.append(i > 0 ? "," : "").append(lines.getJSONObject(i).getString("spmc"));
			n += lines.getJSONObject(i).getInt("spsl");
		}
		return copy(o).put("shmc", s.getString("shmc")).put("lxdh", s.getString("lxsj")).put("sptp", lines.getJSONObject(0).getString("sptp"))
				.put("spmc", names.toString()).put("spsl", n).put("qrsh", qrsh(o));
	}

	private static int qrsh(JSONObject o) throws JSONException {
		String zt = o.getString("zt");
		return !o.optBoolean("rated") && ("WAIT_BUYER_CONFIRM_GOODS".equals(zt) || "TRADE_BUYER_SIGNED".equals(zt)) ? 1 : 0;
	}

	private static JSONObject receiver(JSONObject o, Map<String, String> p) throws JSONException {
		return o.put("shrxm", str(p, "rname")).put("shrsj", str(p, "rmobile")).put("shrsf", str(p, "rstate"))
				.put("shrcs", str(p, "rcity")).put("shrdq", str(p, "rdistrict")).put("shrdz", str(p, "raddress"));
	}

	/** The shop's ratings, newest first, as the app reads them. */
	private List<JSONObject> ratings(JSONObject s) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject r : list("ratings", "shop", s.getString("shzh"))) {
			String m = r.getString("user");
			l.add(0, new JSONObject().put("yhzh", m.substring(0, 3) + "****" + m.substring(7)).put("pjsj", r.getString("pjsj"))
					.put("pjjg", r.getDouble("pjjg")).put("pjnr", r.getString("pjnr")));
		}
		return l;
	}

	private static double star(List<JSONObject> rs) throws JSONException {
		double sum = 0;
		for (JSONObject r : rs) {
			sum += r.getDouble("pjjg");
		}
		return rs.isEmpty() ? 0 : Math.round(10 * sum / rs.size()) / 10.0;
	}

	private static double distance(JSONObject s, double lat, double lon) throws JSONException {
		double f1 = Math.toRadians(lat), f2 = Math.toRadians(s.getDouble("latitude"));
		double a = Math.pow(Math.sin((f2 - f1) / 2), 2)
				+ Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(Math.toRadians(s.getDouble("longitude") - lon) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private boolean usable(JSONObject c) throws JSONException {
		return !c.optBoolean("used") && c.getString("yxjssj").compareTo(now("yyyy-MM-dd")) >= 0;
	}

	/** Checks the mobile (registered or not as the call wants), then keeps a new code in the outbox. */
	private String send(Map<String, String> p, Boolean registered) throws JSONException {
		String mobile = str(p, "mobile");
		if (!mobile.matches("\\d{11}")) {
			throw new IllegalArgumentException("请输入正确的手机号码");
		}
		if (registered != null && registered != (find("users", "mobile", mobile) != null)) {
			throw new IllegalArgumentException(registered ? "该手机号未注册" : "该手机号已注册");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		outbox.put(mobile, code);
		System.out.println("[stub sms] " + mobile + " " + code);
		return mobile;
	}

	private String code(String mobile, String code) {
		if (code == null || !code.equals(outbox.get(mobile))) {
			throw new IllegalArgumentException("验证码错误");
		}
		return mobile;
	}

	private JSONObject user(Map<String, String> p) throws JSONException {
		if (str(p, "token").isEmpty()) {
			throw new IllegalArgumentException("请先登录");
		}
		return get("请先登录", "users", "token", p.get("token"));
	}

	private JSONObject shop(String id) throws JSONException {
		return get("店铺不存在", "shops", "shzh", id);
	}

	/** The seed list's entries whose fields equal the given key/value pairs. */
	private List<JSONObject> list(String name, String... kv) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = db.getJSONArray(name);
		next: for (int i = 0; i < a.length(); i++) {
			for (int k = 0; k < kv.length; k += 2) {
				if (!a.getJSONObject(i).optString(kv[k]).equals(kv[k + 1])) {
					continue next;
				}
			}
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	private JSONObject find(String name, String... kv) throws JSONException {
		List<JSONObject> l = list(name, kv);
		return l.isEmpty() ? null : l.get(0);
	}

	private JSONObject get(String msg, String name, String... kv) throws JSONException {
		JSONObject o = find(name, kv);
		if (o == null) {
			throw new IllegalArgumentException(msg);
		}
		return o;
	}

	private static List<JSONObject> page(List<JSONObject> l, Map<String, String> p) {
		int size = (int) num(p, "pageSize", 20), from = ((int) num(p, "pageIndex", 1) - 1) * size;
		return l.subList(Math.min(l.size(), Math.max(0, from)), Math.min(l.size(), Math.max(0, from + size)));
	}

	private static JSONObject ok(Object data) throws JSONException {
		JSONObject o = new JSONObject().put("code", 1);
		return data == null ? o : o.put("data", data instanceof List ? new JSONArray((List<?>) data) : data);
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	private static String str(Map<String, String> p, String k) {
		return p.get(k) == null ? "" : p.get(k);
	}

	private static double num(Map<String, String> p, String k, double def) {
		return str(p, k).isEmpty() ? def : Double.parseDouble(p.get(k));
	}

	private static String now(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	private static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	/** A plain 80x80 PNG whose colour follows the name. */
	private static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 80 * 80; i++) {
			img.setRGB(i % 80, i / 80, name.hashCode() | 0x404040);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
