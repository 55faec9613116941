import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Bidding and scoring, driven through TrickGame's own static methods where a whole match would be
 * too slow or too random. Each test sets the table up as the game does: setupRound (seats, names,
 * scores, as screens 9, 21 and 23 end), initGame (screen 20's OK), resetRound (the start prompt's
 * OK). The MIDlet idles on the main menu meanwhile, which touches no TrickGame state.
 */
public class TrickGameRulesTest
{
	private static Graphics g;

	@BeforeClass
	public static void start()
	{
		Phone.start();
		g = Image.createImage(240, 320).getGraphics();
	}

	@Before
	public void newRound()
	{
		PokerCanvas.choiceIndex = 0;
		PokerCanvas.stage = 10;
		PokerCanvas.setupRound(0);
		TrickGame.initGame();
		call("resetRound");
		TrickGame.baseBet = 1;
		TrickGame.pot = 1;
	}

	/**
	 * Seat 0 and the player have passed; seat 2 passes too, so nobody leads and state 6 shows
	 * "everyone passed".
	 */
	@Test
	public void allPassGoesToState6()
	{
		deal(TrickGame.handFirst, 3, 4, 5, 6, 8, 9, 10, 12, 13);
		deal(TrickGame.handThird, 3, 4, 6, 7, 9, 10, 11, 13, 14);
		bidding(0);
		runUntilStateChanges();
		assertEquals(4, TrickGame.seatChoice[0]);
		assertEquals(5, TrickGame.state);
		// the player passes (seat 1's pass key does exactly this in decideBids)
		TrickGame.seatChoice[1] = 4;
		TrickGame.turnSeat = 2;
		TrickGame.bidTurns++;
		runUntilStateChanges();
		assertEquals(6, TrickGame.state);
		assertEquals(PokerCanvas.getString(112), TrickGame.statusText);
		Phone.noErrors();
	}

	/**
	 * A CPU seat scoring 100 or more bids 3 at once: bidding ends, the stake triples and that seat
	 * leads (mode 0), the seat after it gets mode 1 and the one before it mode 2.
	 */
	@Test
	public void aBidOf3EndsTheBiddingAndMakesTheLeader()
	{
		for (int seat = 0; seat < 3; seat += 2)
		{
			newRound();
			deal(TrickGame.handFirst, seat == 0 ? new int[] { 16, 16, 5 } : new int[] { 3, 5, 7 });
			deal(TrickGame.handThird, seat == 2 ? new int[] { 16, 16, 5 } : new int[] { 3, 5, 7 });
			bidding(seat);
			runUntilStateChanges();
			assertEquals(7, TrickGame.state);
			assertEquals(3, TrickGame.bidLevel);
			assertEquals(3, TrickGame.baseBet);
			assertEquals(seat, TrickGame.leadSeat);
			assertEquals(0, hand(seat).mode);
			assertEquals(1, hand((seat + 1) % 3).mode);
			assertEquals(2, hand((seat + 2) % 3).mode);
		}
		Phone.noErrors();
	}

	/**
	 * stake = baseBet × pot: a winning leader gains 2 × stake and the others lose one stake each; a
	 * losing leader pays 2 × stake to the two others. The change is the round's delay and goes
	 * into level.
	 */
	@Test
	public void theLeaderWinsOrPaysTwiceTheStake()
	{
		int[][] cases = { { 1, 1, 12, -6, -6 }, { 1, 0, -12, 6, 6 }, { 2, 2, -6, -6, 12 }, { 0, 1, 6, -12, 6 } };
		for (int[] c : cases)
		{
			newRound();
			leader(c[0]);
			TrickGame.baseBet = 3;
			TrickGame.pot = 2;
			for (int seat = 0; seat < 3; seat++)
				hand(seat).cachedWinCount = 2;
			int[] before = { TrickGame.scoreMain.level, TrickGame.scoreLeft.level, TrickGame.scoreRight.level };
			call("endRound", c[1]);
			String what = "leader " + c[0] + ", winner " + c[1];
			assertEquals(what, 31, TrickGame.state);
			assertEquals(what, 2, TrickGame.pot);
			assertEquals(what, c[2], TrickGame.scoreMain.delay);
			assertEquals(what, c[3], TrickGame.scoreLeft.delay);
			assertEquals(what, c[4], TrickGame.scoreRight.delay);
			assertEquals(what, before[0] + c[2], TrickGame.scoreMain.level);
			assertEquals(what, before[1] + c[3], TrickGame.scoreLeft.level);
			assertEquals(what, before[2] + c[4], TrickGame.scoreRight.level);
		}
		Phone.noErrors();
	}

