/**
 * The goods of a shop, from GameData.shopLists, shown three rows at a time.
 */
public final class ShopList {
   /**
    * One shared list; each load replaces its goods.
    */
   public static ShopList instance = new ShopList();
   private Item[] items = new Item[0];
   private int first;
   private int cursor;

   /** Loads the list whose GameData.shopLists row starts with listId; reset puts the cursor on top. */
   public final void load(int listId, boolean reset) {
      for(int i = 0; i < GameData.shopLists.length; ++i) {
         short[] list = GameData.shopLists[i];
         if(list[0] == listId) {
            // The list id and category are not goods, hence length - 2.
            this.items = new Item[list.length - 2];

            for(int k = 0; k < this.items.length; ++k) {
               this.items[k] = Item.create(list[1], list[k + 2]);
            }
         }
      }

      // A list id with no row keeps the old goods. The window goes back to the top on request, or
      // when the old position is past the end of the new list.
      if(reset || this.first + this.cursor >= this.items.length) {
         this.first = 0;
         this.cursor = 0;
      }
   }

   /** Up and down move the cursor; the window scrolls at its edges. Other keys are left alone. */
   public final void update() {
      if(KeyInput.wasJustPressed(1)) {
         if(this.cursor > 0) {
            --this.cursor;
         } else if(this.first > 0) {
            --this.first;
         }
      } else if(KeyInput.wasJustPressed(2)) {
         if(this.cursor < this.visibleCount() - 1) {
            ++this.cursor;
         } else if(this.first + this.cursor + 1 < this.items.length) {
            // At the bottom row the window scrolls while goods remain below.
            ++this.first;
         }
      }
   }

   /** A new item for the highlighted entry on every call, so each purchase is its own object. */
   public final Item selected() {
      Item item = this.items[this.first + this.cursor];
      return Item.create(item.getCategory(), item.fields[1]);
   }

   public final int size() {
      return this.items.length;
   }

   public final int visibleCount() {
      // Six goods with the first visible at 4 show 2 rows.
      return Math.min(3, this.items.length - this.first);
   }

   public final int cursor() {
      return this.cursor;
   }

   public final int firstVisible() {
      return this.first;
   }

   public final Item itemAt(int index) {
      return this.items[index];
   }
}
