import javax.microedition.lcdui.Font;

public final class UiConstants {

    public static final Font font = Font.getFont(0, 0, 0x8);
    public static final Font boldFont = Font.getFont(0, 1, 0x0);
    public static final Font largeFont = Font.getFont(0x40, 1, 0x10);

    public static final int[] screenRect = new int[] { 0, 0, 0, 240, 320 };

    /**
     * One pixel less than the font height, so stacked lines overlap by a pixel.
     */
    public static final int lineHeight = (font.getHeight() - 1);
    public static final int charWidth = font.stringWidth("\u5bbd");

    private static final int baseline = font.getBaselinePosition();
    public static final int textOffset = baseline - (lineHeight >> 1);
    // The first age, in 4-pixel steps below its start, of a message stacked under another.
    public static final int LINE_GAP = 3;

    public static String[][] dialogText = {
            {"   史思明被打败了，安史之乱没有发生，丽竞门最终取得了胜利"},
            {}
    };

    /**
     * Packs a paged list into hdr, with pages of 4 items. Example: count 10 gives 3 pages (hdr[2])
     * and 2 items on the last page (hdr[4]).
     */
    public static void initList(byte[] hdr, int count, int cols, byte rows, byte spacing, int hdrLen) {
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


    public static void resetList(byte[] hdr) {
        hdr[0] = hdr[1] = 0;
    }

    /**
     * Gives the number of rows shown from firstRow on: at most a page, and none past the last
     * item; 0 when there are no pages.
     */
    public static byte visibleRows(byte[] hdr) {
        if (hdr[2] == 0) {
            return 0;
        }
        int left = (hdr[2] - 1) * hdr[3] + hdr[4] - firstRow(hdr);
        return (byte) (left < hdr[3] ? left : hdr[3]);
    }

    public static byte selectedRow(byte[] hdr) {
        return (byte) (hdr[1] * hdr[3] + hdr[8] + hdr[0]);
    }

    public static byte firstRow(byte[] hdr) {
        return (byte) (hdr[1] * hdr[3] + hdr[8]);
    }
}
