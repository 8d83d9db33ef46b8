/*
 * Starts the real SimpleHttpServer on a free port over a fresh in-memory database and checks each
 * endpoint's reply through OkHttp.
 */
package com.calvoria.livetvvv.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvoria.livetvvv.server.api.ChannelInfo;
import com.calvoria.livetvvv.server.api.hi365;
import com.calvoria.livetvvv.server.db.ChannelService;

import java.net.ServerSocket;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.junit.Test;

public class HandlersTest {

	/**
	 * Every call sends a Probe header for the echo path to report, and fails the test on any
	 * status but 200.
	 */
	public static String get(String url) throws Exception {
		Response response = new OkHttpClient().newCall(new Request.Builder().url(url).header("Probe", "yes").build()).execute();
		assertEquals(200, response.code());
		return response.body().string();
	}

	public static String startServer() throws Exception {
		// Port 0 lets the OS choose a free port. It is released before the server binds it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		new SimpleHttpServer().Start(port);
		return "http://127.0.0.1:" + port;
	}

	@Test
	public void endpoints() throws Exception {
		// Loads Main first: its static fields build their own Config, database and providers.
		String mainPort = "" + Main.port;
		// A new in-memory database replaces the one built when Main loaded, so only the rows below
		// exist.
		new Config().setKeyValue("db_url", "jdbc:sqlite::memory:");
		new ChannelService();
		// The lib assertion expects this to register one direct channel named "K바둑".
		new hi365();
		ChannelInfo tvn = new ChannelInfo();
		tvn.code = "T1";
		tvn.source = "tving";
		ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
		channels.add(tvn);
		ChannelService.getInstance().insertChannels(channels);
		String base = startServer();

		assertTrue(get(base + "/").contains(mainPort));
		assertTrue(get(base + "/test").contains("Probe = [yes]"));
		JSONArray lib = new JSONArray(get(base + "/lib?source=direct"));
		assertEquals(1, lib.length());
		assertEquals("K바둑", lib.getJSONObject(0).getString("name"));

		get(base + "/mypage?id=a&number=9&code=814894");
		get(base + "/mypage?id=a&number=10&code=814894");
		// Slot 9 of user a now points at T1 instead of 814894. Slot 10 remains, so two rows come
		// back ordered 9 then 10.
		JSONArray mine = new JSONArray(get(base + "/mypage?id=a&number=9&code=T1"));
		assertEquals(2, mine.length());
		assertEquals("T1", mine.getJSONObject(0).getString("code"));
		assertEquals(9, mine.getJSONObject(0).getInt("channel"));
		assertEquals(10, mine.getJSONObject(1).getInt("channel"));
		assertEquals("[]", get(base + "/mypage?id=b"));
	}
}
