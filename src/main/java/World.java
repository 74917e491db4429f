/*
 * Runs the game on one canvas, where run ticks about every 50 ms: it reads keys, calls step, then
 * repaints, and step and paint share the World.class lock. step gives each tick to loading, to the
 * battle in Game, to BattleUi's screen stack when a screen is open, or else to the map, game-over
 * or event state. Scenes come from static tables: enterScene builds the actors from sceneRows,
 * starts route walkers, queues quest markers and places the party, and update then moves the
 * camera and rebuilds the cell occupancy lists in TileMap. Events are short scripts that set
 * flags, quest states, gold and items, or open shops and battles. Saves hold the scene, progress,
 * party and both item tables in records 1 and 2.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: the frame loop, the game states, the scenes with their actors, events and
 * quests, and the saves.
 */
public final class World extends Canvas implements Runnable {
    /**
     * Set by GameMIDlet; exitGame and playCue need it.
     */
    public static GameMIDlet midlet;
    private static World canvas;
    /**
     * Cleared by exitGame; run's loop ends at its next check.
     */
    private static boolean running;

    // ---- game state ----
    public static byte state;
    /**
     * The state that was current when the save screen (110) opened, or 8 when an event opens a
     * shop.
     */
    public static byte lastState;
    public static int mode;
    public static int loadRequested;
    public static boolean pressKeyPrompt;
    public static boolean soundOn = true;
    /**
     * Track last asked for by playMusic, -1 before any; stopMusic stops this one.
     */
    private static int music = -1;
    /**
     * Loading steps done by loadNext; until it reaches 5, step does nothing and paint shows the
     * progress bar.
     */
    private static int loadStep;
    /**
     * Set by startBattle and cleared by states 2, 4, 5, 8 and resetToTitle; while it is set, Game
     * gets every tick and draws the screen.
     */
    private static boolean battle;
    /**
     * Keys released before any tick saw them pressed; run removes them after the next
     * KeyInput.update.
     */
    private static int releasedKeys;
    /**
     * Keys pressed since the last tick began.
     */
    private static int unseenKeys;

    // ---- title and help ----
    public static short[] titleScene = new short[2];
    public static Image titleImage;
    /**
     * Help text offset: 0 at the top, negative as the text scrolls up.
     */
    private static int helpScroll;
    /**
     * '&' breaks a line when drawWrappedLines draws it.
     */
    private static final String HELP = "按键说明&方向键或2/4/6/8：行走、选择&5键或确认键：对话、确定&左软键：打开菜单、确定&"
            + "右软键：菜单、返回&*键：任务日志&#键：自由行走模式&&地图上靠近人物按5键对话。碰到怪物进入战斗。"
            + "战斗中气槽满后选择攻击、技能、合体技、暴怒技、防御、物品或逃跑。&&存档：菜单-系统-存档，两个存档位。";

    // ---- scene ----
    public static TileMap map;
    /**
     * Size of TileMap.spriteBank, made in loading step 1.
     */
    public static int entityCount = 2;
    /**
     * All twelve animations of anim.bin; 8 to 11 are the icon sets that drawIcon reads.
     */
    public static Animation[] animations = new Animation[12];
    public static short mapId = 7;
    public static Actor[] actors = new Actor[0];
    /**
     * Actor id to its slot in actors, written by registerActor, so scene ids stay below 120;
     * update lists heroes as 120 plus their slot.
     */
    public static short[] actorIndex = new short[120];
    /**
     * Party by slot; only the first partyCount entries are live.
     */
    public static Hero[] heroes = new Hero[3];
    public static Hero player;
    public static short[] partyIds = new short[0];
    /**
     * 0 when no game runs, which keeps paintScreen from drawing the map.
     */
    public static int partyCount;
    public static int sceneIndex;
    /**
     * Map ticks since the scene was entered; keyTime is a third of it.
     */
    public static int tick;
    public static int keyTime;
    public static byte routeMarker;
    /**
     * Top-left corner of the view in map pixels, set by update.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Screen offset: shake swings [0] between 3 and -3 and pans add to it; reset zeroes both.
     */
    public static int[] cameraPos = new int[2];
    public static int drawOrder;
    private static int shakeTicks;
    private static int cameraSpeed;
    /**
     * fadeTicks counts up to fadeLength one a tick, and drawOverlay shades by their ratio; a
     * fadeLength of 0 means no curtain.
     */
    private static int fadeTicks;
    private static int fadeLength;
    private static int fadeDir;
    /**
     * Ticks after a battle start during which touching a monster on the map starts no new battle.
     */
    private static int encounterWait;
    /**
     * Cells {x, y} whose layer-2 value update has set to a group marker; each update puts them
     * back to 0.
     */
    private static Vector occupied = new Vector();
    public static Checkpoint checkpoint;
    /**
     * {scene, x, y} where respawn puts the party; null means the scene's start.
     */
    public static short[] spawnPoint;
    /**
     * World flags 0..63, set by event op 1 and read by op 11 and removeDefeated.
     */
    public static byte[] flags = new byte[64];
    public static Image numberImage1;
    public static Image numberImage2;
    public static Image numberImage3;
    public static Image numberImage4;

    // ---- events and quests ----
    public static short[] questStates = new short[2];
    /**
     * Title and description alternate, two strings per quest.
     */
    public static String[] questTexts = {"寻找草药", "村长需要草药。猎人在东边，向他要一些草药带回给村长。",
            "讨伐恶狼", "南边的恶狼是史思明放出的，打败它后回报猎人。"};
    public static int hudMode;
    /**
     * Set to 100 by an event line and lowered by 20 each waiting tick.
     */
    public static int hudOffset;
    /**
     * The running event script and the index of its next op; null means no event runs.
     */
    private static short[] script;
    private static int pc;
    private static Actor speaker;
    /**
     * The actor whose event runs; its done flag stays set until endEvent.
     */
    private static Actor talker;
    private static int portrait;
    private static String line;
    /**
     * What runEvent waits for: 0 nothing (ops run), 1 a key after a line, 2 a key command, 3 a
     * shop, 4 a key on the ending screen; setGameState(8) clears 2 and 3.
     */
    private static int waitMode;

    // ---- saves ----
    public static boolean[] saveExists = new boolean[2];
    /**
     * Per save slot, the label drawn in the save menu.
     */
    private static String[] saveLabels = {"", ""};

