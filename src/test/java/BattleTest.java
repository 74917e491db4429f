/*
 * Drives the game through Emu's reflection helpers. The tests rest on the game's state values,
 * stat arrays and units. The first group starts a real battle by moving the leader next to the map
 * slime. It then steers the command ring with key presses and waits on state values with timeouts.
 * The second group calls Game, Hero and unit methods directly on the scene's units inside
 * Emu.locked, so the game thread cannot move between steps. Stats are written in place and
 * GraphicsUtil's Random is reseeded to force outcomes, so each write must come before the key or
 * call that consumes it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/**
 * The battle as World runs it: the slime on the map starts it, the command ring drives it with
 * keys, and it ends on the map or at game over. Then the rules the jobs rest on, through Game.
 */
public class BattleTest {
    // ---- the game, read under World's lock
    private static int state() {
        // Casting through Number accepts the field whatever its integer width, so a byte, short or
        // int state all compare as int.
        return ((Number) Emu.get("Game", "state")).intValue();
    }

    private static boolean inBattle() {
        return (Boolean) Emu.get("World", "battle");
    }

    private static Object[] side(String name) {
        return (Object[]) Emu.get("Game", name);
    }

    private static short[] stats(Object actor) {
        return (short[]) Emu.of(actor, "stats");
    }

    private static Object active() {
        // The hero whose turn it is: the allies entry at Game.activeIndex, read fresh on every
        // call.
        return side("allies")[((Number) Emu.get("Game", "activeIndex")).intValue()];
    }

    private static boolean has(Object actor, int flag) {
        return (Boolean) Emu.callOn(actor, "hasFlag", flag);
    }

    private static void waitLocked(BooleanSupplier cond, long ms) {
        // The condition runs inside Emu.locked on each poll, so a test that reads several fields
        // sees them from one moment of the game rather than split across a frame.
        Emu.waitFor(() -> {
            // A one-element array carries the answer out of the lambda, since a lambda cannot
            // assign a local variable of the enclosing method.
            boolean[] r = new boolean[1];
            Emu.locked(() -> r[0] = cond.getAsBoolean());
            return r[0];
        }, ms);
    }

    /** Sets stat i of every unit of a side ("allies" or "enemies"); 1 also sets the maximum 2. */
    private static void set(String name, int i, int value) {
        // Writing under the lock keeps the game thread from reading or overwriting a unit halfway
        // through the loop.
        Emu.locked(() -> {
            for (Object unit : side(name)) {
                stats(unit)[i] = (short) value;
                if (i == 1) {
                    // Raising the maximum keeps current health at or below it: set("enemies", 1,
                    // 999) lifts a smaller maximum to 999, while a lower value such as 10 leaves
                    // the maximum alone.
                    stats(unit)[2] = (short) Math.max(value, stats(unit)[2]);
                }
            }
        });
    }

    /** Seeds the game's Random so that its next roll of 0..99 (randomInt(100)) lies in [from, to). */
    private static void seedRoll(int from, int to) {
        long seed = 0;
        // Tries seeds 0, 1, 2 and so on, each in a fresh Random, computing the first roll as
        // Math.abs(nextInt()) % 100. The first seed whose roll lands in range is kept, so
        // seedRoll(25, 90) stops at the first seed rolling 25 to 89. The seed only steers the game
        // if its randomInt(100) derives its roll the same way from the first nextInt after
        // setSeed. The search ends only when the range is not empty.
        for (int roll; (roll = Math.abs(new Random(seed).nextInt()) % 100) < from || roll >= to;) {
            seed++;
        }
        Emu.callOn(Emu.get("GraphicsUtil", "random"), "setSeed", seed);
    }

    /** Seeds the game's Random so that its next GraphicsUtil.chance(percent) gives the wanted answer. */
    private static void seedChance(int percent, boolean wanted) {
        // Wanting success asks for a roll in [0, percent) and wanting failure asks for one in
        // [percent, 100), treating a roll below percent as success; seedChance(30, false)
        // therefore asks for 30 to 99.
        seedRoll(wanted ? 0 : percent, wanted ? percent : 100);
    }

    // ---- driving a battle
    /** A new game; the leader steps into the slime's box, the slime runs into him, the units enter. */
    private static void meetTheSlime() {
        Emu.newGame();
        meet();
    }

