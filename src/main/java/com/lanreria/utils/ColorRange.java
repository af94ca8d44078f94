/*
 * An inclusive RGB box compared against 0 to 255 channel values, with a count field that
 * checkImage resets and fills.
 */
package com.lanreria.utils;

public class ColorRange {
    public int rMin, rMax, gMin, gMax, bMin, bMax;
    public int count = 0;
    public String keyName;
}
