/*
 * Stores channels and per-user line-ups in two tables over one JDBC connection opened from the
 * "db_url" setting. channel is keyed by code. mychannel maps a user id and a slot number to a
 * channel code. Every public method is synchronized on the instance, so the single Connection is
 * used by one thread at a time. Reads go through select, which copies columns 1 to 7 by position
 * into ChannelInfo. The INSERT OR REPLACE statements are SQLite syntax, matching the jdbc:sqlite
 * URLs the tests use.
 */
package com.calvoria.livetvvv.server.db;

import com.calvoria.livetvvv.server.Config;
import com.calvoria.livetvvv.server.api.ChannelInfo;
import com.calvoria.livetvvv.server.api.MyChannelInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Channel rows and the users' own line-ups, on one JDBC connection to the db_url setting.
 */
public class ChannelService {
	/**
	 * This is the last service constructed. Tests build a new one on an in-memory database to get
	 * an empty store.
	 */
	private static ChannelService INSTANCE = null;
	private Connection conn;

	public ChannelService() {
		INSTANCE = this;
		try {
			// If opening or creating the tables fails, the error is only printed, and INSTANCE
			// already points at this object.
			conn = DriverManager.getConnection(Config.getInstance().getString("db_url"));
			Statement stmt = conn.createStatement();
			stmt.executeUpdate("CREATE TABLE IF NOT EXISTS channel (code TEXT PRIMARY KEY, name TEXT, link TEXT, source TEXT, epg_source TEXT, epg_link TEXT, channel INTEGER)");
			// The composite key allows one code per slot for each user, while one code may fill
			// several slots.
			stmt.executeUpdate("CREATE TABLE IF NOT EXISTS mychannel (id TEXT, number TEXT, code TEXT, PRIMARY KEY (id, number))");
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    //thread safe singleton
	public static synchronized ChannelService getInstance() 
    { 
        return INSTANCE;
    }

	public synchronized void insertChannels(ArrayList<ChannelInfo> channels) throws Exception {
		// REPLACE deletes any row with the same code and writes all seven columns afresh. A
		// re-registered channel therefore takes the list's link, for example "" for tving, and the
		// list's epg_link and channel. Rows are written one at a time, so a failure midway keeps
		// the earlier rows.
		PreparedStatement pstmt = conn.prepareStatement("INSERT OR REPLACE INTO channel VALUES (?, ?, ?, ?, ?, ?, ?)");
		for(ChannelInfo channelInfo : channels) {
			pstmt.setString(1, channelInfo.code);
			pstmt.setString(2, channelInfo.name);
			pstmt.setString(3, channelInfo.link);
			pstmt.setString(4, channelInfo.source);
			pstmt.setString(5, channelInfo.epg_source);
			pstmt.setString(6, channelInfo.epg_link);
			pstmt.setInt(7, channelInfo.channel);
			pstmt.executeUpdate();
		}
		pstmt.close();
	}

	public synchronized ArrayList<ChannelInfo> getUsingChannels(String source) {
		// A null source matches no row and gives an empty list.
		return select("SELECT * FROM channel WHERE source = ?", source);
	}

	public synchronized void UpdateChannelLink(ChannelInfo channelInfo) throws Exception {
		// A code with no row updates nothing and raises no error.
		PreparedStatement pstmt = conn.prepareStatement("UPDATE channel SET link = ? WHERE code = ?");
		pstmt.setString(1, channelInfo.link);
		pstmt.setString(2, channelInfo.code);
		pstmt.executeUpdate();
		pstmt.close();
	}

	public synchronized void insertMyChannel(MyChannelInfo myChannelInfo) throws Exception {
		// A second insert for the same id and number replaces the code. For example, (a, 9, T1)
		// replaces (a, 9, 814894).
		PreparedStatement pstmt = conn.prepareStatement("INSERT OR REPLACE INTO mychannel VALUES (?, ?, ?)");
		pstmt.setString(1, myChannelInfo.id);
		pstmt.setString(2, myChannelInfo.number);
		pstmt.setString(3, myChannelInfo.code);
		pstmt.executeUpdate();
		pstmt.close();
	}

	public synchronized ArrayList<ChannelInfo> getMyChannels(String id) {
		// The join drops slots whose code has no channel row. The seventh column carries the slot
		// number into ChannelInfo.channel. Ordering by its integer value puts "9" before "10",
		// where text order would put "10" first.
		return select("SELECT c.code, c.name, c.link, c.source, c.epg_source, c.epg_link, CAST(m.number AS INTEGER) FROM mychannel m JOIN channel c ON c.code = m.code WHERE m.id = ? ORDER BY CAST(m.number AS INTEGER)", id);
	}

	/**
	 * Binds the single parameter and maps columns by position, which for SELECT * relies on the
	 * column order of CREATE TABLE. On an SQL error it returns the rows gathered so far, possibly
	 * none, and never null.
	 */
	private ArrayList<ChannelInfo> select(String sql, String value) {
		ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
		try {
			PreparedStatement pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, value);
			ResultSet rs = pstmt.executeQuery();
			while(rs.next()) {
				ChannelInfo channelInfo = new ChannelInfo();
				channelInfo.code = rs.getString(1);
				channelInfo.name = rs.getString(2);
				channelInfo.link = rs.getString(3);
				channelInfo.source = rs.getString(4);
				channelInfo.epg_source = rs.getString(5);
				channelInfo.epg_link = rs.getString(6);
				channelInfo.channel = rs.getInt(7);
				channels.add(channelInfo);
			}
			pstmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return channels;
	}
}
