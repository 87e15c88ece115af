// Plain stand-in, on this machine, for the two servers that unify talks to: the UniFi controller's
// web UI (https, port 8443, a self-signed certificate made at each start) and ioBroker's simple-API
// (http, port 8087, which prints each value it is handed as "ID = V").
// Run: java stubs/StandIn.java USERNAME PASSWORD STATUS [NAME=STATE ...]
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public class StandIn {

	public static void main(String[] args) throws Exception {
		File store = new File(java.nio.file.Files.createTempDirectory("standin").toFile(), "key.p12");
		char[] pass = "standin".toCharArray();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-keystore", store.getPath(), "-storepass", "standin").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(store), pass);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		String session = "session=" + UUID.randomUUID();
		HttpsServer controller = HttpsServer.create(new InetSocketAddress(8443), 0);
		controller.setHttpsConfigurator(new HttpsConfigurator(ssl));
		controller.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String page = "";
			int code = 200;
			if (exchange.getRequestMethod().equals("POST")) {
				Map<String, String> form = new HashMap<>();
				for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
					String[] pair = field.split("=", 2);
					form.put(pair[0], URLDecoder.decode(pair.length > 1 ? pair[1] : "", UTF_8));
				}
				if (args[0].equals(form.get("username")) && args[1].equals(form.get("password"))) {
					exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/");
				}
				exchange.getResponseHeaders().add("Location", "/manage/site/default/dashboard");
				code = 303;
			} else if (!String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).contains(session)) {
				page = "<form method='post'><input name='username'><input name='password' type='password'><button id='loginButton'>Login</button></form>";
			} else if (path.equals("/manage/site/default/dashboard")) {
				page = "<div class='unifiStatusMegaHeadline__status'>" + args[2] + "</div>";
			} else if (path.equals("/manage/site/default/devices/1/50/uap,ubb")) {
				page = "<table><tr><th class='deviceName'>Name</th><th class='deviceState'>Status</th></tr>";
				for (int i = 3; i < args.length; i++) {
					String[] device = args[i].split("=", 2);
					page += "<tr><td class='deviceName'>" + device[0] + "</td><td class='deviceState'>" + device[1] + "</td></tr>";
				}
				page += "</table>";
			} else {
				code = 404;
			}
			byte[] body = page.getBytes(UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		controller.start();

		HttpServer ioBroker = HttpServer.create(new InetSocketAddress(8087), 0);
		// The ioBroker simple-API answers a /set/ request with a JSON body that echoes the id and
		// value. This stub sends an empty 200 instead and prints the pair. It also reads the value
		// only by cutting "value=" off the front of the raw query, so any other parameter placed
		// first is not handled.
		ioBroker.createContext("/set/", exchange -> {
			String value = exchange.getRequestURI().getRawQuery().substring("value=".length());
			System.out.println(exchange.getRequestURI().getPath().substring("/set/".length()) + " = " + URLDecoder.decode(value, UTF_8));
			System.out.flush();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		ioBroker.start();
	}

}
