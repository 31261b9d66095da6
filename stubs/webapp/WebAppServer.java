// Stand-in for the web app's server, which is not here; the README says what it does.
package webapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAppServer {
	private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?[^\\n]*\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*)", Pattern.DOTALL);

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			boolean post = "POST".equals(exchange.getRequestMethod());
			if (post) {
				store(exchange, folder);
			}
			byte[] answer = !post && file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(post || file.isFile() ? 200 : 404, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static void store(HttpExchange exchange, File folder) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Properties fields = new Properties();
		for (String part : body.split(Pattern.quote(boundary))) {
			Matcher matcher = PART.matcher(part);
			if (!matcher.find()) {
				continue;
			}
			String content = matcher.group(3).substring(0, matcher.group(3).length() - 2);
			if (matcher.group(2) == null) {
				fields.setProperty(matcher.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			} else {
				Files.write(new File(folder, new File(matcher.group(2)).getName()).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		try (FileOutputStream out = new FileOutputStream(new File(folder, "fields.properties"))) {
			fields.store(out, null);
		}
	}
}
