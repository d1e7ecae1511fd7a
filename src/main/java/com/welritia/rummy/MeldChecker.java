/*
 * Validates and searches same-suit runs of cards for a sequence-based card game, where cards
 * flagged wild fill gaps. checkMeldSet checks a selection on its own, and checkMeldChain checks it
 * joined to cpuSideCard. Both drop one wild card, fix ace points through setAcePoints, then need a
 * single suit from isAllHasSameCardColor and an accepted run from isRun. findSequence and
 * checkCustomSeq scan a hand for runs of three or more cards. getTopLeftRight, canReplaceWildCard
 * and valueReplace match hand cards against myMeldsList or cpuMeldsList, and the first and last
 * record the meld they used in lastMeldIndex. Several checks sort their input lists in place, and
 * even where a copy is made the Card objects are shared, so changes to wild flags and points made
 * during a check stay on the caller's cards.
 */
package com.welritia.rummy;

import android.annotation.TargetApi;
import android.os.Build;

import com.welritia.buracomultiplayer.R;
import com.lantafen.Card;
import com.lantafen.CardList;
import com.utils.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds both players' cards and melds as public mutable lists, so callers fill myMeldsList,
 * cpuMeldsList and cpuSideCard before calling the checks that read them.
 */
public class MeldChecker {

    /**
     * getTopLeftRight, canReplaceWildCard and valueReplace only test for topSide; any other side is
     * handled like the opponent's melds.
     */
    public int leftSide = 1, rightSide = 2, topSide = 3, bottomSide = 4;
    public int serverGround=50;
    public int powerValue = 0;
    public int cpuValue = 0;
    public boolean allow = true;
    public boolean start = true;
    public Card selectedCard = null;
    public ArrayList<Card> myCard = new ArrayList<Card>();
    public ArrayList<Card> openList = new ArrayList<Card>();
    public ArrayList<Card> totalDropItem = new ArrayList<Card>();
    public ArrayList<Card> proceedToClose = new ArrayList<Card>();
    public ArrayList<Card> selectedTile = new ArrayList<Card>();
    public ArrayList<Card> replaceTileList = new ArrayList<Card>();
    public ArrayList<Card> cpuCard = new ArrayList<Card>();
    public ArrayList<Card> cpuOpenList = new ArrayList<Card>();
    /**
     * The meld that checkMeldChain extends; that method sorts this list in place and can clear or
     * set wild flags on its cards.
     */
    public ArrayList<Card> cpuSideCard = new ArrayList<Card>();
    public ArrayList<Card> cpuDropItem = new ArrayList<Card>();
    /**
     * Read by getTopLeftRight, canReplaceWildCard and valueReplace for topSide calls that are not
     * single; cpuMeldsList serves every other call, while isPickSingle takes its own list argument
     * instead.
     */
    public ArrayList<CardList> myMeldsList = new ArrayList<CardList>();
    public ArrayList<CardList> cpuMeldsList = new ArrayList<CardList>();
    public ArrayList<ArrayList<Card>> allMelds = new ArrayList<ArrayList<Card>>();
    public ArrayList<Integer> powerSetValue = new ArrayList<Integer>();
    public ArrayList<Integer> cpuSetValue = new ArrayList<Integer>();

    /**
     * Nineteen drawable ids, the same count as playerName, so any index from 0 to 18 is valid in
     * both arrays.
     */
    public int imgArr[] = { R.drawable.u1, R.drawable.u2, R.drawable.u3, R.drawable.u4, R.drawable.u5, R.drawable.u6, R.drawable.u7,
            R.drawable.u8, R.drawable.u9, R.drawable.u10, R.drawable.u11, R.drawable.u12, R.drawable.u13, R.drawable.u14,
            R.drawable.u15, R.drawable.u16, R.drawable.u17, R.drawable.u18, R.drawable.u19
    };


    public String[] playerName = { "Abbie", "Jason", "Mario", "Abbott", "Steven", "Agatha", "Aleksandar", "analea", "Sudeshna", "Alessandra",
            "Alissa", "Alaaeldin", "Amanda", "Ana", "Clifford", "Fallon", "Anisha", "Georgiana", "Jennifer", };

    // index of the meld that was last matched by getTopLeftRight / valueReplace
    public int lastMeldIndex = -1;



    /**
     * Counts cards whose face value is 2, whether or not they are flagged wild, unlike
     * countWildCard, which goes by the flag alone.
     */
    public int countTwos(ArrayList<Card> temp)
    {
        int wildCount=0;
        for (int i=0;i<temp.size();i++)
        {
            if(temp.get(i).getValue() ==2)
                wildCount++;
        }
        return wildCount;
    }
    /**
     * Counts cards of the given face value that are not flagged wild; checkMeldSet and
     * setAcePoints call it with 1 to count natural aces.
     */
    public int countNaturalCards(ArrayList<Card> temp, int value)
    {
        int count=0;
        for (int i=0;i<temp.size();i++)
        {
            if(temp.get(i).getValue() ==value && !temp.get(i).isWildCard())
                count++;
        }
        return count;
    }

    /**
     * Counts cards whose text equals the given card's text, the card itself included, so a result
     * of 2 means exactly one other copy is present.
     */
    public int countSameCards(ArrayList<Card> temp, Card card)
    {
        int count =0;
        for (int i=0;i<temp.size();i++)
        {
            if(temp.get(i).toString().equals(card.toString()))
                count++;
        }
        return count;
    }

    /**
     * Picks a card from temp in three passes, and the first match wins: a card held twice, then a
     * card of a last-drop meld's suit lying 3 or more points above that meld's last card, then the
     * same test against cpuMeldsList. Example: a meld ending at points 7 and a same-suit card at
     * 10 give 10 - 7 = 3, so that card is returned. With no match the first card comes back, so
     * temp must not be empty, and every meld tested must hold at least one card.
     */
    public Card getTopCard(ArrayList<Card> temp,ArrayList<CardList> lastDropMelds, ArrayList<CardList> cpuMeldsList)
    {
        for (int i=0; i<temp.size();i++)
        {
            // The first card of a twin pair is returned, before any meld is looked at.
            if(countSameCards(temp, temp.get(i))==2)
            {
                return temp.get(i);
            }
        }


        for (int i=0; i<lastDropMelds.size();i++)
        {
            for(int j=0;j<temp.size();j++)
            {
                if (lastDropMelds.get(i).getCards().get(lastDropMelds.get(i).getCards().size()-1).getSuit().equals(temp.get(j).getSuit())
                        && temp.get(j).getPoints()-lastDropMelds.get(i).getCards().get(lastDropMelds.get(i).getCards().size()-1).getPoints() >= 3)
                {
                    DebugLog.log("DIFF :: "+temp.get(j).toString()+"FROM ::"+lastDropMelds.get(i).getCards().get(lastDropMelds.get(i).getCards().size()-1));
                    return temp.get(j);
                }
            }
        }




        // Third pass, reading the cpuMeldsList argument rather than the field of the same name.
        for (int i=0; i<cpuMeldsList.size();i++)
        {
            for(int j=0;j<temp.size();j++)
            {
                if (cpuMeldsList.get(i).getCards().get(cpuMeldsList.get(i).getCards().size()-1).getSuit().equals(temp.get(j).getSuit())
                        && temp.get(j).getPoints()-cpuMeldsList.get(i).getCards().get(cpuMeldsList.get(i).getCards().size()-1).getPoints() >= 3)
                {
                    DebugLog.log("OPP DIFF :: "+temp.get(j).toString()+"OPP FROM ::"+cpuMeldsList.get(i).getCards().get(cpuMeldsList.get(i).getCards().size()-1));
                    return temp.get(j);
                }
            }
        }


        return temp.get(0);
    }