    // ---- scene data ----
    /** Java class per class id: 0 Hero, 1 PlayerActor, 2 Checkpoint, 3 Game, 4 EnemyUnit, 101 a route walker. */
    public static byte[] classTypes = {0, 1, 1, 2, 3, 4, 101};
    /** Bits per class id: 16 not animated, 64 solid. */
    public static byte[] classCategories = {64, 64, 0, 16, 16, 0, 0};
    /**
     * Per scene: TileMap id, party start point and name (used in save labels).
     */
    private static final int[] sceneMaps = {0};
    private static final short[][] sceneStarts = {{80, 80}};
    private static final String[] sceneNames = {"村庄"};
    /** Party rows: class, id, flags, state, side, event, animation, action, x, y, box, hero class, facing, name, battle animation. */
    private static final short[][] partyRows = {
            {0, 0, 24, 0, 50, -1, 0, 0, 80, 80, 0, 0, 0, 0, 0, 3, 0, 4},
            {0, 1, 24, 0, 50, -1, 1, 0, 80, 80, 0, 0, 0, 0, 1, 3, 1, 5}};
    /**
     * Actor rows per scene. PlayerActor: 16 name, 17 linked battle trigger, 18 step, 19 the world
     * flag its defeat sets. Game: 16 backdrop, 17 battle type, 18 order, 19-26 enemy id and level
     * pairs, 27 creation mode, 28 flag raised after the win. EnemyUnit: 14 enemy type, 16 name.
     */
    private static final short[][][] sceneRows = {{
            {1, 10, 24, 0, 50, 0, 2, 0, 136, 72, 112, 48, 160, 96, 0, 3, 2, -1, 0, 0, 0},
            {1, 11, 24, 0, 50, 1, 2, 0, 296, 104, 272, 80, 320, 128, 0, 3, 3, -1, 0, 0, 0},
            {1, 12, 24, 0, 50, 2, 2, 0, 488, 152, 464, 128, 512, 176, 0, 3, 4, -1, 0, 0, 0},
            {1, 14, 24, 0, 50, 3, 2, 0, 584, 152, 560, 128, 608, 176, 0, 3, 8, -1, 0, 0, 0},
            {6, 13, 24, 0, 0, -1, 2, 0, 200, 232, 0, 0, 0, 0, 0, 3, 5, -1, 0, 0, 0},
            {2, 20, 24, 0, 0, -1, 3, 0, 320, 360, 256, 312, 400, 440, 0, 3, 6, 30, 2, 10, 0},
            {2, 21, 24, 0, 0, -1, 3, 0, 520, 392, 456, 344, 616, 456, 0, 3, 7, 31, 2, 11, 0},
            {4, 30, 8, 0, 0, -1, -1, 0, 320, 360, 0, 0, 0, 0, 0, 0, -2, 0, 0, 60, 1, 61, 2, -1, 0, -1, 0, 0, -1},
            {4, 31, 8, 0, 0, -1, -1, 0, 520, 392, 0, 0, 0, 0, 0, 0, -1, 0, 1, 62, 3, 63, 1, -1, 0, -1, 0, 0, -1},
            {3, 40, 8, 0, 0, -1, -1, 0, 120, 240, 96, 216, 144, 264, 0, 0},
            {5, 60, 0, 0, 50, -1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6},
            {5, 61, 0, 0, 50, -1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6},
            {5, 62, 0, 0, 50, -1, 6, 0, 0, 0, 0, 0, 0, 0, 1, 0, 7},
            {5, 63, 0, 0, 50, -1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6}}};
    /** Routes per scene: 9-byte keyframes {time (2), action, marker, x (2), y (2), flags}. */
    public static byte[][][] routes = {{route(new int[] {
            0, 3, -1, 200, 232, 1, 40, 5, -1, 360, 232, 0, 80, 4, -1, 360, 296, 0,
            120, 3, -1, 200, 296, 0, 160, 4, -1, 200, 232, 0, 161, 2, -1, 200, 232, 8})}};
    /** Per scene, the actor that walks route r is routeOwners[scene][r]. */
    private static final short[][] routeOwners = {{13}};
    /** Per scene, pairs {actor id, quest id}: the actor shows that quest's marker. */
    private static final short[][] questMarkers = {{10, 0, 11, 0, 11, 1}};
    /**
     * Indexed by text id: names 0..8, which sceneRows column 16 and enemyStats name ids point to,
     * then the dialogue lines of event op 0.
     */
    private static final String[] texts = {
            "秦风", "柳月", "村长", "猎人", "商人", "村民", "史莱姆", "恶狼", "石碑",
            "村子里缺草药。请到东边向猎人要一些草药，带回来给我。",
            "猎人就在东边的空地上。",
            "太好了，有了草药大家就安心了！这是给你的报酬。",
            "多谢你帮忙，村子平安多了。",
            "村长要草药？拿去吧，带回给他。",
            "史思明放出的恶狼在南边作乱。先练习拉弓：依次按5键、5键。",
            "很好！去南边讨伐恶狼，打败它再来找我。",
            "恶狼还在南边，小心。",
            "你打败了恶狼！这些金子是你的了。",
            "欢迎光临！先看看装备吧。",
            "再看看药品吧。",
            "石碑上写着：恶狼不除，天下不宁。恶狼扑了出来！",
            "石碑发出了光芒……"};
    /**
     * Event scripts. Ops: 0 say speaker portrait text; 1 flag index value; 2 quest id state; 3 emote
     * actor icon; 4 shop mode; 5 battle trigger flag; 6 keys count codes...; 7 ending; 8 gold n;
     * 9 item category id count; 10 if quest id state skip; 11 if flag index value skip; 12 end.
     */
    private static final short[][] events = {
            {10, 0, 0, 11, 0, 10, 0, 9, 2, 0, 1, 3, 10, 1, 12,
                    10, 0, 1, 5, 0, 10, 0, 10, 12,
                    10, 0, 99, 14, 0, 10, 0, 11, 2, 0, 100, 8, 300, 9, 1, 0, 2, 12,
                    0, 10, 0, 12, 12},
            {10, 0, 1, 15, 0, 11, 1, 13, 2, 0, 99, 9, 1, 6, 1, 3, 11, 0, 12,
                    10, 1, 0, 16, 0, 11, 1, 14, 6, 2, 5, 5, 0, 11, 1, 15, 2, 1, 1, 12,
                    10, 1, 1, 19, 11, 11, 1, 10, 0, 11, 1, 17, 2, 1, 100, 8, 500, 12, 0, 11, 1, 16, 12,
                    0, 11, 1, 12, 12},
            {0, 12, 2, 18, 4, 0, 0, 12, 2, 19, 4, 1, 12},
            {11, 11, 1, 5, 0, 14, 3, 21, 7, 0, 14, 3, 20, 5, 31, 11}};

    /**
     * Full screen, since all drawing assumes a 240 x 320 area.
     */
    public World() {
        canvas = this;
        setFullScreenMode(true);
    }

