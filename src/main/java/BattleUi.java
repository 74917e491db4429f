/*
 * Drives every menu and battle-command screen through a stack of numeric state ids: changeState
 * pushes a state, or unwinds to it if it is already stacked, and runs that state's setup, while
 * popState drops the top. update reads keys for currentState only, and paint draws each stacked
 * state from the bottom up, so pop-ups sit over what lies below. Screen rectangles come from
 * uiform.bin, which loadLayout turns into rectMap before getRects can answer. Cursor positions
 * live in small byte arrays that the input methods move and the drawing methods read. Pop-up flags
 * such as messageActive, skillBlocked and buyOpen layer over a state, so update and paint must
 * check them in the same order, and results leave through public fields such as battleTarget and
 * through calls into World, Hero and Game.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State ids handled by update, paint and changeState: 0 title menu, 1 help, 3 about text, 25 with
 * no handling of its own, 33 load slots, 101 game menu, 102 hero stats, 103 item grid, 104
 * equipment, 105 skill list, 106 quest log, 107 shop, 108 pause menu, 111 save slots, 120 battle
 * command ring, 121 battle skill list, 122 battle item list and 127 skill confirmation.
 */
public final class BattleUi {
    /**
     * Last ring position from 1 to 6 that the battle cursor sat on. Leaving position 0 with code 1
     * or code 2 reads it to return to the side visited last, so code 1 goes to 3 only when 3 was
     * last and code 2 goes back to 6, 1 or 4 when one of those was last, else to 5.
     */
    private static int lastCursor;
    /**
     * Raw records from uiform.bin, one short array each. A record whose first value is negative is
     * treated as a shape, and its [4] and [5] give the width and height used for layout rects.
     */
    private static short[][] uiRecords;
    /**
     * Layout cells from uiform.bin indexed [form][entry][cell]; each cell is a run of (record
     * index, centre x, centre y) triples, with centres relative to the middle of the screen.
     */
    private static short[][][][] uiCells;
    /**
     * Maps the decimal string of form << 16 | entry << 8 | cell to the int[][] of rects built from
     * that cell's shapes; filled once by loadLayout.
     */
    private static Hashtable rectMap;
    /**
     * Id that sat under currentState after the last change, or -1; after popState it holds the id
     * just removed.
     */
    public static int previousState;
    /**
     * Id on top of the stack, or -1 when the stack is empty; update switches on it alone.
     */
    private static int currentState;
    /**
     * Ids from bottom to top; entries above stackTop are stale and ignored by paint and
     * changeState. The stack holds at most 15 levels.
     */
    private static int[] stateStack = new int[15];
    /**
     * Index of the top entry of stateStack; -1 means empty.
     */
    static int stackTop = -1;
    /**
     * Hero the open screen shows or acts on. Several states set it on entry, the party cursors
     * reassign it as they move, and the battle checks for skills 6 and 7 read its skills and
     * stats.
     */
    private static Hero player;
    private static int[][] frameRects;
    /**
     * Scratch rect shared by the drawing methods; each use assigns it first, so it holds whatever
     * rect was fetched last.
     */
    private static int[] currentRect = new int[5];
    /**
     * Six title-menu entries; their count sizes menuCursor.
     */
    static String[] menuLabels = {"新游戏", "继续游戏", "帮助", "关于", "声音", "退出"};
    /**
     * Range pager of the title menu: [0] cursor, [1] count 6, [2] mode 0.
     */
    private static byte[] menuCursor;
    /**
     * Title-screen pop-ups. update checks exit, then sound, then message, so only the first open
     * one takes input in a frame.
     */
    private static boolean exitDialogOpen;
    private static boolean soundDialogOpen;
    private static boolean messageOpen;
    public static Image[] cloudImages;
    /**
     * X positions of the two clouds. Each moves 3 pixels left per frame and jumps from -240 to
     * 240; they start 240 apart, so one enters as the other leaves the 240-pixel-wide screen.
     */
    private static int scrollLeft;
    private static int scrollRight;
    private static int scrollY;
    /**
     * Set for the frame in which readPagerInput reports a title-menu move. update clears it at the
     * start of every state-0 frame, and while it is set paint draws entry 7 of form 21 instead of
     * the cursor entry.
     */
    private static boolean hintShown;
    /**
     * Counts state-0 frames; the press-key prompt is hidden on frames divisible by 8.
     */
    private static int frameCounter;
    /**
     * Range pager of the five-entry game menu, mode 1.
     */
    private static byte[] gameMenuCursor;
    /**
     * Opening and closing animation flags of state 101. No menu input is read while either is set.
     */
    private static boolean gameMenuOpening;
    private static boolean gameMenuClosing;
    /**
     * Whether the text stored by showMessage is shown and waits for any key. Callers that show the
     * text under another flag clear it at once, so that flag's handler takes the key instead.
     */
    private static boolean messageActive;
    private static String messageTitle;
    private static String messageOkLabel;
    private static String messageAltLabel;
    /**
     * Position of the message; showMessage always puts it at 120,160, which makes drawDialogAt use
     * the framed box.
     */
    private static int messageX;
    private static int messageY;
    /**
     * Vertical offset of wrapped text in drawDialogBox, shared by every box that method draws.
     */
    private static int textScroll;
    /**
     * Range pager over party members, shared by states 102, 104 and 105 and reset on entering
     * each.
     */
    private static byte[] selectedIndex;
    /**
     * Texts drawn by drawStatus; which stat sits at which index follows refreshStats, and
     * drawLargeBars rewrites [8] and [9] for its own actor.
     */
    private static String[] statLabels;
    /**
     * Frame state handed to Animation.advance by drawPortrait; [0] is the frame drawn.
     */
    private static short[] portraitFrame;
    /**
     * Equipment slot names from GameData; their count sets how many slots each hero's cursors and
     * candidate lists have.
     */
    private static String[] slotNames;
    /**
     * One mode-1 range pager per hero over the equipment slots.
     */
    private static byte[][] slotCursors;
    /**
     * Per hero and slot, a mode-0 range pager over that slot's candidates; drawEquipment reads [0]
     * as the list index.
     */
    private static byte[][][] listCursors;
    /**
     * Per hero and slot, keys of Hero.singleItems the hero may wear there, filled by
     * buildUnitVectors.
     */
    private static Vector[][] unitLists;
    /**
     * Scroll state of the equipment grid, with the layout given at initScrollState.
     */
    private static int[] listState;
    /**
     * Fifteen grid rects from form 5, cells 4 to 18, fetched on entering state 104.
     */
    private static int[][] listRects;
    /**
     * Icon ids of the current slot's candidates in list order, drawn by drawItemList.
     */
    private static short[] listIds;
    /**
     * Item under the equipment grid cursor, or null when the cursor rests on an empty cell.
     */
    private static Item hoveredItem;
    /**
     * Aliases of the selected hero's slot pager and of the selected slot's list pager.
     */
    private static byte[] slotCursor;
    private static byte[] listCursor;
    /**
     * Hero index and slot index the equipment screen works on.
     */
    private static byte unitIndex;
    private static byte slotIndex;
    /**
     * Vertical offset of the scrolling description text; 0 shows it from the top.
     */
    private static int descScroll;
    private static int blinkCount;
    /**
     * Frames left before a description starts to scroll; set to 10 on every cursor move.
     */
    private static int descHold;
    /**
     * listOpen shows the chosen slot's candidate grid, confirmOpen holds the equip message until
     * any key, and equipMode selects the grid layout in drawEquipment and handleEquipment.
     */
    private static boolean listOpen;
    private static boolean confirmOpen;
    private static boolean equipMode;
    private static byte[] mainPager;
    /**
     * Item-grid pop-ups: action menu, hero choice, sell counter and level-up message.
     */
    private static boolean itemMenuOpen;
    private static boolean equipMenuOpen;
    private static boolean sellMenuOpen;
    private static boolean levelUpOpen;
    /**
     * Range pagers of the action menu and the hero choice; their count includes the final back
     * entry.
     */
    private static byte[] itemMenuPager;
    private static String[] itemMenuLabels;
    /**
     * Action per action-menu label: 0 sell, 1 wear, 100 use, 2 unequip, 3 back.
     */
    private static byte[] itemMenuActions;
    private static byte[] equipMenuPager;
    private static String[] equipMenuLabels;
    /**
     * Rects from buildMenuRects: one per label, then the surrounding frame in the last slot.
     */
    private static int[][] menuRects;
    /**
     * Scroll state of the item grid of state 103.
     */
    private static int[] inventoryState;
    /**
     * Per list of inventoryLists, icon ids and count strings in list order.
     */
    private static short[][] inventoryIcons;
    private static String[][] inventoryCounts;
    /**
     * Item keys: [0] everything shown in the grid, the others split by kind as built in
     * buildInventory.
     */
    private static Vector[] inventoryLists;
    private static int inventoryTab;
    /**
     * Info box of the item grid and its text, closed by select or back.
     */
    private static boolean infoOpen;
    private static String infoText;
    /**
     * Per hero, a range pager over its learned skills; skillRow aliases the one shown.
     */
    private static byte[][] unitPagers;
    /**
     * Per hero, the skill slot indices that are not null, stored as decimal strings.
     */
    private static Vector[] learnedLists;
    private static byte[] skillRow;
    /**
     * Whether codes 4 and 8 move the hero cursor (true) or the skill cursor (false) in state 105.
     */
    private static boolean skillPickMode;
    /**
     * Quest rows of the open tab: [0] name with status suffix, [1] detail text.
     */
    private static String[][] questRows;
    /**
     * Ten-byte list pager of the quest rows and range pager of the two tabs.
     */
    private static byte[] questPager;
    private static byte[] questTabPager;
    /**
     * Whether the detail of row detailIndex is shown instead of the list.
     */
    private static boolean questDetailOpen;
    private static int detailIndex;
    /**
     * 0 or 1; picks the list ShopList loads and whether purchases go through addItem or stackItem.
     */
    private static byte shopMode;
    private static ShopList shopper;
    /**
     * Quantities of the buy and sell counters, kept between 1 and the cap of each counter.
     */
    private static int buyCount;
    private static int sellCount;
    /**
     * Buy counter open, and the notice shown when the gold does not cover a purchase.
     */
    private static boolean buyOpen;
    private static boolean buyFailed;
    private static String goldShortText;
    private static byte storeMode;
    /**
     * Pause-menu pop-ups: help text, return-to-title confirmation and sound toggle.
     */
    private static boolean helpOpen;
    private static boolean quitConfirm;
    private static boolean soundOpen;
    private static String[] mainMenuLabels;
    /**
     * Pause-menu cursor over the five entries of mainMenuLabels.
     */
    private static int mainCursor;
    /**
     * Chosen battle command, null while undecided. Skills leave {1, effect, param 3, param 4,
     * param 5, skill id}, items {2, item id, param 2, param 4, param 5, 0}; other commands use
     * arrays from Game or built in the ring handler.
     */
    public static int[] battleTarget;
    /**
     * Cursor of the seven-position battle ring; the ring handler in update moves [0] itself.
     */
    private static byte[] battlePager;
    /**
     * Rows of the battle skill list: [0] "slot name", [1] " cost", [2] " description", [3] icon
     * id.
     */
    private static String[][] skillRows;
    private static String[] skillListNames;
    private static String[] skillIconIds;
    private static String[] skillCostText;
    /**
     * Ten-byte pager shared by the three columns of the battle skill list.
     */
    private static byte[] skillPager;
    /**
     * Refusal message of the battle screens; holds input until code 327680.
     */
    private static boolean skillBlocked;
    /**
     * Set when a revive-type skill or item finds no fallen ally; holds input until code 327680.
     */
    private static boolean skillNoTarget;
    /**
     * Set by a back code in the battle lists; the next frame returns to a fresh command ring.
     */
    private static boolean skillCancel;
    /**
     * Set when skill 6 passes its ally checks with two or three allies.
     */
    public static boolean multiTarget;
    public static boolean refreshBars;
    /**
     * Read by Hero: while set, a hero is not put back at its place after its action, and after a
     * plain action its attack and speed buffs do not count down. Nothing sets it yet.
     */
    public static boolean autoBattle;
    /**
     * Skill slot queued by the ring for state 127, and whether it still waits to be checked.
     */
    private static short pendingSkill;
    private static boolean skillPending;
    /**
     * Rows of the battle item list in the same layout as skillRows, with the item key first and
     * the count second.
     */
    private static String[][] itemRows;
    private static String[] itemNames;
    private static String[] itemCounts;
    private static String[] itemIconIds;
    private static byte[] itemPager;
    private static int[] ringIdsA;
    private static int[] ringIdsB;
    private static int[] ringIdsC;
    /**
     * Row rects of the name, cost or count, and icon columns of the battle lists.
     */
    private static int[][] nameRects;
    private static int[][] valueRects;
    private static int[][] iconRects;
    /**
     * Slide animation of the battle lists: slideX runs between slideMin and 0, slideY between
     * slideMax and 0.
     */
    private static boolean slideIn;
    private static boolean slideOut;
    private static int slideMin;
    private static int slideMax;
    private static int slideX;
    private static int slideY;
    /**
     * Whether a finished slide-out should go back to the command ring rather than just pop.
     */
    private static boolean pendingExit;
    /**
     * Set when skill 7 passes its check, here or in the skill list.
     */
    public static boolean critical;
    /**
     * Public HUD values read by drawActorHud: bar progress, gauge fill and the rects they are
     * compared with.
     */
    public static int hpBarProgress;
    public static boolean showHpText;
    public static int[] gaugeRect;
    public static int[] hpRect;
    public static int gaugeLevel;
    public static boolean soundBusy;
    public static boolean pendingFlag;
    public static boolean compactHp;
    /**
     * Only [1] of each is read here, as the y of the shading under the finished cells.
     */
    public static int[] gaugeYs;
    public static int[] hpYs;
    /**
     * Save-screen pop-ups: overwrite question, error notice and success notice.
     */
    private static boolean saveConfirm;
    private static boolean saveErrorOpen;
    private static boolean saveDone;
    private static boolean saveOkOpen;
    /**
     * Selected save slot, 0 or 1; the record id used is slot + 1.
     */
    private static int saveSlot;
    private static String[] saveSlotLabels;
    /**
     * True from openNotice until updateNotice stores a result.
     */
    public static boolean msgDismissable;
    /**
     * Current notice size, grown by updateNotice toward boxMaxW and boxMaxH.
     */
    private static int boxW;
    private static int boxH;
    /**
     * Notice result: 0 pending, 1 and 3 accept, 2 cancel; the load and save states poll it.
     */
    private static int boxResult;
    private static int boxMaxW;
    private static int boxMaxH;
    private static String boxText;
    private static String boxOk;
    private static String boxCancel;
    /**
     * Text offset of the notice and the wrapped text height last measured by drawNotice.
     */
    private static int boxScroll;
    private static int boxTextH;
    private static int boxStyle;
    private static boolean noticeOpen;

    static {
        // Title menu: six entries in mode 0, so readPagerInput moves it on codes 4 and 8.
        setPagerRange(menuCursor = new byte[3], menuLabels.length, 0);
        cloudImages = new Image[3];
        hintShown = false;
        // Game menu: five entries in mode 1, moved on codes 1 and 2.
        setPagerRange(gameMenuCursor = new byte[3], 5, 1);
        gameMenuOpening = false;
        gameMenuClosing = false;
        selectedIndex = new byte[3];
        statLabels = new String[13];
        portraitFrame = new short[2];
        slotNames = GameData.equipSlotNames;
        initPager(mainPager = new byte[10], 0, 24, (byte) -1, (byte) 2, 6);
        setPagerRange(itemMenuPager = new byte[3], 0, 1);
        setPagerRange(equipMenuPager = new byte[3], 0, 1);
        // Item grid of 30 cells, so the cursor can rest on cells past the last item; callers
        // compare the index with the list size.
        initScrollState(inventoryState = new int[8], 30, 3, 5);
        questPager = new byte[10];
        questTabPager = new byte[3];
        detailIndex = 0;
        shopMode = 0;
        shopper = ShopList.instance;
        buyCount = 1;
        sellCount = 1;
        buyOpen = false;
        buyFailed = false;
        goldShortText = "金币不足";
        String[] pauseLabels = {"继续游戏", "存贮游戏", "声音", "帮助", "返回主菜单"};
        helpOpen = false;
        quitConfirm = false;
        soundOpen = false;
        mainMenuLabels = new String[]{"继续游戏", "存档", "设置", "帮助", "返回主菜单"};
        // Seven ring positions; the ring handler in update moves [0] without readPagerInput.
        setPagerRange(battlePager = new byte[3], 7, 1);
        // Four rows per page, matching the four row rects per column built in openSkillList and
        // loadItemList.
        initPager(skillPager = new byte[10], 0, 4, (byte) -1, (byte) 2, 2);
        initPager(itemPager = new byte[10], 0, 4, (byte) -1, (byte) 2, 2);
        // Only the lengths of these arrays are read, to size nameRects, valueRects and iconRects.
        ringIdsA = new int[]{6, 7, 8, 9};
        ringIdsB = new int[]{10, 11, 12, 13};
        ringIdsC = new int[]{2, 3, 4, 5};
        gaugeRect = new int[5];
        hpRect = new int[5];
        gaugeYs = new int[5];
        hpYs = new int[5];
        boxStyle = 0;
    }

    /**
     * Starts a ten-byte pager empty (fillPager with 0 items, styles -1 and 2) at the given page
     * size, then stores cursorStyle in [7]. skillPager and itemPager get their real counts later
     * through restorePager.
     */
    private static void initPager(byte[] pager, int total, int perPage, byte styleA, byte styleB, int cursorStyle) {
        fillPager(pager, 0, perPage, (byte) -1, (byte) 2);
        pager[7] = (byte) cursorStyle;
    }

    // pager layout: [0] cursor, [1] page, [2] page count, [3] page size, [4] items on last page,
    // [5]/[6] styles, [7] cursor style, [8] scroll offset
    private static void fillPager(byte[] pager, int total, int perPage, byte styleA, byte styleB) {
        // Page count rounds up and [4] holds the items on the last page, a full last page counting
        // as perPage: 10 items at 4 per page give 3 pages with 2 on the last, 8 give 2 pages with
        // 4, 0 gives 0 pages and 0. perPage must not be 0.
        pager[0] = 0;
        pager[8] = 0;
        pager[1] = 0;
        byte pages = (byte) (total / perPage);
        if (total % perPage != 0) {
            pages++;
        }
        pager[2] = pages;
        pager[3] = (byte) perPage;
        byte rest = (byte) (total % perPage);
        if (total != 0 && total % perPage == 0) {
            rest = pager[3];
        }
        pager[4] = rest;
        pager[5] = styleA;
        pager[6] = styleB;
        pager[7] = 1;
    }

    /**
     * Inverse of fillPager's split, (pages - 1) * pageSize + lastPageItems: 3 pages of 4 with 2 on
     * the last give 10, and an empty pager gives 0 rather than a negative count.
     */
    private static int pagerItemCount(byte[] pager) {
        if (pager[2] == 0) {
            return 0;
        }
        return (pager[2] - 1) * pager[3] + pager[4];
    }

    /**
     * Refills the pager for a new item count while keeping its old absolute index: fillPager
     * resets it to index 0, then advancePager is called once per step. The steps stop one short of
     * the new count, so index 6 with 5 items left ends on index 4, the last item.
     */
    private static void restorePager(byte[] pager, int total) {
        int current = pagerCursorIndex(pager);
        fillPager(pager, total, pager[3], pager[5], pager[6]);
        for (int i = 0; i < current && i < pagerItemCount(pager) - 1; i++) {
            advancePager(pager);
        }
    }

    /**
     * One frame of list input for a ten-byte pager: code 2 advances, code 1 steps back with wrap
     * to the last item, and only when neither moved does it report select (-1 on code 327680) or
     * back (-2 on code 131072); otherwise 0.
     */
    private static int navigatePager(byte[] pager) {
        if (KeyInput.wasJustPressed(2)) {
            advancePager(pager);
        } else if (KeyInput.wasJustPressed(1)) {
            // Stepping back on an empty pager changes nothing.
            if (pager[2] > 0) {
                pager[0]--;
                // Back from index 0 wraps to the last item. With one page the cursor goes to the
                // last row at offset 0; with more, it sits on the bottom row of the last page and
                // the offset pulls the window up so it ends at the last item. For 10 items at 4
                // per page: page 2, row 3, offset 9 - 8 - 3 = -2, index 8 + 3 - 2 = 9, rows
                // showing items 6 to 9.
                if (pagerCursorIndex(pager) < 0) {
                    pager[1] = (byte) (pager[2] - 1);
                    if (pager[2] == 1) {
                        pager[0] = (byte) ((pager[1] == pager[2] - 1 ? pager[4] : pager[3]) - 1);
                        pager[8] = 0;
                    } else {
                        pager[0] = (byte) (pager[3] - 1);
                        pager[8] = (byte) (pagerItemCount(pager) - 1 - pager[3] * pager[1] - pager[0]);
                    }
                } else if (pager[0] < 0) {
                    pager[0]++;
                    pager[8]--;
                    if (pager[8] <= -pager[3]) {
                        pager[1]--;
                        pager[8] = 0;
                    }
                }
            }
        } else {
            if (KeyInput.wasJustPressed(327680)) {
                return -1;
            }
            if (KeyInput.wasJustPressed(131072)) {
                return -2;
            }
        }
        return 0;
    }

    /**
     * Moves one item forward. Past the last item everything resets to index 0. Past the bottom row
     * the cursor stays on the last row and the offset grows by one; when it turns positive the
     * page grows and the offset becomes 1 - pageSize, which keeps the index. At 4 per page, row 3
     * of page 0 (index 3) advances to page 1, offset -3, row 3: index 4 + 3 - 3 = 4, window on
     * items 1 to 4. Always returns 0.
     */
    private static final int advancePager(byte[] pager) {
        if (pager[2] <= 0) {
            return 0;
        }
        pager[0]++;
        if (pagerCursorIndex(pager) > pagerItemCount(pager) - 1) {
            pager[0] = 0;
            pager[1] = 0;
            pager[8] = 0;
        } else if (pager[0] > pager[3] - 1) {
            pager[0] = (byte) (pager[3] - 1);
            pager[8]++;
            if (pager[8] > 0) {
                pager[1]++;
                pager[8] = (byte) (-pager[3] + 1);
            }
        }
        return 0;
    }

    /**
     * Absolute index: page * pageSize + row + offset. The offset in [8] stays zero or negative and
     * shifts the window back, so lists can scroll one row at a time.
     */
    private static int pagerCursorIndex(byte[] pager) {
        return pager[1] * pager[3] + pager[0] + pager[8];
    }