    /**
     * True for any card of face value 2 or any card whose text contains the letter J; the wild
     * flag is not consulted.
     */
    public boolean checkJoker(Card card)
    {
        boolean isJoker = false;
        if(card.toString().contains("J") || card.getValue() == 2)
        {
            isJoker = true;
        }
        return isJoker;
    }

    /**
     * All three tests must hold: one suit, consecutive face values with the ace-to-king wrap
     * handled by isSequence, and no card flagged wild.
     */
    public boolean isPerfectRunSet(ArrayList<Card> sol)
    {
        boolean isFullRun = false;
        if(isAllHasSameCardColor(sol) && isSequence(sol) && !checkWildCard(sol)) {
            isFullRun = true;
        }
        return isFullRun;
    }

    /**
     * Accepts 3 to 14 cards. selectedTile itself is sorted by points, and copy holds the same Card
     * objects, so the flag and point changes made by setAcePoints and isRun show up on the
     * caller's cards.
     */
    public boolean checkMeldSet(ArrayList<Card> selectedTile)
    {
        boolean isMeld = false;
        if (selectedTile.size() >= 3 && selectedTile.size() <=14){

            sortValues(selectedTile);

            // With exactly two 2s in mixed suits, cards of the rarer suit move to the front, still
            // ordered by points inside each suit group.
            if(countTwos(selectedTile) == 2 )
                if(!isAllHasSameCardColor(selectedTile))
                    sortPerfectSet(selectedTile);

            boolean anyWildCard = false;
            if(checkJokerAvailable(selectedTile)>=1)
            {
                anyWildCard = true;
            }
            else
            {
                anyWildCard = false;
            }
            ArrayList<Card> copy = new ArrayList<>();
            copy.addAll(selectedTile);
            // Wild cards are collected before removal so isRun still knows how many there were.
            ArrayList<Card> wildCards = wildCardOnly(copy);
            if(anyWildCard)
            {
                // sortPerfectSet puts cards of the least common suit first, so an off-suit wild
                // card sorts ahead of the main suit and is the one removeWildCard drops; only that
                // single flagged card leaves copy, and any second one stays.
                sortPerfectSet(copy);
                removeWildCard(copy);
            }

            // Points are set here only with exactly one natural ace; isRun calls setAcePoints on
            // copy again either way.
            if(countNaturalCards(selectedTile, 1)==1)
                setAcePoints(copy);

            Collections.sort(copy);

            // Both branches give the same answer: the first is taken only when copy is not one
            // suit, which already makes the second branch's test false. isRun runs up to three
            // times on the same copy, and each run may clear wild flags, so later calls can see
            // changed cards.
            if(checkJokerAvailable(selectedTile)>1
                    && !isAllHasSameCardColor(copy)
                    && !isRun(copy, anyWildCard, wildCards))
            {
                DebugLog.log("INVALID 111::: MORE THAN ONE JOKER"
                        +isAllHasSameCardColor(copy)+" "+isRun(copy, anyWildCard, wildCards));
            }
            else
            {
                DebugLog.log("INVALID 222::: MORE THAN ONE JOKER else "
                        +isAllHasSameCardColor(copy)+" "+isRun(copy, anyWildCard, wildCards));
                if(isAllHasSameCardColor(copy) && isRun(copy, anyWildCard, wildCards)) {
                    isMeld = true;
                }
            }

        }
        return isMeld;
    }



    /**
     * Accepts the sorted list when every gap in points is 1, with at most one gap of 2 allowed
     * when anyWildCard is set, standing for the removed wild card. Example with a wild card:
     * points 5, 6, 8 pass, the 6 to 8 gap using it, while 5, 7, 9 fail at the second gap of 2. A
     * one-card list returns false because the loop never runs, and an empty list throws at get(0).
     */
    private boolean isRun(ArrayList<Card> temp, boolean anyWildCard, ArrayList<Card> wildCards)
    {
        boolean consecutive = false;
        setAcePoints(temp);
        sortValues(temp);
        DebugLog.log(">>>> ALL NON JOKER ::: "+anyWildCard+" >>>>> "+temp);
        // With two or more wild cards, a wild card right after a natural ace of the same suit
        // loses its flag, and a leading wild card loses it when a same-suit 3 or 4 follows, the 4
        // leaving a gap of 2 for the other wild card. The flag is cleared on the shared Card, so
        // the change outlives this call; this step needs at least two cards.
        if(wildCards.size() >= 2 && temp.get(1).getSuit().equals(temp.get(0).getSuit()))
        {
            if(temp.get(1).isWildCard() && temp.get(0).getValue()==1 && !temp.get(0).isWildCard())
            {
                DebugLog.log(">>>> TWO JOKER CASE 11111 ::: "+temp.toString());
                temp.get(1).setWild(false);
            }
            else if(temp.get(0).isWildCard() && temp.get(1).getValue()==3)
            {
                temp.get(0).setWild(false);
                DebugLog.log(">>>> TWO JOKER CASE 11111 ::: "+temp.toString());
            }
            else if(temp.get(0).isWildCard() && temp.get(1).getValue()==4)
            {
                temp.get(0).setWild(false);
                DebugLog.log(">>>> TWO JOKER CASE 11111 ::: "+temp.toString());
            }
        }

        int previous = temp.get(0).getPoints();
        int usedWildCard =0;
        // usedWildCard lets one gap of 2 pass in the whole run; a second gap of 2 drops to the
        // else branch and fails unless an ace case applies.
        for (int i = 1; i < temp.size(); i++) {
            int current = temp.get(i).getPoints();
            int gap = current - previous;
            if (gap == 1) {
                previous = current;
                consecutive = true;
            }
            else if(usedWildCard == 0 && anyWildCard && gap == 2) {
                previous = current;
                consecutive = true;
                usedWildCard = 1;
            }
            else {
                DebugLog.log(">>>> ALL NON JOKER SORT VALUE else ::: "+current+" - "+previous);
                // previous stays 1 only while the sorted cards are still at their ace, so these cases
                // cover an ace kept at 1 beside a queen or king, or two aces both at 1.
                if(current==12 && previous==1 && usedWildCard == 0 && anyWildCard)
                {
                    DebugLog.log(">>>> ALL NON JOKER SORT VALUE ::: if ");
                }
                else if((current==1 && previous==1 && usedWildCard == 0 && anyWildCard) && (countRankCards(temp,12)==1  || countRankCards(temp,13)==1)) {

                }
                else if(current==1 && previous==1 && countRankCards(temp,13)==1) {

                }
                else
                {
                    DebugLog.log(">>>> INVALID ::: "+gap);
                    consecutive = false;
                    break;
                }
                // an ace next to a king or queen ends the check as a valid run
                consecutive = true;
                break;

            }

        }



        // Any card still flagged wild after the loop makes the result false, so a second wild card
        // is accepted only when the step above turned it natural.
        if(checkJokerAvailable(temp)>=1)
            consecutive = false;

        return consecutive;
    }

