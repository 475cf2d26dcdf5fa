/*
 * Stand-in for the app's API server, which can't be had here: a small working replacement on the
 * JDK's HTTP server, run beside the tests and the example on a loopback port. Its data lives in
 * memory, loaded from stubs/seed.json. It answers <protocol>://<host>/api/<version>/<api> with
 * HTTP 200 and {"status":{"code":..,"message":..}, ...}, the codes being CupidoKitStatusCode's, and
 * serves the icons' and attachments' pictures under /images/ as PNG. An unknown token answers 400;
 * a token whose user has unregistered its device (DELETE device_token) answers 420.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {

	/** One device's user, found by its uid at auth and through its tokens afterwards. */
	static class User {
		String uid;
		String deviceToken;
		String timezone;
		final Set<Integer> read = new HashSet<Integer>();
		final Set<Integer> hidden = new HashSet<Integer>();
	}

	private static ApiServer running = null;
	private final HttpServer server;
	private final JSONObject seed;
	private final Map<String, User> usersByUid = new HashMap<String, User>();
	private final Map<String, String> uidsByToken = new HashMap<String, String>();

	private ApiServer(int port, File seedFile) throws IOException, JSONException {
		seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts the server on the loopback port with the data of stubs/seed.json, once per class loader. */
	public static synchronized ApiServer start(int port) throws IOException, JSONException {
		if (running == null) running = new ApiServer(port, new File("stubs/seed.json"));
		return running;
	}

	public static synchronized void stop() {
		if (running != null) running.server.stop(0);
		running = null;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/images/")) {
				byte[] png = image(path);
				send(exchange, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
				return;
			}
			Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
			params.putAll(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			String[] parts = path.split("/", 4);
			JSONObject answer = parts.length == 4 && parts[1].equals("api")
					? api(exchange.getRequestMethod(), parts[3], params, exchange.getRequestHeaders().getFirst("Authentication-Token"), base)
					: status(100, "no such api");
			send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> decode(String text) {
		Map<String, String> params = new HashMap<String, String>();
		if (text == null || text.isEmpty()) return params;
		for (String pair : text.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private static JSONObject status(int code, String message) throws JSONException {
		return new JSONObject().put("status", new JSONObject().put("code", code).put("message", message));
	}

	private JSONObject api(String method, String api, Map<String, String> params, String token, String base) throws JSONException {
		if (api.equals("auth") && method.equals("POST")) return auth(params);
		if (token == null || !uidsByToken.containsKey(token)) return status(400, "authentication failed");
		User user = usersByUid.get(uidsByToken.get(token));
		if (user == null) return status(420, "user not found");
		String[] path = api.split("/");
		JSONObject item = null;
		switch (method + " " + path[0]) {
		case "PUT device_token":
			user.deviceToken = params.get("device_token");
			if (params.containsKey("timezone")) user.timezone = params.get("timezone");
			return status(0, "success");
		case "DELETE device_token":
			usersByUid.remove(user.uid);
			return status(0, "success");
		case "GET end_user_timezone":
			return status(0, "success").put("timezone", user.timezone);
		case "PUT end_user_timezone":
			if (!params.containsKey("timezone")) return status(300, "timezone is missing");
			user.timezone = params.get("timezone");
			return status(0, "success");
		case "GET icons":
			if (path.length == 1) return list("icons", "icons", user, base, params);
			item = find("icons", path[1]);
			return item == null ? status(100, "icon not found") : status(0, "success").put("icon", icon(item, base));
		case "GET categories":
			if (path.length == 1) return list("categories", "categories", user, base, params);
			item = find("categories", path[1]);
			return item == null ? status(100, "category not found") : status(0, "success").put("category", category(item, base));
		case "GET notifications":
			if (path.length == 1) return list("notifications", "notifications", user, base, params);
			item = find("notifications", path[1]);
			if (item == null || user.hidden.contains(item.getInt("id"))) return status(100, "notification not found");
			if (path.length == 3 && path[2].equals("objectives")) return objectives(item.getInt("id"));
			return status(0, "success").put("notification", notification(item, user, base, true));
		case "POST notifications":
			item = path.length == 2 ? find("notifications", path[1]) : null;
			if (item == null) return status(100, "notification not found");
			if ("open".equals(params.get("response_type"))) user.read.add(item.getInt("id"));
			else if ("delete".equals(params.get("response_type"))) user.hidden.add(item.getInt("id"));
			else return status(300, "unknown response_type");
			return status(0, "success");
		default:
			return status(100, "no such api");
		}
	}

	private JSONObject auth(Map<String, String> params) throws JSONException {
		if (!seed.getString("application_key").equals(params.get("application_key"))) return status(400, "wrong application key");
		String uid = params.get("uid");
		if (uid == null || uid.isEmpty()) return status(300, "uid is missing");
		User user = usersByUid.get(uid);
		if (user == null) {
			user = new User();
			user.uid = uid;
			usersByUid.put(uid, user);
		}
		user.deviceToken = params.get("device_token");
		user.timezone = params.get("timezone");
		String token = UUID.randomUUID().toString();
		uidsByToken.put(token, uid);
		return status(0, "success").put("token", token);
	}

	private JSONObject find(String table, String id) throws JSONException {
		JSONArray rows = seed.getJSONArray(table);
		for (int n = 0; n < rows.length(); n++) {
			if (String.valueOf(rows.getJSONObject(n).getInt("id")).equals(id)) return rows.getJSONObject(n);
		}
		return null;
	}

	/** notifications take updated_at_from, offset and limit, in that order. */
	private JSONObject list(String table, String key, User user, String base, Map<String, String> params) throws JSONException {
		JSONArray rows = seed.getJSONArray(table);
		JSONArray answer = new JSONArray();
		int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
		int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : Integer.MAX_VALUE;
		String from = params.get("updated_at_from");
		for (int n = 0; n < rows.length(); n++) {
			JSONObject row = rows.getJSONObject(n);
			if (table.equals("icons")) answer.put(icon(row, base));
			else if (table.equals("categories")) answer.put(category(row, base));
			else if (user.hidden.contains(row.getInt("id")) || (from != null && row.getString("updated_at").compareTo(from) <= 0)) continue;
			else if (offset > 0) offset--;
			else if (answer.length() < limit) answer.put(notification(row, user, base, false));
		}
		return status(0, "success").put(key, answer);
	}

	private static String picture(String base, String kind, JSONObject row, String suffix) throws JSONException {
		return row.isNull("color") ? null : base + "/images/" + kind + "/" + row.getInt("id") + suffix + ".png";
	}

	private JSONObject icon(JSONObject row, String base) throws JSONException {
		return new JSONObject().put("id", row.getInt("id"))
				.put("image", picture(base, "icons", row, "")).put("imagex2", picture(base, "icons", row, "@2x"))
				.put("updated_at", row.getString("updated_at"));
	}

	private JSONObject category(JSONObject row, String base) throws JSONException {
		return new JSONObject().put("id", row.getInt("id")).put("title", row.getString("title"))
				.put("icon", icon(find("icons", row.getString("icon_id")), base)).put("updated_at", row.getString("updated_at"));
	}

	/** The detail, "conversion", comes only with a single notification. */
	private JSONObject notification(JSONObject row, User user, String base, boolean detail) throws JSONException {
		JSONArray categories = new JSONArray();
		JSONArray ids = row.getJSONArray("category_ids");
		for (int n = 0; n < ids.length(); n++) categories.put(category(find("categories", ids.getString(n)), base));
		JSONArray attachments = new JSONArray();
		JSONArray files = row.getJSONArray("attachments");
		for (int n = 0; n < files.length(); n++) {
			attachments.put(new JSONObject().put("id", files.getJSONObject(n).getInt("id"))
					.put("url", picture(base, "attachments", files.getJSONObject(n), "")));
		}
		JSONObject notification = new JSONObject().put("id", row.getInt("id")).put("title", row.getString("title"))
				.put("body", row.getString("body")).put("payload", row.get("payload"))
				.put("icon", icon(find("icons", row.getString("icon_id")), base)).put("categories", categories)
				.put("attachments", attachments).put("unread", !user.read.contains(row.getInt("id")))
				.put("updated_at", row.getString("updated_at"));
		return detail ? notification.put("conversion", row.get("conversion")) : notification;
	}

	private JSONObject objectives(int notificationId) throws JSONException {
		JSONArray rows = seed.getJSONArray("objectives");
		JSONArray answer = new JSONArray();
		for (int n = 0; n < rows.length(); n++) {
			if (rows.getJSONObject(n).getInt("notification_id") == notificationId) answer.put(rows.getJSONObject(n));
		}
		return status(0, "success").put("objectives", answer);
	}

	/** /images/<icons|attachments>/<id>[@2x].png: a square in the row's colour, twice as large for @2x. */
	private byte[] image(String path) throws IOException, JSONException {
		String[] parts = path.split("/");
		if (parts.length != 4 || !parts[3].endsWith(".png")) return null;
		String name = parts[3].substring(0, parts[3].length() - 4);
		boolean x2 = name.endsWith("@2x");
		JSONObject row = null;
		if (parts[2].equals("icons")) {
			row = find("icons", name.replace("@2x", ""));
		} else if (parts[2].equals("attachments")) {
			JSONArray notifications = seed.getJSONArray("notifications");
			for (int n = 0; n < notifications.length() && row == null; n++) {
				JSONArray files = notifications.getJSONObject(n).getJSONArray("attachments");
				for (int m = 0; m < files.length(); m++) {
					if (String.valueOf(files.getJSONObject(m).getInt("id")).equals(name)) row = files.getJSONObject(m);
				}
			}
		}
		if (row == null || row.isNull("color")) return null;
		int size = x2 ? 64 : 32;
		BufferedImage picture = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.decode(row.getString("color")).getRGB();
		for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) picture.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", out);
		return out.toByteArray();
	}
}
