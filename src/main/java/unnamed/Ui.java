package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Front-end helper shared by the menus and the match: key state (fed by Display2.press/release),
 * soft keys, fonts, text drawing with anchors, and one laid-out, scrollable text box.
 */
final class Ui {
    /** Fonts by colour slot: 0 white, 1 black, 2 yellow, 4 0x273C77, 5 red, 6 green (BitmapFont registers itself) */
    static BitmapFont[] fonts = new BitmapFont[7];
    static BitmapFont menuFont, menuFontSelected, linkFont, linkFontSelected;

    /** Shared text buffer: the About text, the match messages and the stats page */
    static MutableString textBuffer = new MutableString(2048);
    /** The screen area above the soft-key bar */
    static Rect contentArea = new Rect();

    // key state of the current frame (cleared by endFrame after each update)
    /** A key (not a labelled soft key) was pressed, or a held direction repeated, this frame */
    static boolean keyPressed;
    /** Masks pressed this frame (GameView key masks) */
    static int pressedKeys;
    /** The single mask of the last key pressed */
    static int prevMask;
    /** A key was released this frame, and its mask */
    static boolean pressedKeyFlag;
    static int lastReleased;
    /** A soft key with a label was pressed this frame, and the text id of its label */
    static boolean softKeyPressed;
    static int pressedSoftKey = -1;
    /** Keys held down now, and the keys pressed this frame even if already let go */
    static int directionKeys;
    private static int heldKeys;
    /** Time of the last press, and of the next auto-repeat (0 = not yet armed) */
    static long lastKeyTime, keyRepeatTime;
    /** 0 normal, 1 hidden (between Display2.suspend and resume), 2 hidden and resources lost (never on MIDP 2.0 here) */
    static int interruptMode;

    /** Direction keys that auto-repeat while held (up/2, down/8, left/4, right/6) */
    private static final int REPEAT_KEYS = 0x201 | 0x8002 | 0x804 | 0x2008;
    private static final int REPEAT_DELAY = 400, REPEAT_RATE = 120;
    private static boolean repeatEnabled = true;

    // the laid-out text box
    private static MutableString boxText;
    private static BitmapFont boxFont;
    private static int boxFontSlot = -1;
    private static final Rect boxRect = new Rect();
    private static int boxAnchor;
    private static int[] lineStart = new int[64];
    private static int[] lineLength = new int[64];
    private static int lineCount;
    private static int scrollY, maxScroll, blockTop;
    private static final int LINE_GAP = 2;

    private static final MutableString numberText = new MutableString(12);

    static {
        contentArea.set(0, 0, Display2.display.getWidth(), Display2.display.getHeight() - SoftKeyBar.height);
    }

    // ---- keys -------------------------------------------------------------------------------

    /** Display2.press: a key went down */
    static void press(int mask, long now) {
        if (mask == 0x20 || mask == 0x40 || mask == 0x80000) {
            int label = SoftKeyBar.labels[mask == 0x20 ? 0 : 1];
            if (label != -1) {
                softKeyPressed = true;
                pressedSoftKey = label;
                return;
            }
        }
        keyPressed = true;
        pressedKeys |= mask;
        prevMask = mask;
        heldKeys |= mask;
        directionKeys |= mask;
        lastKeyTime = now;
        keyRepeatTime = now + REPEAT_DELAY;
    }

    /** Display2.release: a key went up */
    static void release(int mask) {
        heldKeys &= ~mask;
        directionKeys = heldKeys | pressedKeys;
        pressedKeyFlag = true;
        lastReleased = mask;
    }

    /** Before each update: held direction keys repeat as presses */
    static void repeatKeys(long now) {
        int held = heldKeys & REPEAT_KEYS;
        if (!repeatEnabled || held == 0) {
            return;
        }
        if (keyRepeatTime == 0) {
            keyRepeatTime = now + REPEAT_DELAY;
        } else if (now >= keyRepeatTime) {
            keyPressed = true;
            pressedKeys |= held;
            prevMask = held;
            keyRepeatTime = now + REPEAT_RATE;
        }
    }

    /** After each update: the one-frame flags are consumed */
    static void endFrame() {
        keyPressed = false;
        pressedKeys = 0;
        directionKeys = heldKeys;
        pressedKeyFlag = false;
        lastReleased = 0;
        softKeyPressed = false;
    }

    /** Consumes the keys of this frame and the last soft key (keys held down stay held) */
    static void resetKeys() {
        endFrame();
        prevMask = 0;
        pressedSoftKey = -1;
    }