    /**
     * True only when points rise by exactly 1 from each card to the next in the given order; one
     * card gives false and an empty list throws.
     */
    public boolean isConsecutive(ArrayList<Card> temp)
    {
        boolean consecutive = false;

        int previous = temp.get(0).getPoints();
        for (int i = 1; i < temp.size(); i++) {
            int current = temp.get(i).getPoints();
            int gap = current - previous;
            if (gap == 1) {
                previous = current;
                consecutive = true;
            }
            else {
                consecutive = false;
                break;
            }
        }
        return consecutive;
    }



    /**
     * The suit comes from the first card not flagged wild, but every card, wild ones included,
     * must then match it ignoring case, so an off-suit wild card makes the result false. An empty
     * list gives false.
     */
    public boolean isAllHasSameCardColor(ArrayList<Card> temp)
    {
        boolean same = false;
        String color="";
        for (int i=0;i<temp.size();i++)
        {
            if(!temp.get(i).isWildCard())
            {
                color = temp.get(i).getSuit();
                DebugLog.log("<<<<<<<<<<<<<<< isAllHasSameCardColor "+color);
                break;
            }
        }

        DebugLog.log("<<<<<<<<<<<<<<< isAllHasSameCardColor allNonJoker "+temp);
        for (int i=0;i<temp.size();i++)
        {
            if(color.equalsIgnoreCase(temp.get(i).getSuit()))
                same = true;
            else
            {
                DebugLog.log("INVALID ::: COLOR NOT MATCH");
                same = false;
                break;
            }
        }
        return same;
    }

    /**
     * Same count as checkJokerAvailable: cards flagged wild, whatever their face value.
     */
    public int countWildCard(ArrayList<Card> temp)
    {
        int wildCount=0;
        for (int i=0;i<temp.size();i++)
        {
            if(temp.get(i).isWildCard())
                wildCount++;
        }
        return wildCount;
    }

    /**
     * Removes only the first flagged card and stops; any further flagged cards stay in the list.
     */
    public void removeWildCard(ArrayList<Card> temp)
    {
        for (int i=0;i<temp.size();i++)
        {
            if(temp.get(i).isWildCard()) {
                temp.remove(i);
                break;
            }
        }
    }

    /**
     * Tests whether selectedTile joined with cpuSideCard forms one valid run of at most 14 cards,
     * and a selection of 14 or more returns false at once. Before joining, the wild flags of 2s on
     * either side may be set or cleared to decide which 2 plays as a natural card, and cpuSideCard
     * is sorted. These changes stay on the cards and on the field even when the result is false.
     */
    public boolean checkMeldChain(ArrayList<Card> selectedTile)
    {
        boolean fits = false;
        if (selectedTile.size() >= 14){

        }else{

            // Two wild cards in the selection plus one already in the meld would make three, which
            // is refused.
            if(countWildCard(selectedTile) == 2 && countWildCard(cpuSideCard) ==1)
            {
                DebugLog.log("JORDAN ::: NO MORE THAN TWO JOKERS");
                return false;
            }

            // With one wild card on each side, the layout decides which 2 is shown as natural.
            // A lone wild card skips this path and is refused by the wild count below.
            if(countWildCard(selectedTile) == 1 && selectedTile.size() > 1 && countWildCard(cpuSideCard) ==1)
            {
                // A 2 whose value equals its points sits at points 2, so in a one-suit selection
                // that 2 is taken as natural.
                if( isAllHasSameCardColor(selectedTile) && firstCardOfValue(selectedTile, 2).getValue()==firstCardOfValue(selectedTile, 2).getPoints())
                {
                    DebugLog.log("<<<<<<<<<< if <<<<<<<  0 >>>>> ");
                    if(firstCardOfValue(selectedTile, 2) !=null)
                        firstCardOfValue(selectedTile, 2).setWild(false);
                }
                else  {
                    DebugLog.log("<<<<<<<<<< else <<<<<<<  0 >>>>> "+selectedTile.get(0).getValue()+" 1 >>>>"+selectedTile.get(1).getValue());
                    // A leading card of suit J with value 0 or 1 followed by a 3 or 4, a card of
                    // value 1 of another suit followed by a 3, or a 3 first, each clear the flag
                    // on the meld's first value-2 card; any other layout marks the selection's
                    // first 2 as wild.
                    if ((selectedTile.get(1).getValue() == 4|| selectedTile.get(1).getValue()==3)
                            && selectedTile.get(0).getSuit().equals("J") && (selectedTile.get(0).getValue() == 0 || selectedTile.get(0).getValue() == 1)
                            )
                    {
                        if(firstCardOfValue(cpuSideCard, 2) !=null)
                        {
                            firstCardOfValue(cpuSideCard, 2).setWild(false);
                        }
                    }
                    else if (selectedTile.get(1).getValue()== 3 && !selectedTile.get(0).getSuit().equals("J") && selectedTile.get(0).getValue()==1)
                    {
                        if(firstCardOfValue(cpuSideCard, 2) !=null)
                            firstCardOfValue(cpuSideCard, 2).setWild(false);
                    }
                    else if(selectedTile.get(0).getValue()==3)
                    {
                        if(firstCardOfValue(cpuSideCard, 2) !=null)
                            firstCardOfValue(cpuSideCard, 2).setWild(false);
                    }
                    else {
                        DebugLog.log("<<<<<<<<<< else 11 <<<<<<< ");
                        if(firstCardOfValue(selectedTile, 2) !=null)
                            firstCardOfValue(selectedTile, 2).setWild(true);
                    }

                }
            }

            // After sorting, the meld's first two cards are tested: a natural ace followed by a 2,
            // or a 2 followed by a 3, all of one suit, makes that 2 natural when the selection
            // brings exactly one wild card.
            Collections.sort(cpuSideCard);
            if(checkJokerAvailable(selectedTile) ==1 && cpuSideCard.size()>1 && cpuSideCard.get(0).getValue() == 1 && !cpuSideCard.get(0).isWildCard() && cpuSideCard.get(1).getValue() == 2
                    && isAllHasSameCardColor(cpuSideCard) )
            {
                cpuSideCard.get(1).setWild(false);
            }
            else if (checkJokerAvailable(selectedTile) ==1 && cpuSideCard.size()>1 && cpuSideCard.get(0).getValue() == 2 && cpuSideCard.get(1).getValue() == 3 && isAllHasSameCardColor(cpuSideCard))
            {
                cpuSideCard.get(0).setWild(false);
            }

            ArrayList<Card> copy = new ArrayList<>();
            copy.addAll(selectedTile);
            copy.addAll(cpuSideCard);

            // The 14-card cap applies to the joined run and is checked before any wild card is
            // removed.
            if(copy.size()>14)
                return false;


            boolean anyWildCard = false;
            if(checkJokerAvailable(copy)>=1)
            {
                anyWildCard = true;
                DebugLog.log(">>>> JOKER FOUNDDDD ::: "+checkJokerAvailable(copy));
            }
            else
            {
                anyWildCard = false;
            }

            ArrayList<Card> meldCard = new ArrayList<>();
            meldCard.addAll(copy);

            ArrayList<Card> wildCards = wildCardOnly(copy);

            Collections.sort(copy);
            sortPerfectSet(meldCard);

            // The same two-wild handling as in isRun runs here on the full joined list, before one
            // wild card is removed, because isRun only sees the list after that removal.
            if(anyWildCard)
            {
                if(countWildCard(meldCard)>=2)
                    if(meldCard.get(1).getSuit().equals(meldCard.get(0).getSuit()))
                    {
                        if(meldCard.get(1).isWildCard() && meldCard.get(0).getValue()==1 && !meldCard.get(0).isWildCard())
                        {
                            DebugLog.log(">>>> TWO JOKER CASE 11111 ::: "+meldCard.toString());
                            meldCard.get(1).setWild(false);
                        }
                        else if(meldCard.get(0).isWildCard() && meldCard.get(1).getValue()==3)
                        {
                            meldCard.get(0).setWild(false);
                            DebugLog.log(">>>> TWO JOKER CASE 2222 ::: "+meldCard.toString());
                        }
                        else if(meldCard.get(0).isWildCard() && meldCard.get(1).getValue()==4)
                        {
                            meldCard.get(0).setWild(false);
                            DebugLog.log(">>>> TWO JOKER CASE 3333 ::: "+meldCard.toString());
                        }
                    }
                removeWildCard(meldCard);
            }

            DebugLog.log(">>>> ALL JOKER CARDS ::: "+wildCards);
            DebugLog.log(">>>> ALL NORMAL CARDS ::: "+meldCard);
            Collections.sort(meldCard);
            // Valid only when the rest is one suit, at most one flagged wild card remains, and
            // isRun accepts the gaps.
            fits = (isAllHasSameCardColor(meldCard) && !(checkJokerAvailable(meldCard)>1)) && isRun(meldCard, anyWildCard, wildCards);

        }

        return fits;
    }




