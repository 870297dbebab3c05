// Stand-in for a CAS single sign-on server (none is installed here), on 127.0.0.1 over the JDK HTTP server.
// /cas/login?service=URL&username=NAME[&readerNumber=..&lastname=..&firstname=..&middlename=..&language=..]
// issues a one-time service ticket (a form asks for the fields when username is missing); every other
// non-empty field becomes an attribute. /cas/serviceValidate?ticket=..&service=.. answers CAS 2.0 XML.
// Usage: java -cp "$CP" cas.CasStandIn [port]   (default 8090; runs until stopped)
package cas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CasStandIn {
	private static final Map<String, Map<String, String>> tickets = new ConcurrentHashMap<String, Map<String, String>>();
	private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cas/login", CasStandIn::login);
		server.createContext("/cas/serviceValidate", CasStandIn::validate);
		server.start();
		return server;
	}

	private static void login(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String service = q.get("service");
		// CAS checks the user's credentials before it issues a ticket; this stub issues one for
		// any username given, with no password.
		if (q.get("username") == null) {
			reply(ex, 200, "<html><body><form action=\"/cas/login\"><input type=\"hidden\" name=\"service\" value=\"" + xml(service)
					+ "\">Login <input name=\"username\"> Reader number <input name=\"readerNumber\"> Last name <input name=\"lastname\">"
					+ " First name <input name=\"firstname\"> <input type=\"submit\"></form></body></html>");
			return;
		}
		String ticket = "ST-" + counter.incrementAndGet();
		tickets.put(ticket, q);
		ex.getResponseHeaders().set("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
		reply(ex, 302, "");
	}

	private static void validate(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		Map<String, String> t = tickets.remove(q.get("ticket"));
		StringBuilder sb = new StringBuilder("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n");
		// A service other than the ticket's gets INVALID_TICKET here, while CAS answers such a
		// mismatch with INVALID_SERVICE.
		if (t == null || !t.remove("service").equals(q.get("service"))) {
			sb.append("<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket ").append(xml(q.get("ticket"))).append(" not recognized</cas:authenticationFailure>\n");
		} else {
			sb.append("<cas:authenticationSuccess>\n<cas:user>").append(xml(t.remove("username"))).append("</cas:user>\n<cas:attributes>\n");
			for (Map.Entry<String, String> e : t.entrySet())
				sb.append("<cas:").append(e.getKey()).append('>').append(xml(e.getValue())).append("</cas:").append(e.getKey()).append(">\n");
			sb.append("</cas:attributes>\n</cas:authenticationSuccess>\n");
		}
		reply(ex, 200, sb.append("</cas:serviceResponse>\n").toString());
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		String s = ex.getRequestURI().getRawQuery();
		if (s != null)
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				String v = i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8);
				if (!v.isEmpty())
					q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8), v);
			}
		return q;
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (body.startsWith("<cas") ? "text/xml" : "text/html") + "; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		start(port);
		System.out.println("CAS stand-in listening on 127.0.0.1:" + port);
	}
}
