/*
 * Settings screen that edits a working copy of an RpcConfig across four pages, with a live preview
 * card beside it when the screen is wide enough. method_25426 adds the navigation, help, save,
 * cancel and reset buttons, plus the widgets of the current page only. collect copies widget text
 * back into draft before a page change, before opening help, before saving and at each
 * method_25394 call, so the drawing and preview code read nothing but draft. drawPreview builds
 * the preview from draft, resolving placeholders against the supplied game state, and records hit
 * areas that method_25402 uses to open the buttons' http(s) links. Save copies draft into the
 * caller's config and runs onSave; cancel leaves config untouched.
 */
package com.evnonex.ui;

import com.evnonex.core.GameState;
import com.evnonex.core.Placeholders;
import com.evnonex.core.RpcConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class ConfigScreen extends class_437 {

    /**
     * Must equal the number of cases in the page switches; switchPage wraps the page index modulo
     * this value.
     */
    private static final int PAGES = 4;
    /**
     * A row is a 9-pixel label band followed by an 18-pixel widget. Label y is the row's y and the
     * widget sits at y + 9, so each widget ends exactly where the next label starts (row 1: label
     * 44, widget 53..71, next label 71).
     */
    private static final int ROW_STEP = 27;
    /**
     * First row's label y, below the page title at 4, the nav buttons at 14..31 and the page
     * counter at 34.
     */
    private static final int ROWS_START = 44;
    private static final int MARGIN = 10;

    private static final int C_CARD = 0xFF2B2D31;
    private static final int C_EMBED = 0xFF111214;
    private static final int C_TEXT = 0xFFFFFFFF;
    private static final int C_MUTED = 0xFFB5BAC1;
    private static final int C_DIM = 0xFF6D6F78;
    private static final int C_GREEN = 0xFF23A55A;
    private static final int C_BLURPLE = 0xFF5865F2;
    private static final int C_BTN = 0xFF4E5058;
    private static final int C_BTN_HOVER = 0xFF6D7080;
    private static final int C_BORDER = 0xFF1A1B1E;

    private final class_437 parent;
    private final RpcConfig config;
    private final Runnable onSave;
    private final BooleanSupplier connected;
    private final Supplier<String> lastEvent;
    private final Supplier<GameState> gameState;

    /**
     * Every edit lands here. config is written only in saveAndClose, so cancelling discards all
     * changes.
     */
    private final RpcConfig draft;
    /**
     * Start time for the preview timer. Counting up or down begins when the screen is constructed,
     * not from any real session.
     */
    private final long openedAt = System.currentTimeMillis();

    /**
     * Index 0..3, kept across rebuilds. method_25426 reads it to decide which page's widgets to
     * add.
     */
    private int page;
    private int leftX;
    private int leftW;
    private boolean previewVisible;

    /**
     * Lives on the screen, not in draft, so the lock survives page switches. Only resetDraft sets
     * it back to true.
     */
    private boolean appIdLocked = true;

    private class_4185 enabledButton;
    private class_4185 placeholdersButton;
    private class_4185 tsModeButton;
    private class_4185 appIdLockButton;
    private class_4185 appIdDefaultButton;

    private class_342 appIdField;
    private class_342 detailsField;
    private class_342 stateField;
    private class_342 largeImageField;
    private class_342 largeTextField;
    private class_342 smallImageField;
    private class_342 smallTextField;
    private class_342 partySizeField;
    private class_342 partyMaxField;
    private class_342 tsSecondsField;
    private class_342 b1LabelField;
    private class_342 b1UrlField;
    private class_342 b2LabelField;
    private class_342 b2UrlField;

    // Clickable preview buttons; an X of 0 means the button is not shown
    private int previewBtn1X, previewBtn1Y, previewBtn1W;
    private int previewBtn2X, previewBtn2Y, previewBtn2W;

    public ConfigScreen(class_437 parent, RpcConfig config, Runnable onSave,
                        BooleanSupplier connected, Supplier<String> lastEvent, Supplier<GameState> gameState) {
        super(class_2561.method_43471("gui.evnonex.title"));
        this.parent = parent;
        this.config = config;
        // Working copy taken once at construction. All toggles and fields change draft, never
        // config directly.
        this.draft = config.copy();
        this.onSave = onSave;
        this.connected = connected;
        this.lastEvent = lastEvent;
        this.gameState = gameState;
    }

    @Override
    protected void method_25426() {
        previewVisible = field_22789 >= 460;
        // drawPreview sets the preview buttons' hit areas again; a hidden preview keeps none.
        previewBtn1X = 0;
        previewBtn2X = 0;
        // Preview width is 36% of field_22789, clamped to 200..250. At 600 that gives 216; at 800
        // it gives 288, clamped to 250. previewWidth repeats this formula, and the two must stay
        // equal or the card will not match the reserved space.
        int previewW = previewVisible ? Math.max(200, Math.min(250, (int) (field_22789 * 0.36))) : 0;
        leftX = MARGIN;
        // With a preview, the left column takes what remains after three margins, but never less
        // than 180 (800 - 30 - 250 = 520). Without one, it is capped at 320 (400 - 20 gives 320;
        // 300 - 20 gives 280).
        leftW = previewVisible ? Math.max(180, field_22789 - MARGIN * 3 - previewW) : Math.min(320, field_22789 - MARGIN * 2);

        // Prev sits at the left edge of the column and next at its right edge. The help button at
        // leftW - 52 (width 20) leaves a 4-pixel gap before next.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.evnonex.prev"),
                b -> switchPage(-1)).method_46434(leftX, 14, 28, 17).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.evnonex.next"),
                b -> switchPage(1)).method_46434(leftX + leftW - 28, 14, 28, 17).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("?"),
                b -> {
                    // Stores the current page's typed text into draft before the screen changes,
                    // so edits are not lost while help is open.
                    collect();
                    field_22787.method_1507(new HelpScreen(this));
                }).method_46434(leftX + leftW - 52, 14, 20, 17).method_46431());

        // Only the current page gets new widgets. Field references from pages built earlier keep
        // pointing at their old widgets, and collect keeps re-reading them; their text matches
        // draft, so this is harmless except after a reset.
        switch (page) {
            case 0 -> initMainPage();
            case 1 -> initImagesPage();
            case 2 -> initPartyPage();
            case 3 -> initButtonsPage();
        }

        // The bottom row sits 26 pixels above field_22790. The three 100-wide buttons start at
        // center - 104, center + 4 and center + 112 (at 600: 196, 304 and 412).
        int by = field_22790 - 26;
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.evnonex.save"), b -> saveAndClose())
                .method_46434(field_22789 / 2 - 104, by, 100, 20).method_46431());
        // Cancel skips collect and copyInto, so nothing in draft reaches config.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.evnonex.cancel"), b -> method_25419())
                .method_46434(field_22789 / 2 + 4, by, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.evnonex.reset"), b -> resetDraft())
                .method_46434(field_22789 / 2 + 112, by, 100, 20).method_46431());
    }

    private void initMainPage() {
        int y = ROWS_START;
        // Flips only the draft flag and relabels the button in place. The change reaches config
        // only on save.
        enabledButton = method_37063(class_4185.method_46430(modeText(draft.enabled), b -> {
            draft.enabled = !draft.enabled;
            b.method_25355(modeText(draft.enabled));
        }).method_46434(leftX, y + 9, leftW, 18).method_46431());
        y += ROW_STEP;

        placeholdersButton = method_37063(class_4185.method_46430(modeText(draft.placeholdersEnabled), b -> {
            draft.placeholdersEnabled = !draft.placeholdersEnabled;
            b.method_25355(modeText(draft.placeholdersEnabled));
        }).method_46434(leftX, y + 9, leftW, 18).method_46431());
        y += ROW_STEP;

        // The ID field starts read-only while appIdLocked is true. The lock button flips the flag
        // and the field's editable state together, so the two stay in step.
        appIdField = addField(y + 9, draft.applicationId, 20);
        appIdField.method_1888(!appIdLocked);
        appIdLockButton = method_37063(class_4185.method_46430(appIdLockText(), b -> {
            appIdLocked = !appIdLocked;
            appIdField.method_1888(!appIdLocked);
            b.method_25355(appIdLockText());
        }).method_46434(leftX + leftW - 90, y + 9, 44, 18).method_46431());
        // Writes the default ID into both the field and draft, so they agree even before the next
        // collect.
        appIdDefaultButton = method_37063(class_4185.method_46430(class_2561.method_43471("gui.evnonex.appid_default"), b -> {
            RpcConfig def = new RpcConfig();
            appIdField.method_1852(def.applicationId);
            draft.applicationId = def.applicationId;
        }).method_46434(leftX + leftW - 44, y + 9, 44, 18).method_46431());
        // Narrowed after creation so the field ends 4 pixels before the 44-wide lock button at
        // leftW - 90. The default button follows at leftW - 44.
        appIdField.method_25358(leftW - 94);
        y += ROW_STEP;

        detailsField = addField(y + 9, draft.details, 128);
        y += ROW_STEP;

        stateField = addField(y + 9, draft.state, 128);
    }

    private void initImagesPage() {
        int y = ROWS_START;
        largeImageField = addField(y + 9, draft.largeImage, 512);
        y += ROW_STEP;
        largeTextField = addField(y + 9, draft.largeText, 128);
        y += ROW_STEP;
        smallImageField = addField(y + 9, draft.smallImage, 512);
        y += ROW_STEP;
        smallTextField = addField(y + 9, draft.smallText, 128);
    }

    private void initPartyPage() {
        int y = ROWS_START;
        // Party numbers are edited as text and parsed in collect; text that does not parse becomes
        // -1.
        partySizeField = addField(y + 9, String.valueOf(draft.partySize), 8);
        y += ROW_STEP;
        partyMaxField = addField(y + 9, String.valueOf(draft.partyMax), 8);
        y += ROW_STEP;
        tsModeButton = method_37063(class_4185.method_46430(tsModeText(), b -> cycleTimestampMode())
                .method_46434(leftX, y + 9, leftW, 18).method_46431());
        y += ROW_STEP;
        // Up to 10 characters. A value above Integer.MAX_VALUE, such as 9999999999, fails to parse
        // and falls back to 0.
        tsSecondsField = addField(y + 9, String.valueOf(draft.timestampSeconds), 10);
    }

    private void initButtonsPage() {
        int y = ROWS_START;
        b1LabelField = addField(y + 9, draft.button1Label, 32);
        y += ROW_STEP;
        b1UrlField = addField(y + 9, draft.button1Url, 512);
        y += ROW_STEP;
        b2LabelField = addField(y + 9, draft.button2Label, 32);
        y += ROW_STEP;
        b2UrlField = addField(y + 9, draft.button2Url, 512);
    }

    /**
     * y already includes the row's +9 offset. A null value is shown as an empty field rather than
     * passed through.
     */
    private class_342 addField(int y, String value, int maxLength) {
        class_342 field = new class_342(field_22793, leftX, y, leftW, 18, class_2561.method_43473());
        field.method_1880(maxLength);
        field.method_1852(value == null ? "" : value);
        return method_37063(field);
    }

    private void switchPage(int delta) {
        collect();
        // Adding PAGES before the modulo keeps the index non-negative: from page 0 with delta -1,
        // (0 - 1 + 4) % 4 = 3.
        page = (page + delta + PAGES) % PAGES;
        // The new page index takes effect when method_25426 builds the widgets again.
        method_41843();
    }

    private void resetDraft() {
        RpcConfig defaults = new RpcConfig();
        defaults.copyInto(draft);
        // Returns the application ID to its locked state, matching a fresh screen.
        appIdLocked = true;
        // Drop widgets of other pages so their old text does not overwrite the defaults
        appIdField = detailsField = stateField = largeImageField = largeTextField = smallImageField = smallTextField = null;
        partySizeField = partyMaxField = tsSecondsField = b1LabelField = b1UrlField = b2LabelField = b2UrlField = null;
        method_41843();
    }

    private void saveAndClose() {
        // Must run before copyInto; otherwise text typed on the current page since the last
        // collect would not be saved.
        collect();
        draft.copyInto(config);
        // Runs after config holds the new values, so the callback sees the saved settings.
        onSave.run();
        method_25419();
    }

    /**
     * Only non-null widgets are read, so pages never built leave their draft values as they are.
     * IDs, image keys and URLs are trimmed; labels and display text keep their spaces.
     */
    private void collect() {
        if (appIdField != null) draft.applicationId = appIdField.method_1882().trim();
        if (detailsField != null) draft.details = detailsField.method_1882();
        if (stateField != null) draft.state = stateField.method_1882();
        if (largeImageField != null) draft.largeImage = largeImageField.method_1882().trim();
        if (largeTextField != null) draft.largeText = largeTextField.method_1882();
        if (smallImageField != null) draft.smallImage = smallImageField.method_1882().trim();
        if (smallTextField != null) draft.smallText = smallTextField.method_1882();
        // Empty or non-numeric input stores -1, which the preview's party check treats as no
        // party.
        if (partySizeField != null) draft.partySize = parseIntSafe(partySizeField.method_1882(), -1);
        if (partyMaxField != null) draft.partyMax = parseIntSafe(partyMaxField.method_1882(), -1);
        // Negative input is clamped to 0, and unparsable input also gives 0 (for example "-5"
        // becomes 0 and "abc" becomes 0).
        if (tsSecondsField != null) draft.timestampSeconds = Math.max(0, parseIntSafe(tsSecondsField.method_1882(), 0));
        if (b1LabelField != null) draft.button1Label = b1LabelField.method_1882();
        if (b1UrlField != null) draft.button1Url = b1UrlField.method_1882().trim();
        if (b2LabelField != null) draft.button2Label = b2LabelField.method_1882();
        if (b2UrlField != null) draft.button2Url = b2UrlField.method_1882().trim();
    }

    /**
     * Collects first so the preview reflects typing on every call. Labels, the preview and the
     * status line are drawn after the superclass call, on top of what it draws.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        collect();
        super.method_25394(g, mouseX, mouseY, delta);

        int centerX = leftX + leftW / 2;
        g.method_27534(field_22793, pageName(), centerX, 4, 0xFFFFFF);
        // Shown as page + 1 of PAGES, so the first page reads as 1, not 0.
        g.method_27534(field_22793, class_2561.method_43469("gui.evnonex.page_num", page + 1, PAGES), centerX, 34, 0x808080);

        int y = ROWS_START;
        switch (page) {
            case 0 -> {
                label(g, "gui.evnonex.enabled", y);
                label(g, "gui.evnonex.placeholders", y + ROW_STEP);
                label(g, "gui.evnonex.appid", y + ROW_STEP * 2);
                label(g, "gui.evnonex.details", y + ROW_STEP * 3);
                label(g, "gui.evnonex.state", y + ROW_STEP * 4);
            }
            case 1 -> {
                label(g, "gui.evnonex.largeimage", y);
                label(g, "gui.evnonex.largetext", y + ROW_STEP);
                label(g, "gui.evnonex.smallimage", y + ROW_STEP * 2);
                label(g, "gui.evnonex.smalltext", y + ROW_STEP * 3);
                // Hints start 22 pixels below the fifth row position: 44 + 108 + 22 = 174, clear
                // of the fourth widget, which ends at 152.
                hint(g, "gui.evnonex.hint.images", y + ROW_STEP * 4 + 22);
            }
            case 2 -> {
                label(g, "gui.evnonex.partysize", y);
                label(g, "gui.evnonex.partymax", y + ROW_STEP);
                label(g, "gui.evnonex.timestampmode", y + ROW_STEP * 2);
                label(g, "gui.evnonex.timestampseconds", y + ROW_STEP * 3);
                hint(g, "gui.evnonex.hint.timestamps", y + ROW_STEP * 4 + 22);
            }
            case 3 -> {
                label(g, "gui.evnonex.btn1label", y);
                label(g, "gui.evnonex.btn1url", y + ROW_STEP);
                label(g, "gui.evnonex.btn2label", y + ROW_STEP * 2);
                label(g, "gui.evnonex.btn2url", y + ROW_STEP * 3);
                hint(g, "gui.evnonex.hint.buttons", y + ROW_STEP * 4 + 22);
            }
        }

        if (previewVisible) {
            // Anchored to the right margin using the same width as the layout in method_25426.
            drawPreview(g, field_22789 - MARGIN - previewWidth(), MARGIN, previewWidth(), mouseX, mouseY);
        }
        // Drawn at field_22790 - 40, just above the bottom button row at - 26.
        drawStatusLine(g);
    }

    /**
     * A left click on a visible preview button is consumed here and opens its URL. Other clicks,
     * and clicks outside those areas, go to the superclass.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (isOverButton(mouseX, mouseY, previewBtn1X, previewBtn1Y, previewBtn1W)) {
                openPreviewButton(draft.button1Url);
                return true;
            }
            if (isOverButton(mouseX, mouseY, previewBtn2X, previewBtn2Y, previewBtn2W)) {
                openPreviewButton(draft.button2Url);
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private boolean isOverButton(double mx, double my, int bx, int by, int bw) {
        // bx > 0 is the visibility test, so a hidden button never matches. The height of 16
        // matches drawPreviewButton.
        return bx > 0 && mx >= bx && mx < bx + bw && my >= by && my < by + 16;
    }

    private void openPreviewButton(String url) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            class_156.method_668().method_670(url);
        }
    }

    private int previewWidth() {
        return Math.max(200, Math.min(250, (int) (field_22789 * 0.36)));
    }

    /**
     * Labels are drawn with a shadow at the left column edge, in the 9-pixel band above each
     * widget.
     */
    private void label(class_332 g, String key, int y) {
        g.method_51439(field_22793, class_2561.method_43471(key), leftX, y, 0xE0E0E0, true);
    }

    private void hint(class_332 g, String key, int y) {
        // Wraps the hint to the column width and steps 11 pixels per line.
        List<class_5481> lines = field_22793.method_1728(class_2561.method_43471(key), leftW);
        for (class_5481 line : lines) {
            g.method_51430(field_22793, line, leftX, y, 0x9A9A9A, false);
            y += 11;
        }
    }

    private void drawStatusLine(class_332 g) {
        boolean conn = connected.getAsBoolean();
        // Green when connected.
        int color = conn ? C_GREEN : 0xFFFF5555;
        String status = class_2561.method_43471(conn
                ? "gui.evnonex.status.connected"
                : "gui.evnonex.status.disconnected").getString();

        int sx = MARGIN;
        int sy = field_22790 - 40;
        g.method_51433(field_22793, status, sx, sy, color, false);

        String ev = lastEvent.get();
        if (ev != null && !ev.isEmpty()) {
            // The last-event text starts 8 pixels after the status word and is cut to the
            // remaining width. With field_22789 400 and a 60-pixel status, it starts at 78 with
            // 310 pixels available; if no room is left, it is skipped.
            int ex = sx + field_22793.method_1727(status) + 8;
            if (ex < field_22789 - MARGIN - 2) {
                String cut = field_22793.method_27523("• " + ev, field_22789 - MARGIN - 2 - ex);
                g.method_51433(field_22793, cut, ex, sy, C_DIM, false);
            }
        }
    }

    /**
     * Lays out a fixed 200-tall card: header, avatar block, then a 100-tall embed holding images,
     * text, timer and party. Link buttons sit under the embed at cy + ch + 5, ending inside the
     * card. It also sets the preview button hit areas each time it runs.
     */
    private void drawPreview(class_332 g, int px, int py, int pw, int mouseX, int mouseY) {
        int ph = 200;
        g.method_25294(px - 1, py - 1, px + pw + 1, py + ph + 1, C_BORDER);
        g.method_25294(px, py, px + pw, py + ph, C_CARD);

        g.method_51439(field_22793, class_2561.method_43471("gui.evnonex.preview.header"),
                px + 8, py + 6, C_DIM, false);

        int ax = px + 8;
        int ay = py + 18;
        g.method_25294(ax, ay, ax + 34, ay + 34, C_BLURPLE);
        g.method_51433(field_22793, "D", ax + 13, ay + 13, C_TEXT, false);
        g.method_51439(field_22793, class_2561.method_43471("gui.evnonex.preview.user"),
                ax + 42, ay + 4, C_TEXT, false);
        g.method_51439(field_22793, class_2561.method_43471("gui.evnonex.preview.online"),
                ax + 42, ay + 17, C_GREEN, false);

        int cx = px + 8;
        int cy = py + 58;
        int cw = pw - 16;
        int ch = 100;
        g.method_25294(cx, cy, cx + cw, cy + ch, C_EMBED);

        g.method_51439(field_22793, class_2561.method_43469("gui.evnonex.preview.playing", "Custom RPC"),
                cx + 6, cy + 5, C_MUTED, false);

        // The text column starts beside the embed's left padding, and moves right of the 48-pixel
        // image only when a large image key is set.
        boolean hasLarge = !draft.largeImage.isEmpty();
        int textX = cx + 6;
        int textW = cw - 12;
        int imgX = 0, imgY = 0;

        if (hasLarge) {
            imgX = cx + 6;
            imgY = cy + 17;
            drawImagePlaceholder(g, imgX, imgY, 48, 48);
            // The small image overlays the bottom-right 16x16 corner of the large one, with a
            // 1-pixel ring in the embed colour.
            if (!draft.smallImage.isEmpty()) {
                int sx = imgX + 48 - 16;
                int sy = imgY + 48 - 16;
                g.method_25294(sx - 1, sy - 1, sx + 17, sy + 17, C_EMBED);
                drawImagePlaceholder(g, sx, sy, 16, 16);
            }
            textX = imgX + 48 + 8;
            // Text keeps an 8-pixel right inset whether or not the image shifts it.
            textW = cx + cw - 8 - textX;
        }

        boolean phEnabled = draft.placeholdersEnabled;
        // Placeholder substitution happens only for the preview text and only when the draft
        // toggle is on.
        String details = resolve(phEnabled, draft.details);
        String state = resolve(phEnabled, draft.state);

        // Lines stop once ty passes cy + ch - 12. With ch 100, the lines at 17, 28 ... 83 fit,
        // which is 7 lines in total for details and state together.
        int ty = cy + 17;
        if (!details.isEmpty()) {
            List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(details), textW);
            for (class_5481 line : lines) {
                if (ty > cy + ch - 12) break;
                g.method_51430(field_22793, line, textX, ty, C_TEXT, false);
                ty += 11;
            }
        }
        if (!state.isEmpty()) {
            List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(state), textW);
            for (class_5481 line : lines) {
                if (ty > cy + ch - 12) break;
                g.method_51430(field_22793, line, textX, ty, C_MUTED, false);
                ty += 11;
            }
        }

        String timeLine = timeLine();
        // A party shows only when size is non-negative, max is positive and size does not exceed
        // max. Size 2 with max 4 shows "2/4"; the -1 from bad input hides it.
        boolean hasParty = draft.partySize >= 0 && draft.partyMax > 0 && draft.partyMax >= draft.partySize;
        if (!timeLine.isEmpty() || hasParty) {
            StringBuilder sb = new StringBuilder();
            if (!timeLine.isEmpty()) sb.append(timeLine);
            if (hasParty) {
                // The separator goes in only when a timer text came first.
                if (!sb.isEmpty()) sb.append("  •  ");
                sb.append(draft.partySize).append("/").append(draft.partyMax);
            }
            g.method_51433(field_22793, field_22793.method_27523(sb.toString(), textW),
                    textX, ty, C_GREEN, false);
        }

        String b1 = buttonPreviewText(draft.button1Label, draft.button1Url);
        String b2 = buttonPreviewText(draft.button2Label, draft.button2Url);
        // Cleared every frame, so a button whose label is blanked or whose URL becomes invalid
        // stops being clickable at once.
        previewBtn1X = 0;
        previewBtn2X = 0;
        if (!b1.isEmpty() || !b2.isEmpty()) {
            // Two buttons share the embed width with a 6-pixel gap. The second takes the leftover
            // pixel: cw 199 gives 96 and 97; cw 200 gives 97 and 97.
            int bw = (cw - 6) / 2;
            int buttonY = cy + ch + 5;
            if (!b1.isEmpty()) {
                previewBtn1X = cx;
                previewBtn1Y = buttonY;
                previewBtn1W = bw;
                boolean hover1 = mouseX >= previewBtn1X && mouseX < previewBtn1X + bw
                        && mouseY >= buttonY && mouseY < buttonY + 16;
                drawPreviewButton(g, cx, buttonY, b1, bw, hover1);
            }
            if (!b2.isEmpty()) {
                previewBtn2X = cx + bw + 6;
                previewBtn2Y = buttonY;
                previewBtn2W = cw - bw - 6;
                boolean hover2 = mouseX >= previewBtn2X && mouseX < previewBtn2X + previewBtn2W
                        && mouseY >= buttonY && mouseY < buttonY + 16;
                drawPreviewButton(g, cx + bw + 6, buttonY, b2, cw - bw - 6, hover2);
            }
        }

        // Tooltips are drawn last so they sit above everything else in the card.
        if (hasLarge) {
            boolean overLarge = mouseX >= imgX && mouseX < imgX + 48 && mouseY >= imgY && mouseY < imgY + 48;
            boolean overSmall = !draft.smallImage.isEmpty()
                    && mouseX >= imgX + 32 && mouseX < imgX + 48 && mouseY >= imgY + 32 && mouseY < imgY + 48;
            // The small-image test comes first because its area lies inside the large image. A
            // small image without text falls through to the large image's tooltip.
            if (overSmall && !draft.smallText.isEmpty()) {
                showTooltip(g, draft.smallText, mouseX, mouseY);
            } else if (overLarge && !draft.largeText.isEmpty()) {
                showTooltip(g, draft.largeText, mouseX, mouseY);
            }
        }
    }

    /**
     * Three layered fills give a two-tone tile with a darker inner area, and "IMG" is centered in
     * it.
     */
    private void drawImagePlaceholder(class_332 g, int x, int y, int w, int h) {
        g.method_25294(x, y, x + w, y + h, 0xFF3B3F46);
        g.method_25294(x, y, x + w, y + h / 2, 0xFF474D57);
        g.method_25294(x, y, x + w - 1, y + h - 1, 0xFF2F333A);
        String label = "IMG";
        g.method_51433(field_22793, label, x + (w - field_22793.method_1727(label)) / 2, y + h / 2 - 4, C_MUTED, false);
    }

    private void drawPreviewButton(class_332 g, int x, int y, String text, int w, boolean hover) {
        int color = hover ? C_BTN_HOVER : C_BTN;
        g.method_25294(x, y, x + w, y + 16, color);
        if (text != null) {
            // The label is cut to the button width minus 8, then centered horizontally on what
            // remains.
            String cut = field_22793.method_27523(text, w - 8);
            g.method_51433(field_22793, cut, x + (w - field_22793.method_1727(cut)) / 2, y + 4, C_TEXT, false);
        }
    }

    private void showTooltip(class_332 g, String text, int mouseX, int mouseY) {
        List<class_2561> lines = new ArrayList<>();
        // Shows a single line, cut to 200 pixels.
        lines.add(class_2561.method_43470(field_22793.method_27523(text, 200)));
        g.method_51437(field_22793, lines, Optional.empty(), mouseX, mouseY);
    }

    /**
     * Null or empty text gives "", which lets callers test isEmpty without a null check.
     */
    private String resolve(boolean enabled, String text) {
        if (text == null || text.isEmpty()) return "";
        return enabled ? Placeholders.resolve(text, gameState.get()) : text;
    }

    private String timeLine() {
        // Whole seconds since the screen opened, so the preview timer reads from 00:00.
        long elapsedSec = (System.currentTimeMillis() - openedAt) / 1000L;
        // The mode comparison ignores case.
        if (RpcConfig.MODE_UP.equalsIgnoreCase(draft.timestampMode)) {
            return class_2561.method_43469("gui.evnonex.preview.timer_up", formatTime(elapsedSec)).getString();
        }
        if (RpcConfig.MODE_DOWN.equalsIgnoreCase(draft.timestampMode)) {
            // Counts down from timestampSeconds and stops at zero. With 300 seconds and 10
            // elapsed, the remaining 290 shows as 04:50.
            long remain = Math.max(0L, draft.timestampSeconds - elapsedSec);
            return class_2561.method_43469("gui.evnonex.preview.timer_down", formatTime(remain)).getString();
        }
        return "";
    }

    /**
     * Hours appear only when non-zero: 3725 gives 1:02:05 and 125 gives 02:05.
     */
    private static String formatTime(long totalSec) {
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        return h > 0
                ? String.format("%d:%02d:%02d", h, m, s)
                : String.format("%02d:%02d", m, s);
    }

    /**
     * A preview button exists only with a non-blank label and an http(s) URL. The label is shown
     * trimmed.
     */
    private static String buttonPreviewText(String label, String url) {
        if (label == null || label.trim().isEmpty()) return "";
        boolean urlOk = url != null && (url.startsWith("http://") || url.startsWith("https://"));
        return urlOk ? label.trim() : "";
    }

    private class_2561 pageName() {
        return switch (page) {
            case 0 -> class_2561.method_43471("gui.evnonex.page.main");
            case 1 -> class_2561.method_43471("gui.evnonex.page.images");
            case 2 -> class_2561.method_43471("gui.evnonex.page.party");
            // Default covers page 3.
            default -> class_2561.method_43471("gui.evnonex.page.buttons");
        };
    }

    private class_2561 modeText(boolean value) {
        return class_2561.method_43471(value ? "gui.evnonex.on" : "gui.evnonex.off");
    }

    private class_2561 appIdLockText() {
        return class_2561.method_43471(appIdLocked ? "gui.evnonex.lock" : "gui.evnonex.unlock");
    }

    /**
     * The translation key is built from the lowercased mode value.
     */
    private class_2561 tsModeText() {
        return class_2561.method_43471("gui.evnonex.mode." + draft.timestampMode.toLowerCase());
    }

    /**
     * Cycles NONE, then UP, then DOWN, then back to NONE. This switch is case-sensitive, so any
     * value other than MODE_NONE or MODE_UP resets to MODE_NONE.
     */
    private void cycleTimestampMode() {
        draft.timestampMode = switch (draft.timestampMode) {
            case RpcConfig.MODE_NONE -> RpcConfig.MODE_UP;
            case RpcConfig.MODE_UP -> RpcConfig.MODE_DOWN;
            default -> RpcConfig.MODE_NONE;
        };
        // The button exists only once the party page has been built.
        if (tsModeButton != null) tsModeButton.method_25355(tsModeText());
    }

    /**
     * Any exception, including a null string throwing on trim, returns def.
     */
    private static int parseIntSafe(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Used both by cancel and at the end of saveAndClose. It hands parent to
     * field_22787.method_1507, the same call the help button uses to show HelpScreen.
     */
    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
