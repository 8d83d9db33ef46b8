/*
 * Holds a channel number, id and code as public strings.
 */
package com.calvoria.livetvvv.server.api;

@SuppressWarnings("unused")
public class MyChannelInfo {

	public MyChannelInfo() {		
	}

	public String number;
	public String id;
	public String code;
}
