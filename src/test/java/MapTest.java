/*
 * Checks the map scene of a freshly started game through Emu's reflection helpers. Before each
 * test the game is restarted, the player becomes the leader and heroes[1] the follower, and two
 * repaints pass. Tests place actors with put, move them with keys held over painted frames, and
 * read positions from attrs 8 and 9. Every write to game state runs inside Emu.locked, so the
 * game's tick and painting never run halfway through it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** A new game, walking on the map, free mode, routes, checkpoints and the main menu. */
public class MapTest {
    private Object leader;
    private Object follower;

    @Before
    public void newGame() {
        Emu.newGame();
        leader = Emu.get("World", "player");
        follower = ((Object[]) Emu.get("World", "heroes"))[1];
        Emu.frames(2);
    }

    private void put(Object actor, int x, int y) {
        // Position and action change under one lock, so no tick sees the new position together
        // with the action the actor had before.
        Emu.locked(() -> {
            Emu.callOn(actor, "setPosition", x, y);
            Emu.callOn(actor, "setAction", 0);
        });
    }

    private int x(Object actor) {
        // attrs 8 is a pixel x: tests compare it with pixel positions and divide it by 16 to get a
        // cell.
        return Emu.at(actor, "attrs", 8);
    }

    private int y(Object actor) {
        return Emu.at(actor, "attrs", 9);
    }

    /** Holds the key for n frames, then waits for the leader to stop. */
    private void hold(int key, int n) {
        Emu.press(key);
        Emu.frames(n);
        Emu.release(key);
        Emu.frames(2);
    }

    private static Object actor(int id) {
        return Emu.call("World", "getEntity", id);
    }

    private static boolean blocked(int x, int y) {
        return (Boolean) Emu.callOn(Emu.get("World", "map"), "isBlocked", x, y);
    }

    @Test
    public void newGameFromTheTitleMakesThePartyAndTheScene() {
        // Rebuilds the title screen by hand, with no press-key prompt, game state 2 and the first
        // entry under the cursor, so the one SELECT below runs the title's own new-game path.
        Emu.locked(() -> {
            Emu.call("World", "resetToTitle");
            Emu.set("World", "pressKeyPrompt", false);
            Emu.call("World", "setGameState", 2);
            ((byte[]) Emu.get("BattleUi", "menuCursor"))[0] = 0;
        });
        Emu.key(Emu.SELECT);
        assertEquals(4, Emu.state());
        assertEquals(2, Emu.get("World", "partyCount"));
        Object hero = Emu.get("World", "player");
        assertTrue((Boolean) Emu.callOn(hero, "hasFlag", 8192));
        Object second = ((Object[]) Emu.get("World", "heroes"))[1];
        assertSame(hero, Emu.of(second, "partner"));
        assertTrue((Boolean) Emu.callOn(second, "hasFlag", 16384));
        // 640 pixels wide; with the 240-pixel screen this gives the largest scrollX of 400 checked
        // in the scroll test.
        assertEquals(640, Emu.callOn(Emu.get("World", "map"), "getPixelWidth"));
        assertEquals("PlayerActor", actor(10).getClass().getName());
        assertEquals("Game", actor(30).getClass().getName());
        assertEquals("Checkpoint", actor(40).getClass().getName());
        assertEquals("EnemyUnit", actor(60).getClass().getName());
        assertEquals(0, Emu.of(actor(13), "routeIndex"));
        assertEquals(-1, Emu.of(actor(10), "routeIndex"));
        assertEquals(4, Emu.callOn(Emu.get("Hero", "singleItems"), "size")); // the start gear of both
    }

    @Test
    public void theLeaderWalksFourWaysAndTheFollowerTrails() {
        put(leader, 96, 96);
        hold(Emu.RIGHT, 6);
        assertTrue(x(leader) > 96);
        assertEquals(1, Emu.at(leader, "attrs", 15));
        assertTrue(x(follower) < x(leader));
        int right = x(leader);
        hold(Emu.LEFT, 4);
        assertTrue(x(leader) < right);
        hold(Emu.DOWN, 4);
        assertTrue(y(leader) > 96);
        assertEquals(3, Emu.at(leader, "attrs", 15));
        int down = y(leader);
        hold(Emu.UP, 4);
        assertTrue(y(leader) < down);
    }

    @Test
    public void wallsAndSolidActorsStopTheLeader() {
        put(leader, 30, 80);
        hold(Emu.LEFT, 8);
        assertTrue(x(leader) >= 16); // column 0 is wall
        put(leader, 136, 110); // below the village head at (136, 72)
        hold(Emu.UP, 10);
        assertTrue(y(leader) > 90);
        assertEquals(136, x(leader));
    }