    /**
     * Packs keyframes of six ints {time, action, marker, x, y, flags} into 9 bytes each, time, x
     * and y split big-endian; {40, 5, -1, 360, 232, 0} becomes 0, 40, 5, -1, 1, 104, 0, (byte)
     * 232, 0.
     */
    private static byte[] route(int[] keys) {
        byte[] bytes = new byte[keys.length / 6 * 9];
        for (int i = 0, k = 0; i < keys.length; i += 6, k += 9) {
            bytes[k] = (byte) (keys[i] >> 8);
            bytes[k + 1] = (byte) keys[i];
            bytes[k + 2] = (byte) keys[i + 1];
            bytes[k + 3] = (byte) keys[i + 2];
            bytes[k + 4] = (byte) (keys[i + 3] >> 8);
            bytes[k + 5] = (byte) keys[i + 3];
            bytes[k + 6] = (byte) (keys[i + 4] >> 8);
            bytes[k + 7] = (byte) keys[i + 4];
            bytes[k + 8] = (byte) keys[i + 5];
        }
        return bytes;
    }

    /**
     * Joins two bytes as route splits them: lo is masked so (byte) 232 adds 232, not -24; (1, 104)
     * gives 360.
     */
    public static short readShort(byte hi, byte lo) {
        return (short) ((hi << 8) | (lo & 0xff));
    }

    public static DataInputStream openResource(String name) throws IOException {
        return GameData.openResource(name);
    }

    // ---- frame loop and keys ----

    public void start() {
        // Set before the threads start, as run leaves at once while it is false.
        running = true;
        new GameLoopThread().start();
        new Thread(this).start();
    }

    /**
     * One tick per pass: keys, step, then a repaint that serviceRepaints waits for, so a tick
     * never overlaps the paint of the last.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            KeyInput.update();
            // Dropped only now, after KeyInput.update has seen them pressed for one tick.
            KeyInput.rawKeys &= ~releasedKeys;
            releasedKeys = 0;
            unseenKeys = 0;
            step();
            repaint();
            serviceRepaints();
            // Sleeps what is left of 50 ms, at least 5: a 30 ms tick sleeps 20, a 48 ms tick
            // sleeps 5.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop thread.
                return;
            }
        }
    }

    private static int keyMask(int keyCode) {
        // -1..-7 become 1..7 and -8 becomes -1; any other code is passed on unchanged to
        // KeyInput's mapping, so -3 gives the mask of 3.
        int code = keyCode <= -1 && keyCode >= -7 ? -keyCode : keyCode == -8 ? -1 : keyCode;
        return KeyInput.keyCodeToMask(code);
    }

    protected void keyPressed(int keyCode) {
        KeyInput.rawKeys |= keyMask(keyCode);
        // Marked unseen until the next tick, so keyReleased knows a tap came and went in between.
        unseenKeys |= keyMask(keyCode);
    }

    /** A key that no update has seen yet is released after the next one, so a short tap still counts. */
    protected void keyReleased(int keyCode) {
        if ((unseenKeys & keyMask(keyCode)) != 0) {
            releasedKeys |= keyMask(keyCode);
        } else {
            KeyInput.rawKeys &= ~keyMask(keyCode);
        }
    }

    public static int getLoadProgress() {
        // 20 per finished step, reaching 100 after five.
        return loadStep * 20;
    }

    /**
     * Does one loading step per call: 0 sound, 1 the tile sprite bank and UI forms, 2 the battle
     * layout, 3 anim.bin, then the title; each call advances loadStep.
     */
    public static void loadNext() {
        switch (loadStep) {
            case 0:
                SoundManager.setMode((byte) 2);
                SoundManager.setResourcePrefix("/bin/");
                SoundManager.setResourceNames(new String[] {"s0.mid", "s1.mid", "s2.mid", "s3.mid", "s4.mid",
                        "s5.mid", "s6.mid", "s7.mid", "s8.mid"});
                SoundManager.initPlayers();
                SoundManager.enable();
                break;
            case 1:
                TileMap.spriteBank = new AnimBuffer[entityCount];
                new UiFormRenderer();
                UiFormRenderer.initAnimations();
                break;
            case 2:
                BattleUi.loadLayout();
                break;
            case 3:
                GameData.loadAnimations("anim.bin", new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, animations,
                        GameData.defaultBuffers);
                // Animations draw from the shared bank table, so it is pointed at the banks that
                // were just filled.
                Animation.setBuffers(GameData.defaultBuffers);
                break;
            default:
                titleImage = GraphicsUtil.loadImage("title");
                pressKeyPrompt = true;
                // Also clears battle and starts title music (track 8).
                setGameState(2);
        }
        loadStep++;
    }

    /** One tick of the game; paint takes the same lock, so it never sees a tick half done. */
    private static synchronized void step() {
        if (loadStep < 5) {
            return;
        }
        // The fade and camera run even under a battle or an open screen.
        if (fadeTicks < fadeLength) {
            fadeTicks++;
        }
        if (shakeTicks > 0) {
            // Swings between -3 and 3 by the parity of the remaining count.
            cameraPos[0] = --shakeTicks % 2 == 0 ? 3 : -3;
        }
        // Pans while the offset is under 40 in size; at speed 8 it goes 0, 8, 16, 24, 32, 40 and
        // stops.
        if (cameraSpeed != 0 && Math.abs(cameraPos[0]) < 40) {
            cameraPos[0] += cameraSpeed;
        }
        // A battle takes the whole tick: no notice, screens or map.
        if (battle) {
            Game.updateState();
            return;
        }
        if (BattleUi.msgDismissable) {
            BattleUi.updateNotice();
        }
        // An open BattleUi screen takes the tick, so the map and any event wait beneath it.
        if (BattleUi.stackTop >= 0) {
            BattleUi.update();
            return;
        }
        switch (state) {
            case 4:
                updateMap();
                break;
            case 5:
                // Game over waits for any key, then respawns the party.
                if (KeyInput.hasJustPressed()) {
                    KeyInput.reset();
                    respawn();
                }
                break;
            case 8:
                runEvent();
                break;
            default:
                break;
        }
    }

    protected void paint(Graphics g) {
        // The same lock as the static synchronized step, so a paint never sees half a tick.
        synchronized (World.class) {
            paintScreen(g);
        }
    }

