/*
 * Checks that FontUtils.overrideFonts swaps the system typefaces for an asset font, detected by
 * text widths under Robolectric's native graphics, where only a monospaced font measures "iiii"
 * and "MMMM" alike.
 */
package com.lanreria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontUtilsTest {
    /** A monospaced font draws "iiii" as wide as "MMMM"; the system's default font does not. */
    private static boolean isMonospaced(Typeface typeface) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        return paint.measureText("iiii") == paint.measureText("MMMM");
    }

    @Test
    public void replacesTheDefaultBoldAndItalicTypefacesWithAssetFonts() {
        Typeface systemDefault = Typeface.DEFAULT;
        Map<String, String> fonts = new HashMap<>();
        // All keys name one font and differ in case, so the checks show that each style was
        // replaced but not which key replaced it.
        fonts.put("DEFAULT", "fonts/DejaVuSansMono-Oblique.ttf");
        fonts.put("bold", "fonts/DejaVuSansMono-Oblique.ttf");
        fonts.put("ITALIC", "fonts/DejaVuSansMono-Oblique.ttf");
        FontUtils.overrideFonts(RuntimeEnvironment.getApplication(), fonts);

        assertNotEquals(systemDefault, Typeface.DEFAULT);
        // SANS_SERIF must be the very object now in DEFAULT, not just an equal one.
        assertSame(Typeface.DEFAULT, Typeface.SANS_SERIF);
        assertEquals(true, isMonospaced(Typeface.DEFAULT));
        assertEquals(true, isMonospaced(Typeface.DEFAULT_BOLD));
        assertEquals(true, isMonospaced(Typeface.defaultFromStyle(Typeface.ITALIC)));
    }
}
