package com.calvoria.livetvvv.server.api;

import com.calvoria.livetvvv.server.db.ChannelService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the MBC channel list, source direct.
 */
public class mbc {

	private static Logger logger = LoggerFactory.getLogger(mbc.class);
	
	public mbc() {
		// Source "direct" puts these rows in the same /lib list as the other direct rows. A
		// failure is only printed.
		try {
			//create a channel record in DB.
			ChannelService.getInstance().insertChannels(tving.getChannelList("mbc", "direct"));
			logger.debug("MBC - Save Channel list {DONE}");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
