/*
 * Tests the title screen's prompt, menu, help, about, sound and exit entries. All tests share one
 * session, which toTitle prepares once. Each test starts from menu screen 0 and, except the exit
 * test, leaves back on it, which is why the order is fixed. select moves the menu cursor and
 * confirms, and cursor and screen read the UI state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title screen's jobs, by keys; the exit test ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    @BeforeClass
    public static void toTitle() {
        // Waits, within the given limit, until the game has left state 0. Only then does the reset
        // to the title run.
        Emu.waitFor(() -> Emu.state() != 0, 20000);
        Emu.locked(() -> {
            Emu.call("World", "resetToTitle");
            // Turning the prompt on makes t1 start from the press-a-key prompt.
            Emu.set("World", "pressKeyPrompt", true);
            Emu.call("World", "setGameState", 2);
        });
        Emu.frames(2);
    }

    private static int cursor() {
        return ((byte[]) Emu.get("BattleUi", "menuCursor"))[0];
    }

    private static int screen() {
        return (Integer) Emu.get("BattleUi", "currentState");
    }

    /** Moves the cursor to entry n with the right key (the menu wraps), then confirms. */
    private static void select(int n) {
        assertEquals(0, screen());
        // Tries at most six RIGHT presses, so a missing entry fails the check below instead of
        // looping. The entries reached here run from 0 to 5.
        for (int i = 0; i < 6 && cursor() != n; i++) {
            Emu.key(Emu.RIGHT);
        }
        assertEquals(n, cursor());
        Emu.key(Emu.SELECT);
    }

    @Test
    public void t1PromptThenMenuWithTheCursorOnContinue() {
        assertEquals(2, Emu.state());
        assertTrue((Boolean) Emu.get("World", "pressKeyPrompt"));
        // Any key clears the prompt, and the menu opens with the cursor on entry 1.
        Emu.key('7');
        assertFalse((Boolean) Emu.get("World", "pressKeyPrompt"));
        assertEquals(1, cursor());
        Emu.key(Emu.RIGHT);
        assertEquals(2, cursor());
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        assertEquals(0, cursor());
    }

    @Test
    public void t2HelpShowsTextAndBackReturns() {
        select(2);
        assertEquals(1, screen());
        Emu.frames(2);
        // Counts pixels in rows 10 to 39 whose red, green and blue each have the top bit set. More
        // than 50 such pixels means the help text was drawn.
        int white = 0;
        for (int y = 10; y < 40; y++) {
            for (int x = 0; x < 240; x++) {
                white += (Emu.pixel(x, y) & 0x808080) == 0x808080 ? 1 : 0;
            }
        }
        assertTrue("help text drawn", white > 50);
        Emu.key(Emu.SOFT2);
        assertEquals(0, screen());
    }

    @Test
    public void t3AboutAndBack() {
        select(3);
        assertEquals(3, screen());
        Emu.frames(2);
        assertEquals(0x090908, Emu.pixel(5, 300));
        Emu.key(Emu.SOFT2);
        assertEquals(0, screen());
    }

    @Test
    public void t4SoundTogglesTheTitleMusic() {
        select(4);
        assertTrue((Boolean) Emu.get("BattleUi", "soundDialogOpen"));
        // Empties slot 0 to check that toggling sound works with a missing player. The slot is
        // restored at the end for the tests that follow.
        Object[] players = (Object[]) Emu.get("SoundManager", "players");
        Object first = players[0];
        players[0] = null; // a sound whose player could not be made
        boolean on = (Boolean) Emu.get("World", "soundOn");
        Emu.key(Emu.SELECT);
        assertEquals(!on, Emu.get("World", "soundOn"));
        Emu.key(Emu.SELECT);
        assertEquals(on, Emu.get("World", "soundOn"));
        // After two toggles, sound is back to its starting value and player 8 is in state 400. One
        // more toggle moves it out of that state and the next brings it back.
        assertEquals(400, Emu.callOn(players[8], "getState"));
        Emu.key(Emu.SELECT);
        assertNotEquals(400, Emu.callOn(players[8], "getState"));
        Emu.key(Emu.SELECT);
        assertEquals(400, Emu.callOn(players[8], "getState"));
        Emu.key(Emu.SOFT2);
        assertFalse((Boolean) Emu.get("BattleUi", "soundDialogOpen"));
        // The session is shared, so the saved player has to go back before t5.
        players[0] = first;
    }

    @Test
    public void t5ExitAsksThenEndsTheMidlet() {
        select(5);
        assertTrue((Boolean) Emu.get("BattleUi", "exitDialogOpen"));
        Emu.key(Emu.SOFT2);
        assertFalse((Boolean) Emu.get("BattleUi", "exitDialogOpen"));
        // Cancelling the dialog leaves the game running. The next SELECT opens the dialog again.
        assertTrue((Boolean) Emu.get("World", "running"));
        Emu.key(Emu.SELECT);
        assertTrue((Boolean) Emu.get("BattleUi", "exitDialogOpen"));
        Emu.press(Emu.SELECT); // the MIDlet ends before the key could be released
        // Passes once running turns false, which shows that confirming ended the MIDlet.
        Emu.waitFor(() -> !(Boolean) Emu.get("World", "running"), 2000);
    }
}
