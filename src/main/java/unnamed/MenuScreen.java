/*
 * Runs the startup, menu, save-slot, name-entry and multiplayer connection screens through two
 * per-frame dispatchers, update() and render(), both keyed on game.state. Most tick methods read
 * one poll of key bits from game.pollKeys(), change their own cursor fields or game.state, and set
 * game.skipFrame on a transition. The matching draw method then paints from those same fields.
 * Several fields, such as cursor, menuIndex, submenuOpen, subIndex and frame, are shared between
 * screens, so a value left by one screen decides how a later screen behaves. List highlights come
 * from drawSelector, which slides between rows after a tick method calls resetTween.
 */
package unnamed;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.microedition.lcdui.Graphics;

/**
 * Paints every screen onto the Graphics taken from the view at construction, always resetting the
 * clip to the full 176 by 220 area before drawing.
 */
public final class MenuScreen {

    private final GameView game;
    private final Graphics graphics;

    /**
     * Refreshed from game.tickBlink() by most tick methods and read by the draw methods and
     * drawLabel to flash prompts, the selected empty slot, the menu arrows and the label arrows.
     */
    private boolean blink;               // blink indicator
    /**
     * Index of the intro or ending line being typed; both typing screens share it, and each resets
     * it to 0 when it finishes.
     */
    private int wordIndex;
    /**
     * Number of characters of the current line shown so far. It starts at -1 so the first tick
     * raises it to 0, which draws an empty prefix.
     */
    private int charIndex = -1;
    /**
     * First of the three lines drawn by drawIntro and drawEnding; it grows by one for each
     * finished line from the third on.
     */
    private int scrollTop;

    /**
     * When set, advanceStep does not rebuild game.matchScreen or game.remoteGame, and loading ends
     * on the main menu instead of the splash.
     */
    public boolean nested;
    /**
     * Loading step counter, raised once per update call while the state is 1.
     */
    public int step;
    /**
     * Width in pixels of the loading fill; it grows by 6 per step, so after n calls to advanceStep
     * it is 6 * n.
     */
    public int loadProgress;
    /**
     * Selected main menu entry, 0 to menuItems.length - 1. tickSlotList and drawSlotList read it
     * later: 0 means a new game and any other value means loading.
     */
    private int menuIndex;
    /**
     * Item drawn on the top visible row of the menu wheel.
     */
    private int wheelIndex;
    /**
     * Visible row, 0 to 4, that holds the menu selection. tickMenu keeps menuIndex equal to
     * (wheelIndex + wheelPos) wrapped to the item count.
     */
    private int wheelPos;
    /**
     * Set when a move scrolls the wheel instead of moving the highlight; drawMenu uses it for a
     * one-frame half-row shift and then clears it.
     */
    private boolean animating;
    /**
     * Direction of the last wheel scroll: true when wheelIndex was increased.
     */
    private boolean animDown;
    /**
     * Page index on both help screens; tickMenu and tickModes reset it to 0 on entry.
     */
    private int subIndex;
    /**
     * Selected row on the settings screen, clamped to the settingLabels range.
     */
    private int pageIndex;
    /**
     * Page timer of the about screen; tickMenu resets it to 0 when that screen is opened.
     */
    private int tick;
    /**
     * Shared flag. On the main menu it marks the quit dialog and on the slot list the yes/no
     * dialog. On the keyboard screen it marks a finished name, which the next tick saves.
     */
    private boolean submenuOpen;

    /**
     * Selected save slot, held between 0 and 2. tickKeyboard also uses it as the index the new
     * slot is stored under, and the intro uses it to open that slot.
     */
    private int cursor;
    /**
     * Slot being built for a new game. It is created on the slot list, filled and stored by
     * tickKeyboard, and then set back to null.
     */
    private Slot nameEditor;
    /**
     * Selected row of the multiplayer menu.
     */
    private int hostIndex;
    /**
     * Selected row of the client menu; 1 is only reachable while a last URL is saved.
     */
    private int modeIndex;
    /**
     * True once the search result is ready to show, either as a list or as the no-devices message.
     */
    private boolean listReady;
    /**
     * True when the finished search returned a non-null list of service names.
     */
    private boolean hasDevices;
    /**
     * Selected entry in devices; it is passed to the scanner on connect.
     */
    private int deviceIndex;
    /**
     * Service search progress in percent. drawWaiting computes it and tickSearch uses it to limit
     * barFill.
     */
    private int percent;
    /**
     * Width drawn for the service search bar. It grows by 2 per frame toward percent, and the
     * device list is fetched when it is exactly 100.
     */
    private int barFill;
    /**
     * Left offset of the sweeping block shown during device inquiry; it cycles from 28 to 138 in
     * steps of 5.
     */
    private int pulse;
    /**
     * Service names returned by the scanner once the search finishes.
     */
    private String[] devices;
    /**
     * Chosen class index on the character screen; tickKeyboard stores it into the new slot.
     */
    private int itemIndex;
    /**
     * Animation counter, 0 to 8, for the selected slot picture and the selected grid picture.
     */
    private int frame;
    /**
     * Picture index, 0 to 8, in the 3 by 3 grid. It also picks the 40 px column of cannonBotLower
     * on the keyboard screen and is stored into the new slot.
     */
    private int slot;
    /**
     * Letter column of the keyboard cursor. It is kept when moving between rows.
     */
    private int cursorCol;
    /**
     * Keyboard cursor row. 0 to keyboardRows.length - 1 are letter rows, and keyboardRows.length
     * itself is the option row.
     */
    private int cursorRow;
    /**
     * Selected entry of the option row: 0 toggles case, 1 deletes and 2 finishes.
     */
    private int keyIndex;
    /**
     * When set, letters are lower-cased both when drawn and when typed.
     */
    private boolean lowerCase;
    /**
     * Number of letters typed, 0 to 8.
     */
    private int length;
    /**
     * Name being typed, padded to 8 characters with UiText.separator.
     */
    private StringBuffer buffer;
    /**
     * True while drawSelector is still sliding toward a new target.
     */
    private boolean tweening;
    /**
     * Current slide step, 0 to 2, advanced once per drawSelector call.
     */
    private int tweenStep;
    /**
     * As drawSelector uses it, this holds the bar's last vertical position, not a horizontal one.
     */
    private int tweenX;
    /**
     * As drawSelector uses it, this holds the bar's last width.
     */
    private int tweenY;
    /**
     * Counter from 0 to 5 for the bar-end animation, advanced on every drawSelector call on any
     * screen.
     */
    private int spinFrame;

    /**
     * Copies the view's graphics field once, so later draws use the Graphics the view held at this
     * moment.
     */
    public MenuScreen(GameView view) {
        game = view;
        graphics = view.graphics;
    }

    /**
     * Advances menu states and handles button input for the current submenu.
     */
    public final void update() {
        // While game.hidden is set, no screen advances and game.discardKeys() is called instead of
        // any tick method.
        if (game.hidden) {
            game.discardKeys();
        } else {
            // States without a case here, such as 5 and 20 to 35, run no tick in this class.
            switch (game.state) {
                case 1:
                    advanceStep();
                    break;
                case 2: // wait for a key press
                    finishLoad();
                    break;
                case 3:
                    tickIntro();
                    break;
                case 4: // main menu
                    tickMenu();
                    break;
                case 6:
                    tickGameHelp();
                    break;
                case 7:
                    tickScores();
                    break;
                case 8:
                    tickSettings();
                    break;
                case 9:
                    tickAbout();
                    break;
                case 10:
                    tickSlotList();
                    break;
                case 11: // character selection screen
                    tickCharSelect();
                    break;
                case 12:
                    tickPictureSelect();
                    break;
                case 13: // keyboard
                    tickKeyboard();
                    break;
                case 14:
                    tickEnding();
                    break;
                case 15:
                    tickModes();
                    break;
                case 16: // host
                    tickConnect();
                    break;
                case 17:
                    tickConnectMenu();
                    break;
                case 18:
                    tickSearch();
                    break;
                case 19:
                    tickLinkError();
                    break;
                case 36:
                    tickHelp();
                    break;
                default:
                    break;
            }
        }
        // Set on every call, whether the view was hidden or a tick ran.
        game.ready = true;
    }

    /**
     * Renders the current startup or menu screen.
     */
    public final void render() {
        // The cases mirror those in update, so a new screen needs a matching case in both
        // switches.
        switch (game.state) {
            case 1:
                drawProgress();
                break;
            case 2: // wait for a key press
                drawSplash();
                break;
            case 3:
                drawIntro();
                break;
            case 4: // main menu
                drawMenu();
                break;
            case 6:
                drawGameHelp();
                break;
            case 7:
                drawScores();
                break;
            case 8: // settings
                drawSettings();
                break;
            case 9:
                drawAbout();
                break;
            case 10:
                drawSlotList();
                break;
            case 11: // character selection
                drawCharSelect();
                break;
            case 12:
                drawPictureSelect();
                break;
            case 13: // keyboard
                drawKeyboard();
                break;
            case 14:
                drawEnding();
                break;
            case 15:
                drawModes();
                break;
            case 16: // host
                drawConnect();
                break;
            case 17:
                drawConnectMenu();
                break;
            case 18:
                drawWaiting();
                break;
            case 19:
                drawLinkError();
                break;
            case 36:
                drawHelp();
                break;
            default:
                break;
        }
    }