    private static void paintScreen(Graphics g) {
        // Clip reset first, since drawing such as drawClippedFrame narrows it.
        g.setClip(0, 0, 240, 320);
        if (loadStep < 5) {
            fillBackground(g, 0);
            g.setColor(0xffffff);
            g.drawRect(40, 200, 160, 8);
            // Bar width grows with progress: after 3 steps, 160 * 60 / 100 = 96 px.
            g.fillRect(40, 200, 160 * getLoadProgress() / 100, 8);
            GraphicsUtil.drawOutlinedString(g, "载入中…", 120, 180, 33, 0xffffff, 16272);
            return;
        }
        if (battle) {
            Game.paint(g);
        } else if (partyCount > 0 && state != 2 && state != 5 && state != 25) {
            paintMap(g);
        } else if (state == 5) {
            fillBackground(g, 0);
            GraphicsUtil.drawOutlinedString(g, "游戏结束", 120, 160, 65, 0xffffff, 0xff0000);
        }
        // Screens draw over the map; in battle Game.paint draws the whole screen.
        if (!battle && BattleUi.stackTop >= 0) {
            BattleUi.paint(g);
        }
        // The notice is drawn last, over a battle as well.
        if (BattleUi.msgDismissable) {
            BattleUi.drawNotice(g);
        }
    }

    // ---- game states ----

    /** 2 title, 3 enter the world after a load, 4 map, 5 game over, 7 main menu, 8 event, 25 load, 102 system menu, 110 save. */
    public static void setGameState(int s) {
        if (s == 110) {
            // Kept so the save screen can return to where it was opened.
            lastState = state;
        }
        state = (byte) s;
        KeyInput.reset();
        switch (s) {
            case 2:
                battle = false;
                BattleUi.changeState(0);
                playMusic(8);
                break;
            case 3:
                BattleUi.stackTop = -1;
                loadRequested = 0;
                // Party attrs 8 and 9 are x and y, as the loaded save has them.
                enterScene(sceneIndex, player.attrs[8], player.attrs[9]);
                // State 3 passes straight on to the map state.
                setGameState(4);
                break;
            case 4:
                battle = false;
                BattleUi.stackTop = -1;
                fadeLength = 0;
                mode = 4;
                playMusic(4);
                // Monsters whose defeat flag has since been set stay hidden on return to the map.
                removeDefeated();
                // Camera and occupancy are set before the map's first paint.
                update();
                break;
            case 5:
                battle = false;
                stopMusic();
                playMusic(5);
                break;
            case 7:
                BattleUi.changeState(101);
                break;
            case 8:
                battle = false;
                // A finished shop (3) or key command (2) lets the script go on.
                if (waitMode == 2 || waitMode == 3) {
                    waitMode = 0;
                }
                break;
            case 25:
                BattleUi.changeState(33);
                break;
            case 102:
                BattleUi.changeState(108);
                break;
            case 110:
                BattleUi.changeState(111);
                break;
            default:
                break;
        }
    }

    public static void setWorldMode(int m) {
        mode = m;
        // Modes 4 and 6 have music tracks of the same number.
        if (m == 4 || m == 6) {
            playMusic(m);
        }
    }

    public static void exitGame() {
        running = false;
        midlet.notifyDestroyed();
    }

    public static void updateTitle() {
        Animation.update(titleScene);
    }

    /** Throws the running game away: its actors, party and progress. */
    public static void resetToTitle() {
        // partyCount 0 keeps the map from being drawn; script null means no event remains.
        battle = false;
        script = null;
        actors = new Actor[0];
        partyCount = 0;
        stopMusic();
    }

    public static void startNewGame(int scene) {
        // Fresh flags and quests, so nothing carries over from an earlier game.
        flags = new byte[64];
        questStates = new short[2];
        spawnPoint = null;
        checkpoint = null;
        createParty();
        enterScene(scene, sceneStarts[scene][0], sceneStarts[scene][1]);
        setGameState(4);
    }

    /**
     * Empties the shared item tables, then makes one Hero per partyRows row; hero 0 leads with
     * flag 8192 and each later hero has the one before as partner.
     */
    private static void createParty() {
        Hero.singleItems.clear();
        Hero.stackItems.clear();
        Hero.nextSlotKey = 0;
        partyCount = partyRows.length;
        partyIds = new short[partyCount];
        for (int i = 0; i < partyCount; i++) {
            Hero hero = new Hero();
            // Copied, so the hero never changes the static row.
            hero.setAttributes(copy(partyRows[i]));
            hero.setFlags(i == 0 ? 8192 : 16384);
            // The previous hero must be in heroes by now; registerActor stores a Hero at
            // heroes[attrs[1]], and row i has id i.
            hero.partner = i == 0 ? null : heroes[i - 1];
            partyIds[i] = hero.attrs[1];
        }
        player = heroes[0];
    }

    private static short[] copy(short[] row) {
        short[] attrs = new short[row.length];
        System.arraycopy(row, 0, attrs, 0, row.length);
        return attrs;
    }

    /** Loads the scene's map and actors and puts the party at (x, y). */
    private static void enterScene(int scene, int x, int y) {
        // tick and keyTime restart for every scene.
        sceneIndex = scene;
        tick = 0;
        keyTime = 0;
        if (map != null) {
            // The old map is released before the next one loads.
            map.release();
        }
        TileMap.reset();
        // Remembered cells belong to the old map.
        occupied.removeAllElements();
        map = TileMap.load(sceneMaps[scene]);
        short[][] rows = sceneRows[scene];
        // A fresh array sized to the rows; registerActor fills the first empty slot or the slot of
        // the same id.
        actors = new Actor[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // -1 means no route; the loop below then sets the walkers.
            createUnit(rows[i]).routeIndex = -1;
        }
        for (int r = 0; r < routeOwners[scene].length; r++) {
            Actor walker = getEntity(routeOwners[scene][r]);
            // The walker's route is its index in the scene's routes, started at its first
            // keyframe.
            walker.routeIndex = r;
            walker.segmentIndex = 0;
        }
        for (int i = 0; i < questMarkers[scene].length; i += 2) {
            // Quest ids are queued as strings; with the data here, actor 10 queues quest 0 and
            // actor 11 quests 0 and 1.
            getEntity(questMarkers[scene][i]).queuedIds.addElement(String.valueOf(questMarkers[scene][i + 1]));
        }
        placeParty(x, y);
        mode = 4;
    }

    /**
     * Every hero goes on the same point with its history length at 0.
     */
    private static void placeParty(int x, int y) {
        for (int i = 0; i < partyCount; i++) {
            Hero hero = heroes[i];
            hero.setPosition((short) x, (short) y);
            hero.historyLength = 0;
            // 24 is 8 and 16: occupy lists only actors with 16, and updateMap runs only scene
            // actors with 8.
            hero.setFlags(24);
            hero.setSide((short) 50);
            hero.setAction((short) 0);
        }
    }

