// Stand-in for the forum server that the app talks to, which can't be had here: a small HTTP
// server on loopback that answers the app's config, sign-in and statistics requests from one JSON
// data file (forum.json beside this folder) and the sessions it holds.
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ForumServer {
	private static final long ONLINE_MILLIS = 15 * 60 * 1000;

	/** The forum: config, users, threads with posts, and which statistics it shows to whom. */
	public final JSONObject data;
	private final HttpServer server;
	private final Map<String, Long> sessionUsers = new HashMap<String, Long>();
	private final Map<String, Long> sessionsSeen = new HashMap<String, Long>();
	private final Map<String, Long> guestsSeen = new HashMap<String, Long>();

	public ForumServer(String dataFile, int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Arguments: the data file and the port. */
	public static void main(String[] args) throws Exception {
		new ForumServer(args[0], Integer.parseInt(args[1]));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		try {
			body = answer(exchange).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException ex) {
			throw new IOException(ex);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
		long now = System.currentTimeMillis();
		String session = exchange.getRequestHeaders().getFirst("X-Session");
		String client = exchange.getRequestHeaders().getFirst("X-Client");
		boolean member = session != null && sessionUsers.containsKey(session);
		if (member) {
			sessionsSeen.put(session, now);
			guestsSeen.remove(client);
		} else {
			guestsSeen.put(client, now);
		}
		switch (exchange.getRequestURI().getPath()) {
			case "/config":
				return data.getJSONObject("config");
			case "/signin":
				return signIn(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), client, now);
			case "/statistics":
				return statistics(member, now);
			default:
				return refusal("No such request.");
		}
	}

	private JSONObject signIn(String form, String client, long now) throws JSONException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : form.split("&")) {
			String[] pair = field.split("=", 2);
			fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = new JSONObject(users.getJSONObject(i).toString());
			if (user.getString("name").equals(fields.get("user")) && user.remove("password").equals(fields.get("password"))) {
				String session = UUID.randomUUID().toString();
				sessionUsers.put(session, user.getLong("id"));
				sessionsSeen.put(session, now);
				guestsSeen.remove(client);
				return new JSONObject().put("success", true).put("session", session).put("user", user);
			}
		}
		return refusal("Wrong user name or password.");
	}

	private JSONObject statistics(boolean member, long now) throws JSONException {
		if (data.optBoolean("statisticsForMembersOnly") && !member) {
			return refusal("Statistics are for members only.");
		}
		JSONArray threads = data.getJSONArray("threads");
		int posts = 0;
		Set<Long> posters = new HashSet<Long>();
		for (int i = 0; i < threads.length(); i++) {
			JSONArray threadPosts = threads.getJSONObject(i).getJSONArray("posts");
			posts += threadPosts.length();
			for (int j = 0; j < threadPosts.length(); j++) {
				posters.add(threadPosts.getJSONObject(j).getLong("author"));
			}
		}
		Set<Long> online = new HashSet<Long>();
		for (Map.Entry<String, Long> seen : sessionsSeen.entrySet()) {
			if (now - seen.getValue() < ONLINE_MILLIS) {
				online.add(sessionUsers.get(seen.getKey()));
			}
		}
		int guests = 0;
		for (long seen : guestsSeen.values()) {
			if (now - seen < ONLINE_MILLIS) {
				guests++;
			}
		}
		JSONObject answer = new JSONObject().put("success", true).put("totalThreads", threads.length()).put("totalPosts", posts)
				.put("totalMembers", data.getJSONArray("users").length()).put("activeMembers", posters.size())
				.put("totalOnline", online.size()).put("guestOnline", guests);
		JSONArray hidden = data.getJSONArray("hiddenStatistics");
		for (int i = 0; i < hidden.length(); i++) {
			answer.remove(hidden.getString(i));
		}
		return answer;
	}

	private static JSONObject refusal(String message) throws JSONException {
		return new JSONObject().put("success", false).put("message", message);
	}
}
