import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Main-menu entry 21 asks, saves, shows screen 54 and ends the MIDlet on the right soft key. It
 * ends the MIDlet, so it has a class of its own.
 */
public class ExitTest
{
	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception
	{
		Phone.start();
		Phone.press(Phone.LEFT);
		assertEquals(21, GameData.allCardFiles[PokerCanvas.selectedIndex]);
		Phone.press(Phone.FIRE);
		assertTrue(PokerCanvas.inMenuMode);
		assertEquals(2, PokerCanvas.menuItem);
		Phone.press(Phone.FIRE);
		assertFalse("no stays on the menu", PokerCanvas.inMenuMode);
		assertEquals(4, PokerCanvas.screenId);
		// progress made since the main menu last stored the record: slot 1 unlocked
		PokerCanvas.writeByte(PokerCanvas.saveData, 6, 1);
		Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		Phone.screen(54);
		assertEquals("yes saves", 1, Phone.stored()[6]);
		Phone.noErrors();
		Thread game = PokerCanvas.gameThread;
		zhMidlet.canvas.keyPressed(Phone.RSK);
		game.join(30000);
		assertFalse("the game thread ends", game.isAlive());
		Phone.waitFor("the canvas dropped", () -> zhMidlet.canvas == null, 5000);
		assertNull(zhMidlet.instance);
		Phone.noErrors();
	}
}
