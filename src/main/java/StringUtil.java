/**
 * Blank tests for strings: isNullOrBlank also accepts null, isBlank requires non-null.
 */
public class StringUtil {
    public static final boolean isNullOrBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
    public static final boolean isBlank(String s) {
        return s.trim().length() == 0;
    }
}
