// Stand-in for the app's own server (accounts, friends, search, invites, profile, uploads and
// downloads), which can't be had here. Keeps everything in memory; started with
// `java server.FotoCallServer <port> <twitter accounts JSON>`, it also serves the Twitter API stand-in (TwitterApi).
package server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves accounts, mutual friend lists, search, invites, profile edits and uploaded files over
 * HTTP, holding everything in static in-memory maps and counters. main binds to loopback on the
 * port in args[0], routes every path to handle, and passes the path in args[1] to
 * TwitterApi.register. handle is synchronized, so requests touch the shared state one at a time.
 * It returns stored bytes for photos/ and files/ paths; for any other path it merges the query and
 * form body into one map and dispatches to api. A Refusal becomes its status and plain-text
 * message, and any other RuntimeException becomes a 400.
 */
public class FotoCallServer {
	/** A user; answered as the app's Person (password and social id stay here). */
	public static class Account {
		public long id;
		public String firstName, lastName, email, facebookName, twitterName;
		public long photoId;
		public String sipName, sipSecret;
		/**
		 * Jackson skips these fields in every answer, including login and register, which return
		 * the caller's own Account; sipSecret is not skipped, so only seenByOthers strips it.
		 */
		@JsonIgnore public String password, socialId;
		/** Whom this account added as friends. */
		@JsonIgnore public Set<Long> added = new LinkedHashSet<>();
		/**
		 * Each invite maps "contact" to a string and "type" to an int; invites/list returns them
		 * in insertion order.
		 */
		@JsonIgnore public List<Map<String, Object>> invites = new ArrayList<>();
	}

