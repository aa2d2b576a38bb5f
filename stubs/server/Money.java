/*
 * Part of the server stand-in (see StubServer): the account screens' calls on api.crowdtask.example
 * (all with the token), the SMS gateway and the withdraw-history page.
 *
 * Each user's history is seeded from data/money.json ({userId: {scores, profits, withdrawals}}).
 *   GET  /api/person/scorelist?page=     base + list [{name?, time, score}], newest first, 20 a page
 *   POST /api/sms/send {type, phone}     sends a 6-digit code: type 2 (the bound phone, before binding
 *                                        another) and 5 (withdraw) only to the account's own phone,
 *                                        type 3 (a new phone to bind) to a phone no account holds
 *   POST /api/sms/check {type, phone, code}  the last code sent for that type and phone; once right,
 *                                        the code is used up and the phone counts as verified
 *   POST /api/money/withdraw {amount}    needs a verified type-5 check of the phone, an Alipay account,
 *                                        amount >= the quota and <= the balance; moves the amount from
 *                                        balance to waitPay and records a pending withdrawal
 *   POST /api/person/bindPhone {phone, code}   the type-3 code of the new phone, and a verified type-2
 *                                        check of the old one when one is bound
 *   POST /api/person/bindAlipay {alipayNumber, realName}
 *   POST /api/person/avatar {avatar: base64 JPEG or PNG}   kept; "avatar" of the user names its URL
 *   GET  /api/person/avatar/<userId>     the kept image
 *   GET  /api/person/info                base + the user's fields (the login's "userInfo")
 * The binding and avatar calls answer like /api/person/info.
 *   GET  app.example/device/money_list.html?uid=&key=<token>   the user's income and withdrawals
 * The SMS gateway: every text "sent" is printed, and GET /stub/sms?phone= answers the last one
 * ({text, code}), as the phone's owner would read it.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Money {

	static final String HOST = "api.crowdtask.example";
	static final int PAGE_SIZE = 20;

	/** userId -> {scores, profits, withdrawals} */
	static final Map<String, JsonObject> HISTORY = new ConcurrentHashMap<String, JsonObject>();
	/** "type/phone" -> the last code sent */
	static final Map<String, String> CODES = new ConcurrentHashMap<String, String>();
	/** "userId/type/phone" of checks passed and not yet used */
	static final Set<String> VERIFIED = ConcurrentHashMap.newKeySet();
	/** phone -> last SMS */
	static final Map<String, JsonObject> INBOX = new ConcurrentHashMap<String, JsonObject>();
	static final Map<String, byte[]> AVATARS = new ConcurrentHashMap<String, byte[]>();

	static final SecureRandom RANDOM = new SecureRandom();

	static void register() throws Exception {
		JsonObject seed = JsonParser.parseString(StubServer.readData("money.json")).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
			HISTORY.put(e.getKey(), e.getValue().getAsJsonObject());
		}
		StubServer.route("GET", HOST, "/api/person/scorelist", r -> list(r, "scores"));
		StubServer.route("POST", HOST, "/api/sms/send", Money::sendCode);
		StubServer.route("POST", HOST, "/api/sms/check", Money::checkCode);
		StubServer.route("POST", HOST, "/api/money/withdraw", Money::withdraw);
		StubServer.route("POST", HOST, "/api/person/bindPhone", Money::bindPhone);
		StubServer.route("POST", HOST, "/api/person/bindAlipay", Money::bindAlipay);
		StubServer.route("POST", HOST, "/api/person/avatar", Money::uploadAvatar);
		StubServer.route("GET", HOST, "/api/person/avatar/*", Money::avatar);
		StubServer.route("GET", HOST, "/api/person/info", Money::info);
		StubServer.route("GET", HOST, "/stub/sms", Money::inbox);
		StubServer.route("GET", "app.example", "/device/money_list.html", Money::historyPage);
	}

	static JsonObject history(String userId) {
		return HISTORY.computeIfAbsent(userId, id -> {
			JsonObject h = new JsonObject();
			h.add("scores", new JsonArray());
			h.add("profits", new JsonArray());
			h.add("withdrawals", new JsonArray());
			return h;
		});
	}

	static String text(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString().trim() : "";
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	static boolean isPhone(String phone) {
		return phone.matches("1[3-9]\\d{9}");
	}

	/** The user's fields, as the login gives them, with the base fields. */
	static StubServer.Response userReply(String userId, String description) {
		JsonObject reply = StubServer.result(true, description);
		for (Map.Entry<String, JsonElement> e : Accounts.userInfo(Accounts.ACCOUNTS.get(userId)).entrySet()) {
			reply.add(e.getKey(), e.getValue());
		}
		return StubServer.ok(reply);
	}

	static StubServer.Response refuse(String description) {
		return StubServer.ok(StubServer.result(false, description));
	}

	static StubServer.Response list(StubServer.Request request, String kind) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		int page;
		try {
			page = Math.max(1, Integer.parseInt(request.query.getOrDefault("page", "1")));
		} catch (NumberFormatException e) {
			page = 1;
		}
		JsonArray all = history(userId).getAsJsonArray(kind);
		JsonArray list = new JsonArray();
		for (int i = all.size() - 1 - (page - 1) * PAGE_SIZE; i >= 0 && list.size() < PAGE_SIZE; i--) {
			list.add(all.get(i));
		}
		JsonObject reply = StubServer.result(true, "");
		reply.add("list", list);
		return StubServer.ok(reply);
	}

	static synchronized StubServer.Response sendCode(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		JsonObject body = request.json();
		String type = text(body, "type");
		String phone = text(body, "phone");
		if (!isPhone(phone)) {
			return refuse("不是有效的手机号");
		}
		String own = text(Accounts.ACCOUNTS.get(userId), "phoneNum");
		if ("2".equals(type) || "5".equals(type)) {
			if (!phone.equals(own)) {
				return refuse("这不是该账户绑定的手机");
			}
		} else if ("3".equals(type)) {
			if (holder(phone) != null) {
				return refuse("该手机号已绑定其他账户");
			}
		} else {
			return refuse("未知的验证码类型");
		}
		String code = String.valueOf(100000 + RANDOM.nextInt(900000));
		CODES.put(type + "/" + phone, code);
		JsonObject sms = new JsonObject();
		sms.addProperty("text", "您的验证码是" + code);
		sms.addProperty("code", code);
		INBOX.put(phone, sms);
		System.out.println("SMS to " + phone + ": Your code is " + code);
		return StubServer.ok(StubServer.result(true, "code sent"));
	}

	/** The user id of the account that holds the phone, or null. */
	static String holder(String phone) {
		for (JsonObject a : Accounts.ACCOUNTS.values()) {
			if (phone.equals(text(a, "phoneNum"))) {
				return a.get("userId").getAsString();
			}
		}
		return null;
	}

	/** Uses up the code when it is the last one sent for the type and phone. */
	static boolean useCode(String type, String phone, String code) {
		return !code.isEmpty() && CODES.remove(type + "/" + phone, code);
	}

	static synchronized StubServer.Response checkCode(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		JsonObject body = request.json();
		String type = text(body, "type");
		String phone = text(body, "phone");
		if (!useCode(type, phone, text(body, "code"))) {
			return refuse("验证码错误");
		}
		VERIFIED.add(userId + "/" + type + "/" + phone);
		return StubServer.ok(StubServer.result(true, "code accepted"));
	}

	static synchronized StubServer.Response withdraw(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		JsonObject account = Accounts.ACCOUNTS.get(userId);
		String amountText = text(request.json(), "amount");
		if (!amountText.matches("\\d+(\\.\\d{1,2})?")) {
			return refuse("金额无效");
		}
		BigDecimal amount = new BigDecimal(amountText);
		int quota = Accounts.configuration.get("withdrawalQuota").getAsInt();
		if (amount.compareTo(BigDecimal.valueOf(quota)) < 0) {
			return refuse("最低提现金额为" + quota);
		}
		if (text(account, "alipayNumber").isEmpty()) {
			return refuse("未绑定支付宝账号");
		}
		JsonObject money = account.getAsJsonObject("money");
		BigDecimal balance = money.get("balance").getAsBigDecimal();
		if (amount.compareTo(balance) > 0) {
			return refuse("余额不足");
		}
		if (!VERIFIED.remove(userId + "/5/" + text(account, "phoneNum"))) {
			return refuse("手机未验证");
		}
		money.addProperty("balance", balance.subtract(amount));
		money.addProperty("waitPay", money.get("waitPay").getAsBigDecimal().add(amount));
		JsonObject entry = new JsonObject();
		entry.addProperty("time", now());
		entry.addProperty("money", amount);
		entry.addProperty("status", "处理中");
		history(userId).getAsJsonArray("withdrawals").add(entry);
		return StubServer.ok(StubServer.result(true, "withdrawal recorded"));
	}

	static synchronized StubServer.Response bindPhone(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		JsonObject account = Accounts.ACCOUNTS.get(userId);
		JsonObject body = request.json();
		String phone = text(body, "phone");
		String old = text(account, "phoneNum");
		if (!isPhone(phone)) {
			return refuse("不是有效的手机号");
		}
		if (holder(phone) != null) {
			return refuse("该手机号已绑定其他账户");
		}
		if (isPhone(old) && !VERIFIED.contains(userId + "/2/" + old)) {
			return refuse("请先验证已绑定的手机");
		}
		if (!useCode("3", phone, text(body, "code"))) {
			return refuse("验证码错误");
		}
		VERIFIED.remove(userId + "/2/" + old);
		account.addProperty("phoneNum", phone);
		return userReply(userId, "phone bound");
	}

	static synchronized StubServer.Response bindAlipay(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		JsonObject body = request.json();
		String alipay = text(body, "alipayNumber");
		String realName = text(body, "realName");
		if (alipay.isEmpty() || realName.isEmpty()) {
			return refuse("需要支付宝账号和真实姓名");
		}
		JsonObject account = Accounts.ACCOUNTS.get(userId);
		account.addProperty("alipayNumber", alipay);
		account.addProperty("realName", realName);
		return userReply(userId, "Alipay account bound");
	}

	static StubServer.Response uploadAvatar(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		byte[] image;
		try {
			image = Base64.getMimeDecoder().decode(text(request.json(), "avatar"));
		} catch (IllegalArgumentException e) {
			return refuse("不是base64编码");
		}
		boolean jpeg = image.length > 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
		boolean png = image.length > 8 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
		if (!jpeg && !png) {
			return refuse("不是JPEG或PNG图片");
		}
		synchronized (Money.class) {
			AVATARS.put(userId, image);
			Accounts.ACCOUNTS.get(userId).addProperty("avatar",
					"https://" + HOST + "/api/person/avatar/" + userId + "?v=" + System.currentTimeMillis());
		}
		return userReply(userId, "avatar saved");
	}

	static StubServer.Response avatar(StubServer.Request request) {
		String userId = request.path.substring(request.path.lastIndexOf('/') + 1);
		byte[] image = AVATARS.get(userId);
		if (image == null) {
			return StubServer.fail(404, "no avatar");
		}
		return StubServer.Response.bytes((image[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg", image);
	}

	static StubServer.Response info(StubServer.Request request) {
		String userId = request.user();
		return userId == null ? StubServer.unauthorized() : userReply(userId, "");
	}

	static StubServer.Response inbox(StubServer.Request request) {
		JsonObject sms = INBOX.get(request.query.getOrDefault("phone", ""));
		if (sms == null) {
			return StubServer.fail(404, "no message for this phone");
		}
		return StubServer.ok(sms.deepCopy());
	}

	static StubServer.Response historyPage(StubServer.Request request) {
		String userId = Accounts.TOKENS.get(request.query.getOrDefault("key", ""));
		if (userId == null || !userId.equals(request.query.get("uid"))) {
			StubServer.Response r = StubServer.Response.html("<html><body><p>未登录</p></body></html>");
			r.status = 401;
			return r;
		}
		JsonObject h = history(userId);
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>余额明细</title></head><body>");
		html.append("<h1>收入</h1><table>");
		for (JsonElement e : h.getAsJsonArray("profits")) {
			JsonObject p = e.getAsJsonObject();
			html.append("<tr><td>").append(escape(text(p, "time"))).append("</td><td>").append(escape(text(p, "projectName")))
					.append("</td><td>").append(escape(text(p, "money"))).append("</td></tr>");
		}
		html.append("</table><h1>提现</h1><table>");
		for (JsonElement e : h.getAsJsonArray("withdrawals")) {
			JsonObject w = e.getAsJsonObject();
			html.append("<tr><td>").append(escape(text(w, "time"))).append("</td><td>").append(escape(text(w, "money")))
					.append("</td><td>").append(escape(text(w, "status"))).append("</td></tr>");
		}
		return StubServer.Response.html(html.append("</table></body></html>").toString());
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
