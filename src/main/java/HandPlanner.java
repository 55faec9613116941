/**
 * Plans plays for one seat of a card game from a hand of Point cards whose y is a rank from 3 to
 * 16; isUnbeatable counts four copies of each rank and two of rank 16. recountTiles turns hand
 * into per-rank tileCounts. buildGroups then splits those counts into bombs, pair runs, straights
 * and leftover singles, pairs and triples in groupCandidates, and derives groupTotal,
 * flaggedGroupCount, kongGroupCount and waitType, so it must run before chooseNextMeld or
 * tryAllMeldTypes. chooseNextMeld picks a lead and tryAllMeldTypes a play that beats a given Card,
 * each calling shape-specific try methods in a fixed order; a success writes resultMeld,
 * consumedCount and tileUsage, and extractTiles uses tileUsage to move the chosen cards out of
 * hand. matchSourceMelds separately classifies sourceTiles into resultMeld.
 */
final class HandPlanner implements GameData
{
    /**
     * Bit mask of rule options; the code tests bits 0x20, 0x40, 0x100 and 0x200, and this class
     * only clears it, in the constructor.
     */
    int ruleFlags;
    /**
     * Compared with 0, 1 and 2: mode 0 takes its own branch in chooseNextMeld and lets tryKongMeld
     * hold bombs back, mode 1 enables the 0x40 bomb-first paths, and modes 0 and 2 share the 0x20
     * single and bomb rules.
     */
    int mode;
    /**
     * Seat number; seat 1 scans tileCounts directly in several try methods instead of using the
     * groups from buildGroups, and keeps ranks held four times out of its single and pair plays.
     */
    int playerId;
    /**
     * Cards held per rank, indexed by rank 3..16, so indices 0 to 2 stay zero; recountTiles
     * rebuilds it from hand and extractTiles lowers it as cards leave.
     */
    int[] tileCounts = new int[17];
    /**
     * Groups from buildGroups by slot: 0 singles, 1 pairs, 2 triples, 3 straights, 4 pair runs, 5
     * bombs (four of a rank, or the pair of 16s). kind holds the shape code and value the start
     * rank; slots 0 to 2 are filled in ascending rank. buildGroups may replace row 1 with a
     * shorter array.
     */
    Card[][] groupCandidates = new Card[6][20];
    /**
     * Number of filled entries in each slot of groupCandidates; entries at or past that count are
     * left over from earlier calls.
     */
    int[] groupCounts = new int[6];
    /**
     * Count of valid cards at the front of hand; recountTiles and most hand loops read only that
     * prefix.
     */
    int handSize;
    /**
     * Set by buildGroups: 1 when the bombs are at least as many as the groups that are neither
     * bombs nor flagged, 2 when there are no bombs and at most one unflagged group, 4 when there
     * are no bombs and nothing flagged, otherwise 0.
     */
    int waitType;
    /**
     * Estimated number of plays needed to empty the hand: buildGroups counts every group, lets
     * each triple absorb a single or pair, and never leaves it below 1.
     */
    int groupTotal;
    /**
     * Number of bombs in slot 5; buildGroups subtracts it from flaggedGroupCount because every
     * bomb is created flagged.
     */
    int kongGroupCount;
    int cachedWinCount;
    int cachedWaitCount;
    /**
     * Flagged (special) groups outside slot 5, as counted at the end of buildGroups.
     */
    int flaggedGroupCount;
    /**
     * Held cards: y is the rank, and x is compared with 0 and 1 for rank-16 cards and serves as
     * the tie-breaker in compactHand's sort key.
     */
    Point[] hand = new Point[20];
    int savedMeldCount;
    Point[] scratchHand = new Point[20];
    /**
     * Output of the choosers and of matchSourceMelds: kind is the shape code, value the rank of
     * the main part, and rank carries the x of a played rank-16 card as set by setWaitDetail or
     * tryLooseTile.
     */
    Card resultMeld;
    /**
     * Cards per rank taken by the chosen play; extractTiles removes that many of each rank from
     * hand. matchSourceMelds refills it from sourceTiles.
     */
    int[] tileUsage = new int[17];
    /**
     * Number of cards in the chosen play.
     */
    int consumedCount;
    /**
     * Receives the cards extractTiles takes out of hand, from index 0 and in ascending rank.
     */
    Point[] extractedTiles = new Point[20];
    int sourceSize;
    /**
     * Input to matchSourceMelds; only y is read, and only the first sourceSize entries count.
     */
    Point[] sourceTiles = new Point[20];
    /**
     * Blank card put into emptied hand slots; being static, each constructor call replaces it for
     * all instances, while slots already filled keep the earlier object.
     */
    static Point emptyTile;

    /**
     * Allocates a fresh Point for every slot of the four 20-entry arrays, so no slot is null, and
     * clears every rule bit.
     */
    HandPlanner()
    {
        resultMeld = new Card();
        emptyTile = new Point();
        for (int i = 0; i < 20; i++)
        {
            hand[i] = new Point();
            scratchHand[i] = new Point();
            extractedTiles[i] = new Point();
            sourceTiles[i] = new Point();
        }
        ruleFlags = 0;
    }

    // True when no unseen card is left that could beat this meld.
    private boolean isUnbeatable(Card last)
    {
        // needed[r] is the number of copies of rank r still unaccounted for: four per rank (two
        // for rank 16) minus those held and those counted in TrickGame.cardCounts. Example: holding one
        // 13 with two counted in TrickGame.cardCounts[13] leaves needed[13] = 1.
        int[] needed = new int[17];
        for (int rank = 3; rank <= 15; rank++)
            needed[rank] = 4 - (tileCounts[rank] + TrickGame.cardCounts[rank]);
        needed[16] = 2 - (tileCounts[16] + TrickGame.cardCounts[16]);
        // Four of a rank is treated as unbeatable outright, before any count is consulted.
        if (last.kind == 4)
            return true;
        if (last.kind == 1)
        {
            // A single below 16 is beaten by any higher rank with an unseen copy. Example: a
            // single 14 with needed[15] 0 and needed[16] 1 returns false.
            if (last.value != 16)
            {
                for (int r = last.value + 1; r <= 16; r++)
                {
                    if (needed[r] > 0)
                        return false;
                }
                return true;
            }
            // A single 16 is unbeatable when both 16s are held, when one is held and the other is
            // already counted in TrickGame.cardCounts, or when the held one has x 1; every other
            // case reaches the final false.
            if (tileCounts[16] == 2)
                return true;
            if (tileCounts[16] == 1)
            {
                if (TrickGame.cardCounts[16] > 0)
                    return true;
                for (int i = 0; i < handSize; i++)
                {
                    if (hand[i].y == 16)
                    {
                        if (hand[i].x == 1)
                            return true;
                        return false;
                    }
                }
            }
        } else if (last.kind == 2)
        {
            // A pair is beaten only by a higher rank with two or more unseen copies; at rank 16
            // that means both copies unseen.
            for (int r = last.value + 1; r <= 16; r++)
            {
                if (needed[r] > 1)
                    return false;
            }
            return true;
        } else if (last.kind == 3 || last.kind == 31 || last.kind == 32)
        {
            // Triples, alone or with attachments (kinds 3, 31 and 32), are beaten by a higher rank
            // up to 15 with three unseen copies; rank 16 is left out of the scan.
            for (int r = last.value + 1; r <= 15; r++)
            {
                if (needed[r] > 2)
                    return false;
            }
            return true;
        } else if (last.kind >= 5
                && last.kind <= 12
                && last.kind + last.value == 15)
            return true;
        return false;
    }

    /**
     * True when resultMeld is a bomb: four of a rank (kind 4) or the pair of 16s (kind 2, value
     * 16).
     */
    final boolean isComplete()
    {
        if (resultMeld.kind == 4)
            return true;
        if (resultMeld.kind == 2 && resultMeld.value == 16)
            return true;
        return false;
    }

    /**
     * Drops hand entries whose y is 17 and x is 4, and moves the rest to the front. Slots up to
     * the old handSize are filled with emptyTile. The rest is then sorted by y * 4 + x, ascending
     * when TrickGame.focusFirstCard is set and descending otherwise. Example: y 5, x 2 has key 22 and sorts
     * before y 6, x 0 (24) when ascending. Always returns 1.
     */
    final int compactHand()
    {
        int kept = 0;
        Point[] handCopy = new Point[handSize];
        for (int i = 0; i < 20; i++)
        {
            if (hand[i].y != 17 || hand[i].x != 4)
                handCopy[kept++] = hand[i];
        }
        for (int i = 0; i < handSize; i++)
        {
            if (i < kept)
                hand[i] = handCopy[i];
            else
                hand[i] = emptyTile;
        }
        handSize = kept;
        // Exchange sort over the kept prefix: each position i ends with the smallest (or largest)
        // key among positions i..handSize-1.
        for (int i = 0; i < handSize - 1; i++)
        {
            for (int j = i + 1; j < handSize; j++)
            {
                if (TrickGame.focusFirstCard)
                {
                    if (hand[i].y * 4 + hand[i].x > hand[j].y * 4 + hand[j].x)
                    {
                        Point tmp = hand[i];
                        hand[i] = hand[j];
                        hand[j] = tmp;
                    }
                } else if (hand[i].y * 4 + hand[i].x < hand[j].y * 4 + hand[j].x)
                {
                    Point tmp = hand[i];
                    hand[i] = hand[j];
                    hand[j] = tmp;
                }
            }
        }
        return 1;
    }

    /**
     * Builds a line of playerId followed by each held rank, separated by spaces, in a local
     * string.
     */
    final void describe()
    {
        String text = new StringBuffer().append("player ").append(playerId).append(" ").toString();
        for (int i = 0; i < handSize; i++)
            text = new StringBuffer().append(text).append(hand[i].y).append(" ").toString();
    }

    /**
     * Used by matchSourceMelds for two cards: the lowest held rank must hold exactly two,
     * otherwise 0; -1 only when ranks 3..16 are all zero. findTriplet and findQuad apply the same
     * rule with three and four.
     */
    private int findPair()
    {
        for (int rank = 3; rank < 17; rank++)
        {
            if (tileUsage[rank] == 2)
                return rank;
            if (tileUsage[rank] != 0)
                return 0;
        }
        return -1;
    }

    private int findTriplet()
    {
        for (int rank = 3; rank < 17; rank++)
        {
            if (tileUsage[rank] == 3)
                return rank;
            if (tileUsage[rank] != 0)
                return 0;
        }
        return -1;
    }

    private int findQuad()
    {
        for (int rank = 3; rank < 17; rank++)
        {
            if (tileUsage[rank] == 4)
                return rank;
            if (tileUsage[rank] != 0)
                return 0;
        }
        return -1;
    }

