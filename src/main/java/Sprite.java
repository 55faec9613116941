import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: one image, frame regions with their offsets from the draw point, and
 * animations, each a list of frames played one step per draw. The data is big-endian: a 4-byte
 * image length and the PNG bytes, a 2-byte frame count and per frame the region x, y, w, h and
 * the signed offsets ax, ay, then a 2-byte animation count and per animation a 2-byte step count
 * and the frame of each step. Flags bit 0 mirrors horizontally and bit 1 vertically, about the
 * draw point.
 */
final class Sprite
{
	Image	sheet;
	short	frames[][];
	short	animations[][];
	int		steps[];
	Sprite	attached;
	int		variant;
	int		animationStep;
	// MIDP's TRANS_NONE, TRANS_MIRROR, TRANS_MIRROR_ROT180 and TRANS_ROT180, by flags
	static final int TRANSFORMS[] = { 0, 2, 1, 3 };

	final void load(byte data[], int offset)
	{
		int imageLength = readInt(data, offset);
		sheet = Image.createImage(data, offset + 4, imageLength);
		int pos = offset + 4 + imageLength;
		frames = new short[readShort(data, pos)][6];
		pos += 2;
		for (int f = 0; f < frames.length; f++)
		{
			for (int i = 0; i < 6; i++, pos += 2)
				frames[f][i] = (short) readShort(data, pos);
		}
		animations = new short[readShort(data, pos)][];
		pos += 2;
		for (int a = 0; a < animations.length; a++)
		{
			animations[a] = new short[readShort(data, pos)];
			pos += 2;
			for (int i = 0; i < animations[a].length; i++, pos += 2)
				animations[a][i] = (short) readShort(data, pos);
		}
		steps = new int[animations.length];
	}

	private static int readShort(byte data[], int pos)
	{
		return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
	}

	private static int readInt(byte data[], int pos)
	{
		return (readShort(data, pos) << 16) | readShort(data, pos + 2);
	}

	/**
	 * Draws frame f; the last two arguments are unused, as every caller passes 0.
	 */
	final void drawFrame(Graphics g, int f, int x, int y, int flags, int unusedA, int unusedB)
	{
		short frame[] = frames[f];
		int w = frame[2], h = frame[3];
		int left = (flags & 1) != 0 ? x - frame[4] - w : x + frame[4];
		int top = (flags & 2) != 0 ? y - frame[5] - h : y + frame[5];
		g.drawRegion(sheet, frame[0], frame[1], w, h, TRANSFORMS[flags & 3], left, top, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the current step of animation a and moves on one step. Looping, it wraps to the first
	 * step and returns false. Played once, it returns true from the last step on, and stays there
	 * until resetAnimation.
	 */
	final boolean drawAnimation(Graphics g, int a, int x, int y, int flags, int unusedA, int unusedB, boolean loop)
	{
		drawFrame(g, animations[a][steps[a]], x, y, flags, unusedA, unusedB);
		if (steps[a] == animations[a].length - 1)
		{
			if (!loop)
				return true;
			steps[a] = 0;
		}
		else
			steps[a]++;
		return false;
	}

	final void resetAnimation(int a)
	{
		steps[a] = 0;
	}

	final int getFrameCount(int a)
	{
		return animations[a].length;
	}

	/**
	 * Only the attached sprite is kept; the position arguments are unused.
	 */
	final void attachSprite(int unusedX, int unusedY, int unusedFrame, Sprite sprite)
	{
		attached = sprite;
	}
}
