/*
 * Japanese implementation of Texts.ITexts that returns fixed toast strings for the same two
 * methods.
 */
package net.dravivan.sdk.resources.texts;

import net.dravivan.sdk.resources.Texts;

public final class TextsJA implements Texts.ITexts {
    //  Toast
    final public String トースト_appC_media_key_なし() { return "appc_media_keyが設定されていません\n(AndroidManifest.xml)"; }
    final public String トースト_処理中() { return "処理中です。\nお待ちください。"; }
}
