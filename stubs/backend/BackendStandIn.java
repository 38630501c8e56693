// Stand-in for the app's web backend, which can't be had here. It answers the paths and parts of
// ServiceAPI (net.belvano.client4android.Util) from the messages in a data file, read at start:
//   java stubs/backend/BackendStandIn.java [port, default 8080] [data file, default stubs/backend/messages.tsv]
// Receipts and live reports are kept per device and printed; every answer sets a session cookie.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendStandIn {
	// the data file's columns, which are also the JSON names that the app reads
	static final String[] COLUMNS = {"msgSrno", "appSrno", "userSrno", "sendUserID", "receiveUserID", "sendDttm",
			"isSender", "contents", "picPath"};

	static final List<Map<String, String>> messages = new ArrayList<>();
	static final Map<String, List<String>> reportsByDevice = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = Path.of(args.length > 1 ? args[1] : "stubs/backend/messages.tsv");
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] cells = line.split("\t", -1);
			Map<String, String> message = new HashMap<>();
			for (int i = 0; i < COLUMNS.length; i++) message.put(COLUMNS[i], i < cells.length ? cells[i] : "");
			messages.add(message);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/api/one2one/list", exchange -> answer(exchange, oneList(parts(exchange))));
		server.createContext("/api/push/receive", exchange -> answer(exchange, report("receipt", "seq_no", parts(exchange))));
		server.createContext("/api/push/live", exchange -> answer(exchange, report("live", "os_type_no", parts(exchange))));
		server.start();
		System.out.println("backend stand-in on port " + port + ", " + messages.size() + " messages from " + data);
	}

	/** The messages of app number appnum, newest first, page `page` of `page_size`; result N past the last page. */
	static String oneList(Map<String, String> parts) {
		String appnum = parts.get("appnum");
		int size = Integer.parseInt(parts.get("page_size"));
		int page = Integer.parseInt(parts.get("page"));
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> message : messages) {
			if (message.get("appSrno").equals(appnum)) found.add(message);
		}
		found.sort(Comparator.comparing((Map<String, String> m) -> m.get("sendDttm")).reversed());
		int from = (page - 1) * size;
		System.out.println("list appnum=" + appnum + " page=" + page + " size=" + size + " device=" + parts.get("device_uuid"));
		if (page < 1 || from >= found.size()) return "{\"result\":\"N\"}";
		StringBuilder json = new StringBuilder("{\"result\":\"Y\",\"arrOne2OneData\":[");
		for (Map<String, String> message : found.subList(from, Math.min(from + size, found.size()))) {
			if (json.charAt(json.length() - 1) == '}') json.append(',');
			json.append('{');
			for (String column : COLUMNS) {
				if (json.charAt(json.length() - 1) != '{') json.append(',');
				json.append(quote(column)).append(':').append(quote(message.get(column)));
			}
			json.append('}');
		}
		return json.append("]}").toString();
	}

	static String report(String kind, String detail, Map<String, String> parts) {
		String device = parts.get("device_uuid");
		String entry = kind + " appnum=" + parts.get("appnum") + " " + detail + "=" + parts.get(detail);
		List<String> reports = reportsByDevice.computeIfAbsent(device, d -> new ArrayList<>());
		reports.add(entry);
		System.out.println(entry + " device=" + device + " (" + reports.size() + " from this device)");
		return "{\"result\":\"Y\"}";
	}

	static void answer(HttpExchange exchange, String json) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !cookie.contains("SESSION=")) {
			exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + UUID.randomUUID() + "; Path=/");
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The named parts of a multipart/form-data request. */
	static Map<String, String> parts(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> parts = new HashMap<>();
		for (String part : body.split(boundary)) {
			int name = part.indexOf("name=\"");
			int value = part.indexOf("\r\n\r\n");
			if (name < 0 || value < 0) continue;
			String text = part.substring(value + 4, part.lastIndexOf("\r\n"));
			parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
					new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return parts;
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
