/*
 * Runs a turn-based battle as a state machine that is advanced once per frame by updateState and
 * drawn by paint. One bound Game instance carries the encounter setup in stats, which init copies
 * from its attrs. State 0 loads images and builds the allies and enemies. State 1 waits for their
 * entry animations. State 2 fills each unit's gauge until one reaches 500, then hands the turn to
 * enemy states 3–4 or player states 5–6. Every hand-off goes through changeState, state 9 plays a
 * sliding banner before moving on, and states 7–8 build the reward pages and return to the world.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Game object is an Actor so that its attrs and stats can hold the encounter setup. Its
 * overridden actor hooks below do nothing, and the battle itself runs in static fields and static
 * methods.
 */
public final class Game extends Actor {
   /**
    * Centre points of the unit slots, indexed [side][count - 1][2 * slot] for x and [2 * slot + 1]
    * for y, with side 0 for allies and side 1 for enemies, in the layout that buildPositionTable
    * produces.
    */
   public static short[][][] positions;
   /**
    * Every battle unit, allies first and then enemies, rebuilt by buildUnitLists. The loops that
    * update units, paint them and play frame cues walk this array.
    */
   public static Actor[] units;
   private static Actor[] enemies;
   public static Actor[] allies;
   /**
    * 100 while both sides still have a unit without flag 256. 101 when no ally lacks flag 256, 102
    * when no enemy lacks it, and 103 after a successful escape. finishBattle and endBattleScene
    * branch on this value.
    */
   private static int battleResult;

   /**
    * timers[0] counts frames since the last changeState. timers[1] is the pause before gauges fill
    * again after an action. timers[2] counts down a dialog drawn in state 2. timers[3] and
    * timers[4] are the offset and direction used by paintShake.
    */
   private static int[] timers = new int[10];
   /**
    * The state being left by the latest changeState, recorded before its exit work runs.
    */
   private static byte previousState;
   private static byte state;
   /**
    * The target state, stored before the entry work runs. state only takes this value once the
    * entry switch has finished.
    */
   private static byte nextState;
   private static Game instance;
   /**
    * Index of the World flag that endBattleScene writes the outcome into, or -1 for none.
    * resetBattle sets it back to -1, so setOutcomeFlag has to be called after resetBattle.
    */
   private static int outcomeFlag;
   private static Image backImage;
   /**
    * Index of the unit whose turn it is. It points into allies during states 5 and 6 and into
    * enemies during states 3 and 4.
    */
   public static int activeIndex;
   /**
    * Side-relative index of the single target, parsed from targetLabels, or -1 when no single
    * target is chosen. paint uses it to draw the attacker beside that unit.
    */
   private static int targetIndex;
   /**
    * Position in targets of the entry now selected. Player input wraps it around at both ends.
    */
   private static int selectionIndex;
   public static Actor selectedUnit;
   /**
    * Units the pending action applies to. targetLabels holds, at the same positions, each unit's
    * index within its own side as a String.
    */
   public static Vector targets = new Vector();
   private static Vector targetLabels = new Vector();
   /**
    * Action arrays share one layout: [0] kind (0 plain hit, 1 skill, 2 item, 3 defend, 4 escape,
    * as dispatched below), [1] skill or item id, [2] targeting mode, [3] user animation, [4]
    * target animation (-1 for none), [5] phase base or skill slot.
    */
   public static final int[] attackCommand = new int[]{0, -1, 2, -1, -1, 0};
   public static final int[] defendCommand = new int[]{3, -1, -1, -1, -1, 0};
   public static final int[] escapeCommand = new int[]{4, -1, -1, -1, -1, 0};
   /**
    * attackAnim is started when the actor begins its action, and skillAnim on targets at frame
    * event 3. updateAnims reads their sprite ids as cue numbers.
    */
   private static Animation2 attackAnim;
   private static Animation2 skillAnim;
   /**
    * Targeting mode copied from pendingAction[2]. 0 and 1 pick one or all of the actor's own side,
    * 2 and 3 one or all of the other side, and 4 the actor itself. 5 and 6 pick one or all
    * own-side units with flag 512 or 256.
    */
   public static int actionType;
   /**
    * The action being chosen or carried out. Entering state 3 clears it, and so does leaving state
    * 6.
    */
   private static int[] pendingAction;
   /**
    * Set by checkBattleEnd once either side has no unit free of both flags 512 and 256. From then
    * on updateGauges stops filling gauges.
    */
   private static boolean battleOver;
   /**
    * Icons that are loaded on frame 1 of state 0 together with the World number images, and
    * dropped by releaseResources.
    */
   public static Image hpIcon;
   public static Image mpIcon;
   public static Image baoIcon;
   /**
    * The World mode saved on entering state 0. endBattleScene restores it after a type 0
    * encounter. It is -1 before any battle.
    */
   private static int savedScene = -1;
   /**
    * Units whose entry animation finished during state 1, each added once.
    */
   private static Vector finishedUnits;
   /**
    * The state that the state 9 banner hands over to when it ends.
    */
   private static byte messageNextState;
   private static int titleX;
   private static int subtitleX;
   /**
    * Frames the banner holds still between sliding in and sliding out.
    */
   private static int countdown;
   private static int introPhase;
   private static String titleText;
   private static String subtitleText;
   /**
    * 0 until the first player turn of a battle. State 5 raises World flag 22 only while it is
    * still 0.
    */
   private static int battlePhase = 0;
   /**
    * Frames spent in state 5 before the command menu opens. The menu activates at 8.
    * enemyWaitFrames does the same for state 3.
    */
   private static int selectFrames;
   private static int enemyWaitFrames;
   private static boolean playerMenuActive;
   private static boolean enemyReady;
   /**
    * 0 while the command menu is shown and 1 while a target is being picked. It is set only
    * through setSelectionMode.
    */
   private static int selectionMode;
   /**
    * Set while the player picks an all-ally mode 1 or 6. updatePlayerAction then waits for every
    * target's slot and clears it when the turn ends.
    */
   public static boolean multiTargetMode;
   /**
    * While target picking, this makes paint draw BattleUi.paintMenu instead of the target panel.
    * It is set for the modes aimed at enemies.
    */
   public static boolean showingSkill;
   /** Cleared when BattleUi opens the battle skill or item list; nothing reads it. */
   public static boolean selectionDone;
   /**
    * Positions of up to three allies, saved when a joint attack starts and written back when state
    * 6 is left.
    */
   private static int savedX0;
   private static int savedX1;
   private static int savedX2;
   private static int savedY0;
   private static int savedY1;
   private static int savedY2;
   /**
    * Vertical scroll of the current reward page in pixels. paint lowers it while the text is
    * taller than its box.
    */
   private static int scrollOffset;
   /**
    * The page of resultMessages being shown. Each key press in state 7 moves it forward.
    */
   private static int messageIndex;
   /**
    * Reward pages built by finishBattle, each made of lines that each end with '&'.
    */
   private static Vector resultMessages = new Vector();
   private static Vector itemLines = new Vector();
   private static Vector expLines = new Vector();
   private static Vector skillLines = new Vector();
   /**
    * Allocated with 500 empty rows by resetBattle on first use and dropped by releaseResources.
    */
   private static int[][] tileCache;

   /**
    * Copies attrs[16..28] into stats[25..37], where the rest of the class reads them. stats[25]
    * picks the backdrop, stats[26] switches special encounter rules, and stats[27] controls random
    * enemy picks. stats[28..35] are four enemy id and level pairs, stats[36] chooses where enemies
    * come from, and stats[37] names a World flag to increment after a win.
    */
   public final void init() {
      this.stats = new short[38];
      this.stats[25] = this.attrs[16];
      this.stats[26] = this.attrs[17];
      this.stats[27] = this.attrs[18];
      this.stats[28] = this.attrs[19];
      this.stats[29] = this.attrs[20];
      this.stats[30] = this.attrs[21];
      this.stats[31] = this.attrs[22];
      this.stats[32] = this.attrs[23];
      this.stats[33] = this.attrs[24];
      this.stats[34] = this.attrs[25];
      this.stats[35] = this.attrs[26];
      this.stats[36] = this.attrs[27];
      this.stats[37] = this.attrs[28];
   }

   public final byte[][] buildTable() {
      return null;
   }

   public final void refresh() {
   }

   public final void applyEffect(int value, boolean flag) {
   }

   public final byte updateByState() {
      return 0;
   }

   public final void paint(Graphics g, int x, int y) {
   }

   /**
    * Must run before resetBattle, which does nothing while instance is null, and before any code
    * reads instance.stats.
    */
   public final void bindInstance() {
      instance = this;
   }

   /**
    * Reads the four id/level pairs at stats[28..35], skips pairs whose id is -1, and returns null
    * when none are left. Each pair taken is removed from both lists, so no pair is used twice.
    */
   private Vector buildEnemyList() {
      Vector enemyIds = new Vector();
      Vector enemyLevels = new Vector();

      for(int slot = 28; slot <= 34; slot += 2) {
         if (this.stats[slot] != -1) {
            enemyIds.addElement(String.valueOf(this.stats[slot]));
            enemyLevels.addElement(String.valueOf(this.stats[slot + 1]));
         }
      }

      int count = enemyIds.size();
      if (count == 0) {
         return null;
      } else {
         // stats[27] == 0 picks a random number of enemies in random order
         if (this.stats[27] == 0) {
            // Random mode draws the enemy count with randomInt(count) + 1. Each later pick then
            // comes from the pairs that are left.
            count = GraphicsUtil.randomInt(count) + 1;
         }

         Vector enemyList = new Vector();

         while(count-- > 0) {
            // pick stays 0 outside random mode. Removing element 0 each time therefore walks the
            // pairs in slot order and takes all of them.
            int pick = 0;
            if (this.stats[27] == 0) {
               pick = GraphicsUtil.randomInt(enemyIds.size());
            }

            int enemyId = Integer.parseInt((String)enemyIds.elementAt(pick));
            int level = Integer.parseInt((String)enemyLevels.elementAt(pick));
            enemyIds.removeElementAt(pick);
            enemyLevels.removeElementAt(pick);
            Actor enemy;
            // With stats[36] == 1 the stored id indexes World.partyIds and a new unit is created
            // from it. Otherwise the id names a World entity directly.
            if (this.stats[36] == 1) {
               enemy = World.createUnit(World.partyIds[enemyId], false);
            } else {
               enemy = World.getEntity(enemyId);
            }

            // A null unit is skipped, so the list can be shorter than the count that was drawn.
            if (enemy != null) {
               enemyList.addElement(enemy);
               enemy.setFacing((short)0);
               enemy.setAction((short)5);
               enemy.applyEffect(level, false);
               // The gauge starts at zero. After respawn, stats[1] and stats[3] are raised to the
               // values held in stats[2] and stats[4].
               enemy.stats[20] = 0;
               enemy.respawn();
               enemy.stats[1] = enemy.stats[2];
               enemy.stats[3] = enemy.stats[4];
               // Encounter type 3 gives every enemy flag 2048. applyAction ignores any hit aimed
               // at a unit with that flag.
               switch(instance.stats[26]) {
               case 3:
                  enemy.setFlags(2048);
                  break;
               default:
                  break;
               }
            }
         }

         return enemyList;
      }
   }

