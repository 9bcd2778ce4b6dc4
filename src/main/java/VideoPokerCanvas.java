/*
 * Runs the screen of a networked five-card draw video poker game on a full-screen MIDP Canvas. It
 * loads the table sprites, draws the table, cards, bet, credit, jackpot and animations into an
 * offscreen buffer, and turns keys and touches into numbered actions. keyPressed and
 * pointerPressed only store a pendingAction and raise actionPending; performPendingAction later
 * applies it and sets screenState, which updateScreen reads to repaint, load images, send a
 * request or show the canvas. Replies are stored by setMessage and applied by processServerReply,
 * which updates credit, cards, mode and jackpot. updateTimers, updateTick and updateFlash drive
 * blinking, idle attract mode, the deal animation and the win flash by writing screenState 2; all
 * fields are static and shared by these methods.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps one live instance in a static field so the static update methods can repaint it; every
 * field is static, so values survive between instances until resetSession or releaseImages
 * rewrites them.
 */
public final class VideoPokerCanvas extends Canvas {
    /**
     * Set by the constructor; updateScreen dereferences it for states 2 to 5, so a canvas must
     * have been built before screenState moves past 1.
     */
    private static VideoPokerCanvas instance;

    /**
     * Owner MIDlet used for messages, sounds, settings, text wrapping and the main menu; set only
     * by the constructor.
     */
    private static Midlet midlet;

    /**
     * Sprite sheets loaded by updateScreen in state 1 and nulled by releaseImages; most are grids
     * that drawRegion cuts into cells by pixel offsets.
     */
    private static Image backgroundImage;
    private static Image betsImage;
    private static Image cardBackImage;
    private static Image cardBottomImage;
    private static Image cardTopBlackImage;
    private static Image cardTopRedImage;
    private static Image dealDrawImage;
    private static Image numbersImage;
    private static Image statusLine1Image;
    private static Image statusLine2Image;
    private static Image hand01Image;
    private static Image hand02Image;
    private static Image hand03Image;
    private static Image starImage;
    private static Image dotImage;
    private static Image waitImage;
    /**
     * Double buffer rebuilt by paint whenever it or its Graphics is null or its size no longer
     * matches the canvas, for example after releaseImages.
     */
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;

    /**
     * Public flag that shutdown clears; nothing in this class reads it.
     */
    public static boolean running = true;
    /**
     * True while no session is on screen: releaseImages sets it and resetSession clears it.
     */
    public static boolean canvasReady = true;
    /**
     * Work requested from updateScreen: 1 loads images and sends the opening request, 2 repaints
     * the table, 3 repaints the payouts view, 4 repaints and sends the deal or draw request, 5
     * repaints and makes the canvas current once. releaseImages writes 0, which updateScreen
     * leaves alone.
     */
    public static int screenState = 0;
    /**
     * Copy taken at the start of updateScreen; paint draws from this copy, so a timer writing
     * screenState during a frame does not change what that frame shows.
     */
    private static int lastScreenState = 0;
    /**
     * Single-input gate: keyPressed and pointerPressed return at once while it is true, keyPressed
     * sets it before queuing anything, resetSession sets it until the session starts and
     * releaseImages clears it.
     */
    public static boolean inputBusy = false;
    /**
     * Raised together with pendingAction to signal that performPendingAction has work to do.
     */
    public static boolean actionPending = false;
    public static boolean actionInProgress = false;
    /**
     * Action code that reuses MIDP key codes: 48 exit, 49 to 53 card or bet 1 to 5, 54 deal or
     * draw, 42 payouts, 35 tutorial, 1 and 6 previous and next card, 0 plain repaint. keyPressed
     * starts it at -1, a code performPendingAction has no branch for.
     */
    private static int pendingAction = 0;
    /**
     * True while payouts.png replaces the table; while set, keyPressed turns every non-alignment
     * key into 42, which toggles it off.
     */
    public static boolean payoutsMode = false;
    /**
     * Lets updateScreen call Display.setCurrent only on the first state 5 after resetSession.
     */
    private static boolean needsDisplay = true;

    /**
     * Balance from the last reply, in hundredths: the table shows credit / 100, with a dot and one
     * decimal digit when the value is not a whole multiple of 100.
     */
    private static int credit = 0;
    /**
     * Holds the reply's jackpot field times 100; the six-digit counter drops the last two digits,
     * so it shows the field as sent, and the starting 100 shows as 000001.
     */
    private static int jackpotAmount = 100;
    /**
     * Expected to be 50, 100, 300, 500 or 1000 in the same hundredths as credit;
     * processServerReply turns any other value into 50 and drawTable picks the bet button row from
     * it.
     */
    private static int betAmount = 0;
    /**
     * Five card codes from 1 to 52: (code - 1) % 13 picks the rank cell, (code - 1) / 13 the suit,
     * and codes up to 26 use the red face sheet.
     */
    private static int[] cardValues = new int[5];
    /**
     * One 0 or 1 per card: a card with 1 is drawn face down and is the one animated during the
     * draw, and the five digits are sent as the change field. Every applied reply clears them.
     */
    private static int[] holdFlags = new int[5];
    /**
     * Flags as they were before the latest toggle; drawTable shows these for the first two
     * hold-animation paints so the card turns only after the pointing hand has pressed.
     */
    private static int[] previousHoldFlags = new int[5];
    /**
     * Face-down flags as last displayed: attract mode flips one at random per paint, and normal
     * paints copy holdFlags into it.
     */
    private static int[] shownHoldFlags = new int[5];
    /**
     * 0 while a bet is chosen (keys 1 to 5 pick bets, fire deals) and 1 after a deal (keys 1 to 5
     * and fire toggle cards, the deal key draws); taken from the reply payload.
     */
    private static int gameMode = 0;
    /**
     * 1-based selected card, 1 to 5; drawTable indexes the position arrays with selectedIndex - 1.
     */
    private static int selectedIndex = 0;
    /**
     * 1-based card that attract mode flipped last, used for the highlight frame in that mode.
     */
    private static int flipIndex = 0;
    /**
     * Alignment values: 1 keeps the table's top or left edge on screen and 2 its bottom or right
     * edge when the canvas is smaller than the 240 by 320 table; the Payouts pair applies only to
     * the payouts view.
     */
    private static int verticalAlign = 2;
    private static int verticalAlignPayouts = 2;
    private static int horizontalAlign = 2;
    private static int horizontalAlignPayouts = 2;
    /**
     * Read by drawTable to show the blinking green frame and the pointing hand; processServerReply
     * and releaseImages clear it.
     */
    public static boolean showHighlight = false;
    /**
     * Blink phase flipped by updateTimers every blinkInterval milliseconds; drawTable shortens
     * blinkInterval to 250 during the hold animation and restores 500 afterwards, and keyPressed
     * also restores 500.
     */
    private static boolean blinkOn = false;
    private static int blinkInterval = 500;
    private static long lastBlinkTime = 0;
    /**
     * Start of the idle countdown; 0 means unset, and updateTimers then replaces it with the
     * current time and leaves attract mode, so writing 0 restarts the 60 s idle wait.
     */
    private static long lastActivityTime = 0;
    /**
     * Time of the last attract-mode sound; updateTimers repeats the sound once autoInterval (25 s)
     * has passed.
     */
    private static long lastAutoTime = 0;
    /**
     * Attract mode, entered after idleTimeout; a bonus win also sets it together with
     * jackpotRound, and input is then swallowed for holdTimeout milliseconds.
     */
    private static boolean autoPlaying = false;
    private static long idleTimeout = 60000;
    private static long autoInterval = 25000;
    private static long holdTimeout = 8000;
    /**
     * True from a deal or draw press until processServerReply applies the reply; drawTable then
     * shows card backs, the dealer hands and the wait image.
     */
    public static boolean dealing = false;
    /**
     * Deal animation step length, starting at 500 ms; processServerReply averages it with the
     * reply delay divided by 16 and never lets it fall below 100 ms.
     */
    private static long lastTickTime = 0;
    private static long tickInterval = 500;
    private static long lastCheckTime = 0;
    /**
     * Deal animation step advanced by updateTick: 0 rest, 1 to 4 cards travel up, 5 pause, 6 to 9
     * cards travel back, 10 and above rest again. It also times the help box.
     */
    private static int animationFrame = 0;
    /**
     * Set when a deal or draw starts; processServerReply measures the reply delay from it.
     */
    private static long dealStartTime = 0;
    /**
     * Win flash state: flashFrame counts 200 ms frames from flashStartTime, and updateFlash ends
     * the flash after frame 14.
     */
    public static boolean flashing = false;
    private static int winMultiplier = 0;
    private static int flashFrame = 0;
    private static int frameDuration = 200;
    private static long flashStartTime = 0;
    /**
     * Set when a winning reply carries bonusFlag 1; the jackpot box stays on screen until a key or
     * touch after holdTimeout clears it.
     */
    private static boolean jackpotRound = false;
    /**
     * Optional last reply field, 0 when absent; 1 makes the payout text show jackpotAmount and
     * starts a jackpot round.
     */
    private static int bonusFlag = 0;
    /**
     * Reply text stored by setMessage; processServerReply raises messagePending again when the
     * reply has to wait for the animation.
     */
    public static boolean messagePending = false;
    private static String pendingMessage;

    /**
     * Table origin computed by paint and reused by pointerPressed for hit tests, so touches match
     * the last frame drawn; clampedY is offsetY floored at 0 and keeps the dealer hands at the
     * visible top.
     */
    private static int offsetX;
    private static int offsetY;
    private static int clampedY;
    /**
     * Hold animation paint counter; drawTable increments it after each paint while holdAnimating
     * is true.
     */
    private static int holdAnimFrame = 0;
    private static int canvasWidth;
    private static int canvasHeight;

    /**
     * True for the three paints of the hold animation started by a card toggle; keyPressed cancels
     * it.
     */
    private static boolean holdAnimating = false;
    public static boolean showHelp = false;
    /**
     * Text for the help box, set by performPendingAction from Midlet.getText.
     */
    private static String helpText;
    /**
     * Tutorial overlay shown for tutorialTimer paints (set to 3) and then hidden by drawTable; any
     * key or touch hides it at once.
     */
    private static boolean tutorialVisible = false;
    private static int tutorialTimer = 0;

    /**
     * Design size of the table and sprite cell sizes in pixels; every position below is relative
     * to the table origin computed in paint.
     */
    private static int tableWidth = 240;
    private static int tableHeight = 320;
    private static int cardWidth = 42;
    private static int cardHeight = 92;
    private static int suitWidth = 42;
    private static int suitHeight = 46;
    private static int cardFaceWidth = 42;
    private static int cardFaceHeight = 46;
    private static int digitWidth = 18;
    private static int digitHeight = 23;
    private static int betButtonWidth = 61;
    private static int betButtonHeight = 33;
    private static int dealDrawWidth = 123;
    private static int dealDrawHeight = 35;
    private static int statusLineWidth = 133;
    private static int statusLineHeight = 31;

    /**
     * Left edge and top of the six jackpot digits, each 18 px wide.
     */
    private static int jackpotX = 107;
    private static int jackpotY = 55;

    /**
     * Status line box, 133 by 31 px, where drawStatusLine draws its cell.
     */
    private static int statusLineX = 94;
    private static int statusLineY = 84;
    private static int betX = 17;
    private static int betY = 235;

    /**
     * Credit digits: places 0 to 4 start at creditX, the last place at creditSecondX, and the dot
     * at dotX sits in the gap between them.
     */
    private static int creditX = 110;
    private static int creditSecondX = 113;
    private static int creditY = 235;
    private static int dotX = 199;
    private static int dotY = 255;
    /**
     * Deal and draw button box, 123 by 35 px.
     */
    private static int dealX = 103;
    private static int dealY = 277;

    /**
     * Cell sizes of the pointing hand (hand01) and the two dealer hand sheets (hand02, hand03).
     */
    private static int handWidth = 69;
    private static int handHeight = 114;
    private static int hand02Width = 80;
    private static int hand02Height = 88;
    private static int hand03Width = 70;
    private static int hand03Height = 96;

    /**
     * Win star box; the star sheet holds two cells stacked vertically.
     */
    private static int starX = 11;
    private static int starY = 45;
    private static int starWidth = 64;
    private static int starHeight = 61;

    /**
     * Left edges of the five card slots, 46 px apart with 42 px wide cards; all slots share the
     * top y 128.
     */
    private static int[] cardX = {7, 53, 99, 145, 191};
    private static int[] cardY = {128, 128, 128, 128, 128};
    private static int leftButtonX = 0;

    /**
     * Touch areas: the left box maps to key 0, the right box (around the deal button) to key 6,
     * and the top strip to key *.
     */
    private static int leftButtonY = 285;
    private static int leftButtonWidth = 86;
    private static int leftButtonHeight = 34;
    private static int rightButtonX = 93;
    private static int rightButtonY = 264;
    private static int rightButtonWidth = 146;
    private static int rightButtonHeight = 55;
    private static int topButtonX = 0;
    private static int topButtonY = 0;
    private static int topButtonWidth = 239;
    private static int topButtonHeight = 48;

