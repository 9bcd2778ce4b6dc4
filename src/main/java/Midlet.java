/*
 * Runs the shell of a video poker MIDlet: menus and LCDUI forms, login and settings kept in two
 * record stores, and game-server exchanges through IdleHandler, with credentials RC4-encrypted
 * under keys from hashString. commandAction picks screens by displayable and command. Server
 * replies come back through handleServerReply, handleDepositResponse, showGameStats and
 * handleUrlRedirect, which split '|' fields and render '#' bodies as lists, forms or messages. The
 * run thread polls VideoPokerCanvas's static flags to redraw and step the game. Static opcode,
 * query, pendingResponse and responseBody carry one exchange from request to display to the next
 * submission, and returnAction decides where back leads after a message.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the MIDlet, as the Runnable of the engine thread started in startApp, and as the
 * CommandListener of every list and form it builds. Nearly all state is static, so the canvases
 * and IdleHandler can read and set it directly.
 */
public class Midlet extends MIDlet implements Runnable, CommandListener {
   /**
    * Language id from the application property, sent as lang_id; for opcodes 10 and 20 it is also
    * mixed into the hash field.
    */
   public static String language;
   /**
    * Sent as game_id with every game request.
    */
   public static String gameId = "5";
   public static String serverUrl;
   /**
    * Link from a successful server reply. When non-empty, saveSettings writes it in place of
    * serverUrl, so it is read back as serverUrl on the next launch.
    */
   public static String customUrl;
   /**
    * Host and path halves of serverUrl as split by parseServerUrl; both become null when the URL
    * has no slash after the host.
    */
   private static String serverHost;
   private static String serverPath;
   public static String gameVersion;
   public static String extraParam;
   public static String midletVersion;
   public static String platform;
   /**
    * Counter from the last accepted reply plus one. It is appended to the password to form the key
    * for encrypted queries, hash fields and the next reply body.
    */
   public static int hashCounter = 0;
   public static String username;
   public static String password;
   /**
    * When set, showMainMenu opens the URL form instead of the menu and clears the flag.
    */
   public static boolean registerPending = false;
   /**
    * When set, showMainMenu shows a loading screen and submits a request with tag 5 instead of
    * building the menu, clearing the flag first.
    */
   public static boolean loginPending = false;
   public static String pendingUrl = null;
   public static boolean soundOn = true;
   /**
    * Starts true and becomes false in the constructor only if the device lists a content type
    * containing audio/x-smaf.
    */
   public static boolean smafUnsupported = true;
   /**
    * Time of the last screen change; commandAction drops any command arriving within 500 ms of it.
    */
   public static long lastCommandTime = 0L;
   /**
    * Set just before a login-triggered request. A status 10 reply while it is set is shown as a
    * login failure whose back leads to the login form, and the reply clears it.
    */
   public static boolean waitingForReply = false;
   /**
    * Password state: 0 means no stored password, 1 means accepted (saved encrypted and shown
    * masked), and 2 means changed since acceptance, which makes showLoginForm drop it. Any other
    * saved text loads as 2.
    */
   public static int passwordMode = 0;
   /**
    * Saved to and read from the state record. It is set to 1 when a password is found in the
    * fallback records.
    */
   private static int rememberLogin = 0;
   /**
    * Saved in the state record; while it is 0, saveSettings copies passwordMode into it. Level 1
    * adds the deposit and withdraw entries to the main menu, and any non-zero level makes the
    * register entry report an existing registration.
    */
   private static int accountLevel = 0;
   public static boolean extendedHelp = false;
   public static boolean fastMode = false;
   /**
    * Launch counter, capped at 11 by the constructor and kept in the state record.
    */
   public static int refreshCount = 0;
   /**
    * Set at start and on each command, each menu display and each touchActivity call.
    */
   public static long lastActivityTime;
   public static long idleTimeoutMs = 600000L;
   public static Display display;
   private static List mainMenu;
   /**
    * Remembered menu row, selected again each time the main menu is rebuilt.
    */
   private int mainMenuIndex;
   /**
    * Maps a main-menu row to its action code, because the rows vary with accountLevel;
    * commandAction branches on the code, not on the row.
    */
   private static int[] menuCodes;
   private static Form loginForm;
   private static TextField usernameField;
   private static TextField passwordField;
   private static VideoPokerCanvas gameEngine;
   private static MainCanvas currentCanvas;
   private static Form urlForm;
   private static TextField urlField;
   private static Form registerForm;
   private static Command registerCommand;
   private static TextField regUsername;
   private static TextField regPassword;
   private static TextField regRetype;
   private static TextField regEmail;
   private static TextField regPhone;
   /**
    * Decrypted game status text from the last successful status reply.
    */
   private static String gameData;
   private static Command urlOkCommand;
   private static Command loginCommand;
   private static Command backCommand;
   /**
    * Where handleBackCommand goes after a message: 1 login form, 3 submitGameForm again, 4 back to
    * the result form, 5 register form, 6 URL form, 11 a new game session; any other value goes to
    * the main menu.
    */
   private static int returnAction = 0;
   public static int colorPrimary = 603404;
   public static int colorGreen = 0x00FF00;
   /**
    * Both limit the form image crop to nine tenths of their value. screenSize also caps font sizes
    * in pickFont and wrapText: below 160 only small fonts, below 208 up to medium.
    */
   public static int maxImageWidth = 240;
   public static int screenSize = 320;
   /**
    * Each single-entry table holds the key code that its matching isXxxKey method accepts.
    */
   private static int[] menuKeys = new int[]{109};
   private static int[] select1Keys = new int[]{114};
   private static int[] select2Keys = new int[]{116};
   private static int[] select3Keys = new int[]{122};
   private static int[] select4Keys = new int[]{102};
   private static int[] select5Keys = new int[]{103};
   private static int[] confirmKeys = new int[]{104};
   private static int[] payoutsKeys = new int[]{117};
   private static int[] keyHelpKeys = new int[]{106};
   /**
    * Key codes chosen by the user, matched by isDefinedDealKey and isDefinedExitKey. They are
    * saved to and loaded from the state record in order, deal keys first.
    */
   public static int[] definedDealKeys = new int[1];
   public static int[] definedExitKeys = new int[1];
   /**
    * Set by the menu entry that opened the login form: 1 play, 2 deposit flow, 3 withdraw flow, 4
    * game status.
    */
   private static int launchMode;
   /**
    * Names of the two record stores; each holds one tab-separated string written by saveRecord.
    */
   private static String settingsRecord = "settings";
   private static String stateRecord = "state";
   private static Command submitCommand;
   private static Command nextCommand;
   private static String screenTitle = null;
   /**
    * Separator of the bodies and queries exchanged in game requests; splitField needs it to be a
    * single character.
    */
   private static String fieldSeparator = "#";
   /**
    * First digit of game opcodes, 1 in the deposit flow and 2 in the withdraw flow. The second
    * digit (0, 2, 4 or 6) is the step within the flow.
    */
   private static String opcodePrefix = "";
   private static String opcode = "";
   /**
    * Query for the next game request, in the form "#opcode#...#" with a trailing separator. On
    * refresh it also supplies the last submitted values.
    */
   private static String query = "";
   /**
    * Body redrawn when the server answers only "img" or "url", or when a refresh goes back to a
    * form. It is set before each request that leaves a screen.
    */
   private static String pendingResponse = null;
   /**
    * Decrypted body now on screen; submitGameForm reads the field layout from it a second time.
    */
   private static String responseBody = null;
   private static List resultList = null;
   private static Form resultForm = null;
   /**
    * Set by a refresh answer so that the next form build refills editable fields from query.
    */
   private static boolean refreshRequested = false;
   /**
    * Set by an image or link fetch reply so that the rebuild skips that fetch; sendGameRequest
    * clears both flags.
    */
   private static boolean imageMode = false;
   /**
    * Image shown for an image field of a form. It is cleared on menu display and on each new
    * request, and read by showServerReply and submitGameForm.
    */
   public static Image logoImage = null;
   private static boolean urlMode = false;

   /**
    * Creates the commands and shows the splash canvas before reading any property, so something is
    * on screen early. Properties are read first and loadSettings runs after them, so a saved
    * server URL overrides the property one.
    */
   public Midlet() {
      System.gc();
      loginCommand = new Command(getText("c1"), Command.CANCEL, 1);
      urlOkCommand = new Command(getText("m20"), Command.CANCEL, 1);
      backCommand = new Command(getText("c3"), Command.OK, 1);
      submitCommand = new Command(getText("m20"), Command.OK, 1);
      nextCommand = new Command(getText("c15"), Command.CANCEL, 1);
      registerCommand = new Command(getText("c16"), Command.CANCEL, 1);
      display = Display.getDisplay(this);
      currentCanvas = new MainCanvas(this);
      currentCanvas.loadSplash();
      display.setCurrent(currentCanvas);
      if (this.getAppProperty("language") != null) {
         language = this.getAppProperty("language");
      } else {
         language = "";
      }

      if (this.getAppProperty("url") != null) {
         serverUrl = this.getAppProperty("url");
      } else {
         serverUrl = "http://phone1.pokergames.example/phone1/process";
      }

      parseServerUrl(serverUrl);
      if (this.getAppProperty("version") != null) {
         gameVersion = this.getAppProperty("version");
      } else {
         gameVersion = "";
      }

      if (this.getAppProperty("") != null) {
         extraParam = this.getAppProperty("");
      } else {
         extraParam = "";
      }

      if (this.getAppProperty("MIDlet-Version") != null) {
         midletVersion = this.getAppProperty("MIDlet-Version");
      } else {
         midletVersion = "";
      }

      // A missing platform property makes urlEncode fail on null; that is caught, and "undefined"
      // is sent instead.
      try {
         platform = urlEncode(System.getProperty("microedition.platform"));
      } catch (Exception ex) {
         platform = null;
      }

      if (platform == null || platform.length() == 0) {
         platform = urlEncode("undefined");
      }

      this.loadSettings();
      // Counts launches up to 11 and then stops; the new value is stored on the next saveSettings.
      if (refreshCount < 11) {
         ++refreshCount;
      }

      // Any type containing audio/x-smaf clears smafUnsupported; a failing query leaves it true.
      try {
         String[] contentTypes = Manager.getSupportedContentTypes(null);

         for(int i = 0; i < contentTypes.length; ++i) {
            if (contentTypes[i].indexOf("audio/x-smaf") >= 0) {
               smafUnsupported = false;
            }
         }
      } catch (Exception ex) {
      }

   }

   /**
    * The engineThread check makes this body run once, so a resume after pauseApp does not start
    * the engine thread or the IdleHandler again. The splash link is enabled only once both threads
    * are running.
    */
   public void startApp() {
      System.gc();
      if (engineThread == null) {
         lastActivityTime = System.currentTimeMillis();
         engineThread = new Thread(this);
         engineThread.start();
         serverClient = new IdleHandler(this);
         serverClient.start();
         this.playSound(1);
         currentCanvas.enableLink();
         currentCanvas.repaint();
         sleepMillis(100L);
      }
   }