   /**
    * Builds the slot-centre table from BattleUi layouts 262144 + 0..3 for allies and 262144 + 4..7
    * for enemies, one layout per party size from 1 to 4. Each rect is {x, y, w, h} and is stored
    * as its centre (x + w / 2, y + h / 2). For example, the rect {10, 20, 30, 40} gives (25, 40).
    */
   public static short[][][] buildPositionTable() {
      short[][][] table = new short[2][4][8];
      int layoutIndex = 0;

      for(int size = 0; size < table[0].length; ++size) {
         int[][] rects = BattleUi.getRects(layoutIndex + 262144);

         for(int k = 0; k < rects.length; ++k) {
            table[0][size][k << 1] = (short)(rects[k][0] + rects[k][2] / 2);
            table[0][size][(k << 1) + 1] = (short)(rects[k][1] + rects[k][3] / 2);
         }
         layoutIndex++;
      }

      for(int size = 0; size < table[1].length; ++size) {
         int[][] rects = BattleUi.getRects(layoutIndex + 262144);

         for(int k = 0; k < rects.length; ++k) {
            table[1][size][k << 1] = (short)(rects[k][0] + rects[k][2] / 2);
            table[1][size][(k << 1) + 1] = (short)(rects[k][1] + rects[k][3] / 2);
         }
         layoutIndex++;
      }

      return table;
   }

   /**
    * Counts two things per side: units free of both flags 512 and 256, and units free of flag 256.
    * battleOver comes from the first count and battleResult from the second. Allies are tested
    * first, so if both sides have none left the result is 101. Example: two allies, one with flag
    * 256 and one with flag 512, give 0 and 1. battleOver turns true, but the result stays 100
    * unless the enemies have none.
    */
   private static boolean checkBattleEnd() {
      int activeAllies = 0;
      int activeEnemies = 0;
      int livingAllies = 0;
      int livingEnemies = 0;

      for(int i = 0; i < allies.length; ++i) {
         Actor ally;
         if (!(ally = allies[i]).hasFlag(512) && !ally.hasFlag(256)) {
            ++activeAllies;
         }

         if (!ally.hasFlag(256)) {
            ++livingAllies;
         }
      }

      for(int i = 0; i < enemies.length; ++i) {
         Actor enemy;
         if (!(enemy = enemies[i]).hasFlag(512) && !enemy.hasFlag(256)) {
            ++activeEnemies;
         }

         if (!enemy.hasFlag(256)) {
            ++livingEnemies;
         }
      }

      if (activeAllies == 0 || activeEnemies == 0) {
         battleOver = true;
      }

      if (livingAllies == 0) {
         battleResult = 101;
      } else if (livingEnemies == 0) {
         battleResult = 102;
      } else {
         battleResult = 100;
      }

      return battleResult != 100;
   }

   /**
    * Applies one action from attacker to one target. It returns false only when the target has
    * flag 2048 or evades a plain hit; every other path, unknown kinds included, returns true.
    * Callers run it once per target when the actor reaches frame event 2.
    */
   private static boolean applyAction(Actor attacker, Actor target, int[] action) {
      int kind = action[0];
      int skillId = action[1];
      switch(kind) {
      case 0: {
         if (target.hasFlag(2048)) {
            return false;
         }

         // Evasion is rolled first with chance(stats[10]), so an evaded hit never reaches the
         // critical roll.
         if (GraphicsUtil.chance(target.stats[10])) {
            target.addMessage(0, "\u95ea\u907f");
            return false;
         }

         short critChance = attacker.stats[9];
         int power;
         // BattleUi.critical replaces the power with 100 times stats[23]. updatePlayerAction
         // clears the flag after the hit lands.
         if (BattleUi.critical) {
            power = 100 * attacker.stats[23];
         } else {
            power = attacker.stats[5];
         }

         short defense = target.stats[6];
         boolean doubled = false;
         // chance(stats[9]) doubles the power, so 40 becomes 80, and marks the hit for the '*'
         // message prefix.
         if (GraphicsUtil.chance(critChance)) {
            power <<= 1;
            doubled = true;
         }

         int dealt;
         // applyHit returns the amount dealt, and zero adds no message. The shown number is
         // -dealt. It gets a '$' prefix for any Hero target, whether doubled or not, and a '*'
         // prefix for a doubled hit on any other target.
         if ((dealt = target.applyHit(power, defense)) != 0) {
            if (doubled) {
               if (target instanceof Hero) {
                  target.addMessage(0, "$" + String.valueOf(-dealt));
               } else {
                  target.addMessage(0, "*" + String.valueOf(-dealt));
               }
            } else if (target instanceof Hero) {
               target.addMessage(0, "$" + String.valueOf(-dealt));
            } else {
               target.addMessage(0, String.valueOf(-dealt));
            }
         }

         // The target plays reaction action 12 while canAct still holds, and action 10 otherwise.
         if (target.canAct()) {
            target.setAction((short)12);
            break;
         }
         target.setAction((short)10);
         break;
      }
      case 1: {
         // For skills, applyStats and the buff table run for every targeting mode before the
         // mode-specific part.
         short[] skillInfo = GameData.skillInfo[skillId];
         short[] effect = GameData.skillEffects[skillId];
         int targetMode = action[2];

         target.applyStats(skillInfo[7], effect);
         short[] buffs = GameData.skillBuffs[skillId];

         // skillBuffs holds pairs of buff id and direction. Direction 1 tries to add the buff with
         // chance skillInfo[10], direction -1 removes it, and each success adds a message.
         for(int k = 0; k < buffs.length; k += 2) {
            if (buffs[k + 1] == 1) {
               if (GraphicsUtil.chance(skillInfo[10]) && target.applyBuff(buffs[k])) {
                  target.addMessage(0, "" + GameData.buffNames[buffs[k]]);
               }
            } else if (buffs[k + 1] == -1 && target.removeBuff(buffs[k])) {
               target.addMessage(0, "\u51cf" + GameData.buffNames[buffs[k]]);
            }
         }

         // Modes 0, 1 and 4 work on the user's own side. A nonzero effect[8] applies the stat
         // delta, while effect[9] and effect[10] only add messages here.
         switch(targetMode) {
         case 0:
         case 1:
         case 4:
            if (effect[8] != 0) {
               target.applyDelta(effect, true, true, true);
            }

            if (effect[9] != 0) {
               target.addMessage(0, "\u653b\u51fb+" + effect[9]);
            }

            if (effect[10] != 0) {
               target.addMessage(0, "\u901f\u5ea6+" + effect[10]);
            }
            break;
         case 2:
         case 3: {
            if (target.hasFlag(2048)) {
               return false;
            }

            boolean doubled = false;
            int dealt;
            // A negative effect[1] changes health directly. For example, effect[1] = -15 calls
            // addHealth(-15), and the message shows -15.
            if (effect[1] < 0) {
               short amount;
               if ((amount = effect[1]) == 0) {
                  amount = -1;
               }
               target.addHealth(amount);
               dealt = -amount;
            } else {
               int power = 0;
               short defense = 0;
               // Otherwise a positive effect[1] is added to stats[5] and checked against stats[6],
               // or a positive effect[3] is added to stats[7] and checked against stats[8]. With
               // both zero the hit uses power 0 against defense 0. Example: stats[7] of 30 and
               // effect[3] of 20 give power 50.
               if (effect[1] > 0) {
                  power = attacker.stats[5] + effect[1];
                  defense = target.stats[6];
               } else if (effect[3] > 0) {
                  power = attacker.stats[7] + effect[3];
                  defense = target.stats[8];
               }

               // A critical overrides both sides of the hit: power becomes 100 * stats[23] against
               // a fixed defense of 3.
               if (BattleUi.critical) {
                  power = 100 * attacker.stats[23];
                  defense = 3;
               }

               if (GraphicsUtil.chance(attacker.stats[9])) {
                  power <<= 1;
                  doubled = true;
               }

               dealt = target.applyHit(power, defense);
            }

            if (dealt != 0) {
               if (doubled) {
                  if (target instanceof Hero) {
                     target.addMessage(0, "$" + String.valueOf(-dealt));
                  } else {
                     target.addMessage(0, "*" + String.valueOf(-dealt));
                  }
               } else if (target instanceof Hero) {
                  target.addMessage(0, "$" + String.valueOf(-dealt));
               } else {
                  target.addMessage(0, String.valueOf(-dealt));
               }
            }

            if (target.canAct()) {
               target.setAction((short)12);
               break;
            }
            target.setAction((short)10);
            break;
         }
         // Modes 5 and 6 call revive before the delta, and pass false as the second applyDelta
         // flag, where modes 0, 1 and 4 pass true.
         case 5:
         case 6:
            target.revive();
            target.applyDelta(effect, true, false, true);
            break;
         default:
            break;
         }
         break;
      }
      default:
         break;
      }

      return true;
   }

   /**
    * Hands item use to Hero.useItem and returns its result. isLast is passed through; callers pass
    * 1 only for the final target of a group.
    */
   private static boolean applyItem(Actor target, int[] action, int isLast) {
      int itemId = action[1];
      boolean showDelta = true;
      // Modes 2 and 3 aim at the opposing side, so useItem gets showDelta false for them.
      if (action[2] == 2 || action[2] == 3) {
         showDelta = false;
      }

      boolean used = Hero.useItem(target, itemId, isLast, showDelta);
      // Enemy targets also play the hit reaction: action 12 while they canAct, otherwise action
      // 10.
      if (target instanceof EnemyUnit) {
         if (target.canAct()) {
            target.setAction((short)12);
         } else {
            target.setAction((short)10);
         }
      }

      return used;
   }

   /**
    * Returns null when no map is loaded (mapId -1) or when the chosen animation id is -1. With no
    * target, action[3] plays on the user. With a target, action[4] plays on that target. The
    * effect is placed at the anchor's attrs[8] and attrs[9] with the anchor's attrs[4].
    */
   private static Animation2 startAnim(Actor user, int[] action, Actor target) {
      short mapId;
      if ((mapId = World.mapId) == -1) {
         return null;
      }

      int animId;
      Actor anchor;
      if (target == null) {
         animId = action[3];
         anchor = user;
      } else {
         animId = action[4];
         anchor = target;
      }

      if (animId != -1) {
         return anchor.addEffect(mapId, (short)animId, anchor.attrs[8], anchor.attrs[9], 0, 0, false, (byte)1, anchor.attrs[4]);
      }
      return null;
   }

