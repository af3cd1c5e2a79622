/*
 * Stand-in for the quiz service, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the app's calls (see RestClient) from its own data files (stubs/server/data) and from
 * what it was sent. It holds no signing key, so the app refuses its logins. It answers unpaid: a
 * pack carries an expiry date only after a test grants one with grantExpiry.
 */
package quizserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class QuizServer {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpServer server;
	private final ArrayNode users;
	private final ArrayNode packs;
	private final Map<Integer, ArrayNode> questionsByPack = new HashMap<>();
	/** The demo pack that ships with the app: the service knows its questions, but lists it not. */
	private final JsonNode demo;
	/** token -> uid of every login this server answered */
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Map<Integer, Date> expiries = new HashMap<>();
	/** uid -> that user's stored sessions */
	private final Map<Integer, List<ObjectNode>> sessions = new HashMap<>();
	private int nextSessionId = 1;
	private int nextAnswerId = 1;
	/** call name ("login", "quiz/2/getPacksList", ...) -> how many times it was asked for */
	private final Map<String, Integer> calls = new HashMap<>();
	/** how many of the next getPackContent calls answer 500 */
	private int failingPages = 0;

	public QuizServer() throws IOException {
		users = (ArrayNode) MAPPER.readTree(data("users.json"));
		packs = (ArrayNode) MAPPER.readTree(data("packs.json"));
		for (JsonNode pack : packs) {
			int id = pack.get("packID").asInt();
			questionsByPack.put(id, (ArrayNode) MAPPER.readTree(data(id + "/questions.json")));
		}
		demo = MAPPER.readTree(data("230166/demo_questions.json"));
		questionsByPack.put(demo.get("packID").asInt(), (ArrayNode) demo.get("questions"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Where the app's base URI points: the address this server listens on. */
	public String baseUri() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Logs a user in as the login call does; returns the token, or null for a wrong pair. */
	public synchronized String login(String login, String password) {
		JsonNode user = user(login, password);
		if (user == null) {
			return null;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, user.get("uid").asInt());
		return token;
	}

	/**
	 * How many times a call ("login", "quiz/2/getPacksList", "files/230200/icon.png", ...) was asked
	 * for, answered or not.
	 */
	public synchronized int calls(String call) {
		return calls.getOrDefault(call, 0);
	}

	/** The subscription a test grants: the pack's list entries carry this expiry from now on. */
	public synchronized void grantExpiry(int packId, Date until) {
		expiries.put(packId, until);
	}

	/** The next count getPackContent calls fail with a server error. */
	public synchronized void failNextPages(int count) {
		failingPages = count;
	}

	public synchronized List<ObjectNode> sessionsOf(int uid) {
		return sessions.computeIfAbsent(uid, k -> new ArrayList<>());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (this) {
				route(exchange, path, query, body);
			}
		} catch (Exception e) {
			send(exchange, 500, error("Server error", e.toString()));
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws IOException {
		if (path.startsWith("/files/")) {
			calls.merge(path.substring(1), 1, Integer::sum);
			String[] parts = path.substring("/files/".length()).split("/", 2);
			byte[] file = data(parts[0] + "/" + parts[1]);
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
			return;
		}
		int mobile = path.indexOf("/mobile/");
		if (mobile < 0) {
			send(exchange, 404, error("Not found", "not_found"));
			return;
		}
		String call = path.substring(mobile + "/mobile/".length());
		calls.merge(call.startsWith("login/") ? "login" : call, 1, Integer::sum);
		if (call.startsWith("login/")) {
			String[] parts = call.split("/");
			String token = parts.length == 3 ? login(parts[1], parts[2]) : null;
			if (token == null) {
				send(exchange, 401, error("Wrong user name or password", "invalid_credentials"));
				return;
			}
			JsonNode user = user(parts[1], parts[2]);
			ObjectNode answer = MAPPER.createObjectNode();
			answer.put("uid", user.get("uid").asInt());
			answer.put("sid", token);
			answer.put("name", user.get("name").asText());
			answer.put("signature", unsigned(user.get("name").asText() + user.get("uid").asText()));
			send(exchange, 200, answer);
			return;
		}
		JsonNode posted = body.length > 0 ? MAPPER.readTree(body) : null;
		String uid = posted != null ? posted.path("uid").asText() : query.get("uid");
		String sid = posted != null ? posted.path("sessionID").asText() : query.get("sessionID");
		Integer user = sid == null ? null : tokens.get(sid);
		if (user == null || !String.valueOf(user).equals(uid)) {
			send(exchange, 401, error("Your session has expired, please log in again", "invalid_session"));
			return;
		}
		switch (call) {
			case "quiz/2/getPacksList": {
				ObjectNode answer = MAPPER.createObjectNode();
				ArrayNode list = answer.putArray("data");
				for (JsonNode pack : packs) {
					list.add(packEntry(pack));
				}
				send(exchange, 200, answer);
				return;
			}
			case "quiz/2/getPackContent": {
				if (failingPages > 0) {
					failingPages--;
					send(exchange, 500, error("Try again later", "unavailable"));
					return;
				}
				int packId = Integer.parseInt(query.get("PackID"));
				int offset = Integer.parseInt(query.get("Offset"));
				int limit = Integer.parseInt(query.get("Limit"));
				ArrayNode all = questionsByPack.get(packId);
				ArrayNode slice = MAPPER.createArrayNode();
				for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
					ObjectNode question = all.get(i).deepCopy();
					question.putObject("pack").put("packID", packId);
					slice.add(question);
				}
				send(exchange, 200, slice);
				return;
			}
			case "quiz/2/downloadPack": {
				JsonNode pack = pack(Integer.parseInt(query.get("PackID")));
				ObjectNode answer = MAPPER.createObjectNode();
				ArrayNode medias = answer.putArray("medias");
				for (JsonNode file : pack.get("files")) {
					ObjectNode media = medias.addObject();
					String folder = baseUri() + "files/" + pack.get("packID").asText() + "/";
					media.put("id", file.get("id").asText());
					media.put("url", folder + file.get("file").asText());
					media.put("size", data(pack.get("packID").asText() + "/" + file.get("file").asText()).length);
					if (file.has("thumb")) {
						media.put("thumb", folder + file.get("thumb").asText());
					}
				}
				send(exchange, 200, answer);
				return;
			}
			case "quiz/2/sessionsList": {
				ArrayNode list = MAPPER.createArrayNode();
				for (ObjectNode session : sessionsOf(user)) {
					ObjectNode entry = list.addObject();
					entry.set("parameters", session.get("parameters"));
					entry.set("id", session.get("id"));
				}
				send(exchange, 200, list);
				return;
			}
			case "quiz/2/sync":
				send(exchange, 200, sync(user, (ObjectNode) posted.get("quiz")));
				return;
			default:
				send(exchange, 404, error("Unknown call", "not_found"));
		}
	}

	/** Stores the posted session under its user, a new one when its id is 0, and returns it. */
	private ObjectNode sync(int uid, ObjectNode quiz) throws IOException {
		int id = quiz.path("id").asInt(0);
		List<ObjectNode> stored = sessionsOf(uid);
		ObjectNode session = null;
		for (ObjectNode candidate : stored) {
			if (candidate.get("id").asInt() == id) {
				session = candidate;
			}
		}
		if (session == null) {
			session = MAPPER.createObjectNode();
			session.put("id", id != 0 ? id : nextSessionId++);
			stored.add(session);
		}
		// the posted parameters go over the stored ones: those the app does not post (a password) stay
		ObjectNode parameters = session.has("parameters") ? (ObjectNode) session.get("parameters") : session.putObject("parameters");
		if (quiz.path("parameters").isObject()) {
			parameters.setAll((ObjectNode) quiz.get("parameters"));
		}
		session.put("status", quiz.path("status").asInt());
		session.put("elapsed", quiz.path("elapsed").asLong());
		for (String date : new String[] {"start", "end", "restart"}) {
			if (quiz.hasNonNull(date)) {
				session.put(date, quiz.get(date).asText());
			} else {
				session.remove(date);
			}
		}
		// a session posted without its questions keeps the stored ones
		JsonNode postedQuestions = quiz.path("questions").size() > 0 ? quiz.path("questions") : session.path("questions");
		ArrayNode questions = MAPPER.createArrayNode();
		Integer packId = null;
		for (JsonNode question : postedQuestions) {
			int questionId = question.path("objectID").asInt();
			questions.addObject().put("objectID", questionId);
			if (packId == null) {
				packId = packOfQuestion(questionId);
			}
		}
		if (packId != null) {
			JsonNode pack = packId == demo.get("packID").asInt() ? demo : packEntry(pack(packId));
			ObjectNode stub = session.putObject("pack");
			for (String field : new String[] {"packID", "Name", "nbQuestions", "expire", "packVersion", "imagesVersion"}) {
				if (pack.has(field)) {
					stub.set(field, pack.get(field));
				}
			}
		}
		session.set("questions", questions);
		// posted answers replace the stored ones of the same id; those without an id get one
		Map<Integer, JsonNode> answers = new java.util.LinkedHashMap<>();
		for (JsonNode kept : session.path("answers")) {
			answers.put(kept.get("id").asInt(), kept);
		}
		for (JsonNode posted : quiz.path("answers")) {
			ObjectNode answer = MAPPER.createObjectNode();
			answer.put("id", posted.hasNonNull("id") ? posted.get("id").asInt() : nextAnswerId++);
			answers.put(answer.get("id").asInt(), answer);
			Integer questionId = null;
			ArrayNode propositions = MAPPER.createArrayNode();
			for (JsonNode proposition : posted.path("propositions")) {
				String propositionId = proposition.path("propositionID").asText();
				propositions.addObject().put("propositionID", propositionId);
				if (questionId == null) {
					questionId = questionOfProposition(propositionId);
				}
			}
			if (questionId != null) {
				answer.put("questionid", questionId);
			}
			if (posted.hasNonNull("end")) {
				answer.put("end", posted.get("end").asText());
			}
			answer.put("answer", posted.path("answer").asText(null));
			answer.set("propositions", propositions);
		}
		session.putArray("answers").addAll(answers.values());
		return session;
	}

	private ObjectNode packEntry(JsonNode pack) throws IOException {
		int id = pack.get("packID").asInt();
		ObjectNode entry = MAPPER.createObjectNode();
		entry.put("packID", id);
		entry.put("Name", pack.get("Name").asText());
		entry.put("description", pack.get("description").asText());
		entry.put("nbQuestions", questionsByPack.get(id).size());
		Date expiry = expiries.get(id);
		if (expiry != null) {
			entry.put("expire", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(expiry));
		}
		entry.put("iconURL", baseUri() + "files/" + id + "/" + pack.get("icon").asText());
		entry.put("packVersion", pack.get("packVersion").asInt());
		entry.put("imagesVersion", pack.get("imagesVersion").asInt());
		entry.put("nbFiles", pack.get("files").size());
		long size = 0;
		for (JsonNode file : pack.get("files")) {
			size += data(id + "/" + file.get("file").asText()).length;
		}
		entry.put("size", (size + 1023) / 1024 + " KB");
		return entry;
	}

	private JsonNode pack(int id) {
		for (JsonNode pack : packs) {
			if (pack.get("packID").asInt() == id) {
				return pack;
			}
		}
		throw new IllegalArgumentException("No pack " + id);
	}

	private Integer packOfQuestion(int questionId) {
		for (Map.Entry<Integer, ArrayNode> entry : questionsByPack.entrySet()) {
			for (JsonNode question : entry.getValue()) {
				if (question.get("objectID").asInt() == questionId) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	private Integer questionOfProposition(String propositionId) {
		for (ArrayNode questions : questionsByPack.values()) {
			for (JsonNode question : questions) {
				for (JsonNode proposition : question.path("propositions")) {
					if (proposition.get("propositionID").asText().equals(propositionId)) {
						return question.get("objectID").asInt();
					}
				}
			}
		}
		return null;
	}

	private JsonNode user(String login, String password) {
		for (JsonNode user : users) {
			if (user.get("login").asText().equals(login) && user.get("password").asText().equals(password)) {
				return user;
			}
		}
		return null;
	}

	/** A signature of the right length that no key made: this server cannot sign. */
	private static String unsigned(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			byte[] signature = new byte[128];
			for (int i = 1; i < signature.length; i++) {
				signature[i] = digest[i % digest.length];
			}
			return Base64.getEncoder().encodeToString(signature);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static ObjectNode error(String msg, String error) {
		ObjectNode node = MAPPER.createObjectNode();
		node.put("msg", msg);
		node.put("error", error);
		return node;
	}

	private static void send(HttpExchange exchange, int status, JsonNode json) throws IOException {
		byte[] bytes = MAPPER.writeValueAsBytes(json);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
							URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static byte[] data(String name) throws IOException {
		InputStream in = QuizServer.class.getResourceAsStream("/quizserver/" + name);
		if (in == null) {
			throw new IOException("No data file " + name);
		}
		return in.readAllBytes();
	}
}
