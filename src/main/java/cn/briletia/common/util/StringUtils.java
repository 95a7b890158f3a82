/*
 * Blank checks, where blank means null or made only of characters that trim removes, plus a helper
 * that cuts text to a maximum length.
 */
package cn.briletia.common.util;

public class StringUtils {
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() <= 0;
	}
	public static boolean isNotBlank(String str) {
		return str != null && str.trim().length() > 0;
	}

	public enum FillType {
		FILL_ZERO,
		ALGIN_LEFT,
		ALGIN_RIGHT
	}
	
	public enum SignType {
		NONE,
		SIGN,
		NEGTIVE
	}

	public static String truncate(String text, int length) {
		// For example, ("abcdef", 3) gives "abc"; null, or text already within the length, is
		// returned unchanged.
		if (text != null && text.length() > length) {
			StringBuilder builder = new StringBuilder(text);
			builder.setLength(length);
			return builder.toString();
		}
		return text;
	}


}
