/*
 * CAS 服务器的替身（stand-in），仅供示例与本地试用，不是真正的 CAS 服务器：
 * 不校验密码，只实现示例用到的 CAS 协议的一小部分。
 *
 * 运行：java stubs/cas-server/CasServer.java [端口]（默认 8081），只依赖 JDK 自带的 com.sun.net.httpserver。
 *
 * GET /cas/login?service=S&username=U             为 U 和 S 签发一次性的 ST-n，并重定向到 S（附加 ticket=ST-n）
 * GET /cas/serviceValidate?ticket=T&service=S     CAS 协议 XML：T 由本服务为同一 S 签发且未使用过时返回 authenticationSuccess，
 * GET /cas/p3/serviceValidate?ticket=T&service=S  否则返回 authenticationFailure（INVALID_TICKET）
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CasServer {

	/** 已签发未使用的票据：票据 -> {用户名, service} */
	private static final Map<String, String[]> TICKETS = new ConcurrentHashMap<>();

	private static final AtomicInteger COUNTER = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/cas/login", CasServer::login);
		server.createContext("/cas/serviceValidate", CasServer::validate);
		server.createContext("/cas/p3/serviceValidate", CasServer::validate);
		server.start();
		System.out.println("CAS 替身已启动：http://localhost:" + port + "/cas");
	}

	private static void login(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		String service = params.get("service");
		String username = params.get("username");
		if (service == null || username == null || username.isEmpty()) {
			send(exchange, 400, "text/plain", "需要参数 service 与 username");
			return;
		}
		String ticket = "ST-" + COUNTER.incrementAndGet();
		// Tickets never expire and are dropped only when validated, whereas CAS service tickets
		// time out.
		TICKETS.put(ticket, new String[] {username, service});
		exchange.getResponseHeaders().set("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
		send(exchange, 302, "text/plain", "");
	}

	private static void validate(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		String ticket = params.get("ticket");
		String[] issued = ticket == null ? null : TICKETS.remove(ticket);
		String body;
		// A ticket issued for another service is consumed and reported as INVALID_TICKET; CAS
		// servers report that case as INVALID_SERVICE, and a missing ticket or service as
		// INVALID_REQUEST.
		if (issued != null && issued[1].equals(params.get("service"))) {
			body = "<cas:authenticationSuccess><cas:user>" + xml(issued[0]) + "</cas:user></cas:authenticationSuccess>";
		} else {
			body = "<cas:authenticationFailure code=\"INVALID_TICKET\">票据 " + xml(String.valueOf(ticket))
					+ " 无效</cas:authenticationFailure>";
		}
		send(exchange, 200, "application/xml",
				"<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body + "</cas:serviceResponse>");
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
