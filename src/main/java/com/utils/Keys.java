package com.utils;

/**
 * Key names shared by the screens: JSON keys of the server's replies and Intent extras.
 */
public class Keys {

	// Top-level "data" of a server message.
	public static final String DATA = "data";
	// A boot value in CommonData.bootValues (filled from GPTL).
	public static final String ENTRY_KEY = "Chips";
	// Top-level error text of a reply (JTB).
	public static final String ERROR_MESSAGE = "msg";
	// Top-level list of the BUL reply.
	public static final String USER_LIST = "data";
	// In the SP profile: an unfinished table to rejoin, and its id.
	public static final String RejoinAvailable = "rejoin";
	public static final String TableId = "t_id";

	// Extra naming the screen that opens ProfileActivity, and its values.
	public static final String EXTRA_CALLER = "openFrom";
	public static final String openFromDashboard = "Dashboard";
	public static final String openFromLeaderBoard = "LeaderBoard";
}