    /**
     * Draws one column of the visible window: row i shows labels[page * pageSize + offset + i] in
     * rects[i], stopping at the page size or the item count. Several columns can share one pager,
     * as in the battle lists, because only the pager and the row rects decide which label lands
     * where.
     */
    private static void drawLabels(Graphics graphics, byte[] pager, String[] labels, int[][] rects, int selectedStyle,
            int normalStyle, int selectedBorder, int normalBorder, int selectedColor, int normalColor, int spacing,
            int mode, boolean highlight) {
        if (pager[2] <= 0) {
            return;
        }
        byte page = pager[1];
        byte pageSize = pager[3];
        graphics.setFont(UiConstants.font);
        int index;
        for (int i = 0; i < pager[3] && (index = pageSize * page + pager[8] + i) < pagerItemCount(pager); i++) {
            // The cursor row takes selectedColor and the others normalColor. A -1 style or color
            // keeps the current Graphics color, and with highlight false every row takes the
            // normal color.
            if (i == pager[0] && highlight) {
                if (selectedStyle != -1 && selectedColor != -1) {
                    graphics.setColor(selectedColor);
                }
            } else if (normalStyle != -1 && normalColor != -1) {
                graphics.setColor(normalColor);
            }
            // Mode 0 draws an outlined string centred in the rect, mode 1 draws symbol text, mode
            // 2 parses the label as an icon id and draws that icon at the rect centre, so mode-2
            // labels must be decimal numbers.
            if (mode == 0) {
                int textY = rects[i][1] + (rects[i][3] - graphics.getFont().getHeight()) / 2;
                int textX = rects[i][0] + rects[i][2] / 2;
                GraphicsUtil.drawOutlinedString(graphics, labels[index], textX, textY, 17, graphics.getColor(), 16272);
            } else if (mode == 1) {
                UiFormRenderer.drawSymbolText(graphics, labels[index], rects[i], 1);
            } else if (mode == 2) {
                World.drawIcon(graphics, (byte) 2, Integer.parseInt(labels[index]), rects[i][0] + rects[i][2] / 2,
                        rects[i][1] + rects[i][3] / 2, null);
            }
        }
    }

    /**
     * Symbol-text column that drops the first character of each label; battle item counts are
     * stored as "*" plus the number, so only the number shows. Labels must not be empty.
     */
    private static void drawSubstrings(Graphics graphics, byte[] pager, String[] labels, int[][] rects,
            int selectedStyle, int normalStyle, int selectedBorder, int normalBorder, int selectedColor,
            int normalColor, int spacing, int mode, boolean highlight) {
        if (pager[2] <= 0) {
            return;
        }
        byte page = pager[1];
        byte pageSize = pager[3];
        graphics.setFont(UiConstants.font);
        int index;
        for (int i = 0; i < pager[3] && (index = pageSize * page + pager[8] + i) < pagerItemCount(pager); i++) {
            UiFormRenderer.drawSymbolText(graphics, labels[index].substring(1, labels[index].length()), rects[i], 1);
        }
    }

    /**
     * Draws the scroll track (form 7, entry 4) over rect, then the marker at a height proportional
     * to page out of pages; pages 0 or below draws the track alone.
     */
    private static final void drawPageMarker(Graphics graphics, int pages, int page, int[] rect) {
        UiFormRenderer.drawAnim(graphics, 7, 4, rect, 0);
        if (pages <= 0) {
            return;
        }
        int markerX = rect[0] + rect[2] / 2;
        int markerY = rect[1];
        if (pages != 1) {
            // Offset is page * height / (pages + 1) + 10: a 100-pixel track with pages 10 and page
            // 4 puts the marker 4 * 100 / 11 + 10 = 46 pixels down. With one page the marker stays
            // at the top unless page equals pages.
            markerY += page * rect[3] / (pages + 1) + 10;
        }
        // page equal to pages pins the marker 10 pixels above the bottom.
        if (page == pages) {
            markerY = rect[1] + rect[3] - 10;
        }
        UiFormRenderer.drawAnimAt(graphics, 7, 4, markerX, markerY, 1);
    }

    /**
     * Builds a three-byte range pager, the simpler of the two cursor formats: [0] cursor, [1]
     * entry count, [2] mode. readPagerInput moves it on codes 4 and 8 in mode 0, and on codes 1
     * and 2 in mode 1.
     */
    private static void setPagerRange(byte[] pager, int count, int mode) {
        pager[0] = 0;
        pager[1] = (byte) count;
        pager[2] = (byte) mode;
    }

    /**
     * Moves a range pager and reports what was read: -7 and -6 for a move back or forward in mode
     * 0, -4 and -5 for a move in mode 1, -4 and -5 (mode 0) or -7 and -6 (mode 1) for the
     * cross-axis codes that do not move, -1 (select) for code 327680, -2 (back) for 131072 or
     * 524288, -3 for nothing. Moves wrap: with 6 entries, back from 0 gives 5 and forward from 5
     * gives 0.
     */
    private static int readPagerInput(byte[] pager) {
        int result = -3;
        if (pager[2] == 0 && KeyInput.wasJustPressed(4) || pager[2] == 1 && KeyInput.wasJustPressed(1)) {
            pager[0] = --pager[0] < 0 ? (byte) (pager[1] - 1) : pager[0];
            if (pager[2] == 0) {
                result = -7;
            }
            if (pager[2] == 1) {
                result = -4;
            }
        }
        if (pager[2] == 0 && KeyInput.wasJustPressed(8) || pager[2] == 1 && KeyInput.wasJustPressed(2)) {
            pager[0] = ++pager[0] > pager[1] - 1 ? (byte) 0 : pager[0];
            if (pager[2] == 0) {
                result = -6;
            }
            if (pager[2] == 1) {
                result = -5;
            }
        }
        if (pager[2] == 0 && KeyInput.wasJustPressed(1) || pager[2] == 1 && KeyInput.wasJustPressed(4)) {
            if (pager[2] == 0) {
                result = -4;
            }
            if (pager[2] == 1) {
                result = -7;
            }
        }
        if (pager[2] == 0 && KeyInput.wasJustPressed(2) || pager[2] == 1 && KeyInput.wasJustPressed(8)) {
            if (pager[2] == 0) {
                result = -5;
            }
            if (pager[2] == 1) {
                result = -6;
            }
        }
        // Select and back are tested last, so they win over a move code read in the same frame.
        if (KeyInput.wasJustPressed(327680)) {
            result = -1;
        } else if (KeyInput.wasJustPressed(131072) || KeyInput.wasJustPressed(524288)) {
            result = -2;
        }
        return result;
    }

    /**
     * Lays out a centred vertical pop-up menu around 120,160: every row is as wide as the widest
     * label and lineHeight + 1 tall. With 3 labels, lineHeight 15 and a widest label of 48 pixels,
     * the rows take 48 pixels and start at x 120 - 24 = 96, y 160 - 24 = 136.
     */
    private static void buildMenuRects(String[] labels) {
        menuRects = new int[labels.length + 1][5];
        int maxWidth = -1;
        for (int i = 0; i < labels.length; i++) {
            int width;
            if ((width = UiConstants.font.stringWidth(labels[i])) > maxWidth) {
                maxWidth = width;
            }
        }
        int totalHeight = labels.length * (UiConstants.lineHeight + 1);
        int left = 120 - maxWidth / 2;
        int top = 160 - totalHeight / 2;
        for (int i = 0; i < labels.length; i++) {
            menuRects[i][0] = -1;
            menuRects[i][0] = left;
            menuRects[i][1] = top + (UiConstants.lineHeight + 1) * i;
            menuRects[i][2] = maxWidth;
            menuRects[i][3] = UiConstants.lineHeight + 1;
        }
        // The frame in the last slot reaches one character further on each side and one line
        // further above and below the rows.
        int frameX = left - UiConstants.charWidth;
        int frameY = top - UiConstants.lineHeight;
        int frameW = maxWidth + (UiConstants.charWidth << 1);
        int frameH = totalHeight + (UiConstants.lineHeight << 1);
        menuRects[menuRects.length - 1][0] = -1;
        menuRects[menuRects.length - 1][0] = frameX;
        menuRects[menuRects.length - 1][1] = frameY;
        menuRects[menuRects.length - 1][2] = frameW;
        menuRects[menuRects.length - 1][3] = frameH;
    }

