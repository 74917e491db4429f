import javax.microedition.lcdui.Font;

public final class UiConstants {

    public static final Font smallFont = Font.getFont(0, 0, 0x8);
    public static final Font boldFont = Font.getFont(0, 1, 0x0);
    public static final Font largeFont = Font.getFont(0x40, 1, 0x10);

    public static final int[] screenSizes = new int[] { 0, 0, 0, 240, 320 };

    /**
     * One pixel less than the font height, so stacked lines overlap by a pixel.
     */
    public static final int lineHeight = (smallFont.getHeight() - 1);
    public static final int wideCharWidth = smallFont.stringWidth("\u5bbd");

    private static final int baseline = smallFont.getBaselinePosition();
    public static final int centerBaseline = baseline - (lineHeight >> 1);

    public static String[][] dialogText = {
            {"   史思明被打败了，安史之乱没有发生，丽竞门最终取得了胜利"},
            {}
    };

    /**
     * Packs a paged list into hdr, with pages of 4 items. Example: count 10 gives 3 pages (hdr[2])
     * and 2 items on the last page (hdr[4]).
     */
    public static void initHeader(byte[] hdr, int count, int cols, byte rows, byte spacing, int hdrLen) {
        hdr[6] = 2;
        hdr[5] = -1;
        hdr[0] = hdr[1] = 0;
        hdr[8] = 0;
        hdr[7] = (byte) hdrLen;
        hdr[3] = 4;
        hdr[2] = (byte) (count / 4);
        if (count % 4 != 0) {
            hdr[2]++;
        }
        hdr[4] = (byte) (count % 4);
        // A count that is an exact multiple of 4 has a full last page, not an empty one; for a
        // count of 0, hdr[4] stays 0.
        if (count != 0 && count % 4 == 0) {
            hdr[4] = hdr[3];
        }
    }


    public static void resetHeader(byte[] hdr) {
        hdr[0] = hdr[1] = 0;
    }

    /**
     * Gives the item count of the current page, which is 0 when there are no pages.
     */
    public static byte getEdgeFlag(byte[] hdr) {
        if (hdr[2] == 0) {
            return 0;
        }
        if (hdr[1] == hdr[2] - 1) {
            return hdr[4];
        }
        return hdr[3];
    }

    public static byte getPosition(byte[] hdr) {
        return (byte) (hdr[1] * hdr[3] + hdr[8] + hdr[0]);
    }

    public static byte getBaseOffset(byte[] hdr) {
        return (byte) (hdr[1] * hdr[3] + hdr[8]);
    }
}
