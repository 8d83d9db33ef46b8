/*
 * Sends an asynchronous request to the channel endpoint under the configured kbs_api_url as soon
 * as an instance is built, and keeps that instance as a static. The constructor's callback would
 * store a channel list through ChannelService and logs failures at debug level. Network failures
 * are passed to that callback, while a received response is read, closed and logged.
 */
package com.calvoria.livetvvv.server.api;

import com.calvoria.livetvvv.server.Config;
import com.calvoria.livetvvv.server.db.ChannelService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fb773 {

	/**
	 * Null until the constructor runs; getInstance returns the last one built.
	 */
	private static fb773 INSTANCE = null;	
	
	private static OkHttpClient okHttpClient = null;
	private static final long CONNECT_TIMEOUT = 20000;
	private static final long READ_TIMEOUT = 20000;
	private static final String UserAgent = "Mozilla";
	private static Logger logger = LoggerFactory.getLogger(fb773.class);
	
	/**
	 * Needs a Config instance to exist already, because getChannelList reads Config.getInstance().
	 */
	public fb773() {
		INSTANCE = this;
		getChannelList(new ChannelListCallback() {					
			@Override
			public void onSuccess(Call call, ArrayList<ChannelInfo> ChannelList) {
				
				try {
					// Insert errors are caught and only their message is logged.
					ChannelService.getInstance().insertChannels(ChannelList);
					
					logger.debug("WAVVE - Save Channel list {DONE}");
				} catch (Exception e) {
					logger.debug(e.getMessage());
				}
				
			}

			@Override
			public void onFailure(Call call, IOException e) {
				logger.debug(e.getMessage());
				
			}
		});
		
		
	}



    //thread safe singleton
	public static synchronized fb773 getInstance() 
    { 
        return INSTANCE;
    }

	/**
	 * enqueue returns at once; the handlers below run later on an OkHttp dispatcher thread.
	 */
	public void getChannelList(ChannelListCallback callback) {	
		OkHttpClient client = buildClient(null);
		// With no kbs_api_url key the URL starts with "null", HttpUrl.parse returns null for it,
		// and newBuilder then throws.
		String url = Config.getInstance().getString("kbs_api_url") + "/api/v1/landing/live/channel_code/11";	
		HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
		HttpUrl wurl = httpBuilder.build();
		logger.debug(wurl.toString());
		Request request = new Request.Builder()            
			.url(wurl)
			.addHeader("User-Agent", UserAgent)
			.addHeader("origin", "miniplay.imbc.com")
			.addHeader("referer", "http://mini.imbc.com/")
			.build();

		client.newCall(request).enqueue(new Callback(){
			@Override
			public void onFailure(Call call, IOException e) {
				callback.onFailure(call, e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				
				// string() reads the whole body into memory and can be called only once per
				// response.
				String data = response.body().string();
				response.close();
				logger.debug(data);
			}
		});
	}


	/**
	 * Returns the okHttpClient field when set, otherwise builds a client with 20-second connect
	 * and read timeouts and adds the interceptor only if one is given.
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