    @Test
    public void theMapScrollsWithTheLeaderAndStopsAtItsEdge() {
        // Worked numbers for the 240x320 screen: a leader at (320, 300) is centred, giving scrollX
        // 320 - 120 = 200 and scrollY 300 - 160 = 140; at (620, 460) scrolling stops at 640 - 240
        // = 400 and at 160, which fits a map 480 pixels high; at (40, 40) both stop at 0.
        put(leader, 320, 300);
        Emu.frames(2);
        assertEquals(200, Emu.get("World", "scrollX"));
        assertEquals(140, Emu.get("World", "scrollY"));
        put(leader, 620, 460);
        Emu.frames(2);
        assertEquals(400, Emu.get("World", "scrollX"));
        assertEquals(160, Emu.get("World", "scrollY"));
        put(leader, 40, 40);
        Emu.frames(2);
        assertEquals(0, Emu.get("World", "scrollX"));
        assertEquals(0, Emu.get("World", "scrollY"));
    }

    @Test
    public void poundSwitchesFreeMode() {
        put(leader, 96, 96);
        // The first # turns free mode on: attrs 3 becomes 13, attrs 4 becomes 100 and the follower
        // loses flag 16; the second gives back 0, 50 and flag 16 and puts the follower on the
        // leader's x.
        Emu.key(Emu.POUND);
        assertEquals(13, Emu.at(leader, "attrs", 3));
        assertEquals(100, Emu.at(leader, "attrs", 4));
        assertFalse((Boolean) Emu.callOn(follower, "hasFlag", 16));
        hold(Emu.RIGHT, 4);
        Emu.key(Emu.POUND);
        assertEquals(0, Emu.at(leader, "attrs", 3));
        assertEquals(50, Emu.at(leader, "attrs", 4));
        assertTrue((Boolean) Emu.callOn(follower, "hasFlag", 16));
        assertEquals(x(leader), x(follower));
    }

    @Test
    public void anActorWalksItsRouteBetweenKeyframes() {
        Object walker = actor(13);
        // At tick 60, keyTime is 60 / 3 = 20, half of the 40 between the keyframes, so the walker
        // stands near x 200 + 160 × 20 / 40 = 280; the ticks of the two repaints move it a little
        // further, hence the open range 280 to 290.
        Emu.locked(() -> Emu.set("World", "tick", 60));
        Emu.frames(2);
        assertEquals(232, y(walker)); // keyframes (200, 232) at time 0 and (360, 232) at time 40
        assertTrue(x(walker) > 280 && x(walker) < 290);
        assertTrue((Boolean) Emu.callOn(walker, "hasFlag", 16));
        assertEquals(((Number) Emu.get("World", "tick")).intValue() / 3, Emu.get("World", "keyTime"));
    }

    @Test
    public void crossingACheckpointMakesItTheSpawnPoint() {
        // Standing on actor 40 at (120, 240) for two repaints makes it World.checkpoint and stores
        // 0 and those coordinates in spawnPoint.
        assertNull(Emu.get("World", "checkpoint"));
        put(leader, 120, 240);
        Emu.frames(2);
        assertSame(actor(40), Emu.get("World", "checkpoint"));
        assertArrayEquals(new short[] {0, 120, 240}, (short[]) Emu.get("World", "spawnPoint"));
    }

    @Test
    public void aSoftKeyOpensTheMainMenuAndBackReturnsToTheMap() {
        Emu.key(Emu.SOFT1);
        assertEquals(7, Emu.state());
        assertEquals(101, Emu.get("BattleUi", "currentState"));
        Emu.frames(12); // the opening animation
        Emu.key(Emu.SOFT2);
        Emu.waitFor(() -> Emu.state() == 4, 3000);
        assertEquals(-1, Emu.get("BattleUi", "stackTop"));
    }

    @Test
    public void blockedCellsAndOccupancy() {
        put(leader, 96, 96);
        // Seven frames of RIGHT leave the follower in another 16-pixel cell than the leader, which
        // the later checks need.
        hold(Emu.RIGHT, 7); // the follower trails into another cell
        assertTrue(blocked(5, 100)); // wall column 0
        assertFalse(blocked(40, 40));
        assertTrue(blocked(-1, 40)); // off the map
        assertTrue(blocked((Integer) Emu.callOn(Emu.get("World", "map"), "getPixelWidth") + 40, 24));
        assertTrue(blocked(136, 72)); // the village head stands there
        assertTrue(x(leader) / 16 != x(follower) / 16);
        assertTrue(blocked(x(leader), 96)); // the leader's cell, for others
        assertFalse(blocked(x(follower), 96)); // a follower's cell lets the party through
        assertTrue((Integer) Emu.callOn(Emu.get("World", "map"), "getLayerValue", (byte) 2, 136, 72) < 0);
    }
}
