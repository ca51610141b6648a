/*
 * Runs one match of a two-sided ball game on a chosen planet, covering the planet board, loading,
 * play, the result screen and the in-game menu. The owning GameView calls tick() for logic and
 * render() for drawing. Both switch on game.state: 21 board, 22 loading, 23 play, 24 result, 25
 * menu. This class moves between states by writing game.state and setting game.skipFrame. Match
 * objects and progress live in the GameData and SaveData singletons, and during play a banner
 * string sequences round intros, point awards, time-up and sudden death before movement resumes.
 */
package unnamed;

import com.solvitec.midp.cannonball.Cannonball;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps every per-match counter in its own fields and reaches balls, paddles, item, shooter, field
 * state and save slot only through GameData.getInstance() and SaveData.getInstance(). Update and
 * draw methods read the same fields, so a rule change must be made on both sides; for example
 * rally decides both whether updatePlay moves the shooter or the item and whether drawGame draws
 * one or the other.
 */
public final class MatchScreen {

   // Rounds needed to win the match

   private int pointsToWin;

   //--Fields --------------

   private final GameView game;
   private final Graphics graphics;

   /**
    * Index into GameData.slots of the save slot whose flags, count, kind, level and state this
    * match reads and writes; only openSlot assigns it.
    */
   private int levelIndex;
   /**
    * Chosen planet, 0 to 9, used to index the slot's flags, BalanceTable rows, background images
    * and board tiles. Planet 9 changes the rules: rallies may reach 4 and three points win.
    */
   private int selected;
   /**
    * Loading step read by runTransition and drawLoading; updateLevelSelect sets it to 0 before
    * entering state 22.
    */
   private int step;
   /**
    * Highlighted menu row, matching the cases in updateMenu: 0 resume, 1 category pages, 2 audio,
    * 3 vibrate, 4 back to title, 5 quit.
    */
   private int menuIndex;
   /**
    * Half-height in pixels of the menu overlay, kept within 0..60. The menu reads keys only above
    * 59 and returns to play after it shrinks to 0.
    */
   private int menuAnim;
   /**
    * Per-tick change added to menuAnim: +20 while opening, -20 while closing.
    */
   private int menuSpeed;
   /**
    * Current settings page, wrapping within UiText.categories.
    */
   private int settingIndex;
   /**
    * Public, so it can also be set outside this class; while it is set, updatePlay and
    * updateResult only listen for their resume key and skip everything else.
    */
   public boolean paused;
   /**
    * While true, state 25 shows the settings pages instead of the menu list, in both updateMenu
    * and drawMenu.
    */
   private boolean inSettings;
   /**
    * Set from game.tickBlink() in the menu and settings updates; drawCaption reads it to alternate
    * arrow spacing.
    */
   private boolean blink;
   /**
    * serveFromRight flips on every serve; subMenuOpen is shared by the board's leave prompt and
    * the menu's confirm prompt; deuce marks sudden death after a tied time-up.
    */
   private boolean serveFromRight, subMenuOpen, deuce;

   /**
    * Zero-based rally number, shown as rally + 1 in the round banner. Values 3 and 4 replace the
    * item with the shooter.
    */
   private int rally;
   /**
    * Points won in the match by each side; the match ends when either reaches pointsToWin.
    */
   private int leftPoints;
   private int rightPoints;
   /**
    * Hits in the current rally, reset by startRally. A ball leaving past the top adds to leftHits,
    * one past the bottom to rightHits, and 7 decides the point.
    */
   private int leftHits;
   private int rightHits;
   /**
    * Remaining time in countdown units, refilled from timerLimit at each rally start.
    */
   private int timeLeft;
   /**
    * Taken from SaveData.VALUES by the time-limit setting. A negative value shows the unlimited
    * icon, and only positive values are counted down.
    */
   private int timerLimit;
   /**
    * Frame counter 0..14 pacing the countdown.
    */
   private int timerTick;
   /**
    * Number of leading ball slots in use. serveBall sets it to 1, items can raise it, and
    * updateBalls visits only indexes below it.
    */
   private int ballCount;
   /**
    * Current center-screen message, matched with equals against the GameData texts; null means
    * normal play.
    */
   private String banner;
   /**
    * Ticks the current banner has been held.
    */
   private int bannerTimer;
   /**
    * Result-screen frame counter. After a win it starts at 0 and runs 40 frames of fireworks
    * before keys count; after a loss it starts at 40.
    */
   private int introFrames;

   /**
    * Set by startMenuSlide; while true, drawMenuItem moves the highlight from its last resting
    * place over three frames.
    */
   private boolean animating;
   /**
    * Last resting y of the menu highlight, the start point of the next slide.
    */
   private int animX;
   /**
    * Last resting width of the menu highlight.
    */
   private int animY;
   /**
    * Slide frame 0..2; frame 2 ends the slide.
    */
   private int animStep;
   /**
    * Corner-sprite counter with a six-frame cycle: 0..2 draw one sprite pair, 3..5 the other.
    */
   private int flashFrame;

   //-- Constructor --------------

   public MatchScreen(GameView main) {
      // The GameView is kept for state changes, key reads, the blink timer and the HUD. Its
      // Graphics is cached once, so every draw method here except drawCaption paints through this
      // one reference.
      game = main;
      // Get a reference to the drawing graphics
      graphics = game.graphics;
   }
  // Open this save slot's planet board

   public final void openSlot(int index) {
      // Clearing this here means a paused flag still set would not make updatePlay ignore play
      // input in the new match.
      paused = false;
      levelIndex = index;

      // Apply the time-limit setting

      timerLimit = SaveData.VALUES[SaveData.getInstance().timeLimitIndex];

      // Restore the last selected planet

      selected = GameData.getInstance().slots[levelIndex].state;

      // Close sub-menu

      subMenuOpen = false;
   }

   // Dispatch update by current state

   public final void tick() {

      // Skip update if game is hidden

      if (!game.hidden) {
         // States outside 21..25 do no work, yet game.ready is still set below; the hidden check
         // guards only logic, since render() has no such check.
         switch (game.state) {

            case 21: // LEVEL_SELECT
               updateLevelSelect();
               break;
            case 22: // LOADING
               runTransition();
               break;
            case 23: // PLAY
               updatePlay();
               break;
            case 24: // RESULT
               updateResult();
               break;
            case 25: // MENU
               updateMenu();
               break;
         }
      }

      // Signal logic ready for next frame

      game.ready = true;
   }

   // Dispatch draw by current state

   public final void render() {
      // Mirrors tick()'s dispatch. State 25 also draws the game beneath the menu through drawMenu,
      // and any other state draws nothing here.
      switch (game.state) {

         case 21: // LEVEL_SELECT
            drawLevelSelect();
            break;

         case 22: // LOADING
            drawLoading();
            break;

         case 23: // PLAY
            drawGame();
            break;

         case 24: // RESULT
            drawResult();
            break;

         case 25: // MENU
            drawMenu();
      }
   }

   /**
    * Moves to the next rally after a point, capped at 2, or at 4 on planet 9. With three points to
    * win on planet 9, at most five points are played, so rally spans 0..4 and reaches both shooter
    * rallies. Elsewhere two points win, at most three points are played, and rally stops at 2, so
    * the shooter is never used.
    */
   private void advanceRally() {
      rally++;
      if (selected == 9) {
         if (rally > 4) rally = 4;
      } else if (rally > 2) {
         rally = 2;
      }
   }

   /**
    * Moves every active ball for one frame in sub-steps until the sum of step() results reaches
    * the ball's timer. The first wall, block, paddle or item hit ends that ball's sub-steps for the
    * frame.
    */
   private void updateBalls() {
      // Starts below any tracked position, so the active ball with the smallest posY under 208
      // becomes spare.nearestBall. If no ball qualifies, nearestBall keeps its earlier value.
      int nearestY = 208;

      // Only the first ballCount slots are visited, and each is still checked for active.
      for (int i = 0; i < ballCount; i++) {
         if (GameData.getInstance().balls[i].active) {
            // Clears the previous frame's effect, so any effect shown comes from this frame's
            // hits.
            GameData.getInstance().balls[i].setAppearance(false, 0);       // clear flag

            // Move the ball unless it is stopped

            if (!GameData.getInstance().balls[i].stopped) {
               // stepsDone adds up step()'s returns until it reaches the ball's timer. step() must
               // return a positive amount while timer is positive, or this loop never ends; a
               // timer of 0 leaves the ball where it is.
               int stepsDone = 0;
               while (stepsDone < GameData.getInstance().balls[i].timer) {
                  stepsDone += GameData.getInstance().balls[i].step();

                  // Check order matters: walls, then blocks, then the paddle, then the item or
                  // shooter. The first check that reports a hit ends the sub-steps, so later
                  // checks are skipped this frame.
                  if (GameData.getInstance().balls[i].bounceOffWalls()) {
                     GameData.getInstance().balls[i].setAppearance(true, 1);       // bounce
                     break;
                  }
                  if (GameData.getInstance().state.hitBlock(GameData.getInstance().balls[i], levelIndex)) {
                     if (SaveData.getInstance().sfxOn) MusicPlayer.getInstance();
                     GameData.getInstance().balls[i].setAppearance(true, 2);       // star burst
                     break;
                  }
                  if (GameData.getInstance().balls[i].checkPaddleHit()) {
                     if (SaveData.getInstance().sfxOn) MusicPlayer.getInstance();
                     GameData.getInstance().balls[i].setAppearance(true, 3);       // sparkle
                     break;
                  }
                  // From rally 3 on, the shooter replaces the item. Shooter contact does not
                  // end the sub-steps, but an item hit does.
                  if (rally >= 3) {
                     GameData.getInstance().balls[i].collideWith(GameData.getInstance().shooter);
                  } else if (GameData.getInstance().item.bounceOff(GameData.getInstance().balls[i])) {
                     GameData.getInstance().balls[i].setAppearance(true, 1);       // bounce
                     break;
                  }
               }
               // Exits are tested after the sub-steps. Past y 22 at the top, the left side gets a
               // hit and the slot 100 points. serveBall then resets every ball, so the method
               // returns at once and later balls are not moved this frame.
               if (GameData.getInstance().balls[i].posY < 22) {
                  GameData.getInstance().slots[levelIndex].count += 100;
                  leftHits++;
                  serveBall();
                  return;
               }
               // The bottom exit uses the ball's lower edge, posY + height, past 174. The right
               // side gets a hit and the slot loses 50 points, never going below 0: a count of 30
               // becomes -20 and is then set to 0. Vibrate is called only when vibrateOn is set.
               if (GameData.getInstance().balls[i].posY + GameData.getInstance().balls[i].height > 174) {
                  GameData.getInstance().slots[levelIndex].count -= 50;
                  if (GameData.getInstance().slots[levelIndex].count < 0) {
                     GameData.getInstance().slots[levelIndex].count = 0;
                  }
                  rightHits++;
                  serveBall();
                  if (SaveData.getInstance().vibrateOn) {
                     Cannonball.instance.vibrate();
                  }
                  return;
               }
            }

            // Track which ball is nearest the top

            if (GameData.getInstance().balls[i].posY < nearestY) {
               nearestY = GameData.getInstance().balls[i].posY;
               GameData.getInstance().spare.nearestBall = GameData.getInstance().balls[i];
            }
         }
      }
   }

