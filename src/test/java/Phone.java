import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs zhMidlet once per test JVM in MicroEmulator's headless host, with the system class loader
 * so the tests see the game's static fields, and presses keys through the canvas as the emulator
 * does. Everything the game prints to System.err is kept, so a test can check that no exception
 * was printed.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, STAR = 42, HASH = 35;
	static final ByteArrayOutputStream err = new ByteArrayOutputStream();
	static boolean started;

	static synchronized void start()
	{
		if (started)
			return;
		started = true;
		final PrintStream console = System.err;
		System.setErr(new PrintStream(new java.io.OutputStream()
		{
			public void write(int b)
			{
				console.write(b);
				synchronized (err)
				{
					err.write(b);
				}
			}
		}, true));
		new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "zhMidlet" }))
				.start();
		waitFor("the canvas", () -> zhMidlet.canvas != null);
		// screen 53: the right soft key leaves the sound off, then loading and the title follow
		waitFor("the sound question", () -> PokerCanvas.frameCounter >= 40);
		press(RSK);
		screen(3);
		press(FIRE);
		screen(4);
	}

	/**
	 * Holds the key until a frame has sampled it (or the game cleared its input), then lets go
	 * and waits for the next frame to see it released.
	 */
	static void press(int code)
	{
		int bit = PokerCanvas.mapKeyCode(code);
		zhMidlet.canvas.keyPressed(code);
		waitFor("key " + code, () -> (PokerCanvas.keysHeld & bit) != 0 || (PokerCanvas.keyMask & bit) == 0, 10000);
		zhMidlet.canvas.keyReleased(code);
		waitFor("key " + code + " up", () -> (PokerCanvas.keysHeld & bit) == 0, 10000);
	}

	static void press(int... codes)
	{
		for (int code : codes)
			press(code);
	}

	static void screen(int id)
	{
		waitFor("screen " + id + " (now " + PokerCanvas.screenId + ")", () -> PokerCanvas.screenId == id
				&& !PokerCanvas.screenDirty && !PokerCanvas.pendingSwitch);
		sleep(150);
	}

	interface Condition
	{
		boolean holds();
	}

	static void waitFor(String what, Condition c)
	{
		waitFor(what, c, 60000);
	}

	static void waitFor(String what, Condition c, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(20);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The stack traces printed since the last call; the host's own lines are left out.
	 */
	static String takeErrors()
	{
		synchronized (err)
		{
			String s = err.toString();
			err.reset();
			StringBuilder out = new StringBuilder();
			for (String line : s.split("\n"))
				if (line.contains("Exception") || line.contains("Error:"))
					out.append(line).append('\n');
			return out.toString();
		}
	}

	static void noErrors()
	{
		assertEquals("", takeErrors());
	}

	/**
	 * The save record as the record store holds it.
	 */
	static byte[] stored() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("/celebrity_poker_save", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}
}
