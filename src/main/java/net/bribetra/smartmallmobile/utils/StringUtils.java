/*
 * Null-tolerant blank checks on strings.
 */
package net.bribetra.smartmallmobile.utils;

public class StringUtils {

	/**
	 * True for null, "" or whitespace only.
	 */
	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}
		for (int i = 0; i < str.length(); i++) {
			// Any character that Character.isWhitespace accepts counts as blank, e.g. " \t\n" is
			// blank and " a " is not.
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
