/*
 * Plays offline turbo games against bots in PlayingActivity. The games are driven by taps and also
 * by editing the activity's state in place to build exact positions. hand() replaces the user's
 * hand and redraws it, and select() finds card views by their Card tag. melds(side), hands and
 * drawPile are changed directly. After the user discards, the bots play on the main looper, so
 * tests wait for turn to come back to 0. count() totals every card so a test can prove none were
 * lost, and scores() reads the per-side score JSON handed to the Scoreboard.
 */
package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.lantafen.Card;
import com.lantafen.CardList;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The offline game from the Dashboard's turbo buttons against bots, to the Scoreboard and back. */
public class PlayingTest extends FromDashboard {

    PlayingActivity play;

    /** From the start as a guest (the first login's DailyReward closed) through the turbo panel's button to the table. */
    PlayingActivity table(int button) {
        dashboard();
        tap(R.id.btn_turbomode);
        tap(button);
        return play = app.waitFor(PlayingActivity.class, 5000);
    }

    /**
     * Reads the arguments in pairs of suit letter and value. For example, cards("S", 5, "K", 9)
     * gives [S-5, K-9]. An odd number of arguments throws on the last value.
     */
    static ArrayList<Card> cards(Object... suitAndValue) {
        ArrayList<Card> list = new ArrayList<>();
        for (int i = 0; i < suitAndValue.length; i += 2) {
            list.add(PlayingActivity.card((String) suitAndValue[i], (Integer) suitAndValue[i + 1]));
        }
        return list;
    }

    /** The user's hand becomes these cards; returns them. */
    ArrayList<Card> hand(Object... suitAndValue) {
        ArrayList<Card> hand = cards(suitAndValue);
        // The list PlayingActivity holds is cleared and refilled, not replaced. drawTable() is
        // needed so that the hand views carry these exact Card objects as tags, which select()
        // depends on.
        play.hands.get(0).clear();
        play.hands.get(0).addAll(hand);
        play.drawTable();
        return hand;
    }

    /** Taps the hand's views of these cards. */
    void select(Card... cards) {
        LinearLayout row = play.findViewById(R.id.lnr_hand);
        for (Card card : cards) {
            for (int i = 0; i < row.getChildCount(); i++) {
                // Matches by reference, so only the Card objects returned by hand() are found. A
                // card that is not shown is skipped without error.
                if (row.getChildAt(i).getTag() == card) {
                    tap(row.getChildAt(i));
                    break;
                }
            }
        }
    }

    CardList meld(ArrayList<Card> cards) {
        CardList meld = new CardList();
        meld.addCards(cards);
        return meld;
    }

    JSONArray scores() throws Exception {
        // The front activity is the Scoreboard here; data.score holds one object per side, side 0
        // first.
        return new JSONObject(app.front().getIntent().getStringExtra("windata")).getJSONObject("data").getJSONArray("score");
    }

    @Test
    public void twoPlayersPlayARoundToTheScoreboardThenPlayAgainAndExit() throws Exception {
        table(R.id.btn_2_player_turbo);
        assertEquals(2, play.players);
        assertEquals(11, play.hands.get(0).size());
        assertTrue(Arrays.asList(play.checker.playerName).contains(play.seatNames[1]));
        assertTrue(text(R.id.txt_seat_top).startsWith(play.seatNames[1]));
        assertSame(play, PlayingActivity.currentInstance);
        assertEquals("OFFLINE", PlayingActivity.activeState);
        // Runs at most 300 steps of 1.5 s until the Scoreboard shows, which keeps the test finite.
        // On each of the user's turns it draws and discards the leftmost card; the bots play
        // during the runs.
        for (int i = 0; i < 300 && !(app.front() instanceof Scoreboard); i++) {
            if (play.turn == 0) {
                tap(R.id.txt_draw);
                tap(((LinearLayout) play.findViewById(R.id.lnr_hand)).getChildAt(0));
                tap(R.id.btn_discard);
            }
            app.run(1500);
        }
        assertEquals("Offline", app.front().getIntent().getStringExtra("PlayType"));
        assertTrue(app.front().getIntent().getBooleanExtra("Player", false));
        assertEquals(play.score(0).toString(), scores().getJSONObject(0).toString());
        assertEquals("" + play.score(0).getInt("TOTAL"), text(R.id.txt_classic_score_us));
        assertEquals("" + play.score(1).getInt("TOTAL"), text(R.id.txt_classic_score_them));

        tap(R.id.btn_play_again);
        // Play again keeps the same activity and deals afresh: 11 cards, an empty discard pile,
        // and the user to move.
        assertSame(play, app.front());
        assertEquals(11, play.hands.get(0).size());
        assertEquals(0, play.discardPile.size());
        assertEquals(0, play.turn);

        // endRound() is called directly to reach the Scoreboard without playing again. Exit must
        // clear the three statics the activity set.
        play.endRound();
        app.run(600);
        tap(R.id.btn_exit);
        assertTrue(app.front() instanceof Dashboard);
        assertNull(PlayingActivity.currentInstance);
        assertNull(PlayingActivity.activeState);
        assertNull(PlayingActivity.messageHandler);
    }

