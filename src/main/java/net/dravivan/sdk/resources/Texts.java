package net.dravivan.sdk.resources;

import java.util.Locale;

import net.dravivan.sdk.resources.texts.TextsEN;
import net.dravivan.sdk.resources.texts.TextsJA;

/**
 * The SDK's texts in the device's language: Japanese for a Japanese locale, else English.
 */
public final class Texts {
	public interface ITexts {
		String トースト_appC_media_key_なし();
		String トースト_処理中();
	}

	/**
	 * Chosen once, when this Texts is made, by comparing language only, so any Japanese region
	 * counts. A later locale change needs a new Texts.
	 */
	public final ITexts get = Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage()) ? new TextsJA() : new TextsEN();
}
