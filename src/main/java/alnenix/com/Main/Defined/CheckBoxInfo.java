/*
 * Holds a set of integer option flags that are all 0 after construction; clone gives an
 * independent copy because every field is a primitive.
 */
package alnenix.com.Main.Defined;

public class CheckBoxInfo implements Cloneable {
   public int clear_all;
   public int pro_macro;
   public int pro_room;
   public int pro_scene;
   public int pro_schedule;
   public int show_macro_scene;
   public int siren;
   public int user_lock;

   public CheckBoxInfo() {
      this.show_macro_scene = 0;
      this.user_lock = 0;
      this.pro_scene = 0;
      this.pro_macro = 0;
      this.pro_room = 0;
      this.pro_schedule = 0;
      this.clear_all = 0;
      this.siren = 0;
   }

   public Object clone() throws CloneNotSupportedException {
      return (CheckBoxInfo) super.clone();
   }
}
