/*
 * Drives the in-game menus with real key presses and checks each step by reading BattleUi and
 * World statics through Emu. BattleUi.currentState names the screen: 101 main menu, 102 status,
 * 104 equipment, 105 skills, 103 items, 108 system, 111 save slots, 33 the title's load screen.
 * Helpers give items under World's lock, reach a menu entry with open and choose, move the item
 * cursor with pick, and wait for a notice box to grow before answering it. Save tests delete the
 * STORE record store first, because the one emulator of the JVM keeps records in memory across
 * tests.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

/** The in-game menus (BattleUi 101-105, 108), saving (111) and loading (33), driven by keys. */
public class MenuTest {
    private static final String STORE = "RMS_GAME_DREAM";

    @Before
    public void newGame() {
        Emu.newGame();
        Emu.frames(2);
    }

    private static int ui() {
        return (Integer) Emu.get("BattleUi", "currentState");
    }

    private static Object hero(int i) {
        return ((Object[]) Emu.get("World", "heroes"))[i];
    }

    private static int stat(Object actor, int i) {
        return Emu.at(actor, "stats", i);
    }

    private static void setStat(Object actor, int i, int value) {
        Emu.locked(() -> ((short[]) Emu.of(actor, "stats"))[i] = (short) value);
    }

    private static int gold() {
        return (Integer) Emu.callOn(Emu.get("World", "player"), "getGold");
    }

    private static Object item(String key) {
        return Emu.call("Hero", "findItem", key);
    }

    /** Gives n of consumable id; returns its key. */
    private static String stack(int id, int n) {
        // Consumables share one entry keyed 1000 + id and each create adds to its count: stack(0,
        // 1) turns the three 1000 of a new game into four. Item.create takes 1 for consumables
        // here and 0 for equipment.
        Emu.locked(() -> {
            for (int i = 0; i < n; i++) {
                Emu.call("Hero", "stackItem", Emu.call("Item", "create", 1, id));
            }
        });
        return String.valueOf(1000 + id);
    }

    /** Gives one piece of equipment id; returns its key. */
    private static String equipment(int id) {
        // The key is read before addItem because the new piece takes nextSlotKey as its key, so
        // two calls give two different keys.
        String key = String.valueOf(Emu.get("Hero", "nextSlotKey"));
        Emu.locked(() -> Emu.call("Hero", "addItem", Emu.call("Item", "create", 0, id)));
        return key;
    }

    /** In the main menu (101): waits for its opening, moves to entry n and confirms. */
    private static void choose(int entry) {
        assertEquals(101, ui());
        // The cursor moves only after the opening animation ends, within 3 s; at most five DOWN
        // presses, one per entry 0 to 4, and SELECT confirms whatever entry is then under the
        // cursor.
        Emu.waitFor(() -> !(Boolean) Emu.get("BattleUi", "gameMenuOpening"), 3000);
        for (int i = 0; i < 5 && ((byte[]) Emu.get("BattleUi", "gameMenuCursor"))[0] != entry; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.SELECT);
    }

    /** From the map, opens main menu entry n: 0 status, 1 equipment, 2 skills, 3 items, 4 system. */
    private static void open(int entry) {
        Emu.key(Emu.SOFT1);
        choose(entry);
    }

    /** In the items grid: moves the cursor to the entry with this key and confirms. */
    private static void pick(String key) {
        int index = ((Vector[]) Emu.get("BattleUi", "inventoryLists"))[0].indexOf(key);
        assertTrue(index >= 0);
        // grid is the array inventoryState held when read, so grid[0] follows the cursor while the
        // game writes into that array; at most 30 presses.
        int[] grid = (int[]) Emu.get("BattleUi", "inventoryState");
        for (int i = 0; i < 30 && grid[0] != index; i++) {
            Emu.key(grid[0] < index ? Emu.RIGHT : Emu.LEFT);
        }
        assertEquals(index, grid[0]);
        Emu.key(Emu.SELECT);
    }

    private static String message() {
        return (String) Emu.get("BattleUi", "messageTitle");
    }

    /** Waits for the notice box to open full size, checks its text, then answers with key. */
    private static void notice(String text, int key) {
        // Both must hold before answering: the message takes a key and the box has grown to
        // boxMaxW, within 3 s.
        Emu.waitFor(() -> (Boolean) Emu.get("BattleUi", "msgDismissable")
                && (Integer) Emu.get("BattleUi", "boxW") >= (Integer) Emu.get("BattleUi", "boxMaxW"), 3000);
        assertEquals(text, Emu.get("BattleUi", "boxText"));
        Emu.key(key);
    }