    /**
     * Draws only the cursor row of a pop-up menu: a shaded box inside the rect of form 8, entry 1,
     * and that cell's graphics with index i.
     */
    private static void drawMenuItems(Graphics graphics, byte[] pager, String[] labels) {
        for (int i = 0; i < labels.length; i++) {
            currentRect = menuRects[i];
            if (pager[0] == i) {
                currentRect = UiFormRenderer.getRect(8, 1);
                GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 5, currentRect[1] + 2, currentRect[2] - 8,
                        currentRect[3] - 4, -1728053248);
                UiFormRenderer.drawCell(graphics, 8, 1, i);
            }
        }
    }

    // scroll state layout: [0] cursor, [1] total, [2] visible, [4] row step, [5] first visible
    private static final void initScrollState(int[] state, int total, int rows, int columns) {
        // The window is always 15 cells in rows of 5, three rows at once, matching the 15 grid
        // rects of form 5; only the total comes from the arguments. [7] starts at -1.
        state[0] = 0;
        state[1] = total;
        state[3] = 3;
        state[4] = 5;
        state[2] = 15;
        state[5] = 0;
        state[6] = 0;
        state[7] = -1;
    }

    /**
     * Draws a grid window starting at item state[5]: the cursor cell gets the highlight animation,
     * cells with an icon id above -1 get the icon, and cells with a count string show it without
     * its first character. The count's rect is moved 5 right and 7 down in place first, so the
     * caller's rect arrays change.
     */
    private static final void drawItemList(Graphics graphics, int[] state, int[][] rects, short[] icons,
            String[] counts) {
        int first = state[5];
        for (int i = 0; i < rects.length; i++) {
            if (i + first == state[0]) {
                UiFormRenderer.drawAnim(graphics, 7, 6, rects[i], -1);
            }
            short icon;
            if (i + first >= icons.length) {
                icon = -1;
            } else {
                icon = icons[i + first];
            }
            if (icon > -1) {
                World.drawIcon(graphics, (byte) 2, icon, rects[i][0] + rects[i][2] / 2, rects[i][1] + rects[i][3] / 2,
                        null);
            }
            if (counts != null && i + first < counts.length && counts[i + first] != null) {
                rects[i][0] += 5;
                rects[i][1] += 7;
                UiFormRenderer.drawSymbolText(graphics,
                        "" + counts[i + first].substring(1, counts[i + first].length()), rects[i], 1);
            }
        }
    }

    /**
     * Moves a grid cursor: codes 1 and 2 move one row (state[4] cells), codes 4 and 8 one cell,
     * and each handled key is reset so it is read once. A move before index 0 or past state[1] - 1
     * is undone; a move that leaves the window shifts the window one row. Returns -1 for code
     * 327680, -2 for 131072, else 0.
     */
    private static final int updateScroll(int[] state) {
        int result = 0;
        int cursor = state[0];
        if (KeyInput.wasJustPressed(1)) {
            cursor -= state[4];
            KeyInput.reset();
        } else if (KeyInput.wasJustPressed(2)) {
            cursor += state[4];
            KeyInput.reset();
        } else if (KeyInput.wasJustPressed(4)) {
            cursor--;
            KeyInput.reset();
        } else if (KeyInput.wasJustPressed(8)) {
            cursor++;
            KeyInput.reset();
        }
        // With 5 per row, 15 visible and the window at 0: cursor 12 moved by a row becomes 17,
        // past 14, so the window starts at 5; cursor 2 moved back by a row would be -3 and stays
        // 2.
        if (cursor < state[5]) {
            if (cursor < 0) {
                cursor = state[0];
            } else {
                state[5] -= state[4];
            }
        } else if (cursor > state[5] + state[2] - 1) {
            if (cursor > state[1] - 1) {
                cursor = state[0];
            } else {
                state[5] += state[4];
            }
        }
        state[0] = cursor;
        if (KeyInput.wasJustPressed(327680)) {
            result = -1;
            KeyInput.reset();
        } else if (KeyInput.wasJustPressed(131072)) {
            result = -2;
            KeyInput.reset();
        }
        return result;
    }

    /**
     * Reads uiform.bin into uiRecords and uiCells, clears the state stack, and turns every layout
     * cell into screen rects stored in rectMap. Reads are big-endian shorts from DataInputStream,
     * each array preceded by its length.
     */
    public static void loadLayout() {
        String path = "uiform.bin";
        try {
            DataInputStream stream;
            // File order: record count, then per record a length and that many shorts; then form
            // count, per form an entry count, per entry a cell count, per cell a length and that
            // many shorts.
            uiRecords = new short[(stream = World.openResource(path)).readShort()][];
            for (int i = 0; i < uiRecords.length; i++) {
                uiRecords[i] = new short[stream.readShort()];
                for (int j = 0; j < uiRecords[i].length; j++) {
                    uiRecords[i][j] = stream.readShort();
                }
            }
            uiCells = new short[stream.readShort()][][][];
            for (int i = 0; i < uiCells.length; i++) {
                uiCells[i] = new short[stream.readShort()][][];
                for (int j = 0; j < uiCells[i].length; j++) {
                    uiCells[i][j] = new short[stream.readShort()][];
                    for (int k = 0; k < uiCells[i][j].length; k++) {
                        uiCells[i][j][k] = new short[stream.readShort()];
                        for (int m = 0; m < uiCells[i][j][k].length; m++) {
                            uiCells[i][j][k][m] = stream.readShort();
                        }
                    }
                }
            }
            stream.close();
        } catch (Exception ex) {
            System.out.println("readDataInfo()");
        }
        // The stack is cleared here, so calling loadLayout after a state is open discards it.
        currentState = -1;
        previousState = -1;
        for (int i = stateStack.length - 1; i >= 0; i--) {
            stateStack[i] = -1;
        }
        rectMap = new Hashtable();
        Hashtable shapes = new Hashtable();
        // Records with a negative first value form the shape table, keyed by their index as a
        // decimal string to match the first short of each cell triple.
        for (int i = 0; i < uiRecords.length; i++) {
            if (uiRecords[i][0] < 0) {
                shapes.put(String.valueOf(i), uiRecords[i]);
            }
        }
        if (shapes.size() != 0) {
            for (int i = 0; i < uiCells.length; i++) {
                for (int j = 0; j < uiCells[i].length; j++) {
                    for (int k = 0; k < uiCells[i][j].length; k++) {
                        Vector found = new Vector();
                        int groups;
                        // A cell holds length / 3 triples; a cell shorter than three shorts is
                        // still checked once at index 0.
                        int count = (groups = uiCells[i][j][k].length / 3) == 0 ? 1 : groups;
                        for (int m = 0; m < count; m++) {
                            String key = String.valueOf(uiCells[i][j][k][m * 3]);
                            if (shapes.containsKey(key)) {
                                short[] shape;
                                short shapeId = (shape = (short[]) shapes.get(key))[0];
                                short width = shape[4];
                                short height = shape[5];
                                short centerX = uiCells[i][j][k][m * 3 + 1];
                                short centerY = uiCells[i][j][k][m * 3 + 2];
                                // Shape rect centred on the cell point, with 120 and 160 added so
                                // layout points are relative to the middle of a 240 by 320 screen:
                                // a 40 by 20 shape at (0, 0) spans x 100 to 140 and y 150 to 170.
                                found.addElement(new int[]{shapeId, centerX - (width >> 1) + 120,
                                        centerY - (height >> 1) + 160, width, height});
                            }
                        }
                        if (found.size() != 0) {
                            int[][] rects = new int[found.size()][5];
                            int source = 0;
                            int target = 0;
                            while (target < rects.length) {
                                rects[target] = (int[]) found.elementAt(source);
                                // Shifts the array left by one to drop the shape id, leaving {x,
                                // y, width, height} with the height repeated in [4].
                                System.arraycopy(rects[target], 1, rects[target], 0, 4);
                                target++;
                                source++;
                            }
                            // The key packs form, entry and cell: form 1, entry 9, cell 0 gives
                            // 65536 + 2304 = 67840, the key openSkillList reads. Cells without any
                            // shape get no entry.
                            rectMap.put(String.valueOf(i << 16 | j << 8 | k), rects);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rects for a packed form/entry/cell key; Hashtable.get gives null for a key loadLayout did
     * not store.
     */
    public static int[][] getRects(int key) {
        return (int[][]) rectMap.get(String.valueOf(key));
    }

    /**
     * Point of rect named by a Graphics anchor value; the cases use the MIDP bit values, so 20
     * (LEFT | TOP) gives the top-left corner and 40 (RIGHT | BOTTOM) the bottom-right. 65 gives
     * the horizontal centre at the vertical middle moved down by UiConstants.textOffset, and other
     * values give (0, 0).
     */
    private static int[] anchorPoint(int[] rect, int anchor) {
        int[] point = new int[2];
        switch (anchor) {
            case 3:
                point[0] = rect[0] + (rect[2] >> 1);
                point[1] = rect[1] + (rect[3] >> 1);
                break;
            case 6:
                point[0] = rect[0];
                point[1] = rect[1] + (rect[3] >> 1);
                break;
            case 10:
                point[0] = rect[0] + rect[2];
                point[1] = rect[1] + (rect[3] >> 1);
                break;
            case 17:
                point[0] = rect[0] + (rect[2] >> 1);
                point[1] = rect[1];
                break;
            case 20:
                point[0] = rect[0];
                point[1] = rect[1];
                break;
            case 24:
                point[0] = rect[0] + rect[2];
                point[1] = rect[1];
                break;
            case 33:
                point[0] = rect[0] + (rect[2] >> 1);
                point[1] = rect[1] + rect[3];
                break;
            case 36:
                point[0] = rect[0];
                point[1] = rect[1] + rect[3];
                break;
            case 40:
                point[0] = rect[0] + rect[2];
                point[1] = rect[1] + rect[3];
                break;
            case 65:
                point[0] = rect[0] + (rect[2] >> 1);
                point[1] = rect[1] + (rect[3] >> 1) + UiConstants.textOffset;
                break;
            default:
                break;
        }
        return point;
    }

    /**
     * Draws text with anchor 65 at the point anchorPoint gives for 65, centred horizontally on the
     * rect's middle line shifted by textOffset.
     */
    private static void drawCentered(Graphics graphics, String text, int[] rect, int anchor) {
        int[] point = anchorPoint(rect, 65);
        graphics.drawString(text, point[0], point[1], 65);
    }

    /**
     * Draws text as wrapped lines inside the box x, y, width, height and returns the height used,
     * font height plus 1 per line. '&' forces a break and is not drawn; otherwise a line ends
     * before the character whose width pushes the running width past the box width. offsetY shifts
     * every line, so callers scroll by passing a falling offset.
     */
    public static int drawWrappedText(Graphics graphics, String text, int offsetY, int x, int y, int width,
            int height, int anchor) {
        String line = null;
        int lineWidth = 0;
        int drawX = x;
        int lineY = y;
        int bottom = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            lineWidth += graphics.getFont().charWidth(text.charAt(i));
            // '&' ends the line before it; its width was added but is dropped with the reset.
            if (text.charAt(i) == '&') {
                line = text.substring(start, i - 1 + 1);
                start = i + 1;
                lineWidth = 0;
            } else if (lineWidth > width) {
                i--;
                line = text.substring(start, i + 1);
                lineWidth = 0;
                start = i + 1;
            } else if (i == text.length() - 1) {
                line = text.substring(start, i + 1);
                lineWidth = 0;
            }
            if (line != null) {
                // Each line is clipped to the box, and the caller's clip is restored after it.
                GraphicsUtil.pushClip(graphics);
                graphics.setClip(x, y, width, height);
                // Anchor 17 draws each line centred on the box middle and anchor 20 at x; other
                // anchors draw nothing but still count the height.
                switch (anchor) {
                    case 17:
                        drawX = x + width / 2;
                        // centered lines are drawn like left-aligned ones from the centre
                    case 20:
                        GraphicsUtil.drawOutlinedString(graphics, line, drawX, lineY + offsetY, anchor, 16777215,
                                16272);
                        break;
                    default:
                        break;
                }
                // Lines advance by font height + 1 even when clipped out, so the returned height
                // covers the whole text: 5 lines at font height 14 give 75.
                bottom = lineY += graphics.getFont().getHeight() + 1;
                line = null;
                GraphicsUtil.popClip(graphics);
            }
        }
        return bottom - y;
    }

    /**
     * drawWrappedText with the box taken from rect and moved 2 pixels right.
     */
    public static int drawWrappedTextIn(Graphics graphics, String text, int offsetY, int[] rect, int anchor) {
        return drawWrappedText(graphics, text, offsetY, rect[0] + 2, rect[1], rect[2], rect[3], anchor);
    }

    /**
     * Sets the hero the screens show; assignPlayer does the same.
     */
    public static void setPlayer(Hero hero) {
        player = hero;
    }

    /**
     * Runs one frame of input for currentState only; states lower on the stack read nothing. A
     * break in the outer switch ends the frame like return. Handlers reset KeyInput after acting
     * on a press so it is not read again in the same frame.
     */
    public static void update() {
        switch (currentState) {
            case 0:
                // Cleared every frame, so hintShown lasts only the frame in which a move was read.
                hintShown = false;
                frameCounter++;
                // Both clouds move 3 pixels left per frame and wrap from -240 to 240.
                scrollLeft -= 3;
                scrollRight -= 3;
                scrollY -= 3;
                if (scrollLeft <= -240) {
                    scrollLeft = 240;
                }
                if (scrollRight <= -240) {
                    scrollRight = 240;
                }
                World.updateTitle();
                // While the press-key prompt shows, any key dismisses it and puts the cursor on
                // entry 1; nothing else is read that frame.
                if (World.pressKeyPrompt) {
                    if (KeyInput.hasJustPressed()) {
                        World.pressKeyPrompt = false;
                        menuCursor[0] = 1;
                        KeyInput.reset();
                    }
                    break;
                }
                // Exit confirmation: select calls World.exitGame, back closes it.
                if (exitDialogOpen) {
                    if (!KeyInput.wasJustPressed(327680)) {
                        if (KeyInput.wasJustPressed(131072)) {
                            exitDialogOpen = false;
                            KeyInput.reset();
                        }
                        break;
                    }
                    World.exitGame();
                    exitDialogOpen = false;
                } else if (soundDialogOpen) {
                    if (KeyInput.wasJustPressed(327680)) {
                        World.soundOn = !World.soundOn;
                        KeyInput.reset();
                        if (!World.soundOn) {
                            SoundManager.disable();
                            World.stopMusic();
                        } else {
                            SoundManager.enable();
                            World.playMusic(8);
                        }
                    } else {
                        if (!KeyInput.wasJustPressed(131072)) {
                            break;
                        }
                        soundDialogOpen = false;
                        KeyInput.reset();
                        if (World.soundOn) {
                            SoundManager.enable();
                            break;
                        }
                        SoundManager.disable();
                        World.stopMusic();
                    }
                } else {
                    // A message takes the frame until select or back closes it.
                    if (messageOpen) {
                        if (!KeyInput.wasJustPressed(327680) && !KeyInput.wasJustPressed(131072)) {
                            break;
                        }
                        messageOpen = false;
                        KeyInput.reset();
                        break;
                    }
                    // Moves set hintShown, and back does nothing beyond the key reset after the
                    // switch; select runs the entry, and every other result returns at once.
                    switch (readPagerInput(menuCursor)) {
                        case -7:
                        case -6:
                            hintShown = true;
                            break;
                        case -2:
                            break;
                        case -1:
                            KeyInput.reset();
                            // By cursor: 0 pops the title and starts a new game, 1 pops it and
                            // hands World game state 25, 2 replaces it with help (state 1) and
                            // opens the help text, 3 replaces it with state 3, 4 opens the sound
                            // pop-up and 5 the exit confirmation.
                            switch (menuCursor[0]) {
                                case 0:
                                    popState();
                                    World.startNewGame(0);
                                    return;
                                case 1:
                                    popState();
                                    World.setGameState(25);
                                    return;
                                case 2:
                                    popState();
                                    changeState(1);
                                    World.openHelp();
                                    return;
                                case 3:
                                    popState();
                                    changeState(3);
                                    return;
                                case 4:
                                    soundDialogOpen = true;
                                    return;
                                case 5:
                                    exitDialogOpen = true;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        default:
                            return;
                    }
                    KeyInput.reset();
                }
                return;
            // Help: World.updateHelp runs each frame, and back (code 131072 or 524288) returns to
            // the title.
            case 1:
                World.updateHelp();
                if (KeyInput.wasJustPressed(131072) || KeyInput.wasJustPressed(524288)) {
                    popState();
                    changeState(0);
                }
                return;
            // About text: only back is read.
            case 3:
                if (KeyInput.wasJustPressed(131072) || KeyInput.wasJustPressed(524288)) {
                    popState();
                    changeState(0);
                }
                return;
            case 25:
                return;
            // Load screen. While a notice is open the state waits for updateNotice to store a
            // result, then closes the notice.
            case 33:
                if (messageOpen) {
                    if (boxResult > 0) {
                        messageOpen = false;
                    }
                    break;
                }
                if (noticeOpen) {
                    if (boxResult > 0) {
                        noticeOpen = false;
                    }
                    break;
                }
                // Select loads the slot's record (id 1 or 2) when World reports a save there;
                // success pops the screen, sets World.loadRequested to 1 and hands World game
                // state 3, while failure or an empty slot opens a notice instead.
                if (KeyInput.wasJustPressed(327680)) {
                    if (World.saveExists[saveSlot]) {
                        if (!World.loadRecord("RMS_GAME_DREAM", saveSlot + 1)) {
                            noticeOpen = true;
                            openNotice("存档读取错误！", "确认", null, 0);
                        } else {
                            popState();
                            World.loadRequested = 1;
                            World.setGameState(3);
                        }
                    } else {
                        messageOpen = true;
                        openNotice("没有有效的存档！", "确认", null, 0);
                    }
                    KeyInput.reset();
                    break;
                }
                // Back pops the load screen and hands World game state 2.
                if (KeyInput.wasJustPressed(131072)) {
                    popState();
                    World.setGameState(2);
                    KeyInput.reset();
                    break;
                }
                // Code 2 selects slot 1 and code 1 slot 0, zeroing GraphicsUtil's scroll timer and
                // offset, which paint passes through scrollText for the selected label.
                if (KeyInput.wasJustPressed(2)) {
                    saveSlot = 1;
                    KeyInput.reset();
                    GraphicsUtil.scrollTimer = 0;
                    GraphicsUtil.scrollOffset = 0;
                    break;
                }
                if (KeyInput.wasJustPressed(1)) {
                    GraphicsUtil.scrollTimer = 0;
                    GraphicsUtil.scrollOffset = 0;
                    saveSlot = 0;
                    KeyInput.reset();
                }
                return;
            case 101:
                // While the opening animation plays, gameMenuOpening is true and input is ignored.
                // paint clears it once form 12 cell 1 reports finished.
                if (!gameMenuOpening) {
                    // While closing, the state waits until UiFormRenderer reports form 12, cell 1
                    // finished, then pops and hands World game state 4.
                    if (gameMenuClosing) {
                        if (UiFormRenderer.isCellFinished(12, 1)) {
                            gameMenuClosing = false;
                            popState();
                            World.setGameState(4);
                            KeyInput.reset();
                        }
                        break;
                    }
                    // Back starts the closing animation. Select pops the menu and opens, by
                    // cursor, 102 (0), 104 (1), 105 (2) or 103 (3); cursor 4 hands World game
                    // state 102 instead.
                    switch (readPagerInput(gameMenuCursor)) {
                        case -2:
                            gameMenuClosing = true;
                            break;
                        case -1:
                            KeyInput.reset();
                            popState();
                            switch (gameMenuCursor[0]) {
                                case 0:
                                    changeState(102);
                                    break;
                                case 1:
                                    changeState(104);
                                    break;
                                case 2:
                                    changeState(105);
                                    break;
                                case 3:
                                    changeState(103);
                                    break;
                                case 4:
                                    World.setGameState(102);
                                    return;
                                default:
                                    return;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            // Hero stats: codes 4 and 8 pick the party member; player and the stat texts are
            // refreshed every frame so they follow the cursor, and back returns to the game menu.
            case 102: {
                int key = readPagerInput(selectedIndex);
                player = (Hero) World.getEntity(World.partyIds[selectedIndex[0]]);
                refreshStats();
                switch (key) {
                    case -2:
                        popState();
                        changeState(101);
                        break;
                    default:
                        break;
                }
                return;
            }
            // Item grid. The first open pop-up takes the frame, in this order: message, level-up
            // message, info box, sell counter, hero choice, action menu; only with none open does
            // the grid move.
            case 103:
                if (messageActive) {
                    if (KeyInput.hasJustPressed()) {
                        messageActive = false;
                    }
                    break;
                }
                // The level-up message closes on select or back.
                if (levelUpOpen) {
                    if (!KeyInput.wasJustPressed(327680) && !KeyInput.wasJustPressed(131072)) {
                        break;
                    }
                    levelUpOpen = false;
                    KeyInput.reset();
                    break;
                }
                if (infoOpen) {
                    if (!KeyInput.wasJustPressed(327680) && !KeyInput.wasJustPressed(131072)) {
                        break;
                    }
                    KeyInput.reset();
                    infoOpen = false;
                    break;
                }
                // Sell counter: codes 4 and 8 keep sellCount between 1 and the item's count;
                // select sells, back closes and resets the count.
                if (sellMenuOpen) {
                    Item item = Hero.findItem((String) inventoryLists[0].elementAt(inventoryState[0]));
                    if (KeyInput.wasJustPressed(4)) {
                        if (sellCount > 1) {
                            sellCount--;
                        } else {
                            sellCount = 1;
                        }
                    } else if (KeyInput.wasJustPressed(8)) {
                        if (sellCount < item.getCount()) {
                            sellCount++;
                        } else {
                            sellCount = item.getCount();
                        }
                    } else {
                        if (!KeyInput.wasJustPressed(327680)) {
                            if (KeyInput.wasJustPressed(131072)) {
                                KeyInput.reset();
                                sellMenuOpen = false;
                                sellCount = 1;
                            }
                            break;
                        }
                        KeyInput.reset();
                        Item sold = Hero.findItem((String) inventoryLists[0].elementAt(inventoryState[0]));
                        short price = sold.getPrice();
                        // Category 0 items go through consumeItem with 1, category 1 items through
                        // reduceStack with sellCount.
                        if (sold.getCategory() == 0) {
                            Hero.consumeItem(sold, 1);
                        } else if (sold.getCategory() == 1) {
                            Hero.reduceStack(sold, sellCount);
                        }
                        // Gold is divided after multiplying, so price 30 sold three at a time pays
                        // 90 / 4 = 22. The gold goes to World.player.
                        World.player.addGold(price * sellCount / 4);
                        sellMenuOpen = false;
                        // The lists are rebuilt so the grid drops what was sold; the grid cursor
                        // stays where it was.
                        buildInventory();
                        sellCount = 1;
                    }
                } else if (equipMenuOpen) {
                    Item item = Hero.findItem((String) inventoryLists[0].elementAt(inventoryState[0]));
                    // The count is lowered by one while input is read and restored after, so moves
                    // wrap over every entry but the final back entry.
                    equipMenuPager[1]--;
                    int key = readPagerInput(equipMenuPager);
                    equipMenuPager[1]++;
                    if (key != -1) {
                        if (key == -2) {
                            equipMenuOpen = false;
                        }
                        break;
                    }
                    if (equipMenuPager[0] == equipMenuLabels.length - 1) {
                        equipMenuOpen = false;
                    } else {
                        // Equipment (category 0) needs the hero's job in stats[27] to fit and
                        // equipItem to succeed; a failed equipItem shows a message naming the
                        // level from param 2.
                        Hero hero = (Hero) World.getEntity(World.partyIds[equipMenuPager[0]]);
                        if (item.getCategory() == 0) {
                            if (item.fitsJob(hero.stats[27])) {
                                if (hero.equipItem(item)) {
                                    showMessage("成功穿上装备！", null, null);
                                } else {
                                    short level = item.getParam(2);
                                    showMessage("等级不够，" + level + "等级可穿", null, null);
                                }
                            } else {
                                equipMenuOpen = false;
                                showMessage("职业不匹配！", null, null);
                            }
                        } else if ((item.getParam(2) == 5 || item.getParam(2) == 6) && !hero.hasFlag(256)) {
                            // A reviving item would lower a standing hero's HP and MP to its revive values.
                            showMessage("当前没有可以复活的对象", null, null);
                        } else if (item.getCategory() == 1 && (item.getKind() == 0 || item.getKind() == 3)) {
                            // Using a category-1 item of kind 0 or 3 may raise the hero's level in
                            // stats[16]; a rise shows the level-up text through levelUpOpen
                            // instead of messageActive.
                            short oldLevel = hero.stats[16];
                            hero.useItem(item, 1);
                            if (hero.checkLevelUp() > oldLevel) {
                                levelUpOpen = true;
                                showMessage(hero.getDisplayName() + "升至" + hero.stats[16] + "级", null, null);
                                messageActive = false;
                            }
                            buildInventory();
                        }
                        // Every outcome on a hero entry closes the hero choice and rebuilds the
                        // lists.
                        equipMenuOpen = false;
                        buildInventory();
                    }
                } else if (itemMenuOpen) {
                    // Action menu of the grid item, read with the same count-minus-one step as the
                    // hero choice; the action comes from itemMenuActions at the cursor.
                    itemMenuPager[1]--;
                    int key = readPagerInput(itemMenuPager);
                    itemMenuPager[1]++;
                    switch (key) {
                        case -2:
                            itemMenuOpen = false;
                            return;
                        case -1: {
                            Item item = Hero.findItem((String) inventoryLists[0].elementAt(inventoryState[0]));
                            switch (itemMenuActions[itemMenuPager[0]]) {
                                // Sell opens the counter; after the switch the action menu closes,
                                // as it does for back (3).
                                case 0:
                                    sellMenuOpen = true;
                                    messageActive = false;
                                    break;
                                case 1:
                                // Wear (1) and use (100) both build the hero choice: one label per
                                // party member with that member's name, then a back entry, laid
                                // out by buildMenuRects.
                                case 100: {
                                    equipMenuOpen = true;
                                    itemMenuOpen = false;
                                    Vector labels = new Vector();
                                    for (int i = 0; i < World.partyCount; i++) {
                                        Hero hero = (Hero) World.getEntity(World.partyIds[i]);
                                        labels.addElement("给" + hero.getName() + "使用");
                                    }
                                    equipMenuLabels = new String[labels.size() + 1];
                                    for (int i = 0; i < labels.size(); i++) {
                                        equipMenuLabels[i] = (String) labels.elementAt(i);
                                    }
                                    equipMenuLabels[equipMenuLabels.length - 1] = "返回";
                                    setPagerRange(equipMenuPager, equipMenuLabels.length, 1);
                                    buildMenuRects(equipMenuLabels);
                                    return;
                                }
                                // Unequip removes the item from the first party member found
                                // wearing it.
                                case 2: {
                                    for (int i = 0; i < World.partyCount; i++) {
                                        Hero hero;
                                        if (isItemEquipped(hero = (Hero) World.getEntity(World.partyIds[i]), item)) {
                                            hero.unequip(item);
                                            break;
                                        }
                                    }
                                    itemMenuOpen = false;
                                    return;
                                }
                                case 3:
                                    break;
                                default:
                                    return;
                            }
                            itemMenuOpen = false;
                            return;
                        }
                        default:
                            return;
                    }
                } else {
                    // Any key restarts the description from the top; the four move codes also set
                    // a 10-frame pause before it scrolls, which drawInventory counts down.
                    if (KeyInput.hasJustPressed()) {
                        descScroll = 0;
                    }
                    if (KeyInput.wasJustPressed(1) || KeyInput.wasJustPressed(2) || KeyInput.wasJustPressed(4)
                            || KeyInput.wasJustPressed(8)) {
                        descHold = 10;
                        descScroll = 0;
                    }
                    // Back returns to the game menu; select on a filled cell opens the action menu
                    // for that item.
                    switch (updateScroll(inventoryState)) {
                        case -2:
                            popState();
                            changeState(101);
                            break;
                        case -1:
                            if (inventoryLists[0].size() > 0) {
                                Item item = null;
                                // The grid has 30 cells, so the cursor may sit past the last item,
                                // and then nothing opens.
                                if (inventoryState[0] < inventoryLists[0].size()) {
                                    item = Hero.findItem((String) inventoryLists[0].elementAt(inventoryState[0]));
                                }
                                if (item != null && (item.getCategory() == 0 || item.getCategory() == 1)) {
                                    Vector labels = new Vector();
                                    Vector actions = new Vector();
                                    // Equipment offers wear, sell and back when nobody wears it,
                                    // or unequip-from-owner and back when someone does.
                                    if (item.getCategory() == 0) {
                                        if (!hasItemEquipped(item)) {
                                            labels.addElement("穿上");
                                            actions.addElement(new Byte((byte) 1));
                                            labels.addElement("卖出");
                                            actions.addElement(new Byte((byte) 0));
                                            labels.addElement("返回");
                                            actions.addElement(new Byte((byte) 3));
                                        } else {
                                            Hero owner = null;
                                            for (int i = 0; i < World.partyCount
                                                    && !isItemEquipped(owner = (Hero) World.getEntity(World.partyIds[i]),
                                                            item); i++) {
                                            }
                                            labels.addElement("卸下[" + owner.getName() + "]");
                                            actions.addElement(new Byte((byte) 2));
                                            labels.addElement("返回");
                                            actions.addElement(new Byte((byte) 3));
                                        }
                                    } else if (item.getCategory() == 1) {
                                        // Category-1 kinds other than 0 and 3 open no menu: kind 2
                                        // shows a message and kind 4 puts the item's detail in the
                                        // info box.
                                        if (item.getKind() != 0 && item.getKind() != 3) {
                                            if (item.getKind() == 2) {
                                                showMessage("战斗中物品，当前无法使用", null, null);
                                            } else if (item.getKind() == 4) {
                                                infoOpen = true;
                                                infoText = item.getDetail();
                                            }
                                        } else {
                                            labels.addElement("使用");
                                            actions.addElement(new Byte((byte) 100));
                                            labels.addElement("卖出");
                                            actions.addElement(new Byte((byte) 0));
                                            labels.addElement("返回");
                                            actions.addElement(new Byte((byte) 3));
                                        }
                                    }
                                    // The label and action arrays stay parallel, since
                                    // readPagerInput moves one cursor over both.
                                    if (labels.size() > 0) {
                                        itemMenuLabels = new String[labels.size()];
                                        itemMenuActions = new byte[actions.size()];
                                        for (int i = 0; i < itemMenuLabels.length; i++) {
                                            itemMenuLabels[i] = (String) labels.elementAt(i);
                                            itemMenuActions[i] = ((Byte) actions.elementAt(i)).byteValue();
                                        }
                                        setPagerRange(itemMenuPager, itemMenuLabels.length, 1);
                                        buildMenuRects(itemMenuLabels);
                                        itemMenuOpen = true;
                                    }
                                }
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 104:
                handleEquipment();
                return;
            // Skill list. In pick mode skillRow's mode byte is forced to 0; codes 4 and 8 move the
            // hero cursor and switch skillRow to that hero's own pager, so each hero keeps its
            // skill cursor.
            case 105:
                if (skillPickMode) {
                    skillRow[2] = 0;
                    descHold = 10;
                    descScroll = 0;
                    readPagerInput(selectedIndex);
                    if (KeyInput.wasJustPressed(4) || KeyInput.wasJustPressed(8)) {
                        skillRow = unitPagers[selectedIndex[0]];
                        skillRow[2] = 0;
                    }
                    player = (Hero) World.getEntity(World.partyIds[selectedIndex[0]]);
                }
                // In list mode skillRow is read in mode 0, so codes 4 and 8 move the skill cursor.
                // Its count is lowered by two while reading, so with 8 learned skills forward from
                // 5 wraps to 0.
                if (!skillPickMode) {
                    skillRow[1] -= 2;
                    int key = readPagerInput(skillRow);
                    skillRow[1] += 2;
                    if (KeyInput.wasJustPressed(1) || KeyInput.wasJustPressed(2) || KeyInput.wasJustPressed(4)
                            || KeyInput.wasJustPressed(8)) {
                        descHold = 10;
                        descScroll = 0;
                    }
                    switch (key) {
                        case -2:
                            popState();
                            changeState(101);
                            break;
                        default:
                            break;
                    }
                }
                // Back returns to the game menu from either mode. Then code 2 leaves pick mode and
                // code 1 enters it, whichever mode handled the frame.
                if (KeyInput.wasJustPressed(131072)) {
                    popState();
                    changeState(101);
                }
                if (KeyInput.wasJustPressed(2)) {
                    skillPickMode = false;
                }
                if (KeyInput.wasJustPressed(1)) {
                    skillPickMode = true;
                }
                return;
            case 106:
                handleQuestLog();
                return;
            case 107:
                handleShop();
                return;
            // Pause menu. Pop-ups come first: the return-to-title confirmation (codes 65536 or
            // 262144 reset World to the title and hand it game state 2, back closes it), the sound
            // toggle as on the title screen, and the help text.
            case 108:
                if (quitConfirm) {
                    if (!KeyInput.wasJustPressed(65536) && !KeyInput.wasJustPressed(262144)) {
                        if (KeyInput.wasJustPressed(131072)) {
                            quitConfirm = false;
                        }
                        break;
                    }
                    popState();
                    World.resetToTitle();
                    World.setGameState(2);
                    quitConfirm = false;
                } else if (soundOpen) {
                    if (KeyInput.wasJustPressed(327680)) {
                        World.soundOn = !World.soundOn;
                        KeyInput.reset();
                        if (!World.soundOn) {
                            SoundManager.disable();
                            World.stopMusic();
                        } else {
                            SoundManager.enable();
                            World.playMusic(8);
                        }
                    } else {
                        if (!KeyInput.wasJustPressed(131072)) {
                            break;
                        }
                        soundOpen = false;
                        KeyInput.reset();
                        if (World.soundOn) {
                            SoundManager.enable();
                            break;
                        }
                        SoundManager.disable();
                        World.stopMusic();
                    }
                } else {
                    if (helpOpen) {
                        World.updateHelp();
                        if (!KeyInput.wasJustPressed(131072) && !KeyInput.wasJustPressed(524288)) {
                            break;
                        }
                        helpOpen = false;
                        World.closeHelp();
                        KeyInput.reset();
                        break;
                    }
                    // Codes 2 and 1 move mainCursor forward and back, wrapping over the five
                    // labels.
                    if (KeyInput.wasJustPressed(2)) {
                        if (++mainCursor >= mainMenuLabels.length) {
                            mainCursor = 0;
                            break;
                        }
                    } else if (KeyInput.wasJustPressed(1)) {
                        if (--mainCursor < 0) {
                            mainCursor = mainMenuLabels.length - 1;
                            break;
                        }
                    } else {
                        // Selection here reads codes 262144 and 65536: cursor 0 pops and hands
                        // World state 4, 1 pops and hands it state 110, 2 opens the
                        // return-to-title confirmation, 3 the sound pop-up and 4 the help text.
                        if (KeyInput.wasJustPressed(262144) || KeyInput.wasJustPressed(65536)) {
                            switch (mainCursor) {
                                case 0:
                                    popState();
                                    World.setGameState(4);
                                    break;
                                case 1:
                                    popState();
                                    World.setGameState(110);
                                    break;
                                case 2:
                                    quitConfirm = true;
                                    break;
                                case 3:
                                    soundOpen = true;
                                    break;
                                case 4:
                                    helpOpen = true;
                                    World.openHelp();
                                    break;
                                default:
                                    break;
                            }
                            KeyInput.reset();
                            break;
                        }
                        // Back pops the menu and hands World game state 7.
                        if (KeyInput.wasJustPressed(131072)) {
                            popState();
                            World.setGameState(7);
                            KeyInput.reset();
                        }
                    }
                }
                return;
            // Save screen. The success and error notices close once updateNotice stores a result;
            // the overwrite question saves on result 1 or 3 and closes on 2, and either save
            // outcome refreshes the slot labels.
            case 111:
                if (saveOkOpen) {
                    if (boxResult > 0) {
                        saveOkOpen = false;
                    }
                    break;
                }
                if (saveConfirm) {
                    if (boxResult != 1 && boxResult != 3) {
                        if (boxResult == 2) {
                            saveConfirm = false;
                        }
                        break;
                    }
                    if (World.saveRecord("RMS_GAME_DREAM", saveSlot + 1)) {
                        saveConfirm = false;
                        saveOkOpen = true;
                        openNotice("保存成功！", "确定", null, 0);
                        refreshSaveSlots(saveSlot + 1);
                    } else {
                        saveConfirm = false;
                        saveErrorOpen = true;
                        openNotice("保存时出现错误！", "确认", null, 0);
                        refreshSaveSlots(saveSlot + 1);
                    }
                } else {
                    if (saveErrorOpen) {
                        if (boxResult > 0) {
                            saveErrorOpen = false;
                        }
                        break;
                    }
                    // Codes 2 and 1 pick slot 1 or 0 and restart the scrolling of the selected
                    // label.
                    if (KeyInput.wasJustPressed(2)) {
                        GraphicsUtil.scrollTimer = 0;
                        GraphicsUtil.scrollOffset = 0;
                        saveSlot = 1;
                        KeyInput.reset();
                    }
                    if (KeyInput.wasJustPressed(1)) {
                        GraphicsUtil.scrollTimer = 0;
                        GraphicsUtil.scrollOffset = 0;
                        saveSlot = 0;
                        KeyInput.reset();
                    }
                    // Select on an occupied slot asks before overwriting; an empty slot is written
                    // at once under record id slot + 1.
                    if (KeyInput.wasJustPressed(327680)) {
                        if (World.saveExists[saveSlot]) {
                            saveConfirm = true;
                            openNotice("是否覆盖存档？", "覆盖", "取消", 0);
                        } else if (World.saveRecord("RMS_GAME_DREAM", saveSlot + 1)) {
                            refreshSaveSlots(saveSlot + 1);
                            saveOkOpen = true;
                            openNotice("保存成功！", "确定", null, 0);
                        } else {
                            saveErrorOpen = true;
                            openNotice("保存时出现错误！", "确认", null, 0);
                        }
                        KeyInput.reset();
                        break;
                    }
                    // Back pops the screen, hands World its last state and sets mainCursor to 1.
                    if (KeyInput.wasJustPressed(131072) || KeyInput.wasJustPressed(524288)) {
                        popState();
                        World.setGameState(World.lastState);
                        mainCursor = 1;
                    }
                }
                return;
            // Battle command ring. skillPending is cleared every frame, so only the frame that
            // picks ring position 2 or 3 carries it into state 127. The refusal and no-target
            // messages take input first.
            case 120: {
                skillPending = false;
                if (skillBlocked) {
                    if (KeyInput.wasJustPressed(327680)) {
                        skillBlocked = false;
                        popState();
                        changeState(120);
                        KeyInput.reset();
                    }
                    break;
                }
                if (skillNoTarget) {
                    if (KeyInput.wasJustPressed(327680)) {
                        skillNoTarget = false;
                        KeyInput.reset();
                    }
                    break;
                }
                // Position 0 links to every other position, and each of the others leads back to
                // 0: from 1 with code 8, from 2 and 3 with code 2, from 4 with code 4, from 5 and
                // 6 with code 1. Each position writes itself into lastCursor when the frame starts
                // there.
                byte[] pager = battlePager;
                int result = -3;
                int key;
                // moves the cursor around the ring of battle commands
                navigation: {
                    // Branches that leave the block set key to 0, so select and back are not read
                    // in a frame that moved the cursor.
                    if (pager[0] == 0) {
                        if (KeyInput.wasJustPressed(1)) {
                            if (lastCursor != 2 && lastCursor == 3) {
                                pager[0] = 3;
                            } else {
                                pager[0] = 2;
                            }
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(2)) {
                            if (lastCursor != 5) {
                                if (lastCursor == 6) {
                                    pager[0] = 6;
                                } else if (lastCursor == 1) {
                                    pager[0] = 1;
                                } else if (lastCursor == 4) {
                                    pager[0] = 4;
                                } else {
                                    pager[0] = 5;
                                }
                            } else {
                                pager[0] = 5;
                            }
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(4)) {
                            pager[0] = 1;
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(8)) {
                            pager[0] = 4;
                            key = 0;
                            break navigation;
                        }
                    }
                    if (pager[0] == 1) {
                        lastCursor = 1;
                        if (KeyInput.wasJustPressed(1)) {
                            pager[0] = 2;
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(2)) {
                            pager[0] = 6;
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(4)) {
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(8)) {
                            pager[0] = 0;
                            key = 0;
                            break navigation;
                        }
                    }
                    if (pager[0] == 2) {
                        lastCursor = 2;
                        if (KeyInput.wasJustPressed(1)) {
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(2)) {
                            pager[0] = 0;
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(4)) {
                            pager[0] = 1;
                        }
                        if (KeyInput.wasJustPressed(8)) {
                            pager[0] = 3;
                            key = 0;
                            break navigation;
                        }
                    }
                    if (pager[0] == 3) {
                        lastCursor = 3;
                        if (KeyInput.wasJustPressed(1)) {
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(2)) {
                            pager[0] = 0;
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(4)) {
                            pager[0] = 2;
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(8)) {
                            pager[0] = 4;
                            key = 0;
                            break navigation;
                        }
                    }
                    if (pager[0] == 4) {
                        lastCursor = 4;
                        if (KeyInput.wasJustPressed(1)) {
                            pager[0] = 3;
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(2)) {
                            pager[0] = 5;
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(4)) {
                            pager[0] = 0;
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(8)) {
                            key = 0;
                            break navigation;
                        }
                    }
                    if (pager[0] == 5) {
                        lastCursor = 5;
                        if (KeyInput.wasJustPressed(1)) {
                            pager[0] = 0;
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(2)) {
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(4)) {
                            pager[0] = 6;
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(8)) {
                            pager[0] = 4;
                            key = 0;
                            break navigation;
                        }
                    }
                    if (pager[0] == 6) {
                        lastCursor = 6;
                        if (KeyInput.wasJustPressed(1)) {
                            pager[0] = 0;
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(2)) {
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(4)) {
                            pager[0] = 1;
                            key = 0;
                            break navigation;
                        }
                        if (KeyInput.wasJustPressed(8)) {
                            pager[0] = 5;
                            key = 0;
                            break navigation;
                        }
                    }
                    // Reached only when no branch left the block: select gives -1, back -2,
                    // anything else -3.
                    if (KeyInput.wasJustPressed(327680)) {
                        result = -1;
                    } else if (KeyInput.wasJustPressed(131072) || KeyInput.wasJustPressed(524288)) {
                        result = -2;
                    }
                    key = result;
                }
                // Select acts on the ring position; choosing a command sets battleTarget and pops
                // the ring.
                switch (key) {
                    case -1:
                        switch (battlePager[0]) {
                            // Position 0 takes its array from attrs[14] of the active ally: 1 and
                            // 2 get arrays built here, any other value Game.attackCommand.
                            case 0:
                                if (Game.allies[Game.activeIndex].attrs[14] == 1) {
                                    battleTarget = new int[]{0, -1, 2, -1, 4, 0};
                                } else if (Game.allies[Game.activeIndex].attrs[14] == 2) {
                                    battleTarget = new int[]{0, -1, 2, -1, 8, 0};
                                } else {
                                    battleTarget = Game.attackCommand;
                                }
                                popState();
                                break;
                            // Position 1 replaces the ring with the battle skill list (state 121).
                            case 1:
                                popState();
                                changeState(121);
                                break;
                            case 2: {
                                // Position 2 queues skill 6 for state 127. If canUseSkill fails,
                                // state 127 repeats the check and shows the refusal; an ally
                                // refusal here keeps the ring and waits in skillBlocked.
                                skillPending = true;
                                pendingSkill = 6;
                                int skillId = 6;
                                if (player.canUseSkill(skillId)) {
                                    if (skillId == 6) {
                                        // Skill 6 needs at least one other ally and is refused if
                                        // any other ally has state 256. The checks cover party
                                        // sizes 1 to 3. multiTarget is set when the skill passes
                                        // with two or three allies.
                                        if (Game.allies.length == 1) {
                                            skillBlocked = true;
                                            showMessage("不能使用合体技！", null, null);
                                            messageActive = false;
                                            break;
                                        }
                                        if (Game.allies.length == 2) {
                                            if (Game.activeIndex == 0) {
                                                if (Game.allies[1].hasFlag(256)) {
                                                    skillBlocked = true;
                                                    showMessage("不能使用合体技！", null, null);
                                                    messageActive = false;
                                                    break;
                                                }
                                            } else if (Game.allies[0].hasFlag(256)) {
                                                skillBlocked = true;
                                                showMessage("不能使用合体技！", null, null);
                                                messageActive = false;
                                                break;
                                            }
                                            multiTarget = true;
                                        }
                                        if (Game.allies.length == 3) {
                                            if (Game.activeIndex == 0) {
                                                if (Game.allies[1].hasFlag(256) || Game.allies[2].hasFlag(256)) {
                                                    skillBlocked = true;
                                                    showMessage("不能使用合体技！", null, null);
                                                    messageActive = false;
                                                    break;
                                                }
                                            } else if (Game.activeIndex == 1) {
                                                if (Game.allies[0].hasFlag(256) || Game.allies[2].hasFlag(256)) {
                                                    skillBlocked = true;
                                                    showMessage("不能使用合体技！", null, null);
                                                    messageActive = false;
                                                    break;
                                                }
                                            } else if (Game.allies[0].hasFlag(256) || Game.allies[1].hasFlag(256)) {
                                                skillBlocked = true;
                                                showMessage("不能使用合体技！", null, null);
                                                messageActive = false;
                                                break;
                                            }
                                            multiTarget = true;
                                        }
                                    }
                                }
                                popState();
                                changeState(127);
                                break;
                            }
                            // Position 3 queues skill 7 the same way, refused while stats[23] is
                            // 0.
                            case 3: {
                                pendingSkill = 7;
                                skillPending = true;
                                short skillId = pendingSkill;
                                if (player.canUseSkill(skillId) && skillId == 7) {
                                    // Skill 7 is refused while stats[23] is 0; otherwise critical
                                    // is set.
                                    if (player.stats[23] == 0) {
                                        skillBlocked = true;
                                        showMessage("不能使用暴怒技！", null, null);
                                        messageActive = false;
                                        break;
                                    }
                                    critical = true;
                                }
                                // A back code read in the same frame as the select sets
                                // skillCancel instead of moving on; a skillCancel already set
                                // returns to a fresh ring.
                                if (KeyInput.wasJustPressed(131072)) {
                                    pendingExit = true;
                                    slideOut = true;
                                    skillCancel = true;
                                    break;
                                }
                                if (skillCancel) {
                                    popState();
                                    changeState(120);
                                    skillCancel = false;
                                    break;
                                }
                                popState();
                                changeState(127);
                                return;
                            }
                            // Positions 4 and 6 take Game's command arrays directly; position 5
                            // replaces the ring with the battle item list (state 122).
                            case 4:
                                battleTarget = Game.defendCommand;
                                popState();
                                break;
                            case 5:
                                popState();
                                changeState(122);
                                break;
                            case 6:
                                battleTarget = Game.escapeCommand;
                                popState();
                                break;
                            default:
                                return;
                        }
                        return;
                    default:
                        break;
                }
                return;
            }
            case 121:
                handleSkillUse();
                return;
            case 122:
                handleItemList();
                break;
            case 127:
                handleSkillConfirm();
                return;
            default:
                break;
        }
    }

    /**
     * Draws every stacked state from the bottom up, so pop-up states draw over their parent.
     * States that replace their parent pop it first, which is why 121 and 122 draw the command
     * ring themselves.
     */
    public static void paint(Graphics graphics) {
        for (int i = 0; i <= stackTop; i++) {
            switch (stateStack[i]) {
                // Title: background, animated scene, title image and the two clouds along the
                // bottom edge, then any open pop-up; the exit and sound pop-ups clear the screen
                // and end the title drawing.
                case 0: {
                    World.fillBackground(graphics, 0);
                    Animation.update(World.titleScene);
                    graphics.drawImage(World.titleImage, 120, 160, 3);
                    graphics.drawImage(cloudImages[0], scrollLeft, 320, 36);
                    graphics.drawImage(cloudImages[1], scrollRight, 320, 36);
                    if (exitDialogOpen) {
                        World.fillBackground(graphics, 0);
                        fillRectColor(graphics, UiConstants.screenRect, 0);
                        graphics.setColor(16777215);
                        GraphicsUtil.drawOutlinedString(graphics, "退出游戏吗？", 120, 160, 65, 255, 16777215);
                        GraphicsUtil.drawOutlinedString(graphics, "确认", 0, 320, 36, 255, 16777215);
                        GraphicsUtil.drawOutlinedString(graphics, "返回", 240, 320, 40, 255, 16777215);
                        break;
                    }
                    if (soundDialogOpen) {
                        World.fillBackground(graphics, 0);
                        GraphicsUtil.drawCenteredString(graphics, World.soundOn ? "音乐|开" : "音乐|关", -1, 160, 20,
                                16777215, 255);
                        World.drawSoftKeys(graphics, "确定", "返回");
                        break;
                    }
                    // The prompt's bottom edge sits (34 - lineHeight) / 2 above 305, centring it
                    // in a 34-pixel band.
                    int promptY = 305 - (34 - UiConstants.lineHeight) / 2;
                    if (World.pressKeyPrompt) {
                        // Hidden on one frame in eight, so the prompt blinks.
                        if (frameCounter % 8 != 0) {
                            GraphicsUtil.drawOutlinedString(graphics, "任意键继续", 120, promptY, 33, 255, 16777215);
                        }
                        World.drawTitleOverlay(graphics);
                        break;
                    }
                    World.drawTitleOverlay(graphics);
                    String label = menuLabels[menuCursor[0]];
                    if (menuCursor[0] == 4) {
                        new StringBuffer().append(label).append(World.soundOn ? " ：开" : " ：关").toString();
                    }
                    // Form 21 draws entry 1 + cursor for the six menu entries, or entry 7 on the
                    // frame a move was read.
                    if (hintShown) {
                        UiFormRenderer.drawCell(graphics, 21, 7, -1);
                    } else {
                        UiFormRenderer.drawCell(graphics, 21, 1 + menuCursor[0], -1);
                    }
                    if (messageOpen) {
                        drawMessage(graphics);
                    }
                    break;
                }
                // Help and about text draw on a cleared screen with a back label.
                case 1:
                    World.fillBackground(graphics, 0);
                    World.drawHelp(graphics);
                    World.drawSoftKeys(graphics, null, "返回");
                    break;
                case 3:
                    World.fillBackground(graphics, 592136);
                    GraphicsUtil.drawTextAt(graphics, "关于& 客服电话：&000-00000000", 0, new int[]{20, 30, 200, 260}, 17,
                            6961408, 16777215);
                    World.drawSoftKeys(graphics, null, "返回");
                    break;
                case 33:
                    drawLoadScreen(graphics);
                    break;
                // Game menu: opening animation in cell 1, closing animation in cell 2, or the menu
                // in cell 3 with the cursor passed for highlighting.
                case 101:
                    if (gameMenuOpening) {
                        UiFormRenderer.drawCell(graphics, 12, 1, -1);
                        // Clearing gameMenuOpening here is what lets update() start taking input in
                        // state 101.
                        if (UiFormRenderer.isCellFinished(12, 1)) {
                            gameMenuOpening = false;
                        }
                        break;
                    }
                    if (gameMenuClosing) {
                        UiFormRenderer.drawCell(graphics, 12, 2, -1);
                        break;
                    }
                    UiFormRenderer.drawCell(graphics, 12, 3, gameMenuCursor[0]);
                    break;
                case 102:
                    drawStatus(graphics);
                    break;
                case 103:
                    drawInventory(graphics);
                    break;
                case 104:
                    drawEquipment(graphics);
                    break;
                case 105:
                    drawSkillList(graphics);
                    break;
                case 106:
                    drawQuestLog(graphics);
                    break;
                case 107:
                    drawStoreMenu(graphics);
                    break;
                // Pause menu: fixed shaded boxes, form 11's frame and entry 2 + mainCursor, then
                // the open pop-up. The sound and help pop-ups clear the screen and skip the gold
                // line; the return-to-title confirmation is drawn with the gold still shown.
                case 108:
                    World.fillBackground(graphics, 0);
                    GraphicsUtil.fillAlphaRect(graphics, 34, 56, 171, 206, -1728053248);
                    GraphicsUtil.fillAlphaRect(graphics, 37, 241, 38, 18, -1728053248);
                    GraphicsUtil.fillAlphaRect(graphics, 82, 241, 74, 18, -1728053248);
                    GraphicsUtil.fillAlphaRect(graphics, 168, 241, 34, 18, -1728053248);
                    UiFormRenderer.drawCell(graphics, 11, 1, -1);
                    UiFormRenderer.drawCell(graphics, 11, 2 + mainCursor, -1);
                    if (soundOpen) {
                        World.fillBackground(graphics, 0);
                        GraphicsUtil.drawCenteredString(graphics, World.soundOn ? "音乐|开" : "音乐|关", -1, 160, 20,
                                16777215, 255);
                        World.drawSoftKeys(graphics, "确定", "返回");
                        break;
                    }
                    if (helpOpen) {
                        World.fillBackground(graphics, 592136);
                        World.drawHelp(graphics);
                        World.drawSoftKeys(graphics, null, "返回");
                        break;
                    }
                    if (quitConfirm) {
                        GraphicsUtil.drawDialog(graphics, "返回主菜单？", "是", "否", 16777215, 16272);
                    }
                    currentRect = UiFormRenderer.getCellRect((short) 0, (short) 11);
                    UiFormRenderer.drawSymbolText(graphics, "" + World.player.getGold(), currentRect, 1);
                    break;
                // Save slots: the selected label scrolls in a highlight color, the other is drawn
                // still.
                case 111:
                    World.drawMenuBackground(graphics);
                    GraphicsUtil.fillAlphaRect(graphics, 37, 240, 38, 18, -1728053248);
                    GraphicsUtil.fillAlphaRect(graphics, 168, 240, 36, 18, -1728053248);
                    GraphicsUtil.fillAlphaRect(graphics, 45, 86, 151, 56, -1728053248);
                    GraphicsUtil.fillAlphaRect(graphics, 45, 168, 150, 60, -1728053248);
                    currentRect = UiFormRenderer.getCellRect((short) 6, (short) 1);
                    GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 1, currentRect[1], currentRect[2] - 2,
                            currentRect[3], -1728053248);
                    currentRect = UiFormRenderer.getCellRect((short) 6, (short) 2);
                    currentRect = UiFormRenderer.getCellRect((short) 6, (short) 3);
                    UiFormRenderer.drawCell(graphics, 6, 1, -1);
                    for (int cell = 2; cell <= 3; cell++) {
                        currentRect = UiFormRenderer.getRect(6, cell);
                        graphics.setColor(16777215);
                        if (saveSlot == cell - 2) {
                            GraphicsUtil.scrollText(graphics, saveSlotLabels[cell - 2], currentRect, 17, 16777215,
                                    16711680);
                        } else {
                            GraphicsUtil.drawTextAt(graphics, saveSlotLabels[cell - 2], 0, currentRect, 17, 16777215,
                                    16272);
                        }
                    }
                    break;
                case 120:
                    drawBattleCommands(graphics);
                    break;
                // Battle skill list: the ring, the list frames of form 18, three columns, the page
                // marker and the description of the row at the cursor.
                case 121:
                    drawBattleCommands(graphics);
                    currentRect = UiFormRenderer.getCellRect((short) 18, (short) 1);
                    GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 2, currentRect[1] + 2, currentRect[2] - 5,
                            currentRect[3], -1728053248);
                    UiFormRenderer.drawCell(graphics, 18, 1, -1);
                    currentRect = UiFormRenderer.getCellRect((short) 18, (short) 2);
                    GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 2, currentRect[1] + 3, currentRect[2] - 5,
                            currentRect[3] - 5, -1728053248);
                    UiFormRenderer.drawCell(graphics, 18, 2, -1);
                    // Three columns share skillPager: names highlighted at the cursor, icons from
                    // skillIconIds (mode 2 parses each as an icon id), and costs as symbol text.
                    drawLabels(graphics, skillPager, skillListNames, nameRects, 67841, 67842, -1, -1, 16711680, 16777215, 0,
                            0, true);
                    drawLabels(graphics, skillPager, skillIconIds, iconRects, -1, -1, -1, -1, -1, -1, 0, 2, false);
                    drawLabels(graphics, skillPager, skillCostText, valueRects, -1, -1, -1, -1, 16711680, 16777215, 0, 1,
                            false);
                    currentRect = UiFormRenderer.getCellRect((short) 18, (short) 3);
                    drawPageMarker(graphics, pagerItemCount(skillPager), pagerCursorIndex(skillPager), currentRect);
                    currentRect = UiFormRenderer.getCellRect((short) 18, (short) 4);
                    // An empty list has no row at the cursor, so the description is skipped.
                    if (pagerItemCount(skillPager) > 0) {
                        UiFormRenderer.drawTextCell(graphics, skillRows[pagerCursorIndex(skillPager)][2], 18, 4,
                                16777215, 16272, 0);
                    }
                    if (skillBlocked) {
                        drawMessage(graphics);
                    }
                    if (skillNoTarget) {
                        drawDialog(graphics, "当前没有可以复活的对象", null, null);
                    }
                    break;
                // Battle item list: same frames as the skill list, with the count column drawn
                // through drawSubstrings.
                case 122:
                    drawBattleCommands(graphics);
                    currentRect = UiFormRenderer.getCellRect((short) 18, (short) 1);
                    GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 2, currentRect[1] + 2, currentRect[2] - 5,
                            currentRect[3], -1728053248);
                    UiFormRenderer.drawCell(graphics, 18, 1, -1);
                    currentRect = UiFormRenderer.getCellRect((short) 18, (short) 2);
                    GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 2, currentRect[1] + 3, currentRect[2] - 5,
                            currentRect[3] - 5, -1728053248);
                    UiFormRenderer.drawCell(graphics, 18, 2, -1);
                    currentRect = UiFormRenderer.getCellRect((short) 18, (short) 3);
                    drawPageMarker(graphics, pagerItemCount(itemPager), pagerCursorIndex(itemPager),
                            currentRect);
                    drawLabels(graphics, itemPager, itemNames, nameRects, 67841, 67842, -1, -1, 16711680, 16777215,
                            0, 0, true);
                    drawSubstrings(graphics, itemPager, itemCounts, valueRects, -1, -1, -1, -1, -1, -1, 0, 1, false);
                    drawLabels(graphics, itemPager, itemIconIds, iconRects, -1, -1, -1, -1, -1, -1, 0, 2, false);
                    if (pagerItemCount(itemPager) > 0) {
                        graphics.setColor(16777215);
                        UiFormRenderer.drawTextCell(graphics, itemRows[pagerCursorIndex(itemPager)][2], 18, 4,
                                16777215, 16272, 0);
                    }
                    // Translation goes back to the origin before the no-target dialog.
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                    if (skillNoTarget) {
                        drawDialog(graphics, "当前没有可复活的对象", null, null);
                    }
                    break;
                // Skill confirmation draws only the refusal message over the full-screen clip.
                case 127:
                    graphics.setClip(0, 0, 240, 320);
                    if (skillBlocked) {
                        drawMessage(graphics);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Makes state the top. If it is already stacked, everything above it is dropped and
     * previousState becomes the entry below; otherwise it is pushed with the old top as
     * previousState. The setup switch runs in both cases, so a stack [0, 101, 103] after
     * changeState(101) becomes [0, 101] with previousState 0 and restarts the menu's opening
     * animation.
     */
    public static void changeState(int state) {
        boolean found = false;
        for (int i = 0; i <= stackTop; i++) {
            if (stateStack[i] == state) {
                found = true;
                stackTop = i;
                currentState = stateStack[stackTop];
                if (stackTop > 0) {
                    previousState = stateStack[stackTop - 1];
                } else {
                    previousState = -1;
                }
                break;
            }
        }
        if (!found) {
            previousState = currentState;
            currentState = state;
            stackTop++;
            stateStack[stackTop] = currentState;
        }
        switch (currentState) {
            case 0:
                // Cloud images load once and are kept; the positions restart at 0 and 240.
                if (cloudImages[0] == null) {
                    cloudImages[0] = GraphicsUtil.loadImage("yun");
                }
                if (cloudImages[1] == null) {
                    cloudImages[1] = GraphicsUtil.loadImage("yun");
                }
                scrollLeft = 0;
                scrollRight = 240;
                scrollY = 480;
                return;
            case 1:
                return;
            case 3:
                return;
            case 25:
                return;
            // Load screen: notices closed, slot 0 selected and save labels fetched again from
            // World.
            case 33:
                messageOpen = false;
                noticeOpen = false;
                saveSlot = 0;
                World.loadSaveInfo();
                saveSlotLabels = World.getSaveLabels();
                return;
            case 101:
                gameMenuOpening = true;
                return;
            // Hero stats start on World.player with the party cursor at 0.
            case 102:
                setPagerRange(selectedIndex, World.partyCount, 0);
                player = World.player;
                refreshStats();
                return;
            // Item grid: lists rebuilt and the cursor back on cell 0.
            case 103:
                inventoryTab = 0;
                descScroll = 0;
                buildInventory();
                inventoryState[0] = 0;
                return;
            // Equipment: 15 grid rects fetched, one slot pager per hero and one list pager per
            // hero and slot sized to its candidates, starting on hero 0, slot 0, in slot view.
            case 104:
                listRects = new int[15][];
                for (int i = 0; i < 15; i++) {
                    listRects[i] = UiFormRenderer.getRect(5, i + 4);
                }
                descScroll = 0;
                slotCursors = null;
                listCursors = null;
                unitLists = null;
                setPagerRange(selectedIndex, World.partyCount, 0);
                slotCursors = new byte[World.partyCount][3];
                for (int i = 0; i < slotCursors.length; i++) {
                    setPagerRange(slotCursors[i], slotNames.length, 1);
                }
                listCursors = new byte[World.partyCount][slotNames.length][3];
                // unitLists is allocated before buildUnitVectors, which fills the existing array.
                unitLists = new Vector[World.partyCount][slotNames.length];
                listState = new int[8];
                buildUnitVectors();
                for (int i = 0; i < listCursors.length; i++) {
                    for (int j = 0; j < listCursors[i].length; j++) {
                        setPagerRange(listCursors[i][j], unitLists[i][j].size(), 0);
                    }
                }
                unitIndex = 0;
                slotIndex = 0;
                player = (Hero) World.getEntity(World.partyIds[unitIndex]);
                selectedIndex[0] = unitIndex;
                (slotCursor = slotCursors[unitIndex])[0] = 0;
                (listCursor = listCursors[unitIndex][slotIndex])[0] = 0;
                equipMode = false;
                return;
            // Skills: per hero, learnedLists holds the indices of its non-null skill slots and
            // unitPagers a range over them; hero 0 is shown first.
            case 105: {
                skillPickMode = false;
                descScroll = 0;
                learnedLists = new Vector[World.partyCount];
                unitPagers = new byte[World.partyCount][3];
                for (int i = 0; i < World.partyCount; i++) {
                    int learned = 0;
                    learnedLists[i] = new Vector();
                    Hero hero = (Hero) World.getEntity(World.partyIds[i]);
                    for (int k = 0; k < hero.skills.length; k++) {
                        if (hero.skills[k] != null) {
                            learned++;
                            learnedLists[i].addElement(String.valueOf(k));
                        }
                    }
                    setPagerRange(unitPagers[i], learned, 1);
                }
                setPagerRange(selectedIndex, World.partyCount, 0);
                selectedIndex[0] = 0;
                (skillRow = unitPagers[selectedIndex[0]])[2] = 0;
                player = (Hero) World.getEntity(World.partyIds[selectedIndex[0]]);
                return;
            }
            case 106:
                openQuestLog();
                return;
            // Shop: purchases are paid by World.player, and shopMode picks the ShopList load
            // argument, 9 or 10.
            case 107:
                player = World.player;
                switch (shopMode) {
                    case 0:
                        shopper.load(9, true);
                        return;
                    case 1:
                        shopper.load(10, true);
                        break;
                    default:
                        break;
                }
                return;
            // Pause menu: input cleared, pop-ups closed, cursor on entry 0.
            case 108:
                KeyInput.reset();
                helpOpen = false;
                soundOpen = false;
                player = World.player;
                mainCursor = 0;
                return;
            // Save screen: all pop-up flags cleared and both slot labels refreshed from records 1
            // and 2.
            case 111:
                saveSlot = 0;
                saveConfirm = false;
                saveErrorOpen = false;
                saveDone = false;
                saveOkOpen = false;
                refreshSaveSlots(1);
                refreshSaveSlots(2);
                return;
            // Battle ring: no command chosen and no skill queued.
            case 120:
                battleTarget = null;
                pendingSkill = 0;
                return;
            case 121:
                openSkillList();
                return;
            case 122:
                loadItemList();
                break;
            // Skill confirmation: the slide starts off-screen at minus the first rect height under
            // key 67840, which needs loadLayout to have stored it; the skill rows are reloaded so
            // handleSkillConfirm can check the queued skill.
            case 127:
                Game.selectionDone = false;
                slideX = slideMin = -getRects(67840)[0][3];
                slideMax = 240;
                slideY = 240;
                battleTarget = null;
                loadSkillEntries();
                nameRects = new int[ringIdsA.length][];
                valueRects = new int[ringIdsB.length][];
                iconRects = new int[ringIdsC.length][];
                slideIn = true;
                slideOut = false;
                return;
            default:
                break;
        }
    }

    /**
     * When previousState is still stacked this unwinds to it and reruns its setup; after popState
     * it names the state just removed, so this pushes that state again.
     */
    public static void restorePreviousState() {
        changeState(previousState);
    }

    /**
     * Removes the top state and records it as previousState. Popping an empty stack leaves
     * stackTop at -1 and currentState -1. The uncovered state's setup does not run again.
     */
    public static void popState() {
        previousState = currentState;
        if (--stackTop >= 0) {
            currentState = stateStack[stackTop];
            return;
        }
        currentState = -1;
        if (stackTop < -1) {
            stackTop = -1;
        }
    }

    /**
     * Stores the text for drawMessage and opens messageActive at 120,160. Callers that want the
     * text held by skillBlocked, confirmOpen or levelUpOpen clear messageActive straight after.
     */
    private static void showMessage(String title, String okLabel, String altLabel) {
        messageTitle = title;
        messageOkLabel = okLabel;
        messageAltLabel = null;
        messageActive = true;
        messageX = 120;
        messageY = 160;
    }

    /**
     * Draws the text stored by showMessage at its stored position.
     */
    private static void drawMessage(Graphics graphics) {
        drawDialogAt(graphics, messageTitle, messageOkLabel, messageAltLabel, messageX, messageY);
    }

    /**
     * Draws title in the centred framed box, without soft-key labels.
     */
    public static final void drawDialog(Graphics graphics, String title, String okLabel, String altLabel) {
        drawDialogAt(graphics, title, null, null, 120, 160);
    }

    /**
     * The point 120,160 gets the framed 200 by 70 box at 20,126; any other point gets one outlined
     * line.
     */
    private static void drawDialogAt(Graphics graphics, String text, String okLabel, String cancelLabel, int x, int y) {
        if (x == 120 && y == 160) {
            drawDialogBox(graphics, text, okLabel, cancelLabel, new int[]{20, 126, 200, 70, 0});
            return;
        }
        graphics.setColor(16777215);
        GraphicsUtil.drawOutlinedString(graphics, text, x, y + UiConstants.textOffset, 65, 16777215, 16777215);
    }

    /**
     * Fills rect with translucent shade and outlines it three times. Text narrower than the box is
     * centred on one line; wider text is wrapped and scrolls up 3 pixels per frame while taller
     * than the box, restarting below the box once it has scrolled fully out.
     */
    private static void drawDialogBox(Graphics graphics, String text, String okLabel, String cancelLabel, int[] rect) {
        int[] borderColors = {604242, 10878975, 4414433};
        int color = graphics.getColor();
        graphics.setColor(0);
        GraphicsUtil.fillAlphaRect(graphics, rect[0], rect[1], rect[2], rect[3], -1728053248);
        int length = borderColors.length;
        // i = 0 outlines the rect itself with the last color, and each further outline sits one
        // pixel further out with the previous color.
        for (int i = 0; i < length; i++) {
            graphics.setColor(borderColors[length - i - 1]);
            graphics.drawRect(rect[0] - i, rect[1] - i, rect[2] + (i << 1), rect[3] + (i << 1));
        }
        graphics.setColor(color);
        graphics.setColor(16777215);
        // Width is measured with the current Graphics font.
        if (graphics.getFont().stringWidth(text) < rect[2]) {
            GraphicsUtil.drawOutlinedString(graphics, text, rect[0] + (rect[2] >> 1),
                    rect[1] + (rect[3] >> 1) + UiConstants.textOffset, 65, 16777215, 16272);
        } else {
            int height;
            if ((height = drawWrappedTextIn(graphics, text, textScroll, rect, 17)) > rect[3]) {
                textScroll -= 3;
            }
            if (-textScroll > height) {
                textScroll = rect[3];
            }
        }
        // Labels sit on the bottom-left and bottom-right corners of the box.
        if (okLabel != null) {
            GraphicsUtil.drawOutlinedString(graphics, okLabel, rect[0] + 1, rect[1] + rect[3], 36, 16777215, 16272);
        }
        if (cancelLabel != null) {
            GraphicsUtil.drawOutlinedString(graphics, cancelLabel, rect[0] + rect[2], rect[1] + rect[3], 40, 16777215,
                    16272);
        }
    }

    /**
     * statLabels[5] is gold from World.player, not from player. Labels [7], [8] and [9] are
     * current/max pairs of stats 26/11, 1/2 and 3/4.
     */
    private static void refreshStats() {
        // Reads player at call time, so callers refresh after changing player; state 102 does so
        // every frame, which also undoes drawLargeBars's writes to [8] and [9].
        statLabels[0] = String.valueOf(player.stats[5]);
        statLabels[1] = String.valueOf(player.stats[6]);
        statLabels[2] = String.valueOf(player.stats[10]);
        statLabels[3] = String.valueOf(player.stats[13]);
        statLabels[4] = String.valueOf(player.stats[9]);
        statLabels[5] = String.valueOf(World.player.getGold());
        statLabels[6] = String.valueOf(player.stats[16]);
        statLabels[7] = new StringBuffer().append(String.valueOf(player.stats[26])).append("/").append(String.valueOf(player.stats[11])).toString();
        statLabels[8] = new StringBuffer().append(String.valueOf(player.stats[1])).append("/").append(String.valueOf(player.stats[2])).toString();
        statLabels[9] = new StringBuffer().append(String.valueOf(player.stats[3])).append("/").append(String.valueOf(player.stats[4])).toString();
    }

    /**
     * Stats screen of form 0: portrait in cell 10, value cells 2 to 9 from statLabels and gold in
     * cell 11. Cells 2, 3, 4 and 9 get an extra shaded strip 5 pixels wider than the cell.
     */
    private static final void drawStatus(Graphics graphics) {
        World.drawMenuBackground(graphics);
        GraphicsUtil.fillAlphaRect(graphics, 37, 241, 38, 18, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 82, 241, 74, 18, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 168, 241, 34, 18, -1728053248);
        currentRect = UiFormRenderer.getCellRect((short) 0, (short) 1);
        GraphicsUtil.fillAlphaRect(graphics, 34, 56, 171, 206, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 84, 146, 100, 17, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 83, 170, 102, 17, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 83, 194, 100, 18, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 83, 217, 100, 17, -1728053248);
        UiFormRenderer.drawCell(graphics, 0, 1, -1);
        drawPortrait(graphics, UiFormRenderer.getCellRect((short) 0, (short) 10));
        // Cell to label: 2 takes [8], 3 [9], 4 [7], 5 [0], 6 [4], 7 [1], 8 [3], 9 [6].
        for (int i = 2; i <= 9; i++) {
            currentRect = UiFormRenderer.getRect(0, i);
            String text = null;
            switch (i) {
                case 2:
                    text = statLabels[8];
                    GraphicsUtil.fillAlphaRect(graphics, currentRect[0], currentRect[1], currentRect[2] + 5,
                            currentRect[3], -1728053248);
                    break;
                case 3:
                    text = statLabels[9];
                    GraphicsUtil.fillAlphaRect(graphics, currentRect[0], currentRect[1], currentRect[2] + 5,
                            currentRect[3], -1728053248);
                    break;
                case 4:
                    text = statLabels[7];
                    GraphicsUtil.fillAlphaRect(graphics, currentRect[0], currentRect[1], currentRect[2] + 5,
                            currentRect[3], -1728053248);
                    break;
                case 5:
                    text = statLabels[0];
                    break;
                case 6:
                    text = statLabels[4];
                    break;
                case 7:
                    text = statLabels[1];
                    break;
                case 8:
                    text = statLabels[3];
                    break;
                case 9:
                    text = statLabels[6];
                    GraphicsUtil.fillAlphaRect(graphics, currentRect[0], currentRect[1], currentRect[2] + 5,
                            currentRect[3], -1728053248);
                    break;
                default:
                    break;
            }
            UiFormRenderer.drawSymbolText(graphics, text, currentRect, 3);
        }
        currentRect = UiFormRenderer.getCellRect((short) 0, (short) 11);
        UiFormRenderer.drawSymbolText(graphics, statLabels[5], currentRect, 1);
    }

    /**
     * Draws action 0 of the hero's animation attrs[6], centred horizontally and standing 8 pixels
     * above the rect bottom; portraitFrame receives the frame number.
     */
    private static void drawPortrait(Graphics graphics, int[] rect) {
        short animationId = player.attrs[6];
        short[] frame = portraitFrame;
        Animation animation;
        (animation = World.animations[animationId]).advance(0, frame);
        animation.drawFrame(graphics, 0, frame[0], rect[0] + (rect[2] >> 1), rect[1] + rect[3] - 8, false);
    }

    /**
     * Sorts every item of Hero.singleItems into per-hero, per-slot candidate lists by item kind 0
     * to 4. An item worn by a party member is inserted at the front of that member's list; order
     * otherwise follows Hashtable enumeration, and other kinds are left out.
     */
    private static final void buildUnitVectors() {
        Vector[] firstSlot = new Vector[World.partyCount];
        Vector[] secondSlot = new Vector[World.partyCount];
        Vector[] thirdSlot = new Vector[World.partyCount];
        Vector[] fourthSlot = new Vector[World.partyCount];
        Vector[] fifthSlot = new Vector[World.partyCount];
        for (int i = 0; i < firstSlot.length; i++) {
            firstSlot[i] = new Vector();
        }
        for (int i = 0; i < secondSlot.length; i++) {
            secondSlot[i] = new Vector();
        }
        for (int i = 0; i < thirdSlot.length; i++) {
            thirdSlot[i] = new Vector();
        }
        for (int i = 0; i < fourthSlot.length; i++) {
            fourthSlot[i] = new Vector();
        }
        for (int i = 0; i < fifthSlot.length; i++) {
            fifthSlot[i] = new Vector();
        }
        Enumeration keys = Hero.singleItems.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item item = (Item) Hero.singleItems.get(key);
            for (int i = 0; i < World.partyCount; i++) {
                Hero hero = (Hero) World.getEntity(World.partyIds[i]);
                // An item joins a hero's list only if it fits the hero's job and is worn by nobody
                // or by that hero, so one hero's worn item never shows in another hero's list.
                if (item.fitsJob(hero.stats[27]) && (!hasItemEquipped(item) || isItemEquipped(hero, item))) {
                    switch (item.getKind()) {
                        case 0:
                            if (hero.equipSlots[0] == item.getId()) {
                                firstSlot[i].insertElementAt(key, 0);
                                break;
                            }
                            firstSlot[i].addElement(key);
                            break;
                        case 1:
                            if (hero.equipSlots[1] == item.getId()) {
                                secondSlot[i].insertElementAt(key, 0);
                                break;
                            }
                            secondSlot[i].addElement(key);
                            break;
                        case 2:
                            if (hero.equipSlots[2] == item.getId()) {
                                thirdSlot[i].insertElementAt(key, 0);
                                break;
                            }
                            thirdSlot[i].addElement(key);
                            break;
                        case 3:
                            if (hero.equipSlots[3] == item.getId()) {
                                fourthSlot[i].insertElementAt(key, 0);
                                break;
                            }
                            fourthSlot[i].addElement(key);
                            break;
                        case 4:
                            if (hero.equipSlots[4] == item.getId()) {
                                fifthSlot[i].insertElementAt(key, 0);
                                break;
                            }
                            fifthSlot[i].addElement(key);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Copies the five lists into unitLists by slot index; slot indices past 4 keep what they
        // held.
        for (int i = 0; i < unitLists.length; i++) {
            for (int j = 0; j < unitLists[i].length; j++) {
                switch (j) {
                    case 0:
                        unitLists[i][j] = firstSlot[i];
                        break;
                    case 1:
                        unitLists[i][j] = secondSlot[i];
                        break;
                    case 2:
                        unitLists[i][j] = thirdSlot[i];
                        break;
                    case 3:
                        unitLists[i][j] = fourthSlot[i];
                        break;
                    case 4:
                        unitLists[i][j] = fifthSlot[i];
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Two layouts share this handler: slot view (equipMode false), where codes 4 and 8 switch hero
     * and codes 1 and 2 move between slots, and grid view (equipMode true) listing the chosen
     * slot's candidates. A message or the candidate grid, when open, takes the frame first in
     * both.
     */
    private static void handleEquipment() {
        if (!equipMode) {
            if (messageActive) {
                if (KeyInput.hasJustPressed()) {
                    messageActive = false;
                }
                return;
            }
            // Candidate grid of slot view: confirmOpen holds the equip message until any key and
            // then closes the grid too; back closes the grid.
            if (listOpen) {
                if (confirmOpen) {
                    if (KeyInput.hasJustPressed()) {
                        KeyInput.reset();
                        confirmOpen = false;
                        listOpen = false;
                    }
                    return;
                }
                if (KeyInput.wasJustPressed(131072)) {
                    KeyInput.reset();
                    listOpen = false;
                }
                if (KeyInput.wasJustPressed(1) || KeyInput.wasJustPressed(2) || KeyInput.wasJustPressed(4)
                        || KeyInput.wasJustPressed(8)) {
                    descHold = 10;
                    descScroll = 0;
                }
                int result = updateScroll(listState);
                Item item;
                if (listState[0] < unitLists[unitIndex][slotIndex].size()) {
                    String key = (String) unitLists[unitIndex][slotIndex].elementAt(listState[0]);
                    item = (Item) Hero.singleItems.get(key);
                } else {
                    item = null;
                }
                hoveredItem = item;
                // Select on a real item toggles it: while fewer party members wear it than its
                // count, player tries to wear it; otherwise player.unequip runs. With count 2 and
                // one wearer it is still equipped; with count 1 and one wearer it is taken off.
                if (result == -1 && listState[0] < unitLists[unitIndex][slotIndex].size()) {
                    if (countEquipped(item) < item.getCount()) {
                        if (player.equipItem(item)) {
                            confirmOpen = true;
                            showMessage("装备" + item.getName() + "！", null, null);
                            messageActive = false;
                            return;
                        }
                        short level = item.getParam(2);
                        showMessage("等级不足，" + level + "级才可装备！", null, null);
                        return;
                    }
                    player.unequip(item);
                    showMessage("卸下" + item.getName() + "！", "确定", null);
                }
                return;
            }
            // A hero switch keeps the same slot row for the new hero and resets all that hero's
            // list cursors to 0.
            if (KeyInput.wasJustPressed(8)) {
                KeyInput.reset();
                selectedIndex[0]++;
                if (selectedIndex[0] >= selectedIndex[1]) {
                    selectedIndex[0] = 0;
                }
                player = (Hero) World.getEntity(World.partyIds[selectedIndex[0]]);
                unitIndex = selectedIndex[0];
                byte cursor = slotCursor[0];
                (slotCursor = slotCursors[unitIndex])[0] = cursor;
                for (int i = 0; i < listCursors[unitIndex].length; i++) {
                    listCursors[unitIndex][i][0] = 0;
                }
            }
            if (KeyInput.wasJustPressed(4)) {
                KeyInput.reset();
                selectedIndex[0]--;
                if (selectedIndex[0] < 0) {
                    selectedIndex[0] = (byte) (selectedIndex[1] - 1);
                }
                player = (Hero) World.getEntity(World.partyIds[selectedIndex[0]]);
                unitIndex = selectedIndex[0];
                byte cursor = slotCursor[0];
                (slotCursor = slotCursors[unitIndex])[0] = cursor;
                for (int i = 0; i < listCursors[unitIndex].length; i++) {
                    listCursors[unitIndex][i][0] = 0;
                }
            }
            // A slot move in mode 1 updates slotIndex and restarts the list cursor and the
            // description.
            readPagerInput(slotCursor);
            if (KeyInput.wasJustPressed(1) || KeyInput.wasJustPressed(2)) {
                KeyInput.reset();
                slotIndex = slotCursor[0];
                (listCursor = listCursors[unitIndex][slotIndex])[0] = 0;
                descHold = 10;
                descScroll = 0;
            }
            if (!KeyInput.wasJustPressed(327680)) {
                if (KeyInput.wasJustPressed(131072)) {
                    popState();
                    changeState(101);
                }
                return;
            }
            KeyInput.reset();
            // Select on an empty slot list shows a message. Otherwise the lists are rebuilt and
            // the grid opens at a size of whole sixes, at least 24: 10 candidates give 24 and 30
            // give (5 + 1) * 6 = 36.
            if (unitLists[unitIndex][slotIndex].size() <= 0) {
                showMessage("没有可用的装备！", null, null);
            } else {
                buildUnitVectors();
                int total = unitLists[unitIndex][slotIndex].size() > 24
                        ? (unitLists[unitIndex][slotIndex].size() / 6 + 1) * 6 : 24;
                initScrollState(listState, total, 3, 5);
                listIds = new short[unitLists[unitIndex][slotIndex].size()];
                for (int i = 0; i < listIds.length; i++) {
                    listIds[i] = -1;
                }
                int index = 0;
                Enumeration elements = unitLists[unitIndex][slotIndex].elements();
                while (elements.hasMoreElements()) {
                    String key = (String) elements.nextElement();
                    Item item = (Item) Hero.singleItems.get(key);
                    listIds[index] = item.getIconId();
                    index++;
                }
                listOpen = true;
                equipMode = true;
                // The first candidate is hovered at once, since the grid cursor starts at 0.
                String key = (String) unitLists[unitIndex][slotIndex].elementAt(listState[0]);
                hoveredItem = (Item) Hero.singleItems.get(key);
            }
        } else {
            // Grid view: the same toggle as in slot view; back leaves the grid for slot view. Once
            // the grid is closed, select re-enters state 104 through changeState, which rebuilds
            // everything, and back returns to slot view.
            if (messageActive) {
                if (KeyInput.hasJustPressed()) {
                    messageActive = false;
                }
                return;
            }
            if (listOpen) {
                if (confirmOpen) {
                    if (KeyInput.hasJustPressed()) {
                        KeyInput.reset();
                        confirmOpen = false;
                    }
                    return;
                }
                if (KeyInput.wasJustPressed(131072)) {
                    equipMode = false;
                    KeyInput.reset();
                    listOpen = false;
                }
                if (KeyInput.wasJustPressed(1) || KeyInput.wasJustPressed(2) || KeyInput.wasJustPressed(4)
                        || KeyInput.wasJustPressed(8)) {
                    descHold = 10;
                    descScroll = 0;
                }
                int result = updateScroll(listState);
                Item item;
                if (listState[0] < unitLists[unitIndex][slotIndex].size()) {
                    String key = (String) unitLists[unitIndex][slotIndex].elementAt(listState[0]);
                    item = (Item) Hero.singleItems.get(key);
                } else {
                    item = null;
                }
                hoveredItem = item;
                if (result == -1 && listState[0] < unitLists[unitIndex][slotIndex].size()) {
                    if (countEquipped(item) < item.getCount()) {
                        if (player.equipItem(item)) {
                            confirmOpen = true;
                            showMessage("装备" + item.getName() + "！", null, null);
                            messageActive = false;
                            return;
                        }
                        short level = item.getParam(2);
                        showMessage("等级不足，" + level + "级才可装备！", null, null);
                        return;
                    }
                    player.unequip(item);
                    showMessage("卸下" + item.getName() + "！", null, null);
                }
                return;
            }
            if (KeyInput.wasJustPressed(327680)) {
                popState();
                changeState(104);
                return;
            }
            if (KeyInput.wasJustPressed(131072)) {
                equipMode = false;
            }
        }
    }

    /**
     * Slot view draws the portrait, the slot cells of form 1 with worn-item icons and the
     * description; grid view draws form 5 with the candidate grid and its page marker.
     */
    private static void drawEquipment(Graphics graphics) {
        if (!equipMode) {
            currentRect = UiFormRenderer.getCellRect((short) 1, (short) 1);
            GraphicsUtil.fillAlphaRect(graphics, 34, 56, 171, 206, -1728053248);
            GraphicsUtil.fillAlphaRect(graphics, 37, 242, 38, 18, -1728053248);
            GraphicsUtil.fillAlphaRect(graphics, 82, 242, 75, 18, -1728053248);
            GraphicsUtil.fillAlphaRect(graphics, 168, 242, 34, 18, -1728053248);
            GraphicsUtil.fillAlphaRect(graphics, 45, 179, 150, 59, -1728053248);
            UiFormRenderer.drawCell(graphics, 1, 1, -1);
            drawPortrait(graphics, UiFormRenderer.getCellRect((short) 1, (short) 7));
            if (unitLists[unitIndex][slotIndex].size() > 0) {
                String key = (String) unitLists[unitIndex][slotIndex].elementAt(listCursor[0]);
                Hero.singleItems.get(key);
            }
            currentRect = UiFormRenderer.getCellRect((short) 0, (short) 11);
            UiFormRenderer.drawSymbolText(graphics, World.player.getGold() + "", currentRect, 1);
            for (int i = 0; i < slotCursor[1]; i++) {
                currentRect = UiFormRenderer.getRect(1, i + 2);
                GraphicsUtil.fillAlphaRect(graphics, currentRect[0], currentRect[1], currentRect[2],
                        currentRect[3], -1728053248);
                if (i == slotCursor[0]) {
                    UiFormRenderer.drawAnim(graphics, 7, 6, currentRect, -1);
                }
                int slot = -1;
                switch (i) {
                    case 0:
                        slot = 0;
                        break;
                    case 1:
                        slot = 1;
                        break;
                    case 2:
                        slot = 2;
                        break;
                    case 3:
                        slot = 3;
                        break;
                    case 4:
                        slot = 4;
                        break;
                    default:
                        break;
                }
                if (slot != -1) {
                    String key = String.valueOf(player.equipSlots[slot]);
                    Item equipped;
                    if ((equipped = (Item) Hero.singleItems.get(key)) != null) {
                        World.drawIcon(graphics, (byte) 2, equipped.getIconId(), currentRect[0] + (currentRect[2] >> 1),
                                currentRect[1] + (currentRect[3] >> 1), null);
                    }
                }
            }
            currentRect = UiFormRenderer.getCellRect((short) 1, (short) 8);
            graphics.setColor(16777215);
            Item shown;
            // Description source: the hovered grid item while the grid is open, else the item worn
            // in the selected slot, where a negative equipSlots value means nothing is worn.
            if (listOpen) {
                shown = hoveredItem;
            } else {
                int id;
                if ((id = player.equipSlots[slotIndex]) >= 0) {
                    shown = (Item) Hero.singleItems.get(String.valueOf(id));
                } else {
                    shown = null;
                }
            }
            if (shown != null) {
                int height;
                // Name and detail are joined by '&' so they wrap onto separate lines. Once the
                // text is taller than the cell, descHold counts down (from 10 the first scroll
                // step comes on the twelfth frame), then the text moves up 3 pixels per frame and
                // restarts below the cell after leaving the top.
                if ((height = drawWrappedTextIn(graphics, shown.getName() + '&' + shown.getDetail(), descScroll,
                        currentRect, 20)) > currentRect[3] && descHold-- < 0) {
                    descScroll -= 3;
                }
                if (-descScroll > height) {
                    descScroll = currentRect[3];
                }
            } else {
                graphics.setColor(16777215);
                drawCentered(graphics, "空", currentRect, 65);
            }
            if (messageActive) {
                drawMessage(graphics);
            }
            return;
        }
        // Grid view, drawn over form 5.
        currentRect = UiFormRenderer.getCellRect((short) 5, (short) 1);
        GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 3, currentRect[1], currentRect[2] - 7,
                currentRect[3] - 2, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 45, 179, 150, 59, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 37, 242, 38, 18, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 82, 242, 75, 18, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 168, 242, 34, 18, -1728053248);
        currentRect = UiFormRenderer.getCellRect((short) 0, (short) 11);
        UiFormRenderer.drawCell(graphics, 5, 1, -1);
        if (unitLists[unitIndex][slotIndex].size() > 0) {
            String key = (String) unitLists[unitIndex][slotIndex].elementAt(listCursor[0]);
            Hero.singleItems.get(key);
        }
        currentRect = UiFormRenderer.getCellRect((short) 0, (short) 11);
        UiFormRenderer.drawSymbolText(graphics, World.player.getGold() + "", currentRect, 1);
        currentRect = UiFormRenderer.getCellRect((short) 5, (short) 2);
        graphics.setColor(16777215);
        Item shown;
        if (listOpen) {
            shown = hoveredItem;
        } else {
            int id;
            if ((id = player.equipSlots[slotIndex]) >= 0) {
                shown = (Item) Hero.singleItems.get(String.valueOf(id));
            } else {
                shown = null;
            }
        }
        if (shown != null) {
            int height;
            if ((height = drawWrappedTextIn(graphics, shown.getName() + '&' + shown.getDetail(), descScroll,
                    currentRect, 20)) > currentRect[3] && descHold-- < 0) {
                descScroll -= 3;
            }
            if (-descScroll > height) {
                descScroll = currentRect[3];
            }
        } else {
            graphics.setColor(16777215);
            drawCentered(graphics, "空", currentRect, 65);
        }
        drawItemList(graphics, listState, listRects, listIds, null);
        // The page marker counts rows of 5: cursor / 5 against total / 5.
        int page = listState[0] / listState[4];
        int pages = listState[1] / listState[4];
        currentRect = UiFormRenderer.getCellRect((short) 5, (short) 19);
        drawPageMarker(graphics, pages, page, currentRect);
        if (confirmOpen) {
            drawMessage(graphics);
        }
        if (messageActive) {
            drawMessage(graphics);
        }
    }

    /**
     * True when any party member has the item's id in one of slots 0 to 4.
     */
    private static boolean hasItemEquipped(Item item) {
        int id = item.getId();
        for (int i = 0; i < World.partyCount; i++) {
            Hero hero;
            if ((hero = (Hero) World.getEntity(World.partyIds[i])).equipSlots[0] == id || hero.equipSlots[1] == id
                    || hero.equipSlots[2] == id || hero.equipSlots[3] == id || hero.equipSlots[4] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when this hero has the item's id in one of slots 0 to 4.
     */
    private static boolean isItemEquipped(Hero hero, Item item) {
        int id = item.getId();
        if (hero.equipSlots[0] != id && hero.equipSlots[1] != id && hero.equipSlots[2] != id
                && hero.equipSlots[3] != id && hero.equipSlots[4] != id) {
            return false;
        }
        return true;
    }

    /**
     * Counts party members wearing the item, one per hero even if its id sits in two of that
     * hero's slots.
     */
    private static int countEquipped(Item item) {
        int count = 0;
        int id = item.getId();
        for (int i = 0; i < World.partyCount; i++) {
            Hero hero;
            if ((hero = (Hero) World.getEntity(World.partyIds[i])).equipSlots[0] == id || hero.equipSlots[1] == id
                    || hero.equipSlots[2] == id || hero.equipSlots[3] == id || hero.equipSlots[4] == id) {
                count++;
            }
        }
        return count;
    }

    /**
     * Rebuilds the grid lists: [0] every unworn item of Hero.singleItems followed by every item of
     * Hero.stackItems, [1] to [5] the unworn single items by kind 0 to 4, [6] stack items of kind
     * 0, 2 or 3, [7] stack items of kind 4. Parallel arrays hold icon ids and count strings;
     * drawInventory draws list 0.
     */
    private static final void buildInventory() {
        Vector kind0Items = new Vector();
        Vector kind1Items = new Vector();
        Vector kind2Items = new Vector();
        Vector kind3Items = new Vector();
        Vector kind4Items = new Vector();
        Vector usableItems = new Vector();
        Vector specialItems = new Vector();
        Vector allItems = new Vector();
        Enumeration keys = Hero.singleItems.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item item;
            short kind = (item = (Item) Hero.singleItems.get(key)).getKind();
            // Worn single items are left out; order follows Hashtable enumeration, so positions
            // can change between rebuilds.
            if (!hasItemEquipped(item)) {
                allItems.addElement(key);
                switch (kind) {
                    case 0:
                        kind0Items.addElement(key);
                        continue;
                    case 1:
                        kind1Items.addElement(key);
                        continue;
                    case 2:
                        kind2Items.addElement(key);
                        continue;
                    case 3:
                        kind3Items.addElement(key);
                        continue;
                    case 4:
                        kind4Items.addElement(key);
                        continue;
                    default:
                        continue;
                }
            }
        }
        Enumeration stackKeys = Hero.stackItems.keys();
        while (stackKeys.hasMoreElements()) {
            String key = (String) stackKeys.nextElement();
            allItems.addElement(key);
            short kind;
            if ((kind = ((Item) Hero.stackItems.get(key)).getKind()) != 0 && kind != 3 && kind != 2) {
                if (kind == 4) {
                    specialItems.addElement(key);
                }
                continue;
            }
            usableItems.addElement(key);
        }
        inventoryLists = new Vector[]{allItems, kind0Items, kind1Items, kind2Items, kind3Items, kind4Items,
                usableItems, specialItems};
        inventoryIcons = new short[inventoryLists.length][];
        inventoryCounts = new String[inventoryLists.length][];
        for (int i = 0; i < inventoryLists.length; i++) {
            Vector list = inventoryLists[i];
            inventoryIcons[i] = new short[list.size()];
            inventoryCounts[i] = new String[list.size()];
            for (int j = 0; j < list.size(); j++) {
                Item item = Hero.findItem((String) list.elementAt(j));
                inventoryIcons[i][j] = item.getIconId();
                // Category 1 items get "*" plus their count, which drawItemList shows without the
                // "*"; others get no count.
                if (item.getCategory() == 1) {
                    inventoryCounts[i][j] = "*" + item.getCount();
                } else {
                    inventoryCounts[i][j] = null;
                }
            }
        }
    }

    /**
     * Item grid screen of form 5: the grid of list 0, its page marker, the description of the item
     * at the cursor, then every open pop-up and the gold.
     */
    private static final void drawInventory(Graphics graphics) {
        Item item = null;
        currentRect = UiFormRenderer.getCellRect((short) 5, (short) 1);
        GraphicsUtil.fillAlphaRect(graphics, 34, 56, 171, 206, -1728053248);
        currentRect = UiFormRenderer.getCellRect((short) 5, (short) 2);
        GraphicsUtil.fillAlphaRect(graphics, 45, 179, 150, 59, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 37, 242, 38, 18, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 82, 242, 78, 18, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 168, 242, 34, 18, -1728053248);
        UiFormRenderer.drawCell(graphics, 5, 1, -1);
        if (inventoryLists[0].size() > 0 && inventoryState[0] < inventoryLists[0].size()) {
            item = Hero.findItem((String) inventoryLists[0].elementAt(inventoryState[0]));
        }
        // Fifteen rects from form 5, cells 4 to 18, one per visible grid cell.
        int[][] rects = new int[15][5];
        for (int i = 0; i < 15; i++) {
            rects[i] = UiFormRenderer.getRect(5, i + 4);
        }
        drawItemList(graphics, inventoryState, rects, inventoryIcons[0], inventoryCounts[0]);
        // The page marker counts rows of 5 over the 30-cell grid.
        int page = inventoryState[0] / inventoryState[4];
        int pages = inventoryState[1] / inventoryState[4];
        currentRect = UiFormRenderer.getCellRect((short) 5, (short) 19);
        drawPageMarker(graphics, pages, page, currentRect);
        currentRect = UiFormRenderer.getCellRect((short) 5, (short) 2);
        graphics.setColor(16777215);
        if (item != null) {
            int height;
            if ((height = drawWrappedTextIn(graphics, item.getName() + '&' + item.getDescription(), descScroll,
                    currentRect, 20)) > currentRect[3] && descHold-- < 0) {
                descScroll -= 3;
            }
            if (-descScroll > height) {
                descScroll = currentRect[3];
            }
        } else {
            graphics.setColor(16777215);
            drawCentered(graphics, "空", currentRect, 65);
        }
        if (itemMenuOpen) {
            drawMenuItems(graphics, itemMenuPager, itemMenuLabels);
        }
        if (equipMenuOpen) {
            currentRect = UiFormRenderer.getCellRect((short) 9, (short) 1);
            GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 4, currentRect[1] + 3, currentRect[2] - 8,
                    currentRect[3] - 4, -1728053248);
            // Form 9 entry count - 1 is drawn, the count including the back entry: one hero uses
            // entry 1, three heroes entry 3.
            UiFormRenderer.drawCell(graphics, 9, 1 + equipMenuPager[1] - 2, equipMenuPager[0]);
        }
        if (messageActive) {
            drawMessage(graphics);
        }
        if (sellMenuOpen) {
            Item sold = Hero.findItem((String) inventoryLists[0].elementAt(inventoryState[0]));
            short price = sold.getPrice();
            currentRect = UiFormRenderer.getCellRect((short) 9, (short) 4);
            GraphicsUtil.fillAlphaRect(graphics, currentRect[0], currentRect[1], currentRect[2], currentRect[3],
                    -1728053248);
            UiFormRenderer.drawCell(graphics, 9, 4, -1);
            currentRect = UiFormRenderer.getCellRect((short) 9, (short) 9);
            UiFormRenderer.drawSymbolText(graphics, String.valueOf(sellCount), currentRect, 1);
            currentRect = UiFormRenderer.getCellRect((short) 9, (short) 10);
            // Shows the same quarter price the sale pays: price 30 for 2 shows 15.
            UiFormRenderer.drawSymbolText(graphics, String.valueOf(price * sellCount / 4), currentRect, 1);
        }
        if (infoOpen) {
            // Info box rect from key 66049 (form 1, entry 2, cell 1).
            frameRects = getRects(66049);
            drawDialogBox(graphics, infoText, null, null, frameRects[0]);
        }
        if (levelUpOpen) {
            drawMessage(graphics);
        }
        currentRect = UiFormRenderer.getCellRect((short) 0, (short) 11);
        UiFormRenderer.drawSymbolText(graphics, "" + World.player.getGold(), currentRect, 1);
    }

    /**
     * Skill screen of form 2: portrait, up to eight icon cells (5 to 12) for the shown hero's
     * learned skills, and the description of the skill at the cursor. Skills with count 0 or less
     * get a translucent overlay.
     */
    private static final void drawSkillList(Graphics graphics) {
        GraphicsUtil.fillAlphaRect(graphics, 37, 242, 38, 18, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 82, 242, 76, 18, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 168, 242, 34, 18, -1728053248);
        currentRect = UiFormRenderer.getCellRect((short) 2, (short) 1);
        GraphicsUtil.fillAlphaRect(graphics, 34, 56, 171, 206, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 45, 179, 150, 59, -1728053248);
        UiFormRenderer.drawCell(graphics, 2, 1, -1);
        if (skillPickMode) {
            UiFormRenderer.drawCell(graphics, 2, 13, -1);
            UiFormRenderer.drawCell(graphics, 2, 14, -1);
        }
        int[] portraitRect = UiFormRenderer.getCellRect((short) 2, (short) 4);
        currentRect = portraitRect;
        // The rect from getCellRect is moved 10 pixels up in place before the portrait is drawn.
        portraitRect[1] -= 10;
        drawPortrait(graphics, currentRect);
        Vector learned = learnedLists[selectedIndex[0]];
        for (int i = 0; i < 8; i++) {
            currentRect = UiFormRenderer.getRect(2, i + 5);
            GraphicsUtil.fillAlphaRect(graphics, currentRect[0], currentRect[1], currentRect[2], currentRect[3],
                    -1728053248);
            if (i < learned.size()) {
                // The cursor highlight shows only in list mode.
                if (skillRow[0] == i && !skillPickMode) {
                    UiFormRenderer.drawAnim(graphics, 7, 6, currentRect, -1);
                }
                Item skill = player.skills[Integer.parseInt((String) learned.elementAt(i))];
                int[] center = anchorPoint(currentRect, 3);
                World.drawIcon(graphics, (byte) 2, skill.getIconId(), center[0], center[1], null);
                if (skill.getCount() <= 0) {
                    GraphicsUtil.fillAlphaRect(graphics, currentRect[0], currentRect[1], currentRect[2] - 1,
                            currentRect[3], -1342177281);
                }
            }
        }
        currentRect = UiFormRenderer.getCellRect((short) 2, (short) 2);
        graphics.setColor(16777215);
        Item skill = null;
        if (learned.size() > 0) {
            skill = player.skills[Integer.parseInt((String) learned.elementAt(skillRow[0]))];
        }
        if (skill != null) {
            String learnedText;
            // The status line depends on getCount: 0 picks one text and other values another, and
            // a count at or above getMaxLevel adds a prefix.
            if (skill.getCount() == 0) {
                learnedText = "未习得";
            } else {
                learnedText = "已习得";
            }
            String status = learnedText + "&";
            if (skill.getCount() >= skill.getMaxLevel()) {
                status = "已达最高" + status;
            }
            int height;
            if ((height = drawWrappedTextIn(graphics, skill.getName() + '&' + status + skill.getDetail(), descScroll,
                    currentRect, 20)) > currentRect[3] && descHold-- < 0) {
                descScroll -= 3;
            }
            if (-descScroll > height) {
                descScroll = currentRect[3];
            }
        } else {
            drawCentered(graphics, "空", currentRect, 65);
        }
        currentRect = UiFormRenderer.getCellRect((short) 0, (short) 11);
        UiFormRenderer.drawSymbolText(graphics, "" + World.player.getGold(), currentRect, 1);
    }

    /**
     * Opens on tab 0: each row takes its name from questTexts[2 * id] with a status suffix and its
     * detail from questTexts[2 * id + 1]; questPager is then sized to the rows at 4 per page.
     */
    private static final void openQuestLog() {
        setPagerRange(questTabPager, 2, 0);
        int[] quests;
        questRows = new String[(quests = World.getActiveQuests()).length][2];
        for (int i = 0; i < quests.length; i++) {
            questRows[i][0] = World.questTexts[quests[i] << 1];
            // States 99 and 100 each have their own suffix; any other state gets the third.
            if (World.questStates[quests[i]] == 99) {
                questRows[i][0] = questRows[i][0] + "(未提交)";
            } else if (World.questStates[quests[i]] == 100) {
                questRows[i][0] = questRows[i][0] + "(已完成)";
            } else {
                questRows[i][0] = questRows[i][0] + "(未完成)";
            }
            questRows[i][1] = World.questTexts[(quests[i] << 1) + 1];
        }
        UiConstants.initList(questPager, questRows.length, 4, (byte) -1, (byte) 2, UiConstants.lineHeight);
        questDetailOpen = false;
    }

    /**
     * The detail view closes on back. In list view a tab move (-7 or -6) rebuilds the rows for tab
     * 0 (getActiveQuests) or tab 1 (getFinishedQuests) and resets questPager; back hands World
     * game state 4.
     */
    private static void handleQuestLog() {
        if (questDetailOpen) {
            if (KeyInput.wasJustPressed(131072)) {
                questDetailOpen = false;
            }
            return;
        }
        int key;
        if ((key = readPagerInput(questTabPager)) != -7 && key != -6) {
            if (key == -2) {
                popState();
                World.setGameState(4);
                KeyInput.reset();
                return;
            }
        } else {
            if (questTabPager[0] == 0) {
                int[] quests;
                questRows = new String[(quests = World.getActiveQuests()).length][2];
                for (int i = 0; i < quests.length; i++) {
                    questRows[i][0] = World.questTexts[quests[i] << 1];
                    if (World.questStates[quests[i]] == 99) {
                        questRows[i][0] = questRows[i][0] + "(未提交)";
                    } else if (World.questStates[quests[i]] == 100) {
                        questRows[i][0] = questRows[i][0] + "(已完成)";
                    } else {
                        questRows[i][0] = questRows[i][0] + "(未完成)";
                    }
                    questRows[i][1] = World.questTexts[(quests[i] << 1) + 1];
                }
            } else if (questTabPager[0] == 1) {
                int[] quests;
                questRows = new String[(quests = World.getFinishedQuests()).length][2];
                for (int i = 0; i < quests.length; i++) {
                    questRows[i][0] = World.questTexts[quests[i] << 1];
                    questRows[i][0] = questRows[i][0] + "(已完成)";
                    questRows[i][1] = World.questTexts[(quests[i] << 1) + 1];
                }
            }
            UiConstants.resetList(questPager);
            UiConstants.initList(questPager, questRows.length, 4, (byte) -1, (byte) 2, UiConstants.lineHeight);
        }
        // Select on a non-empty list opens the detail of the row UiConstants.selectedRow reports.
        if (navigatePager(questPager) == -1 && pagerItemCount(questPager) > 0) {
            detailIndex = UiConstants.selectedRow(questPager);
            questDetailOpen = true;
        }
    }

    /**
     * List view draws four shaded rows and the visible quest names, the cursor row through its own
     * cell in a highlight color; detail view draws the selected quest's detail in cell 7.
     */
    private static final void drawQuestLog(Graphics graphics) {
        World.drawMenuBackground(graphics);
        if (!questDetailOpen) {
            currentRect = UiFormRenderer.getCellRect((short) 14, (short) 1);
            GraphicsUtil.fillAlphaRect(graphics, 34, 56, 171, 206, -1728053248);
            currentRect = UiFormRenderer.getCellRect((short) 0, (short) 11);
            GraphicsUtil.fillAlphaRect(graphics, 37, 241, 38, 18, -1728053248);
            GraphicsUtil.fillAlphaRect(graphics, 82, 241, 74, 18, -1728053248);
            GraphicsUtil.fillAlphaRect(graphics, 168, 241, 34, 18, -1728053248);
            currentRect = UiFormRenderer.getCellRect((short) 0, (short) 11);
            UiFormRenderer.drawCell(graphics, 14, 1, questTabPager[0]);
            UiFormRenderer.drawSymbolText(graphics, "" + World.player.getGold(), currentRect, 1);
        }
        if (questDetailOpen) {
            currentRect = UiFormRenderer.getCellRect((short) 14, (short) 2);
            GraphicsUtil.fillAlphaRect(graphics, 34, 56, 171, 206, -1728053248);
            currentRect = UiFormRenderer.getCellRect((short) 14, (short) 7);
            GraphicsUtil.fillAlphaRect(graphics, 45, 74, 150, 164, -1728053248);
            GraphicsUtil.fillAlphaRect(graphics, 37, 241, 38, 18, -1728053248);
            GraphicsUtil.fillAlphaRect(graphics, 82, 241, 74, 18, -1728053248);
            GraphicsUtil.fillAlphaRect(graphics, 168, 241, 34, 18, -1728053248);
            UiFormRenderer.drawCell(graphics, 14, 2, -1);
            UiFormRenderer.drawTextCell(graphics, questRows[detailIndex][1], 14, 7, 16777215, 16272, 0);
            currentRect = UiFormRenderer.getCellRect((short) 0, (short) 11);
            UiFormRenderer.drawSymbolText(graphics, "" + World.player.getGold(), currentRect, 1);
            return;
        }
        for (int i = 0; i < 4; i++) {
            currentRect = UiFormRenderer.getRect(14, i + 3);
            GraphicsUtil.fillAlphaRect(graphics, currentRect[0] - 5, currentRect[1], currentRect[2],
                    currentRect[3], -1728053248);
        }
        // Visible rows come from UiConstants.firstRow and visibleRows, and the cursor row is found
        // by comparing with pagerCursorIndex.
        for (int i = 0; i < UiConstants.visibleRows(questPager); i++) {
            if (UiConstants.firstRow(questPager) + i == pagerCursorIndex(questPager)) {
                UiFormRenderer.drawCell(graphics, 14, i + 3, -1);
                UiFormRenderer.drawTextCell(graphics, questRows[UiConstants.firstRow(questPager) + i][0], 14,
                        i + 3, 15335567, -1, 1);
            } else {
                UiFormRenderer.drawCellWithText(graphics, 14, i + 3, -1, -1, 16777215,
                        questRows[UiConstants.firstRow(questPager) + i][0], -1);
            }
        }
    }

    /**
     * Chooses the list state 107 loads and how purchases are added; it takes effect on the next
     * entry to the shop.
     */
    public static void setShopMode(byte mode) {
        shopMode = mode;
    }

    /**
     * Layers: the out-of-gold notice waits for back; the quantity counter (codes 4 and 8, 1 to
     * 999) buys on select and closes on back; otherwise ShopList reads its own cursor, select
     * opens the counter and back hands World its last state.
     */
    private static final void handleShop() {
        if (buyFailed) {
            if (KeyInput.wasJustPressed(131072)) {
                buyFailed = false;
            }
            return;
        }
        if (buyOpen) {
            if (KeyInput.wasJustPressed(4)) {
                if (buyCount > 1) {
                    buyCount--;
                    return;
                }
                buyCount = 1;
                return;
            }
            if (KeyInput.wasJustPressed(8)) {
                if (buyCount < 999) {
                    buyCount++;
                    return;
                }
                buyCount = 999;
                return;
            }
            if (KeyInput.wasJustPressed(327680)) {
                buyOpen = false;
                // Cost is price times quantity, for example 3 x 25 = 75. It is checked against
                // the gold of World.player and deducted through player, which was set to
                // World.player when the shop opened.
                int cost = buyCount * shopper.selected().getPrice();
                if (World.player.getGold() >= cost) {
                    // Mode 0 adds each unit through Hero.addItem, mode 1 through Hero.stackItem;
                    // gold is taken only once the purchase fits.
                    switch (shopMode) {
                        case 0:
                            for (int i = 0; i < buyCount; i++) {
                                Hero.addItem(shopper.selected());
                            }
                            break;
                        case 1:
                            for (int i = 0; i < buyCount; i++) {
                                Hero.stackItem(shopper.selected());
                            }
                            break;
                        default:
                            break;
                    }
                    buyCount = 1;
                    player.addGold(-cost);
                    return;
                }
                // Too little gold opens the notice with the counter closed; buyCount keeps its
                // value.
                buyFailed = true;
            } else if (KeyInput.wasJustPressed(131072)) {
                buyOpen = false;
                buyCount = 1;
            }
            return;
        }
        // ShopList moves its own cursor; selected() then names the item that select buys.
        shopper.update();
        if (KeyInput.wasJustPressed(327680)) {
            buyOpen = true;
        }
        if (KeyInput.wasJustPressed(131072)) {
            popState();
            World.setGameState(World.lastState);
            KeyInput.reset();
        }
    }

    /**
     * Shop screen of form 3: per visible row the name in cell 2 + row and the price in cell 5 +
     * row, the cursor row in a different color, then the selected item's shop text, the gold and,
     * when open, the counter with its total price.
     */
    private static final void drawStoreMenu(Graphics graphics) {
        World.drawMenuBackground(graphics);
        GraphicsUtil.fillAlphaRect(graphics, 37, 242, 38, 18, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 82, 242, 78, 18, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 168, 242, 34, 18, -1728053248);
        currentRect = UiFormRenderer.getCellRect((short) 3, (short) 1);
        GraphicsUtil.fillAlphaRect(graphics, currentRect[0], currentRect[1], currentRect[2], currentRect[3],
                -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 45, 179, 150, 59, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 71, 108, 101, 18, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 71, 132, 101, 18, -1728053248);
        GraphicsUtil.fillAlphaRect(graphics, 68, 158, 101, 18, -1728053248);
        UiFormRenderer.drawCell(graphics, 3, 1, -1);
        // An empty list draws no rows and no shop text.
        if (shopper.size() > 0) {
            for (int i = 0; i < shopper.visibleCount(); i++) {
                if (i == shopper.cursor()) {
                    UiFormRenderer.drawCellWithText(graphics, 3, i + 2, -1, -1, 16711680,
                            shopper.itemAt(shopper.firstVisible() + i).getName(), -1);
                    UiFormRenderer.drawCellWithText(graphics, 3, i + 5, -1, -1, 16711680,
                            String.valueOf(shopper.itemAt(shopper.firstVisible() + i).getPrice()), -1);
                } else {
                    UiFormRenderer.drawCellWithText(graphics, 3, i + 2, -1, -1, 16777215,
                            shopper.itemAt(shopper.firstVisible() + i).getName(), -1);
                    UiFormRenderer.drawCellWithText(graphics, 3, i + 5, -1, -1, 16777215,
                            String.valueOf(shopper.itemAt(shopper.firstVisible() + i).getPrice()), -1);
                }
            }
            UiFormRenderer.drawTextCell(graphics, shopper.selected().getShopText(), 3, 8, 16777215, 16272, 0);
        }
        currentRect = UiFormRenderer.getCellRect((short) 0, (short) 11);
        UiFormRenderer.drawSymbolText(graphics, String.valueOf(World.player.getGold()), currentRect, 1);
        if (buyOpen) {
            currentRect = UiFormRenderer.getCellRect((short) 9, (short) 4);
            GraphicsUtil.fillAlphaRect(graphics, currentRect[0], currentRect[1], currentRect[2], currentRect[3],
                    -1728053248);
            UiFormRenderer.drawCell(graphics, 9, 4, -1);
            currentRect = UiFormRenderer.getCellRect((short) 9, (short) 10);
            UiFormRenderer.drawSymbolText(graphics, String.valueOf(shopper.selected().getPrice() * buyCount),
                    currentRect, 1);
            currentRect = UiFormRenderer.getCellRect((short) 9, (short) 9);
            UiFormRenderer.drawSymbolText(graphics, String.valueOf(buyCount), currentRect, 1);
        }
        if (buyFailed) {
            GraphicsUtil.drawDialog(graphics, goldShortText, null, "返回", 0, 16777215);
        }
    }

    /**
     * Returns the value last given to setStoreMode.
     */
    public static byte getStoreMode() {
        return storeMode;
    }

    /**
     * Stores a mode value that getStoreMode returns.
     */
    public static void setStoreMode(byte mode) {
        storeMode = mode;
    }

    /**
     * Sets the hero the screens show, like setPlayer.
     */
    public static void assignPlayer(Hero hero) {
        player = hero;
    }

    /**
     * Draws the ring of form 15 with the cursor position, then the refusal message if one is
     * pending.
     */
    private static final void drawBattleCommands(Graphics graphics) {
        UiFormRenderer.drawCell(graphics, 15, 1, battlePager[0]);
        graphics.setClip(0, 0, 240, 320);
        if (skillBlocked) {
            drawMessage(graphics);
        }
    }

    /**
     * Fills rect with color and restores the previous color.
     */
    public static final void fillRectColor(Graphics graphics, int[] rect, int color) {
        fillRectColorAt(graphics, rect[0], rect[1], rect[2], rect[3], color);
    }

    /**
     * Fills the area with color and restores the previous color.
     */
    public static final void fillRectColorAt(Graphics graphics, int x, int y, int width, int height, int color) {
        int oldColor = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(oldColor);
    }

    /**
     * Outlines exactly width by height pixels, since drawRect covers one pixel more than its size,
     * and restores the previous color.
     */
    private static void drawRectColor(Graphics graphics, int x, int y, int width, int height, int color) {
        int oldColor = graphics.getColor();
        graphics.setColor(color);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(oldColor);
    }

    /**
     * Three nested one-pixel outlines, outermost first.
     */
    public static final void drawTripleBorder(Graphics graphics, int[] rect) {
        int innerColor = 337757;
        int middleColor = 7121108;
        int outerColor = 11133695;
        drawRectColor(graphics, rect[0], rect[1], rect[2], rect[3], outerColor);
        drawRectColor(graphics, rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2, middleColor);
        drawRectColor(graphics, rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4, innerColor);
    }

    /**
     * Small info panel of form 20: action type 2 shows Game.selectedUnit and type 3 the first
     * entry of Game.targets; other types draw the empty panel.
     */
    public static final void paintMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        currentRect = UiFormRenderer.getCellRect((short) 20, (short) 1);
        GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 1, currentRect[1] + 1, currentRect[2] - 2,
                currentRect[3] - 2, -1728053248);
        UiFormRenderer.drawCell(graphics, 20, 1, -1);
        switch (Game.actionType) {
            case 2:
                if (Game.selectedUnit != null) {
                    drawSmallBars(graphics, Game.selectedUnit);
                    return;
                }
                break;
            case 3:
                if (Game.targets.size() >= 1) {
                    Actor actor = (Actor) Game.targets.elementAt(0);
                    drawSmallBars(graphics, actor);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Small info panel: action types 0, 2, 4 and 5 show Game.selectedUnit, types 1, 3 and 6 show
     * the active unit once Game.targets has an entry.
     */
    public static final void drawAllyInfo(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        currentRect = UiFormRenderer.getCellRect((short) 20, (short) 1);
        GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 1, currentRect[1] + 1, currentRect[2] - 2,
                currentRect[3] - 2, -1728053248);
        UiFormRenderer.drawCell(graphics, 20, 1, -1);
        switch (Game.actionType) {
            case 0:
            case 2:
            case 4:
            case 5:
                if (Game.selectedUnit != null) {
                    drawSmallBars(graphics, Game.selectedUnit);
                    return;
                }
                break;
            case 1:
            case 3:
            case 6:
                if (Game.targets.size() >= 1) {
                    Actor actor = Game.units[Game.activeIndex];
                    drawSmallBars(graphics, actor);
                }
                break;
            default:
                break;
        }
    }

    // hp and mp bars of the small info panel (form 20)
    private static void drawSmallBars(Graphics graphics, Actor actor) {
        // HP and MP as current/max from stats 1/2 and 3/4.
        String hpText = String.valueOf(actor.stats[1]) + "/" + String.valueOf(actor.stats[2]);
        String mpText = String.valueOf(actor.stats[3]) + "/" + String.valueOf(actor.stats[4]);
        currentRect = UiFormRenderer.getCellRect((short) 20, (short) 3);
        UiFormRenderer.drawSymbolText(graphics, hpText, currentRect, 1);
        currentRect = UiFormRenderer.getCellRect((short) 20, (short) 5);
        UiFormRenderer.drawSymbolText(graphics, mpText, currentRect, 1);
        int hpX = (currentRect = UiFormRenderer.getCellRect((short) 20, (short) 2))[0] + 1;
        int hpY = currentRect[1] + 1;
        int hpW = currentRect[2];
        int hpH = currentRect[3];
        graphics.setClip(hpX, hpY, hpW, hpH);
        // Fill width is hp * width / max with a factor of 10 that cancels out: hp 30 of 120 in an
        // 80-pixel bar gives 24000 / 120 / 10 = 20. The max must not be 0.
        int hpFill = actor.stats[1] * hpW * 10 / actor.stats[2] / 10;
        // The bar image is clipped to the filled width, and the rest of the bar is shaded.
        graphics.setClip(hpX, hpY, hpFill, hpH);
        graphics.drawImage(Game.hpIcon, hpX, hpY, 20);
        graphics.setClip(0, 0, 240, 320);
        GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + hpFill, hpY, currentRect[2] - hpFill, hpH,
                -1728053248);
        int mpX = (currentRect = UiFormRenderer.getCellRect((short) 20, (short) 4))[0];
        int mpY = currentRect[1];
        int mpW = currentRect[2];
        int mpH = currentRect[3];
        // MP divides by max + 1, so a max of 0 gives no fill: 50 of 99 in 80 pixels gives 40000 /
        // 100 / 10 = 40.
        int mpFill = actor.stats[3] * mpW * 10 / (actor.stats[4] + 1) / 10;
        graphics.setClip(mpX, mpY, mpFill, mpH);
        graphics.drawImage(Game.mpIcon, mpX, mpY, 20);
        graphics.setClip(0, 0, 240, 320);
        GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + mpFill, mpY, currentRect[2] - mpFill, mpH,
                -1728053248);
    }

    /**
     * Large panel of form 13 for player, or World.player when no hero is set.
     */
    public static final void paintHud(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        currentRect = UiFormRenderer.getCellRect((short) 13, (short) 1);
        GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 2, currentRect[1] + 2, currentRect[2] - 4,
                currentRect[3] - 4, -1728053248);
        UiFormRenderer.drawCell(graphics, 13, 1, 0);
        Actor unit = player;
        if (player == null) {
            unit = World.player;
        }
        drawLargeBars(graphics, unit);
    }

    /**
     * Large panel: action types 0, 2, 4 and 5 show Game.selectedUnit, types 1, 3 and 6 the first
     * entry of Game.targets.
     */
    public static final void paintSkillMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        currentRect = UiFormRenderer.getCellRect((short) 13, (short) 1);
        GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 2, currentRect[1] + 2, currentRect[2] - 4,
                currentRect[3] - 4, -1728053248);
        UiFormRenderer.drawCell(graphics, 13, 1, 0);
        switch (Game.actionType) {
            case 0:
            case 2:
            case 4:
            case 5:
                if (Game.selectedUnit != null) {
                    drawLargeBars(graphics, Game.selectedUnit);
                    return;
                }
                break;
            case 1:
            case 3:
            case 6:
                if (Game.targets.size() >= 1) {
                    Actor actor = (Actor) Game.targets.elementAt(0);
                    drawLargeBars(graphics, actor);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Large panel: action types 0, 2, 4 and 5 show Game.selectedUnit, types 1, 3 and 6 the active
     * ally once Game.targets has an entry.
     */
    public static final void drawTargetPanel(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        currentRect = UiFormRenderer.getCellRect((short) 13, (short) 1);
        GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 2, currentRect[1] + 2, currentRect[2] - 4,
                currentRect[3] - 4, -1728053248);
        UiFormRenderer.drawCell(graphics, 13, 1, 0);
        switch (Game.actionType) {
            case 0:
            case 2:
            case 4:
            case 5:
                if (Game.selectedUnit != null) {
                    drawLargeBars(graphics, Game.selectedUnit);
                    return;
                }
                break;
            case 1:
            case 3:
            case 6:
                if (Game.targets.size() >= 1) {
                    Actor actor = Game.allies[Game.activeIndex];
                    drawLargeBars(graphics, actor);
                }
                break;
            default:
                break;
        }
    }

    // face, hp, mp and rage bars of the large info panel (form 13)
    private static void drawLargeBars(Graphics graphics, Actor actor) {
        // Face icon attrs[1] + 4 at the bottom-left corner. statLabels [8] and [9] are reused for
        // the HP and MP text.
        World.drawIcon(graphics, (byte) 1, actor.attrs[1] + 4, 0, 320, null);
        statLabels[8] = new StringBuffer().append(String.valueOf(actor.stats[1])).append("/").append(String.valueOf(actor.stats[2])).toString();
        statLabels[9] = new StringBuffer().append(String.valueOf(actor.stats[3])).append("/").append(String.valueOf(actor.stats[4])).toString();
        currentRect = UiFormRenderer.getCellRect((short) 13, (short) 5);
        UiFormRenderer.drawSymbolText(graphics, statLabels[8], currentRect, 1);
        currentRect = UiFormRenderer.getCellRect((short) 13, (short) 6);
        UiFormRenderer.drawSymbolText(graphics, statLabels[9], currentRect, 1);
        currentRect = UiFormRenderer.getCellRect((short) 13, (short) 7);
        UiFormRenderer.drawSymbolText(graphics, new StringBuffer().append(actor.stats[22]).append("/").append("100").toString(), currentRect, 1);
        int hpX = (currentRect = UiFormRenderer.getCellRect((short) 13, (short) 2))[0];
        int hpY = currentRect[1];
        int hpW = currentRect[2];
        int hpH = currentRect[3];
        graphics.setClip(hpX, hpY, hpW, hpH);
        // Same fill formula as the small panel; the max must not be 0.
        int hpFill = actor.stats[1] * hpW * 10 / actor.stats[2] / 10;
        graphics.setClip(hpX, hpY, hpFill, hpH);
        graphics.drawImage(Game.hpIcon, hpX, hpY, 20);
        graphics.setClip(0, 0, 240, 320);
        GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + hpFill, hpY, currentRect[2] - hpFill, hpH,
                -1728053248);
        int mpX = (currentRect = UiFormRenderer.getCellRect((short) 13, (short) 3))[0];
        int mpY = currentRect[1] + 1;
        int mpW = currentRect[2];
        int mpH = currentRect[3];
        // Here the MP max is divided directly, so it must not be 0.
        int mpFill = actor.stats[3] * mpW * 10 / actor.stats[4] / 10;
        graphics.setClip(mpX, mpY, mpFill, mpH);
        graphics.drawImage(Game.mpIcon, mpX, mpY, 20);
        graphics.setClip(0, 0, 240, 320);
        GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + mpFill, mpY, currentRect[2] - mpFill, mpH,
                -1728053248);
        int rageX = (currentRect = UiFormRenderer.getCellRect((short) 13, (short) 4))[0];
        int rageY = currentRect[1] + 1;
        int rageW = currentRect[2];
        int rageH = currentRect[3];
        // The third bar is stats[22] out of a fixed 100: 75 in a 60-pixel bar gives 45000 / 100 /
        // 10 = 45.
        int rageFill = actor.stats[22] * rageW * 10 / 100 / 10;
        graphics.setClip(rageX, rageY, rageFill, rageH);
        graphics.drawImage(Game.baoIcon, rageX, rageY, 20);
        graphics.setClip(0, 0, 240, 320);
        GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + rageFill, rageY, currentRect[2] - rageFill, rageH,
                -1728053248);
        currentRect = UiFormRenderer.getCellRect((short) 13, (short) 8);
        // stats[23] is drawn as a bare number in cell 8.
        UiFormRenderer.drawSymbolText(graphics, new StringBuffer().append(actor.stats[23]).append("").toString(), currentRect, 0);
    }

    /**
     * Battle skill list setup: slide starts off-screen (x at minus the first rect height under key
     * 67840, y at 240), no command chosen, rows reloaded and the three column rect sets fetched
     * from form 18.
     */
    private static final void openSkillList() {
        Game.selectionDone = false;
        slideX = slideMin = -getRects(67840)[0][3];
        slideMax = 240;
        slideY = 240;
        battleTarget = null;
        loadSkillEntries();
        // Names use cells 9 to 12, costs 13 to 16 and icons 5 to 8 of form 18. That is four rows,
        // matching the page size of 4 in skillPager and itemPager.
        nameRects = new int[ringIdsA.length][];
        for (int i = 0; i < nameRects.length; i++) {
            nameRects[i] = UiFormRenderer.getRect(18, i + 9);
        }
        valueRects = new int[ringIdsB.length][];
        for (int i = 0; i < valueRects.length; i++) {
            valueRects[i] = UiFormRenderer.getRect(18, i + 13);
        }
        iconRects = new int[ringIdsC.length][];
        for (int i = 0; i < iconRects.length; i++) {
            iconRects[i] = UiFormRenderer.getRect(18, i + 5);
        }
        slideIn = true;
        slideOut = false;
        skillCancel = false;
    }

    /**
     * One row per skill with a count above 0, over every slot but the last two: [0] "slot name",
     * [1] " cost" from param 9, [2] " description", [3] icon id. The slot prefix lets selection
     * find the skill again through parseLeadingInt.
     */
    private static void loadSkillEntries() {
        byte[] pager;
        (pager = skillPager)[1] = 0;
        pager[8] = 0;
        pager[0] = 0;
        Vector rows = new Vector();
        Item[] skills = player.skills;
        for (int i = 0; i < skills.length - 2; i++) {
            Item skill;
            if ((skill = skills[i]) != null && skill.getCount() > 0) {
                Vector row = new Vector();
                row.addElement(i + " " + skill.getName());
                row.addElement(" " + skill.getParam(9));
                row.addElement(" " + skill.getDescription());
                row.addElement(String.valueOf(skill.getIconId()));
                rows.addElement(row);
            }
        }
        skillListNames = new String[(skillRows = toStringRows(rows)).length];
        skillIconIds = new String[skillRows.length];
        skillCostText = new String[skillRows.length];
        for (int i = 0; i < skillListNames.length; i++) {
            // Names and costs are cut after the first space, dropping the slot prefix and the
            // padding.
            int nameStart = skillRows[i][0].indexOf(" ");
            int nameEnd = skillRows[i][0].length();
            skillListNames[i] = skillRows[i][0].substring(nameStart + 1, nameEnd);
            skillIconIds[i] = skillRows[i][3];
            int costStart = skillRows[i][1].indexOf(" ");
            int costEnd = skillRows[i][1].length();
            int cost;
            // a negative cost is a percentage of the maximum mp
            if ((cost = Integer.parseInt(skillRows[i][1].substring(costStart + 1, costEnd))) < 0) {
                // Cost -20 with a maximum MP of 150 shows 150 * 20 / 100 = 30.
                skillCostText[i] = String.valueOf(player.stats[4] * -cost / 100);
            } else {
                skillCostText[i] = String.valueOf(cost);
            }
        }
        // The cursor keeps its index where the new row count allows.
        restorePager(skillPager, skillRows.length);
    }

    /**
     * Per frame: back sets skillCancel, and the next frame returns to a fresh ring; then the
     * slide-in or slide-out takes the frame; then the refusal and no-target messages; then list
     * input.
     */
    private static final void handleSkillUse() {
        if (KeyInput.wasJustPressed(131072)) {
            pendingExit = true;
            slideOut = true;
            skillCancel = true;
            return;
        }
        if (skillCancel) {
            popState();
            changeState(120);
            skillCancel = false;
            return;
        }
        // Slide-in moves 40 right and 56 up per frame, clamped at 0; y goes 240, 184, 128, 72, 16,
        // 0, and both values must reach 0 to end it.
        if (slideIn) {
            slideX += 40;
            slideY -= 56;
            if (slideX > 0) {
                slideX = 0;
            }
            if (slideY < 0) {
                slideY = 0;
            }
            if (slideX == 0 && slideY == 0) {
                slideIn = false;
            }
            return;
        }
        // Slide-out runs back to slideMin and slideMax; at both it returns to the ring if an exit
        // was requested, otherwise it just pops.
        if (slideOut) {
            slideX -= 40;
            slideY += 56;
            if (slideX < slideMin) {
                slideX = slideMin;
            }
            if (slideY > slideMax) {
                slideY = slideMax;
            }
            if (slideX == slideMin && slideY == slideMax) {
                slideOut = false;
                if (pendingExit) {
                    popState();
                    changeState(120);
                    return;
                }
                popState();
            }
            return;
        }
        if (skillBlocked) {
            if (KeyInput.wasJustPressed(327680)) {
                skillBlocked = false;
                KeyInput.reset();
            }
            return;
        }
        if (skillNoTarget) {
            if (KeyInput.wasJustPressed(327680)) {
                skillNoTarget = false;
                KeyInput.reset();
            }
            return;
        }
        switch (navigatePager(skillPager)) {
            case -2:
                return;
            case -1:
                if (skillRows.length > 0) {
                    int row = pagerCursorIndex(skillPager);
                    // The row's leading number is the skill slot written by loadSkillEntries.
                    short skillId = (short) parseLeadingInt(skillRows[row][0]);
                    if (player.canUseSkill(skillId)) {
                        Item skill = player.skills[skillId];
                        if (skillId == 7) {
                            if (player.stats[23] == 0) {
                                skillBlocked = true;
                                showMessage("不能使用暴怒技！", null, null);
                                messageActive = false;
                                return;
                            }
                            critical = true;
                        }
                        if (skillId == 6) {
                            if (Game.allies.length == 1) {
                                skillBlocked = true;
                                showMessage("不能使用合体技！", null, null);
                                messageActive = false;
                                return;
                            }
                            if (Game.allies.length == 2) {
                                if (Game.activeIndex == 0) {
                                    if (Game.allies[1].hasFlag(256)) {
                                        skillBlocked = true;
                                        showMessage("不能使用合体技！", null, null);
                                        messageActive = false;
                                        return;
                                    }
                                } else if (Game.allies[0].hasFlag(256)) {
                                    skillBlocked = true;
                                    showMessage("不能使用合体技！", null, null);
                                    messageActive = false;
                                    return;
                                }
                                multiTarget = true;
                            }
                            if (Game.allies.length == 3) {
                                if (Game.activeIndex == 0) {
                                    if (Game.allies[1].hasFlag(256) || Game.allies[2].hasFlag(256)) {
                                        skillBlocked = true;
                                        showMessage("不能使用合体技！", null, null);
                                        messageActive = false;
                                        return;
                                    }
                                } else if (Game.activeIndex == 1) {
                                    if (Game.allies[0].hasFlag(256) || Game.allies[2].hasFlag(256)) {
                                        skillBlocked = true;
                                        showMessage("不能使用合体技！", null, null);
                                        messageActive = false;
                                        return;
                                    }
                                } else if (Game.allies[0].hasFlag(256) || Game.allies[1].hasFlag(256)) {
                                    skillBlocked = true;
                                    showMessage("不能使用合体技！", null, null);
                                    messageActive = false;
                                    return;
                                }
                                multiTarget = true;
                            }
                        }
                        // Skills whose param 3 is 5 or 6 need at least one ally with flag 512 or
                        // 256; with none, skillNoTarget stops the choice until confirmed.
                        if (skill.getParam(3) == 5 || skill.getParam(3) == 6) {
                            int fallen = 0;
                            for (int i = 0; i < Game.allies.length; i++) {
                                Actor ally;
                                if ((ally = Game.allies[i]).hasFlag(512) || ally.hasFlag(256)) {
                                    fallen++;
                                }
                            }
                            if (fallen <= 0) {
                                skillNoTarget = true;
                            }
                        }
                        // A valid choice leaves {1, effect, param 3, param 4, param 5, skill id}
                        // in battleTarget and pops the list.
                        if (!skillNoTarget) {
                            battleTarget = new int[]{1, skill.getEffect(), skill.getParam(3), skill.getParam(4),
                                    skill.getParam(5), skillId};
                            popState();
                        }
                        return;
                    }
                    // When canUseSkill fails a refusal message opens; confirming it only clears
                    // the flag and stays in the list.
                    skillBlocked = true;
                    showMessage("法力不足！", null, null);
                    messageActive = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the skill queued by the ring once, on the first frame: a refusal of canUseSkill shows
     * a message whose confirmation returns to the ring, a param 3 of 5 or 6 with no fallen ally
     * sets skillNoTarget, and otherwise battleTarget is set as in the skill list and the state
     * pops.
     */
    private static final void handleSkillConfirm() {
        if (skillBlocked) {
            if (KeyInput.wasJustPressed(327680)) {
                skillBlocked = false;
                popState();
                changeState(120);
                KeyInput.reset();
            }
            return;
        }
        if (skillNoTarget) {
            if (KeyInput.wasJustPressed(327680)) {
                skillNoTarget = false;
                KeyInput.reset();
            }
            return;
        }
        // Nothing is checked when the hero has no usable skill rows.
        if (skillPending) {
            skillPending = false;
            if (skillRows.length > 0) {
                short skillId = pendingSkill;
                if (player.canUseSkill(skillId)) {
                    Item skill;
                    if ((skill = player.skills[skillId]).getParam(3) == 5 || skill.getParam(3) == 6) {
                        int fallen = 0;
                        for (int i = 0; i < Game.allies.length; i++) {
                            Actor ally;
                            if ((ally = Game.allies[i]).hasFlag(512) || ally.hasFlag(256)) {
                                fallen++;
                            }
                        }
                        if (fallen <= 0) {
                            skillNoTarget = true;
                        }
                    }
                    if (!skillNoTarget) {
                        battleTarget = new int[]{1, skill.getEffect(), skill.getParam(3), skill.getParam(4),
                                skill.getParam(5), skillId};
                        popState();
                    }
                } else {
                    skillBlocked = true;
                    showMessage("法力不足！", null, null);
                    messageActive = false;
                }
            }
        }
        if (KeyInput.wasJustPressed(131072)) {
            pendingExit = true;
            slideOut = true;
        }
    }

    /**
     * Battle item list setup: same slide start as the skill list, with rows from Hero.stackItems
     * as [0] "key name", [1] " count", [2] " description", [3] icon id.
     */
    private static final void loadItemList() {
        Game.selectionDone = false;
        slideX = slideMin = -getRects(67840)[0][3];
        slideMax = 240;
        slideY = 240;
        battleTarget = null;
        Vector usable = new Vector();
        Vector special = new Vector();
        Enumeration keys = Hero.stackItems.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item item = (Item) Hero.stackItems.get(key);
            Vector row = new Vector();
            row.addElement(key + " " + item.getName());
            row.addElement(" " + String.valueOf(item.getCount()));
            row.addElement(" " + item.getDescription());
            row.addElement(String.valueOf(item.getIconId()));
            short kind;
            // Only kinds 0 and 2 are listed; kind 4 rows are collected apart and other kinds
            // skipped.
            if ((kind = item.getKind()) != 0 && kind != 2) {
                if (kind == 4) {
                    special.addElement(row);
                }
                continue;
            }
            usable.addElement(row);
        }
        itemNames = new String[(itemRows = toStringRows(usable)).length];
        itemCounts = new String[itemRows.length];
        itemIconIds = new String[itemRows.length];
        for (int i = 0; i < itemNames.length; i++) {
            int nameStart = itemRows[i][0].indexOf(" ");
            int nameEnd = itemRows[i][0].length();
            itemNames[i] = itemRows[i][0].substring(nameStart + 1, nameEnd);
            int countStart = itemRows[i][1].indexOf(" ");
            int countEnd = itemRows[i][1].length();
            // Counts get "*" in front, which drawSubstrings removes again.
            itemCounts[i] = "*" + itemRows[i][1].substring(countStart + 1, countEnd);
            itemIconIds[i] = itemRows[i][3];
        }
        // The cursor keeps its index where the new row count allows.
        restorePager(itemPager, itemRows.length);
        nameRects = new int[ringIdsA.length][];
        nameRects = new int[ringIdsA.length][];
        for (int i = 0; i < nameRects.length; i++) {
            nameRects[i] = UiFormRenderer.getRect(18, i + 9);
        }
        valueRects = new int[ringIdsB.length][];
        for (int i = 0; i < valueRects.length; i++) {
            valueRects[i] = UiFormRenderer.getRect(18, i + 13);
        }
        iconRects = new int[ringIdsC.length][];
        for (int i = 0; i < iconRects.length; i++) {
            iconRects[i] = UiFormRenderer.getRect(18, i + 5);
        }
        slideIn = true;
        slideOut = false;
        skillCancel = false;
    }

    /**
     * Same frame order as handleSkillUse, without a refusal message. Select checks param 2 of 5 or
     * 6 for a fallen ally, then leaves {2, item id, param 2, param 4, param 5, 0} in battleTarget
     * and pops.
     */
    private static final void handleItemList() {
        if (KeyInput.wasJustPressed(131072)) {
            pendingExit = true;
            slideOut = true;
            skillCancel = true;
            return;
        }
        if (skillCancel) {
            popState();
            changeState(120);
            skillCancel = false;
            return;
        }
        if (slideIn) {
            slideX += 40;
            slideY -= 56;
            if (slideX > 0) {
                slideX = 0;
            }
            if (slideY < 0) {
                slideY = 0;
            }
            if (slideX == 0 && slideY == 0) {
                slideIn = false;
            }
            return;
        }
        // Slide-out here clears its flag after a single step and then pops or returns to the ring
        // at once.
        if (slideOut) {
            slideX -= 40;
            slideY += 56;
            if (slideX < slideMin) {
                slideX = slideMin;
            }
            if (slideY > slideMax) {
                slideY = slideMax;
            }
            slideOut = false;
            if (pendingExit) {
                popState();
                changeState(120);
                return;
            }
            popState();
            return;
        }
        if (skillNoTarget) {
            if (KeyInput.wasJustPressed(327680)) {
                KeyInput.reset();
                skillNoTarget = false;
            }
            return;
        }
        // Back from the list input starts the slide-out with an exit requested.
        switch (navigatePager(itemPager)) {
            case -2:
                pendingExit = true;
                slideOut = true;
                break;
            case -1:
                if (itemRows.length > 0) {
                    int row = pagerCursorIndex(itemPager);
                    Item item;
                    // The row's leading number is the Hero.stackItems key.
                    if ((item = (Item) Hero.stackItems.get(String.valueOf(parseLeadingInt(itemRows[row][0]))))
                            .getParam(2) == 5 || item.getParam(2) == 6) {
                        int fallen = 0;
                        for (int i = 0; i < Game.allies.length; i++) {
                            Actor ally;
                            if ((ally = Game.allies[i]).hasFlag(512) || ally.hasFlag(256)) {
                                fallen++;
                            }
                        }
                        if (fallen <= 0) {
                            skillNoTarget = true;
                        }
                    }
                    if (!skillNoTarget) {
                        battleTarget = new int[]{2, item.getId(), item.getParam(2), item.getParam(4),
                                item.getParam(5), 0};
                        popState();
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies a Vector of Vectors of strings into String[][] and empties the input Vector.
     */
    private static String[][] toStringRows(Vector rows) {
        String[][] result = new String[rows.size()][];
        for (int i = 0; i < result.length; i++) {
            Vector row;
            String[] cells = new String[(row = (Vector) rows.elementAt(i)).size()];
            for (int j = 0; j < cells.length; j++) {
                cells[j] = (String) row.elementAt(j);
            }
            result[i] = cells;
        }
        rows.removeAllElements();
        return result;
    }

    /**
     * Parses the decimal number before the first space; a malformed number prints its stack trace
     * and gives 0. The text must contain a space, as every row built here does.
     */
    private static int parseLeadingInt(String text) {
        try {
            return Integer.parseInt(text.substring(0, text.indexOf(" ")), 10);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Draws battle HUD pieces for one actor: the gauge frame for hudMode 0 or 1, the cell for
     * hudMode 3, and for formKey 196608 the HP frame, name and portrait. formKey also selects the
     * rects fetched first.
     */
    public static final void drawActorHud(Graphics graphics, int formKey, Actor actor, int portraitId, boolean blink) {
        int[][] rects = getRects(formKey);
        if (World.hudMode == 0 || World.hudMode == 1) {
            // Once gaugeLevel reaches the rect height the still cell is drawn; before that its
            // animation plays.
            if (gaugeLevel >= gaugeRect[3]) {
                GraphicsUtil.fillAlphaRect(graphics, gaugeRect[0] + 1, gaugeYs[1], gaugeRect[2] - 4, gaugeRect[3],
                        -1728053248);
                UiFormRenderer.drawCell(graphics, 16, 1, -1);
            } else {
                GraphicsUtil.fillAlphaRect(graphics, gaugeRect[0], gaugeRect[1] + 2, gaugeRect[2] - 3,
                        gaugeRect[3] - 4, -1728053248);
                UiFormRenderer.drawAnim(graphics, 16, 1, gaugeRect, -1);
            }
        }
        if (World.hudMode == 3) {
            currentRect = UiFormRenderer.getCellRect((short) 16, (short) 2);
            GraphicsUtil.fillAlphaRect(graphics, currentRect[0] + 3, currentRect[1] + 2, currentRect[2] - 6,
                    currentRect[3] - 4, -1728053248);
            UiFormRenderer.drawCell(graphics, 16, 2, -1);
        }
        if (formKey == 196608) {
            currentRect = UiFormRenderer.getCellRect((short) 16, (short) 3);
            // Once hpBarProgress reaches the rect width the still cell is drawn and
            // World.hudOffset returns to 0.
            if (hpBarProgress >= hpRect[2]) {
                GraphicsUtil.fillAlphaRect(graphics, hpRect[0] + 2, hpYs[1], hpRect[2] - 4, hpRect[3] - 2,
                        -1728053248);
                UiFormRenderer.drawCell(graphics, 16, 3, -1);
                World.hudOffset = 0;
            } else {
                GraphicsUtil.fillAlphaRect(graphics, hpRect[0], hpRect[1], hpRect[2] - 4, hpRect[3], -1728053248);
                UiFormRenderer.drawAnim(graphics, 16, 3, hpRect, -1);
            }
            short nameId;
            // stats[21] is a text id; -1 or below draws no name.
            if ((nameId = actor.stats[21]) > -1) {
                String name = World.getText(nameId);
                if (showHpText) {
                    if (!compactHp) {
                        GraphicsUtil.drawOutlinedString(graphics, name, hpRect[0] + hpRect[2] / 2,
                                hpRect[1] + (hpRect[3] - UiConstants.lineHeight) / 2, 17, 16777215, 16272);
                    } else {
                        GraphicsUtil.drawOutlinedString(graphics, name, hpRect[0] + hpRect[2] / 2,
                                hpRect[1] + (hpRect[3] - UiConstants.lineHeight) / 2, 17, 16777215, 16272);
                    }
                } else {
                    GraphicsUtil.drawOutlinedString(graphics, name, hpRect[0] + hpRect[2] / 2 - 1,
                            hpRect[1] + (hpRect[3] - UiConstants.lineHeight) / 2, 17, 16777215, 16272);
                }
            }
            graphics.setClip(0, 0, 240, 320);
            anchorPoint(rects[3], 65);
            // Portrait at the bottom-right corner, shifted by World.hudOffset.
            if (portraitId > -1) {
                World.drawIcon(graphics, (byte) 1, portraitId, 240 + World.hudOffset, 320, null);
            }
            // Each blinking call steps blinkCount through 0 to 4 and back to 0.
            if (blink && blinkCount++ > 3) {
                blinkCount = 0;
            }
        }
    }

    /**
     * Same lookup as getRects.
     */
    public static final int[][] findRects(int key) {
        return getRects(key);
    }

    /**
     * Has World reread one slot record, then takes both labels again.
     */
    private static void refreshSaveSlots(int slot) {
        World.refreshSaveInfo(slot);
        saveSlotLabels = World.getSaveLabels();
    }

    /**
     * Prepares the notice box of the load and save screens: text and labels stored, size reset to
     * 0 so updateNotice grows it, result cleared, and the full size set to 210 wide.
     */
    private static void openNotice(String text, String okLabel, String cancelLabel, int style) {
        boxText = text;
        boxOk = okLabel;
        boxCancel = cancelLabel;
        if (okLabel == "") {
            boxOk = null;
        }
        if (cancelLabel == "") {
            boxCancel = null;
        }
        boxW = 0;
        boxH = 0;
        boxResult = 0;
        msgDismissable = true;
        boxScroll = 0;
        boxStyle = 0;
        boxMaxW = 210;
        // Shift binds looser than addition, so the height is (lineHeight + 2) << 2, then + 3: 75
        // at lineHeight 16.
        boxMaxH = (UiConstants.lineHeight + 2 << 2) + 3;
        int[] okArea = {(short) (240 - boxMaxW >> 1), (short) ((320 + boxMaxH >> 1) - UiConstants.lineHeight),
                (short) (UiConstants.charWidth << 2), 320};
        int[] cancelArea = {(short) ((240 + boxMaxW >> 1) - (UiConstants.charWidth << 2)),
                (short) ((320 + boxMaxH >> 1) - UiConstants.lineHeight), (short) (UiConstants.charWidth << 2), 320};
    }

    /**
     * Draws the box at its current size, centred on the 240 by 320 screen; text and labels appear
     * only at full size.
     */
    public static void drawNotice(Graphics graphics) {
        int x = (240 - boxW) / 2;
        int y = (320 - boxH) / 2;
        GraphicsUtil.fillAlphaRect(graphics, x + 3, y + 3, boxW - 4, boxH - 4, -1728053248);
        drawRectColor(graphics, x, y, boxW, boxH, 2303268);
        drawRectColor(graphics, x + 1, y + 1, boxW - 2, boxH - 2, 9496760);
        drawRectColor(graphics, x + 2, y + 2, boxW - 4, boxH - 4, 1341075);
        if (boxW >= boxMaxW && boxH >= boxMaxH) {
            graphics.setColor(15132164);
            if (boxText != null) {
                int top = 0;
                // Style 3 moves the text down 25 pixels and style 4 draws no text.
                if (boxStyle == 3) {
                    top += 25;
                }
                if (boxStyle != 4) {
                    boxTextH = GraphicsUtil.drawWrappedLines(graphics, boxText, boxScroll, x + 3, y + top + 5,
                            boxW - 8, boxH - 22 - top, 17, 16777215, 16272);
                }
            }
            if (boxOk != null) {
                GraphicsUtil.drawOutlinedString(graphics, boxOk, x + 4, y + boxH - 2, 36, 16777215, 16272);
            }
            if (boxCancel != null) {
                GraphicsUtil.drawOutlinedString(graphics, boxCancel, x + boxW - 4, y + boxH - 2, 40, 16777215, 16272);
            }
        }
    }

    /**
     * Grows the box by 50 in each direction per call until full, so 210 wide takes five calls.
     * Once full, code 65536 with an OK label gives result 1, code 131072 with a cancel label gives
     * 2, and code 512 or 262144 with an OK label gives 3 except in style 3.
     */
    public static void updateNotice() {
        if (boxW >= boxMaxW && boxH >= boxMaxH) {
            if (KeyInput.wasJustPressed(65536) && boxOk != null) {
                boxResult = 1;
                msgDismissable = false;
            } else if (KeyInput.wasJustPressed(131072) && boxCancel != null) {
                boxResult = 2;
                msgDismissable = false;
            } else {
                if (!KeyInput.wasJustPressed(512) && !KeyInput.wasJustPressed(262144) || boxOk == null) {
                    if (KeyInput.wasJustPressed(1)) {
                        // Code 1 scrolls back by one line, stopping at 0, and only when the text
                        // is at least as tall as the area.
                        if (boxTextH >= boxH - 22 && (boxScroll += UiConstants.lineHeight + 2) > 0) {
                            boxScroll = 0;
                            return;
                        }
                        return;
                    }
                    // Code 2 scrolls on by one line while part of the text is still below the
                    // area.
                    if (KeyInput.wasJustPressed(2) && boxTextH >= boxH - 22
                            && Math.abs(boxScroll) + (boxH - 22) < boxTextH) {
                        boxScroll -= UiConstants.lineHeight + 2;
                        return;
                    }
                    return;
                }
                if (boxStyle == 3) {
                    return;
                }
                boxResult = 3;
                msgDismissable = false;
            }
        } else {
            if ((boxW += 50) > boxMaxW) {
                boxW = boxMaxW;
            }
            if ((boxH += 50) > boxMaxH) {
                boxH = boxMaxH;
            }
        }
        // Input is reset after growing and after a result; the scroll paths return before this
        // line.
        KeyInput.reset();
    }

    /**
     * Load screen: black screen, form 6 frame and the two slot labels in cells 2 and 3, the
     * selected one scrolling in a highlight color.
     */
    private static void drawLoadScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        UiFormRenderer.drawCell(graphics, 6, 1, -1);
        for (int i = 0; i <= 1; i++) {
            currentRect = UiFormRenderer.getCellRect((short) 6, (short) (i + 2));
            currentRect = UiFormRenderer.getCellRect((short) 6, (short) (i + 2));
            graphics.setColor(16777215);
            if (i == saveSlot) {
                graphics.setColor(16711680);
                GraphicsUtil.scrollText(graphics, saveSlotLabels[i],
                        new int[]{(short) currentRect[0], (short) currentRect[1], currentRect[2], currentRect[3]}, 17,
                        16777215, 16711680);
            } else {
                GraphicsUtil.drawWrappedLines(graphics, saveSlotLabels[i], 0, currentRect[0], currentRect[1],
                        currentRect[2], currentRect[3], 17, 16777215, 16272);
            }
        }
    }
}
