/*
 * Registers one fixed direct-source channel with naver listings in the database when constructed,
 * and keeps the instance as a static for getInstance.
 */
package com.calvoria.livetvvv.server.api;

import com.calvoria.livetvvv.server.db.ChannelService;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class hi365 {

	private static hi365 INSTANCE = null;	
	
	private static OkHttpClient okHttpClient = null;
	private static final long CONNECT_TIMEOUT = 20000;
	private static final long READ_TIMEOUT = 20000;
	private static final String UserAgent = "Mozilla";
	private static Logger logger = LoggerFactory.getLogger(hi365.class);
	
	/**
	 * INSTANCE is set before the insert, so getInstance works even if saving fails.
	 */
	public hi365() {
		INSTANCE = this;

		ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
		try {
			ChannelInfo channelInfo = new ChannelInfo();
			channelInfo.code = "814894";
			channelInfo.name = "K바둑";
			// The link starts empty.
			channelInfo.link = "";			
			channelInfo.source = "direct";
			channelInfo.epg_source = "naver";

			logger.debug(channelInfo.name+"["+channelInfo.code+"]");
			channels.add(channelInfo);
			//create a channel record in DB.
			ChannelService.getInstance().insertChannels(channels);
			logger.debug("K바둑 - Save Channel list {DONE}");
		} catch(Exception e) {
			// A failed insert is printed and the constructor still completes.
			e.printStackTrace();
		}
	}


    //thread safe singleton
	public static synchronized hi365 getInstance() 
    { 
        return INSTANCE;
    }

}
