/*
 * Mutable channel record passed between the source classes and ChannelService.
 */
package com.calvoria.livetvvv.server.api;

public class ChannelInfo {

	public String code;
	public String name;
	public String link;
	public String source;
	public String epg_source;
	public String epg_link;
	public int channel;

	public ChannelInfo() {
	}
}