    /**
     * Compares each neighbouring pair of a sorted copy by suit, ignoring case. Since every pair
     * must match, the result is true only when all cards share one suit, and it is true for an
     * empty or one-card list. The caller's list is not reordered.
     */
    public boolean isPerfectMelds(ArrayList<Card> temp)
    {
        boolean same = true;
        ArrayList<Card> sorted = new ArrayList<>();
        sorted.addAll(temp);
        for (int i=0;i<temp.size();i++)
        {
            if(temp.size()-1 == i)
            {

            }
            else
            {
                Collections.sort(sorted);
                if(sorted.get(i).getSuit().equalsIgnoreCase(sorted.get(i + 1).getSuit()))
                    same = true;
                else
                {
                    same = false;
                    break;
                }
            }

        }
        return same;

    }

    /**
     * Works on face values, not points, and counts wild cards at their own value. When the lowest
     * value is 1 and the highest 13, the ace is dropped and the rest must be consecutive, so 1,
     * 12, 13 passes while 1, 11, 13 and 1, 2, 13 fail. Repeated values give a gap of 0 and fail;
     * an empty list throws.
     */
    public boolean isSequence(ArrayList<Card> temp)
    {
        ArrayList<Integer> values = new ArrayList<>();
        for (int i=0;i<temp.size();i++)
        {
            values.add(temp.get(i).getValue());
        }

        ArrayList<Integer> sortList = new ArrayList<>();
        sortList.addAll(values);
        Collections.sort(sortList);
        Collections.sort(values);
        boolean isMatch = true;

        if(sortList.get(0)==1 && sortList.get(sortList.size()-1)==13)
        {
            sortList.remove(0);
            for(int i =1;i<sortList.size();i++)
            {
                if(sortList.get(i)-sortList.get(i-1)!=1)
                {
                    isMatch = false;
                    break;
                }
            }
        }
        else
        {
            for(int i =1;i<values.size();i++)
            {
                if(values.get(i)-values.get(i-1)!=1)
                {
                    isMatch = false;
                    break;
                }
            }
        }



        return isMatch;
    }

    /**
     * Returns the first card with that face value, flagged wild or not, or null when no card has
     * it.
     */
    private Card  firstCardOfValue(ArrayList<Card> temp, int value)
    {
        Card found = null;
        for(int i =0;i<temp.size();i++)
        {
            if(temp.get(i).getValue() == value)
            {
                found = temp.get(i);
                break;
            }
        }
        return found;
    }

    public int checkJokerAvailable(ArrayList<Card> temp)
    {
        int count = 0;
        for (int i=0;i<temp.size();i++)
        {
            if(temp.get(i).isWildCard())
            {
                count++;
            }
        }
        return count;
    }


