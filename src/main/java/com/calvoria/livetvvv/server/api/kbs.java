/*
 * Manages two fixed KBS channels. On construction it saves both through ChannelService and then
 * forces a stream-link refresh. refreshChannelInfo uses a timestamp kept in Config under
 * _kbs_last_refresh_date to refresh at most once an hour unless forced. A refresh takes the in-use
 * direct channels, fetches each KBS channel's service_url synchronously from the kbs_api_url
 * endpoint, and stores it with UpdateChannelLink. getChannelList parses the same endpoint
 * asynchronously for a callback. Config and ChannelService instances must exist before
 * construction.
 */
package com.calvoria.livetvvv.server.api;

import com.calvoria.livetvvv.server.Config;
import com.calvoria.livetvvv.server.db.ChannelService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class kbs {

	/**
	 * getLiveStreamURL maps these two codes to endpoint paths 11 and 12.
	 */
	private static final String KBS1_CODE = "814574";
	private static final String KBS2_CODE = "814582";

	private static kbs INSTANCE = null;	
	
	private static OkHttpClient okHttpClient = null;
	private static final long CONNECT_TIMEOUT = 20000;
	private static final long READ_TIMEOUT = 20000;
	private static final String UserAgent = "Mozilla";
	private static Logger logger = LoggerFactory.getLogger(kbs.class);
	
	public kbs() {
		INSTANCE = this;

		ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
		try {
			ChannelInfo kbs1 = CreateKBSChannel(KBS1_CODE, "KBS 1TV");
			logger.debug(kbs1.name+"["+kbs1.code+"]");
			channels.add(kbs1);

			ChannelInfo kbs2 = CreateKBSChannel(KBS2_CODE, "KBS 2TV");
			logger.debug(kbs2.name+"["+kbs2.code+"]");
			channels.add(kbs2);

			//create a channel record in DB.
			ChannelService.getInstance().insertChannels(channels);
			logger.debug("KBS - Save Channel list {DONE}");
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The forced refresh ignores the saved timestamp and blocks the constructor on network
		// calls; it runs even if the insert above failed.
		refreshChannelInfo(true);

	}

	private ChannelInfo CreateKBSChannel(String Code, String Name) {
		ChannelInfo channelInfo = new ChannelInfo();
		channelInfo.code = Code;
		channelInfo.name = Name;
		// The empty link is filled in later by UpdateLiveStreamURL.
		channelInfo.link = "";			
		channelInfo.source = "direct";
		channelInfo.epg_source = "naver";
		return channelInfo;
	}

    //thread safe singleton
	public static synchronized kbs getInstance() 
    { 
        return INSTANCE;
    }

    /**
     * Passing true skips the timestamp check and refreshes now.
     */
    public void refreshChannelInfo(boolean forceUpdate) {
		// Stays -1 when forced or when no timestamp is saved, and -1 forces the update below.
		long diffInMillies = -1;
		try {
			// 데이타가 이상하면 .. 업데이트한다. 
			String slast_refresh_date = Config.getInstance().getString("_kbs_last_refresh_date");		
			// An unparseable timestamp throws ParseException, caught below, so that call does no
			// refresh.
			if(slast_refresh_date != null && !slast_refresh_date.isEmpty() && !forceUpdate) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN); 
				Date last_auth_date = dateFormat.parse(slast_refresh_date);
				diffInMillies = Math.abs(new Date().getTime() - last_auth_date.getTime());
			}
			// 1시간이상 쓰느른 키는 유효하지 않다.
			if(diffInMillies < 0 || diffInMillies > (60*60*1000)) {
				UpdateLiveStreamURL();
				// The timestamp is saved even if some links came back null, because
				// UpdateLiveStreamURL handles its own errors.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN); 
				String now = dateFormat.format(new Date());
				Config.getInstance().setKeyValue("_kbs_last_refresh_date",now);
				// commit rewrites the whole config.json with every key.
				Config.getInstance().commit();
				logger.debug("KBS Channels refreshed!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only in-use direct channels with one of the two codes are touched; a null link leaves the
	 * stored row unchanged.
	 */
	private void UpdateLiveStreamURL() {
		// 채널리스트를 얻고 
		ArrayList<ChannelInfo> ChannelList = ChannelService.getInstance().getUsingChannels("direct");
		for(ChannelInfo channelInfo : ChannelList) {
			if(KBS1_CODE.equals(channelInfo.code) || KBS2_CODE.equals(channelInfo.code)) {
				channelInfo.link = getLiveStreamURL(channelInfo.code);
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
	}

	/**
	 * Runs synchronously and blocks the caller up to the client timeouts; any other code returns
	 * null with no request.
	 */
	private String getLiveStreamURL(String code) {
		OkHttpClient client = buildClient(null);
		String url = Config.getInstance().getString("kbs_api_url") + "/api/v1/landing/live/channel_code/";
		if(KBS1_CODE.equals(code)) {
			url += "11";
		} else if(KBS2_CODE.equals(code)) {
			url += "12";
		} else {
			return(null);
		}

		HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
		HttpUrl wurl = httpBuilder.build();

		Request request = new Request.Builder()            
			.url(wurl)
			.addHeader("User-Agent", UserAgent)
			.build();

		try {
			Response response = client.newCall(request).execute();
			// A non-2xx response skips parsing, is closed below and gives null.
			if (response.isSuccessful()) {
				String data = response.body().string();
				response.close();
				try {
					JSONObject jObject = new JSONObject(data);
					// Needs msg "OK" and takes the first channel_item entry; a missing key throws
					// and ends in null.
					if(jObject.getString("msg").equals("OK")) {
						JSONObject channel_item = jObject.getJSONArray("channel_item").getJSONObject(0);
						String service_url = channel_item.getString("service_url");
						return(service_url);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			response.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return(null);
	}

	/**
	 * ch is appended to the URL unchanged; the callback fires once with a single channel or with a
	 * null exception when msg is not OK or on parse failure.
	 */
	public void getChannelList(String ch, ChannelListCallback callback) {	
		OkHttpClient client = buildClient(null);		
		String url = Config.getInstance().getString("kbs_api_url") + "/api/v1/landing/live/channel_code/" + ch;	
		HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
		HttpUrl wurl = httpBuilder.build();
		Request request = new Request.Builder()            
			.url(wurl)
			.addHeader("User-Agent", UserAgent)
			.build();

		// The handlers run on an OkHttp dispatcher thread after this call returns.
		client.newCall(request).enqueue(new Callback(){
			@Override
			public void onFailure(Call call, IOException e) {
				callback.onFailure(call, e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				
				// The body is parsed whatever the HTTP status, so an error page usually ends in
				// onFailure with a null exception.
				String data = response.body().string();
				response.close();

				ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
				try {
					JSONObject jObject = new JSONObject(data);
					if(jObject.getString("msg").equals("OK")) {

						ChannelInfo channelInfo = new ChannelInfo();
						JSONObject channel_item = jObject.getJSONArray("channel_item").getJSONObject(0);
						String service_url = channel_item.getString("service_url");
						String Channel_id = channel_item.getString("channel_id");
						// "1tv" and "2tv" map to the stored codes, e.g. "1tv" gives 814574; any
						// other id is kept as the code unchanged.
						if(Channel_id.equals("1tv")) {
							channelInfo.code = KBS1_CODE;
						} else if(Channel_id.equals("2tv")) {
							channelInfo.code = KBS2_CODE;
						} else {
							channelInfo.code = Channel_id;
						}
						
						// The name is "KBS " plus channelMaster.title, so a title of "1TV" gives
						// "KBS 1TV".
						channelInfo.name = "KBS " + jObject.getJSONObject("channelMaster").getString("title");
						channelInfo.link = service_url;			
						channelInfo.source = "direct";
						channelInfo.epg_source = "naver";
						logger.debug(channelInfo.name+"["+channelInfo.code+"]"+service_url);
						channels.add(channelInfo);														
						callback.onSuccess(call,channels);
					} else {
						callback.onFailure(call, null);
					}
				}catch (Exception e){
					e.printStackTrace();
					callback.onFailure(call, null);
				}

			}

		});
	}


	/**
	 * Same as in the other sources: returns the okHttpClient field if set, otherwise builds a
	 * client with 20-second connect and read timeouts and an optional interceptor.
	 */
	private static OkHttpClient buildClient(@Nullable Interceptor interceptor) {
		if(okHttpClient !=null) {
			return okHttpClient;
		}
		OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
			.connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
			.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);

		if(interceptor != null) {
			okHttpClientBuilder.addInterceptor(interceptor);
		}

		return okHttpClientBuilder.build();
	}
}
