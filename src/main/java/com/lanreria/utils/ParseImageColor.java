/*
 * Classifies a screenshot as one of the strings init, collect, realtime or end by sampling fixed
 * regions. Positions are scaled from an 804 by 1568 reference layout and measured up from the
 * bottom edge, while crop sizes stay at fixed pixel counts. A 65-pixel square is first tested with
 * BitmapUtils.isShieldImage. Only if it passes are two 77-pixel squares counted against RGB
 * ranges, and the shares of gray, red and blue or green decide the result.
 */
package com.lanreria.utils;

import android.graphics.Bitmap;
import android.util.Log;

public class ParseImageColor {
    public static String parseImageColor(Bitmap screenshot) {
        if (screenshot == null) {
            return "init";
        }

        int screenWidth = screenshot.getWidth();
        int screenHeight = screenshot.getHeight();

        // Scale factors relative to the 804 by 1568 layout; on a 1080 by 2340 screenshot they are
        // about 1.343 and 1.492.
        float screenHeightScale = screenHeight / 1568f;
        float screenWidthScale = screenWidth / 804f;

        //1.判断坐标是否属于盖牌完毕：小黑屋图片检测
        int shield_x = (int) (screenWidthScale * 714);
        // The y position is measured from the bottom edge. In the 1080 by 2340 example, shield_x =
        // (int)(1.343 × 714) = 959 and shield_y = (int)(2340 - 358.2) = 1981.
        int shield_y = (int) (screenHeight - (screenHeightScale * 240));
        int shield_w = 65;
        int shield_h = 65;

        // The bounds check keeps this fixed 65-pixel crop inside the image so createBitmap cannot
        // throw; in the example, 959 + 65 = 1024, which is less than 1080.
        if (shield_x + shield_w < screenWidth && shield_y + shield_h < screenHeight) {
            Bitmap shieldImage = BitmapUtils.subimageAtRect(screenshot, shield_x, shield_y, shield_w, shield_h);
            boolean isShieldImage = BitmapUtils.isShieldImage(shieldImage);
            if (isShieldImage) {
                int collect_left_x = (int) (screenWidthScale * 170);
                int collect_right_x = (int) (screenWidthScale * 560);
                // Both collect squares share one row, 358 reference pixels above the bottom edge,
                // at reference x positions 170 and 560.
                int collect_y = (int) (screenHeight - (screenHeightScale * 358));
                int collect_w = 77;
                int collect_h = 77;

                Bitmap left = BitmapUtils.subimageAtRect(screenshot, collect_left_x, collect_y, collect_w, collect_h);
                Bitmap right = BitmapUtils.subimageAtRect(screenshot, collect_right_x, collect_y, collect_w, collect_h);

                ColorRange red = new ColorRange();
                red.rMin = 210;
                red.rMax = 240;
                red.gMin = 40;
                red.gMax = 80;
                red.bMin = 50;
                red.bMax = 100;
                red.keyName = "red";

                ColorRange redProgress = new ColorRange();
                redProgress.rMin = 120;
                redProgress.rMax = 150;
                redProgress.gMin = 15;
                redProgress.gMax = 55;
                redProgress.bMin = 30;
                redProgress.bMax = 60;
                redProgress.keyName = "redProgress";

                ColorRange blue = new ColorRange();
                blue.rMin = 0;
                blue.rMax = 50;
                blue.gMin = 140;
                blue.gMax = 165;
                blue.bMin = 210;
                blue.bMax = 255;
                blue.keyName = "greenBlue";

                ColorRange greenProgress = new ColorRange();
                greenProgress.rMin = 10;
                greenProgress.rMax = 60;
                greenProgress.gMin = 110;
                greenProgress.gMax = 130;
                greenProgress.bMin = 40;
                greenProgress.bMax = 70;
                greenProgress.keyName = "greenProgress";

                ColorRange gray = new ColorRange();
                gray.rMin = 120;
                gray.rMax = 160;
                gray.gMin = 120;
                gray.gMax = 160;
                gray.bMin = 120;
                gray.bMax = 160;
                gray.keyName = "gray";

                ColorRange green = new ColorRange();
                green.rMin = 40;
                green.rMax = 90;
                green.gMin = 120;
                green.gMax = 210;
                green.bMin = 80;
                green.bMax = 145;
                green.keyName = "green";

                ColorRange grayRight = new ColorRange();
                grayRight.rMin = 120;
                grayRight.rMax = 160;
                grayRight.gMin = 120;
                grayRight.gMax = 160;
                grayRight.bMin = 120;
                grayRight.bMax = 160;
                grayRight.keyName = "grayRight";

                // Each side is checked against its own ranges: red shades and gray on the left,
                // and blue, two greens and gray on the right. gray and grayRight have identical
                // bounds but must be separate objects because checkImage writes a count into each.
                ColorRange[] leftColors = {red, redProgress, gray};
                ColorRange[] rightColors = {blue, greenProgress, green, grayRight};

                // Pixels with alpha below 16 are ignored and are also left out of the ratio
                // denominators.
                int alphaThreshold = 16;
                // The total is stored as a float so that dividing the int counts by it gives
                // fractional shares rather than integer division.
                float leftColorCount = BitmapUtils.checkImage(left, leftColors, alphaThreshold);
                // The > 0 check avoids dividing by zero. For example, with all 5929 pixels of a 77
                // by 77 crop qualifying, reaching 0.4 takes at least 2372 gray pixels.
                boolean hasLeftGray = leftColorCount > 0 && (gray.count / leftColorCount >= 0.4f);
                boolean hasLeftRed = leftColorCount > 0 && ((red.count / leftColorCount >= 0.40f) || (redProgress.count / leftColorCount >= 0.40f));

                float rightColorCount = BitmapUtils.checkImage(right, rightColors, alphaThreshold);
                boolean hasRightGray = rightColorCount > 0 && (grayRight.count / rightColorCount >= 0.4f);
                // Any one of the three right-side ranges reaching 40% is enough.
                boolean hasRightBlue = rightColorCount > 0 && ((blue.count / rightColorCount >= 0.40f) || (greenProgress.count / rightColorCount >= 0.40f) || (green.count / rightColorCount >= 0.40f));


                Log.d("RNH5", "hasGray:" +
                        hasLeftGray + ",hasRightGray:" + hasRightGray + ",hasRight:" + hasRightBlue + ",hasRed:" + hasLeftRed);

                // Gray on either side is checked first, so collect takes priority over any colour
                // match.
                if (hasLeftGray || hasRightGray) {
                    return "collect";
                } else if (hasLeftRed && hasRightBlue) {
                    return "realtime";
                } else if (hasLeftRed || hasRightBlue || (hasLeftGray && hasRightGray)) {
                    //在历史记录中
                } else {
                    // Reached when no range reached its share on either side.
                    return "end";
                }
            }
        }

        // Also reached when the shield square is out of bounds or fails the test.
        return "init";
    }
}