    /**
     * Sets a natural ace's points to 1 or 14 from the other ranks present, counted by points.
     * Branches are tried in order and the first that holds wins; when none holds, points stay as
     * they were. Example: ace, queen and king of one suit hold no 2, are not 13 cards and have no
     * 3, so the single-king branch sets the ace to 14 and the run reads 12, 13, 14. Ace, 2, 3 hit
     * the first branch and keep the ace at 1.
     */
    public void setAcePoints(ArrayList<Card> temp)
    {
        if(countNaturalCards(temp, 1)==1)
        {
            DebugLog.log(">>>> ACE :: 1111"+temp.toString());
            if(countRankCards(temp, 2)>=1 && countRankCards(temp, 13)==0 && countRankCards(temp, 12)==0 )
            {
                DebugLog.log(">>>> ACE :: 11");
                for (int i=0; i<temp.size();i++)
                {
                    if(temp.get(i).getValue() == 1 && !temp.get(i).isWildCard())
                    {

                        temp.get(i).setPoints(1);
                        DebugLog.log(">>>> ACE :: 1");
                    }
                }
            }  else
                if(countRankCards(temp, 13)==1 && temp.size() == 13 && isAllHasSameCardColor(temp) && countRankCards(temp, 3)==1  ){
                DebugLog.log(">>>> ACE :: 114422");

                for (int i=0; i<temp.size();i++)
                {
                    if(temp.get(i).getValue() == 1 && !temp.get(i).isWildCard())
                    {

                        temp.get(i).setPoints(1);
                        DebugLog.log(">>>> ACE :: 11422");
                    }
                }

            }
            else if( countRankCards(temp, 13)==1 && !isPerfectRunSet(temp) && countRankCards(temp, 3)==1  ){
                DebugLog.log(">>>> ACE :: 1144");

                for (int i=0; i<temp.size();i++)
                {
                    if(temp.get(i).getValue() == 1 && !temp.get(i).isWildCard())
                    {

                        temp.get(i).setPoints(14);
                        DebugLog.log(">>>> ACE :: 114");
                    }
                }

            }else if( countRankCards(temp, 13)==1 ){
                DebugLog.log(">>>> ACE :: 144 ");

                for (int i=0; i<temp.size();i++)
                {
                    if(temp.get(i).getValue() == 1 && !temp.get(i).isWildCard())
                    {

                        temp.get(i).setPoints(14);
                        DebugLog.log(">>>> ACE :: 14");
                    }
                }

            }
            else if(countRankCards(temp, 3)==1 && countRankCards(temp, 13)==0 )
            {
                DebugLog.log(">>>> ACE :: 177");
                for (int i=0; i<temp.size();i++)
                {
                    if(temp.get(i).getValue() == 1 && !temp.get(i).isWildCard())
                    {

                        temp.get(i).setPoints(1);
                        DebugLog.log(">>>> ACE :: 17");
                    }
                }
            }else if(countRankCards(temp, 3)==1 && countRankCards(temp, 4)==1)
            {
                DebugLog.log(">>>> ACE :: 166");
                for (int i=0; i<temp.size();i++)
                {
                    if(temp.get(i).getValue() == 1 && !temp.get(i).isWildCard())
                    {
                        temp.get(i).setPoints(1);
                        DebugLog.log(">>>> ACE :: 16");
                    }
                }
            }
            else if(countRankCards(temp, 12)==1 && countRankCards(temp, 2)==0)
            {
                DebugLog.log(">>>> ACE :: 155");
                for (int i=0; i<temp.size();i++)
                {
                    if(temp.get(i).getValue() == 1 && !temp.get(i).isWildCard())
                    {
                        temp.get(i).setPoints(14);
                        DebugLog.log(">>>> ACE :: 15");
                    }
                }
            }
            DebugLog.log(">>>> ACE :: 2222 "+temp.toString());
        }
        else if(countNaturalCards(temp, 1)==2)
        {
            DebugLog.log(">>>> ACE :: 3333");
            for (int i=0; i<temp.size();i++)
            {
                if(temp.get(i).getPoints() == 14 && !temp.get(i).isWildCard())
                {
                    temp.get(i).setPoints(1);
                }
            }

            // first ace becomes high, second ace stays low
            int aceCount=1;
            for (int i=0; i<temp.size();i++)
            {
                if(aceCount==1 && temp.get(i).getValue() == 1 && !temp.get(i).isWildCard())
                {
                    aceCount++;
                    temp.get(i).setPoints(14);
                }
                else if(aceCount==2 && temp.get(i).getValue() == 1 && !temp.get(i).isWildCard())
                {
                    temp.get(i).setPoints(1);
                }
            }
        }
    }

    /**
     * Counts by points, not face value. For points 1 wild cards are skipped, and for any other
     * points they are counted, so a wild card counts whenever its points equal the value asked
     * for.
     */
    public int countRankCards(ArrayList<Card> temp, int point)
    {
        int count=0;
        for (int i=0; i<temp.size();i++)
        {
            if(point == 1 )
            {
                if( temp.get(i).getPoints() == point && !temp.get(i).isWildCard())
                    count++;
            }
            else {
                if (temp.get(i).getPoints() == point) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Sorts in place by points ascending; Collections.sort is stable, so cards with equal points
     * keep their earlier order.
     */
    public void sortValues(ArrayList<Card> temp)
    {

        Collections.sort(temp, new Comparator<Card>() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public int compare(final Card object1, final Card object2) {
                return Integer.compare(object1.getPoints(), object2.getPoints());
            }
        });
    }

    /**
     * Sorts in place by suit value; being stable, it keeps the earlier order inside each suit,
     * which sortData relies on.
     */
    public void sortBySuit(ArrayList<Card> temp)
    {

        Collections.sort(temp, new Comparator<Card>() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public int compare(final Card object1, final Card object2) {
                return Integer.compare(object1.getSuitValue(), object2.getSuitValue());
            }
        });
    }

    /**
     * Orders cards by how many cards of their own suit the list holds, fewest first, then by
     * points. Example: hearts 5, 6, 7 and a lone spade 2 sort as spade 2, then hearts 5, 6, 7.
     */
    public void sortPerfectSet(ArrayList<Card> temp)
    {

        Collections.sort(temp, new Comparator<Card>() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public int compare(final Card object1, final Card object2) {
                int compare = Integer.compare(countSuitCards(object1.getSuit(), temp), countSuitCards(object2.getSuit(), temp));
                return compare == 0 ? Integer.compare(object1.getPoints(), object2.getPoints()) : compare;
            }
        });

    }

    /**
     * Counts cards whose suit text equals the given suit exactly, case included.
     */
    private int countSuitCards(String suit, ArrayList<Card> temp)
    {
        int count =0;
        for (Card card : temp)
        {
            if (card.getSuit().contentEquals(suit)){
                count++;
            }
        }
        return count;
    }


