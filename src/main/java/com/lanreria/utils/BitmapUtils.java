/*
 * Pixel helpers for screenshot analysis: cropping, counting pixels that fall into RGB ranges, and
 * a hue-based test that flags images where both cyan-ish and bright white pixels exceed set
 * shares. checkImage writes its per-range hits into the ColorRange objects it is given, so callers
 * read the counts back from those objects after the call. isShieldImage converts each pixel to HSV
 * inline and decides from the two shares.
 */
package com.lanreria.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapUtils {
    /**
     * Negative origins are clamped to 0, but width and height pass through unchanged, so a
     * rectangle that runs past the right or bottom edge makes createBitmap throw
     * IllegalArgumentException.
     */
    public static Bitmap subimageAtRect(Bitmap src, int left, int top, int width, int height) {
        if (left < 0) left = 0;
        if (top < 0) top = 0;
        return Bitmap.createBitmap(src, left, top, width, height);
    }

    /**
     * 检查图像中指定颜色范围的像素数量
     *
     * @param subImage 要检查的图像
     * @param rgbArr 颜色范围数组，每个元素包含一个 RGB 范围 [rMin, rMax, gMin, gMax, bMin, bMax]，命中数写入其 count
     * @param alphaThreshold 参与统计的最小 alpha 值
     * @return alpha 不低于阈值的像素总数
     */
    public static int checkImage(Bitmap subImage, ColorRange[] rgbArr, int alphaThreshold) {
        if (subImage == null || rgbArr == null || rgbArr.length == 0) {
            return 0;
        }

        int width = subImage.getWidth();
        int height = subImage.getHeight();

        // Counts are reset first because the method only increments them, and callers may reuse
        // the same ColorRange objects.
        int colorLen = rgbArr.length;
        for (int i = 0; i < colorLen; i++) {
            rgbArr[i].count = 0;
        }

        // 初始化计数器
        int totalPixels = 0;

        // 遍历图像中的每个像素
        int[] pixels = new int[width * height];
        // The stride equals width, so pixel (x, y) lands at index y * width + x.
        subImage.getPixels(pixels, 0, width, 0, 0, width, height);

        int pixelCount = pixels.length;
        for (int i = 0; i < pixelCount; i++) {
            int color = pixels[i];

            int alpha = Color.alpha(color);

            // 检查像素的 alpha 是否大于等于阈值
            if (alpha >= alphaThreshold) {
                // 提取 RGB 值
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);

                // 检查是否在任何一个颜色范围内
                for (ColorRange c : rgbArr) {
                    if (r >= c.rMin && r <= c.rMax &&
                        g >= c.gMin && g <= c.gMax &&
                        b >= c.bMin && b <= c.bMax) {
                        c.count++;
                    }
                }
                // The return value is the denominator callers use for ratios: every pixel that
                // meets the alpha threshold, whether or not it matched a range.
                totalPixels++;
            }
        }
        return totalPixels;
    }

    /**
     * 检测图片是否为小黑屋图片
     *
     * @param image 要检测的图片
     * @return 是否为小黑屋图片
     */
    public static boolean isShieldImage(Bitmap image) {
        if (image == null) {
            return false;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int totalPixels = width * height;

        // 一次性获取所有像素
        int[] pixels = new int[totalPixels];
        image.getPixels(pixels, 0, width, 0, 0, width, height);

        int greenishPixelCount = 0;
        int brightWhitePixels = 0;

        // 遍历所有像素
        for (int i = 0; i < totalPixels; i++) {
            int color = pixels[i];

            // 提取RGB并归一化到0-1范围
            float r = Color.red(color) / 255f;
            float g = Color.green(color) / 255f;
            float b = Color.blue(color) / 255f;

            // 转换为HSV
            float hue, saturation, value;

            // 计算最大值、最小值
            float maxValue = Math.max(r, Math.max(g, b));
            float minValue = Math.min(r, Math.min(g, b));
            float delta = maxValue - minValue;

            // V (明度)
            value = maxValue;

            // S (饱和度)
            if (delta > 0.0001f) {
                saturation = delta / maxValue;
            } else {
                saturation = 0;
            }

            // H (色相)
            if (delta > 0.0001f) {
                // Standard HSV sector formula, in sixths of a turn: the channel holding the
                // maximum picks the sector. For pure cyan (r 0, g 1, b 1), max equals g, giving (1
                // - 0) / 1 + 2 = 3, and 3 / 6 = 0.5.
                if (maxValue == r) {
                    hue = (g - b) / delta % 6;
                } else if (maxValue == g) {
                    hue = (b - r) / delta + 2;
                } else {
                    hue = (r - g) / delta + 4;
                }
                hue /= 6; // 归一化到0-1范围
                // Only the red sector can go negative (when g < b); for example, -1/6 wraps to
                // 5/6, which keeps hue within 0 to 1.
                if (hue < 0) {
                    hue += 1;
                }
            } else {
                hue = 0;
            }

            // 快速检测绿色/青色 (在0-1范围)
            // 绿色在HSV中约H=1/3，青色约H=1/2
            if (hue > 0.45f && hue < 0.55f && saturation > 0.3f && value > 0.4f) {
                greenishPixelCount++;
            }

            // 快速检测白色
            if (saturation < 0.2f && value > 0.85f) {
                brightWhitePixels++;
            }
        }

        // 计算比例
        float greenishRatio = (float) greenishPixelCount / totalPixels;
        float brightWhiteRatio = (float) brightWhitePixels / totalPixels;

        // 决策阈值
        return greenishRatio > 0.15f && brightWhiteRatio > 0.02f;

    }
}
