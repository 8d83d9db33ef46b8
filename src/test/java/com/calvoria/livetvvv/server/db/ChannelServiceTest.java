/*
 * Checks that insertChannels replaces a channel with the same code, that getUsingChannels filters
 * by source, and that UpdateChannelLink writes a link that a later read returns.
 */
package com.calvoria.livetvvv.server.db;

import static org.junit.Assert.assertEquals;

import com.calvoria.livetvvv.server.Config;
import com.calvoria.livetvvv.server.api.ChannelInfo;

import java.util.ArrayList;

import org.junit.Test;

public class ChannelServiceTest {

	/**
	 * Builds a one-channel list whose link and EPG fields are null and whose channel is 0.
	 */
	private static ArrayList<ChannelInfo> channel(String code, String name, String source) {
		ChannelInfo channelInfo = new ChannelInfo();
		channelInfo.code = code;
		channelInfo.name = name;
		channelInfo.source = source;
		ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
		channels.add(channelInfo);
		return channels;
	}

	@Test
	public void upsertSourceAndLink() throws Exception {
		new Config().setKeyValue("db_url", "jdbc:sqlite::memory:");
		ChannelService db = new ChannelService();
		db.insertChannels(channel("1", "old", "tving"));
		db.insertChannels(channel("2", "other", "direct"));
		// The same code "1" replaces the first row, so the tving query below finds one row named
		// "new", and the direct row "2" is left out.
		db.insertChannels(channel("1", "new", "tving"));
		ArrayList<ChannelInfo> tving = db.getUsingChannels("tving");
		assertEquals(1, tving.size());
		assertEquals("new", tving.get(0).name);
		tving.get(0).link = "http://live/1";
		db.UpdateChannelLink(tving.get(0));
		assertEquals("http://live/1", db.getUsingChannels("tving").get(0).link);
	}
}
