/*
 * Models a party member in a game that walks on a map and takes turns in battle. The static tables
 * singleItems and stackItems form one inventory shared by every instance, with a 500-entry cap.
 * Equipping, unequipping and item use add to or subtract from the stats array by index, and each
 * of these paths ends in clampStats or applyDelta. init builds the starting stats, gear,
 * consumables and skills, and leaves the hero in action 0. The onStateN handlers and updateByState
 * run the per-frame state machine: movement, following a partner along its recorded path, the
 * attack approach, and end-of-turn bookkeeping through slotFinished.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Hero extends Actor {
   /**
    * One entry per item kind 0 to 4. Each holds the id of the equipped item, and init sets every
    * entry to -1 to mean empty.
    */
   public int[] equipSlots = new int[5];
   /**
    * Rows are indexed by action (attrs[3]), and each group of four columns holds one frame per
    * facing. refresh reads index (row << 2) + facing. For example, action 9 with phase 10 and
    * facing 2 reads index 42 of row 9, which is 14.
    */
   private static short[][] animTable = {
      {0,0,1,2}, {3,3,4,5}, {0,0,1,2}, {0,0,1,2}, {3,3,4,5}, {0,0,0,0}, {0,0,0,0,3,3,3,3}, {0,0,0,0}, {18,18,18,18}, {1,1,1,1,5,5,5,5,6,6,6,6,7,7,7,7,8,8,8,8,9,9,9,9,10,10,10,10,11,11,11,11,12,12,12,12,13,13,13,13,14,14,14,14,15,15,15,15,16,16,16,16,17,17,17,17}, {2,2,2,2}, {0,0,0,0}, {4,4,4,4}, {4,4,4,4}
   };
   /**
    * canUseSkill only allows a skill slot whose entry here is 0.
    */
   public int[] cooldowns = new int[10];
   /**
    * Direction 0 to 3 comes from the held key, and 100 means no input. updateByState fills it each
    * frame, and onState0, onState1 and free movement in state 13 consume it.
    */
   private short pendingAction;
   public Hero partner;
   /**
    * Flat (x, y, facing) triples, six at most. The oldest triple sits at index 0, which is where a
    * follower reads.
    */
   public short[] positionHistory = new short[18];
   public int historyLength = 0;
   /**
    * Position saved when action 9 starts. It is restored when the attack ends, unless auto battle
    * is on.
    */
   private int attackOriginX;
   private int attackOriginY;
   public int destX;
   public int destY;
   /**
    * Per-frame displacement for the action 8 approach. stepCount holds the number of frames left.
    */
   private int stepX;
   private int stepY;
   private int stepCount;
   /**
    * Passed to assignId for each added item, and advanced only after a successful addItem.
    */
   public static short nextSlotKey;
   public static Hashtable singleItems = new Hashtable();
   public static Hashtable stackItems = new Hashtable();
   public Item[] skills;
   /**
    * Ids are stored as decimal strings, so contains compares them by string equality.
    */
   public static Vector uniqueIds = new Vector();
   public static boolean effectApplied = false;
   /**
    * Snapshot taken by saveState and read back by restoreState.
    */
   private short savedState;
   private short savedAction;
   private short savedPosX;
   private short savedPosY;
   private short savedDir;

   public static final void recordId(int id) {
      // Vector.contains uses equals, so an id recorded twice is stored once.
      if(!uniqueIds.contains(String.valueOf(id))) {
         uniqueIds.addElement(String.valueOf(id));
      }

   }

   public static Item findItem(String key) {
      Item item;
      // singleItems is searched first, so a key present in both maps returns the single item. A
      // key found in neither map returns null.
      if((item = (Item)singleItems.get(key)) == null) {
         item = (Item)stackItems.get(key);
      }

      return item;
   }

   /**
    * Counts each single item once. For each stack whose kind is not 4, it adds the stack's
    * fields[2] count, skipping negative counts. For example, 3 single items plus stacks of 5 and 2
    * give 10.
    */
   private static int usedCapacity() {
      int total = singleItems.size();
      short stacked = 0;
      Enumeration keys = stackItems.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         Item item = (Item)stackItems.get(key);
         int count;
         if(item.getKind() != 4 && (count = item.fields[2]) >= 0) {
            stacked += count;
         }
      }

      return total + stacked;
   }

   public static boolean addItem(Item item) {
      // inventory holds at most 500 entries
      if(usedCapacity() >= 500) {
         return false;
      } else {
         // On a full inventory the method returns before this line, so the item is left untouched.
         item.addCount(1);
         singleItems.put(String.valueOf(item.assignId(nextSlotKey)), item);
         nextSlotKey++;
         return true;
      }
   }

   /**
    * Looks up the stored copy in singleItems by the item's id, so the item must have been added
    * first. The method refuses when stats[16], the level that applyEffect writes, is below the
    * item's param 2. The slot is the item's kind, 0 to 4.
    */
   public final boolean equipItem(Item item) {
      int itemId = item.getId();
      Hero hero = this;
      Item stored = (Item)singleItems.get(String.valueOf(itemId));
      if(hero.stats[16] < stored.getParam(2)) {
         return false;
      } else {
         int slot = -1;
         switch(stored.getKind()) {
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
         }

         // Removing the old item first subtracts its effects, so swapping gear never stacks two
         // items' bonuses in one slot.
         if(hero.equipSlots[slot] != -1) {
            hero.unequipById(hero.equipSlots[slot]);
         }

         hero.equipSlots[slot] = itemId;
         short[] effects = stored.getEffectStats();

         // Entry i of the effect array adds to stats[i]. Zero entries are skipped.
         for(int i = 0; i < effects.length; ++i) {
            if(effects[i] != 0) {
               hero.stats[i] += effects[i];
            }
         }

         hero.clampStats();
         return true;
      }
   }

   /**
    * Mirrors equipItem: it empties the kind's slot, subtracts the same effect array, and clamps.
    * It returns true on every path.
    */
   private boolean unequipById(int itemId) {
      Item item = (Item)singleItems.get(String.valueOf(itemId));
      int slot = -1;
      switch(item.getKind()) {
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
      }

      this.equipSlots[slot] = -1;
      short[] effects = item.getEffectStats();

      for(int i = 0; i < effects.length; ++i) {
         if(effects[i] != 0) {
            this.stats[i] -= effects[i];
         }
      }

      this.clampStats();
      return true;
   }

   public final boolean unequip(Item item) {
      return this.unequipById(item.getId());
   }

   /**
    * The capacity check comes first. If Item.merges matches an existing stack, only that stack's
    * count rises and the argument is not stored. Otherwise the argument's own fields[2] is raised
    * and it is stored under its id.
    */
   public static boolean stackItem(Item item) {
      if(usedCapacity() >= 500) {
         return false;
      } else {
         Enumeration keys = stackItems.keys();

         while(keys.hasMoreElements()) {
            String key;
            Item existing;
            if(Item.merges(existing = (Item)stackItems.get(key = (String)keys.nextElement()), item)) {
               ++existing.fields[2];
               return true;
            }
         }

         ++item.fields[2];
         stackItems.put(String.valueOf(item.getId()), item);
         return true;
      }
   }

   /**
    * Succeeds only when the stack under itemId holds at least amount units. It applies stat
    * changes, then the buff pairs, then either the revive path (param 2 of 5 or 6) or the normal
    * delta, and finally consumes amount units. When the check fails, nothing changes and false is
    * returned.
    */
   public static boolean useItem(Actor target, int itemId, int amount, boolean showDelta) {
      Item item;
      if((item = (Item)stackItems.get(String.valueOf(itemId))).getCount() >= amount) {
         short[] effects = item.getEffectStats();
         target.applyStats(item.getParam(6), effects);
         short[] conditions = item.conditions();

         // conditions holds (buff id, flag) pairs. Flag 1 applies the buff, and its name is shown
         // only on a 30% roll. Any other flag removes the buff and always shows a message.
         for(int i = 0; i < conditions.length; i += 2) {
            if(conditions[i + 1] == 1) {
               if(target.applyBuff(conditions[i]) && GraphicsUtil.chance(30)) {
                  target.addMessage(0, "" + GameData.buffNames[conditions[i]]);
               }
            } else if(target.removeBuff(conditions[i])) {
               target.addMessage(0, "\u51cf" + GameData.buffNames[conditions[i]]);
            }
         }

         if(item.getParam(2) == 5 || item.getParam(2) == 6) {
            target.revive();
            target.applyDelta(effects, true, false, showDelta);
            // The revive path sets phase 12 before action 9, so refresh picks that phase's group
            // of frames in row 9 of animTable.
            target.phase = 12;
            target.setAction((short)9);
         } else {
            // Params 0, 1 and 4 pass true as the second argument of applyDelta. Other non-revive
            // params pass false.
            boolean restoring = item.getParam(2) == 0 || item.getParam(2) == 1 || item.getParam(2) == 4;
            // On a non-Hero target this branch applies no delta or animation, though the item is
            // still consumed below.
            if(target instanceof Hero) {
               target.phase = 9;
               target.setAction((short)9);
               target.applyDelta(effects, restoring, true, showDelta);
            }
         }

         consumeItem(item, amount);
         return true;
      } else {
         return false;
      }
   }

   /**
    * The entry is removed from the map chosen by category (0 for single, 1 for stack) once the
    * count reaches zero or below. Items of any other category remain in their map.
    */
   public static void consumeItem(Item item, int amount) {
      item.addCount(-amount);
      if(item.getCount() <= 0) {
         if(item.getCategory() == 0) {
            singleItems.remove(String.valueOf(item.getId()));
         } else if(item.getCategory() == 1) {
            stackItems.remove(String.valueOf(item.getId()));
         }
      }

   }

   /**
    * Acts on this hero and always checks and consumes one unit. Unlike the static version,
    * reviving adds a text message instead of setting a phase and action, and every delta is shown.
    */
   public final boolean useItem(Item item, int amount) {
      int itemId = item.getId();
      int count = 1;
      Actor target = this;
      Item stored;
      if((stored = (Item)stackItems.get(String.valueOf(itemId))).getCount() >= count) {
         short[] effects = stored.getEffectStats();
         target.applyStats(stored.getParam(6), effects);
         short[] conditions = stored.conditions();

         for(int i = 0; i < conditions.length; i += 2) {
            if(conditions[i + 1] == 1) {
               if(target.applyBuff(conditions[i]) && GraphicsUtil.chance(30)) {
                  target.addMessage(0, "" + GameData.buffNames[conditions[i]]);
               }
            } else if(target.removeBuff(conditions[i])) {
               target.addMessage(0, "\u51cf" + GameData.buffNames[conditions[i]]);
            }
         }

         if(stored.getParam(2) == 5 || stored.getParam(2) == 6) {
            target.revive();
            target.applyDelta(effects, true, false, true);
            target.addMessage(0, "\u590d\u6d3b");
         } else {
            boolean restoring = stored.getParam(2) == 0 || stored.getParam(2) == 1 || stored.getParam(2) == 4;
            target.applyDelta(effects, restoring, true, true);
         }

         consumeItem(stored, count);
         return true;
      } else {
         return false;
      }
   }

   /**
    * For example, a stack of 3 reduced by 3 leaves 0, so the stack is removed, while reducing it
    * by 1 stores 2. It returns true on every path.
    */
   public static boolean reduceStack(Item item, int amount) {
      int itemId = item.getId();
      Item stored;
      int remaining;
      if((remaining = (stored = (Item)stackItems.get(String.valueOf(itemId))).fields[2] - amount) > 0) {
         stored.fields[2] = (short)remaining;
      } else {
         stackItems.remove(String.valueOf(itemId));
      }

      return true;
   }

   /**
    * Raises the level in fields[2] by one while it is below the maximum. fields[1] is then set
    * from the skill's table row (fields[4]) at index level - 1, so going from level 0 to 1 reads
    * levels[0]. Returns the new level, or -1 for an empty slot or a skill already at its maximum.
    */
   public final int upgradeSkill(int slot) {
      Item skill = this.skills[slot];
      if(skill == null) {
         return -1;
      } else if(skill.getCount() < skill.getMaxLevel()) {
         ++skill.fields[2];
         short[] levels = GameData.skillTable[skill.fields[4]];
         skill.fields[1] = levels[skill.fields[2] - 1];
         return skill.getCount();
      } else {
         return -1;
      }
   }

   /**
    * Needs a learned skill (level above 0), a zero cooldown, and enough stats[3] for the cost in
    * param 9. For example, a cost of -20 with stats[4] of 150 needs stats[3] of at least 30.
    */
   public final boolean canUseSkill(int slot) {
      Item skill;
      if((skill = this.skills[slot]) != null && skill.getCount() > 0 && this.cooldowns[slot] == 0) {
         if(skill.getParam(9) >= 0) {
            if(this.stats[3] >= skill.getParam(9)) {
               return true;
            }
         } else if(this.stats[3] >= -skill.getParam(9) * this.stats[4] / 100) {
            // a negative cost is a percentage of the maximum
            return true;
         }
      }

      return false;
   }

   public final void init() {
      short heroClass = attrs[14];
      this.stats = new short[46];
      this.stats[22] = 0;
      this.stats[23] = 0;
      attrs[15] = attrs[15];
      this.stats[21] = attrs[16];
      this.stats[13] = 6;
      // Only valid on a fresh instance, since the stats array is replaced here.
      this.setGold(200);
      this.stats[17] = GameData.weaponIds[heroClass].length > 0?GameData.weaponIds[heroClass][0]:-1;
      this.stats[25] = attrs[17];
      this.stats[26] = 0;
      this.stats[27] = GameData.startStats[heroClass][0];
      this.stats[28] = GameData.startStats[heroClass][1];
      this.stats[29] = GameData.startStats[heroClass][2];
      // Runs before any gear is equipped, so that stats[16] already holds the level that equipItem
      // checks. It also fills stats[1] and stats[3] from their maxima.
      this.applyEffect(this.stats[28], true);
      // Emptying every slot first keeps equipItem from unequipping a slot that was never filled.
      this.equipSlots[0] = -1;
      this.equipSlots[1] = -1;
      this.equipSlots[2] = -1;
      this.equipSlots[3] = -1;
      this.equipSlots[4] = -1;
      Item item0 = Item.create(0, GameData.startItems[heroClass][0]);
      Item item1 = Item.create(0, GameData.startItems[heroClass][1]);
      Item item2 = Item.create(0, GameData.startItems[heroClass][2]);
      Item item3 = Item.create(0, GameData.startItems[heroClass][3]);
      Item item4 = Item.create(0, GameData.startItems[heroClass][4]);
      // Each piece is added before it is equipped, because equipItem reads the item back from
      // singleItems.
      if(item0 != null) {
         addItem(item0);
         this.equipItem(item0);
      }

      if(item1 != null) {
         addItem(item1);
         this.equipItem(item1);
      }

      if(item2 != null) {
         addItem(item2);
         this.equipItem(item2);
      }

      if(item3 != null) {
         addItem(item3);
         this.equipItem(item3);
      }

      if(item4 != null) {
         addItem(item4);
         this.equipItem(item4);
      }

      // startConsumables holds (item id, count) pairs. Each unit goes through stackItem, so it
      // counts against the 500 cap.
      for(int i = 0; i < GameData.startConsumables[heroClass].length; i += 2) {
         Item stackable = Item.create(1, GameData.startConsumables[heroClass][i]);

         for(int n = 0; n < GameData.startConsumables[heroClass][i + 1]; ++n) {
            stackItem(stackable);
         }
      }

      this.skills = new Item[8];
      // Slots 6 and 7 always hold skills 18 and 19, whose table row equals their id. Each starts
      // at level 1.
      this.skills[6] = Item.create(2, 18);
      this.skills[7] = Item.create(2, 19);
      this.skills[6].fields[4] = 18;
      this.skills[7].fields[4] = 19;
      this.upgradeSkill(6);
      this.upgradeSkill(7);
      int slot = 0;

      // entries 3..13 hold (skill id, level) pairs, one per skill slot
      for(int row = 3; row <= 13; row += 2) {
         if(GameData.startStats[heroClass][row] != -1) {
            short skillId = GameData.startStats[heroClass][row];
            boolean known = false;

            // A skill id is used only if some skillTable row has it in column 0. Otherwise the
            // slot stays null.
            for(int entry = 0; entry < GameData.skillTable.length; ++entry) {
               if(GameData.skillTable[entry][0] == skillId) {
                  known = true;
                  break;
               }
            }

            if(known) {
               // rowOf turns the skill id into the row index that upgradeSkill reads through
               // fields[4].
               int tableRow = GameData.rowOf(GameData.startStats[heroClass][row]);
               this.skills[slot] = Item.create(2, GameData.startStats[heroClass][row]);
               this.skills[slot].fields[4] = (short)tableRow;

               for(int level = 0; level < GameData.startStats[heroClass][row + 1]; ++level) {
                  this.upgradeSkill(slot);
               }
            }
         }

         // slot advances even for a -1 entry, so pair k always maps to slot k. The six pairs fill
         // slots 0 to 5.
         ++slot;
      }

      // stats[31] picks this hero's entry in slotFinished; attrs[1] values outside 0 to 2 leave it at
      // 0.
      if(attrs[1] == 0) {
         this.stats[31] = 0;
      }

      if(attrs[1] == 1) {
         this.stats[31] = 1;
      }

      if(attrs[1] == 2) {
         this.stats[31] = 2;
      }

      this.setAction((short)0);
   }

   public final String getDisplayName() {
      short heroClass = attrs[14];
      return GameData.heroNames[heroClass][0];
   }

   /**
    * Starting action 9 saves the attack origin. If the animation frame for the current phase
    * carries flag 1, the action becomes 8, a stepped approach to (destX, destY) that onState8
    * finishes by starting action 9.
    */
   public final void setAction(short action) {
      if(action == 9) {
         this.attackOriginX = this.attrs[8];
         this.attackOriginY = this.attrs[9];
         Animation anim = World.animations[this.stats[25]];
         if(anim.getFrameFlag(animTable[9][phase << 2], 0) == 1) {
            action = 8;
            // Dividing by -15 and taking the absolute value gives the number of 15-unit steps to
            // the destination, at least one, so a horizontal gap under 15 takes one step.
            this.stepCount = Math.max(1, Math.abs((this.destX - this.attrs[8]) / -15));
            // The x step is always -15. Example: destX 60 units left of the current x gives (-60)
            // / -15 = 4 steps, and stepY is the y gap divided by 4, truncated.
            this.stepX = -15;
            this.stepY = (this.destY - this.attrs[9]) / this.stepCount;
         }
      }

      super.setAction(action);
   }

   public final void refresh() {
      // Action 6 uses row 1 when health is low, action 9 uses the current phase as its row, and
      // every other action uses row 0.
      byte row = 0;
      switch(this.attrs[3]) {
      case 6:
         if(this.isLowHealth()) {
            row = 1;
         }
         break;
      case 9:
         row = phase;
         break;
      case 10:
         row = 0;
         break;
      default:
         break;
      }

      super.setAnimation(animTable[this.attrs[3]][(row << 2) + this.attrs[15]]);
   }

   public final byte updateByState() {
      // A value of 3, set by onState9 for every unit, ends this unit's turn on its next update,
      // and the value is then cleared.
      if(this.stats[41] == 3) {
         this.setAction((short)6);
         slotFinished[this.stats[31]] = true;
         this.stats[41] = 0;
      }

      // While flag 1024 is set by saveState, input and following are skipped, but the state switch
      // below still runs.
      if(!this.hasFlag(1024)) {
         if(this.hasFlag(8192)) {
            Hero hero = this;
            this.pendingAction = 100;
            // The checks run in a fixed order (held key 1, 2, 4, 8, then a fresh press of 32768),
            // and the first match wins.
            if(KeyInput.isHeld(1)) {
               hero.pendingAction = 2;
            } else if(KeyInput.isHeld(2)) {
               hero.pendingAction = 3;
            } else if(KeyInput.isHeld(4)) {
               hero.pendingAction = 0;
            } else if(KeyInput.isHeld(8)) {
               hero.pendingAction = 1;
            } else if(KeyInput.wasJustPressed(32768)) {
               // Outside state 13 the key enters free mode and hides every unit after index 0;
               // in state 13 it leaves free mode only when the tile is not blocked.
               if(hero.attrs[3] != 13) {
                  hero.setSide((short)100);

                  for(int i = 1; i < World.partyCount; ++i) {
                     World.getEntity(World.partyIds[i]).clearFlags(16);
                  }

                  hero.setAction((short)13);
               } else if(!World.map.isBlocked(hero.attrs[8], hero.attrs[9])) {
                  hero.setSide((short)50);
                  World.rejoinFollowers();

                  for(int i = 1; i < World.partyCount; ++i) {
                     World.getEntity(World.partyIds[i]).setFlags(16);
                  }

                  hero.setAction((short)0);
               }
            }
         } else {
            int oldX;
            int oldY;
            if(this.hasFlag(16384)) {
               this.pendingAction = 100;
               if(this.partner != null) {
                  // follow the partner along its recorded path
                  oldX = this.attrs[8];
                  oldY = this.attrs[9];
                  // Takes the partner's oldest recorded triple, so this hero trails a few moves
                  // behind. With an empty history, it stands on the partner's tile and copies its
                  // facing.
                  if(this.partner.historyLength > 0) {
                     this.attrs[8] = this.partner.positionHistory[0];
                     this.attrs[9] = this.partner.positionHistory[1];
                     this.setFacing(this.partner.positionHistory[2]);
                  } else {
                     this.attrs[8] = this.partner.attrs[8];
                     this.attrs[9] = this.partner.attrs[9];
                     this.setFacing(this.partner.attrs[15]);
                  }

                  // The walk or stand frame is set only when it differs from attrs[7], so an
                  // animation already running is not restarted every frame.
                  if(this.recordMove(oldX, oldY)) {
                     short walkAnim = animTable[1][this.attrs[15]];
                     if(this.attrs[7] != walkAnim) {
                        this.setAnimation(walkAnim);
                     }
                  } else {
                     short standAnim = animTable[0][this.attrs[15]];
                     if(this.attrs[7] != standAnim) {
                        this.setAnimation(standAnim);
                     }
                  }
               }
            } else {
               this.pendingAction = 100;
            }
         }
      }

      this.clearPending();
      // In state 13 the base class update is skipped. A direction turns the hero if needed, moves
      // one step and records the move.
      switch(this.attrs[3]) {
      case 13:
         switch(this.pendingAction) {
         case 0:
         case 1:
         case 2:
         case 3:
            if(this.attrs[15] != this.pendingAction) {
               this.setFacing(this.pendingAction);
            }

            int startX = this.attrs[8];
            int startY = this.attrs[9];
            this.moveBy(this.pendingAction, 0, 0);
            this.recordMove(startX, startY);
            return layer;
         default:
            return layer;
         }
      default:
         super.updateByState();
         return layer;
      }
   }

   /**
    * A direction turns the hero and starts walking (action 1), and 10 starts action 9. Any other
    * value keeps the current action.
    */
   public final void onState0() {
      switch(this.pendingAction) {
      case 0:
      case 1:
      case 2:
      case 3:
         if(this.attrs[15] != this.pendingAction) {
            this.setFacing(this.pendingAction);
         }

         this.setAction((short)1);
         return;
      case 10:
         this.setAction((short)9);
      default:
      }
   }

   public final void onState2() {
      this.onState0();
   }

   /**
    * Moves one step per frame while a direction is held, and returns to action 0 once input
    * becomes 100.
    */
   public final void onState1() {
      switch(this.pendingAction) {
      case 0:
      case 1:
      case 2:
      case 3:
         if(this.attrs[15] != this.pendingAction) {
            this.setFacing(this.pendingAction);
         }

         int startX = this.attrs[8];
         int startY = this.attrs[9];
         this.moveBy(this.pendingAction, 0, 0);
         this.recordMove(startX, startY);
         return;
      case 10:
         this.setAction((short)9);
         return;
      case 100:
         this.setAction((short)0);
      default:
      }
   }

   /**
    * Returns false and records nothing when the position is unchanged. For example, with all 18
    * entries full, 15 entries shift down by 3, the length drops to 15, and the new triple brings
    * it back to 18.
    */
   private boolean recordMove(int oldX, int oldY) {
      if(oldX == this.attrs[8] && oldY == this.attrs[9]) {
         return false;
      } else {
         // drop the oldest (x, y, facing) entry when the history is full
         if(this.historyLength >= this.positionHistory.length) {
            System.arraycopy(this.positionHistory, 3, this.positionHistory, 0, this.positionHistory.length - 3);
            this.historyLength -= 3;
         }

         this.positionHistory[this.historyLength++] = this.attrs[8];
         this.positionHistory[this.historyLength++] = this.attrs[9];
         this.positionHistory[this.historyLength++] = this.attrs[15];
         return true;
      }
   }

   public final void onState4() {
      int startX = this.attrs[8];
      int startY = this.attrs[9];
      // The start position is read before stepMove so recordMove can tell whether the step
      // actually moved the hero.
      this.stepMove();
      this.recordMove(startX, startY);
   }

   public final void onState5() {
      if(this.isAnimDone()) {
         this.setAction((short)6);
      }

   }

   public final void onState8() {
      this.attrs[8] += this.stepX;
      this.attrs[9] += this.stepY;
      // Because stepX is negative, x is clamped from below at destX. y is clamped in whichever
      // direction stepY points.
      if(this.attrs[8] < this.destX) {
         this.attrs[8] = (short)this.destX;
      }

      if(this.stepY >= 0) {
         if(this.attrs[9] > this.destY) {
            this.attrs[9] = (short)this.destY;
         }
      } else if(this.attrs[9] < this.destY) {
         this.attrs[9] = (short)this.destY;
      }

      --this.stepCount;
      // super.setAction is called instead of this class's setAction, which for action 9 would
      // overwrite the saved origin with the approach end point and could start action 8 again.
      if(this.stepCount == 0 || this.attrs[8] == this.destX && this.attrs[9] == this.destY) {
         super.setAction((short)9);
      }

   }

   /**
    * Runs only after the animation ends. stats[40] of 1 applies the pending effects to the
    * selected unit or all targets. stats[41] of 1 or 2 handles a group end. Any other value
    * returns the hero to its origin and ends its turn.
    */
   public final void onState9() {
      Hero hero = this;
      if(this.isAnimDone()) {
         if(hero.stats[40] == 1) {
            if(!Game.multiTargetMode) {
               // Only the first of stats[32], stats[33] and stats[34] that is set takes effect
               // this call. Each sets a phase from 9 to 11 and restarts action 9 on the selected
               // unit.
               if(Game.selectedUnit.stats[32] == 1) {
                  Game.selectedUnit.phase = 9;
                  Game.selectedUnit.setAction((short)9);
                  effectApplied = true;
                  Game.selectedUnit.stats[32] = 0;
               } else if(Game.selectedUnit.stats[33] == 1) {
                  Game.selectedUnit.phase = 10;
                  Game.selectedUnit.setAction((short)9);
                  Game.selectedUnit.stats[33] = 0;
                  // A timer still running (stats[36] not 0) means a bonus is already in stats[5].
                  // The old bonus (stats[44]) is removed before the new one (stats[42]) is added.
                  // For example, with stats[5] at 50 and a bonus of 10, the first cast gives 60
                  // and a recast stays at 60.
                  if(Game.selectedUnit.stats[36] == 0) {
                     Game.selectedUnit.stats[5] += Game.selectedUnit.stats[42];
                  } else {
                     Game.selectedUnit.stats[5] -= Game.selectedUnit.stats[44];
                     Game.selectedUnit.stats[5] += Game.selectedUnit.stats[42];
                  }
                  Game.selectedUnit.stats[44] = Game.selectedUnit.stats[42];

                  effectApplied = true;
                  Game.selectedUnit.stats[38] = 1;
                  // The bonus lasts 5 counts. The block below lowers stats[36] once per turn end
                  // and removes the bonus when it reaches 0.
                  Game.selectedUnit.stats[36] = 5;
               } else if(Game.selectedUnit.stats[34] == 1) {
                  Game.selectedUnit.phase = 11;
                  Game.selectedUnit.setAction((short)9);
                  if(Game.selectedUnit.stats[37] == 0) {
                     Game.selectedUnit.stats[0] += Game.selectedUnit.stats[43];
                  } else {
                     Game.selectedUnit.stats[0] -= Game.selectedUnit.stats[45];
                     Game.selectedUnit.stats[0] += Game.selectedUnit.stats[43];
                  }

                  Game.selectedUnit.stats[34] = 0;
                  Game.selectedUnit.stats[39] = 1;
                  Game.selectedUnit.stats[37] = 5;
                  effectApplied = true;
               }

               // Timers only count down when this hero is not itself playing a phase 9 to 12
               // effect, so being the target of a buff does not use up a turn of it.
               if(hero.phase != 9 && hero.phase != 10 && hero.phase != 11 && hero.phase != 12) {
                  if(hero.stats[38] == 1) {
                     hero.stats[36]--;
                     if(hero.stats[36] == 0) {
                        hero.stats[5] -= hero.stats[42];
                        hero.stats[38] = 0;
                     }
                  }

                  if(hero.stats[39] == 1) {
                     hero.stats[37]--;
                     if(hero.stats[37] == 0) {
                        hero.stats[0] -= hero.stats[43];
                        hero.stats[39] = 0;
                     }
                  }
               }

               // A hero that targeted itself stays in action 9 with its new phase. Only a hero
               // buffing another unit goes back and ends its turn here.
               if(hero != Game.selectedUnit) {
                  if(!BattleUi.autoBattle) {
                     hero.attrs[8] = (short)hero.attackOriginX;
                     hero.attrs[9] = (short)hero.attackOriginY;
                  }

                  hero.setAction((short)6);
                  slotFinished[hero.stats[31]] = true;
               }
            } else {
               Actor target;
               int i;
               // In multi-target mode, only the active ally's stats[32] and stats[33] are checked,
               // and every unit in Game.targets receives the effect.
               if(Game.allies[Game.activeIndex].stats[32] == 1) {
                  for(i = 0; i < Game.targets.size(); ++i) {
                     target = (Actor)Game.targets.elementAt(i);
                     target.phase = 9;
                     target.setAction((short)9);
                     effectApplied = true;
                     target.stats[32] = 0;
                  }
               } else if(Game.allies[Game.activeIndex].stats[33] == 1) {
                  for(i = 0; i < Game.targets.size(); ++i) {
                     target = (Actor)Game.targets.elementAt(i);
                     target.phase = 10;
                     target.setAction((short)9);
                     target.stats[33] = 0;
                     if(target.stats[36] == 0) {
                        target.stats[5] += target.stats[42];
                     } else {
                        target.stats[5] -= target.stats[44];
                        target.stats[5] += target.stats[42];
                     }

                     effectApplied = true;
                     target.stats[38] = 1;
                     target.stats[36] = 5;
                  }
               }
            }

            // Clearing the request ensures the effects are applied once per animation.
            hero.stats[40] = 0;
         } else if(hero.stats[41] == 2 || hero.stats[41] == 1) {
            if(hero.stats[41] == 2) {
               // Signal 2 from one hero sets 3 on every unit, which updateByState then turns into
               // an end of turn for each of them. The leader steps back from the target first.
               hero.attrs[8] = (short)hero.attackOriginX;
               hero.attrs[9] = (short)hero.attackOriginY;
               for(int i = 0; i < Game.units.length; ++i) {
                  Game.units[i].stats[41] = 3;
               }

               if(hero.phase != 9 && hero.phase != 10 && hero.phase != 11 && hero.phase != 12) {
                  if(hero.stats[38] == 1) {
                     hero.stats[36]--;
                     if(hero.stats[36] == 0) {
                        hero.stats[5] -= hero.stats[42];
                        hero.stats[38] = 0;
                     }
                  }

                  if(hero.stats[39] == 1) {
                     hero.stats[37]--;
                     if(hero.stats[37] == 0) {
                        hero.stats[0] -= hero.stats[43];
                        hero.stats[39] = 0;
                     }
                  }
               }
            }
         } else {
            // Auto battle leaves the hero where it stands, and the buff timers then do not count
            // down on this path.
            if(!BattleUi.autoBattle) {
               hero.attrs[8] = (short)hero.attackOriginX;
               hero.attrs[9] = (short)hero.attackOriginY;
               if(hero.phase != 9 && hero.phase != 10 && hero.phase != 11 && hero.phase != 12) {
                  if(hero.stats[38] == 1) {
                     hero.stats[36]--;
                     if(hero.stats[36] == 0) {
                        hero.stats[5] -= hero.stats[42];
                        hero.stats[38] = 0;
                     }
                  }

                  if(hero.stats[39] == 1) {
                     hero.stats[37]--;
                     if(hero.stats[37] == 0) {
                        hero.stats[0] -= hero.stats[43];
                        hero.stats[39] = 0;
                     }
                  }
               }
            }

            hero.setAction((short)6);
            slotFinished[hero.stats[31]] = true;
         }
      }

   }

   public final void onState10() {
      if(this.isAnimDone()) {
         // Each completed animation adds 30 to stats[22], and each 100 becomes one point of
         // stats[23], capped at 5. For example, 80 becomes 110, which leaves 10 and one more
         // point. At the cap, stats[22] is pinned at 100.
         this.stats[22] += 30;
         if(this.stats[22] >= 100) {
            this.stats[22] -= 100;
            this.stats[23]++;
            if(this.stats[23] > 5) {
               this.stats[23] = 5;
               this.stats[22] = 100;
            }
         }

         this.setAction((short)6);
      }
   }

   public final void onState12() {
      // The turn slot and World.flags[7] are set on every frame of this state, not just once the
      // animation ends.
      slotFinished[this.stats[31]] = true;
      World.flags[7] = 1;
      if(this.isAnimDone()) {
         this.clearFlags(8);
         this.clearFlags(512);
         this.setFlags(256);
         this.resetAnimRange(true);
      }

   }

   /**
    * Adds the level's curve value for stats 0 to 11 on top of what is already there. With initial
    * false, only the change from level - 1 is added, so equipment bonuses already in stats survive
    * a level-up. Rows whose four coefficients are all zero are skipped. stats[1] and stats[3] are
    * then refilled from stats[2] and stats[4].
    */
   public final void applyEffect(int level, boolean initial) {
      this.stats[16] = (short)level;

      for(int i = 0; i <= 11; ++i) {
         short[] coeffs = GameData.statTable[this.attrs[14]][i];
         boolean hasCurve = coeffs[0] != 0 || coeffs[1] != 0 || coeffs[2] != 0 || coeffs[3] != 0;
         if(hasCurve) {
            this.stats[i] += computeStat(level, coeffs) - (initial?0:computeStat(level - 1, coeffs));
         }
      }

      this.stats[1] = this.stats[2];
      this.stats[3] = this.stats[4];
   }

   // cubic growth curve with coefficients scaled by 100
   private static final short computeStat(int level, short[] coeffs) {
      // Integer division truncates. For example, coefficients {0, 0, 500, 1000} at level 3 give
      // (1500 + 1000) / 100 = 25.
      return (short)((coeffs[0] * level * level * level + coeffs[1] * level * level + coeffs[2] * level + coeffs[3]) / 100);
   }

   public final byte[][] buildTable() {
      return null;
   }

   public final void saveState() {
      // Pairs with restoreState. Flag 1024 blocks input and following in updateByState until
      // restoreState clears it.
      this.savedState = this.attrs[3];
      this.savedAction = this.attrs[6];
      this.savedPosX = this.attrs[8];
      this.savedPosY = this.attrs[9];
      this.savedDir = this.attrs[15];
      this.setFlags(1024);
   }

   public final void restoreState() {
      // attrs[6] is written back before setAction so that action restarts with the saved value in
      // place.
      this.attrs[6] = this.savedAction;
      this.setAction(this.savedState);
      this.setPosition(this.savedPosX, this.savedPosY);
      this.setFacing(this.savedDir);
      this.clearFlags(1024);
   }

   public final int checkLevelUp() {
      short level = -1;

      // Each pass spends stats[11] from stats[26] and levels up once until stats[29] is reached;
      // after the cap, the loop keeps draining stats[26] without a level change, and an empty
      // pass returns -1.
      while(this.stats[26] >= this.stats[11]) {
         this.stats[26] -= this.stats[11];
         // stats[11] is one of the stats applyEffect grows, so the cost of the next level can rise
         // after each level-up. The value returned is the level after the last pass.
         if((level = this.stats[16]) < this.stats[29]) {
            ++level;
            this.stats[30]++;
            this.applyEffect(level, false);
         }
      }

      return level;
   }

   public final boolean isDead() {
      return this.attrs[3] == 13;
   }

   /** True while saveState's input lock (flag 1024) holds. */
   public final boolean isLocked() {
      return this.hasFlag(1024);
   }
}
