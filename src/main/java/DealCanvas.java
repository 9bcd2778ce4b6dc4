/*
 * Shows a full-screen, two-step prompt where the user picks a new deal key and then a new exit
 * key. A background thread flips a blink flag every 500 ms and repaints, so the second prompt line
 * flashes. keyPressed checks each key: in phase 1 it stores the first key and moves to phase 2. In
 * phase 2 it writes both keys into slot 0 of the Midlet key arrays, zeroes the other slots and
 * saves, then returns to the main menu and stops the thread. A touch anywhere leaves without
 * saving. All state is static, so each new instance resets it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DealCanvas extends Canvas implements Runnable {
	
	/** A shared midlet instance. */

	private static Midlet midlet;
	
	/** A flag for the ongoing activity. */
	
	private static boolean running;
	/**
	 * Flipped by run every half second; paint draws the second prompt line only while this is
	 * true.
	 */
	private static boolean blink;
	
	/** The currently entered key code. */

	private static int currentKey;
	
	/** A phase of the key selection. */

	private static int phase;
	
	/** An error text. */
	
	private static String errorTitle;
	/**
	 * Shown in red by paint only while errorTitle is non-null; keyPressed clears both at the start
	 * of every press, so an error stays visible until the next key.
	 */
	private static String errorMessage;
	
	/** The selected key codes. */
	
	private static int firstKey;
	/**
	 * Starts as the current exit key and changes only when phase 2 accepts a key.
	 */
	private static int secondKey;
	
	/** A busy flag. */
	
	private static boolean busy = false;
	
	/** An invalid input flag */
	
	private static boolean invalidInput;

	/**
	 * Constructor for the dealer screen.
	 * 
	 * @param midlet midlet instance
	 */
	
	public DealCanvas(final Midlet midlet) {
		super();
		setFullScreenMode(true);
		DealCanvas.midlet = midlet;
		// Both keys start from slot 0 of the current settings; phase 1 then replaces firstKey with
		// the key the user accepts.
		firstKey = Midlet.definedDealKeys[0];
		secondKey = Midlet.definedExitKeys[0];
		currentKey = firstKey;
		phase = 1;
		// Must be true before the thread starts, or run would leave its loop at once.
		running = true;
		busy = false;
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Loops until keyPressed finishes phase 2 or pointerPressed leaves the screen; each pass flips
	 * blink, repaints and sleeps 500 ms.
	 */
	public final void run() {
		while (running) {
			if (blink) blink = false; else blink = true;
			repaint();
			Midlet.sleepMillis(500L);
		}
	}
	
	public final void paint(final Graphics g) {
		Image image = null;
		try {
			image = Image.createImage("/img/deal.png");
		} catch (Exception e) { }
		final int screenWidth = this.getWidth();
		final int screenHeight = this.getHeight();
		g.setColor(Midlet.colorPrimary);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setColor(255, 255, 255);
		// The font fits five rows in the space above the image, less a 1-pixel gap; for example,
		// height 320 and image height 100 give (320-20-100)/5-1 = 39.
		Font font = Midlet.pickFont((screenHeight - 20 - image.getHeight()) / 5 - 1);
		g.setFont(font);
		final int waypointX = 0;
		int waypointY = 0;
		// Centres five text rows vertically above the image, with at least 5 pixels; for example,
		// (320-100-5*20)/2 = 60 with a 19-pixel font.
		int spacingY = (screenHeight - image.getHeight() - 5*(font.getHeight()+1)) / 2;
		if(spacingY < 5) spacingY = 5;
		waypointY += spacingY;
		// The first row stays blank, the second always shows the prompt, and the third shows only
		// in blink frames; the deal image sits against the right and bottom edges.
		if (phase == 1) {
			waypointY += font.getHeight() + 1;
			if (blink) {
				String text = Midlet.getText("s18");
				g.drawString(text, waypointX+(screenWidth-font.stringWidth(text))/2, waypointY, Graphics.TOP | Graphics.LEFT);
				waypointY += font.getHeight() + 1;
				text = Midlet.getText("s20");
				g.drawString(text, waypointX+(screenWidth-font.stringWidth(text))/2, waypointY, Graphics.TOP | Graphics.LEFT);
			} else {
				String text = Midlet.getText("s18");
				g.drawString(text, waypointX+(screenWidth-font.stringWidth(text))/2, waypointY, Graphics.TOP | Graphics.LEFT);
				waypointY += font.getHeight() + 1;
			}
			g.drawImage(image, screenWidth+waypointX-image.getWidth(), screenHeight-image.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		if (phase == 2) {
			waypointY += font.getHeight() + 1;
			if (blink) {
				String text = Midlet.getText("s18");
				g.drawString(text, waypointX+(screenWidth-font.stringWidth(text))/2, waypointY, Graphics.TOP | Graphics.LEFT);
				waypointY += font.getHeight() + 1;
				text = Midlet.getText("s22");
				g.drawString(text, waypointX+(screenWidth-font.stringWidth(text))/2, waypointY, Graphics.TOP | Graphics.LEFT);
			} else {
				String text = Midlet.getText("s18");
				g.drawString(text, waypointX+(screenWidth-font.stringWidth(text))/2, waypointY, Graphics.TOP | Graphics.LEFT);
				waypointY += font.getHeight() + 1;
			}
			// The quit image is anchored bottom-left; if it fails to load, the error is swallowed
			// and it is simply not drawn.
			try {
				image = Image.createImage("/img/quit.png");
				g.drawImage(image, 0, screenHeight - image.getHeight(), Graphics.TOP | Graphics.LEFT); 
			} catch (Exception e) { }
		}
		// In both blink states the error title lands on row four, because the non-blink branch
		// already advanced past the row it skipped.
		if (errorTitle != null) {
			g.setColor(255, 0, 0);
			waypointY += font.getHeight() + 1;
			String text = errorTitle;
			g.drawString(text, waypointX+(screenWidth-font.stringWidth(text))/2, waypointY, Graphics.TOP | Graphics.LEFT);
			waypointY += font.getHeight() + 1;
			text = errorMessage;
			g.drawString(text, waypointX+(screenWidth-font.stringWidth(text))/2, waypointY, Graphics.TOP | Graphics.LEFT);
		}
		return;
	}

	public final void keyPressed(final int keyCode) {
		// Drops presses that arrive while an earlier one is still being handled; every exit path
		// below clears the flag again.
		if (busy) return;
		busy = true;
		Midlet.touchActivity();
		errorTitle = null;
		errorMessage = null;
		invalidInput = false;
		// Keys already bound to other Midlet functions are refused, so the new keys cannot clash
		// with them.
		if (Midlet.isMenuKey(keyCode)
				|| Midlet.isSelect1Key(keyCode)
				|| Midlet.isSelect2Key(keyCode)
				|| Midlet.isSelect3Key(keyCode)
				|| Midlet.isSelect4Key(keyCode)
				|| Midlet.isSelect5Key(keyCode)
				|| Midlet.isConfirmKey(keyCode)
				|| Midlet.isPayoutsKey(keyCode)
				|| Midlet.isKeyHelpKey(keyCode)
		) { // bad keyCode
			invalidInput = true;
		}
		final int gameAction = toGameAction(keyCode);
		// Directional game actions are refused unless the key is a digit, so digit keys that map
		// to directions are still judged only by the digit rule below.
		if ((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && (
				   gameAction == Canvas.UP
				|| gameAction == Canvas.DOWN
				|| gameAction == Canvas.LEFT
				|| gameAction == Canvas.RIGHT
		)) { // bad keyCode
			invalidInput = true;
		}
		// Refuses digits 0 to 6, '#', '*', any flagged key, and in phase 2 a repeat of the first
		// key; for example, 8 then 8 shows the error, while 8 then 9 is accepted.
		if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM6)
				|| (keyCode == '#') || (keyCode == '*') || (phase == 2 && firstKey == keyCode)
				|| invalidInput
		) { // next key cannot be the same as previous key
			errorTitle = Midlet.getText("s23");
			errorMessage = Midlet.getText("s24");
		} else {
			if (Midlet.soundOn) midlet.playSound(5);
			currentKey = keyCode;
			if (phase == 1) {
				phase = 2;
				firstKey = currentKey;
				// Phase 2 starts from the old exit key until a new one is accepted.
				currentKey = secondKey;
				repaint();
				busy = false;
				return;
			}
			if (phase == 2) {
				secondKey = currentKey;
				if (firstKey != secondKey) {
					// Only slot 0 of each array is kept and the rest are zeroed, so each action
					// ends up with a single key.
					Midlet.definedDealKeys[0] = firstKey;
					Midlet.definedExitKeys[0] = secondKey;
					for (int i=1; i<Midlet.definedDealKeys.length; ++i) Midlet.definedDealKeys[i] = 0;
					for (int i=1; i<Midlet.definedExitKeys.length; ++i) Midlet.definedExitKeys[i] = 0;
					midlet.saveSettings();
				}
				// The screen closes and the blink thread stops whether or not the settings were
				// saved.
				midlet.showMainMenu();
				running = false;
				busy = false;
				return;
			}
		}
		busy = false;
		return;
	}
	
	/**
	 * Any touch leaves the screen; a key chosen in phase 1 is never written to the Midlet arrays.
	 */
	public final void pointerPressed(final int x, final int y) {
		Midlet.touchActivity();
		midlet.showMainMenu();
		running = false;
		return;
	}

	/**
	 * getGameAction can throw for key codes that are not valid; the fallback 0 matches none of UP,
	 * DOWN, LEFT or RIGHT.
	 */
	private int toGameAction(final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) { }
		return gameAction;
	}
}