    /**
     * Types out the opening intro text and starts the game when it is done or skipped.
     */
    private void tickIntro() {
        // Bit 0x1000 skips the rest of the intro. The typing fields are reset, the slot at cursor
        // is opened through matchScreen, and state 21 follows.
        if ((game.pollKeys() & 0x1000) != 0) {
            wordIndex = 0;
            charIndex = -1;
            scrollTop = 0;
            game.matchScreen.openSlot(cursor);
            game.state = 21;
            game.skipFrame = true;
        } else {
            // Each frame reveals one more character. For a line "ABCD", the frames draw "", "A",
            // "AB" and "ABC"; the tick that reaches 4 moves wordIndex on, and from then on the
            // line is drawn whole.
            charIndex++;
            if (charIndex == UiText.introLines[wordIndex].length()) {
                if (wordIndex >= 2) {
                    scrollTop++;
                }
                wordIndex++;
                charIndex = -1;
            }
            // This is checked right after the advance so introLines is never indexed past its end
            // on the next frame. The fields are reset so the intro starts from the top next time.
            if (wordIndex == UiText.introLines.length) {
                wordIndex = 0;
                charIndex = -1;
                scrollTop = 0;
                game.matchScreen.openSlot(cursor);
                game.state = 21;
                game.skipFrame = true;
            }
        }
        // blink is refreshed even on the frame the intro ends.
        blink = game.tickBlink();
    }

