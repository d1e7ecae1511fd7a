// Stand-in game server (not the real one), part of the test stand-ins: one player account as the
// stand-in keeps it in memory. Fields are public so that tests can read and set them.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class Player {

	public final String id, uin, type; // type: "guest", "FB" or "stand-in" (made by a test or the server)
	public String name, pp = "", email = "", deviceId = "", fid = "", token = "";
	public long chips, highestChips, bootValue, xp, weekWinnings, weeklyBonus, biggestHandWon;
	public int level = 1, gamesWon, gamesPlayed, gamesLost;
	public int su = 1, vi = 1, noti = 1, ic = 1;
	/** _ftp of the last SP: 0 on the first login of a day, else 1. */
	public int ftp;
	public long lastLoginDay = -1, lastBonusDay = -1;
	/** day of the 5-day daily-bonus run that was collected last (1..5) */
	public int bonusDay;
	/** the online table the player sits at (Tables), "" when none */
	public String tableId = "";
	/** kept online without a connection (a player the stand-in plays itself) */
	public boolean present;
	public final Set<String> buddies = new LinkedHashSet<>(), fbFriends = new LinkedHashSet<>(),
			requestsFrom = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
	/** notifications (news, buddy requests, ...): JSON objects with at least nid, msg and read (0/1) */
	public final List<JSONObject> notices = new ArrayList<>();
	/** chat messages to or from this player, oldest first: {fu, tu, un, pp, msg, cd, bl, ir (tu has read it)} (Profiles: CSM; Social) */
	public final List<JSONObject> messages = new ArrayList<>();
	/** finished games, newest first: {tp (game), c (won, or lost if <= 0), uc (chips after), pc (points)} (CHL) */
	public final List<JSONObject> chipsHistory = new ArrayList<>();
	/** the Facebook ids this player has invited (IFB) */
	public final Set<String> invited = new LinkedHashSet<>();
	StandInServer.Client client;

	Player(String id, String uin, String type, String name, long chips) {
		this.id = id;
		this.uin = uin;
		this.type = type;
		this.name = name;
		setChips(chips);
	}

	public boolean online() {
		return client != null || present;
	}

	public void setChips(long value) {
		chips = value;
		highestChips = Math.max(highestChips, value);
	}
}
