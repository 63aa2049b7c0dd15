// Replacement for the app's webservice, which can't be had here: a small HTTP server on 127.0.0.1
// answering the JSON actions that WebserviceClient posts (one JSON object with "action") from its
// own in-memory users, groups, invitations and location updates. Answers carry the response
// class's fields, or {"error": {"type": ..., "message": ...}}, always with status 200.
// start() sets "buddyfinder.webservice.url", which WebserviceClient reads for its URL.
package stubserver.webservice;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class WebserviceServer {
	private static final String URL_PROPERTY = "buddyfinder.webservice.url";
	private static final String EMAIL_PATTERN = "[^@]+@[^@]+\\.[^@]+";
	private static final int MAX_SEARCH_RESULTS = 20;
	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
	// Same naming as the app: Java field timestampCreated is sent as timestamp_created.
	private static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.create();
	private static WebserviceServer sInstance;

	private final HttpServer mServer;
	private final List<User> mUsers = new ArrayList<>();
	private final Map<Integer, Group> mGroups = new LinkedHashMap<>();
	private final List<Invitation> mInvitations = new ArrayList<>();
	private final List<LocationUpdate> mLocationUpdates = new ArrayList<>();
	private int mNextUserId;
	private int mNextGroupId;
	private int mNextInvitationId;
	private int mNextLocationUpdateId;

	// Sent as the app's model classes; transient fields stay on the server.
	private static class User {
		int id;
		String username;
		String displayname;
		transient String email;
		transient String password;
		transient String gcmId;
		transient long timestampCreated;
		transient long timestampModified;
	}

	private static class Group {
		int id;
		String title;
		long timestampCreated;
		long timestampModified;
		List<Integer> memberIds = new ArrayList<>();
		List<Integer> adminIds = new ArrayList<>();
	}

	private static class Invitation {
		int id;
		int groupId;
		String groupTitle;
		int inviterId;
		int inviteeId;
		Boolean accepted;
		long timestampCreated;
		Long timestampAccepted;
	}

	private static class LocationUpdate {
		int id;
		int groupId;
		int memberId;
		String comment;
		double lat;
		double lon;
		long timestampCreated;
		// When the server got it; refresh compares this, as a queued post is created in the past.
		transient long timestampReceived;
	}

	private static class Item {
		String key;
		double val;

		Item(String key, double val) {
			this.key = key;
			this.val = val;
		}
	}

	private static class WsError extends Exception {
		final String mType;

		WsError(String type, String message) {
			super(message);
			mType = type;
		}
	}

	private WebserviceServer() throws IOException, InterruptedException {
		reset();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port(URL_PROPERTY)), 0);
		mServer.createContext("/json", this::handle);
		mServer.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
			Thread thread = new Thread(runnable, "WebserviceServer");
			thread.setDaemon(true);
			return thread;
		}));
		// Started from a daemon thread, so the dispatcher thread it makes is a daemon too and the
		// server does not keep the JVM alive once a run is over.
		Thread starter = new Thread(mServer::start);
		starter.setDaemon(true);
		starter.start();
		starter.join();
	}

	/**
	 * The port of the URL that the run's settings give (pom.xml sets it before the app starts and
	 * reads it), else any free one.
	 */
	static int port(String property) {
		String url = System.getProperty(property);
		return url == null ? 0 : URI.create(url).getPort();
	}

	/** Starts the server once per JVM and points the app at it; later calls return the same one. */
	public static synchronized WebserviceServer start() {
		if (sInstance == null) {
			try {
				sInstance = new WebserviceServer();
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty(URL_PROPERTY, sInstance.url());
		return sInstance;
	}

	public synchronized void reset() {
		mUsers.clear();
		mGroups.clear();
		mInvitations.clear();
		mLocationUpdates.clear();
		mNextUserId = 1;
		mNextGroupId = 1;
		mNextInvitationId = 1;
		mNextLocationUpdateId = 1;
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/json";
	}

	/** The gcm_id last sent with loginProfile by the user with this email, or null. */
	public synchronized String gcmIdOf(String email) {
		User user = userByEmail(email);
		return user != null ? user.gcmId : null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Object answer;
		try {
			answer = answer(body);
		} catch (WsError e) {
			answer = map("error", map("type", e.mType, "message", e.getMessage()));
		}
		// Errors too are sent with 200: the app parses them in onSuccess.
		byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized Object answer(String body) throws WsError {
		JsonObject req;
		try {
			JsonElement element = JsonParser.parseString(body);
			if (!element.isJsonObject())
				throw new WsError("invalid_json", "Forespørgslen er ikke et JSON-objekt.");
			req = element.getAsJsonObject();
		} catch (JsonParseException e) {
			throw new WsError("invalid_json", "Forespørgslen er ikke gyldig JSON.");
		}
		JsonElement action = req.get("action");
		String name = action != null && action.isJsonPrimitive() ? action.getAsString() : "";
		switch (name) {
			case "signup":
				return signup(req);
			case "loginProfile":
				return loginProfile(req, login(req));
			case "updateProfile":
				return updateProfile(req, login(req));
			case "refresh":
				return refresh(req, login(req));
			case "createGroup":
				return createGroup(req, login(req));
			case "searchUsers":
				return searchUsers(req, login(req));
			case "inviteUser":
				return inviteUser(req, login(req));
			case "inviteRespond":
				return inviteRespond(req, login(req));
			case "leaveGroup":
				return leaveGroup(req, login(req));
			case "makeAdmin":
			case "revokeAdmin":
			case "evictMember":
				return memberAction(name, req, login(req));
			case "postLocation":
				return postLocation(req, login(req));
			case "adminStats":
				return adminStats(login(req));
			default:
				throw new WsError("invalid_action", "Ukendt handling.");
		}
	}

	private Object signup(JsonObject req) throws WsError {
		String email = string(req, "email", true).trim();
		String password = string(req, "password", true);
		String username = string(req, "username", true).trim();
		String displayname = trimToNull(string(req, "displayname", false));
		if (password.isEmpty())
			throw invalidRequest("password");
		if (!email.matches(EMAIL_PATTERN))
			throw new WsError("invalid_email", "Ugyldig e-mailadresse.");
		if (username.length() < 2)
			throw new WsError("username_too_short", "Brugernavnet er for kort.");
		if (userByEmail(email) != null)
			throw new WsError("email_exists", "E-mailadressen er allerede i brug.");
		for (User user : mUsers) {
			if (user.username.equalsIgnoreCase(username))
				throw new WsError("username_exists", "Brugernavnet er allerede i brug.");
		}
		User user = new User();
		user.id = mNextUserId++;
		user.email = email;
		user.password = password;
		user.username = username;
		user.displayname = displayname;
		user.timestampCreated = user.timestampModified = System.currentTimeMillis();
		mUsers.add(user);
		return map("success", true);
	}

	private Object loginProfile(JsonObject req, User me) throws WsError {
		me.gcmId = string(req, "gcm_id", false);
		return profile(me);
	}

	private Object updateProfile(JsonObject req, User me) throws WsError {
		me.displayname = trimToNull(string(req, "displayname", false));
		me.timestampModified = System.currentTimeMillis();
		Map<String, Object> answer = map("success", true);
		answer.putAll(profile(me));
		return answer;
	}

	private Object refresh(JsonObject req, User me) throws WsError {
		long lastUpdate = number(req, "last_update").getAsLong();
		List<Group> groups = new ArrayList<>();
		Set<Integer> userIds = new LinkedHashSet<>();
		userIds.add(me.id);
		for (Group group : mGroups.values()) {
			if (group.memberIds.contains(me.id)) {
				groups.add(group);
				userIds.addAll(group.memberIds);
			}
		}
		List<Invitation> invitations = new ArrayList<>();
		for (Invitation invitation : mInvitations) {
			if (invitation.inviteeId == me.id && invitation.accepted == null) {
				invitations.add(invitation);
				userIds.add(invitation.inviterId);
			}
		}
		List<User> users = new ArrayList<>();
		for (User user : mUsers) {
			if (userIds.contains(user.id))
				users.add(user);
		}
		List<LocationUpdate> updates = new ArrayList<>();
		for (LocationUpdate update : mLocationUpdates) {
			Group group = mGroups.get(update.groupId);
			if (group != null && group.memberIds.contains(me.id) && update.timestampReceived > lastUpdate)
				updates.add(update);
		}
		return map("users", users, "groups", groups, "invitations", invitations, "location_updates", updates);
	}

	private Object createGroup(JsonObject req, User me) throws WsError {
		String name = trimToNull(string(req, "name", false));
		if (name == null)
			throw new WsError("invalid_name", "Gruppen skal have et navn.");
		Group group = new Group();
		group.id = mNextGroupId++;
		group.title = name;
		group.timestampCreated = group.timestampModified = System.currentTimeMillis();
		group.memberIds.add(me.id);
		group.adminIds.add(me.id);
		mGroups.put(group.id, group);
		return map("success", true, "id", group.id, "title", group.title,
				"timestamp_created", group.timestampCreated, "timestamp_modified", group.timestampModified);
	}

	private Object searchUsers(JsonObject req, User me) throws WsError {
		String query = trimToNull(string(req, "query", false));
		if (query == null || query.length() < 2)
			throw new WsError("query_too_short", "Søgningen skal være på mindst 2 tegn.");
		query = query.toLowerCase(Locale.ROOT);
		List<User> found = new ArrayList<>();
		for (User user : mUsers) {
			if (user.username.toLowerCase(Locale.ROOT).contains(query)
					|| (user.displayname != null && user.displayname.toLowerCase(Locale.ROOT).contains(query)))
				found.add(user);
		}
		found.sort(Comparator.comparing(user -> user.username));
		boolean showingAll = found.size() <= MAX_SEARCH_RESULTS;
		return map("users", showingAll ? found : new ArrayList<>(found.subList(0, MAX_SEARCH_RESULTS)),
				"showing_all_results", showingAll);
	}

	private Object inviteUser(JsonObject req, User me) throws WsError {
		int groupId = number(req, "group_id").getAsInt();
		int userId = number(req, "user_id").getAsInt();
		if (userId == me.id)
			throw new WsError("cannot_invite_yourself", "Du kan ikke invitere dig selv.");
		Group group = group(groupId);
		if (!group.adminIds.contains(me.id))
			throw new WsError("admin_required", "Kun gruppens administratorer kan invitere.");
		if (userById(userId) == null)
			throw new WsError("invalid_user", "Brugeren findes ikke.");
		if (group.memberIds.contains(userId))
			throw new WsError("already_member", "Brugeren er allerede medlem.");
		for (Invitation invitation : mInvitations) {
			if (invitation.groupId == groupId && invitation.inviteeId == userId && invitation.accepted == null)
				throw new WsError("already_invited", "Brugeren er allerede inviteret.");
		}
		Invitation invitation = new Invitation();
		invitation.id = mNextInvitationId++;
		invitation.groupId = groupId;
		invitation.groupTitle = group.title;
		invitation.inviterId = me.id;
		invitation.inviteeId = userId;
		invitation.timestampCreated = System.currentTimeMillis();
		mInvitations.add(invitation);
		return map("success", true);
	}

	private Object inviteRespond(JsonObject req, User me) throws WsError {
		int inviteId = number(req, "invite_id").getAsInt();
		JsonPrimitive accept = field(req, "accept", true);
		if (!accept.isBoolean())
			throw invalidRequest("accept");
		Invitation invitation = null;
		for (Invitation candidate : mInvitations) {
			if (candidate.id == inviteId)
				invitation = candidate;
		}
		if (invitation == null)
			throw new WsError("invalid_invite", "Invitationen findes ikke.");
		if (invitation.inviteeId != me.id)
			throw new WsError("wrong_invitee", "Invitationen er ikke til dig.");
		if (invitation.accepted != null)
			throw new WsError("already_responded", "Invitationen er allerede besvaret.");
		invitation.accepted = accept.getAsBoolean();
		invitation.timestampAccepted = System.currentTimeMillis();
		if (invitation.accepted) {
			Group group = mGroups.get(invitation.groupId);
			if (!group.memberIds.contains(me.id))
				group.memberIds.add(me.id);
			group.timestampModified = invitation.timestampAccepted;
		}
		return map("success", true);
	}

	private Object leaveGroup(JsonObject req, User me) throws WsError {
		Group group = group(number(req, "group_id").getAsInt());
		if (!group.memberIds.contains(me.id))
			throw new WsError("not_member", "Du er ikke medlem af gruppen.");
		// The last admin may leave only when no other member is left; the empty group goes too.
		if (group.adminIds.size() == 1 && group.adminIds.contains(me.id) && group.memberIds.size() > 1)
			throw new WsError("last_admin", "Du er gruppens sidste administrator.");
		group.memberIds.remove((Integer) me.id);
		group.adminIds.remove((Integer) me.id);
		group.timestampModified = System.currentTimeMillis();
		if (group.memberIds.isEmpty()) {
			mGroups.remove(group.id);
			mInvitations.removeIf(invitation -> invitation.groupId == group.id);
			mLocationUpdates.removeIf(update -> update.groupId == group.id);
		}
		return map("success", true);
	}

	private Object memberAction(String action, JsonObject req, User me) throws WsError {
		Group group = group(number(req, "group_id").getAsInt());
		Integer memberId = number(req, "member_id").getAsInt();
		if (!group.memberIds.contains(me.id))
			throw new WsError("not_member", "Du er ikke medlem af gruppen.");
		if (!group.adminIds.contains(me.id))
			throw new WsError("not_admin", "Du er ikke administrator i gruppen.");
		if (!action.equals("makeAdmin") && memberId == me.id)
			throw new WsError("member_yourself", "Det kan du ikke gøre ved dig selv.");
		if (!group.memberIds.contains(memberId)) {
			if (action.equals("evictMember"))
				throw new WsError("evictee_not_member", "Brugeren er ikke medlem af gruppen.");
			throw new WsError("user_not_member", "Brugeren er ikke medlem af gruppen.");
		}
		if (action.equals("makeAdmin")) {
			if (group.adminIds.contains(memberId))
				throw new WsError("user_already_admin", "Brugeren er allerede administrator.");
			group.adminIds.add(memberId);
		} else if (action.equals("revokeAdmin")) {
			if (!group.adminIds.remove(memberId))
				throw new WsError("user_not_admin", "Brugeren er ikke administrator.");
		} else {
			group.adminIds.remove(memberId);
			group.memberIds.remove(memberId);
		}
		group.timestampModified = System.currentTimeMillis();
		return map("success", true);
	}

	private Object postLocation(JsonObject req, User me) throws WsError {
		JsonElement groupIds = req.get("group_ids");
		if (groupIds == null || groupIds.isJsonNull()
				|| (groupIds.isJsonArray() && groupIds.getAsJsonArray().isEmpty()))
			throw new WsError("no_groups", "Vælg mindst én gruppe.");
		if (!groupIds.isJsonArray())
			throw invalidRequest("group_ids");
		String comment = string(req, "comment", false);
		double lat = number(req, "lat").getAsDouble();
		double lon = number(req, "lon").getAsDouble();
		long millisAgo = number(req, "millis_ago").getAsLong();
		if (!(lat >= -90 && lat <= 90))
			throw new WsError("invalid_lat", "Ugyldig breddegrad.");
		if (!(lon >= -180 && lon <= 180))
			throw new WsError("invalid_lon", "Ugyldig længdegrad.");
		Set<Group> groups = new LinkedHashSet<>();
		for (JsonElement id : groupIds.getAsJsonArray()) {
			if (!id.isJsonPrimitive() || !id.getAsJsonPrimitive().isNumber())
				throw invalidRequest("group_ids");
			Group group = group(id.getAsInt());
			if (!group.memberIds.contains(me.id))
				throw new WsError("not_member", "Du er ikke medlem af gruppen.");
			groups.add(group);
		}
		long now = System.currentTimeMillis();
		List<LocationUpdate> locations = new ArrayList<>();
		for (Group group : groups) {
			LocationUpdate update = new LocationUpdate();
			update.id = mNextLocationUpdateId++;
			update.groupId = group.id;
			update.memberId = me.id;
			update.comment = comment;
			update.lat = lat;
			update.lon = lon;
			update.timestampCreated = now - millisAgo;
			update.timestampReceived = now;
			mLocationUpdates.add(update);
			locations.add(update);
		}
		return map("success", true, "locations", locations);
	}

	private Object adminStats(User me) throws WsError {
		if (me.id != 1)
			throw new WsError("invalid_user", "Kun for administratoren.");
		long now = System.currentTimeMillis();
		int memberships = 0;
		for (Group group : mGroups.values())
			memberships += group.memberIds.size();
		List<Item> items = new ArrayList<>();
		items.add(new Item("Brugere", mUsers.size()));
		items.add(new Item("Grupper", mGroups.size()));
		items.add(new Item("Medlemmer pr. gruppe", mGroups.isEmpty() ? 0 : (double) memberships / mGroups.size()));
		items.add(new Item("Invitationer", mInvitations.size()));
		items.add(new Item("Ubesvarede invitationer",
				mInvitations.stream().filter(invitation -> invitation.accepted == null).count()));
		items.add(new Item("Positioner", mLocationUpdates.size()));
		items.add(new Item("Positioner det seneste døgn",
				mLocationUpdates.stream().filter(update -> update.timestampReceived > now - DAY_MILLIS).count()));
		return map("items", items);
	}

	private User login(JsonObject req) throws WsError {
		User user = userByEmail(string(req, "email", false));
		if (user == null || !user.password.equals(string(req, "password", false)))
			throw new WsError("login_failed", "Forkert e-mail eller adgangskode.");
		return user;
	}

	private Map<String, Object> profile(User user) {
		return map("id", user.id, "username", user.username, "email", user.email, "displayname", user.displayname,
				"timestamp_created", user.timestampCreated, "timestamp_modified", user.timestampModified);
	}

	private User userByEmail(String email) {
		for (User user : mUsers) {
			if (user.email.equalsIgnoreCase(email))
				return user;
		}
		return null;
	}

	private User userById(int id) {
		for (User user : mUsers) {
			if (user.id == id)
				return user;
		}
		return null;
	}

	private Group group(int id) throws WsError {
		Group group = mGroups.get(id);
		if (group == null)
			throw new WsError("invalid_group", "Gruppen findes ikke.");
		return group;
	}

	private static JsonPrimitive field(JsonObject req, String name, boolean required) throws WsError {
		JsonElement element = req.get(name);
		if (element == null || element.isJsonNull()) {
			if (required)
				throw invalidRequest(name);
			return null;
		}
		if (!element.isJsonPrimitive())
			throw invalidRequest(name);
		return element.getAsJsonPrimitive();
	}

	private static String string(JsonObject req, String name, boolean required) throws WsError {
		JsonPrimitive value = field(req, name, required);
		if (value != null && !value.isString())
			throw invalidRequest(name);
		return value != null ? value.getAsString() : null;
	}

	private static JsonPrimitive number(JsonObject req, String name) throws WsError {
		JsonPrimitive value = field(req, name, true);
		if (!value.isNumber())
			throw invalidRequest(name);
		return value;
	}

	private static WsError invalidRequest(String name) {
		return new WsError("invalid_request", "Manglende eller ugyldigt felt: " + name);
	}

	private static String trimToNull(String text) {
		return text == null || text.trim().isEmpty() ? null : text.trim();
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		// Values may be null (Gson leaves those keys out, and the app reads null).
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}
}
