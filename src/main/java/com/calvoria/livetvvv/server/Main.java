/*
 * Starts the HTTP server and a recurring refresh of channel stream links. The static fields run as
 * the class loads, before main, and their order matters: Config is built first because the source
 * constructors read Config.getInstance(), which stays null until a Config exists.
 */
package com.calvoria.livetvvv.server;

import com.calvoria.livetvvv.server.api.hi365;
import com.calvoria.livetvvv.server.api.kbs;
import com.calvoria.livetvvv.server.api.mbc;
import com.calvoria.livetvvv.server.api.sbs;
import com.calvoria.livetvvv.server.api.tving;
import com.calvoria.livetvvv.server.api.uplus;
import com.calvoria.livetvvv.server.api.wavve;
import com.calvoria.livetvvv.server.db.ChannelService;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	public static int port = 9341;
	private static Config config = new Config();
	private static ChannelService channelServiceDB = new ChannelService();

	// api
	private static tving tvingApi = new tving();
	private static wavve wavveApi = new wavve();
	private static uplus uplusApi = new uplus();
	private static kbs kbsApi = new kbs();
	private static mbc mbcApi = new mbc();
	private static sbs sbsApi = new sbs();
	private static hi365 hi365Api = new hi365();


	public static void main(String[] args) {
		Logger logger = LoggerFactory.getLogger(Main.class);
		// A default Timer thread is not a daemon, so it keeps the JVM running after main returns.
		Timer ScheduleUpdateTimer = new Timer();
		// 600000 ms is 10 minutes; the first run waits one full period, then repeats every 10
		// minutes.
		long ScheduleUpdatePeriod = 600000L;
	
		SimpleHttpServer httpServer = new SimpleHttpServer();	
		httpServer.Start(port);
		logger.debug("LiveTv Server Started!! [20250407]");
		
		TimerTask ScheduleUpdateTimerTask = new TimerTask() {
	        public void run() {
        		
	        	tving.getInstance().refreshChannelInfo(false);
	        	// kbs refreshes here only when its saved timestamp is over an hour old.
	        	kbs.getInstance().refreshChannelInfo(false);
	            
	        }
	    };

	    ScheduleUpdateTimer.schedule(ScheduleUpdateTimerTask, ScheduleUpdatePeriod , ScheduleUpdatePeriod);
	}
	
}
