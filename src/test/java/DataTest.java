import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the screens rest on: the save record, the resource readers, the text markers and
 * wrapping, and Sprite. PokerCanvas makes a Canvas when it loads, and RMS and images need the
 * emulator, so the MIDlet runs; it waits on the main menu, which touches none of this.
 */
public class DataTest
{
	@BeforeClass
	public static void start()
	{
		Phone.start();
	}

	@Test
	public void saveRecordLayoutAndStore()
	{
		PokerCanvas.maxBet = 25;
		PokerCanvas.currentBet = 7;
		PokerCanvas.turnCount = 3;
		PokerCanvas.stage = -2;
		PokerCanvas.chips = 0x01020304;
		PokerCanvas.savePlayerRecord(2);
		byte[] want = { 25, 7, 3, -2, -1, -1, -1, 4, 3, 2, 1 };
		assertArrayEquals(want, Arrays.copyOfRange(PokerCanvas.saveData, 12 + 21 * 2 + 10, 12 + 21 * 3));
		PokerCanvas.coins = 70000;
		PokerCanvas.saveCoins();
		assertEquals(70000, PokerCanvas.readInt(PokerCanvas.saveData, 139));
		PokerCanvas.writeByte(PokerCanvas.saveData, 5 + 3, 1);
		PokerCanvas.writeByte(PokerCanvas.saveData, 5 + 4, 0);

		PokerCanvas.syncSaveStore(true);
		byte[] saved = PokerCanvas.saveData.clone();
		Arrays.fill(PokerCanvas.saveData, (byte) 0);
		PokerCanvas.syncSaveStore(false);
		assertArrayEquals(saved, PokerCanvas.saveData);

		PokerCanvas.loadPlayerRecord(2);
		PokerCanvas.loadCoins();
		assertEquals(25, PokerCanvas.maxBet);
		assertEquals(7, PokerCanvas.currentBet);
		assertEquals(3, PokerCanvas.turnCount);
		assertEquals(-2, PokerCanvas.stage);
		assertEquals(0x01020304, PokerCanvas.chips);
		assertEquals(70000, PokerCanvas.coins);
		assertTrue(PokerCanvas.hasItem(0));
		assertTrue(PokerCanvas.hasItem(3));
		assertFalse(PokerCanvas.hasItem(4));
		// a record never written still gives a bet limit of 10
		PokerCanvas.writeByte(PokerCanvas.saveData, PokerCanvas.getRowOffset(1) + 10, 0);
		PokerCanvas.loadPlayerRecord(1);
		assertEquals(10, PokerCanvas.maxBet);
	}

	/**
	 * A bought skill takes its place by value in the slot's row, after every smaller one, and the
	 * row goes into the save data with the count of purchases.
	 */
	@Test
	public void aBoughtSkillKeepsTheRowInOrder()
	{
		PokerCanvas.board[0] = new int[] { 4, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		int bought = PokerCanvas.boardCount;
		PokerCanvas.insertCardIntoRow(6, 0);
		PokerCanvas.insertCardIntoRow(2, 0);
		assertEquals("[2, 4, 6, -1, -1, -1, -1, -1, -1, -1]", Arrays.toString(PokerCanvas.board[0]));
		assertEquals(6, PokerCanvas.saveData[PokerCanvas.getRowOffset(0) + 2]);
		assertEquals(bought + 2, PokerCanvas.saveData[1]);
	}

	@Test
	public void resourceReaders() throws Exception
	{
		DataInputStream in = new DataInputStream(String.class.getResourceAsStream("/sprite"));
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			byte[] entry = new byte[in.readInt()];
			in.readFully(entry);
			assertArrayEquals("entry " + i, entry, PokerCanvas.readResourceBytes("/sprite", i));
		}
		in.close();
		assertNull(PokerCanvas.readResourceBytes("/sprite", count));
		assertNull(PokerCanvas.readResourceBytes("/no such pack", 0));

		in = new DataInputStream(String.class.getResourceAsStream("/STR_MENU.bin"));
		in.skipBytes(6);
		int strings = in.readShort();
		in.close();
		String[] table = PokerCanvas.readStringArray("/STR_MENU.bin");
		assertEquals(strings, table.length);
		assertFalse(Arrays.asList(table).contains(null));

		assertNull(PokerCanvas.loadSpriteBytes(new byte[0]));
	}

	@Test
	public void markers()
	{
		assertEquals("ab5!", PokerCanvas.replaceMarker("ab%x!", "5"));
		assertEquals("3/10", PokerCanvas.replaceMarker(PokerCanvas.replaceMarker("%x/%x", "3"), "10"));
		assertEquals("no marker", PokerCanvas.replaceMarker("no marker", "5"));
		// the game's marker strings, each filled as often as its callers fill it
		int[][] uses = { { 37, 1 }, { 42, 1 }, { 177, 1 }, { 178, 1 }, { 190, 1 }, { 120, 2 }, { 179, 2 } };
		for (int[] use : uses)
		{
			String text = PokerCanvas.getString(use[0]);
			for (int i = 0; i < use[1]; i++)
			{
				String filled = PokerCanvas.replaceMarker(text, "7");
				assertEquals("string " + use[0], text.length() - 1, filled.length());
				text = filled;
			}
			assertEquals("string " + use[0] + " has no spare marker", -1, text.indexOf('x'));
		}
	}

