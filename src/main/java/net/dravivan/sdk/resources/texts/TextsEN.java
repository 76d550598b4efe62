/*
 * English implementation of Texts.ITexts that returns fixed toast message strings.
 */
package net.dravivan.sdk.resources.texts;

import net.dravivan.sdk.resources.Texts;

public final class TextsEN implements Texts.ITexts {
    //  Toast
    final public String トースト_appC_media_key_なし() { return "Not Found appc_media_key\n(AndroidManifest.xml)"; }
    /**
     * The embedded newline splits this message across two lines.
     */
    final public String トースト_処理中() { return "Being processed\nPlease wait"; }
}
