/*
 * Drives the game through Emu to check that talking to actors runs events, moves quest states and
 * pays rewards, and that the quest log and the shop work. newGame runs before every test, so each
 * test starts from a fresh game with the player cached as leader. A test sets quest states or
 * flags, places the leader with talkTo, presses keys, then reads fields back by name. In these
 * tests a quest goes from 0 to 1 when given, to 99 when done and to 100 once handed in. Talks must
 * reach state 8, and state 4 is seen again once the event ends.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

/** Talking to people: events, dialogue, quests and their markers, the quest log, the shop. */
public class QuestTest {
    /**
     * The player entity, fetched again for each test; talkTo moves it and gold reads it.
     */
    private Object leader;

    @Before
    public void newGame() {
        Emu.newGame();
        leader = Emu.get("World", "player");
        Emu.frames(2);
    }

    private static Object actor(int id) {
        return Emu.call("World", "getEntity", id);
    }

    private static short[] quests() {
        return (short[]) Emu.get("World", "questStates");
    }

    /** Puts the leader beside the actor and presses FIRE. */
    private void talkTo(int id) {
        Object npc = actor(id);
        // Puts the leader 24 units left of the actor at the same height, taking attrs entries 8
        // and 9 as the x and y that setPosition receives. This is close enough for SELECT to start
        // a talk, unlike the spot used in the first test.
        Emu.locked(() -> Emu.callOn(leader, "setPosition", Emu.at(npc, "attrs", 8) - 24, Emu.at(npc, "attrs", 9)));
        // One frame lets the game see the new position before the key is pressed.
        Emu.frames(1);
        Emu.key(Emu.SELECT);
        // Fails here, at the placing step, if the talk did not start.
        assertEquals(8, Emu.state());
    }

    private static int gold(Object actor) {
        return (Integer) Emu.callOn(actor, "getGold");
    }

    @Test
    public void talkingRunsTheEventWithTheHudAndGivesTheQuest() {
        Emu.locked(() -> Emu.callOn(leader, "setPosition", 136, 108)); // below the village head, out of reach
        Emu.frames(1);
        Emu.key(Emu.SELECT);
        // Out of reach, SELECT starts nothing and the state stays 4.
        assertEquals(4, Emu.state());
        Emu.press(Emu.UP); // walks up until his body stops it
        // Six frames of walking up bring the leader against the actor; the two frames after the
        // release let him settle.
        Emu.frames(6);
        Emu.release(Emu.UP);
        Emu.frames(2);
        Emu.key(Emu.SELECT);
        assertEquals(8, Emu.state());
        // The leader is locked while the event runs and is unlocked again after it ends.
        assertTrue((Boolean) Emu.callOn(leader, "isLocked"));
        assertSame(actor(10), Emu.get("World", "speaker"));
        assertEquals(Emu.call("World", "getText", 9), Emu.get("World", "line"));
        Emu.frames(6);
        assertEquals(0, Emu.get("World", "hudOffset")); // the portrait has slid in
        Emu.key('1');
        assertEquals(4, Emu.state());
        assertFalse((Boolean) Emu.callOn(leader, "isLocked"));
        // The first talk gives quest 0 by setting its state to 1.
        assertEquals(1, quests()[0]);
        // With quest 0 at 1, the same actor now shows text 10 instead of text 9.
        talkTo(10); // the next talk follows the quest's state
        assertEquals(Emu.call("World", "getText", 10), Emu.get("World", "line"));
        Emu.key('1');
    }

    @Test
    public void aQuestIsDoneThenHandedInForItsReward() {
        // Starts quest 0 directly instead of through the village head's talk.
        Emu.locked(() -> quests()[0] = 1);
        talkTo(11);
        Emu.key('1');
        // Actor 11 marks quest 0 as done (99) and gives item 1006, but the reward waits for the
        // hand-in.
        assertEquals(99, quests()[0]);
        assertNotNull(Emu.call("Hero", "findItem", "1006")); // the herb
        int gold = gold(leader);
        talkTo(10);
        Emu.key('1');
        // Handing in to actor 10 moves the quest from 99 to 100 and adds 300 gold.
        assertEquals(100, quests()[0]);
        assertEquals(gold + 300, gold(leader));
    }