    private static void clearSaves() {
        try {
            // deleteRecordStore throws when the store does not exist; Emu.call rethrows the cause
            // inside a RuntimeException, which is dropped here.
            Emu.call("javax.microedition.rms.RecordStore", "deleteRecordStore", STORE);
        } catch (RuntimeException e) {
            // no store yet
        }
    }

    // ---- one test a job

    @Test
    public void theMainMenuOpensEachScreen() {
        // Screens for entries 0 to 3 in order; SOFT2 from each returns to 101, so the next choose
        // starts in the main menu.
        int[] screens = {102, 104, 105, 103};
        Emu.key(Emu.SOFT1);
        assertEquals(7, Emu.state());
        assertTrue((Boolean) Emu.get("BattleUi", "gameMenuOpening")); // the opening animation
        for (int entry = 0; entry < 4; entry++) {
            choose(entry);
            assertEquals(screens[entry], ui());
            Emu.key(Emu.SOFT2);
        }
        choose(4);
        assertEquals(102, Emu.state());
        assertEquals(108, ui());
    }

    @Test
    public void statusShowsEachHeroAndLeftRightChangesHero() {
        open(0);
        // labels is read once and checked again after RIGHT, so those checks count on BattleUi
        // refilling the same array for the second hero. Entry 8 is stats 1/2, entry 9 stats 3/4,
        // entry 0 stats 5.
        String[] labels = (String[]) Emu.get("BattleUi", "statLabels");
        assertEquals(stat(hero(0), 1) + "/" + stat(hero(0), 2), labels[8]);
        Emu.key(Emu.RIGHT);
        assertSame(hero(1), Emu.get("BattleUi", "player"));
        assertEquals(stat(hero(1), 3) + "/" + stat(hero(1), 4), labels[9]);
        assertEquals(String.valueOf(stat(hero(1), 5)), labels[0]);
        Emu.key(Emu.LEFT);
        assertSame(hero(0), Emu.get("BattleUi", "player"));
        Emu.key(Emu.SOFT2);
        assertEquals(101, ui());
    }