    private static void meet() {
        Emu.locked(() -> {
            // Entity 20 is the map slime, as the escape and win tests check through its flag 16.
            Object slime = Emu.call("World", "getEntity", 20);
            int x = Emu.at(slime, "attrs", 8);
            // Puts the leader 20 pixels beside the slime on its row: to its left when its x is
            // above 328, otherwise to its right.
            Emu.callOn(Emu.get("World", "player"), "setPosition", x + (x > 328 ? -20 : 20), Emu.at(slime, "attrs", 9));
        });
        // The battle has begun once World's battle flag is set and Game's state reaches 2.
        waitLocked(() -> inBattle() && state() == 2, 15000);
        // The running battle's Game instance is the world entity 30.
        assertSame(Emu.call("World", "getEntity", 30), Emu.get("Game", "instance"));
    }

    private static void waitForRing() {
        // All four must hold together: state 5, the player menu active, selection mode 0 and
        // BattleUi in state 120, the ring itself rather than a list (121, 122). Thirty seconds
        // leaves time for a gauge to fill.
        waitLocked(() -> state() == 5 && (Boolean) Emu.get("Game", "playerMenuActive")
                && ((Number) Emu.get("Game", "selectionMode")).intValue() == 0
                && (Integer) Emu.get("BattleUi", "currentState") == 120, 30000);
    }

    /** Moves the ring's cursor from wherever it is to entry n (0 centre, 1..6 around) and confirms. */
    private static void ring(int entry) {
        waitForRing();
        // pager[0] is the ring's current entry; the array is read once and then seen changing as
        // keys move the cursor.
        byte[] pager = (byte[]) Emu.get("BattleUi", "battlePager");
        // back[n] is the one key that returns the cursor from entry n to the centre; entry 0 needs
        // none.
        int[] back = {0, Emu.RIGHT, Emu.DOWN, Emu.DOWN, Emu.LEFT, Emu.UP, Emu.UP};
        if (pager[0] != 0) {
            Emu.key(back[pager[0]]);
        }
        // path[n] is the key sequence from the centre out to entry n. For example, ring(3) from
        // entry 5 presses UP to reach the centre, then RIGHT and UP.
        int[][] path = {{}, {Emu.LEFT}, {Emu.LEFT, Emu.UP}, {Emu.RIGHT, Emu.UP}, {Emu.RIGHT},
                {Emu.RIGHT, Emu.DOWN}, {Emu.LEFT, Emu.DOWN}};
        Emu.keys(path[entry]);
        // Checks the cursor landed on the wanted entry before SELECT commits the command.
        assertEquals(entry, pager[0]);
        Emu.key(Emu.SELECT);
    }

    /** Waits for a list (121, 122) to finish sliding in. */
    private static void waitForList() {
        waitLocked(() -> !(Boolean) Emu.get("BattleUi", "slideIn"), 3000);
    }

    /** Waits for the next hero's ring, or the end of the battle; true for the ring. */
    private static boolean ringOrEnd() {
        // && binds tighter than ||, so state 7 alone ends the wait, while state 5 also needs the
        // menu to be active.
        waitLocked(() -> state() == 7 || state() == 5 && (Boolean) Emu.get("Game", "playerMenuActive"), 30000);
        return state() == 5;
    }

    /** After the last confirm: waits for the gauges to run again or the battle to end. */
    private static void waitTurn() {
        // Any of the three ends the turn: the world has left the battle, the gauges run again (2),
        // or the battle is ending (7).
        waitLocked(() -> !inBattle() || state() == 2 || state() == 7, 20000);
    }

    private static String subtitle() {
        return (String) Emu.get("Game", "subtitleText");
    }

    // ---- the jobs
    @Test
    public void walkingIntoTheSlimeStartsTheBattle() {
        meetTheSlime();
        Emu.locked(() -> {
            // World mode 6 is the battle mode; the escape and win tests see it return to 4 on the
            // map.
            assertEquals(6, Emu.get("World", "mode"));
            short[][][] at = (short[][][]) Emu.get("Game", "positions");
            Object[] heroes = side("allies");
            assertEquals(2, heroes.length);
            for (int i = 0; i < 2; i++) {
                // positions[0][1] holds an x, y pair for each hero slot; each hero must stand on
                // its own pair once the units have entered.
                assertEquals(at[0][1][2 * i], Emu.at(heroes[i], "attrs", 8));
                assertEquals(at[0][1][2 * i + 1], Emu.at(heroes[i], "attrs", 9));
            }
            for (Object enemy : side("enemies")) {
                assertEquals("EnemyUnit", enemy.getClass().getName());
                // Each enemy enters at full health, its current health (stat 1) equal to its
                // maximum (stat 2).
                assertTrue(stats(enemy)[1] > 0 && stats(enemy)[1] == stats(enemy)[2]);
                assertEquals(6, Emu.at(enemy, "attrs", 3)); // the entry has played
            }
        });
    }

