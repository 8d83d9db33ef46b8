/*
 * Tests the provider registrars against a MockWebServer standing in for every remote URL, with a
 * fresh in-memory database for each test. MockWebServer answers in the order responses were
 * queued, whatever the path. Each test must therefore queue replies in the exact order the
 * constructors and refreshes make their requests.
 */
package com.calvoria.livetvvv.server.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvoria.livetvvv.server.Config;
import com.calvoria.livetvvv.server.HandlersTest;
import com.calvoria.livetvvv.server.db.ChannelService;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProvidersTest {

	/**
	 * This 16-byte key is AES-128. It is both the tving_key setting and the key tvingReply
	 * encrypts with.
	 */
	private static final String KEY = "0123456789abcdef";
	private MockWebServer server;

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		server.start();
		Config config = new Config();
		config.setKeyValue("db_url", "jdbc:sqlite::memory:");
		config.setKeyValue("kbs_api_url", "http://127.0.0.1:" + server.getPort());
		// All five list URLs point at the same mock, so their paths differ but the queue decides
		// the answers.
		for(String name : new String[] {"tving", "wavve", "uplus", "mbc", "sbs"}) {
			config.setKeyValue(name + "_channel_list_url", server.url("/" + name).toString());
		}
		config.setKeyValue("tving_stream_url", server.url("/stream").toString());
		config.setKeyValue("tving_key", KEY);
		new ChannelService();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private void reply(String body) {
		server.enqueue(new MockResponse().setBody(body));
	}

	private void kbsReplies(String link) {
		// Each reply describes one channel, titled 1TV or 2TV, with the given link plus "1" or
		// "2".
		reply("{\"msg\":\"OK\",\"channelMaster\":{\"title\":\"1TV\"},\"channel_item\":[{\"channel_id\":\"1tv\",\"service_url\":\"" + link + "1\"}]}");
		reply("{\"msg\":\"OK\",\"channelMaster\":{\"title\":\"2TV\"},\"channel_item\":[{\"channel_id\":\"2tv\",\"service_url\":\"" + link + "2\"}]}");
	}

	/**
	 * Builds the tving stream reply: a 16-byte IV whose first byte is 7, then the AES/CBC/PKCS5
	 * ciphertext of the link, Base64-encoded into "url".
	 */
	private void tvingReply(String link) throws Exception {
		byte[] iv = new byte[16];
		iv[0] = 7;
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(link.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[16 + encrypted.length];
		System.arraycopy(iv, 0, all, 0, 16);
		System.arraycopy(encrypted, 0, all, 16, encrypted.length);
		reply("{\"url\":\"" + Base64.getEncoder().encodeToString(all) + "\"}");
	}

	private static String link(String source) {
		// Takes the first row of the source. It throws when the source has no rows.
		return ChannelService.getInstance().getUsingChannels(source).get(0).link;
	}

	@Test
	public void kbsRefresh() throws Exception {
		kbsReplies("http://kbs/a");
		new kbs();
		assertEquals(2, ChannelService.getInstance().getUsingChannels("direct").size());
		assertEquals("http://kbs/a1", link("direct"));
		assertNotNull(new Config().getString("_kbs_last_refresh_date"));

		kbs.getInstance().refreshChannelInfo(false);
		// Right after construction an unforced refresh is within the hour, so the mock still
		// counts only the two registration requests.
		assertEquals(2, server.getRequestCount());

		reply("{\"msg\":\"NO_CHANNEL\"}");
		reply("{\"msg\":\"NO_CHANNEL\"}");
		kbs.getInstance().refreshChannelInfo(true);
		assertEquals(4, server.getRequestCount());
		assertEquals("http://kbs/a1", link("direct"));
	}

	@Test
	public void kbsRefreshWithEmptyOrMalformedConfig() throws Exception {
		for(String text : new String[] {"", "{"}) {
			Files.write(Paths.get("target", "config.json"), text.getBytes(StandardCharsets.UTF_8));
			new Config().setKeyValue("kbs_api_url", "http://127.0.0.1:" + server.getPort());
			kbsReplies("http://kbs/" + text.length());
			new kbs();
			assertEquals("http://kbs/" + text.length() + "1", link("direct"));
			assertNotNull(new Config().getString("_kbs_last_refresh_date"));
		}
	}

	@Test
	public void configBesideCodeInFolderWithSpace() throws Exception {
		Path dir = Files.createTempDirectory("live tv");
		Path copy = dir.resolve("classes/com/calvoria/livetvvv/server/Config.class");
		Files.createDirectories(copy.getParent());
		Files.copy(Paths.get(Config.class.getResource("Config.class").toURI()), copy);
		Files.write(dir.resolve("config.json"), "{\"k\":\"v\"}".getBytes(StandardCharsets.UTF_8));
		URL json = JSONObject.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent leaves only the bootstrap loader, so the copied Config class is the one
		// loaded. It must find config.json beside the "classes" folder inside a path that contains
		// a space.
		Class<?> type = new URLClassLoader(new URL[] {dir.resolve("classes").toUri().toURL(), json}, null).loadClass(Config.class.getName());
		assertEquals("v", type.getMethod("getString", String.class).invoke(type.getConstructor().newInstance(), "k"));
	}

	@Test
	public void tvingLinksAndAdmin() throws Exception {
		// The queue order is the tving list, then T1's stream link during construction.
		reply("[{\"code\":\"T1\",\"name\":\"tvN\"}]");
		tvingReply("http://tving/a");
		new tving();
		assertEquals("http://tving/a", link("tving"));

		kbsReplies("http://kbs/a");
		new kbs();
		kbsReplies("http://kbs/b");
		tvingReply("http://tving/b");
		// The admin handler refreshes kbs before tving, which matches the two kbs replies queued
		// ahead of the tving one.
		HandlersTest.get(HandlersTest.startServer() + "/admin");
		assertEquals("http://kbs/b1", link("direct"));
		assertEquals("http://tving/b", link("tving"));
	}

	@Test
	public void listsRegisterWithTheirSource() throws Exception {
		reply("[{\"code\":\"W1\",\"name\":\"MBN\",\"link\":\"http://wavve/1\"}]");
		reply("[{\"code\":\"U1\",\"name\":\"YTN\",\"link\":\"http://uplus/1\"}]");
		reply("[{\"code\":\"M1\",\"name\":\"MBC\",\"link\":\"http://mbc/1\"}]");
		reply("[{\"code\":\"S1\",\"name\":\"SBS\",\"link\":\"http://sbs/1\"}]");
		new wavve();
		new uplus();
		new mbc();
		new sbs();
		new hi365();
		assertEquals("http://wavve/1", link("wavve"));
		assertEquals("http://uplus/1", link("uplus"));
		ArrayList<ChannelInfo> direct = ChannelService.getInstance().getUsingChannels("direct");
		assertEquals(3, direct.size());
		assertEquals("814894", direct.get(2).code);
	}

	@Test
	public void decryptReportsKeyLength() {
		// An 8-character key must fail with an error naming the valid AES key sizes.
		assertTrue(crypto.decrypt("short", "AAAA").error.contains("128, 192 or 256 bits"));
	}
}
