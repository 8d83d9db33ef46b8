package com.calvoria.livetvvv.server.api;

import com.calvoria.livetvvv.server.db.ChannelService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the UPLUS channel list, source uplus.
 */
public class uplus {

	private static Logger logger = LoggerFactory.getLogger(uplus.class);
	
	public uplus() {
		// Stored with source "uplus", so these rows appear only in /lib?source=uplus. A failure is
		// only printed.
		try {
			//create a channel record in DB.
			ChannelService.getInstance().insertChannels(tving.getChannelList("uplus", "uplus"));
			logger.debug("UPLUS - Save Channel list {DONE}");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
