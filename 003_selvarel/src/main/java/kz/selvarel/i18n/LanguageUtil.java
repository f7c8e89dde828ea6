/*
 * Keeps one static bundle of texts shared by all callers: the base messages until setLanguage
 * replaces it.
 */
package kz.selvarel.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Тексты апплета на выбранном языке: ru (по умолчанию), kk, en.
 */
public class LanguageUtil {

	private static ResourceBundle bundle = ResourceBundle.getBundle("kz.selvarel.i18n.messages", Locale.ROOT);

	public static void setLanguage(String lang) {
		// The no-fallback control skips the JVM default locale, so an unknown lang gets the base
		// messages.
		bundle = ResourceBundle.getBundle("kz.selvarel.i18n.messages", new Locale(lang), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}

	public static String getString(String key) {
		return bundle.getString(key);
	}
}
