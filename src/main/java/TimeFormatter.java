import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The date and time format chosen in the settings, by index into patterns.
 */
public class TimeFormatter {
	private static final String[] patterns = { "HH:mm", "HH:mm:ss", "h:mm a", "dd/MM HH:mm", "MM/dd h:mm a", "dd/MM/yy HH:mm:ss" };

	public static int formatIndex = 0;

	// An index out of range is clamped to the nearest valid one.
	public static void setFormatIndex(int index) {
		formatIndex = Math.max(0, Math.min(index, patterns.length - 1));
	}

	public static String format(Date date) {
		return new SimpleDateFormat(patterns[formatIndex]).format(date);
	}

	// date in every pattern, in index order
	public static String[] formatAll(Date date) {
		String[] all = new String[patterns.length];
		for (int i = 0; i < patterns.length; i++) all[i] = new SimpleDateFormat(patterns[i]).format(date);
		return all;
	}
}
