/*
 * Builds a static int table, sized by CompatUtils.enumValues(5), that maps indices 1, 3 and 2 to
 * 1, 2 and 3; other indices stay zero.
 */
package unnamed;

public abstract class EnumSwitchMap {
   public static final int[] switchMap = new int[CompatUtils.enumValues(5).length];

   static {
      try {
         switchMap[1] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         switchMap[3] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         switchMap[2] = 3;
      } catch (NoSuchFieldError e) {
      }

   }
}
