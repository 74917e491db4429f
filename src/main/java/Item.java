/**
 * One piece of equipment (category 0), one stack of a consumable or key item (category 1) or one
 * skill of a hero (category 2). The data of its record comes from GameData: equipInfo, itemInfo or
 * skillInfo, each row read through getParam, with the matching effects, buffs and texts.
 */
public final class Item {
   /** Stack keys are the consumable id plus this, so they never meet the single keys 0, 1, 2... */
   private static final int STACK_KEYS = 1000;
   private static final short[] NO_CONDITIONS = new short[0];

   /**
    * [0] category, [1] record id (for a skill the record of its current level), [2] count (copies,
    * stack size or skill level, 0 = not learned), [3] key in Hero.singleItems or Hero.stackItems
    * (also the value in Hero.equipSlots), [4] the skill's row in GameData.skillTable.
    */
   public short[] fields;

   /** A new item of count 0 for a record id, or null for the id -1 (no item). */
   public static Item create(int category, int id) {
      if(id == -1) {
         return null;
      } else {
         Item item = new Item();
         // Equipment and skills keep the record id as their key, while a consumable gets 1000 + id
         // (consumable 4 → 1004). A skill stores its skillTable row, or -1 when no row starts with
         // the id.
         item.fields = new short[]{(short)category, (short)id, 0, (short)(category == 1?STACK_KEYS + id:id), (short)(category == 2?GameData.rowOf(id):0)};
         return item;
      }
   }

   /** True when incoming is the same consumable as stacked, so it only raises stacked's count. */
   public static boolean merges(Item stacked, Item incoming) {
      // Count and key are ignored, so two stacks of one consumable always merge.
      return stacked.fields[0] == incoming.fields[0] && stacked.fields[1] == incoming.fields[1];
   }

   public final int assignId(int key) {
      // The key is stored as a short and returned as stored.
      return this.fields[3] = (short)key;
   }

   public final void addCount(int amount) {
      // The count is a short and wraps above 32767.
      this.fields[2] = (short)(this.fields[2] + amount);
   }

   public final int getId() {
      return this.fields[3];
   }

   public final int getCategory() {
      return this.fields[0];
   }

   public final int getCount() {
      return this.fields[2];
   }

   /** The skill's data id, which indexes GameData.skillInfo, skillEffects, skillBuffs and skillNames. */
   public final int getEffect() {
      return this.fields[1];
   }

   /**
    * Field i of the record. [0] kind, [1] icon; equipment: [2] level to wear it, [3] price, [4] job
    * mask; consumable: [2] target mode, [3] price, [4]/[5] user/target animation, [6] modifier
    * turns; skill: [2] hero level for this skill level, [3] target mode, [4]/[5] animations, [7]
    * modifier turns, [9] MP cost, [10] buff chance.
    */
   public final short getParam(int i) {
      switch(this.fields[0]) {
      case 0:
         return GameData.equipInfo[this.fields[1]][i];
      case 1:
         return GameData.itemInfo[this.fields[1]][i];
      // Any category other than 0 and 1 reads skill records.
      default:
         return GameData.skillInfo[this.fields[1]][i];
      }
   }

   /** Equipment: the slot 0..4. Consumable: 0 anywhere, 2 battle only, 3 field only, 4 key item. */
   public final short getKind() {
      return this.getParam(0);
   }

   public final short getIconId() {
      return this.getParam(1);
   }

   public final short getPrice() {
      return this.getParam(3);
   }

   public final boolean fitsJob(short job) {
      // Bit job of the mask decides: mask 2 fits job 1 only, and mask 3 would fit jobs 0 and 1.
      return (this.getParam(4) >> job & 1) != 0;
   }

   /** Stat deltas indexed like Actor.stats. */
   public final short[] getEffectStats() {
      switch(this.fields[0]) {
      case 0:
         return GameData.equipEffects[this.fields[1]];
      case 1:
         return GameData.itemEffects[this.fields[1]];
      default:
         return GameData.skillEffects[this.fields[1]];
      }
   }

   /** Pairs (buff id, 1 add / -1 remove). */
   public final short[] conditions() {
      switch(this.fields[0]) {
      case 0:
         return NO_CONDITIONS;
      case 1:
         return GameData.itemBuffs[this.fields[1]];
      default:
         return GameData.skillBuffs[this.fields[1]];
      }
   }

   /** {name, description} or {name, description, detail}. */
   private String[] texts() {
      switch(this.fields[0]) {
      case 0:
         return GameData.equipTexts[this.fields[1]];
      case 1:
         return GameData.itemTexts[this.fields[1]];
      default:
         return GameData.skillNames[this.fields[1]];
      }
   }

   public final String getName() {
      return this.texts()[0];
   }

   public final String getDescription() {
      return this.texts()[1];
   }

   /** The detail text: a key item's own text, otherwise the description. */
   public final String getDetail() {
      String[] texts = this.texts();
      // A row of two texts gives the description; a row of three gives the detail.
      return texts[texts.length - 1];
   }

   /** The shop's text; equipment adds the level needed to wear it. */
   public final String getShopText() {
      // '&' breaks the line when drawn, so 精钢剑 shows its description and then "3级可装备".
      return this.fields[0] == 0?this.getDescription() + "&" + this.getParam(2) + "级可装备":this.getDescription();
   }

   public final int getMaxLevel() {
      // The number of levels: row 2 {6, 7} gives 2.
      return GameData.skillTable[this.fields[4]].length;
   }

   /** The hero level that the next skill level needs, or -1 at the maximum. */
   public final int getRequiredLevel() {
      short[] levels = GameData.skillTable[this.fields[4]];
      // The count is the index of the next level. Skill row 0 at count 1 needs record 1's hero
      // level, 5; at count 3 this returns -1.
      return this.fields[2] < levels.length?GameData.skillInfo[levels[this.fields[2]]][2]:-1;
   }
}
