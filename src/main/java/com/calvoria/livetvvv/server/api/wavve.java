package com.calvoria.livetvvv.server.api;

import com.calvoria.livetvvv.server.db.ChannelService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the WAVVE channel list, source wavve.
 */
public class wavve {

	private static Logger logger = LoggerFactory.getLogger(wavve.class);
	
	public wavve() {
		// Stored with source "wavve", so these rows appear only in /lib?source=wavve. A failure is
		// only printed.
		try {
			//create a channel record in DB.
			ChannelService.getInstance().insertChannels(tving.getChannelList("wavve", "wavve"));
			logger.debug("WAVVE - Save Channel list {DONE}");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
