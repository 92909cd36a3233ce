// Stand-in of the host program's CastUtils.
package it.tnx.commons;

public class CastUtils {

    /** The integer value of a Number or of a numeric string; 0 for null or anything else. */
    public static Integer toInteger0(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String toString(Object o) {
        return o == null ? null : o.toString();
    }
}
