/*
 * Static drawing, math and I/O helpers for a 240 by 320 MIDP screen. Text helpers draw strings
 * with a one-pixel outline and wrap them on '&' or on width. scrollText moves overlong text using
 * scrollOffset and scrollTimer, which it advances once per call, and drawDialog combines these
 * with fillAlphaRect into a translucent box. Angles use 256 steps per turn with 4096 as 1.0:
 * atan2Angle searches tanTable, while scaleCos and scaleSin fold the angle into 65-entry tables.
 * Further helpers cover length-prefixed array I/O, bounded random numbers, inclusive box tests and
 * a clip stack in which each pushClip needs one popClip.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{
	/**
	 * Colour of the inner border that drawDialog draws one pixel inside the 0x00FFFF outer border;
	 * no shown code changes it.
	 */
	private static int borderColor = 0xFFFFFF;
	/**
	 * Vertical pixel offset that scrollText passes to the text draw; 0 is the resting position,
	 * and it goes negative while text scrolls up.
	 */
	public static int scrollOffset = 0;
	/**
	 * Calls to wait before scrolling. It starts at -1, so the first scroll step comes on the 33rd
	 * scrollText call, and it is reset to 0 each time the offset comes back to 0.
	 */
	public static int scrollTimer  = -1;
	/**
	 * Shared by chance and randomInt, so both draw from one sequence.
	 */
	public static final Random random = new Random();
	
	/**
	 * drawLabel zeroes this and replaces lastText whenever it is given a different string.
	 */
	private static int lastTextHash = 0;
    private static String lastText = "";
    
    /**
     * Indexed 0 to 32 and searched by searchAngle with a ratio scaled by 4096, so index 32 is an
     * eighth of the 256-step turn; the values must stay ascending for the binary search.
     */
    private static final short[] tanTable = new short[]
    {
    	0,
    	100,
    	201,
    	302,
    	403,
    	505,
    	607,
    	710,
    	814,
    	919,
    	1025,
    	1133,
    	1242,
    	1353,
    	1465,
    	1580,
    	1696,
    	1815,
    	1937,
    	2061,
    	2189,
    	2320,
    	2455,
    	2593,
    	2736,
    	2884,
    	3037,
    	3196,
    	3361,
    	3533,
    	3712,
    	3899,
    	4095
    };
    
    /**
     * Indexed 0 to 64, a quarter turn; scaleSin multiplies by an entry and shifts right by 12, so
     * 4096 acts as 1.
     */
    private static final short[] sinTable = new short[]
    {
    	0,
    	100,
    	200,
    	301,
    	401,
    	501,
    	601,
    	700,
    	799,
    	897,
    	995,
    	1092,
    	1189,
    	1284,
    	1379,
    	1474,
    	1567,
    	1659,
    	1751,
    	1841,
    	1930,
    	2018,
    	2105,
    	2191,
    	2275,
    	2358,
    	2439,
    	2519,
    	2598,
    	2675,
    	2750,
    	2824,
    	2896,
    	2966,
    	3034,
    	3101,
    	3166,
    	3229,
    	3289,
    	3348,
    	3405,
    	3460,
    	3513,
    	3563,
    	3612,
    	3658,
    	3702,
    	3744,
    	3784,
    	3821,
    	3856,
    	3889,
    	3919,
    	3947,
    	3973,
    	3996,
    	4017,
    	4035,
    	4051,
    	4065,
    	4076,
    	4084,
    	4091,
    	4094,
    	4096
    };
    
    /**
     * Indexed 0 to 64 like sinTable and read by scaleCos with the same shift by 12.
     */
    private static final short[] cosTable = new short[]
    {
    	4096,
    	4094,
    	4091,
    	4084,
    	4076,
    	4065,
    	4051,
    	4035,
    	4017,
    	3996,
    	3973,
    	3947,
    	3919,
    	3889,
    	3856,
    	3821,
    	3784,
    	3744,
    	3702,
    	3658,
    	3612,
    	3563,
    	3513,
    	3460,
    	3405,
    	3348,
    	3289,
    	3229,
    	3166,
    	3101,
    	3034,
    	2966,
    	2896,
    	2824,
    	2750,
    	2675,
    	2598,
    	2519,
    	2439,
    	2358,
    	2275,
    	2191,
    	2105,
    	2018,
    	1930,
    	1841,
    	1751,
    	1659,
    	1567,
    	1474,
    	1379,
    	1284,
    	1189,
    	1092,
    	995,
    	897,
    	799,
    	700,
    	601,
    	501,
    	401,
    	301,
    	200,
    	100,
    	0
    };
    
    /**
     * Saved clip rectangles as x, y, width, height, with clipDepth as the next free slot. A ninth
     * nested pushClip, or a popClip without a push, throws ArrayIndexOutOfBoundsException.
     */
    private static int[][] clipStack = new int[8][4];
    private static int clipDepth = 0;
    
    static
    {
        new Vector(1);
    }
    
    private GraphicsUtil()
    {

    }
    
    /**
     * Draws a modal box at x 10, y 106, 220 by 106 pixels, with the message centered inside,
     * cancelLabel in the bottom right and okLabel, when not null, in the bottom left.
     */
    public static final void drawDialog(final Graphics graphics, final String message, final String okLabel, final String cancelLabel, final int textColor, final int outlineColor)
    {
        // The clip is reset to the whole screen first, so an earlier clip cannot cut the box; the
        // clip is left that way afterwards.
        graphics.setClip(0, 0, 240, 320);
        // dark shadow
        fillAlphaRect(graphics, 10, 106, 220, 106, -1728053248);
        // The same translucent black (0x99000000) is filled twice, so the two layers stack into a
        // darker backdrop than one fill gives.
        fillAlphaRect(graphics, 10, 106, 220, 106, -1728053248);
        
        // Anchor 17 is TOP | HCENTER, so each line is centered in the 220-pixel box; a scroll
        // offset of 0 keeps the text still.
        drawWrappedLines(graphics, message, 0, 10, 116, 220, 116, 17, textColor, outlineColor);
        graphics.setColor(65535);

        // The outer rectangle is drawn in 0x00FFFF and the inner one, one pixel in, in
        // borderColor.
        graphics.drawRect(10, 106, 220, 106);
        graphics.setColor(borderColor);
        graphics.drawRect(11, 107, 218, 104);

        // Anchor 36 is BOTTOM | LEFT at x 15 and the cancel label's 40 is BOTTOM | RIGHT at x 225,
        // so both labels sit on the bottom edge at y 212 in opposite corners.
        if (okLabel != null)
            drawCenteredString(graphics, okLabel, 15, 212, 36, textColor, outlineColor);

        drawCenteredString(graphics, cancelLabel, 225, 212, 40, textColor, outlineColor);
    }
    
    /**
     * rect holds x, y, width and height; the height of the wrapped text is returned so callers can
     * decide whether to scroll.
     */
    public static int drawTextAt(Graphics graphics, String text, int scrollOffset, int[] rect, int hAlign, int textColor, int outlineColor) {
        return drawWrappedLines(graphics, text, scrollOffset, rect[0], rect[1], rect[2], rect[3], hAlign, textColor, outlineColor);
    }
    
    // scrolls text that is taller than the rectangle after a short pause
    public static void scrollText(Graphics graphics, String text, int[] rect, int unusedAlign, int textColor, int outlineColor)
    {
        int height;

        // Text as tall as the box or taller scrolls, and shorter text snaps back to offset 0. With
        // a 40-pixel box and 60 pixels of text, after the pause the offset falls by 1 per call to
        // -61, then wraps to 40 so the text re-enters from below, and on reaching 0 the timer
        // resets for another pause.
        if ((height = drawTextAt(graphics, text, scrollOffset, rect, 17, textColor, outlineColor)) >= rect[3])
        {
            if (scrollTimer++ > 30)
            {
                --scrollOffset;
                if (scrollOffset < -height)
                    scrollOffset = rect[3];

                if (scrollOffset == 0)
                    scrollTimer = 0;
            }
        }
        else
            scrollOffset = 0;
    }
    
    // '&' forces a line break; returns the height of the drawn text
    public static int drawWrappedLines(final Graphics graphics, final String text, final int scrollOffset, final int left, final int top, final int clipWidth, final int clipHeight, final int flags, final int textColor, final int outlineColor)
    {
        String line = null;
        int lineWidth = 0;
        int lineStart = 0;
        int lineX = left;
        int lineY = top;
        int maxWidth = clipWidth;
        int lastY = 0;
        graphics.setColor(0xFFFFFF);
        // Walks the text one character at a time and builds a line until it meets '&', an overflow
        // or the last character; each finished line is drawn at once.
        for (int i = 0; i < text.length(); ++i)
        {
            // The width includes the current character, even '&', and is zeroed whenever a line is
            // cut.
            lineWidth += graphics.getFont().charWidth(text.charAt(i));

            if (text.charAt(i) == '&')
            {
                // The '&' itself is left out, and the next line starts just after it.
                line = text.substring(lineStart, i - 1 + 1);
                lineStart = i + 1;
                lineWidth = 0;
            }
            else if (lineWidth > maxWidth)
            {
                // the current character starts the next line
                --i;
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            }
            else if (i == text.length() - 1)
            {
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }

            if (line != null)
            {
                // The clip is widened by one pixel on each side so that the outline drawn by
                // drawOutlinedString is not cut off.
                graphics.setClip(left - 1, top - 1, clipWidth + 2, clipHeight + 2);
                // Flags other than 17 and 20 draw nothing, yet lineY still advances, so the
                // returned height is the same.
                switch (flags)
                {
                    case 17:
                        // centered lines continue into the normal draw
                        lineX = left + clipWidth / 2;
                    case 20:
                        drawOutlinedString(graphics, line, lineX, lineY + scrollOffset, flags, textColor, outlineColor);
                        break;
                }
                // Each line takes the font height plus 2 pixels, so three lines of a 12-pixel font
                // end 42 pixels below top.
                lineY += graphics.getFont().getHeight() + 2;
                lastY = lineY;
                line = null;
                // Sets the full 240 by 320 clip, not the clip the caller had before.
                graphics.setClip(0, 0, 240, 320);
            }
        }

        // The height includes the 2-pixel gap after the last line; empty text leaves lastY at 0,
        // so the result is -top.
        return lastY - top;
    }
    
    /**
     * Writes the length as a short and then each value, the layout readShorts expects. A null
     * array writes nothing at all, not even a length, so the reader must already know whether the
     * array was written.
     */
    public static final void writeShorts(final short[] array, final DataOutputStream dataOutputStream) throws IOException
    {
        if (array == null)
        {
            return;
        }
        
        final int length = array.length;
        // writeShort keeps only the low 16 bits, and readShorts reads the length back as signed,
        // so lengths above 32767 do not survive a round trip.
        dataOutputStream.writeShort(length);
        
        for (int i = 0; i < length; ++i)
        {
            dataOutputStream.writeShort(array[i]);
        }
    }
    
    /**
     * Same layout as writeShorts, but each value is a 4-byte int, matching readInts.
     */
    public static final void writeInts(final int[] array, final DataOutputStream dataOutputStream) throws IOException
    {
        if (array == null)
        {
            return;
        }

        final int length = array.length;
        dataOutputStream.writeShort(length);

        for (int i = 0; i < length; ++i)
            dataOutputStream.writeInt(array[i]);
    }
    
    /**
     * Reads a signed short count and then that many shorts; a negative count makes the array
     * allocation throw NegativeArraySizeException.
     */
    public static final short[] readShorts(final DataInputStream dataInputStream) throws IOException
    {
        final short length = dataInputStream.readShort();
        final short[] array = new short[length];
        for (int i = 0; i < length; i++)
        {
            array[i] = dataInputStream.readShort();
        }
        
        return array;
    }
    
    public static final int[] readInts(final DataInputStream dataInputStream) throws IOException
    {
        final short length = dataInputStream.readShort();
        final int[] array = new int[length];
        for (int i = 0; i < length; i++)
        {
            array[i] = dataInputStream.readInt();
        }
        
        return array;
    }
    
    // big-endian read; one and two byte values are sign-extended
    public static final int bytesToInt(final byte[] array, final int offset, final int byteCount)
    {
        int result = 0;
        // The byte at offset + byteCount - 1 lands in the lowest 8 bits. The 255 mask drops the
        // sign bits that a negative byte gains when it is promoted to int. For example, bytes 0x12
        // and 0x34 with byteCount 2 give 0x1234.
        for (int i = byteCount - 1; i >= 0; --i)
            result |= array[offset + i] << (byteCount - i - 1 << 3) & 255 << (byteCount - i - 1 << 3);

        // Bytes 0xFF and 0xFE give 0xFFFE, which the short cast turns into -2. A 3-byte result
        // keeps a zero top byte and so is never negative, while 4 bytes fill the int directly.
        switch (byteCount)
        {
            case 1:
                result = (byte)result;
                break;
            case 2:
                result = (short)result;
                break;
        }
        
        return result;
    }
    
    public static final boolean chance(final int percent)
    {
        final int range = 100;
        // Zero or negative percentages never succeed, and 100 or more succeed without drawing a
        // random number.
        if (percent > 0)
        {
            if (percent >= range)
            {
                return true;
            }
            
            // The remainder lies in 0 to 99, so 8 succeeds 8 times in 100. Math.abs of
            // Integer.MIN_VALUE stays negative and succeeds.
            if (Math.abs(GraphicsUtil.random.nextInt()) % range < percent)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns 0 to bound - 1 for a positive bound, 0 to |bound| - 1 for a negative one, and 0 when
     * bound is 0. When nextInt gives Integer.MIN_VALUE, Math.abs leaves it negative, so the result
     * can be negative.
     */
    public static final int randomInt(final int bound)
    {
        if (bound == 0)
        {
            return 0;
        }
        
        return Math.abs(GraphicsUtil.random.nextInt()) % bound;
    }
    
    /**
     * Loads the PNG resource /bin/<s>.png; any failure is printed and null is returned, so callers
     * must check for null.
     */
    public static final Image loadImage(final String s)
    {
    	Image image = null;
        try
        {
            image = Image.createImage("/bin/" + s + ".png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return image;
    }
    
    /**
     * Draws the text four times in outlineColor, one pixel left, right, up and down, then once in
     * textColor on top, and finally restores the colour that was set before.
     */
    public static final void drawOutlinedString(final Graphics graphics, final String s, final int x, int y, final int anchor, final int textColor, final int outlineColor)
    {
        final int color = graphics.getColor();
        
        // Anchor 65 is BASELINE | HCENTER, and only that anchor is shifted down by
        // UiConstants.textOffset.
        if (anchor == 65)
        {
            y += UiConstants.textOffset;
        }
        
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, anchor);
        graphics.setColor(color);
    }
    
    public static final void fillAlphaRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int argb)
    {
        // An axis-aligned rectangle filled with an ARGB colour, so alpha is honoured.
        DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[] { x, x + width, x + width, x }, 0, new int[] { y, y, y + height, y + height }, 0, 4, argb);
    }
    
    /**
     * Moves both corners of an x1, y1, x2, y2 box. The compound += narrows to short silently, so
     * values past 32767 wrap. A null box is ignored.
     */
    public static void offsetRect(final short[] array, final int dx, final int dy)
    {
        if (array == null)
        {
            return;
        }

        array[0] += dx;
        array[1] += dy;
        array[2] += dx;
        array[3] += dy;
    }
    
    // the corners may be given in either order
    public static final boolean isInsideBox(final int px, final int py, final int x1, final int y1, final int x2, final int y2)
    {
        // Edges are inclusive: with corners (0, 0) and (10, 10), the point (10, 5) is inside and
        // (11, 5) is not.
        if (x1 > x2)
        {
            if (px > x1 || px < x2)
            {
                return false;
            }
            
        }
        else if (px < x1 || px > x2)
        {
            return false;
        }
        
        if (y1 > y2)
        {
            if (py > y1 || py < y2)
            {
                return false;
            }
        }
        else if (py < y1 || py > y2)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Boxes are left, top, right, bottom with inclusive edges, so boxes that only share an edge
     * count as overlapping; a null box never intersects.
     */
    public static final boolean rectsIntersect(final short[] array, final short[] array2)
    {
        return array != null && array2 != null && array[0] <= array2[2] && array2[0] <= array[2] && array[1] <= array2[3] && array2[1] <= array[3];
    }
    
    // the image holds the digits 0-9 followed by '-'
    public static final void drawNumberImages(final Graphics graphics, final Image image, final String s, final int[] array)
    {
        // The strip is split into 11 equal cells, so a 110-pixel image gives 10-pixel cells.
        final int digitWidth = image.getWidth() / 11;
        final int height = image.getHeight();
        // array[1] and array[2] give the x and y of the first character.
        final int x = array[1];
        final int y = array[2];
        for (int i = 0; i < s.length(); ++i)
        {
            final char ch;
            final int digit;
            switch ((ch = s.charAt(i)))
            {
                case '-':
                    digit = 10;
                    break;
                default:
                    digit = ch - '0';
                	break;
            }
            
            // Clipping to one cell and drawing the strip shifted left by digit cells shows only
            // that glyph. For '3' at position 0 the clip starts at x and the image is drawn at x -
            // 30.
            graphics.setClip(x + i * digitWidth, y, digitWidth, height);
            graphics.drawImage(image, x + i * digitWidth - digit * digitWidth, y, 20);
        }
        
        // Leaves the clip at the full screen, not at the one in effect before the call.
        graphics.setClip(0, 0, 240, 320);
    }
    
    // an x of -1 centers the string on the screen
    public static void drawCenteredString(final Graphics graphics, final String s, int x, final int y, final int anchor, final int color, final int outlineColor)
    {
        // A 100-pixel string gives x = (240 - 100) / 2 = 70, which centers it only when the anchor
        // places the string by its left edge.
        if (x == -1)
        {
            // Measured with UiConstants.font even if another font is set on graphics.
            x = (240 - UiConstants.font.stringWidth(s)) / 2;
        }
        
        // A negative outlineColor such as -1 skips the outline and draws only the text.
        if (outlineColor >= 0)
        {
            graphics.setColor(outlineColor);
            graphics.drawString(s, x + 1, y, anchor);
            graphics.drawString(s, x - 1, y, anchor);
            graphics.drawString(s, x, y + 1, anchor);
            graphics.drawString(s, x, y - 1, anchor);
        }
        
        // Unlike drawOutlinedString, this leaves the colour set to color instead of restoring the
        // previous one.
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }
    
    public static final void drawLabel(final Graphics graphics, final String s, final int x, final int y)
    {
        // pushClip and popClip surround the draw, so the caller's clip is the same afterwards.
        pushClip(graphics);
        
        if (s != null && s != "")
        {
            if (!lastText.equals(s))
            {
                lastTextHash = 0;
                lastText = s;
            }
            
            graphics.drawString(s, x, y, 20);
        }
        
        popClip(graphics);
    }
    
    // angle in 256 steps per full turn
    public static final int atan2Angle(final int dx, final int dy)
    {
        final int quarterTurn = 64;
    
        // (0, 0) has no direction and yields 0.
        if (dx == 0 && dy == 0)
        {
            return 0;
        }
    
        int absX;
        if ((absX = dx) < 0)
        {
            absX = -absX;
        }

        int absY;
        if ((absY = dy) < 0)
        {
            absY = -absY;
        }

        int angle;
        
        // Folding into the first octant keeps the ratio between 0 and 4096, inside tanTable. When
        // |dy| is larger, the angle is measured from the other axis and subtracted from 64. A
        // smaller component of 524288 or more overflows the shift by 12.
        if (absX >= absY)
        {
            angle = searchAngle((absY << 12) / absX);
        }
        else
        {
            angle = quarterTurn - searchAngle((absX << 12) / absY);
        }

        // If dx >= 0 and dy >= 0 the angle is kept; if dx >= 0 and dy < 0 it becomes 256 - angle;
        // if dx < 0 and dy >= 0 it becomes 128 - angle; if both are negative, 128 is added. So
        // (10, 10) gives 32, (-10, 10) gives 96 and (10, -10) gives 224. (1000, -1) gives 256, so
        // results run from 0 to 256.
        if (dx >= 0)
        {
            if (dy < 0)
            {
                angle = 256 - angle;
            }
        }
        else if (dy >= 0)
        {
            angle = 128 - angle;
        }
        else
        {
            angle += 128;
        }
        
        return angle;
    }
    
    // binary search of the tangent table for the closest entry
    private static final int searchAngle(final int ratio)
    {
        // Five comparisons, moving mid by 8, 4, 2, 1 and then 0, cover indices 0 to 32. Afterwards
        // low is the last index whose value was not above ratio, high is the last found above it
        // (or 32), and the nearer of the two wins. A ratio of 4096 ends with low 31 and high 32
        // and returns 32.
        int low = 0;
        int high = 32;
        int mid = 16;
        int step = 16;
        while (step > 0)
        {
            step >>= 1;
            if (GraphicsUtil.tanTable[mid] > ratio)
            {
                high = mid;
                mid -= step;
            }
            else
            {
                low = mid;
                mid += step;
            }
        }
        
        // Ties go to low.
        if (GraphicsUtil.tanTable[high] - ratio < ratio - GraphicsUtil.tanTable[low])
        {
            return high;
        }
        
        return low;
    }
    
    public static final int scaleCos(final int length, final int angle)
    {
        final int quarterTurn = 64;
        
        final int halfTurn = 128;
        
        final int fullTurn = 256;
        // Folds an angle of 0 to 256 into table index 0 to 64: 200 becomes 56 and 100 becomes 28.
        // Angles outside 0 to 256 give an index outside the table.
        int index = angle;
        if (angle >= halfTurn)
            index = fullTurn - index;
        
        if (index > quarterTurn)
            index = halfTurn - index;
        
        // Uses the cosine table, so angle 0 returns the full length: scaleCos(100, 0) is 100.
        final int scaled = length * GraphicsUtil.cosTable[index] >> 12;
        
        // The result is negative only strictly between 64 and 192, so scaleCos(100, 128) is -100,
        // and angles 64 and 192 give 0.
        if (angle > quarterTurn && angle < 192)
        	return -scaled;
        
        return scaled;
    }
    
    public static final int scaleSin(final int length, final int angle)
    {
        final int quarterTurn = 64;
        
        final int halfTurn = 128;
        int index = angle;
        if (angle >= halfTurn)
            index = 256 - index;
        
        if (index > quarterTurn)
            index = halfTurn - index;
        
        // Uses the sine table: scaleSin(100, 64) returns 100.
        final int scaled = length * GraphicsUtil.sinTable[index] >> 12;
        
        // The result is negative only above 128: scaleSin(100, 192) folds to index 64 and returns
        // -100, while angle 128 folds to index 0 and gives 0.
        if (angle <= halfTurn)
            return scaled;
        
        return -scaled;
    }
    
    public static final int approxHypot(final int dx, final int dy)
    {
        int absX = dx;
        if (absX < 0)
        {
            absX = -absX;
        }
        
        int absY = dy;
        if (absY < 0)
        {
            absY = -absY;
        }
        
        int min;
        if (absX > absY)
        {
            min = absY;
        }
        else
        {
            min = absX;
        }
        
        // Approximates the length as max + 0.375 * min, with each shift rounding down. So (100,
        // 100) gives 200 - 50 - 25 + 12 = 137 against a true 141, and (3, 4) gives 6 against 5.
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
    }
    
    public static final void swapShorts(final short[] array, final int first, final int second)
    {
        final short value = array[first];
        array[first] = array[second];
        array[second] = value;
    }
    
    /**
     * Saves the current clip at clipDepth and raises the depth; popClip must undo each call in
     * reverse order.
     */
    public static final void pushClip(final Graphics graphics)
    {
    	int clipX;
    	int clipY;
    	int clipWidth;
    	int clipHeight;
    	
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        
        GraphicsUtil.clipStack[GraphicsUtil.clipDepth][0] = clipX;
        GraphicsUtil.clipStack[GraphicsUtil.clipDepth][1] = clipY;
        GraphicsUtil.clipStack[GraphicsUtil.clipDepth][2] = clipWidth;
        GraphicsUtil.clipStack[GraphicsUtil.clipDepth][3] = clipHeight;
        
        ++GraphicsUtil.clipDepth;
    }
    
    // lines wrap at a fixed 220 pixels; '&' forces a break
    static String[] splitText(final String s, final Font font, final int width)
    {
        char ch = '\0';
        final Vector vector = new Vector(10, 5);
        final StringBuffer stringBuffer = new StringBuffer();
        final int length = s.length();
        int i;
        
        for (i = 0; i < length; ++i)
        {
            // '&' flushes the buffer even when it is empty, so '&&' yields an empty line between
            // its neighbours.
            if ((ch = s.charAt(i)) == '&')
            {
                vector.addElement(stringBuffer.toString());
                stringBuffer.delete(0, stringBuffer.length());
            }
            else
            {
                // The check runs before appending, so the character that would pass 220 pixels
                // starts the next line; a character that alone exceeds 220 on an empty buffer adds
                // an empty line first.
                if (font.stringWidth(stringBuffer.toString()) + font.charWidth(ch) > 220)
                {
                    vector.addElement(stringBuffer.toString());
                    stringBuffer.delete(0, stringBuffer.length());
                }
                
                stringBuffer.append(ch);
            }
        }
        
        // The loop always ends with i equal to length, so only the non-empty test decides; a
        // trailing '&' adds no empty last line.
        if (i == length && stringBuffer.length() > 0)
        {
            vector.addElement(stringBuffer.toString());
        }
        
        final int size;
        if ((size = vector.size()) > 0)
        {
            final String[] array = new String[size];
            
            for (int j = 0; j < size; ++j)
            {
                array[j] = (String)vector.elementAt(j);
            }
            
            return array;
        }
        
        // An empty string returns null rather than an empty array.
        return null;
    }
    
    public static final void popClip(final Graphics graphics)
    {
        // Decrements first, then reapplies the rectangle saved by the matching pushClip.
        --GraphicsUtil.clipDepth;
        graphics.setClip(GraphicsUtil.clipStack[GraphicsUtil.clipDepth][0], GraphicsUtil.clipStack[GraphicsUtil.clipDepth][1], GraphicsUtil.clipStack[GraphicsUtil.clipDepth][2], GraphicsUtil.clipStack[GraphicsUtil.clipDepth][3]);
    }
}