   /**
    * Applies the falling item's effect to whichever paddle touches it, checking pool first and
    * then spare, and resets the item after each catch. It returns at once while the item is
    * inactive. Only the pool branch has score cases 3 and 4, so those items caught by spare give
    * nothing.
    */
   private void applyCaughtItem() {
      if (!GameData.getInstance().item.active) return;

      if (GameData.getInstance().item.collidesWith(GameData.getInstance().pool)) {
         if (SaveData.getInstance().sfxOn) MusicPlayer.getInstance();

         switch (GameData.getInstance().item.type) {
            case 1: // Split
               // Split adds one ball at index ballCount only while at least three slots remain
               // free. With six slots, for example, it works while ballCount is 3 or less.
               if (ballCount < GameData.getInstance().balls.length - 2) {
                  for (int i = ballCount; i < ballCount + 1; i++) {
                     // Each copy takes ball 0's timer, position and frame, and adds its own slot
                     // index to both step totals, so copies in different slots start from
                     // different totals.
                     GameData.getInstance().balls[i].setup(GameData.getInstance().slots[levelIndex].kind, selected,
                           GameData.getInstance().balls[0].timer, GameData.getInstance().balls[0].posX, GameData.getInstance().balls[0].posY,
                           GameData.getInstance().balls[0].totalStepsX + i, GameData.getInstance().balls[0].totalStepsY + i, GameData.getInstance().balls[0].frame);
                     // Direction flags are copied separately, after setup.
                     GameData.getInstance().balls[i].movingRight = GameData.getInstance().balls[0].movingRight;
                     GameData.getInstance().balls[i].movingDown = GameData.getInstance().balls[0].movingDown;
                  }
                  ballCount++;
               }
               // Afterwards the catching paddle launches if it can, otherwise the other paddle
               // does.
               if (GameData.getInstance().pool.canLaunch()) {
                  GameData.getInstance().pool.launch();
               } else if (GameData.getInstance().spare.canLaunch()) {
                  GameData.getInstance().spare.launch();
               }
               break;

            case 2: // Triple
               // Triple adds two balls while ballCount < length - 3. Otherwise it falls back to
               // one ball under the split bound, or adds none. With six slots and ballCount 3, for
               // example, only one ball is added.
               if (ballCount < GameData.getInstance().balls.length - 3) {
                  for (int i = ballCount; i < ballCount + 2; i++) {
                     GameData.getInstance().balls[i].setup(GameData.getInstance().slots[levelIndex].kind, selected,
                           GameData.getInstance().balls[0].timer, GameData.getInstance().balls[0].posX, GameData.getInstance().balls[0].posY,
                           GameData.getInstance().balls[0].totalStepsX + i, GameData.getInstance().balls[0].totalStepsY + i, GameData.getInstance().balls[0].frame);
                     GameData.getInstance().balls[i].movingRight = GameData.getInstance().balls[0].movingRight;
                     GameData.getInstance().balls[i].movingDown = GameData.getInstance().balls[0].movingDown;
                  }
                  ballCount += 2;
               } else if (ballCount < GameData.getInstance().balls.length - 2) {
                  for (int i = ballCount; i < ballCount + 1; i++) {
                     GameData.getInstance().balls[i].setup(GameData.getInstance().slots[levelIndex].kind, selected,
                           GameData.getInstance().balls[0].timer, GameData.getInstance().balls[0].posX, GameData.getInstance().balls[0].posY,
                           GameData.getInstance().balls[0].totalStepsX + i, GameData.getInstance().balls[0].totalStepsY + i, GameData.getInstance().balls[0].frame);
                     GameData.getInstance().balls[i].movingRight = GameData.getInstance().balls[0].movingRight;
                     GameData.getInstance().balls[i].movingDown = GameData.getInstance().balls[0].movingDown;
                  }
                  ballCount++;
               }
               if (GameData.getInstance().pool.canLaunch()) {
                  GameData.getInstance().pool.launch();
               } else if (GameData.getInstance().spare.canLaunch()) {
                  GameData.getInstance().spare.launch();
               }
               break;

            case 3: // Score bonus
               // Score items add straight to the slot's count, which decides nothing within the
               // match.
               GameData.getInstance().slots[levelIndex].count += 50;
               break;

            case 4: // Score bonus
               GameData.getInstance().slots[levelIndex].count += 20;
               break;

            case 5: // Fast
               // Fast, slow, freeze, reverse and stick act on the catching paddle itself.
               GameData.getInstance().pool.applyFast();
               break;

            case 6: // Slow
               GameData.getInstance().pool.applySlow();
               break;

            case 7: // Freeze
               GameData.getInstance().pool.applyFreeze();
               break;

            case 8: // Reverse
               GameData.getInstance().pool.applyReverse();
               break;

            case 9: // Stick
               GameData.getInstance().pool.applyStick();
               break;
         }
         // Runs after any pool catch, including types with no case.
         GameData.getInstance().item.reset();
      }

      // Check the other paddle

      if (GameData.getInstance().item.collidesWith(GameData.getInstance().spare)) {
         if (SaveData.getInstance().sfxOn) MusicPlayer.getInstance();

         switch (GameData.getInstance().item.type) {
            case 1: // Split
               if (ballCount < GameData.getInstance().balls.length - 2) {
                  for (int i = ballCount; i < ballCount + 1; i++) {
                     GameData.getInstance().balls[i].setup(GameData.getInstance().slots[levelIndex].kind, selected,
                           GameData.getInstance().balls[0].timer, GameData.getInstance().balls[0].posX, GameData.getInstance().balls[0].posY,
                           GameData.getInstance().balls[0].totalStepsX + i, GameData.getInstance().balls[0].totalStepsY + i, GameData.getInstance().balls[0].frame);
                     GameData.getInstance().balls[i].movingRight = GameData.getInstance().balls[0].movingRight;
                     GameData.getInstance().balls[i].movingDown = GameData.getInstance().balls[0].movingDown;
                  }
                  ballCount++;
               }
               // The spare branch mirrors the pool one but launches spare first and falls back to
               // pool.
               if (GameData.getInstance().spare.canLaunch()) {
                  GameData.getInstance().spare.launch();
               } else if (GameData.getInstance().pool.canLaunch()) {
                  GameData.getInstance().pool.launch();
               }
               break;

            case 2: // Triple
               if (ballCount < GameData.getInstance().balls.length - 3) {
                  for (int i = ballCount; i < ballCount + 2; i++) {
                     GameData.getInstance().balls[i].setup(GameData.getInstance().slots[levelIndex].kind, selected,
                           GameData.getInstance().balls[0].timer, GameData.getInstance().balls[0].posX, GameData.getInstance().balls[0].posY,
                           GameData.getInstance().balls[0].totalStepsX + i, GameData.getInstance().balls[0].totalStepsY + i, GameData.getInstance().balls[0].frame);
                     GameData.getInstance().balls[i].movingRight = GameData.getInstance().balls[0].movingRight;
                     GameData.getInstance().balls[i].movingDown = GameData.getInstance().balls[0].movingDown;
                  }
                  ballCount += 2;
               } else if (ballCount < GameData.getInstance().balls.length - 2) {
                  for (int i = ballCount; i < ballCount + 1; i++) {
                     GameData.getInstance().balls[i].setup(GameData.getInstance().slots[levelIndex].kind, selected,
                           GameData.getInstance().balls[0].timer, GameData.getInstance().balls[0].posX, GameData.getInstance().balls[0].posY,
                           GameData.getInstance().balls[0].totalStepsX + i, GameData.getInstance().balls[0].totalStepsY + i, GameData.getInstance().balls[0].frame);
                     GameData.getInstance().balls[i].movingRight = GameData.getInstance().balls[0].movingRight;
                     GameData.getInstance().balls[i].movingDown = GameData.getInstance().balls[0].movingDown;
                  }
                  ballCount++;
               }
               if (GameData.getInstance().spare.canLaunch()) {
                  GameData.getInstance().spare.launch();
               } else if (GameData.getInstance().pool.canLaunch()) {
                  GameData.getInstance().pool.launch();
               }
               break;

            case 5: // Fast
               GameData.getInstance().spare.applyFast();
               break;

            case 6: // Slow
               GameData.getInstance().spare.applySlow();
               break;

            case 7: // Freeze
               GameData.getInstance().spare.applyFreeze();
               break;

            case 8: // Reverse
               GameData.getInstance().spare.applyReverse();
               break;

            case 9: // Stick
               GameData.getInstance().spare.applyStick();
               break;
         }
         GameData.getInstance().item.reset();

      }
   }