    @Test
    public void fourPlayersTheUsersMovesWithRefusalsThenTheBotsTurns() throws Exception {
        table(R.id.btn_4_player_turbo);
        assertEquals(4, play.players);
        assertTrue(text(R.id.txt_seat_right).startsWith(play.seatNames[1]));
        assertTrue(text(R.id.txt_seat_top).startsWith(play.seatNames[2]));
        assertTrue(text(R.id.txt_seat_left).startsWith(play.seatNames[3]));
        tap(R.id.btn_meld);
        assertEquals("Draw a card or take the discard pile first", text(R.id.txt_status));

        tap(R.id.txt_draw);
        // The draw moves one card from the pile to the hand.
        assertEquals(41, play.drawPile.size());
        assertEquals(12, play.hands.get(0).size());
        // The hand is replaced with 7 cards. S-5, S-7 and K-9 are refused together, and nothing
        // leaves the hand.
        ArrayList<Card> hand = hand("S", 5, "S", 6, "S", 7, "S", 8, "K", 9, "K", 11, "L", 3);
        select(hand.get(0), hand.get(2), hand.get(4));
        tap(R.id.btn_meld);
        assertTrue(text(R.id.txt_status).startsWith("That meld is refused"));
        assertEquals(7, play.hands.get(0).size());
        assertEquals(0, play.melds(0).size());

        // The refused cards stay selected, so tapping K-9 again deselects it and adding S-6 leaves
        // S-5, S-6, S-7 as the meld.
        select(hand.get(4), hand.get(1));
        tap(R.id.btn_meld);
        assertEquals("[[S-5, S-6, S-7]]", play.melds(0).toString());
        // K-11 alone does not fit the spade run. Tapping it again deselects it, and S-8 then
        // extends the run to four cards.
        select(hand.get(5));
        LinearLayout ours = play.findViewById(R.id.lnr_our_melds);
        tap(ours.getChildAt(0));
        assertEquals("Those cards do not fit that meld", text(R.id.txt_status));
        select(hand.get(5), hand.get(3));
        tap(ours.getChildAt(0));
        assertEquals("[[S-5, S-6, S-7, S-8]]", play.melds(0).toString());

        select(hand.get(6));
        // performClick is used so that the turn can be seen at seat 1 before the looper lets the
        // three bots play back to seat 0.
        int before = count();
        play.findViewById(R.id.btn_discard).performClick();
        assertEquals("a bot's turn", 1, play.turn);
        assertTrue("the three bots played", app.waitFor(() -> play.turn == 0, 10000));
        assertEquals("no card lost", before, count());
    }

    @Test
    public void aBotPutsItsNaturalCardInPlaceOfItsMeldsWildCard() throws Exception {
        table(R.id.btn_2_player_turbo);
        tap(R.id.txt_draw);
        ArrayList<Card> hand = hand("S", 12, "S", 1);
        // Side 1 holds K-5, J-0, K-7 with J-0 in the gap, plus K-6 in hand. After the bots play,
        // K-6 sits in the gap and J-0 moves to the end, where its points become 8, the place after
        // K-7.
        play.melds(1).add(meld(PlayingActivity.arrange(play.checker, cards("K", 5, "J", 0, "K", 7))));
        play.hands.get(1).clear();
        play.hands.get(1).addAll(cards("K", 6, "S", 9, "L", 3, "F", 11));
        play.drawPile.addAll(cards("L", 8));
        select(hand.get(0));
        tap(R.id.btn_discard);
        assertTrue(app.waitFor(() -> play.turn == 0, 5000));
        assertEquals("[K-5, K-6, K-7, J-0]", play.melds(1).get(0).getCards().toString());
        assertEquals(8, play.melds(1).get(0).getCards().get(3).getPoints());
    }

