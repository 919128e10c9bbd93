package com.dalverex.nebesht.util;

/**
 * Hands out bookmark colours in turn.
 */
public class BookmarkColors {

    /**
     * Light, distinct ARGB colours that keep dark text readable when used as a highlight.
     */
    private static final int[] COLORS = {
            0xFFFFE066, // yellow
            0xFFA5D6A7, // green
            0xFF90CAF9, // blue
            0xFFFFAB91, // orange
            0xFFCE93D8, // purple
            0xFFF48FB1  // pink
    };

    /**
     * One index shared by all callers for the whole process; next is synchronized so two callers
     * never read the same slot.
     */
    private static int index = 0;

    /**
     * Returns the next colour of the palette, starting again after the last one.
     */
    public static synchronized int next() {
        int color = COLORS[index];
        index = (index + 1) % COLORS.length;
        return color;
    }
}