   /**
    * Resets the per-state frame counter, then runs exit work for the state being left; only state
    * 6 has any. It then stores the target in nextState, runs the entry work and assigns state
    * last, so code inside the entry work still sees the old state. Nested calls from entry work,
    * such as finishBattle, run inside this order.
    */
   private static final void changeState(byte newState) {
      timers[0] = 0;
      switch(previousState = state) {
      case 6:
         // Leaving state 6 drops the finished action, its selection and its targets, so the next
         // turn starts empty.
         pendingAction = null;
         selectionIndex = 0;
         selectedUnit = null;
         targets.removeAllElements();
         // put the partners of a joint attack back where they stood
         if (BattleUi.multiTarget) {
            if (allies.length == 2) {
               if (activeIndex == 0) {
                  allies[1].attrs[8] = (short)savedX1;
                  allies[1].attrs[9] = (short)savedY1;
               } else {
                  allies[0].attrs[8] = (short)savedX0;
                  allies[0].attrs[9] = (short)savedY0;
               }
            }

            if (allies.length == 3) {
               if (activeIndex == 0) {
                  allies[1].attrs[8] = (short)savedX1;
                  allies[1].attrs[9] = (short)savedY1;
                  allies[2].attrs[8] = (short)savedX2;
                  allies[2].attrs[9] = (short)savedY2;
               } else if (activeIndex == 1) {
                  allies[0].attrs[8] = (short)savedX0;
                  allies[0].attrs[9] = (short)savedY0;
                  allies[2].attrs[8] = (short)savedX2;
                  allies[2].attrs[9] = (short)savedY2;
               } else {
                  allies[0].attrs[8] = (short)savedX0;
                  allies[0].attrs[9] = (short)savedY0;
                  allies[1].attrs[8] = (short)savedX1;
                  allies[1].attrs[9] = (short)savedY1;
               }
            }
         }

         // multiTarget is cleared only after the restore above, because the restore is skipped
         // once it is false.
         BattleUi.multiTarget = false;
         break;
      default:
         break;
      }

      nextState = newState;
      switch(newState) {
      // Entering the battle fades out, saves the World mode in savedScene for the return, stops
      // that mode's player and player 8, and switches the World to mode 6.
      case 0:
         World.fadeTo(-1, 15);
         savedScene = World.mode;
         SoundManager.stopPlayer(World.mode);
         SoundManager.stopPlayer(8);
         World.setWorldMode(6);
         World.mode = 6;
         battlePhase = 0;
         break;
      // Every unit is set to action 5, and waitForUnitsReady counts them as their animations end.
      case 1:
         if (finishedUnits == null) {
            finishedUnits = new Vector();
         }

         finishedUnits.removeAllElements();

         for(int i = 0; i < units.length; ++i) {
            units[i].setAction((short)5);
         }
         break;
      case 2:
         clearWaitFlags();
         break;
      // Enemy turn: clears the previous choice and starts the 8-frame delay counted in
      // selectEnemyAction.
      case 3:
         actionType = -1;
         pendingAction = null;
         enemies[activeIndex].setAction((short)6);
         enemyWaitFrames = 0;
         enemyReady = false;
         break;
      // Enemy action: starts the user animation. For kinds 0 and 1 it also sets the phase,
      // pendingAction[5] for hits and pendingAction[5] + 1 for skills, and action 9. Other kinds
      // get no phase.
      case 4: {
         attackAnim = null;
         skillAnim = null;
         Actor enemy;
         attackAnim = startAnim(enemy = enemies[activeIndex], pendingAction, null);
         switch(pendingAction[0]) {
         case 0:
            enemy.phase = (byte)pendingAction[5];
            enemy.setAction((short)9);
            break;
         case 1:
            enemy.phase = (byte)(pendingAction[5] + 1);
            enemy.setAction((short)9);
            break;
         default:
            break;
         }
         break;
      }
      // Player turn: resets the menu timing, raises World flag 22 only on the battle's first
      // player turn, selects the active hero in BattleUi and opens its state 120.
      case 5:
         showingSkill = false;
         selectFrames = 0;
         playerMenuActive = false;
         if (battlePhase == 0) {
            World.flags[22] = 1;
         }

         battlePhase = 1;
         setSelectionMode(0);
         BattleUi.setPlayer((Hero)allies[activeIndex]);
         BattleUi.changeState(120);
         break;
      case 6: {
         attackAnim = null;
         skillAnim = null;
         // A hero that fell (Hero.onState12) leaves its finished-slot flag set; the action must
         // wait for flags raised from now on.
         Actor.slotFinished[2] = Actor.slotFinished[1] = Actor.slotFinished[0] = false;
         Actor hero = allies[activeIndex];
         Actor partner1 = null;
         Actor partner2 = null;
         // A joint attack saves every ally's position for the restore on leaving state 6. It sets
         // stats[41] to 2 on the active hero and 1 on each partner, and sets refreshBars so that
         // clearWaitFlags and paintGaugeBar reset gauges afterwards.
         if (BattleUi.multiTarget) {
            BattleUi.refreshBars = true;
            hero.stats[41] = 2;
            if (allies.length != 1) {
               if (allies.length == 2) {
                  if (activeIndex == 0) {
                     partner1 = allies[1];
                  }
                  if (activeIndex == 1) {
                     partner1 = allies[0];
                  }
                  savedX0 = allies[0].attrs[8];
                  savedX1 = allies[1].attrs[8];
                  savedY0 = allies[0].attrs[9];
                  savedY1 = allies[1].attrs[9];
                  partner1.stats[41] = 1;
               } else if (allies.length == 3) {
                  if (activeIndex == 0) {
                     partner1 = allies[1];
                     partner2 = allies[2];
                  } else if (activeIndex == 1) {
                     partner1 = allies[0];
                     partner2 = allies[2];
                  } else if (activeIndex == 2) {
                     partner1 = allies[0];
                     partner2 = allies[1];
                  }

                  savedX0 = allies[0].attrs[8];
                  savedX1 = allies[1].attrs[8];
                  savedX2 = allies[2].attrs[8];
                  savedY0 = allies[0].attrs[9];
                  savedY1 = allies[1].attrs[9];
                  savedY2 = allies[2].attrs[9];
                  partner1.stats[41] = 1;
                  partner2.stats[41] = 1;
               }
            }
         }

         // destX and destY send the hero next to its target. For a plain hit on mode 2 it stops 15
         // px right of the target; for a skill, 20 px right of the single target, or 10 px right
         // of the first entry when there is no single target.
         attackAnim = startAnim(hero, pendingAction, null);
         switch(pendingAction[0]) {
         case 0:
            if (actionType == 2 && selectedUnit != null) {
               ((Hero)hero).destX = selectedUnit.attrs[8] + 15;
               ((Hero)hero).destY = selectedUnit.attrs[9];
            }

            hero.phase = (byte)pendingAction[5];
            hero.setAction((short)9);
            break;
         case 1:
            if (selectedUnit != null) {
               ((Hero)hero).destX = selectedUnit.attrs[8] + 20;
               ((Hero)hero).destY = selectedUnit.attrs[9];
            } else {
               ((Hero)hero).destX = ((Actor)targets.elementAt(0)).attrs[8] + 10;
               ((Hero)hero).destY = ((Actor)targets.elementAt(0)).attrs[9];
            }

            hero.phase = (byte)(pendingAction[5] + 1);
            hero.setAction((short)9);
            // A joint skill overrides the phase: 13 for the active hero and 7 for each partner
            // without flag 256.
            if (BattleUi.multiTarget) {
               hero.phase = 13;
               hero.setAction((short)9);
               if (allies.length != 1) {
                  if (allies.length == 2) {
                     if (!partner1.hasFlag(256)) {
                        partner1.phase = 7;
                        partner1.setAction((short)9);
                     }
                  } else {
                     if (!partner1.hasFlag(256)) {
                        partner1.phase = 7;
                        partner1.setAction((short)9);
                     }

                     if (!partner2.hasFlag(256)) {
                        partner2.phase = 7;
                        partner2.setAction((short)9);
                     }
                  }
               }
            }
            break;
         default:
            break;
         }
         break;
      }
      // Entering state 7 records the outcome and builds the rewards once, through finishBattle.
      case 7:
         finishBattle();
         break;
      // Leaving the battle fades back, resets the World and switches it to mode 8. endBattleScene
      // then waits for World.isReady.
      case 8:
         World.fadeTo(1, 15);
         World.mode = 6;
         World.reset();
         World.setWorldMode(8);
         break;
      default:
         break;
      }

      state = nextState;
   }

   /**
    * Has effect only when called after resetBattle, because resetBattle sets outcomeFlag back to
    * -1.
    */
   public static final void setOutcomeFlag(int flag) {
      outcomeFlag = flag;
   }

   /**
    * Builds allies from party members that have flag 8 and enemies from buildEnemyList. Each unit
    * is placed at the slot centre for its side's size, and units is filled with allies followed by
    * enemies. Returns the distinct sprite ids in first-seen order: hero attrs[17] first, then
    * enemy attrs[6], kept unique through a Vector of Strings.
    */
   private static int[] buildUnitLists() {
      Vector spriteIds = new Vector();
      int allyCount = 0;
      Vector heroList = new Vector();

      for(int i = 0; i < World.partyCount; ++i) {
         Hero hero;
         if ((hero = (Hero)World.getEntity(World.partyIds[i])) != null && hero.hasFlag(8)) {
            heroList.addElement(hero);
            // saveState here is matched by restoreState in endBattleScene.
            hero.saveState();
            hero.setFacing((short)0);
            hero.setAction((short)5);
            hero.stats[20] = 0;
            hero.attrs[6] = hero.stats[25];
            // Encounter type 2 puts flag 2048 on every hero; endBattleScene clears it again.
            switch(instance.stats[26]) {
            case 2:
               hero.setFlags(2048);
               break;
            default:
               break;
            }
         }
      }

      allies = null;
      allies = new Actor[heroList.size()];
      int slot = 0;

      // Java evaluates the setPosition arguments left to right, so slot reads x and then y. For
      // example, with three heroes, hero 1 gets positions[0][2][2] and positions[0][2][3].
      for(int i = 0; i < heroList.size(); ++i) {
         Actor unit;
         (unit = (Actor)heroList.elementAt(i)).setPosition(positions[0][heroList.size() - 1][slot++], positions[0][heroList.size() - 1][slot++]);
         allies[allyCount++] = unit;
      }

      for(int i = 0; i < allies.length; ++i) {
         String spriteId = String.valueOf(((Hero)allies[i]).attrs[17]);
         if (!spriteIds.contains(spriteId)) {
            spriteIds.addElement(spriteId);
         }
      }

      int enemyCount = 0;
      Vector enemyList = instance.buildEnemyList();
      enemies = null;
      enemies = new Actor[enemyList.size()];
      slot = 0;

      for(int i = 0; i < enemyList.size(); ++i) {
         Actor unit;
         (unit = (Actor)enemyList.elementAt(i)).setPosition(positions[1][enemyList.size() - 1][slot++], positions[1][enemyList.size() - 1][slot++]);
         enemies[enemyCount++] = unit;
      }

      for(int i = 0; i < enemies.length; ++i) {
         String spriteId = String.valueOf(enemies[i].attrs[6]);
         if (!spriteIds.contains(spriteId)) {
            spriteIds.addElement(spriteId);
         }
      }

      int unitIndex = 0;
      units = new Actor[allies.length + enemies.length];

      for(int i = 0; i < allies.length; ++i) {
         units[unitIndex++] = allies[i];
      }

      for(int i = 0; i < enemies.length; ++i) {
         units[unitIndex++] = enemies[i];
      }

      int[] result = new int[spriteIds.size()];

      for(int i = 0; i < spriteIds.size(); ++i) {
         result[i] = Integer.parseInt((String)spriteIds.elementAt(i));
      }

      return result;
   }

   /**
    * Advances each unit that has flag 8 by one frame, calling fillAnimState and then
    * updateByState.
    */
   private static void updateUnits() {
      for(int i = 0; i < units.length; ++i) {
         Actor unit;
         if ((unit = units[i]).hasFlag(8)) {
            unit.fillAnimState();
            unit.updateByState();
         }
      }
   }