	/** A refusal: the HTTP status and the message the app shows. */
	static class Refusal extends RuntimeException {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Insertion order means login, search and friends walk accounts in registration order.
	 */
	static final Map<Long, Account> accounts = new LinkedHashMap<>();
	/** Uploaded bytes by path: "photos/<photoId>" and "files/<id>/<n>.<ext>". */
	static final Map<String, byte[]> files = new HashMap<>();
	static int version = 1;
	/**
	 * The counters never go back. nextFile is shared by all users, so user 2's first image is
	 * files/2/1.jpg and user 5's next pdf is files/5/2.pdf.
	 */
	static long nextId = 1, nextPhotoId = 1, nextFile = 1;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", FotoCallServer::handle);
		TwitterApi.register(server, Paths.get(args[1]));
		server.start();
		System.out.println("FotoCallServer listening on 127.0.0.1:" + args[0]);
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] answer;
		String type = "application/json";
		try {
			// Dropping the leading slash lets "/contacts/add" match the case label "contacts/add".
			String path = exchange.getRequestURI().getPath().substring(1);
			byte[] body = readAll(exchange.getRequestBody());
			Object result;
			if (path.startsWith("photos/") || path.startsWith("files/")) {
				result = files.get(path);
				if (result == null)
					throw new Refusal(404, "No such file.");
				// Any name not ending in .pdf, avatars included, is sent as JPEG.
				type = path.endsWith(".pdf") ? "application/pdf" : "image/jpeg";
			} else {
				// The body is merged after the query, so a form field overrides a query parameter
				// of the same name.
				Map<String, String> p = form(exchange.getRequestURI().getRawQuery());
				// An upload body is the raw file, so id and type must come from the query.
				if (!path.equals("upload"))
					p.putAll(form(new String(body, StandardCharsets.UTF_8)));
				result = api(path, p, body, exchange.getRequestMethod());
			}
			// A null result, such as a failed login or a duplicate register, is sent as JSON null
			// with status 200.
			answer = result instanceof byte[] ? (byte[]) result : JSON.writeValueAsBytes(result);
		} catch (Refusal r) {
			status = r.status;
			answer = r.getMessage().getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=utf-8";
		} catch (RuntimeException e) {
			status = 400;
			answer = ("Bad request: " + e).getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=utf-8";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		// An empty stored file gives length 0, which HttpServer treats as a chunked body of any
		// length; the body is still empty.
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	static Object api(String path, Map<String, String> p, byte[] body, String method) {
		switch (path) {
		case "version":
			// a POST publishes a new app version (what the server's operator does on a release)
			if (method.equals("POST"))
				version = Integer.parseInt(p.get("version"));
			return version;
		case "login":
			for (Account a : accounts.values())
				if (a.email.equalsIgnoreCase(p.get("username")) && a.password.equals(p.get("password")))
					return a;
			// Email matches case-insensitively and the password exactly; no match answers null,
			// not a refusal.
			return null;
		case "register": {
			if (p.get("username") == null || p.get("password") == null)
				throw new Refusal(400, "Username and password are needed.");
			for (Account a : accounts.values())
				if (a.email.equalsIgnoreCase(p.get("username")))
					return null;
			Account a = new Account();
			a.id = nextId++;
			a.firstName = p.get("firstName");
			a.lastName = p.get("lastName");
			a.email = p.get("username");
			a.password = p.get("password");
			a.socialId = p.get("socialId");
			// Account 3 gets the SIP name "fc3".
			a.sipName = "fc" + a.id;
			a.sipSecret = UUID.randomUUID().toString().substring(0, 12);
			accounts.put(a.id, a);
			return a;
		}
		case "contacts": {
			Account a = account(p.get("id"));
			// The hash must be the SHA-1 hex of the decimal id, e.g. sha1("7") for id 7.
			checkHash(p, "" + a.id);
			return seenByOthers(friends(a));
		}
		case "contacts/add": {
			Account a = account(p.get("id"));
			Account friend = account(p.get("friendId"));
			// The ids are joined with no separator, so ids 1 and 23 sign "123", the same as 12 and
			// 3.
			checkHash(p, "" + a.id + friend.id);
			// friends looks both ways, so adding someone who already added you is refused with 409
			// as well.
			if (friends(a).contains(friend))
				throw new Refusal(409, "The user is already added to your friends list.");
			a.added.add(friend.id);
			return true;
		}
		case "search": {
			Account a = account(p.get("id"));
			// An empty criteria matches every other account that has a non-null name or email.
			String criteria = p.get("criteria").toLowerCase();
			List<Account> found = new ArrayList<>();
			for (Account b : accounts.values())
				if (b != a && (contains(b.firstName, criteria) || contains(b.lastName, criteria) || contains(b.email, criteria)))
					found.add(b);
			return seenByOthers(found);
		}
		case "invites": {
			Map<String, Object> invite = new LinkedHashMap<>();
			invite.put("contact", p.get("contact"));
			invite.put("type", Integer.parseInt(p.get("type")));
			account(p.get("id")).invites.add(invite);
			return true;
		}
		case "invites/list":
			return account(p.get("id")).invites;
		case "profile": {
			Account a = account(p.get("id"));
			// Each of the four fields is overwritten, and any that is absent becomes null.
			a.firstName = p.get("firstName");
			a.lastName = p.get("lastName");
			a.facebookName = p.get("facebookName");
			a.twitterName = p.get("twitterName");
			return true;
		}
		case "upload": {
			Account a = account(p.get("id"));
			// A missing type becomes "null" and reaches the unknown-type refusal instead of
			// throwing.
			String type = String.valueOf(p.get("type"));
			if (type.equals("avatar")) {
				// A new avatar gets a new photoId; the old bytes stay stored under their old key.
				a.photoId = nextPhotoId++;
				files.put("photos/" + a.photoId, body);
				return a.photoId;
			}
			if (!type.equals("image") && !type.equals("pdf"))
				throw new Refusal(400, "Unknown file type.");
			String file = "files/" + a.id + "/" + nextFile++ + (type.equals("pdf") ? ".pdf" : ".jpg");
			files.put(file, body);
			return file;
		}
		default:
			throw new Refusal(404, "Unknown request.");
		}
	}

	/** Whom a added and who added a: both sides of a call must find each other. */
	static List<Account> friends(Account a) {
		Set<Account> friends = new LinkedHashSet<>();
		for (long id : a.added)
			friends.add(accounts.get(id));
		for (Account b : accounts.values())
			if (b.added.contains(a.id))
				friends.add(b);
		// A user who added themself sits in their own added set; removing them here hides that
		// entry.
		friends.remove(a);
		return new ArrayList<>(friends);
	}

	/** Other people's accounts as answered: without their SIP secret. */
	static List<Map<String, Object>> seenByOthers(List<Account> list) {
		List<Map<String, Object>> seen = new ArrayList<>();
		for (Account a : list) {
			// The conversion honours @JsonIgnore, leaving out password, socialId, added and
			// invites.
			Map<String, Object> person = JSON.convertValue(a, Map.class);
			person.remove("sipSecret");
			seen.add(person);
		}
		return seen;
	}

	static Account account(String id) {
		// A non-numeric id throws NumberFormatException, so handle answers 400, not 404.
		Account a = id == null ? null : accounts.get(Long.parseLong(id));
		if (a == null)
			throw new Refusal(404, "Unknown user.");
		return a;
	}

	static void checkHash(Map<String, String> p, String signed) {
		// A missing hash compares unequal and gives 403.
		if (!sha1(signed).equals(p.get("hash")))
			throw new Refusal(403, "Access denied.");
	}

	static boolean contains(String field, String criteria) {
		return field != null && field.toLowerCase().contains(criteria);
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> p = new HashMap<>();
		if (encoded != null && !encoded.isEmpty())
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				// Pairs with no '=' or an empty name are skipped; for a repeated name the last
				// value wins.
				if (eq > 0)
					p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return p;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static String sha1(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected.
			throw new IllegalStateException(e);
		}
	}
}