    /**
     * Returns the start of a straight covering every card: from the lowest held rank each rank
     * holds exactly one copy up to the first empty rank, nothing is held after that gap, 15 and 16
     * are empty, and five or more ranks are covered. Example: 7,8,9,10,11 returns 7; 7,8,9,10,12
     * returns 0.
     */
    private int findLongRun()
    {
        int count = 0;
        for (int rank = 15; rank < 17; rank++)
        {
            if (tileUsage[rank] != 0)
                return 0;
        }
        for (int rank = 3; rank < 15; rank++)
        {
            if (tileUsage[rank] == 1)
            {
                int runStart = rank;
                int j = rank;
                // Ranks 15 and 16 were checked empty, so this scan always meets a zero by rank 15
                // and never reads past index 16.
                while (j < 17)
                {
                    if (tileUsage[j] == 1)
                    {
                        count++;
                        j++;
                    } else
                    {
                        if (tileUsage[j] == 0)
                        {
                            for (int m = j; m < 17; m++)
                            {
                                if (tileUsage[m] != 0)
                                    return 0;
                            }
                            if (count >= 5)
                                return runStart;
                            return 0;
                        }
                        return 0;
                    }
                }
            } else if (tileUsage[rank] != 0)
                return 0;
        }
        return -1;
    }

    /**
     * Needs consecutive pairs from the lowest held rank, three or more, with nothing above them
     * and 15 and 16 empty.
     */
    private int findPairRun()
    {
        int count = 0;
        for (int rank = 15; rank < 17; rank++)
        {
            if (tileUsage[rank] != 0)
                return 0;
        }
        for (int rank = 3; rank < 15; rank++)
        {
            if (tileUsage[rank] == 2)
            {
                int runStart = rank;
                int j = rank;
                while (j < 17)
                {
                    if (tileUsage[j] == 2)
                    {
                        count++;
                        j++;
                    } else
                    {
                        if (tileUsage[j] == 0)
                        {
                            // tileUsage[j] is zero here, so the check can start at j + 1; ranks 15
                            // and 16 were already checked at the top.
                            for (int m = j + 1; m < 15; m++)
                            {
                                if (tileUsage[m] != 0)
                                    return 0;
                            }
                            if (count >= 3)
                                return runStart;
                            return 0;
                        }
                        return 0;
                    }
                }
            } else if (tileUsage[rank] != 0)
                return 0;
        }
        return -1;
    }

    /**
     * Same scan as findPairRun with triples: consecutive ranks held three times from the lowest
     * held rank, two or more of them, nothing held after the gap. Example: 8,8,8,9,9,9 returns 8.
     */
    private int findTripletRun()
    {
        int count = 0;
        for (int rank = 15; rank < 17; rank++)
        {
            if (tileUsage[rank] != 0)
                return 0;
        }
        for (int rank = 3; rank < 15; rank++)
        {
            if (tileUsage[rank] == 3)
            {
                int runStart = rank;
                int j = rank;
                while (j < 17)
                {
                    if (tileUsage[j] == 3)
                    {
                        count++;
                        j++;
                    } else
                    {
                        if (tileUsage[j] == 0)
                        {
                            for (int m = j + 1; m < 15; m++)
                            {
                                if (tileUsage[m] != 0)
                                    return 0;
                            }
                            if (count >= 2)
                                return runStart;
                            return 0;
                        }
                        return 0;
                    }
                }
            } else if (tileUsage[rank] != 0)
                return 0;
        }
        return -1;
    }

    /**
     * Lowest rank held exactly three times, other ranks ignored; for four cards the rest is one
     * card, giving a triple with a single.
     */
    private int findAnyTriplet()
    {
        for (int rank = 3; rank < 17; rank++)
        {
            if (tileUsage[rank] == 3)
                return rank;
        }
        return 0;
    }

    /**
     * Every held rank must hold three or two copies, and the triple rank is returned only when
     * both occur, which for five cards means one triple and one pair.
     */
    private int findFullHouse()
    {
        int tripletRank = 0;
        int pairRank = 0;
        for (int rank = 3; rank < 17; rank++)
        {
            if (tileUsage[rank] == 3)
                tripletRank = rank;
            else if (tileUsage[rank] == 2)
                pairRank = rank;
            else if (tileUsage[rank] != 0)
                return 0;
        }
        if (tripletRank != 0 && pairRank != 0)
            return tripletRank;
        return 0;
    }

    /**
     * A rank held four times with every other held rank held once, at least two of them; for six
     * cards that is exactly two.
     */
    private int findQuadWithSingles()
    {
        int quadRank = 0;
        int singles = 0;
        for (int rank = 3; rank < 17; rank++)
        {
            if (tileUsage[rank] == 4)
                quadRank = rank;
            else if (tileUsage[rank] == 1)
                singles++;
            else if (tileUsage[rank] != 0)
                return 0;
        }
        if (quadRank != 0 && singles >= 2)
            return quadRank;
        return 0;
    }

    /**
     * Needs two triples at consecutive ranks from the lowest triple, plus other cards totalling
     * two from ranks held fewer than three times, counted below and above the triples. Example:
     * 3,5,5,5,6,6,6,9 counts one below and one above and returns 5. A triple at 14 is passed over
     * and not counted.
     */
    private int findTripletPairCombo()
    {
        int count = 0;
        for (int rank = 3; rank < 17; rank++)
        {
            if (tileUsage[rank] == 3 && rank != 14)
            {
                int runStart = rank;
                if (tileUsage[rank + 1] != 3)
                    return 0;
                for (int m = rank + 2; m < 17; m++)
                {
                    if (tileUsage[m] < 3)
                        count += tileUsage[m];
                }
                if (count == 2)
                    return runStart;
                return 0;
            }
            if (tileUsage[rank] < 3)
                count += tileUsage[rank];
        }
        return 0;
    }

    /**
     * A quad with every other held rank a pair, at least two of them; for eight cards exactly two.
     */
    private int findQuadWithPairs()
    {
        int quadRank = 0;
        int pairs = 0;
        for (int rank = 3; rank < 17; rank++)
        {
            if (tileUsage[rank] == 4)
                quadRank = rank;
            else if (tileUsage[rank] == 2)
                pairs++;
            else if (tileUsage[rank] != 0)
                return 0;
        }
        if (quadRank != 0 && pairs >= 2)
            return quadRank;
        return 0;
    }

    /**
     * Two consecutive triples from the lowest triple, starting below 14, with every other held
     * rank a pair and exactly two pairs, as for ten cards; a rank held once or four times returns
     * 0.
     */
    private int findTripletRunWithPairs()
    {
        int count = 0;
        for (int rank = 3; rank < 17; rank++)
        {
            if (tileUsage[rank] == 3 && rank < 14)
            {
                int runStart = rank;
                if (tileUsage[rank + 1] != 3)
                    return 0;
                for (int m = rank + 2; m < 17; m++)
                {
                    if (tileUsage[m] == 2)
                        count++;
                    else if (tileUsage[m] != 0)
                        return 0;
                }
                if (count == 2)
                    return runStart;
                return 0;
            }
            if (tileUsage[rank] == 2)
                count++;
            else if (tileUsage[rank] != 0)
                return 0;
        }
        return 0;
    }

    /**
     * Three consecutive triples from the lowest triple, starting below 13 so they end by 14, plus
     * exactly three cards from ranks held fewer than three times. Example: 3,5,5,5,6,6,6,7,7,7,9,9
     * returns 5. A lowest triple at 13 or above is passed over uncounted.
     */
    private int findThreeTripletsPlus()
    {
        int count = 0;
        for (int rank = 3; rank < 17; rank++)
        {
            if (tileUsage[rank] == 3 && rank < 13)
            {
                int runStart = rank;
                if (tileUsage[rank + 1] == 3 && tileUsage[rank + 2] == 3)
                {
                    for (int m = rank + 3; m < 17; m++)
                    {
                        if (tileUsage[m] < 3)
                            count += tileUsage[m];
                    }
                    if (count == 3)
                        return runStart;
                    return 0;
                }
                return 0;
            }
            if (tileUsage[rank] < 3)
                count += tileUsage[rank];
        }
        return 0;
    }

    /**
     * Three consecutive triples starting below 13 plus exactly three pairs, with every other rank
     * empty; fifteen cards in all.
     */
    private int findThreeTripletsWithPairs()
    {
        int count = 0;
        for (int rank = 3; rank < 17; rank++)
        {
            if (tileUsage[rank] == 3 && rank < 13)
            {
                int runStart = rank;
                if (tileUsage[rank + 1] == 3 && tileUsage[rank + 2] == 3)
                {
                    for (int m = rank + 3; m < 17; m++)
                    {
                        if (tileUsage[m] == 2)
                            count++;
                        else if (tileUsage[m] != 0)
                            return 0;
                    }
                    if (count == 3)
                        return runStart;
                    return 0;
                }
                return 0;
            }
            if (tileUsage[rank] == 2)
                count++;
            else if (tileUsage[rank] != 0)
                return 0;
        }
        return 0;
    }

    /**
     * Four consecutive triples starting below 12, so ending by 14, plus exactly four cards from
     * ranks held fewer than three times.
     */
    private int findFourTripletsPlus()
    {
        int count = 0;
        for (int rank = 3; rank < 17; rank++)
        {
            if (tileUsage[rank] == 3 && rank < 12)
            {
                int runStart = rank;
                if (tileUsage[rank + 1] == 3
                        && tileUsage[rank + 2] == 3
                        && tileUsage[rank + 3] == 3)
                {
                    for (int m = rank + 4; m < 17; m++)
                    {
                        if (tileUsage[m] < 3)
                            count += tileUsage[m];
                    }
                    if (count == 4)
                        return runStart;
                    return 0;
                }
                return 0;
            }
            if (tileUsage[rank] < 3)
                count += tileUsage[rank];
        }
        return 0;
    }

    /**
     * Four consecutive triples starting below 12 plus exactly four pairs, nothing else held;
     * twenty cards in all.
     */
    private int findFourTripletsWithPairs()
    {
        int count = 0;
        for (int rank = 3; rank < 17; rank++)
        {
            if (tileUsage[rank] == 3 && rank < 12)
            {
                int runStart = rank;
                if (tileUsage[rank + 1] == 3
                        && tileUsage[rank + 2] == 3
                        && tileUsage[rank + 3] == 3)
                {
                    for (int m = rank + 4; m < 17; m++)
                    {
                        if (tileUsage[m] == 2)
                            count++;
                        else if (tileUsage[m] != 0)
                            return 0;
                    }
                    if (count == 4)
                        return runStart;
                    return 0;
                }
                return 0;
            }
            if (tileUsage[rank] == 2)
                count++;
            else if (tileUsage[rank] != 0)
                return 0;
        }
        return 0;
    }

