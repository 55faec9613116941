/*
 * Runs the game loop of a 240 x 320 full-screen MIDP canvas. run() asks for a repaint about every
 * 50 ms, and each paint samples the keys, then calls runScreenStep for the current screenId with
 * the enter, draw and update actions; when pendingSwitch is set it adds a leave action followed by
 * changeScreen. Screens exchange state only through static fields such as nextScreenId,
 * selectedIndex, menuItem and inMenuMode, and screen ids without a case here go to
 * ScreenController.onStateEvent. Progress lives in the 143-byte saveData buffer, which
 * syncSaveStore copies to or from the record store. Sprites, strings and sounds come from packed
 * resources, and the remaining helpers play the eleven sound entries and draw text with wrapping,
 * backslash-n breaks and colour tags.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class PokerCanvas extends Canvas implements Runnable, PlayerListener, GameData {
   /**
    * When set at exit, run() opens it through the platform before the MIDlet is destroyed.
    */
   static String exitUrl;
   public static ScreenController menuState = new ScreenController();
   public static Thread gameThread;
   /**
    * Only when set is tileSprite loaded and used as the title backdrop.
    */
   static boolean hasSprites = false;
   /**
    * Screen whose steps runScreenStep dispatches; changeScreen updates it and moves the old value
    * into prevScreenId.
    */
   static int screenId;
   static int prevScreenId;
   /**
    * Target of the next switch. It takes effect only on a frame where pendingSwitch is set, and
    * only after the current screen's leave step, which may still overwrite it.
    */
   static int nextScreenId;
   /**
    * Set by changeScreen so that the next paint runs the new screen's enter step before its first
    * draw.
    */
   static boolean screenDirty = false;
   static boolean pendingSwitch = false;
   static boolean pendingFlag;
   /**
    * Per-screen timer, reset on each screen change and increased at the end of every runScreenStep
    * call, so a normal frame adds two (draw and update).
    */
   static int frameCounter;
   public static Font smallFont;
   public static Font font;
   /**
    * Colour of untagged text in drawTextPiece.
    */
   public static int defaultTextColor = 16777215;
   public static Image logoImage;
   public static Sprite gplusSprite;
   public static Sprite sbsSprite;
   public static Image splashImage;
   public static Sprite buttonSprite;
   public static Sprite progressSprite;
   public static Sprite progressEndSprite;
   public static int progressFrame;
   public static int progressOffset;
   public static Sprite actionSprite;
   public static Sprite itemSprite;
   public static Sprite glyphSprite;
   public static Sprite reelSprite;
   public static Sprite hudSprite;
   public static Sprite tileSprite;
   public static Sprite effectSprite;
   public static Sprite iconSprite;
   public static Sprite frameSprite;
   public static Sprite arrowSprite;
   public static Sprite panelSprite;
   public static Sprite numberSprite;
   public static Sprite cursorSprite;
   public static Sprite cardSprite;
   public static Sprite skillEffectSprite;
   public static Sprite tableSprite;
   public static Sprite trickEffectSprite;
   public static Sprite resultSprite;
   public static Sprite skillEffectPart;
   public static Sprite previewSprite;
   public static Sprite characterIconSprite;
   public static Sprite skillSprite;
   static int thresholdValue;
   static int roundEffectTimer;
   /**
    * Step counter of the loading screen 1; see case 1 of runScreenStep.
    */
   static int loadStage = 0;
   static int loadMessageIndex = 0;
   static boolean exitRequested;
   /**
    * Volatile so that the game thread sees changes that hideNotify and showNotify make from the
    * system's thread.
    */
   static volatile boolean paused;
   static boolean soundChoiceMade;
   static int lastScreenId = -10;
   /**
    * Graphics of the paint in progress, kept so that static helpers can draw without a parameter;
    * it is valid only during paint.
    */
   static Graphics drawGraphics;
   String cheatInput;
   String cheatHash = "null";
   String cheatDecoded = "null";
   static int animStep;
   static int selectedIndex;
   static int pendingIndex = -1;
   static int menuCursorIndex;
   static int scrollIndex;
   static int tickCount;
   static int frameIndex;
   public static final int[] reelFrames = new int[]{204, 205, 206, 207, 208, 209};
   static long frameStartTime;
   /**
    * Set by showNotify; while set, paint shows only the resume prompt and waits for a key.
    */
   static boolean needsRedraw;
   static Sprite titleSprite;
   /**
    * keyMask holds the keys down right now, as set by the key callbacks; keysHeld is its copy from
    * the previous paint, and keysPressed holds the bits that went down between the two.
    */
   static int keysHeld;
   static int keysPressed;
   static int keysDoublePressed;
   static int lastKeyPressed;
   static int keyHoldFrames;
   static int keyMask;
   static boolean inMenuMode = false;
   static int choiceIndex;
   static int pendingCount;
   static int chips;
   static int maxBet;
   static int currentBet;
   /**
    * Six rows of ten card values kept in ascending order, with -1 as empty filler at the end; row
    * i is stored in the first ten bytes of save record i.
    */
   static int[][] board = new int[6][10];
   static int[] boardRow;
   static int boardCount;
   static int boardFlags;
   static int stage;
   static int coins;
   static int cardA;
   static int roundSuit;
   static int cardB;
   static int boardSlot = -1;
   static int activeSlot = 0;
   static int turnCount = 0;
   static AnimSprite leftCard;
   static AnimSprite rightCard;
   public static boolean soundEnabled;
   public static boolean musicEnabled = true;
   public static boolean vibrationEnabled = true;
   public static int handState;
   static int handCount = 0;
   static int handBonus = 0;
   static boolean pendingTutorial = false;
   /**
    * Save layout: byte 0 is read by handleMenuInput, byte 1 is boardCount, 2 handCount, 3
    * handBonus, 4 handState, item s uses byte 5 + s, six 21-byte records start at 12 (12 + 6 * 21
    * = 138), and coins is a little-endian int at 139 to 142.
    */
   static byte[] saveData = new byte[143];
   /**
    * Shared by openResource, readResourceEntry, closeResource and readResourceBytes, so only one
    * packed resource can be read at a time.
    */
   private static DataInputStream streamIn;
   private static int resourceCount;
   private static int resourceIndex;
   public static Random random = new Random();
   private static Player musicPlayer;
   private static Player sfxPlayer;
   /**
    * Eleven entries from /sound. Indices below sfxThreshold are played as MIDI, the rest as WAV.
    */
   private static byte[][] soundData;
   public static int musicTrack;
   public static int sfxTrack;
   public static int sfxThreshold = 10;
   public static int volumeLevel;
   /**
    * Indexed by volumeLevel. Only effects use it; music is always set to level 100.
    */
   public static final int[] volumeLevels = new int[]{0, 30, 60, 100};
   static int menuCursor;
   public static int menuItem;
   static int subMenuItem;
   public static int floor;
   public static final int[] cheatFlags = new int[]{1, 1, 1, 0, 0, 0};
   public static final int[] settingsButtons = new int[]{28, 30, 31, 36};
   public static final int[] sameSuitButtons = new int[]{28};
   public static final int[] lobbyButtons = new int[]{58, 59, 60, 61, 62, 63};
   public static int scrollOffset;
   static String scrollText;
   static int scrollStep;
   static int scrollCenterX;
   static int scrollCenterY;
   static int scrollBoxWidth;
   static int scrollBoxHeight;
   static int scrollLines;
   static int lineHeight;
   static int scrollX;
   static int scrollY;
   static boolean scrollHorizontal = false;
   public static int wrapLineCount = 0;
   /**
    * Loaded at load stage 51; getString fails before that.
    */
   static String[] stringTable;
   static String currentText;
   /**
    * Text-length thresholds for countLabelSegments.
    */
   static final int[] textWrapWidths = new int[]{4, 8, 12, 16, 22, 26, 30, 34, 38};

   /**
    * Starts on screen 53 with its enter step pending. Sound entries are loaded here, before screen
    * 53 can call playMusic(1, false), which reads soundData.
    */
   public PokerCanvas() {
      this.setFullScreenMode(true);
      screenId = 53;
      screenDirty = true;
      loadSoundData();
   }

   /**
    * Each call starts a new thread running run(), which then drives all painting until
    * exitRequested is set.
    */
   public final void startGameThread() {
      gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * Input is sampled first so that every step in this paint sees the same keysPressed.
    */
   protected final void paint(Graphics g) {
      updateInput();
      drawGraphics = g;
      DirectUtils.getDirectGraphics(drawGraphics);
      // After showNotify, paint stops sound and shows a centred resume prompt. The first new key
      // press clears needsRedraw and restarts track 0 on screens 3 and 4; on screen 33 it plays
      // track 3 or 2 depending on TrickGame.playerGained.
      if (needsRedraw) {
         stopSfx();
         fillRectColor(drawGraphics, 0, 0, 240, 320, 0);
         drawGraphics.setClip(0, 0, 240, 320);
         drawGraphics.setColor(16777215);
         drawGraphics.drawString("按任意键继续！", 120, 160, Graphics.HCENTER | Graphics.TOP);
         if (isAnyKeyPressed()) {
            needsRedraw = false;
            if (screenId == 3) {
               playMusic(0, true);
            } else if (screenId == 4) {
               playMusic(0, true);
            } else if (screenId == 33) {
               if (TrickGame.playerGained) {
                  playMusic(3, false);
               } else {
                  playMusic(2, false);
               }
            }
         }

      } else {
         if (lastScreenId != screenId) {
            lastScreenId = screenId;
         }

         // Enter runs before the first draw of a new screen.
         if (screenDirty) {
            this.runScreenStep(0);
            screenDirty = false;
         }

         this.runScreenStep(1);
         this.runScreenStep(2);
         // Leave runs before changeScreen so that it can release resources or change nextScreenId.
         // changeScreen sets screenDirty, so the next screen's enter step waits for the next
         // paint.
         if (pendingSwitch) {
            this.runScreenStep(3);
            changeScreen(nextScreenId);
            pendingSwitch = false;
         }

         drawGraphics.setClip(0, 0, 240, 320);
         // Marks the top-right 60 x 20 corner while ScreenController.cheatMode is set, then
         // restores the full clip.
         if (ScreenController.cheatMode) {
            drawGraphics.setColor(16777215);
            drawGraphics.setClip(180, 0, 60, 20);
            drawGraphics.fillRect(180, 0, 60, 20);
            drawGraphics.setColor(0);
            drawGraphics.drawString("cheat enable", 180, 0, 0);
            drawGraphics.setClip(0, 0, 240, 320);
         }

      }
   }

   // action: 0 = enter, 1 = draw, 2 = update, 3 = leave
   public final void runScreenStep(int action) {
      // Any exception in a step is printed and swallowed: the rest of that step is skipped, and so
      // is that call's frameCounter increment.
      try {
         switch(screenId) {
         case -100:
            // Debug screen. Each left-soft or fire press encodes the shown digits with
            // shiftCharsUp and decodes the result back with shiftCharsDown, and the draw step
            // shows all three strings.
            if (action == 0) {
               this.cheatInput = "3872";
            } else if (action == 1) {
               fillClipRect(drawGraphics, 0, 0, 240, 320, 0);
               drawGraphics.setClip(0, 0, 240, 320);
               drawGraphics.setColor(16777215);
               drawGraphics.drawString(this.cheatInput, 0, 0, 0);
               drawGraphics.drawString(this.cheatHash, 0, 20, 0);
               drawGraphics.drawString(this.cheatDecoded, 0, 40, 0);
            } else if (action == 2 && isKeyHeld(328192)) {
               this.cheatHash = shiftCharsUp(this.cheatInput, this.cheatInput.length());
               this.cheatDecoded = shiftCharsDown(this.cheatHash, this.cheatHash.length());
            }
            break;
         // First logo. The update step adds one more count to the two per frame, so frameCounter
         // passes 100 after about 34 frames and screen 0 follows.
         case -1:
            if (action == 0) {
               logoImage = Image.createImage("/logo_pre_0");
               frameCounter = 0;
            } else if (action == 1) {
               fillClipRect(drawGraphics, 0, 0, 240, 320, 16777215);
               drawGraphics.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            } else if (action == 2) {
               if (frameCounter > 100) {
                  nextScreenId = 0;
                  pendingSwitch = true;
               }

               ++frameCounter;
            } else if (action == 3) {
               logoImage = null;
            }
            break;
         // Second logo, timed like screen -1, then the loading screen 1.
         case 0:
            if (action == 0) {
               logoImage = Image.createImage("/logo_pre");
               frameCounter = 0;
            } else if (action == 1) {
               fillClipRect(drawGraphics, 0, 0, 240, 320, 16777215);
               drawGraphics.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            } else if (action == 2) {
               if (frameCounter > 100) {
                  nextScreenId = 1;
                  pendingSwitch = true;
               }

               ++frameCounter;
            } else if (action == 3) {
               logoImage = null;
            }
            break;
         // Loading advances one stage per update. The first update moves 0 to 1, the next draw
         // jumps 1 to 51, and stages 51 to 59 each load one thing; once the stage is above 59,
         // title screen 3 follows.
         case 1:
            if (action == 0) {
               loadStage = 0;
               frameCounter = 0;
            } else if (action == 1) {
               if (loadStage > 0 && loadStage < 51) {
                  loadStage = 51;
               }
            } else if (action == 2) {
               if (loadStage == 0) {
                  ++loadStage;
               } else if (loadStage == 51) {
                  // Strings and fonts come first because every later getString and text helper
                  // needs them; font and smallFont end up as the same small system font.
                  stringTable = readStringArray("/STR_MENU.bin");
                  smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                  font = smallFont;
                  ++loadStage;
               } else if (loadStage == 52) {
                  ++loadStage;
               } else if (loadStage == 53) {
                  ++loadStage;
               } else if (loadStage == 54) {
                  // Reads the stored save, or resets it in memory when the store is empty, then
                  // copies the settings bytes 2 to 4 into fields.
                  syncSaveStore(false);
                  handState = readByte(saveData, 4);
                  handCount = readByte(saveData, 2);
                  handBonus = readByte(saveData, 3);
                  ++loadStage;
               } else if (loadStage == 55) {
                  if (hasSprites) {
                     tileSprite = loadSpriteBytes(readResourceBytes("/sprite", 2));
                  }

                  ++loadStage;
               } else if (loadStage == 56) {
                  buttonSprite = loadSpriteBytes(readResourceBytes("/sprite", 1));
                  glyphSprite = loadSpriteBytes(readResourceBytes("/sprite", 13));
                  ++loadStage;
               } else if (loadStage == 57) {
                  ++loadStage;
               } else if (loadStage == 58) {
                  ++loadStage;
               } else if (loadStage == 59) {
                  frameSprite = loadSpriteBytes(readResourceBytes("/sprite", 8));
                  ++loadStage;
               } else if (loadStage > 59) {
                  nextScreenId = 3;
                  pendingSwitch = true;
               }
            }
            break;
         // Sound choice list from GameData.specialCardIds, shown with menuItem 4; menuCursor
         // mirrors selectedIndex so that drawMenuPanel highlights the same row.
         case 2:
            if (action == 0) {
               menuItem = 4;
               selectedIndex = 1;
               menuCursor = 1;
            } else if (action == 1) {
               clearScreen(drawGraphics);
               drawMenuPanel(drawGraphics);
               drawBorders(drawGraphics, 0, -1);
            } else if (action == 2) {
               ScreenController.handleListInput(GameData.specialCardIds, 2, -1);
               menuCursor = selectedIndex;
            }
            break;
         // Title screen. Left soft or fire sets pendingSwitch without a target, and the leave step
         // then picks screen 4.
         case 3:
            if (action == 0) {
               clearInputState();
               sbsSprite = loadSprite("/sbs");
               playMusic(0, true);
               frameCounter = 0;
               animStep = 0;
            } else if (action == 1) {
               if (animStep == 0) {
                  clearScreen(drawGraphics);
                  if (hasSprites) {
                     tileSprite.drawAnimation(drawGraphics, 0, 0, 0, 0, 0, 0, true);
                  }

                  sbsSprite.drawFrame(drawGraphics, 0, 0, 0, 0, 0, 0);
                  animStep = 11;
               } else {
                  clearScreen(drawGraphics);
                  sbsSprite.drawFrame(drawGraphics, 0, 0, 0, 0, 0, 0);
                  fillRectColor(drawGraphics, 0, 235, 240, 30, 0);
                  // frameCounter grows by two per frame, so the prompt shows for about three
                  // frames and hides for about two.
                  if (frameCounter % 10 < 5) {
                     drawTextFontRev(drawGraphics, getString(142), 120, 235, 16716947, 17);
                  }
               }

               if (animStep >= 1 && animStep <= 10) {
                  drawBorders(drawGraphics, -1, 1);
               }
            } else if (action == 2) {
               if (animStep >= 1 && animStep <= 10 && isKeyHeld(131072)) {
                  animStep = 11;
               } else if (animStep > 10 && isKeyHeld(328192)) {
                  pendingSwitch = true;
               }
            } else if (action == 3) {
               sbsSprite = null;
               // Setting the target here works because this step runs before
               // changeScreen(nextScreenId).
               nextScreenId = 4;
            }
            break;
         // Main menu. The splash image is created once and kept. Music is restarted except when
         // arriving from screens 3, 5, 6 or 7.
         case 4:
            if (action == 0) {
               clearInputState();
               if (splashImage == null) {
                  splashImage = Image.createImage("/splash_1.png");
               }

               selectedIndex = 0;
               animStep = 1;
               if (prevScreenId != 3 && prevScreenId != 6 && prevScreenId != 7 && prevScreenId != 5) {
                  playMusic(0, true);
               }
            } else if (action == 1) {
               clearScreen(drawGraphics);
               if (animStep == 0) {
                  ++animStep;
               } else {
                  drawButtonRow(GameData.cardFiles, 120, 270);
               }

               // In menu mode the dialog covers the buttons, and input goes to handleMenuInput
               // instead of the list.
               if (inMenuMode) {
                  clearScreen(drawGraphics);
                  drawMenuPanel(drawGraphics);
                  drawBorders(drawGraphics, 0, -1);
               } else {
                  drawBorders(drawGraphics, 0, -1);
               }
            } else if (action == 2) {
               if (inMenuMode) {
                  handleMenuInput();
               } else {
                  // This class's handleListInput: its allCardFiles branch maps the selection to
                  // screens 10, 5, 7 and 6, to dialog 2 or to the platform request.
                  handleListInput(GameData.allCardFiles, 1, -1);
               }
            }
            break;
         // Help pages. selectedIndex picks title string 197 + i and body string 204 + i, and the
         // number shown is i + 1. Right soft returns to the main menu.
         case 5:
            if (action == 0) {
               clearInputState();
               if (hasSprites && tileSprite == null) {
                  tileSprite = loadSpriteBytes(readResourceBytes("/sprite", 2));
               }

               selectedIndex = 0;
            } else if (action == 1) {
               clearScreen(drawGraphics);
               drawPanel(drawGraphics);
               buttonSprite.drawFrame(drawGraphics, 5, 120, 13, 0, 0, 0);
               buttonSprite.drawFrame(drawGraphics, 17, 120, 13, 0, 0, 0);
               drawTextFont(drawGraphics, getString(197 + selectedIndex), 120, 60, 17);
               currentText = getString(204 + selectedIndex);

               ScreenController.drawWrappedText(drawGraphics, currentText, 40, 85, 160, 140, 0);
               buttonSprite.drawAnimation(drawGraphics, 13, 150, 270, 0, 0, 0, true);
               buttonSprite.drawAnimation(drawGraphics, 14, 90, 270, 0, 0, 0, true);
               currentText = intToString(selectedIndex + 1);
               drawTextFont(drawGraphics, currentText, 120, 270, 3);
               drawBorders(drawGraphics, -1, 1);
            } else if (action == 2) {
               ScreenController.handleListInput(reelFrames, 1, -1);
               if (isKeyHeld(131072)) {
                  nextScreenId = 4;
                  pendingSwitch = true;
               }
            } else if (action == 3) {
               selectedIndex = 3;
            }
            break;
         // Credits text. scrollOffset starts at 75 and is set to 250 once it falls below minus the
         // estimated text height, which is lineHeightOfFont times countWrappedLines.
         case 6:
            if (action == 0) {
               clearInputState();
               if (hasSprites && tileSprite == null) {
                  tileSprite = loadSpriteBytes(readResourceBytes("/sprite", 2));
               }

               scrollOffset = 75;
            } else if (action == 1) {
               clearScreen(drawGraphics);
               drawPanel(drawGraphics);
               buttonSprite.drawFrame(drawGraphics, 5, 120, 13, 0, 0, 0);
               buttonSprite.drawFrame(drawGraphics, 19, 120, 13, 0, 0, 0);
               drawGraphics.setClip(0, 70, 240, 180);
               ScreenController.drawWrappedText(drawGraphics, getString(314), 40, 85, 160, 140, 0);
               int scrollTotal = lineHeightOfFont() * countWrappedLines(getString(314), 180);
               if (scrollOffset < -scrollTotal) {
                  scrollOffset = 250;
               }

               drawGraphics.setClip(0, 0, 240, 320);
               drawBorders(drawGraphics, -1, 1);
            } else if (action == 2) {
               advanceScroll();
               if (isKeyHeld(131072)) {
                  nextScreenId = 4;
                  pendingSwitch = true;
               }
            }
            break;
         // Settings. Right soft returns to whichever screen opened it, and returning to the main
         // menu plays track 0 once.
         case 7:
            if (action == 0) {
               clearInputState();
               selectedIndex = 0;
               if (hasSprites && tileSprite == null) {
                  tileSprite = loadSpriteBytes(readResourceBytes("/sprite", 2));
               }
            } else if (action == 1) {
               clearScreen(drawGraphics);
               drawPanel(drawGraphics);
               buttonSprite.drawFrame(drawGraphics, 5, 120, 13, 0, 0, 0);
               buttonSprite.drawFrame(drawGraphics, 14, 120, 13, 0, 0, 0);
               if (inMenuMode) {
                  drawMenuPanel(drawGraphics);
                  drawBorders(drawGraphics, 0, -1);
               } else {
                  drawOptionList(ScreenController.settingsButtons, 160, selectedIndex);
                  drawBorders(drawGraphics, 0, 1);
               }
            } else if (action == 2) {
               if (inMenuMode) {
                  handleMenuInput();
               } else {
                  ScreenController.handleListInput(settingsButtons, 2, -1);
                  // Switches sound only for the soundEnabled row (28), on left soft or fire.
                  toggleSound(settingsButtons[selectedIndex]);
                  if (isKeyHeld(131072)) {
                     nextScreenId = prevScreenId;
                     if (nextScreenId == 4) {
                        playMusicOnce(0);
                     }

                     pendingSwitch = true;
                  }
               }
            }
            break;
         // Right soft returns to the main menu; confirming a cardPairIds entry leads to screen 10
         // through handleListInput.
         case 17:
            if (action == 0) {
               clearInputState();
               if (sbsSprite == null) {
                  sbsSprite = loadSprite("/sbs");
               }

               selectedIndex = 0;
            } else if (action == 1) {
               drawBorders(drawGraphics, 0, 1);
            } else if (action == 2) {
               handleListInput(GameData.cardPairIds, 1, -1);
               if (isKeyHeld(131072)) {
                  nextScreenId = 4;
                  pendingSwitch = true;
               }
            }
            break;
         // Startup sound prompt. For the first 30 counts (about 15 frames) gplusSprite animation 0
         // is shown; after that animation 1 is shown and the soft keys work: left soft turns sound
         // on, right soft turns it off.
         case 53:
            if (action == 0) {
               if (gplusSprite == null) {
                  gplusSprite = loadSprite("/gplus");
               }

               frameCounter = 0;
               soundChoiceMade = false;
            } else if (action == 1) {
               if (frameCounter < 30 && !soundChoiceMade) {
                  drawGraphics.setColor(0);
                  drawGraphics.fillRect(0, 0, 240, 320);
                  drawGraphics.fillRect(0, 0, 240, 320);
                  gplusSprite.drawAnimation(drawGraphics, 0, 0, 0, 0, 0, 0, false);
               } else if (frameCounter >= 30 && !soundChoiceMade) {
                  drawGraphics.setColor(0);
                  drawGraphics.fillRect(0, 0, 240, 320);
                  drawGraphics.fillRect(0, 0, 240, 320);
                  gplusSprite.drawAnimation(drawGraphics, 1, 0, 0, 0, 0, 0, false);
               }

               // Keys are checked in the draw step on this screen. soundEnabled is set before
               // playMusic because startMusicTrack does nothing while it is false.
               if (isKeyHeld(65536) && frameCounter >= 30) {
                  soundChoiceMade = true;
                  frameCounter = 0;
                  soundEnabled = true;
                  playMusic(1, false);
               } else if (isKeyHeld(131072) && frameCounter >= 30) {
                  soundChoiceMade = true;
                  frameCounter = 0;
                  soundEnabled = false;
               }

               // frameCounter was reset when the choice was made, so animation 2 stays for about
               // 50 frames before loading screen 1 starts.
               if (soundChoiceMade) {
                  drawGraphics.setColor(0);
                  drawGraphics.fillRect(0, 0, 240, 320);
                  drawGraphics.fillRect(0, 0, 240, 320);
                  gplusSprite.drawAnimation(drawGraphics, 2, 0, 0, 0, 0, 0, false);
                  if (frameCounter > 100) {
                     nextScreenId = 3;
                     nextScreenId = 1;
                     pendingSwitch = true;
                     pendingSwitch = true;
                  }
               }
            } else if (action != 2 && action == 3) {
               gplusSprite = null;
               System.gc();
            }
            break;
         // Exit screen. Left soft opens the platform request before exitRequested ends run();
         // right soft exits directly.
         case 54:
            if (action == 0) {
               clearInputState();
               if (gplusSprite == null) {
                  gplusSprite = loadSprite("/gplus");
               }
            }

            if (action == 1) {
               drawGraphics.setColor(0);
               drawGraphics.fillRect(0, 0, 240, 320);
               gplusSprite.drawAnimation(drawGraphics, 3, 0, 0, 0, 0, 0, true);
            } else if (action == 2) {
               if (isKeyHeld(65536)) {
                  zhMidlet.instance.platformRequest("http://portal.example/go/more");
                  exitRequested = true;
               } else if (isKeyHeld(131072)) {
                  exitRequested = true;
               }
            }
            break;
         default:
            ScreenController.onStateEvent(action);
         }

         // Runs after every action, so the draw and update steps each add one per frame.
         ++frameCounter;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * While paused, no frame is painted.
    */
   public final void run() {
      exitRequested = false;
      while (!exitRequested) {
         if (paused) {
            continue;
         }

         // serviceRepaints waits for paint to finish, so all of a frame's steps complete before
         // the timing wait starts.
         frameStartTime = System.currentTimeMillis();
         this.repaint();
         this.serviceRepaints();

         // Yields until 50 ms have passed since the frame started. The now >= frameStartTime test
         // also ends the wait if the clock goes backwards, and a paint that takes longer than 50
         // ms starts the next frame at once.
         for(long now = System.currentTimeMillis(); now >= frameStartTime && now - frameStartTime < 50L; now = System.currentTimeMillis()) {
            Thread.yield();
         }
      }

      // Reached once exitRequested is set, after the last frame.
      if (exitUrl != null) {
         openPlatformUrl();
      }

      zhMidlet.instance.destroyApp(true);
      System.gc();
   }

   /**
    * Stops both players and halts painting in run().
    */
   public final void hideNotify() {
      stopSfx();
      paused = true;
   }

   /**
    * Resumes painting. Screens 3 to 7 restart track 0 directly; screen 11 moves to 12 with the
    * first entry selected. Every other screen except 53 and 12 gets the resume prompt in paint.
    */
   public final void showNotify() {
      paused = false;
      if (screenId == 4 || screenId == 3 || screenId == 5 || screenId == 6 || screenId == 7) {
         playMusic(0, true);
      }

      if (screenId == 11) {
         nextScreenId = 12;
         selectedIndex = 0;
         pendingSwitch = true;
      } else if (screenId != 53 && screenId != 12) {
         needsRedraw = true;
      }

   }

   static void resetInputState() {
      keysHeld = 0;
      keysPressed = 0;
      keysDoublePressed = 0;
      lastKeyPressed = 0;
      keyHoldFrames = 0;
      keyMask = 0;
   }

   /**
    * Also clearing keyMask means a key still held must be released and pressed again before it
    * counts, so the key that ended one screen does not act on the next.
    */
   static void clearInputState() {
      keysHeld = 0;
      keysPressed = 0;
      keysDoublePressed = 0;
      lastKeyPressed = 0;
      keyHoldFrames = 0;
      keyMask = 0;
   }

   /**
    * Runs once per paint, so edges are detected at frame rate and keysPressed holds only the bits
    * that went down since the previous frame. keysDoublePressed is set when the same key
    * combination is pressed again less than 4 frames after the previous press. Any other press
    * restarts the hold counter and clears keysDoublePressed.
    */
   static void updateInput() {
      int newKeys = keyMask;
      keysPressed = newKeys & ~keysHeld;
      keysHeld = newKeys;
      ++keyHoldFrames;
      if (keysPressed != 0) {
         if (lastKeyPressed != 0 && keyHoldFrames < 4 && lastKeyPressed == keysPressed) {
            keysDoublePressed = keysPressed;
            lastKeyPressed = 0;
         } else {
            keyHoldFrames = 0;
            keysDoublePressed = 0;
            lastKeyPressed = keysPressed;
         }
      } else if (keysDoublePressed != 0) {
         keysDoublePressed = 0;
      }

   }

   static boolean isAnyKeyPressed() {
      return keysPressed != 0;
   }

   /**
    * True only in the frame in which a bit of mask went down, not while it stays held. Masks
    * combine keys: 65 is code -1 or KEY_NUM2, 4098 is -2 or KEY_NUM8, 260 is -3 or KEY_NUM4, and
    * 1032 is -4 or KEY_NUM6.
    */
   static boolean isKeyHeld(int mask) {
      return (keysPressed & mask) != 0;
   }

   /**
    * Bits are ORed so that several keys can be down at once; unknown codes map to 0 and change
    * nothing.
    */
   protected final void keyPressed(int code) {
      int mask = mapKeyCode(code);
      keyMask |= mask;
   }

   protected final void keyReleased(int code) {
      keyMask &= ~mapKeyCode(code);
   }

   /**
    * Touching a bottom corner (x 1 to 24 or 216 to 239, y 286 to 319) clears that soft-key bit,
    * and lifting the finger there sets it. The soft key therefore reads as pressed on the first
    * paint after release, and its bit stays set until the next touch in that corner.
    */
   protected final void pointerPressed(int px, int py) {
      if (py > 285 && py < 320) {
         if (px > 0 && px < 25) {
            this.keyReleased(-6);
         } else if (px > 215 && px < 240) {
            this.keyReleased(-7);
         }
      }

   }

   protected final void pointerReleased(int px, int py) {
      if (py > 285 && py < 320) {
         if (px > 0 && px < 25) {
            this.keyPressed(-6);
         } else if (px > 215 && px < 240) {
            this.keyPressed(-7);
         }
      }

   }

   /**
    * Gives each key its own bit: codes -1 to -4 become 1, 2, 4 and 8, -5 is 262144, -6 is 65536
    * and -7 is 131072. The digits 0 to 9 take 16 up to 8192, and star and pound take 16384 and
    * 32768.
    */
   static int mapKeyCode(int code) {
      switch(code) {
      case -7:
         return 131072;
      case -6:
         return 65536;
      case -5:
         return 262144;
      case -4:
         return 8;
      case -3:
         return 4;
      case -2:
         return 2;
      case -1:
         return 1;
      case KEY_POUND:
         return 32768;
      case KEY_STAR:
         return 16384;
      case KEY_NUM0:
         return 16;
      case KEY_NUM1:
         return 32;
      case KEY_NUM2:
         return 64;
      case KEY_NUM3:
         return 128;
      case KEY_NUM4:
         return 256;
      case KEY_NUM5:
         return 512;
      case KEY_NUM6:
         return 1024;
      case KEY_NUM7:
         return 2048;
      case KEY_NUM8:
         return 4096;
      case KEY_NUM9:
         return 8192;
      default:
         return 0;
      }
   }

   /**
    * Opens the dialog for item with the cursor on position 1, which handleMenuInput treats as the
    * closing choice.
    */
   static void enterMenuMode(int item) {
      inMenuMode = true;
      menuCursor = 1;
      menuItem = item;
      clearInputState();
   }

   /**
    * Does nothing when newScreen is already current, so the enter step is not repeated. Entering
    * main menu 4 writes saveData to the record store and clears the round choices.
    */
   static void changeScreen(int newScreen) {
      if (screenId != newScreen) {
         prevScreenId = screenId;
         frameCounter = 0;
         screenId = newScreen;
         if (newScreen == 4) {
            syncSaveStore(true);
            cardA = -1;
            cardB = -1;
            choiceIndex = -1;
            ScreenController.releaseImages();
         }

         inMenuMode = false;
         screenDirty = true;
      }

   }

   /**
    * Draws roundSuit from 0 to 5 unless forcedSuit is 0 or more. cardA is then redrawn until it
    * differs from roundSuit, and cardB until it differs from both, so the three are distinct
    * values in 0 to 5; for example, roundSuit 2 with a first cardA draw of 2 loops again.
    */
   static void setupRound(int forcedSuit) {
      if (forcedSuit >= 0) {
         roundSuit = forcedSuit;
      } else {
         roundSuit = randomRange(0, 5);
      }

      for(cardA = randomRange(0, 5); cardA == roundSuit; cardA = randomRange(0, 5)) {
         ;
      }

      for(cardB = randomRange(0, 5); cardB == roundSuit || cardB == cardA; cardB = randomRange(0, 5)) {
         ;
      }

      leftCard = new AnimSprite(cardA, 90, 184);
      rightCard = new AnimSprite(cardB, 160, 184);
      leftCard.animation.setFlags(true, false);
      TrickGame.setupScores(cardA, cardB);
   }

   /**
    * Every cell is first set to -1, so a GameData.doors row shorter than 10 leaves empty cells at
    * the end.
    */
   static void loadBoardFromTemplate() {
      int i;
      for(i = 0; i < 6; ++i) {
         for(int j = 0; j < 10; ++j) {
            board[i][j] = -1;
         }
      }

      for(i = 0; i < 6; ++i) {
         for(int j = 0; j < GameData.doors[i].length; ++j) {
            board[i][j] = GameData.doors[i][j];
         }
      }

   }

   /**
    * Row i goes to bytes 12 + 21 * i up to 12 + 21 * i + 9. An empty cell, -1, is stored as byte
    * 255 and read back as -1 because bytes are signed.
    */
   static void saveBoardToBytes() {
      int i;
      for(i = 0; i < 6; ++i) {
         for(int j = 0; j < 10; ++j) {
            writeByte(saveData, getRowOffset(i) + j, (byte)board[i][j]);
         }
      }

   }

   static void loadBoardFromBytes() {
      for(int r = 0; r < 6; ++r) {
         for(int c = 0; c < 10; ++c) {
            board[r][c] = readByte(saveData, getRowOffset(r) + c);
         }
      }

   }

   /**
    * Keeps the row ascending. The card goes before the first larger value or into the first empty
    * cell, and the later cards move one cell right: row 2, 5, 9, -1 with card 6 gives insertAt 2
    * and row 2, 5, 6, 9. An equal value lands after the existing copies because the test is
    * strictly less than.
    */
   static void insertCardIntoRow(int card, int row) {
      int insertAt = 0;

      int temp;
      for(temp = 0; temp < 10; ++temp) {
         if (card < board[row][temp] || board[row][temp] == -1) {
            insertAt = temp;
            break;
         }
      }

      int[] rowBuffer = new int[10];

      for(temp = 0; temp < 10; ++temp) {
         rowBuffer[temp] = board[row][temp];
      }

      rowBuffer[insertAt] = card;

      for(temp = insertAt; temp < 10 && board[row][temp] != -1; ++temp) {
         rowBuffer[temp + 1] = board[row][temp];
      }

      board[row] = rowBuffer;
      // Only saveData changes here; the store is written later by syncSaveStore(true).
      saveBoardToBytes();
      ++boardCount;
      writeByte(saveData, 1, boardCount);
   }

   /**
    * Maps a position in a list that leaves out skipRow to a real row index. With skipRow 2 and
    * cardValue 2, rows 0 and 1 are counted, row 2 is skipped and 3 is returned. A value past the
    * remaining five rows returns 0.
    */
   static int findInsertIndex(int cardValue, int skipRow) {
      int found = 0;
      int counter = 0;

      for(int i = 0; i < 6; ++i) {
         if (skipRow != i) {
            if (cardValue <= counter) {
               found = i;
               break;
            }

            ++counter;
         }
      }

      return found;
   }

   // each player record takes 21 bytes of the save data, starting at offset 12
   static int getRowOffset(int rowIndex) {
      return 12 + rowIndex * 21;
   }

   /**
    * Reads the slot's bets, turn count, stage and chips, raising maxBet to at least 10, then
    * reloads all six board rows, not only the slot's own.
    */
   static void loadPlayerRecord(int slot) {
      boardCount = readByte(saveData, 1);
      int base = getRowOffset(slot);
      maxBet = readByte(saveData, base + 10);
      currentBet = readByte(saveData, base + 11);
      if (maxBet < 10) {
         maxBet = 10;
      }

      turnCount = readByte(saveData, base + 12);
      stage = readInt(saveData, base + 13);
      chips = readInt(saveData, base + 17);
      loadBoardFromBytes();
   }

   /**
    * Writes only the in-memory buffer, and not the board, which saveBoardToBytes covers.
    */
   static void savePlayerRecord(int slot) {
      int base = getRowOffset(slot);
      writeByte(saveData, base + 10, maxBet);
      writeByte(saveData, base + 11, currentBet);
      writeByte(saveData, base + 12, turnCount);
      writeInt(saveData, base + 13, stage);
      writeInt(saveData, base + 17, chips);
   }

   public static void saveCoins() {
      writeInt(saveData, 139, coins);
   }

   public static void loadCoins() {
      coins = readInt(saveData, 139);
   }

   /**
    * Slot 0 counts as owned without any flag. Any other slot s reads byte 5 + s, so slot 4 is byte
    * 9, the byte that handleMenuInput sets to 1.
    */
   public static boolean hasItem(int slot) {
      return slot == 0 || readByte(saveData, 5 + slot) > 0;
   }

   /**
    * Restores a fresh game in memory only: all bytes are zeroed, the template board is loaded, and
    * all six records get maxBet and currentBet 10. Menu item 3 then writes it out with
    * syncSaveStore(true).
    */
   public static void resetSaveData() {
      for(int i = 0; i < 143; ++i) {
         saveData[i] = 0;
      }

      handState = 0;
      handCount = 0;
      loadBoardFromTemplate();
      saveBoardToBytes();
      maxBet = 10;
      currentBet = maxBet;
      turnCount = 0;
      stage = 0;
      activeSlot = 0;
      chips = 0;

      for(int i = 0; i < 6; ++i) {
         savePlayerRecord(i);
      }

   }

   /**
    * With save true, saveData is written to record 1, which is added when the store is empty.
    * With save false, record 1 is read into saveData. If the store is empty, the defaults from
    * resetSaveData stay in memory and nothing is written. RecordStore ids start at 1, so the
    * single record is always id 1. Failures are only printed, and saveData keeps what it held.
    */
   public static void syncSaveStore(boolean save) {
      try {
         RecordStore store = RecordStore.openRecordStore("/celebrity_poker_save", true);
         if (store.getNumRecords() <= 0) {
            if (!save) {
               resetSaveData();
               store.closeRecordStore();
               return;
            }

            // On an empty store the new record gets id 1, which the later setRecord and getRecord
            // calls use.
            store.addRecord(saveData, 0, 143);
         } else if (save) {
            store.setRecord(1, saveData, 0, 143);
         } else {
            store.getRecord(1, saveData, 0);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Unlike fillRectColor, it restores the previous colour; both end with the full-screen clip.
    */
   static void fillClipRect(Graphics g, int x, int y, int w, int h, int color) {
      int oldColor = g.getColor();
      g.setClip(x, y, w, h);
      g.setColor(color);
      g.fillRect(x, y, w, h);
      g.setColor(oldColor);
      g.setClip(0, 0, 240, 320);
   }

   /**
    * Packed format: a 4-byte big-endian entry count, then for each entry a 4-byte big-endian size
    * followed by that many bytes. resourceIndex counts the entries already passed.
    */
   public static void openResource(String path) throws Exception {
      streamIn = new DataInputStream(path.getClass().getResourceAsStream(path));
      resourceCount = readResourceInt(streamIn);
      resourceIndex = 0;
   }

   public static void closeResource() throws Exception {
      if (streamIn != null) {
         streamIn.close();
         streamIn = null;
         resourceCount = 0;
      }

   }

   /**
    * Reads forward only, skipping and consuming the entries between resourceIndex and index. With
    * sizes 3 and 5 and resourceIndex 0, asking for 1 skips 3 bytes and returns the next 5; a later
    * request for 0 returns null.
    */
   public static byte[] readResourceEntry(int index) throws Exception {
      if (index < resourceCount && resourceIndex <= index && resourceIndex < resourceCount) {
         byte[] buffer = null;

         for(int i = resourceIndex; i <= index; ++i) {
            int size = readResourceInt(streamIn);
            if (i == index) {
               buffer = new byte[size];
               streamIn.read(buffer, 0, size);
            } else {
               streamIn.skipBytes(size);
            }

            ++resourceIndex;
         }

         return buffer;
      } else {
         return null;
      }
   }

   /**
    * Opens path anew and reads entry index from the start. It returns null for an index past the
    * count or on any error. It replaces the shared streamIn, so it must not run while another
    * openResource reader is active.
    */
   public static byte[] readResourceBytes(String path, int index) {
      try {
         openResource(path);
         if (index >= resourceCount) {
            return null;
         } else {
            byte[] buffer = null;

            for(int i = 0; i <= index; ++i) {
               int size = readResourceInt(streamIn);
               if (i == index) {
                  buffer = new byte[size];
                  streamIn.read(buffer, 0, size);
               } else {
                  streamIn.skipBytes(size);
               }
            }

            streamIn.close();
            streamIn = null;
            return buffer;
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Big-endian, unlike readInt on saveData: the bytes 00 00 01 02 give 258.
    */
   public static int readResourceInt(DataInputStream stream) throws Exception {
      int value = (stream.readByte() & 255) << 24;
      value += (stream.readByte() & 255) << 16;
      value += (stream.readByte() & 255) << 8;
      value += stream.readByte() & 255;
      return value;
   }

   /**
    * Copies the resource one byte at a time; if it cannot be opened or read, the error is printed
    * and null is returned.
    */
   static byte[] readWholeResource(String path) {
      try {
         DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         int read;

         while((read = in.read()) != -1) {
            out.write(read);
         }

         byte[] bytes = out.toByteArray();
         in.close();
         return bytes;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Inclusive at both ends, and the bounds are swapped when given reversed. randomRange(0, 5)
    * takes a non-negative random value modulo 6 and returns 0 to 5.
    */
   public static int randomRange(int min, int max) {
      if (max == min) {
         return min;
      } else {
         if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
         }

         int raw = Math.abs(random.nextInt());
         if (raw < 0) {
            raw = -raw;
         }

         int rem = raw % (max - min + 1);
         return rem + min;
      }
   }

   /**
    * Entries already present are kept. musicTrack is set to 11, outside 0 to 10, so the first
    * startMusicTrack call does not treat any track as already playing.
    */
   static void loadSoundData() {
      try {
         openResource("/sound");
         if (soundData == null) {
            soundData = new byte[11][];
         }

         for(int i = 0; i < 11; ++i) {
            if (soundData[i] == null) {
               soundData[i] = readResourceEntry(i);
            }
         }

         closeResource();
         musicTrack = 11;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Stops the music as well as the effect player; errors while stopping are ignored and the
    * player is dropped.
    */
   public static void stopSfx() {
      stopMusic();
      if (sfxPlayer == null) {
         return;
      } else {
         try {
            sfxPlayer.stop();
            sfxPlayer.deallocate();
            sfxPlayer.close();
         } catch (Exception e) {
            ;
         }

         sfxPlayer = null;
      }
   }

   public static void stopMusic() {
      if (musicPlayer == null) {
         return;
      } else {
         try {
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
         } catch (Exception e) {
            ;
         }

         musicPlayer = null;
      }
   }

   /**
    * Same as playMusic(track, false), except that errors are not printed.
    */
   static void playMusicOnce(int track) {
      try {
         startMusicTrack(track, false, 1);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Scene tracks sit four above their index, so cardA values 0 to 5 play looped tracks 4 to 9.
    */
   static void playSceneMusic(int track) {
      playMusic(track + 4, true);
   }

   static void playMusic(int track, boolean loop) {
      try {
         startMusicTrack(track, loop, 1);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Only tracks from sfxThreshold to 10 play (track 10 alone with the threshold of 10), and only
    * while sound is on. A started effect is not interrupted unless the last recorded track was
    * below the threshold. Effects use volumeLevels[volumeLevel], so level 2 plays at 60.
    */
   static void playSfx(int track, int loopCount) {
      if (track >= sfxThreshold && track < 11 && soundEnabled) {
         if (sfxTrack < sfxThreshold || sfxPlayer == null || sfxPlayer.getState() != Player.STARTED) {
            try {
               ByteArrayInputStream stream = new ByteArrayInputStream(soundData[track]);
               if (sfxPlayer != null) {
                  sfxPlayer.close();
               }

               sfxPlayer = Manager.createPlayer(stream, "audio/x-wav");
               sfxPlayer.realize();
               setPlayerVolume(sfxPlayer, volumeLevels[volumeLevel]);
               sfxPlayer.setLoopCount(loopCount);
               sfxPlayer.start();
               sfxTrack = track;

               try {
                  Thread.sleep(5L);
               } catch (Exception e) {
                  ;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      }
   }

   /**
    * Does nothing when the same track is already started. Tracks below sfxThreshold are created as
    * MIDI, the rest as WAV. A loopCount of 2 or more sets that count; otherwise loop chooses -1
    * (endless) or 1. Creation errors are ignored and can leave no player running.
    */
   static void startMusicTrack(int track, boolean loop, int loopCount) {
      if (track >= 0 && track < 11 && soundEnabled) {
         if (musicTrack != track || musicPlayer == null || musicPlayer.getState() != Player.STARTED) {
            musicTrack = track;
            stopMusic();
            ByteArrayInputStream stream = new ByteArrayInputStream(soundData[track]);

            try {
               if (track < sfxThreshold) {
                  musicPlayer = Manager.createPlayer(stream, "audio/midi");
               } else {
                  musicPlayer = Manager.createPlayer(stream, "audio/x-wav");
               }

               musicPlayer.realize();
               setPlayerVolume(musicPlayer, 100);
               if (loopCount >= 2) {
                  musicPlayer.setLoopCount(loopCount);
               } else {
                  musicPlayer.setLoopCount(loop ? -1 : 1);
               }

               musicPlayer.start();
               musicTrack = track;
            } catch (Exception e) {
               ;
            }

            try {
               Thread.sleep(5L);
            } catch (Exception e) {
               ;
            }

         }
      }
   }

   /**
    * getControl returns null when a player has no VolumeControl; the exception that follows is
    * printed and the volume stays as it was.
    */
   private static void setPlayerVolume(Player player, int volume) {
      try {
         if (player != null) {
            VolumeControl ctrl = (VolumeControl)player.getControl("VolumeControl");
            ctrl.setLevel(volume);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Player events are ignored.
    */
   public final void playerUpdate(Player player, String event, Object data) {
   }

   /**
    * Turns each digit into a character from a random bank, so the same input gives varying
    * results. '0' to '5' become 'a' + 10 * bank + digit for bank 0 to 2, so '3' gives 'd', 'n' or
    * 'x'. '6' to '9' become letters the same way for banks 0 and 1 ('7' gives 'h' or 'r') and '0'
    * to '3' for bank 2 ('7' gives '1'). Other characters are kept and reported. length must not
    * exceed the input's length.
    */
   static String shiftCharsUp(String input, int length) {
      char[] chars = input.toCharArray();

      for(int i = 0; i < length; ++i) {
         char ch = chars[i];
         char shifted;
         if (ch >= '0' && ch <= '5') {
            shifted = (char)(97 + randomRange(0, 2) * 10 + (ch - 48));
         } else if (ch >= '6' && ch <= '9') {
            int bank = randomRange(0, 2);
            if (bank == 2) {
               shifted = (char)(48 + ch - 54);
            } else {
               shifted = (char)(97 + bank * 10 + (ch - 48));
            }
         } else {
            shifted = ch;
            System.out.println(new StringBuffer().append("error num!!").append(ch).toString());
         }

         chars[i] = shifted;
      }

      return String.valueOf(chars);
   }

   /**
    * Reverses shiftCharsUp. A lowercase letter gives the digit (letter - 'a') mod 10, so 'r' gives
    * '7', and '0' to '3' give '6' to '9'. Any other character is kept and reported.
    */
   static String shiftCharsDown(String input, int length) {
      char[] chars = input.toCharArray();

      for(int i = 0; i < length; ++i) {
         char ch = chars[i];
         char shifted;
         if (ch >= 'a' && ch <= 'z') {
            shifted = (char)(48 + (ch - 97) % 10);
         } else if (ch >= '0' && ch <= '3') {
            shifted = (char)(54 + ch - 48);
         } else {
            shifted = ch;
            System.out.println("error num!!");
         }

         chars[i] = shifted;
      }

      return String.valueOf(chars);
   }

   /**
    * Returns the offset after the written value so that calls can be chained.
    */
   static int writeByte(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)value;
      return offset;
   }

   /**
    * Little-endian: 258 is written as the bytes 2, 1, 0, 0.
    */
   static int writeInt(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)(value & 255);
      buffer[offset++] = (byte)(value >>> 8 & 255);
      buffer[offset++] = (byte)(value >>> 16 & 255);
      buffer[offset++] = (byte)(value >>> 24 & 255);
      return offset;
   }

   /**
    * Signed: a stored 255 reads as -1.
    */
   static byte readByte(byte[] buffer, int offset) {
      return buffer[offset];
   }

   static int readInt(byte[] buffer, int offset) {
      int value = buffer[offset++] & 255;
      value |= (buffer[offset++] & 255) << 8;
      value |= (buffer[offset++] & 255) << 16;
      value |= (buffer[offset] & 255) << 24;
      return value;
   }

   public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
      g.setColor(color);
      g.setClip(x, y, w, h);
      g.fillRect(x, y, w, h);
      g.setClip(0, 0, 240, 320);
   }

   /**
    * top controls the label in the left corner at x 25 and bottom the one in the right corner at x
    * 212. A negative value hides that side, and top 2 draws the left label as animation 18 instead
    * of frame 26.
    */
   public static void drawBorders(Graphics g, int top, int bottom) {
      if (top >= 0) {
         buttonSprite.drawFrame(g, 25, 25, 301, 0, 0, 0);
         if (top == 2) {
            buttonSprite.drawAnimation(g, 18, 25, 296, 0, 0, 0, true);
         } else {
            buttonSprite.drawFrame(g, 26, 25, 296, 0, 0, 0);
         }
      }

      if (bottom >= 0) {
         buttonSprite.drawFrame(g, 25, 212, 301, 0, 0, 0);
         buttonSprite.drawFrame(g, 27, 212, 296, 0, 0, 0);
      }

   }

   /**
    * Turning sound off stops the music at once; turning it on starts nothing until the next play
    * call.
    */
   static void toggleSound(int button) {
      if (button == 28 && isKeyHeld(328192)) {
         soundEnabled = !soundEnabled;
         if (!soundEnabled) {
            stopMusic();
         }
      }

   }

   /**
    * Items 20 and above are message boxes closed by left soft or fire: item 32 grants 3000 chips,
    * and items 34 to 39 go to screen 30. Items below 20 are two-choice dialogs: up and down move
    * menuCursor between 0 and 1 with wrap-around, position 1 closes the dialog, and position 0
    * carries out the item.
    */
   static void handleMenuInput() {
      if (menuItem >= 20) {
         if (isKeyHeld(328192)) {
            inMenuMode = false;
            if (menuItem == 32) {
               chips += 3000;
               savePlayerRecord(activeSlot);
            } else if (menuItem >= 34 && menuItem <= 39) {
               nextScreenId = 30;
               pendingSwitch = true;
            }
         }

         // Runs on every call in message mode, so nothing pressed this frame is reported by later
         // isKeyHeld calls.
         clearInputState();
      } else {
         if (isKeyHeld(65)) {
            --menuCursor;
            if (menuCursor < 0) {
               menuCursor = 1;
               return;
            }
         } else if (isKeyHeld(4098)) {
            ++menuCursor;
            if (menuCursor >= 2) {
               menuCursor = 0;
               return;
            }
         } else {
            if (!isKeyHeld(328192)) {
               return;
            }

            // Closing item 5 also sets TrickGame.dealPending and calls TrickGame.clearSeatDone.
            if (menuCursor == 1) {
               inMenuMode = false;
               if (menuItem != 5) {
                  if (menuItem == 6) {
                     return;
                  }

                  if (menuItem == 12) {
                     return;
                  }
               } else {
                  TrickGame.dealPending = true;
                  TrickGame.clearSeatDone();
               }

               return;
            }

            // Items 0 and 2 save to the store and open the exit screen 54.
            if (menuItem == 0 || menuItem == 2) {
               syncSaveStore(true);
               nextScreenId = 54;
               pendingSwitch = true;
               return;
            }

            if (menuItem == 1) {
               nextScreenId = 4;
               pendingSwitch = true;
               stopSfx();
               playMusicOnce(0);
               return;
            }

            // Item 3 wipes the save, writes the blank save to the store and returns to the main
            // menu.
            if (menuItem == 3) {
               resetSaveData();
               syncSaveStore(true);
               nextScreenId = 4;
               pendingSwitch = true;
               stopSfx();
               playMusicOnce(0);
               return;
            }

            if (menuItem == 5) {
               inMenuMode = false;
               TrickGame.playSeatOne();
               return;
            }

            if (menuItem == 6) {
               nextScreenId = 18;
               advanceStateBoard();
               pendingSwitch = true;
               return;
            }

            // Item 7 puts the card at selectedIndex into row roundSuit and pays its price from
            // GameData. Once boardCount reaches 20, with byte 0 above 0 and item 4 not yet owned,
            // message 21 opens with subMenuItem 4 and byte 9 marks item 4 as owned, so later
            // purchases skip the message.
            if (menuItem == 7) {
               inMenuMode = false;
               insertCardIntoRow(selectedIndex, roundSuit);
               chips -= GameData.positiveNumbers[GameData.frameIds[selectedIndex]];
               savePlayerRecord(activeSlot);
               if (boardCount >= 20 && !hasItem(4) && readByte(saveData, 0) > 0) {
                  enterMenuMode(21);
                  subMenuItem = 4;
                  writeByte(saveData, 9, 1);
               }

               return;
            }

            // Item 8 makes selectedIndex the active slot, restarts its turn count and stage, and
            // opens screen 9.
            if (menuItem == 8) {
               inMenuMode = false;
               turnCount = 0;
               activeSlot = selectedIndex;
               stage = 0;
               savePlayerRecord(activeSlot);
               nextScreenId = 9;
               pendingSwitch = true;
               return;
            }

            // Items 9 and 10 raise maxBet or currentBet by 5, with currentBet capped at maxBet,
            // and charge the price indexed through GameData.drawCardsTex[selectedIndex]. For
            // example, currentBet 15 with maxBet 20 becomes 20 and stays 20 when raised again.
            if (menuItem == 9) {
               inMenuMode = false;
               maxBet += 5;
               chips -= GameData.cashPerMultiplier[GameData.drawCardsTex[selectedIndex]];
               savePlayerRecord(activeSlot);
               return;
            }

            if (menuItem == 10) {
               inMenuMode = false;
               currentBet += 5;
               if (currentBet > maxBet) {
                  currentBet = maxBet;
               }

               chips -= GameData.cashPerMultiplier[GameData.drawCardsTex[selectedIndex]];
               savePlayerRecord(activeSlot);
               return;
            }

            // Item 12 sets pendingTutorial, which advanceStateBoard reads, and opens screen 23.
            if (menuItem == 12) {
               inMenuMode = false;
               nextScreenId = 23;
               pendingTutorial = true;
               pendingSwitch = true;
            }
         }

      }
   }

   static void drawIconAt(Graphics g, int x, int y) {
      buttonSprite.drawFrame(g, 52, x, y, 0, 0, 0);
   }

   /**
    * Resets frameCounter on every draw. Message boxes (20 and above) show string
    * spriteIds[menuItem]: item 22 replaces it with string 163 + selectedIndex, item 21 appends
    * string 58 + subMenuItem, and item 32 fills in 3000. Dialogs below 20 show a picture from
    * GameData.animationIds when one is set, otherwise their text with markers filled in, followed
    * by the two-choice list at menuCursor.
    */
   static void drawMenuPanel(Graphics g) {
      frameCounter = 0;
      drawIconAt(g, 120, 105);
      if (menuItem >= 20) {
         buttonSprite.drawAnimation(g, 16, 120, 48, 0, 0, 0, true);
         currentText = getString(GameData.spriteIds[menuItem]);
         if (menuItem == 22) {
            frameSprite.drawAnimation(g, 1, 120, 115, 0, 0, 0, true);
            currentText = getString(163 + selectedIndex);
         } else if (menuItem == 21) {
            currentText = concat2(currentText, getString(58 + subMenuItem));
         } else if (menuItem == 32) {
            currentText = replaceMarker(currentText, intToString(3000));
         }

         drawTextLine(g, currentText, 120, 160, 3, 230);
      } else {
         if (menuItem < 20 && GameData.animationIds[menuItem] != -1) {
            buttonSprite.drawFrame(g, GameData.animationIds[menuItem], 120, 105, 0, 0, 0);
            buttonSprite.drawAnimation(g, 15, 120, 48, 0, 0, 0, true);
            if (menuItem == 6) {
               currentText = getString(GameData.bgBuffer[floor]);
               drawTextLine(g, currentText, 120, 138, 3, 230);
            }
         } else {
            buttonSprite.drawAnimation(g, 15, 120, 48, 0, 0, 0, true);
            currentText = getString(GameData.spriteIds[menuItem]);
            if (menuItem == 8) {
               currentText = replaceMarker(currentText, getString(58 + selectedIndex));
            } else if (menuItem == 9) {
               currentText = replaceMarker(currentText, intToString(maxBet));
            } else if (menuItem == 10) {
               // replaceMarker fills only the first marker on each call, so item 10's text gets
               // currentBet first and maxBet second.
               currentText = replaceMarker(currentText, intToString(currentBet));
               currentText = replaceMarker(currentText, intToString(maxBet));
            }

            drawTextLine(g, currentText, 120, 107, 17, 230);
         }

         drawCardList(GameData.gameState, GameData.currentLevel, 120, 155, 30, menuCursor);
      }

   }

   static void drawPanel(Graphics g) {
      g.setColor(16777215);
      g.fillRect(20, 0, 200, 260);
      buttonSprite.drawFrame(g, 9, 120, 0, 0, 0, 0);
   }

   static void clearScreen(Graphics g) {
      fillRectColor(g, 0, 0, 240, 320, 16777215);
   }

   static void drawTitle() {
      fillRectColor(drawGraphics, 0, 0, 240, 320, 16777215);
      titleSprite.drawFrame(drawGraphics, 0, 0, 0, 0, 0, 0);
   }

   /**
    * Draws the full-screen splash, the button for selectedIndex at (x, y), and the two arrow
    * animations 60 px to either side and 10 px lower.
    */
   static void drawButtonRow(int[] buttons, int x, int y) {
      drawGraphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      buttonSprite.drawFrame(drawGraphics, buttons[selectedIndex], x, y, 0, 0, 0);
      buttonSprite.drawAnimation(drawGraphics, 14, x - 60, y + 10, 0, 0, 0, true);
      buttonSprite.drawAnimation(drawGraphics, 13, x + 60, y + 10, 0, 0, 0, true);
   }

   /**
    * The bar is hidden once progress reaches 100.
    */
   static void drawLoadScreen(Graphics g, int progress) {
      clearScreen(g);
      drawTextLine(g, getString(loadMessageIndex), 120, 80, 3, 230);
      if (progress < 100) {
         drawProgressBar(g, progress);
      }

   }

   /**
    * The bar image is clipped to progress percent of 191 px, so 50 shows 95 px. Once progress
    * passes 10, the end marker follows at 45 plus that width.
    */
   static void drawProgressBar(Graphics g, int progress) {
      progressSprite.drawAnimation(g, 0, 120, 220, 0, 0, 0, true);
      g.setClip(25, 280, progress * 191 / 100, 18);
      progressSprite.drawFrame(g, 0, 25, 280, 0, 0, 0);
      g.setClip(0, 0, 240, 320);
      if (progress > 10) {
         progressEndSprite.drawAnimation(g, progressFrame, 45 + progress * 191 / 100, 298, 1, 0, 0, true);
      }

   }

   /**
    * Finds where the offered or usable skill sits in the list screen 18 shows, using 0 if it is
    * absent. Positions below 5 show the first page of five; position 5 and above show the second.
    */
   static void advanceStateBoard() {
      // From menu 6 the skill is the one offered, floor; findSkillIndex skips it once offered.
      int skill = inMenuMode ? floor : TrickGame.findSkillIndex();
      int foundIndex = 0;
      // Screen 18 lists all ten skills in the tutorial or with allowAnyCard, else the board row.
      int[] row = TrickGame.allowAnyCard || pendingTutorial ? GameData.frameIds : board[roundSuit];

      for(int i = 0; skill >= 0 && i < row.length; ++i) {
         if (row[i] == skill) {
            foundIndex = i;
            break;
         }
      }

      if (foundIndex >= 5) {
         selectedIndex = foundIndex;
         scrollIndex = 5;
      } else {
         selectedIndex = foundIndex;
         scrollIndex = 0;
      }

   }

   /**
    * items and icons are parallel arrays, with one row every spacing px. The active row shows its
    * animation from icons with markers at x 46 and 194, and the other rows show the static frame
    * from items. The background is frame 5 only when items is GameData.creatureIds itself.
    */
   static void drawCardList(int[] items, int[] icons, int x, int y, int spacing, int activeIndex) {
      for(int i = 0; i < items.length; ++i) {
         if (items == GameData.creatureIds) {
            buttonSprite.drawFrame(drawGraphics, 5, x, y + spacing * i, 0, 0, 0);
         } else {
            buttonSprite.drawFrame(drawGraphics, 6, x, y + spacing * i, 0, 0, 0);
         }

         if (i == activeIndex) {
            buttonSprite.drawAnimation(drawGraphics, icons[i], x, y + spacing * i, 0, 0, 0, true);
            frameSprite.drawAnimation(drawGraphics, 0, 46, y + spacing * i + 5, 0, 0, 0, true);
            frameSprite.drawAnimation(drawGraphics, 0, 194, y + spacing * i + 5, 0, 0, 0, true);
         } else {
            buttonSprite.drawFrame(drawGraphics, items[i], x, y + spacing * i, 0, 0, 0);
         }
      }

   }

   /**
    * Rows are 30 px apart and centred on startY, so four items at 160 give rows at 100, 130, 160
    * and 190. Rows 28, 29 and 30 get string 32 or 33 appended for on or off, and row 31 gets
    * string 35 when handState is 2, otherwise 34.
    */
   static void drawOptionList(int[] items, int startY, int selectedIdx) {
      int firstRowY = startY - items.length / 2 * 30;
      currentText = null;

      for(int j = 0; j < items.length; ++j) {
         if (j == selectedIdx) {
            frameSprite.drawAnimation(drawGraphics, 0, 46, firstRowY + j * 30, 0, 0, 0, true);
            frameSprite.drawAnimation(drawGraphics, 0, 194, firstRowY + j * 30, 0, 0, 0, true);
         }

         currentText = getString(items[j]);
         if (items[j] == 28) {
            if (soundEnabled) {
               currentText = concat2(currentText, getString(32));
            } else {
               currentText = concat2(currentText, getString(33));
            }
         } else if (items[j] == 29) {
            if (vibrationEnabled) {
               currentText = concat2(currentText, getString(32));
            } else {
               currentText = concat2(currentText, getString(33));
            }
         } else if (items[j] == 30) {
            if (musicEnabled) {
               currentText = concat2(currentText, getString(32));
            } else {
               currentText = concat2(currentText, getString(33));
            }
         } else if (items[j] == 31) {
            if (handState == 1) {
               currentText = concat2(currentText, getString(34));
            } else if (handState == 2) {
               currentText = concat2(currentText, getString(35));
            } else {
               currentText = concat2(currentText, getString(34));
            }
         }

         // loadDialogIds, drawLeftCards and effectIds are centred. Every other list is
         // left-aligned at x 85.
         if (items != GameData.loadDialogIds && items != GameData.drawLeftCards && items != GameData.effectIds) {
            drawTextFont(drawGraphics, currentText, 85, firstRowY + j * 30 + 14, 68);
         } else {
            drawTextFont(drawGraphics, currentText, 120, firstRowY + j * 30 + 8, 3);
         }
      }

   }

   /**
    * Uses the same key rules as handleListInput and wraps menuCursorIndex within 0 to max - 1.
    */
   static void moveMenuCursor(int max, int keys) {
      if ((keys & 2) != 0 && isKeyHeld(65) || (keys & 1) != 0 && isKeyHeld(260)) {
         --menuCursorIndex;
         if (menuCursorIndex < 0) {
            menuCursorIndex = max - 1;
            return;
         }
      } else if ((keys & 2) != 0 && isKeyHeld(4098) || (keys & 1) != 0 && isKeyHeld(1032)) {
         ++menuCursorIndex;
         if (menuCursorIndex >= max) {
            menuCursorIndex = 0;
         }
      }

   }

   // keys: bit 2 = up/down navigation, bit 1 = left/right navigation; pageSize -1 disables paging
   static void handleListInput(int[] items, int keys, int pageSize) throws Exception {
      ScreenController.checkCheatCode();
      // Moving up from 0 wraps to the last item and, with paging, to the last page: 12 items with
      // pageSize 5 give selectedIndex 11 and scrollIndex 7. Moving down past the end of a page
      // advances scrollIndex by pageSize.
      if ((keys & 2) != 0 && isKeyHeld(65) || (keys & 1) != 0 && isKeyHeld(260)) {
         frameCounter = 0;
         --selectedIndex;
         if (selectedIndex < 0) {
            selectedIndex = items.length - 1;
            if (pageSize != -1) {
               scrollIndex = items.length - pageSize;
               if (scrollIndex < 0) {
                  scrollIndex = 0;
               }
            }
         }

         if (pageSize != -1 && selectedIndex < scrollIndex) {
            scrollIndex -= pageSize;
            if (scrollIndex < 0) {
               scrollIndex = 0;
               return;
            }
         }
      } else if ((keys & 2) != 0 && isKeyHeld(4098) || (keys & 1) != 0 && isKeyHeld(1032)) {
         frameCounter = 0;
         ++selectedIndex;
         if (selectedIndex >= items.length) {
            selectedIndex = 0;
            if (pageSize != -1) {
               scrollIndex = 0;
            }
         }

         if (pageSize != -1 && selectedIndex > scrollIndex + pageSize - 1) {
            scrollIndex += pageSize;
            return;
         }
      } else if (isKeyHeld(328192) || isKeyHeld(65536) && (screenId == 4 || screenId == 2 || screenId == 17)) {
         // Sound choice: entry 54 turns sound on at volume level 2 (60), and any other entry turns
         // it off; both lead to title screen 3.
         if (items == GameData.specialCardIds) {
            if (menuItem == 4) {
               if (items[selectedIndex] == 54) {
                  soundEnabled = true;
                  volumeLevel = 2;
               } else {
                  soundEnabled = false;
                  volumeLevel = 0;
               }

               nextScreenId = 3;
               pendingSwitch = true;
               return;
            }
         } else if (items != settingsButtons && items != sameSuitButtons) {
            // Any cardPairIds entry opens screen 10.
            if (items == GameData.cardPairIds) {
               nextScreenId = 10;
               pendingSwitch = true;
               return;
            }

            if (items != GameData.cardToFile && items != GameData.allCardFiles) {
               // In-game list, matched by entry value: 10 starts screen 11 with the music for
               // cardA, 23 opens screen 30, 22 and 21 open dialogs 1 and 0, and 18 and 19 open
               // screens 13 and 15.
               if (items == GameData.drawLeftCards) {
                  if (items[selectedIndex] == 10) {
                     nextScreenId = 11;
                     playSceneMusic(cardA);
                     pendingSwitch = true;
                     return;
                  }

                  if (items[selectedIndex] == 23) {
                     nextScreenId = 30;
                     pendingSwitch = true;
                     return;
                  }

                  if (items[selectedIndex] == 22) {
                     enterMenuMode(1);
                     return;
                  }

                  if (items[selectedIndex] == 18) {
                     nextScreenId = 13;
                     pendingSwitch = true;
                     return;
                  }

                  if (items[selectedIndex] == 19) {
                     nextScreenId = 15;
                     pendingSwitch = true;
                     return;
                  }

                  if (items[selectedIndex] == 21) {
                     enterMenuMode(0);
                  }
               }
            } else {
               // Main menu: the first two positions both open screen 10. Position 0 loads the
               // active slot's record with choiceIndex 0, position 1 loads the stored coins with
               // choiceIndex 1, and later entries are matched by value.
               if (selectedIndex == 0) {
                  nextScreenId = 10;
                  choiceIndex = 0;
                  loadPlayerRecord(activeSlot);
                  pendingSwitch = true;
                  return;
               }

               if (selectedIndex == 1) {
                  nextScreenId = 10;
                  loadCoins();
                  choiceIndex = 1;
                  pendingSwitch = true;
                  return;
               }

               if (items[selectedIndex] == 19) {
                  nextScreenId = 5;
                  pendingSwitch = true;
                  return;
               }

               if (items[selectedIndex] == 17) {
                  zhMidlet.instance.platformRequest("http://portal.example/go/more");
                  pendingSwitch = true;
                  exitRequested = true;
                  return;
               }

               if (items[selectedIndex] == 18) {
                  nextScreenId = 7;
                  pendingSwitch = true;
                  return;
               }

               if (items[selectedIndex] == 20) {
                  nextScreenId = 6;
                  pendingSwitch = true;
                  return;
               }

               if (items[selectedIndex] == 21) {
                  enterMenuMode(2);
                  return;
               }
            }
         } else {
            // Settings rows: 29 does nothing, and 30 flips musicEnabled. 31 switches handState
            // between 1 and 2 and stores it in byte 4, turning any other value into 1. 36 opens
            // dialog 3, whose confirm resets the save.
            if (items[selectedIndex] == 29) {
               return;
            }

            if (items[selectedIndex] == 30) {
               musicEnabled = !musicEnabled;
               return;
            }

            if (items[selectedIndex] == 31) {
               if (handState == 1) {
                  handState = 2;
                  writeByte(saveData, 4, handState);
                  return;
               }

               handState = 1;
               writeByte(saveData, 4, handState);
               return;
            }

            if (items[selectedIndex] == 36) {
               enterMenuMode(3);
               return;
            }
         }
      }

   }

   static final Sprite loadSprite(String resPath) {
      Sprite sprite = new Sprite();
      sprite.load(readWholeResource(resPath), 0);
      return sprite;
   }

   /**
    * An empty entry gives null instead of a sprite.
    */
   static final Sprite loadSpriteBytes(byte[] rawData) {
      Sprite sprite = new Sprite();
      if (rawData.length == 0) {
         return null;
      } else {
         sprite.load(rawData, 0);
         return sprite;
      }
   }

   /**
    * Non-empty text gives one more than the number of wrap points findWrapIndex finds at this
    * width; empty text gives 0.
    */
   static int countLines(String text, Font font, int maxWidth) {
      String remaining = text;

      int count;
      for(count = 0; remaining.length() > 0; ++count) {
         for(int end = findWrapIndex(remaining, font, maxWidth); end > 0; ++count) {
            remaining = remaining.substring(end, remaining.length());
            end = findWrapIndex(remaining, font, maxWidth);
         }

         remaining = "";
      }

      return count;
   }

   /**
    * A vertical-centre anchor (2) becomes top (16), and horizontal centre moves x to the middle of
    * the box. Text taller than the box scrolls up with frameCounter after a pause of 15 counts:
    * with totalHeight 200 and frameCounter 115 it is drawn 100 px above y.
    */
   static void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int anchor) {
      int lineCount = countLines(text, font, width);
      int totalHeight = lineCount * lineHeightOfFont();
      if ((anchor & 2) != 0) {
         anchor = anchor & -3 | 16;
      }

      g.setClip(x, y, width, height);
      if ((anchor & 1) != 0) {
         x += width / 2;
      }

      if (totalHeight >= height) {
         if (frameCounter % totalHeight < 15) {
            drawTextLine(g, text, x, y, anchor, width);
         } else {
            drawTextLine(g, text, x, y - frameCounter % totalHeight + 15, anchor, width);
         }
      } else {
         drawTextLine(g, text, x, y, anchor, width);
      }

      g.setClip(0, 0, 240, 320);
   }

   /**
    * Format: a 6-byte header that is skipped, a 16-bit count, then that many strings as written by
    * DataOutputStream.writeUTF. After a read error the array is returned with the remaining
    * entries null, or null is returned if the count was never read.
    */
   static String[] readStringArray(String resPath) {
      String[] strings = null;

      try {
         DataInputStream in = new DataInputStream(resPath.getClass().getResourceAsStream(resPath));
         in.skip(6L);
         int count = in.readShort();
         strings = new String[count];

         for(int i = 0; i < count; ++i) {
            strings[i] = in.readUTF();
         }

         in.close();
      } catch (Exception e) {
         ;
      }

      return strings;
   }

   static String getString(int index) {
      return stringTable[index];
   }

   public static String concat2(String a, String b) {
      return (new StringBuffer()).append(a).append(b).toString();
   }

   public static String concat3(String a, String b, String c) {
      return (new StringBuffer()).append(a).append(b).append(c).toString();
   }

   public static String concat4(String a, String b, String c, String d) {
      return (new StringBuffer()).append(a).append(b).append(c).append(d).toString();
   }

   public static String intToString(int value) {
      return String.valueOf(value);
   }

   /**
    * Finds the first lowercase x and removes it together with the character before it, so "Bet: #x
    * chips" with "15" gives "Bet: 15 chips". Any earlier x in the template is taken as the marker.
    */
   public static String replaceMarker(String template, String value) {
      int pos = template.indexOf("x");
      return pos >= 0 ? (new StringBuffer()).append(template.substring(0, pos - 1)).append(value).append(template.substring(pos + 1, template.length())).toString() : template;
   }

   /**
    * Without a width, text is drawn in font with no wrapping; the width overload draws black
    * smallFont text wrapped to width.
    */
   static void drawTextLine(Graphics g, String text, int x, int y, int align) {
      drawTextFont(g, text, x, y, align);
   }

   static int drawTextLine(Graphics g, String text, int x, int y, int align, int width) {
      return drawTextAligned(g, text, x, y, align, 0, smallFont, width);
   }

   static int drawFontText(Graphics g, String text, int x, int y, int align, int color, int width) {
      return drawTextAligned(g, text, x, y, align, color, smallFont, width);
   }

   static void drawTextFont(Graphics g, String text, int x, int y, int align) {
      drawColoredText(g, text, x, y, align, 0, font);
   }

   static void drawTextFontRev(Graphics g, String text, int x, int y, int color, int align) {
      drawColoredText(g, text, x, y, align, color, font);
   }

   /**
    * Builds a frame from an end piece, rows + 1 middle pieces 32 px apart and a closing piece,
    * sized from the text length. With alignRight the frame ends near x and is clamped at the left
    * screen edge: 10 characters give rows 2 and width 113, so at x 100 the frame would start at
    * -13 and is moved to 0, with the text at x 5.
    */
   static void drawLabel(Graphics g, String text, int x, int y, boolean alignRight) {
      int frameX = x;
      int rows = countLabelSegments(text.length());
      int width = 57 + 32 * rows - 8;
      if (alignRight) {
         frameX -= width;
         x = x - width + 5;
         if (frameX < 0) {
            frameX = 0;
            x = 5;
         }

         frameSprite.drawFrame(g, 6, frameX, y, 0, 0, 0);
         frameX += 10;
      } else {
         x += 8;
         frameSprite.drawFrame(g, 5, frameX, y, 0, 0, 0);
         frameX += 15;
      }

      for(int i = 0; i <= rows; ++i) {
         if (alignRight) {
            frameSprite.drawFrame(g, 8, frameX, y, 0, 0, 0);
         } else {
            frameSprite.drawFrame(g, 8, frameX, y, 0, 0, 0);
         }

         frameX += 32;
      }

      if (alignRight) {
         frameSprite.drawFrame(g, 7, frameX, y, 0, 0, 0);
      } else {
         frameSprite.drawFrame(g, 4, frameX, y, 0, 0, 0);
      }

      drawTextLine(g, text, x + 3, y + 12, 20, width - 20);
   }

   /**
    * Width of the first character of string 8, used as the per-character width for column counts.
    */
   public static int charWidthOfFirst() {
      return font.charWidth(getString(8).charAt(0));
   }

   /**
    * Two pixels of spacing are added between lines.
    */
   public static int lineHeightOfFont() {
      return font.getHeight() + 2;
   }

   /**
    * For example, length 10 gives 2, length 26 gives 6, and lengths above 34 give 8.
    */
   static int countLabelSegments(int textLength) {
      int rows;
      if (textLength <= textWrapWidths[0]) {
         rows = 1;
      } else if (textLength <= textWrapWidths[1]) {
         rows = 1;
      } else if (textLength <= textWrapWidths[2]) {
         rows = 2;
      } else if (textLength <= textWrapWidths[3]) {
         rows = 3;
      } else if (textLength <= textWrapWidths[4]) {
         rows = 4;
      } else if (textLength < textWrapWidths[5]) {
         rows = 5;
      } else if (textLength <= textWrapWidths[6]) {
         rows = 6;
      } else if (textLength <= textWrapWidths[7]) {
         rows = 7;
      } else {
         rows = 8;
      }

      return rows;
   }

   /**
    * With scrollHorizontal set the text moves along x, otherwise along y, by scrollStep per call.
    * Once it has fully passed the near edge of its box it jumps back to the far side. Each colour
    * tag is subtracted as 14 characters of length.
    */
   static void advanceScroll() {
      if (scrollHorizontal) {
         if (scrollX + (scrollText.length() - countMarkers(scrollText, "\\c|") * 14) <= scrollCenterX - scrollBoxWidth / 2) {
            scrollX = scrollCenterX + scrollBoxWidth / 2;
         } else {
            scrollX -= scrollStep;
         }
      } else if (scrollY + scrollLines * lineHeight <= scrollCenterY - scrollBoxHeight / 2) {
         scrollY = scrollCenterY + scrollBoxHeight / 2;
      } else {
         scrollY -= scrollStep;
      }

   }

   /**
    * Draws nothing and returns false for null text or for an anchor point outside x 0 to 240 or y
    * -20 to 340. Centre, right and vertical-centre anchors become left or top with the offset
    * worked out here, since Graphics.drawString does not accept VCENTER; for example, 51 px of
    * text centred at 120 starts at 94.
    */
   static boolean drawColoredText(Graphics g, String text, int x, int y, int align, int color, Font font) {
      if (text != null && x >= 0 && x <= 240 && y >= -20 && y <= 340) {
         Font oldFont = g.getFont();
         int oldColor = g.getColor();
         int width = font.charsWidth(text.toCharArray(), 0, text.length());
         int drawX = x;
         int drawY = y;
         if ((align & 2) != 0) {
            drawY = y - font.getHeight() / 2;
            align = align ^ 2 | 16;
         }

         if ((align & 1) != 0) {
            drawX = x - (width + 1) / 2;
            align = align ^ 1 | 4;
         } else if ((align & 8) != 0) {
            drawX = x - width;
            align = align ^ 8 | 4;
         }

         g.setFont(font);
         g.setColor(color);
         g.drawString(text, drawX, drawY, align);
         g.setFont(oldFont);
         g.setColor(oldColor);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Estimates lines by characters, not pixels. width over charWidthOfFirst gives the characters
    * per line, and one line is added for each backslash-n pair and one for a partial last line.
    * Width 180 with a 12 px character gives 15 per line, so 40 characters without breaks count 2 +
    * 1 = 3.
    */
   static int countWrappedLines(String text, int width) {
      int charsPerLine = width / charWidthOfFirst();
      int lineCount = text.length() / charsPerLine;

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
            ++lineCount;
         }
      }

      if (text.length() % charsPerLine != 0) {
         ++lineCount;
      }

      return lineCount;
   }

   /**
    * Sum of the per-character widths; null gives -1.
    */
   static int textWidth(String text, Font font) {
      if (text == null) {
         return -1;
      } else {
         int totalWidth = 0;

         for(int i = 0; i < text.length(); ++i) {
            totalWidth += font.charWidth(text.charAt(i));
         }

         return totalWidth;
      }
   }

   /**
    * ASCII letters and digits only, so findWrapIndex may break next to any other character,
    * including non-Latin text.
    */
   static boolean isAlphanumeric(char ch) {
      return ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z';
   }

   // index at which the text has to be wrapped to fit the width, moved back to the start of a word
   static int findWrapIndex(String text, Font font, int width) {
      if (text == null) {
         return -1;
      } else {
         // Returns -1 when the whole text fits or is null. The character that reaches the width
         // starts the next line. If it is inside a word the break moves back to the word's start:
         // in "hello world" with the width reached at the 'o' (index 7), the result is 6. A word
         // that starts the text and is wider than the width breaks where the width is reached.
         int total = 0;

         for(int idx = 0; idx < text.length(); ++idx) {
            total += font.charWidth(text.charAt(idx));
            if (total >= width) {
               int breakAt = idx;
               if (isAlphanumeric(text.charAt(breakAt))) {
                  --breakAt;

                  while(breakAt >= 0 && isAlphanumeric(text.charAt(breakAt))) {
                     --breakAt;
                  }

                  return breakAt < 0 ? idx : breakAt + 1;
               }

               return breakAt;
            }
         }

         return -1;
      }
   }

   /**
    * A positive width turns on wrapping, and wrapLineCount becomes a column count, width over
    * charWidthOfFirst. Text is handled in pieces split at the backslash-n escape. Plain pieces
    * wrap by pixel width with findWrapIndex; pieces holding colour tags wrap by columns with
    * splitWrappedText and are drawn by drawTextPiece. Returns the y reached after the last piece.
    */
   static int drawTextAligned(Graphics g, String text, int x, int y, int align, int color, Font font, int width) {
      boolean drawWrapped = width > 0;
      int xPos = x;
      int yPos = y;
      int totalWidth = 0;
      if (text == null) {
         return -1;
      } else {
         int charWidth = charWidthOfFirst();
         if (drawWrapped) {
            wrapLineCount = width / charWidth;
         }

         if (drawWrapped) {
            for(int i = 0; i < text.length(); ++i) {
               totalWidth += font.charWidth(text.charAt(i));
            }
         }

         // rows is used only to lift the first line by half the block height for a vertical-centre
         // anchor.
         if (!drawWrapped || wrapLineCount >= 1) {
            int rows = totalWidth / width;
            if (text.length() % wrapLineCount != 0) {
               ++rows;
            }

            if ((align & 2) != 0) {
               align = align & -3 | 16;
               yPos = yPos - font.getHeight() * rows / 2;
            }

            while(text.length() > 0) {
               int tagPos = text.indexOf("\\c", 0);
               int nlPos = text.indexOf("\\n", 0);
               int end;
               // Four cases follow: tags without a line break, a line break before any tag, a tag
               // before the line break, and neither.
               if (tagPos != -1 || nlPos != -1) {
                  if (tagPos != -1 && nlPos == -1) {
                     if (drawWrapped) {
                        String[] pair = new String[]{text, text};

                        while(pair[1].length() != 0) {
                           pair = splitWrappedText(pair[1], wrapLineCount);
                           drawTextPiece(g, pair[0], xPos, yPos, align, font);
                           yPos += font.getHeight();
                        }

                        text = pair[1];
                     } else {
                        drawTextPiece(g, text, xPos, yPos, align, font);
                        text = "";
                     }

                     xPos = x;
                  } else if (tagPos == -1 && nlPos != -1 || tagPos != -1 && nlPos != -1 && tagPos > nlPos) {
                     String line = text.substring(0, nlPos);
                     text = text.substring(nlPos + 2, text.length());
                     if (drawWrapped) {
                        end = findWrapIndex(line, font, width);

                        while(end > 0) {
                           String rest = line.substring(end, line.length());
                           drawColoredText(g, line.substring(0, end), xPos, yPos, align, color, font);
                           end = findWrapIndex(rest, font, width);
                           line = rest;
                           yPos += font.getHeight();
                        }
                     }

                     drawColoredText(g, line, xPos, yPos, align, color, font);
                     yPos += font.getHeight();
                     xPos = x;
                  } else if (tagPos != -1 && nlPos != -1 && tagPos < nlPos) {
                     end = text.length();
                     String line = text.substring(0, nlPos);
                     text = text.substring(nlPos + 2, end);
                     if (drawWrapped) {
                        String[] parts = new String[]{line, line};

                        while(parts[1].length() != 0) {
                           parts = splitWrappedText(parts[0], wrapLineCount);
                           drawTextPiece(g, parts[0], xPos, yPos, align, font);
                           parts[0] = parts[1];
                           yPos += font.getHeight();
                        }
                     } else {
                        drawTextPiece(g, line, xPos, yPos, align, font);
                        yPos += font.getHeight();
                     }

                     xPos = x;
                  }
               } else {
                  // Cuts off whole lines while findWrapIndex finds a break, then draws the rest.
                  if (drawWrapped) {
                     for(end = findWrapIndex(text, font, width); end > 0; end = findWrapIndex(text, font, width)) {
                        String chunk = text.substring(0, end);
                        text = text.substring(end, text.length());
                        drawColoredText(g, chunk, xPos, yPos, align, color, font);
                        yPos += font.getHeight();
                     }
                  }

                  drawColoredText(g, text, xPos, yPos, align, color, font);
                  text = "";
                  xPos = x;
               }
            }

            return yPos;
         } else {
            return -1;
         }
      }
   }

   // draws text with colour tags of the form \c|0xRRGGBB|text\c
   static boolean drawTextPiece(Graphics g, String text, int x, int y, int align, Font font) {
      // Each tag adds 14 characters that are not drawn: the 12-character opener (backslash, c,
      // bar, 0x, six digits, bar) and the 2-character closer. Their width is therefore subtracted
      // before centring or right alignment. Segments are then drawn left to right, untagged ones
      // in defaultTextColor and tagged ones in their parsed colour, each starting where the
      // previous one ended.
      int anchor = align;
      int startIdx = 0;
      int tagOffset = text.indexOf("\\c|");
      int colorTagCount = countMarkers(text, "\\c|");
      int tagWidth = 0;

      String tagPrefix;
      for(int i = 0; i < colorTagCount; ++i) {
         tagPrefix = (new StringBuffer()).append(text.substring(tagOffset, tagOffset + 12)).append("\\c").toString();
         tagWidth += font.charsWidth(tagPrefix.toCharArray(), 0, tagPrefix.toCharArray().length);
         tagOffset = text.indexOf("\\c|", tagOffset + 1);
      }

      int totalWidth = font.charsWidth(text.toCharArray(), 0, text.length()) - tagWidth;
      int drawX = x;
      int drawY = y;
      if ((anchor & 1) != 0) {
         drawX = x - (totalWidth + 1) / 2;
         anchor = anchor ^ 1 | 4;
      } else if ((anchor & 8) != 0) {
         drawX = x - totalWidth;
         anchor = anchor ^ 8 | 4;
      }

      while(text.indexOf("\\c|") != -1) {
         String plainPrefix = text.substring(startIdx, text.indexOf("\\c|"));
         drawColoredText(g, plainPrefix, drawX, drawY, anchor, defaultTextColor, font);
         drawX += font.charsWidth(plainPrefix.toCharArray(), 0, plainPrefix.toCharArray().length);
         tagPrefix = text.substring(text.indexOf("\\c|"), text.length());
         startIdx = tagPrefix.indexOf("\\c|");
         int colorTextEnd = tagPrefix.indexOf("|", startIdx + 3);
         int colorTextValueEnd = tagPrefix.indexOf("\\c", colorTextEnd);
         int newColor = parseHexColor(tagPrefix.substring(startIdx + 3, colorTextEnd));
         String taggedChunk = tagPrefix.substring(colorTextEnd + 1, colorTextValueEnd);
         text = tagPrefix.substring(colorTextValueEnd + 2, tagPrefix.length());
         drawColoredText(g, taggedChunk, drawX, drawY, anchor, newColor, font);
         drawX += font.charsWidth(taggedChunk.toCharArray(), 0, taggedChunk.toCharArray().length);
      }

      drawColoredText(g, text, drawX, drawY, anchor, defaultTextColor, font);
      return true;
   }

   /**
    * Splits off a first line of at most columns visible characters, counting each tag as 14 hidden
    * characters, and returns it together with the rest. Text without tags is cut at columns, so
    * "abcdefgh" with 5 gives "abcde" and "fgh". A line that is too short pulls more from the rest
    * by recursion; one that is too long is cut before the tag, inside the tagged text or after its
    * closer.
    */
   static String[] splitWrappedText(String text, int columns) {
      String[] lines = new String[2];
      int tagStart = text.indexOf("\\c|", 0);
      int tagEnd = text.indexOf("\\c", tagStart + 12);
      if (tagStart != -1) {
         if (countMarkers(text, "\\c|") > 1) {
            lines[0] = text.substring(0, text.indexOf("\\c|", tagEnd));
            lines[1] = text.substring(text.indexOf("\\c|", tagEnd), text.length());
         } else {
            lines[0] = text.substring(0, tagEnd + 2);
            lines[1] = text.substring(tagEnd + 2, text.length());
         }

         while(lines[0].length() - 14 * countMarkers(lines[0], "\\c|") > columns || lines[0].length() - 14 * countMarkers(lines[0], "\\c|") < columns && lines[1].length() > 0) {
            if (lines[0].length() - 14 * countMarkers(lines[0], "\\c|") > columns) {
               String line = lines[0];
               if (tagStart >= columns) {
                  lines[0] = line.substring(0, columns);
                  lines[1] = (new StringBuffer()).append(line.substring(columns, line.length())).append(lines[1]).toString();
               } else if (tagStart < columns && columns <= tagEnd - 12) {
                  lines[0] = line.substring(0, columns + 12).concat("\\c");
                  lines[1] = (new StringBuffer()).append(line.substring(tagStart, tagStart + 12).concat(line.substring(columns + 12, line.length()))).append(lines[1]).toString();
               } else {
                  lines[0] = line.substring(0, columns + 14);
                  lines[1] = (new StringBuffer()).append(line.substring(columns + 14, line.length())).append(lines[1]).toString();
               }
            } else if (lines[0].length() - 14 * countMarkers(lines[0], "\\c|") < columns) {
               int remaining = columns - (lines[0].length() - 14 * countMarkers(lines[0], "\\c|"));
               String[] tmp = splitWrappedText(lines[1], remaining);
               lines[0] = (new StringBuffer()).append(lines[0]).append(tmp[0]).toString();
               lines[1] = tmp[1];
            }
         }

         return lines;
      } else if (text.length() <= columns) {
         lines[0] = text;
         lines[1] = "";
         return lines;
      } else {
         lines[0] = text.substring(0, columns);
         lines[1] = text.substring(columns, text.length());
         return lines;
      }
   }

   /**
    * After trimming, the text needs "0x" and at least six digits, and only the first six are used,
    * so "0x336699" gives 0x336699. Shorter or null input gives -1.
    */
   static int parseHexColor(String hex) {
      if (hex == null) {
         return -1;
      } else {
         hex = hex.trim();
         if (hex.length() >= 8 && hex.startsWith("0x")) {
            char[] digits = hex.substring(2, hex.length()).toLowerCase().trim().toCharArray();
            return hexDigitValue(digits[0]) * 1048576 + hexDigitValue(digits[1]) * 65536 + hexDigitValue(digits[2]) * 4096 + hexDigitValue(digits[3]) * 256 + hexDigitValue(digits[4]) * 16 + hexDigitValue(digits[5]);
         } else {
            return -1;
         }
      }
   }

   /**
    * Lowercase only; parseHexColor lowercases first. Any other character gives -1.
    */
   static int hexDigitValue(char digit) {
      int value = -1;
      switch(digit) {
      case '0':
         value = 0;
         break;
      case '1':
         value = 1;
         break;
      case '2':
         value = 2;
         break;
      case '3':
         value = 3;
         break;
      case '4':
         value = 4;
         break;
      case '5':
         value = 5;
         break;
      case '6':
         value = 6;
         break;
      case '7':
         value = 7;
         break;
      case '8':
         value = 8;
         break;
      case '9':
         value = 9;
         break;
      case 'a':
         value = 10;
         break;
      case 'b':
         value = 11;
         break;
      case 'c':
         value = 12;
         break;
      case 'd':
         value = 13;
         break;
      case 'e':
         value = 14;
         break;
      case 'f':
         value = 15;
      }

      return value;
   }

   /**
    * The search restarts one character after each match, so overlapping matches are counted.
    */
   static int countMarkers(String text, String token) {
      int cursor = 0;
      int count = 0;

      for(int pos = text.indexOf(token, cursor); pos != -1 && cursor < text.length(); pos = text.indexOf(token, cursor)) {
         ++count;
         cursor = pos + 1;
      }

      return count;
   }

   /**
    * Errors from the platform request are ignored.
    */
   static void openPlatformUrl() {
      try {
         zhMidlet.instance.platformRequest(exitUrl);
      } catch (Exception e) {
         ;
      }

   }
}
