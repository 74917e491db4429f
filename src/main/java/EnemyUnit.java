/**
 * A battle enemy. attrs[14] is its type (row of GameData.enemyStats and GameData.enemyDrops) and
 * attrs[6] its battle animation, whose actions are 0 idle, 1 attack, 2 hurt, 3 defend, 4 dying,
 * 5 entry and 6 skill.
 */
public final class EnemyUnit extends Actor {
   public final void init() {
      this.stats = new short[46];
      // Room for 46 stats, which applyEffect fills from the enemy's row.
      this.setAction((short)6);
   }

   public final byte[][] buildTable() {
      return null;
   }

   /** Picks the animation action for the state: 5 entry, 9 attack (phase 0) or skill, 10 hurt, 11 defend, 12 dying, else idle. */
   public final void refresh() {
      short action = 0;
      switch(this.attrs[3]) {
      case 5:
         action = 5;
         break;
      case 9:
         // Phase 0 plays attack action 1; any other phase plays skill action 6.
         action = (short)(this.phase == 0?1:6);
         break;
      case 10:
         action = 2;
         break;
      case 11:
         action = 3;
         break;
      case 12:
         action = 4;
         break;
      default:
         break;
      }

      super.setAnimation(action);
   }

   /**
    * Stats 0..11 are base + growth * (level - 1) from enemyStats[type] (row: 12 bases, 12 growths,
    * gold, gold growth, name text id, marker style); gold goes to 14/15, the name id to 21 and the
    * gauge marker style to 24.
    */
   public final void applyEffect(int level, boolean initial) {
      short[] row = GameData.enemyStats[this.attrs[14]];

      for(int i = 0; i <= 11; ++i) {
         // Slime (type 0) stat 1 at level 3 is 50 + 10 * 2 = 70. The short cast wraps a sum above
         // 32767.
         this.stats[i] = (short)(row[i] + row[i + 12] * (level - 1));
      }

      this.stats[16] = (short)level;
      // Slime at level 3 gets 15 + 3 * 2 = 21 gold.
      this.setGold(row[24] + row[25] * (level - 1));
      this.stats[21] = row[26];
      this.stats[24] = row[27];
   }

   /**
    * The enemy's turn: its skill (enemyStats row [28], chance [29] %, when it has the MP), defend
    * (chance [30] %) or a plain attack.
    */
   public final int[] decideAction() {
      short[] row = GameData.enemyStats[this.attrs[14]];
      short[] skill = GameData.skillInfo[row[28]];
      int roll = GraphicsUtil.randomInt(100);
      // The skill takes the low rolls and defend takes the top row[30] of the 100. A skill roll
      // without the MP falls through. For the slime, rolls under 25 use skill 17 and rolls of 90
      // and up defend.
      if(roll < row[29] && this.stats[3] >= skill[9]) {
         // The command is {1, skill record, target mode, user animation, target animation, 0}.
         return new int[]{1, row[28], skill[3], skill[4], skill[5], 0};
      } else {
         return roll >= 100 - row[30]?Game.defendCommand:Game.attackCommand;
      }
   }

   public final void onState5() {
      if(this.isAnimDone()) {
         this.setAction((short)6);
      }
   }

   public final void onState9() {
      if(this.isAnimDone()) {
         this.setAction((short)6);
      }
   }

   public final void onState10() {
      if(this.isAnimDone()) {
         this.setAction((short)6);
      }
   }

   /** Once the dying action has played: out of the battle (8 off), down (256), frozen on its last frame. */
   public final void onState12() {
      if(this.isAnimDone()) {
         this.clearFlags(8);
         this.clearFlags(512);
         this.setFlags(256);
         this.resetAnimRange(true);
      }
   }
}
