/*
 * Replaces Android's default Typeface static fields by reflection with fonts loaded from assets,
 * so code that reads those default faces afterwards gets the custom fonts. overrideFonts maps each
 * entry's type name to the fields to replace and hands plain field swaps to overrideFont. The
 * ITALIC case edits the per-style defaults array instead. Typeface objects that were read before
 * the call are not affected.
 */
package com.lanreria.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.util.Map;

public final class FontUtils {
    /**
     * 按类型名（DEFAULT / BOLD / ITALIC）用 assets 中的字体替换系统默认字体
     *
     * @param context 用于获取 assets
     * @param fonts   类型名到字体资源路径的映射
     */
    public static void overrideFonts(final Context context, final Map<String, String> fonts) {
        final AssetManager asset = context.getAssets();
        for (final Map.Entry<String, String> entry : fonts.entrySet()) {
            final String type = entry.getKey();
            final String fontAssets = entry.getValue();
            // Each font is loaded before its key is checked, so an unrecognised key still loads
            // its asset and then matches no case. A missing asset throws and stops the loop.
            final Typeface newTypeface = Typeface.createFromAsset(asset, fontAssets);

            // Upper-casing makes the keys case-insensitive; for example, "bold" selects the BOLD
            // case.
            switch (type.toUpperCase()) {
                case "DEFAULT":
                    overrideFont("DEFAULT", newTypeface);
                    // DEFAULT and SANS_SERIF both receive the font, so text asking for either
                    // default face uses it.
                    overrideFont("SANS_SERIF", newTypeface);
                    break;
                case "BOLD":
                    overrideFont("DEFAULT_BOLD", newTypeface);
                    break;
                case "ITALIC":
                    try {
                        // The per-style defaults array is indexed by Typeface style.
                        Field field = Typeface.class.getDeclaredField("sDefaults");
                        field.setAccessible(true);
                        Typeface[] defaults = (Typeface[]) field.get(null);
                        // If the array exists and has an italic slot, the font is written in place
                        // and the switch ends here.
                        if (defaults != null && defaults.length > Typeface.ITALIC) {
                            defaults[Typeface.ITALIC] = newTypeface;
                            field.set(null, defaults);
                            break;
                        }
                        // Otherwise a four-slot array is built, one slot per style constant, with
                        // bold italic falling back to the default bold face.
                        defaults = new Typeface[4];
                        defaults[Typeface.NORMAL] = Typeface.DEFAULT;
                        defaults[Typeface.BOLD] = Typeface.DEFAULT_BOLD;
                        defaults[Typeface.ITALIC] = newTypeface;
                        defaults[Typeface.BOLD_ITALIC] = Typeface.DEFAULT_BOLD;
                        field.set(null, defaults);
                    } catch (Exception e) {
                        // Reflection failures are only printed, and the italic default stays as it
                        // was.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    public static void overrideFont(final String defaultFontNameToOverride, final Typeface customFontTypeface) {
        try {
            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            // The field is static, so the instance argument is null; a wrong field name throws
            // NoSuchFieldException, which is printed and otherwise ignored.
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