    // Classifies sourceTiles into resultMeld: 1 if recognised, 0 if not, -1 for unsupported sizes.
    final int matchSourceMelds()
    {
        // tileUsage is the same field the choosers write, so classifying here replaces any play
        // they left in it.
        for (int i = 0; i < 17; i++)
            tileUsage[i] = 0;
        for (int i = 0; i < sourceSize; i++)
            tileUsage[sourceTiles[i].y]++;
        // Kind codes: 1 to 4 are that many of one rank, 5 to 12 straights of that length, and
        // larger codes spell their parts as digits, such as 31 triple and single, 32 triple and
        // pair, 222 three consecutive pairs, 411 quad and two singles. Within a size the shapes
        // are tried in order and the first match wins.
        switch (sourceSize)
        {
        case 1:
            resultMeld.kind = 1;
            resultMeld.value = sourceTiles[0].y;
            return 1;

        case 2:
        {
            int pair;
            if ((pair = findPair()) != 0)
            {
                resultMeld.kind = 2;
                resultMeld.value = pair;
                return 1;
            }
            return 0;
        }

        case 3:
        {
            int triplet;
            if ((triplet = findTriplet()) != 0)
            {
                resultMeld.kind = 3;
                resultMeld.value = triplet;
                return 1;
            }
            return 0;
        }

        case 4:
        {
            int quad;
            if ((quad = findQuad()) != 0)
            {
                resultMeld.kind = 4;
                resultMeld.value = quad;
                return 1;
            }
            int triplet;
            if ((triplet = findAnyTriplet()) != 0)
            {
                resultMeld.kind = 31;
                resultMeld.value = triplet;
                return 1;
            }
            return 0;
        }

        case 5:
        {
            int run;
            if ((run = findLongRun()) != 0)
            {
                resultMeld.kind = 5;
                resultMeld.value = run;
                return 1;
            }
            int house;
            if ((house = findFullHouse()) != 0)
            {
                resultMeld.kind = 32;
                resultMeld.value = house;
                return 1;
            }
            return 0;
        }

        case 6:
        {
            // Six cards: a straight, then three consecutive pairs (222), two consecutive triples
            // (33), or a quad with two singles (411).
            int run;
            if ((run = findLongRun()) != 0)
            {
                resultMeld.kind = 6;
                resultMeld.value = run;
                return 1;
            }
            int pairRun;
            if ((pairRun = findPairRun()) != 0)
            {
                resultMeld.kind = 222;
                resultMeld.value = pairRun;
                return 1;
            }
            int tripletRun;
            if ((tripletRun = findTripletRun()) != 0)
            {
                resultMeld.kind = 33;
                resultMeld.value = tripletRun;
                return 1;
            }
            int quadSingles;
            if ((quadSingles = findQuadWithSingles()) != 0)
            {
                resultMeld.kind = 411;
                resultMeld.value = quadSingles;
                return 1;
            }
            return 0;
        }

        case 7:
        {
            int run;
            if ((run = findLongRun()) != 0)
            {
                resultMeld.kind = 7;
                resultMeld.value = run;
                return 1;
            }
            return 0;
        }

        case 8:
        {
            int run;
            if ((run = findLongRun()) != 0)
            {
                resultMeld.kind = 8;
                resultMeld.value = run;
                return 1;
            }
            int pairRun;
            if ((pairRun = findPairRun()) != 0)
            {
                resultMeld.kind = 2222;
                resultMeld.value = pairRun;
                return 1;
            }
            int tripletPair;
            if ((tripletPair = findTripletPairCombo()) != 0)
            {
                resultMeld.kind = 3311;
                resultMeld.value = tripletPair;
                return 1;
            }
            int quadPairs;
            if ((quadPairs = findQuadWithPairs()) != 0)
            {
                resultMeld.kind = 422;
                resultMeld.value = quadPairs;
                return 1;
            }
            return 0;
        }

        case 9:
        {
            int run;
            if ((run = findLongRun()) != 0)
            {
                resultMeld.kind = 9;
                resultMeld.value = run;
                return 1;
            }
            int tripletRun;
            if ((tripletRun = findTripletRun()) != 0)
            {
                resultMeld.kind = 333;
                resultMeld.value = tripletRun;
                return 1;
            }
            return 0;
        }

        case 10:
        {
            int run;
            if ((run = findLongRun()) != 0)
            {
                resultMeld.kind = 10;
                resultMeld.value = run;
                return 1;
            }
            int pairRun;
            if ((pairRun = findPairRun()) != 0)
            {
                resultMeld.kind = 22222;
                resultMeld.value = pairRun;
                return 1;
            }
            int tripletRunPairs;
            if ((tripletRunPairs = findTripletRunWithPairs()) != 0)
            {
                resultMeld.kind = 3322;
                resultMeld.value = tripletRunPairs;
                return 1;
            }
            return 0;
        }

        case 11:
        {
            int run;
            if ((run = findLongRun()) != 0)
            {
                resultMeld.kind = 11;
                resultMeld.value = run;
                return 1;
            }
            return 0;
        }

        case 12:
        {
            int run;
            if ((run = findLongRun()) != 0)
            {
                resultMeld.kind = 12;
                resultMeld.value = run;
                return 1;
            }
            int pairRun;
            if ((pairRun = findPairRun()) != 0)
            {
                resultMeld.kind = 222222;
                resultMeld.value = pairRun;
                return 1;
            }
            int tripletRun;
            if ((tripletRun = findTripletRun()) != 0)
            {
                resultMeld.kind = 3333;
                resultMeld.value = tripletRun;
                return 1;
            }
            int threeTripletsPlus;
            if ((threeTripletsPlus = findThreeTripletsPlus()) != 0)
            {
                resultMeld.kind = 333111;
                resultMeld.value = threeTripletsPlus;
                return 1;
            }
            return 0;
        }

        // No shape of 13, 17 or 19 cards is recognised.
        case 13:
            return 0;

        case 14:
        {
            int pairRun;
            if ((pairRun = findPairRun()) != 0)
            {
                resultMeld.kind = 2222222;
                resultMeld.value = pairRun;
                return 1;
            }
            return 0;
        }

        case 15:
        {
            int tripletRun;
            if ((tripletRun = findTripletRun()) != 0)
            {
                resultMeld.kind = 33333;
                resultMeld.value = tripletRun;
                return 1;
            }
            int threeTripletsPairs;
            if ((threeTripletsPairs = findThreeTripletsWithPairs()) != 0)
            {
                resultMeld.kind = 333222;
                resultMeld.value = threeTripletsPairs;
                return 1;
            }
            return 0;
        }

        case 16:
        {
            int pairRun;
            if ((pairRun = findPairRun()) != 0)
            {
                resultMeld.kind = 22222222;
                resultMeld.value = pairRun;
                return 1;
            }
            int fourTripletsPlus;
            if ((fourTripletsPlus = findFourTripletsPlus()) != 0)
            {
                resultMeld.kind = 33331111;
                resultMeld.value = fourTripletsPlus;
                return 1;
            }
            return 0;
        }

        case 17:
            return 0;

        case 18:
        {
            int pairRun;
            if ((pairRun = findPairRun()) != 0)
            {
                resultMeld.kind = 222222222;
                resultMeld.value = pairRun;
                return 1;
            }
            int tripletRun;
            if ((tripletRun = findTripletRun()) != 0)
            {
                resultMeld.kind = 333333;
                resultMeld.value = tripletRun;
                return 1;
            }
            return 0;
        }

        case 19:
            return 0;

        case 20:
        {
            int fourTripletsPairs;
            if ((fourTripletsPairs = findFourTripletsWithPairs()) != 0)
            {
                resultMeld.kind = 33332222;
                resultMeld.value = fourTripletsPairs;
                return 1;
            }
            return 0;
        }

        // Zero cards, or more than 20, fall here.
        default:
            return -1;
        }
    }

