package com.wellaren.manager;

import com.wellaren.data.forum.ForumAccount;
import com.wellaren.data.forum.ForumInfo;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.service.forum.ServiceResult;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Talks to each module's forum over HTTP (JSON answers) and holds one set of credentials and the
 * forum session they opened. Calls that reach the forum throw on a network failure.
 */
public class ForumStore {
	/** The forum's last config; fetchInfo answers from it while it is held. */
	public JSONObject cachedConfig;
	/** The forum's last sign-in answer; refreshAccount answers from it while it holds an accepted one. */
	public JSONObject cachedResult;

	private final AccountStore accountStore;
	private final Map<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
	private final String clientId = UUID.randomUUID().toString();
	private String userName;
	private String password;
	private String sessionId;

	public ForumStore(AccountStore accountStore, ForumModule... modules) {
		this.accountStore = accountStore;
		for (ForumModule module : modules) {
			this.modules.put(module.id, module);
		}
	}

	public ForumModule getModule(long id) {
		return modules.get(id);
	}

	public boolean hasCredentials() {
		return userName != null && password != null;
	}

	/** New credentials make the cached sign-in answer stale. */
	public void saveCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
		cachedResult = null;
	}

	public void fetchInfo(long id) throws IOException, JSONException {
		ForumModule module = getModule(id);
		if (cachedConfig == null) {
			cachedConfig = request(module, "config", null);
		}
		ForumInfo info = new ForumInfo();
		info.guestSearch = cachedConfig.getString("guestSearch");
		info.signUpEnabled = cachedConfig.getString("signUpEnabled");
		info.closed = cachedConfig.getBoolean("closed");
		module.info = info;
	}

	/** Signs in with the held credentials, if any; the account is null when the forum refuses. */
	public void refreshAccount(long id) throws IOException, JSONException {
		ForumModule module = getModule(id);
		if (!hasCredentials()) {
			return;
		}
		if (cachedResult == null || !cachedResult.getBoolean("success")) {
			cachedResult = request(module, "signin", "user=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
		}
		if (!cachedResult.getBoolean("success")) {
			module.account = null;
			return;
		}
		sessionId = cachedResult.getString("session");
		JSONObject user = cachedResult.getJSONObject("user");
		ForumAccount account = new ForumAccount();
		account.userId = user.getLong("id");
		account.userName = user.getString("name");
		account.avatarUrl = user.getString("avatarUrl");
		account.canViewMessages = user.getBoolean("canViewMessages");
		account.canViewConversations = user.getBoolean("canViewConversations");
		module.account = account;
	}

	/** Loads what the module lacks before its statistics are read. */
	public void loadModule(long id) throws IOException, JSONException {
		ForumModule module = getModule(id);
		if (module.info == null) {
			fetchInfo(id);
		}
		if (module.account == null && hasCredentials()) {
			refreshAccount(id);
		}
	}

	public ServiceResult<ForumStatistics> getStatistics(long id) throws IOException, JSONException {
		ForumModule module = getModule(id);
		JSONObject answer = request(module, "statistics", null);
		ServiceResult<ForumStatistics> result = new ServiceResult<ForumStatistics>();
		result.success = answer.getBoolean("success");
		result.message = answer.optString("message", null);
		if (result.success) {
			ForumStatistics statistics = new ForumStatistics();
			statistics.totalThreads = figure(answer, "totalThreads");
			statistics.totalPosts = figure(answer, "totalPosts");
			statistics.totalMembers = figure(answer, "totalMembers");
			statistics.activeMembers = figure(answer, "activeMembers");
			statistics.totalOnline = figure(answer, "totalOnline");
			statistics.guestOnline = figure(answer, "guestOnline");
			module.statistics = statistics;
			result.data = statistics;
		}
		return result;
	}

	/** Forgets the held credentials and session, then signs in again with the module's stored ones. */
	public boolean restoreSession(long id) {
		ForumModule module = getModule(id);
		sessionId = null;
		module.account = null;
		saveCredentials(accountStore.getUsername(module), accountStore.getPassword(module));
		try {
			refreshAccount(id);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return module.isSignedIn();
	}

	private static Long figure(JSONObject answer, String name) throws JSONException {
		return answer.has(name) ? answer.getLong(name) : null;
	}

	/** GETs path from the module's forum, or POSTs form to it, and reads the JSON answer. */
	private JSONObject request(ForumModule module, String path, String form) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(module.url + "/" + path).openConnection();
		try {
			connection.setRequestProperty("X-Client", clientId);
			if (sessionId != null) {
				connection.setRequestProperty("X-Session", sessionId);
			}
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = connection.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			connection.disconnect();
		}
	}
}
