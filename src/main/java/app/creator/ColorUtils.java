package app.creator;

/**
 * Checks for the text the user types into theme, quality and account fields.
 */
public class ColorUtils {
    // Only the digits 0-9, not empty.
    public static boolean isDecNum(String str) {
        return str != null && str.matches("[0-9]+");
    }

    // Only hexadecimal digits, not empty.
    public static boolean isHexNum(String str) {
        return str != null && str.matches("[0-9A-Fa-f]+");
    }

    // "#" and 6 or 8 hexadecimal digits, as Color.parseColor takes them.
    public static boolean isHexColor(String str) {
        return str != null && str.matches("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})");
    }

    // One digit 1-9: the first digit of a quality of 10-99.
    public static boolean isFiveNum(String str) {
        return str != null && str.matches("[1-9]");
    }
}
