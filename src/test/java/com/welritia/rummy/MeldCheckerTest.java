/*
 * Checks MeldChecker with hand-built cards: checkMeldSet for a new meld, checkMeldChain for adding
 * to an existing meld held in its cpuSideCard field, and findSequence for the bot's run search,
 * plus Card.copy and the order of getSuitValue. card() gives each card points equal to its value
 * and marks every 2 and every joker wild; cards() builds a list from suit and value pairs, run()
 * from a range of one suit. Suit codes stand as written: J for jokers, and K, S, F and L.
 */
package com.welritia.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantafen.Card;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The meld rules of Buraco Aberto as MeldChecker checks them (Help.java: runs of one suit, one wild card a meld). */
public class MeldCheckerTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own checker and the
     * cpuSideCard set by add() does not carry over.
     */
    private final MeldChecker checker = new MeldChecker();

    /** A card as the table deals it: points follow the rank, 2s and jokers start as wild cards. */
    static Card card(String suit, int value) {
        Card card = new Card();
        card.setSuit(suit);
        card.setValue(value);
        card.setPoints(value);
        card.setJoker(suit.equals("J"));
        // Every 2 starts wild whatever its suit; checkMeldSet may clear the flag, as
        // aTwoOfTheRunsSuitInItsPlaceIsNoWildCard shows.
        card.setWild(value == 2 || suit.equals("J"));
        return card;
    }

    /**
     * Reads suit and value pairs, so an odd count throws ArrayIndexOutOfBoundsException and a
     * value that is no Integer throws ClassCastException.
     */
    static ArrayList<Card> cards(Object... suitAndValue) {
        ArrayList<Card> list = new ArrayList<>();
        for (int i = 0; i < suitAndValue.length; i += 2) {
            list.add(card((String) suitAndValue[i], (Integer) suitAndValue[i + 1]));
        }
        return list;
    }

    /**
     * Both ends are included: run("S", 3, 13) gives eleven cards, and a from above to gives an
     * empty list.
     */
    static ArrayList<Card> run(String suit, int from, int to) {
        ArrayList<Card> list = new ArrayList<>();
        for (int v = from; v <= to; v++) {
            list.add(card(suit, v));
        }
        return list;
    }

    @Test
    public void newMeldIsARunOfThreeToFourteenCardsOfOneSuit() {
        assertTrue(checker.checkMeldSet(cards("K", 7, "K", 5, "K", 6)));
        assertTrue(checker.checkMeldSet(run("S", 3, 13)));
        assertFalse("two cards", checker.checkMeldSet(cards("K", 5, "K", 6)));
        assertFalse("two suits", checker.checkMeldSet(cards("K", 5, "S", 6, "K", 7)));
        assertFalse("a gap", checker.checkMeldSet(cards("K", 5, "K", 6, "K", 8)));
        // Eleven cards of F from 3 to 13 plus four more make fifteen, one over the limit.
        ArrayList<Card> fifteen = run("F", 3, 13);
        fifteen.addAll(cards("F", 1, "J", 0, "F", 2, "F", 3));
        assertFalse("over fourteen", checker.checkMeldSet(fifteen));
    }

    @Test
    public void newMeldTakesAtMostOneWildCard() {
        assertTrue("joker fills a gap", checker.checkMeldSet(cards("L", 5, "J", 0, "L", 7)));
        assertTrue("off-suit 2 fills a gap", checker.checkMeldSet(cards("L", 5, "S", 2, "L", 7)));
        assertTrue("wild at the end", checker.checkMeldSet(cards("L", 9, "L", 10, "J", 1)));
        // The joker and the S 2, which is off-suit to L, are both wild.
        assertFalse("two wild cards", checker.checkMeldSet(cards("L", 5, "J", 0, "L", 7, "S", 2, "L", 9)));
        assertFalse("a joker and an off-suit 2", checker.checkMeldSet(cards("L", 5, "L", 6, "J", 0, "S", 2)));
    }

    @Test
    public void aceCountsLowOrHigh() {
        // The K 2 sits in its place between the ace and the 3, so it counts as natural, not wild.
        assertTrue("A-3-4 with a natural 2", checker.checkMeldSet(cards("K", 1, "K", 2, "K", 3)));
        assertTrue("Q-K-A", checker.checkMeldSet(cards("K", 12, "K", 13, "K", 1)));
        assertFalse("K-A-2 wraps", checker.checkMeldSet(cards("K", 13, "K", 1, "S", 3)));
    }

    @Test
    public void aTwoOfTheRunsSuitInItsPlaceIsNoWildCard() {
        // Ace, 2 and 3 of F, a joker for the 4, then the 5: once the 2 counts as natural, the
        // joker is the only wild card.
        ArrayList<Card> meld = cards("F", 1, "F", 2, "F", 3, "J", 0, "F", 5);
        assertTrue("natural 2 and a joker", checker.checkMeldSet(meld));
        // checkMeldSet changes the cards it checks: the 2 that card() made wild is no longer wild
        // afterwards.
        Card two = meld.stream().filter(c -> c.getValue() == 2).findFirst().get();
        assertFalse(two.isWildCard());
        assertTrue("2-3-4", checker.checkMeldSet(cards("F", 2, "F", 3, "F", 4)));
    }

    /**
     * checkMeldChain reads the meld from the checker's cpuSideCard field, so that field is set
     * first.
     */
    private boolean add(ArrayList<Card> meld, ArrayList<Card> selection) {
        checker.cpuSideCard = meld;
        return checker.checkMeldChain(selection);
    }

    @Test
    public void addingToAMeldAcceptsAFittingExtension() {
        assertTrue("one above", add(run("S", 5, 7), cards("S", 8)));
        assertTrue("two below", add(run("S", 5, 7), cards("S", 3, "S", 4)));
        assertTrue("a wild card", add(run("S", 5, 7), cards("J", 0)));
        // Thirteen cards from ace to king plus an ace on top make fourteen, the largest meld
        // allowed.
        assertTrue("up to fourteen", add(run("S", 1, 13), cards("S", 1)));
    }

    @Test
    public void addingToAMeldRefusesWrongSuitSecondWildAndOverFourteen() {
        assertFalse("wrong suit", add(run("S", 5, 7), cards("K", 8)));
        // The meld already holds a joker, so a second one is refused.
        assertFalse("second wild card", add(cards("S", 5, "J", 0, "S", 7), cards("J", 1)));
        // The K 2 is off-suit to S and so wild, making it a second wild card even beside the
        // fitting S 8.
        assertFalse("second wild with a card", add(cards("S", 5, "J", 0, "S", 7), cards("S", 8, "K", 2)));
        assertFalse("not adjacent", add(run("S", 5, 7), cards("S", 10)));
        ArrayList<Card> fourteen = run("S", 1, 13);
        fourteen.add(card("S", 1));
        // Fourteen cards already; a joker would make fifteen.
        assertFalse("over fourteen", add(fourteen, cards("J", 0)));
    }

    @Test
    public void cardCopyAndTheBotsRunSearch() {
        Card five = card("S", 5);
        Card copy = five.copy();
        // copy() must return a different object that still equals the original.
        assertTrue("copy() gives a new card", copy != null && copy != five && copy.equals(five));
        assertEquals("a twin keeps one copy", "[[K-5, K-6, K-7]]",
                checker.findSequence(cards("K", 5, "K", 5, "K", 6, "K", 7)).toString());
        // Two runs of different suits are found in one pass, listed in the order they appear in
        // the hand.
        assertEquals("a run right after another", "[[K-5, K-6, K-7], [S-3, S-4, S-5]]",
                checker.findSequence(cards("K", 5, "K", 6, "K", 7, "S", 3, "S", 4, "S", 5)).toString());
    }

    @Test
    public void suitCodesOrderJokerFirst() {
        ArrayList<Card> hand = cards("L", 4, "J", 0, "K", 9, "F", 3, "S", 1);
        // Sorting by getSuitValue puts J first, then K, S, F and L.
        hand.sort((a, b) -> Integer.compare(a.getSuitValue(), b.getSuitValue()));
        assertTrue(Arrays.asList("J", "K", "S", "F", "L").equals(
                Arrays.asList(hand.stream().map(Card::getSuit).toArray())));
    }
}