    /**
     * Pointing hand x per card: card left + 21 - 17, e.g. 7 + 21 - 17 = 11 for the first card.
     */
    private static int[] handX = {
        7 + cardWidth / 2 - 17,
        53 + cardWidth / 2 - 17,
        99 + cardWidth / 2 - 17,
        145 + cardWidth / 2 - 17,
        191 + cardWidth / 2 - 17
    };
    /**
     * Pointing hand y: 128 + 92 - 92 / 3 = 128 + 92 - 30 = 190 for every card, two thirds of the
     * way down.
     */
    private static int[] handYs = {
        128 + cardHeight - cardHeight / 3,
        128 + cardHeight - cardHeight / 3,
        128 + cardHeight - cardHeight / 3,
        128 + cardHeight - cardHeight / 3,
        128 + cardHeight - cardHeight / 3
    };
    /**
     * Two positions for each dealer hand sprite: index 0 starts half the sprite height above the
     * table (-44 and -48) and is drawn at the top with that part skipped through the source
     * offset; index 1 sits at y 0.
     */
    private static int[] hand02X = {36, 36};
    private static int[] hand02Y = {0 - hand02Height / 2, 0};
    private static int[] hand03X = {142, 142};
    private static int[] hand03Y = {0 - hand03Height / 2, 0};
    /**
     * Paths of the five card backs for animation frames 1 to 4: y climbs 96, 64, 32, 0 while x
     * moves toward 99, the middle slot; e.g. the first card goes 30, 53, 76, 99 and the middle one
     * stays at 99.
     */
    private static int[] rowXA = {30, 53, 76, 99};
    private static int[] rowYA = {96, 64, 32, 0};
    private static int[] rowXB = {65, 76, 87, 99};
    private static int[] rowYB = {96, 64, 32, 0};
    private static int[] rowXC = {99, 99, 99, 99};
    private static int[] rowYC = {96, 64, 32, 0};
    private static int[] rowXD = {133, 122, 111, 99}, rowYD = {96, 64, 32, 0};
    private static int[] rowXE = {168, 145, 122, 99}, rowYE = {96, 64, 32, 0};

    /**
     * Full-screen mode makes getWidth and getHeight cover the whole display, which paint uses to
     * place the table.
     */
    public VideoPokerCanvas(Midlet midletInstance) {
        setFullScreenMode(true);
        midlet = midletInstance;
        instance = this;
    }

    /**
     * Prepares a fresh session: default alignments, mode 1 with bet 50 and the middle card
     * selected, input blocked, timers reset to 0 so updateTimers restarts them, and hashCounter 0
     * so the first reply is decoded with the password-only key. Setting both screen states to 1
     * makes updateScreen load images and send the opening request. The tutorial overlay shows for
     * three paints while Midlet.refreshCount is below 11.
     */
    public static void resetSession() {
        verticalAlign = 2;
        verticalAlignPayouts = 2;
        horizontalAlign = 2;
        horizontalAlignPayouts = 2;
        Midlet.hashCounter = 0;
        gameMode = 1;
        betAmount = 50;
        selectedIndex = 3;
        showHighlight = false;
        flashing = false;
        showHelp = false;
        inputBusy = true;
        actionInProgress = true;
        payoutsMode = false;
        lastBlinkTime = 0L;
        lastActivityTime = 0L;
        lastAutoTime = 0L;
        lastTickTime = 0L;
        needsDisplay = true;
        // Both states are 1 so any paint before the images arrive draws only the background
        // colour, because drawTable handles states 2 to 5.
        lastScreenState = 1;
        screenState = 1;
        canvasReady = false;
        if (Midlet.refreshCount < 11) {
            tutorialVisible = true;
            tutorialTimer = 3;
        }
    }

    /**
     * Acts on screenState after copying it into lastScreenState for paint. In states 4 and 5,
     * repaint followed by serviceRepaints finishes the frame before the request is sent or the
     * canvas is made current.
     */
    public static void updateScreen() {
        System.gc();
        lastScreenState = screenState;
        if (screenState == 1) {
            System.gc();
            // The images load in order inside one try, so a failure skips the rest and shows an
            // error message carrying the exception text; the opening request is still sent
            // afterwards.
            try {
                backgroundImage = Image.createImage("/img/bck.png");
                cardBottomImage = Image.createImage("/img/card_bottom.png");
                cardTopBlackImage = Image.createImage("/img/card_top_black.png");
                cardTopRedImage = Image.createImage("/img/card_top_red.png");
                numbersImage = Image.createImage("/img/numbers.png");
                betsImage = Image.createImage("/img/bets.png");
                dealDrawImage = Image.createImage("/img/dealdraw.png");
                statusLine1Image = Image.createImage("/img/statusline1.png");
                statusLine2Image = Image.createImage("/img/statusline2.png");
                hand01Image = Image.createImage("/img/hand01.png");
                hand02Image = Image.createImage("/img/hand02.png");
                hand03Image = Image.createImage("/img/hand03.png");
                dotImage = Image.createImage("/img/dot.png");
                waitImage = Image.createImage("/img/wait.png");
                cardBackImage = Image.createImage("/img/card_back.png");
                starImage = Image.createImage("/img/star.png");
            }
            catch (Exception ex) {
                ex.printStackTrace();
                midlet.showMessage(0, Midlet.getText("e1"), new StringBuffer().append("doAction 1 ").append(ex.toString()).toString());
            }
            System.gc();
            // Opening request, opcode 8: username and password go through Midlet.rc4EncodeForUrl
            // keyed by Midlet.hashString of the field names, and the hash field is keyed by the
            // password over password, upper-cased username, game version and language.
            // IdleHandler.submit receives it with kind 1.
            StringBuffer buffer = new StringBuffer("opcode=8");
            buffer.append("&version=");
            buffer.append(Midlet.gameVersion);
            buffer.append("&phone_id=");
            buffer.append(Midlet.platform);
            buffer.append("&username=");
            buffer.append(Midlet.rc4EncodeForUrl(Midlet.hashString("username"), Midlet.username));
            buffer.append("&password=");
            buffer.append(Midlet.rc4EncodeForUrl(Midlet.hashString("password"), Midlet.password));
            buffer.append("&game_id=");
            buffer.append(Midlet.gameId);
            buffer.append("&lang_id=");
            buffer.append(Midlet.language);
            buffer.append("&hash=");
            buffer.append(Midlet.rc4EncodeForUrl(Midlet.hashString(Midlet.password), new StringBuffer().append(Midlet.password).append(Midlet.username.toUpperCase()).append(Midlet.gameVersion).append(Midlet.language).toString()));
            // Midlet.extraParam is appended as is, after an empty prefix string.
            buffer.append(new StringBuffer().append("").append(Midlet.extraParam).toString());
            buffer.append(new StringBuffer().append("&midlet_version=").append(Midlet.midletVersion).toString());
            IdleHandler.submit(1, buffer.toString());
        } else {
            // States 2 and 3 only repaint; drawTable tells them apart through lastScreenState.
            if (screenState != 2 && screenState != 3) {
                if (screenState == 4) {
                    instance.repaint();
                    instance.serviceRepaints();
                    sendChangeRequest();
                } else if (screenState == 5) {
                    instance.repaint();
                    instance.serviceRepaints();
                    if (needsDisplay) {
                        Midlet.display.setCurrent(instance);
                        needsDisplay = false;
                    }
                }
            } else {
                instance.repaint();
                instance.serviceRepaints();
            }
        }
    }

    /**
     * Draws the frame into offscreenImage and copies it to the screen with one drawImage at 0,0
     * with anchor 20 (TOP | LEFT), so the display receives only finished frames.
     */
    public final void paint(Graphics graphics) {
        if (offscreenGraphics == null || offscreenImage == null || offscreenImage.getWidth() != getWidth() || offscreenImage.getHeight() != getHeight()) {
            offscreenImage = Image.createImage(getWidth(), getHeight());
            offscreenGraphics = offscreenImage.getGraphics();
        }
        // By default the table is centred when the canvas is larger; when it is smaller, the
        // negative difference shifts the table so its right or bottom edge meets the screen edge.
        // Example: width 176 gives 176 - 240 = -64, width 320 gives (320 - 240) / 2 = 40.
        offsetX = getWidth() - tableWidth < 0 ? getWidth() - tableWidth : (getWidth() - tableWidth) / 2;
        offsetY = getHeight() - tableHeight < 0 ? getHeight() - tableHeight : (getHeight() - tableHeight) / 2;
        // Alignment 1 instead uses offset 0 on a small canvas, keeping the left or top part of the
        // table visible; alignment 2 repeats the default.
        if (horizontalAlign == 1) {
            offsetX = getWidth() - tableWidth < 0 ? 0 : (getWidth() - tableWidth) / 2;
        }
        if (horizontalAlign == 2) {
            offsetX = getWidth() - tableWidth < 0 ? getWidth() - tableWidth : (getWidth() - tableWidth) / 2;
        }
        if (verticalAlign == 1) {
            offsetY = getHeight() - tableHeight < 0 ? 0 : (getHeight() - tableHeight) / 2;
        }
        if (verticalAlign == 2) {
            offsetY = getHeight() - tableHeight < 0 ? getHeight() - tableHeight : (getHeight() - tableHeight) / 2;
        }
        // Never negative, so the dealer hands drawn from clampedY stay at the visible top even
        // when the table is shifted up.
        clampedY = offsetY < 0 ? 0 : offsetY;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // The whole canvas is cleared with Midlet.colorPrimary first, which fills any border
        // around a centred table.
        offscreenGraphics.setColor(Midlet.colorPrimary);
        offscreenGraphics.fillRect(0, 0, getWidth(), getHeight());
        // lastScreenState, not screenState, selects what is drawn.
        drawTable(offscreenGraphics, offsetX, offsetY, lastScreenState);
        graphics.drawImage(offscreenImage, 0, 0, 20);
    }

