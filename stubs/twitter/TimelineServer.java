/*
 * Stand-in for the retired Twitter v1 timeline API, which these machines cannot reach: a small HTTP
 * server on 127.0.0.1, not the real API. The plugin reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), its URL unchanged.
 * GET /1/statuses/user_timeline.xml?id=ACCOUNT&count=N answers the first N lines of FOLDER/ACCOUNT.txt
 * (one status a line, newest first) as XML; an account with no file answers 404.
 * Usage: java twitter.TimelineServer FOLDER PORT   (PORT 0 takes any free port)
 */
package twitter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class TimelineServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
		System.out.println("Timeline stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(Path folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/1/statuses/user_timeline.xml", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(parts[0], URLDecoder.decode(parts.length == 2 ? parts[1] : "", StandardCharsets.UTF_8));
			}
			Path file = folder.resolve(query.get("id") + ".txt");
			if (Files.isRegularFile(file)) {
				List<String> statuses = Files.readAllLines(file, StandardCharsets.UTF_8);
				StringBuilder xml = new StringBuilder("<statuses type=\"array\">");
				for (String status : statuses.subList(0, Math.min(Integer.parseInt(query.get("count")), statuses.size()))) {
					xml.append("<status><text>").append(status.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</text></status>");
				}
				byte[] body = xml.append("</statuses>").toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