    @Test
    public void aFullGaugeOpensTheRingAndTheAttackHitsTheTargetPickedWithUpAndDown() {
        // Stat 0 is the speed and stat 10 the dodge chance (see the rule tests below). Zeroing
        // them stops the slimes from acting and from dodging, and 999 health lets them survive the
        // hit.
        meetTheSlime();
        set("enemies", 0, 0);
        set("enemies", 10, 0);
        set("enemies", 1, 999);
        ring(0);
        Object[] foes = side("enemies");
        // The attack's cursor starts on the first enemy and highlights it.
        assertSame(foes[0], Emu.get("Game", "selectedUnit"));
        assertTrue((Boolean) Emu.of(foes[0], "highlighted"));
        // DOWN from the first enemy wraps to the last, and UP comes back.
        Emu.key(Emu.DOWN);
        assertSame(foes[foes.length - 1], Emu.get("Game", "selectedUnit"));
        Emu.key(Emu.UP);
        assertSame(foes[0], Emu.get("Game", "selectedUnit"));
        // SOFT2 backs out of targeting to the ring, so the attack is chosen again and confirmed on
        // the first enemy.
        Emu.key(Emu.SOFT2);
        waitForRing();
        ring(0);
        Emu.key(Emu.SELECT);
        waitTurn();
        assertTrue(stats(foes[0])[1] < 999);
    }

