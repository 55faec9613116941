import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The menu screens through their keys: start, help, about, settings with the progress reset, and
 * the "more" entry, which ends the MIDlet and so runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	static final StringBuilder path = new StringBuilder();
	static volatile int[] rows;
	static volatile int painted;

	@BeforeClass
	public static void start() throws Exception
	{
		// records each screen the start passes through; PokerCanvas is touched only once the
		// MIDlet has made its canvas
		Thread watch = new Thread(() ->
		{
			Phone.waitFor("the canvas", () -> zhMidlet.canvas != null);
			int last = -1;
			while (last != 4)
			{
				int id = PokerCanvas.screenId;
				if (id != last)
					path.append(id).append(' ');
				last = id;
				Phone.sleep(2);
			}
		});
		watch.setDaemon(true);
		watch.start();
		Phone.start();
		// keeps the settings rows of each frame the host has finished painting
		Field context = Common.class.getDeclaredField("emulatorContext");
		context.setAccessible(true);
		((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent()
				.addDisplayRepaintListener(image ->
				{
					int[] px = new int[90 * 84];
					image.getRGB(px, 0, 90, 85, 98, 90, 84);
					rows = px;
					painted++;
				});
		watch.join(10000);
	}

	/**
	 * Each test starts on the main menu, also when the one before it failed on a screen it opened.
	 */
	@Before
	public void backToTheMainMenu()
	{
		if (PokerCanvas.screenId != 4)
		{
			Phone.press(Phone.RSK);
			Phone.screen(4);
		}
	}

	@Test
	public void a_startReachesTheMainMenu() throws Exception
	{
		assertEquals("53 1 3 4 ", path.toString());
		assertEquals(3, PokerCanvas.prevScreenId);
		assertTrue(PokerCanvas.stringTable.length >= 321);
		assertNotNull(PokerCanvas.getString(320));
		assertNotNull(PokerCanvas.buttonSprite);
		assertNotNull(PokerCanvas.frameSprite);
		assertFalse("the right soft key leaves sound off", PokerCanvas.soundEnabled);
		// an empty store: the loading screen took the defaults, the main menu stored them
		assertEquals(10, PokerCanvas.saveData[PokerCanvas.getRowOffset(5) + 10]);
		assertArrayEquals(PokerCanvas.saveData, Phone.stored());
		Phone.noErrors();
	}

	@Test
	public void b_helpPagesAndBack()
	{
		Phone.press(Phone.LEFT);
		assertEquals(6, PokerCanvas.selectedIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(0, PokerCanvas.selectedIndex);
		open(19, 5);
		assertEquals(0, PokerCanvas.selectedIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(1, PokerCanvas.selectedIndex);
		Phone.press(Phone.LEFT, Phone.LEFT);
		assertEquals(5, PokerCanvas.selectedIndex);
		Phone.waitFor("page number 6", () -> "6".equals(PokerCanvas.currentText));
		Phone.press(Phone.RSK);
		Phone.screen(4);
		Phone.noErrors();
	}

	@Test
	public void c_aboutAndBack()
	{
		open(20, 6);
		Phone.press(Phone.FIRE, Phone.LEFT);
		assertEquals(6, PokerCanvas.screenId);
		Phone.press(Phone.RSK);
		Phone.screen(4);
		Phone.noErrors();
	}

	@Test
	public void d_settingsToggleAndShow() throws Exception
	{
		open(18, 7);
		int[] soundRow = shown(0);
		boolean sound = PokerCanvas.soundEnabled;
		Phone.press(Phone.FIRE);
		assertEquals(!sound, PokerCanvas.soundEnabled);
		Phone.waitFor("the sound row redrawn", () -> !Arrays.equals(soundRow, row(0)), 10000);
		Phone.press(Phone.FIRE);
		assertEquals(sound, PokerCanvas.soundEnabled);
		Phone.waitFor("the sound row as before", () -> Arrays.equals(soundRow, row(0)), 10000);

		Phone.press(Phone.DOWN);
		int[] skillRow = shown(1);
		Phone.press(Phone.FIRE);
		assertFalse(PokerCanvas.musicEnabled);
		Phone.waitFor("the skill row redrawn", () -> !Arrays.equals(skillRow, row(1)), 10000);
		Phone.press(Phone.FIRE);
		assertTrue(PokerCanvas.musicEnabled);

		// difficulty: 0 (never chosen) and 1 both read "normal", 2 "hard"
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(1, PokerCanvas.handState);
		int[] normal = shown(2);
		Phone.press(Phone.FIRE);
		assertEquals(2, PokerCanvas.handState);
		Phone.waitFor("the difficulty row redrawn", () -> !Arrays.equals(normal, row(2)), 10000);
		Phone.press(Phone.RSK);
		Phone.screen(4);
		assertEquals("difficulty kept in save byte 4", 2, PokerCanvas.saveData[4]);
		assertEquals(2, Phone.stored()[4]);
		Phone.noErrors();
	}

	@Test
	public void e_resetProgress() throws Exception
	{
		open(18, 7);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue(PokerCanvas.handState > 0);
		// progress to clear: slot 2 unlocked and holding chips
		PokerCanvas.writeByte(PokerCanvas.saveData, 7, 1);
		PokerCanvas.writeInt(PokerCanvas.saveData, PokerCanvas.getRowOffset(2) + 17, 5000);
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue(PokerCanvas.inMenuMode);
		assertEquals(3, PokerCanvas.menuItem);
		Phone.press(Phone.FIRE);
		assertFalse("no keeps the progress", PokerCanvas.inMenuMode);
		assertTrue(PokerCanvas.hasItem(2));
		Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		Phone.screen(4);
		byte[] fresh = new byte[143];
		for (int slot = 0; slot < 6; slot++)
		{
			int base = PokerCanvas.getRowOffset(slot);
			Arrays.fill(fresh, base, base + 10, (byte) -1);
			for (int i = 0; i < GameData.doors[slot].length; i++)
				fresh[base + i] = (byte) GameData.doors[slot][i];
			fresh[base + 10] = 10;
			fresh[base + 11] = 10;
		}
		assertArrayEquals(fresh, PokerCanvas.saveData);
		assertArrayEquals(fresh, Phone.stored());
		assertEquals(0, PokerCanvas.handState);
		Phone.noErrors();
	}

	/**
	 * The host hides the canvas (a call comes in) and shows it again 300 ms later: frames stop,
	 * then go on behind the continue prompt until a key is pressed, on the same screen.
	 */
	@Test
	public void f_hiddenThenShown()
	{
		zhMidlet.canvas.hideNotify();
		Phone.sleep(300);
		zhMidlet.canvas.showNotify();
		assertTrue(PokerCanvas.needsRedraw);
		int frame = painted;
		Phone.waitFor("the continue prompt painted", () -> painted > frame, 10000);
		Phone.press(Phone.FIRE);
		assertFalse("the prompt went away", PokerCanvas.needsRedraw);
		int step = PokerCanvas.frameCounter;
		Phone.waitFor("the menu's own frames", () -> PokerCanvas.frameCounter > step, 10000);
		assertEquals(4, PokerCanvas.screenId);
		Phone.noErrors();
	}

	/**
	 * "More" hands the host a link and ends the MIDlet; the headless host only logs the link.
	 */
	@Test
	public void z_moreEndsTheMidlet() throws Exception
	{
		StringBuffer links = new StringBuffer();
		Message.addListener((level, title, text, e) -> links.append(text));
		Thread game = PokerCanvas.gameThread;
		select(17);
		zhMidlet.canvas.keyPressed(Phone.FIRE);
		game.join(30000);
		assertFalse("the game thread ends", game.isAlive());
		Phone.waitFor("the link handed over", () -> links.indexOf("http://portal.example/go/more") >= 0, 5000);
		Phone.waitFor("the canvas dropped", () -> zhMidlet.canvas == null, 5000);
		assertNull(zhMidlet.instance);
		Phone.noErrors();
	}

	private static void select(int entry)
	{
		for (int i = 0; i < 7 && GameData.allCardFiles[PokerCanvas.selectedIndex] != entry; i++)
			Phone.press(Phone.RIGHT);
		assertEquals(entry, GameData.allCardFiles[PokerCanvas.selectedIndex]);
	}

	/**
	 * Moves the main menu to entry id, confirms it and waits for the screen it opens.
	 */
	private static void open(int entry, int screen)
	{
		select(entry);
		Phone.press(Phone.FIRE);
		Phone.screen(screen);
		assertEquals(4, PokerCanvas.prevScreenId);
	}

	/**
	 * The pixels of settings row `row` (its text starts at x 85) in the first frame the host
	 * finishes painting after this call.
	 */
	private static int[] shown(int row)
	{
		int frame = painted;
		Phone.waitFor("a painted frame", () -> painted > frame, 10000);
		return row(row);
	}

	/**
	 * The pixels of settings row `row` in the last frame the host finished painting.
	 */
	private static int[] row(int row)
	{
		return Arrays.copyOfRange(rows, 90 * 30 * row, 90 * (30 * row + 24));
	}
}
