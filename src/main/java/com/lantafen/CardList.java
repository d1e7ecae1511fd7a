/*
 * Holds a growable list of cards and an enabled flag that starts false; addCards appends in order,
 * and getCards returns the live list itself.
 */
package com.lantafen;

import java.util.ArrayList;

public class CardList {
	private boolean enabled = false;
	private ArrayList<Card> cards = new ArrayList<Card>();
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public ArrayList<Card> getCards() {
		return cards;
	}
	public void addCards(ArrayList<Card> cards) {
		this.cards.addAll(cards);
	}
	public String toString() {
		return this.cards.toString();
	}
	
}
