/*
 * Pads a string to a fixed width with a fill string, after trimming it and cutting it to the
 * width. The constant decides whether the padding goes before the text, is split around it, or
 * goes after it.
 */
package ru.talriria.util;

public enum Alignment {
	LEFT,
	CENTER,
	RIGHT;

	public String align(String string, int width) {
		return align(string, width, " ");
	}

	public String align(String string, int width, String fill) {
		if(string == null || width == 0)
			return string;

		String s = string.trim();
		if(s.length() > width) {
			s = s.substring(0, width).trim();
		}

		int length = s.length();
		int addSpaceBefore = 0;
		if(this == Alignment.CENTER) {
			// Any odd space goes after the text, so width 5 and length 2 give 1 fill before and 2
			// after.
			addSpaceBefore = (width - length) / 2;
		} else if(this == Alignment.RIGHT) {
			addSpaceBefore = width - length;
		}

		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < addSpaceBefore; ++i) {
			sb.append(fill);
		}
		sb.append(s);
		while(sb.length() < width) {
			sb.append(fill);
		}

		return sb.toString();
	}
}