    // Splits the hand into singles (0), pairs (1), triples (2), straights (3),
    // pair runs (4) and bombs (5), then derives the group totals and wait state.
    final void buildGroups()
    {
        // Only ranks 3..15 are counted; 16 never forms four of a kind and its pair is turned into
        // a bomb in the leftover pass.
        int pairCount = 0;
        int quadCount = 0;
        for (int rank = 15; rank >= 3; rank--)
        {
            switch (tileCounts[rank])
            {
            case 2:
                pairCount++;
                break;

            case 4:
                quadCount++;
                break;
            }
        }

        // used[r] is how many cards of rank r are already in a group, so tileCounts[r] - used[r]
        // is what later passes may still take.
        int size = handSize;
        int[] used = new int[17];
        for (int i = 0; i < 6; i++)
            groupCounts[i] = 0;
        kongGroupCount = 0;
        if (quadCount > 0)
        {
            for (int rank = 3; rank <= 15; rank++)
            {
                if (tileCounts[rank] == 4)
                {
                    // Each quad becomes a flagged bomb, in ascending rank; its four cards are
                    // marked used only when hand actually holds that rank.
                    groupCandidates[5][groupCounts[5]] = new Card(4, rank, true);
                    groupCounts[5]++;
                    kongGroupCount++;
                    for (int j = 0; j < size; j++)
                    {
                        if (hand[j].y == rank)
                        {
                            used[rank] = 4;
                            break;
                        }
                    }
                }
            }
        }

        // Pair runs are looked for only when TrickGame.defaultEnabled is set and at least three pairs sit
        // among ranks 3..15.
        int pairRunLen = 0;
        int pairRunStart = 0;
        int len2 = 0;
        int start2 = 0;
        int len3 = 0;
        int start3 = 0;
        if (TrickGame.defaultEnabled && pairCount >= 3)
        {
            // pairRunLen counts consecutive ranks, starting at rank, that have two free copies,
            // and stops at the first rank lacking them or at five, the longest run kind here.
            // Example: free pairs at 5, 6 and 7 with one copy of 8 give pairRunLen 3 and start 5.
            // A start rank whose four copies are all still free is skipped.
            for (int rank = 3; rank <= 12; rank++)
            {
                pairRunLen = 0;
                if (tileCounts[rank] - used[rank] >= 2
                        && tileCounts[rank] - used[rank] != 4)
                {
                    // pairRunLen is raised before each test, so the rank that fails the test
                    // stands in for the start rank in the count.
                    for (int j = rank + 1; j <= 14 && pairRunLen < 5; j++)
                    {
                        pairRunLen++;
                        if (tileCounts[j] - used[j] < 2)
                            break;
                    }

                    if (pairRunLen >= 3)
                    {
                        pairRunStart = rank;
                        break;
                    }
                }
            }

            if (pairRunStart > 0)
            {
                int pairKind = 0;
				boolean pairSpecial = false;
                // Runs of four or five pairs are always flagged; a run of three only when it
                // starts at 11 or above.
                if (pairRunLen == 5)
                {
                    pairKind = 22222;
					pairSpecial = true;
                } else if (pairRunLen == 4)
                {
                    pairKind = 2222;
					pairSpecial = true;
                } else if (pairRunLen == 3)
                {
                    pairKind = 222;
                    if (pairRunStart >= 11)
						pairSpecial = true;
                }
                groupCandidates[4][groupCounts[4]] = new Card(pairKind, pairRunStart, pairSpecial);
                groupCounts[4]++;
                for (int j = pairRunStart; j < pairRunStart + pairRunLen; j++)
                    used[j] += 2;
            }
        }
        int seqStart = 0;
        int seqLen = 0;
        // Finds the lowest start 3..10 with free cards on five consecutive ranks up to 14,
        // counting the same way as the pair-run search; seqLen stops at 5 here and grows later.
        // Example: free cards on 3..7 give seqStart 3 and seqLen 5.
        for (int rank = 3; rank <= 10; rank++)
        {
            seqLen = 0;
            if (tileCounts[rank] - used[rank] > 0)
            {
                for (int j = rank + 1; j <= 14; j++)
                {
                    seqLen++;
                    if (tileCounts[j] - used[j] == 0 || seqLen == 5)
                        break;
                }

                if (seqLen >= 5)
                {
                    seqStart = rank;
                    break;
                }
            }
        }

        // Each straight found takes one copy per rank before the next search, so up to three
        // straights can come from three copies of the same ranks.
        if (seqStart > 0)
        {
            for (int j = seqStart; j < seqStart + seqLen; j++)
                used[j]++;

            for (int rank = 3; rank <= 10; rank++)
            {
                len2 = 0;
                if (tileCounts[rank] - used[rank] > 0)
                {
                    for (int j = rank + 1; j <= 14; j++)
                    {
                        len2++;
                        if (tileCounts[j] - used[j] == 0 || len2 == 5)
                            break;
                    }

                    if (len2 >= 5)
                    {
                        start2 = rank;
                        break;
                    }
                }
            }

            if (start2 > 0)
            {
                for (int j = start2; j < start2 + len2; j++)
                    used[j]++;

                for (int rank = 3; rank <= 10; rank++)
                {
                    len3 = 0;
                    if (tileCounts[rank] - used[rank] > 0)
                    {
                        for (int j = rank + 1; j <= 14; j++)
                        {
                            len3++;
                            if (tileCounts[j] - used[j] == 0 || len3 == 5)
                                break;
                        }

                        if (len3 >= 5)
                        {
                            start3 = rank;
                            break;
                        }
                    }
                }

                if (start3 > 0)
                {
                    for (int j = start3; j < start3 + len3; j++)
                        used[j]++;
                }
            }
        }
        // Straights are extended upward in the order found, one rank at a time while a free copy
        // remains, up to 14, so the first straight takes free copies first. Example: 3..7 with
        // free 8 and 9 becomes seqLen 7.
        if (seqStart > 0)
        {
            for (int j = seqStart + seqLen; j <= 14 && tileCounts[j] - used[j] > 0; j++)
            {
                seqLen++;
                used[j]++;
            }

            // Stored at index 0, 1 and 2 of slot 3 in that order, since groupCounts[3] started at
            // 0 and start2 and start3 can be set only when the straight before them exists.
            groupCandidates[3][groupCounts[3]++] = new Card(seqLen, seqStart);
        }
        if (start2 > 0)
        {
            for (int j = start2 + len2; j <= 14 && tileCounts[j] - used[j] > 0; j++)
            {
                len2++;
                used[j]++;
            }

            groupCandidates[3][groupCounts[3]++] = new Card(len2, start2);
        }
        if (start3 > 0)
        {
            for (int j = start3 + len3; j <= 14 && tileCounts[j] - used[j] > 0; j++)
            {
                len3++;
                used[j]++;
            }

            groupCandidates[3][groupCounts[3]++] = new Card(len3, start3);
        }
        // A straight longer than five is trimmed: its top rank comes off when held three times, or
        // twice at rank 13 or 14, and then its start rank comes off when held three times and the
        // straight is still longer than five. The trimmed cards are added to used and index 0 is
        // overwritten with the shorter straight.
        if (seqStart > 0 && seqLen > 5)
        {
            if (tileCounts[seqStart + seqLen - 1] == 3)
            {
                used[seqStart + seqLen - 1] += 2;
                seqLen--;
                groupCandidates[3][0] = new Card(seqLen, seqStart);
            } else if (tileCounts[seqStart + seqLen - 1] == 2
                    && seqStart + seqLen - 1 >= 13)
            {
                used[seqStart + seqLen - 1]++;
                seqLen--;
                groupCandidates[3][0] = new Card(seqLen, seqStart);
            }
            if (seqLen > 5 && tileCounts[seqStart] == 3)
            {
                used[seqStart] += 2;
                int newStart = seqStart + 1;
                seqLen--;
                groupCandidates[3][0] = new Card(seqLen, newStart);
            }
        }
        // Same trimming for the second straight, stored at index 1.
        if (start2 > 0 && len2 > 5)
        {
            if (tileCounts[start2 + len2 - 1] == 3)
            {
                used[start2 + len2 - 1] += 2;
                len2--;
                groupCandidates[3][1] = new Card(len2, start2);
            } else if (tileCounts[start2 + len2 - 1] == 2
                    && start2 + len2 - 1 >= 13)
            {
                used[start2 + len2 - 1]++;
                len2--;
                groupCandidates[3][1] = new Card(len2, start2);
            }
            if (len2 > 5 && tileCounts[start2] == 3)
            {
                used[start2] += 2;
                int newStart = start2 + 1;
                len2--;
                groupCandidates[3][1] = new Card(len2, newStart);
            }
        }
        // Same trimming for the third straight, stored at index 2.
        if (start3 > 0 && len3 > 5)
        {
            if (tileCounts[start3 + len3 - 1] == 3)
            {
                used[start3 + len3 - 1] += 2;
                len3--;
                groupCandidates[3][2] = new Card(len3, start3);
            } else if (tileCounts[start3 + len3 - 1] == 2
                    && start3 + len3 - 1 >= 13)
            {
                used[start3 + len3 - 1]++;
                len3--;
                groupCandidates[3][2] = new Card(len3, start3);
            }
            if (len3 > 5 && tileCounts[start3] == 3)
            {
                used[start3] += 2;
                int newStart = start3 + 1;
                len3--;
                groupCandidates[3][2] = new Card(len3, newStart);
            }
        }
        // Leftovers become singles, pairs and triples in ascending rank order, so slots 0, 1 and 2
        // are each sorted by value. The try methods rely on index 0 being the lowest. Each group
        // is flagged when isUnbeatable finds nothing left that could beat it.
        for (int rank = 3; rank <= 16; rank++)
        {
            if (tileCounts[rank] - used[rank] > 0)
            {
                int pendingRank = rank;
                int remaining;
                if ((remaining = tileCounts[rank] - used[rank]) == 1)
                {
                    groupCandidates[0][groupCounts[0]] = new Card(1, pendingRank);
                    boolean usable = isUnbeatable(groupCandidates[0][groupCounts[0]]);
                    groupCandidates[0][groupCounts[0]].special = usable;
                    groupCounts[0]++;
                    used[rank]++;
                } else if (remaining == 2)
                {
                    // A leftover pair of 16s goes to the bomb slot instead of the pair slot; a
                    // single 16 does enter slot 0.
                    if (pendingRank == 16)
                    {
                        groupCandidates[5][groupCounts[5]] = new Card(2, pendingRank, true);
                        groupCounts[5]++;
                        kongGroupCount++;
                    } else
                    {
                        groupCandidates[1][groupCounts[1]] = new Card(2, pendingRank);
                        boolean usable = isUnbeatable(groupCandidates[1][groupCounts[1]]);
                        groupCandidates[1][groupCounts[1]].special = usable;
                        groupCounts[1]++;
                    }
                    used[rank] += 2;
                } else if (remaining == 3)
                {
                    groupCandidates[2][groupCounts[2]] = new Card(3, pendingRank);
                    boolean usable = isUnbeatable(groupCandidates[2][groupCounts[2]]);
                    groupCandidates[2][groupCounts[2]].special = usable;
                    groupCounts[2]++;
                    used[rank] += 3;
                }
            }
        }

        int pairGroups = groupCounts[1];
        if (TrickGame.defaultDisabled)
        {
            // The loop repeats while at least three pairs remain. Setting pairGroups to 0 on the
            // last index ends it when no run of three was found. A run ends at rank 14.
            while (pairGroups >= 3)
            {
                int value = groupCandidates[1][0].value;
                int runLen = 1;
                for (int j = 1; j < pairGroups; j++)
                {
                    if (groupCandidates[1][j].value == value + 1 && value < 14)
                    {
                        value++;
                        runLen++;
                    } else
                    {
                        if (runLen >= 3)
                            break;
                        value = groupCandidates[1][j].value;
                        runLen = 1;
                    }
                    if (j == pairGroups - 1 && runLen < 3)
                        pairGroups = 0;
                }

                if (runLen >= 3)
                {
                    int runKind;
                    if (runLen == 3)
                        runKind = 222;
                    else if (runLen == 4)
                        runKind = 2222;
                    else if (runLen == 5)
                        runKind = 22222;
                    else
                        runKind = 222222;

                    // Example: pairs 3, 5, 6, 7 end the scan with runLen 3 at value 7, giving
                    // startValue 5 and kind 222.
                    int startValue = value - (runLen - 1);
                    groupCandidates[4][groupCounts[4]++] = new Card(runKind, startValue);

                    // Row 1 is ascending, so the run's pairs sit side by side; they are nulled
                    // from the entry matching startValue, and the survivors are packed into a new
                    // array of exactly the remaining size.
                    int idx = 0;
                    while (idx <= groupCounts[1] - runLen)
                    {
                        if (groupCandidates[1][idx].value != startValue)
                        {
                            idx++;
                            continue;
                        }
                        for (int t = 0; t < runLen; t++)
                            groupCandidates[1][idx + t] = null;
                        break;
                    }

                    Card[] remaining = new Card[groupCounts[1] - runLen];
                    int kept = 0;
                    for (int j = 0; j < groupCounts[1]; j++)
                    {
                        if (groupCandidates[1][j] != null)
                            remaining[kept++] = groupCandidates[1][j];
                    }
                    groupCandidates[1] = remaining;
                    groupCounts[1] = kept;
                    pairGroups = groupCounts[1];
                }
            }
        }

        groupTotal = 0;
        for (int t = 0; t < 6; t++)
            groupTotal += groupCounts[t];

        int nSingle = groupCounts[0];
        int nPair = groupCounts[1];
        int nTriple = groupCounts[2];
        int nRun = groupCounts[3];
        // Each triple is taken to carry one single or pair, so groupTotal drops by the smaller of
        // nTriple and nSingle + nPair. Example: two triples, one single and no pairs lower it by
        // one.
        if (nTriple > 0 && (nSingle > 0 || nPair > 0))
        {
            if (nSingle + nPair - nTriple >= 0)
                groupTotal -= nTriple;
            else
                groupTotal -= nSingle + nPair;
        }
        // With triples and straights both present, at least two plays are assumed.
        if (nTriple > 0 && nRun > 0 && groupTotal < 2)
            groupTotal = 2;
        if (groupTotal == 0)
            groupTotal = 1;
        flaggedGroupCount = 0;
        for (int t = 0; t < 6; t++)
        {
            for (int j = 0; j < groupCounts[t]; j++)
            {
                if (groupCandidates[t][j].special)
                    flaggedGroupCount++;
            }
        }
        // Every bomb is created flagged, so subtracting kongGroupCount leaves only flagged groups
        // outside slot 5.
        flaggedGroupCount -= kongGroupCount;
        // Example: groupTotal 3 with one bomb and one flagged group gives 3 - 1 - 1 = 1, not above
        // the one bomb, so waitType 1.
        waitType = 0;
        if (kongGroupCount > 0)
        {
            if (groupTotal - kongGroupCount - flaggedGroupCount <= kongGroupCount)
                waitType = 1;
        } else if (flaggedGroupCount > 0)
        {
            if (groupTotal - flaggedGroupCount <= 1)
                waitType = 2;
        } else
        {
            waitType = 4;
        }

    }