	/**
	 * A bomb or the rocket doubles the pot, whoever plays it; only the player's count in the
	 * round tallies (slots 2 and 3).
	 */
	@Test
	public void bombsAndTheRocketDoubleThePot()
	{
		leader(1);
		deal(TrickGame.handSecond, 7, 7, 7, 7, 16, 16, 3);
		playerPlays(7);
		assertEquals(2, TrickGame.pot);
		playerPlays(16);
		assertEquals(4, TrickGame.pot);
		assertEquals(1, TrickGame.handSecond.handSize);
		assertEquals("[0, 0, 1, 1, 0, 0]", java.util.Arrays.toString(TrickGame.roundTallies));
		newRound();
		leader(0);
		deal(TrickGame.handFirst, 9, 9, 9, 9, 4);
		call("playSeatZero");
		assertEquals(4, TrickGame.handFirst.resultMeld.kind);
		assertEquals(2, TrickGame.pot);
		assertEquals("[0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(TrickGame.roundTallies));
		Phone.noErrors();
	}

	/**
	 * The spring bonuses at round end, read from the per-seat play counters
	 * (HandPlanner.cachedWinCount): a leader that played once and lost gives the player slot 5;
	 * a leader that won while the others never played gives slot 4. Each doubles the pot.
	 */
	@Test
	public void springBonusesDoubleThePot()
	{
		// seat 0 leads one card through its own turn (which regroups its hand), then loses
		leader(0);
		deal(TrickGame.handFirst, 5, 8, 8);
		call("playSeatZero");
		assertEquals(1, TrickGame.handFirst.cachedWinCount);
		TrickGame.handSecond.cachedWinCount = 3;
		TrickGame.handThird.cachedWinCount = 2;
		call("endRound", 1);
		assertEquals("[0, 0, 0, 0, 0, 1]", java.util.Arrays.toString(TrickGame.roundTallies));
		assertEquals(2, TrickGame.pot);
		// the player leads and wins while seats 0 and 2 never played
		newRound();
		leader(1);
		TrickGame.handSecond.cachedWinCount = 4;
		call("endRound", 1);
		assertEquals("[0, 0, 0, 0, 1, 0]", java.util.Arrays.toString(TrickGame.roundTallies));
		assertEquals(2, TrickGame.pot);
		assertEquals(4, TrickGame.scoreMain.delay);
		// everyone played twice or more: no bonus
		newRound();
		leader(1);
		TrickGame.handFirst.cachedWinCount = 2;
		TrickGame.handSecond.cachedWinCount = 3;
		TrickGame.handThird.cachedWinCount = 2;
		call("endRound", 1);
		assertEquals("[0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(TrickGame.roundTallies));
		assertEquals(1, TrickGame.pot);
		Phone.noErrors();
	}

	/**
	 * In stage mode the round's tallies (here a bomb, 50, and the spring of a leader the others
	 * never answered, 500) pay count × cardLifeIncrement into chips; coin mode pays nothing.
	 */
	@Test
	public void stageModePaysTheTalliesIntoChips()
	{
		for (int mode = 0; mode < 2; mode++)
		{
			newRound();
			PokerCanvas.choiceIndex = mode;
			PokerCanvas.chips = 1000;
			leader(1);
			deal(TrickGame.handSecond, 7, 7, 7, 7, 3);
			playerPlays(7);
			call("endRound", 1);
			assertEquals("[0, 0, 1, 0, 1, 0]", java.util.Arrays.toString(TrickGame.roundTallies));
			assertEquals(1000 + (mode == 0 ? 50 + 500 : 0), PokerCanvas.chips);
		}
		Phone.noErrors();
	}

	/**
	 * Skill 9 hands a computer seat the previous seat's play, cards and all. At the seat's next
	 * turn they are stored with its own: here 15 stored plus the 6 taken over, past scratchHand's
	 * 20 slots. The turn goes on: the played row is emptied and the seat leads its own card.
	 */
	@Test
	public void aPlayTakenOverWithSkill9IsStoredAtTheNextTurn()
	{
		for (int seat = 0; seat < 3; seat += 2)
		{
			newRound();
			leader(seat);
			HandPlanner receiver = hand(seat);
			HandPlanner previous = hand((seat + 2) % 3);
			previous.resultMeld = new Card(6, 3);
			for (int i = 0; i < 6; i++)
				previous.extractedTiles[i] = new Point(0, 3 + i);
			previous.consumedCount = 6;
			TrickGame.actingSeat = seat;
			call("transferHand", seat);
			assertEquals(6, receiver.consumedCount);
			receiver.savedMeldCount = 15;
			deal(receiver, 5, 9);
			call(seat == 0 ? "playSeatZero" : "playSeatTwo");
			assertEquals("seat " + seat, 21, receiver.savedMeldCount);
			assertEquals("seat " + seat, 1, receiver.consumedCount);
			assertEquals("seat " + seat, 1, receiver.handSize);
		}
		Phone.noErrors();
	}

	// ---- helpers -------------------------------------------------------------------------

	private static Object call(String name, Object... args)
	{
		try
		{
			Class<?>[] types = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++)
				types[i] = int.class;
			Method m = TrickGame.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(null, args);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static HandPlanner hand(int seat)
	{
		return seat == 0 ? TrickGame.handFirst : seat == 1 ? TrickGame.handSecond : TrickGame.handThird;
	}

	/**
	 * Gives a seat these ranks (suits by copy) and recounts, as the deal and state 3 do.
	 */
	private static void deal(HandPlanner p, int... ranks)
	{
		int[] copies = new int[17];
		p.handSize = 0;
		for (int r : ranks)
			p.hand[p.handSize++] = new Point(copies[r]++, r);
		p.compactHand();
		p.recountTiles();
		call("layoutBoard");
	}

	/**
	 * State 3 (bidding reset) and 4 (skill check) as after a deal, then state 5 with the given
	 * seat to bid.
	 */
	private static void bidding(int seat)
	{
		TrickGame.setState(3);
		TrickGame.runState(g);
		TrickGame.runState(g);
		assertEquals(5, TrickGame.state);
		TrickGame.turnSeat = seat;
		TrickGame.delayTicks = 0;
	}

	private static void runUntilStateChanges()
	{
		int state = TrickGame.state;
		int seat = TrickGame.turnSeat;
		for (int frame = 0; frame < 100 && TrickGame.state == state && TrickGame.turnSeat == seat; frame++)
			TrickGame.runState(g);
	}

	/**
	 * The modes state 5 sets once bidding ends: the leader 0, the seat after it 1, the one before
	 * it 2.
	 */
	private static void leader(int seat)
	{
		TrickGame.leadSeat = seat;
		TrickGame.turnSeat = seat;
		for (int i = 0; i < 3; i++)
			hand(i).mode = (i - seat + 3) % 3;
	}

	/**
	 * Raises every card of the rank in the player's row (U on each) and plays them (Fire).
	 */
	private static void playerPlays(int rank)
	{
		HandPlanner p = TrickGame.handSecond;
		for (int i = 0; i < p.handSize; i++)
			if (p.hand[i].y == rank)
			{
				TrickGame.screenLayout.bottomRow[i].y = 256;
				TrickGame.screenLayout.count++;
			}
		TrickGame.turnSeat = 1;
		assertEquals(1, TrickGame.playSeatOne());
	}
}