    /** The match: held directions do not repeat (it reads the held mask itself) */
    static void useGameKeys() {
        repeatEnabled = false;
    }

    /** Menus: held directions repeat */
    static void useMenuKeys() {
        repeatEnabled = true;
    }

    /** Once per boot-loading pass: keys pressed while loading do not reach the first screens */
    static void updateLoading() {
        resetKeys();
    }

    // ---- soft keys --------------------------------------------------------------------------

    /** Shows soft key label textId: type 4 (OK) on the left, 2/3/7 (Back/No/Exit) on the right */
    static void addSoftKey(int textId, int type) {
        SoftKeyBar.labels[type == 4 ? 0 : 1] = textId;
    }

    static void clearSoftKeys() {
        SoftKeyBar.labels[0] = -1;
        SoftKeyBar.labels[1] = -1;
    }

    /** Removes the soft key with label textId */
    static void releaseSoftKey(int textId) {
        for (int i = 0; i < 2; i++) {
            if (SoftKeyBar.labels[i] == textId) {
                SoftKeyBar.labels[i] = -1;
            }
        }
    }

    // ---- drawing ----------------------------------------------------------------------------

    /**
     * Draws len characters of s with the top-left corner worked out from (x, y) and the anchor
     * (MIDP anchors; 0 = TOP|LEFT). The colour is the font's own (a BitmapFont is made per colour).
     */
    private static void drawChars(Graphics2 g, BitmapFont font, MutableString s, int start, int len, int x, int y,
            int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.measure(s, start, len) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.measure(s, start, len);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= font.getHeight();
        }
        font.draw(g, s, start, len, x, y);
    }

    /** The point of rect r that anchor names */
    private static int anchorX(Rect r, int anchor) {
        return (anchor & Graphics.HCENTER) != 0 ? r.left + r.width / 2 : (anchor & Graphics.RIGHT) != 0 ? r.right : r.left;
    }

    private static int anchorY(Rect r, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? r.top + r.height / 2
                : (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? r.bottom : r.top;
    }

    static void drawTextRange(Graphics2 g, BitmapFont font, int rgb, MutableString s, int start, int len, Rect r,
            int anchor) {
        drawChars(g, font, s, start, len, anchorX(r, anchor), anchorY(r, anchor), anchor);
    }

    /** Text placed in rect r by the anchor */
    static void drawText(Graphics2 g, BitmapFont font, int rgb, MutableString s, Rect r, int anchor) {
        drawChars(g, font, s, 0, s.getLength(), anchorX(r, anchor), anchorY(r, anchor), anchor);
    }

    static void drawTextAt(Graphics2 g, BitmapFont font, int rgb, MutableString s, int x, int y, int anchor) {
        drawChars(g, font, s, 0, s.getLength(), x, y, anchor);
    }

    static void drawTextId(Graphics2 g, BitmapFont font, int rgb, int textId, Rect r, int anchor) {
        drawText(g, font, rgb, Assets.getText(textId), r, anchor);
    }

    static void drawTextIdAt(Graphics2 g, BitmapFont font, int rgb, int textId, int x, int y, int anchor) {
        drawTextAt(g, font, rgb, Assets.getText(textId), x, y, anchor);
    }

    /** A number, right-aligned at x and centred on y (the column layout of the match stats) */
    static void drawValue(Graphics2 g, BitmapFont font, int rgb, int value, int x, int y) {
        numberText.setLength(0);
        numberText.appendInt(value);
        drawTextAt(g, font, rgb, numberText, x, y, Graphics.RIGHT | Graphics.VCENTER);
    }

    /** Fills rect r, or draws its outline */
    static void fillPanel(Graphics2 g, Rect r, int rgb, boolean fill) {
        g.setColor(rgb);
        if (fill) {
            g.fillRect(r.left, r.top, r.width, r.height);
        } else {
            g.drawRect(r.left, r.top, r.width - 1, r.height - 1);
        }
    }

    static void clearScreen(Graphics2 g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, Display2.display.getWidth(), Display2.display.getHeight());
    }

    // ---- text box ---------------------------------------------------------------------------

    /** Lays out text textId in rect r: '|' breaks a line, words wrap at the rect width */
    static void layoutText(int textId, BitmapFont font, Rect r, int anchor) {
        layout(Assets.getText(textId), font, r, anchor);
    }

    /** Lays out textBuffer the same way */
    static void layoutBuffer(BitmapFont font, Rect r, int anchor) {
        layout(textBuffer, font, r, anchor);
    }

    private static void layout(MutableString s, BitmapFont font, Rect r, int anchor) {
        boxText = s;
        boxFont = font;
        boxFontSlot = -1;
        boxRect.copyFrom(r);
        boxAnchor = anchor;
        lineCount = 0;
        int end = s.getLength();
        int pos = 0;
        while (pos <= end) {
            // one line: up to the next '|' or as many words as fit
            int lineEnd = pos;
            int lastSpace = -1;
            int width = 0;
            while (lineEnd < end && s.charAt(lineEnd) != '|') {
                char c = s.charAt(lineEnd);
                width += font.charWidth(c);
                if (width > r.width && lineEnd > pos) {
                    break;
                }
                if (c == ' ') {
                    lastSpace = lineEnd;
                }
                lineEnd++;
            }
            int next = lineEnd + 1;
            if (lineEnd < end && s.charAt(lineEnd) != '|') {
                // wrapped: break at this space, else at the last one, else inside the word
                if (s.charAt(lineEnd) == ' ') {
                    next = lineEnd + 1;
                } else if (lastSpace > pos) {
                    lineEnd = lastSpace;
                    next = lastSpace + 1;
                } else {
                    next = lineEnd;
                }
            }
            addLine(pos, lineEnd - pos);
            pos = next;
        }
        int total = lineCount * (font.getHeight() + LINE_GAP) - LINE_GAP;
        scrollY = 0;
        maxScroll = total > r.height ? total - r.height : 0;
        blockTop = r.top;
        if (maxScroll == 0) {
            if ((anchor & Graphics.VCENTER) != 0) {
                blockTop = r.top + (r.height - total) / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                blockTop = r.bottom - total;
            }
        }
    }

    private static void addLine(int start, int len) {
        if (lineCount == lineStart.length) {
            int[] s = new int[lineCount * 2];
            int[] l = new int[lineCount * 2];
            System.arraycopy(lineStart, 0, s, 0, lineCount);
            System.arraycopy(lineLength, 0, l, 0, lineCount);
            lineStart = s;
            lineLength = l;
        }
        lineStart[lineCount] = start;
        lineLength[lineCount++] = len;
    }

    /** The text box is drawn with font slot fontSlot instead of the layout's font (same metrics) */
    static void setPenColor(int fontSlot) {
        boxFontSlot = fontSlot;
    }

    /**
     * Draws the laid-out text box at its scroll position, clipped to the box. Each line is aligned by the
     * horizontal part of the layout anchor, or of lineAnchor when the layout gave none; with arrows, small
     * up/down marks at the box's right edge show that there is more text to scroll to.
     */
    static void drawSoftKeyBar(Graphics2 g, int lineAnchor, boolean arrows) {
        if (boxText == null) {
            return;
        }
        BitmapFont font = boxFontSlot >= 0 && fonts[boxFontSlot] != null ? fonts[boxFontSlot] : boxFont;
        int h = (boxAnchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) != 0 ? boxAnchor : lineAnchor;
        h &= Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;
        Graphics gr = g.graphics;
        int cx = gr.getClipX(), cy = gr.getClipY(), cw = gr.getClipWidth(), ch = gr.getClipHeight();
        g.setClip(boxRect.left, boxRect.top, boxRect.width, boxRect.height);
        int step = font.getHeight() + LINE_GAP;
        int x = anchorX(boxRect, h);
        int y = blockTop - scrollY;
        for (int i = 0; i < lineCount; i++, y += step) {
            if (y + step > boxRect.top && y < boxRect.bottom) {
                drawChars(g, font, boxText, lineStart[i], lineLength[i], x, y, h | Graphics.TOP);
            }
        }
        g.setClip(cx, cy, cw, ch);
        if (arrows) {
            g.setColor(0xFFFFFF);
            int ax = boxRect.right - 4;
            if (scrollY > 0) {
                gr.fillTriangle(ax - 4, boxRect.top + 4, ax + 4, boxRect.top + 4, ax, boxRect.top);
            }
            if (scrollY < maxScroll) {
                gr.fillTriangle(ax - 4, boxRect.bottom - 4, ax + 4, boxRect.bottom - 4, ax, boxRect.bottom);
            }
        }
    }

    /** Scrolls the text box by up to px pixels while up or down is held; true if it moved */
    static boolean scrollText(int px) {
        int before = scrollY;
        if ((directionKeys & 0x201) != 0) {
            scrollY -= px;
        } else if ((directionKeys & 0x8002) != 0) {
            scrollY += px;
        }
        if (scrollY > maxScroll) {
            scrollY = maxScroll;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        return scrollY != before;
    }
}
