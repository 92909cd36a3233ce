package zalviren;

/**
 * Casts of the ritenute plugin.
 */
public class PluginCastUtils {

    /**
     * The number of a BigDecimal, Number or String; 0 for null or text that is not a number.
     */
    public static double toDouble(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            // null becomes "null", which fails to parse and gives 0, as does a decimal comma like
            // "1,5".
            return Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