    /**
     * Returns each run of three or more same-suit cards found in temp, stepping neighbour by
     * neighbour through a copy grouped by suit. Each run holds at most one wild card, placed in a
     * gap of 2 points, and a wild card used by one run is not offered to the next. Example with
     * one spare wild card: hearts 4, 5, 7 give 4 and 5, then the gap to 7 adds the wild card and
     * 7, making four cards. temp itself is not reordered.
     */
    public ArrayList<ArrayList<Card>> findSequence(ArrayList<Card> temp)
    {
        DebugLog.log(">>>>:: CARDS :: "+temp.toString());
        ArrayList<ArrayList<Card>> matches = new ArrayList<ArrayList<Card>>();
        ArrayList<Card> sortedCards = new ArrayList<>();
        ArrayList<Card> allWildCard = new ArrayList<>();
        sortedCards.addAll(temp);
        allWildCard.addAll(wildCardOnly(sortedCards));
        removeJokers(allWildCard);
        // Only flagged cards not of suit J are taken out as spares; flagged cards of suit J stay
        // in sortedCards and take part in the neighbour checks.
        sortedCards.removeAll(allWildCard);
        sortData(sortedCards);
        // Duplicates are removed after sorting because removeDuplicate compares only neighbours.
        removeDuplicate(sortedCards);
        DebugLog.log(">>>>:: TEMP CARDS :: "+sortedCards.toString());

        for (int i = 0; i < sortedCards.size() - 1; i++) {
            ArrayList<Card> item = new ArrayList<>();

            for (int j = i + 1; j < sortedCards.size(); j++) {

                {
                    // A change of suit, or a gap that no wild card can bridge, ends the current
                    // run; runs shorter than three are dropped and the scan restarts one card
                    // later.
                    if (sortedCards.get(j-1).getSuit().equalsIgnoreCase(sortedCards.get(j).getSuit())) {
                        {
                            if(sortedCards.get(j).getPoints()-sortedCards.get(j - 1).getPoints() == 1) {
                                if (!item.contains(sortedCards.get(j - 1))) {
                                    item.add(sortedCards.get(j - 1));
                                }
                                if (!item.contains(sortedCards.get(j))) {
                                    item.add(sortedCards.get(j));
                                }
                                DebugLog.log(">>>>:: TEMP MATCH :: "+item.toString());
                            }
                            else if(allWildCard.size()!=0
                                    && sortedCards.get(j).getPoints()-sortedCards.get(j - 1).getPoints() == 2
                                    && !checkWildCard(item))
                            {
                                if (!item.contains(sortedCards.get(j - 1))) {
                                    item.add(sortedCards.get(j - 1));
                                }
                                // prefer a wild card of the run's own suit to fill the gap
                                boolean sameSuitFound = false;
                                for(int l=0;l<allWildCard.size();l++)
                                {
                                    // item has no wild card yet and already holds the card before
                                    // the gap, so getFirstSuit returns the run's own suit here.
                                    if(allWildCard.get(l).getSuit().equals(getFirstSuit(item)))
                                    {
                                        item.add(allWildCard.get(l));
                                        allWildCard.remove(l);
                                        sameSuitFound=true;
                                        break;
                                    }

                                }

                                if(!sameSuitFound)
                                {
                                    item.add(allWildCard.get(0));
                                    allWildCard.remove(0);
                                }

                                if (!item.contains(sortedCards.get(j))) {
                                    item.add(sortedCards.get(j));
                                }

                            }
                            else
                                break;
                        }
                    }
                    else
                        break;
                }
            }
            if (item.size() >= 3) {
                matches.add(item);
                // The next scan starts right after the run's last card (the loop's own i++).
                i = sortedCards.indexOf(item.get(item.size() - 1));
            }
        }
        for (int i = 0; i < matches.size(); i++)
        {
            DebugLog.log(">>>>:: MATCH FOUND ::: "+matches.get(i).toString());
        }
        return matches;
    }

    /**
     * Walks backwards so removing a card does not shift the next card to be checked.
     */
    private void removeJokers(ArrayList<Card> cards)
    {

        for (int i=cards.size()-1;i>=0;i--)
        {
            if(cards.get(i).getSuit().equals("J"))
                cards.remove(i);
        }

    }


    /**
     * True as soon as one card is flagged wild; false for an empty list.
     */
    private boolean checkWildCard(ArrayList<Card> item)
    {
        boolean isWildCardAvailable = false;
        for (int i=0;i<item.size();i++)
        {
            if(item.get(i).isWildCard())
            {
                isWildCardAvailable = true;
                break;
            }
        }
        return  isWildCardAvailable;
    }



    /**
     * Returns a new list of the flagged cards in their order; the source list is left as it is.
     */
    public ArrayList<Card> wildCardOnly(ArrayList<Card> item)
    {
        ArrayList<Card> wildCards = new ArrayList<>();
        for (int i=0;i<item.size();i++)
        {
            if(item.get(i).isWildCard())
                wildCards.add(item.get(i));
        }
        return  wildCards;
    }


    /**
     * Relies on sorted input so identical cards sit side by side. Three copies of a card give two
     * neighbour matches, so two are removed and one is kept.
     */
    private void removeDuplicate(ArrayList<Card> sortedCards)
    {
        {
            ArrayList<Card> duplicates = new ArrayList<>();
            for (int j = 0; j < sortedCards.size() - 1; j++) {
                String text = sortedCards.get(j).toString();
                String nextText = sortedCards.get(j + 1).toString();
                if(text.equals(nextText))
                {
                    duplicates.add(sortedCards.get(j));
                }

            }
            // One copy of each twin goes; removeAll would take both, as twins are equal.
            for (Card card : duplicates)
                sortedCards.remove(card);
        }
    }

    /**
     * Sorts by the cards' natural order, then by suit value; the second sort is stable, so cards
     * end grouped by suit with the natural order kept inside each group.
     */
    private void sortData(ArrayList<Card> temp)
    {
        Collections.sort(temp);
        sortBySuit(temp);
    }