    /**
     * For each rank in ascending order, moves tileUsage[rank] cards of that rank from hand into
     * extractedTiles, putting emptyTile in their slots and lowering tileCounts; if hand holds
     * fewer cards of a rank, fewer are moved. handSize is not changed here.
     */
    final void extractTiles()
    {
        int extracted = 0;
        for (int rank = 3; rank <= 16; rank++)
        {
            int remaining = tileUsage[rank];
            int tileRank = rank;
            if (remaining > 0)
            {
                for (int j = 0; j < handSize; j++)
                {
                    if (hand[j].y == tileRank)
                    {
                        extractedTiles[extracted++] = hand[j];
                        hand[j] = emptyTile;
                        tileCounts[tileRank]--;
                        if (--remaining == 0)
                            break;
                    }
                }
            }
        }

    }

    /**
     * Picks a lead with nothing to beat and returns 1 once resultMeld, consumedCount and tileUsage
     * are set; it returns 0 only when no rank 3..16 is held. Most branches read the output of
     * buildGroups, which must reflect the current tileCounts.
     */
    final int chooseNextMeld()
    {
        clearUsage();
        int singles = 0;
        int lowestSingle = 17;
        int pairTotal = 0;
        int lowestPair = 17;
        int tripleTotal = 0;
        // floor has value 2, below every rank, so the try methods accept any group as high enough;
        // its kind is left at Card's default.
        Card floor;
        (floor = new Card()).value = 2;
        // Scanning down from 15 leaves lowestSingle and lowestPair at the lowest such rank, or 17
        // when there is none; rank 16 is not counted here.
        for (int rank = 15; rank >= 3; rank--)
        {
            switch (tileCounts[rank])
            {
            case 1:
                singles++;
                lowestSingle = rank;
                break;

            case 2:
                pairTotal++;
                lowestPair = rank;
                break;

            case 3:
                tripleTotal++;
                break;
            }
        }

        // With bombs held: two plays left leads a bomb, three plays left leads a single if any is
        // held, else a pair. The else after tryLooseTile binds to the inner if on singles.
        if (kongGroupCount > 0)
        {
            if (groupTotal == 2)
            {
                if (tryKongMeld(floor) > 0)
                    return 1;
            } else if (groupTotal == 3)
                if (singles > 0)
                {
                    if (tryLooseTile(floor) > 0)
                        return 1;
                } else if (pairTotal > 0 && tryPairMeld(floor) > 0)
                    return 1;
        }
        // With one play left the whole hand is classified and, when it forms a shape, played at
        // once; tileUsage then refers to the tileCounts array itself.
        if (groupTotal == 1)
        {
            for (int i = 0; i < handSize; i++)
                sourceTiles[i] = hand[i];

            sourceSize = handSize;
            if (matchSourceMelds() > 0)
            {
                consumedCount = handSize;
                tileUsage = tileCounts;
                return 1;
            }
        }
        int pick = -1;
        // With two plays left and something flagged, a flagged single is led first, then a flagged
        // pair; with several entries the second is checked, row index 0 being the lowest.
        if (groupTotal == 2 && flaggedGroupCount > 0)
        {
            if (groupCounts[0] == 1 && groupCandidates[0][0].special)
                pick = 0;
            else if (groupCounts[0] > 1 && groupCandidates[0][1].special)
                pick = 1;
            if (pick >= 0)
            {
                int rank = groupCandidates[0][pick].value;
                consumedCount = 1;
                resultMeld.kind = 1;
                resultMeld.value = rank;
                tileUsage[rank] = 1;
                return 1;
            }
            if (groupCounts[1] == 1 && groupCandidates[1][0].special)
                pick = 0;
            else if (groupCounts[1] > 1 && groupCandidates[1][1].special)
                pick = 1;
            if (pick >= 0)
            {
                int rank = groupCandidates[1][pick].value;
                consumedCount = 2;
                resultMeld.kind = 2;
                resultMeld.value = rank;
                tileUsage[rank] = 2;
                return 1;
            }
        }
        // Rule 0x40 in mode 1 leads a bomb if possible, else the lowest held rank of 3..14 as a
        // single.
        if ((ruleFlags & 0x40) != 0 && mode == 1)
        {
            if (tryKongMeld(floor) > 0)
                return 1;
            for (int rank = 3; rank < 15; rank++)
            {
                if (tileCounts[rank] > 0)
                {
                    int single = rank;
                    consumedCount = 1;
                    resultMeld.kind = 1;
                    resultMeld.value = single;
                    tileUsage[single] = 1;
                    return 1;
                }
            }
        }
        if (mode == 0)
        {
            // In mode 0, more than eight plays left and no 0x100 lead from whichever of singles or
            // pairs has more groups; a pair is led only when more than two pair groups exist.
            if (groupTotal > 8 && (ruleFlags & 0x100) == 0)
            {
                if (groupCounts[0] > groupCounts[1])
                {
                    if (tryLooseTile(floor) > 0)
                        return 1;
                } else if (groupCounts[1] > 2 && tryPairMeld(floor) > 0)
                    return 1;
            } else
            {
                // With two or more triples held, two consecutive triples are tried with singles or
                // pairs attached, whichever count is larger, then bare, then one triple with a
                // single or, with no singles, a pair.
                if (tripleTotal >= 2)
                {
                    if (singles >= pairTotal)
                    {
                        if (tryTripletsWithSingles(floor) > 0)
                            return 1;
                    } else if (tryTripletsWithPairs(floor) > 0)
                        return 1;
                    if (tryTripletSequence(floor) > 0)
                        return 1;
                    if (singles >= 1)
                    {
                        if (tryTripletWithKicker(floor) > 0)
                            return 1;
                    } else if (pairTotal >= 1 && tryFullHouse(floor) > 0)
                        return 1;
                }
                // Then pair runs of five and four pairs, the lowest straight group, and a run of
                // three pairs, in that order.
                if (tryQuintSet(floor) > 0)
                    return 1;
                if (tryQuadSet(floor) > 0)
                    return 1;
                if (groupCounts[3] > 0 && tryRunOfLength(floor, -1) > 0)
                    return 1;
                if (tryTripleSet(floor) > 0)
                    return 1;
                // A triple with a single is led only when the lowest single is below the lowest
                // pair or under 0x20; each else binds to the nearest if, so a full house needs no
                // singles, and a bare triple neither singles nor pairs.
                if (tripleTotal > 0)
                    if (singles > 0)
                    {
                        if ((lowestSingle < lowestPair || (ruleFlags & 0x20) != 0) && tryTripletWithKicker(floor) > 0)
                            return 1;
                    } else if (pairTotal > 0)
                    {
                        if (tryFullHouse(floor) > 0)
                            return 1;
                    } else if (tryTripletMeld(floor) > 0)
                        return 1;
                // Singles against pairs: 0x20 tries pairs first, 0x200 singles first, otherwise
                // the larger group count decides with singles winning ties; a bomb is the last try
                // before the fallback.
                if ((ruleFlags & 0x20) != 0)
                {
                    if (tryPairMeld(floor) > 0)
                        return 1;
                    if (tryLooseTile(floor) > 0)
                        return 1;
                    if (mode == 0)
                        ;
                } else if ((ruleFlags & 0x200) != 0)
                {
                    if (tryLooseTile(floor) > 0)
                        return 1;
                    if (tryPairMeld(floor) > 0)
                        return 1;
                } else if (groupCounts[0] >= groupCounts[1])
                {
                    if (tryLooseTile(floor) > 0)
                        return 1;
                } else if (tryPairMeld(floor) > 0)
                    return 1;
                if (tryKongMeld(floor) > 0)
                    return 1;
            }
        } else
        {
            // Other modes keep the same order, except that a straight is tried even without
            // straight groups and the single-or-pair choice goes by which lowest rank is lower.
            if (tripleTotal >= 2)
            {
                if (singles >= pairTotal)
                {
                    if (tryTripletsWithSingles(floor) > 0)
                        return 1;
                } else if (tryTripletsWithPairs(floor) > 0)
                    return 1;
                if (tryTripletSequence(floor) > 0)
                    return 1;
                if (singles >= 1)
                {
                    if (tryTripletWithKicker(floor) > 0)
                        return 1;
                } else if (pairTotal >= 1 && tryFullHouse(floor) > 0)
                    return 1;
            }
            if (tryQuintSet(floor) > 0)
                return 1;
            if (tryQuadSet(floor) > 0)
                return 1;
            if (tryRunOfLength(floor, -1) > 0)
                return 1;
            if (tryTripleSet(floor) > 0)
                return 1;
            if (tripleTotal > 0)
                if (singles > 0)
                {
                    if ((lowestSingle < lowestPair || (ruleFlags & 0x20) != 0) && tryTripletWithKicker(floor) > 0)
                        return 1;
                } else if (pairTotal > 0)
                {
                    if (tryFullHouse(floor) > 0)
                        return 1;
                } else if (tryTripletMeld(floor) > 0)
                    return 1;
            if ((ruleFlags & 0x20) != 0)
            {
                if (tryPairMeld(floor) > 0)
                    return 1;
                if (tryLooseTile(floor) > 0)
                    return 1;
            } else if ((ruleFlags & 0x200) != 0)
            {
                if (tryLooseTile(floor) > 0)
                    return 1;
                if (tryPairMeld(floor) > 0)
                    return 1;
            } else if (lowestSingle < lowestPair)
            {
                if (tryLooseTile(floor) > 0)
                    return 1;
            } else if (tryPairMeld(floor) > 0)
                return 1;
            if (tryKongMeld(floor) > 0)
                return 1;
        }
        // Fallback: the lowest held rank as a single, bombs and 16 included.
        for (int rank = 3; rank <= 16; rank++)
        {
            if (tileCounts[rank] > 0)
            {
                int single = rank;
                resultMeld.kind = 1;
                resultMeld.value = single;
                consumedCount = 1;
                tileUsage[single] = 1;
                return 1;
            }
        }

        return 0;
    }