	/**
	 * drawWrappedText scrolls a text by this count; drawTextAligned breaks it at each backslash-n.
	 */
	@Test
	public void textWraps()
	{
		Font font = PokerCanvas.font;
		String line = "牌牌牌";
		int wide = 3 * width(line);
		assertEquals(0, PokerCanvas.countLines("", font, wide));
		assertEquals(1, PokerCanvas.countLines(line, font, wide));
		assertEquals(4, PokerCanvas.countLines(line + line + line + line, font, width(line) + 1));
		assertEquals(-1, PokerCanvas.findWrapIndex("hello world", font, 1000));
		assertEquals(6, PokerCanvas.findWrapIndex("hello world", font, width("hello wo")));
		assertEquals(3, PokerCanvas.findWrapIndex("牌牌牌牌牌", font, width("牌牌牌牌")));
	}

	private static int width(String text)
	{
		int sum = 0;
		for (char c : text.toCharArray())
			sum += PokerCanvas.font.charWidth(c);
		return sum;
	}

	/**
	 * A coloured piece ahead of a line break is drawn, in its colour, when the text is wrapped.
	 */
	@Test
	public void taggedTextBeforeALineBreakIsDrawn()
	{
		Image image = Image.createImage(240, 60);
		PokerCanvas.drawTextAligned(image.getGraphics(), "\\c|0xff0000|ab\\cc\\nd", 10, 5, 20, 0, PokerCanvas.font, 200);
		int[] px = new int[240 * 60];
		image.getRGB(px, 0, 240, 0, 0, 240, 60);
		int red = 0;
		for (int p : px)
			if ((p >> 16 & 0xff) - (p >> 8 & 0xff) > 100)
				red++;
		assertTrue(red > 0);
	}

	/**
	 * A 4 x 1 sheet: red, blue, green, green. Frame 0 is red-blue at the draw point, frame 1 one
	 * green pixel at (+1, +2); animation 0 plays frames 0 and 1.
	 */
	@Test
	public void spriteFramesAndSteps() throws Exception
	{
		BufferedImage png = new BufferedImage(4, 1, BufferedImage.TYPE_INT_ARGB);
		png.setRGB(0, 0, 0xffff0000);
		png.setRGB(1, 0, 0xff0000ff);
		png.setRGB(2, 0, 0xff00ff00);
		png.setRGB(3, 0, 0xff00ff00);
		ByteArrayOutputStream sheet = new ByteArrayOutputStream();
		ImageIO.write(png, "png", sheet);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[3]);
		out.writeInt(sheet.size());
		sheet.writeTo(out);
		short[] rest = { 2, 0, 0, 2, 1, 0, 0, 2, 0, 1, 1, 1, 2, 2, 2, 0, 1, 1, 1 };
		for (short s : rest)
			out.writeShort(s);
		Sprite sprite = new Sprite();
		sprite.load(bytes.toByteArray(), 3);
		assertEquals(2, sprite.animations.length);
		assertEquals(2, sprite.getFrameCount(0));

		Image image = Image.createImage(8, 4);
		sprite.drawFrame(image.getGraphics(), 0, 1, 1, 0, 0, 0);
		sprite.drawFrame(image.getGraphics(), 0, 7, 3, 1, 0, 0);
		int[] px = new int[8];
		image.getRGB(px, 0, 8, 0, 1, 8, 1);
		assertEquals(0xff0000, px[1] & 0xffffff);
		assertEquals(0x0000ff, px[2] & 0xffffff);
		image.getRGB(px, 0, 8, 0, 3, 8, 1);
		assertEquals("mirrored", 0x0000ff, px[5] & 0xffffff);
		assertEquals(0xff0000, px[6] & 0xffffff);

		assertEquals("0 1! 1! 0 1! 0 1 0 ", step(sprite, false) + step(sprite, false) + step(sprite, false)
				+ reset(sprite) + step(sprite, false) + step(sprite, false) + reset(sprite)
				+ step(sprite, true) + step(sprite, true) + step(sprite, true));
	}

	private static String reset(Sprite sprite)
	{
		sprite.resetAnimation(0);
		return "";
	}

	/**
	 * One step of animation 0: the frame drawn, and "!" when it reported its end.
	 */
	private static String step(Sprite sprite, boolean loop)
	{
		Image image = Image.createImage(4, 4);
		boolean end = sprite.drawAnimation(image.getGraphics(), 0, 0, 0, 0, 0, 0, loop);
		int[] px = new int[1];
		image.getRGB(px, 0, 1, 1, 2, 1, 1);
		return ((px[0] & 0xffffff) == 0x00ff00 ? "1" : "0") + (end ? "! " : " ");
	}
}
