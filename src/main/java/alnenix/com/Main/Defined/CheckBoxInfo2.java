/*
 * Holds eight integer option flags that start at 0; clone copies every field, and since all are
 * primitives the copy shares nothing with the original.
 */
package alnenix.com.Main.Defined;

public class CheckBoxInfo2 implements Cloneable {
   public int chb2;
   public int chb3;
   public int chb4;
   public int chb5;
   public int chb6;
   public int chb7;
   public int chb8;
   public int sisolar_remote_unlock;

   public CheckBoxInfo2() {
      this.sisolar_remote_unlock = 0;
      this.chb2 = 0;
      this.chb3 = 0;
      this.chb4 = 0;
      this.chb5 = 0;
      this.chb6 = 0;
      this.chb7 = 0;
      this.chb8 = 0;
   }

   public Object clone() throws CloneNotSupportedException {
      return (CheckBoxInfo2) super.clone();
   }
}