    /**
     * Zeros ranks 3..16, the only indices the choosers write.
     */
    private void clearUsage()
    {
        for (int i = 3; i <= 16; i++)
            tileUsage[i] = 0;

    }

    /**
     * For a single 16, sets resultMeld.rank: with one 16 held, that card's x; with two held, 0
     * when either has an x other than 1, otherwise unchanged. The else binds to the inner if, so
     * other plays leave rank alone.
     */
    private void setWaitDetail()
    {
        if (resultMeld.kind == 1 && resultMeld.value == 16)
            if (tileCounts[16] == 1)
            {
                for (int i = 0; i < handSize; i++)
                {
                    if (hand[i].y == 16)
                    {
                        resultMeld.rank = hand[i].x;
                        return;
                    }
                }

            } else if (tileCounts[16] == 2)
            {
                for (int i = 0; i < handSize; i++)
                {
                    if (hand[i].y == 16 && hand[i].x != 1)
                    {
                        resultMeld.rank = 0;
                        return;
                    }
                }

            }
    }

    /**
     * Looks for one card above last.value, writing resultMeld and returning 1, or 0 to pass. The
     * order of cases decides what is given up: rank-16 and rank-15 answers first, then seat 1,
     * rule 0x20, the single groups, a plain 15, and last a card split from a pair.
     */
    private int tryLooseTile(Card last)
    {
        // Over a 16 only the held 16 with x 1 may answer, and not when last.rank is 1; if it is
        // not found control goes on below, where no rank exceeds 16.
        if (last.value == 16)
        {
            if (tileCounts[16] == 0 || last.rank == 1)
                return 0;
            for (int i = 0; i < handSize; i++)
            {
                if (hand[i].y == 16 && hand[i].x == 1)
                {
                    resultMeld.kind = 1;
                    resultMeld.value = 16;
                    resultMeld.rank = 1;
                    consumedCount = 1;
                    tileUsage[16] = 1;
                    return 1;
                }
            }

        } else if (last.value == 15)
        {
            // Over a 15 the only answer is a 16: played when exactly one is held, or when two are
            // held and waitType is not 1.
            if (tileCounts[16] != 1 && (tileCounts[16] != 2 || waitType == 1))
                return 0;
            resultMeld.kind = 1;
            resultMeld.value = 16;
            setWaitDetail();
            consumedCount = 1;
            tileUsage[16] = 1;
            return 1;
        }
        if (playerId == 1)
        {
            // Seat 1 plays the lowest rank above last held one to three times, keeping quads
            // whole.
            for (int i = last.value + 1; i <= 16; i++)
            {
                if (tileCounts[i] >= 1 && tileCounts[i] < 4)
                {
                    int single = i;
                    resultMeld.kind = 1;
                    resultMeld.value = single;
                    setWaitDetail();
                    consumedCount = 1;
                    tileUsage[single] = 1;
                    return 1;
                }
            }

            return 0;
        }
        // Under rule flag 0x20 in modes 0 and 2, the highest single above last is played. With
        // TrickGame.trackCardCounts set, singles for which isUnbeatable holds are passed over.
        if ((mode == 2 || mode == 0)
                && (ruleFlags & 0x20) != 0)
        {
            int idx = groupCounts[0] - 1;
            for (int i = idx; i >= 0; i--)
            {
                int rank;
                if ((rank = groupCandidates[0][i].value) > last.value && (!isUnbeatable(new Card(1, rank))
                        || !TrickGame.trackCardCounts))
                {
                    resultMeld.kind = 1;
                    resultMeld.value = rank;
                    setWaitDetail();
                    consumedCount = 1;
                    tileUsage[rank] = 1;
                    return 1;
                }
            }

        }
        if (groupCounts[0] > 0)
        {
            int count = groupCounts[0];
            for (int i = 0; i < count; i++)
            {
                // Otherwise the lowest single group above last is played. Without 0x20, a single
                // 16 over anything below 15 is swapped for a 15 when one is held. Example: last
                // 10, single group 16 and two 15s held: a 15 is played, splitting that pair.
                if (groupCandidates[0][i].value > last.value)
                {
                    int rank = groupCandidates[0][i].value;
                    Card candidate = new Card(1, rank);
                    if ((ruleFlags & 0x20) != 0)
                    {
                        if (TrickGame.trackCardCounts && !isUnbeatable(candidate))
                            continue;
                    } else if (last.value < 15 && rank == 16
                            && tileCounts[15] > 0)
                        rank = 15;
                    resultMeld.kind = 1;
                    resultMeld.value = rank;
                    setWaitDetail();
                    consumedCount = 1;
                    tileUsage[rank] = 1;
                    return 1;
                }
            }

        }
        // Under 0x20, any held rank above last that is not a bomb is played if isUnbeatable finds
        // it unbeatable.
        if ((ruleFlags & 0x20) != 0)
        {
            for (int i = 3; i <= 16; i++)
                if (tileCounts[i] > 0
                        && tileCounts[i] < 4
                        && i > last.value
                        && isUnbeatable(new Card(1, i)))
                {
                    int single = i;
                    resultMeld.kind = 1;
                    resultMeld.value = single;
                    setWaitDetail();
                    consumedCount = 1;
                    tileUsage[single] = 1;
                    return 1;
                }

        }
        // A 15 answers any rank 3..14 when held, even if it belongs to a pair, triple or bomb.
        if (tileCounts[15] > 0 && last.value >= 3 && last.value <= 14)
        {
            resultMeld.kind = 1;
            resultMeld.value = 15;
            consumedCount = 1;
            tileUsage[15] = 1;
            return 1;
        }
        if (groupCounts[1] > 0
                && ((ruleFlags & 0x20) != 0 || (ruleFlags & 0x100) != 0))
        {
            // Under 0x20 or 0x100 the highest pair group above last gives up one card.
            for (int i = groupCounts[1] - 1; i >= 0; i--)
            {
                if (groupCandidates[1][i].value > last.value)
                {
                    int rank = groupCandidates[1][i].value;
                    resultMeld.kind = 1;
                    resultMeld.value = rank;
                    consumedCount = 1;
                    tileUsage[rank] = 1;
                    return 1;
                }
            }

        }

        return 0;
    }

    /**
     * Finds a pair above last.value. Seat 1 takes the lowest rank up to 15 held two or three
     * times; other seats take the lowest pair group, then a rank among the first three of the
     * first pair run, then, under 0x20 with last.value above 0, two cards of the highest triple
     * above last.
     */
    private int tryPairMeld(Card last)
    {
        int pairRank = 0;
        if (playerId == 1)
        {
            for (int i = last.value + 1; i <= 15; i++)
            {
                if (tileCounts[i] >= 2 && tileCounts[i] < 4)
                {
                    pairRank = i;
                    resultMeld.kind = 2;
                    resultMeld.value = pairRank;
                    consumedCount = 2;
                    tileUsage[pairRank] = 2;
                    break;
                }
            }

        } else
        {
            if (groupCounts[1] > 0)
            {
                int count = groupCounts[1];
                for (int i = 0; i < count; i++)
                {
                    if (groupCandidates[1][i].value > last.value)
                    {
                        pairRank = groupCandidates[1][i].value;
                        break;
                    }
                }

            }
            if (pairRank == 0 && groupCounts[4] > 0)
            {
                int runStart;
                // Example: a run starting at 6 over a last pair of 7 gives pairRank 8, taken out
                // of that run.
                int limit = (runStart = groupCandidates[4][0].value) + 2;
                for (int i = runStart; i <= limit; i++)
                {
                    if (i > last.value)
                    {
                        pairRank = i;
                        break;
                    }
                }

            }
            if (pairRank == 0 && (ruleFlags & 0x20) != 0
                    && last.value > 0
                    && groupCounts[2] > 0)
            {
                for (int i = groupCounts[2] - 1; i >= 0; i--)
                {
                    if (groupCandidates[2][i].value > last.value)
                    {
                        pairRank = groupCandidates[2][i].value;
                        break;
                    }
                }

            }
        }
        if (pairRank > 0)
        {
            resultMeld.kind = 2;
            resultMeld.value = pairRank;
            consumedCount = 2;
            tileUsage[pairRank] = 2;
            return 1;
        }

        return 0;
    }

    /**
     * Lowest triple group above last.value; bombs and pair runs are not broken up for it.
     */
    private int tryTripletMeld(Card last)
    {
        if (groupCounts[2] <= 0)
            return 0;
        if (groupCounts[2] > 0)
        {
            int count = groupCounts[2];
            for (int i = 0; i < count; i++)
            {
                if (groupCandidates[2][i].value > last.value)
                {
                    int rank = groupCandidates[2][i].value;
                    resultMeld.kind = 3;
                    resultMeld.value = rank;
                    consumedCount = 3;
                    tileUsage[rank] = 3;
                    return 1;
                }
            }

        }

        return 0;
    }

    /**
     * Plays the first bomb in slot 5 above last.value; quads sit there in ascending rank and the
     * pair of 16s, added in the leftover pass, comes last. In mode 0, seats other than 1 hold
     * bombs back while two or more groups that are neither bombs nor flagged remain.
     */
    private int tryKongMeld(Card last)
    {
        if (groupCounts[5] == 0)
            return 0;
        if (mode == 0 && playerId != 1
                && groupTotal - flaggedGroupCount - kongGroupCount >= 2)
            return 0;
        if (groupCounts[5] > 0)
        {
            int count = groupCounts[5];
            for (int i = 0; i < count; i++)
            {
                if (groupCandidates[5][i].value > last.value)
                {
                    int rank;
                    // consumedCount takes the kind, which equals the card count: 2 for the pair of
                    // 16s, 4 for a quad.
                    if ((rank = groupCandidates[5][i].value) == 16)
                        resultMeld.kind = 2;
                    else
                        resultMeld.kind = 4;
                    resultMeld.value = rank;
                    consumedCount = resultMeld.kind;
                    if (rank == 16)
                        tileUsage[rank] = 2;
                    else
                        tileUsage[rank] = 4;
                    return 1;
                }
            }

        }

        return 0;
    }

