/*
 * Draws a help view with a centered title and three translated help sections, each a green heading
 * over wrapped text, plus a back button; each section returns the y below itself, so the next one
 * starts there, and closing hands the stored parent to method_1507.
 */
package com.evnonex.ui;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class HelpScreen extends class_437 {
    /**
     * Kept so that closing can reopen the screen this one was opened from.
     */
    private final class_437 parent;

    public HelpScreen(class_437 parent) {
        super(class_2561.method_43471("gui.evnonex.help.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The 100-wide button is centered 28 pixels above the bottom edge; at width 320 it starts
        // at x 110.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.evnonex.help.back"), b -> method_25419())
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 28, 100, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 8, 0xFFFFFF);
        int y = 30;
        y = section(context, "help.images.title", "help.images.text", y) + 6;
        y = section(context, "help.appid.title", "help.appid.text", y) + 6;
        section(context, "help.buttons.title", "help.buttons.text", y);
    }

    /**
     * Returns the y just below the last wrapped line: starting at y 30, a title plus two lines
     * gives 30 + 12 + 22 = 64.
     */
    private int section(class_332 context, String titleKey, String textKey, int y) {
        context.method_51439(this.field_22793, class_2561.method_43471("gui.evnonex." + titleKey), 20, y, 0x55FF55, false);
        y += 12;
        // The wrap width leaves a 20-pixel margin on each side, matching the x of 20 used for
        // drawing.
        List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43471("gui.evnonex." + textKey), this.field_22789 - 40);
        for (class_5481 line : lines) {
            context.method_51430(this.field_22793, line, 20, y, 0xE0E0E0, false);
            y += 11;
        }
        return y;
    }

    @Override
    public void method_25419() { this.field_22787.method_1507(parent); }
}
