package com.braneza.ysdr.util;

/**
 * Finds emoji in user input (nickname, password, feedback).
 */
public class EmojiUtil {

	/**
	 * True when the text holds a code point from the emoji blocks: the pictographs, emoticons and
	 * transport symbols (U+1F000 to U+1FAFF), misc symbols and dingbats (U+2600 to U+27BF),
	 * technical symbols (U+2300 to U+23FF), the emoji arrows, squares and stars (U+2B05 to U+2B55)
	 * and the emoji variation selector U+FE0F. Chinese text, Latin letters, digits and ordinary
	 * punctuation contain none. A null text contains none.
	 */
	public static boolean containsEmoji(String source) {
		if (source == null) {
			return false;
		}
		int i = 0;
		while (i < source.length()) {
			int codePoint = source.codePointAt(i);
			if (isEmoji(codePoint)) {
				return true;
			}
			i += Character.charCount(codePoint);
		}
		return false;
	}

	private static boolean isEmoji(int codePoint) {
		return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
				|| (codePoint >= 0x2600 && codePoint <= 0x27BF)
				|| (codePoint >= 0x2300 && codePoint <= 0x23FF)
				|| (codePoint >= 0x2B05 && codePoint <= 0x2B55)
				|| codePoint == 0xFE0F;
	}
}