   /**
    * Prepares a new match: rebuilds both paddles and the item for this slot and planet, and clears
    * points, rally, deuce and banner. serveFromRight starts false, so the first serve goes to
    * pool. Callers follow it with startRally and then serveBall, as runTransition and the restart
    * after a loss both do.
    */
   private void resetRound() {
      // pool takes the slot's level; spare takes the planet index and is set up as the computer
      // side with the slot's kind.
      GameData.getInstance().pool.setLevel(GameData.getInstance().slots[levelIndex].level, true);
      GameData.getInstance().spare.setLevel(selected, false);
      GameData.getInstance().spare.setComputer(GameData.getInstance().slots[levelIndex].kind, selected);
      GameData.getInstance().item.setLevel(selected);

      // Reset serve side

      serveFromRight = false;
      deuce = false;

      // Clear header indicator

      banner = null;

      rally = 0;
      rightPoints = 0;
      leftPoints = 0;
      if (selected == 9) {
         pointsToWin = 3;
      } else {
         pointsToWin = 2;
      }
   }

   /**
    * Starts one rally: rebuilds paddles and the field for the planet and current rally, zeroes
    * both hit counters, refills timeLeft and starts the banner chain at roundText. The paddle
    * calls repeat those in resetRound so that they run before every rally, not only the first.
    */
   private void startRally() {
      GameData.getInstance().pool.setLevel(GameData.getInstance().slots[levelIndex].level, true);
      GameData.getInstance().spare.setLevel(selected, false);
      GameData.getInstance().spare.setComputer(GameData.getInstance().slots[levelIndex].kind, selected);
      GameData.getInstance().state.setup(selected, rally);

      rightHits = 0;
      leftHits = 0;
      timeLeft = timerLimit;

      // Show the round banner

      banner = GameData.getInstance().roundText;
      bannerTimer = 0;

      // Rallies 3 and 4 use the shooter instead of the item

      if (rally == 3) {
         GameData.getInstance().shooter.setKind(0);
      } else if (rally == 4) {
         GameData.getInstance().shooter.setKind(1);
      } else {
         GameData.getInstance().item.reset();
      }
   }

   //-- Level select --------------

   private void updateLevelSelect() {

      // Each branch reads keys once per tick, so a key handled by the prompt never reaches the
      // board code below.
      if (subMenuOpen) {
         int keys = game.pollKeys();

         // Confirm - save and return to title

         if ((keys & 8) != 0) {
            // Save progress
            SaveData.getInstance().save();
            // Confirm saves, and returnToTitle unloads game images and switches to state 1.
            // subMenuOpen is cleared so the board opens without the prompt next time.
            returnToTitle();
            subMenuOpen = false;
         }

         // Dismiss

         if ((keys & 0x10) != 0) {
            // Dismiss only closes the prompt; nothing is saved.
            subMenuOpen = false;
         }
      } else {
         int keys = game.pollKeys();

         // Next unlocked planet

         if ((keys & 4) != 0) {
            // Moves forward with wrap-around and skips locked planets (flag 1). With ten flags,
            // 3..9 locked and selected 2: 3 through 9 are skipped, 10 wraps to 0, and 0 is open,
            // so the selection lands on 0. At least one flag must not be 1, or the skip loop never
            // ends.
            selected++;
            if (selected > GameData.getInstance().slots[levelIndex].flags.length - 1) {
               selected = 0;
            }
            while (GameData.getInstance().slots[levelIndex].flags[selected] == 1) {
               selected++;
               if (selected > GameData.getInstance().slots[levelIndex].flags.length - 1) {
                  selected = 0;
               }
            }
            // Store selection

            GameData.getInstance().slots[levelIndex].state = (byte)selected;
         }

         // Previous unlocked planet

         if ((keys & 0x20) != 0) {
            // Moves backward with the same skip rule: below 0 wraps to the last index, and locked
            // planets are passed over.
            selected--;
            if (selected < 0) {
               selected = GameData.getInstance().slots[levelIndex].flags.length - 1;
            }
            while (GameData.getInstance().slots[levelIndex].flags[selected] == 1) {
               selected--;
               if (selected < 0) {
                  selected = GameData.getInstance().slots[levelIndex].flags.length - 1;
               }
            }
            // Store selection

            GameData.getInstance().slots[levelIndex].state = (byte)selected;
         }

         // Start the match unless the planet is already cleared

         if (((keys & 0x100) != 0 || (keys & 0x10) != 0) && (GameData.getInstance().slots[levelIndex].flags[selected] != 2)) {
            // Start loading

            if (SaveData.getInstance().sfxOn) MusicPlayer.getInstance();
            // Start accepts mask 0x100 or 0x10 but is refused on a cleared planet (flag 2). step 0
            // makes runTransition begin from its idle step, and state 22 runs from the next tick.
            step = 0;
            game.state = 22;
            game.skipFrame = true;
         }

         // Open sub-menu

         if ((keys & 8) != 0) {
            // The prompt acts from the next tick, when the first branch above handles its keys.
            subMenuOpen = true;
         }
      }
   }

   /**
    * Draws the planet board: title, the selected planet's picture and name, two stat bars from
    * BalanceTable, ten planet tiles at fixed positions with trophies on cleared ones, and then
    * either the leave prompt or the normal command bar.
    */
   private void drawLevelSelect() {
      graphics.setClip(0, 0, 176, 220);
      graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
      TextRenderer.getInstance().style = 1;
      // Anchor 17 is Graphics.HCENTER | Graphics.TOP, and x 88 is the middle of the 176-pixel-wide
      // clip.
      TextRenderer.getInstance().drawText(graphics, GameData.getInstance().titleText, 88, 5, 17);
      // Anchor 36 is LEFT | BOTTOM, so the image's lower edge sits on y 220.
      graphics.drawImage(ImageBank.getInstance().planetLine, 0, 220, 36);
      // Each planet has a 40 x 12 cell taken at x = selected * 40; planet 3, for example, uses x
      // 120.
      graphics.drawRegion(ImageBank.getInstance().cannonBotLower, selected * 40, 0, 40, 12, 0, 81, 47, 0);
      TextRenderer.getInstance().style = 0;
      TextRenderer.getInstance().drawText(graphics, GameData.getInstance().menuItems[selected], 101, 33, 0);
      TextRenderer.getInstance().drawText(graphics, GameData.getInstance().speedLabel, 122, 45, 0);

      // Speed bar length is the table value times 3 pixels from x 123, so a value of 10 reaches x
      // 153. It is drawn as three one-pixel lines, with the middle one in its own color.
      int barWidth = BalanceTable.values[selected][BalanceTable.speedColumn];

      // Speed bar

      graphics.setColor(13041664);
      graphics.drawLine(123, 60, 123 + barWidth * 3, 60);
      graphics.drawLine(123, 62, 123 + barWidth * 3, 62);
      graphics.setColor(16711680);
      graphics.drawLine(123, 61, 123 + barWidth * 3, 61);
      TextRenderer.getInstance().drawText(graphics, GameData.getInstance().accelLabel, 122, 63, 0);

      // The acceleration bar uses two pixels per unit, so a value of 10 reaches x 143.
      int accelWidth = BalanceTable.values[selected][BalanceTable.accelColumn];

      // Acceleration bar

      graphics.setColor(6576639);
      graphics.drawLine(123, 77, 123 + accelWidth * 2, 77);
      graphics.drawLine(123, 79, 123 + accelWidth * 2, 79);
      graphics.setColor(255);
      graphics.drawLine(123, 78, 123 + (accelWidth * 2), 78);

      // Peg positions for each planet flag on the board

      int pegX = 0;
      int pegY = 0;

      // Tile selection

      int tileX = 0;
      int tileY = 0;

      // Draw each planet flag

      for (int i = 0; i < 10; i++) {
         // Picks the tile column: 74 for a locked planet whatever the selection, 37 for the
         // selected one, 0 otherwise. Rows are 27 pixels apart, one per planet. The fixed bound of
         // 10 requires flags to hold at least ten entries.
         if (GameData.getInstance().slots[levelIndex].flags[i] == 1) {   // locked
            tileX = 74;
         } else {
            if (selected == i) {
               tileX = 37;   // highlight current selection
            } else {
               tileX = 0;    // normal tile
            }
         }

         tileY = i * 27;

         // Fixed screen positions for each tile's top-left corner, since anchor 0 in drawRegion
         // means TOP | LEFT.
         switch (i) {
            case 0:
               pegX = 156;
               pegY = 147;
               break;
            case 1:
               pegX = 116;
               pegY = 114;
               break;
            case 2:
               pegX = 102;
               pegY = 145;
               break;
            case 3:
               pegX = 30;
               pegY = 169;
               break;
            case 4:
               pegX = 62;
               pegY = 137;
               break;
            case 5:
               pegX = 56;
               pegY = 107;
               break;
            case 6:
               pegX = 22;
               pegY = 139;
               break;
            case 7:
               pegX = 34;
               pegY = 120;
               break;
            case 8:
               pegX = 18;
               pegY = 118;
               break;
            case 9:
               pegX = 0;
               pegY = 107;
               break;
         }
         graphics.drawRegion(ImageBank.getInstance().planet, tileX, tileY, 37, 27, 0, pegX, pegY, 0);

         // Overlay trophy if level is cleared

         if (GameData.getInstance().slots[levelIndex].flags[i] == 2) {
            // The trophy is anchored LEFT | BOTTOM, 3 pixels left of the tile and 5 below its top.
            graphics.drawImage(ImageBank.getInstance().trophy, pegX - 3, pegY + 5, 36);
         }
      }

      // Draw sub-menu overlay if open

      if (subMenuOpen) {
         // Bordered frame

         graphics.setColor(0);
         // Two nested one-pixel outlines, with the fill inside starting at (22, 72).
         graphics.drawRect(20, 70, 136, 66);
         graphics.setColor(16777215);
         graphics.drawRect(21, 71, 134, 64);

         // Interior

         graphics.setColor(6643319);
         graphics.fillRect(22, 72, 133, 63);

         TextRenderer.getInstance().style = 0;
         // Anchor 33 is HCENTER | BOTTOM, so the question ends at y 102 and the confirm line
         // starts at y 106, leaving a 4-pixel gap.
         TextRenderer.getInstance().drawText(graphics, GameData.getInstance().leaveGameText, 88, 102, 33);
         TextRenderer.getInstance().drawText(graphics, GameData.getInstance().confirmText, 88, 106, 17);
         graphics.setClip(0, 0, 176, 220);

         // Draw command bar with sub-menu labels

         game.drawHud(ImageBank.INDEX_YES, ImageBank.INDEX_NO);
      } else {
         graphics.setClip(0, 0, 176, 220);

         // Draw command bar with default labels

         game.drawHud(ImageBank.INDEX_MENU, ImageBank.INDEX_OK);
      }
   }

