/*
 * Completion hooks for asynchronous channel fetches: parsed channels, or the failure.
 */
package com.calvoria.livetvvv.server.api;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

public interface ChannelListCallback {
	void onSuccess(Call call, ArrayList<ChannelInfo> ChannelList);
	void onFailure(Call call, IOException e);
}