   /**
    * World.drawOrder decides whether the world overlay goes under the units (1) or over them (0).
    */
   private static void paintScene(Graphics g) {
      int offsetX = World.cameraPos[0];
      int offsetY = World.cameraPos[1];
      paintBackdrop(g, offsetX, offsetY);
      if (World.drawOrder == 1) {
         World.drawOverlay(g);
      }

      paintUnits(g, offsetX, offsetY);
      if (World.drawOrder == 0) {
         World.drawOverlay(g);
      }

   }

   /**
    * When stats[25] is -1, the world map is drawn around the Game actor at (attrs[8] - 120,
    * attrs[9] - 160) plus the offset. Any other value draws backImage at the offset.
    */
   private static void paintBackdrop(Graphics g, int offsetX, int offsetY) {
      World.fillBackground(g, 0);
      if (instance.stats[25] == -1) {
         int drawX = offsetX + (instance.attrs[8] - 120);
         int drawY = offsetY + (instance.attrs[9] - 160);
         World.map.draw(g, drawX, drawY, false);
         return;
      }

      g.drawImage(backImage, offsetX, offsetY, 20);
   }

   /**
    * Only units with flag 16 are painted, each at its own position plus the camera offset.
    */
   private static void paintUnits(Graphics g, int offsetX, int offsetY) {
      for(int i = 0; i < units.length; ++i) {
         if (units[i].hasFlag(16)) {
            units[i].paint(g, units[i].attrs[8] + offsetX, units[i].attrs[9] + offsetY);
         }
      }

   }

   /**
    * Bobs an animation up and down. Starting from zero, timers[3] steps -1, -2, -3, -4. Past -3,
    * timers[4] turns positive and the offset climbs to 4, then past 3 it turns back, so the offset
    * swings between -4 and 4 by one pixel per paint.
    */
   public static void paintShake(Graphics g, int x, int y) {
      timers[3] += timers[4] > 0 ? 1 : -1;
      if (timers[3] > 3) {
         --timers[4];
      } else if (timers[3] < -3) {
         ++timers[4];
      }

      UiFormRenderer.drawAnimAt(g, 7, 5, x, y + timers[3], -1);
   }

   /**
    * Clears the outcome flag, battleOver and every timer, allocates tileCache once and enters
    * state 0. Without a bound instance it does nothing.
    */
   public static void resetBattle() {
      if (instance != null) {
         battleOver = false;
         outcomeFlag = -1;

         for(int i = 0; i < timers.length; ++i) {
            timers[i] = 0;
         }

         if (tileCache == null) {
            tileCache = new int[500][];
         }

         changeState((byte)0);
      }
   }

   /**
    * Drops the images, unit arrays, animations and cached table so they can be collected. Because
    * instance is cleared too, the next battle needs bindInstance again before resetBattle.
    */
   public static void releaseResources() {
      World.numberImage1 = null;
      World.numberImage2 = null;
      World.numberImage3 = null;
      World.numberImage4 = null;
      mpIcon = null;
      hpIcon = null;
      baoIcon = null;
      units = null;
      enemies = null;
      allies = null;
      instance = null;
      backImage = null;
      World.numberImage1 = null;
      World.numberImage2 = null;
      World.numberImage3 = null;
      World.numberImage4 = null;
      selectedUnit = null;
      targets.removeAllElements();
      targetLabels.removeAllElements();
      attackAnim = null;
      skillAnim = null;
      pendingAction = null;
      tileCache = null;
   }

