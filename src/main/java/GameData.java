import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's data tables, and the reading of its resource files.
 */
public final class GameData {
    /** Bank table of the game's sprites (anim.bin), active whenever no UI animation draws. */
    public static AnimBuffer[] defaultBuffers = new AnimBuffer[16];

    /** Opens /bin/name, read whole into memory so that read and skip always get every byte. */
    public static DataInputStream openResource(String name) throws IOException {
        // The absolute path reads /bin/name from the application's resources.
        InputStream in = "".getClass().getResourceAsStream("/bin/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // A read may return fewer bytes than the buffer holds, so the loop runs until end of
        // stream (-1).
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The stream works on the copy in memory, so later reads never block or come up short.
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Reads an animation file: an animation count, a bank count, the banks, then the animations.
     * The banks go to banks[0..], and each animation whose index is in ids to anims[index].
     */
    public static void loadAnimations(String file, int[] ids, Animation[] anims, AnimBuffer[] banks) {
        try {
            DataInputStream stream = openResource(file);
            // The header gives the animation count first, but the file stores the banks first.
            short animCount = stream.readShort();
            short bankCount = stream.readShort();
            for (int i = 0; i < bankCount; i++) {
                // Banks overwrite banks[0..bankCount-1], so the array must hold bankCount entries
                // (defaultBuffers holds 16).
                banks[i] = AnimBuffer.read(stream);
            }
            for (int i = 0; i < animCount; i++) {
                // Every animation is read, wanted or not, since each one must be consumed to reach
                // the next.
                Animation anim = Animation.read(stream);
                for (int k = 0; k < ids.length; k++) {
                    if (ids[k] == i) {
                        // Each animation is kept at its file index, so anims needs a slot for the
                        // highest wanted id. Here ids 0..11 fill all 12 slots of World.animations.
                        anims[i] = anim;
                    }
                }
            }
            stream.close();
        } catch (IOException e) {
            // A read error leaves the banks and animations read so far in place, and the rest as
            // they were.
            e.printStackTrace();
        }
    }

    // ---- tables ----
    /** UI colours, indexed by the colour fields of uiform_1.bin. */
    public static int[] colors = {0x000000, 0xFFFFFF, 0x18284A, 0x7890D8, 0xF8D030, 0x404858, 0x90A0B8, 0x102038, 0xC03030, 0x30A040, 0x283C64,
            0xE07020};

    /** Names of the five equipment slots (BattleUi's equipment screen). */
    public static String[] equipSlotNames = {"武器", "护甲", "头盔", "鞋子", "饰品"};

    /** [class][0]: class name shown in messages. Class 0 is the swordsman, class 1 the mage. */
    public static String[][] heroNames = {{"剑客"}, {"法师"}};

    /** [class]: job, start level, max level, then six (skill id, start level) pairs; -1 = empty slot. */
    public static short[][] startStats = {
        {0, 1, 30, 0, 1, 3, 0, 6, 0, -1, 0, -1, 0, -1, 0},
        {1, 1, 30, 8, 1, 11, 0, 14, 0, -1, 0, -1, 0, -1, 0}
    };

    /** [class][stat 0..11] = {a, b, c, d}: value at level L is (a*L^3 + b*L^2 + c*L + d) / 100. */
    public static short[][][] statTable = {
        {{0, 0, 20, 1180}, {0, 0, 0, 0}, {0, 0, 1500, 10500}, {0, 0, 0, 0}, {0, 0, 300, 2700}, {0, 0, 200, 1600},
         {0, 0, 100, 500}, {0, 0, 50, 450}, {0, 0, 100, 300}, {0, 0, 0, 500}, {0, 0, 0, 500}, {0, 1000, 2000, 2000}},
        {{0, 0, 20, 980}, {0, 0, 0, 0}, {0, 0, 1000, 7000}, {0, 0, 0, 0}, {0, 0, 800, 5200}, {0, 0, 100, 900},
         {0, 0, 50, 350}, {0, 0, 250, 1750}, {0, 0, 150, 650}, {0, 0, 0, 300}, {0, 0, 0, 500}, {0, 1000, 2000, 2000}}
    };

    /** [class][0..4]: equipment worn at the start (equipInfo ids, -1 = none). */
    public static short[][] startItems = {{0, 1, -1, -1, -1}, {2, 3, -1, -1, -1}};

    /** [class]: starting consumables as (itemInfo id, count) pairs, shared by the party. */
    public static short[][] startConsumables = {{0, 3, 2, 1, 4, 1}, {1, 3, 5, 2}};

    /** [class][0]: the starting weapon. */
    public static short[][] weaponIds = {{0}, {2}};

    /**
     * Equipment records: kind (slot 0..4), icon, level needed, price, job mask (bit = job).
     * 0 铁剑, 1 皮甲 (swordsman), 2 木杖, 3 布袍 (mage), 4 精钢剑 (swordsman, level 3), 5 秘银法杖 (mage, level 3).
     */
    public static short[][] equipInfo = {
        {0, 0, 1, 60, 1}, {1, 1, 1, 50, 1}, {0, 2, 1, 50, 2}, {1, 3, 1, 40, 2}, {0, 4, 3, 200, 1}, {0, 5, 3, 220, 2}
    };

    /** Equipment stat deltas, indexed like Actor.stats. */
    public static short[][] equipEffects = {
        {0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0},
        {0, 0, 20, 0, 0, 0, 4, 0, 2, 0, 0, 0},
        {0, 0, 0, 0, 10, 3, 0, 5, 0, 0, 0, 0},
        {0, 0, 10, 0, 10, 0, 3, 0, 3, 0, 0, 0},
        {0, 0, 0, 0, 0, 14, 0, 0, 0, 3, 0, 0},
        {0, 0, 0, 0, 20, 4, 0, 15, 2, 0, 0, 0}
    };

    /**
     * [equipInfo id] = {name, description}. Rows follow equipInfo and equipEffects, so row 4 精钢剑
     * gives 14 at effect index 5 and 3 at index 9, as its text says.
     */
    public static String[][] equipTexts = {
        {"铁剑", "普通的铁剑，攻击+6"},
        {"皮甲", "结实的皮甲，生命+20，防御+4"},
        {"木杖", "桃木法杖，法术攻击+5"},
        {"布袍", "轻便的布袍，生命+10，防御+3"},
        {"精钢剑", "精钢锻造的利剑，攻击+14，暴击+3"},
        {"秘银法杖", "镶着秘银的法杖，法术攻击+15"}
    };

    /**
     * Consumable records: kind (0 anywhere, 2 battle only, 3 field only, 4 key item), icon, target
     * mode, price, user animation, target animation, modifier ticks.
     * 0 金创药, 1 回气丹, 2 还魂丹, 3 经验果, 4 霹雳弹, 5 解毒丹, 6 草药 (key item).
     */
    public static short[][] itemInfo = {
        {0, 8, 0, 20, -1, 2, 0},
        {0, 9, 0, 30, -1, 2, 0},
        {0, 10, 5, 100, -1, 2, 0},
        {3, 11, 0, 300, -1, -1, 0},
        {2, 12, 3, 50, -1, 6, 200},
        {0, 13, 0, 15, -1, 2, 0},
        {4, 14, 4, 0, -1, -1, 0}
    };

    /** Consumable effects: [1] HP, [3] MP (<0 = percent of the maximum), [11] EXP; others are timed modifiers. */
    public static short[][] itemEffects = {
        {0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, -50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100},
        {0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    /** Consumable buff pairs (buff id, 1 add / -1 remove). */
    public static short[][] itemBuffs = {{}, {}, {}, {}, {0, 1}, {0, -1, 1, -1}, {}};

    /** {name, description} or {name, description, detail}. */
    public static String[][] itemTexts = {
        {"金创药", "恢复50点生命"},
        {"回气丹", "恢复30点法力"},
        {"还魂丹", "复活一名倒下的同伴，并恢复一半生命"},
        {"经验果", "食用后获得100点经验，战斗中不能使用"},
        {"霹雳弹", "战斗中使用，使全体敌人中毒并降低防御"},
        {"解毒丹", "解除中毒和减速"},
        {"草药", "村长托付的草药", "猎人采来的草药，要带回去交给村长。"}
    };

    /** Shop lists: list id (BattleUi loads 9 and 10), item category, then the ids on sale. */
    public static short[][] shopLists = {{9, 0, 0, 1, 2, 3, 4, 5}, {10, 1, 0, 1, 2, 3, 4, 5}};

    /**
     * Skill level records: kind (0 = learned by level), icon, hero level for this skill level,
     * target mode, user animation, target animation, 0, modifier ticks, 0, MP cost (<0 = percent),
     * buff chance %.
     * 0-2 剑气斩, 3-5 旋风斩, 6-7 战吼 (swordsman); 8-10 火球术, 11-13 治愈术, 14-15 冰风暴 (mage);
     * 16 撕咬 (恶狼), 17 粘液 (史莱姆); 18 合体技; 19 暴怒技.
     */
    public static short[][] skillInfo = {
        {0, 16, 1, 2, -1, 0, 0, 0, 0, 5, 0}, {0, 16, 5, 2, -1, 0, 0, 0, 0, 6, 0}, {0, 16, 10, 2, -1, 0, 0, 0, 0, 8, 0},
        {0, 17, 3, 3, -1, 5, 0, 0, 0, 10, 0}, {0, 17, 8, 3, -1, 5, 0, 0, 0, 12, 0}, {0, 17, 14, 3, -1, 5, 0, 0, 0, 15, 0},
        {0, 18, 6, 4, -1, 2, 0, 0, 0, 8, 0}, {0, 18, 12, 4, -1, 2, 0, 0, 0, 10, 0},
        {0, 19, 1, 2, -1, 1, 0, 0, 0, 6, 0}, {0, 19, 5, 2, -1, 1, 0, 0, 0, 8, 0}, {0, 19, 10, 2, -1, 1, 0, 0, 0, 10, 0},
        {0, 20, 2, 0, -1, 2, 0, 0, 0, 8, 0}, {0, 20, 7, 0, -1, 2, 0, 0, 0, 10, 0}, {0, 20, 13, 0, -1, 2, 0, 0, 0, 12, 0},
        {0, 21, 6, 3, -1, 3, 0, 0, 0, 15, 0}, {0, 21, 15, 3, -1, 3, 0, 0, 0, 20, 0},
        {1, 22, 0, 2, -1, 7, 0, 0, 0, 0, 40}, {1, 23, 0, 2, -1, 7, 0, 0, 0, 5, 50},
        {1, 24, 1, 2, -1, 0, 0, 0, 0, 0, 0}, {1, 25, 1, 2, -1, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Skill effects, indexed like Actor.stats: [1] > 0 physical power bonus (< 0 direct damage),
     * [3] > 0 magic power bonus; for own-side modes [1]/[3] restore HP/MP when [8] != 0, [9] attack
     * bonus, [10] speed bonus.
     */
    public static short[][] skillEffects = {
        {0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0},
        {0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 25, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 38, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 40, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0}, {0, 70, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0}, {0, 110, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0},
        {0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 22, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    /** Skill buff pairs (buff id, 1 add / -1 remove). */
    public static short[][] skillBuffs = {{}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {0, 1}, {1, 1}, {}, {}};

    /** [record] = {name, description}. */
    public static String[][] skillNames = {
        {"剑气斩", "以剑气斩击一名敌人"}, {"剑气斩", "以剑气斩击一名敌人，威力提升"}, {"剑气斩", "以剑气斩击一名敌人，威力大增"},
        {"旋风斩", "旋身挥剑，攻击全体敌人"}, {"旋风斩", "旋身挥剑，攻击全体敌人，威力提升"}, {"旋风斩", "旋身挥剑，攻击全体敌人，威力大增"},
        {"战吼", "振奋士气，自身攻击+8"}, {"战吼", "振奋士气，自身攻击+15"},
        {"火球术", "召唤火球攻击一名敌人"}, {"火球术", "召唤火球攻击一名敌人，威力提升"}, {"火球术", "召唤火球攻击一名敌人，威力大增"},
        {"治愈术", "恢复一名同伴40点生命"}, {"治愈术", "恢复一名同伴70点生命"}, {"治愈术", "恢复一名同伴110点生命"},
        {"冰风暴", "寒冰风暴攻击全体敌人"}, {"冰风暴", "寒冰风暴攻击全体敌人，威力提升"},
        {"撕咬", "狼牙撕咬，可能使人中毒"}, {"粘液", "喷出粘液，可能使人减速"},
        {"合体技", "与同伴合力攻击一名敌人"}, {"暴怒技", "释放积攒的怒气，威力随怒气层数增加"}
    };

    /** [row] = the record id of each skill level; [row][0] is the skill's id. Rows 18 and 19 are fixed. */
    public static short[][] skillTable = {
        {0, 1, 2}, {3, 4, 5}, {6, 7}, {8, 9, 10}, {11, 12, 13}, {14, 15},
        {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1},
        {18}, {19}
    };

    /** The skillTable row whose first entry is skillId, or -1. */
    public static int rowOf(int skillId) {
        // The first match wins. Rows 6 to 17 all start with -1, so rowOf(-1) gives 6.
        for (int row = 0; row < skillTable.length; row++) {
            if (skillTable[row][0] == skillId) {
                return row;
            }
        }
        return -1;
    }

    /** Buffs: icon, amount (damage per pulse or percent), type (0 damage over time, 1 slow, 2 stop), ticks. 0 中毒, 1 减速. */
    public static short[][] buffs = {{0, 3, 0, 200}, {1, 50, 1, 200}};
    /**
     * The row count of buffs and buffNames, which must stay the same length.
     */
    public static int buffCount = 2;
    /**
     * Indexed by buff id, like buffs: 中毒 deals 3 per pulse for 200 ticks, and 减速 slows by 50 % for
     * 200 ticks.
     */
    public static String[] buffNames = {"中毒", "减速"};

    /**
     * Enemy types (EnemyUnit attrs[14]): 12 stats at level 1, 12 growths per level, gold, gold
     * growth, name text id, gauge marker style, skill record, skill chance %, defend chance %.
     * 0 史莱姆 (name text 6), 1 恶狼 (name text 7).
     */
    public static short[][] enemyStats = {
        {8, 50, 50, 20, 20, 12, 4, 6, 3, 3, 0, 20, 0, 10, 10, 2, 2, 2, 1, 1, 1, 0, 0, 5, 15, 3, 6, 0, 17, 25, 10},
        {12, 80, 80, 30, 30, 18, 6, 4, 4, 8, 10, 35, 0, 15, 15, 3, 3, 3, 1, 1, 1, 0, 0, 8, 25, 5, 7, 1, 16, 30, 10}
    };

    /** [enemy type]: [7] drop chance %, [8] equipment id, [9] consumable id (-1 = none). */
    public static short[][] enemyDrops = {{0, 0, 0, 0, 0, 0, 0, 60, -1, 0}, {0, 0, 0, 0, 0, 0, 0, 40, 1, 5}};
}
