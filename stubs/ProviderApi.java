// Stand-in for the provider APIs (the KBS live API, the channel lists of tving, wavve, uplus, mbc
// and sbs, and tving's AES-encrypted stream links), so the server runs on this machine. It is not
// the real services: the channels are a small invented catalog and the links point nowhere.
// Run: java stubs/ProviderApi.java [port, default 9342] [tving key, default the one config.json ships]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ProviderApi {

	// code, name, code, name, ... of each provider's channels
	static final Map<String, String[]> CATALOG = Map.of(
		"tving", new String[] {"T101", "tvN", "T102", "OCN"},
		"wavve", new String[] {"W201", "MBN", "W202", "채널A"},
		"uplus", new String[] {"U301", "YTN", "U302", "연합뉴스TV"},
		"mbc", new String[] {"M401", "MBC", "M402", "MBC every1"},
		"sbs", new String[] {"S501", "SBS", "S502", "SBS Plus", "S503", "SBS Sports"});
	static int port;
	static String key;

	public static void main(String[] args) throws Exception {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 9342;
		key = args.length > 1 ? args[1] : "0123456789abcdef";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ProviderApi::handle);
		server.start();
		System.out.println("provider API stand-in on 127.0.0.1:" + port);
	}

	static String link(String code) {
		return "http://127.0.0.1:" + port + "/live/" + code + ".m3u8?t=" + System.currentTimeMillis();
	}

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String[] parts = path.split("/");
			String body = null;
			if (path.startsWith("/api/v1/landing/live/channel_code/")) {
				String tv = path.endsWith("/11") ? "1" : path.endsWith("/12") ? "2" : null;
				body = tv == null ? "{\"msg\":\"NO_CHANNEL\"}" : "{\"msg\":\"OK\",\"channelMaster\":{\"title\":\"" + tv
					+ "TV\"},\"channel_item\":[{\"channel_id\":\"" + tv + "tv\",\"service_url\":\"" + link("kbs" + tv) + "\"}]}";
			} else if (path.equals("/tving/stream")) {
				String code = String.valueOf(ex.getRequestURI().getQuery()).replaceFirst("^code=", "");
				byte[] iv = new byte[16];
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
				byte[] encrypted = cipher.doFinal(link(code).getBytes(StandardCharsets.UTF_8));
				byte[] all = new byte[16 + encrypted.length];
				System.arraycopy(iv, 0, all, 0, 16);
				System.arraycopy(encrypted, 0, all, 16, encrypted.length);
				body = "{\"url\":\"" + Base64.getEncoder().encodeToString(all) + "\"}";
			} else if (parts.length == 3 && parts[2].equals("channels") && CATALOG.containsKey(parts[1])) {
				String[] channels = CATALOG.get(parts[1]);
				StringBuilder list = new StringBuilder("[");
				for (int i = 0; i < channels.length; i += 2) {
					list.append(i > 0 ? "," : "").append("{\"code\":\"").append(channels[i]).append("\",\"name\":\"")
						.append(channels[i + 1]).append("\",\"link\":\"").append(link(channels[i])).append("\"}");
				}
				body = list.append("]").toString();
			}
			byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
			OutputStream os = ex.getResponseBody();
			os.write(bytes);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}
}
