/*
 * Models one playing card: a suit code, a numeric value, flag fields (joker, wild, selected,
 * tagged, frozen), points, rank, weight, a label and the ImageView that draws it. Ordering through
 * compareTo looks at value alone, while equals needs both suit and value to match. copy and clone
 * both return a shallow field-by-field copy made by Object.clone.
 */
package com.lantafen;

import android.annotation.TargetApi;
import android.widget.ImageView;

public class Card implements Comparable, Cloneable{

	public boolean frozen;
	int rank;
	String label;
	boolean tagged;
	int weight;
	ImageView image;
	/**
	 * Parallel to suitValues: the code at index i has the value at the same index, so the two
	 * arrays must keep the same length and order.
	 */
	String suitCodes[] = {"J", "K", "S", "F", "L"};
	int suitValues[] = {0, 1, 2, 3, 4};
	String suit;
	int value;
	boolean joker;
	boolean selected;
	boolean wild;
	int points;
	
	
	public boolean getSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public boolean getWild() {
		return wild;
	}
	// A card acts as wild while its wild flag is set (MeldChecker clears it on a natural 2); a joker always does.
	public boolean isWildCard() {
		return wild || joker;
	}
	public void setWild(boolean wild) {
		this.wild = wild;
	}
	public boolean getJoker() {
		return joker;
	}
	public void setJoker(boolean joker) {
		this.joker = joker;
	}
	public int getPoints() {
		return points;
	}
	public void setPoints(int points) {
		this.points = points;
	}
	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
	}
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public boolean getTagged() {
		return tagged;
	}
	public void setTagged(boolean tagged) {
		this.tagged = tagged;
	}
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public ImageView getImage() {
		return image;
	}
	public void setImage(ImageView imageView) {
		this.image = imageView;
	}
	public String getSuit() {
		return suit;
	}
	// Maps the suit code to its numeric value; unknown codes map to the first value
	public int getSuitValue() {
		int index = 0;
		// The loop never breaks, so the last matching code wins; for example, suit "S" matches
		// index 2 and returns 2. A null suit throws at equals.
		for(int i=0; i < suitCodes.length; i++){
			if(this.suit.equals(suitCodes[i]))
				index = i;
		}
		return suitValues[index];
	}
	public void setSuit(String suit) {
		this.suit = suit;
	}
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	public String toString()
	{
		// For example, suit "K" and value 7 give "K-7".
		return this.suit + "-" + this.value;
	}
	@TargetApi(19)
	public int compareValue(Card other)
	{
		
			// Suit plays no part, so two cards of different suits with the same value compare as
			// 0.
			return Integer.compare(this.value,  other.value);
		
		
	}
	@Override
	public boolean equals(Object other)
	{
		Card otherCard = (Card) other;
		// Only suit and value count; the flags, points and image are ignored.
		if(otherCard.suit.equals(this.suit) && otherCard.value == this.value)
			return true;
		else
			return false;
		
	}
	public Card copy()
	{
		Card newCard = null;
		try {
			// Card implements Cloneable, so this succeeds; ints and flags are copied, but the
			// image, suit string and the two suit arrays are the same objects as in the original.
			newCard = (Card) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return newCard;
	}
	public  Object clone() {
        return this.copy();
    }
	@TargetApi(19)
	public int compareTo(Object other)
	{
		// Comparable is used raw, so the argument is cast to Card.
		return compareValue((Card) other);
	}
}
