/*
 * Stand-in for the Twitter API, which can't be reached here: OAuth 1.0a (request token, authorization page,
 * access token) and the REST calls twitter4j makes for the app (users/show, followers/list, direct messages,
 * statuses). Served by FotoCallServer under /twitter/; accounts and their followers come from a JSON file
 * (an array of {id, screen_name, name, followers: [ids], accepts_messages}); tokens, messages and statuses
 * live in memory.
 */
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterApi implements HttpHandler {

	private static final ObjectMapper		JSON		= new ObjectMapper();
	private static final Pattern			OAUTH_PARAM	= Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final DateTimeFormatter	DATE		= DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

	private final Map<Long, JsonNode>		users			= new LinkedHashMap<>();
	/** request token -> {secret, callback, verifier, user id}; the last two set once the user approves */
	private final Map<String, String[]>		requestTokens	= new HashMap<>();
	/** access token -> user id */
	private final Map<String, Long>			accessTokens	= new HashMap<>();
	private final List<ObjectNode>			messages		= new ArrayList<>();
	private final List<ObjectNode>			statuses		= new ArrayList<>();
	private final AtomicLong				ids				= new AtomicLong(System.currentTimeMillis());

	public static void register(HttpServer server, Path accountsFile) throws IOException {
		TwitterApi api = new TwitterApi();
		for (JsonNode user : JSON.readTree(accountsFile.toFile()))
			api.users.put(user.get("id").asLong(), user);
		server.createContext("/twitter/", api);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/twitter/".length());
			Map<String, String> p = params(ex);
			if (path.equals("oauth/request_token"))
				requestToken(ex, p);
			else if (path.equals("oauth/authorize") || path.equals("oauth/authenticate"))
				authorize(ex, p);
			else if (path.equals("oauth/access_token"))
				accessToken(ex, p);
			else if (path.startsWith("1.1/"))
				rest(ex, path.substring(4), p);
			else
				error(ex, 404, 34, "Sorry, that page does not exist.");
		} catch (RuntimeException e) {
			e.printStackTrace();
			error(ex, 500, 131, "Internal error: " + e);
		}
	}

	private void requestToken(HttpExchange ex, Map<String, String> p) throws IOException {
		String callback = p.get("oauth_callback");
		// Only the presence of the callback and the consumer key is checked; Twitter also verifies
		// the request's OAuth signature, which this stub never does.
		if (callback == null || p.get("oauth_consumer_key") == null) {
			send(ex, 401, "text/plain", "Failed to validate oauth signature and token");
			return;
		}
		String token = newToken(), secret = newToken();
		requestTokens.put(token, new String[] { secret, callback, null, null });
		send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
	}

	/** The sign-in page; its form comes back here with screen_name (approve) or deny. */
	private void authorize(HttpExchange ex, Map<String, String> p) throws IOException {
		String token = p.get("oauth_token");
		String[] request = requestTokens.get(token);
		if (request == null) {
			send(ex, 403, "text/html", "<html><body>This page is no longer valid.</body></html>");
			return;
		}
		String callback = request[1] + (request[1].contains("?") ? "&" : "?");
		if (p.containsKey("deny")) {
			requestTokens.remove(token);
			redirect(ex, callback + "denied=" + token);
			return;
		}
		JsonNode user = p.containsKey("screen_name") ? userByName(p.get("screen_name")) : null;
		if (user != null) {
			request[2] = newToken();
			request[3] = user.get("id").asText();
			redirect(ex, callback + "oauth_token=" + token + "&oauth_verifier=" + request[2]);
			return;
		}
		send(ex, 200, "text/html", "<html><body><form action=\"authorize\" method=\"get\">"
				+ (p.containsKey("screen_name") ? "<p>No such account.</p>" : "")
				+ "<p>Authorize the app to use your account?</p>"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\"/>"
				+ "<input type=\"text\" name=\"screen_name\"/>"
				+ "<input type=\"submit\" value=\"Authorize app\"/>"
				+ "<input type=\"submit\" name=\"deny\" value=\"Cancel\"/>"
				+ "</form></body></html>");
	}

	private void accessToken(HttpExchange ex, Map<String, String> p) throws IOException {
		String[] request = requestTokens.get(p.get("oauth_token"));
		if (request == null || request[2] == null || !request[2].equals(p.get("oauth_verifier"))) {
			send(ex, 401, "text/plain", "Invalid request token.");
			return;
		}
		requestTokens.remove(p.get("oauth_token"));
		JsonNode user = users.get(Long.parseLong(request[3]));
		String token = user.get("id").asText() + "-" + newToken(), secret = newToken();
		accessTokens.put(token, user.get("id").asLong());
		send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret
				+ "&user_id=" + user.get("id").asText() + "&screen_name=" + user.get("screen_name").asText());
	}

	private void rest(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		// The access token alone is enough for any REST call here; Twitter also checks each
		// request's OAuth signature.
		Long me = accessTokens.get(p.get("oauth_token"));
		if (me == null) {
			error(ex, 401, 89, "Invalid or expired token.");
			return;
		}
		JsonNode subject = p.containsKey("screen_name") ? userByName(p.get("screen_name"))
				: users.get(p.containsKey("user_id") ? Long.parseLong(p.get("user_id")) : me);
		if (path.equals("users/show.json")) {
			if (subject == null)
				error(ex, 404, 50, "User not found.");
			else
				json(ex, user(subject));
		} else if (path.equals("followers/list.json")) {
			if (subject == null) {
				error(ex, 404, 50, "User not found.");
				return;
			}
			// cursor -1 is the first page; a positive cursor is the offset of its page, a negative one (-offset) goes back
			JsonNode followers = subject.path("followers");
			long cursor = Long.parseLong(p.getOrDefault("cursor", "-1"));
			int count = Integer.parseInt(p.getOrDefault("count", "20"));
			// Twitter's own cursors are opaque values rather than offsets.
			int from = cursor == -1 ? 0 : (int) Math.max(0, cursor > 0 ? cursor : -cursor - count);
			int to = Math.min(from + count, followers.size());
			ObjectNode page = JSON.createObjectNode();
			ArrayNode list = page.putArray("users");
			for (int i = from; i < to; i++)
				list.add(user(users.get(followers.get(i).asLong())));
			long next = to < followers.size() ? to : 0, previous = from > 0 ? -from : 0;
			page.put("next_cursor", next).put("next_cursor_str", "" + next);
			page.put("previous_cursor", previous).put("previous_cursor_str", "" + previous);
			json(ex, page);
		} else if (path.equals("direct_messages/events/new.json")) {
			JsonNode create = JSON.readTree(ex.getRequestBody()).path("event").path("message_create");
			JsonNode recipient = users.get(create.path("target").path("recipient_id").asLong());
			if (recipient == null) {
				error(ex, 404, 108, "Cannot find specified user.");
			} else if (!recipient.path("accepts_messages").asBoolean(true)) {
				error(ex, 403, 349, "You cannot send messages to this user.");
			} else {
				long id = ids.incrementAndGet();
				ObjectNode event = JSON.createObjectNode().put("type", "message_create").put("id", "" + id)
						.put("created_timestamp", System.currentTimeMillis());
				ObjectNode message = event.putObject("message_create");
				message.putObject("target").put("recipient_id", recipient.get("id").asText());
				message.put("sender_id", "" + me);
				message.putObject("message_data").put("text", create.path("message_data").path("text").asText());
				messages.add(0, event);
				json(ex, JSON.createObjectNode().set("event", event));
			}
		} else if (path.equals("direct_messages/events/list.json")) {
			// All stored events come back in one answer without a next_cursor, unlike Twitter,
			// which pages this list with a cursor.
			ArrayNode events = JSON.createArrayNode();
			for (ObjectNode event : messages) {
				JsonNode message = event.get("message_create");
				if (message.get("sender_id").asLong() == me || message.path("target").path("recipient_id").asLong() == me)
					events.add(event);
			}
			json(ex, JSON.createObjectNode().set("events", events));
		} else if (path.equals("statuses/update.json") && p.get("status") != null) {
			// No length or duplicate check is made here, unlike Twitter, which refuses over-long
			// statuses and repeats of the last one.
			long id = ids.incrementAndGet();
			ObjectNode status = JSON.createObjectNode().put("id", id).put("id_str", "" + id).put("text", p.get("status"))
					.put("created_at", DATE.format(ZonedDateTime.now(ZoneOffset.UTC)));
			status.set("user", user(users.get(me)));
			statuses.add(0, status);
			json(ex, status);
		} else if (path.equals("statuses/user_timeline.json") && subject != null) {
			ArrayNode timeline = JSON.createArrayNode();
			for (ObjectNode status : statuses)
				if (status.get("user").get("id").asLong() == subject.get("id").asLong())
					timeline.add(status);
			json(ex, timeline);
		} else {
			error(ex, 404, 34, "Sorry, that page does not exist.");
		}
	}

	/** A user as the API shows it: the file's entry without its follower list. */
	private ObjectNode user(JsonNode entry) {
		// Only a few fields of Twitter's user object are filled in.
		ObjectNode user = JSON.createObjectNode().put("id", entry.get("id").asLong()).put("id_str", entry.get("id").asText());
		user.put("screen_name", entry.get("screen_name").asText()).put("name", entry.get("name").asText());
		return user.put("followers_count", entry.path("followers").size());
	}

	private JsonNode userByName(String screenName) {
		for (JsonNode user : users.values())
			if (user.get("screen_name").asText().equalsIgnoreCase(screenName))
				return user;
		return null;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Query, form body and the OAuth Authorization header's parameters together. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		decode(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			Matcher m = OAUTH_PARAM.matcher(auth);
			while (m.find())
				p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static void decode(String query, Map<String, String> p) {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		ObjectNode body = JSON.createObjectNode();
		body.putArray("errors").addObject().put("code", code).put("message", message);
		send(ex, status, "application/json", body.toString());
	}

	private static void json(HttpExchange ex, JsonNode body) throws IOException {
		send(ex, 200, "application/json", body.toString());
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