    /**
     * Returns at most one card from temp that extends a meld of the same suit. It fits one below
     * the meld's first card, one above its last, or as a natural ace after a king. topSide without
     * isSingle checks myMeldsList; every other case checks cpuMeldsList. lastMeldIndex records the
     * meld matched and is left untouched when the result is empty.
     */
    public ArrayList<Card> getTopLeftRight(int side,ArrayList<Card> temp, boolean isSingle)
    {
        ArrayList<Card> result = new ArrayList<>();
        if(side==topSide && !isSingle)
        {
            DebugLog.log("CHECK COLUMN :: TOP ");
            if(myMeldsList.size() == 0)
            {
                DebugLog.log("CHECK COLUMN :: MY :: 0 ");
                return result;
            }else
            {

                boolean isBreak = false;
                for (int i=0;i<temp.size();i++)
                {
                    for(int j=0;j<myMeldsList.size();j++)
                    {
                        // getFirstSuit skips the meld's first flagged card, so a wild card at the
                        // front does not decide the suit.
                        if (temp.get(i).getSuit().equals(getFirstSuit(myMeldsList.get(j).getCards())))
                        {
                            // Example: a meld 5, 6, 7 of one suit takes a same-suit 4, since 5 - 4
                            // = 1, or an 8, since 8 - 7 = 1.
                            if(myMeldsList.get(j).getCards().get(0).getPoints()-temp.get(i).getPoints() == 1)
                            {
                                lastMeldIndex = j;
                                result.add(temp.get(i));
                            }
                            else if(temp.get(i).getPoints()-myMeldsList.get(j).getCards().get(myMeldsList.get(j).getCards().size()-1).getPoints() == 1)
                            {
                                lastMeldIndex = j;
                                result.add(temp.get(i));

                            }else if(temp.get(i).getPoints() == 1 && !temp.get(i).isWildCard() && myMeldsList.get(j).getCards().get(myMeldsList.get(j).getCards().size()-1).getPoints()==13)
                            {
                                // The ace's points are set to 14 on the card in temp itself, so
                                // the caller's card now reads as high.
                                temp.get(i).setPoints(14);
                                lastMeldIndex = j;
                                result.add(temp.get(i));
                            }
                            else
                            {
                                // continue tries the same card against the next meld; a match sets
                                // isBreak and ends both loops.
                                continue;
                            }
                            isBreak = true;
                            break;
                        }
                    }

                    if (isBreak)
                    {
                        break;
                    }

                }
            }
        }else{
            DebugLog.log("CHECK COLUMN :: LEFT RIGHT ");
            if(cpuMeldsList.size() == 0)
            {
                DebugLog.log("CHECK COLUMN :: ROBO :: 0 ");
                return result;
            }
            else {

                boolean isBreak = false;
                for (int i = 0; i < temp.size(); i++) {
                    for (int j = 0; j < cpuMeldsList.size(); j++) {
                        if (temp.get(i).getSuit().equals(getFirstSuit(cpuMeldsList.get(j).getCards()))) {
                            if (cpuMeldsList.get(j).getCards().get(0).getPoints() - temp.get(i).getPoints() == 1) {
                                lastMeldIndex = j;
                                result.add(temp.get(i));
                            } else if (temp.get(i).getPoints() - cpuMeldsList.get(j).getCards().get(cpuMeldsList.get(j).getCards().size() - 1).getPoints() == 1) {
                                DebugLog.log("KKKK SORT VALUE CARD ::: "+temp.get(i).getPoints());
                                DebugLog.log("KKKK SORT VALUE COLUMN ::: " + cpuMeldsList.get(j).getCards().get(cpuMeldsList.get(j).getCards().size() - 1).getPoints());
                                lastMeldIndex = j;
                                result.add(temp.get(i));
                            }
                            else if (!temp.get(i).isWildCard() && temp.get(i).getPoints() == 1 && cpuMeldsList.get(j).getCards().get(cpuMeldsList.get(j).getCards().size() - 1).getPoints() == 13) {
                                temp.get(i).setPoints(14);
                                lastMeldIndex = j;
                                result.add(temp.get(i));
                            }
                            else {
                                continue;
                            }
                            isBreak = true;
                            break;
                        }
                    }
                    if (isBreak) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * True when item alone holds three or more cards, when one of its cards touches a meld in
     * cpuMeldsList, or when temp and item together hold a run; the tests stop at the first that
     * holds.
     */
    public boolean isPickSafe(ArrayList<Card> temp, ArrayList<Card> item, ArrayList<CardList> cpuMeldsList)
    {
        return item.size()>=3 || isPickSingle(item, cpuMeldsList) || checkCustomSeq(item, temp);
    }

    /**
     * Same run search as findSequence, over both lists together, returning only whether a run was
     * found. Only the first flagged card leaves sortedCards, and a gap takes the first spare wild card
     * whatever its suit.
     */
    private boolean checkCustomSeq(ArrayList<Card> picked, ArrayList<Card> temp)
    {
        DebugLog.log(">>>>:: CARDS :: "+temp.toString());
        ArrayList<ArrayList<Card>> matches = new ArrayList<ArrayList<Card>>();
        ArrayList<Card> sortedCards = new ArrayList<>();
        ArrayList<Card> allWildCard = new ArrayList<>();
        sortedCards.addAll(temp);
        sortedCards.addAll(picked);
        allWildCard.addAll(wildCardOnly(sortedCards));
        removeJokers(allWildCard);
        removeWildCard(sortedCards);
        sortData(sortedCards);
        removeDuplicate(sortedCards);
        DebugLog.log(">>>>:: TEMP CARDS :: "+sortedCards.toString());


        for (int i = 0; i < sortedCards.size() - 1; i++) {
            ArrayList<Card> item = new ArrayList<>();

            for (int j = i + 1; j < sortedCards.size(); j++) {

                {
                    if (sortedCards.get(j-1).getSuit().equalsIgnoreCase(sortedCards.get(j).getSuit())) {
                        {
                            if(sortedCards.get(j).getPoints()-sortedCards.get(j - 1).getPoints() == 1) {
                                if (!item.contains(sortedCards.get(j - 1))) {
                                    item.add(sortedCards.get(j - 1));
                                }
                                if (!item.contains(sortedCards.get(j))) {
                                    item.add(sortedCards.get(j));
                                }
                                DebugLog.log(">>>>:: TEMP MATCH :: "+item.toString());
                            }
                            else if(allWildCard.size()!=0
                                    && sortedCards.get(j).getPoints()-sortedCards.get(j - 1).getPoints() == 2
                                    && !checkWildCard(item))
                            {
                                if (!item.contains(sortedCards.get(j - 1))) {
                                    item.add(sortedCards.get(j - 1));
                                }
                                item.add(allWildCard.get(0));
                                allWildCard.remove(0);
                                if (!item.contains(sortedCards.get(j))) {
                                    item.add(sortedCards.get(j));
                                }

                            }
                            else
                                break;
                        }
                    }
                    else
                        break;
                }
            }
            if (item.size() >= 3) {
                matches.add(item);
                // The next start moves past the run by its length from where this scan began, and
                // the loop then adds one more, so a three-card run found from index 0 moves the
                // next start to 4.
                i += item.size();
            }
        }
        for (int i = 0; i < matches.size(); i++)
        {
            DebugLog.log(">>>>:: MATCH FOUND ::: "+matches.get(i).toString());
        }
        return matches.size()>0;
    }


    /**
     * True when some card of item has the suit of a non-empty meld's first card and sits one or
     * two points below that card, one point above the meld's last card, or is a natural ace after
     * a king. Example: a meld starting at 6 accepts a same-suit 5 or 4. It reads the cpuMeldsList
     * argument, not the field of the same name, and returns false when that list is empty.
     */
    private boolean isPickSingle(ArrayList<Card> item, ArrayList<CardList> cpuMeldsList)
    {
        DebugLog.log("CHECK COLUMN :: LEFT RIGHT ");
        boolean fits = false;
        boolean isBreak = false;
        for (int i = 0; i < item.size(); i++) {
            if(cpuMeldsList.size() == 0)
            {
                DebugLog.log("CHECK COLUMN :: ROBO :: 0 ");
                return fits;
            }

            for (int j = 0; j < cpuMeldsList.size(); j++) {
                if(cpuMeldsList.get(j).getCards().size() == 0)
                {
                    continue;
                }

                // Unlike getTopLeftRight, the suit here comes from the meld's first card even when
                // that card is wild.
                if (item.get(i).getSuit().equals(cpuMeldsList.get(j).getCards().get(0).getSuit()))
                {
                    if(cpuMeldsList.get(j).getCards().get(0).getPoints()-item.get(i).getPoints()==1
                            ||cpuMeldsList.get(j).getCards().get(0).getPoints()-item.get(i).getPoints()==2
                            ||item.get(i).getPoints() - cpuMeldsList.get(j).getCards().get(cpuMeldsList.get(j).getCards().size() - 1).getPoints() == 1
                            ||( item.get(i).getPoints()==1 && !item.get(i).isWildCard() && cpuMeldsList.get(j).getCards().get(cpuMeldsList.get(j).getCards().size() - 1).getPoints()==13))
                    {
                        fits = true;
                        isBreak = true;
                        break;
                    }

                }

            }
            if (isBreak)
            {
                break;
            }
        }

        return fits;
    }

    /**
     * True when a natural card among cards has a meld's suit and the same points as a wild
     * card in that meld, so it could take that card's place. Changes no state. valueReplace walks
     * the same order and returns that card.
     */
    public boolean canReplaceWildCard(int side, ArrayList<Card> cards, boolean isSingle)
    {
        if(side==topSide && !isSingle)
        {
            for (int j= 0; j<myMeldsList.size();j++)
            {
                if(checkWildCard(myMeldsList.get(j).getCards()))
                {

                    for (int k=0; k<myMeldsList.get(j).getCards().size();k++)
                    {
                        // A wild card's points are compared directly with the candidate's, so a
                        // meld wild card at points 6 matches a natural 6 of the meld's suit.
                        if(myMeldsList.get(j).getCards().get(k).isWildCard()) {
                            for (int m = 0; m < cards.size(); m++)
                            {
                                if (!cards.get(m).isWildCard()
                                        && cards.get(m).getSuit().equals(getFirstSuit(myMeldsList.get(j).getCards()))
                                        && myMeldsList.get(j).getCards().get(k).getPoints() == cards.get(m).getPoints()) {
                                    return true;
                                }
                            }

                        }

                    }

                }
            }

        }else {
            for (int j= 0; j<cpuMeldsList.size();j++)
            {

                if(checkWildCard(cpuMeldsList.get(j).getCards()))
                {

                    for (int k=0; k<cpuMeldsList.get(j).getCards().size();k++)
                    {
                        if(cpuMeldsList.get(j).getCards().get(k).isWildCard()) {
                            for (int m = 0; m < cards.size(); m++)
                            {
                                if (!cards.get(m).isWildCard()
                                        && cards.get(m).getSuit().equals(getFirstSuit(cpuMeldsList.get(j).getCards()))
                                        && cpuMeldsList.get(j).getCards().get(k).getPoints() == cards.get(m).getPoints()) {
                                    return true;
                                }
                            }
                        }

                    }
                }

            }

        }

        return false;
    }

    /**
     * Returns a one-card list with the first natural card matching a wild card's suit and points
     * in a meld, and sets lastMeldIndex to that meld. The list is empty when nothing matches. The
     * search goes by meld, then wild card position, then target card.
     */
    public ArrayList<Card> valueReplace(int side, ArrayList<Card> cards, boolean isSingle)
    {
        ArrayList<Card> result = new ArrayList<>();
        if(side==topSide && !isSingle)
        {
            for (int j= 0; j<myMeldsList.size();j++)
            {

                if(checkWildCard(myMeldsList.get(j).getCards()))
                {

                    for (int k=0; k<myMeldsList.get(j).getCards().size();k++)
                    {
                        if(myMeldsList.get(j).getCards().get(k).isWildCard()) {
                            for (int m = 0; m < cards.size(); m++) {
                                if (myMeldsList.get(j).getCards().get(k).isWildCard()) {
                                    if (!cards.get(m).isWildCard()) {
                                        if (cards.get(m).getSuit().equals(getFirstSuit(myMeldsList.get(j).getCards()))
                                                && myMeldsList.get(j).getCards().get(k).getPoints() == cards.get(m).getPoints())
                                        {
                                            // lastMeldIndex is set only on a match, so an empty
                                            // result leaves the earlier index in place.
                                            lastMeldIndex = j;

                                            DebugLog.log("MY WILD CARD SORT VALUE ::: "+cards.get(m).getPoints());
                                            DebugLog.log("MY ROBOT CARD SORT VALUE ::: "+myMeldsList.get(j).getCards().get(k).getPoints());
                                            DebugLog.log("MY WILD CARD NEW SORT VALUE ::: "+myMeldsList.get(j).getCards().get(k).getPoints());

                                            result.add(cards.get(m));
                                            return result;
                                        }
                                    }
                                }

                            }

                        }

                    }


                }
            }

        }else {
            for (int j= 0; j<cpuMeldsList.size();j++)
            {

                if(checkWildCard(cpuMeldsList.get(j).getCards()))
                {

                    for (int k=0; k<cpuMeldsList.get(j).getCards().size();k++)
                    {
                        if(cpuMeldsList.get(j).getCards().get(k).isWildCard()) {
                            for (int m = 0; m < cards.size(); m++) {
                                if (cpuMeldsList.get(j).getCards().get(k).isWildCard()) {
                                    if (!cards.get(m).isWildCard()) {
                                        if (cards.get(m).getSuit().equals(getFirstSuit(cpuMeldsList.get(j).getCards()))
                                                && cpuMeldsList.get(j).getCards().get(k).getPoints() == cards.get(m).getPoints()) {
                                            lastMeldIndex = j;
                                            DebugLog.log("ROBOT WILD CARD SORT VALUE ::: "+cards.get(m).getPoints());
                                            DebugLog.log("ROBOT ROBOT CARD SORT VALUE ::: "+cpuMeldsList.get(j).getCards().get(k).getPoints());
                                            DebugLog.log("ROBOT WILD CARD NEW SORT VALUE ::: "+cpuMeldsList.get(j).getCards().get(k).getPoints());
                                            result.add(cards.get(m));
                                            return result;
                                        }
                                    }
                                }

                            }

                        }

                    }

                }

            }
        }

        return result;
    }

    /**
     * Returns the suit of the first card left after dropping the first flagged card, or NO-COLOR
     * when nothing is left. A list that starts with two wild cards takes its suit from the second
     * one. The caller's list is not changed.
     */
    private String getFirstSuit(ArrayList<Card> temp)
    {
        String suit = "NO-COLOR";
        ArrayList<Card> rest = new ArrayList<>();
        rest.addAll(temp);
        removeWildCard(rest);
        if(rest.size()!=0)
            suit = rest.get(0).getSuit();
        return suit;
    }
}