    @Test
    public void anEventWaitsForTheKeySequenceItShows() {
        // With quest 0 finished, actor 11 runs the event that waits for keys.
        Emu.locked(() -> quests()[0] = 100);
        talkTo(11);
        Emu.key('1');
        // waitMode 2 stays set until the key the event asks for is pressed. Here '4' is ignored
        // and '5' is taken.
        assertEquals(2, Emu.get("World", "waitMode"));
        Emu.key('4'); // a wrong key is not taken
        assertEquals(2, Emu.get("World", "waitMode"));
        Emu.key('5');
        // The switch to waitMode 1 can take time, so the test polls with a limit instead of
        // reading once.
        Emu.waitFor(() -> (Integer) Emu.get("World", "waitMode") == 1, 2000);
        Emu.key('1');
        assertEquals(1, quests()[1]);
        assertEquals(4, Emu.state());
    }

    @Test
    public void theHunterPaysForTheWolfOnlyAfterItIsBeaten() {
        Emu.locked(() -> {
            // Flag 11 holds the wolf fight's result: 2 after a loss, 1 after a win.
            quests()[1] = 1;
            ((byte[]) Emu.get("World", "flags"))[11] = 2; // the wolf fight was lost
        });
        int gold = gold(leader);
        talkTo(11);
        assertEquals(Emu.call("World", "getText", 16), Emu.get("World", "line"));
        Emu.key('1');
        // After a loss the hunter shows text 16, and both the quest state and the gold stay as
        // they were.
        assertEquals(1, quests()[1]);
        assertEquals(gold, gold(leader));
        Emu.locked(() -> ((byte[]) Emu.get("World", "flags"))[11] = 1); // won
        talkTo(11);
        assertEquals(Emu.call("World", "getText", 17), Emu.get("World", "line"));
        Emu.key('1');
        // After a win he shows text 17, finishes quest 1 and pays 500.
        assertEquals(100, quests()[1]);
        assertEquals(gold + 500, gold(leader));
    }

    @Test
    public void anEventStartsABattleThroughItsTrigger() {
        talkTo(14);
        Emu.key('1');
        // With flag 11 unset, actor 14's event starts a battle, which sets mode 6.
        assertTrue((Boolean) Emu.get("World", "battle"));
        assertEquals(6, Emu.get("World", "mode"));
    }

    @Test
    public void theEndingEventShowsTheClosingText() {
        // Once the wolf is beaten, actor 14 runs the ending instead of the battle.
        Emu.locked(() -> ((byte[]) Emu.get("World", "flags"))[11] = 1);
        talkTo(14);
        Emu.key('1');
        assertEquals(4, Emu.get("World", "waitMode"));
        Emu.key('1');
        // State 2 is the one TitleTest checks on its title prompt.
        assertEquals(2, Emu.state());
    }

    @Test
    public void markersFollowTheQuestStateAndFinishedOnesGo() {
        Object merchant = actor(12);
        Emu.locked(() -> {
            Emu.callOn(leader, "setPosition", 460, 152); // the merchant on screen
            // Queues markers for quests 1 and 0. Quest 0 is active and quest 1 is finished, so
            // after a few frames only the marker for 0 should remain.
            Vector ids = (Vector) Emu.of(merchant, "queuedIds");
            ids.addElement("1");
            ids.addElement("0");
            quests()[0] = 1;
            quests()[1] = 100;
        });
        Emu.frames(3);
        assertEquals("[0]", Emu.of(merchant, "queuedIds").toString());
    }

