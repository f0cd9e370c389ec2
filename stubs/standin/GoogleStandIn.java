// Google stand-in: a small HTTP server on 127.0.0.1 that plays Google's sign-in (OAuth 2.0) and the
// Workspace Directory API for the users and groups of a JSON file. It is not Google's code.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.StreamSupport;
import java.util.zip.GZIPInputStream;

public class GoogleStandIn {

	/**
	 * Small pages, so that a caller's paging is exercised.
	 */
	private static final int PAGE_SIZE = 2;

	private final JsonArray users;
	private final JsonArray groups;
	/** Authorization code -> email, redirect uri. */
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();
	/** Access token -> email. */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final KeyPair serviceAccount;
	private final HttpServer server;

	public GoogleStandIn(Path json) throws Exception {
		JsonObject data = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
		users = data.getAsJsonArray("users");
		groups = data.getAsJsonArray("groups");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		serviceAccount = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The user whose id or primary email is the key, or null.
	 */
	public JsonObject user(String key) {
		return find(users, key, "primaryEmail");
	}

	/**
	 * A service account key whose token uri is this server.
	 */
	public String serviceAccountKey() {
		JsonObject key = new JsonObject();
		key.addProperty("type", "service_account");
		key.addProperty("client_id", "1");
		key.addProperty("client_email", "directory-import@standin.iam.gserviceaccount.com");
		key.addProperty("private_key_id", "1");
		key.addProperty("private_key", "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getEncoder().encodeToString(serviceAccount.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
		key.addProperty("token_uri", url() + "/token");
		return key.toString();
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			String[] path = x.getRequestURI().getPath().split("/");
			Map<String, String> q = params(x.getRequestURI().getRawQuery());
			switch (x.getRequestURI().getPath()) {
			case "/o/oauth2/v2/auth" -> authorize(x, q);
			case "/token" -> token(x, params(body(x)));
			case "/oauth2/v2/userinfo" -> userInfo(x);
			default -> {
				if (x.getRequestURI().getPath().startsWith("/admin/directory/v1/") && path.length > 4) {
					directory(x, q, path);
				} else {
					send(x, 404, null, error(404, "Not found"));
				}
			}
			}
		} catch (Exception e) {
			send(x, 500, null, error(500, e.toString()));
		}
	}

	/**
	 * The account chosen is the one named by login_hint.
	 */
	private void authorize(HttpExchange x, Map<String, String> q) throws IOException {
		JsonObject user = user(q.get("login_hint"));
		if (Objects.isNull(user)) {
			send(x, 400, null, error(400, "No such account"));
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, new String[] { user.get("primaryEmail").getAsString(), q.get("redirect_uri") });
		send(x, 302, q.get("redirect_uri") + "?code=" + encode(code) + "&state=" + encode(q.get("state")), "");
	}

	/**
	 * An authorization code issued for the same redirect uri, or a service account's signed JWT
	 * for an admin, buys an access token.
	 */
	private void token(HttpExchange x, Map<String, String> form) throws Exception {
		String email = null;
		if ("authorization_code".equals(form.get("grant_type"))) {
			String[] code = codes.remove(String.valueOf(form.get("code")));
			email = Objects.nonNull(code) && code[1].equals(form.get("redirect_uri")) ? code[0] : null;
		} else if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
			String[] jwt = form.get("assertion").split("\\.");
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(serviceAccount.getPublic());
			signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
			JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
			JsonObject admin = claims.has("sub") ? user(claims.get("sub").getAsString()) : null;
			if (signature.verify(Base64.getUrlDecoder().decode(jwt[2])) && isAdmin(admin)) {
				email = admin.get("primaryEmail").getAsString();
			}
		}
		if (Objects.isNull(email)) {
			send(x, 400, null, "{\"error\":\"invalid_grant\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, email);
		JsonObject response = new JsonObject();
		response.addProperty("access_token", token);
		response.addProperty("token_type", "Bearer");
		response.addProperty("expires_in", 3600);
		send(x, 200, null, response);
	}

	private void userInfo(HttpExchange x) throws IOException {
		JsonObject user = caller(x);
		if (Objects.isNull(user)) {
			send(x, 401, null, error(401, "Invalid Credentials"));
			return;
		}
		String email = user.get("primaryEmail").getAsString();
		JsonObject info = new JsonObject();
		info.addProperty("id", user.get("id").getAsString());
		info.addProperty("email", email);
		info.addProperty("name", user.getAsJsonObject("name").get("fullName").getAsString());
		info.add("picture", user.get("thumbnailPhotoUrl"));
		info.addProperty("locale", "en");
		info.addProperty("hd", email.substring(email.indexOf('@') + 1));
		send(x, 200, null, info);
	}

	/**
	 * Users list, user update, group get and members list, for an admin's token.
	 */
	private void directory(HttpExchange x, Map<String, String> q, String[] path) throws IOException {
		if (!isAdmin(caller(x))) {
			send(x, 403, null, error(403, "Not Authorized to access this resource/api"));
		} else if (path[4].equals("users") && path.length == 5) {
			JsonArray found = new JsonArray();
			for (JsonElement user : users) {
				String email = user.getAsJsonObject().get("primaryEmail").getAsString();
				if (!q.containsKey("domain") || email.endsWith("@" + q.get("domain"))) {
					found.add(withoutPassword(user.getAsJsonObject()));
				}
			}
			send(x, 200, null, page("users", found, q));
		} else if (path[4].equals("users") && x.getRequestMethod().equals("PUT")) {
			JsonObject user = user(path[5]);
			JsonObject update = JsonParser.parseString(body(x)).getAsJsonObject();
			if (Objects.isNull(user)) {
				send(x, 404, null, error(404, "Resource Not Found: userKey"));
			} else if (update.has("password") && update.get("password").getAsString().length() < 8) {
				send(x, 400, null, error(400, "Invalid Password"));
			} else {
				update.entrySet().forEach(e -> user.add(e.getKey(), e.getValue()));
				send(x, 200, null, withoutPassword(user));
			}
		} else if (path[4].equals("groups") && Objects.nonNull(find(groups, path[5], "email"))) {
			JsonObject group = find(groups, path[5], "email");
			if (path.length == 6) {
				JsonObject found = group.deepCopy();
				found.remove("members");
				send(x, 200, null, found);
			} else {
				JsonArray members = new JsonArray();
				for (JsonElement email : group.getAsJsonArray("members")) {
					JsonObject member = new JsonObject();
					member.add("id", user(email.getAsString()).get("id"));
					member.add("email", email);
					member.addProperty("type", "USER");
					members.add(member);
				}
				send(x, 200, null, page("members", members, q));
			}
		} else {
			send(x, 404, null, error(404, "Resource Not Found"));
		}
	}

	private JsonObject page(String name, JsonArray items, Map<String, String> q) {
		int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
		JsonArray page = new JsonArray();
		for (int i = from; i < Math.min(from + PAGE_SIZE, items.size()); i++) {
			page.add(items.get(i));
		}
		JsonObject result = new JsonObject();
		result.add(name, page);
		if (from + PAGE_SIZE < items.size()) {
			result.addProperty("nextPageToken", String.valueOf(from + PAGE_SIZE));
		}
		return result;
	}

	private JsonObject caller(HttpExchange x) {
		String authorization = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
		String email = tokens.get(authorization.replaceFirst("^Bearer ", ""));
		return Objects.isNull(email) ? null : user(email);
	}

	private static boolean isAdmin(JsonObject user) {
		return Objects.nonNull(user) && user.has("isAdmin") && user.get("isAdmin").getAsBoolean();
	}

	private static JsonObject withoutPassword(JsonObject user) {
		JsonObject copy = user.deepCopy();
		copy.remove("password");
		return copy;
	}

	private static JsonObject find(JsonArray items, String key, String emailField) {
		return StreamSupport.stream(items.spliterator(), false).map(JsonElement::getAsJsonObject)
				.filter(o -> o.get("id").getAsString().equals(key) || o.get(emailField).getAsString().equalsIgnoreCase(key))
				.findFirst().orElse(null);
	}

	private static JsonObject error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", error);
		return body;
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<>();
		for (String pair : Objects.isNull(query) || query.isEmpty() ? new String[0] : query.split("&")) {
			String[] p = pair.split("=", 2);
			params.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private static String body(HttpExchange x) throws IOException {
		InputStream in = x.getRequestBody();
		return new String(("gzip".equals(x.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in)
				.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange x, int status, String location, Object body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		if (Objects.nonNull(location)) {
			x.getResponseHeaders().set("Location", location);
		}
		x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}
}