    @Test
    public void itemsUseAPotionAndAnExpItemThatLevelsTheHero() {
        // The mage drops to 10 in stats 1; potion 1000 adds 50, giving 60, and its count goes from
        // 3 to 2.
        setStat(hero(1), 1, 10);
        open(3);
        pick("1000"); // 金创药, 3
        Emu.key(Emu.SELECT); // 使用
        Emu.key(Emu.DOWN); // 给柳月使用
        Emu.key(Emu.SELECT);
        assertEquals(60, stat(hero(1), 1));
        assertEquals(2, Emu.callOn(item("1000"), "getCount"));
        Emu.key(Emu.SOFT2);
        // 1003 is an experience item; after SOFT2 the main menu is back, so choose(3) reopens the
        // items without another SOFT1. Used on the leader it lifts stats 16 from 1 to 2 and uses
        // up the only one.
        String fruit = stack(3, 1);
        choose(3);
        pick(fruit);
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SELECT); // the leader
        assertEquals(2, stat(hero(0), 16));
        assertTrue((Boolean) Emu.get("BattleUi", "levelUpOpen"));
        assertEquals("剑客升至2级", message());
        assertNull(item(fruit));
        Emu.key(Emu.SELECT);
        assertFalse((Boolean) Emu.get("BattleUi", "levelUpOpen"));
    }

    @Test
    public void itemsPutEquipmentOnAHeroWhenJobAndLevelFit() {
        String sword = equipment(4); // 精钢剑: swordsman, level 3
        // The mage is refused for the job, the leader for level 1; once setStat raises stats 16 to
        // 3 the third try puts the key, as a number, into equipSlots[0] and raises stats 5 by 14 -
        // 6 = 8.
        int attack = stat(hero(0), 5);
        open(3);
        pick(sword);
        Emu.key(Emu.SELECT); // 穿上
        Emu.key(Emu.DOWN); // the mage
        Emu.key(Emu.SELECT);
        assertEquals("职业不匹配！", message());
        Emu.key(Emu.SELECT);
        pick(sword);
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SELECT); // the swordsman, level 1
        assertEquals("等级不够，3等级可穿", message());
        Emu.key(Emu.SELECT);
        setStat(hero(0), 16, 3);
        pick(sword);
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SELECT);
        assertEquals("成功穿上装备！", message());
        assertEquals(Integer.parseInt(sword), ((int[]) Emu.of(hero(0), "equipSlots"))[0]);
        assertEquals(attack - 6 + 14, stat(hero(0), 5)); // 铁剑 off, 精钢剑 on
        assertEquals(-1, ((Vector[]) Emu.get("BattleUi", "inventoryLists"))[0].indexOf(sword));
        Emu.key(Emu.SELECT);
    }

    @Test
    public void itemsSellWithTheCountDialogPayingWhatItShows() {
        // Three RIGHT presses stop at sellCount 3, the number owned; the test expects 30 * 3 / 4
        // gold, which integer division makes 22, and no 1001 left.
        int before = gold();
        open(3);
        pick("1001"); // 回气丹: 3 at 30
        Emu.key(Emu.DOWN); // 卖出
        Emu.key(Emu.SELECT);
        assertTrue((Boolean) Emu.get("BattleUi", "sellMenuOpen"));
        Emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.RIGHT);
        assertEquals(3, Emu.get("BattleUi", "sellCount")); // no more than owned
        Emu.key(Emu.SELECT);
        assertEquals(before + 30 * 3 / 4, gold()); // 22, as the dialog shows
        assertNull(item("1001"));
    }

    @Test
    public void itemsAQuestItemShowsItsTextAndABattleItemSaysSo() {
        // Key 1006 is a quest item, so picking it opens its text; 1004 is a battle item, so
        // picking it shows a message, leaves the item menu closed and stays on screen 103.
        String herb = stack(6, 1);
        open(3);
        pick(herb);
        assertTrue((Boolean) Emu.get("BattleUi", "infoOpen"));
        assertEquals("猎人采来的草药，要带回去交给村长。", Emu.get("BattleUi", "infoText"));
        Emu.key(Emu.SOFT2);
        assertFalse((Boolean) Emu.get("BattleUi", "infoOpen"));
        pick("1004"); // 霹雳弹
        assertTrue((Boolean) Emu.get("BattleUi", "messageActive"));
        assertEquals("战斗中物品，当前无法使用", message());
        assertFalse((Boolean) Emu.get("BattleUi", "itemMenuOpen"));
        Emu.key(Emu.SOFT2); // any key closes the message
        assertFalse((Boolean) Emu.get("BattleUi", "messageActive"));
        assertEquals(103, ui());
    }

    @Test
    public void equipmentTakesOffAndPutsOnPerHeroAndSlot() {
        Object swordsman = hero(0);
        Object mage = hero(1);
        int attack = stat(swordsman, 5);
        open(1);
        assertEquals(104, ui());
        Emu.key(Emu.SELECT); // the weapon slot's grid: 铁剑, worn
        assertTrue((Boolean) Emu.get("BattleUi", "equipMode"));
        // The first SELECT on a worn piece takes it off (equipSlots entry -1, stats 5 down by 6);
        // once the message is closed, SELECT puts it back and stats 5 returns.
        Emu.key(Emu.SELECT);
        assertEquals("卸下铁剑！", message());
        assertEquals(-1, ((int[]) Emu.of(swordsman, "equipSlots"))[0]);
        assertEquals(attack - 6, stat(swordsman, 5));
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SELECT);
        assertEquals("装备铁剑！", message());
        assertEquals(attack, stat(swordsman, 5));
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SOFT2);
        assertFalse((Boolean) Emu.get("BattleUi", "equipMode"));
        Emu.key(Emu.RIGHT); // the mage
        Emu.key(Emu.DOWN); // armour
        assertSame(mage, Emu.get("BattleUi", "player"));
        // Taking off the mage's armour, equipSlots[1], lowers stats 2 by 10.
        int hp = stat(mage, 2);
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SELECT);
        assertEquals("卸下布袍！", message());
        assertEquals(-1, ((int[]) Emu.of(mage, "equipSlots"))[1]);
        assertEquals(hp - 10, stat(mage, 2));
        Emu.keys(Emu.SELECT, Emu.SOFT2, Emu.SOFT2);
        assertEquals(101, ui());
    }

    @Test
    public void skillsShowLearnedAndUnlearnedAndUpDownSwitchHeroOrSkill() {
        open(2);
        assertEquals(105, ui());
        Object[] skills = (Object[]) Emu.of(hero(0), "skills");
        assertEquals(5, ((Vector[]) Emu.get("BattleUi", "learnedLists"))[0].size());
        Emu.key(Emu.RIGHT);
        byte[] row = (byte[]) Emu.get("BattleUi", "skillRow");
        assertEquals(1, row[0]);
        assertEquals(0, Emu.callOn(skills[1], "getCount")); // 旋风斩, not learned
        Emu.keys(Emu.RIGHT, Emu.RIGHT);
        assertEquals(0, row[0]); // wraps before the fixed slots 6 and 7
        // UP switches to choosing a hero, where RIGHT changes hero; DOWN switches back to choosing
        // a skill.
        Emu.key(Emu.UP);
        assertTrue((Boolean) Emu.get("BattleUi", "skillPickMode"));
        Emu.key(Emu.RIGHT);
        assertSame(hero(1), Emu.get("BattleUi", "player"));
        Emu.key(Emu.DOWN);
        assertFalse((Boolean) Emu.get("BattleUi", "skillPickMode"));
        Emu.key(Emu.RIGHT);
        assertEquals(1, ((byte[]) Emu.get("BattleUi", "skillRow"))[0]);
        assertNotSame(row, Emu.get("BattleUi", "skillRow"));
    }

    @Test
    public void systemMenuContinuesTogglesSoundShowsHelpAndReturnsToTheTitle() {
        open(4);
        // The system cursor stays on the entry last opened: entries are 0 continue, 1 save, 2
        // return to title, 3 sound, 4 help, so from sound one DOWN reaches help and from help two
        // UPs reach entry 2.
        Emu.key(Emu.SELECT); // 继续
        assertEquals(4, Emu.state());
        assertEquals(-1, Emu.get("BattleUi", "stackTop"));
        open(4);
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.SELECT); // 声音
        boolean on = (Boolean) Emu.get("World", "soundOn");
        Emu.key(Emu.SELECT);
        assertEquals(!on, Emu.get("World", "soundOn"));
        Emu.key(Emu.SELECT);
        assertEquals(on, Emu.get("World", "soundOn"));
        Emu.key(Emu.SOFT2);
        Emu.keys(Emu.DOWN, Emu.SELECT); // 帮助
        assertTrue((Boolean) Emu.get("BattleUi", "helpOpen"));
        Emu.key(Emu.SOFT2);
        assertFalse((Boolean) Emu.get("BattleUi", "helpOpen"));
        Emu.keys(Emu.UP, Emu.UP, Emu.SELECT); // 返回主菜单
        assertTrue((Boolean) Emu.get("BattleUi", "quitConfirm"));
        Emu.key(Emu.SOFT2); // 否
        assertEquals(108, ui());
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SELECT); // 是
        assertEquals(2, Emu.state());
        assertEquals(0, ui());
        assertEquals(0, Emu.get("World", "partyCount"));
    }

    @Test
    public void saveInBothSlotsAskingBeforeOverwriting() {
        clearSaves();
        open(4);
        Emu.keys(Emu.DOWN, Emu.SELECT); // 存档
        assertEquals(111, ui());
        // Slot 0 is saved, gold rises by 100, then slot 1 is saved, so the labels tell the slots
        // apart by 200 and 300.
        Emu.key(Emu.SELECT);
        notice("保存成功！", Emu.SELECT);
        assertTrue(((String[]) Emu.call("World", "getSaveLabels"))[0].contains("秦风 1级&金币200"));
        Emu.locked(() -> Emu.callOn(Emu.get("World", "player"), "addGold", 100));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.SELECT);
        notice("保存成功！", Emu.SELECT);
        assertTrue(((String[]) Emu.call("World", "getSaveLabels"))[1].contains("金币300"));
        Emu.key(Emu.UP);
        Emu.key(Emu.SELECT);
        notice("是否覆盖存档？", Emu.SOFT2); // 取消
        assertTrue(((String[]) Emu.call("World", "getSaveLabels"))[0].contains("金币200"));
        Emu.key(Emu.SELECT);
        notice("是否覆盖存档？", Emu.SELECT); // 覆盖
        notice("保存成功！", Emu.SELECT);
        assertTrue(((String[]) Emu.call("World", "getSaveLabels"))[0].contains("金币300"));
        Emu.set("World", "sceneIndex", 99); // saving now fails
        Emu.key(Emu.SELECT);
        notice("是否覆盖存档？", Emu.SELECT);
        notice("保存时出现错误！", Emu.SELECT);
        Emu.frames(2);
        assertFalse((Boolean) Emu.get("BattleUi", "msgDismissable")); // closed, not tried again
        Emu.set("World", "sceneIndex", 0);
        Emu.key(Emu.SOFT2);
        assertEquals(108, ui());
    }

    @Test
    public void loadFromTheTitleRefusesAnEmptySlotAndResumesAUsedOne() {
        clearSaves();
        Object leader = Emu.get("World", "player");
        // Record 1 is saved directly with a known position, flag, quest state and gold, then the
        // title is rebuilt by hand with the cursor on entry 1 so SELECT opens screen 33. There the
        // first slot holds record 1 and the second is empty, as DOWN gives the notice and UP
        // loads.
        Emu.locked(() -> {
            Emu.callOn(leader, "setPosition", 200, 120);
            ((byte[]) Emu.get("World", "flags"))[10] = 1; // the slime beaten
            ((short[]) Emu.get("World", "questStates"))[0] = 99;
            Emu.callOn(leader, "setGold", 1234);
            assertTrue((Boolean) Emu.call("World", "saveRecord", STORE, 1));
            Emu.call("World", "resetToTitle");
            Emu.set("World", "pressKeyPrompt", false);
            Emu.call("World", "setGameState", 2);
            ((byte[]) Emu.get("BattleUi", "menuCursor"))[0] = 1;
        });
        Emu.key(Emu.SELECT); // 继续游戏
        assertEquals(33, ui());
        Emu.keys(Emu.DOWN, Emu.SELECT);
        Emu.frames(1);
        assertEquals(0, Emu.pixel(5, 5)); // the load screen, painted over nothing else
        notice("没有有效的存档！", Emu.SELECT);
        assertEquals(33, ui());
        Emu.keys(Emu.UP, Emu.SELECT);
        assertEquals(4, Emu.state());
        // Loading builds a new leader object and restores the party, gold, position in attrs 8 and
        // 9, flag 10 and quest state 0.
        Object loaded = Emu.get("World", "player");
        assertNotSame(leader, loaded);
        assertEquals(2, Emu.get("World", "partyCount"));
        assertEquals(1234, gold());
        assertEquals(200, Emu.at(loaded, "attrs", 8));
        assertEquals(120, Emu.at(loaded, "attrs", 9));
        assertEquals(1, ((byte[]) Emu.get("World", "flags"))[10]);
        assertEquals(99, ((short[]) Emu.get("World", "questStates"))[0]);
        assertFalse((Boolean) Emu.callOn(Emu.call("World", "getEntity", 20), "hasFlag", 8)); // and stays away
    }

    // ---- rules

    @Test
    public void sellingPartOfAStackOrOneCopyKeepsTheRest() {
        // Two copies of equipment 4 get two keys; selling one at count 1 pays 50 and removes only
        // its key. For 1000, one RIGHT raises the count to 2, so 2 of 3 are sold for 10 and 1 is
        // left.
        String first = equipment(4);
        String second = equipment(4);
        int before = gold();
        open(3);
        pick(first);
        Emu.keys(Emu.DOWN, Emu.SELECT, Emu.RIGHT, Emu.SELECT); // 卖出 one copy (the count stays 1)
        assertEquals(before + 50, gold());
        assertNull(item(first));
        assertNotNull(item(second));
        pick("1000"); // 金创药: 3 at 20
        Emu.keys(Emu.DOWN, Emu.SELECT, Emu.RIGHT, Emu.SELECT);
        assertEquals(before + 50 + 10, gold());
        assertEquals(1, Emu.callOn(item("1000"), "getCount"));
    }

    @Test
    public void usingItemsKeepsStatsWithinTheirMaximaAndSpendsOne() {
        // stack(0, 1) makes four of 1000. The mage's stats 1 is put 5 below stats 2 and stats 3 to
        // 0; the two uses bring stats 1 to the maximum and stats 3 to 30, and each spends one item
        // (4 to 3, 3 to 2).
        Object mage = hero(1);
        stack(0, 1);
        Emu.locked(() -> {
            ((short[]) Emu.of(mage, "stats"))[1] = (short) (stat(mage, 2) - 5);
            ((short[]) Emu.of(mage, "stats"))[3] = 0;
            Emu.callOn(mage, "useItem", item("1000"), 3);
            Emu.callOn(mage, "useItem", item("1001"), 1);
        });
        assertEquals(stat(mage, 2), stat(mage, 1)); // +50 stops at the maximum
        assertEquals(30, stat(mage, 3));
        assertEquals(3, Emu.callOn(item("1000"), "getCount")); // one of 4 spent
        assertEquals(2, Emu.callOn(item("1001"), "getCount"));
        int level = stat(mage, 16);
        stack(3, 1);
        // With stats 11 at 500, the 100 that item 1003 adds to stats 26 is not enough for
        // checkLevelUp, which returns -1.
        Emu.locked(() -> ((short[]) Emu.of(mage, "stats"))[11] = 500);
        Emu.locked(() -> Emu.callOn(mage, "useItem", item("1003"), 1));
        assertEquals(-1, Emu.callOn(mage, "checkLevelUp")); // 100 exp of 500: no level
        assertEquals(level, stat(mage, 16));
        assertEquals(100, stat(mage, 26));
        int hp = stat(hero(0), 1);
        open(3);
        pick("1002"); // 还魂丹, with no one down
        Emu.keys(Emu.SELECT, Emu.SELECT);
        assertEquals("当前没有可以复活的对象", message());
        assertEquals(hp, stat(hero(0), 1));
        assertEquals(1, Emu.callOn(item("1002"), "getCount"));
        Emu.key(Emu.SELECT);
    }

    @Test
    public void theSaveRecordReadsBackFieldByField() {
        clearSaves();
        // Copied so the old actors stay reachable if loading refills World's own array.
        Object[] heroes = ((Object[]) Emu.get("World", "heroes")).clone();
        String sword = equipment(4);
        stack(6, 2);
        // Copies of the arrays taken right after saving, so the reset and load that follow cannot
        // change them.
        Object[] saved = new Object[10];
        Emu.locked(() -> {
            Emu.callOn(heroes[1], "upgradeSkill", 1);
            ((short[]) Emu.of(heroes[0], "stats"))[26] = 33;
            ((byte[]) Emu.get("World", "flags"))[5] = 7;
            ((short[]) Emu.get("World", "questStates"))[1] = 1;
            Emu.set("World", "spawnPoint", new short[] {0, 120, 240});
            assertTrue((Boolean) Emu.call("World", "saveRecord", STORE, 2));
            saved[0] = ((short[]) Emu.of(heroes[0], "attrs")).clone();
            saved[1] = ((short[]) Emu.of(heroes[0], "stats")).clone();
            saved[2] = ((short[]) Emu.of(heroes[1], "stats")).clone();
            saved[3] = ((int[]) Emu.of(heroes[1], "equipSlots")).clone();
            saved[4] = ((short[]) Emu.of(((Object[]) Emu.of(heroes[1], "skills"))[1], "fields")).clone();
            saved[5] = ((byte[]) Emu.get("World", "flags")).clone();
            saved[6] = Emu.get("Hero", "nextSlotKey");
            Emu.call("World", "startNewGame", 0); // everything back to the start
            assertTrue((Boolean) Emu.call("World", "loadRecord", STORE, 2));
        });
        Object[] loaded = (Object[]) Emu.get("World", "heroes");
        assertNotSame(heroes[0], loaded[0]);
        assertArrayEquals((short[]) saved[0], (short[]) Emu.of(loaded[0], "attrs"));
        assertArrayEquals((short[]) saved[1], (short[]) Emu.of(loaded[0], "stats"));
        assertArrayEquals((short[]) saved[2], (short[]) Emu.of(loaded[1], "stats"));
        assertArrayEquals((int[]) saved[3], (int[]) Emu.of(loaded[1], "equipSlots"));
        assertArrayEquals((short[]) saved[4], (short[]) Emu.of(((Object[]) Emu.of(loaded[1], "skills"))[1], "fields"));
        assertArrayEquals((byte[]) saved[5], (byte[]) Emu.get("World", "flags"));
        assertArrayEquals(new short[] {0, 1}, (short[]) Emu.get("World", "questStates"));
        assertArrayEquals(new short[] {0, 120, 240}, (short[]) Emu.get("World", "spawnPoint"));
        assertEquals(saved[6], Emu.get("Hero", "nextSlotKey"));
        // fields[1] of the loaded sword holds 4, its id; 1006 keeps its count of 2; singleItems
        // has 5 entries, the four of a new game plus the sword.
        assertEquals(4, ((short[]) Emu.of(item(sword), "fields"))[1]); // 精钢剑
        assertEquals(2, Emu.callOn(item("1006"), "getCount"));
        assertEquals(5, ((Hashtable) Emu.get("Hero", "singleItems")).size());
        assertSame(loaded[0], Emu.get("World", "player"));
    }
}