    @Test
    public void theQuestLogListsActiveAndFinishedQuests() {
        Emu.locked(() -> {
            quests()[0] = 100;
            quests()[1] = 1;
        });
        // '*' opens the quest log as screen 106. Its first list shows only the active quest, and
        // RIGHT switches to the finished list.
        Emu.key('*');
        assertEquals(106, Emu.get("BattleUi", "currentState"));
        String[][] rows = (String[][]) Emu.get("BattleUi", "questRows");
        assertEquals(1, rows.length);
        assertEquals("讨伐恶狼(未完成)", rows[0][0]);
        Emu.key(Emu.RIGHT);
        rows = (String[][]) Emu.get("BattleUi", "questRows");
        assertEquals("寻找草药(已完成)", rows[0][0]);
        Emu.key(Emu.SELECT);
        assertTrue((Boolean) Emu.get("BattleUi", "questDetailOpen"));
        // The first SOFT2 closes the detail and the second closes the log. stackTop -1 shows no
        // screen is left open.
        Emu.key(Emu.SOFT2);
        Emu.key(Emu.SOFT2);
        assertEquals(4, Emu.state());
        assertEquals(-1, Emu.get("BattleUi", "stackTop"));
    }

    @Test
    public void theQuestListShowsNoRowsPastTheLast() {
        // The pager is a plain local array. The test sets entries 1 and 8 by hand after initList
        // and checks how many rows visibleRows counts: 1 with both entries at 1, and 4 with entry
        // 1 back at 0.
        byte[] pager = new byte[9];
        Emu.call("UiConstants", "initList", pager, 6, 4, -1, 2, 11);
        pager[1] = 1;
        pager[8] = 1; // the second page scrolled one row: only row 5 is left
        assertEquals(1, ((Number) Emu.call("UiConstants", "visibleRows", pager)).intValue());
        pager[1] = 0;
        assertEquals(4, ((Number) Emu.call("UiConstants", "visibleRows", pager)).intValue());
    }

    @Test
    public void theShopSellsBothListsForGold() {
        talkTo(12);
        Emu.key('1');
        // Talking to the merchant opens the shop as screen 107.
        assertEquals(107, Emu.get("BattleUi", "currentState"));
        Object shop = Emu.get("ShopList", "instance");
        Emu.key(Emu.DOWN);
        Object item = Emu.callOn(shop, "selected");
        int price = ((Number) Emu.callOn(item, "getPrice")).intValue();
        int gold = gold(leader);
        int items = (Integer) Emu.callOn(Emu.get("Hero", "singleItems"), "size");
        // SELECT, RIGHT, SELECT ends with two of the item bought, as the gold and the item count
        // checked below show.
        Emu.key(Emu.SELECT);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.SELECT);
        assertEquals(gold - 2 * price, gold(leader));
        assertEquals(items + 2, Emu.callOn(Emu.get("Hero", "singleItems"), "size"));
        // Leaves one gold too little, so the next purchase must fail and take nothing.
        Emu.locked(() -> Emu.callOn(leader, "setGold", price - 1));
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SELECT);
        assertTrue((Boolean) Emu.get("BattleUi", "buyFailed")); // 金币不足
        assertEquals(price - 1, gold(leader));
        Emu.key(Emu.SOFT2);
        Emu.key(Emu.SOFT2);
        // Two SOFT2 presses leave the shop and return to the merchant's event. Its next '1' opens
        // the second list.
        assertEquals(8, Emu.state()); // back to the event, which opens the second list
        Emu.locked(() -> Emu.callOn(leader, "setGold", 1000));
        Emu.key('1');
        assertEquals(107, Emu.get("BattleUi", "currentState"));
        Object potion = Emu.callOn(shop, "selected");
        String key = String.valueOf(Emu.callOn(potion, "getId"));
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SELECT);
        // Buying a potion the hero already holds raises that stack's count instead of adding a new
        // entry.
        assertEquals(4, Emu.callOn(Emu.call("Hero", "findItem", key), "getCount")); // 3 to start with
        assertEquals(1000 - ((Number) Emu.callOn(potion, "getPrice")).intValue(), gold(leader));
        Emu.key(Emu.SOFT2);
        assertEquals(4, Emu.state());
    }
}
