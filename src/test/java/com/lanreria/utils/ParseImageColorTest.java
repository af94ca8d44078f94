/*
 * Checks ParseImageColor.parseImageColor on synthetic screens: screen() paints a white 804x1568
 * bitmap and, with a shield, a cyan mark near the lower right and two boxes whose colours decide
 * the result. WebViewScreenshotTest reuses screen() and these colours for its web page.
 */
package com.lanreria.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParseImageColorTest {
    public static final int RED = Color.rgb(225, 60, 75);
    public static final int BLUE = Color.rgb(25, 150, 230);
    public static final int GRAY = Color.rgb(140, 140, 140);

    /** An 804x1568 screen; with a shield, its left and right boxes are painted in the given colours. */
    public static Bitmap screen(boolean shield, int left, int right) {
        Bitmap screen = Bitmap.createBitmap(804, 1568, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.WHITE);
        if (shield) {
            Paint paint = new Paint();
            paint.setColor(Color.CYAN);
            // The shield spans x 700 to 795 and y 1315 to 1405, crossed by a white band from y
            // 1355 to 1362.
            canvas.drawRect(700, 1315, 795, 1405, paint);
            paint.setColor(Color.WHITE);
            canvas.drawRect(700, 1355, 795, 1362, paint);
            paint.setColor(left);
            // Both boxes are 107 px square at y 1195 to 1302, the left one from x 155 and the
            // right one from x 545.
            canvas.drawRect(155, 1195, 262, 1302, paint);
            paint.setColor(right);
            canvas.drawRect(545, 1195, 652, 1302, paint);
        }
        return screen;
    }

    @Test
    public void classifiesTheScreen() {
        assertEquals("realtime", ParseImageColor.parseImageColor(screen(true, RED, BLUE)));
        assertEquals("collect", ParseImageColor.parseImageColor(screen(true, GRAY, BLUE)));
        assertEquals("collect", ParseImageColor.parseImageColor(screen(true, RED, GRAY)));
        assertEquals("end", ParseImageColor.parseImageColor(screen(true, Color.BLACK, Color.BLACK)));
        assertEquals("init", ParseImageColor.parseImageColor(screen(true, RED, Color.BLACK)));
    }

    @Test
    public void isInitWithoutAShieldOrRoomForIt() {
        assertEquals("init", ParseImageColor.parseImageColor(screen(false, RED, BLUE)));
        // Scaled to 402x784, the shield's coordinates lie outside the bitmap, and the result is
        // "init" rather than an error.
        assertEquals("init", ParseImageColor.parseImageColor(Bitmap.createScaledBitmap(screen(true, RED, BLUE), 402, 784, false)));
        // A null bitmap also gives "init" without throwing.
        assertEquals("init", ParseImageColor.parseImageColor(null));
    }
}