    /**
     * Triple group above last plus one card: the lowest single or, with no singles, one card of
     * the lowest pair. When leading (last.value below 3) without 0x20, a triple of 15 waits while
     * more than two unflagged non-bomb groups remain, and 13 or above while more than four; a
     * kicker of 15 or 16 waits while three or more remain. A hold returns 0 without trying a
     * higher triple.
     */
    private int tryTripletWithKicker(Card last)
    {
        if (groupCounts[2] > 0 && handSize >= 4)
        {
            if (groupCounts[2] > 0)
            {
                int count = groupCounts[2];
                for (int i = 0; i < count; i++)
                {
                    if (groupCandidates[2][i].value > last.value)
                    {
                        int rank = groupCandidates[2][i].value;
                        if (last.value < 3 && (ruleFlags & 0x20) == 0)
                        {
                            if (rank == 15
                                    && groupTotal - kongGroupCount - flaggedGroupCount > 2)
                                return 0;
                            if (rank >= 13
                                    && groupTotal - kongGroupCount - flaggedGroupCount > 4)
                                return 0;
                        }
                        int kicker;
                        if (groupCounts[0] > 0)
                        {
                            if ((kicker = groupCandidates[0][0].value) >= 15
                                    && groupTotal - kongGroupCount - flaggedGroupCount >= 3)
                                return 0;
                        } else
                        {
                            // With no singles and no pairs there is nothing to attach, so 0
                            // whatever other groups exist.
                            if (groupCounts[1] <= 0)
                            {
                                if (groupCounts[2] > 0)
                                    return 0;
                                if (groupCounts[3] > 0)
                                    return 0;
                                else
                                    return 0;
                            }
                            if ((kicker = groupCandidates[1][0].value) >= 15
                                    && groupTotal - kongGroupCount - flaggedGroupCount >= 3)
                                return 0;
                        }
                        if (rank > 0 && kicker > 0)
                        {
                            resultMeld.kind = 31;
                            resultMeld.value = rank;
                            consumedCount = 4;
                            tileUsage[rank] = 3;
                            tileUsage[kicker] = 1;
                            return 1;
                        }
                    }
                }

            }

            return 0;
        }

        return 0;
    }

    /**
     * Lowest triple group above last with the lowest pair group. Without 0x20 a triple of 15 waits
     * while more than two unflagged non-bomb groups remain; when leading, a triple of 13 or above
     * waits while more than four do.
     */
    private int tryFullHouse(Card last)
    {
        if (groupCounts[2] > 0 && handSize >= 5)
        {
            if (groupCounts[2] > 0)
            {
                int count = groupCounts[2];
                for (int i = 0; i < count; i++)
                {
                    if (groupCandidates[2][i].value > last.value)
                    {
                        int rank;
                        if ((rank = groupCandidates[2][i].value) == 15
                                && groupTotal - kongGroupCount - flaggedGroupCount > 2
                                && (ruleFlags & 0x20) == 0)
                            return 0;
                        if (last.value < 3 && rank >= 13
                                && groupTotal - kongGroupCount - flaggedGroupCount > 4)
                            return 0;
                        if (groupCounts[1] <= 0)
                            return 0;
                        int kicker = groupCandidates[1][0].value;
                        if (rank > 0 && kicker > 0)
                        {
                            resultMeld.kind = 32;
                            resultMeld.value = rank;
                            consumedCount = 5;
                            tileUsage[rank] = 3;
                            tileUsage[kicker] = 2;
                            return 1;
                        }
                    }
                }

            }

            return 0;
        }

        return 0;
    }

    /**
     * Quad bomb above last with the two lowest single groups; a lone pair-of-16s bomb cannot
     * serve, and reaching a quad of 15 returns 0.
     */
    private int tryKongWithSingles(Card last)
    {
        if (groupCounts[5] > 0 && handSize >= 6)
        {
            if (groupCounts[5] == 1 && groupCandidates[5][0].value == 16)
                return 0;
            if (groupCounts[5] > 0)
            {
                int count = groupCounts[5];
                for (int i = 0; i < count; i++)
                {
                    if (groupCandidates[5][i].value > last.value)
                    {
                        int rank;
                        if ((rank = groupCandidates[5][i].value) == 15)
                            return 0;
                        resultMeld.kind = 411;
                        resultMeld.value = rank;
                        consumedCount = 6;
                        if (groupCounts[0] < 2)
                            return 0;
                        int firstKicker = groupCandidates[0][0].value;
                        int secondKicker = groupCandidates[0][1].value;
                        if (rank > 0 && firstKicker > 0 && secondKicker > 0)
                        {
                            tileUsage[rank] = 4;
                            tileUsage[firstKicker] = 1;
                            tileUsage[secondKicker] = 1;
                            return 1;
                        }
                    }
                }

            }

            return 0;
        }

        return 0;
    }

    /**
     * Quad bomb above last with the two lowest pair groups, under the same rules for 16 and 15.
     */
    private int tryKongWithDoublePairs(Card last)
    {
        if (groupCounts[5] > 0 && groupCounts[1] >= 2 && handSize >= 8)
        {
            if (groupCounts[5] == 1 && groupCandidates[5][0].value == 16)
                return 0;
            if (groupCounts[5] > 0)
            {
                int count = groupCounts[5];
                for (int i = 0; i < count; i++)
                {
                    if (groupCandidates[5][i].value > last.value)
                    {
                        int rank;
                        if ((rank = groupCandidates[5][i].value) == 15)
                            return 0;
                        resultMeld.kind = 422;
                        resultMeld.value = rank;
                        consumedCount = 8;
                        if (groupCounts[1] < 2)
                            return 0;
                        int firstKicker = groupCandidates[1][0].value;
                        int secondKicker = groupCandidates[1][1].value;
                        if (rank > 0 && firstKicker > 0 && secondKicker > 0)
                        {
                            tileUsage[rank] = 4;
                            tileUsage[firstKicker] = 2;
                            tileUsage[secondKicker] = 2;
                            return 1;
                        }
                    }
                }

            }

            return 0;
        }

        return 0;
    }

    /**
     * Finds two triple groups at consecutive ranks, the lower above last.value, comparing
     * neighbours in ascending row 2. Example: triples 5, 8, 9 over last 6 give 8 and 9. Reaching a
     * triple of 14 or the end of the row without a match returns 0.
     */
    private int tryTripletSequence(Card last)
    {
        if (groupCounts[2] >= 2 && handSize >= 6)
        {
            int low = 0;
            int high = 0;
            for (int idx = 0; idx < groupCounts[2]; idx++)
            {
                if ((low = groupCandidates[2][idx].value) == 14)
                    return 0;
                if (idx + 1 >= groupCounts[2])
                    return 0;
                high = groupCandidates[2][idx + 1].value;
                if (low == high - 1 && low > last.value)
                    break;
                low = high;
            }

            int start;
            resultMeld.kind = 33;
            resultMeld.value = start = low;
            consumedCount = 6;
            tileUsage[start] = 3;
            tileUsage[high] = 3;
            return 1;
        }

        return 0;
    }