   /**
    * Runs one battle frame. When instance.tryStep(true) returns true, nothing else runs this
    * frame. Otherwise the per-state frame counter is increased and the current state's update
    * runs.
    */
   public static void updateState() {
      if (instance.tryStep(true)) {
         return;
      }

      ++timers[0];
      switch(state) {
      case 0:
         // Frame 1 of state 0 loads images and builds the units once. The state then waits each
         // frame until World.isReady.
         if (timers[0] == 1) {
            if (instance.stats[25] != -1) {
               int backId;
               // -2 picks the backdrop image number with randomInt(3) instead of a fixed one.
               if ((backId = instance.stats[25]) == -2) {
                  backId = GraphicsUtil.randomInt(3);
               }

               backImage = GraphicsUtil.loadImage("BFBack_" + backId);
            } else {
               // Map backdrop: scrolls the tile map around the Game actor and covers its buffer
               // with a translucent fill.
               int scrollX = instance.attrs[8] - 120;
               int scrollY = instance.attrs[9] - 160;
               World.map.updateViewport(scrollX, scrollY, true);
               TileMap.bufferGraphics.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
               GraphicsUtil.fillAlphaRect(TileMap.bufferGraphics, 0, 0, TileMap.bufferWidth, TileMap.bufferHeight, 1342506245);
            }

            World.numberImage1 = GraphicsUtil.loadImage("number1");
            World.numberImage2 = GraphicsUtil.loadImage("number2");
            World.numberImage3 = GraphicsUtil.loadImage("number3");
            World.numberImage4 = GraphicsUtil.loadImage("number4");
            hpIcon = GraphicsUtil.loadImage("tuiHp");
            mpIcon = GraphicsUtil.loadImage("tuiMp");
            baoIcon = GraphicsUtil.loadImage("tuiBao");
            buildUnitLists();
         }

         if (World.isReady()) {
            changeState((byte)1);
         }
         break;
      case 1:
         waitForUnitsReady();
         break;
      case 2:
         updateGauges();
         break;
      case 3:
         selectEnemyAction();
         break;
      case 4:
         updateEnemyAction();
         break;
      case 5:
         updatePlayerMenu();
         break;
      case 6:
         updatePlayerAction();
         break;
      case 7:
         updateUnits();
         // After a win with reward pages, each key press shows the next page. Past the last page
         // the battle ends, and World flag stats[37] is increased unless stats[37] is -1.
         if (battleResult == 102 && resultMessages.size() > 0) {
            if (KeyInput.hasJustPressed()) {
               KeyInput.reset();
               ++messageIndex;
               scrollOffset = 0;
               if (messageIndex >= resultMessages.size()) {
                  changeState((byte)8);
                  if (instance.stats[37] != -1) {
                     World.flags[instance.stats[37]]++;
                  }
               }
            }
            break;
         }

         // timers[0] also increases at the top of updateState, so it rises by 2 per frame here. On
         // frame n the check sees 2n - 1, which first exceeds 20 on frame 11.
         if (timers[0]++ > 20) {
            changeState((byte)8);
         }
         break;
      case 8:
         endBattleScene();
         break;
      case 9:
         // Banner timing. The title moves from -20 by 30 per frame and stops at 102; the subtitle
         // moves from 260 to 136. Both arrive after 5 frames. They hold for 10 frames, then slide
         // out to 260 and -20 in 6 frames. Phase 3 hands over to messageNextState.
         switch(introPhase) {
         case 0:
            if ((titleX += 30) > 102) {
               titleX = 102;
            }

            if ((subtitleX -= 30) < 136) {
               subtitleX = 136;
            }

            if (titleX == 102 && subtitleX == 136) {
               countdown = 10;
               introPhase = 1;
            }
            break;
         case 1:
            if (countdown > 0) {
               --countdown;
            }

            if (countdown == 0) {
               introPhase = 2;
            }
            break;
         case 2:
            if ((titleX += 30) > 260) {
               titleX = 260;
            }

            if ((subtitleX -= 30) < -20) {
               subtitleX = -20;
            }

            if (titleX == 260 && subtitleX == -20) {
               introPhase = 3;
            }
            break;
         case 3:
            changeState(messageNextState);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Animation cues run only in the fighting and result states. Any exception they throw is
      // caught and ignored, so the frame still completes.
      if (state == 2 || state == 3 || state == 4 || state == 5 || state == 6 || state == 7) {
         try {
            updateAnims();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Draws the current state. States 4 and 6 draw the units themselves instead of using
    * paintUnits, so that the acting unit can appear beside its target.
    */
   public static void paint(Graphics g) {
      switch(state) {
      case 0:
         paintBackdrop(g, 0, 0);
         World.drawOverlay(g);
         break;
      case 1:
         paintScene(g);
         BattleUi.paintHud(g);
         break;
      case 2:
         paintScene(g);
         paintGaugeBar(g);
         break;
      case 3:
         // Once the enemy has picked, state 3 draws BattleUi.paintMenu instead of the field.
         if (enemyReady) {
            BattleUi.paintMenu(g);
            break;
         }
         paintScene(g);
         paintGaugeBar(g);
         break;
      case 4:
         paintBackdrop(g, World.cameraPos[0], World.cameraPos[1]);
         if (World.drawOrder == 1) {
            World.drawOverlay(g);
         }

         for(int i = 0; i < enemies.length; ++i) {
            Actor enemy;
            if ((enemy = enemies[i]).hasFlag(16)) {
               // The acting enemy is drawn 20 px to the right for a skill and not at its own spot
               // for a plain hit. A plain hit draws it 25 px left of the single target (mode 2),
               // or 15 px left of each ally free of flags 512 and 256 that has flag 8 (mode 3).
               // attrs[4] is raised to 100 for that draw and then set to 50.
               if (activeIndex == i) {
                  if (pendingAction[0] != 0 && pendingAction[0] == 1) {
                     enemy.paint(g, enemy.attrs[8] + 20, enemy.attrs[9]);
                  }
               } else {
                  enemy.paint(g, enemy.attrs[8], enemy.attrs[9]);
               }
            }
         }

         for(int i = 0; i < allies.length; ++i) {
            Actor ally;
            if ((ally = allies[i]).hasFlag(16)) {
               ally.paint(g, ally.attrs[8], ally.attrs[9]);
               if (pendingAction[0] == 0) {
                  switch(actionType) {
                  case 2:
                     if (targetIndex == i) {
                        enemies[activeIndex].attrs[4] = 100;
                        enemies[activeIndex].paint(g, ally.attrs[8] - 25, ally.attrs[9]);
                        enemies[activeIndex].attrs[4] = 50;
                     }
                     break;
                  case 3:
                     if (!ally.hasFlag(512) && !ally.hasFlag(256) && ally.hasFlag(8)) {
                        enemies[activeIndex].attrs[4] = 100;
                        enemies[activeIndex].paint(g, ally.attrs[8] - 15, ally.attrs[9]);
                        enemies[activeIndex].attrs[4] = 50;
                     }
                     break;
                  default:
                     break;
                  }
               }
            }
         }

         // Modes aimed at the enemy's own side or at itself show the ally info panel. Modes 2 and
         // 3 show the skill menu.
         switch(actionType) {
         case 0:
         case 1:
         case 4:
         case 5:
         case 6:
            BattleUi.drawAllyInfo(g);
            break;
         case 2:
            BattleUi.paintSkillMenu(g);
            break;
         case 3:
            BattleUi.paintSkillMenu(g);
            break;
         default:
            break;
         }

         if (World.drawOrder == 0) {
            World.drawOverlay(g);
         }
         break;
      case 5:
         // Until the 8-frame delay ends, the turn looks like state 2. Afterwards, selectionMode 0
         // shows the HUD and the menu. Mode 1 shows the menu when showingSkill is set, and the
         // target panel otherwise.
         if (playerMenuActive) {
            paintScene(g);
            if (selectionMode == 0) {
               BattleUi.paintHud(g);
               BattleUi.paint(g);
               break;
            }

            if (selectionMode == 1) {
               if (showingSkill) {
                  BattleUi.paintMenu(g);
                  break;
               }
               BattleUi.drawTargetPanel(g);
            }
            break;
         }

         paintScene(g);
         paintGaugeBar(g);
         break;
      case 6:
         paintBackdrop(g, World.cameraPos[0], World.cameraPos[1]);
         if (World.drawOrder == 1) {
            World.drawOverlay(g);
         }

         // For a plain hit the acting hero is not drawn at its own slot. With mode 2 it is drawn
         // at its moved position once the targeted enemy is painted. With mode 3 it is drawn over
         // each enemy free of flags 512 and 256 that has flag 8.
         for(int i = 0; i < allies.length; ++i) {
            Actor ally;
            if ((ally = allies[i]).hasFlag(16)) {
               if (activeIndex == i) {
                  if (pendingAction[0] != 0) {
                     ally.paint(g, ally.attrs[8], ally.attrs[9]);
                  }
               } else {
                  ally.paint(g, ally.attrs[8], ally.attrs[9]);
               }
            }
         }

         for(int i = 0; i < enemies.length; ++i) {
            Actor enemy;
            if ((enemy = enemies[i]).hasFlag(16)) {
               enemy.paint(g, enemy.attrs[8], enemy.attrs[9]);
               if (pendingAction[0] == 0) {
                  switch(actionType) {
                  case 2:
                     if (targetIndex == i) {
                        allies[activeIndex].attrs[4] = 100;
                        allies[activeIndex].paint(g, allies[activeIndex].attrs[8], allies[activeIndex].attrs[9]);
                        allies[activeIndex].attrs[4] = 50;
                     }
                     break;
                  case 3:
                     BattleUi.paintMenu(g);
                     if (!enemy.hasFlag(512) && !enemy.hasFlag(256) && enemy.hasFlag(8)) {
                        allies[activeIndex].paint(g, enemy.attrs[8], enemy.attrs[9]);
                     }
                     break;
                  default:
                     break;
                  }
               }
            }
         }

         if (World.drawOrder == 0) {
            World.drawOverlay(g);
         }
         break;
      case 7:
         paintBackdrop(g, 0, 0);
         BattleUi.paintHud(g);
         paintUnits(g, 0, 0);
         switch(battleResult) {
         case 101:
            g.setColor(16777215);
            BattleUi.drawDialog(g, "\u6218\u6597\u5931\u8d25", null, null);
            break;
         case 102:
            // The reward box comes from layout 196611. Its fifth entry, rect[4], is the visible
            // height used to decide scrolling.
            if (resultMessages.size() > 0 && messageIndex < resultMessages.size()) {
               String message = (String)resultMessages.elementAt(messageIndex);
               int[] rect = BattleUi.getRects(196611)[0];
               GraphicsUtil.fillAlphaRect(g, rect[0], rect[1], rect[2], rect[3], Integer.MIN_VALUE);
               BattleUi.drawTripleBorder(g, rect);
               g.setColor(16777215);
               int textHeight;
               // drawWrappedTextIn returns the text height. If that is taller than rect[4], the
               // text scrolls up 3 px per paint; once it has scrolled past its full height, it
               // restarts from rect[4].
               if ((textHeight = BattleUi.drawWrappedTextIn(g, message, scrollOffset + 3, rect, 17)) > rect[4]) {
                  scrollOffset -= 3;
               }

               if (-scrollOffset > textHeight) {
                  scrollOffset = rect[4];
               }
            }
            break;
         case 103:
            g.setColor(16777215);
            BattleUi.drawDialog(g, "\u9003\u8dd1\u6210\u529f", null, null);
            break;
         default:
            break;
         }
         break;
      case 8:
         paintBackdrop(g, 0, 0);
         BattleUi.paintHud(g);
         World.drawOverlay(g);
         break;
      case 9: {
         paintScene(g);
         // Banner: a bar filled from layout 131076, with the title in yellow just above its centre
         // line and the subtitle in white just below, at their sliding x positions.
         int[][] layout = BattleUi.getRects(131076);
         BattleUi.fillRectColor(g, layout[0], 0);
         Font font = g.getFont();
         g.setFont(UiConstants.boldFont);
         GraphicsUtil.drawOutlinedString(g, titleText, titleX, layout[0][1] + layout[0][3] / 2 - 2, 33, 16776960, 0);
         GraphicsUtil.drawOutlinedString(g, subtitleText, subtitleX, layout[0][1] + layout[0][3] / 2 + 2, 17, 16777215, 0);
         g.setFont(font);
         break;
      }
      default:
         break;
      }

      // While timers[2] is positive, state 2 shows a dialog and takes one off the count per paint.
      if (state == 2 && timers[2] > 0) {
         --timers[2];
         g.setColor(16777215);
         BattleUi.drawDialog(g, "\u9003\u8dd1\u5931\u8d25", null, null);
      }

   }

   /**
    * Advances each unit that has flag 8 and records it once its animation is done. The move to
    * state 2 needs finishedUnits to hold as many entries as units, so each unit must reach
    * isAnimDone while it has flag 8.
    */
   private static void waitForUnitsReady() {
      for(int i = 0; i < units.length; ++i) {
         Actor unit;
         if ((unit = units[i]).hasFlag(8)) {
            unit.fillAnimState();
            unit.updateByState();
            if (unit.isAnimDone() && !finishedUnits.contains(unit)) {
               finishedUnits.addElement(unit);
            }
         }
      }

      if (finishedUnits.size() == units.length) {
         changeState((byte)2);
      }

   }

   /**
    * Prepares the state 9 banner. The title starts off the left edge at -20, the subtitle off the
    * right at 260, and next is the state passed to changeState when the banner ends. Callers
    * follow this with changeState(9).
    */
   private static void beginMessage(String title, String subtitle, byte next) {
      titleX = -20;
      subtitleX = 260;
      introPhase = 0;
      titleText = title;
      subtitleText = subtitle;
      messageNextState = next;
   }

   /**
    * After a joint attack (refreshBars set), each ally's gauge restarts: the one that acted,
    * marked -1, at 0, and the others at 10. The flag is cleared so this runs only once.
    */
   private static void clearWaitFlags() {
      if (BattleUi.refreshBars) {
         BattleUi.refreshBars = false;

         for(int i = 0; i < allies.length; ++i) {
            Actor ally;
            if ((ally = allies[i]).stats[20] == -1) {
               ally.stats[20] = 0;
            } else {
               ally.stats[20] = 10;
            }
         }
      }

   }

   /**
    * Each frame, gauges fill only when the pause timers[1] has run out and the battle is not over.
    * Allies are scanned before enemies, and within a side lower indexes come first. So the first
    * unit found at 500 or more gets the turn, with its gauge set to -1 and activeIndex set to its
    * index.
    */
   private static void updateGauges() {
      if (timers[1] > 0) {
         --timers[1];
      }

      // each unit charges its gauge by stats[0]; a full gauge (500) takes the turn
      for(int i = 0; i < allies.length; ++i) {
         Actor ally;
         if ((ally = allies[i]).hasFlag(8)) {
            ally.fillAnimState();
            ally.updateByState();
            if (!ally.hasFlag(512) && !ally.hasFlag(256)) {
               if (timers[1] == 0 && !battleOver) {
                  ally.stats[20] += ally.stats[0];
                  // Example: with stats[0] = 12 from an empty gauge, 41 frames give 492 and the
                  // 42nd gives 504, which takes the turn.
                  if (ally.stats[20] >= 500) {
                     ally.stats[20] = -1;
                     activeIndex = i;
                     ally.setAction((short)6);
                     changeState((byte)5);
                     return;
                  }
               }
               ally.tickBuffs();
               ally.tickModifiers();
            }
         }
      }

      // The end check sits between the two loops. A turn handed to an ally returns before it, and
      // enemies do not charge on a frame where the allies' update already ended the battle.
      if (checkBattleEnd()) {
         changeState((byte)7);
         return;
      }

      for(int i = 0; i < enemies.length; ++i) {
         Actor enemy;
         if ((enemy = enemies[i]).hasFlag(8)) {
            enemy.fillAnimState();
            enemy.updateByState();
            if (!enemy.hasFlag(512) && !enemy.hasFlag(256)) {
               if (timers[1] == 0 && !battleOver) {
                  enemy.stats[20] += enemy.stats[0];
                  if (enemy.stats[20] >= 500) {
                     enemy.stats[20] = -1;
                     activeIndex = i;
                     enemy.setAction((short)6);
                     changeState((byte)3);
                     return;
                  }
               }
               enemy.tickBuffs();
               enemy.tickModifiers();
            }
         }
      }

      if (checkBattleEnd()) {
         changeState((byte)7);
      }
   }

   /**
    * Draws one marker per unit without flag 256 along a bar. barWidth is the cell width minus 46,
    * and a marker sits at rect[0] + 22 + stats[20] * barWidth / 500. A gauge of -1 is drawn at the
    * far end with the alternate frame, 8 further on.
    */
   private static void paintGaugeBar(Graphics g) {
      UiFormRenderer.drawCell(g, 19, 1, -1);
      int[] rect;
      int barWidth = (rect = UiFormRenderer.getRect(19, 1))[2] - 46;

      for(int i = 0; i < enemies.length; ++i) {
         Actor enemy;
         if (!(enemy = (EnemyUnit)enemies[i]).hasFlag(256)) {
            if (enemy.stats[20] == -1) {
               UiFormRenderer.drawAnimAt(g, 19, 5 + enemy.stats[24] + 8, rect[0] + barWidth + 22, rect[1] - 5, -1);
            } else {
               // Example: a 246-px cell gives barWidth 200, and a gauge of 250 places the marker
               // 100 px along.
               int offset = enemy.stats[20] * barWidth / 500;
               UiFormRenderer.drawAnimAt(g, 19, 5 + enemy.stats[24], rect[0] + offset + 22, rect[1] - 5, -1);
            }
         }
      }

      for(int i = 0; i < allies.length; ++i) {
         Actor ally;
         if (!(ally = (Hero)allies[i]).hasFlag(256)) {
            // During a joint attack, allied gauges are forced back to 0 while painting.
            if (BattleUi.refreshBars) {
               ally.stats[20] = 0;
            }

            if (ally.stats[20] == -1) {
               UiFormRenderer.drawAnimAt(g, 19, i + 2 + 8, rect[0] + barWidth + 22, rect[1] - 5, -1);
            } else {
               int offset = ally.stats[20] * barWidth / 500;
               UiFormRenderer.drawAnimAt(g, 19, i + 2, rect[0] + offset + 22, rect[1] - 5, -1);
            }
         }
      }

   }

   /**
    * After 8 frames the enemy's gauge is zeroed and decideAction is asked for an action each
    * frame. A null action returns to state 2. Plain hits and skills build the target list for
    * their mode and then go to state 4, directly for a hit or through the banner for a skill.
    */
   private static void selectEnemyAction() {
      if (++enemyWaitFrames >= 8) {
         enemies[activeIndex].stats[20] = 0;
         enemyWaitFrames = 0;
         enemyReady = true;
      }

      if (enemyReady) {
         Actor enemy;
         if ((pendingAction = ((EnemyUnit)(enemy = enemies[activeIndex])).decideAction()) != null) {
            switch(pendingAction[0]) {
            case 0:
            case 1:
               actionType = pendingAction[2];
               targets.removeAllElements();
               targetLabels.removeAllElements();
               switch(actionType) {
               case 0:
               case 1:
                  for(int i = 0; i < enemies.length; ++i) {
                     Actor unit;
                     if (!(unit = enemies[i]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                        targets.addElement(unit);
                        targetLabels.addElement(String.valueOf(i));
                     }
                  }
                  break;
               case 2:
               case 3:
                  for(int i = 0; i < allies.length; ++i) {
                     Actor unit;
                     if (!(unit = allies[i]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                        targets.addElement(unit);
                        targetLabels.addElement(String.valueOf(i));
                     }
                  }
                  break;
               case 4:
                  targets.addElement(enemy);
                  targetLabels.addElement(String.valueOf(activeIndex));
                  break;
               case 5:
               case 6:
                  for(int i = 0; i < enemies.length; ++i) {
                     Actor unit;
                     if ((unit = enemies[i]).hasFlag(512) || unit.hasFlag(256)) {
                        targets.addElement(unit);
                        targetLabels.addElement(String.valueOf(i));
                     }
                  }

                  // If no enemy has flag 512 or 256, modes 5 and 6 fall back to the enemies free
                  // of both flags that have flag 8.
                  if (targets.size() == 0) {
                     for(int i = 0; i < enemies.length; ++i) {
                        Actor unit;
                        if (!(unit = enemies[i]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                           targets.addElement(unit);
                           targetLabels.addElement(String.valueOf(i));
                        }
                     }
                  }
                  break;
               default:
                  break;
               }

               // Single modes 0, 2, 4 and 5 pick a random entry from targets. All-target modes
               // leave targetIndex at -1 and selectedUnit null.
               selectionIndex = 0;
               targetIndex = -1;
               selectedUnit = null;
               switch(actionType) {
               case 0:
               case 2:
               case 4:
               case 5:
                  selectionIndex = GraphicsUtil.randomInt(targets.size());
                  targetIndex = Integer.parseInt((String)targetLabels.elementAt(selectionIndex));
                  selectedUnit = (Actor)targets.elementAt(selectionIndex);
                  break;
               default:
                  break;
               }

               switch(pendingAction[0]) {
               case 0:
                  changeState((byte)4);
                  return;
               case 1: {
                  String skillName = GameData.skillNames[pendingAction[1]][0];
                  beginMessage(enemy.getName(), skillName, (byte)4);
                  changeState((byte)9);
                  return;
               }
               default:
                  return;
               }
            // Defend: undoes modifier 0 on stat 6, then adds half of stats[6] (37 gives 18) with
            // the last argument true. It then shows a banner that returns to gauge charging.
            case 3:
               enemy.setAction((short)11);
               enemy.revertModifier((short)0, (short)6);
               enemy.changeStat((short)0, (short)6, (short)(enemy.stats[6] * 50 / 100), (short)100, true);
               beginMessage(enemy.getName(), "\u9632\u5fa1", (byte)2);
               changeState((byte)9);
               return;
            // Any other kind leaves the state at 3, so decideAction runs again next frame.
            default:
               return;
            }
         }

         changeState((byte)2);
      }

   }

   /**
    * Once the enemy's user animation is done or its frame event fires, frame event 2 applies the
    * action and frame event 3 starts the target animation. All-target modes do this per target,
    * and skillAnim keeps the last animation started.
    */
   private static void updateEnemyAction() {
      updateUnits();
      Actor enemy = enemies[activeIndex];
      boolean animReady = attackAnim != null && attackAnim.isActive() && attackAnim.isDone();
      boolean frameReady = enemy.checkFrameEvent() && enemy.hasFrameFlag();
      if (animReady || frameReady) {
         switch(actionType) {
         case 0:
         case 2:
         case 4:
         case 5:
            if (actionType == 2) {
               SoundManager.play(3, 1, true);
            }

            if (enemy.frameEquals(2)) {
               applyAction(enemy, selectedUnit, pendingAction);
            }

            if (enemy.frameEquals(3)) {
               skillAnim = startAnim(enemy, pendingAction, selectedUnit);
            }
            break;
         case 1:
         case 3:
         case 6:
            if (actionType == 3) {
               SoundManager.play(3, 1, true);
            }

            if (enemy.frameEquals(2)) {
               for(int i = 0; i < targets.size(); ++i) {
                  applyAction(enemy, (Actor)targets.elementAt(i), pendingAction);
               }
            }

            if (enemy.frameEquals(3)) {
               for(int i = 0; i < targets.size(); ++i) {
                  Actor target = (Actor)targets.elementAt(i);
                  skillAnim = startAnim(enemy, pendingAction, target);
               }
            }
            break;
         default:
            break;
         }
      }

      // The turn waits until no ally free of flags 256 and 512 has an unfinished effect and the
      // enemy's own animation is done. The inner break only stops that ally's scan.
      boolean effectsDone = true;

      for(int i = 0; i < allies.length; ++i) {
         Actor ally;
         if ((ally = (Hero)allies[i]) != null && !ally.hasFlag(256) && !ally.hasFlag(512)) {
            for(int k = 0; k < ally.effects.length; ++k) {
               if (ally.effects[k] != null && !ally.effects[k].isFinished()) {
                  effectsDone = false;
                  break;
               }
            }
         }
      }

      if (effectsDone && enemy.isAnimDone()) {
         // A 5-frame pause holds the gauges before the next turn, and the skill cost is charged
         // only at this point.
         timers[1] = 5;
         chargeSkillCost(enemy, pendingAction);
         changeState((byte)2);
      }
   }

   /**
    * Mode 0 clears target highlights, highlights the active hero and drops the pending action.
    * Mode 1 moves the highlight to the first target, or to every target in group modes.
    */
   private static void setSelectionMode(int mode) {
      switch(mode) {
      case 0:
         clearSelectionHighlight();
         allies[activeIndex].highlighted = true;
         targetIndex = -1;
         selectedUnit = null;
         pendingAction = null;
         actionType = -1;
         break;
      case 1:
         allies[activeIndex].highlighted = false;
         selectionIndex = 0;
         switch(actionType) {
         case 0:
         case 2:
         case 4:
         case 5:
            // Single modes select the first entry, which requires targets to be non-empty.
            targetIndex = Integer.parseInt((String)targetLabels.elementAt(selectionIndex));
            (selectedUnit = (Actor)targets.elementAt(selectionIndex)).highlighted = true;
            break;
         case 1:
         case 3:
         case 6:
            for(int i = 0; i < targets.size(); ++i) {
               ((Actor)targets.elementAt(i)).highlighted = true;
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      selectionMode = mode;
   }

   /**
    * Removes the highlight from the selected unit in single modes, or from every target in group
    * modes, based on the current actionType.
    */
   private static void clearSelectionHighlight() {
      switch(actionType) {
      case 0:
      case 2:
      case 4:
      case 5:
         if (selectedUnit != null) {
            selectedUnit.highlighted = false;
            return;
         }
         break;
      case 1:
      case 3:
      case 6:
         for(int i = 0; i < targets.size(); ++i) {
            ((Actor)targets.elementAt(i)).highlighted = false;
         }
         break;
      default:
         break;
      }
   }

   /**
    * After the 8-frame delay, selection mode 0 runs the BattleUi menu until it produces an action.
    * Mode 1 handles target picking, confirm and cancel.
    */
   private static void updatePlayerMenu() {
      if (++selectFrames >= 8) {
         allies[activeIndex].stats[20] = 0;
         selectFrames = 0;
         playerMenuActive = true;
      }

      if (playerMenuActive) {
         updateUnits();
         switch(selectionMode) {
         case 0:
            BattleUi.update();
            if (BattleUi.battleTarget != null) {
               // BattleUi.battleTarget is the action the menu produced. Kinds 0 to 2 build the
               // target list for its mode and switch to target picking.
               switch((pendingAction = BattleUi.battleTarget)[0]) {
               case 0:
               case 1:
               case 2:
                  actionType = pendingAction[2];
                  targets.removeAllElements();
                  targetLabels.removeAllElements();
                  switch(actionType) {
                  case 0:
                  case 1:
                     for(int i = 0; i < allies.length; ++i) {
                        Actor unit;
                        if (!(unit = allies[i]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                           targets.addElement(unit);
                           targetLabels.addElement(String.valueOf(i));
                        }
                     }
                     break;
                  case 2:
                  case 3:
                     showingSkill = true;
                     for(int i = 0; i < enemies.length; ++i) {
                        Actor unit;
                        if (!(unit = enemies[i]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                           targets.addElement(unit);
                           targetLabels.addElement(String.valueOf(i));
                        }
                     }
                     break;
                  case 4:
                     targets.addElement(allies[activeIndex]);
                     targetLabels.addElement(String.valueOf(activeIndex));
                     break;
                  case 5:
                  case 6:
                     for(int i = 0; i < allies.length; ++i) {
                        Actor unit;
                        if ((unit = allies[i]).hasFlag(512) || unit.hasFlag(256)) {
                           targets.addElement(unit);
                           targetLabels.addElement(String.valueOf(i));
                        }
                     }

                     targets.size();
                     break;
                  default:
                     break;
                  }

                  setSelectionMode(1);
                  return;
               // Player defend works like the enemy's: it undoes modifier 0 on stat 6 and adds
               // half of stats[6], here with the last argument false.
               case 3: {
                  Actor hero;
                  (hero = allies[activeIndex]).revertModifier((short)0, (short)6);
                  hero.changeStat((short)0, (short)6, (short)(hero.stats[6] * 50 / 100), (short)100, false);
                  hero.highlighted = false;
                  beginMessage(hero.getName(), "\u9632\u5fa1", (byte)2);
                  changeState((byte)9);
                  return;
               }
               case 4:
                  // Escape is refused in encounter types 1, 2 and 3 and otherwise succeeds on
                  // chance(30). On success the result is 103 and the banner leads to state 7. On
                  // failure, changeState(2) runs first, which clears joint wait flags, and then a
                  // banner is shown that returns to state 2.
                  if (instance.stats[26] != 2 && instance.stats[26] != 3 && instance.stats[26] != 1 && GraphicsUtil.chance(30)) {
                     battleResult = 103;
                     beginMessage(allies[activeIndex].getName(), "\u9003\u8dd1\u6210\u529f", (byte)7);
                     changeState((byte)9);
                  } else {
                     changeState((byte)2);
                     beginMessage(allies[activeIndex].getName(), "\u9003\u8dd1\u5931\u8d25", (byte)2);
                     changeState((byte)9);
                  }

                  allies[activeIndex].highlighted = false;
                  return;
               default:
                  return;
               }
            }
            break;
         case 1:
            switch(actionType) {
            case 0:
            case 2:
            case 4:
            case 5:
               if (actionType == 2) {
                  showingSkill = true;
               }

               // Key 2 moves to the next target and key 1 to the previous one, wrapping at both
               // ends. For example, with three targets, going back from 0 selects 2.
               if (KeyInput.wasJustPressed(2)) {
                  ((Actor)targets.elementAt(selectionIndex)).highlighted = false;
                  if (++selectionIndex >= targetLabels.size()) {
                     selectionIndex = 0;
                  }

                  targetIndex = Integer.parseInt((String)targetLabels.elementAt(selectionIndex));
                  (selectedUnit = (Actor)targets.elementAt(selectionIndex)).highlighted = true;
                  break;
               }

               if (KeyInput.wasJustPressed(1)) {
                  ((Actor)targets.elementAt(selectionIndex)).highlighted = false;
                  if (--selectionIndex < 0) {
                     selectionIndex = targetLabels.size() - 1;
                  }

                  targetIndex = Integer.parseInt((String)targetLabels.elementAt(selectionIndex));
                  (selectedUnit = (Actor)targets.elementAt(selectionIndex)).highlighted = true;
               }
               break;
            case 1:
            case 6:
               // All-ally modes set multiTargetMode, so that updatePlayerAction waits for every
               // target's slot.
               multiTargetMode = true;

               for(int i = 0; i < targets.size(); ++i) {
                  ((Actor)targets.elementAt(i)).highlighted = true;
               }
               break;
            case 3:
               showingSkill = true;

               for(int i = 0; i < targets.size(); ++i) {
                  ((Actor)targets.elementAt(i)).highlighted = true;
               }
               break;
            default:
               break;
            }

            // Confirming removes all target highlights and starts the banner for the chosen hit,
            // skill or item, which leads to state 6.
            if (KeyInput.wasJustPressed(327680)) {
               clearSelectionHighlight();
               switch(pendingAction[0]) {
               case 0:
                  beginMessage(allies[activeIndex].getName(), "\u666e\u901a\u653b\u51fb", (byte)6);
                  changeState((byte)9);
                  changeState((byte)6);
                  return;
               case 1: {
                  switch(actionType) {
                  case 0:
                  case 4: {
                     short[] effectStats;
                     // For skills on one ally or on the hero itself, each nonzero entry among
                     // effect[8], [9] and [10] sets stats[40] = 1 on the hero and sets stats[32],
                     // [33] or [34] on the target. The values of effect[9] and effect[10] go into
                     // stats[42] and stats[43], and an earlier nonzero value moves to stats[44] or
                     // stats[45]. Example: stats[42] of 5 followed by a value of 8 leaves
                     // stats[44] at 5 and stats[42] at 8.
                     if ((effectStats = ((Hero)allies[activeIndex]).skills[pendingAction[5]].getEffectStats())[8] != 0) {
                        allies[activeIndex].stats[40] = 1;
                        selectedUnit.stats[32] = 1;
                     }

                     if (effectStats[9] != 0) {
                        allies[activeIndex].stats[40] = 1;
                        selectedUnit.stats[33] = 1;
                        if (selectedUnit.stats[42] != 0) {
                           selectedUnit.stats[44] = selectedUnit.stats[42];
                        }

                        selectedUnit.stats[42] = effectStats[9];
                     }

                     if (effectStats[10] != 0) {
                        allies[activeIndex].stats[40] = 1;
                        selectedUnit.stats[34] = 1;
                        if (selectedUnit.stats[43] != 0) {
                           selectedUnit.stats[45] = selectedUnit.stats[43];
                        }

                        selectedUnit.stats[43] = effectStats[10];
                     }
                     break;
                  }
                  // All-ally skills set the same marks on every target, but only for effect[8] and
                  // effect[9].
                  case 1: {
                     short[] effectStats;
                     if ((effectStats = ((Hero)allies[activeIndex]).skills[pendingAction[5]].getEffectStats())[8] != 0) {
                        allies[activeIndex].stats[40] = 1;

                        for(int i = 0; i < targets.size(); ++i) {
                           ((Actor)targets.elementAt(i)).stats[32] = 1;
                        }
                     }

                     if (effectStats[9] != 0) {
                        allies[activeIndex].stats[40] = 1;
                        short attackBonus = effectStats[9];

                        for(int i = 0; i < targets.size(); ++i) {
                           Actor target;
                           if ((target = (Actor)targets.elementAt(i)).stats[42] != 0) {
                              target.stats[44] = target.stats[42];
                           }

                           target.stats[42] = attackBonus;
                           target.stats[33] = 1;
                        }
                     }
                     break;
                  }
                  case 6:
                     allies[activeIndex].stats[40] = 1;
                     break;
                  default:
                     break;
                  }

                  String skillName = ((Hero)allies[activeIndex]).skills[pendingAction[5]].getName();
                  beginMessage(allies[activeIndex].getName(), skillName, (byte)6);
                  changeState((byte)9);
                  return;
               }
               case 2: {
                  String itemName = Hero.findItem(String.valueOf(pendingAction[1])).getName();
                  beginMessage(allies[activeIndex].getName(), itemName, (byte)6);
                  changeState((byte)9);
                  return;
               }
               default:
                  return;
               }
            }

            // Cancel goes back to the command menu. If BattleUi's previous state was not 127, it
            // returns there; otherwise it clears the joint and critical flags and reopens state
            // 120.
            if (KeyInput.wasJustPressed(131072)) {
               showingSkill = false;
               setSelectionMode(0);
               if (BattleUi.previousState != 127) {
                  BattleUi.restorePreviousState();
                  return;
               }

               BattleUi.multiTarget = false;
               BattleUi.critical = false;
               BattleUi.changeState(120);
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Plays the hero's chosen action. Hits and skills wait for the user animation or a frame event,
    * apply at frame event 2 and start target animations at 3. Items apply on the first frame. The
    * turn then ends when the finish conditions below are met.
    */
   private static void updatePlayerAction() {
      // partners of a joint attack follow the active hero
      if (BattleUi.multiTarget) {
         // Partners stand 25 px to the right of the active hero; with three allies they sit 20 px
         // above and below its line. This runs every frame before the units update, so they follow
         // the hero as it moves.
         if (allies.length == 2) {
            if (activeIndex == 0) {
               allies[1].attrs[8] = (short)(allies[0].attrs[8] + 25);
               allies[1].attrs[9] = allies[0].attrs[9];
            } else {
               allies[0].attrs[8] = (short)(allies[1].attrs[8] + 25);
               allies[0].attrs[9] = allies[1].attrs[9];
            }
         }

         if (allies.length == 3) {
            if (activeIndex == 0) {
               allies[1].attrs[8] = (short)(allies[0].attrs[8] + 25);
               allies[1].attrs[9] = (short)(allies[0].attrs[9] - 20);
               allies[2].attrs[8] = (short)(allies[0].attrs[8] + 25);
               allies[2].attrs[9] = (short)(allies[0].attrs[9] + 20);
            } else if (activeIndex == 1) {
               allies[0].attrs[8] = (short)(allies[1].attrs[8] + 25);
               allies[0].attrs[9] = (short)(allies[1].attrs[9] - 20);
               allies[2].attrs[8] = (short)(allies[1].attrs[8] + 25);
               allies[2].attrs[9] = (short)(allies[1].attrs[9] + 20);
            } else {
               allies[0].attrs[8] = (short)(allies[2].attrs[8] + 25);
               allies[0].attrs[9] = (short)(allies[2].attrs[9] - 20);
               allies[1].attrs[8] = (short)(allies[2].attrs[8] + 25);
               allies[1].attrs[9] = (short)(allies[2].attrs[9] + 20);
            }
         }
      }

      updateUnits();
      Actor hero = allies[activeIndex];
      switch(pendingAction[0]) {
      case 0:
      case 1: {
         // On the first frame of a hit or skill, the sound for the hero's index (0, 1 or 2) plays.
         // A joint attack plays the sounds for both or all three heroes instead.
         if (timers[0] == 1) {
            if (BattleUi.multiTarget) {
               if (BattleUi.multiTarget) {
                  if (allies.length == 2) {
                     SoundManager.play(0, 1, true);
                     SoundManager.play(0, 1, true);
                     SoundManager.play(0, 1, true);
                     SoundManager.play(1, 1, true);
                     SoundManager.play(1, 1, true);
                     SoundManager.play(1, 1, true);
                  } else {
                     SoundManager.play(0, 1, true);
                     SoundManager.play(1, 1, true);
                     SoundManager.play(2, 1, true);
                  }
               }
            } else {
               switch(activeIndex) {
               case 0:
                  SoundManager.play(0, 1, true);
                  break;
               case 1:
                  SoundManager.play(1, 1, true);
                  break;
               case 2:
                  SoundManager.play(2, 1, true);
                  break;
               default:
                  break;
               }
            }
         }

         boolean animReady = attackAnim != null && attackAnim.isActive() && attackAnim.isDone();
         boolean frameReady = hero.checkFrameEvent() && hero.hasFrameFlag();
         if (!animReady && !frameReady) {
            break;
         }

         switch(actionType) {
         case 0:
         case 2:
         case 4:
         case 5:
            if (actionType == 2) {
               SoundManager.play(3, 1, true);
            }

            if (hero.frameEquals(2)) {
               applyAction(hero, selectedUnit, pendingAction);
               // A critical is used up after one application: stats[23] is zeroed and the flag
               // cleared right after the hit. In the group branch this happens after every target
               // is hit, so each target takes the critical power.
               if (BattleUi.critical) {
                  hero.stats[23] = 0;
                  BattleUi.critical = false;
               }
            }

            if (hero.frameEquals(3)) {
               skillAnim = startAnim(hero, pendingAction, selectedUnit);
            }
            break;
         case 1:
         case 3:
         case 6:
            if (actionType == 3) {
               SoundManager.play(3, 1, true);
            }

            if (hero.frameEquals(2)) {
               for(int i = 0; i < targets.size(); ++i) {
                  applyAction(hero, (Actor)targets.elementAt(i), pendingAction);
               }

               if (BattleUi.critical) {
                  hero.stats[23] = 0;
                  BattleUi.critical = false;
               }
            }

            if (hero.frameEquals(3)) {
               for(int i = 0; i < targets.size(); ++i) {
                  Actor target = (Actor)targets.elementAt(i);
                  skillAnim = startAnim(hero, pendingAction, target);
               }
            }
            break;
         default:
            break;
         }
         break;
      }
      case 2:
         // Items are applied once, on the state's first frame. A target animation starts for each
         // target where useItem reports success.
         if (timers[0] == 1) {
            switch(actionType) {
            case 0:
            case 2:
            case 4:
            case 5:
               if (applyItem(selectedUnit, pendingAction, 1)) {
                  skillAnim = startAnim(hero, pendingAction, selectedUnit);
               }
               break;
            case 1:
            case 3:
            case 6:
               for(int i = 0; i < targets.size(); ++i) {
                  Actor target;
                  if (applyItem(target = (Actor)targets.elementAt(i), pendingAction, i == targets.size() - 1 ? 1 : 0)) {
                     skillAnim = startAnim(hero, pendingAction, target);
                  }
               }
               break;
            default:
               break;
            }
         }
         break;
      default:
         break;
      }

      boolean effectsDone = true;

      for(int i = 0; i < enemies.length; ++i) {
         Actor enemy;
         if ((enemy = (EnemyUnit)enemies[i]) != null && !enemy.hasFlag(512) && !enemy.hasFlag(256)) {
            for(int k = 0; k < enemy.effects.length; ++k) {
               if (enemy.effects[k] != null && !enemy.effects[k].isFinished()) {
                  effectsDone = false;
                  break;
               }
            }
         }
      }

      boolean turnOver = false;
      // Items end once enemy effects are finished. Hits and skills also need the hero's
      // slotFinished entry, indexed by stats[31]. When Hero.effectApplied is set, a non-joint
      // action also waits for the single target's slot, or for every target's slot in
      // multiTargetMode. A joint attack waits for every ally's slot.
      if (pendingAction[0] != 0 && pendingAction[0] != 1) {
         if (effectsDone) {
            turnOver = true;
         }
      } else if (effectsDone && Actor.slotFinished[allies[activeIndex].stats[31]]) {
         if (!BattleUi.multiTarget) {
            if (Hero.effectApplied) {
               if (multiTargetMode) {
                  int finishedCount = 0;

                  for(int i = 0; i < targets.size(); ++i) {
                     Actor target = (Actor)targets.elementAt(i);
                     if (Actor.slotFinished[target.stats[31]]) {
                        ++finishedCount;
                     }

                     // The count is checked inside the loop, so it can succeed only on the last
                     // pass, once every target has been counted.
                     if (finishedCount == targets.size()) {
                        turnOver = true;
                        Hero.effectApplied = false;
                        multiTargetMode = false;
                     }
                  }
               } else if (Actor.slotFinished[selectedUnit.stats[31]]) {
                  turnOver = true;
                  Hero.effectApplied = false;
               }
            } else {
               turnOver = true;
            }
         } else if (allies.length == 2) {
            if (Actor.slotFinished[allies[0].stats[31]] && Actor.slotFinished[allies[1].stats[31]]) {
               turnOver = true;
            }
         } else if (Actor.slotFinished[allies[0].stats[31]] && Actor.slotFinished[allies[1].stats[31]] && Actor.slotFinished[allies[2].stats[31]]) {
            turnOver = true;
         }
      }

      // The slots are reset so that the next action waits for flags raised from now on. Then come
      // the same 5-frame pause and cost charge as in the enemy turn.
      if (turnOver) {
         Actor.slotFinished[2] = false;
         Actor.slotFinished[1] = false;
         Actor.slotFinished[0] = false;
         timers[1] = 5;
         chargeSkillCost(hero, pendingAction);
         changeState((byte)2);
      }
   }

   /**
    * Records the outcome in World flag 30: 1 for result 102, 2 for anything else. On 102 it also
    * grants rewards and builds up to three reward pages: items and gold, experience, and skills.
    */
   private static void finishBattle() {
      if (battleResult == 102) {
         World.flags[30] = 1;
      } else {
         World.flags[30] = 2;
      }

      if (battleResult == 102) {
         resultMessages.removeAllElements();
         itemLines.removeAllElements();
         expLines.removeAllElements();
         skillLines.removeAllElements();
         Vector itemNames = new Vector();
         Vector itemCounts = new Vector();
         int exp = 0;
         int gold = 0;

         for(int i = 0; i < enemies.length; ++i) {
            Actor enemy = enemies[i];
            // Experience comes from every enemy. Gold and the two drop columns need a passing drop
            // roll with chance(enemyDrops[attrs[14]][7]).
            exp += enemy.stats[11];
            if (GraphicsUtil.chance(GameData.enemyDrops[enemy.attrs[14]][7])) {
               gold += enemy.getGold();
               short dropId;
               // Column 8 gives a single item with its own line each time, so two such drops list
               // the name twice. Column 9 items are stacked and counted, so two of the same give
               // one line ending in X2.
               if ((dropId = GameData.enemyDrops[enemy.attrs[14]][8]) != -1) {
                  Item item;
                  Hero.addItem(item = Item.create(0, dropId));
                  itemNames.addElement(item.getName());
                  itemCounts.addElement(String.valueOf(1));
               }

               short stackId;
               if ((stackId = GameData.enemyDrops[enemy.attrs[14]][9]) != -1) {
                  Item item;
                  Hero.stackItem(item = Item.create(1, stackId));
                  if (!itemNames.contains(item.getName())) {
                     itemNames.addElement(item.getName());
                     itemCounts.addElement(String.valueOf(1));
                  } else {
                     int index = itemNames.indexOf(item.getName());
                     int count = Integer.parseInt((String)itemCounts.elementAt(index)) + 1;
                     itemCounts.removeElementAt(index);
                     itemCounts.insertElementAt(String.valueOf(count), index);
                  }
               }
            }
         }

         for(int i = 0; i < itemNames.size(); ++i) {
            itemLines.addElement("" + itemNames.elementAt(i) + " X" + itemCounts.elementAt(i));
         }

         // The gold line is always added, so a win always has at least one page.
         World.player.addGold(gold);
         itemLines.addElement("\u91d1\u94b1 " + gold);

         // Each hero gains the full total rather than a share. For example, two enemies worth 30
         // and 20 give every hero 50.
         for(int i = 0; i < allies.length; ++i) {
            Hero hero;
            (hero = (Hero)allies[i]).stats[26] += exp;
            expLines.addElement("[" + hero.getDisplayName() + "]\u5f97\u7ecf\u9a8c" + exp);
            int newLevel;
            if ((newLevel = hero.checkLevelUp()) != -1) {
               expLines.addElement("[" + hero.getDisplayName() + "]\u5347\u81f3" + newLevel + "\u7ea7");
            }

            for(int k = 0; k < hero.skills.length; ++k) {
               // Skills of kind 0 whose required level is not -1 and is at or below stats[16] are
               // announced and upgraded.
               if (hero.skills[k] != null && hero.skills[k].getRequiredLevel() != -1 && hero.skills[k].getKind() == 0 && hero.skills[k].getRequiredLevel() <= hero.stats[16]) {
                  skillLines.addElement("[" + hero.getDisplayName() + "]\u4e60\u5f97\u201c" + hero.skills[k].getName() + "\u201d");
                  hero.upgradeSkill(k);
               }
            }
         }

         messageIndex = 0;
         // Pages are added in the order items, experience, skills, and a page is skipped when it
         // has no lines.
         if (itemLines.size() > 0) {
            String text = "";

            for(int i = 0; i < itemLines.size(); ++i) {
               text = text + (String)itemLines.elementAt(i) + "&";
            }

            resultMessages.addElement(text);
         }

         if (expLines.size() > 0) {
            String text = "";

            for(int i = 0; i < expLines.size(); ++i) {
               text = text + (String)expLines.elementAt(i) + "&";
            }

            resultMessages.addElement(text);
         }

         if (skillLines.size() > 0) {
            String text = "";

            for(int i = 0; i < skillLines.size(); ++i) {
               text = text + (String)skillLines.elementAt(i) + "&";
            }

            resultMessages.addElement(text);
         }
      }

      // Clears pending key state, so a press made during the battle does not skip the first page.
      KeyInput.reset();
   }

   /**
    * Once the World is ready, each hero's saved state is restored and its buffs, modifiers and
    * effects are removed. The outcome flag is written, and control returns to the World as the
    * encounter type requires.
    */
   private static void endBattleScene() {
      if (World.isReady()) {
         for(int i = 0; i < allies.length; ++i) {
            Hero hero = (Hero)allies[i];
            hero.restoreState();
            hero.removeAllBuffs();
            hero.revertModifiers();
            hero.clearEffects();
            switch(instance.stats[26]) {
            case 2:
               hero.clearFlags(2048);
               break;
            default:
               break;
            }
         }

         World.update();
         World.map.updateViewport(World.scrollX, World.scrollY, true);
         // outcomeFlag names a world flag that records the outcome: 2 for a loss, 1 for a win,
         // and no change for an escape.
         if (outcomeFlag != -1) {
            switch(battleResult) {
            case 101:
               World.flags[outcomeFlag] = 2;
               break;
            case 102:
               World.flags[outcomeFlag] = 1;
               break;
            default:
               break;
            }
         }

         // On a win or an escape, allies with flag 256 are fully restored. An escape also hides
         // the enemies by clearing flags 8 and 16.
         switch(battleResult) {
         case 102:
            for(int i = 0; i < allies.length; ++i) {
               Actor ally;
               if ((ally = (Hero)allies[i]).hasFlag(256)) {
                  ally.resetFull();
               }
            }
            break;
         case 103:
            for(int i = 0; i < allies.length; ++i) {
               Actor ally;
               if ((ally = (Hero)allies[i]).hasFlag(256)) {
                  ally.resetFull();
               }
            }

            for(int i = 0; i < enemies.length; ++i) {
               Actor enemy;
               (enemy = (EnemyUnit)enemies[i]).clearFlags(8);
               enemy.clearFlags(16);
            }
            break;
         default:
            break;
         }

         // Encounter type 0 returns to the saved World mode with game state 4, or goes to game
         // state 5 on result 101. Types 1 to 3 reset the scene and go to game state 8, and type 3
         // first fully restores every hero.
         switch(instance.stats[26]) {
         case 0:
            switch(battleResult) {
            case 100:
            case 102:
            case 103:
               World.setWorldMode(savedScene);
               World.setGameState((byte)4);
               break;
            case 101:
               World.setGameState((byte)5);
               break;
            default:
               break;
            }
            return;
         case 1:
            World.resetScene();
            World.setGameState((byte)8);
            return;
         case 2:
            World.resetScene();
            World.setGameState((byte)8);
            return;
         case 3:
            for(int i = 0; i < allies.length; ++i) {
               ((Hero)allies[i]).resetFull();
            }

            World.resetScene();
            World.setGameState((byte)8);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Feeds cue numbers to playEffect. These are the sprite id of each active animation and the
    * frame span of each unit with flag 8 whose frame event fires.
    */
   private static void updateAnims() {
      if (attackAnim != null && attackAnim.isActive()) {
         playEffect(attackAnim.getSpriteId());
      }

      if (skillAnim != null && skillAnim.isActive()) {
         playEffect(skillAnim.getSpriteId());
      }

      if (units != null) {
         for(int i = 0; i < units.length; ++i) {
            Actor unit;
            if ((unit = units[i]).hasFlag(8) && unit.checkFrameEvent()) {
               playEffect(unit.getFrameSpan());
            }
         }
      }

   }

   /**
    * Maps cues 10 to 15 onto World effects. 10 plays cue 3 with 600, and 11 selects sprite layer 0
    * and shakes by 5. 12 to 15 select layer 1, set World flag 16 to 0 or 1, and move the camera by
    * -1 or 1 with amount 1 (cues 12 and 13) or 1000 (cues 14 and 15). Other values do nothing.
    */
   private static void playEffect(int cue) {
      switch(cue) {
      case 10:
         World.playCue(3, 600);
         return;
      case 11:
         World.setSpriteLayer(0);
         World.shake(5);
         return;
      case 12:
         World.setSpriteLayer(1);
         World.flags[16] = 0;
         World.adjustCamera(-1, 1);
         return;
      case 13:
         World.setSpriteLayer(1);
         World.flags[16] = 1;
         World.adjustCamera(1, 1);
         return;
      case 14:
         World.setSpriteLayer(1);
         World.flags[16] = 0;
         World.adjustCamera(-1, 1000);
         return;
      case 15:
         World.setSpriteLayer(1);
         World.flags[16] = 1;
         World.adjustCamera(1, 1000);
         break;
      default:
         break;
      }
   }

   /**
    * Only skill actions cost mana. Costs are charged after the action ends, not when it is chosen.
    */
   private static void chargeSkillCost(Actor user, int[] action) {
      if (action[0] == 1) {
         short[] skillInfo;
         // positive cost is a flat amount, otherwise a percentage of stats[4]
         if ((skillInfo = GameData.skillInfo[action[1]])[9] > 0) {
            // Example: skillInfo[9] = 12 calls addMana(-12).
            user.addMana(-skillInfo[9]);
            return;
         }

         // Example: skillInfo[9] = -10 with stats[4] = 200 gives -10 * 200 / 100 = -20, and a
         // value of 0 charges nothing.
         user.addMana(skillInfo[9] * user.stats[4] / 100);
      }

   }
}