    @Test
    public void aSkillFromTheListCostsItsMpAndHits() {
        meetTheSlime();
        set("enemies", 0, 0);
        set("enemies", 1, 999);
        ring(1);
        waitForList();
        Object hero = active();
        // The skill's id is what getEffect returns; it indexes both skillNames and skillInfo.
        int id = (Integer) Emu.callOn(((Object[]) Emu.of(hero, "skills"))[0], "getEffect");
        int mp = stats(hero)[3];
        // The first SELECT picks the list's first skill and the second confirms its target.
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SELECT);
        assertEquals(((String[][]) Emu.get("GameData", "skillNames"))[id][0], subtitle());
        waitTurn();
        // Stat 3 is the MP; skillInfo[id][9] is the skill's cost, taken once the action is over.
        assertEquals(mp - ((short[][]) Emu.get("GameData", "skillInfo"))[id][9], stats(hero)[3]);
        assertTrue(stats(side("enemies")[0])[1] < 999);
    }

    @Test
    public void theJointSkillBringsThePartnerAlongAndBothBackToTheirPlaces() {
        meetTheSlime();
        set("enemies", 0, 0);
        set("enemies", 1, 999);
        ring(2);
        // A single SELECT confirms the joint skill; it asks for no target.
        Emu.key(Emu.SELECT);
        assertEquals("合体技", subtitle());
        waitLocked(() -> state() == 6, 3000);
        Emu.locked(() -> {
            assertTrue((Boolean) Emu.get("BattleUi", "multiTarget"));
            Object[] heroes = side("allies");
            // The partner is whichever of the two heroes is not active.
            Object partner = heroes[heroes[0] == active() ? 1 : 0];
            assertEquals(7, ((Number) Emu.of(partner, "phase")).intValue());
        });
        waitTurn();
        short[][][] at = (short[][][]) Emu.get("Game", "positions");
        // After the joint skill, both heroes must stand on their slot positions again, as at the
        // battle's start.
        for (int i = 0; i < 2; i++) {
            assertEquals(at[0][1][2 * i], Emu.at(side("allies")[i], "attrs", 8));
            assertEquals(at[0][1][2 * i + 1], Emu.at(side("allies")[i], "attrs", 9));
        }
        assertTrue(stats(side("enemies")[0])[1] < 999);
    }

    @Test
    public void theRageSkillNeedsAChargeFromBeingHitAndSpendsIt() {
        meetTheSlime();
        set("enemies", 1, 999);
        set("allies", 1, 999);
        ring(3);
        // Stat 23 counts rage charges, and with none the rage entry is blocked. SELECT dismisses
        // the refusal, and defend (entry 4) passes the turn.
        assertTrue((Boolean) Emu.get("BattleUi", "skillBlocked")); // 不能使用暴怒技！
        Emu.key(Emu.SELECT);
        ring(4);
        set("allies", 22, 90); // one more hit makes a charge
        set("allies", 0, 0); // meanwhile only the slimes act
        // Polls until either hero holds a charge, since the slimes may hit either one.
        waitLocked(() -> stats(side("allies")[0])[23] + stats(side("allies")[1])[23] > 0, 30000);
        set("enemies", 0, 0);
        set("allies", 0, 12);
        // Now the slimes stand still and the heroes get speed 12 to act.
        waitForRing();
        // The active hero may not be the one holding the charge, so it defends and the loop waits
        // for the next ring until a charged hero's turn comes.
        while (stats(active())[23] == 0) {
            ring(4);
            waitForRing();
        }
        Object hero = active();
        ring(3);
        Emu.key(Emu.SELECT);
        assertEquals("暴怒技", subtitle());
        waitTurn();
        assertEquals(0, stats(hero)[23]);
        assertFalse((Boolean) Emu.get("BattleUi", "critical"));
        // The hit must not have rolled a critical, so the 87 comes from the charge alone.
        assertTrue(stats(side("enemies")[0])[1] <= 999 - 87); // power 100 a charge against defence 3
    }

    @Test
    public void defendRaisesTheHeroDefenceByHalf() {
        meetTheSlime();
        set("enemies", 0, 0);
        waitForRing();
        Object hero = active();
        // Stat 6 is the defence, read before defend takes effect.
        int defence = stats(hero)[6];
        ring(4);
        assertEquals("防御", subtitle());
        waitTurn();
        // Integer halving rounds down: a defence of 7 becomes 7 + 3 = 10.
        assertEquals(defence + defence / 2, stats(hero)[6]);
    }

    @Test
    public void anItemFromTheListHealsAndIsUsedUp() {
        meetTheSlime();
        set("enemies", 0, 0);
        set("allies", 1, 10);
        // stackItems maps item ids, as strings, to stacks; the salve's count is read before use.
        Object salve = Emu.callOn(Emu.get("Hero", "stackItems"), "get", "1000"); // 金创药
        int count = (Integer) Emu.callOn(salve, "getCount");
        ring(5);
        waitForList();
        byte[] pager = (byte[]) Emu.get("BattleUi", "itemPager");
        // pagerCursorIndex turns the item pager's state into an index into itemNames. DOWN moves
        // down the list until the cursor rests on the salve.
        while (!"金创药".equals(((String[]) Emu.get("BattleUi", "itemNames"))[(Integer) Emu.call("BattleUi", "pagerCursorIndex", pager)])) {
            Emu.key(Emu.DOWN);
        }
        // The first SELECT picks the item and leaves a default target in selectedUnit; the second
        // confirms it.
        Emu.key(Emu.SELECT);
        Object target = Emu.get("Game", "selectedUnit");
        Emu.key(Emu.SELECT);
        assertEquals("金创药", subtitle());
        waitTurn();
        // From 10 health to 60, a 50-point heal.
        assertEquals(60, stats(target)[1]);
        assertEquals(count - 1, Emu.callOn(salve, "getCount"));
    }

    @Test
    public void escapeFailsOnABadRollAndOnAGoodOneTheMapComesBack() {
        meetTheSlime();
        set("enemies", 0, 0);
        waitForRing();
        // Seeding under the lock right after the ring appears keeps any other roll from using the
        // seed before escape does.
        Emu.locked(() -> seedChance(30, false));
        ring(6);
        assertEquals("逃跑失败", subtitle());
        waitTurn();
        assertTrue(inBattle());
        waitForRing();
        Emu.locked(() -> seedChance(30, true));
        ring(6);
        assertEquals("逃跑成功", subtitle());
        waitLocked(() -> !inBattle(), 10000);
        // Emu's state 4 and World mode 4 both mean the game is back on the map.
        assertEquals(4, Emu.state());
        assertEquals(4, Emu.get("World", "mode"));
        assertTrue(has(Emu.call("World", "getEntity", 20), 16)); // the slime is still there
        // World flags[10] records the slime fight: 0 after an escape, 1 after a win and 2 after a
        // loss.
        assertEquals(0, ((byte[]) Emu.get("World", "flags"))[10]);
    }

    @Test
    public void anEnemyWithAFullGaugeAttacksAHero() {
        meetTheSlime();
        set("allies", 0, 0);
        set("allies", 10, 0);
        int[] hp = {stats(side("allies")[0])[1], stats(side("allies")[1])[1]};
        waitLocked(() -> {
            // The seed is set inside the locked poll the moment state 3 appears, so the enemy's
            // decision uses it before the game thread can roll again.
            if (state() == 3) {
                seedRoll(25, 90); // EnemyUnit.decideAction: neither its skill nor defend
            }
            return state() == 3;
        }, 10000);
        // In state 4 the enemy's target is in selectedUnit.
        waitLocked(() -> state() == 4, 3000);
        Object target = Emu.get("Game", "selectedUnit");
        // Which hero was hit selects the matching health read before the battle ran.
        int i = target == side("allies")[0] ? 0 : 1;
        waitTurn();
        assertTrue(stats(target)[1] < hp[i]);
        waitLocked(() -> stats(target)[22] == 30, 3000); // rage grows with each hit taken
    }

    @Test
    public void winningShowsEveryResultPageThenTheMapWithoutTheSlime() {
        meetTheSlime();
        set("enemies", 0, 0);
        set("enemies", 10, 0);
        set("enemies", 1, 1);
        Emu.locked(() -> {
            for (Object hero : side("allies")) {
                // Stat 26 is the experience and stat 11 the amount needed, so any experience won
                // crosses the next level.
                stats(hero)[26] = (short) (stats(hero)[11] - 1);
            }
        });
        int gold = (Integer) Emu.callOn(Emu.get("World", "player"), "getGold");
        // Each hero attacks in turn until the battle ends.
        while (ringOrEnd()) {
            ring(0);
            Emu.key(Emu.SELECT);
        }
        Vector<?> pages = (Vector<?>) Emu.get("Game", "resultMessages");
        // Three result pages, in order: loot, the level-up, and the learnt skill.
        assertEquals(3, pages.size());
        String loot = (String) pages.get(0);
        assertTrue(loot, loot.contains("金钱 "));
        assertTrue(pages.get(1).toString(), pages.get(1).toString().contains("[法师]升至2级"));
        assertEquals("[法师]习得“治愈术”&", pages.get(2));
        // messageIndex starts at 0 and each SELECT moves to the next page; the third SELECT closes
        // the results.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, Emu.get("Game", "messageIndex"));
            Emu.key(Emu.SELECT);
        }
        waitLocked(() -> !inBattle(), 10000);
        assertEquals(4, Emu.state());
        assertEquals(4, Emu.get("World", "mode"));
        // Flag 16 on the slime entity is cleared by the win, whereas it stays after an escape.
        assertFalse(has(Emu.call("World", "getEntity", 20), 16));
        assertEquals(1, ((byte[]) Emu.get("World", "flags"))[10]);
        Object leader = Emu.get("World", "player");
        // Stat 16 is the level.
        assertEquals(2, stats(leader)[16]);
        // The gold won is the number after "金钱 " (three characters) up to, but not including, the
        // page's last character.
        int won = Integer.parseInt(loot.substring(loot.indexOf("金钱 ") + 3, loot.length() - 1));
        assertEquals(gold + won, Emu.callOn(leader, "getGold"));
    }

    @Test
    public void losingIsGameOverThenThePartyIsBackAtTheSceneStart() {
        meetTheSlime();
        set("allies", 0, 0);
        set("allies", 6, 0);
        set("allies", 10, 0);
        Emu.locked(() -> {
            for (Object hero : side("allies")) {
                stats(hero)[1] = 1;
            }
        });
        // Emu's state 5 is the game-over screen.
        waitLocked(() -> !inBattle() && Emu.state() == 5, 40000);
        assertEquals(2, ((byte[]) Emu.get("World", "flags"))[10]);
        Emu.key(Emu.SELECT);
        assertEquals(4, Emu.state());
        Object leader = Emu.get("World", "player");
        // After game over the leader stands at 80, 80 at full health.
        assertEquals(80, Emu.at(leader, "attrs", 8));
        assertEquals(80, Emu.at(leader, "attrs", 9));
        assertEquals(stats(leader)[2], stats(leader)[1]);
        meet(); // the heroes that fell fight on in the next battle
        set("allies", 0, 12);
        set("enemies", 0, 0);
        set("enemies", 10, 0);
        set("enemies", 1, 999);
        ring(0);
        Emu.key(Emu.SELECT);
        waitTurn();
        assertTrue(stats(side("enemies")[0])[1] < 999);
    }

    // ---- the rules, on the scene's own units with the game held still
    private static Object enemy(int id) {
        // Readies the scene's own enemy for a direct call by applying effect 1, respawning it and
        // filling its health to the maximum.
        Object enemy = Emu.call("World", "getEntity", id);
        Emu.callOn(enemy, "applyEffect", 1, false);
        Emu.callOn(enemy, "respawn");
        stats(enemy)[1] = stats(enemy)[2];
        return enemy;
    }

    private static Object units(Object... actors) {
        // Builds an array whose component type is Actor, so it can stand where Game expects its
        // unit arrays; a plain Object[] would not.
        Object array = Array.newInstance(Emu.cls("Actor"), actors.length);
        for (int i = 0; i < actors.length; i++) {
            Array.set(array, i, actors[i]);
        }
        return array;
    }

    private static void setField(Object obj, String name, int value) {
        try {
            // Sets an int field by name on the object's own class; the checked exception is
            // rethrown unchecked.
            Emu.field(obj.getClass(), name).setInt(obj, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static String lastMessage(Object actor) {
        // messages is a Vector of String arrays; element 0 of the newest is its text.
        return ((String[]) ((Vector<?>) Emu.of(actor, "messages")).lastElement())[0];
    }

    @Test
    public void aHitIsEightyPercentOverDefencePlusTwentyPercentAndADodgeTakesNothing() {
        Emu.newGame();
        Emu.locked(() -> {
            Object hero = Emu.get("World", "player");
            Object slime = enemy(60);
            Object attack = Emu.get("Game", "attackCommand");
            short[] h = stats(hero);
            short[] s = stats(slime);
            // The critical flag is cleared first, so only stat 9 decides a double hit.
            Emu.set("BattleUi", "critical", false);
            h[5] = 100;
            h[9] = 0;
            s[1] = s[2] = 500;
            s[6] = 50;
            s[10] = 0;
            assertTrue((Boolean) Emu.call("Game", "applyAction", hero, slime, attack));
            // Power 100 with a roll of 90..109 percent gives 90 to 109. Reading the name as 80
            // percent of power less the defence plus 20 percent of power, 90 gives 0.8 × 40 + 18 =
            // 50 and 109 gives about 68.
            int dealt = 500 - s[1]; // a roll of 90..109 % of 100
            assertTrue(dealt + "", dealt >= 50 && dealt <= 68);
            assertEquals("-" + dealt, lastMessage(slime));
            h[9] = 100; // a sure double: power 200
            assertTrue((Boolean) Emu.call("Game", "applyAction", hero, slime, attack));
            // Health has fallen by both hits, so the second one is the total less the first.
            dealt = 500 - dealt - s[1];
            // With power 200 the roll gives 180 to 218, and the same rule gives 0.8 × 130 + 36 =
            // 140 up to about 177.
            assertTrue(dealt + "", dealt >= 140 && dealt <= 177);
            assertEquals("*-" + dealt, lastMessage(slime));
            s[10] = 100;
            int hp = s[1];
            // A dodge returns false and leaves health untouched.
            assertFalse((Boolean) Emu.call("Game", "applyAction", hero, slime, attack));
            assertEquals(hp, s[1]);
            assertEquals("闪避", lastMessage(slime));
        });
    }

    @Test
    public void aDashShorterThanOneStepStillEndsAtTheTarget() {
        Emu.newGame();
        Emu.locked(() -> {
            Object hero = Emu.get("World", "player");
            int x = Emu.at(hero, "attrs", 8);
            int y = Emu.at(hero, "attrs", 9);
            // Resetting the position first leaves the dash 10 left and 7 down, less than one step.
            Emu.callOn(hero, "setPosition", x, y);
            setField(hero, "destX", x - 10);
            setField(hero, "destY", y + 7);
            Emu.callOn(hero, "setAction", 9); // an attack starts with a dash (action 8)
            assertEquals(8, Emu.at(hero, "attrs", 3));
            // One onState8 call must land exactly on the target and move on to action 9 rather
            // than fall short.
            Emu.callOn(hero, "onState8");
            assertEquals(9, Emu.at(hero, "attrs", 3));
            assertEquals(x - 10, Emu.at(hero, "attrs", 8));
            assertEquals(y + 7, Emu.at(hero, "attrs", 9));
            // The hero is put back where he stood and idle, so the lock is released on an
            // unchanged scene.
            Emu.callOn(hero, "setPosition", x, y);
            Emu.callOn(hero, "setAction", 0);
        });
    }

    @Test
    public void aRevivingItemRaisesAFallenHeroWithOneMessage() {
        Emu.newGame();
        Emu.locked(() -> {
            Object hero = ((Object[]) Emu.get("World", "heroes"))[1];
            // Flag 256 marks a fallen unit.
            Emu.callOn(hero, "setFlags", 256);
            stats(hero)[1] = 0;
            assertTrue((Boolean) Emu.call("Hero", "useItem", hero, 1002, 1, true)); // 还魂丹
            assertFalse(has(hero, 256));
            // The revived health is 10 plus half the maximum: a maximum of 120 gives 70.
            assertEquals(10 + stats(hero)[2] / 2, stats(hero)[1]);
            int revived = 0;
            for (Object line : (Vector<?>) Emu.of(hero, "messages")) {
                revived += "复活".equals(((String[]) line)[0]) ? 1 : 0;
            }
            // The revive message must appear exactly once; a second would show a duplicate line.
            assertEquals(1, revived);
            Object slime = enemy(60); // a delta that is not restoring takes health away
            short[] s = stats(slime);
            s[1] = 30;
            // 30 less 20 leaves 10.
            Emu.callOn(slime, "applyDelta", new short[] {0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, false, true, false);
            assertEquals(10, s[1]);
            // 0x7fff exceeds any health, so health stops at 0 rather than going negative.
            Emu.callOn(slime, "applyDelta", new short[] {0, 0x7fff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, false, true, false);
            assertEquals(0, s[1]);
            assertEquals("血减满气减0", lastMessage(slime));
        });
    }

    @Test
    public void buffsAndDefendRunOutAndAnEnemysDefendRaisesItsDefence() {
        Emu.newGame();
        Emu.locked(() -> {
            Object slime = enemy(60);
            short[] s = stats(slime);
            int speed = s[0];
            int hp = s[1];
            assertTrue((Boolean) Emu.callOn(slime, "applyBuff", 1)); // 减速: half the speed
            // A second slow while the first holds is refused.
            assertFalse((Boolean) Emu.callOn(slime, "applyBuff", 1));
            assertTrue((Boolean) Emu.callOn(slime, "applyBuff", 0)); // 中毒: 3 every 20 ticks
            assertEquals(speed / 2, s[0]);
            // Two hundred ticks are enough for both buffs to run out: poison at 3 every 20 ticks
            // takes 10 doses, or 30.
            for (int t = 0; t < 200; t++) {
                Emu.callOn(slime, "tickBuffs");
            }
            assertEquals(speed, s[0]);
            assertEquals(hp - 30, s[1]);
            assertTrue((Boolean) Emu.callOn(slime, "applyBuff", 1));
            Object hero = Emu.get("World", "player"); // 粘液 slows on its roll
            int heroSpeed = stats(hero)[0];
            // Seeded so the slime's slowing roll succeeds.
            seedChance(50, true);
            Emu.call("Game", "applyAction", slime, hero, new int[] {1, 17, 2, -1, 0, 0});
            assertEquals(heroSpeed / 2, stats(hero)[0]);

            short[] h = stats(hero); // 战吼 again while its +8 holds: +15 replaces +8
            int attack = h[5];
            // These writes stand in for a war cry already holding its +8 while a new one of +15 is
            // queued.
            h[5] += 8;
            h[36] = 3;
            h[44] = 8;
            h[42] = 15;
            h[40] = h[33] = 1;
            Emu.set("Game", "selectedUnit", hero);
            Emu.set("Game", "multiTargetMode", false);
            ((short[]) Emu.of(hero, "animState"))[0] = ((short[]) Emu.of(hero, "animState"))[1] = 0;
            Emu.callOn(hero, "onState9");
            // The old +8 is replaced, not added to: attack + 15, not + 23.
            assertEquals(attack + 15, h[5]);
            Emu.callOn(hero, "setAction", 0);

            int defence = s[6];
            // The slime alone is the enemy side; with the active index at 0 and state 2,
            // selectEnemyAction picks its action.
            Emu.set("Game", "enemies", units(slime));
            Emu.set("Game", "activeIndex", 0);
            Emu.set("Game", "enemyWaitFrames", 7);
            Emu.set("Game", "state", 2);
            seedRoll(90, 100); // EnemyUnit.decideAction: defend
            Emu.call("Game", "selectEnemyAction");
            assertEquals("防御", Emu.get("Game", "subtitleText"));
            // An enemy's defend raises its defence by half, as a hero's does.
            assertEquals(defence + defence / 2, s[6]);
            // One hundred ticks of tickModifiers bring the defence back down.
            for (int t = 0; t < 100; t++) {
                Emu.callOn(slime, "tickModifiers");
            }
            assertEquals(defence, s[6]);
        });
    }

    @Test
    public void aSkillCostsItsMpAtTheEndAndTooLittleMpRefusesIt() {
        Emu.newGame();
        Emu.locked(() -> {
            Object hero = Emu.get("World", "player");
            short[] h = stats(hero);
            int cost = ((short[][]) Emu.get("GameData", "skillInfo"))[0][9]; // 剑气斩
            // Exactly the cost in MP is still enough to use the skill.
            h[3] = (short) cost;
            assertTrue((Boolean) Emu.callOn(hero, "canUseSkill", 0));
            Emu.call("Game", "chargeSkillCost", hero, new int[] {1, 0, 2, -1, 0, 0});
            assertEquals(0, h[3]);
            // Once the MP is spent the skill is refused.
            assertFalse((Boolean) Emu.callOn(hero, "canUseSkill", 0));
        });
    }

    @Test
    public void expRaisesTheLevelOnceTheNeedIsMet() {
        Emu.newGame();
        Emu.locked(() -> {
            Object hero = Emu.get("World", "player");
            short[] h = stats(hero);
            int need = h[11];
            int maxHp = h[2];
            h[26] = (short) (need - 1);
            // One short of the need returns -1: no level is gained.
            assertEquals(-1, Emu.callOn(hero, "checkLevelUp"));
            h[26] = (short) (need + 5);
            // The new level is returned and the surplus of 5 carried over. The maximum health
            // grows and health is refilled to it.
            assertEquals(2, Emu.callOn(hero, "checkLevelUp"));
            assertEquals(2, h[16]);
            assertEquals(5, h[26]);
            assertEquals(maxHp + 15, h[2]); // the swordsman's curve: 120 at level 1, 135 at 2
            assertEquals(h[2], h[1]);
            // Stat 29 is the level cap; at the cap the experience is taken but the level and
            // maximum health stay.
            h[29] = 2; // at the cap the exp goes but nothing grows
            h[26] = (short) (h[11] + 5);
            assertEquals(2, Emu.callOn(hero, "checkLevelUp"));
            assertEquals(5, h[26]);
            assertEquals(maxHp + 15, h[2]);
        });
    }

    @Test
    public void dropsComeOnTheDropRollWithTheEnemysGold() {
        Emu.newGame();
        Emu.locked(() -> {
            Object[] heroes = (Object[]) Emu.get("World", "heroes");
            Object slime = enemy(60);
            Object leader = Emu.get("World", "player");
            Object salve = Emu.callOn(Emu.get("Hero", "stackItems"), "get", "1000");
            Emu.set("Game", "allies", units(heroes[0], heroes[1]));
            Emu.set("Game", "enemies", units(slime));
            // Result 102 is a win, as checkBattleEnd reports below.
            Emu.set("Game", "battleResult", 102);
            int gold = (Integer) Emu.callOn(leader, "getGold");
            int count = (Integer) Emu.callOn(salve, "getCount");
            // Seeded so the 60 percent drop roll succeeds: one salve and the slime's gold.
            seedChance(60, true);
            Emu.call("Game", "finishBattle");
            Vector<?> lines = (Vector<?>) Emu.get("Game", "itemLines");
            int loot = (Integer) Emu.callOn(slime, "getGold");
            assertEquals("[金创药 X1, 金钱 " + loot + "]", lines.toString());
            assertEquals(count + 1, Emu.callOn(salve, "getCount"));
            assertEquals(gold + loot, Emu.callOn(leader, "getGold"));
            seedChance(60, false);
            // The test keeps its first itemLines reference, so finishBattle must clear and refill
            // the same Vector rather than assign a new one.
            Emu.call("Game", "finishBattle");
            // On a failed roll no item line appears, the gold line reads 0 and the salve count is
            // unchanged.
            assertEquals("[金钱 0]", lines.toString());
            assertEquals(count + 1, Emu.callOn(salve, "getCount"));
        });
    }

    @Test
    public void theBattleIsOverWhenAWholeSideIsDown() {
        Emu.newGame();
        Emu.locked(() -> {
            Object[] heroes = (Object[]) Emu.get("World", "heroes");
            Object a = enemy(60);
            Object b = enemy(61);
            Emu.set("Game", "allies", units(heroes[0], heroes[1]));
            Emu.set("Game", "enemies", units(a, b));
            Emu.set("Game", "battleOver", false);
            Emu.callOn(a, "setFlags", 256);
            Emu.callOn(b, "setFlags", 512); // still dying: nobody can act, but not a win yet
            // A dying enemy keeps the battle from being won, yet battleOver is set because nobody
            // on that side can act.
            assertFalse((Boolean) Emu.call("Game", "checkBattleEnd"));
            assertTrue((Boolean) Emu.get("Game", "battleOver"));
            Emu.callOn(b, "setFlags", 256);
            assertTrue((Boolean) Emu.call("Game", "checkBattleEnd"));
            // Both enemies fallen ends the battle as 102.
            assertEquals(102, Emu.get("Game", "battleResult"));
            Emu.callOn(b, "clearFlags", 256);
            Emu.callOn(heroes[0], "setFlags", 256);
            Emu.callOn(heroes[1], "setFlags", 256);
            assertTrue((Boolean) Emu.call("Game", "checkBattleEnd"));
            // Both heroes fallen ends it as 101, a loss.
            assertEquals(101, Emu.get("Game", "battleResult"));
        });
    }
}