    /**
     * Draws the scrolling opening intro text.
     */
    private void drawIntro() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        graphics.drawImage(ImageBank.getInstance().beginBg, 0, 24, 0);
        TextRenderer.getInstance().style = 0;
        int y = 137;
        // Draws up to three rows 15 px apart from y 137. Rows before wordIndex are drawn whole,
        // and the row being typed is cut to charIndex characters. The loop then stops, so no later
        // lines show.
        for (int row = scrollTop; row < scrollTop + 3; row++) {
            if (row == wordIndex) {
                StringBuffer partial = new StringBuffer();
                // col stays below charIndex, which tickIntro never lets reach the line length
                // without moving on, so charAt stays in range. At -1 nothing is appended.
                for (int col = 0; col < charIndex; col++) {
                    partial.append(UiText.introLines[row].charAt(col));
                }
                TextRenderer.getInstance().drawText(graphics, partial
                        .toString(), 88, y, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            TextRenderer.getInstance().drawText(graphics, UiText.introLines[row], 88, y,
                    Graphics.HCENTER | Graphics.TOP);
            y += 15;
        }
        if (blink) {
            TextRenderer.getInstance().drawText(graphics, UiText.continuePrompt, 88, 200,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Types out the ending text and returns to the main menu.
     */
    private void tickEnding() {
        // This uses the same typing scheme as tickIntro over endingLines, but it returns to the
        // main menu instead of starting a level.
        if ((game.pollKeys() & 0x1000) != 0) {
            // Same reset as the skip path in tickIntro, but no slot is opened and the main menu
            // (state 4) follows.
            wordIndex = 0;
            charIndex = -1;
            scrollTop = 0;
            game.skipFrame = true;
            game.state = 4;
        } else {
            charIndex++;
            if (charIndex == UiText.endingLines[wordIndex].length()) {
                if (wordIndex >= 2) {
                    scrollTop++;
                }
                wordIndex++;
                charIndex = -1;
            }
            // The reset happens on the same tick as the advance, so drawEnding never reads
            // endingLines past its end.
            if (wordIndex == UiText.endingLines.length) {
                wordIndex = 0;
                charIndex = -1;
                scrollTop = 0;
                game.skipFrame = true;
                game.state = 4;
            }
        }
        blink = game.tickBlink();
    }

    /**
     * Uses the same three-row layout as drawIntro, but with endBg and endingLines. It reads the
     * wordIndex, charIndex and scrollTop values that tickEnding maintains.
     */
    private void drawEnding() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        graphics.drawImage(ImageBank.getInstance().endBg, 0, 24, 0);
        TextRenderer.getInstance().style = 0;
        int y = 137;
        for (int row = scrollTop; row < scrollTop + 3; row++) {
            if (row == wordIndex) {
                StringBuffer partial = new StringBuffer();
                for (int col = 0; col < charIndex; col++) {
                    partial.append(UiText.endingLines[row].charAt(col));
                }
                TextRenderer.getInstance().drawText(graphics, partial
                        .toString(), 88, y, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            TextRenderer.getInstance().drawText(graphics, UiText.endingLines[row], 88, y,
                    Graphics.HCENTER | Graphics.TOP);
            y += 15;
        }
        if (blink) {
            TextRenderer.getInstance().drawText(graphics, UiText.continuePrompt, 88, 200,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Runs one startup loading step per frame.
     */
    private void advanceStep() {
        // Each call runs the work for the current step and then raises step, so at most one
        // loading action happens per frame. Steps without a case, 6 to 15 and 21, only grow the
        // bar.
        switch (step) {
            case 0:
                ImageBank.getInstance().loadSplashBg();
                SaveData.getInstance().loadSettings();
                break;
            case 1:
                SaveData.getInstance().loadSlots();
                break;
            case 2:
                SaveData.getInstance().loadLastUrl();
                break;
            case 3:
                SaveData.getInstance().loadRecords();
                break;
            case 4:
                ImageBank.getInstance().loadTitle();
                break;
            case 5:
                ImageBank.getInstance().loadBoard();
                break;
            case 16:
            case 17:
            case 18:
                MusicPlayer.getInstance();
                break;
            case 19:
                // With nested set, game.matchScreen and game.remoteGame keep whatever they already
                // held.
                if (!nested) {
                    game.matchScreen = new MatchScreen(game);
                }
                break;
            case 20:
                if (!nested) {
                    game.remoteGame =
                            new RemoteGame(game);
                }
                break;
            // This is the last step. Music starts only if musicOn is set, then a fresh start goes
            // to the splash (state 2) and a nested load goes to the main menu (state 4).
            case 22:
                if (SaveData.getInstance().musicOn) {
                    MusicPlayer.getInstance().playIntro();
                }
                if (!nested) {
                    game.state = 2;
                } else {
                    game.state = 4;
                }
                game.skipFrame = true;
                break;
            default:
                break;
        }
        // These run after the switch on every call, including step 22, so loadProgress ends at 23
        // * 6 = 138.
        loadProgress += 6;
        step++;
    }

    /**
     * Draws the startup loading progress bar.
     */
    private void drawProgress() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 0;
        TextRenderer.getInstance().drawText(graphics, UiText.loadingText, 88, 110, Graphics.HCENTER |
                Graphics.BOTTOM);
        // Draws three nested rectangles: a 136 by 8 border, a 134 by 6 inner area, and a fill 4 px
        // high from x 22 whose width is loadProgress.
        graphics.setColor(0);
        graphics.fillRect(20, 112, 136, 8);
        graphics.setColor(16777215);
        graphics.fillRect(21, 113, 134, 6);
        graphics.setColor(0xD48C6E);
        graphics.fillRect(22, 114, loadProgress, 4);
    }

    /**
     * Waits on the splash screen before continuing to post-load flow.
     */
    private void finishLoad() {
        // Any key bit leaves the splash. The title image is unloaded and the sub button images are
        // loaded. Music is stopped if it is off, blink restarts, the main menu follows, and
        // System.gc() runs after the image swap.
        if (game.pollKeys() != 0) {
            ImageBank.getInstance().unloadTitle();
            ImageBank.getInstance().loadSubButtons();
            if (!SaveData.getInstance().musicOn) {
                MusicPlayer.getInstance().stop();
            }
            game.resetBlink();
            game.state = 4;
            game.skipFrame = true;
            System.gc();
        }
        blink = game.tickBlink();
    }

    /**
     * Draws the branded splash panel shown before the main menu.
     */
    private void drawSplash() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        graphics.drawImage(ImageBank.getInstance().title, 88, 4,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawImage(ImageBank.getInstance().splash, 0, 220,
                Graphics.LEFT | Graphics.BOTTOM);
        if (blink) {
            TextRenderer.getInstance().style = 0;
            TextRenderer.getInstance().drawText(graphics, UiText.startPrompt, 88, 180,
                    Graphics.HCENTER | Graphics.TOP);
        }
        graphics.drawImage(ImageBank.getInstance().copyright, 88, 220,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Handles primary menu selection and transitions to submenu screens.
     */
    private void tickMenu() {
        // In the quit dialog, key bit 8 confirms through game.stop() and bit 0x10 only
        // closes it. blink is not advanced while the dialog is open.
        if (submenuOpen) { // quit confirmation
            // This poll is read once and both masks are tested, so if both bits arrive together
            // game.stop() runs and the dialog also closes.
            int keys;
            if (((keys = game.pollKeys()) & 8) != 0) {
                game.stop();
                submenuOpen = false;
            }
            if ((keys & 0x10) != 0) {
                submenuOpen = false;
                return;
            }
        } else { // main menu
            int keys;
            // Bit 2 moves the selection back, wrapping from 0 to the last item. While wheelPos is
            // above 0 only the highlight moves up. At row 0 the wheel scrolls instead: wheelIndex
            // drops and a scroll animation is flagged.
            if (((keys = game.pollKeys()) & 2) != 0) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = UiText.menuItems.length - 1;
                }
                if (wheelPos > 0) {
                    wheelPos--;
                    animating = false;
                } else {
                    wheelIndex--;
                    if (wheelIndex < 0) {
                        wheelIndex = UiText.menuItems.length - 1;
                    }
                    animating = true;
                    animDown = false;
                }
                resetTween();
            }
            // Bit 0x40 is the mirror case. The highlight moves down until wheelPos is 4, then
            // wheelIndex scrolls. For example, from menuIndex 4, wheelPos 4 and wheelIndex 0, it
            // gives menuIndex 5 and wheelIndex 1, so item 5 still sits on row 4.
            if ((keys & 0x40) != 0) {
                menuIndex++;
                if (menuIndex > UiText.menuItems.length - 1) {
                    menuIndex = 0;
                }
                if (wheelPos < 4) {
                    wheelPos++;
                    animating = false;
                } else {
                    wheelIndex++;
                    if (wheelIndex > UiText.menuItems.length - 1) {
                        wheelIndex = 0;
                    }
                    animating = true;
                    animDown = true;
                }
                resetTween();
            }
            // Bits 0x100 and 0x10 both confirm. Entries 0 and 1 both open the slot list with
            // cursor 0, and that screen tells them apart by menuIndex. Entry 7 opens the quit
            // dialog without changing state.
            if (((keys & 0x100) != 0) || ((keys & 0x10) != 0)) {
                if (SaveData.getInstance().sfxOn) {
                    MusicPlayer.getInstance();
                }
                switch (menuIndex) {
                    case 0:
                        submenuOpen = false;
                        cursor = 0;
                        game.state = 10;
                        break;
                    case 1:
                        submenuOpen = false;
                        cursor = 0;
                        game.state = 10;
                        break;
                    case 2:
                        hostIndex = 0;
                        game.state = 15;
                        break;
                    case 3:
                        subIndex = 0;
                        game.state = 6;
                        break;
                    case 4:
                        game.state = 7;
                        break;
                    case 5:
                        pageIndex = 0;
                        game.state = 8;
                        break;
                    case 6:
                        tick = 0;
                        game.state = 9;
                        break;
                    case 7:
                        submenuOpen = true;
                        break;
                    default:
                        break;
                }
                // Set on every confirm, including when only the quit dialog opens.
                game.skipFrame = true;
            }
            blink = game.tickBlink();
        }
    }

    /**
     * Draws the rotating main menu wheel and the quit dialog when open.
     */
    private void drawMenu() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        graphics.drawImage(ImageBank.getInstance().title, 88, 4,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().style = 0;
        // The first pass paints only the selection bar, on row wheelPos, sized to the item shown
        // there. Row r shows item (wheelIndex + r) wrapped to the item count.
        int y = 100;
        int wheel = wheelIndex;
        for (int row = 0; row < UiText.menuItems.length; row++) {
            if (row == wheelPos) {
                drawSelector(88, y, TextRenderer.getInstance().measureWidth(UiText.menuItems[wheel]));
            }
            wheel++;
            if (wheel > UiText.menuItems.length - 1) {
                wheel = 0;
            }
            y += 18;
        }
        y = 100;
        // Item text is clipped to y 97 to 187. With rows 18 px apart from y 100, that shows five
        // rows (100 to 172), which matches wheelPos 0 to 4.
        graphics.setClip(0, 97, 176, 90);
        // drawSelector already ran in the first pass, so tweenStep is 1 on the first frame after a
        // scroll. The text is then drawn 9 px, half a row, back toward its old place, and
        // animating is cleared so this happens once.
        if (tweenStep == 1 && animating) {
            if (animDown) {
                y += 9;
            } else {
                y -= 9;
            }
            animating = false;
        }
        wheel = wheelIndex;
        for (int col = 0; col < UiText.menuItems.length; col++) {
            TextRenderer.getInstance().drawText(graphics, UiText.menuItems[wheel], 88, y,
                    Graphics.HCENTER | Graphics.TOP);
            wheel++;
            if (wheel > UiText.menuItems.length - 1) {
                wheel = 0;
            }
            y += 18;
        }
        graphics.setClip(0, 0, 176, 220);
        int offset;
        // The arrows move 1 px apart on blink frames.
        if (blink) {
            offset = 1;
        } else {
            offset = 0;
        }
        graphics.drawImage(ImageBank.getInstance().arrowUp, 88, 94 - offset,
                Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawImage(ImageBank.getInstance().arrowDown, 88, 190 + offset,
                Graphics.HCENTER | Graphics.TOP);
        // The quit dialog is drawn over the wheel and switches the soft labels to yes and no.
        if (submenuOpen) {
            graphics.setColor(0);
            graphics.drawRect(0, 70, 176, 66);
            graphics.setColor(16777215);
            graphics.drawRect(1, 71, 174, 64);
            graphics.setColor(0x655E77);
            graphics.fillRect(2, 72, 173, 63);
            TextRenderer.getInstance().style = 0;
            TextRenderer.getInstance().drawText(graphics, GameData.getInstance().quitGameText, 88,
                    102, Graphics.HCENTER | Graphics.BOTTOM);
            TextRenderer.getInstance().drawText(graphics, GameData.getInstance().confirmText, 88,
                    106, Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(0, 0, 176, 220);
            game.drawHud(ImageBank.INDEX_YES, ImageBank.INDEX_NO);
        } else {
            game.drawHud(ImageBank.NO_INDEX, ImageBank.INDEX_OK);
        }
    }

    /**
     * Only bit 8 acts here and returns to the main menu.
     */
    private void tickScores() {
        if ((game.pollKeys() & 8) != 0) {
            game.state = 4;
            game.skipFrame = true;
        }
    }

    /**
     * Returns to the menu on back and cycles the page timer of the info screen.
     */
    private void tickAbout() {
        // Leaving does not stop the timer on this call; tickMenu resets tick when the screen is
        // opened again.
        if ((game.pollKeys() & 8) != 0) {
            game.skipFrame = true;
            game.state = 4;
        }
        // tick runs from 0 to 140 and wraps. drawAbout shows the first page for 0 to 69 and
        // the second for 70 to 140, so 70 and 71 frames each.
        if (tick == 140) {
            tick = 0;
        } else {
            tick++;
        }
    }

    private void drawScores() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        TextRenderer.getInstance().drawText(graphics, UiText.menuItems[4], 88, 5,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().style = 0;
        int rowY = 50;
        int shown = 0;
        // Lists only non-empty slots, packed 45 px apart from y 50, so empty slots leave no gap.
        // The picture source x is slots[i].level * 40, one 40 px column of cannonBotLower.
        for (int i = 0; i < GameData.getInstance().slots.length; i++) {
            if (!GameData.getInstance().slots[i].empty) {
                graphics.drawRegion(ImageBank.getInstance().cannonBotLower,
                        GameData.getInstance().slots[i].level * 40,
                        0, 40, 11, 0, 33, rowY + 20,
                        Graphics.LEFT | Graphics.VCENTER);
                TextRenderer.getInstance().drawText(graphics, GameData.getInstance().slots[i]
                        .name, 112, rowY + 7, Graphics.HCENTER | Graphics.TOP);
                TextRenderer.getInstance().drawText(graphics, String.valueOf(
                        GameData.getInstance().slots[i].score), 112, rowY + 22, Graphics.HCENTER |
                        Graphics.TOP);
                rowY += 45;
                shown++;
            }
        }
        // If no slot was drawn, the empty-slot text is shown once in the middle.
        if (shown == 0) {
            TextRenderer.getInstance().drawText(graphics, UiText.emptySlot, 88, 110,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
        game.drawHud(ImageBank.INDEX_BACK, ImageBank.NO_INDEX);
    }

    /**
     * Draws a centered label between arrows that sit wider apart when blink is set.
     */
    public final void drawLabel(Graphics graphics, String text, int y) {
        // The public entry point takes a Graphics parameter but reads this screen's blink.
        // drawGameHelp and drawHelp call it.
        if (blink) {
            TextRenderer.getInstance().drawText(graphics, new StringBuffer("<  ")
                    .append(text).append("  >").toString(), 88,
                    y, Graphics.HCENTER | Graphics.TOP);
        } else {
            TextRenderer.getInstance().drawText(graphics, new StringBuffer("< ")
                    .append(text).append(" >").toString(), 88,
                    y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Pages through the info screens.
     */
    private void tickGameHelp() {
        int keys = game.pollKeys();
        // The exit is decided by game.isLeftSoftKeyPressed instead of a fixed bit. Bits 4 and 0x20
        // page backward and forward through categories and wrap at both ends.
        if (game.isLeftSoftKeyPressed(keys)) {
            game.state = 4;
            game.skipFrame = true;
        }
        if ((keys & 4) != 0) {
            subIndex--;
            if (subIndex < 0) {
                subIndex = UiText.categories.length - 1;
            }
        }
        if ((keys & 0x20) != 0) {
            subIndex++;
            if (subIndex > UiText.categories.length - 1) {
                subIndex = 0;
            }
        }
        blink = game.tickBlink();
    }

    private void drawGameHelp() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        TextRenderer.getInstance().drawText(graphics, UiText.menuItems[3], 88, 5,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().style = 0;
        int y = 60;
        // The label reads like "name(2/5)" for subIndex 1 of 5 categories. y is set to the same 60
        // passed here, so the item lines start 20 px below the label.
        drawLabel(graphics, new StringBuffer(String.valueOf(UiText.categories[subIndex]))
                .append("(").append(subIndex + 1).append("/").append(UiText.categories.length)
                .append(")").toString(), 60);
        y += 20;
        for (int row = 0; row < UiText.categoryItems[subIndex].length; row++) {
            TextRenderer.getInstance().drawText(graphics, UiText.categoryItems[subIndex][row], 88,
                    y, Graphics.HCENTER | Graphics.TOP);
            y += 15;
        }
        game.drawHud(ImageBank.INDEX_BACK, ImageBank.NO_INDEX);
    }

    /**
     * Help pages for the multiplayer menu, built on the same scheme as tickGameHelp but over
     * subcategories.
     */
    private void tickHelp() {
        int keys = game.pollKeys();
        // The exit returns to the multiplayer menu (state 15), which is where this help is opened
        // from.
        if (game.isLeftSoftKeyPressed(keys)) {
            game.state = 15;
            game.skipFrame = true;
        }
        if ((keys & 4) != 0) {
            subIndex--;
            if (subIndex < 0) {
                // The last entry of subcategories is never paged to. These bounds and the page
                // count in drawHelp both leave it out, so they must change together.
                subIndex = UiText.subcategories.length - 2;
            }
        }
        if ((keys & 0x20) != 0) {
            subIndex++;
            if (subIndex > UiText.subcategories.length - 2) {
                subIndex = 0;
            }
        }
        blink = game.tickBlink();
    }

    /**
     * Lays out one multiplayer help page like drawGameHelp, titled with multiplayerItems[2] and
     * starting 20 px higher.
     */
    private void drawHelp() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        TextRenderer.getInstance().drawText(graphics, UiText.multiplayerItems[2], 88, 5,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().style = 0;
        int y = 40;
        // The printed count is length - 1, matching the bounds in tickHelp. With 4 subcategories,
        // the pages read 1/3 to 3/3.
        drawLabel(graphics, new StringBuffer(String.valueOf(UiText.subcategories[subIndex]))
                .append("(").append(subIndex + 1).append("/").append(UiText.subcategories.length - 1)
                .append(")").toString(), 40);
        y += 20;
        for (int row = 0; row < UiText.subcategoryItems[subIndex].length; row++) {
            TextRenderer.getInstance().drawText(graphics, UiText.subcategoryItems[subIndex][row], 88, y,
                    Graphics.HCENTER | Graphics.TOP);
            y += 15;
        }
        game.drawHud(ImageBank.INDEX_BACK, ImageBank.NO_INDEX);
    }

    /**
     * Applies changes on the settings submenu page.
     */
    private void tickSettings() {
        int keys;
        // Moves are clamped, not wrapped: bit 2 stops at row 0 and bit 0x40 at the last settings
        // label.
        if (((keys = game.pollKeys()) & 2) != 0) {
            if (pageIndex > 0) {
                pageIndex--;
                resetTween();
            }
        }
        if ((keys & 0x40) != 0) {
            if (pageIndex < UiText.settingLabels.length - 1) {
                pageIndex++;
                resetTween();
            }
        }
        // Confirm changes the setting on the selected row, then saveSettings() stores every value.
        // It runs even when the row has no case.
        if (((keys & 0x100) != 0) || ((keys & 0x10) != 0)) {
            if (SaveData.getInstance().sfxOn) {
                MusicPlayer.getInstance();
            }
            switch (pageIndex) {
                case 0:
                    SaveData.getInstance().musicOn = !SaveData.getInstance().musicOn;
                    if (SaveData.getInstance().musicOn) {
                        MusicPlayer.getInstance().playIntro();
                        // Switching music on also switches sfxOn off.
                        SaveData.getInstance().sfxOn = false;
                    } else {
                        MusicPlayer.getInstance().stop();
                    }
                    break;
                case 1:
                    SaveData.getInstance().vibrateOn = !SaveData.getInstance().vibrateOn;
                    break;
                case 2:
                    // Each confirm on this row steps to the next time limit entry.
                    SaveData.getInstance().timeLimitIndex++;
                    // timeLimitIndex wraps to 0 after the last entry of VALUES.
                    if (SaveData.getInstance().timeLimitIndex == SaveData.VALUES.length) {
                        SaveData.getInstance().timeLimitIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            SaveData.getInstance().saveSettings();
        }
        // Bit 8 is checked after any change from the same poll, so a change made together with
        // leaving is already saved.
        if ((keys & 8) != 0) {
            game.skipFrame = true;
            game.state = 4;
        }
        blink = game.tickBlink();
    }

    /**
     * Rows are drawn 16 px apart from y 50, each as label, space and current value.
     */
    private void drawSettings() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        TextRenderer.getInstance().drawText(graphics, UiText.menuItems[5], 88, 5,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().style = 0;
        int y = 50;
        // The first pass sizes the selector from the full row text at pageIndex. The second pass
        // draws every row. Both build the value text the same way, so a new setting needs a case
        // in each.
        for (int row = 0; row < UiText.settingLabels.length; row++) {
            String text = null;
            switch (row) {
                case 0:
                    if (SaveData.getInstance().musicOn) {
                        text = SaveData.ON_LABEL;
                    } else {
                        text = SaveData.OFF_LABEL;
                    }
                    break;
                case 1:
                    if (SaveData.getInstance().vibrateOn) {
                        text = SaveData.ON_LABEL;
                    } else {
                        text = SaveData.OFF_LABEL;
                    }
                    break;
                case 2:
                    // timeLimitIndex 5 is labelled with LAST_VALUE_LABEL instead of a number.
                    if (SaveData.getInstance().timeLimitIndex == 5) {
                        text = SaveData.LAST_VALUE_LABEL;
                    } else {
                        // Other indexes print their VALUES entry followed by VALUE_SUFFIX.
                        text = new StringBuffer(String.valueOf(SaveData.VALUES[SaveData
                                .getInstance().timeLimitIndex])).append(SaveData.VALUE_SUFFIX).toString();
                    }
                    break;
                default:
                    break;
            }
            if (row == pageIndex) {
                drawSelector(88, y, TextRenderer.getInstance().measureWidth(new StringBuffer(String
                        .valueOf(UiText.settingLabels[row])).append(UiText.space).append(text).toString()));
            }
            y += 16;
        }
        y = 50;
        for (int row = 0; row < UiText.settingLabels.length; row++) {
            String text = null;
            switch (row) {
                case 0:
                    if (SaveData.getInstance().musicOn) {
                        text = SaveData.ON_LABEL;
                    } else {
                        text = SaveData.OFF_LABEL;
                    }
                    break;
                case 1:
                    if (SaveData.getInstance().vibrateOn) {
                        text = SaveData.ON_LABEL;
                    } else {
                        text = SaveData.OFF_LABEL;
                    }
                    break;
                case 2:
                    if (SaveData.getInstance().timeLimitIndex == 5) {
                        text = SaveData.LAST_VALUE_LABEL;
                    } else {
                        text = new StringBuffer(String.valueOf(SaveData.VALUES[SaveData
                                .getInstance().timeLimitIndex])).append(SaveData.VALUE_SUFFIX).toString();
                    }
                    break;
                default:
                    break;
            }
            TextRenderer.getInstance().drawText(graphics, new StringBuffer(String
                    .valueOf(UiText.settingLabels[row])).append(UiText.space).append(text)
                    .toString(), 88, y, Graphics.HCENTER | Graphics.TOP);
            y += 16;
        }
        game.drawHud(ImageBank.INDEX_BACK, ImageBank.INDEX_OK);
    }

    /**
     * Draws the two pages of the info screen, switching with the page timer.
     */
    private void drawAbout() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        TextRenderer.getInstance().drawText(graphics, UiText.menuItems[6], 88, 5,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().style = 0;
        // The first page lists every infoLines entry 14 px apart from y 48. The second page shows
        // four fixed lines.
        if (tick < 70) {
            int y = 48;
            for (int row = 0; row < UiText.infoLines.length; row++) {
                TextRenderer.getInstance().drawText(graphics, UiText.infoLines[row], 88, y,
                        Graphics.HCENTER | Graphics.TOP);
                y += 14;
            }
        } else {
            TextRenderer.getInstance().drawText(graphics, UiText.secondPage1, 88, 70,
                    Graphics.HCENTER | Graphics.TOP);
            TextRenderer.getInstance().drawText(graphics, UiText.secondPage2, 88, 86,
                    Graphics.HCENTER | Graphics.TOP);
            TextRenderer.getInstance().drawText(graphics, UiText.secondPage3, 88, 114,
                    Graphics.HCENTER | Graphics.TOP);
            TextRenderer.getInstance().drawText(graphics, UiText.secondPage4, 88, 130,
                    Graphics.HCENTER | Graphics.TOP);
        }
        game.drawHud(ImageBank.INDEX_BACK, ImageBank.NO_INDEX);
    }

    /**
     * Updates the save slot selection for a new or a loaded game.
     */
    private void tickSlotList() {
        int keys = game.pollKeys();
        // With the dialog open, bit 8 accepts and bit 0x10 closes it. Accepting always starts
        // character selection with a fresh Slot, both for overwriting a used slot in a new game
        // and for starting anew on an empty slot chosen to load.
        if (submenuOpen) { // yes/no dialog
            if ((keys & 8) != 0) {
                if (SaveData.getInstance().sfxOn) {
                    MusicPlayer.getInstance();
                }
                submenuOpen = false;
                nameEditor = new Slot();
                nameEditor.reset();
                itemIndex = 0;
                game.state = 11;
                game.skipFrame = true;
            }
            if ((keys & 0x10) != 0) {
                submenuOpen = false;
            }
        } else {
            // cursor is held between 0 and 2 without wrapping.
            if (((keys & 0x40) != 0) && (cursor < 2)) {
                cursor++;
            }
            if (((keys & 2) != 0) && (cursor > 0)) {
                cursor--;
            }
            if (((keys & 0x100) != 0) || ((keys & 0x10) != 0)) {
                if (SaveData.getInstance().sfxOn) {
                    MusicPlayer.getInstance();
                }
                // An empty slot in a new game goes straight to character selection, while an empty
                // slot when loading asks first. A used slot in a new game asks to overwrite, while
                // a used slot when loading is opened and state 21 follows.
                if (GameData.getInstance().slots[cursor].empty) {
                    if (menuIndex == 0) {
                        nameEditor = new Slot();
                        nameEditor.reset();
                        itemIndex = 0;
                        game.state = 11;
                        game.skipFrame = true;
                    } else {
                        submenuOpen = true;
                    }
                } else {
                    if (menuIndex == 0) {
                        submenuOpen = true;
                    } else {
                        game.matchScreen.openSlot(cursor);
                        game.state = 21;
                        game.skipFrame = true;
                    }
                }
            }
            // Bit 8 returns to the main menu from the list, but not while the dialog is open,
            // where it means yes.
            if ((keys & 8) != 0) {
                game.state = 4;
                game.skipFrame = true;
            }
        }
        // frame cycles through nine values, 0 to 8. drawSlotList has cases for 0 to 7, so at 8 the
        // selected picture uses the same offsets as an unselected one.
        if (frame >= 8) {
            frame = 0;
        } else {
            frame++;
        }
        blink = game.tickBlink();
    }

    /**
     * Draws one slot frame per slot, 45 px apart from y 50, followed by the dialog for the current
     * menuIndex when it is open.
     */
    private void drawSlotList() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        if (menuIndex == 0) {
            TextRenderer.getInstance().drawText(graphics, UiText.newGameTitle, 88, 5,
                    Graphics.HCENTER | Graphics.TOP);
        } else {
            TextRenderer.getInstance().drawText(graphics, UiText.loadGameTitle, 88, 5,
                    Graphics.HCENTER | Graphics.TOP);
        }
        TextRenderer.getInstance().style = 0;
        int rowY = 50;
        for (int row = 0; row < GameData.getInstance().slots.length; row++) {
            graphics.drawImage(ImageBank.getInstance().slot, 23, rowY, 0);
            if (GameData.getInstance().slots[row].empty) {
                // The selected empty slot's label shows only on blink frames; other empty slots
                // show it steadily.
                if (cursor == row) {
                    if (blink) {
                        TextRenderer.getInstance().drawText(graphics, UiText.emptySlot, 88,
                                rowY + 12, Graphics.HCENTER |
                                        Graphics.TOP);
                    }
                } else {
                    TextRenderer.getInstance().drawText(graphics, UiText.emptySlot, 88,
                            rowY + 12, Graphics.HCENTER |
                                    Graphics.TOP);
                }
            } else {
                // sy picks the source row of the picture strip and sh shifts it right. Unselected
                // pictures use row 0 with a 3 px shift, and the selected one steps through the
                // frame table.
                int sy = 0;
                int sh = 3;
                if (cursor == row) {
                    switch (frame) {
                        case 0:
                            sy = 0;
                            sh = 5;
                            break;
                        case 1:
                            sy = 24;
                            sh = 2;
                            break;
                        case 2:
                            sy = 36;
                            sh = 0;
                            break;
                        case 3:
                            sy = 24;
                            sh = 2;
                            break;
                        case 4:
                            sy = 0;
                            sh = 5;
                            break;
                        case 5:
                            sy = 60;
                            sh = 9;
                            break;
                        case 6:
                            sy = 72;
                            sh = 12;
                            break;
                        case 7:
                            sy = 60;
                            sh = 9;
                            break;
                        default:
                            break;
                    }
                }
                // level * 40 picks the 40 px picture column, 12 px high, drawn at x 35 + sh.
                graphics.drawRegion(ImageBank.getInstance().cannonBotLower,
                        GameData.getInstance().slots[row].level * 40,
                        sy, 40, 12, 0, 35 + sh, rowY + 12, 0);
                TextRenderer.getInstance().drawText(graphics, GameData.getInstance().slots[row]
                        .name, 87, rowY + 5, 0);
                // kind indexes classNames, so it must stay within that array.
                TextRenderer.getInstance().drawText(graphics, UiText.classNames[GameData.getInstance().slots[row]
                        .kind], 87, rowY + 18, 0);
            }
            rowY += 45;
        }
        // With menuIndex 0 the dialog asks to overwrite a used slot; otherwise it asks to start a
        // new game on an empty slot. Both accept through tickSlotList.
        if (submenuOpen) {
            if (menuIndex == 0) { // overwrite an existing slot
                graphics.setColor(0);
                graphics.drawRect(0, 70, 176, 66);
                graphics.setColor(16777215);
                graphics.drawRect(1, 71, 174, 64);
                graphics.setColor(0x655E77);
                graphics.fillRect(2, 72, 173, 63);
                TextRenderer.getInstance().style = 0;
                TextRenderer.getInstance().drawText(graphics, UiText.overwritePrompt1, 88, 102,
                        Graphics.HCENTER | Graphics.BOTTOM);
                TextRenderer.getInstance().drawText(graphics, UiText.overwritePrompt2, 88, 106,
                        Graphics.HCENTER | Graphics.TOP);
            } else { // empty slot picked for loading
                graphics.setColor(0);
                graphics.drawRect(0, 70, 176, 66);
                graphics.setColor(16777215);
                graphics.drawRect(1, 71, 174, 64);
                graphics.setColor(0x655E77);
                graphics.fillRect(2, 72, 173, 63);
                TextRenderer.getInstance().style = 0;
                TextRenderer.getInstance().drawText(graphics, UiText.newGamePrompt1, 88, 102,
                        Graphics.HCENTER | Graphics.BOTTOM);
                TextRenderer.getInstance().drawText(graphics, UiText.newGamePrompt2, 88, 106,
                        Graphics.HCENTER | Graphics.TOP);
            }
            game.drawHud(ImageBank.INDEX_YES, ImageBank.INDEX_NO);

        } else {
            game.drawHud(ImageBank.INDEX_BACK, ImageBank.INDEX_OK);
        }
    }

    /**
     * Draws the selector bar in a first pass and the text in a second, so the text lies on top of
     * the bar.
     */
    private void drawModes() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        TextRenderer.getInstance().drawText(graphics, UiText.menuItems[2], 88, 5,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().style = 0;
        int y = 50;
        // The selector row is hostIndex, which tickModes keeps within multiplayerItems.
        for (int row = 0; row < UiText.multiplayerItems.length; row++) {
            if (row == hostIndex) {
                drawSelector(88, y, TextRenderer.getInstance().measureWidth(UiText.multiplayerItems[row]));
            }
            y += 16;
        }
        y = 50;
        for (int row = 0; row < UiText.multiplayerItems.length; row++) {
            TextRenderer.getInstance().drawText(graphics, UiText.multiplayerItems[row], 88, y,
                    Graphics.HCENTER | Graphics.TOP);
            y += 16;
        }
        game.drawHud(ImageBank.INDEX_BACK, ImageBank.INDEX_OK);
    }

    /**
     * Only bit 8 acts here and returns to the main menu.
     */
    private void tickLinkError() {
        if ((game.pollKeys() & 8) != 0) {
            game.state = 4;
            game.skipFrame = true;
        }
    }

    private void drawLinkError() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        TextRenderer.getInstance().drawText(graphics, UiText.menuItems[2], 88, 5,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().style = 0;
        TextRenderer.getInstance().drawText(graphics, UiText.connectionError, 88, 70,
                Graphics.HCENTER | Graphics.TOP);
        game.drawHud(ImageBank.INDEX_BACK, ImageBank.NO_INDEX);
    }

    /**
     * Watches the running host service each frame until a client connects, the user cancels, or
     * the service stops.
     */
    private void tickConnect() {
        int keys = game.pollKeys();
        // While the host service runs, either confirm key cancels back to the multiplayer menu,
        // and once a client has connected the game starts with true as the host role. When the
        // service is no longer running the error screen is shown. close() is called on every path
        // out of this state.
        if (Keys.server.running) {
            if (((keys & 0x10) != 0) || ((keys & 0x100) != 0)) {
                Keys.server.close();
                game.skipFrame = true;
                game.state = 15;
            } else {
                if (Keys.server.connected) {
                    // The game starts as host with the accepted connection before the server is
                    // closed and state 31 follows.
                    game.remoteGame.start(true, Keys.server.connection);
                    Keys.server.connection = null;
                    Keys.server.close();
                    game.state = 31;
                    game.skipFrame = true;
                }
            }
        } else {
            Keys.server.close();
            game.skipFrame = true;
            game.state = 19;
        }
        blink = game.tickBlink();
    }

    /**
     * Shows the host's friendly name and bracketed address under two info lines, with the wait
     * text on a selector bar.
     */
    private void drawConnect() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        TextRenderer.getInstance().drawText(graphics, UiText.hostTitle, 88, 5,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().style = 0;
        TextRenderer.getInstance().drawText(graphics, UiText.hostInfo1, 88, 55,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().drawText(graphics, UiText.hostInfo2, 88, 85,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().drawText(graphics, Keys.server.friendlyName, 88, 100,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().drawText(graphics, new StringBuffer(String.valueOf(UiText.openBracket))
                .append(Keys.server.address).append(UiText.closeBracket).toString(), 88,
                115, Graphics.HCENTER | Graphics.TOP);
        drawSelector(88, 149, TextRenderer.getInstance().measureWidth(UiText.waitText));
        TextRenderer.getInstance().drawText(graphics, UiText.waitText, 88, 149,
                Graphics.HCENTER | Graphics.TOP);
        game.drawHud(ImageBank.NO_INDEX, ImageBank.INDEX_OK);
    }

    /**
     * Handles the client menu: search for hosts or reconnect to the last one.
     */
    private void tickConnectMenu() {
        int keys;
        // Moves are clamped. Bit 0x40 steps back from row 1 when no last URL is saved, so the
        // selection stays on row 0.
        if (((keys = game.pollKeys()) & 2) != 0) {
            if (modeIndex > 0) {
                modeIndex--;
                resetTween();
            }
        }
        if ((keys & 0x40) != 0) {
            if (modeIndex < UiText.clientItems.length - 1) {
                modeIndex++;
                resetTween();
                // the reconnect entry is skipped when there is no saved address
                if (modeIndex == 1 && !SaveData.getInstance().hasLastUrl) {
                    modeIndex--;
                }
            }
        }
        if (((keys & 0x100) != 0) || ((keys & 0x10) != 0)) {
            switch (modeIndex) {
                case 0:
                    // A general inquiry is started. On success, the search fields are reset for
                    // tickSearch and drawWaiting: no list yet, empty bar, zero percent and the
                    // pulse at its start of 28. If the scan does not start, the error screen
                    // follows.
                    Keys.scanner.setDiscoverMode(DiscoveryAgent.GIAC);
                    if (Keys.scanner.startScan()) {
                        listReady = false;
                        barFill = 0;
                        percent = 0;
                        pulse = 28;
                        game.state = 18;
                    } else {
                        Keys.scanner.stopScan();
                        game.state = 19;
                    }
                    break;
                case 1: {
                    L2CAPConnection connection;
                    // Reconnects to the saved URL. On success, the URL the scanner reports is
                    // saved again and the game starts with false as the host role. On failure the
                    // scan is stopped and the error screen follows.
                    if ((connection = Keys.scanner.connectToUrl(SaveData.getInstance().lastUrl)) == null) {
                        Keys.scanner.stopScan();
                        game.skipFrame = true;
                        game.state = 19;
                    } else {
                        SaveData.getInstance().setLastUrl(Keys.scanner.connectedUrl);
                        SaveData.getInstance().saveLastUrl();
                        game.remoteGame.start(false, connection);
                        game.state = 31;
                        game.skipFrame = true;
                    }
                    break;
                }
                default:
                    break;
            }
            // Set on every confirm, whichever row was chosen.
            game.skipFrame = true;
        }
        if ((keys & 8) != 0) {
            game.state = 15;
            game.skipFrame = true;
        }
        blink = game.tickBlink();
        // Runs at the end of every call on this screen, after all bits from this poll are handled.
        game.clearKeys();
    }

    /**
     * Uses the same two-pass list layout as drawModes, over clientItems and titled with
     * multiplayerItems[1].
     */
    private void drawConnectMenu() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        TextRenderer.getInstance().drawText(graphics, UiText.multiplayerItems[1], 88, 5,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().style = 0;
        int y = 50;
        for (int row = 0; row < UiText.clientItems.length; row++) {
            if (row == modeIndex) {
                drawSelector(88, y, TextRenderer.getInstance().measureWidth(UiText.clientItems[row]));
            }
            y += 16;
        }
        y = 50;
        for (int row = 0; row < UiText.clientItems.length; row++) {
            // When no last URL is saved, the reconnect row is drawn in grey with the plain
            // Graphics.drawString, matching the row tickConnectMenu will not select.
            if (row == 1) {
                if (!SaveData.getInstance().hasLastUrl) {
                    graphics.setColor(0xC2C2C2);
                    graphics.drawString(UiText.clientItems[row], 88, y,
                            Graphics.HCENTER | Graphics.TOP);
                } else {
                    TextRenderer.getInstance().drawText(graphics, UiText.clientItems[row], 88, y,
                            Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                TextRenderer.getInstance().drawText(graphics, UiText.clientItems[row], 88, y,
                        Graphics.HCENTER | Graphics.TOP);
            }
            y += 16;
        }
        game.drawHud(ImageBank.INDEX_BACK, ImageBank.INDEX_OK);
    }

    /**
     * Shows one of three views, chosen by listReady and hasDevices: the device list, the
     * no-devices message, or the waiting view with a progress bar.
     */
    private void drawWaiting() {
        int y;
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        TextRenderer.getInstance().drawText(graphics, UiText.searchTitle, 88, 5,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().style = 0;
        // The list uses the same two-pass layout as the other menus, driven by devices and
        // deviceIndex.
        if (listReady) {
            if (hasDevices) {
                y = 50;
                for (int row = 0; row < devices.length; row++) {
                    if (row == deviceIndex) {
                        drawSelector(88, y, TextRenderer.getInstance().measureWidth(devices[row]));
                    }
                    y += 16;
                }
                y = 50;
                for (int col = 0; col < devices.length; col++) {
                    TextRenderer.getInstance().drawText(graphics, devices[col], 88, y,
                            Graphics.HCENTER | Graphics.TOP);
                    y += 16;
                }
                game.drawHud(ImageBank.INDEX_BACK, ImageBank.INDEX_OK);
            } else {
                TextRenderer.getInstance().drawText(graphics, UiText.noDevices, 88, 55,
                        Graphics.HCENTER | Graphics.TOP);
                game.drawHud(ImageBank.INDEX_BACK, ImageBank.NO_INDEX);
            }
        } else {
            drawSelector(88, 59, TextRenderer.getInstance().measureWidth(UiText.waitText));
            TextRenderer.getInstance().drawText(graphics, UiText.waitText, 88, 59,
                    Graphics.HCENTER | Graphics.TOP);
            if (Keys.scanner.inquiryRunning) {
                TextRenderer.getInstance().drawText(graphics, UiText.searchingDevices, 88, 90,
                        Graphics.HCENTER | Graphics.TOP);
                // a short block sweeps through the bar while devices are searched
                graphics.setColor(0);
                // The bar is 100 by 8 at x 38, with the inner area clipped to x 40 to 136.
                graphics.fillRect(38, 112, 100, 8);
                graphics.setColor(16777215);
                graphics.fillRect(39, 113, 98, 6);
                graphics.setClip(40, 0, 96, 220);
                graphics.setColor(0xD48C6E);
                // pulse runs from 28 to 138, so the 20 px block goes from x 30 to 140. The clip
                // hides the parts outside 40 to 136, making it slide in from the left and out on
                // the right.
                graphics.fillRect(pulse + 2, 114, 20, 4);
                graphics.setClip(0, 0, 176, 220);
            } else {
                // percent = searchIndex * 100 / deviceCount, so 3 of 4 devices gives 75. It stays
                // 0 until searchIndex is above 0. tickSearch reads it on later ticks to limit
                // barFill.
                int deviceCountValue = Keys.scanner.deviceCount;
                int searchValue;
                if ((searchValue = Keys.scanner.searchIndex) <= 0) {
                    percent = 0;
                } else {
                    percent = searchValue * 100 / deviceCountValue;
                }
                TextRenderer.getInstance().drawText(graphics, UiText.searchingServices, 88, 90,
                        Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0);
                graphics.fillRect(36, 112, 104, 8);
                graphics.setColor(16777215);
                graphics.fillRect(37, 113, 102, 6);
                graphics.setColor(0xD48C6E);
                // barFill grows in tickSearch up to 100, which fits the 102 px inner area from x
                // 38.
                graphics.fillRect(38, 114, barFill, 4);
            }
            game.drawHud(ImageBank.NO_INDEX, ImageBank.INDEX_OK);
        }
    }

    /**
     * Updates the player character selection screen.
     */
    private void tickCharSelect() {
        int keys;
        if (((keys = game.pollKeys()) & 2) != 0) {
            if (itemIndex > 0) {
                itemIndex--;
                resetTween();
            }
        }
        if ((keys & 0x40) != 0) {
            // itemIndex stays within classNames without wrapping.
            if (itemIndex < UiText.classNames.length - 1) {
                itemIndex++;
                resetTween();
            }
        }
        // Confirm moves to picture selection with the grid cursor at 0. itemIndex stays as set,
        // and tickKeyboard later stores it as the class.
        if (((keys & 0x100) != 0) || ((keys & 0x10) != 0)) {
            if (SaveData.getInstance().sfxOn) {
                MusicPlayer.getInstance();
            }
            slot = 0;
            game.state = 12;
            game.skipFrame = true;
        }
        // Bit 8 returns to the slot list, where cursor and menuIndex still hold their earlier
        // values.
        if ((keys & 8) != 0) {
            game.state = 10;
            game.skipFrame = true;
        }
    }

    /**
     * Draws classNames as a list 16 px apart, with the selector on itemIndex.
     */
    private void drawCharSelect() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        TextRenderer.getInstance().drawText(graphics, UiText.classTitle, 88, 5,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().style = 0;
        int y = 50;
        for (int row = 0; row < UiText.classNames.length; row++) {
            if (row == itemIndex) {
                drawSelector(88, y, TextRenderer.getInstance().measureWidth(UiText.classNames[row]));
            }
            y += 16;
        }
        y = 50;
        for (int row = 0; row < UiText.classNames.length; row++) {
            TextRenderer.getInstance().drawText(graphics, UiText.classNames[row], 88, y,
                    Graphics.HCENTER | Graphics.TOP);
            y += 16;
        }
        game.drawHud(ImageBank.INDEX_BACK, ImageBank.INDEX_OK);
    }

    /**
     * Moves the cursor over the 3x3 grid of character pictures.
     */
    private void tickPictureSelect() {
        int keys;
        // slot indexes a 3 by 3 grid row by row. Bits 4 and 0x20 step by one and run on across
        // rows, for example from 2 to 3, but stop at 0 and 8. Bits 2 and 0x40 step by three, so
        // from 4 they reach 1 or 7.
        if (((keys = game.pollKeys()) & 4) != 0) {
            if (slot > 0) {
                slot--;
            }
        }
        if ((keys & 0x20) != 0) {
            if (slot < 8) {
                slot++;
            }
        }
        if ((keys & 2) != 0) {
            if (slot > 2) {
                slot -= 3;
            }
        }
        if ((keys & 0x40) != 0) {
            if (slot < 6) {
                slot += 3;
            }
        }
        // Confirm prepares the keyboard: upper case, no letters typed, cursor on the first letter,
        // option 0, and a fresh padded buffer.
        if (((keys & 0x100) != 0) || ((keys & 0x10) != 0)) {
            if (SaveData.getInstance().sfxOn) {
                MusicPlayer.getInstance();
            }
            submenuOpen = false;
            lowerCase = false;
            length = 0;
            keyIndex = 0;
            cursorRow = 0;
            cursorCol = 0;
            buffer = new StringBuffer();
            // The name buffer always holds 8 characters padded with separator, matching the
            // 8-letter limit in tickKeyboard. length counts only the typed ones.
            for (int i = 0; i < 8; i++) {
                buffer.append(UiText.separator);
            }
            game.state = 13;
            game.skipFrame = true;
        }
        if ((keys & 8) != 0) {
            game.state = 11;
            game.skipFrame = true;
        }
        // Advances the same frame counter as the slot list, so the selected picture animates.
        if (frame >= 8) {
            frame = 0;
        } else {
            frame++;
        }
    }

    /**
     * Draws the nine pictures with the selected one animated by the same frame table as
     * drawSlotList.
     */
    private void drawPictureSelect() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        TextRenderer.getInstance().drawText(graphics, UiText.newGameTitle, 88, 5,
                Graphics.HCENTER | Graphics.TOP);
        int x = 43;
        int y = 75;
        int count = 0;
        // Cells are 50 px apart from x 43, and rows are 40 px apart from y 75. Cell i takes column
        // i * 40 of cannonBotLower and is drawn at x - 23 plus the animation shift.
        for (int i = 0; i < 9; i++) {
            int sy = 0;
            int sh = 3;
            if (slot == i) {
                switch (frame) {
                    case 0:
                        sy = 0;
                        sh = 5;
                        break;
                    case 1:
                        sy = 24;
                        sh = 2;
                        break;
                    case 2:
                        sy = 36;
                        sh = 0;
                        break;
                    case 3:
                        sy = 24;
                        sh = 2;
                        break;
                    case 4:
                        sy = 0;
                        sh = 5;
                        break;
                    case 5:
                        sy = 60;
                        sh = 9;
                        break;
                    case 6:
                        sy = 72;
                        sh = 12;
                        break;
                    case 7:
                        sy = 60;
                        sh = 9;
                        break;
                    default:
                        break;
                }
            }
            graphics.drawRegion(ImageBank.getInstance().cannonBotLower, i * 40,
                    sy, 40, 12, 0, x - 23 + sh, y, Graphics.LEFT |
                            Graphics.VCENTER);
            x += 50;
            count++;
            if (count == 3) {
                x = 43;
                count = 0;
                y += 40;
            }
        }
        game.drawHud(ImageBank.INDEX_BACK, ImageBank.INDEX_OK);
    }

    /**
     * Moves the cursor over the letter rows and option row, types into buffer, and saves the new
     * slot one tick after the done option is chosen.
     */
    private void tickKeyboard() {
        int keys = game.pollKeys();
        // submenuOpen was set by the done option on an earlier confirm. The buffer is cut to the
        // typed letters, and the slot gets the class itemIndex, the name and the picture slot. It
        // replaces slots[cursor] and is saved, then the intro (state 3) starts. Keys from this
        // poll are ignored.
        if (submenuOpen) {
            buffer.setLength(length);
            nameEditor.assign((byte) itemIndex, buffer.toString(), (byte) slot);
            GameData.getInstance().slots[cursor] = nameEditor;
            SaveData.getInstance().saveSlots();
            buffer = null;
            nameEditor = null;
            game.state = 3;
            game.skipFrame = true;
            submenuOpen = false;
        } else {
            if ((keys & 4) != 0) {
                // cursorRow equal to keyboardRows.length is the option row under the letters.
                // There, left and right wrap over keyboardOptions; on other rows they wrap over
                // the letters of the current row.
                if (cursorRow == UiText.keyboardRows.length) {
                    keyIndex--;
                    if (keyIndex < 0) {
                        keyIndex = UiText.keyboardOptions.length - 1;
                    }
                } else {
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = UiText.keyboardRows[cursorRow].length() - 1;
                    }
                }
            }

            if ((keys & 0x20) != 0) {
                if (cursorRow == UiText.keyboardRows.length) {
                    keyIndex++;
                    if (keyIndex > UiText.keyboardOptions.length - 1) {
                        keyIndex = 0;
                    }
                } else {
                    cursorCol++;
                    if (cursorCol > UiText.keyboardRows[cursorRow].length() - 1) {
                        cursorCol = 0;
                    }
                }
            }

            // the last letter row is skipped when the cursor is past its fourth column
            if ((keys & 2) != 0) {
                cursorRow--;
                // For example, with cursorCol 5 on the option row, moving up lands on
                // keyboardRows.length - 1 and then goes on to length - 2. Moving up from row 0
                // wraps to the option row.
                if (cursorCol > 3 && cursorRow == UiText.keyboardRows.length - 1) {
                    cursorRow--;
                }
                if (cursorRow < 0) {
                    cursorRow = UiText.keyboardRows.length;
                }
            }

            if ((keys & 0x40) != 0) {
                // This is the mirror case of moving up. From the last row the cursor goes to
                // keyboardRows.length + 1, which wraps to letter row 0, so the option row is
                // always passed through.
                cursorRow++;
                if (cursorCol > 3 && cursorRow == UiText.keyboardRows.length - 1) {
                    cursorRow++;
                }
                if (cursorRow > UiText.keyboardRows.length) {
                    cursorRow = 0;
                }
            }

            if (((keys & 0x100) != 0) || ((keys & 0x10) != 0)) {
                if (SaveData.getInstance().sfxOn) {
                    MusicPlayer.getInstance();
                }
                // On the option row, confirm acts on keyIndex instead of typing a letter.
                if (cursorRow == UiText.keyboardRows.length) {
                    switch (keyIndex) {
                        case 0:
                            lowerCase = !lowerCase;
                            break;
                        case 1:
                            // With nothing typed, length stays 0 and position 0 is set to the
                            // separator again.
                            length--;
                            if (length < 0) {
                                length = 0;
                            }
                            buffer.setCharAt(length, UiText.separator);
                            break;
                        case 2:
                            submenuOpen = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Once 8 letters are typed, a further letter overwrites the eighth, because
                    // length first drops to 7. The buffer therefore never grows past its 8 padded
                    // positions.
                    if (length == 8) {
                        length = 7;
                    }
                    char ch;
                    // With lowerCase set the letters are lower-cased; otherwise they are used as
                    // stored in keyboardRows.
                    if (lowerCase) {
                        ch = Character.toLowerCase(UiText.keyboardRows[cursorRow].charAt(cursorCol));
                        buffer.setCharAt(length, ch);
                    } else {
                        buffer.setCharAt(length, UiText.keyboardRows[cursorRow].charAt(cursorCol));
                    }
                    length++;
                    // Typing the eighth letter moves the cursor straight to the done option.
                    if (length == 8) {
                        keyIndex = 2;
                        cursorRow = UiText.keyboardRows.length;
                    }
                }
            }
            // Bit 8 returns to the picture grid, which builds a new empty buffer on its next
            // confirm.
            if ((keys & 8) != 0) {
                game.state = 12;
                game.skipFrame = true;
            }
        }
    }

    /**
     * Shows the chosen picture and the padded name above a boxed keyboard, with the cursor letter
     * or option drawn in a different colour.
     */
    private void drawKeyboard() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ImageBank.getInstance().splashBg, 0, 0, 0);
        TextRenderer.getInstance().style = 1;
        TextRenderer.getInstance().drawText(graphics, UiText.newGameTitle, 88, 5,
                Graphics.HCENTER | Graphics.TOP);
        TextRenderer.getInstance().style = 0;
        // The picture column comes from slot, the grid index chosen on the previous screen.
        graphics.drawRegion(ImageBank.getInstance().cannonBotLower, slot * 40,
                0, 40, 12, 0, 40, 65, 0);
        TextRenderer.getInstance().drawText(graphics, buffer.toString(), 87, 65, 0);
        graphics.setColor(0);
        graphics.drawRect(0, 105, 175, 102);
        graphics.setColor(16777215);
        graphics.drawRect(1, 106, 173, 100);
        graphics.setColor(0x655E77);
        graphics.fillRect(2, 107, 172, 99);
        int keyY = 115;
        for (int row = 0; row < UiText.keyboardRows.length; row++) {
            int x = 24;
            // Letters are 19 px apart starting at x 24, and rows are 14 px apart starting at y
            // 115. lowerCase lowers them here the same way as in tickKeyboard.
            for (int col = 0; col < UiText.keyboardRows[row].length(); col++) {
                char ch = UiText.keyboardRows[row].charAt(col);
                if (lowerCase) {
                    ch = Character.toLowerCase(ch);
                }
                if ((col == cursorCol) && (row == cursorRow)) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(0);
                }
                graphics.drawString(String.valueOf(ch), x, keyY, 0);
                x += 19;
            }
            keyY += 14;
        }

        // option row below the letters
        int menuX = 50;
        // The option row sits 5 px below the last letter row, with options centred 40 px apart
        // from x 50.
        keyY += 5;
        int menuY = keyY;
        for (int i = 0; i < UiText.keyboardOptions.length; i++) {
            // An option is highlighted only while the cursor is on the option row.
            if ((i == keyIndex) && (cursorRow == UiText.keyboardRows.length)) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(UiText.keyboardOptions[i], menuX, menuY, Graphics.HCENTER |
                    Graphics.TOP);
            menuX += 40;
        }
        game.drawHud(ImageBank.INDEX_BACK, ImageBank.INDEX_OK);
    }

    /**
     * Restarts the selector slide from step 0, starting at the bar's last stored position;
     * drawSelector then advances it once per call.
     */
    private void resetTween() {
        tweening = true;
        tweenStep = 0;
    }

    /**
     * x is the horizontal centre (every caller passes 88), y the target row top and width the text
     * width.
     */
    private void drawSelector(int x, int y, int width) {
        int nowY;
        int startY;
        int row;
        int nowX;
        int startX;
        int col;
        if (tweening) {
            // slide the bar position and width toward the target in steps
            startX = tweenX;
            // destX is the target row top and destY the target width, despite their names.
            int destX = y;
            // Each step covers half of the gap, so steps 0, 1 and 2 land at the start, midway and
            // the target: 50 to 82 is drawn at 50, 66 and 82. With an odd gap, 50 to 67 stops at
            // 66, and the next call, no longer sliding, snaps to 67.
            int stepX = (destX - startX) >> 1;
            nowX = startX + stepX * tweenStep;
            startY = tweenY;
            int destY = width;
            int stepY = (destY - startY) >> 1;
            nowY = startY + stepY * tweenStep;

            if (tweenStep == 2) {
                tweening = false;
                tweenX = nowX;
                tweenY = nowY;
            }
            tweenStep++;
        } else {
            // When not sliding, the bar is drawn at the target and the target is stored as the
            // start for the next slide.
            tweenY = width;
            nowY = width;
            nowX = y;
            tweenX = y;
        }

        // draw the highlight bar
        row = x - (nowY >> 1);
        // row and col are the left and right ends of a span of nowY pixels centred on x. The bar
        // reaches 8 px left and 7 px right of them, and y is moved 4 px below the row top.
        col = row + nowY;
        y = nowX + 4;
        // Horizontal lines in four colours fill bands from y - 4 to y + 11, 16 lines across the
        // bar width.
        graphics.setColor(0xFFDD00);
        graphics.drawLine(row - 8, y - 4, col + 7, y - 4);
        graphics.drawLine(row - 8, y + 6, col + 7, y + 6);
        graphics.drawLine(row - 8, y + 7, col + 7, y + 7);
        graphics.drawLine(row - 8, y + 8, col + 7, y + 8);
        graphics.drawLine(row - 8, y + 9, col + 7, y + 9);
        graphics.setColor(0xFFEE41);
        graphics.drawLine(row - 8, y - 3, col + 7, y - 3);
        graphics.drawLine(row - 8, y + 3, col + 7, y + 3);
        graphics.drawLine(row - 8, y + 4, col + 7, y + 4);
        graphics.drawLine(row - 8, y + 5, col + 7, y + 5);
        graphics.setColor(0xFFFF81);
        graphics.drawLine(row - 8, y - 2, col + 7, y - 2);
        graphics.drawLine(row - 8, y - 1, col + 7, y - 1);
        graphics.drawLine(row - 8, y, col + 7, y);
        graphics.drawLine(row - 8, y + 1, col + 7, y + 1);
        graphics.drawLine(row - 8, y + 2, col + 7, y + 2);
        graphics.setColor(0xE9B900);
        graphics.drawLine(row - 8, y + 10, col + 7, y + 10);
        graphics.drawLine(row - 8, y + 11, col + 7, y + 11);

        // animated ends of the bar
        if (spinFrame <= 2) {
            // The outer image cells, 0 and 33, show on counts 0 to 2, and the inner cells, 11 and
            // 22, on counts 3 to 5. Count 5 resets to 0, so the ends alternate every three calls.
            graphics.drawRegion(ImageBank.getInstance().selectBar, 0, 0, 11, 22, 0, row - 8, y - 7, Graphics.RIGHT |
                    Graphics.TOP);
            graphics.drawRegion(ImageBank.getInstance().selectBar, 33, 0, 11, 22, 0, col + 8, y - 7, Graphics.LEFT |
                    Graphics.TOP);
            spinFrame++;
        } else if (spinFrame < 5) {
            graphics.drawRegion(ImageBank.getInstance().selectBar, 11, 0, 11, 22, 0, row - 8, y - 7, Graphics.RIGHT |
                    Graphics.TOP);
            graphics.drawRegion(ImageBank.getInstance().selectBar, 22, 0, 11, 22, 0, col + 8, y - 7, Graphics.LEFT |
                    Graphics.TOP);
            spinFrame++;
        } else if (spinFrame >= 5) {
            graphics.drawRegion(ImageBank.getInstance().selectBar, 11, 0, 11, 22, 0, row - 8, y - 7, Graphics.RIGHT |
                    Graphics.TOP);
            graphics.drawRegion(ImageBank.getInstance().selectBar, 22, 0, 11, 22, 0, col + 8, y - 7, Graphics.LEFT |
                    Graphics.TOP);
            spinFrame = 0;
        }
    }

    /**
     * Handles the multiplayer menu: host, join or help.
     */
    private void tickModes() {
        int keys;
        // Masks 2 and 0x40 are single bits, so testing for equality here works the same as testing
        // for non-zero.
        if (((keys = game.pollKeys()) & 2) == 2) {
            if (hostIndex > 0) {
                hostIndex--;
                resetTween();
            }
        }
        if ((keys & 0x40) == 64) {
            if (hostIndex < UiText.multiplayerItems.length - 1) {
                hostIndex++;
                resetTween();
            }
        }
        if (((keys & 0x100) != 0) || ((keys & 0x10) != 0)) {
            switch (hostIndex) {
                // The server is made discoverable and started before state 16, where tickConnect
                // watches it until it stops or a client connects.
                case 0: // host
                    Keys.server.setDiscoverable(DiscoveryAgent.GIAC);
                    Keys.server.requirePositive(256);
                    Keys.server.start();
                    game.state = 16;
                    break;
                case 1: // client
                    // The client menu always opens on the search row.
                    modeIndex = 0;
                    game.state = 17;
                    break;
                case 2:
                    // Help always opens on the first page.
                    subIndex = 0;
                    game.state = 36;
                    break;
                default:
                    break;
            }
            game.skipFrame = true;
        }
        if ((keys & 8) != 0) {
            game.state = 4;
            game.skipFrame = true;
        }
        blink = game.tickBlink();
    }

    /**
     * Drives the device search that tickConnectMenu starts, and then the choice of a service to
     * connect to.
     */
    private void tickSearch() {
        int keys = game.pollKeys();
        // There are three phases. When a list is ready, the user can browse and connect. When the
        // result is empty, only bit 8 leaves. While searching, either confirm bit cancels. Every
        // exit back to the client menu stops the scan.
        if (listReady) {
            if (hasDevices) {
                if ((keys & 2) != 0) {
                    if (deviceIndex > 0) {
                        deviceIndex--;
                        resetTween();
                    }
                }
                if ((keys & 0x40) != 0) {
                    if (deviceIndex < devices.length - 1) {
                        deviceIndex++;
                        resetTween();
                    }
                }
                if (((keys & 0x100) != 0) || ((keys & 0x10) != 0)) {
                    L2CAPConnection connection;
                    // On success the reported URL is saved as the last URL, and the game starts
                    // with false as the host role.
                    if ((connection = Keys.scanner.connectToService(deviceIndex)) == null) {
                        Keys.scanner.stopScan();
                        game.state = 19;
                        game.skipFrame = true;
                    } else {
                        SaveData.getInstance().setLastUrl(Keys.scanner.connectedUrl);
                        SaveData.getInstance().saveLastUrl();
                        game.remoteGame.start(false, connection);
                        game.state = 31;
                        game.skipFrame = true;
                    }
                }
                if ((keys & 8) != 0) {
                    Keys.scanner.stopScan();
                    game.skipFrame = true;
                    game.state = 17;
                }
            } else {
                if ((keys & 8) != 0) {
                    Keys.scanner.stopScan();
                    game.state = 17;
                    game.skipFrame = true;
                }
            }
        } else {
            if (((keys & 0x10) != 0) || ((keys & 0x100) != 0)) {
                Keys.scanner.stopScan();
                game.skipFrame = true;
                game.state = 17;
            } else if (Keys.scanner.searchFinished) {
                if (Keys.scanner.deviceCount != 0) {
                    if (barFill == 100) {
                        // A null result leaves hasDevices false, so the no-devices message shows.
                        devices = Keys.scanner.getServiceNames();
                        if (devices != null) {
                            hasDevices = true;
                            deviceIndex = 0;
                        } else {
                            hasDevices = false;
                        }
                        listReady = true;
                    } else if (barFill <= percent) {
                        barFill += 2;
                    }
                } else {
                    hasDevices = false;
                    listReady = true;
                }
            } else if (Keys.scanner.inquiryRunning) {
                // 28 + 5 * 22 = 138, so the pulse takes 23 frames per sweep before returning to
                // 28.
                if (pulse >= 138) {
                    pulse = 28;
                } else {
                    pulse += 5;
                }
            } else if (barFill <= percent) {
                barFill += 2;
            }
        }
        blink = game.tickBlink();
    }
}