   //-- Loading animation --------------

   private void runTransition() {

      // Stop music during loading

      MusicPlayer.getInstance().stop();

      // Clear any pending input

      game.consumeKeys();

      // Spreads asset swapping over ticks so the loading bar can redraw between them. Step 0 only
      // advances. Step 1 drops board images and requests garbage collection, 2 loads the planet
      // background, 3 and 4 load sprites, 5 sets up the match and first serve, and 6 starts music
      // and enters play. Music is stopped and keys consumed on every step.
      switch (step) {

         case 1:
            ImageBank.getInstance().unloadBoard();
            try {
               // Flush memory after unloading board

               System.gc();
               // Any exception from the pause, such as an interrupt, is ignored so loading
               // continues.
               Thread.sleep(100);
            } catch (Exception ignored) {
            }
            break;

         case 2:
            ImageBank.getInstance().loadBackground(selected);
            try {
               Thread.sleep(100);
            } catch (Exception ignored) {
            }
            break;

         case 3:
            ImageBank.getInstance().loadCannonBot();
            ImageBank.getInstance().loadBallAssets();
            break;

         case 4:
            ImageBank.getInstance().loadStadium();
            ImageBank.getInstance().loadItems();
            break;

         case 5:
            // resetRound must come first: it zeroes rally, which startRally reads for the field
            // setup and the shooter choice, and serveBall needs the paddles those calls prepare.
            resetRound();
            startRally();
            serveBall();
            break;

         case 6:
            if (SaveData.getInstance().musicOn) MusicPlayer.getInstance().playBackground();
            // State 23 takes over, so runTransition is not called again and the step++ below has
            // no further effect.
            game.state = 23;
            game.skipFrame = true;
            break;
      }
      step++;
   }

   // Render loading progress bar

   private void drawLoading() {
      graphics.setClip(0, 0, 176, 220);

      // Fill dark background

      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);

      // Loading text

      graphics.setColor(16777215);
      // Anchor 33 puts the text's lower edge on y 105, just above the bar.
      graphics.drawString(UiText.loadingText, 88, 105, 33);

      // Scale bar to current progress

      int fillWidth = step * 156 / 7;

      // Black outer rectangle

      graphics.setColor(0);
      // Progress is step out of 7 across 156 pixels with integer division; at step 3 the fill is 3
      // * 156 / 7 = 66 pixels.
      graphics.fillRect(10, 115, 156, 8);

      // White inner frame

      graphics.setColor(16777215);
      graphics.fillRect(11, 116, 154, 6);

      // Progress fill

