// Stand-in for Minecraft's TextRenderer (class_327): every character is 6 pixels wide, about the
// game font's average, and DrawContext draws with a font of that advance.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    static final int CHAR_WIDTH = 6;

    public int method_1727(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public String method_27523(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / CHAR_WIDTH)));
    }

    /** Greedy word wrap; a word wider than the line is cut. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        int perLine = Math.max(1, width / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                lines.add(new class_5481(line.toString()));
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            while (line.length() > perLine) {
                lines.add(new class_5481(line.substring(0, perLine)));
                line.delete(0, perLine);
            }
        }
        if (line.length() > 0) {
            lines.add(new class_5481(line.toString()));
        }
        return lines;
    }
}