    /**
     * Same search as tryTripletSequence, then the two lowest single groups as attachments; needs
     * at least eight cards held.
     */
    private int tryTripletsWithSingles(Card last)
    {
        if (groupCounts[2] >= 2 && handSize >= 8)
        {
            int low = 0;
            int high = 0;
            for (int idx = 0; idx < groupCounts[2]; idx++)
            {
                if ((low = groupCandidates[2][idx].value) == 14)
                    return 0;
                if (idx + 1 >= groupCounts[2])
                    return 0;
                high = groupCandidates[2][idx + 1].value;
                if (low == high - 1 && low > last.value)
                    break;
                low = high;
            }

            if (groupCounts[0] >= 2)
            {
                int firstKicker = groupCandidates[0][0].value;
                int secondKicker = groupCandidates[0][1].value;
                int start = low;
                resultMeld.kind = 3311;
                resultMeld.value = start;
                consumedCount = 8;
                tileUsage[start] = 3;
                tileUsage[high] = 3;
                tileUsage[firstKicker] = 1;
                tileUsage[secondKicker] = 1;
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Same search with the two lowest pair groups as attachments; needs at least ten cards held.
     */
    private int tryTripletsWithPairs(Card last)
    {
        if (groupCounts[2] >= 2 && handSize >= 10)
        {
            int low = 0;
            int high = 0;
            for (int idx = 0; idx < groupCounts[2]; idx++)
            {
                if ((low = groupCandidates[2][idx].value) == 14)
                    return 0;
                if (idx + 1 >= groupCounts[2])
                    return 0;
                high = groupCandidates[2][idx + 1].value;
                if (low == high - 1 && low > last.value)
                    break;
                low = high;
            }

            if (groupCounts[1] >= 2)
            {
                int firstKicker = groupCandidates[1][0].value;
                int secondKicker = groupCandidates[1][1].value;
                int start = low;
                resultMeld.kind = 3322;
                resultMeld.value = start;
                consumedCount = 10;
                tileUsage[start] = 3;
                tileUsage[high] = 3;
                tileUsage[firstKicker] = 2;
                tileUsage[secondKicker] = 2;
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Seat 1 only: finds pairCount consecutive ranks above last, up to 14, each held two or more
     * times, and plays two of each with last's kind. Example: last.value 5, pairCount 3, and 6, 7,
     * 8 held twice give start 6.
     */
    private int tryRepeatedRun(Card last, int pairCount)
    {
        if (playerId != 1)
            return 0;
        int run = 0;
        for (int rank = last.value + 1; rank <= 14; rank++)
        {
            if (tileCounts[rank] >= 2)
            {
                if (++run == pairCount)
                {
                    int start = rank - pairCount + 1;
                    resultMeld.kind = last.kind;
                    resultMeld.value = start;
                    consumedCount = pairCount * 2;
                    for (int j = 0; j < pairCount; j++)
                        tileUsage[start + j] = 2;
                    return 1;
                }
            } else
            {
                run = 0;
            }
        }

        return 0;
    }

    /**
     * Seat 1 scans ranks first; other seats use the first three-pair run group above last, or any
     * such group when leading (last.value below 3).
     */
    private int tryTripleSet(Card last)
    {
        if (playerId == 1 && tryRepeatedRun(last, 3) > 0)
            return 1;
        if (groupCounts[4] <= 0)
            return 0;
        for (int i = 0; i < groupCounts[4]; i++)
        {
            if (groupCandidates[4][i].kind == 222
                    && (groupCandidates[4][i].value > last.value || last.value < 3))
            {
                int rank = groupCandidates[4][i].value;
                resultMeld.kind = 222;
                resultMeld.value = rank;
                consumedCount = 6;
                tileUsage[rank + 0] = 2;
                tileUsage[rank + 1] = 2;
                tileUsage[rank + 2] = 2;
                return 1;
            }
        }

        return 0;
    }

    /**
     * Four consecutive pairs: a rank scan for seat 1, otherwise the first four-pair run group
     * above last.
     */
    private int tryQuadSet(Card last)
    {
        if (playerId == 1 && tryRepeatedRun(last, 4) > 0)
            return 1;
        if (groupCounts[4] <= 0)
            return 0;
        for (int i = 0; i < groupCounts[4]; i++)
        {
            if (groupCandidates[4][i].kind == 2222
                    && groupCandidates[4][i].value > last.value)
            {
                int rank = groupCandidates[4][i].value;
                resultMeld.kind = 2222;
                resultMeld.value = rank;
                consumedCount = 8;
                tileUsage[rank + 0] = 2;
                tileUsage[rank + 1] = 2;
                tileUsage[rank + 2] = 2;
                tileUsage[rank + 3] = 2;
                return 1;
            }
        }

        return 0;
    }

    /**
     * Five consecutive pairs: a rank scan for seat 1, otherwise the first five-pair run group
     * above last.
     */
    private int tryQuintSet(Card last)
    {
        if (playerId == 1 && tryRepeatedRun(last, 5) > 0)
            return 1;
        if (groupCounts[4] <= 0)
            return 0;
        for (int i = 0; i < groupCounts[4]; i++)
        {
            if (groupCandidates[4][i].kind == 22222
                    && groupCandidates[4][i].value > last.value)
            {
                int rank = groupCandidates[4][i].value;
                resultMeld.kind = 22222;
                resultMeld.value = rank;
                consumedCount = 10;
                tileUsage[rank + 0] = 2;
                tileUsage[rank + 1] = 2;
                tileUsage[rank + 2] = 2;
                tileUsage[rank + 3] = 2;
                tileUsage[rank + 4] = 2;
                return 1;
            }
        }

        return 0;
    }

    // A len of -1 plays the lowest straight available.
    private int tryRunOfLength(Card last, int len)
    {
        if (groupCounts[3] <= 0 && playerId != 1)
            return 0;
        int start = -1;
        int greater = 0;
        int exact = 0;
        int exactIdx = -1;
        int greaterIdx = -1;
        // Player 1 scans ranks directly for the first start above last with len consecutive ranks
        // held, ending at rank 14 at most. Example: len 5 over last.value 6 with 7..11 held gives
        // start 7. A len of -1 takes the straight groups, as for the other seats.
        if (playerId == 1 && len != -1)
        {
            for (int rank = last.value + 1; rank <= 14 - len + 1; rank++)
            {
                int r = rank;
                if (tileCounts[r] > 0)
                {
                    // The inner loop stops at the first empty rank, so reaching k = len - 1 means
                    // all len ranks are held.
                    for (int k = 0; k < len && tileCounts[r + k] != 0; k++)
                        if (k == len - 1)
                        {
                            resultMeld.kind = len;
                            resultMeld.value = r;
                            consumedCount = len;
                            for (int m = 0; m < len; m++)
                                tileUsage[m + r] = 1;

                            return 1;
                        }

                }
            }

            return 0;
        }
        // With len -1 the straight group with the lowest start is played whole.
        int nRun = groupCounts[3];
        if (len == -1 && nRun > 0)
        {
            start = groupCandidates[3][0].value;
            len = groupCandidates[3][0].kind;
            for (int i = 1; i < nRun; i++)
            {
                if (groupCandidates[3][i].value < start)
                {
                    start = groupCandidates[3][i].value;
                    len = groupCandidates[3][i].kind;
                }
            }

            if (start >= 3)
            {
                resultMeld.kind = len;
                resultMeld.value = start;
                consumedCount = len;
                for (int i = 0; i < len; i++)
                    tileUsage[i + start] = 1;

                return 1;
            }
        }
        if (nRun > 0)
        {
            int cnt = groupCounts[3];
            for (int i = 0; i < cnt; i++)
            {
                // For a given len over a real straight, a group above last with exactly that
                // length is preferred, else the last longer one found, of which only the first len
                // ranks are played. Example: last a 5-card straight from 4, group 6..12 (kind 7):
                // start 6, playing 6..10. With last.value below 3 the highest-start group is taken
                // at its own length.
                if (len != -1 && last.value >= 3)
                {
                    if (groupCandidates[3][i].value > last.value)
                        if (groupCandidates[3][i].kind == len)
                        {
                            exact++;
                            exactIdx = i;
                            break;
                        } else if (groupCandidates[3][i].kind > len)
                        {
                            greater++;
                            greaterIdx = i;
                        }
                } else if (start < groupCandidates[3][i].value)
                {
                    exact++;
                    exactIdx = i;
                    start = groupCandidates[3][i].value;
                    len = groupCandidates[3][i].kind;
                }
            }

            if (exact > 0)
                start = groupCandidates[3][exactIdx].value;
            else if (greater > 0)
                start = groupCandidates[3][greaterIdx].value;
            // A length below five, or a search that found nothing so start stayed -1, returns 0.
            if (len < 5)
                return 0;
            if (start > 0)
            {
                resultMeld.kind = len;
                resultMeld.value = start;
                consumedCount = len;
                for (int i = 0; i < len; i++)
                    tileUsage[i + start] = 1;

                return 1;
            } else
            {
                return 0;
            }
        }

        return 0;
    }

    /**
     * This wrapper and the others below repeat tryRunOfLength's own guard and pass the length of
     * the straight to beat.
     */
    private int tryFiveRun(Card last)
    {
        if (groupCounts[3] <= 0 && playerId != 1)
            return 0;
        if (tryRunOfLength(last, 5) > 0)
            return 1;

        return 0;
    }

    private int trySixRun(Card last)
    {
        if (groupCounts[3] <= 0 && playerId != 1)
            return 0;
        if (tryRunOfLength(last, 6) > 0)
            return 1;

        return 0;
    }

    private int trySevenRun(Card last)
    {
        if (groupCounts[3] <= 0 && playerId != 1)
            return 0;
        if (tryRunOfLength(last, 7) > 0)
            return 1;

        return 0;
    }

    private int tryEightRun(Card last)
    {
        if (groupCounts[3] <= 0 && playerId != 1)
            return 0;
        if (tryRunOfLength(last, 8) > 0)
            return 1;

        return 0;
    }

    private int tryNineRun(Card last)
    {
        if (groupCounts[3] <= 0 && playerId != 1)
            return 0;
        if (tryRunOfLength(last, 9) > 0)
            return 1;

        return 0;
    }

    private int tryRunSized(Card last, int size)
    {
        if (groupCounts[3] <= 0 && playerId != 1)
            return 0;
        if (tryRunOfLength(last, size) > 0)
            return 1;

        return 0;
    }

    /**
     * Tries to beat last with the same shape, then falls back on a bomb; returns 1 with
     * resultMeld, consumedCount and tileUsage set, or 0 to pass. Kinds with no case, such as 333
     * or 3333, go straight to the bomb fallback.
     */
    final int tryAllMeldTypes(Card last)
    {
        // Nothing beats the pair of 16s.
        if (last.kind == 2 && last.value == 16)
            return 0;
        clearUsage();
        Card floor;
        (floor = new Card()).value = 2;
        if ((ruleFlags & 0x40) != 0 && mode == 1 && tryKongMeld(floor) > 0)
            return 1;
        switch (last.kind)
        {
        case 1:
            if (tryLooseTile(last) > 0)
                return 1;
            break;

        case 2:
            if (tryPairMeld(last) > 0)
                return 1;
            break;

        case 3:
            if (tryTripletMeld(last) > 0)
                return 1;
            break;

        // Four of a rank can only be beaten by a higher bomb, so no fallback follows.
        case 4:
            if (tryKongMeld(last) > 0)
                return 1;
            return 0;

        case 5:
            if (tryFiveRun(last) > 0)
                return 1;
            break;

        case 6:
            if (trySixRun(last) > 0)
                return 1;
            break;

        case 7:
            if (trySevenRun(last) > 0)
                return 1;
            break;

        case 8:
            if (tryEightRun(last) > 0)
                return 1;
            break;

        case 9:
            if (tryNineRun(last) > 0)
                return 1;
            break;

        case 10:
            if (tryRunSized(last, 10) > 0)
                return 1;
            break;

        case 11:
            if (tryRunSized(last, 11) > 0)
                return 1;
            break;

        case 12:
            if (tryRunSized(last, 12) > 0)
                return 1;
            break;

        case 31:
            if (tryTripletWithKicker(last) > 0)
                return 1;
            break;

        case 32:
            if (tryFullHouse(last) > 0)
                return 1;
            break;

        case 33:
            if (tryTripletSequence(last) > 0)
                return 1;
            break;

        case 222:
            if (tryTripleSet(last) > 0)
                return 1;
            break;

        case 411:
            if (tryKongWithSingles(last) > 0)
                return 1;
            break;

        case 422:
            if (tryKongWithDoublePairs(last) > 0)
                return 1;
            break;

        case 2222:
            if (tryQuadSet(last) > 0)
                return 1;
            break;

        case 3311:
            if (tryTripletsWithSingles(last) > 0)
                return 1;
            break;

        case 3322:
            if (tryTripletsWithPairs(last) > 0)
                return 1;
            break;

        case 22222:
            if (tryQuintSet(last) > 0)
                return 1;
            break;
        }
        // Bomb fallback with floor: seat 1 bombs whenever it can; other seats only when waitType
        // is 1, or under 0x20 in modes 0 and 2, and tryKongMeld may still hold back in mode 0.
        if (playerId == 1)
        {
            if (tryKongMeld(floor) > 0)
                return 1;
        } else
        {
            if (waitType == 1 && tryKongMeld(floor) > 0)
                return 1;
            if ((ruleFlags & 0x20) != 0 && (mode == 0 || mode == 2)
                    && tryKongMeld(floor) > 0)
                return 1;
        }

        return 0;
    }

    // Heuristic strength of the current hand.
    final int scoreHand()
    {
        // Sums fixed weights for the counts of ranks 16, 15 and 14, adds 100 + 5 × rank for each
        // quad of 3..13, and subtracts 50 when no 16 and fewer than two 15s are held. Example: one
        // 16 with x 1, two 15s and four 7s give 40 + 40 + 135 = 215.
        int score = 0;
        switch (tileCounts[16])
        {
        case 1:
            int bigX = -1;
            for (int i = 0; i < handSize; i++)
                if (hand[i].y == 16)
                    bigX = hand[i].x;
            if (bigX == 0)
                score += 60;
            else
                score += 40;
            break;

        case 2:
            // Assignment instead of addition gives the same result here, since score is still 0.
            score = 200;
            break;
        }
        switch (tileCounts[15])
        {
        case 1:
            score += 20;
            break;

        case 2:
            score += 40;
            break;

        case 3:
            score += 60;
            break;

        case 4:
            score += 200;
            break;
        }
        switch (tileCounts[14])
        {
        case 1:
            score += 5;
            break;

        case 2:
            score += 10;
            break;

        case 3:
            score += 20;
            break;

        case 4:
            score += 150;
            break;
        }
        for (int i = 3; i < 14; i++)
            if (tileCounts[i] == 4)
                score += 100 + i * 5;

        if (tileCounts[16] == 0 && tileCounts[15] < 2)
            score -= 50;
        return score;
    }

    /**
     * Rebuilds tileCounts for ranks 3..16 from the first handSize cards; buildGroups and the
     * choosers read the counts it produces.
     */
    final void recountTiles()
    {
        for (int i = 3; i < 17; i++)
            tileCounts[i] = 0;

        for (int i = 0; i < handSize; i++)
            tileCounts[hand[i].y]++;

    }

}