      graphics.setColor(13929582);
      graphics.fillRect(12, 117, fillWidth, 4);
   }

   //-- Gameplay --------------

   private void serveBall() {
      // Every serve restarts from a single ball: ball 0 is rebuilt with zero timer, position and
      // totals, all other slots are deactivated, both paddles are cleared, and ball 0 is attached
      // to the serving paddle. It runs at match start, after each hit, at each rally start and
      // when the match ends.
      ballCount = 1;
      GameData.getInstance().balls[0].setup(GameData.getInstance().slots[levelIndex].kind, selected, 0, 0, 0, 0, 0, 0);

      // Remove all but the primary ball

      for (int i = ballCount; i < GameData.getInstance().balls.length; i++) {
         GameData.getInstance().balls[i].deactivate();
      }

      // Reposition both paddles

      GameData.getInstance().pool.clear();
      GameData.getInstance().spare.clear();

      // Place ball with the serving paddle, alternating sides

      if (serveFromRight) {
         // spare serves with movingDown true and pool with movingDown false. The flag flips on
         // each serve, so after resetRound the order is pool, spare, pool and so on.
         GameData.getInstance().spare.attach(GameData.getInstance().balls[0]);
         GameData.getInstance().balls[0].movingDown = true;
         serveFromRight = false;
      } else {
         GameData.getInstance().pool.attach(GameData.getInstance().balls[0]);
         GameData.getInstance().balls[0].movingDown = false;
         serveFromRight = true;
      }
   }

   /**
    * One play tick, in this order: soft keys for menu and pause, then the banner chain, which
    * returns before any movement while a banner shows, then the scoring checks, then paddle input
    * and world updates. Unpaused ticks read keys with consumeKeys, paused ones with pollKeys.
    */
   private void updatePlay() {
      if (!paused) {

         int keys = game.consumeKeys();

         // Open menu

         if ((keys & 0x10) != 0) {
            // Opening always starts at row 0 with menuAnim 1 growing by 20 per tick: 1, 21, 41,
            // then 61 clamped to 60.
            inSettings = false;
            subMenuOpen = false;
            menuIndex = 0;
            menuAnim = 1;
            menuSpeed = 20;
            game.state = 25;
            game.skipFrame = true;
            MusicPlayer.getInstance().stop();
            game.tickBlink();
            return;
         }

         // Pause

         if ((keys & 8) != 0) {
            // Pause stops the music and returns before any movement; the else branch at the end
            // then waits for resume.
            paused = true;
            MusicPlayer.getInstance().stop();
            game.tickBlink();
            return;
         }

         // Process banner messages

         if (banner != null) {
            // Banner chain at rally start: roundText, then goText, then null (play). Each
            // banner holds until bannerTimer passes 15, which is about 17 ticks.
            if (banner.equals(GameData.getInstance().roundText)) {

               // Switch from hint to credits

               if (bannerTimer > 15) {
                  bannerTimer = 0;
                  banner = GameData.getInstance().goText;
               } else {
                  bannerTimer++;
               }
               return;
            }

            if (banner.equals(GameData.getInstance().goText)) {

               // Clear banner

               if (bannerTimer > 15) {
                  bannerTimer = 0;
                  banner = null;
               } else {
                  bannerTimer++;
               }
               return;

            } if (banner.equals(GameData.getInstance().pointWonText)) {

               // Show banner after left wins

               if (bannerTimer <= 15) {
                  bannerTimer++;
                  return;
               }
               // Once pointWonText has been held, the left side gets the point and 1000 points on
               // the slot. If the match continues, startRally sets banner back to roundText; if it
               // has ended, checkMatchEnd has already switched to state 24.
               leftPoints++;
               GameData.getInstance().slots[levelIndex].count += 1000;
               deuce = false;
               if (!checkMatchEnd()) {
                  advanceRally();

                  // Reseat ball

                  startRally();
                  serveBall();
               }
               return;
            }

            if (banner.equals(GameData.getInstance().pointLostText)) {

               // Show banner after right wins

               if (bannerTimer <= 15) {
                  bannerTimer++;
                  return;
               }
               // A point for the right side adds nothing to the slot's count.
               rightPoints++;
               deuce = false;
               if (!checkMatchEnd()) {
                  advanceRally();

                  // Reseat ball

                  startRally();
                  serveBall();
               }
               return;
            }

            // timeUpText follows time running out; comparing hits then picks the left win, the
            // right win, or a draw. A draw sets deuce and shows suddenDeathText.
            if (banner.equals(GameData.getInstance().timeUpText)) {

               // Decide outcome

               if (bannerTimer > 15) {
                  if (leftHits > rightHits) {
                     banner = GameData.getInstance().pointWonText;
                     bannerTimer = 0;
                  } else if (leftHits < rightHits) {
                     banner = GameData.getInstance().pointLostText;
                     bannerTimer = 0;
                  } else {
                     banner = GameData.getInstance().suddenDeathText;
                     bannerTimer = 0;
                     deuce = true;
                  }
               } else {
                  bannerTimer++;
               }
               return;
            }

            if (banner.equals(GameData.getInstance().suddenDeathText)) {

               // Clear draw banner
               // Then play on in sudden death

               if (bannerTimer > 15) {
                  // After this banner, play resumes with deuce set and timeLeft still 0. The deuce
                  // branch below skips the timer, so the next hit by either side makes the counts
                  // differ and decides the point.
                  banner = null;
                  return;
               }
               bannerTimer++;
               return;
            }
         } else {

            // Evaluate round outcome

            boolean canPlay = true;

            // canPlay stays true unless a banner is chosen here, so the tick that picks a banner
            // moves nothing.
            if (deuce) {
               if (leftHits > rightHits) {
                  banner = GameData.getInstance().pointWonText;
                  bannerTimer = 0;
                  canPlay = false;
               } else if (leftHits < rightHits) {
                  banner = GameData.getInstance().pointLostText;
                  bannerTimer = 0;
                  canPlay = false;
               }
            } else {

               // Advance countdown

               updateTimer();
               // Time-up is tested before the 7-hit limits, so when both hold on one tick the hit
               // comparison after timeUpText decides the point.
               if (isTimeUp()) {
                  banner = GameData.getInstance().timeUpText;
                  bannerTimer = 0;
                  canPlay = false;
               } else if (leftHits >= 7) {
                  banner = GameData.getInstance().pointWonText;
                  bannerTimer = 0;
                  canPlay = false;
               } else if (rightHits >= 7) {
                  banner = GameData.getInstance().pointLostText;
                  bannerTimer = 0;
                  canPlay = false;
               }
            }
            // LEFT and RIGHT slide the cannon, UP and DOWN turn its aim. The paddle launches while
            // fire is held and releases otherwise.
            if (canPlay) {

               // Route input to paddles

               if ((keys & 4) != 0) {
                  GameData.getInstance().pool.slideLeft();
               }

               if ((keys & 0x20) != 0) {
                  GameData.getInstance().pool.slideRight();
               }

               if ((keys & 2) != 0) {
                  GameData.getInstance().pool.aimLeft();
               }

               if ((keys & 0x40) != 0) {
                  GameData.getInstance().pool.aimRight();
               }

               // Launch on fire, otherwise release

               if ((keys & 0x100) != 0) {
                  // Holding mask 0x100 launches on every tick; otherwise release is called on
                  // every tick.
                  GameData.getInstance().pool.launch();
               } else {
                  GameData.getInstance().pool.release();
               }

               // Advance paddles and balls

               GameData.getInstance().pool.tick();
               GameData.getInstance().spare.tick();

               // The item's update and its catch check run only in rallies 0..2.
               if (rally >= 3) {
                  GameData.getInstance().shooter.update();
               } else {
                  GameData.getInstance().item.update();
                  applyCaughtItem();
               }
               // Balls move after both paddles and the item or shooter have updated this tick, and
               // the field state updates last.
               updateBalls();
               GameData.getInstance().state.update();
            }
         }
      } else {

         // Process keys
         int keys = game.pollKeys();

         // Resume

         if ((keys & 0x10) != 0) {
            // Only mask 0x10 resumes, and music restarts only if musicOn is set.
            paused = false;
            if (SaveData.getInstance().musicOn) MusicPlayer.getInstance().playBackground();
         }
      }
   }

   // Draw a caption between selector arrows

   public final void drawCaption(Graphics g, String message, int yPos) {
      // Switching between one and two spaces on each blink moves both arrows out by one character
      // and back, around text centered at x 88.
      if (blink) {
         TextRenderer.getInstance().drawText(g, new StringBuffer("<  ").append(message).append("  >").toString(), 88, yPos, 17);
      } else {
         TextRenderer.getInstance().drawText(g, new StringBuffer("< ").append(message).append(" >").toString(), 88, yPos, 17);
      }
   }

   /**
    * Pages through the settings categories with wrap-around: left from page 0 goes to the last
    * page, and right past the last goes back to 0. The left soft key leaves the pages, and any
    * page move read on that same tick is still applied.
    */
   private void updateSettings() {
      int keys = game.pollKeys();

      // Back

      if (game.isLeftSoftKeyPressed(keys)) {
         inSettings = false;
      }
      // Previous

      if (game.isLeftPressed(keys)) {
         settingIndex--;
         if (settingIndex < 0) {
            settingIndex = UiText.categories.length - 1;
         }
      }

      // Next

      if (game.isRightPressed(keys)) {
         settingIndex++;
         if (settingIndex > UiText.categories.length - 1) {
            settingIndex = 0;
         }
      }

      // Blink the selector arrows

      blink = game.tickBlink();
   }

   /**
    * Full-screen panel with its own border and fill, so nothing from play shows: title, a caption
    * with the page number at y 60, and then the page's lines.
    */
   private void drawSettings() {
      graphics.setClip(0, 0, 176, 220);

      // Border lines

      graphics.setColor(13865984);
      graphics.drawLine(0, 0, 176, 0);
      graphics.drawLine(0, 1, 176, 1);
      graphics.drawLine(0, 219, 176, 219);
      graphics.drawLine(0, 220, 176, 220);
      graphics.drawRect(0, 2, 175, 216);

      // Fill interior

      graphics.setColor(6643319);
      graphics.fillRect(1, 3, 174, 215);

      // Title
      TextRenderer.getInstance().style = 1;
      TextRenderer.getInstance().drawText(graphics, UiText.menuItems[3], 88, 5, 17);

      // Draw category selector with index

      TextRenderer.getInstance().style = 0;
      int yPos = 60;
      // The caption shows a 1-based page count; index 1 of 8 reads "(2/8)". Items follow from y
      // 80, 15 px apart.
      drawCaption(graphics, new StringBuffer(String.valueOf(UiText.categories[settingIndex])).append("(").append(settingIndex + 1).append("/").append(UiText.categories.length).append(")").toString(),
              yPos);
      yPos += 20;

      // Draw category items

      for (int i = 0; i < UiText.categoryItems[settingIndex].length; i++) {
         TextRenderer.getInstance().drawText(graphics, UiText.categoryItems[settingIndex][i], 88, yPos, 17);
         yPos += 15;
      }

      // Draw command bar with back option

      game.drawHud(ImageBank.INDEX_BACK, ImageBank.NO_INDEX);
   }

   //-- Gameplay renderer --------------

   private void drawGame() {
      // Draw order sets the layering: background, score card, field state, balls, shooter or item,
      // paddles, banner, then the pause bar and HUD. Every ball slot's draw is called, including
      // slots beyond ballCount.
      graphics.setClip(0, 0, 176, 220);

      // Draw stadium overlay

      drawBackground();

      // Draw score card

      drawScore();

      // Draw the field state

      GameData.getInstance().state.draw(graphics);

      // Draw all active balls

      for (int i = 0; i < GameData.getInstance().balls.length; i++) {
         GameData.getInstance().balls[i].draw(graphics);
      }

      // Draw the shooter from rally 3 on, else the item

      if (rally >= 3) {
         GameData.getInstance().shooter.draw(graphics);
      } else {
         GameData.getInstance().item.draw(graphics);
      }

      // Draw paddles

      GameData.getInstance().pool.draw(graphics);
      GameData.getInstance().spare.draw(graphics);

      if (banner != null) {
         TextRenderer.getInstance().style = 1;
         // roundText gets the one-based rally number appended, so rally 0 reads as roundText, a
         // space and 1.
         if (banner.equals(GameData.getInstance().roundText)) {
            TextRenderer.getInstance().drawText(graphics, new StringBuffer(String.valueOf(GameData.getInstance().roundText)).append(UiText.space).append(rally + 1).toString(), 88, 110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
         } else {
            // Subtracting half the bold font height from 110 centers the text vertically on y 110.
            TextRenderer.getInstance().drawText(graphics, banner, 88, 110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
         }
      }

      // In state 25, drawMenu calls this method and then draws its own HUD, so the pause bar and
      // play HUD are skipped here.
      if (game.state != 25) {
         if (paused) {
            // The bar is the font height plus 10 pixels, centered on y 110 like the banner text.
            int barH = TextRenderer.getInstance().boldFont.getHeight() + (5 << 1);
            graphics.setColor(0);
            graphics.fillRect(0, 110 - (barH >> 1), 176, barH);
            graphics.setFont(TextRenderer.getInstance().boldFont);
            graphics.setColor(6340352);
            graphics.drawString("PAUSE", 88, 110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);

            // Draw command bar with pause controls

            game.drawHud(ImageBank.NO_INDEX, ImageBank.INDEX_RESUME);
         } else {
            // Draw command bar with gameplay controls

            game.drawHud(ImageBank.INDEX_PAUSE, ImageBank.INDEX_OPTIONS);
         }
      }
   }

   //-- Scoring --------------

   private void updateResult() {
      int keys = game.pollKeys();

      if (!paused) {
         // Keys count only once introFrames reaches 40: after a win that takes 40 ticks, and after
         // a loss checkMatchEnd has already set 40.
         if (introFrames < 40) {
            introFrames++;
            return;
         }
         if (leftPoints >= pointsToWin) {
            if ((keys & 0x100) != 0 || (keys & 0x10) != 0) {
                  // Free background assets
                  // and load menu assets

                  ImageBank.getInstance().unloadGame();
                  ImageBank.getInstance().loadBoard();
                  ImageBank.getInstance().loadSplashBg();

                  // Last planet cleared

                  if (selected == 9) {
                     if (SaveData.getInstance().musicOn) MusicPlayer.getInstance().playIntro();
                     game.state = 14;
                     game.skipFrame = true;
                  } else {
                     // return to level select
                     game.state = 21;
                     game.skipFrame = true;
                  }
                  return;
            }
         } else {
            // After a loss, key 8 replays the same planet from a new match in the resetRound,
            // startRally, serveBall order and saves; mask 0x10 saves and returns to the title.
            if ((keys & 8) != 0) {
               if (SaveData.getInstance().sfxOn) MusicPlayer.getInstance();
               resetRound();
               startRally();
               serveBall();
               game.state = 23;
               game.skipFrame = true;

               // Save progress

               SaveData.getInstance().save();
            }
            if ((keys & 0x10) != 0) {
               // Save progress

               SaveData.getInstance().save();
               returnToTitle();
               SaveData.getInstance().save();
            }
         }
      } else {
         // Continue

         if (game.isRightSoftKeyPressed(keys)) {
            // While paused on this screen, only the right soft key clears the pause, and music
            // restarts if musicOn is set.
            paused = false;
            if (SaveData.getInstance().musicOn) MusicPlayer.getInstance().playBackground();
         }
      }
   }

   /**
    * Same backdrop as play, without balls or field state: background, paddles and score card.
    * During the first 40 frames after a win, fireworks play under the win text; after that the win
    * or loss text shows with its HUD and the pause bar when paused.
    */
   private void drawResult() {
      graphics.setClip(0, 0, 176, 220);

      // Draw stadium overlay

      drawBackground();

      // Draw paddles

      GameData.getInstance().pool.draw(graphics);
      GameData.getInstance().spare.draw(graphics);

      // Draw score card

      drawScore();

      if (introFrames < 40) {
         if (leftPoints >= pointsToWin) {
            if (introFrames <= 1) {
               // Firecracker frames are 51 x 47 cells at x 0, 51, 102 and 153, drawn with anchor 3
               // (HCENTER | VCENTER) so each point given is a burst's center. Bursts at different
               // points overlap in time, and from frame 26 to 39 only the win text shows.
               graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 67, 100, 3);
            } else if (introFrames <= 3) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 67, 100, 3);
            } else if (introFrames <= 5) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 102, 0, 51, 47, 0, 67, 100, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 114, 55, 3);
            } else if (introFrames <= 6) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 153, 0, 51, 47, 0, 67, 100, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 114, 55, 3);
            } else if (introFrames <= 8) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 114, 55, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 50, 120, 3);
            } else if (introFrames <= 9) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 102, 0, 51, 47, 0, 114, 55, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 50, 120, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 60, 160, 3);
            } else if (introFrames <= 10) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 102, 0, 51, 47, 0, 114, 55, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 50, 120, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 60, 160, 3);
            } else if (introFrames <= 11) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 153, 0, 51, 47, 0, 114, 55, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 50, 120, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 60, 160, 3);
            } else if (introFrames <= 12) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 153, 0, 51, 47, 0, 114, 55, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 102, 0, 51, 47, 0, 50, 120, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 60, 160, 3);
            } else if (introFrames <= 13) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 102, 0, 51, 47, 0, 50, 120, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 102, 0, 51, 47, 0, 60, 160, 3);
            } else if (introFrames <= 14) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 153, 0, 51, 47, 0, 50, 120, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 102, 0, 51, 47, 0, 60, 160, 3);
            } else if (introFrames <= 16) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 153, 0, 51, 47, 0, 50, 120, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 110, 140, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 153, 0, 51, 47, 0, 60, 160, 3);
            } else if (introFrames <= 18) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 110, 140, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 30, 45, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 153, 0, 51, 47, 0, 60, 160, 3);
            } else if (introFrames <= 20) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 102, 0, 51, 47, 0, 110, 140, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 30, 45, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 0, 0, 51, 47, 0, 88, 90, 3);
            } else if (introFrames <= 22) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 102, 0, 51, 47, 0, 30, 45, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 51, 0, 51, 47, 0, 88, 90, 3);
            } else if (introFrames <= 24) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 102, 0, 51, 47, 0, 88, 90, 3);
               graphics.drawRegion(ImageBank.getInstance().firecracker, 153, 0, 51, 47, 0, 30, 45, 3);
            } else if (introFrames <= 25) {
               graphics.drawRegion(ImageBank.getInstance().firecracker, 153, 0, 51, 47, 0, 88, 90, 3);
            }
            TextRenderer.getInstance().style = 1;
            TextRenderer.getInstance().drawText(graphics, GameData.getInstance().youWinText, 88, 110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
            return;
         }
      } else {
         if (leftPoints >= pointsToWin) {
            TextRenderer.getInstance().style = 1;
            TextRenderer.getInstance().drawText(graphics, GameData.getInstance().youWinText, 88, 110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
            if (paused) {
               int barH = TextRenderer.getInstance().boldFont.getHeight() + (5 << 1);
               graphics.setColor(0);
               graphics.fillRect(0, 110 - (barH >> 1), 176, barH);
               graphics.setColor(6340352);
               graphics.drawString("PAUSE", 88, 110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);

               // Draw command bar with pause controls

               game.drawHud(ImageBank.NO_INDEX, ImageBank.INDEX_RESUME);
            } else {

               // Continue

               game.drawHud(ImageBank.NO_INDEX, ImageBank.INDEX_OK);
            }
         } else {
            TextRenderer.getInstance().style = 1;
            TextRenderer.getInstance().drawText(graphics, GameData.getInstance().youLoseText, 88, 110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);
            if (paused) {
               int barH = TextRenderer.getInstance().boldFont.getHeight() + (5 << 1);
               graphics.setColor(0);
               graphics.fillRect(0, 110 - (barH >> 1), 176, barH);
               graphics.setFont(TextRenderer.getInstance().boldFont);
               graphics.setColor(6340352);
               graphics.drawString("PAUSE", 88, 110 - (TextRenderer.getInstance().boldFont.getHeight() >> 1), 17);

               // Draw command bar with pause controls

               game.drawHud(ImageBank.NO_INDEX, ImageBank.INDEX_RESUME);
            } else {

               // Restart

               game.drawHud(ImageBank.INDEX_RESTART, ImageBank.INDEX_MENU);
            }
         }
      }
   }

   /**
    * Top status row: three time digits or the unlimited icon, seven hit pips for each side, and a
    * column of round pips on each side.
    */
   private void drawScore() {
      if (timerLimit < 0) {
         graphics.drawImage(ImageBank.getInstance().unlimit, 70, 2, 0);
      } else {
         // Splits timeLeft into decimal digits; 125 gives 1, 2 and 5. Each digit picks a 13-pixel
         // cell at digit * 13, and the three are drawn at x 68, 81 and 94.
         int hundreds = timeLeft / 100;
         int tens = (timeLeft - (hundreds * 100)) / 10;
         int ones = timeLeft - (hundreds * 100) - (tens * 10);
         graphics.drawRegion(ImageBank.getInstance().time, hundreds * 13, 0, 13, 15, 0, 68, 2, 0);
         graphics.drawRegion(ImageBank.getInstance().time, tens * 13, 0, 13, 15, 0, 81, 2, 0);
         graphics.drawRegion(ImageBank.getInstance().time, ones * 13, 0, 13, 15, 0, 94, 2, 0);
      }

      // Hit counters for both sides

      int xPos = 20;
      // Left pips run right from x 20, 6 pixels apart, so the 9-pixel cells overlap. Empty pips
      // come first, then earned ones; with leftHits 2 that is five empty then two filled, seven in
      // all while leftHits stays within 0..7.
      for (int i = 0; i < 7 - leftHits; i++) {
         graphics.drawRegion(ImageBank.getInstance().score, 0, 0, 9, 14, 0, xPos, 2, 0);
         xPos += 6;
      }
      for (int i = 0; i < leftHits; i++) {
         graphics.drawRegion(ImageBank.getInstance().score, 18, 0, 9, 14, 0, xPos, 2, 0);
         xPos += 6;
      }
      // The right pips mirror from x 156 leftwards with anchor 24 (RIGHT | TOP), using their own
      // cells at x 9 and 45.
      xPos = 156;
      for (int i = 0; i < 7 - rightHits; i++) {
         graphics.drawRegion(ImageBank.getInstance().score, 9, 0, 9, 14, 0, xPos, 2, 24);
         xPos -= 6;
      }
      for (int i = 0; i < rightHits; i++) {
         graphics.drawRegion(ImageBank.getInstance().score, 45, 0, 9, 14, 0, xPos, 2, 24);
         xPos -= 6;
      }

      // Left round wins

      int yPos = 17;
      // Round pips stack upward from y 17 in 6-pixel steps with bottom anchors, won ones (cell y
      // 0) below pending ones (cell y 5). With pointsToWin 2 and leftPoints 1, the won pip ends at
      // y 17 and the empty one at y 11.
      for (int i = 0; i < leftPoints; i++) {
         graphics.drawRegion(ImageBank.getInstance().roundWin, 0, 0, 7, 5, 0, 8, yPos, 36);
         yPos -= 6;
      }
      for (int i = leftPoints; i < pointsToWin; i++) {
         graphics.drawRegion(ImageBank.getInstance().roundWin, 0, 5, 7, 5, 0, 8, yPos, 36);
         yPos -= 6;
      }

      // Right round wins

      yPos = 17;
      // The right column sits at x 168 with anchor 40 (RIGHT | BOTTOM).
      for (int i = 0; i < rightPoints; i++) {
         graphics.drawRegion(ImageBank.getInstance().roundWin, 0, 0, 7, 5, 0, 168, yPos, 40);
         yPos -= 6;
      }
      for (int i = rightPoints; i < pointsToWin; i++) {
         graphics.drawRegion(ImageBank.getInstance().roundWin, 0, 5, 7, 5, 0, 168, yPos, 40);
         yPos -= 6;
      }
   }

   //-- Pause --------------

   private void updateMenu() {

      // Handle settings panel separately

      if (inSettings) {
         updateSettings();
         return;
      }
      int keys = game.pollKeys();

      // Keys count only once the overlay is fully open at 60; while it grows or shrinks, the else
      // branch animates it instead.
      if (menuAnim > 59) {
         if (subMenuOpen) {

            // Confirm

            if ((keys & 8) != 0) {
               if (SaveData.getInstance().sfxOn) MusicPlayer.getInstance();
               // Row 4 saves and returns to the title; row 5 calls game.stop().
               if (menuIndex == 4) {

                  // Save progress and go back to the title

                  SaveData.getInstance().save();
                  returnToTitle();
               } else {

                  // End game

                  game.stop();
               }
               subMenuOpen = false;
            }

            // Dismiss

            if ((keys & 0x10) != 0) {
               subMenuOpen = false;
            }
         } else {

            // Previous item

            if ((keys & 2) != 0 && menuIndex > 0) {
               // Up and down stop at the first and last rows without wrapping, and each move
               // starts the highlight slide from its last resting place.
               menuIndex--;
               startMenuSlide();
            }

            // Next item

            if ((keys & 0x40) != 0 && menuIndex < GameData.getInstance().optionItems.length - 1) {
               menuIndex++;
               startMenuSlide();
            }

            // Activate item

            if ((keys & 0x100) != 0 || (keys & 0x10) != 0) {
               if (SaveData.getInstance().sfxOn) MusicPlayer.getInstance();
               switch (menuIndex) {

                  case 0: // Play

                     // Resume sets menuAnim to 59 so the input branch closes at once, then shrinks
                     // by 20 per tick: 59, 39, 19, then -1 clamped to 0. Play returns on the tick
                     // after that.
                     if (SaveData.getInstance().musicOn) MusicPlayer.getInstance().playBackground();
                     menuAnim = 59;
                     menuSpeed = -20;
                     break;

                  case 1: // Category pages

                     // The settings pages always open at the first page.
                     settingIndex = 0;
                     inSettings = true;
                     break;

                  case 2: // Audio toggle

                     // Turning music on forces sfx off, while turning it off leaves sfx unchanged;
                     // both toggles are written at once with saveSettings.
                     SaveData.getInstance().musicOn = !SaveData.getInstance().musicOn;
                     if (SaveData.getInstance().musicOn) SaveData.getInstance().sfxOn = false;
                     SaveData.getInstance().saveSettings();
                     break;

                  case 3: // Vibrate toggle

                     SaveData.getInstance().vibrateOn = !SaveData.getInstance().vibrateOn;
                     SaveData.getInstance().saveSettings();
                     break;

                  case 4: // Back to title
                  case 5: // Quit

                     // Rows 4 and 5 share the confirm prompt, and drawMenu picks its text by
                     // menuIndex.
                     subMenuOpen = true;
                     break;
               }
            }
         }
      } else {

         // Update overlay animation

         if (menuAnim == 0) {

            // Menu finished
            // Transition to game

            game.state = 23;
            game.skipFrame = true;
         } else {
            menuAnim += menuSpeed;
            if (menuAnim > 60) {
               menuAnim = 60;
            } else if (menuAnim < 0) {
               menuAnim = 0;
            }
         }
      }

      // Blink the selector arrows

      blink = game.tickBlink();
   }

   /**
    * Draws the play frame underneath, then a bar centered on y 110 that is 2 * menuAnim tall, 120
    * pixels from y 50 when fully open. The highlight and rows are drawn inside a clip that trims
    * the bar's border, and the confirm prompt and HUD are drawn last.
    */
   private void drawMenu() {

      // Render settings panel separately

      if (inSettings) {
         drawSettings();
         return;
      }

      // Clip to banner zone

      if (menuSpeed < 0) {
         graphics.setClip(0, 0, 176, 220);
      } else {
         graphics.setClip(0, 201, 176, 7);
      }

      // Draw current game frame beneath overlay

      drawGame();

      // Calculate banner bounds

      int barY = 110 - menuAnim;
      int barH = menuAnim << 1;

      // Border lines

      TextRenderer.getInstance().style = 0;
      graphics.setColor(13865984);
      graphics.drawLine(0, barY - 2, 176, barY - 2);
      graphics.drawLine(0, barY - 1, 176, barY - 1);
      graphics.drawLine(0, barY + barH + 1, 176, barY + barH + 1);
      graphics.drawLine(0, barY + barH + 2, 176, barY + barH + 2);

      // Frame and interior

      graphics.drawRect(0, barY, 175, barH);
      graphics.setColor(6643319);
      graphics.fillRect(1, barY + 1, 174, barH - 1);

      // Clip to banner content area

      graphics.setClip(0, barY + 2, 176, barH - 4);

      // Rows start at y 65 and step 14 pixels; while the bar is small, the clip set just above
      // hides rows outside it.
      int yPos = 65;

      // Draw the animated selection bar

      for (int i = 0; i < GameData.getInstance().optionItems.length; i++) {
         // The first pass draws only the highlight for menuIndex, measuring the same text the
         // second pass prints so the bar fits it. The audio and vibrate rows measure the name, a
         // space and the on/off label.
         String toggle = null;

         // On/off labels for the toggle items

         switch (i) {
            case 2: // Audio
               toggle = SaveData.getInstance().musicOn ? SaveData.ON_LABEL : SaveData.OFF_LABEL;
               break;
            case 3: // Vibrate
               toggle = SaveData.getInstance().vibrateOn ? SaveData.ON_LABEL : SaveData.OFF_LABEL;
               break;
         }
         if (i == menuIndex) {

            if (i >= 2 && i <= 3) {
               drawMenuItem(88, yPos, TextRenderer.getInstance().measureWidth(new StringBuffer(String.valueOf(GameData.getInstance().optionItems[i])).append(UiText.space).append(toggle).toString()));
            } else if (i == GameData.getInstance().optionItems.length - 1) {
               drawMenuItem(88, yPos, TextRenderer.getInstance().measureWidth(GameData.getInstance().optionItems[i]));
            } else {
               drawMenuItem(88, yPos, TextRenderer.getInstance().measureWidth(GameData.getInstance().optionItems[i]));
            }
         }
         yPos += 14;
      }
      yPos = 65;

      // Draw menu items

      for (int i = 0; i < GameData.getInstance().optionItems.length; i++) {
         // The second pass prints every row over the highlight.
         String toggle = null;

         // On/off labels for the toggle items

         switch (i) {
            case 2: // Audio
               toggle = SaveData.getInstance().musicOn ? SaveData.ON_LABEL : SaveData.OFF_LABEL;
               break;
            case 3: // Vibrate
               toggle = SaveData.getInstance().vibrateOn ? SaveData.ON_LABEL : SaveData.OFF_LABEL;
               break;
         }
         if (i >= 2 && i <= 3) {
            TextRenderer.getInstance().drawText(graphics, new StringBuffer(String.valueOf(GameData.getInstance().optionItems[i])).append(UiText.space).append(toggle).toString(), 88, yPos, 17);
         } else if (i == GameData.getInstance().optionItems.length - 1) {
            TextRenderer.getInstance().drawText(graphics, GameData.getInstance().optionItems[i], 88, yPos, 17);
         } else {
            TextRenderer.getInstance().drawText(graphics, GameData.getInstance().optionItems[i], 88, yPos, 17);
         }
         yPos += 14;
      }

      // Draw sub-menu overlay

      if (subMenuOpen) {
         // Frame

         graphics.setColor(0);
         graphics.drawRect(0, 70, 176, 66);
         graphics.setColor(16777215);
         graphics.drawRect(1, 71, 174, 64);

         // Fill interior

         graphics.setColor(6643319);
         graphics.fillRect(2, 72, 173, 63);
         // Row 4 asks about leaving the game, and any other row, which can only be 5, asks about
         // quitting.
         if (menuIndex == 4) {
            TextRenderer.getInstance().style = 0;
            TextRenderer.getInstance().drawText(graphics, GameData.getInstance().leaveGameText, 88, 102, 33);
            TextRenderer.getInstance().drawText(graphics, GameData.getInstance().confirmText, 88, 106, 17);
         } else {
            TextRenderer.getInstance().style = 0;
            TextRenderer.getInstance().drawText(graphics, GameData.getInstance().quitGameText, 88, 102, 33);
            TextRenderer.getInstance().drawText(graphics, GameData.getInstance().confirmText, 88, 106, 17);
         }
         graphics.setClip(0, 0, 176, 220);

         // Draw command bar with sub-menu labels

         game.drawHud(ImageBank.INDEX_YES, ImageBank.INDEX_NO);
      } else {
         graphics.setClip(0, 0, 176, 220);

         // Draw command bar with default labels

         game.drawHud(ImageBank.NO_INDEX, ImageBank.INDEX_OK);
      }
   }

   // Unload the game and go back to the title screen

   public final void returnToTitle() {
      // Releases game images, restarts the menu loading steps as nested, and switches to state 1.
      ImageBank.getInstance().unloadGame();
      // skipFrame is set together with the state change, as at every transition in this class.
      game.menuScreen.nested = true;
      game.menuScreen.step = 0;
      game.menuScreen.loadProgress = 0;
      game.skipFrame = true;
      game.state = 1;
   }

   //-- Round evaluation --------------

   private void updateTimer() {
      // Count down one unit every 15 frames when a limit is set

      if (timerLimit > 0) {
         // With timerLimit 90, timeLeft drops by one every 15 ticks (timerTick runs 0..14) and
         // stops at 0, where isTimeUp reports true.
         if (timerTick == 14) {
            if (timeLeft > 0) {
               timeLeft--;
            }
            timerTick = 0;
         } else {
            timerTick++;
         }
      }
   }

   /**
    * Called after a point is added. If left reaches pointsToWin, it adds a time bonus of timeLeft
    * * 10 (40 left adds 400), resets the balls, zeroes introFrames for the fireworks, records the
    * planet as cleared and enters state 24. If right reaches it, introFrames is set to 40 to skip
    * the fireworks. It returns false when neither side has won.
    */
   private boolean checkMatchEnd() {
      if (leftPoints >= pointsToWin) {

         // Award time bonus

         GameData.getInstance().slots[levelIndex].count += timeLeft * 10;
         serveBall();
         introFrames = 0;

         // Save progress

         recordPlanetCleared();

         // Sound effect

         if (SaveData.getInstance().sfxOn) MusicPlayer.getInstance();

         // Congratulations

         game.state = 24;   // RESULT
         game.skipFrame = true;
         return true;
      }
      if (rightPoints >= pointsToWin) {

         // Reset the balls

         serveBall();
         introFrames = 40;

         // Sound effect

         if (SaveData.getInstance().sfxOn) MusicPlayer.getInstance();

         // Game over

         game.state = 24;
         game.skipFrame = true;
         return true;
      }
      return false;
   }

   /**
    * Only exactly 0 counts, so the negative timeLeft of an unlimited limit never ends a rally by
    * time.
    */
   private boolean isTimeUp() {
      if (timeLeft == 0) {
         return true;
      }
      return false;
   }

   //-- Progress --------------

   private void recordPlanetCleared() {
      // Skip if already cleared

      if (GameData.getInstance().slots[levelIndex].flags[selected] == 2) {
         // An already-cleared planet returns before anything is changed or saved.
         return;
      }

      // Mark level cleared

      GameData.getInstance().slots[levelIndex].flags[selected] = 2;

      // Unlock the next group once a group is cleared

      if (selected <= 2) {
         // Flag 2 marks cleared, and writing 0 unlocks. Clearing planet 1 when 0 and 2 are already
         // cleared, for example, brings the count to 3 on the last pass and opens 3..5. Planets
         // 3..5 open 6..8 in the same way, 6..8 open 9, and clearing planet 9 only sets its own
         // flag.
         int clearedPlanetCount = 0;
         for (int i = 0; i <= 2; i++) {
            if (GameData.getInstance().slots[levelIndex].flags[i] == 2) {
               clearedPlanetCount++;
            }
            if (clearedPlanetCount == 3) {
               for (int j = 3; j <= 5; j++) {   // unlock 4-6
                  GameData.getInstance().slots[levelIndex].flags[j] = 0;
               }
            }
         }
      } else if (selected <= 5) {
         int clearedPlanetCount = 0;
         for (int i = 3; i <= 5; i++) {
            if (GameData.getInstance().slots[levelIndex].flags[i] == 2) {
               clearedPlanetCount++;
            }
            if (clearedPlanetCount == 3) {
               for (int j = 6; j <= 8; j++) {   // unlock 7-9
                  GameData.getInstance().slots[levelIndex].flags[j] = 0;
               }
            }
         }

         // Switch to level select

         game.state = 21;
         game.skipFrame = true;
      } else if (selected <= 8) {
         int clearedPlanetCount = 0;
         for (int i = 6; i <= 8; i++) {
            if (GameData.getInstance().slots[levelIndex].flags[i] == 2) {
               clearedPlanetCount++;
            }
            if (clearedPlanetCount == 3) {
               GameData.getInstance().slots[levelIndex].flags[9] = 0;
            }
         }
      }

      // Save progress

      SaveData.getInstance().save();
   }

   /**
    * Arms the highlight slide; drawMenuItem starts it from animX and animY, which still hold the
    * bar's previous resting y and width.
    */
   private void startMenuSlide() {
      animating = true;
      animStep = 0;
   }

   /**
    * Black fill, then the planet background at (7, 10) and the four stadium borders over it. The
    * bottom border is anchored LEFT | BOTTOM on y 185, and the right border RIGHT | TOP at x 176.
    */
   private void drawBackground() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.drawImage(ImageBank.getInstance().backgrounds[selected], 7, 10, 0);
      graphics.drawImage(ImageBank.getInstance().stadiumTop, 0, 0, 0);
      graphics.drawImage(ImageBank.getInstance().stadiumBottom, 0, 185, 36);
      graphics.drawImage(ImageBank.getInstance().stadiumLeft, 0, 22, 0);
      graphics.drawImage(ImageBank.getInstance().stadiumRight, 176, 22, 24);
   }

   /**
    * Draws the menu highlight at row top cy, centered on cx, with a given text width. A slide
    * covers steps 0, 1 and 2, moving by half the distance each step: from y 65 to 79 it passes 65,
    * 72 and 79. The halving shifts round down, so an odd width change of 7 lands 1 pixel short at
    * 56 instead of 57, and the next resting frame snaps to the exact width.
    */
   private void drawMenuItem(int cx, int cy, int width) {
      int sliderY;
      int toWidth;

      // Animate bar

      if (animating) {
         int sliderDeltaX = cy - animX;
         int sliderDeltaW = width - animY;
         sliderY = animX + ((sliderDeltaX >> 1) * animStep);
         toWidth = animY + ((sliderDeltaW >> 1) * animStep);
         if (animStep == 2) {
            animating = false;
            animX = sliderY;
            animY = toWidth;
         }
         animStep++;
      } else {
         toWidth = width;
         sliderY = cy;
         animX = cy;
         animY = width;
      }

      // Figure bar

      sliderY += 4;
      // The bar is centered on cx; its lines run 8 pixels past the left edge and 7 past the right,
      // from sliderY - 3 to sliderY + 10.
      int startX = cx - (toWidth >> 1);
      int endX = startX + toWidth;

      // Base color

      graphics.setColor(16768256);
      graphics.drawLine(startX - 8, sliderY + 6, endX + 7, sliderY + 6);
      graphics.drawLine(startX - 8, sliderY + 7, endX + 7, sliderY + 7);
      graphics.drawLine(startX - 8, sliderY + 8, endX + 7, sliderY + 8);
      graphics.drawLine(startX - 8, sliderY + 9, endX + 7, sliderY + 9);

      // Highlight

      graphics.setColor(16772673);
      graphics.drawLine(startX - 8, sliderY - 3, endX + 7, sliderY - 3);
      graphics.drawLine(startX - 8, sliderY + 3, endX + 7, sliderY + 3);
      graphics.drawLine(startX - 8, sliderY + 4, endX + 7, sliderY + 4);
      graphics.drawLine(startX - 8, sliderY + 5, endX + 7, sliderY + 5);

      // Light center

      graphics.setColor(16777089);
      graphics.drawLine(startX - 8, sliderY - 2, endX + 7, sliderY - 2);
      graphics.drawLine(startX - 8, sliderY - 1, endX + 7, sliderY - 1);
      graphics.drawLine(startX - 8, sliderY, endX + 7, sliderY);
      graphics.drawLine(startX - 8, sliderY + 1, endX + 7, sliderY + 1);
      graphics.drawLine(startX - 8, sliderY + 2, endX + 7, sliderY + 2);

      // Bottom edge

      graphics.setColor(15317248);
      graphics.drawLine(startX - 8, sliderY + 10, endX + 7, sliderY + 10);

      // Animate corners

      if (flashFrame <= 2) {
         // 11 x 22 corner cells: the left one is anchored RIGHT | TOP, ending just left of the
         // bar's lines, and the right one LEFT | TOP at endX + 8. Frames 0..2 use cells 0 and 33,
         // then 3..5 use cells 11 and 22, and the counter goes back to 0 after frame 5.
         graphics.drawRegion(ImageBank.getInstance().selectBar, 0, 0, 11, 22, 0, startX - 8, sliderY - 7, 24);
         graphics.drawRegion(ImageBank.getInstance().selectBar, 33, 0, 11, 22, 0, endX + 8, sliderY - 7, 20);
         flashFrame++;
      } else if (flashFrame < 5) {
         graphics.drawRegion(ImageBank.getInstance().selectBar, 11, 0, 11, 22, 0, startX - 8, sliderY - 7, 24);
         graphics.drawRegion(ImageBank.getInstance().selectBar, 22, 0, 11, 22, 0, endX + 8, sliderY - 7, 20);
         flashFrame++;
      } else if (flashFrame >= 5) {
         graphics.drawRegion(ImageBank.getInstance().selectBar, 11, 0, 11, 22, 0, startX - 8, sliderY - 7, 24);
         graphics.drawRegion(ImageBank.getInstance().selectBar, 22, 0, 11, 22, 0, endX + 8, sliderY - 7, 20);
         flashFrame = 0;
      }
   }

}
