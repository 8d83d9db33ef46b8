/*
 * Answers the HTTP server's requests on five paths. The root page reports Main.port, and the echo
 * path lists the request headers. The lib path returns the channels of one source as a JSON array.
 * The mypage path can first store one numbered slot for a user, then returns that user's line-up.
 * The admin path forces kbs and tving to refresh their links before it replies. Query strings go
 * through parseQuery. Every reply goes out through send with status 200 and a UTF-8 body, and
 * channel lists are turned into JSON by sendChannels.
 */
package com.calvoria.livetvvv.server;

import com.calvoria.livetvvv.server.api.ChannelInfo;
import com.calvoria.livetvvv.server.api.MyChannelInfo;
import com.calvoria.livetvvv.server.api.kbs;
import com.calvoria.livetvvv.server.api.tving;
import com.calvoria.livetvvv.server.db.ChannelService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handlers SimpleHttpServer binds to its context paths.
 */
public class Handlers {

	/**
	 * These are the public ChannelInfo fields that JSONObject(Object, String...) reads by
	 * reflection, and each becomes a key of the same name. A field that is null, missing or not
	 * public is left out of the object without an error.
	 */
	private static final String[] CHANNEL_FIELDS = {"code", "name", "link", "source", "epg_source", "epg_link", "channel"};

	public static class RootHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange he) throws IOException {
			send(he, "text/html", "<h1>LiveTv Server is running on port " + Main.port + "</h1>");
		}
	}

	public static class EchoHeaderHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange he) throws IOException {
			String response = "";
			for(Map.Entry<String, List<String>> header : he.getRequestHeaders().entrySet()) {
				// The value is the header's list, printed by List.toString, so a request carrying
				// "Probe: yes" gives the line "Probe = [yes]".
				response += header.getKey() + " = " + header.getValue() + "\n";
			}
			send(he, "text/plain", response);
		}
	}

	public static class LibHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange he) throws IOException {
			// Without a source parameter the lookup gets null. SQL "source = NULL" matches no row,
			// so the reply is "[]".
			sendChannels(he, ChannelService.getInstance().getUsingChannels(parseQuery(he).get("source")));
		}
	}

	public static class MypageHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange he) throws IOException {
			Map<String, String> parameters = parseQuery(he);
			String id = parameters.get("id");
			// A row is stored only when both number and code are given, and id may be null. A
			// failed insert is only printed, and the current line-up is still sent.
			if(parameters.containsKey("number") && parameters.containsKey("code")) {
				MyChannelInfo myChannelInfo = new MyChannelInfo();
				myChannelInfo.number = parameters.get("number");
				myChannelInfo.id = id;
				myChannelInfo.code = parameters.get("code");
				try {
					ChannelService.getInstance().insertMyChannel(myChannelInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			sendChannels(he, ChannelService.getInstance().getMyChannels(id));
		}
	}

	public static class AdminHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange he) throws IOException {
			// Both refreshes run on the request thread, so the reply waits for every remote call
			// they make.
			kbs.getInstance().refreshChannelInfo(true);
			tving.getInstance().refreshChannelInfo(true);
			send(he, "text/plain", "Channels refreshed");
		}
	}

	/**
	 * Splits the raw query on "&" and each pair at its first "=", then decodes both sides as
	 * UTF-8. Splitting before decoding keeps an encoded "%26" or "%3D" inside a value. A key with
	 * no "=" maps to "", and a repeated key keeps its last value. For example, "a=1&b&a=x%3Dy"
	 * gives {a: "x=y", b: ""}.
	 */
	private static Map<String, String> parseQuery(HttpExchange he) {
		Map<String, String> parameters = new HashMap<String, String>();
		String query = he.getRequestURI().getRawQuery();
		if(query != null) {
			for(String pair : query.split("&")) {
				String[] param = pair.split("=", 2);
				parameters.put(URLDecoder.decode(param[0], StandardCharsets.UTF_8), param.length > 1 ? URLDecoder.decode(param[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}

	private static void sendChannels(HttpExchange he, ArrayList<ChannelInfo> channels) throws IOException {
		JSONArray jArray = new JSONArray();
		for(ChannelInfo channelInfo : channels) {
			jArray.put(new JSONObject(channelInfo, CHANNEL_FIELDS));
		}
		send(he, "application/json", jArray.toString());
	}

	private static void send(HttpExchange he, String contentType, String response) throws IOException {
		byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
		he.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		// The length is the UTF-8 byte count, not the character count, which matters for
		// multi-byte names such as "K바둑". Closing the body stream below ends the exchange.
		he.sendResponseHeaders(200, bytes.length);
		OutputStream os = he.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
