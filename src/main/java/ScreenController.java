/*
 * Runs the game's screens as one static state machine. onStateEvent switches on screenId, and for
 * each screen event 0 sets it up, 1 paints it into drawGraphics, 2 reads keys once per update and
 * 3 tears it down. No screen switches by itself: an update sets nextScreenId and pendingSwitch and
 * leaves the switch to code that reads those fields. Fields such as selectedIndex, slideX,
 * animStep and ready are shared by several screens, so event 0 handlers reset the ones their
 * screen animates. While inMenuMode is set, many screens draw the menu panel and send input to
 * handleMenuInput. The helpers at the end load sprite sheets behind null checks, release them,
 * paint the character carousel and follow the key sequences that toggle cheatMode.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenController extends PokerCanvas implements GameData {

	/**
	 * Counts paint frames on the loading screen 16 and is set back to 0 each time that screen is
	 * entered.
	 */
	static int animTick;
	/**
	 * Counts down once per update while the shop's second tab is open, and goes back to 0 after it
	 * passes -50.
	 */
	static int shopTick;
	static boolean spareFlag;
	// Key sequences that toggle cheat mode
	static final int[][] cheatSequences = { { 32, 128, 2048, 8192, 32 }, { 32, 128, 2048, 8192, 128 },
			{ 1, 2, 4, 1, 2 } };
	/**
	 * Flipped by checkCheatCode. While it is set, key 16384 sets currentBet to 100 on screen 18
	 * and adds 5000 chips on screen 30.
	 */
	static boolean cheatMode;
	/**
	 * One position shared by all three sequences, so it always indexes the step the next key must
	 * match.
	 */
	static int cheatIndex = 0;
	/**
	 * Slide offset reused by screens 9, 18, 19 and 20, each starting it at its own value: -90,
	 * -240, 0 and 240.
	 */
	static int slideX;
	static int slideY;
	/**
	 * Gates the confirm key on screens 8 and 20, so a press during a slide or carousel animation
	 * is ignored.
	 */
	static boolean ready;
	/**
	 * Drawn at load stage 10. It picks both the "/ccavs" sprite at 6 + randomIndex and the
	 * matching cheatFlags entry.
	 */
	static int randomIndex;
	/**
	 * Fill colour behind the selected row in the shop lists.
	 */
	static int highlightColor = 0xffcc33;

	/**
	 * Changes only pendingIndex, wrapping at both ends; paintCarousel later brings selectedIndex
	 * up to it. Bit 2 of dir enables keys 65 and 4098, bit 1 enables 260 and 1032. With six
	 * options, a step back from 0 gives 5 and a step forward from 5 gives 0.
	 */
	private static void moveSelection(int[] options, int dir) throws Exception {
		if (((dir & 2) != 0 && isKeyHeld(65)) || (((dir & 1) != 0 && isKeyHeld(260)))) {
			pendingIndex--;
			if (pendingIndex < 0) {
				pendingIndex = options.length - 1;
				return;
			}
		} else if (((dir & 2) != 0 && isKeyHeld(4098)) || (((dir & 1) != 0 && isKeyHeld(1032)))) {
			pendingIndex++;
			if (pendingIndex >= options.length) {
				pendingIndex = 0;
			}
		}
	}

	/**
	 * Each case handles one screenId, and event selects setup, paint, update or teardown. Screens
	 * with no handler for an event fall through to break and do nothing.
	 */
	public static void onStateEvent(int event) throws Exception {
		switch (screenId) {
		case 8:
			if (event == 0) {
				clearInputState();
				// Both indices start equal, so paintCarousel begins in its settled branch and
				// draws the preview loaded on the next line.
				pendingIndex = selectedIndex = activeSlot;
				previewSprite = loadSpriteBytes(readResourceBytes("/ccavs", 0 + activeSlot));
				// Stays false until paintCarousel sees animation 2 finish for the settled slot.
				ready = false;
				return;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				paintCarousel(drawGraphics);
				if (inMenuMode) {
					drawMenuPanel(drawGraphics);
				}
				drawBorders(drawGraphics, 0, 1);
				return;
			}
			if (event == 2) {
				if (inMenuMode) {
					System.out.println("updatechoose girl");
					handleMenuInput();
					return;
				}
				// Only dir bit 1 is passed, so just keys 260 and 1032 move the carousel.
				moveSelection(lobbyButtons, 1);
				// Confirming a slot the player lacks shows menu 22. In choiceIndex 0, once
				// turnCount reaches 5, menu 8 is shown. choiceIndex 1 picks a board slot for screen
				// 21. Otherwise the slot becomes active, its record is saved, and play starts at
				// screen 9.
				if (ready && isKeyHeld(328192) && selectedIndex == pendingIndex) {
					if (!hasItem(selectedIndex)) {
						enterMenuMode(22);
						return;
					}
					if (choiceIndex == 0 && turnCount >= 5) {
						enterMenuMode(8);
						return;
					}
					if (choiceIndex == 1) {
						boardSlot = selectedIndex;
						// The carousel loaded the record it settled on; the shop spends and saves
						// activeSlot's.
						loadPlayerRecord(activeSlot);
						nextScreenId = 21;
					} else {
						activeSlot = selectedIndex;
						savePlayerRecord(activeSlot);
						nextScreenId = 9;
					}
					pendingSwitch = true;
					return;
				}
				// Key 131072 goes to screen 4 and restarts music 0 after stopping sound effects.
				if (isKeyHeld(131072)) {
					nextScreenId = 4;
					pendingSwitch = true;
					stopSfx();
					playMusicOnce(0);
					return;
				}
				break;
			}
			if (event == 3) {
				// Dropping the preview before System.gc lets its image data be reclaimed before
				// the next screen loads its own sheets.
				previewSprite = null;
				System.gc();
				ready = false;
				return;
			}
			break;

		case 9:
			if (event == 0) {
				clearInputState();
				// Starts the three-option row on its last entry. animStep and the slide offsets
				// restart so the intro plays from the beginning.
				selectedIndex = 2;
				animStep = 0;
				slideX = -90;
				slideY = 0;
				// turnCount indexes goalLevels directly, so it has to stay below that array's
				// length while this screen is in use.
				thresholdValue = GameData.goalLevels[turnCount];
				roundSuit = activeSlot;
				// The opponent comes from findInsertIndex for this turn and slot. cardB is then
				// rerolled below until it differs from both the player's roundSuit and cardA.
				cardA = findInsertIndex(turnCount, activeSlot);
				cardB = randomRange(0, 5);
				// The loop ends only if randomRange can return at least one value other than
				// roundSuit and cardA.
				while (cardB == roundSuit || cardB == cardA) {
					cardB = randomRange(0, 5);
				}
				leftCard = new AnimSprite(cardA, 90, 184);
				rightCard = new AnimSprite(cardB, 160, 184);
				leftCard.animation.setFlags(true, false);
				TrickGame.setupScores(cardA, cardB);
				return;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				drawGraphics.setColor(0xffeeaa);
				drawGraphics.fillRect(0, 0, 240, 108);
				hudSprite.drawFrame(drawGraphics, 41, 0, 0, 0, 0, 0);
				// Stage 0 slides both portraits toward the middle, mirrored around slideX.
				// Starting at -90 and adding 10 per frame takes nine frames to reach 0, and the
				// following frame moves animStep to 1.
				if (animStep >= 0) {// 人物
					hudSprite.drawFrame(drawGraphics, 1, slideX + 30, 34, 0, 0, 0);
					hudSprite.drawFrame(drawGraphics, 3, -slideX + 163, 34, 0, 0, 0);
					characterIconSprite.drawFrame(drawGraphics, 0 + roundSuit, slideX + 30 + 4, 36, 0, 0, 0);
					characterIconSprite.drawFrame(drawGraphics, 0 + cardA, -slideX + 163 + 4, 36, 0, 0, 0);
					if (slideX < 0) {
						slideX += 10;
					} else if (animStep == 0) {
						animStep++;
					}
				}
				// Stage 1 drops the question panel 8 px per frame: 0, 8, … 40, then 48. At 48 the
				// panel has passed 44, so slideY snaps back to 44 and stage 2 begins.
				if (animStep >= 1) {// 问题
					hudSprite.drawFrame(drawGraphics, 47, 97, slideY, 0, 0, 0);
					if (slideY < 44) {
						slideY += 8;
					} else if (animStep == 1) {
						animStep++;
						slideY = 44;
					}
				}
				// Stage 2 draws the three options 84 px apart. The selected one uses frame 43 and
				// sits 6 px higher than the others.
				if (animStep >= 2) {// 选项
					drawTextFont(drawGraphics, getString(43 + turnCount), 120, 80, 17);
					for (int i = 0; i < 3; i++) {
						if (i == selectedIndex) {
							hudSprite.drawFrame(drawGraphics, 43, 6 + 84 * i, 207, 0, 0, 0);
							hudSprite.drawFrame(drawGraphics, Layouts.titleIds[i], 6 + 84 * i + 6, 225, 0, 0,
									0);
						} else {
							hudSprite.drawFrame(drawGraphics, 42, 6 + 84 * i, 213, 0, 0, 0);
							hudSprite.drawFrame(drawGraphics, Layouts.titleIds[i], 6 + 84 * i + 6, 231, 0, 0,
									0);
						}
					}
				}
				drawBorders(drawGraphics, 0, 1);
				return;
			}
			if (event == 2) {
				handleListInput(GameData.gameModes, 1, -1);
				// Confirm is ignored until the options are visible. Option 0 opens screen 30,
				// option 1 opens screen 7, and anything else opens screen 20.
				if (animStep >= 2 && isKeyHeld(328192)) {
					if (selectedIndex == 0) {
						nextScreenId = 30;
						pendingSwitch = true;
						return;
					}
					if (selectedIndex == 1) {
						nextScreenId = 7;
						pendingSwitch = true;
						return;
					}
					nextScreenId = 20;
					pendingSwitch = true;
					return;
				}
				if (isKeyHeld(131072)) {
					nextScreenId = 8;
					pendingSwitch = true;
					return;
				}
				break;
			}
			if (event == 3) {
				return;
			}
			break;

		case 10:
			if (event == 0) {
				return;
			}
			if (event == 1) {
				return;
			}
			if (event == 2) {
				// Screen 10 passes straight through to the loader on its first update.
				nextScreenId = 16;
				pendingSwitch = true;
				return;
			}
			if (event == 3) {
				return;
			}
			break;

		case 11:
			if (event == 0) {
				TrickGame.clearTrick();
				// Returning from the skill picker with actionId set gives the move to seat 1 and
				// puts TrickGame into state -1.
				if (prevScreenId == 18 && TrickGame.actionId >= 0) {
					TrickGame.actingSeat = 1;
					TrickGame.setState(-1);
				}
				selectedIndex = 0;
				playSceneMusic(cardA);
				return;
			}
			if (event == 1) {
				drawTitle();
				tableSprite.drawFrame(drawGraphics, 2, 125, 164, 0, 0, 0);
				drawGraphics.setClip(0, 0, 240, 320);
				TrickGame.drawTable(drawGraphics);
				// TrickGame.runState and drawEffects run only when no menu is open, so an open
				// menu freezes the table.
				if (inMenuMode) {
					drawMenuPanel(drawGraphics);
				} else {
					TrickGame.runState(drawGraphics);
					TrickGame.drawEffects(drawGraphics);
				}
				if (inMenuMode) {
					drawBorders(drawGraphics, 0, -1);
					return;
				}
				if (TrickGame.state == -2) {
					drawBorders(drawGraphics, 0, -1);
					return;
				}
				if (TrickGame.state == -1) {
					drawBorders(drawGraphics, 0, -1);
					return;
				}
				// In the listed states and in -1 and -2 the border soft keys are hidden. Otherwise
				// the key that opens the skill screen is labelled only when musicEnabled is set
				// and seat 1 is to play, the same test the update uses with key 65536.
				if (TrickGame.state != 36 && TrickGame.state != 6 && TrickGame.state != 34 && TrickGame.state != 6
						&& TrickGame.state != 31 && TrickGame.state != 32 && TrickGame.state != 33
						&& TrickGame.state != 35 && TrickGame.state != 0) {
					if (musicEnabled && TrickGame.turnSeat == 1 && TrickGame.state != 35 && TrickGame.state != -1
							&& TrickGame.state != 31) {
						drawBorders(drawGraphics, 2, 1);
						return;
					}
					drawBorders(drawGraphics, -1, 1);
					return;
				}
				drawBorders(drawGraphics, 0, -1);
				return;
			}
			if (event == 2) {
				if (inMenuMode) {
					handleMenuInput();
					return;
				}
				// Key 131072 opens screen 12 only outside states -2, -1, 0, 6 and 31 to 36.
				if (TrickGame.state != 36 && TrickGame.state != -2 && TrickGame.state != 34 && TrickGame.state != -1
						&& TrickGame.state != 6 && TrickGame.state != 31 && TrickGame.state != 32
						&& TrickGame.state != 35 && TrickGame.state != 0 && TrickGame.state != 33
						&& isKeyHeld(131072)) {
					nextScreenId = 12;
					selectedIndex = 0;
					pendingSwitch = true;
					return;
				}
				// The skill screen needs musicEnabled, seat 1 to be acting and a state other than
				// 35, 32, -1 or 31. advanceStateBoard runs before the switch is requested.
				if (musicEnabled && TrickGame.turnSeat == 1 && isKeyHeld(65536) && TrickGame.state != 35
						&& TrickGame.state != 32 && TrickGame.state != -1 && TrickGame.state != 31) {
					nextScreenId = 18;
					advanceStateBoard();
					pendingSwitch = true;
					return;
				}
				break;
			}
			if (event == 3) {
				return;
			}
			break;

		case 12:
			if (event == 0) {
				stopSfx();
				return;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				if (inMenuMode) {
					drawMenuPanel(drawGraphics);
					drawBorders(drawGraphics, 0, -1);
					return;
				}
				drawPanel(drawGraphics);
				drawCardList(GameData.creatureIds, GameData.altCreatureIds, 120, 60, 30, selectedIndex);
				buttonSprite.drawFrame(drawGraphics, 7, 120, 25, 0, 0, 0);
				buttonSprite.drawAnimation(drawGraphics, 0, 120, 25, 0, 0, 0, true);
				buttonSprite.drawFrame(drawGraphics, 8, 120, 260 + 10, 0, 0, 0);
				buttonSprite.drawAnimation(drawGraphics, 1, 120, 260 + 10, 0, 0, 0, true);
				drawBorders(drawGraphics, -1, 1);
				return;
			}
			if (event == 2) {
				if (inMenuMode) {
					handleMenuInput();
					return;
				}
				// 处理方向键导航
				handleListInput(GameData.drawLeftCards, 2, -1);
				// 处理软键
				if (isKeyHeld(131072)) {
					// Leaving for the table zeroes stateTimer and slideStep and puts slideX at
					// 120, so the table's slide starts over. The opponent's music restarts as
					// well.
					nextScreenId = 11;
					TrickGame.stateTimer = 0;
					TrickGame.slideStep = 0;
					TrickGame.slideX = 120;
					playSceneMusic(cardA);
					pendingSwitch = true;
					return;
				}
				break;
			}
			if (event == 3) {
				return;
			}
			break;

		case 13:
			if (event == 0) {
				selectedIndex = 0;
				return;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				drawPanel(drawGraphics);
				buttonSprite.drawFrame(drawGraphics, 5, 120, 3, 0, 0, 0);
				buttonSprite.drawFrame(drawGraphics, 14, 120, 3, 0, 0, 0);
				if (inMenuMode) {
					drawMenuPanel(drawGraphics);
					drawBorders(drawGraphics, 0, -1);
					return;
				}
				drawOptionList(sameSuitButtons, 20 + 140, selectedIndex);
				drawBorders(drawGraphics, -1, 1);
				return;
			}
			if (event == 2) {
				if (inMenuMode) {
					handleMenuInput();
					return;
				}
				// 处理方向键导航
				handleListInput(sameSuitButtons, 2, -1);
				// toggleSound runs on every update with the highlighted entry, not only when a key
				// is pressed.
				toggleSound(sameSuitButtons[selectedIndex]);
				if (isKeyHeld(131072)) {
					nextScreenId = 12;
					pendingSwitch = true;
				}
			}
			break;

		case 14:
			if (event == 0) {
				return;
			}
			if (event == 1) {
				if (inMenuMode) {
					clearScreen(drawGraphics);
					drawMenuPanel(drawGraphics);
					drawBorders(drawGraphics, 0, -1);
					return;
				}
				// 绘制加载进度
				drawLoadScreen(drawGraphics, 100);
				// The prompt is drawn while frameCounter % 10 is below 5, so it shows for five
				// frames and hides for five.
				if (frameCounter % 10 < 5) {
					drawTextFont(drawGraphics, getString(142), 120, 235, 17);
					return;
				}
				break;
			}
			if (event == 2) {
				if (inMenuMode) {
					handleMenuInput();
					return;
				}
				if (isKeyHeld(262656)) {
					// handBonus is 0 only before the first press. That press raises it to 1,
					// stores it in save byte 3 and opens menu 12; later presses move on.
					if (handBonus == 0) {
						handBonus++;
						writeByte(saveData, 3, handBonus);
						enterMenuMode(12);
						return;
					}
					// handState 0 means no choice has been made on screen 22 yet, so that screen
					// opens first.
					if (handState == 0) {
						nextScreenId = 22;
						pendingSwitch = true;
						return;
					}
					if (choiceIndex == 1) {
						nextScreenId = 8;
					} else {
						nextScreenId = 8;
					}
					pendingSwitch = true;
					return;
				}
				break;
			}
			if (event == 3) {
				return;
			}
			break;

		case 15:
			if (event == 0) {
				clearInputState();
				selectedIndex = 0;
				return;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				drawPanel(drawGraphics);
				buttonSprite.drawFrame(drawGraphics, 5, 120, 3, 0, 0, 0);
				buttonSprite.drawFrame(drawGraphics, 17, 120, 3, 0, 0, 0);
				// The title and body strings follow selectedIndex, and the page number shown is
				// one higher. For example, page 3 uses strings 199 and 206.
				drawTextFont(drawGraphics, getString(197 + selectedIndex), 120, 65, 17);
				drawWrappedText(drawGraphics, getString(204 + selectedIndex), 40, 85, 160, 140, 0);
				currentText = intToString(selectedIndex + 1);
				drawTextFont(drawGraphics, currentText, 120, 275, 3);
				buttonSprite.drawAnimation(drawGraphics, 13, 270 - 120, 275, 0, 0, 0, true);
				buttonSprite.drawAnimation(drawGraphics, 14, 210 - 120, 275, 0, 0, 0, true);
				drawBorders(drawGraphics, -1, 1);
				return;
			}
			if (event == 2) {
				handleListInput(reelFrames, 1, -1);
				if (isKeyHeld(131072)) {
					nextScreenId = 12;
					pendingSwitch = true;
					return;
				}
				break;
			}
			if (event == 3) {
				return;
			}
			break;

		case 16:
			try {
				if (event == 0) {
					// The progress sheet loads once and stays, so returning to the loader reuses
					// it.
					if (progressSprite == null) {
						progressSprite = loadSpriteBytes(readResourceBytes("/sprite", 3));
					}
					animTick = 0;
					splashImage = null;
					loadStage = 0;
					stopSfx();
					loadMessageIndex = randomRange(211, 219);
				} else if (event == 1) {
					animTick++;
					drawLoadScreen(drawGraphics, loadStage);
				} else if (event == 2) {
					// resources are loaded step by step, one step per update
					switch (loadStage) {
					case 10:
						randomIndex = randomRange(0, 5);
						progressEndSprite = loadSpriteBytes(readResourceBytes("/ccavs", 6 + randomIndex));
						progressFrame = cheatFlags[randomIndex];
						break;
					case 20:
						break;
					case 30:
						loadPanelSprites();
						break;
					case 40:
						loadHudSprites();
						break;
					case 50:
						handBonus = readByte(saveData, 3);
						break;
					case 60:
						// The four table sheets load together, guarded only by cardSprite.
						// releaseImages clears cardSprite, so all four reload after a release.
						if (cardSprite == null) {
							cardSprite = loadSpriteBytes(readResourceBytes("/sprite", 0));
							tableSprite = loadSpriteBytes(readResourceBytes("/sprite", 11));
							skillSprite = loadSpriteBytes(readResourceBytes("/sprite", 12));
							glyphSprite = loadSpriteBytes(readResourceBytes("/sprite", 13));
						}
						break;
					case 70:
						break;
					case 80:
						break;
					case 90:
						// One of the title sheets is picked at random each time the loader runs.
						titleSprite = loadSpriteBytes(readResourceBytes("/sprite", 14 + randomRange(0, 2)));
						break;
					default:
						if (loadStage >= 100) {
							nextScreenId = 14;
							pendingSwitch = true;
						}
						break;
					}
					// If a step throws, the catch below skips this line, so loadStage stays put
					// and the same step runs again on the next update.
					loadStage += 5;
					// Every odd step (5, 15, … 95) collects garbage and pauses 10 ms, so each load
					// is followed by a cleanup update.
					if ((loadStage % 10) == 5) {
						System.gc();
						Thread.sleep(10L);
					}
				} else if (event == 3) {
					loadStage = 0;
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

		case 18:
			if (event == 0) {
				// Slides in from -240 at 30 px per frame and reaches 0 after eight frames. Until
				// then only the two background sheets are drawn.
				slideX = -240;// 滑入效果
				// boardRow is sized to the number of non-negative entries in board[roundSuit]. In
				// the tutorial or with allowAnyCard, it is replaced by all 10 frameIds.
				int count = 0;
				for (int i = 0; i < 10; i++) {
					if (board[roundSuit][i] >= 0)
						count++;
				}
				boardRow = new int[count];// 临时数组用于显示
				boardFlags = 0;
				if (TrickGame.allowAnyCard || pendingTutorial) {
					boardRow = new int[10];
					for (int i = 0; i < 10; i++) {
						boardRow[boardFlags++] = GameData.frameIds[i];
					}
				} else {
					for (int i = 0; i < 10; i++) {// 提取有效技能
						if (board[roundSuit][i] >= 0) {
							boardRow[boardFlags++] = board[roundSuit][i];
						}
					}
				}
				// After filling the row, boardFlags holds the number of entries. It is then capped
				// at 5, the number of rows shown at once; scrolling covers the rest.
				if (boardFlags > 5) {
					boardFlags = 5;
					return;
				}
				break;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				glyphSprite.drawFrame(drawGraphics, 0, 38 + slideX, 65, 0, 0, 0);
				skillSprite.drawFrame(drawGraphics, 0, 5 + slideX, 60, 0, 0, 0);
				if (slideX < 0) {
					slideX += 30;
					return;
				}
				slideX = 0;
				skillSprite.drawAnimation(drawGraphics, 0, 12, 75, 0, 0, 0, true);
				skillSprite.drawAnimation(drawGraphics, 1, 12, 232, 0, 0, 0, true);
				TrickGame.iconSheetB.drawAnimation(drawGraphics, 0, 215, 130, 1, 0, 0, true);
				// Shows up to boardFlags rows from scrollIndex, 27 px apart. Skills that
				// canUseSkill rejects are drawn with variant 1.
				for (int i = scrollIndex; i < scrollIndex + boardFlags && i < boardRow.length; i++) {
					if (TrickGame.canUseSkill(boardRow[i], roundSuit)) {
						skillSprite.variant = 0;
					} else {
						skillSprite.variant = 1;
					}
					skillSprite.drawFrame(drawGraphics, GameData.horizontalBuffer[boardRow[i]], 12, 97 + (i - scrollIndex) * 27,
							0, 0, 0);
				}
				skillSprite.variant = 0;
				skillSprite.drawFrame(drawGraphics, 9, 3, 100 + (selectedIndex - scrollIndex) * 27, 0, 0, 0); // 选择框
				drawTextFontRev(drawGraphics, getString(GameData.bgBuffer[boardRow[selectedIndex]]), 98, 70, 0xee3b3b,
						20);
				if (TrickGame.canUseSkill(boardRow[selectedIndex], roundSuit)) {
					skillSprite.variant = 0;
				} else {
					skillSprite.variant = 1;
				}
				skillSprite.drawFrame(drawGraphics, GameData.verticalBuffer[boardRow[selectedIndex]], 43, 70, 0, 0, 0);
				// Shows the points left (currentBet) against the cap (maxBet), which the shop's
				// second tab raises.
				currentText = concat4(getString(85), intToString(currentBet), getString(3), intToString(maxBet));
				drawFontText(drawGraphics, currentText, 46, 120, 0, 0xee3b3b, 192);
				drawFontText(drawGraphics, getString(84), 46, 140, 0, 0xee3b3b, 192);
				// 进度条
				skillSprite.variant = 0;
				skillSprite.drawFrame(drawGraphics, 8, 46, 167, 0, 0, 0);
				// levelLengths is both the number of bar segments drawn and the cost taken from
				// currentBet when the skill is chosen.
				for (int i = 0; i < GameData.levelLengths[boardRow[selectedIndex]]; i++) {
					skillSprite.drawFrame(drawGraphics, 7, 51 + 30 * i, 167, 0, 0, 0);
				}
				drawGraphics.setColor(0xee3b3b);
				drawFontText(drawGraphics, getString(97 + boardRow[selectedIndex]), 46, 195, 0, 0xee3b3b, 180);
				if (inMenuMode) {
					drawMenuPanel(drawGraphics);
					drawBorders(drawGraphics, 0, -1);
					return;
				}
				drawBorders(drawGraphics, 0, 1);
				return;
			}
			if (event == 2) {
				if (inMenuMode) {
					handleMenuInput();
					return;
				}
				handleListInput(boardRow, 2, boardFlags);
				if (isKeyHeld(328192)) {
					// A usable skill already used this game opens menu 30. Outside the tutorial
					// and allowAnyCard, its cost is taken from currentBet, or menu 24 opens if
					// currentBet is short. For example, currentBet 4 and cost 3 leave 1.
					if (TrickGame.canUseSkill(boardRow[selectedIndex], roundSuit)) {
						if (TrickGame.actionUsage[1][boardRow[selectedIndex]] > 0) {
							enterMenuMode(30);
							return;
						}
						if (!pendingTutorial && !TrickGame.allowAnyCard) {// 非教程，消耗
							if (currentBet < GameData.levelLengths[boardRow[selectedIndex]]) {
								TrickGame.actionId = -1;
								enterMenuMode(24);
								return;
							}
							TrickGame.actionId = boardRow[selectedIndex];
							TrickGame.actionTable[1][TrickGame.actionId] = 1; // 标记使用
							TrickGame.actionUsage[1][boardRow[selectedIndex]]++; // 标记使用
							currentBet -= GameData.levelLengths[TrickGame.actionId];
							nextScreenId = 11;
							pendingSwitch = true;
							return;
						}
						// 教程，不消耗
						TrickGame.actionId = boardRow[selectedIndex];
						TrickGame.actionTable[1][TrickGame.actionId] = 1; // 标记使用
						TrickGame.actionUsage[1][boardRow[selectedIndex]]++; // 标记使用
						nextScreenId = 11;
						pendingSwitch = true;
						return;
					}
					// An unusable skill clears actionId and opens menu 20.
					TrickGame.actionId = -1;
					enterMenuMode(20);
					return;
				}
				if (cheatMode && isKeyHeld(16384)) {
					currentBet = 100;
					return;
				}
				// Leaving without a choice clears actionId and moves TrickGame on with
				// advanceState, so screen 11 does not take the -1 branch on re-entry.
				if (isKeyHeld(131072)) {
					TrickGame.actionId = -1;
					nextScreenId = 11;
					TrickGame.advanceState();
					pendingSwitch = true;
					return;
				}
				break;
			}
			if (event == 3) {
				return;
			}
			break;

		case 19:
			if (event == 0) {
				// HUD sheets may have been released for the table, so they are loaded again before
				// this screen paints.
				loadHudSprites();
				slideX = 0;
				return;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				if (inMenuMode) {
					drawMenuPanel(drawGraphics);
				} else {
					drawGraphics.setColor(0xffeeaa);
					drawGraphics.fillRect(0, 0, 240, 108);
					hudSprite.drawFrame(drawGraphics, 41, 0, 0, 0, 0, 0);
					characterIconSprite.drawFrame(drawGraphics, 0 + cardA, 20, 20 + 14, 0, 0, 0);
					drawWrappedText(drawGraphics, getString(296 + cardA), 50 + 21, 20 + 14, 139, 40, 0);
					drawTextLine(drawGraphics, concat2(getString(41), getString(58 + cardA)), 120, 190 - 30, 17, 230);
					if (frameCounter % 10 < 5) {
						drawTextFont(drawGraphics, getString(142), 120, 185 + 60, 17);
					}
				}
				drawBorders(drawGraphics, 0, -1);
				return;
			}
			if (event == 2) {
				if (isKeyHeld(328192)) {
					// With the menu from turn 1 open, confirm closes it and continues without
					// raising turnCount again. That menu path had already raised it.
					if (inMenuMode) {
						inMenuMode = false;
						if (turnCount >= 5) {
							nextScreenId = 31;
							byte count = readByte(saveData, 0);
							writeByte(saveData, 0, count + 1);
						} else {
							nextScreenId = 9;
							subMenuItem = 10;
						}
						savePlayerRecord(activeSlot);
						syncSaveStore(true);
						pendingSwitch = true;
						loadHudSprites();
						return;
					}
					// 下一回合
					turnCount++;
					// Right after turn 1, if item 1 is missing, menu 21 opens, subMenuItem is set
					// to 1 and save byte 6 is set to 1. Play resumes on the next confirm.
					if (turnCount == 1 && !hasItem(turnCount)) {
						enterMenuMode(21);
						subMenuItem = 1;
						writeByte(saveData, 6, 1);
						return;
					}
					// Five finished turns lead to the ending screen 31 and add one to the counter
					// in save byte 0. Otherwise play returns to screen 9 for the next opponent.
					// Either way the record is saved and the store is synced.
					if (turnCount >= 5) {
						nextScreenId = 31;
						byte count = readByte(saveData, 0);
						writeByte(saveData, 0, count + 1);
					} else {
						nextScreenId = 9;
						subMenuItem = 10;
					}
					savePlayerRecord(activeSlot);
					syncSaveStore(true);
					pendingSwitch = true;
					loadHudSprites();
					return;
				}
				break;
			}
			if (event == 3) {
				return;
			}
			break;

		case 20:
			if (event == 0) {
				clearInputState();
				animStep = 0;
				slideX = 240;
				ready = false;
				return;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				drawGraphics.setColor(0xffeeaa);
				drawGraphics.fillRect(0, 0, 240, 108);
				if (animStep >= 1)
					drawGraphics.fillRect(0, 108, 240, 108);
				hudSprite.drawFrame(drawGraphics, 41, 0, 0, 0, 0, 0);
				if (animStep >= 1)
					hudSprite.drawFrame(drawGraphics, 41, 0, 108, 0, 0, 0);
				// Stage 0 moves the opponent's portrait left from 240 by 10 px per frame, 24
				// frames, and is drawn only while moving. Stage 1 moves the player's portrait
				// right from 0 to 170, 18 more frames. When slideX reaches 180, ready is set.
				if (animStep == 0) {
					if (slideX > 0) {
						characterIconSprite.drawFrame(drawGraphics, 0 + cardA, 20 + slideX, 20 + 14, 0, 0, 0);
						slideX -= 10;
					} else
						animStep++;
				} else if (animStep == 1) {
					if (slideX <= 179) {
						characterIconSprite.drawFrame(drawGraphics, 0 + roundSuit, slideX, 128, 0, 0, 0);
						slideX += 10;
					} else {
						animStep++;
						ready = true;
					}
				} else if (animStep == 2) {// 结算
					// Stage 2 builds the text in steps: thresholdValue with string 50 fills the
					// marker in string 37, the opponent's name is appended, and string 39, stage
					// and string 50 are put in front.
					currentText = concat2(intToString(thresholdValue), getString(50));
					currentText = replaceMarker(getString(37), currentText);
					currentText = concat2(currentText, getString(58 + cardA));
					currentText = concat4(getString(39), intToString(stage), getString(50), currentText);
					drawWrappedText(drawGraphics, currentText, 120 - 120, 238, 240, 96, 20);
				}
				if (animStep >= 1) {
					characterIconSprite.drawFrame(drawGraphics, 0 + cardA, 20, 20 + 14, 0, 0, 0);
					drawWrappedText(drawGraphics, getString(296 + cardA), 50 + 21, 20 + 19, 139, 40 + 58, 6);
					if (animStep >= 2) {
						characterIconSprite.drawFrame(drawGraphics, 0 + roundSuit, 179, 128, 0, 0, 0);
						drawWrappedText(drawGraphics, getString(295), 40 - 10, 20 + 108 + 5, 139, 40 + 58, 6);
					}
				}
				drawBorders(drawGraphics, 0, 1);
				return;
			}
			if (event == 2) {
				// Confirm requires ready. The HUD sheet is released before TrickGame.initGame
				// starts the table.
				if (ready && isKeyHeld(328192)) {
					nextScreenId = 11;
					releaseHudSprites();
					TrickGame.initGame();
					pendingSwitch = true;
					return;
				}
				if (isKeyHeld(131072)) {
					nextScreenId = 9;
					pendingSwitch = true;
					return;
				}
				break;
			}
			// Every other event, teardown included, clears ready so a later visit starts gated.
			ready = false;
			return;

		case 21:
			if (event == 0) {
				// Sets up the round for boardSlot, which screen 8 stores when choiceIndex is 1.
				setupRound(boardSlot);
				return;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				drawGraphics.setColor(0xffeeaa);
				drawGraphics.fillRect(0, 0, 240, 108);
				hudSprite.drawFrame(drawGraphics, 41, 0, 0, 0, 0, 0);
				drawTextFont(drawGraphics, getString(15), 120, 20 + 34, 17);
				drawTextLine(drawGraphics, concat3(getString(39), intToString(coins), getString(50)), 120, 190 - 30, 17,
						230);
				drawBorders(drawGraphics, 0, 1);
				return;
			}
			if (event == 2) {
				if (isKeyHeld(328192)) {
					nextScreenId = 11;
					releaseHudSprites();
					TrickGame.initGame();
					pendingSwitch = true;
					return;
				}
				if (isKeyHeld(131072)) {
					// Key 131072 returns to whichever screen opened this one.
					nextScreenId = prevScreenId;
					pendingSwitch = true;
					return;
				}
			}
			break;

		case 22:
			if (event == 0) {
				clearInputState();
				// The choice starts on the second entry.
				selectedIndex = 1;
				return;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				drawIconAt(drawGraphics, 120, 20 + 85);
				buttonSprite.drawFrame(drawGraphics, 68, 120, 20 + 85, 0, 0, 0);
				drawCardList(GameData.currentScore, GameData.currentLevel, 120, 155, 30, selectedIndex);
				buttonSprite.drawAnimation(drawGraphics, 15, 250 - 130, 38 + 10, 0, 0, 0, true);
				drawWrappedText(drawGraphics, getString(67 + selectedIndex), 10, 185 + 35, 216 + 16, 45, 0);
				drawBorders(drawGraphics, 0, -1);
				return;
			}
			if (event == 2) {
				handleListInput(GameData.airCardId, 2, -1);
				if (isKeyHeld(328192)) {
					// The choice is stored one higher so that 0 keeps meaning unchosen, which
					// screen 14 tests. It is also saved in byte 4.
					handState = selectedIndex + 1;
					writeByte(saveData, 4, handState);
					if (choiceIndex == 1) {
						nextScreenId = 8;
					} else {
						nextScreenId = 8;
					}
					pendingSwitch = true;
					return;
				}
				break;
			}
			if (event == 3) {
				return;
			}
			break;

		case 23:
			if (event == 0) {
				clearInputState();
				// setupRound gets -1 here, where the board screen passes a slot.
				setupRound(-1);
				return;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				drawGraphics.setColor(0xffeeaa);
				drawGraphics.fillRect(0, 0, 240, 108);
				hudSprite.drawFrame(drawGraphics, 41, 0, 0, 0, 0, 0);
				drawTextFont(drawGraphics, getString(16), 120, 54, 17);
				drawWrappedText(drawGraphics, getString(108), 15, 110, 210, 192, 0);
				drawBorders(drawGraphics, 0, -1);
				return;
			}
			if (event == 2) {
				if (isKeyHeld(328192)) {
					nextScreenId = 11;
					TrickGame.initGame();
					// pendingTutorial lets the skill picker list all ten skills and skip their
					// cost until screen 24 clears it.
					pendingTutorial = true;
					pendingSwitch = true;
					return;
				}
				break;
			}
			if (event == 3) {
				return;
			}
			break;

		case 24:
			if (event == 0) {
				return;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				drawIconAt(drawGraphics, 120, 105);
				buttonSprite.drawAnimation(drawGraphics, 16, 120, 48, 0, 0, 0, true);
				drawTextLine(drawGraphics, getString(109), 120, 160, 17, 230);
				drawBorders(drawGraphics, 0, -1);
				return;
			}
			if (event == 2) {
				if (isKeyHeld(328192)) {
					// Clears the tutorial flag and goes back through the loader.
					nextScreenId = 16;
					pendingTutorial = false;
					pendingSwitch = true;
					return;
				}
				break;
			}
			if (event == 3) {
				return;
			}
			break;

		case 30:
			if (event == 0) {
				selectedIndex = 0;
				// Opening the shop starts at the top of the list. HUD sheets are loaded because
				// the table may have released them.
				scrollIndex = 0;
				loadHudSprites();
				return;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				hudSprite.drawFrame(drawGraphics, 48, 0, 0, 0, 0, 0);
				hudSprite.drawFrame(drawGraphics, 55, 15, 46, 0, 0, 0);
				hudSprite.drawFrame(drawGraphics, 56, 0, 243, 0, 0, 0);
				// The two tab headers sit at Layouts.columnX; the active tab uses frame 49 + 2 * i
				// and the inactive one 50 + 2 * i.
				for (int i = 0; i < 2; i++) {
					if (i == menuCursorIndex) {
						hudSprite.drawFrame(drawGraphics, 49 + 2 * i, Layouts.columnX[i], 0, 0, 0, 0);
					} else {
						hudSprite.drawFrame(drawGraphics, 50 + 2 * i, Layouts.columnX[i], 0, 0, 0, 0);
					}
				}
				if (menuCursorIndex == 0) {
					// Each row shows a skill's icon, name and price from positiveNumbers, 34 px
					// apart, with at most five rows from scrollIndex.
					for (int i = scrollIndex; i < scrollIndex + 5 && i < GameData.frameIds.length; i++) {
						skillSprite.drawFrame(drawGraphics, GameData.horizontalBuffer[i], 19, 53 + (i - scrollIndex) * 34, 0, 0,
								0);
						if (i == selectedIndex) {
							fillClipRect(drawGraphics, 50, 51 + (i - scrollIndex) * 34, 170, 24, highlightColor);
						}
						drawTextFont(drawGraphics, getString(GameData.bgBuffer[GameData.frameIds[i]]), 55,
								53 + (i - scrollIndex) * 34, 20);
						buttonSprite.drawFrame(drawGraphics, 67, 155, 53 + (i - scrollIndex) * 34, 0, 0, 0);
						drawTextFont(drawGraphics,
								concat2(intToString(GameData.positiveNumbers[GameData.frameIds[i]]), ""), 180,
								53 + (i - scrollIndex) * 34, 20);
					}
					drawWrappedText(drawGraphics, getString(97 + GameData.frameIds[selectedIndex]), 19, 248, 202, 38,
							0);
				} else if (menuCursorIndex == 1) {
					// Only the first entry of drawCardsTex is listed on this tab.
					for (int i = scrollIndex; i < scrollIndex + 5 && i < 1; i++) {
						skillSprite.drawFrame(drawGraphics, GameData.turnState[i], 19, 53 + (i - scrollIndex) * 34, 0,
								0, 0);
						if (i == selectedIndex) {
							fillClipRect(drawGraphics, 50, 51 + (i - scrollIndex) * 34, 170, 24, highlightColor);
						}
						drawTextFont(drawGraphics, getString(GameData.specialCardIdsAlt[GameData.drawCardsTex[i]]), 55,
								53 + (i - scrollIndex) * 34, 20);
						buttonSprite.drawFrame(drawGraphics, 67, 155, 53 + (i - scrollIndex) * 34, 0, 0, 0);
						currentText = intToString(GameData.cashPerMultiplier[GameData.drawCardsTex[i]]);
						currentText = concat2(currentText, "");
						drawTextFont(drawGraphics, currentText, 180, 53 + (i - scrollIndex) * 34, 20);
					}
					currentText = getString(119 + GameData.drawCardsTex[selectedIndex]);
					if (GameData.drawCardsTex[selectedIndex] == 1) {
						// The two markers become 5 and 30. 30 is also the maxBet at which this
						// item opens menu 31.
						currentText = replaceMarker(currentText, intToString(5));
						currentText = replaceMarker(currentText, intToString(30));
					}
					drawWrappedText(drawGraphics, currentText, 19, 248, 202, 38, 0);
				}
				currentText = concat2(intToString(chips), "");
				drawTextFont(drawGraphics, currentText, 120, 300, 24);
				buttonSprite.drawFrame(drawGraphics, 67, 119, 300, 0, 0, 0);
				if (inMenuMode) {
					drawMenuPanel(drawGraphics);
					drawBorders(drawGraphics, 0, -1);
					return;
				}
				drawBorders(drawGraphics, 0, 1);
				return;
			}
			if (event == 2) {
				if (menuCursorIndex == 1) {
					shopTick--;
					if (shopTick < -50) {
						shopTick = 0;
					}
				}
				if (inMenuMode) {
					handleMenuInput();
					return;
				}
				// handCount is 0 only on the first shop visit. That visit opens menu 32 once and
				// records the visit in save byte 2.
				if (handCount == 0) {
					handCount++;
					enterMenuMode(32);
					writeByte(saveData, 2, handCount);
				}
				moveMenuCursor(2, 1);
				if (menuCursorIndex == 0) {
					handleListInput(GameData.frameIds, 2, 5);
				} else if (menuCursorIndex == 1) {
					handleListInput(GameData.drawCardsTex, 2, 5);
				}
				if (isKeyHeld(328192)) {
					if (menuCursorIndex == 0) {
						// Buying a skill checks ownership first (menu 28), then the price (menu
						// 27), and otherwise opens menu 7.
						if (TrickGame.ownsSkill(selectedIndex, roundSuit)) {
							enterMenuMode(28);
							return;
						}
						if (chips < GameData.positiveNumbers[GameData.frameIds[selectedIndex]]) {
							enterMenuMode(27);
							return;
						}
						enterMenuMode(7);
						return;
					}
					if (menuCursorIndex == 1) {
						// The first item is refused with menu 33 when currentBet is already at
						// maxBet. The second is refused with menu 31 once maxBet reaches 30.
						// Either item opens menu 27 when chips fall short of cashPerMultiplier.
						if (GameData.drawCardsTex[selectedIndex] == 0) {
							if (currentBet >= maxBet) {
								enterMenuMode(33);
								return;
							}
							if (chips < GameData.cashPerMultiplier[GameData.drawCardsTex[selectedIndex]]) {
								enterMenuMode(27);
								return;
							}
							enterMenuMode(10);
							return;
						}
						if (GameData.drawCardsTex[selectedIndex] == 1) {
							if (maxBet >= 30) {
								enterMenuMode(31);
								return;
							}
							if (chips < GameData.cashPerMultiplier[GameData.drawCardsTex[selectedIndex]]) {
								enterMenuMode(27);
								return;
							}
							enterMenuMode(9);
							return;
						}
						break;
					}
					if (menuCursorIndex == 2) {
						return;
					}
					break;
				}
				// In cheat mode this key adds 5000 chips.
				if (cheatMode && isKeyHeld(16384)) {
					chips += 5000;
					return;
				}
				// Left and right (260 and 1032) switch tabs through moveMenuCursor above. Back is
				// honoured only when neither is held, and it returns to whichever screen opened
				// the shop.
				if (!isKeyHeld(260) && !isKeyHeld(1032)) {
					if (isKeyHeld(131072)) {
						selectedIndex = 0;
						nextScreenId = prevScreenId;
						if (prevScreenId == 11) {
							// Going back to the table releases the HUD sheet this screen loaded.
							releaseHudSprites();
						}
						pendingSwitch = true;
						return;
					}
					break;
				}
				// tab changed: restart the list from the top
				scrollIndex = 0;
				selectedIndex = 0;
				return;
			}
			if (event == 3) {
				return;
			}
			break;

		case 31:
			if (event == 0) {
				return;
			}
			if (event == 1) {
				clearScreen(drawGraphics);
				// The ending is built around roundSuit: its name fills the marker in string 42,
				// and its description is string 308 + roundSuit.
				drawTextLine(drawGraphics, replaceMarker(getString(42), getString(58 + roundSuit)), 120, 193, 3, 139);
				hudSprite.drawFrame(drawGraphics, 56, 0, 243, 0, 0, 0);
				drawWrappedText(drawGraphics, getString(308 + roundSuit), 19, 248, 202, 38, 0);
				resultSprite.drawAnimation(drawGraphics, 5, 120, 220, 0, 0, 0, true);
				characterIconSprite.drawFrame(drawGraphics, 0 + roundSuit, 199, 253, 0, 0, 0);
				if (inMenuMode) {
					drawMenuPanel(drawGraphics);
				}
				drawBorders(drawGraphics, 0, -1);
				return;
			}
			if (event == 2) {
				if (isKeyHeld(328192)) {
					// With an unlock menu open, confirm closes it and returns to screen 4 with
					// music 0.
					if (inMenuMode) {
						inMenuMode = false;
						nextScreenId = 4;
						pendingSwitch = true;
						stopSfx();
						playMusicOnce(0);
						return;
					}
					// Missing item 2 opens unlock menu 21 with subMenuItem 2 and sets save byte 7.
					// For roundSuit 2, missing item 3 does the same with subMenuItem 3 and save
					// byte 8.
					if (!hasItem(2)) {
						enterMenuMode(21);
						subMenuItem = 2;
						writeByte(saveData, 7, 1);
						return;
					}
					if (roundSuit == 2 && !hasItem(3)) {
						enterMenuMode(21);
						subMenuItem = 3;
						writeByte(saveData, 8, 1);
						return;
					}
					nextScreenId = 4;
					pendingSwitch = true;
					stopSfx();
					playMusicOnce(0);
					return;
				}
				break;
			}
			if (event == 3) {
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * previewSprite, characterIconSprite, skillSprite and the other sheets are left as they are
	 * here.
	 */
	static void releaseImages() {
		// Drop sprite references so they can be collected
		trickEffectSprite = null;
		// Clearing trickEffectSprite makes loadPanelSprites load the whole panel set again. The
		// card sprites made on screen 9 are dropped too, so screen 9 has to run again before they
		// are drawn.
		resultSprite = null;
		hudSprite = null;
		tableSprite = null;
		cardSprite = null;
		skillEffectSprite = null;
		titleSprite = null;
		leftCard = null;
		rightCard = null;
	}

	/**
	 * The panel sprites load once; trickEffectSprite being set marks them as loaded.
	 * skillEffectPart holds the sprite attached to skillEffectSprite only briefly and is cleared
	 * afterwards.
	 */
	private static void loadPanelSprites() {
		if (trickEffectSprite != null)
			return;
		resultSprite = loadSpriteBytes(readResourceBytes("/sprite", 7));
		skillEffectPart = null;
		trickEffectSprite = loadSpriteBytes(readResourceBytes("/sprite", 6));
		skillEffectSprite = loadSpriteBytes(readResourceBytes("/sprite", 9));
		skillEffectPart = loadSpriteBytes(readResourceBytes("/sprite", 10));
		// The part sprite is attached before its own reference is cleared, so after this only
		// skillEffectSprite refers to it.
		skillEffectSprite.attachSprite(0, 0, -1, skillEffectPart);
		skillEffectPart = null;
	}

	/**
	 * Only hudSprite guards this load. releaseHudSprites clears just that field, so the next
	 * call reloads both sprites.
	 */
	private static void loadHudSprites() {
		if (hudSprite != null)
			return;
		hudSprite = loadSpriteBytes(readResourceBytes("/sprite", 4));
		characterIconSprite = loadSpriteBytes(readResourceBytes("/sprite", 5));
	}

	/**
	 * Called when play moves to the table screen 11 from screens 20, 21 and 30.
	 */
	private static void releaseHudSprites() {
		hudSprite = null;
	}

	/**
	 * Has two modes. When selectedIndex equals pendingIndex it draws the clipped preview and the
	 * slot's texts. Otherwise it waits out the slide: animStep goes from 0 to 6 over six frames,
	 * and on the seventh frame the pending slot is adopted, its record and preview load, and ready
	 * and frameCounter restart.
	 */
	private static void paintCarousel(Graphics g) {
		if (selectedIndex == pendingIndex) {
			g.setClip(19, 51, 203, 160);
			drawTitle();
			previewSprite.drawAnimation(g, 0, 100, 191, 0, 0, 0, true);
			g.setClip(0, 0, 240, 320);
		} else {
			if (animStep < 6) {
				animStep++;
			} else {
				hudSprite.resetAnimation(2);
				animStep = 0;
				selectedIndex = pendingIndex;
				ready = false;
				frameCounter = 0;
				loadPlayerRecord(selectedIndex);
				previewSprite = loadSpriteBytes(readResourceBytes("/ccavs", 0 + selectedIndex));
			}
			hudSprite.drawAnimation(g, 0, 120, 69, 0, 0, 0, true);
		}
		hudSprite.drawFrame(g, 6, 120, 46, 0, 0, 0);
		hudSprite.drawFrame(g, 0, 120, 0, 0, 0, 0);
		// The three top icons are the left neighbour, the current slot and the right neighbour,
		// wrapped modulo 6. For selectedIndex 0, idx is -1, which gives icons 5, 0 and 1; the
		// middle one uses the highlighted frame 3.
		int idx = selectedIndex - 1;
		for (int i = 0; i < 3; i++) {
			if (i == 1) {
				hudSprite.drawFrame(g, 3, 45 + i * 52, 2, 0, 0, 0);
			} else {
				hudSprite.drawFrame(g, 1, 45 + i * 52, 2, 0, 0, 0);
			}
			int title = 0 + ((idx + i + 6) % 6);
			characterIconSprite.drawFrame(g, title, 45 + 4 + i * 52, 4, 0, 0, 0);
		}

		buttonSprite.drawAnimation(g, 14, 20, 26, 0, 0, 0, true);
		buttonSprite.drawAnimation(g, 13, 220, 26, 0, 0, 0, true);

		if (selectedIndex == pendingIndex) {
			// A slot without its item gets an extra overlay from frameSprite.
			if (!hasItem(selectedIndex)) {
				frameSprite.drawAnimation(g, 1, 44, 2 + 74, 0, 0, 0, true);
			}
			// The slot's texts appear, and ready is set, only once drawAnimation for animation 2
			// returns true. That is also what lets screen 8 accept confirm.
			boolean shown = hudSprite.drawAnimation(g, 2, 25, 6 + 200, 0, 0, 0, false);
			if (shown) {
				ready = true;
				drawTextFont(drawGraphics, getString(lobbyButtons[selectedIndex]), 37, 218, 0);
				paintRotatingLabel();
				drawWrappedText(g, getString(296 + (selectedIndex)), 37, 250, 175, 48, 0);
			}
		}
	}

	private static void paintRotatingLabel() {
		int len;

		// With more than one doors entry, the label changes every 60 frames. It holds still for 15
		// frames and then rises 1 px per frame out of the 25 px clip. At frame 100, idx is 1 % len
		// and y is 218 - 40 + 15 = 193.
		if ((len = GameData.doors[selectedIndex].length) > 1) {
			drawGraphics.setClip(120, 218, 240, 25);
			int k = frameCounter / 60;
			int idx = k % len;
			currentText = getString(GameData.bgBuffer[GameData.doors[selectedIndex][(idx)]]);
			if (frameCounter % 60 < 15) {
				drawTextFont(drawGraphics, currentText, 120, 218, 0);
			} else {
				drawTextFont(drawGraphics, currentText, 120, 218 - (frameCounter % 60) + 15, 0);
			}
			drawGraphics.setClip(0, 0, 240, 320);
			return;
		}
		// With a single entry the label is drawn still and unclipped.
		drawTextFont(drawGraphics, getString(GameData.bgBuffer[GameData.doors[selectedIndex][0]]), 120, 218,
				0);
	}

	/**
	 * Checks the key due at cheatIndex against sequence 0, then 1, then 2. A match in any of them
	 * advances the shared index, so steps from different sequences can be mixed. All three have
	 * five keys. Finishing one flips cheatMode and resets input so the last key does no further
	 * work. Any other key press restarts from 0.
	 */
	public static void checkCheatCode() {
		if (isKeyHeld(cheatSequences[0][(cheatIndex)])) {
			if (++cheatIndex >= cheatSequences[0].length) {
				cheatIndex = 0;
				resetInputState();
				cheatMode = !cheatMode;
			}
		} else if (isKeyHeld(cheatSequences[1][(cheatIndex)])) {
			if (++cheatIndex >= cheatSequences[1].length) {
				cheatIndex = 0;
				resetInputState();
				cheatMode = !cheatMode;
			}
		} else if (isKeyHeld(cheatSequences[2][(cheatIndex)])) {
			if (++cheatIndex >= cheatSequences[2].length) {
				cheatIndex = 0;
				resetInputState();
				cheatMode = !cheatMode;
			}
		} else if (isAnyKeyPressed()) {
			cheatIndex = 0;
		}
	}
}
