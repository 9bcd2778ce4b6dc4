/*
 * Draws a full-screen canvas that can stack four layers and routes key and pointer input among
 * them. The layers are a scrollable payouts image, a rounded-panel form, a message overlay, and a
 * splash screen with a tappable link and a four-row pop-up menu. The show and load methods set
 * visibility flags, and paint draws every enabled layer in a fixed order, so a later layer covers
 * an earlier one. Both input handlers check the same flags in priority order (locked pay form,
 * message, splash, payouts scroll) and otherwise fall back to midlet.showMainMenu. Paint records
 * the link and menu geometry that pointerPressed hit-tests, and choices are passed back through
 * static fields of Midlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas {

    private boolean splashShown           = false;
    /**
     * Gates both drawing the link and all splash input: until enableLink sets it, keys and taps on
     * the splash are swallowed without leaving it.
     */
    private boolean linkVisible           = false;
    private boolean payoutsReady          = false;
    /**
     * Set by the first key of a hidden code and, like keyCount, never cleared in this class, so
     * each code can only be started once.
     */
    private boolean codeAStarted          = false;
    private boolean codeBStarted          = false;
    private boolean formShown            = false;
    private boolean paused               = false;
    private boolean messageShown         = false;
    private boolean showPayLogo           = false;
    private boolean menuShown             = false;
    private boolean matchedGroupA         = false;
    private boolean matchedGroupB         = false;
    private boolean matchedGroupC         = false;
    private boolean matchedGroupD         = false;
    /**
     * Only showPayForm assigns this (to false). Once false, both input handlers return immediately
     * and the yellow hint line is no longer drawn.
     */
    private boolean textCentered          = true;
    private int     keyCount              = 0;
    private int     linkX                 = 0;
    private int     linkY                 = 0;
    private int     linkWidth             = 0;
    private int     linkHeight            = 0;
    /**
     * Menu origin, width and row pitch are written by paint and read by pointerPressed, so a tap
     * is judged against the last painted menu.
     */
    private int     menuX                 = 0;
    private int     menuY                 = 0;
    private int     menuWidth             = 0;
    private int     menuRowHeight         = 0;
    /**
     * Value 1 pins the left (or top) edge of an oversized payouts image at 0, and 2 pins its right
     * (or bottom) edge to the screen edge. The default 2/2 therefore shows the bottom-right part
     * first.
     */
    private int     horizontalAlign       = 2;
    private int     verticalAlign         = 2;

    private Image   splashImage           = null;
    private Image   payoutsImage          = null;
    private String  title                = null;
    private String  body                = null;

    private Midlet  midlet               = null;

    // Key groups for the hidden two-key codes on the splash screen
    private static int[] keyGroupA = {'4', 'i', 'u', '3', '4', 'I', 'U'};
    /**
     * Groups overlap: '4' is in all four and '7' is in B and C, so one key can match several
     * groups. keyPressed tests A before C, so a first '4' starts code A, not code B.
     */
    private static int[] keyGroupB = {'7', 'p', 'o', '4', 'P', 'O'};
    private static int[] keyGroupC = {'7', 's', 'a', '4', 'S', 'A'};
    private static int[] keyGroupD = {'8', 't', '2', '4', 'T', 'Z'};

    // ----------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------
    public MainCanvas(Midlet midlet) {
        super();
        // Full-screen mode lets getWidth and getHeight cover the whole display, which all the
        // layout arithmetic below assumes.
        setFullScreenMode(true);
        this.midlet = midlet;
    }

    // ----------------------------------------------------------
    // Show the payouts image
    // ----------------------------------------------------------
    public final void loadPayouts() {
        // The flag is set before loading. A load failure is swallowed and leaves payoutsImage as
        // it was.
        payoutsReady = true;
        try {
            payoutsImage = Image.createImage("/img/payouts.png");
        } catch (Exception ex) {
        }
    }

    // ----------------------------------------------------------
    // Show the form screen
    // ----------------------------------------------------------
    public final void showForm(String title, String body, boolean showPayLogo) {
        // textCentered is left unchanged here, so input still works and the hint line is still
        // drawn under the text.
        formShown    = true;
        this.title   = title;
        this.body    = body;
        this.showPayLogo = false; // always suppress pay logo on plain form
    }

    // ----------------------------------------------------------
    // Show the form, optionally with the pay logo; input is ignored afterwards
    // ----------------------------------------------------------
    public final void showPayForm(String title, String body, boolean showPayLogo) {
        formShown    = true;
        this.title   = title;
        this.body    = body;
        this.showPayLogo = showPayLogo;
        // Clearing textCentered locks the canvas: keyPressed and pointerPressed return at once. It
        // also switches paint to the layout without a hint line.
        textCentered = false;
    }

    // ----------------------------------------------------------
    // Overlay an informational message (any key to dismiss)
    // ----------------------------------------------------------
    public final void showMessage(String title, String body) {
        // Nothing in this class clears messageShown; any key or tap hands dismissal to
        // midlet.handleBackCommand.
        messageShown = true;
        this.title   = title;
        this.body    = body;
    }

    public final boolean isMessageShown() {
        return messageShown;
    }

    // ----------------------------------------------------------
    // Show the splash screen
    // ----------------------------------------------------------
    public final void loadSplash() {
        splashShown = true;
        // The link stays hidden until enableLink, so early input on the splash is ignored.
        linkVisible = false;
        try {
            splashImage = Image.createImage("/img/splash.png");
        } catch (Exception ex) {
        }
    }

    // ----------------------------------------------------------
    // Show the link text on the splash screen
    // ----------------------------------------------------------
    public final void enableLink() {
        linkVisible = true;
    }

    // ----------------------------------------------------------
    // paint()
    // ----------------------------------------------------------
    public final void paint(Graphics g) {

        // Default layout box is maxImageWidth by screenSize; the payouts branches below replace it
        // with the real image size.
        int drawW = Midlet.maxImageWidth;
        int drawH = Midlet.screenSize;

        // Default: center horizontally; vertically centered, or bottom-aligned when too tall
        int startX = (getWidth()  - drawW) < 0 ? 0 : (getWidth()  - drawW) / 2;
        // Horizontally a too-wide box is pinned left. Vertically a too-tall box gets a negative Y,
        // so its bottom meets the screen bottom. Example: height 300 with screenSize 320 gives
        // startY -20.
        int startY = (getHeight() - drawH) < 0 ? (getHeight() - drawH) : (getHeight() - drawH) / 2;

        // Left/top alignment centres the image when it fits, else pins its edge at 0. Right/bottom
        // alignment centres it or shifts it negative by the overflow, e.g. width 176 with image
        // 240 gives startX -64.
        if (payoutsReady && horizontalAlign == 1) {
            startX = (getWidth()  - payoutsImage.getWidth()) < 0 ? 0 : (getWidth() - payoutsImage.getWidth()) / 2;
        }
        if (payoutsReady && horizontalAlign == 2) {
            startX = (getWidth()  - payoutsImage.getWidth()) < 0 ? (getWidth() - payoutsImage.getWidth()) : (getWidth() - payoutsImage.getWidth()) / 2;
        }
        if (payoutsReady && verticalAlign == 1) {
            startY = (getHeight() - payoutsImage.getHeight()) < 0 ? 0 : (getHeight() - payoutsImage.getHeight()) / 2;
        }
        if (payoutsReady && verticalAlign == 2) {
            startY = (getHeight() - payoutsImage.getHeight()) < 0 ? (getHeight() - payoutsImage.getHeight()) : (getHeight() - payoutsImage.getHeight()) / 2;
        }

        int offsetX = 0;
        int offsetY = 0;
        int screenW = getWidth();
        int screenH = getHeight();

        // --- Payouts image ---
        if (payoutsReady) {
            // The background is filled first so any margin around a smaller image shows
            // colorPrimary.
            g.setColor(Midlet.colorPrimary);
            g.fillRect(0, 0, screenW, screenH);
            g.drawImage(payoutsImage, startX, startY, Graphics.TOP | Graphics.LEFT);
        }

        // --- Form ---
        if (formShown) {
            // Reset so the splash link, drawn later, is placed from Y 0 rather than the payouts
            // offset.
            startY = 0;

            g.setColor(0xffffff);
            g.fillRect(0, 0, screenW, screenH);
            g.setColor(Midlet.colorPrimary);

            // Integer division happens before multiplying: width 240 gives 2*5 = 10. Any width
            // under 100 gives an inset of 0.
            int inset = (screenW / 100) * 5;
            g.fillRoundRect(offsetX + inset, offsetY + inset,
                            screenW - inset * 2, screenH - inset * 2,
                            inset * 2, inset * 2);

            // Heights of the logos actually drawn are summed here and subtracted from the height
            // given to wrapText.
            int contentTop = 0;
            try {
                // Logos are loaded on every paint; a failed load just skips that logo and its
                // height.
                Image logo = Image.createImage("/img/form_logo.png");
                g.drawImage(logo, offsetX + (screenW - logo.getWidth()) / 2,
                             offsetY + inset * 3, Graphics.TOP | Graphics.LEFT);
                contentTop += logo.getHeight();
            } catch (Exception ignored) {}

            if (showPayLogo) {
                try {
                    Image payLogo = Image.createImage("/img/pay_logo.png");
                    g.drawImage(payLogo, offsetX + (screenW - payLogo.getWidth()) / 2,
                                 offsetY + screenH - inset * 3 - payLogo.getHeight(),
                                 Graphics.TOP | Graphics.LEFT);
                    contentTop += payLogo.getHeight();
                } catch (Exception ignored) {}
            }

            // Wrap text
            String[] lines  = new String[20];
            // wrapText fills lines with null after the last entry and returns the font to draw
            // with. The array has 20 slots, and the counting loop stops at the first null.
            Font     font   = midlet.wrapText(body, Midlet.getText("s1"),
                                               screenW - inset * 4,
                                               screenH - contentTop - inset * 4,
                                               lines);
            int lineCount   = 0;
            while (lines[lineCount] != null) lineCount++;

            g.setFont(font);
            g.setColor(255, 255, 255);

            int lineY;
            if (textCentered) {
                // The centred layout reserves one extra font height for the hint line. The other
                // layout centres only the wrapped lines.
                lineY = (screenH - font.getHeight() - lineCount * (font.getHeight() + 1)) / 2;
            } else {
                lineY = (screenH - lineCount * (font.getHeight() + 1)) / 2;
            }
            // Minimum top: height 320 gives 320*2/100 = 6, then *5 = 30.
            if (lineY < screenH * 2 / 100 * 5) {
                lineY = screenH * 2 / 100 * 5;
            }

            for (int i = 0; lines[i] != null; i++) {
                int textX = (screenW - font.stringWidth(lines[i])) / 2;
                g.drawString(lines[i], offsetX + textX, offsetY + lineY,
                              Graphics.TOP | Graphics.LEFT);
                lineY += font.getHeight() + 1;
                // Stops once the next baseline would reach the last line-height of the screen, so
                // overflow lines are dropped, not clipped.
                if (lineY >= screenH - font.getHeight() - 1) break;
            }

            if (textCentered) {
                g.setColor(255, 255, 0);
                // The hint sits one and a half font heights plus the inset above the bottom edge,
                // and is clamped to X 0 when wider than the screen.
                String hint = Midlet.getText("s1");
                int hintX = (screenW - font.stringWidth(hint)) / 2;
                if (hintX < 0) hintX = 0;
                g.drawString(hint, offsetX + hintX,
                             screenH - font.getHeight() - font.getHeight() / 2 - (screenW / 100 * 5) + offsetY,
                             Graphics.TOP | Graphics.LEFT);
            }
        }

        // --- Overlay message ---
        if (messageShown) {
            startY = 0;

            g.setColor(0xffffff);
            g.fillRect(0, 0, screenW, screenH);
            g.setColor(Midlet.colorPrimary);

            int inset = (screenW / 100) * 5;
            g.fillRoundRect(offsetX + inset,
                            offsetY + inset,
                            screenW - inset * 2, screenH - inset * 2,
                            inset * 2, inset * 2);

            // The message keeps 20 pixels (hinted) or 10 pixels extra clear of the wrap area,
            // matching the upward shift applied to lineY below.
            String[] lines = new String[20];
            Font font;
            if (textCentered) {
                font = midlet.wrapText(body, Midlet.getText("s1"),
                                        screenW - inset * 4, screenH - inset * 4 - 20, lines);
            } else {
                font = midlet.wrapText(body, Midlet.getText("s1"),
                                        screenW - inset * 4, screenH - inset * 4 - 10, lines);
            }

            // Starts at 1, so the count ends as wrapped lines plus one for the title: three
            // wrapped lines give lineCount 4.
            int lineCount = 1;
            while (lines[lineCount - 1] != null) lineCount++;

            g.setFont(font);
            g.setColor(255, 255, 255);

            int lineY;
            if (textCentered) {
                // Centres title plus lines plus a half-line gap, then lifts the block by the same
                // 20 or 10 pixels taken from the wrap height.
                lineY = (screenH - lineCount * (font.getHeight() + 1) - (font.getHeight() + 1) / 2) / 2 - 20;
            } else {
                lineY = (screenH - lineCount * (font.getHeight() + 1) - (font.getHeight() + 1) / 2) / 2 - 10;
            }
            // This clamp uses the screen width, not the height as the form branch does.
            if (lineY < screenW * 2 / 100 * 5) {
                lineY = screenW * 2 / 100 * 5;
            }

            int titleX = (screenW - font.stringWidth(title)) / 2;
            g.drawString(title, offsetX + titleX, offsetY + lineY,
                          Graphics.TOP | Graphics.LEFT);
            lineY += font.getHeight() + 1;
            // Adds a half-line gap between the title and the body text.
            lineY += (font.getHeight() + 1) / 2;

            for (int i = 0; lines[i] != null; i++) {
                int textX = (screenW - font.stringWidth(lines[i])) / 2;
                g.drawString(lines[i], offsetX + textX, offsetY + lineY,
                              Graphics.TOP | Graphics.LEFT);
                lineY += font.getHeight() + 1;
                if (lineY >= screenH - font.getHeight() - 1) break;
            }

            if (textCentered) {
                g.setColor(255, 255, 0);
                String hint = Midlet.getText("s1");
                int hintX = (screenW - font.stringWidth(hint)) / 2;
                if (hintX < 0) hintX = 0;
                g.drawString(hint, offsetX + hintX,
                             screenH - font.getHeight() - font.getHeight() / 2 - (screenW / 100 * 5) + offsetY,
                             Graphics.TOP | Graphics.LEFT);
            }
        }

        // --- Splash screen ---
        if (splashShown) {
            // A screen shorter than screenSize raises Midlet.extendedHelp as a side effect of
            // painting.
            if (getHeight() < Midlet.screenSize) {
                Midlet.extendedHelp = true;
            }

            g.setColor(Midlet.colorPrimary);
            g.fillRect(0, 0, getWidth(), getHeight());

            // X may go negative to centre a wide splash image, while Y is clamped to 0, so a tall
            // image shows its top.
            int splashX = (getWidth()  - splashImage.getWidth())  / 2;
            int splashY = (getHeight() - splashImage.getHeight()) < 0 ? 0 : (getHeight() - splashImage.getHeight()) / 2;
            g.drawImage(splashImage, splashX, splashY, Graphics.TOP | Graphics.LEFT);

            if (linkVisible) {
                Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(smallFont);
                g.setColor(255, 255, 255);

                String linkText = Midlet.getText("s1");
                int linkTextX = (getWidth() - smallFont.stringWidth(linkText)) / 2;
                // The link is positioned against a screenSize-tall layout shifted by startY.
                // Example: height 300, screenSize 320, font 12: ty = 320-12-6 = 302, plus startY
                // -20 gives link Y 282.
                int ty = Midlet.screenSize - smallFont.getHeight() - smallFont.getHeight() / 2;
                if (linkTextX < 0) linkTextX = 0;
                g.drawString(linkText, linkTextX, startY + ty, Graphics.TOP | Graphics.LEFT);

                // Store tap region
                linkX = linkTextX;
                // pointerPressed reads this rectangle, so a tap only hits the link after at least
                // one paint with the link visible.
                linkY = startY + ty;
                linkWidth  = smallFont.stringWidth(linkText);
                linkHeight = smallFont.getHeight();
            }

            // Sub-menu
            if (menuShown) {
                Font smallFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                int rowH        = smallFont.getHeight();

                int w1 = smallFont.stringWidth(Midlet.getText("s70"));
                // maxW is the widest of the four labels, so every row is drawn the same width.
                int maxW = w1 > 0 ? w1 : 0;
                int w2 = smallFont.stringWidth(Midlet.getText("s71"));
                if (w2 > maxW) maxW = w2;

                // The selected mode is marked with "*"
                String modeLabel = Midlet.getText("s72") + "*";
                String alt = Midlet.getText("s73");
                // The asterisk moves to whichever of the two mode rows matches Midlet.fastMode.
                if (Midlet.fastMode) {
                    modeLabel = Midlet.getText("s72");
                    alt = Midlet.getText("s73") + "*";
                }

                int w3 = smallFont.stringWidth(modeLabel);
                if (w3 > maxW) maxW = w3;
                int w4 = smallFont.stringWidth(alt);
                if (w4 > maxW) maxW = w4;

                // Rows are rowH+4 tall with a pitch of rowH+3, so neighbouring borders share one
                // pixel. The four rows span 3*(rowH+3)+rowH+4 = 4*rowH+13, which is the height
                // centred and filled here.
                menuX = (getWidth()  - maxW - 4) / 2; if (menuX < 0) menuX = 0;
                menuY = (getHeight() - rowH  * 4 - 13) / 2; if (menuY < 0) menuY = 0;
                menuWidth      = maxW + 2;
                // The stored width and row height are 2 less than the drawn box, so hit tests
                // exclude the outer border.
                menuRowHeight  = rowH + 2;

                g.setColor(Midlet.colorPrimary);
                g.fillRect(menuX, menuY, maxW + 4 - 1, rowH * 4 + 13 - 1);
                g.setColor(255, 255, 255);
                g.drawRect(menuX, menuY, maxW + 4 - 1, rowH + 4 - 1);
                g.drawString(Midlet.getText("s70"), menuX + 1 + (maxW - w1) / 2, menuY + 1, Graphics.TOP | Graphics.LEFT);
                g.drawRect(menuX, menuY + rowH + 3, maxW + 4 - 1, rowH + 4 - 1);
                g.drawString(Midlet.getText("s71"), menuX + 1 + (maxW - w2) / 2, menuY + rowH + 3 + 1, Graphics.TOP | Graphics.LEFT);
                g.drawRect(menuX, menuY + 2 * (rowH + 3), maxW + 4 - 1, rowH + 4 - 1);
                g.drawString(modeLabel, menuX + 1 + (maxW - w3) / 2, menuY + 2 * (rowH + 3) + 1, Graphics.TOP | Graphics.LEFT);
                g.drawRect(menuX, menuY + 3 * (rowH + 3), maxW + 4 - 1, rowH + 4 - 1);
                g.drawString(alt, menuX + 1 + (maxW - w4) / 2, menuY + 3 * (rowH + 3) + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ----------------------------------------------------------
    // Keyboard handling
    // ----------------------------------------------------------
    public final void keyPressed(int keyCode) {
        // Activity is recorded before any early return, so even ignored keys count.
        Midlet.touchActivity();

        if (!textCentered) return;

        // Any key dismisses the overlay message
        if (messageShown) {
            // A message takes priority over every other layer: any key dismisses it.
            midlet.handleBackCommand();
            return;
        }

        if (splashShown) {
            if (linkVisible) {
                // Check the hidden two-key codes
                matchedGroupA = matchedGroupB = matchedGroupC = matchedGroupD = false;

                // Each key is tested against all four groups, and the match flags are recomputed
                // on every key.
                for (int i = 0; i < keyGroupA.length; i++)
                    if (keyCode == keyGroupA[i]) matchedGroupA = true;
                for (int i = 0; i < keyGroupB.length; i++)
                    if (keyCode == keyGroupB[i]) matchedGroupB = true;
                for (int i = 0; i < keyGroupC.length; i++)
                    if (keyCode == keyGroupC[i]) matchedGroupC = true;
                for (int i = 0; i < keyGroupD.length; i++)
                    if (keyCode == keyGroupD[i]) matchedGroupD = true;

                // Counts keys pressed while the link is visible; only counts 1 and 2 can start or
                // complete a code.
                keyCount++;

                // Example: '4' then '7'. The first key gives count 1 and matches A, starting code
                // A and staying on the splash. The second gives count 2 and matches B, raising
                // registerPending before the main menu is shown.
                if (keyCount == 1 && matchedGroupA && !codeAStarted) {
                    codeAStarted = true;
                    return;
                }
                // A first key outside groups A and C falls through to the main menu without
                // starting a code.
                if (keyCount == 1 && matchedGroupC && !codeBStarted) {
                    codeBStarted = true;
                    return;
                }
                if (keyCount == 2 && matchedGroupB && codeAStarted) {
                    Midlet.registerPending = true;
                }
                if (keyCount == 2 && matchedGroupD && codeBStarted) {
                    Midlet.loginPending = true;
                }

                // The second key, or a first key that starts no code, always leaves the splash,
                // whether or not a code completed.
                linkVisible = false;
                Midlet.touchActivity();
                midlet.showMainMenu();
            }
            return;
        }

        // Payouts image — navigate left/right/up/down to scroll
        if (payoutsReady) {
            // Arrow handling only applies on the axis where the image is larger than the screen;
            // other keys fall through to the main menu.
            int action = toGameAction(keyCode);

            // UP pins the image top and DOWN pins its bottom (see the alignment rules in paint).
            if (getHeight() < payoutsImage.getHeight()) {
                if (action == Canvas.UP) {
                    verticalAlign = 1;
                    repaint();
                    return;
                } else if (action == Canvas.DOWN) {
                    verticalAlign = 2;
                    repaint();
                    return;
                }
            }
            if (getWidth() < payoutsImage.getWidth()) {
                if (action == Canvas.LEFT) {
                    horizontalAlign = 1;
                    repaint();
                    return;
                } else if (action == Canvas.RIGHT) {
                    horizontalAlign = 2;
                    repaint();
                    return;
                }
            }
        }

        // Any key not consumed above, including on the form, leaves for the main menu.
        midlet.showMainMenu();
    }

    // ----------------------------------------------------------
    // Touch / pen handling
    // ----------------------------------------------------------
    public final void pointerPressed(int x, int y) {
        Midlet.touchActivity();

        // A locked pay form ignores taps just as it ignores keys.
        if (!textCentered) return;

        // Dismiss overlay message
        if (messageShown) {
            midlet.handleBackCommand();
            return;
        }

        if (splashShown) {
            if (linkVisible) {
                // Handle menu sub-item taps
                if (menuShown) {
                    // Rows are hit-tested at the pitch paint used. Example: rowH 12 gives
                    // menuRowHeight 14, and rows at offsets 1..14 (login), 16..29 (register),
                    // 31..44 (normal mode) and 46..59 (fast mode). The mode rows store the choice
                    // through saveSettings.
                    if (x >= menuX + 1 && x <= menuX + menuWidth &&
                        y >= menuY + 1 && y <= menuY + menuRowHeight) {
                        Midlet.loginPending = true;
                    }
                    if (x >= menuX + 1 && x <= menuX + menuWidth &&
                        y >= menuY + menuRowHeight + 1 + 1 &&
                        y <= menuY + 2 * menuRowHeight + 1) {
                        Midlet.registerPending = true;
                    }
                    if (x >= menuX + 1 && x <= menuX + menuWidth &&
                        y >= menuY + 2 * (menuRowHeight + 1) + 1 &&
                        y <= menuY + 2 * (menuRowHeight + 1) + menuRowHeight) {
                        Midlet.fastMode = false;
                        midlet.saveSettings();
                    }
                    if (x >= menuX + 1 && x <= menuX + menuWidth &&
                        y >= menuY + 3 * (menuRowHeight + 1) + 1 &&
                        y <= menuY + 3 * (menuRowHeight + 1) + menuRowHeight) {
                        Midlet.fastMode = true;
                        midlet.saveSettings();
                    }
                }

                // If tapped the link area, show the menu
                if (!menuShown && x >= linkX && x <= linkX + linkWidth &&
                    y >= linkY && y <= linkY + linkHeight) {
                    menuShown = true;
                    repaint();
                    // serviceRepaints forces the paint now, so the menu geometry is stored before
                    // the next tap is tested.
                    serviceRepaints();
                } else {
                    // Once the menu is shown, every tap lands here after any row effect above,
                    // leaving for the main menu. A tap outside the link before the menu opens does
                    // the same.
                    linkVisible = false;
                    Midlet.touchActivity();
                    midlet.showMainMenu();
                }
            }
            return;
        }

        // Payouts image scroll by tapping edges
        if (payoutsReady) {
            // Tap scrolling compares against screenSize and maxImageWidth rather than the image
            // itself. Tapping the top or bottom third switches vertical alignment, e.g. height 300
            // gives y below 100 or above 200.
            if (getHeight() < Midlet.screenSize) {
                if (y < getHeight() / 3 && verticalAlign != 1) {
                    verticalAlign = 1;
                    repaint();
                    return;
                } else if (y > (getHeight() << 1) / 3 && verticalAlign != 2) {
                    verticalAlign = 2;
                    repaint();
                    return;
                }
            }
            // Horizontal taps work the same way: the left third pins the image left and the right
            // third pins it right.
            if (getWidth() < Midlet.maxImageWidth) {
                if (x < getWidth() / 3 && horizontalAlign != 1) {
                    horizontalAlign = 1;
                    repaint();
                    return;
                } else if (x > (getWidth() << 1) / 3 && horizontalAlign != 2) {
                    horizontalAlign = 2;
                    repaint();
                    return;
                }
            }
        }

        // Any tap not consumed above leaves for the main menu.
        midlet.showMainMenu();
    }

    // ----------------------------------------------------------
    // Keycode to GameAction mapping (safe against exceptions)
    // ----------------------------------------------------------
    private int toGameAction(int keyCode) {
        // A game action of 0 matches none of the four directions, so an exception from
        // getGameAction is treated like a key with no game action.
        int result = 0;
        try {
            result = getGameAction(keyCode);
        } catch (Exception ex) {
            result = 0;
        }
        return result;
    }
}