   public void pauseApp() {
   }

   /**
    * Ignores the flag and always ends the MIDlet; quitApp and the quit menu entry call
    * shutdownServices before it.
    */
   public void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }

   /**
    * Engine thread loop. Each pass first redraws if screenState is above 0, then tries the pending
    * action, the server reply, the timers, the tick for dealing or help, and the flash, in that
    * order. Whenever one of these steps asks for a redraw, the pass restarts so the redraw comes
    * first. Any exception ends the thread silently.
    */
   public void run() {
      try {
         while(VideoPokerCanvas.running) {
            // A state above 1 turns the highlight on unless a flash, deal or payouts view is
            // running, and frees input once nothing is pending. Each redraw resets the state to 0.
            if (VideoPokerCanvas.screenState > 0) {
               if (VideoPokerCanvas.screenState > 1 && !VideoPokerCanvas.flashing && !VideoPokerCanvas.dealing && !VideoPokerCanvas.payoutsMode) {
                  VideoPokerCanvas.showHighlight = true;
               } else {
                  VideoPokerCanvas.showHighlight = false;
               }

               VideoPokerCanvas.updateScreen();
               if (!VideoPokerCanvas.actionPending && VideoPokerCanvas.screenState > 1 && !VideoPokerCanvas.flashing && !VideoPokerCanvas.dealing && !VideoPokerCanvas.showHelp) {
                  VideoPokerCanvas.inputBusy = false;
                  VideoPokerCanvas.actionInProgress = false;
               }

               VideoPokerCanvas.screenState = 0;
            }

            // actionInProgress stops a second action from starting before the redraw that frees
            // input again.
            if (VideoPokerCanvas.actionPending && !VideoPokerCanvas.actionInProgress) {
               VideoPokerCanvas.actionPending = false;
               VideoPokerCanvas.actionInProgress = true;
               VideoPokerCanvas.performPendingAction();
               if (VideoPokerCanvas.screenState > 0) {
                  continue;
               }
            }

            if (VideoPokerCanvas.messagePending) {
               VideoPokerCanvas.messagePending = false;
               VideoPokerCanvas.processServerReply();
               if (VideoPokerCanvas.screenState > 0) {
                  continue;
               }
            }

            if (VideoPokerCanvas.showHighlight) {
               VideoPokerCanvas.updateTimers();
               if (VideoPokerCanvas.screenState > 0) {
                  continue;
               }
            }

            if (VideoPokerCanvas.dealing || VideoPokerCanvas.showHelp) {
               VideoPokerCanvas.updateTick();
               if (VideoPokerCanvas.screenState > 0) {
                  continue;
               }
            }

            if (VideoPokerCanvas.flashing) {
               VideoPokerCanvas.updateFlash();
               if (VideoPokerCanvas.screenState > 0) {
                  continue;
               }
            }

            // Idle wait: sleeps in 100 ms steps and returns to the top of the loop only when
            // canvasReady is false or running ends.
            while(VideoPokerCanvas.running) {
               sleepMillis(100L);
               if (!VideoPokerCanvas.canvasReady) {
                  break;
               }
            }
         }

      } catch (Exception ex) {
      }
   }

   /**
    * Rebuilds the main menu each time instead of keeping it, after clearScreens has dropped every
    * other screen. A pending register or login flag takes the place of the menu for one call.
    */
   public final void showMainMenu() {
      lastActivityTime = System.currentTimeMillis();
      resultList = null;
      resultForm = null;
      logoImage = null;
      clearScreens();
      if (registerPending) {
         registerPending = false;
         this.showUrlForm();
      } else if (loginPending) {
         loginPending = false;
         pendingUrl = rc4Decode(hashString("url"), urlDecode(""));
         this.showWaitScreen(getText("s61"), false);
         IdleHandler.submit(5, "null");
      } else {
         mainMenu = new List(getText("s0"), List.IMPLICIT);
         Image icon = null;

         try {
            icon = Image.createImage("/ico/icon_menu.png");
         } catch (Exception ex) {
         }

         // Sixteen slots; at most twelve rows are added. The trailing blank row gets code 16,
         // which no branch in commandAction handles.
         menuCodes = new int[16];
         int count = 0;
         mainMenu.append(getText("m3"), icon);
         menuCodes[count++] = 3;
         mainMenu.append(getText("m9"), icon);
         menuCodes[count++] = 8;
         mainMenu.append(getText("m4"), icon);
         menuCodes[count++] = 4;
         mainMenu.append(getText("m7"), icon);
         menuCodes[count++] = 6;
         mainMenu.append(getText("m8"), icon);
         menuCodes[count++] = 7;
         // The deposit and withdraw rows appear only at level 1, which is why rows are mapped
         // through menuCodes.
         if (accountLevel == 1) {
            mainMenu.append(getText("m10"), icon);
            menuCodes[count++] = 9;
            mainMenu.append(getText("m11"), icon);
            menuCodes[count++] = 10;
         }

         mainMenu.append(getText("m13"), icon);
         menuCodes[count++] = 12;
         mainMenu.append(getText("m14"), icon);
         menuCodes[count++] = 13;
         // The row offers the opposite of the current sound setting; its code 14 toggles it.
         if (!soundOn) {
            mainMenu.append(getText("m15"), icon);
         } else {
            mainMenu.append(getText("m16"), icon);
         }

         menuCodes[count++] = 14;
         mainMenu.append(getText("m17"), icon);
         menuCodes[count++] = 15;
         mainMenu.append("   ", null);
         menuCodes[count] = 16;
         lastCommandTime = System.currentTimeMillis();
         mainMenu.setCommandListener(this);
         mainMenu.setSelectedIndex(this.mainMenuIndex, true);
         display.setCurrent(mainMenu);
      }
   }

   /**
    * Dispatches on the pair of displayable and command. Each handled case returns, except the list
    * selection, whose later checks fall through harmlessly.
    */
   public void commandAction(Command command, Displayable displayable) {
      long now = System.currentTimeMillis();
      // Ignore commands arriving right after a screen change.
      if (Math.abs(now - lastCommandTime) < 500L) {
         return;
      }

      lastActivityTime = System.currentTimeMillis();
      if (displayable == mainMenu && command == List.SELECT_COMMAND) {
         // The chosen row is saved so that the menu reopens on it.
         this.mainMenuIndex = mainMenu.getSelectedIndex();
         int code = menuCodes[this.mainMenuIndex];
         if (code == 3) {
            launchMode = 1;
            this.showLoginForm();
            return;
         }

         if (code == 4) {
            DealCanvas dealCanvas = new DealCanvas(this);
            display.setCurrent(dealCanvas);
            return;
         }

         if (code == 6) {
            currentCanvas = new MainCanvas(this);
            currentCanvas.loadPayouts();
            display.setCurrent(currentCanvas);
            return;
         }

         if (code == 7) {
            launchMode = 4;
            this.showLoginForm();
            return;
         }

         // Registration is offered only at level 0. The field sizes (16, 50 and 15) cap input
         // before validateRegistration checks it, and the e-mail field starts with "@".
         if (code == 8) {
            if (accountLevel == 0) {
               registerForm = null;
               System.gc();
               regUsername = new TextField(getText("r2"), "", 16, TextField.ANY);
               regPassword = new TextField(getText("r4"), "", 16, TextField.PASSWORD);
               regRetype = new TextField(getText("r5"), "", 16, TextField.PASSWORD);
               regEmail = new TextField(getText("r3"), "@", 50, TextField.EMAILADDR);
               regPhone = new TextField(getText("r7"), "", 15, TextField.ANY);
               registerForm = new Form(getText("r1"));
               registerForm.append(regUsername);
               registerForm.append(getText("r8"));
               registerForm.append(regEmail);
               registerForm.append(regPhone);
               registerForm.append(regPassword);
               registerForm.append(regRetype);
               registerForm.addCommand(registerCommand);
               registerForm.addCommand(backCommand);
               registerForm.setCommandListener(this);
               display.setCurrent(registerForm);
               return;
            }

            this.showMessage(0, getText("e1"), getText("e62"));
            return;
         }

         // Starts the deposit flow: opcode "10" and query "#10#". pendingResponse is preset to a
         // message body "#15#1#0#<text>#". Its field 2, "15", has type 5, field 5 is the text, and
         // because field 3 is "1" and field 4 is "0", submitGameForm leads from it back to the
         // menu. The server is contacted only after login.
         if (code == 9) {
            opcodePrefix = "1";
            screenTitle = getText("m10");
            opcode = opcodePrefix + "0";
            query = fieldSeparator + opcode + fieldSeparator;
            pendingResponse = "#15#1#0#" + getText("s62") + "#";
            launchMode = 2;
            this.showLoginForm();
            return;
         }

         // Same flow as the deposit one, with prefix "2", opcode "20", its own title and message,
         // and launchMode 3.
         if (code == 10) {
            opcodePrefix = "2";
            screenTitle = getText("m11");
            opcode = opcodePrefix + "0";
            query = fieldSeparator + opcode + fieldSeparator;
            pendingResponse = "#15#1#0#" + getText("m12") + "#";
            launchMode = 3;
            this.showLoginForm();
            return;
         }

         if (code == 11) {
            return;
         }

         if (code == 12) {
            Form infoForm = new Form(getText("i1"));

            try {
               Image logo = Image.createImage("/img/form_logo.png");
               infoForm.append(new ImageItem("", logo, ImageItem.LAYOUT_CENTER, ""));
            } catch (Exception ex) {
            }

            infoForm.append("\n");
            StringItem titleItem = new StringItem(null, getText("s0") + "\n" + getText("i2"));
            titleItem.setLayout(Item.LAYOUT_LEFT);
            infoForm.append(titleItem);
            StringItem firstItem = new StringItem(null, getText("i3"));
            firstItem.setLayout(Item.LAYOUT_LEFT);
            infoForm.append(firstItem);
            StringItem secondItem = new StringItem(null, getText("i4"));
            secondItem.setLayout(Item.LAYOUT_LEFT);
            infoForm.append(secondItem);
            infoForm.addCommand(backCommand);
            infoForm.setCommandListener(this);
            display.setCurrent(infoForm);
            return;
         }

         if (code == 13) {
            Form helpForm = new Form(getText("h1"));
            if (extendedHelp) {
               helpForm.append(getText("s0") + "\n" + getText("h2") + getText("h3") + getText("i3"));
            } else {
               helpForm.append(getText("s0") + "\n" + getText("h2") + getText("i3"));
            }

            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            display.setCurrent(helpForm);
            return;
         }

         // The toggle is saved at once so it survives restarts; the confirmation sound plays only
         // when sound has just been turned on.
         if (code == 14) {
            soundOn = !soundOn;
            this.saveSettings();
            currentCanvas = new MainCanvas(this);
            if (!soundOn) {
               currentCanvas.showForm(getText("s8"), getText("s9"), false);
            } else {
               currentCanvas.showForm(getText("s8"), getText("s10"), false);
            }

            display.setCurrent(currentCanvas);
            if (soundOn) {
               this.playSound(5);
            }

            return;
         }

         if (code == 15) {
            this.shutdownServices();
            this.destroyApp(false);
            return;
         }
      }

      // Registration request, opcode 5, submitted with tag 3. The e-mail is encrypted under a key
      // from a fixed label. Each later field uses a key that also mixes in an earlier value (the
      // lower-case e-mail, then the upper-case username), so every key depends on a value sent
      // before it.
      if (displayable == registerForm && command == registerCommand && this.validateRegistration()) {
         this.showWaitScreen(getText("s11"), false);
         StringBuffer request = new StringBuffer("opcode=5");
         request.append("&version=");
         request.append(gameVersion);
         request.append("&mail=");
         request.append(rc4EncodeForUrl(hashString("phonenum"), regEmail.getString().toLowerCase()));
         request.append("&username=");
         request.append(rc4EncodeForUrl(hashString("username" + regEmail.getString().toLowerCase()), regUsername.getString()));
         request.append("&password=");
         request.append(rc4EncodeForUrl(hashString("password" + regUsername.getString().toUpperCase()), regPassword.getString()));
         request.append("&number=");
         request.append(rc4EncodeForUrl(hashString("number" + regUsername.getString().toUpperCase()), regPhone.getString()));
         request.append("&lang_id=");
         request.append(language);
         request.append("" + extraParam);
         request.append("&midlet_version=" + midletVersion);
         IdleHandler.submit(3, request.toString());
         return;
      }

      if (displayable == loginForm && command == loginCommand) {
         String enteredName = usernameField.getString();
         String enteredPassword = passwordField.getString();
         // An empty entry forgets the stored password and its state.
         if (enteredPassword == null || enteredPassword.length() == 0) {
            password = null;
            passwordMode = 0;
         }

         // A field holding only '*' characters stands for the stored password.
         boolean masked = false;
         if (password != null && password.length() == enteredPassword.length()) {
            masked = true;

            for(int i = 0; i < enteredPassword.length(); ++i) {
               if (enteredPassword.charAt(i) != '*') {
                  masked = false;
                  break;
               }
            }
         }

         // Editing an accepted password marks it as changed (mode 2), so the next login form drops
         // it and starts empty.
         if (!masked && password != null && !password.equals(enteredPassword) && passwordMode == 1) {
            passwordMode = 2;
         }

         if (!masked) {
            password = enteredPassword;
         }

         // Usernames are kept upper-case and saved before validation, so even an entry rejected
         // below is remembered.
         username = enteredName.toUpperCase();
         this.saveSettings();
         if (enteredName.length() == 0) {
            this.showMessage(1, getText("e1"), getText("e3"));
            return;
         }

         if (enteredPassword.length() == 0) {
            this.showMessage(1, getText("e1"), getText("e4"));
            return;
         }

         // Both must be printable ASCII without spaces, codes 33 to 126.
         if (!isAsciiWord(enteredName.toUpperCase()) || !isAsciiText(enteredPassword)) {
            this.showMessage(1, getText("e1"), getText("e5"));
            return;
         }

         // waitingForReply makes a status 10 reply read as a wrong login instead of a plain
         // message.
         clearScreens();
         waitingForReply = true;
         // Play creates the game canvas and lets VideoPokerCanvas.resetSession begin the session.
         // Deposit and withdraw send the opcode prepared in their menu branch.
         if (launchMode == 1) {
            this.showWaitScreen(getText("s11"), false);
            gameEngine = new VideoPokerCanvas(this);
            VideoPokerCanvas.resetSession();
            return;
         }

         if (launchMode == 2) {
            this.sendGameRequest();
            return;
         }

         if (launchMode == 3) {
            this.sendGameRequest();
            return;
         }

         // Game status request, opcode 6, submitted with tag 4. Here the password is encrypted
         // under a key derived from the password itself.
         if (launchMode == 4) {
            this.showWaitScreen(getText("s11"), false);
            StringBuffer request = new StringBuffer("opcode=6");
            request.append("&version=");
            request.append(gameVersion);
            request.append("&lang_id=");
            request.append(language);
            request.append("&username=");
            request.append(rc4EncodeForUrl(hashString("username"), username));
            request.append("&hash=");
            request.append(rc4EncodeForUrl(hashString("password" + password), password));
            request.append("" + extraParam);
            request.append("&midlet_version=" + midletVersion);
            IdleHandler.submit(4, request.toString());
            return;
         }
      }

      // Back on a message canvas goes where returnAction points rather than straight to the menu.
      if (displayable == currentCanvas && command == backCommand && currentCanvas.isMessageShown()) {
         this.handleBackCommand();
         return;
      }

      // Selecting row n (counting from 1) sends step 2 with query "#<op>#n#"; the first row in the
      // deposit flow gives "#12#1#". There is no return, but the checks below reach a plain return
      // for a select command.
      if (displayable == resultList && command == List.SELECT_COMMAND) {
         resultForm = null;
         opcode = opcodePrefix + "2";
         query = fieldSeparator + opcode + fieldSeparator + (resultList.getSelectedIndex() + 1) + fieldSeparator;
         pendingResponse = responseBody;
         this.sendGameRequest();
      }

      if (displayable == resultForm && command == submitCommand) {
         this.submitGameForm();
         return;
      }

      // Only back and next reach showMainMenu at the end. Any other unmatched command is ignored,
      // except OK on the URL form.
      if (command != backCommand && command != nextCommand) {
         if (displayable == urlForm && command == urlOkCommand) {
            // A host containing '/' after its first character is refused with a message whose back
            // returns to the URL form (returnAction 6). Otherwise the saved path is kept and only
            // the host is replaced.
            if ((serverHost = urlField.getString()).indexOf('/') > 0) {
               this.showMessage(6, getText("e1"), getText("e5") + " : \"" + '/' + "\"");
               return;
            }

            serverUrl = "http://" + serverHost + serverPath;
            this.saveSettings();
            this.showMainMenu();
            return;
         }

         return;
      }

      this.showMainMenu();
   }

   /**
    * lastCommandTime is stamped first, so the key press that closed the message cannot trigger
    * another command within 500 ms.
    */
   public final void handleBackCommand() {
      lastCommandTime = System.currentTimeMillis();
      if (returnAction == 1) {
         this.showLoginForm();
      } else if (returnAction == 3) {
         this.submitGameForm();
      } else if (returnAction == 4) {
         resultList = null;
         System.gc();
         display.setCurrent(resultForm);
      } else if (returnAction == 5) {
         registerForm.setCommandListener(this);
         display.setCurrent(registerForm);
      } else if (returnAction == 6) {
         this.showUrlForm();
      } else if (returnAction == 11) {
         VideoPokerCanvas.resetSession();
      } else {
         this.showMainMenu();
      }

   }

   // Looks up a text by its key; entries are "key<TAB>text".
   public static String getText(String key) {
      // Linear scan in which the first match wins. An unknown key returns itself, so a missing
      // text shows its key; every entry must contain a tab, or substring throws.
      for(int i = 0; i < stringTable.length; ++i) {
         int tab = stringTable[i].indexOf('\t');
         if (key.equals(stringTable[i].substring(0, tab))) {
            return stringTable[i].substring(tab + 1);
         }
      }

      return key;
   }

   /**
    * Drops the references to all screens and to the game engine, releasing its images, so memory
    * can be reclaimed before the caller builds the next screen. When a client exists it also calls
    * IdleHandler.reset.
    */
   private static void clearScreens() {
      loginForm = null;
      usernameField = null;
      passwordField = null;
      urlForm = null;
      urlField = null;
      mainMenu = null;
      currentCanvas = null;
      if (serverClient != null) {
         IdleHandler.reset();
      }

      if (gameEngine != null) {
         VideoPokerCanvas.releaseImages();
         gameEngine = null;
      }

      resultList = null;
      System.gc();
   }

   /**
    * Clears all screens, then calls IdleHandler.shutdown when a client exists and drops the
    * reference to it.
    */
   private void shutdownServices() {
      clearScreens();
      if (serverClient != null) {
         IdleHandler.shutdown();
         serverClient = null;
      }

      if (gameEngine != null) {
         VideoPokerCanvas.shutdown();
         gameEngine = null;
      }

   }

   /**
    * Same effect as the quit menu entry, for callers outside this class.
    */
   public final void quitApp() {
      this.shutdownServices();
      this.destroyApp(false);
   }

   /**
    * The password field is masked only in mode 1. A changed password (mode 2) is dropped first, so
    * the field starts empty. Both fields allow 20 characters, and a missing logo resource is
    * ignored.
    */
   private void showLoginForm() {
      usernameField = new TextField(getText("s3"), username, 20, TextField.ANY);
      if (passwordMode == 2) {
         password = null;
         passwordMode = 0;
      }

      if (passwordMode == 1) {
         passwordField = new TextField(getText("s4"), password, 20, TextField.PASSWORD);
      } else {
         passwordField = new TextField(getText("s4"), password, 20, TextField.ANY);
      }

      loginForm = new Form(getText("s2"));

      try {
         Image logo = Image.createImage("/img/form_logo.png");
         ImageItem logoItem = new ImageItem("", logo, ImageItem.LAYOUT_CENTER, "");
         loginForm.append(logoItem);
      } catch (Exception ex) {
      }

      loginForm.append(usernameField);
      loginForm.append(passwordField);
      loginForm.addCommand(loginCommand);
      loginForm.addCommand(backCommand);
      loginForm.setCommandListener(this);
      display.setCurrent(loginForm);
   }

   private static MidiPlayerThread soundPlayer;
   public static IdleHandler serverClient;
   private static Thread engineThread;

   /**
    * Stops any playing track first, so at most one MidiPlayerThread plays at a time; with sound
    * off the call only stops playback.
    */
   public final void playSound(int track) {
      if (soundPlayer != null) {
         MidiPlayerThread.stopPlayer();
         soundPlayer = null;
      }

      if (soundOn) {
         soundPlayer = new MidiPlayerThread(this, track);
         soundPlayer.start();
      }

   }

   /**
    * showMessage calls this so that no track keeps playing behind a message.
    */
   public static void stopSound() {
      if (soundPlayer != null) {
         MidiPlayerThread.stopPlayer();
         soundPlayer = null;
      }

   }

   /**
    * Keeps one record per store: the newest record is deleted, then the value is added in writeUTF
    * form (a two-byte length, then modified UTF-8). Errors are swallowed, so a failed save leaves
    * the old record or none without notice.
    */
   private static void saveRecord(String name, String value) {
      RecordStore store = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() > 0) {
            store.deleteRecord(store.getNextRecordID() - 1);
         }

         out.writeUTF(value);
         byte[] data = bytes.toByteArray();
         if (store.getNumRecords() > 0) {
            store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
      } catch (Exception ex) {
      } finally {
         try {
            store.closeRecordStore();
            out.close();
         } catch (Exception ex) {
         }

      }

   }

   /**
    * Reads the record with the highest id assigned so far, which is the one saveRecord added last.
    * Opening with create set turns a missing store into an empty one, read as null; any failure
    * also yields null.
    */
   private static String readRecord(String name) {
      RecordStore store = null;
      String value = null;

      try {
         store = RecordStore.openRecordStore(name, true);
         int count = store.getNumRecords();
         if (count <= 0) {
            value = null;
         } else {
            try {
               byte[] data = store.getRecord(store.getNextRecordID() - 1);
               DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
               value = in.readUTF();
            } catch (InvalidRecordIDException ex) {
            }
         }
      } catch (Exception ex) {
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception ex) {
         }

      }

      return value;
   }

   /**
    * Without a settings record, values are taken from fallback records, every record store is
    * deleted, and saveSettings writes the current values in the current layout. With a settings
    * record, the settings and then the state record are parsed. A malformed tab-separated string
    * throws out of this method.
    */
   private void loadSettings() {
      String settings;
      if ((settings = readRecord(settingsRecord)) == null) {
         try {
            String legacy;
            // Tries four fallback stores in turn, then separate username and password stores; a
            // password found there counts as accepted.
            if ((legacy = readRecord("")) != null) {
               parseSettings(legacy);
            } else if ((legacy = readRecord("")) != null) {
               parseSettings(legacy);
            } else if ((legacy = readRecord("")) != null) {
               parseSettings(legacy);
            } else if ((legacy = readRecord("")) != null) {
               parseSettings(legacy);
            } else {
               if ((legacy = readRecord("username")) != null) {
                  username = legacy;
               }

               if ((legacy = readRecord("password")) != null) {
                  password = legacy;
                  passwordMode = 1;
                  rememberLogin = 1;
               }
            }
         } catch (Exception ex) {
         }

         try {
            // Deletes every store of the suite, including the ones just read; the saveSettings
            // call below recreates the settings and state records.
            String[] stores = RecordStore.listRecordStores();

            for(int i = 0; i < stores.length; ++i) {
               RecordStore.deleteRecordStore(stores[i]);
            }
         } catch (Exception ex) {
         }

         this.saveSettings();
      } else {
         // Settings record: username, encrypted password and password mode, tab separated.
         int end = settings.indexOf("\t");
         username = settings.substring(0, end);
         // A single space stands for none, matching what saveSettings writes for null.
         if (username.equals(" ")) {
            username = null;
         }

         int start = end;
         end = settings.indexOf("\t", start + 1);
         password = settings.substring(start + 1, end);
         if (password.equals(" ")) {
            password = null;
         }

         start = end;
         end = settings.indexOf("\t", start + 1);
         String field = settings.substring(start + 1, end);
         // Any mode text other than "0" or "1" loads as 2.
         passwordMode = 2;
         if (field.equals("0")) {
            passwordMode = 0;
         }

         if (field.equals("1")) {
            passwordMode = 1;
         }

         start = end;
         end = settings.indexOf("\t", start + 1);
         // The password is decrypted only when a fourth tab follows, which saveSettings always
         // writes. The key is hashed from the username, as when saving.
         if (password != null && end > 0) {
            password = rc4Decode(hashString(username), urlDecode(password));
         }

         String state;
         if ((state = readRecord(stateRecord)) == null) {
            return;
         }

         end = state.indexOf("\t");
         field = state.substring(0, end);
         // Only "1" turns sound on; anything else turns it off.
         if (field.equals("1")) {
            soundOn = true;
         } else {
            soundOn = false;
         }

         start = end;
         end = state.indexOf("\t", start + 1);
         field = state.substring(start + 1, end);
         rememberLogin = 0;
         if (field.equals("0")) {
            rememberLogin = 0;
         }

         if (field.equals("1")) {
            rememberLogin = 1;
         }

         for(int i = 0; i < definedDealKeys.length; ++i) {
            start = end;
            end = state.indexOf("\t", start + 1);
            definedDealKeys[i] = Integer.parseInt(state.substring(start + 1, end));
         }

         for(int i = 0; i < definedExitKeys.length; ++i) {
            start = end;
            end = state.indexOf("\t", start + 1);
            definedExitKeys[i] = Integer.parseInt(state.substring(start + 1, end));
         }

         start = end;
         end = state.indexOf("\t", start + 1);
         // The stored URL replaces the property one and is split again for the URL form.
         serverUrl = state.substring(start + 1, end);
         parseServerUrl(serverUrl);
         start = end;
         end = state.indexOf("\t", start + 1);
         accountLevel = Integer.parseInt(state.substring(start + 1, end));
         start = end;
         end = state.indexOf("\t", start + 1);
         field = state.substring(start + 1, end);
         if (field.equals("0")) {
            fastMode = false;
         }

         if (field.equals("1")) {
            fastMode = true;
         }

         start = end;
         // The last field needs its trailing tab too, or indexOf returns -1 and substring throws.
         refreshCount = Integer.parseInt(state.substring(start + 1, state.indexOf("\t", start + 1)));
      }

   }

   /**
    * Reads a fallback record: two leading fields are skipped, then username and password follow,
    * with a single space meaning none. Any password found there is taken as remembered and
    * accepted.
    */
   private static void parseSettings(String record) {
      int end = record.indexOf("\t");
      record.substring(0, end);
      int start = end;
      end = record.indexOf("\t", start + 1);
      record.substring(start + 1, end);
      start = end;
      end = record.indexOf("\t", start + 1);
      username = record.substring(start + 1, end);
      if (username.equals(" ")) {
         username = null;
      }

      start = end;
      password = record.substring(start + 1, record.indexOf("\t", start + 1));
      if (password.equals(" ")) {
         password = null;
      }

      if (password != null) {
         passwordMode = 1;
         rememberLogin = 1;
      }

   }

   /**
    * Writes both records in the layout loadSettings reads. The settings record holds the username
    * or a space, the password, the mode and two tabs, so a remembered login looks like
    * "BOB\t<encrypted>\t1\t\t".
    */
   public final void saveSettings() {
      String settings = "";
      if (username != null) {
         settings = settings + username + "\t";
      } else {
         settings = settings + " \t";
      }

      // Only an accepted password is stored, encrypted under the username's hash. Modes 0 and 2
      // store a space, so a changed password is never written.
      if (passwordMode == 1 && password != null) {
         settings = settings + rc4EncodeForUrl(hashString(username), password) + "\t";
      } else {
         settings = settings + " \t";
      }

      settings = settings + Integer.toString(passwordMode) + "\t\t";
      saveRecord(settingsRecord, settings);
      String state = "";
      if (soundOn) {
         state = state + "1\t";
      } else {
         state = state + "0\t";
      }

      state = state + Integer.toString(rememberLogin) + "\t";

      for(int i = 0; i < definedDealKeys.length; ++i) {
         state = state + Integer.toString(definedDealKeys[i]) + "\t";
      }

      for(int i = 0; i < definedExitKeys.length; ++i) {
         state = state + Integer.toString(definedExitKeys[i]) + "\t";
      }

      // A link from the server takes precedence over serverUrl, so loadSettings reads it back as
      // serverUrl on the next start.
      if (customUrl != null && customUrl.length() > 0) {
         state = state + customUrl + "\t";
      } else {
         state = state + serverUrl + "\t";
      }

      // While accountLevel is 0, every save raises it to the current passwordMode, so the first
      // accepted login (mode 1) adds the extra menu entries.
      if (accountLevel == 0) {
         accountLevel = passwordMode;
      }

      state = state + Integer.toString(accountLevel) + "\t";
      if (fastMode) {
         state = state + "1\t";
      } else {
         state = state + "0\t";
      }

      state = state + Integer.toString(refreshCount) + "\t";
      saveRecord(stateRecord, state);
   }

   /**
    * Every message clears all other screens and stops sound; action becomes returnAction for the
    * back command.
    */
   public final void showMessage(int action, String title, String message) {
      clearScreens();
      stopSound();
      returnAction = action;
      currentCanvas = new MainCanvas(this);
      currentCanvas.showMessage(title, message);
      display.setCurrent(currentCanvas);
   }

   /**
    * Turns '+' into a space and each %XX into the char with that hex value, one char per byte, so
    * "a+b%2Cc" gives "a b,c". A '%' without two hex digits after it throws. Multi-byte sequences
    * stay as separate chars, which is the form rc4Decode expects.
    */
   public static String urlDecode(String text) {
      text = text.replace('+', ' ');
      String result = "";

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == '%') {
            int code = Integer.parseInt(text.substring(i + 1, i + 3), 16);
            result = result + (char)code;
            i += 2;
         } else {
            result = result + text.substring(i, i + 1);
         }
      }

      return result;
   }

   /**
    * Keeps ASCII letters and digits and writes every other char as '%' plus its upper-case hex
    * code, so "ab c.d" becomes "ab%20c%2Ed".
    */
   private static String urlEncode(String text) {
      String result = "";

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')) {
            String hex = Integer.toString(ch, 16);
            result = result + "%" + hex.toUpperCase();
         } else {
            result = result + text.substring(i, i + 1);
         }
      }

      return result;
   }

   /**
    * Hex digest from StringEncoder, used throughout as an RC4 key; the digest's characters
    * themselves feed the key schedule.
    */
   public static String hashString(String text) {
      StringEncoder encoder = new StringEncoder(text);
      String hash = encoder.digestHex();
      return hash;
   }

   // RC4-encrypts the modified UTF-8 form of text and URL-encodes the result.
   public static String rc4EncodeForUrl(String key, String text) {
      String result = "";
      int[] keyBytes = new int[256];
      int[] state = new int[256];
      int keyLength = key.length();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(text.length());

      try {
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeUTF(text);
         out.close();
      } catch (Exception ex) {
      }

      byte[] encoded = buffer.toByteArray();
      // writeUTF's two-byte length prefix is dropped, leaving only the encoded bytes, widened to
      // 0..255.
      int[] data = new int[encoded.length - 2];

      for(int i = 2; i < encoded.length; ++i) {
         data[i - 2] = encoded[i] >= 0 ? encoded[i] : encoded[i] + 256;
      }

      int dataLength = data.length;

      // Key characters repeat cyclically to fill 256 entries. rc4Decode runs the same schedule, so
      // the same key yields the same keystream there.
      for(int i = 0; i < 256; ++i) {
         keyBytes[i] = key.charAt(i % keyLength);
         state[i] = i;
      }

      int j = 0;

      for(int i = 0; i < 256; ++i) {
         j = (j + state[i] + keyBytes[i]) % 256;
         state[i] ^= state[j];
         state[j] ^= state[i];
         state[i] ^= state[j];
      }

      int x = 0;
      int y = 0;

      for(int n = 0; n < dataLength; ++n) {
         x = (x + 1) % 256;
         y = (y + state[x]) % 256;
         state[x] ^= state[y];
         state[y] ^= state[x];
         state[x] ^= state[y];
         int keyStream = state[(state[x] + state[y]) % 256];
         int value = data[n] ^ keyStream;
         char ch = (char)value;
         // Builds URL-safe output: chars of the plain set are copied, a space becomes '+', and any
         // other byte becomes '%' with two lower-case hex digits, so 10 gives "%0a" and 200 gives
         // "%c8". urlDecode reverses this.
         boolean plain = false;
         if (65 <= value && value <= 90) {
            plain = true;
            result = result + ch;
         }

         if (97 <= value && value <= 122) {
            plain = true;
            result = result + ch;
         }

         if (49 <= value && value <= 57) {
            plain = true;
            result = result + ch;
         }

         if (value == 95 || value == 45 || value == 46) {
            plain = true;
            result = result + ch;
         }

         if (value == 32) {
            result = result + "+";
            plain = true;
         }

         if (!plain) {
            if (Integer.toHexString(value).length() < 2) {
               result = result + "%0" + Integer.toHexString(value);
            } else {
               result = result + "%" + Integer.toHexString(value);
            }
         }
      }

      return result;
   }

   // RC4-decrypts text and reads the result as modified UTF-8.
   public static String rc4Decode(String key, String text) {
      String result = "";

      try {
         int[] keyBytes = new int[256];
         int[] state = new int[256];
         int keyLength = key.length();
         int textLength = text.length();

         for(int i = 0; i < 256; ++i) {
            keyBytes[i] = key.charAt(i % keyLength);
            state[i] = i;
         }

         int j = 0;

         for(int i = 0; i < 256; ++i) {
            j = (j + state[i] + keyBytes[i]) % 256;
            state[i] ^= state[j];
            state[j] ^= state[i];
            state[i] ^= state[j];
         }

         int x = 0;
         int y = 0;

         // Each input char is one byte, as urlDecode produces, and is XORed with one keystream
         // value.
         for(int n = 0; n < textLength; ++n) {
            x = (x + 1) % 256;
            y = (y + state[x]) % 256;
            state[x] ^= state[y];
            state[y] ^= state[x];
            state[x] ^= state[y];
            int keyStream = state[(state[x] + state[y]) % 256];
            char ch = (char)(text.charAt(n) ^ keyStream);
            result = result + ch;
         }
      } catch (Exception ex) {
      }

      // The decrypted chars are turned back into bytes behind a two-byte length and read with
      // readUTF, which reverses the encoder's modified UTF-8 step. If that read fails, the raw
      // decrypted chars are returned.
      byte[] data = new byte[result.length() + 2];
      ByteArrayOutputStream lengthBuffer = new ByteArrayOutputStream(2);

      try {
         DataOutputStream out = new DataOutputStream(lengthBuffer);
         out.writeShort(result.length());
      } catch (IOException ex) {
      }

      byte[] lengthBytes = lengthBuffer.toByteArray();
      data[0] = lengthBytes[0];
      data[1] = lengthBytes[1];

      for(int i = 0; i < data.length - 2; ++i) {
         data[i + 2] = (byte)(result.charAt(i) >= 128 ? result.charAt(i) - 256 : result.charAt(i));
      }

      ByteArrayInputStream input = new ByteArrayInputStream(data);

      try {
         DataInputStream in = new DataInputStream(input);
         result = in.readUTF();
      } catch (Exception ex) {
      }

      return result;
   }

   private static boolean isAsciiText(String text) {
      // Accepts only printable ASCII without space, codes 33 to 126; an empty string passes.
      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) < 33 || text.charAt(i) > '~') {
            return false;
         }
      }

      return true;
   }

   private static boolean isAsciiWord(String text) {
      // Same 33 to 126 rule; callers pass upper-cased usernames.
      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) < 33 || text.charAt(i) > '~') {
            return false;
         }
      }

      return true;
   }

   /**
    * Waits at least millis, sleeping 10 ms at a time and yielding between sleeps. Interruptions
    * are swallowed, and the wait goes on until the time has passed.
    */
   static void sleepMillis(long millis) {
      long start = System.currentTimeMillis();

      while(System.currentTimeMillis() - start < millis) {
         try {
            Thread.yield();
            Thread.sleep(10L);
         } catch (Exception ex) {
         }
      }

   }

   private void showWaitScreen(String message, boolean cancellable) {
      // Each wait screen is a fresh MainCanvas drawn with showPayForm; cancellable is passed
      // through.
      currentCanvas = new MainCanvas(this);
      currentCanvas.showPayForm(getText("s0"), message, cancellable);
      display.setCurrent(currentCanvas);
   }

   /**
    * Builds the game request from the static opcode and query, then submits it with tag 2, first
    * clearing the previous result screens, fetch flags and image. Username and password are
    * encrypted under keys from fixed labels.
    */
   private void sendGameRequest() {
      resultList = null;
      resultForm = null;
      imageMode = false;
      logoImage = null;
      urlMode = false;
      this.showWaitScreen(getText("s11"), true);
      StringBuffer request = new StringBuffer();
      request.append("game_id=");
      request.append(gameId);
      request.append("&opcode=");
      request.append(opcode);
      request.append("&lang_id=");
      request.append(language);
      request.append("&version=");
      request.append(gameVersion);
      request.append("&username=");
      request.append(rc4EncodeForUrl(hashString("username"), username));
      request.append("&password=");
      request.append(rc4EncodeForUrl(hashString("password"), password));
      // Opcodes 14 and 24 (form submissions) encrypt the query under the password-and-counter key;
      // every other opcode only URL-encodes it.
      if (!"14".equals(opcode) && !"24".equals(opcode)) {
         request.append("&query=");
         request.append(urlEncode(query));
      } else {
         request.append("&query=");
         request.append(rc4EncodeForUrl(hashString(password + hashCounter), query));
      }

      // Opcodes 10 and 20, which start a flow, key the hash with the password alone and add
      // version and language. Later steps key it with password + hashCounter.
      if (!"10".equals(opcode) && !"20".equals(opcode)) {
         request.append("&hash=");
         request.append(rc4EncodeForUrl(hashString(password + hashCounter), password + username.toUpperCase()));
      } else {
         request.append("&hash=");
         request.append(rc4EncodeForUrl(hashString(password), password + username.toUpperCase() + gameVersion + language));
      }

      request.append("" + extraParam);
      request.append("&midlet_version=" + midletVersion);
      IdleHandler.submit(2, request.toString());
   }

   /**
    * Handles replies to game requests. The bare words "img" and "url" follow an image or link
    * fetch and redraw the parked body with that fetch marked done. Any other reply must read
    * "<x>|status|message|counter|link|body|". Status 0 is success, status 10 shows the server's
    * message, and anything else is a data error.
    */
   public final void handleServerReply(String reply) {
      if ("img".equals(reply)) {
         imageMode = true;
         responseBody = pendingResponse;
         this.showServerReply();
         return;
      }

      if ("url".equals(reply)) {
         urlMode = true;
         responseBody = pendingResponse;
         this.showServerReply();
         return;
      }

      if (reply == null || reply.equals("")) {
         this.showMessage(0, getText("e1"), getText("e2"));
         return;
      }

      responseBody = "";
      String status;
      String message;
      String counter;
      String link;

      // Reply fields are separated by '|'.
      try {
         int end = reply.indexOf('|', 0);
         reply.substring(0, end);
         int start = end + 1;
         end = reply.indexOf('|', start);
         status = reply.substring(start, end);
         start = end + 1;
         end = reply.indexOf('|', start);
         message = reply.substring(start, end);
         start = end + 1;
         end = reply.indexOf('|', start);
         counter = reply.substring(start, end);
         start = end + 1;
         end = reply.indexOf('|', start);
         link = reply.substring(start, end);
         start = end + 1;
         responseBody = reply.substring(start, reply.indexOf('|', start));
      } catch (Exception ex) {
         this.showMessage(0, getText("e1"), getText("e6"));
         return;
      }

      // The first accepted reply turns on password remembering and saves it.
      if (status.equals("0")) {
         if (passwordMode != 1) {
            passwordMode = 1;
            this.saveSettings();
         }

         // The counter is decrypted with the password's key and then keys the body. For example,
         // counter 7 decrypts the body with hashString(password + 7) and, after the increment
         // below, leaves hashCounter at 8 for the next request.
         hashCounter = Integer.parseInt(rc4Decode(hashString(password), urlDecode(counter)));
         responseBody = rc4Decode(hashString(password + hashCounter), urlDecode(responseBody));
         responseBody = responseBody.replace('\n', ' ');
         responseBody = responseBody.replace('\r', ' ');

         try {
            if (link.length() > 0) {
               if ("http://".equals(link.substring(0, 7))) {
                  customUrl = link;
               } else {
                  customUrl = rc4Decode(hashString(password + hashCounter), urlDecode(link));
               }

               this.saveSettings();
            }
         } catch (Exception ex) {
         }

         // The counter moves on once per accepted reply, so each request uses a new key.
         ++hashCounter;
         this.showServerReply();
      } else if (status.equals("10")) {
         // During a login a status 10 reply leads back to the login form; otherwise it is a plain
         // message leading to the menu.
         if (waitingForReply) {
            waitingForReply = false;
            this.showMessage(1, getText("e26"), message);
         } else {
            this.showMessage(0, getText("e30"), message);
         }

      } else {
         this.showMessage(0, getText("e1"), getText("e6"));
      }
   }

   /**
    * Renders responseBody by its type, which is the second '#' field without its first digit:
    * "#13#..." is type 3. Type 1 is a list of count entries, type 3 a form of count six-field
    * items, and type 5 a message (field 5) whose back runs submitGameForm. A form with an image or
    * link field is left half-built while that fetch runs, and is rebuilt from scratch when
    * handleServerReply receives "img" or "url".
    */
   private void showServerReply() {
      resultList = null;
      resultForm = null;
      System.gc();
      String type = splitField(responseBody, fieldSeparator, 2);
      int count;
      // Type 1 example: "#11#2#A#B#" yields a list with rows A and B, the first one selected.
      if ("1".equals(type.substring(1))) {
         resultList = new List(screenTitle, List.IMPLICIT);
         count = Integer.parseInt(splitField(responseBody, fieldSeparator, 3));

         for(int i = 1; i <= count; ++i) {
            resultList.append(splitField(responseBody, fieldSeparator, i + 3), null);
         }

         resultList.addCommand(nextCommand);
         resultList.setCommandListener(this);
         resultList.setSelectedIndex(0, true);
         display.setCurrent(resultList);
      }

      if ("3".equals(type.substring(1))) {
         resultForm = new Form(screenTitle);
         count = Integer.parseInt(splitField(responseBody, fieldSeparator, 3));

         // Each form item takes six fields.
         for(int i = 0; i < count; ++i) {
            int base = i * 6 + 3;
            String label = splitField(responseBody, fieldSeparator, base + 1) + ": ";
            String value = splitField(responseBody, fieldSeparator, base + 2);
            String kind = splitField(responseBody, fieldSeparator, base + 3);
            String editable = splitField(responseBody, fieldSeparator, base + 4);
            splitField(responseBody, fieldSeparator, base + 5);
            String maxLength = splitField(responseBody, fieldSeparator, base + 6);
            if ("2".equals(kind)) {
               // The first pass parks the body and fetches the field's value with tag 6; the
               // rebuild after "img" reaches this point with imageMode set.
               if (!imageMode) {
                  pendingResponse = responseBody;
                  this.showWaitScreen(getText("s11"), true);
                  IdleHandler.submit(6, value);
                  return;
               }

               // Without an image, the label and the editable field's text stand in for it. With
               // one, label, cropped image and line break make three items, and submitGameForm's
               // index step counts on that.
               if (logoImage == null) {
                  resultForm.append(label + editable);
               } else {
                  resultForm.append(label + "\n");

                  try {
                     resultForm.append(getCroppedImage(logoImage, maxImageWidth - maxImageWidth / 10, screenSize - screenSize / 10));
                  } catch (Exception ex) {
                     resultForm.append(editable);
                  }

                  resultForm.append("\n");
               }
            } else if ("3".equals(kind)) {
               // Link fields are fetched once with tag 7 and add no item to the form.
               if (!urlMode) {
                  pendingResponse = responseBody;
                  this.showWaitScreen(getText("s11"), true);
                  IdleHandler.submit(7, value);
                  return;
               }
            } else {
               int constraints;
               // Numeric input applies only to kind 0 fields of at most ten chars. Longer kind 0
               // fields accept any text, and submitGameForm checks their digits.
               if ("0".equals(kind) && Integer.parseInt(maxLength) <= 10) {
                  constraints = TextField.NUMERIC;
               } else {
                  constraints = TextField.ANY;
               }

               // Editable "0" shows read-only text; submitGameForm sends that item's whole text
               // back.
               if ("0".equals(editable)) {
                  resultForm.append(label + value + "\n");
               } else {
                  // On refresh the user's last entries come back from query. Item i is field i+4
                  // of "#op#count#v0#v1#", so item 0 gets v0.
                  if (refreshRequested) {
                     value = splitField(query, fieldSeparator, i + 4);
                  }

                  TextField field = new TextField(label, value, Integer.parseInt(maxLength), constraints);
                  resultForm.append(field);
               }
            }
         }

         // The refresh flag applies to one build only.
         refreshRequested = false;
         resultForm.addCommand(submitCommand);
         resultForm.addCommand(nextCommand);
         resultForm.setCommandListener(this);
         display.setCurrent(resultForm);
      }

      if ("5".equals(type.substring(1))) {
         this.showMessage(3, screenTitle, splitField(responseBody, fieldSeparator, 5));
      }

   }

   // Crops the image around its centre to fit into maxWidth x maxHeight.
   private static Image getCroppedImage(Image image, int maxWidth, int maxHeight) {
      // Example: a 300x200 image fitted into 216x288 gives a 216x200 copy drawn 42 pixels to the
      // left, keeping the middle of the width. Anchor 20 is TOP|LEFT.
      if (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight) {
         return image;
      } else {
         int width = image.getWidth() <= maxWidth ? image.getWidth() : maxWidth;
         int height = image.getHeight() <= maxHeight ? image.getHeight() : maxHeight;
         int offsetX = image.getWidth() <= maxWidth ? 0 : (image.getWidth() - maxWidth) / 2;
         int offsetY = image.getHeight() <= maxHeight ? 0 : (image.getHeight() - maxHeight) / 2;
         Image cropped = Image.createImage(width, height);
         cropped.getGraphics().drawImage(image, -offsetX, -offsetY, 20);
         return cropped;
      }
   }

   private void showFormError(String message) {
      // Back from a form error (returnAction 4) returns to the unchanged form so the user can
      // correct it.
      this.showMessage(4, screenTitle, message);
   }

   /**
    * Called from the form's submit command and from back on a type 5 message. On a message body,
    * field 3 "0" means refresh and redraws the parked form with the last entries, field 4 "1"
    * requests step 6, and anything else opens the menu. On a form, each item's value is collected
    * in order into "#<prefix>4#count#v0#...#" and sent; the first invalid field stops this with a
    * message.
    */
   private void submitGameForm() {
      resultList = null;
      System.gc();
      if ("5".equals(splitField(responseBody, fieldSeparator, 2).substring(1))) {
         if ("0".equals(splitField(responseBody, fieldSeparator, 3))) {
            refreshRequested = true;
            responseBody = pendingResponse;
            this.showServerReply();
         } else if ("1".equals(splitField(responseBody, fieldSeparator, 4))) {
            opcode = opcodePrefix + "6";
            query = fieldSeparator + opcode + fieldSeparator;
            pendingResponse = responseBody;
            this.sendGameRequest();
         } else {
            this.showMainMenu();
         }

      } else {
         opcode = opcodePrefix + "4";
         // The query starts with the opcode and the item count taken from the body.
         query = fieldSeparator + opcode + fieldSeparator + splitField(responseBody, fieldSeparator, 3) + fieldSeparator;
         pendingResponse = responseBody;
         int count = Integer.parseInt(splitField(responseBody, fieldSeparator, 3));
         // An image field put three items on the form (one without its image), a link none.
         int itemIndex = 0;

         for(int i = 0; i < count; ++i) {
            int base = i * 6 + 3;
            String label = splitField(responseBody, fieldSeparator, base + 1);
            String kind = splitField(responseBody, fieldSeparator, base + 3);
            String editable = splitField(responseBody, fieldSeparator, base + 4);
            String minLength = splitField(responseBody, fieldSeparator, base + 5);
            String maxLength = splitField(responseBody, fieldSeparator, base + 6);
            // Read-only items return their displayed text.
            if ("0".equals(editable)) {
               StringItem item = (StringItem)resultForm.get(itemIndex);
               String text = item.getText();
               query = query + text + fieldSeparator;
            } else if (!"2".equals(editable)) {
               TextField field = (TextField)resultForm.get(itemIndex);
               String value = field.getString();

               for(int j = 0; j < value.length(); ++j) {
                  // Only chars 32 to 126 are allowed, so spaces pass here; kind 0 fields accept
                  // digits only.
                  if (value.charAt(j) < 32 || value.charAt(j) > '~') {
                     this.showFormError(label + ": " + getText("s12") + " : \"" + value.charAt(j) + "\"");
                     return;
                  }

                  if ("0".equals(kind) && (value.charAt(j) < '0' || value.charAt(j) > '9')) {
                     this.showFormError(label + ": " + getText("s17") + ": \"" + value.charAt(j) + "\"");
                     return;
                  }
               }

               if (value.length() < Integer.parseInt(minLength) && value.length() == 0) {
                  this.showFormError(label + ": " + getText("s13"));
                  return;
               }

               // Equal minimum and maximum demand exactly that length; otherwise each bound is
               // checked with its own message.
               if (Integer.parseInt(minLength) == Integer.parseInt(maxLength) && value.length() != Integer.parseInt(minLength)) {
                  this.showFormError(label + ": " + getText("s33") + minLength + getText("s15"));
                  return;
               }

               if (Integer.parseInt(minLength) != Integer.parseInt(maxLength) && value.length() < Integer.parseInt(minLength)) {
                  this.showFormError(label + ": " + getText("s14") + minLength + getText("s15"));
                  return;
               }

               if (Integer.parseInt(minLength) != Integer.parseInt(maxLength) && value.length() > Integer.parseInt(maxLength)) {
                  this.showFormError(label + ": " + getText("s16") + maxLength + getText("s15"));
                  return;
               }

               // '#' and '|' are removed because they separate query fields and reply fields.
               String cleaned = replaceAll(value, "#", "");
               cleaned = replaceAll(cleaned, "|", "");
               query = query + cleaned + fieldSeparator;
            } else {
               query = query + fieldSeparator;
            }

            itemIndex += "3".equals(kind) ? 0 : "2".equals(kind) && logoImage != null ? 3 : 1;
         }

         this.sendGameRequest();
      }
   }

   /**
    * Replaces every non-overlapping occurrence, scanning left to right, so replaceAll("a#b#", "#",
    * "") gives "ab". With no match the original string is returned.
    */
   private static String replaceAll(String text, String target, String replacement) {
      String result = null;
      int start = 0;
      int found;

      for(; (found = text.indexOf(target, start)) >= 0; start = found + target.length()) {
         if (result == null) {
            result = text.substring(start, found) + replacement;
         } else {
            result = result + text.substring(start, found) + replacement;
         }
      }

      return result == null ? text : result + text.substring(start);
   }

   // Returns the field with the given 1-based index, or null if there is none.
   private static String splitField(String text, String separator, int index) {
      // Field 1 is the text before the first separator, so "#13#2#" has "" as field 1, "13" as
      // field 2 and "2" as field 3. The text after the last separator is the last field, "" here
      // as field 4. The index steps one char past each match, so the separator must be one char
      // long.
      int start = 0;
      int current = 1;
      int end;

      while((end = text.indexOf(separator, start)) >= 0 && index != current) {
         start = end + 1;
         ++current;
      }

      String field;
      if (index == current) {
         if (end >= 0) {
            field = text.substring(start, end);
         } else {
            field = text.substring(start);
         }
      } else {
         field = null;
      }

      return field;
   }

   /**
    * Lets canvases record user activity in lastActivityTime, as commandAction does.
    */
   public static void touchActivity() {
      lastActivityTime = System.currentTimeMillis();
   }

   /**
    * Tries system fonts from small plain up to large bold and keeps the last one whose height is
    * below maxHeight. Screens under 160 stop after the small fonts, under 208 after the medium
    * ones. If none fits, small plain is returned.
    */
   public static Font pickFont(int maxHeight) {
      Font best = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      Font candidate = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      if (candidate.getHeight() < maxHeight) {
         best = candidate;
      }

      if (screenSize < 160) {
         return best;
      } else {
         candidate = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
         if (candidate.getHeight() < maxHeight) {
            best = candidate;
         }

         candidate = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         if (candidate.getHeight() < maxHeight) {
            best = candidate;
         }

         if (screenSize < 208) {
            return best;
         } else {
            candidate = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            if (candidate.getHeight() < maxHeight) {
               best = candidate;
            }

            candidate = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            if (candidate.getHeight() < maxHeight) {
               best = candidate;
            }

            return best;
         }
      }
   }

   // Picks the largest font whose wrapped lines fit into width x height and stores the lines in result.
   public final Font wrapText(String text, String title, int width, int height, String[] result) {
      // result must hold at least 20 slots, since twenty lines are copied into it each time.
      String[] lines = new String[20];
      Font best = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      Font font = best;

      // Each step tries a larger font. The lines of step 0 are always copied, so result holds
      // lines even when no font fits.
      for(int step = 0; step < 6; ++step) {
         if (step == 0) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         }

         if (step == 1) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
         }

         if (step == 2) {
            if (screenSize < 160) {
               return best;
            }

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
         }

         if (step == 3) {
            if (screenSize < 160) {
               return best;
            }

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         }

         if (step == 4) {
            if (screenSize < 208) {
               return best;
            }

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
         }

         if (step == 5) {
            if (screenSize < 208) {
               return best;
            }

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
         }

         int wordStart = 0;
         String[] wrapped = new String[30];
         text = text.replace('\r', ' ');
         text = text.replace('\n', ' ');
         text = text.trim();
         String joined = null;

         // Shorten words that are wider than a line.
         while(true) {
            int space;
            String word;
            if ((space = text.indexOf(32, wordStart)) > 0) {
               word = text.substring(wordStart, space);
            } else {
               word = text.substring(wordStart);
            }

            // Halves the word until it fits, so "ABCDEFGH" may become "ABCD..." and then "ABC...".
            while(font.stringWidth(" " + word + " ") > width) {
               word = word.substring(0, word.length() / 2) + "...";
            }

            if (joined == null) {
               joined = word;
            } else {
               joined = joined + " " + word;
            }

            if (space <= 0) {
               break;
            }

            wordStart = space + 1;
         }

         // Greedy fill: each space ends a candidate line. While the text up to that space fits, it
         // is stored as the current line and remembered as lastBreak. The first candidate that is
         // too wide starts a new line after lastBreak and scans again from there.
         int lineStart = 0;
         int position = 0;
         int lastBreak = 0;
         int lineIndex = 0;

         while(position < joined.length()) {
            if ((position = joined.indexOf(32, position)) > 0) {
               if (font.stringWidth(joined.substring(lineStart, position)) < width) {
                  wrapped[lineIndex] = joined.substring(lineStart, position);
                  lastBreak = position;
               } else {
                  lineStart = lastBreak + 1;
                  position = lastBreak;
                  ++lineIndex;
               }

               ++position;
            } else {
               // The tail goes on the current line if it fits, otherwise on the next one.
               if (font.stringWidth(joined.substring(lineStart)) < width) {
                  wrapped[lineIndex] = joined.substring(lineStart);
               } else if (lineStart != lastBreak) {
                  wrapped[lineIndex + 1] = joined.substring(lastBreak + 1);
               }

               break;
            }
         }

         boolean fits = true;

         // Only the first 20 lines count and a null ends the copy; a line or title as wide as the
         // width or wider marks the font as not fitting.
         for(int i = 0; i < 20; ++i) {
            lines[i] = wrapped[i];
            if (wrapped[i] == null) {
               break;
            }

            if (font.stringWidth(wrapped[i]) >= width) {
               fits = false;
            }
         }

         if (title != null && font.stringWidth(title) >= width) {
            fits = false;
         }

         int totalHeight = 0;

         for(int i = 0; i < 20; ++i) {
            if (lines[i] == null) {
               break;
            }

            // Each line takes the font height plus one pixel.
            totalHeight += font.getHeight() + 1;
         }

         // A larger font that does not fit leaves result with the lines of the one before it.
         if (step > 0 && (!fits || totalHeight > height)) {
            return best;
         }

         System.arraycopy(lines, 0, result, 0, 20);
         if (!fits || totalHeight > height) {
            return best;
         }

         best = font;
      }

      return best;
   }

   /**
    * Checks the fields in form order (username, e-mail, mobile number, passwords) and stops at the
    * first failure with a message whose back leads to the register form (returnAction 5). The
    * username needs 3 to 16 printable chars. The e-mail needs more than five printable chars, must
    * not start or end with @ . , or ;, and needs an '@' after its first char with a '.' in the
    * part from '@'. The mobile number needs 7 to 14 digits. The password needs 6 to 16 printable
    * chars with a digit and both cases, and must equal the retype.
    */
   private boolean validateRegistration() {
      String name;
      if ((name = regUsername.getString()) != null && name.length() != 0) {
         if (!isAsciiWord(name.toUpperCase())) {
            this.showMessage(5, getText("e1"), getText("r2") + ": " + getText("e25"));
            return false;
         } else if (name.length() < 3) {
            this.showMessage(5, getText("e1"), getText("e24"));
            return false;
         } else if (name.length() > 16) {
            this.showMessage(5, getText("e1"), getText("e8"));
            return false;
         } else {
            String email;
            if ((email = regEmail.getString()) != null && email.length() > 5) {
               if (!isAsciiText(email)) {
                  this.showMessage(5, getText("e1"), getText("r3") + ": " + getText("e25"));
                  return false;
               } else if (!email.startsWith("@") && !email.startsWith(".") && !email.startsWith(",") && !email.startsWith(";") && !email.endsWith("@") && !email.endsWith(".") && !email.endsWith(",") && !email.endsWith(";")) {
                  int at;
                  if ((at = email.indexOf('@')) > 0) {
                     String domain;
                     if ((domain = email.substring(at)).indexOf('.') == -1 || domain.length() < 3) {
                        this.showMessage(5, getText("e1"), getText("e16"));
                        return false;
                     } else {
                        String phone;
                        if ((phone = regPhone.getString()) == null || phone.length() < 7) {
                           this.showMessage(5, getText("e1"), getText("e17"));
                           return false;
                        } else if (!isAsciiText(phone)) {
                           this.showMessage(5, getText("e1"), getText("r7") + ": " + getText("e25"));
                           return false;
                        } else if (phone.length() > 14) {
                           this.showMessage(5, getText("e1"), getText("e18"));
                           return false;
                        } else {
                           for(int i = 0; i < phone.length(); ++i) {
                              if (phone.charAt(i) < '0' || phone.charAt(i) > '9') {
                                 this.showMessage(5, getText("e1"), getText("r7") + ": " + getText("e25") + " : \"" + phone.charAt(i) + "\"");
                                 return false;
                              }
                           }

                           String newPassword = regPassword.getString();
                           String retyped = regRetype.getString();
                           if (newPassword != null && newPassword.length() != 0 && retyped != null && retyped.length() != 0) {
                              if (!isAsciiText(newPassword)) {
                                 this.showMessage(5, getText("e1"), getText("r4") + ": " + getText("e25"));
                                 return false;
                              } else if (newPassword.length() > 16) {
                                 this.showMessage(5, getText("e1"), getText("e9"));
                                 return false;
                              } else if (!newPassword.equals(retyped)) {
                                 this.showMessage(5, getText("e1"), getText("e15"));
                                 return false;
                              } else {
                                 boolean hasUpper = false;
                                 boolean hasLower = false;
                                 boolean hasDigit = false;

                                 char ch;
                                 for(int i = 0; i < newPassword.length(); ++i) {
                                    if (Character.isUpperCase(ch = newPassword.charAt(i))) {
                                       hasUpper = true;
                                    }

                                    if (Character.isLowerCase(ch)) {
                                       hasLower = true;
                                    }

                                    if (Character.isDigit(ch)) {
                                       hasDigit = true;
                                    }
                                 }

                                 if (newPassword.length() < 6) {
                                    this.showMessage(5, getText("e1"), getText("e11"));
                                    return false;
                                 } else if (!hasDigit) {
                                    this.showMessage(5, getText("e1"), getText("e13"));
                                    return false;
                                 } else if (!hasUpper || !hasLower) {
                                    this.showMessage(5, getText("e1"), getText("e12"));
                                    return false;
                                 } else {
                                    return true;
                                 }
                              }
                           } else {
                              this.showMessage(5, getText("e1"), getText("e4"));
                              return false;
                           }
                        }
                     }
                  } else {
                     this.showMessage(5, getText("e1"), getText("e16"));
                     return false;
                  }
               } else {
                  this.showMessage(5, getText("e1"), getText("e16"));
                  return false;
               }
            } else {
               this.showMessage(5, getText("e1"), getText("e16"));
               return false;
            }
         }
      } else {
         this.showMessage(5, getText("e1"), getText("e14"));
         return false;
      }
   }

   /**
    * Handles the registration reply, whose '|' fields have the status second and the message
    * third. Status 0 makes the registered name and password the login, marks the password accepted
    * and saves. Status 10 shows the server's message, with back leading to the register form. A
    * missing reply or any other status shows an error.
    */
   public final void handleDepositResponse(String reply) {
      if (reply == null) {
         this.showMessage(0, getText("e1"), getText("e2"));
      } else {
         String status;
         String message;

         try {
            int end = reply.indexOf('|', 0);
            reply.substring(0, end);
            int start = end + 1;
            end = reply.indexOf('|', start);
            status = reply.substring(start, end);
            start = end + 1;
            end = reply.indexOf('|', start);
            message = reply.substring(start, end);
            start = end + 1;
            end = reply.indexOf('|', start);
            reply.substring(start, end);
            start = reply.indexOf('|', end + 1) + 1;
            end = reply.indexOf('|', start);
            reply.substring(start, end);
         } catch (Exception ex) {
            this.showMessage(0, getText("e1"), getText("e6"));
            return;
         }

         if (status.equals("10")) {
            this.showMessage(5, getText("e1"), message);
         } else if (status.equals("0")) {
            username = regUsername.getString();
            password = regPassword.getString();
            if (passwordMode != 1) {
               passwordMode = 1;
            }

            this.saveSettings();
            this.showMessage(0, getText("r1"), getText("r6"));
         } else {
            this.showMessage(0, getText("e1"), getText("e6"));
         }
      }

   }

   /**
    * Handles the game status reply: status is the second '|' field, message the third and data the
    * sixth, so "x|0|m|c|l|d|" gives data "d". Status 11 shows a login error leading back to the
    * login form. Status 0 URL-decodes the data, decrypts it with the key from "gamedata" plus the
    * password, and shows it as a form.
    */
   public final void showGameStats(String reply) {
      if (reply == null) {
         this.showMessage(0, getText("e1"), getText("e2"));
      } else {
         String status;
         String message;
         String data;

         try {
            int end = reply.indexOf('|', 0);
            reply.substring(0, end);
            int start = end + 1;
            end = reply.indexOf('|', start);
            status = reply.substring(start, end);
            start = end + 1;
            end = reply.indexOf('|', start);
            message = reply.substring(start, end);
            start = end + 1;
            end = reply.indexOf('|', start);
            reply.substring(start, end);
            start = reply.indexOf('|', end + 1) + 1;
            end = reply.indexOf('|', start);
            data = reply.substring(start, end);
         } catch (Exception ex) {
            this.showMessage(0, getText("e1"), getText("e6"));
            return;
         }

         if (status.equals("11")) {
            this.showMessage(1, getText("e26"), message);
         } else if (status.equals("0")) {
            String decoded = urlDecode(data);
            gameData = rc4Decode(hashString("gamedata" + password), decoded);
            if (passwordMode != 1) {
               passwordMode = 1;
            }

            this.saveSettings();
            System.gc();
            Form statsForm = new Form(getText("m8"));
            if (gameData != null && !gameData.equals("")) {
               // Game data fields are separated by '#'; amounts are given in hundredths.
               try {
                  int end = gameData.indexOf('#', 0);
                  String firstAmount;
                  try {
                     // 12345 gives "123.45" and 5 gives "0.05": the remainder plus 100, shown
                     // without its first digit, always has two digits. A field that is not a
                     // number shows "xxx".
                     firstAmount = Integer.parseInt(gameData.substring(0, end)) / 100 + "." + (Integer.parseInt(gameData.substring(0, end)) % 100 + 100 + "").substring(1);
                  } catch (Exception ex) {
                     firstAmount = "xxx";
                  }

                  int start = end + 1;
                  end = gameData.indexOf('#', start);
                  String secondAmount;
                  try {
                     secondAmount = Integer.parseInt(gameData.substring(start, end)) / 100 + "." + (Integer.parseInt(gameData.substring(start, end)) % 100 + 100 + "").substring(1);
                  } catch (Exception ex) {
                     secondAmount = "xxx";
                  }

                  // Position and total follow, then two more amounts and a mode; mode "1" adds the
                  // jackpot and balance lines.
                  start = end + 1;
                  end = gameData.indexOf('#', start);
                  String position = gameData.substring(start, end);
                  start = end + 1;
                  end = gameData.indexOf('#', start);
                  String total = gameData.substring(start, end);
                  start = end + 1;
                  end = gameData.indexOf('#', start);
                  String thirdAmount;
                  try {
                     thirdAmount = Integer.parseInt(gameData.substring(start, end)) / 100 + "." + (Integer.parseInt(gameData.substring(start, end)) % 100 + 100 + "").substring(1);
                  } catch (Exception ex) {
                     thirdAmount = "xxx";
                  }

                  start = end + 1;
                  end = gameData.indexOf('#', start);
                  String fourthAmount;
                  try {
                     fourthAmount = Integer.parseInt(gameData.substring(start, end)) / 100 + "." + (Integer.parseInt(gameData.substring(start, end)) % 100 + 100 + "").substring(1);
                  } catch (Exception ex) {
                     fourthAmount = "xxx";
                  }

                  start = end + 1;
                  end = gameData.indexOf('#', start);
                  String mode = gameData.substring(start, end);
                  if (mode.equals("1")) {
                     statsForm.append(username + "\n" + getText("m8") + " " + username + ":\n" + getText("t2") + ":\n" + getText("t3") + ": " + fourthAmount + "\n" + getText("t4") + ": " + thirdAmount + "\n" + getText("t5") + " " + position + getText("t6") + total + "\n" + getText("t7") + "\n" + getText("t8") + ": " + firstAmount + "\n" + getText("t9") + ": " + secondAmount);
                  } else {
                     statsForm.append(username + "\n" + getText("m8") + " " + username + ":\n" + getText("t2") + "\n" + getText("t3") + ": " + fourthAmount + "\n" + getText("t4") + ": " + thirdAmount + "\n" + getText("t5") + " " + position + getText("t6") + total + "\n");
                  }
               } catch (Exception ex) {
                  this.showMessage(0, getText("e1"), getText("e6"));
               }
            } else {
               // Without data, the form shows zeros.
               statsForm.append(username + "\n" + getText("m8") + " " + username + ":\n" + getText("t2") + "\n" + getText("t3") + ": 000\n" + getText("t4") + ": 000\n" + getText("t5") + " 0" + getText("t6") + "0 " + getText("t7") + "\n" + getText("t8") + ": 0\n" + getText("t9") + ": 0");
            }

            statsForm.addCommand(backCommand);
            statsForm.setCommandListener(this);
            display.setCurrent(statsForm);
         } else {
            this.showMessage(0, getText("e1"), getText("e6"));
         }
      }
   }

   private static void parseServerUrl(String url) {
      try {
         int hostStart = url.indexOf('/', url.indexOf('/') + 1);
         int pathStart = url.indexOf('/', hostStart + 1);
         serverHost = url.substring(hostStart + 1, pathStart);
         serverPath = url.substring(pathStart);
      } catch (Exception ex) {
         serverHost = null;
         serverPath = null;
      }

   }

   /**
    * Prefills only the host; commandAction rebuilds serverUrl from the edited host and the saved
    * path.
    */
   private void showUrlForm() {
      urlForm = null;
      urlForm = new Form(getText("s60"));
      urlField = new TextField(getText("s60"), serverHost, 50, TextField.ANY);
      urlForm.append(urlField);
      urlForm.addCommand(urlOkCommand);
      urlForm.addCommand(backCommand);
      urlForm.setCommandListener(this);
      display.setCurrent(urlForm);
   }

   /**
    * Takes the part of the reply from five chars past the marker up to the next space, URL-decodes
    * it, decrypts it with the key from "url" and stores it as serverUrl. Without such a space, a
    * configuration error is shown.
    */
   public final void handleUrlRedirect(String reply) {
      int start;
      int end;
      if ((start = reply.indexOf("")) >= 0 && (end = reply.indexOf(' ', start + 5)) >= 0) {
         serverUrl = rc4Decode(hashString("url"), urlDecode(reply.substring(start + 5, end)));
         this.saveSettings();
         this.showMainMenu();
      } else {
         this.showMessage(0, getText("e1"), getText("e61"));
      }

   }

   /**
    * Arrow game actions never match unless the key is a digit, since MIDP devices may map digit
    * keys to arrow actions. Any other key is compared with definedExitKeys.
    */
   static boolean isDefinedExitKey(int keyCode, int gameAction) {
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || gameAction != Canvas.UP && gameAction != Canvas.DOWN && gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT) {
         for(int i = 0; i < definedExitKeys.length; ++i) {
            if (keyCode == definedExitKeys[i]) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Same rule, compared with definedDealKeys.
    */
   static boolean isDefinedDealKey(int keyCode, int gameAction) {
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || gameAction != Canvas.UP && gameAction != Canvas.DOWN && gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT) {
         for(int i = 0; i < definedDealKeys.length; ++i) {
            if (keyCode == definedDealKeys[i]) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Each isXxxKey method tests keyCode only against its fixed table and ignores game actions.
    */
   public static boolean isMenuKey(int keyCode) {
      for(int i = 0; i < menuKeys.length; ++i) {
         if (keyCode == menuKeys[i]) {
            return true;
         }
      }

      return false;
   }

   public static boolean isSelect1Key(int keyCode) {
      for(int i = 0; i < select1Keys.length; ++i) {
         if (keyCode == select1Keys[i]) {
            return true;
         }
      }

      return false;
   }

   public static boolean isSelect2Key(int keyCode) {
      for(int i = 0; i < select2Keys.length; ++i) {
         if (keyCode == select2Keys[i]) {
            return true;
         }
      }

      return false;
   }

   public static boolean isSelect3Key(int keyCode) {
      for(int i = 0; i < select3Keys.length; ++i) {
         if (keyCode == select3Keys[i]) {
            return true;
         }
      }

      return false;
   }

   public static boolean isSelect4Key(int keyCode) {
      for(int i = 0; i < select4Keys.length; ++i) {
         if (keyCode == select4Keys[i]) {
            return true;
         }
      }

      return false;
   }

   public static boolean isSelect5Key(int keyCode) {
      for(int i = 0; i < select5Keys.length; ++i) {
         if (keyCode == select5Keys[i]) {
            return true;
         }
      }

      return false;
   }

   public static boolean isConfirmKey(int keyCode) {
      for(int i = 0; i < confirmKeys.length; ++i) {
         if (keyCode == confirmKeys[i]) {
            return true;
         }
      }

      return false;
   }

   public static boolean isPayoutsKey(int keyCode) {
      for(int i = 0; i < payoutsKeys.length; ++i) {
         if (keyCode == payoutsKeys[i]) {
            return true;
         }
      }

      return false;
   }

   public static boolean isKeyHelpKey(int keyCode) {
      for(int i = 0; i < keyHelpKeys.length; ++i) {
         if (keyCode == keyHelpKeys[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Key-tab-text pairs read by getText. Lookup is by key and the first match wins, so the order
    * of entries does not matter.
    */
   private static String[] stringTable = new String[]{"m3\tPlay", "m4\tDefine keys", "m7\tPayouts", "m8\tGame status", "m9\tRegister", "m10\tDeposit", "m11\tWithdraw", "m12\tContact support", "m13\tInfo", "m14\tHelp", "m15\tSound on", "m16\tSound off", "m17\tQuit game", "m20\tConfirm", "c1\tLogin", "c2\tCancel", "c3\tExit", "c4\tDeal", "c5\tDraw", "c15\tCancel", "c16\tRegister", "c17\tRefresh", "c18\tYes", "s0\tJacksOrBetterGS", "s1\tPRESS ANY KEY", "s2\tLogin", "s3\tUsername", "s4\tPassword", "s8\tSound", "s9\tSound is OFF", "s10\tSound is ON", "s11\tConnecting to server, please wait...", "s12\tinvalid characters are used!", "s13\tmust be filled!", "s14\tmust have at least ", "s15\t letters!", "s16\t must have at max ", "s17\tnon-numeric characters are used", "s33\tmust have exactly ", "s18\tPress a key for", "s20\tDEAL or DRAW", "s22\tEXIT", "s23\tThis key is already", "s24\tused!", "s30\tDo You want to refresh the game status?", "s31\tDo you want to register?", "s32\tPlay", "s60\tServer IP", "s61\tLoading configuration, please wait...", "s62\tDeposit to get bonus!", "s70\tSETUP", "s72\tPOST", "s73\tGET", "i1\tInfo", "i2\t(support@pokergames.example) The goal of the Jacks Or Better video poker classic game is to obtain the best possible poker hand. ", "i3\tOn the initial deal, you will be dealt five cards face up. Then you may hold all cards dealt or, if desired, can receive up to five new cards. ", "i4\tSee more details on www.pokergames.example PokerGames (c) 2004", "h1\tHelp", "h2\tCursor keys or 1, 2, 3, 4, 5 - select bet or card\n* - payouts\n# - show keys\n6, >>, Deal, Draw - deal or draw\n0, <<, Exit - exit the game\n", "h3\tv^ - use arrows to scroll\n", "r1\tRegister", "r2\tUsername", "r3\tE-mail address", "r4\tPassword", "r5\tRetype password", "r6\tRegistration was completed successfully.", "r7\tMobile number (country code first)", "r8\tYour contact is required for notifications of your wins, fill it carefully!", "t2\tTournament play", "t3\tYour score", "t4\tBest score", "t5\tYou are", "t7\tREAL PLAY ", "t8\tJACKPOT", "t9\tBalance", "e1\tError", "e2\tGame server error", "e3\tUsername cannot be blank!", "e4\tPassword cannot be blank!", "e5\tInvalid characters are used!", "e6\tGame server data error", "e7\tConnection timeout", "e8\tUsername must contain max 16 letters!", "e9\tPassword must contain max 16 letters!", "e23\tDeposit money!", "e11\tPsw must have at least 6 letters.", "e12\tPsw must contain at least one upper and lower case.", "e13\tPsw must contain at least one number.", "e14\tUsername cannot be blank!", "e15\tPassword and retype password are not the same.", "e16\tE-mail address is not correct.", "e17\tMobile number must contain at least 7 numbers.", "e18\tMobile number must contain max. 14 numbers.", "e19\tNo more coins!", "e20\tNo more coins today!", "e21\tNo free spins left!", "e22\tNo more spins!", "e24\tUsername must have at least 3 letters.", "e25\tInvalid characters are used!", "e26\tLogin incorrect", "e27\tGame over, no coins left.", "e28\tCongratulations, you have won ", "e29\t coins during your spins!", "e30\tMessage", "e61\tConfiguration server error", "e62\tYou are already registered!"};
}