    /** All the cards on the table. */
    int count() {
        // Each morto still waiting is counted as 11 cards without reading it.
        int cards = play.drawPile.size() + play.discardPile.size() + 11 * play.mortos.size();
        for (ArrayList<Card> hand : play.hands) {
            cards += hand.size();
        }
        for (int side = 0; side < 2; side++) {
            for (CardList meld : play.melds(side)) {
                cards += meld.getCards().size();
            }
        }
        return cards;
    }

    @Test
    public void aCleanRunFromAceToAceScoresCanasta500InPlaceOfACleanCanasta() throws Exception {
        table(R.id.btn_2_player_turbo);
        tap(R.id.txt_draw);
        ArrayList<Card> hand = hand("S", 1, "K", 9, "L", 3);
        ArrayList<Card> run = new ArrayList<>();
        // Values 1 to 13 give 13 spades. Adding the other S-1 makes 14 cards running from ace to
        // ace, which must score 500 under C5 and 0 under CC.
        for (int value = 1; value <= 13; value++) {
            run.addAll(cards("S", value));
        }
        play.melds(0).clear();
        play.melds(0).add(meld(PlayingActivity.arrange(play.checker, run)));
        select(hand.get(0));
        tap(((LinearLayout) play.findViewById(R.id.lnr_our_melds)).getChildAt(0));
        assertEquals(14, play.melds(0).get(0).getCards().size());
        assertEquals(500, play.score(0).getInt("C5"));
        assertEquals(0, play.score(0).getInt("CC"));
    }

    @Test
    public void runningOutTakesTheMortoAndGoingOutEndsTheRoundWithItsScore() throws Exception {
        table(R.id.btn_2_player_turbo);
        tap(R.id.txt_draw);
        ArrayList<Card> hand = hand("S", 5, "S", 6, "S", 7, "K", 9);
        select(hand.get(0), hand.get(1), hand.get(2));
        tap(R.id.btn_meld);
        select(hand.get(3));
        tap(R.id.btn_discard);
        // Melding three cards and discarding the fourth empties the hand, so the morto is taken:
        // 11 cards, one morto left, and the morto2 view hidden.
        assertEquals(11, play.hands.get(0).size());
        assertTrue(play.mortoTaken[0]);
        assertEquals(1, play.mortos.size());
        assertEquals(View.INVISIBLE, play.findViewById(R.id.txt_morto2).getVisibility());

        app.waitFor(() -> play.turn == 0, 5000);
        tap(R.id.txt_draw);
        hand = hand("L", 4);
        play.melds(0).clear();
        // Side 0's only meld includes J-0, and side 1 has no morto, which sets up both the refusal
        // below and the losing side's score.
        play.melds(0).add(meld(cards("F", 3, "F", 4, "F", 5, "F", 6, "F", 7, "F", 8, "J", 0)));
        play.melds(1).clear();
        play.melds(1).add(meld(cards("L", 11, "L", 12, "L", 13)));
        play.hands.get(1).clear();
        play.hands.get(1).addAll(cards("K", 1, "J", 1));
        play.mortoTaken[1] = false;
        select(hand.get(0));
        tap(R.id.btn_discard);
        // Discarding the last card means going out, which is refused without a clean canastra.
        assertEquals("To go out your side needs its morto and a clean canastra", text(R.id.txt_status));

        // The clean 7-card spade meld allows the same discard to end the round. Side 0 totals 100
        // + 200 + 100 + 100 = 500, and side 1 totals 30 - 35 - 100 = -105.
        play.melds(0).add(meld(cards("S", 3, "S", 4, "S", 5, "S", 6, "S", 7, "S", 8, "S", 9)));
        tap(R.id.btn_discard);
        assertTrue(app.front() instanceof Scoreboard);
        assertEquals("{\"DC\":100,\"CC\":200,\"C5\":0,\"RC\":0,\"T\":100,\"GO\":100,\"CH\":0,\"pot\":0,\"TOTAL\":500}",
                scores().getJSONObject(0).toString());
        assertEquals("{\"DC\":0,\"CC\":0,\"C5\":0,\"RC\":0,\"T\":30,\"GO\":0,\"CH\":-35,\"pot\":-100,\"TOTAL\":-105}",
                scores().getJSONObject(1).toString());
        assertEquals("500", text(R.id.txt_classic_score_us));
        assertEquals("You Won", text(R.id.txt_title));
    }
}
