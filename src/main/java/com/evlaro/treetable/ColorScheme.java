package com.evlaro.treetable;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

/**
 * Fonts, colours and images the table draws with; page parameters replace the defaults.
 */
class ColorScheme {
    Font font = new Font("Dialog", Font.PLAIN, 12);
    Color textColor = Color.black;
    Color bgColor = Color.white;
    Color background = Color.white;
    Color borderColor = Color.lightGray;
    Color lineColor = Color.gray;
    Color headerColor = Color.lightGray;
    /**
     * JCell XORs these with a cell's own colours, so a white and black row shows dark blue and
     * white when selected.
     */
    Color selectedBgColor = new Color(0xFFFF7F);
    Color selectedTextColor = Color.white;
    Color evenRowColor = Color.white;
    Color oddRowColor = new Color(0xEEEEEE);
    /**
     * Sort marks for ascending and descending columns, and the check box images.
     */
    Image headerImage;
    Image altHeaderImage;
    Image uncheckedImage;
    Image checkedImage;
}