    /**
     * Paints one frame for state 2, 4 or 5 (the table) or 3 (the payouts picture) in layers:
     * background, jackpot, status line, cards or attract flips, deal animation, highlight, bet,
     * credit, deal button, pointing hand, win stars and boxes, help, tutorial. Each paint also
     * advances the hold animation and tutorial counters, so paints double as animation steps. Any
     * exception ends the frame without a message.
     */
    private void drawTable(Graphics graphics, int originX, int originY, int state) {
        try {
            int digit;
            int index;
            int divisor;
            int baseWidth;
            int baseHeight;
            if (state == 2 || state == 4 || state == 5) {
                graphics.setColor(0);
                graphics.fillRect(originX, originY, tableWidth, tableHeight);
                graphics.drawImage(backgroundImage, originX, originY, 20);
                // Six jackpot digits from the 10^7 place down to 10^2, each cut from the numbers
                // strip at digit * 18 px; e.g. jackpotAmount 123400 shows 001234.
                digit = 10000000;
                for (index = 0; index < 6; index++) {
                    drawRegion(graphics, canvasWidth, canvasHeight, numbersImage, originX + jackpotX + index * digitWidth, originY + jackpotY, (jackpotAmount / digit % 10) * digitWidth, 0, digitWidth, digitHeight, 20);
                    digit /= 10;
                }
                // In mode 1 at rest the status line shows cell 0; winning cells are drawn later
                // during a flash.
                if (gameMode == 1 && !dealing) {
                    drawStatusLine(graphics, canvasWidth, canvasHeight, originX, originY, 20, 0);
                }
                // Blinking frame around the bet button, drawn only in mode 0 and only on the
                // blink-on phase.
                if (showHighlight && blinkOn && gameMode == 0) {
                    graphics.setStrokeStyle(Graphics.SOLID);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(originX + betX - 1, originY + betY - 2, betButtonWidth + 2, betButtonHeight + 4);
                }
                if (!dealing) {
                    if (autoPlaying && !jackpotRound) {
                        // Idle attract mode: flip one random card each frame
                        flipIndex = new Random().nextInt() % 5;
                        // nextInt() % 5 lies in -4 to 4, so negatives are mirrored into 0 to 4;
                        // flipIndex is then made 1-based to match selectedIndex, which the
                        // highlight code subtracts 1 from.
                        if (flipIndex < 0) {
                            flipIndex = -flipIndex;
                        }
                        shownHoldFlags[flipIndex] = shownHoldFlags[flipIndex] == 0 ? 1 : 0;
                        flipIndex++;
                        for (index = 0; index < 5; index++) {
                            if (shownHoldFlags[index] == 0) {
                                // Codes 1 to 26 use the red face sheet, others the black. Example
                                // code 14: rank (13 % 13) = 0 becomes cell 12 via previousRank, at
                                // column 12 % 5 = 2 and row 12 / 5 = 2, so source 84,92; its suit
                                // 13 / 13 = 1 maps to column 2 of the bottom sheet.
                                if (cardValues[index] <= 26) {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardTopRedImage, originX + cardX[index], originY + cardY[index], (previousRank((cardValues[index] - 1) % 13) % 5) * cardFaceWidth, (previousRank((cardValues[index] - 1) % 13) / 5) * cardFaceHeight, cardFaceWidth, cardFaceHeight, 20);
                                } else {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardTopBlackImage, originX + cardX[index], originY + cardY[index], (previousRank((cardValues[index] - 1) % 13) % 5) * cardFaceWidth, (previousRank((cardValues[index] - 1) % 13) / 5) * cardFaceHeight, cardFaceWidth, cardFaceHeight, 20);
                                }
                                // The suit half of the card sits cardFaceHeight (46) px below the
                                // face half, so the two cells together fill the 92 px card.
                                drawRegion(graphics, canvasWidth, canvasHeight, cardBottomImage, originX + cardX[index], originY + cardY[index] + cardFaceHeight, mapSuit((cardValues[index] - 1) / 13) * suitWidth, 0, suitWidth, suitHeight, 20);
                            } else {
                                graphics.drawImage(cardBackImage, originX + cardX[index], originY + cardY[index], 20);
                            }
                        }
                    } else {
                        for (index = 0; index < 5; index++) {
                            // Keeps shownHoldFlags in step with the real flags so attract mode
                            // starts from the cards as they are.
                            shownHoldFlags[index] = holdFlags[index];
                            // During the first two hold-animation paints (holdAnimFrame 0 and 1)
                            // the pre-toggle flags decide the side shown, so the card turns on the
                            // third paint.
                            if ((holdAnimating && holdAnimFrame <= 1 ? previousHoldFlags[index] : holdFlags[index]) == 0) {
                                if (cardValues[index] <= 26) {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardTopRedImage, originX + cardX[index], originY + cardY[index], (previousRank((cardValues[index] - 1) % 13) % 5) * cardFaceWidth, (previousRank((cardValues[index] - 1) % 13) / 5) * cardFaceHeight, cardFaceWidth, cardFaceHeight, 20);
                                } else {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardTopBlackImage, originX + cardX[index], originY + cardY[index], (previousRank((cardValues[index] - 1) % 13) % 5) * cardFaceWidth, (previousRank((cardValues[index] - 1) % 13) / 5) * cardFaceHeight, cardFaceWidth, cardFaceHeight, 20);
                                }
                                drawRegion(graphics, canvasWidth, canvasHeight, cardBottomImage, originX + cardX[index], originY + cardY[index] + cardFaceHeight, mapSuit((cardValues[index] - 1) / 13) * suitWidth, 0, suitWidth, suitHeight, 20);
                            } else {
                                graphics.drawImage(cardBackImage, originX + cardX[index], originY + cardY[index], 20);
                            }
                        }
                    }
                }
                if (dealing) {
                    // Deal in mode 0 animates all five backs: frames 1 to 4 send them up their row
                    // paths, 5 pauses with both hands, 6 to 9 bring them back, and frames 0 and 10
                    // or more show them at rest in their slots.
                    if (gameMode == 0) {
                        if (animationFrame == 0 || animationFrame >= 10) {
                            for (index = 0; index < 5; ++index) {
                                graphics.drawImage(cardBackImage, originX + cardX[index], originY + cardY[index], 20);
                            }
                        }
                        if (animationFrame == 0) {
                            // At frames 0 and 10 the hands are at position 0, partly above the
                            // table; the negative y becomes a source offset so only the lower part
                            // is drawn at clampedY.
                            drawRegion(graphics, canvasWidth, canvasHeight, hand02Image, originX + hand02X[0], clampedY + (hand02Y[0] < 0 ? 0 : hand02Y[0]), 0, hand02Y[0] < 0 ? -1 * hand02Y[0] : 0, hand02Width, hand02Height, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, hand03Image, originX + hand03X[0], clampedY + (hand03Y[0] < 0 ? 0 : hand03Y[0]), 0, hand03Y[0] < 0 ? -1 * hand03Y[0] : 0, hand03Width, hand03Height, 20);
                        }
                        if (animationFrame == 10) {
                            drawRegion(graphics, canvasWidth, canvasHeight, hand02Image, originX + hand02X[0], clampedY + (hand02Y[0] < 0 ? 0 : hand02Y[0]), 0, hand02Y[0] < 0 ? -1 * hand02Y[0] : 0, hand02Width, hand02Height, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, hand03Image, originX + hand03X[0], clampedY + (hand03Y[0] < 0 ? 0 : hand03Y[0]), 0, hand03Y[0] < 0 ? -1 * hand03Y[0] : 0, hand03Width, hand03Height, 20);
                        }
                        if (animationFrame >= 1 && animationFrame <= 4) {
                            drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXE[animationFrame - 1], originY + (rowYE[animationFrame - 1] < 0 ? 0 : rowYE[animationFrame - 1]), 0, rowYE[animationFrame - 1] < 0 ? -1 * rowYE[animationFrame - 1] : 0, cardWidth, cardHeight, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXD[animationFrame - 1], originY + (rowYD[animationFrame - 1] < 0 ? 0 : rowYD[animationFrame - 1]), 0, rowYD[animationFrame - 1] < 0 ? -1 * rowYD[animationFrame - 1] : 0, cardWidth, cardHeight, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXC[animationFrame - 1], originY + (rowYC[animationFrame - 1] < 0 ? 0 : rowYC[animationFrame - 1]), 0, rowYC[animationFrame - 1] < 0 ? -1 * rowYC[animationFrame - 1] : 0, cardWidth, cardHeight, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXB[animationFrame - 1], originY + (rowYB[animationFrame - 1] < 0 ? 0 : rowYB[animationFrame - 1]), 0, rowYB[animationFrame - 1] < 0 ? -1 * rowYB[animationFrame - 1] : 0, cardWidth, cardHeight, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXA[animationFrame - 1], originY + (rowYA[animationFrame - 1] < 0 ? 0 : rowYA[animationFrame - 1]), 0, rowYA[animationFrame - 1] < 0 ? -1 * rowYA[animationFrame - 1] : 0, cardWidth, cardHeight, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, hand02Image, originX + hand02X[1], clampedY + hand02Y[1], 0, 0, hand02Width, hand02Height, 20);
                            // The second dealer hand switches between its two cells by
                            // animationFrame % 2 (source x 0 or 70) while the cards travel.
                            drawRegion(graphics, canvasWidth, canvasHeight, hand03Image, originX + hand03X[1], clampedY + hand03Y[1], (animationFrame % 2) * hand03Width, 0, hand03Width, hand03Height, 20);
                        }
                        if (animationFrame == 5) {
                            drawRegion(graphics, canvasWidth, canvasHeight, hand02Image, originX + hand02X[1], clampedY + hand02Y[1], 0, 0, hand02Width, hand02Height, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, hand03Image, originX + hand03X[1], clampedY + hand03Y[1], 0, 0, hand03Width, hand03Height, 20);
                        }
                        // Frames 6 to 9 run the paths backwards: 3 - (frame - 6) gives indices 3,
                        // 2, 1, 0.
                        if (animationFrame >= 6 && animationFrame <= 9) {
                            drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXE[3 - (animationFrame - 6)], originY + (rowYA[3 - (animationFrame - 6)] < 0 ? 0 : rowYA[3 - (animationFrame - 6)]), 0, rowYE[3 - (animationFrame - 6)] < 0 ? -1 * rowYA[3 - (animationFrame - 6)] : 0, cardWidth, cardHeight, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXD[3 - (animationFrame - 6)], originY + (rowYB[3 - (animationFrame - 6)] < 0 ? 0 : rowYB[3 - (animationFrame - 6)]), 0, rowYD[3 - (animationFrame - 6)] < 0 ? -1 * rowYB[3 - (animationFrame - 6)] : 0, cardWidth, cardHeight, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXC[3 - (animationFrame - 6)], originY + (rowYC[3 - (animationFrame - 6)] < 0 ? 0 : rowYC[3 - (animationFrame - 6)]), 0, rowYC[3 - (animationFrame - 6)] < 0 ? -1 * rowYC[3 - (animationFrame - 6)] : 0, cardWidth, cardHeight, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXB[3 - (animationFrame - 6)], originY + (rowYD[3 - (animationFrame - 6)] < 0 ? 0 : rowYD[3 - (animationFrame - 6)]), 0, rowYB[3 - (animationFrame - 6)] < 0 ? -1 * rowYD[3 - (animationFrame - 6)] : 0, cardWidth, cardHeight, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXA[3 - (animationFrame - 6)], originY + (rowYE[3 - (animationFrame - 6)] < 0 ? 0 : rowYE[3 - (animationFrame - 6)]), 0, rowYA[3 - (animationFrame - 6)] < 0 ? -1 * rowYE[3 - (animationFrame - 6)] : 0, cardWidth, cardHeight, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, hand02Image, originX + hand02X[1], clampedY + hand02Y[1], (animationFrame % 2) * hand02Width, 0, hand02Width, hand02Height, 20);
                            drawRegion(graphics, canvasWidth, canvasHeight, hand03Image, originX + hand03X[1], clampedY + hand03Y[1], 0, 0, hand03Width, hand03Height, 20);
                        }
                    }
                    // Draw in mode 1: cards with flag 0 stay face up, flagged cards alone are
                    // drawn as backs and animated, and the dealer hands appear only when at least
                    // one card is flagged.
                    if (gameMode == 1) {
                        int anyHeld = 0;
                        for (index = 0; index < 5; ++index) {
                            if (holdFlags[index] == 0) {
                                if (cardValues[index] <= 26) {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardTopRedImage, originX + cardX[index], originY + cardY[index], (previousRank((cardValues[index] - 1) % 13) % 5) * cardFaceWidth, (previousRank((cardValues[index] - 1) % 13) / 5) * cardFaceHeight, cardFaceWidth, cardFaceHeight, 20);
                                } else {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardTopBlackImage, originX + cardX[index], originY + cardY[index], (previousRank((cardValues[index] - 1) % 13) % 5) * cardFaceWidth, (previousRank((cardValues[index] - 1) % 13) / 5) * cardFaceHeight, cardFaceWidth, cardFaceHeight, 20);
                                }
                                drawRegion(graphics, canvasWidth, canvasHeight, cardBottomImage, originX + cardX[index], originY + cardY[index] + cardFaceHeight, mapSuit((cardValues[index] - 1) / 13) * suitWidth, 0, suitWidth, suitHeight, 20);
                            } else {
                                anyHeld = 1;
                            }
                        }
                        if (animationFrame == 0 || animationFrame >= 10) {
                            for (index = 0; index < 5; ++index) {
                                if (holdFlags[index] == 1) {
                                    graphics.drawImage(cardBackImage, originX + cardX[index], originY + cardY[index], 20);
                                }
                            }
                        }
                        if (anyHeld != 0) {
                            if (animationFrame == 0) {
                                drawRegion(graphics, canvasWidth, canvasHeight, hand02Image, originX + hand02X[0], clampedY + (hand02Y[0] < 0 ? 0 : hand02Y[0]), 0, hand02Y[0] < 0 ? -1 * hand02Y[0] : 0, hand02Width, hand02Height, 20);
                                drawRegion(graphics, canvasWidth, canvasHeight, hand03Image, originX + hand03X[0], clampedY + (hand03Y[0] < 0 ? 0 : hand03Y[0]), 0, hand03Y[0] < 0 ? -1 * hand03Y[0] : 0, hand03Width, hand03Height, 20);
                            }
                            if (animationFrame == 10) {
                                drawRegion(graphics, canvasWidth, canvasHeight, hand02Image, originX + hand02X[0], clampedY + (hand02Y[0] < 0 ? 0 : hand02Y[0]), 0, hand02Y[0] < 0 ? -1 * hand02Y[0] : 0, hand02Width, hand02Height, 20);
                                drawRegion(graphics, canvasWidth, canvasHeight, hand03Image, originX + hand03X[0], clampedY + (hand03Y[0] < 0 ? 0 : hand03Y[0]), 0, hand03Y[0] < 0 ? -1 * hand03Y[0] : 0, hand03Width, hand03Height, 20);
                            }
                            if (animationFrame >= 1 && animationFrame <= 4) {
                                if (holdFlags[4] == 1) {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXE[animationFrame - 1], originY + (rowYE[animationFrame - 1] < 0 ? 0 : rowYE[animationFrame - 1]), 0, rowYE[animationFrame - 1] < 0 ? -1 * rowYE[animationFrame - 1] : 0, cardWidth, cardHeight, 20);
                                }
                                if (holdFlags[3] == 1) {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXD[animationFrame - 1], originY + (rowYD[animationFrame - 1] < 0 ? 0 : rowYD[animationFrame - 1]), 0, rowYD[animationFrame - 1] < 0 ? -1 * rowYD[animationFrame - 1] : 0, cardWidth, cardHeight, 20);
                                }
                                if (holdFlags[2] == 1) {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXC[animationFrame - 1], originY + (rowYC[animationFrame - 1] < 0 ? 0 : rowYC[animationFrame - 1]), 0, rowYC[animationFrame - 1] < 0 ? -1 * rowYC[animationFrame - 1] : 0, cardWidth, cardHeight, 20);
                                }
                                if (holdFlags[1] == 1) {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXB[animationFrame - 1], originY + (rowYB[animationFrame - 1] < 0 ? 0 : rowYB[animationFrame - 1]), 0, rowYB[animationFrame - 1] < 0 ? -1 * rowYB[animationFrame - 1] : 0, cardWidth, cardHeight, 20);
                                }
                                if (holdFlags[0] == 1) {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXA[animationFrame - 1], originY + (rowYA[animationFrame - 1] < 0 ? 0 : rowYA[animationFrame - 1]), 0, rowYA[animationFrame - 1] < 0 ? -1 * rowYA[animationFrame - 1] : 0, cardWidth, cardHeight, 20);
                                }
                                drawRegion(graphics, canvasWidth, canvasHeight, hand02Image, originX + hand02X[1], clampedY + hand02Y[1], 0, 0, hand02Width, hand02Height, 20);
                                drawRegion(graphics, canvasWidth, canvasHeight, hand03Image, originX + hand03X[1], clampedY + hand03Y[1], (animationFrame % 2) * hand03Width, 0, hand03Width, hand03Height, 20);
                            }
                            if (animationFrame == 5) {
                                drawRegion(graphics, canvasWidth, canvasHeight, hand02Image, originX + hand02X[1], clampedY + hand02Y[1], 0, 0, hand02Width, hand02Height, 20);
                                drawRegion(graphics, canvasWidth, canvasHeight, hand03Image, originX + hand03X[1], clampedY + hand03Y[1], 0, 0, hand03Width, hand03Height, 20);
                            }
                            if (animationFrame >= 6 && animationFrame <= 9) {
                                if (holdFlags[4] == 1) {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXE[3 - (animationFrame - 6)], originY + (rowYA[3 - (animationFrame - 6)] < 0 ? 0 : rowYA[3 - (animationFrame - 6)]), 0, rowYA[3 - (animationFrame - 6)] < 0 ? -1 * rowYA[3 - (animationFrame - 6)] : 0, cardWidth, cardHeight, 20);
                                }
                                if (holdFlags[3] == 1) {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXD[3 - (animationFrame - 6)], originY + (rowYB[3 - (animationFrame - 6)] < 0 ? 0 : rowYB[3 - (animationFrame - 6)]), 0, rowYB[3 - (animationFrame - 6)] < 0 ? -1 * rowYB[3 - (animationFrame - 6)] : 0, cardWidth, cardHeight, 20);
                                }
                                if (holdFlags[2] == 1) {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXC[3 - (animationFrame - 6)], originY + (rowYC[3 - (animationFrame - 6)] < 0 ? 0 : rowYC[3 - (animationFrame - 6)]), 0, rowYC[3 - (animationFrame - 6)] < 0 ? -1 * rowYC[3 - (animationFrame - 6)] : 0, cardWidth, cardHeight, 20);
                                }
                                if (holdFlags[1] == 1) {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXB[3 - (animationFrame - 6)], originY + (rowYD[3 - (animationFrame - 6)] < 0 ? 0 : rowYD[3 - (animationFrame - 6)]), 0, rowYD[3 - (animationFrame - 6)] < 0 ? -1 * rowYD[3 - (animationFrame - 6)] : 0, cardWidth, cardHeight, 20);
                                }
                                if (holdFlags[0] == 1) {
                                    drawRegion(graphics, canvasWidth, canvasHeight, cardBackImage, originX + rowXA[3 - (animationFrame - 6)], originY + (rowYE[3 - (animationFrame - 6)] < 0 ? 0 : rowYE[3 - (animationFrame - 6)]), 0, rowYE[3 - (animationFrame - 6)] < 0 ? -1 * rowYE[3 - (animationFrame - 6)] : 0, cardWidth, cardHeight, 20);
                                }
                                drawRegion(graphics, canvasWidth, canvasHeight, hand02Image, originX + hand02X[1], clampedY + hand02Y[1], (animationFrame % 2) * hand02Width, 0, hand02Width, hand02Height, 20);
                                drawRegion(graphics, canvasWidth, canvasHeight, hand03Image, originX + hand03X[1], clampedY + hand03Y[1], 0, 0, hand03Width, hand03Height, 20);
                            }
                        }
                    }
                    // The wait image is centred over the card row: x = 7 + (191 + 42 - 7) / 2 =
                    // 120 from the table origin minus half the image width, y at the middle of the
                    // cards.
                    graphics.drawImage(waitImage, originX + cardX[0] + (cardX[4] + cardWidth - cardX[0]) / 2 - waitImage.getWidth() / 2, originY + cardY[0] + cardHeight / 2 - waitImage.getHeight() / 2, 20);
                }
                // In attract mode outside a jackpot round the frame follows the randomly flipped
                // card, otherwise the selected card.
                if (showHighlight && gameMode == 1 && blinkOn) {
                    graphics.setStrokeStyle(Graphics.SOLID);
                    graphics.setColor(0, 255, 0);
                    if (autoPlaying && !jackpotRound) {
                        graphics.drawRect(originX + cardX[flipIndex - 1] - 1, originY + cardY[flipIndex - 1] - 1, cardWidth, cardHeight);
                    } else {
                        graphics.drawRect(originX + cardX[selectedIndex - 1] - 1, originY + cardY[selectedIndex - 1] - 1, cardWidth, cardHeight);
                    }
                }
                // betsImage holds one 33 px row per bet, 50 in row 0 through 1000 in row 4; a
                // value outside the five draws no button.
                if (betAmount == 50) {
                    drawRegion(graphics, canvasWidth, canvasHeight, betsImage, originX + betX, originY + betY, 0, 0, betButtonWidth, betButtonHeight, 20);
                }
                if (betAmount == 100) {
                    drawRegion(graphics, canvasWidth, canvasHeight, betsImage, originX + betX, originY + betY, 0, 1 * betButtonHeight, betButtonWidth, betButtonHeight, 20);
                }
                if (betAmount == 300) {
                    drawRegion(graphics, canvasWidth, canvasHeight, betsImage, originX + betX, originY + betY, 0, 2 * betButtonHeight, betButtonWidth, betButtonHeight, 20);
                }
                if (betAmount == 500) {
                    drawRegion(graphics, canvasWidth, canvasHeight, betsImage, originX + betX, originY + betY, 0, 3 * betButtonHeight, betButtonWidth, betButtonHeight, 20);
                }
                if (betAmount == 1000) {
                    drawRegion(graphics, canvasWidth, canvasHeight, betsImage, originX + betX, originY + betY, 0, 4 * betButtonHeight, betButtonWidth, betButtonHeight, 20);
                }
                // Credit is kept in cents; fractional amounts are drawn with a decimal dot
                if (credit < 10000000 && credit / 100 * 100 != credit) {
                    // Digits from the 10^6 place to 10^1, that is credit / 10 in six places;
                    // places 0 to 4 sit at creditX, the last at creditSecondX, 3 px further right,
                    // leaving room for the dot at dotX. Leading zeros are skipped until place 4.
                    // Example 12345: the places read 0, 0, 1, 2, 3, 4 and show 123.4; the
                    // hundredths digit is not drawn.
                    digit = 1000000;
                    boolean leadingZero = true;
                    for (index = 0; index < 6; ++index) {
                        if (!leadingZero || index >= 4 || credit / digit % 10 != 0) {
                            leadingZero = false;
                            if (index < 5) {
                                drawRegion(graphics, canvasWidth, canvasHeight, numbersImage, originX + creditX + index * digitWidth, originY + creditY, (credit / digit % 10) * digitWidth, 0, digitWidth, digitHeight, 20);
                            } else {
                                drawRegion(graphics, canvasWidth, canvasHeight, numbersImage, originX + creditSecondX + index * digitWidth, originY + creditY, (credit / digit % 10) * digitWidth, 0, digitWidth, digitHeight, 20);
                            }
                        }
                        digit /= 10;
                    }
                    graphics.drawImage(dotImage, originX + dotX, originY + dotY, 20);
                } else {
                    // Whole amounts, and any credit from 10000000 up, show credit / 100 in six
                    // places from creditSecondX, skipping leading zeros but always drawing the
                    // last place; e.g. 5000 shows 50 in the last two places.
                    digit = 10000000;
                    boolean leadingZero = true;
                    for (index = 0; index < 6; ++index) {
                        if (!leadingZero || index >= 5 || credit / digit % 10 != 0) {
                            leadingZero = false;
                            drawRegion(graphics, canvasWidth, canvasHeight, numbersImage, originX + creditSecondX + index * digitWidth, originY + creditY, (credit / digit % 10) * digitWidth, 0, digitWidth, digitHeight, 20);
                        }
                        digit /= 10;
                    }
                }
                // dealDrawImage rows: row 1 at rest in mode 1, row 0 at the start of a mode 0
                // deal, row 2 at the start of a mode 1 draw, and row 1 once the draw animation
                // runs; at rest in mode 0 and during a running mode 0 deal no row is drawn over
                // the background.
                if (!dealing) {
                    if (gameMode == 1) {
                        drawRegion(graphics, canvasWidth, canvasHeight, dealDrawImage, originX + dealX, originY + dealY, 0, 1 * dealDrawHeight, dealDrawWidth, dealDrawHeight, 20);
                    }
                } else {
                    if (gameMode == 0 && animationFrame == 0) {
                        drawRegion(graphics, canvasWidth, canvasHeight, dealDrawImage, originX + dealX, originY + dealY, 0, 0, dealDrawWidth, dealDrawHeight, 20);
                    }
                    if (gameMode == 1) {
                        if (animationFrame == 0) {
                            drawRegion(graphics, canvasWidth, canvasHeight, dealDrawImage, originX + dealX, originY + dealY, 0, 2 * dealDrawHeight, dealDrawWidth, dealDrawHeight, 20);
                        } else {
                            drawRegion(graphics, canvasWidth, canvasHeight, dealDrawImage, originX + dealX, originY + dealY, 0, 1 * dealDrawHeight, dealDrawWidth, dealDrawHeight, 20);
                        }
                    }
                }
                // Pointing hand over the selected card in mode 1 outside attract mode; cell 1 (the
                // pressing pose) on the second hold-animation paint, cell 0 otherwise.
                if (showHighlight && gameMode == 1 && !autoPlaying) {
                    if (holdAnimating && holdAnimFrame == 1) {
                        drawRegion(graphics, canvasWidth, canvasHeight, hand01Image, originX + handX[selectedIndex - 1], originY + handYs[selectedIndex - 1], 1 * handWidth, 0, handWidth, handHeight, 20);
                    } else {
                        drawRegion(graphics, canvasWidth, canvasHeight, hand01Image, originX + handX[selectedIndex - 1], originY + handYs[selectedIndex - 1], 0 * handWidth, 0, handWidth, handHeight, 20);
                    }
                }
                // The hold animation lasts three paints: holdAnimFrame becomes 1, 2 and 3 after
                // the paints of frames 0, 1 and 2, and the animation stops once it passes 2,
                // restoring the 500 ms blink. The 250 ms blink meanwhile makes updateTimers
                // request those paints sooner.
                if (holdAnimating) {
                    blinkInterval = 250;
                    ++holdAnimFrame;
                }
                if (holdAnimating) {
                    if (holdAnimFrame > 2) {
                        holdAnimating = false;
                        blinkInterval = 500;
                    }
                }
                // Star sheet: flash frames with flashFrame % 3 == 1 show the first cell, == 2 the
                // second (source y 64), and == 0 no star.
                if (flashing && winMultiplier > 0 && flashFrame % 3 == 1) {
                    drawRegion(graphics, canvasWidth, canvasHeight, starImage, originX + starX, originY + starY, 0, 0, starWidth, starHeight, 20);
                }
                if (flashing && winMultiplier > 0 && flashFrame % 3 == 2) {
                    drawRegion(graphics, canvasWidth, canvasHeight, starImage, originX + starX, originY + starY, 0, starWidth, starWidth, starHeight, 20);
                }
                // The winning status cell shows except when (flashFrame + 1) % 4 == 0, that is on
                // frames 3, 7 and 11, which makes it blink.
                if (flashing && winMultiplier > 0 && (flashFrame + 1) % 4 != 0) {
                    drawStatusLine(graphics, canvasWidth, canvasHeight, originX, originY, 20, winMultiplier);
                }
                Font font;
                String payoutText;
                Image jackpotImage;
                // The payout box shows during flash frames 5 to 14, and for the whole of a jackpot
                // round.
                if ((flashing && winMultiplier > 0 && flashFrame >= 5 && flashFrame <= 14) || jackpotRound) {
                    // Midlet.pickFont is asked for a font fitting 92 * 60 / 100 - 10 = 55 - 10 =
                    // 45 px.
                    font = Midlet.pickFont(cardHeight * 60 / 100 - 10);
                    graphics.setFont(font);
                    payoutText = formatPayoutText();
                    digit = font.stringWidth(payoutText);
                    index = font.getHeight();
                    // jackpot.png is loaded on every such paint; the box is as wide as the wider
                    // of image and text and as tall as both plus 4 px, and a load failure skips
                    // only this box.
                    if (jackpotRound) {
                        try {
                            jackpotImage = Image.createImage("/img/jackpot.png");
                            divisor = digit > jackpotImage.getWidth() ? digit : jackpotImage.getWidth();
                            baseWidth = index + jackpotImage.getHeight() + 4;
                            graphics.setColor(0, 0, 0);
                            // When the canvas holds the whole table the box is centred on the
                            // table, otherwise on the screen so it stays visible on small
                            // displays.
                            if (canvasWidth >= tableWidth && canvasHeight >= tableHeight) {
                                graphics.fillRect(originX + (tableWidth - divisor) / 2 - 4, originY + (tableHeight - baseWidth) / 2 - 4, divisor + 8, baseWidth + 8);
                                graphics.setColor(Midlet.colorGreen);
                                graphics.drawRect(originX + (tableWidth - divisor) / 2 - 4, originY + (tableHeight - baseWidth) / 2 - 4, divisor + 8, baseWidth + 8);
                                graphics.drawImage(jackpotImage, originX + (tableWidth - divisor) / 2, originY + (tableHeight - baseWidth) / 2, 20);
                                graphics.drawString(payoutText, originX + (tableWidth - digit) / 2, originY + (tableHeight - baseWidth) / 2 + jackpotImage.getHeight() + 4, 20);
                            } else {
                                graphics.fillRect((canvasWidth - divisor) / 2 - 4, (canvasHeight - baseWidth) / 2 - 4, divisor + 8, baseWidth + 8);
                                graphics.setColor(Midlet.colorGreen);
                                graphics.drawRect((canvasWidth - divisor) / 2 - 4, (canvasHeight - baseWidth) / 2 - 4, divisor + 8, baseWidth + 8);
                                graphics.drawImage(jackpotImage, (canvasWidth - divisor) / 2, (canvasHeight - baseWidth) / 2, 20);
                                graphics.drawString(payoutText, (canvasWidth - digit) / 2, (canvasHeight - baseWidth) / 2 + jackpotImage.getHeight() + 4, 20);
                            }
                        } catch (Exception ex) {}
                    } else {
                        // A plain win box is centred over the card row with 4 px padding around
                        // the text and a green border.
                        graphics.setColor(0, 0, 0);
                        if (canvasWidth >= tableWidth && canvasHeight >= tableHeight) {
                            graphics.fillRect(originX + cardX[0] + (cardX[4] + cardWidth - cardX[0]) / 2 - digit / 2 - 4, originY + cardY[0] + cardHeight / 2 - index / 2 - 4, digit + 8 - 1, index + 8 - 1);
                            graphics.setColor(Midlet.colorGreen);
                            graphics.drawRect(originX + cardX[0] + (cardX[4] + cardWidth - cardX[0]) / 2 - digit / 2 - 4, originY + cardY[0] + cardHeight / 2 - index / 2 - 4, digit + 8 - 1, index + 8 - 1);
                            graphics.drawString(payoutText, originX + cardX[0] + (cardX[4] + cardWidth - cardX[0]) / 2 - digit / 2, originY + cardY[0] + cardHeight / 2 - index / 2, 20);
                        } else {
                            graphics.fillRect(canvasWidth / 2 - digit / 2 - 4, canvasHeight / 2 - index / 2 - 4, digit + 8 - 1, index + 8 - 1);
                            graphics.setColor(Midlet.colorGreen);
                            graphics.drawRect(canvasWidth / 2 - digit / 2 - 4, canvasHeight / 2 - index / 2 - 4, digit + 8 - 1, index + 8 - 1);
                            graphics.drawString(payoutText, canvasWidth / 2 - digit / 2, canvasHeight / 2 - index / 2, 20);
                        }
                    }
                }
                // The help text is wrapped by midlet.wrapText into the lines array within the
                // table size less 10 px; the box is as wide as the longest line and as tall as the
                // line heights plus 1 px between lines, e.g. 3 lines of 15 px give 45 + 2 = 47.
                if (showHelp && animationFrame <= 4) {
                    String[] lines = new String[20];
                    font = midlet.wrapText(helpText, null, tableWidth - 10, tableHeight - 10, lines);
                    digit = 0;
                    index = 0;
                    for (; lines[index] != null; index++) {
                        if ((divisor = font.stringWidth(lines[index])) > digit) {
                            digit = divisor;
                        }
                    }
                    baseHeight = font.getHeight() * index;
                    if (index > 1) {
                        baseHeight += index - 1;
                    }
                    graphics.setFont(font);
                    graphics.setColor(0, 0, 0);
                    // As with the payout box, a canvas holding the whole table centres the help on
                    // the table, a smaller one centres it on the screen.
                    if (canvasWidth >= tableWidth && canvasHeight >= tableHeight) {
                        graphics.fillRect(originX + (tableWidth - digit) / 2 - 4, originY + (tableHeight - baseHeight) / 2 - 4, digit + 8, baseHeight + 8);
                        graphics.setColor(Midlet.colorGreen);
                        graphics.drawRect(originX + (tableWidth - digit) / 2 - 4, originY + (tableHeight - baseHeight) / 2 - 4, digit + 8, baseHeight + 8);
                        int line = 0;
                        for (; lines[line] != null; line++) {
                            graphics.drawString(lines[line], originX + (tableWidth - digit) / 2, originY + (tableHeight - baseHeight) / 2 + (font.getHeight() + 1) * line, 20);
                        }
                    } else {
                        graphics.fillRect((canvasWidth - digit) / 2 - 4, (canvasHeight - baseHeight) / 2 - 4, digit + 8, baseHeight + 8);
                        graphics.setColor(Midlet.colorGreen);
                        graphics.drawRect((canvasWidth - digit) / 2 - 4, (canvasHeight - baseHeight) / 2 - 4, digit + 8, baseHeight + 8);
                        int line = 0;
                        for (; lines[line] != null; line++) {
                            graphics.drawString(lines[line], (canvasWidth - digit) / 2, (canvasHeight - baseHeight) / 2 + (font.getHeight() + 1) * line, 20);
                        }
                    }
                }
                // performPendingAction sets animationFrame to 0 when it shows help, so the box
                // stays until updateTick has moved past frame 4.
                if (showHelp && animationFrame > 4) showHelp = false;
                if (tutorialVisible) {
                    // Outline the touch areas and label them with their keys
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    graphics.setFont(font);
                    index = font.getHeight();
                    // Labels drawn red on a green tab at the bottom-right of each outlined area:
                    // the left box gets key 0, the right box key 6, the bet button up and down
                    // arrows, and the cards 1 to 5.
                    char[] leftLabel = {'\u00ab', ',', '0'};
                    payoutText = new String(leftLabel);
                    digit = font.stringWidth(payoutText);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(originX, originY + leftButtonY, leftButtonWidth, leftButtonHeight);
                    graphics.fillRect(originX + leftButtonWidth - digit - 1, originY + leftButtonY + leftButtonHeight - index, digit + 1, index);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(payoutText, originX + leftButtonWidth - digit, originY + leftButtonY + leftButtonHeight - index, 20);
                    char[] rightLabel = {'\u00bb', ',', '6'};
                    payoutText = new String(rightLabel);
                    digit = font.stringWidth(payoutText);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(originX + rightButtonX, originY + rightButtonY, rightButtonWidth, rightButtonHeight);
                    graphics.fillRect(originX + rightButtonX + rightButtonWidth - digit - 1, originY + rightButtonY + rightButtonHeight - index, digit + 1, index);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(payoutText, originX + rightButtonX + rightButtonWidth - digit, originY + rightButtonY + rightButtonHeight - index, 20);
                    payoutText = "";
                    digit = font.stringWidth(payoutText);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(originX, originY, topButtonWidth, topButtonHeight);
                    graphics.fillRect(originX + topButtonWidth - digit - 1, originY + topButtonHeight - index, digit + 1, index);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(payoutText, originX + topButtonWidth - digit, originY + topButtonHeight - index, 20);
                    char[] arrows = {'^', ',', 'v'};
                    payoutText = new String(arrows);
                    digit = font.stringWidth(payoutText);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(originX + betX - 1, originY + betY - 2, betButtonWidth + 2, betButtonHeight + 4);
                    graphics.fillRect(originX + betX - 1 + betButtonWidth + 2 - digit - 1, originY + betY - 2 + betButtonHeight + 4 - index, digit + 1, index);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(payoutText, originX + betX - 1 + betButtonWidth + 2 - digit, originY + betY - 2 + betButtonHeight + 4 - index, 20);
                    for (int card = 0; card < 5; ++card) {
                        payoutText = Integer.toString(card + 1);
                        digit = font.stringWidth(payoutText);
                        graphics.setColor(0, 255, 0);
                        graphics.drawRect(originX + cardX[card] - 1, originY + cardY[card] - 1, cardWidth, cardHeight);
                        graphics.fillRect(originX + cardX[card] - 1 + cardWidth - digit - 1, originY + cardY[card] - 1 + cardHeight - index, digit + 1, index);
                        graphics.setColor(255, 0, 0);
                        graphics.drawString(payoutText, originX + cardX[card] - 1 + cardWidth - digit, originY + cardY[card] - 1 + cardHeight - index, 20);
                    }
                    // Counts paints: the overlay hides itself after tutorialTimer frames.
                    if (--tutorialTimer == 0) tutorialVisible = false;
                }
            }
            // The payouts view has its own alignment pair; payouts.png is loaded on every paint
            // and centred on the table area.
            if (state == 3) {
                if (horizontalAlignPayouts == 1) originX = getWidth() - tableWidth < 0 ? 0 : (getWidth() - tableWidth) / 2;
                if (horizontalAlignPayouts == 2) originX = getWidth() - tableWidth < 0 ? getWidth() - tableWidth : (getWidth() - tableWidth) / 2;
                if (verticalAlignPayouts == 1) originY = getHeight() - tableHeight < 0 ? 0 : (getHeight() - tableHeight) / 2;
                if (verticalAlignPayouts == 2) originY = getHeight() - tableHeight < 0 ? getHeight() - tableHeight : (getHeight() - tableHeight) / 2;
                try {
                    Image image = Image.createImage("/img/payouts.png");
                    graphics.drawImage(image, originX + (tableWidth - image.getWidth()) / 2, originY + (tableHeight - image.getHeight()) / 2, 20);
                } catch (Exception ex) {}
            }
            System.gc();
        } catch (Exception ex) {}
    }

    /**
     * Draws one cell of a sprite sheet: the clip is set to the destination box and the whole sheet
     * is drawn shifted by -srcX, -srcY, so only the cell at srcX, srcY shows. The clip is then
     * reset to the full screen, which the plain drawImage, fillRect and drawString calls that
     * follow depend on.
     */
    private static void drawRegion(Graphics graphics, int screenWidth, int screenHeight, Image image, int destX, int destY, int srcX, int srcY, int regionWidth, int regionHeight, int anchor) {
        graphics.setClip(destX, destY, regionWidth, regionHeight);
        graphics.drawImage(image, destX - srcX, destY - srcY, anchor);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Cells 0 to 4 come from statusLine1Image rows, 5 and up from statusLine2Image row frame - 5;
     * e.g. multiplier 7 uses row 2 of the second sheet, source y 62. The parameter named ignored
     * is not read; callers pass 20.
     */
    private void drawStatusLine(Graphics graphics, int screenWidth, int screenHeight, int baseX, int baseY, int ignored, int frame) {
        if (frame <= 4) {
            drawRegion(graphics, screenWidth, screenHeight, statusLine1Image, baseX + statusLineX, baseY + statusLineY, 0, frame * statusLineHeight, statusLineWidth, statusLineHeight, 20);
        } else {
            drawRegion(graphics, screenWidth, screenHeight, statusLine2Image, baseX + statusLineX, baseY + statusLineY, 0, (frame - 5) * statusLineHeight, statusLineWidth, statusLineHeight, 20);
        }
    }

    /**
     * Only stores the reply; processServerReply does the parsing.
     */
    public static void setMessage(String message) {
        pendingMessage = message;
        messagePending = true;
    }

    /**
     * Applies a stored reply in three guarded steps: split the '|' fields, decode the counter and
     * payload, then parse the payload. The first failing step shows an error message and returns,
     * so values set by earlier steps stay. On success the hold flags are cleared, the win flash
     * starts or not, and screenState 5 repaints the table.
     */
    public static void processServerReply() {
        int separatorIndex = 0;
        long elapsed;
        // Reply delay in ms / 16 is averaged into tickInterval; e.g. a reply 3200 ms after the
        // deal gives 200, and a 500 ms interval becomes (500 + 200) / 2 = 350, never below 100.
        if (dealing) {
            elapsed = (System.currentTimeMillis() - dealStartTime) / 16L;
            if ((tickInterval = (tickInterval + elapsed) / 2L) < 100L) tickInterval = 100L;
        }
        // The reply waits until the deal animation has passed frame 10; messagePending is raised
        // again so the reply is tried later.
        if (dealing && animationFrame <= 10) {
            messagePending = true;
            return;
        }
        lastCheckTime = 0L;
        String statusField = null, messageField = null, counterField = null;
        String customUrlField = null, payloadField = null;
        if (pendingMessage == null) {
            midlet.showMessage(0, Midlet.getText("e1"), Midlet.getText("e2"));
            return;
        }
        // Reply fields are separated by '|'; the first field is skipped
        try {
            // Each field ends at the next '|'; a missing separator makes indexOf return -1 and
            // substring throw, which reports the reply as malformed.
            separatorIndex = pendingMessage.indexOf('|', 0);
            pendingMessage.substring(0, separatorIndex);
            statusField = pendingMessage.substring(separatorIndex + 1, separatorIndex = pendingMessage.indexOf('|', separatorIndex + 1));
            messageField = pendingMessage.substring(separatorIndex + 1, separatorIndex = pendingMessage.indexOf('|', separatorIndex + 1));
            counterField = pendingMessage.substring(separatorIndex + 1, separatorIndex = pendingMessage.indexOf('|', separatorIndex + 1));
            customUrlField = pendingMessage.substring(separatorIndex + 1, separatorIndex = pendingMessage.indexOf('|', separatorIndex + 1));
            payloadField = pendingMessage.substring(separatorIndex + 1, separatorIndex = pendingMessage.indexOf('|', separatorIndex + 1));
            String jackpotField = pendingMessage.substring(separatorIndex + 1, separatorIndex = pendingMessage.indexOf('|', separatorIndex + 1));
            // The jackpot arrives as a whole number and is scaled by 100 into the hundredths that
            // credit and bets use.
            jackpotAmount = Integer.parseInt(jackpotField) * 100;
            int start = separatorIndex + 1;
            separatorIndex = pendingMessage.indexOf('|', start);
            bonusFlag = 0;
            // The bonus field is optional: without a following '|' it stays 0.
            if (separatorIndex > 0) bonusFlag = Integer.parseInt(pendingMessage.substring(start, separatorIndex));
        } catch (Exception ignoredEx) {
            midlet.showMessage(0, Midlet.getText("e1"), Midlet.getText("e6"));
            return;
        }
        // Status "10" carries a message: if Midlet.waitingForReply was set it is cleared and the
        // message shown with type 1, otherwise with type 0; the reply is then not applied.
        if (statusField.equals("10")) {
            if (Midlet.waitingForReply) {
                Midlet.waitingForReply = false;
                midlet.showMessage(1, Midlet.getText("e26"), messageField);
                return;
            }
            midlet.showMessage(0, Midlet.getText("e30"), messageField);
            return;
        }
        // Any status other than "0" or "10" is treated as an error.
        if (!statusField.equals("0")) {
            midlet.showMessage(0, Midlet.getText("e1"), Midlet.getText("e6"));
            return;
        }
        // The first good reply stores passwordMode 1 and saves the settings once.
        if (Midlet.passwordMode != 1) {
            Midlet.passwordMode = 1;
            midlet.saveSettings();
        }
        String decodedPayload;
        try {
            int prevCounter;
            String counterValue;
            // The counter field is decoded with the password-only key. The first reply after
            // resetSession (hashCounter 0) decodes payload and URL with that key too; later
            // replies use the password followed by the new counter. hashCounter is then
            // incremented, and sendChangeRequest keys its next request with that incremented
            // value.
            prevCounter = Midlet.hashCounter;
            counterValue = Midlet.rc4Decode(Midlet.hashString(Midlet.password), Midlet.urlDecode(counterField));
            Midlet.hashCounter = Integer.parseInt(counterValue);
            if (prevCounter == 0) {
                decodedPayload = Midlet.rc4Decode(Midlet.hashString(Midlet.password), Midlet.urlDecode(payloadField));
                try {
                    if (customUrlField.length() > 0) {
                        if ("http://".equals(customUrlField.substring(0, 7))) {
                            Midlet.customUrl = customUrlField;
                        } else {
                            Midlet.customUrl = Midlet.rc4Decode(Midlet.hashString(Midlet.password), Midlet.urlDecode(customUrlField));
                        }
                        midlet.saveSettings();
                    }
                } catch (Exception ignoredCustomUrl) {
                }
            } else {
                decodedPayload = Midlet.rc4Decode(Midlet.hashString(new StringBuffer().append(Midlet.password).append(Midlet.hashCounter).toString()), Midlet.urlDecode(payloadField));
                try {
                    if (customUrlField.length() > 0) {
                        if ("http://".equals(customUrlField.substring(0, 7))) {
                            Midlet.customUrl = customUrlField;
                        } else {
                            Midlet.customUrl = Midlet.rc4Decode(Midlet.hashString(new StringBuffer().append(Midlet.password).append(Midlet.hashCounter).toString()), Midlet.urlDecode(customUrlField));
                        }
                        midlet.saveSettings();
                    }
                } catch (Exception ignoredSecondaryUrl) {
                }
            }
            Midlet.hashCounter++;
        } catch (Exception e1) {
            midlet.showMessage(0, Midlet.getText("e1"), Midlet.getText("e6"));
            return;
        }

        // Decoded payload: credit#bet#cards#mode#multiplier#, cards separated by ';'
        try {
            separatorIndex = decodedPayload.indexOf('#', 0);
            // credit is taken from the payload as is, in hundredths.
            credit = Integer.parseInt(decodedPayload.substring(0, separatorIndex));
            String betField = decodedPayload.substring(separatorIndex + 1, separatorIndex = decodedPayload.indexOf('#', separatorIndex + 1));
            betAmount = Integer.parseInt(betField);
            // Any bet outside the five allowed values ends as 50 through these steps; e.g. 75 and
            // 2000 both become 50.
            if (betAmount != 50 && betAmount != 100 && betAmount != 300 && betAmount != 500 && betAmount != 1000) {
                if (betAmount < 50) betAmount = 50;
                if (betAmount > 50) betAmount = 50;
                if (betAmount > 100) betAmount = 100;
                if (betAmount > 300) betAmount = 300;
                if (betAmount > 500) betAmount = 500;
                if (betAmount > 1000) betAmount = 1000;
            }
            String cardsField = decodedPayload.substring(separatorIndex + 1, separatorIndex = decodedPayload.indexOf('#', separatorIndex + 1));
            String modeField = decodedPayload.substring(separatorIndex + 1, separatorIndex = decodedPayload.indexOf('#', separatorIndex + 1));
            gameMode = Integer.parseInt(modeField);
            // A mode 1 reply selects the middle card again.
            if (gameMode == 1) selectedIndex = 3;
            // In mode 0 the bet steps down until the credit covers it, stopping at 50; e.g. credit
            // 400 with bet 1000 goes to 500 and then 300.
            if (gameMode == 0) {
                if (credit < betAmount && betAmount == 1000) betAmount = 500;
                if (credit < betAmount && betAmount == 500) betAmount = 300;
                if (credit < betAmount && betAmount == 300) betAmount = 100;
                if (credit < betAmount && betAmount == 100) betAmount = 50;
            }
            String multiplierField = decodedPayload.substring(separatorIndex + 1, decodedPayload.indexOf('#', separatorIndex + 1));
            // The multiplier selects the payout in formatPayoutText and the status cell during the
            // flash; 0 means no win.
            winMultiplier = Integer.parseInt(multiplierField);
            int start = 0;
            // Cards are five values each ended by ';', so 1;14;27;40;52; parses fully; without the
            // last ';' the fifth parse fails and the reply is reported as malformed.
            separatorIndex = cardsField.indexOf(';', start);
            cardValues[0] = Integer.parseInt(cardsField.substring(start, separatorIndex));
            start = separatorIndex + 1;
            separatorIndex = cardsField.indexOf(';', start);
            cardValues[1] = Integer.parseInt(cardsField.substring(start, separatorIndex));
            start = separatorIndex + 1;
            separatorIndex = cardsField.indexOf(';', start);
            cardValues[2] = Integer.parseInt(cardsField.substring(start, separatorIndex));
            start = separatorIndex + 1;
            separatorIndex = cardsField.indexOf(';', start);
            cardValues[3] = Integer.parseInt(cardsField.substring(start, separatorIndex));
            start = separatorIndex + 1;
            separatorIndex = cardsField.indexOf(';', start);
            cardValues[4] = Integer.parseInt(cardsField.substring(start, separatorIndex));
        } catch (Exception ex) {
            midlet.showMessage(0, Midlet.getText("e1"), Midlet.getText("e6"));
            return;
        }
        // Both flag arrays are cleared so the new hand starts face up and no hold animation
        // carries over.
        for (int i = 0; i < 5; i++) {
            holdFlags[i] = 0;
            previousHoldFlags[i] = 0;
        }
        jackpotRound = false;
        // A win starts the flash from frame 0 with a fresh start time and plays sound 10 +
        // multiplier. With bonusFlag 1 it also starts a jackpot round in attract mode;
        // lastActivityTime is set to now, which blocks input for holdTimeout, and lastAutoTime is
        // backdated so the attract sound repeats about 2 s later.
        if (winMultiplier > 0) {
            flashFrame = 0;
            showHighlight = false;
            dealing = false;
            flashing = true;
            flashStartTime = 0;
            if (bonusFlag == 1) {
                jackpotRound = true;
                autoPlaying = true;
                lastBlinkTime = System.currentTimeMillis();
                lastActivityTime = System.currentTimeMillis();
                lastAutoTime = System.currentTimeMillis() - autoInterval + 2000;
            }
            midlet.playSound(10 + winMultiplier);
        } else {
            showHighlight = false;
            dealing = false;
            flashing = false;
        }
        // State 5 repaints and, on the first time after resetSession, makes the canvas current.
        screenState = 5;
    }

    /**
     * Runs the action queued by keyPressed or pointerPressed. Every call first stops sound, zeroes
     * the idle and blink timers so updateTimers restarts them, leaves attract mode and turns the
     * blink on. Most actions end by setting screenState to 2, 3 or 4 for updateScreen.
     */
    public static void performPendingAction() {
        Midlet.stopSound();
        lastActivityTime = 0;
        lastBlinkTime = 0;
        autoPlaying = false;
        blinkOn = true;
        // Exit: release all images, then return to the main menu.
        if (pendingAction == 48) {
            releaseImages();
            midlet.showMainMenu();
            return;
        }
        // Key 1: with no credit in mode 0 the help box shows text e20 instead; otherwise mode 0
        // sets bet 50 if the credit covers it, and mode 1 toggles card 1 and starts the hold
        // animation. Keys 2 to 5 below repeat this for bets 100, 300, 500, 1000 and cards 2 to 5.
        if (pendingAction == 49) {
            if (gameMode == 0 && credit == 0) {
                helpText = Midlet.getText("e20");
                lastTickTime = 0;
                animationFrame = 0;
                showHelp = true;
                return;
            }
            selectedIndex = 1;
            if (gameMode == 0) {
                if (credit >= 50) {
                    betAmount = 50;
                }
            } else {
                previousHoldFlags[0] = holdFlags[0];
                holdFlags[0] = holdFlags[0] == 0 ? 1 : 0;
                holdAnimating = true;
                holdAnimFrame = 0;
            }
            screenState = 2;
        } else if (pendingAction == 50) {
            if (gameMode == 0 && credit == 0) {
                helpText = Midlet.getText("e20");
                lastTickTime = 0;
                animationFrame = 0;
                showHelp = true;
                return;
            }
            selectedIndex = 2;
            if (gameMode == 0) {
                if (credit >= 100) {
                    betAmount = 100;
                }
            } else {
                previousHoldFlags[1] = holdFlags[1];
                holdFlags[1] = holdFlags[1] == 0 ? 1 : 0;
                holdAnimating = true;
                holdAnimFrame = 0;
            }
            screenState = 2;
        } else if (pendingAction == 51) {
            if (gameMode == 0 && credit == 0) {
                helpText = Midlet.getText("e20");
                lastTickTime = 0;
                animationFrame = 0;
                showHelp = true;
                return;
            }
            selectedIndex = 3;
            if (gameMode == 0) {
                if (credit >= 300) {
                    betAmount = 300;
                }
            } else {
                previousHoldFlags[2] = holdFlags[2];
                holdFlags[2] = holdFlags[2] == 0 ? 1 : 0;
                holdAnimating = true;
                holdAnimFrame = 0;
            }
            screenState = 2;
        } else if (pendingAction == 52) {
            if (gameMode == 0 && credit == 0) {
                helpText = Midlet.getText("e20");
                lastTickTime = 0;
                animationFrame = 0;
                showHelp = true;
                return;
            }
            selectedIndex = 4;
            if (gameMode == 0) {
                if (credit >= 500) {
                    betAmount = 500;
                }
            } else {
                previousHoldFlags[3] = holdFlags[3];
                holdFlags[3] = holdFlags[3] == 0 ? 1 : 0;
                holdAnimating = true;
                holdAnimFrame = 0;
            }
            screenState = 2;
        } else if (pendingAction == 53) {
            if (gameMode == 0 && credit == 0) {
                helpText = Midlet.getText("e20");
                lastTickTime = 0;
                animationFrame = 0;
                showHelp = true;
                return;
            }
            selectedIndex = 5;
            if (gameMode == 0) {
                if (credit >= 1000) {
                    betAmount = 1000;
                }
            } else {
                previousHoldFlags[4] = holdFlags[4];
                holdFlags[4] = holdFlags[4] == 0 ? 1 : 0;
                holdAnimating = true;
                holdAnimFrame = 0;
            }
            screenState = 2;
        } else if (pendingAction == 54) {
            if (gameMode == 0 && credit < betAmount) {
                helpText = Midlet.getText("e19");
                lastTickTime = 0;
                animationFrame = 0;
                showHelp = true;
                return;
            }
            lastTickTime = 0;
            dealing = true;
            animationFrame = 0;
            dealStartTime = System.currentTimeMillis();
            screenState = 4;
        } else if (pendingAction == 42) {
            // Toggles the payouts view; state 3 repaints it either way, and drawTable shows the
            // table again once the flag is off and the state returns to 2.
            if (payoutsMode) {
                payoutsMode = false;
            } else {
                payoutsMode = true;
            }
            screenState = 3;
        } else if (pendingAction == 6) {
            // The selection wraps: forward from 5 goes to 1, back from 1 goes to 5.
            selectedIndex = selectedIndex == 5 ? 1 : selectedIndex + 1;
            screenState = 2;
        } else if (pendingAction == 1) {
            selectedIndex = selectedIndex == 1 ? 5 : selectedIndex - 1;
            screenState = 2;
        } else if (pendingAction == 35) {
            // Shows the tutorial overlay for three paints.
            tutorialVisible = true;
            tutorialTimer = 3;
            screenState = 2;
        } else if (pendingAction == 0) {
            // Action 0 only repaints the current view, for example after an alignment change.
            if (payoutsMode) {
                screenState = 3;
            } else {
                screenState = 2;
            }
        }
    }

    /**
     * Turns one key into a pendingAction with actionPending set and does no game work itself.
     * Checks run in order: tutorial dismissal, the inputBusy gate, leaving attract mode, alignment
     * changes for arrow keys, closing payouts, the fixed keys, then arrow and fire actions.
     * pointerPressed sends its hits through here as number key codes.
     */
    public final void keyPressed(int keyCode) {
        // Any key restores the normal 500 ms blink speed, ending a shortened hold-animation blink.
        blinkInterval = 500;
        // A key while the tutorial shows only hides it and restarts the timers; it does not touch
        // inputBusy.
        if (tutorialVisible) {
            tutorialVisible = false;
            lastBlinkTime = 0L;
            lastActivityTime = 0L;
            autoPlaying = false;
            blinkOn = true;
            return;
        }
        // Only one input at a time: later keys are dropped until inputBusy is cleared again.
        if (inputBusy) return;
        inputBusy = true;
        pendingAction = -1;
        holdAnimating = false;
        // Snapshot of the flags before any toggle, shown by drawTable during the hold animation;
        // holdAnimating is cancelled just before.
        int copyLoop = 0;
        while (copyLoop < 5) {
            previousHoldFlags[copyLoop] = holdFlags[copyLoop];
            copyLoop++;
        }
        Midlet.lastCommandTime = System.currentTimeMillis();
        Midlet.touchActivity();
        // During a jackpot round keys are swallowed; once holdTimeout (8 s) has passed since
        // lastActivityTime, a key ends the round. Either way no action is queued.
        if (autoPlaying && jackpotRound) {
            long now = System.currentTimeMillis();
            if (holdTimeout < now - lastActivityTime) {
                Midlet.stopSound();
                jackpotRound = false;
                lastBlinkTime = 0L;
                lastActivityTime = 0L;
                autoPlaying = false;
                blinkOn = true;
            }
            return;
        } else if (autoPlaying) {
            Midlet.stopSound();
            lastBlinkTime = 0L;
            lastActivityTime = 0L;
            autoPlaying = false;
            blinkOn = true;
            return;
        }
        // MIDP game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE; 0 when the key has none.
        int mapped = mapKeyToAction(keyCode);
        // Non-digit keys with arrow actions first shift the table when the screen is shorter than
        // Midlet.screenSize or narrower than Midlet.maxImageWidth, but only when the alignment
        // would change; otherwise the key falls through to its normal meaning. E.g. UP on a short
        // screen with verticalAlign 2 sets 1 and only repaints.
        if (keyCode < 48 || keyCode > 57) {
            if (getHeight() < Midlet.screenSize) {
                if (mapped == 1) {
                    if (payoutsMode && verticalAlignPayouts != 1) {
                        verticalAlignPayouts = 1;
                        pendingAction = 0;
                        actionPending = true;
                        return;
                    } else if (!payoutsMode && verticalAlign != 1) {
                        verticalAlign = 1;
                        pendingAction = 0;
                        actionPending = true;
                        return;
                    }
                }
                if (mapped == 6) {
                    if (payoutsMode && verticalAlignPayouts != 2) {
                        verticalAlignPayouts = 2;
                        pendingAction = 0;
                        actionPending = true;
                        return;
                    } else if (!payoutsMode && verticalAlign != 2) {
                        verticalAlign = 2;
                        pendingAction = 0;
                        actionPending = true;
                        return;
                    }
                }
            }
            if (getWidth() < Midlet.maxImageWidth) {
                if (mapped == 2) {
                    if (payoutsMode && horizontalAlignPayouts != 1) {
                        horizontalAlignPayouts = 1;
                        pendingAction = 0;
                        actionPending = true;
                        return;
                    } else if (!payoutsMode && horizontalAlign != 1) {
                        horizontalAlign = 1;
                        pendingAction = 0;
                        actionPending = true;
                        return;
                    }
                }
                if (mapped == 5) {
                    if (payoutsMode && horizontalAlignPayouts != 2) {
                        horizontalAlignPayouts = 2;
                        pendingAction = 0;
                        actionPending = true;
                        return;
                    } else if (!payoutsMode && horizontalAlign != 2) {
                        horizontalAlign = 2;
                        pendingAction = 0;
                        actionPending = true;
                        return;
                    }
                }
            }
        }
        // In the payouts view every other key queues 42, which closes it.
        if (payoutsMode) {
            pendingAction = 42;
            actionPending = true;
            return;
        }
        // Besides digits 0 to 6, * and #, the Midlet key tests add device-specific keys for exit,
        // deal, select, payouts and help; a menu key counts as exit.
        boolean isExit = Midlet.isDefinedExitKey(keyCode, mapped);
        boolean isDeal = Midlet.isDefinedDealKey(keyCode, mapped);
        if (Midlet.isMenuKey(keyCode)) isExit = true;
        // The nested tests check keys by priority: 0 or exit, 1 to 5 or select keys, 6 or
        // deal/confirm, * or payouts, # or help. Each inner level is reached only when the outer
        // key did not match, and each match is queued at the end of its level.
        if (keyCode != 48 && !isExit) {
            if (keyCode != 49 && !Midlet.isSelect1Key(keyCode)) {
                if (keyCode != 50 && !Midlet.isSelect2Key(keyCode)) {
                    if (keyCode != 51 && !Midlet.isSelect3Key(keyCode)) {
                        if (keyCode != 52 && !Midlet.isSelect4Key(keyCode)) {
                            if (keyCode != 53 && !Midlet.isSelect5Key(keyCode)) {
                                if (Midlet.isConfirmKey(keyCode)) isDeal = true;
                                if (keyCode == 54 || isDeal) {
                                    pendingAction = 54;
                                    actionPending = true;
                                    return;
                                }
                                if (keyCode != 42 && !Midlet.isPayoutsKey(keyCode)) {
                                    if (keyCode != 35 && !Midlet.isKeyHelpKey(keyCode)) {
                                        // Mode 1: FIRE toggles the selected card through actions
                                        // 49 to 53, DOWN or RIGHT selects the next card, UP or
                                        // LEFT the previous one.
                                        if (gameMode == 1) {
                                            if (mapped == 8) {
                                                if (selectedIndex == 1) {
                                                    pendingAction = 49;
                                                    actionPending = true;
                                                    return;
                                                }
                                                if (selectedIndex == 2) {
                                                    pendingAction = 50;
                                                    actionPending = true;
                                                    return;
                                                }
                                                if (selectedIndex == 3) {
                                                    pendingAction = 51;
                                                    actionPending = true;
                                                    return;
                                                }
                                                if (selectedIndex == 4) {
                                                    pendingAction = 52;
                                                    actionPending = true;
                                                    return;
                                                }
                                                if (selectedIndex == 5) {
                                                    pendingAction = 53;
                                                    actionPending = true;
                                                    return;
                                                }
                                            }
                                            if (mapped == 6 || mapped == 5) {
                                                pendingAction = 6;
                                                actionPending = true;
                                                return;
                                            }
                                            if (mapped == 1 || mapped == 2) {
                                                pendingAction = 1;
                                                actionPending = true;
                                                return;
                                            }
                                        }
                                        // Mode 0: FIRE deals. DOWN or RIGHT step the bet up to the
                                        // next amount the credit covers, else back to 50; e.g. bet
                                        // 300 with credit 400 goes to 50. From 50 with credit
                                        // below 100 nothing is queued.
                                        if (gameMode == 0) {
                                            if (mapped == 8) {
                                                pendingAction = 54;
                                                actionPending = true;
                                                return;
                                            }
                                            if (mapped == 6 || mapped == 5) {
                                                if (betAmount == 50) {
                                                    if (credit >= 100) {
                                                        pendingAction = 50;
                                                        actionPending = true;
                                                    }
                                                    return;
                                                } else if (betAmount == 100) {
                                                    if (credit >= 300) {
                                                        pendingAction = 51;
                                                        actionPending = true;
                                                        return;
                                                    } else {
                                                        pendingAction = 49;
                                                        actionPending = true;
                                                        return;
                                                    }
                                                } else if (betAmount == 300) {
                                                    if (credit >= 500) {
                                                        pendingAction = 52;
                                                        actionPending = true;
                                                        return;
                                                    } else {
                                                        pendingAction = 49;
                                                        actionPending = true;
                                                        return;
                                                    }
                                                } else if (betAmount == 500) {
                                                    if (credit >= 1000) {
                                                        pendingAction = 53;
                                                        actionPending = true;
                                                        return;
                                                    } else {
                                                        pendingAction = 49;
                                                        actionPending = true;
                                                        return;
                                                    }
                                                } else if (betAmount == 1000) {
                                                    pendingAction = 49;
                                                    actionPending = true;
                                                    return;
                                                }
                                            }
                                            // UP or LEFT step the bet down one amount; from 50
                                            // they wrap to the highest bet the credit covers, e.g.
                                            // credit 600 gives 500.
                                            if (mapped == 1 || mapped == 2) {
                                                if (betAmount == 50) {
                                                    if (credit >= 1000) {
                                                        pendingAction = 53;
                                                        actionPending = true;
                                                        return;
                                                    }
                                                    if (credit >= 500) {
                                                        pendingAction = 52;
                                                        actionPending = true;
                                                        return;
                                                    }
                                                    if (credit >= 300) {
                                                        pendingAction = 51;
                                                        actionPending = true;
                                                        return;
                                                    }
                                                    if (credit >= 100) {
                                                        pendingAction = 50;
                                                        actionPending = true;
                                                        return;
                                                    }
                                                    pendingAction = 49;
                                                    actionPending = true;
                                                    return;
                                                } else if (betAmount == 100) {
                                                    pendingAction = 49;
                                                    actionPending = true;
                                                    return;
                                                } else if (betAmount == 300) {
                                                    pendingAction = 50;
                                                    actionPending = true;
                                                    return;
                                                } else if (betAmount == 500) {
                                                    pendingAction = 51;
                                                    actionPending = true;
                                                    return;
                                                } else if (betAmount == 1000) {
                                                    pendingAction = 52;
                                                    actionPending = true;
                                                    return;
                                                }
                                            }
                                        }
                                        // Reached when nothing matched: pendingAction still holds
                                        // -1, so input is released, the command time cleared and
                                        // no action queued.
                                        if (pendingAction != 0) {
                                            inputBusy = false;
                                            Midlet.lastCommandTime = 0L;
                                            return;
                                        }
                                        actionPending = true;
                                        return;
                                    }
                                    pendingAction = 35;
                                    actionPending = true;
                                    return;
                                }
                                pendingAction = 42;
                                actionPending = true;
                                return;
                            }
                            pendingAction = 53;
                            actionPending = true;
                            return;
                        }
                        pendingAction = 52;
                        actionPending = true;
                        return;
                    }
                    pendingAction = 51;
                    actionPending = true;
                    return;
                }
                pendingAction = 50;
                actionPending = true;
                return;
            }
            pendingAction = 49;
            actionPending = true;
            return;
        }
        pendingAction = 48;
        actionPending = true;
        return;
    }

    /**
     * Builds the opcode 2 request for a deal or draw. Every field after lang_id goes through
     * Midlet.rc4EncodeForUrl keyed by Midlet.hashString of the password followed by hashCounter,
     * the value processServerReply last advanced. In mode 1 the change field is the five flags as
     * digits, e.g. flags on cards 2 and 5 give 01001; in mode 0 no flags are included.
     */
    private static void sendChangeRequest() {
        StringBuffer buffer = new StringBuffer("opcode=2");
        buffer.append("&username=");
        buffer.append(Midlet.rc4EncodeForUrl(Midlet.hashString("username"), Midlet.username));
        buffer.append("&password=");
        buffer.append(Midlet.rc4EncodeForUrl(Midlet.hashString("password"), Midlet.password));
        buffer.append("&game_id=");
        buffer.append(Midlet.gameId);
        buffer.append("&lang_id=");
        buffer.append(Midlet.language);
        if (gameMode == 0) {
            buffer.append("&change=");
            buffer.append(Midlet.rc4EncodeForUrl(Midlet.hashString(new StringBuffer().append(Midlet.password).append(Midlet.hashCounter).toString()), ""));
        } else {
            buffer.append("&change=");
            String holdString = "";
            int i = 0;
            while (i < 5) {
                holdString = new StringBuffer().append(holdString).append(Integer.toString(holdFlags[i])).toString();
                i++;
            }
            buffer.append(Midlet.rc4EncodeForUrl(Midlet.hashString(new StringBuffer().append(Midlet.password).append(Midlet.hashCounter).toString()), holdString));
        }
        buffer.append("&bet=");
        String betText = Integer.toString(betAmount);
        buffer.append(Midlet.rc4EncodeForUrl(Midlet.hashString(new StringBuffer().append(Midlet.password).append(Midlet.hashCounter).toString()), betText));
        buffer.append("&hash=");
        buffer.append(Midlet.rc4EncodeForUrl(Midlet.hashString(new StringBuffer().append(Midlet.password).append(Midlet.hashCounter).toString()), new StringBuffer().append(Midlet.password).append(Midlet.username.toUpperCase()).toString()));
        // Sent with IdleHandler.submit kind 1, like the opening request.
        IdleHandler.submit(1, buffer.toString());
    }

    /**
     * Payout in the same hundredths as the bet: multipliers 1 to 8 pay 1, 2, 3, 4, 6, 9, 25 and 50
     * times the bet; 9 pays 250 times for bets 50 and 100 and fixed 100000 and 400000 for bets 300
     * and 500. bonusFlag 1 replaces any of these with jackpotAmount. The text is
     * Midlet.getText("e28") followed by the amount; e.g. bet 50 with multiplier 3 gives 150, shown
     * as 1.50.
     */
    private static String formatPayoutText() {
        int payout = betAmount;
        if (winMultiplier == 1) {
            payout = betAmount;
        }
        if (winMultiplier == 2) {
            payout = betAmount << 1;
        }
        if (winMultiplier == 3) {
            payout = betAmount * 3;
        }
        if (winMultiplier == 4) {
            payout = betAmount << 2;
        }
        if (winMultiplier == 5) {
            payout = betAmount * 6;
        }
        if (winMultiplier == 6) {
            payout = betAmount * 9;
        }
        if (winMultiplier == 7) {
            payout = betAmount * 25;
        }
        if (winMultiplier == 8) {
            payout = betAmount * 50;
        }
        if (winMultiplier == 9) {
            if (betAmount == 50 || betAmount == 100) {
                payout = betAmount * 250;
            }
            if (betAmount == 300) {
                payout = 100000;
            }
            if (betAmount == 500) {
                payout = 400000;
            }
            if (betAmount == 1000 && bonusFlag == 1) {
                payout = jackpotAmount;
            }
        }
        if (bonusFlag == 1) {
            payout = jackpotAmount;
        }
        StringBuffer buffer = new StringBuffer(Midlet.getText("e28"));
        // Whole amounts print without decimals, e.g. 300 gives 3; otherwise the remainder after /
        // 100 is appended unpadded after a dot.
        if (payout == payout / 100 * 100) {
            buffer.append(Integer.toString(payout / 100));
        } else {
            buffer.append(Integer.toString(payout / 100));
            buffer.append(".");
            buffer.append(Integer.toString(payout - payout / 100 * 100));
        }
        return buffer.toString();
    }

    /**
     * Zero timestamps mean restart: each is set to now on the next call, and a zero
     * lastActivityTime also ends attract mode. After 60 s without a restart, attract mode begins
     * with sound 3, repeated every 25 s. Every blinkInterval the blink phase flips and a repaint
     * is requested; in mode 1 outside attract mode and the hold animation each blink-on plays
     * sound 2.
     */
    public static void updateTimers() {
        if (lastBlinkTime == 0L) {
            lastBlinkTime = System.currentTimeMillis();
        }
        if (lastActivityTime == 0L) {
            lastActivityTime = System.currentTimeMillis();
            lastAutoTime = 0L;
            autoPlaying = false;
        }
        if (lastAutoTime == 0L) {
            lastAutoTime = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        if (!autoPlaying && idleTimeout < now - lastActivityTime) {
            midlet.playSound(3);
            lastAutoTime = System.currentTimeMillis();
            autoPlaying = true;
        }
        if (autoPlaying && autoInterval < now - lastAutoTime) {
            midlet.playSound(3);
            lastAutoTime = System.currentTimeMillis();
        }
        if (blinkInterval < now - lastBlinkTime) {
            lastBlinkTime = now;
            blinkOn = !blinkOn;
            if (!autoPlaying && blinkOn && gameMode == 1 && !holdAnimating) {
                midlet.playSound(2);
            }
            screenState = 2;
        }
    }

    /**
     * Advances flashFrame by at most one per call toward the frame implied by the elapsed time
     * over 200 ms, so late calls never skip a frame; after frame 14, about 3 s, the flash ends and
     * a last repaint clears it.
     */
    static void updateFlash() {
        if (flashStartTime == 0) {
            flashStartTime = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        int expectedFrame = (int) ((now - flashStartTime) / frameDuration);
        if (flashFrame > 14) {
            flashing = false;
            screenState = 2;
            return;
        }
        if (flashFrame != expectedFrame) {
            flashFrame++;
            screenState = 2;
        }
    }

    /**
     * Advances animationFrame by one each time tickInterval has passed, with sound 6 when leaving
     * frame 0 and sound 7 when leaving frame 5, and requests a repaint.
     */
    public static void updateTick() {
        if (lastTickTime == 0L) {
            lastTickTime = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        if (now > lastTickTime + tickInterval) {
            if (animationFrame == 0) {
                midlet.playSound(6);
            }
            if (animationFrame == 5) {
                midlet.playSound(7);
            }
            animationFrame++;
            lastTickTime = System.currentTimeMillis();
            screenState = 2;
        }
    }

    /**
     * Takes the session off screen: all play flags are cleared, IdleHandler is reset when
     * Midlet.serverClient exists, and the sprites and offscreen buffer are dropped so paint
     * rebuilds the buffer; canvasReady becomes true and screenState 0.
     */
    public static void releaseImages() {
        canvasReady = true;
        screenState = 0;
        showHighlight = false;
        flashing = false;
        dealing = false;
        inputBusy = false;
        actionPending = false;
        messagePending = false;
        payoutsMode = false;
        if (Midlet.serverClient != null) {
            IdleHandler.reset();
        }
        waitImage = null;
        backgroundImage = null;
        betsImage = null;
        cardBottomImage = null;
        cardTopBlackImage = null;
        cardTopRedImage = null;
        dealDrawImage = null;
        numbersImage = null;
        statusLine1Image = null;
        statusLine2Image = null;
        hand01Image = null;
        hand02Image = null;
        hand03Image = null;
        dotImage = null;
        starImage = null;
        offscreenImage = null;
        offscreenGraphics = null;
        System.gc();
    }

    /**
     * Frees everything through releaseImages and then clears running.
     */
    public static void shutdown() {
        releaseImages();
        running = false;
    }

    /**
     * Maps a touch to the key codes keyPressed handles, testing regions in order against offsetX
     * and offsetY from the last paint: left box (0), right box (6), top strip (*), the bet button
     * in mode 0, the cards in mode 1, then the alignment zones, and finally # for the tutorial.
     * Alignment changes queue action 0 directly, so those paths set inputBusy themselves as
     * keyPressed would.
     */
    public final void pointerPressed(int pointerX, int pointerY) {
        if (tutorialVisible) {
            tutorialVisible = false;
            lastBlinkTime = 0L;
            lastActivityTime = 0L;
            autoPlaying = false;
            blinkOn = true;
            return;
        } else if (inputBusy) {
            return;
        } else {
            Midlet.touchActivity();
            long now;
            // Touches follow the same attract-mode rules as keys: swallowed during a jackpot round
            // until holdTimeout has passed, otherwise they only end attract mode.
            if (autoPlaying && jackpotRound) {
                now = System.currentTimeMillis();
                if (holdTimeout < now - lastActivityTime) {
                    Midlet.stopSound();
                    jackpotRound = false;
                    lastBlinkTime = 0L;
                    lastActivityTime = 0L;
                    autoPlaying = false;
                    blinkOn = true;
                }
                return;
            } else if (autoPlaying) {
                Midlet.stopSound();
                lastBlinkTime = 0L;
                lastActivityTime = 0L;
                autoPlaying = false;
                blinkOn = true;
                return;
            } else if (payoutsMode) {
                // In the payouts view a tap in the top or bottom third sets the vertical alignment
                // and one in the left or right third the horizontal, when the screen is too small
                // and the value would change; any other tap closes the view through key *.
                if (getHeight() < Midlet.screenSize) {
                    if (pointerY < getHeight() / 3 && verticalAlignPayouts != 1) {
                        verticalAlignPayouts = 1;
                        pendingAction = 0;
                        actionPending = true;
                        inputBusy = true;
                        return;
                    } else if (pointerY > (getHeight() << 1) / 3 && verticalAlignPayouts != 2) {
                        verticalAlignPayouts = 2;
                        pendingAction = 0;
                        actionPending = true;
                        inputBusy = true;
                        return;
                    }
                }
                if (getWidth() < Midlet.maxImageWidth) {
                    if (pointerX < getWidth() / 3 && horizontalAlignPayouts != 1) {
                        horizontalAlignPayouts = 1;
                        pendingAction = 0;
                        actionPending = true;
                        inputBusy = true;
                        return;
                    } else if (pointerX > (getWidth() << 1) / 3 && horizontalAlignPayouts != 2) {
                        horizontalAlignPayouts = 2;
                        pendingAction = 0;
                        actionPending = true;
                        inputBusy = true;
                        return;
                    }
                }
                keyPressed(42);
                return;
            } else if (pointerX >= offsetX && pointerX <= offsetX + leftButtonWidth && pointerY >= offsetY + leftButtonY && pointerY <= offsetY + leftButtonY + leftButtonHeight) {
                keyPressed(48);
                return;
            } else if (pointerX >= offsetX + rightButtonX && pointerX <= offsetX + rightButtonX + rightButtonWidth && pointerY >= offsetY + rightButtonY && pointerY <= offsetY + rightButtonY + rightButtonHeight) {
                keyPressed(54);
                return;
            } else if (pointerX >= offsetX && pointerX <= offsetX + topButtonWidth && pointerY >= offsetY && pointerY <= offsetY + topButtonHeight) {
                keyPressed(42);
                return;
            } else if (gameMode == 0 && pointerX >= offsetX + betX && pointerX <= offsetX + betX + betButtonWidth && pointerY >= offsetY + betY && pointerY <= offsetY + betY + betButtonHeight) {
                if (betAmount == 50) {
                    keyPressed(50);
                    return;
                } else if (betAmount == 100) {
                    keyPressed(51);
                    return;
                } else if (betAmount == 300) {
                    keyPressed(52);
                    return;
                } else if (betAmount == 500) {
                    keyPressed(53);
                    return;
                } else if (betAmount == 1000) {
                    keyPressed(49);
                    return;
                }
            }
            // In mode 1 a tap on a card toggles it through keys 1 to 5.
            if (gameMode == 1) {
                if (pointerX >= offsetX + cardX[0] && pointerX <= offsetX + cardX[0] + cardWidth && pointerY >= offsetY + cardY[0] && pointerY <= offsetY + cardY[0] + cardHeight) {
                    keyPressed(49);
                    return;
                } else if (pointerX >= offsetX + cardX[1] && pointerX <= offsetX + cardX[1] + cardWidth && pointerY >= offsetY + cardY[1] && pointerY <= offsetY + cardY[1] + cardHeight) {
                    keyPressed(50);
                    return;
                } else if (pointerX >= offsetX + cardX[2] && pointerX <= offsetX + cardX[2] + cardWidth && pointerY >= offsetY + cardY[2] && pointerY <= offsetY + cardY[2] + cardHeight) {
                    keyPressed(51);
                    return;
                } else if (pointerX >= offsetX + cardX[3] && pointerX <= offsetX + cardX[3] + cardWidth && pointerY >= offsetY + cardY[3] && pointerY <= offsetY + cardY[3] + cardHeight) {
                    keyPressed(52);
                    return;
                } else if (pointerX >= offsetX + cardX[4] && pointerX <= offsetX + cardX[4] + cardWidth && pointerY >= offsetY + cardY[4] && pointerY <= offsetY + cardY[4] + cardHeight) {
                    keyPressed(53);
                    return;
                }
            }
            // On short screens a tap on the jackpot or credit digits flips the vertical alignment,
            // and taps in the top or bottom third set it when it would change.
            if (getHeight() < Midlet.screenSize) {
                if (pointerX >= offsetX + jackpotX - 1 && pointerX <= offsetX + jackpotX - 1 + digitWidth * 6 + 1 && pointerY >= offsetY + jackpotY - 1 && pointerY <= offsetY + jackpotY - 1 + digitHeight + 1) {
                    verticalAlign = verticalAlign == 1 ? 2 : 1;
                    pendingAction = 0;
                    actionPending = true;
                    inputBusy = true;
                    return;
                } else if (pointerX >= offsetX + creditX - 1 && pointerX <= offsetX + creditX - 1 + digitWidth * 6 + 1 + creditSecondX - creditX && pointerY >= offsetY + creditY - 1 && pointerY <= offsetY + creditY - 1 + digitHeight + 1) {
                    verticalAlign = verticalAlign == 1 ? 2 : 1;
                    pendingAction = 0;
                    actionPending = true;
                    inputBusy = true;
                    return;
                } else if (pointerY < getHeight() / 3 && verticalAlign != 1) {
                    verticalAlign = 1;
                    pendingAction = 0;
                    actionPending = true;
                    inputBusy = true;
                    return;
                } else if (pointerY > (getHeight() << 1) / 3 && verticalAlign != 2) {
                    verticalAlign = 2;
                    pendingAction = 0;
                    actionPending = true;
                    inputBusy = true;
                    return;
                }
            }
            // On narrow screens taps in the left or right third set the horizontal alignment when
            // it would change.
            if (getWidth() < Midlet.maxImageWidth) {
                if (pointerX < getWidth() / 3 && horizontalAlign != 1) {
                    horizontalAlign = 1;
                    pendingAction = 0;
                    actionPending = true;
                    inputBusy = true;
                    return;
                } else if (pointerX > (getWidth() << 1) / 3 && horizontalAlign != 2) {
                    horizontalAlign = 2;
                    pendingAction = 0;
                    actionPending = true;
                    inputBusy = true;
                    return;
                }
            }
            // Any touch left unmatched opens the tutorial overlay through key #.
            keyPressed(35);
        }
    }

    // Maps the card's suit index to its column in the suit strip image
    private static int mapSuit(int suitIndex) {
        // Example: suit index 0, from codes 1 to 13, uses column 3, source x 126; an index outside
        // 0 to 3 falls back to column 0.
        int result = 0;
        switch (suitIndex) {
            case 0:
                result = 3;
                break;
            case 1:
                result = 2;
                break;
            case 2:
                result = 0;
                break;
            case 3:
                result = 1;
                break;
            default:
                break;
        }
        return result;
    }

    // Rank 0 wraps to the last face in the strip image
    private static int previousRank(int rank) {
        // Example: rank index 5 becomes cell 4, column 4 of row 0 in the five-wide face grid.
        int result;
        if (rank == 0) {
            result = 12;
        } else {
            result = rank - 1;
        }
        return result;
    }

    /**
     * getGameAction throws IllegalArgumentException for a code that is not a valid key; that and
     * any other failure give 0, which matches no arrow or fire test.
     */
    private int mapKeyToAction(int keyCode) {
        int result = 0;
        try {
            result = getGameAction(keyCode);
            return result;
        } catch (Exception ex) {
            return result;
        }
    }
}
