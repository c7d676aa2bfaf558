// Stand-in for Minecraft's DrawContext (class_332): draws the fills and the texts for real, into a
// java.awt Graphics2D, one unit a GUI pixel. Every text goes through method_51433.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;
import java.util.Optional;

public class class_332 {
    private final Graphics2D graphics;

    public class_332(Graphics2D graphics) {
        this.graphics = graphics;
        graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        // A color with no alpha bits is drawn opaque, as the game does.
        int argb = (color & 0xFF000000) == 0 ? color | 0xFF000000 : color;
        if (shadow) {
            graphics.setColor(new Color((argb & 0xFF000000) | (argb & 0xFCFCFC) >> 2, true));
            graphics.drawString(text, x + 1, y + 8);
        }
        graphics.setColor(new Color(argb, true));
        graphics.drawString(text, x, y + 7);
        return x + renderer.method_1727(text);
    }

    public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(renderer, text.getString(), x, y, color, shadow);
    }

    public int method_51430(class_327 renderer, class_5481 line, int x, int y, int color, boolean shadow) {
        return method_51433(renderer, line.text, x, y, color, shadow);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        String s = text.getString();
        method_51433(renderer, s, centerX - renderer.method_1727(s) / 2, y, color, true);
    }

    /**
     * Ignores the data argument and draws one flat box at x + 12, y - 12 with no limit to the
     * screen's edges, where the game also draws the tooltip data and a bordered background moved
     * to stay on the screen.
     */
    public void method_51437(class_327 renderer, List<class_2561> lines, Optional<?> data, int x, int y) {
        int width = lines.stream().mapToInt(t -> renderer.method_1727(t.getString())).max().orElse(0);
        int tx = x + 12;
        int ty = y - 12;
        method_25294(tx - 3, ty - 3, tx + width + 3, ty + lines.size() * 10 + 1, 0xF0100010);
        for (class_2561 line : lines) {
            method_51433(renderer, line.getString(), tx, ty, 0xFFFFFF, true);
            ty += 10;
        }
    }
}