    /** Makes the actor of a scene row, as its class type says; the row is copied. */
    private static Actor createUnit(short[] row) {
        Actor actor;
        // The class id picks the Java class through classTypes: e.g. class 5 gives EnemyUnit,
        // class 3 Checkpoint, and ids mapping to 1 or 101 give PlayerActor.
        switch (classTypes[row[0]]) {
            case 0:
                actor = new Hero();
                break;
            case 2:
                actor = new Checkpoint();
                break;
            case 3:
                actor = new Game();
                break;
            case 4:
                actor = new EnemyUnit();
                break;
            default:
                actor = new PlayerActor();
        }
        // The row is copied so the scene table stays as it is for the next enterScene.
        actor.setAttributes(copy(row));
        return actor;
    }

    /** A new battle unit made from the current scene's row for actor id. */
    public static Actor createUnit(int id, boolean register) {
        // The first row of the current scene with that actor id; null when none has it.
        short[][] rows = sceneRows[sceneIndex];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][1] == id) {
                return createUnit(rows[i]);
            }
        }
        return null;
    }

    /** Scene actors go into actors, by actor id through actorIndex; heroes into heroes by their slot. */
    public static void registerActor(Actor actor) {
        // A Hero goes into heroes at its id, which is its party slot.
        if (actor instanceof Hero) {
            heroes[actor.attrs[1]] = (Hero) actor;
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            // Reuses the slot of an actor with the same id, else the first empty one; with
            // neither, the actor is not stored.
            if (actors[i] == null || actors[i].attrs[1] == actor.attrs[1]) {
                actors[i] = actor;
                // Indexed by actor id, so the id must be below 120.
                actorIndex[actor.attrs[1]] = (short) i;
                return;
            }
        }
    }

    /**
     * Heroes are searched first, then the scene actors; null when no one has the id.
     */
    public static Actor getEntity(int id) {
        for (int i = 0; i < partyCount; i++) {
            if (heroes[i].attrs[1] == id) {
                return heroes[i];
            }
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].attrs[1] == id) {
                return actors[i];
            }
        }
        return null;
    }

    public static String getText(int id) {
        return texts[id];
    }

    public static short[] getSpawnPoint(int id) {
        Actor point = getEntity(id);
        // The middle of the actor's box (attrs 10..13): actor 20 gives (256 + 400) / 2 = 328 and
        // (312 + 440) / 2 = 376.
        return new short[] {(short) sceneIndex, (short) ((point.attrs[10] + point.attrs[12]) / 2),
                (short) ((point.attrs[11] + point.attrs[13]) / 2)};
    }

    // ---- the map ----

    private static void updateMap() {
        tick++;
        keyTime = tick / 3;
        if (encounterWait > 0) {
            encounterWait--;
        }
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            // Skips empty slots, actors without flag 8, and enemies, which only act in battle.
            if (actor == null || !actor.hasFlag(8) || actor instanceof EnemyUnit) {
                continue;
            }
            if (actor.routeIndex >= 0) {
                actor.followRoute();
            } else if (actor.updateByState() == 1) {
                actor.layer = 0;
                if (encounterWait == 0 && state == 4) {
                    startBattle(actor.stats[26]);
                    // Returns at once: heroes, keys and camera wait, and startBattle has already
                    // run a Game tick.
                    return;
                }
            }
            actor.fillAnimState();
        }
        for (int i = 0; i < partyCount; i++) {
            heroes[i].updateByState();
            heroes[i].fillAnimState();
        }
        // An actor may have started an event or battle this tick; then keys and camera are left to
        // that state.
        if (state != 4) {
            return;
        }
        if (KeyInput.wasJustPressed(65536 | 131072)) {
            setGameState(7);
        } else if (KeyInput.wasJustPressed(16384)) {
            BattleUi.changeState(106);
        }
        update();
    }

    /** Follows the leader with the camera, inside the map, and rebuilds the occupancy tables. */
    public static void update() {
        // Centres the leader and clamps to the map: at x 80 the view starts at 0, and on a 640 px
        // wide map at x 600 it starts at 400.
        scrollX = Math.max(0, Math.min(player.attrs[8] - 120, map.getPixelWidth() - 240));
        scrollY = Math.max(0, Math.min(player.attrs[9] - 160, map.getPixelHeight() - 320));
        // Old markers go back to 0 before the lists are rebuilt.
        for (int i = 0; i < occupied.size(); i++) {
            int[] cell = (int[]) occupied.elementAt(i);
            map.setFlagAt((byte) 2, cell[0], cell[1], (byte) 0);
        }
        occupied.removeAllElements();
        for (int i = 0; i < TileMap.tileTypeSpriteCounts.length; i++) {
            TileMap.tileTypeSpriteCounts[i] = 0;
        }
        for (int i = 0; i < actors.length; i++) {
            // Of the scene actors, only PlayerActors are listed, under their actor id.
            if (actors[i] instanceof PlayerActor) {
                occupy(actors[i], actors[i].attrs[1]);
            }
        }
        for (int i = 0; i < partyCount; i++) {
            // Heroes are listed as 120 plus their slot.
            occupy(heroes[i], 120 + i);
        }
    }

    /**
     * Layer 2 holds 0 on a free cell or -(group + 1) on a listed one: the first new cell gets
     * group 0 and marker -1, and a second actor there reads -1 and joins group 0 at
     * tileSprites[1]; positive values and extra groups beyond the table's length are skipped.
     */
    private static void occupy(Actor actor, int id) {
        int x = actor.attrs[8];
        int y = actor.attrs[9];
        // Off-map positions and actors without flag 16 are never listed.
        if (!actor.hasFlag(16) || x < 0 || y < 0 || x >= map.getPixelWidth() || y >= map.getPixelHeight()) {
            return;
        }
        int flag = map.getLayerValue((byte) 2, x, y);
        int group;
        if (flag < 0) {
            group = -flag - 1;
        } else if (flag == 0 && occupied.size() < TileMap.tileTypeSpriteCounts.length) {
            group = occupied.size();
            occupied.addElement(new int[] {x, y});
            map.setFlagAt((byte) 2, x, y, (byte) (-group - 1));
        } else {
            return;
        }
        // At most five ids a group, in tileSprites[group * 5 .. group * 5 + 4]; more are dropped.
        if (TileMap.tileTypeSpriteCounts[group] < 5) {
            TileMap.tileSprites[group * 5 + TileMap.tileTypeSpriteCounts[group]++] = (short) id;
        }
    }

    private static void paintMap(Graphics g) {
        map.updateViewport(scrollX, scrollY, false);
        map.draw(g, scrollX, scrollY, true);
        // During an event line: the speaker's HUD, and the line inside cell 1 of form 16 with a 4
        // px margin.
        if (state == 8 && line != null) {
            BattleUi.drawActorHud(g, 196608, speaker, portrait, true);
            int[] box = UiFormRenderer.getCellRect((short) 16, (short) 1);
            GraphicsUtil.drawWrappedLines(g, line, 0, box[0] + 4, box[1] + 4, box[2] - 8, box[3] - 8, 20, 0xffffff, 16272);
        }
        // The ending screen covers the map in black.
        if (waitMode == 4) {
            fillBackground(g, 0);
            GraphicsUtil.drawWrappedLines(g, UiConstants.dialogText[0][0], 0, 20, 120, 200, 120, 17, 0xffffff, 16272);
        }
        // The fade curtain goes over everything on the map.
        drawOverlay(g);
    }

    /** Leaving free mode: the followers come out from the leader's place. */
    public static void rejoinFollowers() {
        // Followers from slot 1 on are put on the leader.
        for (int i = 1; i < partyCount; i++) {
            heroes[i].setPosition(player.attrs[8], player.attrs[9]);
        }
        player.historyLength = 0;
        update();
    }

    private static void startBattle(int flag) {
        KeyInput.reset();
        battle = true;
        // 40 ticks, about two seconds at 50 ms a tick, before touching a monster can start a
        // battle again.
        encounterWait = 40;
        Game.positions = Game.buildPositionTable();
        Game.resetBattle();
        // The flag is the monster's stats[26], the same index that removeDefeated checks.
        Game.setOutcomeFlag(flag);
        Game.updateState(); // its first tick loads the backdrop before the battle is painted
    }

    /** Hides the scene's monsters whose defeat flag is set. */
    private static void removeDefeated() {
        for (int i = 0; i < actors.length; i++) {
            // Flag 0 never hides; a set flag (1) clears 8 and 16, so the actor is neither run nor
            // listed.
            if (actors[i] instanceof PlayerActor && actors[i].stats[26] > 0 && flags[actors[i].stats[26]] == 1) {
                actors[i].clearFlags(24);
            }
        }
    }

    public static void resetScene() {
        enterScene(sceneIndex, sceneStarts[sceneIndex][0], sceneStarts[sceneIndex][1]);
        removeDefeated();
    }

    /** After a defeat: the party, restored, at the last checkpoint or the scene's start. */
    private static void respawn() {
        for (int i = 0; i < partyCount; i++) {
            // Every hero is restored before the scene is loaded again.
            heroes[i].resetFull();
        }
        if (spawnPoint != null) {
            enterScene(spawnPoint[0], spawnPoint[1], spawnPoint[2]);
        } else {
            enterScene(sceneIndex, sceneStarts[sceneIndex][0], sceneStarts[sceneIndex][1]);
        }
        setGameState(4);
    }

    // ---- battle effects ----

    public static void fadeTo(int dir, int ticks) {
        fadeDir = dir;
        fadeLength = ticks;
        fadeTicks = 0;
    }

    /**
     * True with no fade or once the fade has run out.
     */
    public static boolean isReady() {
        return fadeTicks >= fadeLength;
    }

    /** The fade curtain: -1 opens from black, 1 closes to black. */
    public static void drawOverlay(Graphics g) {
        if (fadeLength == 0) {
            return;
        }
        // With length 10 after 4 ticks the shade is 102; opening (-1) turns it into 153.
        int shade = 255 * fadeTicks / fadeLength;
        if (fadeDir < 0) {
            shade = 255 - shade;
        }
        if (shade > 0) {
            // The shade is the alpha byte over black.
            GraphicsUtil.fillAlphaRect(g, 0, 0, 240, 320, shade << 24);
        }
    }

    public static void setSpriteLayer(int layer) {
        drawOrder = layer;
    }

    public static void shake(int ticks) {
        shakeTicks = ticks;
    }

    /** Pans the camera toward dir at speed pixels a tick, up to 40 pixels. */
    public static void adjustCamera(int dir, int speed) {
        // Capped at 8: adjustCamera(-1, 12) pans 8 pixels a tick to the left.
        cameraSpeed = dir * Math.min(speed, 8);
    }

    /** Puts the camera back: no shake, pan or offset, overlay on top. */
    public static void reset() {
        shakeTicks = 0;
        cameraSpeed = 0;
        cameraPos[0] = 0;
        cameraPos[1] = 0;
        drawOrder = 0;
    }

    public static void playCue(int sound, int vibrateMs) {
        SoundManager.play(sound, 1, true);
        // The vibration lasts vibrateMs milliseconds.
        Display.getDisplay(midlet).vibrate(vibrateMs);
    }

    // ---- events ----

    /**
     * Called by an actor with an event: FIRE next to it starts the event. Bodies are 24 px tall and
     * the leader stops up to one 6 px step short of one, so above or below the reach is 30 px.
     */
    public static void checkTalk(Actor actor, boolean paint) {
        // Only on the map with no screen open; across, the reach is 28 pixels.
        if (state == 4 && BattleUi.stackTop < 0 && KeyInput.wasJustPressed(262144)
                && Math.abs(actor.attrs[8] - player.attrs[8]) <= 28 && Math.abs(actor.attrs[9] - player.attrs[9]) <= 30) {
            KeyInput.reset();
            talker = actor;
            // Marked done until endEvent frees it.
            actor.done = true;
            actor.setFacing(actor.directionTo(player));
            // The actor's attrs[5] picks its script in events.
            script = events[actor.attrs[5]];
            pc = 0;
            waitMode = 0;
            line = null;
            // Flag 1024 stays on the leader for the event and is cleared by endEvent.
            player.setFlags(1024);
            setGameState(8);
        }
    }

    private static void runEvent() {
        if (waitMode == 1) {
            // The HUD slides in: offset 100 to 0 in five ticks, gauge up by 10 and HP bar by 20 a
            // tick to their cell sizes; only then may a key go on.
            if (hudOffset > 0) {
                hudOffset -= 20;
            }
            if (BattleUi.gaugeLevel < BattleUi.gaugeRect[3]) {
                BattleUi.gaugeLevel += 10;
            }
            if (BattleUi.hpBarProgress < BattleUi.hpRect[2]) {
                BattleUi.hpBarProgress += 20;
            }
            if (!KeyInput.hasJustPressed()) {
                return;
            }
            KeyInput.reset();
            waitMode = 0;
        }
        // Any key ends the event, throws the game away and returns to the title prompt.
        if (waitMode == 4) {
            if (KeyInput.hasJustPressed()) {
                waitMode = 0;
                endEvent();
                resetToTitle();
                pressKeyPrompt = true;
                setGameState(2);
            }
            return;
        }
        // Ops run in one tick until one waits, the script ends or a battle starts.
        while (waitMode == 0) {
            // The end of the array, op 12 or a null script ends the event.
            if (script == null || pc >= script.length || script[pc] == 12) {
                endEvent();
                return;
            }
            short[] s = script;
            switch (s[pc]) {
                case 0:
                    // A negative speaker means the leader.
                    speaker = s[pc + 1] < 0 ? player : getEntity(s[pc + 1]);
                    portrait = s[pc + 2];
                    line = texts[s[pc + 3]];
                    hudMode = 0;
                    hudOffset = 100;
                    // Cell 1 of form 16 holds the gauge, cell 3 the HP bar; both start empty and
                    // grow in waitMode 1.
                    BattleUi.gaugeRect = UiFormRenderer.getCellRect((short) 16, (short) 1);
                    BattleUi.gaugeYs = new int[] {BattleUi.gaugeRect[1], BattleUi.gaugeRect[1]};
                    BattleUi.hpRect = UiFormRenderer.getCellRect((short) 16, (short) 3);
                    BattleUi.hpYs = new int[] {BattleUi.hpRect[1], BattleUi.hpRect[1]};
                    BattleUi.gaugeLevel = 0;
                    BattleUi.hpBarProgress = 0;
                    waitMode = 1;
                    pc += 4;
                    break;
                case 1:
                    flags[s[pc + 1]] = (byte) s[pc + 2];
                    pc += 3;
                    break;
                case 2:
                    questStates[s[pc + 1]] = s[pc + 2];
                    pc += 3;
                    break;
                case 3:
                    getEntity(s[pc + 1]).setOverlay(s[pc + 2]);
                    pc += 3;
                    break;
                case 4:
                    BattleUi.setShopMode((byte) s[pc + 1]);
                    // lastState 8 brings the shop back to the event; waitMode 3 holds the script
                    // until then.
                    lastState = 8;
                    waitMode = 3;
                    pc += 2;
                    BattleUi.changeState(107);
                    break;
                case 5:
                    ((Game) getEntity(s[pc + 1])).bindInstance();
                    int flag = s[pc + 2];
                    // The script ends here; endEvent runs before startBattle because its
                    // setGameState(4) clears battle.
                    pc = s.length;
                    endEvent();
                    startBattle(flag);
                    return;
                case 6:
                    // Four ints per key with the code first: {6, 2, 5, 5} gives {5, 0, 0, 0, 5, 0,
                    // 0, 0}.
                    int[] keys = new int[s[pc + 1] * 4];
                    for (int k = 0; k < s[pc + 1]; k++) {
                        keys[k * 4] = s[pc + 2 + k];
                    }
                    KeyInput.setCommand(keys);
                    waitMode = 2;
                    pc += 2 + s[pc + 1];
                    break;
                case 7:
                    waitMode = 4;
                    pc++;
                    break;
                case 8:
                    player.addGold(s[pc + 1]);
                    pc += 2;
                    break;
                case 9:
                    // Count copies: equipment (category 0) goes in one piece at a time, anything
                    // else is stacked; {9, 1, 0, 2} stacks two of consumable 0.
                    for (int k = 0; k < s[pc + 3]; k++) {
                        Item item = Item.create(s[pc + 1], s[pc + 2]);
                        if (s[pc + 1] == 0) {
                            Hero.addItem(item);
                        } else {
                            Hero.stackItem(item);
                        }
                    }
                    pc += 4;
                    break;
                default:
                    // Ops 10 and 11: when quest or flag holds the value, the next op follows; else
                    // s[pc + 3] more shorts are skipped. Script 0 opens with {10, 0, 0, 11}: quest
                    // 0 not at 0 jumps to index 15.
                    boolean holds = s[pc] == 10 ? questStates[s[pc + 1]] == s[pc + 2] : flags[s[pc + 1]] == s[pc + 2];
                    pc += holds ? 4 : 4 + s[pc + 3];
            }
        }
    }

    private static void endEvent() {
        script = null;
        line = null;
        player.clearFlags(1024);
        // Frees the talker so it can be spoken to again.
        if (talker != null) {
            talker.done = false;
            talker = null;
        }
        // Back on the map, which also hides defeated monsters and moves the camera.
        setGameState(4);
    }

    // ---- drawing helpers ----

    public static void fillBackground(Graphics g, int rgb) {
        // The clip is reset too, so the fill always covers the whole screen.
        g.setClip(0, 0, 240, 320);
        g.setColor(rgb);
        g.fillRect(0, 0, 240, 320);
    }

    public static void drawSoftKeys(Graphics g, String left, String right) {
        if (left != null) {
            GraphicsUtil.drawOutlinedString(g, left, 2, 318, 36, 0xffffff, 16272);
        }
        if (right != null) {
            GraphicsUtil.drawOutlinedString(g, right, 238, 318, 40, 0xffffff, 16272);
        }
    }

    /** Once a key has been pressed, the title's six entries, over their cells of form 21. */
    public static void drawTitleOverlay(Graphics g) {
        // Until a key dismisses the prompt, no entries are drawn.
        if (pressKeyPrompt) {
            return;
        }
        for (int i = 0; i < BattleUi.menuLabels.length; i++) {
            int[] r = UiFormRenderer.getCellRect((short) 21, (short) (i + 1));
            // Each label is centred in its cell.
            GraphicsUtil.drawOutlinedString(g, BattleUi.menuLabels[i], r[0] + r[2] / 2, r[1] + r[3] / 2, 65, 0xffffff, 16272);
        }
    }

    public static void drawMenuBackground(Graphics g) {
        fillBackground(g, 0x090908);
        // A translucent panel with a 6 px margin over the dark fill.
        GraphicsUtil.fillAlphaRect(g, 6, 6, 228, 308, 0x50406080);
    }

    /** Draws icon id of set 0 emotes and quest markers, 1 portraits, 2 item and skill icons, 3 buff icons. */
    public static boolean drawIcon(Graphics g, byte set, int id, int x, int y, short[] animState) {
        // true when nothing is drawn (id below 0 or set not loaded) or when an animated icon has
        // just wrapped to {0, 0}; a still icon (no state) shows frame 0 and returns false.
        Animation icons = animations[8 + set];
        if (id < 0 || icons == null) {
            return true;
        }
        if (animState == null) {
            icons.drawFrame(g, id, 0, x, y, false);
            return false;
        }
        icons.drawActionState(g, id, animState, x, y, false);
        return animState[0] == 0 && animState[1] == 0;
    }

    // ---- help ----

    public static void openHelp() {
        helpScroll = 0;
    }

    public static void updateHelp() {
        // Up stops at the top; down is limited later by drawHelp, which knows the text height.
        if (KeyInput.isHeld(1) && helpScroll < 0) {
            helpScroll += 4;
        } else if (KeyInput.isHeld(2)) {
            helpScroll -= 4;
        }
    }

    public static void closeHelp() {
        helpScroll = 0;
    }

    public static void drawHelp(Graphics g) {
        int height = GraphicsUtil.drawWrappedLines(g, HELP, helpScroll, 10, 10, 220, 290, 20, 0xffffff, 16272);
        // A 500 px text can scroll to 290 - 500 = -210; a text under 290 px stays at 0.
        if (-helpScroll > height - 290) {
            helpScroll = Math.min(0, 290 - height);
        }
    }

    // ---- sound ----

    public static void playMusic(int track) {
        // The old track is stopped only if it differs; with sound off the track is only
        // remembered.
        if (music != track) {
            stopMusic();
        }
        music = track;
        if (soundOn) {
            SoundManager.play(track, -1, false);
        }
    }

    public static void stopMusic() {
        if (music >= 0) {
            SoundManager.stopPlayer(music);
        }
    }

    // ---- quests ----

    public static int[] getActiveQuests() {
        return questsWhere(false);
    }

    public static int[] getFinishedQuests() {
        return questsWhere(true);
    }

    /**
     * State 100 counts as finished and any other positive state as active: {100, 1} gives active
     * {1} and finished {0}.
     */
    private static int[] questsWhere(boolean finished) {
        Vector found = new Vector();
        for (int q = 0; q < questStates.length; q++) {
            if (questStates[q] > 0 && (questStates[q] == 100) == finished) {
                // Vector holds only objects, so ids are boxed.
                found.addElement(new Integer(q));
            }
        }
        int[] ids = new int[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) found.elementAt(i)).intValue();
        }
        return ids;
    }

    // ---- saves: record store RMS_GAME_DREAM, records 1 and 2 ----

    public static void loadSaveInfo() {
        refreshSaveInfo(1);
        refreshSaveInfo(2);
    }

    public static String[] getSaveLabels() {
        return saveLabels;
    }

    public static void refreshSaveInfo(int record) {
        saveExists[record - 1] = false;
        // The empty label stays if the record is empty or cannot be read.
        saveLabels[record - 1] = "存档" + record + "&空";
        try {
            RecordStore store = openStore("RMS_GAME_DREAM");
            byte[] data = store.getRecord(record);
            // Closed before the label is read from the bytes.
            store.closeRecordStore();
            // An empty record, as openStore adds them, counts as no save.
            if (data != null && data.length > 0) {
                saveExists[record - 1] = true;
                saveLabels[record - 1] = "存档" + record + "&" + new DataInputStream(new ByteArrayInputStream(data)).readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Opens the store, with records 1 and 2 made empty the first time. */
    private static RecordStore openStore(String name) throws Exception {
        // Created when missing and padded to two records, so records 1 and 2 can always be read
        // and set.
        RecordStore store = RecordStore.openRecordStore(name, true);
        while (store.getNumRecords() < 2) {
            store.addRecord(new byte[0], 0, 0);
        }
        return store;
    }

    /**
     * The layout must match loadRecord: label, scene, 64 flag bytes, quests, spawn point, party
     * count, per hero attrs, stats, five equipment ints and eight skills, then nextSlotKey and the
     * two item tables.
     */
    public static boolean saveRecord(String name, int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Label: scene name, '&', leader's name and level, '&', gold.
            out.writeUTF(sceneNames[sceneIndex] + "&" + player.getName() + " " + player.stats[16] + "级&金币" + player.getGold());
            out.writeByte(sceneIndex);
            // The 64 flag bytes are written raw; loadRecord fills the same-sized array.
            out.write(flags);
            writeShorts(out, questStates);
            // No spawn point is written as a length of 0.
            writeShorts(out, spawnPoint == null ? new short[0] : spawnPoint);
            out.writeByte(partyCount);
            for (int i = 0; i < partyCount; i++) {
                Hero hero = heroes[i];
                writeShorts(out, hero.attrs);
                writeShorts(out, hero.stats);
                for (int k = 0; k < 5; k++) {
                    out.writeInt(hero.equipSlots[k]);
                }
                for (int k = 0; k < 8; k++) {
                    writeItem(out, hero.skills[k]);
                }
            }
            out.writeShort(Hero.nextSlotKey);
            writeItems(out, Hero.singleItems);
            writeItems(out, Hero.stackItems);
            RecordStore store = openStore(name);
            byte[] data = bytes.toByteArray();
            // The whole record is replaced.
            store.setRecord(record, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean loadRecord(String name, int record) {
        try {
            RecordStore store = openStore(name);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(record)));
            store.closeRecordStore();
            // The label only serves the save menu.
            in.readUTF();
            sceneIndex = in.readByte();
            in.readFully(flags);
            questStates = readShorts(in);
            spawnPoint = readShorts(in);
            // Length 0 means no spawn point.
            if (spawnPoint.length == 0) {
                spawnPoint = null;
            }
            checkpoint = null;
            // Fresh Hero objects, overwritten below with the saved data.
            createParty();
            Hero.singleItems.clear();
            Hero.stackItems.clear();
            // The party count comes from the save.
            partyCount = in.readByte();
            for (int i = 0; i < partyCount; i++) {
                Hero hero = heroes[i];
                hero.attrs = readShorts(in);
                hero.stats = readShorts(in);
                for (int k = 0; k < 5; k++) {
                    hero.equipSlots[k] = in.readInt();
                }
                for (int k = 0; k < 8; k++) {
                    hero.skills[k] = readItem(in);
                }
            }
            Hero.nextSlotKey = in.readShort();
            readItems(in, Hero.singleItems);
            readItems(in, Hero.stackItems);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Length first, then each short: {0, 100} is written as 2, 0, 100.
     */
    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static void writeItem(DataOutputStream out, Item item) throws IOException {
        // Category -1 stands for no item, with no fields after it.
        out.writeByte(item == null ? -1 : item.getCategory());
        if (item != null) {
            writeShorts(out, item.fields);
        }
    }

    private static Item readItem(DataInputStream in) throws IOException {
        byte category = in.readByte();
        if (category < 0) {
            return null;
        }
        short[] fields = readShorts(in);
        // create gives the object; the saved fields, with count and key, then replace its own.
        Item item = Item.create(category, fields[1]);
        item.fields = fields;
        return item;
    }

    private static void writeItems(DataOutputStream out, Hashtable items) throws IOException {
        // Count, then key and item per entry; keys are saved, so the table's order does not
        // matter.
        out.writeShort(items.size());
        for (Enumeration keys = items.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            writeItem(out, (Item) items.get(key));
        }
    }

    private static void readItems(DataInputStream in, Hashtable items) throws IOException {
        // Each item goes back under its saved key.
        for (int n = in.readShort(); n > 0; n--) {
            String key = in.readUTF();
            items.put(key, readItem(in));
        }
    }
}
