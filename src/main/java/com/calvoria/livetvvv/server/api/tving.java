/*
 * Keeps the tving channels' stream links current. The constructor stores the channel list with
 * source "tving" and then forces a refresh. A refresh walks every tving row and asks the stream
 * API for each code. It decrypts the returned url with the "tving_key" setting and writes each
 * link it gets back to the database. An unforced refresh is gated by a timestamp kept in Config.
 * getChannelList and the blocking get helper are shared with the wavve, uplus, mbc and sbs
 * registrars, so all of them depend on the same list format.
 */
package com.calvoria.livetvvv.server.api;

import com.calvoria.livetvvv.server.Config;
import com.calvoria.livetvvv.server.db.ChannelService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the tving channels and keeps their stream links, AES encrypted by the API, refreshed.
 * getChannelList also serves wavve, uplus, mbc and sbs, whose lists come in the same form.
 */
public class tving {

	/**
	 * This is the last tving constructed, and it is null until one exists.
	 */
	private static tving INSTANCE = null;	
	
	/**
	 * One client serves every request, with 20 second connect and read timeouts.
	 */
	private static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
		.connectTimeout(20000, TimeUnit.MILLISECONDS)
		.readTimeout(20000, TimeUnit.MILLISECONDS)
		.build();
	private static final String UserAgent = "Mozilla";
	private static Logger logger = LoggerFactory.getLogger(tving.class);
	
	public tving() {
		// INSTANCE is set before any network work, so getInstance returns this object even when
		// registration fails.
		INSTANCE = this;

		// If fetching or storing the list fails, the error is only printed, and the refresh below
		// still runs over whatever tving rows already exist.
		try {
			//create a channel record in DB.
			ChannelService.getInstance().insertChannels(getChannelList("tving", "tving"));
			logger.debug("TVING - Save Channel list {DONE}");
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The refresh is forced, so a new instance fetches links whatever timestamp is stored.
		refreshChannelInfo(true);
	}

    //thread safe singleton
	public static synchronized tving getInstance() 
    { 
        return INSTANCE;
    }

    /**
     * Refreshes links when forced, when no timestamp is stored, or when it is over one hour old.
     */
    public void refreshChannelInfo(boolean forceUpdate) {
		// -1 means "no usable age". It stays -1 when the refresh is forced or the setting is null
		// or empty, and that goes straight to a refresh.
		long diffInMillies = -1;
		try {
			String slast_refresh_date = Config.getInstance().getString("_tving_last_refresh_date");		
			if(slast_refresh_date != null && !slast_refresh_date.isEmpty() && !forceUpdate) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN); 
				Date last_auth_date = dateFormat.parse(slast_refresh_date);
				// The absolute value counts a timestamp in the future as age too. A stored value
				// that does not parse throws into the catch below, so nothing is refreshed or
				// written.
				diffInMillies = Math.abs(new Date().getTime() - last_auth_date.getTime());
			}
			// With a stored time of 10:00, a call at 11:30 gives 5,400,000 ms and refreshes. A
			// call at 10:59 gives 3,540,000 ms and skips. Exactly one hour also skips.
			if(diffInMillies < 0 || diffInMillies > (60*60*1000)) {
				UpdateLiveStreamURL();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN); 
				String now = dateFormat.format(new Date());
				// The timestamp is written even when some channels got no link, because those are
				// skipped inside UpdateLiveStreamURL rather than thrown.
				Config.getInstance().setKeyValue("_tving_last_refresh_date",now);
				Config.getInstance().commit();
				logger.debug("TVING Channels refreshed!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void UpdateLiveStreamURL() {
		ArrayList<ChannelInfo> ChannelList = ChannelService.getInstance().getUsingChannels("tving");
		for(ChannelInfo channelInfo : ChannelList) {
			channelInfo.link = getLiveStreamURL(channelInfo.code);
			// A null result leaves the stored link untouched.
			if(channelInfo.link != null) {
				try {
					ChannelService.getInstance().UpdateChannelLink(channelInfo);
					logger.debug("Tving Streaming URL update ["+channelInfo.name+"] "+channelInfo.link);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				logger.debug("Tving Streaming URL skipped ["+channelInfo.name+"] NULL");
			}
		}
	}

	/**
	 * The code is appended without URL encoding. The tests answer with "url" holding Base64 of a
	 * 16-byte IV followed by AES/CBC ciphertext. Any exception, from the HTTP call, a missing
	 * "url" key or the decryption, yields null.
	 */
	private String getLiveStreamURL(String code) {
		try {
			JSONObject jObject = new JSONObject(get(Config.getInstance().getString("tving_stream_url") + "?code=" + code));
			return(crypto.decrypt(Config.getInstance().getString("tving_key"), jObject.getString("url")).getText());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return(null);
	}

	/**
	 * Reads the "<name>_channel_list_url" setting's array of {code, name, link}; tving takes no link.
	 */
	static ArrayList<ChannelInfo> getChannelList(String name, String source) throws Exception {
		// The setting's name is built from the provider, for example "wavve" reads
		// "wavve_channel_list_url". getString throws on an item that lacks code or name, or a link
		// for providers other than tving. That aborts the whole list, and the exception goes to
		// the caller.
		JSONArray jArray = new JSONArray(get(Config.getInstance().getString(name + "_channel_list_url")));
		ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
		for(int i = 0; i < jArray.length(); i++) {
			JSONObject item = jArray.getJSONObject(i);
			ChannelInfo channelInfo = new ChannelInfo();
			channelInfo.code = item.getString("code");
			channelInfo.name = item.getString("name");
			// tving lists carry no link, so "" is stored until a refresh fills it in.
			channelInfo.link = "tving".equals(name) ? "" : item.getString("link");
			channelInfo.source = source;
			// Every provider gets the fixed EPG source "naver". epg_link and channel keep their
			// defaults of null and 0.
			channelInfo.epg_source = "naver";
			logger.debug(channelInfo.name+"["+channelInfo.code+"]");
			channels.add(channelInfo);
		}
		return channels;
	}

	// Blocking GET; a failed call or status throws.
	private static String get(String url) throws Exception {
		Request request = new Request.Builder()
			.url(url)
			.addHeader("User-Agent", UserAgent)
			.build();
		Response response = okHttpClient.newCall(request).execute();
		// The body is read and the response closed before the status check. Any status outside
		// 200–299 then throws with the URL and code. Timeouts from execute propagate as well.
		String data = response.body().string();
		response.close();
		if (!response.isSuccessful()) {
			throw new Exception(url + " " + response.code());
		}
		return data;
	}
}
