/*
 * Stand-in for the maker's translation library (com.noblemaster.lib), which cannot be had. Keys
 * look like "Key[i18n]: Default text"; there are no translations, so the default text is used.
 */
package com.noblemaster.lib.text.translate;

public final class Translator {

	private static final String MARK = "[i18n]: ";

	private Translator() {
	}

	/** Returns the text of the key with {0}, {1} ... replaced by the arguments. */
	public static String getString(String key, String... args) {
		String text = getStringUntranslated(key);
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}

	/** Returns the default text of the key. */
	public static String getStringUntranslated(String key) {
		int index = key.indexOf(MARK);
		return index >= 0 ? key.substring(index + MARK.length()) : key;
	}

}
