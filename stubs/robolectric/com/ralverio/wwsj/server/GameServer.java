/* Stand-in for the game's server (/login/token, /items, /rankings) and the sign-in service's profile web API (/v1/...),
 * which cannot be had here: a small in-process HTTP server on 127.0.0.1 with an ephemeral port that keeps real state
 * from what the caller gives it and what the client sends. JDK only; JSON is written by hand. */
package com.ralverio.wwsj.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntPredicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class GameServer {
	private static final String JSON = "application/json; charset=utf-8";
	private static final String NOT_FOUND = "{\"error\":{\"code\":2105356,\"message\":\"Not found\"}}";
	private static final String EXPIRED = "{\"error\":{\"code\":2105858,\"message\":\"Access token expired\"}}";
	private static final byte[] AVATAR = png(16, 16, 0x3366cc);

	private record User(String token, String firstName, String lastName, List<String> friends) {}
	private record Reply(int code, String type, byte[] body) {}

	private final HttpServer server;
	private final ExecutorService executor;
	// All state below is guarded by this.
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, Long> sessions = new HashMap<>();
	private final Map<String, Map<String, Map<String, Integer>>> items = new HashMap<>();
	private final Map<String, Map<String, Integer>> boards = new HashMap<>();
	private final List<String> log = new ArrayList<>();

	private GameServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "game-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static GameServer start() throws IOException {
		return new GameServer();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	public synchronized void addUser(String onlineId, String token, String firstName, String lastName, String... friends) {
		users.put(onlineId, new User(token, firstName, lastName, List.of(friends)));
	}

	public synchronized void setToken(String onlineId, String token) {
		User u = users.get(onlineId);
		if (u == null) throw new IllegalArgumentException("unknown user " + onlineId);
		users.put(onlineId, new User(token, u.firstName(), u.lastName(), u.friends()));
	}

	public synchronized void expireSessions() {
		sessions.clear();
	}

	public synchronized Map<String, Integer> items(String onlineId, String kind) {
		return new TreeMap<>(items.getOrDefault(onlineId, Map.of()).getOrDefault(kind, Map.of()));
	}

	public synchronized void putItem(String onlineId, String kind, String itemId, int count) {
		if (!isKind(kind)) throw new IllegalArgumentException("unknown kind " + kind);
		kept(onlineId, kind).put(itemId, count);
	}

	public synchronized Integer score(String board, String onlineId) {
		return boards.getOrDefault(board, Map.of()).get(onlineId);
	}

	public synchronized void putScore(String board, String onlineId, int score) {
		boards.computeIfAbsent(board, k -> new HashMap<>()).merge(onlineId, score, Math::max);
	}

	public synchronized List<String> requests() {
		return new ArrayList<>(log);
	}

	private void handle(HttpExchange ex) {
		try {
			String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
			synchronized (this) {
				log.add(method + " " + path + (query == null ? "" : "?" + query));
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Reply r;
			try {
				r = route(method, path, query == null ? "" : query, ex.getRequestHeaders(), body);
			} catch (NumberFormatException e) {
				r = json(400, "{\"error\":\"bad request\"}");
			} catch (RuntimeException e) {
				r = json(500, "{\"error\":\"" + esc(String.valueOf(e)) + "\"}");
			}
			ex.getResponseHeaders().set("Content-Type", r.type());
			ex.sendResponseHeaders(r.code(), r.body().length);
			ex.getResponseBody().write(r.body());
		} catch (IOException | RuntimeException e) {
			// The client went away or the exchange broke; closing below is all that is left to do.
		} finally {
			ex.close();
		}
	}

	private synchronized Reply route(String method, String path, String query, Headers headers, String body) {
		String[] p = path.split("/");
		if (path.equals("/login/token") && method.equals("POST")) return login(form(body).get("token"));
		if (p.length == 3 && p[1].equals("avatars") && p[2].endsWith(".png") && method.equals("GET")) return new Reply(200, "image/png", AVATAR);
		if (p.length > 1 && p[1].equals("v1")) return profiles(method, p, form(query), headers.getFirst("Authorization"));
		if (p.length > 2 && (p[1].equals("items") || p[1].equals("rankings"))) {
			Long expiry = sessions.get(String.valueOf(headers.getFirst("X-SESSION")));
			if (expiry == null || expiry < System.currentTimeMillis()) return json(401, "{\"error\":\"session\"}");
			return p[1].equals("items") ? items(method, p, body) : rankings(method, p, form(query), body);
		}
		return json(404, "{\"error\":\"not found\"}");
	}

	private Reply login(String token) {
		String id = byToken(token);
		if (id == null) return json(401, "{\"error\":\"unknown token\"}");
		String session = UUID.randomUUID().toString();
		long expiry = System.currentTimeMillis() + 3_600_000L;
		sessions.put(session, expiry);
		return json(201, String.format("{\"accountId\":\"acc-%1$s\",\"onlineId\":\"%1$s\",\"sessionId\":\"%2$s\",\"expiry\":%3$d}", esc(id), session, expiry));
	}

	private Reply items(String method, String[] p, String body) {
		String user = p[2];
		if (p.length == 3 && method.equals("DELETE")) {
			items.remove(user);
			return json(200, "{}");
		}
		if (p.length != 4 || !(method.equals("GET") || method.equals("POST"))) return json(404, "{\"error\":\"not found\"}");
		String kind = p[3];
		if (!isKind(kind)) return json(404, "{\"error\":\"kind\"}");
		Map<String, Integer> added = new LinkedHashMap<>();
		if (method.equals("POST")) form(body).forEach((k, v) -> added.put(k, Integer.parseInt(v)));
		Map<String, Integer> kept = kept(user, kind);
		added.forEach((k, v) -> kept.merge(k, v, Integer::sum));
		StringJoiner list = new StringJoiner(",", "{\"" + kind + "\":[", "]}");
		kept.forEach((k, v) -> list.add(String.format("{\"id\":\"%s\",\"count\":%d}", esc(k), v)));
		return json(200, list.toString());
	}

	private Reply rankings(String method, String[] p, Map<String, String> q, String body) {
		String board = p[2];
		if (p.length == 3 && method.equals("POST")) {
			Map<String, String> f = form(body);
			if (f.get("user") == null || f.get("score") == null) return json(400, "{\"error\":\"bad request\"}");
			putScore(board, f.get("user"), Integer.parseInt(f.get("score")));
			return json(200, "{}");
		}
		if (p.length > 4 || !method.equals("GET")) return json(404, "{\"error\":\"not found\"}");
		List<Map.Entry<String, Integer>> sorted = new ArrayList<>(boards.getOrDefault(board, Map.of()).entrySet());
		if (sorted.isEmpty()) return json(404, "{\"error\":\"no score\"}");
		sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
		String head = "{\"leaderboardSize\":" + sorted.size();
		if (p.length == 4) {
			Set<String> who = new HashSet<>(List.of(p[3]));
			if (users.containsKey(p[3])) who.addAll(users.get(p[3]).friends());
			return json(200, head + ",\"page\":" + entries(sorted, i -> who.contains(sorted.get(i).getKey())) + "}");
		}
		long from = Long.parseLong(q.getOrDefault("from", "0")), count = Long.parseLong(q.getOrDefault("count", "" + sorted.size()));
		String lookup = q.get("lookupId");
		return json(200, head + ",\"lookup\":" + entries(sorted, i -> sorted.get(i).getKey().equals(lookup))
				+ ",\"page\":" + entries(sorted, i -> i >= from && i < from + count) + "}");
	}

	private Reply profiles(String method, String[] p, Map<String, String> q, String auth) {
		if (auth == null || !auth.startsWith("Bearer ") || byToken(auth.substring(7).trim()) == null) return json(401, EXPIRED);
		if (!method.equals("GET")) return json(404, NOT_FOUND);
		if (p.length == 5 && p[2].equals("users") && p[4].equals("profile")) {
			return users.containsKey(p[3]) ? json(200, profile(p[3])) : json(404, NOT_FOUND);
		}
		if (p.length == 3 && p[2].equals("profiles")) {
			StringJoiner list = new StringJoiner(",", "{\"profiles\":[", "]}");
			list.setEmptyValue("");
			for (String id : q.getOrDefault("onlineId", "").split(",")) if (users.containsKey(id)) list.add(profile(id));
			return list.length() == 0 ? json(404, NOT_FOUND) : json(200, list.toString());
		}
		return json(404, NOT_FOUND);
	}

	private String profile(String id) {
		User u = users.get(id);
		return String.format("{\"onlineId\":\"%1$s\",\"avatarUrl\":\"%2$s/avatars/%1$s.png\",\"personalDetail\":{\"firstName\":\"%3$s\",\"lastName\":\"%4$s\"}}",
				esc(id), url(), esc(u.firstName()), esc(u.lastName()));
	}

	private String byToken(String token) {
		if (token == null) return null;
		for (Map.Entry<String, User> e : users.entrySet()) if (token.equals(e.getValue().token())) return e.getKey();
		return null;
	}

	private Map<String, Integer> kept(String onlineId, String kind) {
		return items.computeIfAbsent(onlineId, k -> new HashMap<>()).computeIfAbsent(kind, k -> new TreeMap<>());
	}

	private static boolean isKind(String kind) {
		return kind.equals("cards") || kind.equals("jewels");
	}

	private static String entries(List<Map.Entry<String, Integer>> sorted, IntPredicate pick) {
		StringJoiner list = new StringJoiner(",", "[", "]");
		for (int i = 0; i < sorted.size(); i++) {
			if (pick.test(i)) list.add(String.format("{\"entrant\":\"%s\",\"position\":%d,\"score\":%d}", esc(sorted.get(i).getKey()), i + 1, sorted.get(i).getValue()));
		}
		return list.toString();
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return m;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static Reply json(int code, String body) {
		return new Reply(code, JSON, body.getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	// A solid-colour RGB PNG built with java.util.zip only, so no AWT is loaded under Robolectric.
	private static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
