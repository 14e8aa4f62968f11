/*
 * Stand-in for the high-score web service (SOAP at /TAZServer/HighScoreService, port 8080) that
 * OfflineHighScoreUploader talks to. Own small replacement, not the real service: it checks each
 * request's tazSimpleSecurity signature with the project's SimpleSOAPSecurity and the public half of
 * res/raw/key, keeps inserted scores in memory and answers queries from them.
 *
 * Start: java -cp <classes and dependencies> stubs.highscore.HighScoreServer [port] [key file]
 * (port 8080 and src/main/res/raw/key by default).
 */
package stubs.highscore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fi.pridetra.taz.android.security.RSAKeyReader;
import fi.pridetra.taz.android.security.SimpleSOAPSecurity;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.spongycastle.crypto.params.RSAKeyParameters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HighScoreServer {
	public static final String PATH = "/TAZServer/HighScoreService";
	private static final String ENVELOPE_START = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>";
	private static final String ENVELOPE_END = "</S:Body></S:Envelope>";
	private static final String NS = "http://web.highscores.example/";
	/** Fields of a score sent back in query replies, in this order. */
	private static final String[] REPLY_FIELDS = { "gameCode", "gameDifficulty", "gameSize", "playerName",
			"score", "travelledDistance" };

	private final RSAKeyParameters publicKey;
	/** Inserted scores, each the child elements of the request's highScore element by name. */
	private final List<Map<String, String>> scores = new ArrayList<Map<String, String>>();
	private HttpServer server;

	public HighScoreServer(RSAKeyParameters publicKey) {
		this.publicKey = publicKey;
	}

	/** Starts serving on the given port (0 picks a free one). */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new IllegalArgumentException("POST only");
			}
			String message = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean valid;
			try {
				valid = new SimpleSOAPSecurity().verifyMessage(message, publicKey);
			} catch (Exception e) {
				valid = false;
			}
			if (!valid) {
				throw new IllegalArgumentException("Invalid signature");
			}
			reply = answer(message);
		} catch (Exception e) {
			status = 500;
			reply = ENVELOPE_START + "<S:Fault><faultcode>S:Client</faultcode><faultstring>"
					+ escape(String.valueOf(e.getMessage())) + "</faultstring></S:Fault>" + ENVELOPE_END;
		}
		System.out.println("HighScoreServer: " + status + " " + reply);
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The reply envelope to a verified request; the first element in Body names the operation. */
	private String answer(String message) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(
				new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
		Element body = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
		Element operation = firstElement(body);
		String name = operation.getLocalName();
		Map<String, String> fields = new HashMap<String, String>();
		for (Node n = firstElement(operation).getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				fields.put(n.getLocalName(), n.getTextContent().trim());
			}
		}

		StringBuilder sb = new StringBuilder();
		if (name.equals("insertOfflineHighScore") || name.equals("insertMultiplayerHighScore")) {
			if (fields.containsKey("name")) {
				fields.put("playerName", fields.get("name"));
			}
			Double.parseDouble(fields.get("score")); // queries sort by it: refuse a score that is no number
			synchronized (scores) {
				scores.add(fields);
			}
		} else if (name.equals("getOfflineHighScores")) {
			List<Map<String, String>> found = query(fields);
			for (Map<String, String> score : found.subList(0, limit(fields, found.size()))) {
				sb.append("<highScore>");
				for (String field : REPLY_FIELDS) {
					if (score.get(field) != null) {
						sb.append('<').append(field).append('>').append(escape(score.get(field)))
								.append("</").append(field).append(">\n");
					}
				}
				sb.append("</highScore>");
			}
		} else if (name.equals("getGameCodes")) {
			TreeSet<String> codes = new TreeSet<String>();
			for (Map<String, String> score : query(fields)) {
				String code = score.get("gameCode");
				if (code != null && code.length() > 0) {
					codes.add(code);
				}
			}
			int max = limit(fields, codes.size());
			for (String code : codes) {
				if (max-- == 0) {
					break;
				}
				sb.append("<return>").append(escape(code)).append("</return>");
			}
		} else {
			throw new IllegalArgumentException("Unknown operation " + name);
		}
		return ENVELOPE_START + "<ns2:" + name + "Response xmlns:ns2=\"" + NS + "\">" + sb + "</ns2:" + name
				+ "Response>" + ENVELOPE_END;
	}

	/**
	 * Scores matching the criteria's gameSize, gameDifficulty and gameTypeId (equal) and gameCode
	 * (contains, any case), highest score first.
	 */
	private List<Map<String, String>> query(Map<String, String> criteria) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		synchronized (scores) {
			for (Map<String, String> score : scores) {
				if (matches(score, criteria, "gameSize") && matches(score, criteria, "gameDifficulty")
						&& matches(score, criteria, "gameTypeId") && (criteria.get("gameCode") == null
						|| (score.get("gameCode") != null && score.get("gameCode").toLowerCase()
								.contains(criteria.get("gameCode").toLowerCase())))) {
					found.add(score);
				}
			}
		}
		found.sort(Comparator.comparingDouble((Map<String, String> s) -> Double.parseDouble(s.get("score")))
				.reversed());
		return found;
	}

	/** How many of the found results to return: at most maxResults when the criteria give it. */
	private static int limit(Map<String, String> criteria, int found) {
		return criteria.containsKey("maxResults")
				? Math.max(0, Math.min(found, Integer.parseInt(criteria.get("maxResults")))) : found;
	}

	private static boolean matches(Map<String, String> score, Map<String, String> criteria, String field) {
		return criteria.get(field) == null || criteria.get(field).equals(score.get(field));
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("Missing element in " + parent.getNodeName());
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String keyFile = args.length > 1 ? args[1] : "src/main/res/raw/key";
		HighScoreServer hs = new HighScoreServer(RSAKeyReader.readPublicKey(new FileInputStream(keyFile)));
		hs.start(port);
		System.out.println("HighScoreServer listening on port " + hs.getPort() + PATH);
	}
}
