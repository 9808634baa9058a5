/*
 * Runs the screen flow, loading, saved data, input routing and menu drawing for a MIDP game built
 * on GameScreen. Entering a screen through enterState queues numbered actions, and performAction
 * later runs them to load text, sprites, music and saved data. updateFrame adds 66 to its timers
 * on each call and moves a loading screen on once getLoadProgress returns -4096. Key and selection
 * events reach only the handlers of the current screen. loadModel builds a model for the current
 * screen, and applyModel sizes its content area into contentHeight2, which paintModel,
 * paintMenuItems and paintChoiceList use to place parchment panels, text and scroll arrows.
 * saveState and loadState write and read the same field sequence, so their orders must stay in
 * step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen controller that sits on GameScreen and implements its hooks: queued actions, per-tick
 * updates, state entry, pause, key mapping, commands, persistence, model building and painting.
 */
public final class GameScreen2 extends GameScreen implements Runnable
{
    /**
     * Main font, built from sprite 72 in action 1. Nearly all menu text, line heights (char height
     * plus 3) and wrap widths depend on it, so it must exist before any model is sized or painted.
     */
    public SpriteSheet smallFont;
    /**
     * Built from sprite 75 in action 1. toCharTable wraps status -7 text with it, paintModel draws
     * that text with it, and the splash loading label uses it.
     */
    public SpriteSheet altFont;
    /**
     * Loaded in action 1. Its frame data also supplies margin, bottomMargin, rightMargin,
     * edgePadding and headerHeight, so those stay zero until then, and paintScreen checks it for
     * null before drawing loading backdrops.
     */
    public SpriteSheet menuElements;
    public SpriteSheet wildCardElements;
    /**
     * Pictures drawn above choice lists and behind loading screens. Throughout the class,
     * header()[2] plus frame times 7 plus 2 gives a frame's width and plus 3 gives its height in
     * SpriteSheet.shortData.
     */
    public SpriteSheet storyPictures;
    private SpriteSheet hintSprite;
    public SpriteSheet arrowSprite;
    /**
     * Parchment tiles and corners for paintTiledBackdrop, and the selector frame whose width and
     * height set the spacing around a highlighted menu item.
     */
    private SpriteSheet parchmentBackdrop, menuSelector;
    /**
     * Created when screen 0 is updated, so it exists before any menu screen. It is restarted on
     * entering screens 5 and 7, and paintHintBar and applyModel read its frame-0 height.
     */
    public SpriteSheet titleAnim;
    /**
     * Text table loaded by action 0. Every lookupText call passes it, so actions that read labels
     * (15) must run after action 0.
     */
    public char[][] localizedText;
    /**
     * Label objects set by action 15. mapKey compares rightSoftKey with helpText by identity, so
     * these must be the same objects assigned to the soft keys.
     */
    public Object continueLabel, helpText, okLabel, cancelLabel, yesLabel, noLabel;
    public Object backLabel, menuTitle, startLabel, quitLabel, exitLabel, resetLabel;
    /**
     * Exactly 32 flags are always written and read by saveState and loadState; action 1 and
     * loadState both allocate 32.
     */
    public boolean[] unlockedFlags;
    private Image splashImage;
    /**
     * Milliseconds spent on splash screen 3, raised by 66 per updateFrame call. It is never reset
     * here, so the splash lasts at least about 2 seconds only on the first visit.
     */
    private int localTimer;
    /**
     * Seeded from the clock in action 1. It exists only after that action has run, and enterState
     * uses it to pick frameIndex.
     */
    private Random random2;
    /**
     * Random backdrop picture, 0 to 3, chosen on each screen entry except screen 2 and drawn
     * behind loading screens by paintScreen.
     */
    private int frameIndex;
    public char[] playerName;
    /**
     * Height left for scrolling content in the current model, computed by applyModel and used by
     * every painter for panel size, item clipping and arrow placement.
     */
    public int contentHeight2;
    /**
     * Set by initLayout to 85% of the screen width; panels, menu wrap widths and centring all use
     * it.
     */
    public int panelWidth;
    /**
     * The five metrics below are read once in action 1 from MenuElements frame data and stay zero
     * until that action runs.
     */
    private int margin;
    private int bottomMargin;
    private int edgePadding;
    private int rightMargin;
    /**
     * Pairs of resource path and MIME type; pair i/2 goes into track slot i/2, so the 22 entries
     * fill 11 slots and the slot order is the track numbering.
     */
    private static final String[] MUSIC_TRACKS = {"/menu.mid", "audio/midi", "/study.mid", "audio/midi", "/win1.mid", "audio/midi", "/losthand.mid", "audio/midi", "/mismatch.mid", "audio/midi", "/moveback.mid", "audio/midi", "/deal.mid", "audio/midi", "/gemclick.mid", "audio/midi", "/match2.mid", "audio/midi", "", "audio/midi", "/click_together.mid", "audio/midi"};
    /**
     * Extra top offset added in paintModel when SpriteSheet.ready is false and used by applyModel
     * for statuses outside -2, -4 and -5.
     */
    private int headerHeight;
    /**
     * Menu state saved by onPause before the pause screen 18 opens; enterState restores it on
     * returning from 18 to screen 5.
     */
    private int pausedState;
    /**
     * Milliseconds since the title animation finished on screens 5 and 7; past 3000 the animation
     * restarts and this resets.
     */
    private int idleTimer;
    
    /**
     * Replaces the array reference; saveState later reads its first 32 entries, so the array must
     * hold at least 32.
     */
    public final void setUnlockedFlags(final boolean[] unlockedFlags) {
        this.unlockedFlags = unlockedFlags;
    }
    
    @Override
    public final void setPlayerName(final char[] playerName) {
        this.playerName = playerName;
    }
    
    public final void setArrowSprite(final SpriteSheet arrowSprite) {
        this.arrowSprite = arrowSprite;
    }
    
    public final void setAltFont(final SpriteSheet altFont) {
        this.altFont = altFont;
    }
    
    public GameScreen2() {
        this(false);
    }
    
    /**
     * The flag is not read; the no-argument constructor delegates here.
     */
    public GameScreen2(final boolean flag) {
    }
    
    /**
     * Runs one queued action code. It returns true for every code except 2, 4, 5, 6, 7, 9, 10, 11
     * and 14, whose result comes from startTrack, prepareGame or prepareMenu.
     */
    @Override
    public final boolean performAction(final int action) {
        switch (action) {
            case 0: {
                // Action 0 loads text table 0. Actions 15, paintKeyButton, truncateText and the
                // loading labels all read the result.
                this.localizedText = this.loadTextTable(0);
                return true;
            }
            case 1: {
                // Action 1 builds the core state. Defaults set here (empty name, 32 cleared flags,
                // lastLevel -1, language -1) are later overwritten by action 8 and loadSettings
                // when saved data exists.
                this.random2 = new Random(System.currentTimeMillis());
                this.splashImage = SpriteSheet.loadImage("/iplay.png");
                this.initGameData();
                this.playerName = new char[0];
                this.setMusicOn(false);
                super.lastLevel = -1;
                super.nextMenuIndex = -1;
                // Runs the same handler as runCommand("#3000"), which clears savedName and sets
                // the menu index to -1.
                this.dispatchCommand("#3000");
                this.unlockedFlags = new boolean[32];
                super.languageIndex = -1;
                this.initCanvas();
                // Caps text entry at 8 characters, matching the longest default score names (4)
                // with room to spare.
                this.maxTextLength = 8;
                this.smallFont = new SpriteSheet(72, false);
                this.hintSprite = new SpriteSheet(74, false);
                this.altFont = new SpriteSheet(75, false);
                this.parchmentBackdrop = SpriteSheet.loadMap("/Parchment.uspac", "/Parchment.png,/ParchmentTile.png", null, null, false, false);
                this.menuSelector = SpriteSheet.loadMap("/Menu_selector.uspac", "/Menu_selector.png", null, null, false, false);
                this.menuElements = SpriteSheet.loadMap("/MenuElements.uspac", "/MenuElements.png,/jewelBoardBack.png,/pageUnderlay.png", null, null, false, false);
                this.wildCardElements = SpriteSheet.loadMap("/WildCardElements.uspac", "/wildCardElements.png", null, null, false, false);
                this.storyPictures = SpriteSheet.loadMap("/Story_pictures.uspac", "/Story_pictures.png", null, null, false, false);
                // These offsets read frame fields from the MenuElements header tables in
                // SpriteSheet.shortData, so they depend on menuElements being loaded just above.
                this.margin = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 50 + 3];
                this.bottomMargin = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 70 + 4];
                this.rightMargin = SpriteSheet.shortData[this.menuElements.getHeader()[2] + 70 + 2];
                this.edgePadding = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 40 + 3];
                this.headerHeight = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 45 + 4];
                // Wraps the page-turn map in a SpriteSheet created with tile 1 and true, the same
                // way titleAnim wraps its map with tile 0.
                super.pageTurn = new SpriteSheet(SpriteSheet.loadMap("/pageTurn.uspac", "/pageTurn.png", null, null, false, false), 1, true);
                // Fixed 10-slot high-score table; saveState writes players[k] for each k below
                // scores.length, so the two arrays must keep equal lengths.
                super.players = new char[10][];
                super.scores = new int[10];
                // Seeds ten default scores in descending order only when no saved state is
                // counted; with saved state the table stays empty until action 8 loads it.
                if (this.getSavedStateCount() == 0) {
                    this.addBaseScore("KIT".toCharArray(), 100000);
                    this.addBaseScore("ROY".toCharArray(), 90000);
                    this.addBaseScore("VALE".toCharArray(), 80000);
                    this.addBaseScore("DOT".toCharArray(), 70000);
                    this.addBaseScore("FINN".toCharArray(), 60000);
                    this.addBaseScore("GUS".toCharArray(), 40000);
                    this.addBaseScore("HAL".toCharArray(), 20000);
                    this.addBaseScore("OWEN".toCharArray(), 10000);
                    this.addBaseScore("UNA".toCharArray(), 5000);
                    this.addBaseScore("WREN".toCharArray(), 1000);
                    return true;
                }
                break;
            }
            case 2:
            case 4: {
                // Action code 2 or 4 is passed straight to startTrack as its argument, so the same
                // method handles both.
                return this.startTrack(action);
            }
            case 3: {
                // Allocates one slot per path/type pair, 22 / 2 = 11 slots.
                this.allocateTracks(GameScreen2.MUSIC_TRACKS.length / 2);
                for (int i = 0; i < GameScreen2.MUSIC_TRACKS.length; i += 2) {
                    // Slot index is i/2, so the entry at array index 4 goes to slot 2. Slots
                    // already loaded are skipped, so running action 3 again does not load them
                    // twice.
                    if (GameScreen2.MUSIC_TRACKS[i] != "" && !this.isTrackLoaded(i / 2)) {
                        this.loadTrack(GameScreen2.MUSIC_TRACKS[i], GameScreen2.MUSIC_TRACKS[i + 1], i / 2);
                    }
                }
                break;
            }
            case 14:
            case 9:
            case 5:
            case 11: {
                // Codes 5, 9, 11 and 14 are the game-preparation steps that enterState queues in
                // the order 9, 14, 5, 11 on entering screens 11 or 15.
                return this.prepareGame(action);
            }
            case 6:
            case 7:
            case 10: {
                // Codes 6, 7 and 10 prepare menus; screen 2 queues 7, and the menu-return screens
                // queue 6 then 10.
                return this.prepareMenu(action);
            }
            case 12: {
                this.resetBoard();
                break;
            }
            case 13: {
                this.initLevels();
                return true;
            }
            case 15: {
                // Action 15 needs localizedText from action 0. Several labels share the same entry
                // (49 for continue, ok, cancel and start; 50 for yes, no and reset), so they are
                // equal in content but are separate objects.
                this.continueLabel = this.lookupText(49, this.localizedText, 0);
                this.helpText = this.lookupText(52, this.localizedText, 0);
                this.okLabel = this.lookupText(49, this.localizedText, 0);
                this.cancelLabel = this.lookupText(49, this.localizedText, 0);
                this.yesLabel = this.lookupText(50, this.localizedText, 0);
                this.noLabel = this.lookupText(50, this.localizedText, 0);
                this.backLabel = this.lookupText(53, this.localizedText, 0);
                this.menuTitle = this.lookupText(51, this.localizedText, 0);
                this.startLabel = this.lookupText(49, this.localizedText, 0);
                this.quitLabel = this.lookupText(54, this.localizedText, 0);
                this.exitLabel = this.lookupText(55, this.localizedText, 0);
                this.resetLabel = this.lookupText(50, this.localizedText, 0);
                return true;
            }
            case 16: {
                // Action 16 loads the font data before building gameFont, and enterState queues it
                // first on screen 2 so later actions can build fonts too.
                SpriteSheet.loadFonts();
                super.gameFont = new SpriteSheet(72, false);
                return true;
            }
            default: {
                // Action 8, queued only when hasSavedState is true, loads saved data over the
                // defaults set by action 1.
                if (action == 8) {
                    this.loadSavedState();
                    return true;
                }
                break;
            }
        }
        return true;
    }
    
    /**
     * Advances the current screen by one step of 66 ms: loading screens move on when done, menu
     * and board screens read input, game screens tick, and the arrow and title animations advance.
     */
    public final void updateFrame() {
        final int screenKind = this.getCurrentScreen();
        switch (screenKind) {
            case 16: {
                // getLoadProgress returns -4096 once the queued actions have finished; paintScreen
                // uses the same value to stop drawing the progress bar.
                if (this.getLoadProgress() == -4096) {
                    this.setScreen(5);
                    break;
                }
                break;
            }
            case 17: {
                if (this.getLoadProgress() == -4096) {
                    this.setScreen(5);
                    break;
                }
                break;
            }
            case 2:
            case 4: {
                if (this.getLoadProgress() == -4096) {
                    this.setScreen(5);
                    break;
                }
                break;
            }
            case 14: {
                if (this.getLoadProgress() == -4096) {
                    this.setScreen(13);
                    break;
                }
                break;
            }
            case 11: {
                if (this.getLoadProgress() == -4096) {
                    this.setScreen(8);
                    break;
                }
                break;
            }
            case 15: {
                if (this.getLoadProgress() == -4096) {
                    this.setScreen(12);
                    break;
                }
                break;
            }
            case 10: {
                if (this.getLoadProgress() == -4096) {
                    this.setScreen(9);
                    break;
                }
                break;
            }
            case 3: {
                // The splash must both finish loading and show for more than 2000 ms; at 66 per
                // call that takes 31 calls (30 × 66 = 1980, 31 × 66 = 2046).
                this.localTimer += 66;
                if (this.getLoadProgress() == -4096 && this.localTimer > 2000) {
                    this.setScreen(5);
                    break;
                }
                break;
            }
            case 0: {
                final int startScreen = 2;
                // Screen 0 reserves shared sprite data before loading the title animation, then
                // moves to screen 2, whose entry queues all the startup actions.
                SpriteSheet.allocData(7670);
                this.titleAnim = new SpriteSheet(SpriteSheet.loadMap("/TitleAnim.uspac", "/TitleAnim.png,/title.png", null, null, false, false), 0, true);
                this.setScreen(startScreen);
                break;
            }
            case 5:
            case 6:
            case 7:
            case 9:
            case 13:
            case 18: {
                // Menu, board and pause screens take input each tick; only the board screens 9 and
                // 13 also run tickBoard.
                this.updateInput(66);
                if (screenKind == 13 || screenKind == 9) {
                    this.tickBoard(66);
                    break;
                }
                break;
            }
            case 8:
            case 12: {
                // Game screens 8 and 12 run their own tick and skip menu input handling.
                this.tickGame(66);
                break;
            }
        }
        // The selector arrow animation runs on the screens that draw menus with it.
        switch (screenKind) {
            case 5:
            case 7:
            case 9:
            case 13: {
                this.arrowSprite.advance();
                break;
            }
        }
        switch (screenKind) {
            case 5:
            case 7: {
                this.titleAnim.advance();
                // Once the title animation finishes, idleTimer counts up; after more than 3000 ms
                // (46 calls, since 45 × 66 = 2970) it replays from frame 0 and the count restarts.
                if (this.titleAnim.finished) {
                    this.idleTimer += 66;
                    if (this.idleTimer > 3000) {
                        this.titleAnim.start(0, 0, 0, true);
                        this.idleTimer = 0;
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Called on each screen change with the old and new screen. It queues load actions for loading
     * screens, picks a menu state from the screen it came from, and saves or restores soft keys
     * around the game.
     */
    @Override
    public final void enterState(final int lastScreen, int currentScreen) {
        if (currentScreen != 2) {
            // Screen 2 is excluded because random2 is created only by action 1, which screen 2
            // itself queues. Math.abs of the remainder gives 0 to 3.
            this.frameIndex = Math.abs(this.random2.nextInt() % 4);
        }
        switch (currentScreen) {
            case 2: {
                // Startup order: fonts (16), core resources (1), menus (7), track start (2),
                // levels (13), board reset (12), text (0), labels (15, needs 0), music load (3),
                // saved data (8, only if present), then track start (4).
                this.queueAction(16);
                this.queueAction(1);
                this.queueAction(7);
                this.queueAction(2);
                this.queueAction(13);
                this.queueAction(12);
                this.queueAction(0);
                this.queueAction(15);
                this.queueAction(3);
                if (this.hasSavedState()) {
                    this.queueAction(8);
                }
                this.queueAction(4);
                break;
            }
            case 4:
            case 10:
            case 14: {
                // Coming back from a game screen clears the turn and refreshes layout before menus
                // are rebuilt by actions 6 and 10.
                if (lastScreen == 7 || lastScreen == 8 || lastScreen == 12 || lastScreen == 15 || lastScreen == 11) {
                    this.clearTurn();
                    this.refreshLayout();
                }
                super.leftSoftKey = null;
                super.rightSoftKey = null;
                this.queueAction(4);
                this.queueAction(6);
                this.queueAction(10);
                break;
            }
            case 16: {
                // Screen 16 reloads the text table and labels before restarting the track and
                // preparing menus; on completion updateFrame sends it to screen 5, which opens
                // menu state 6.
                this.queueAction(0);
                this.queueAction(15);
                this.queueAction(4);
                this.queueAction(6);
                break;
            }
            case 3: {
                super.leftSoftKey = null;
                super.rightSoftKey = null;
                // Returning from the pause screen 18 skips menu preparation, so the menu built
                // before the pause is kept.
                if (lastScreen != 18) {
                    this.queueAction(6);
                    this.queueAction(10);
                    break;
                }
                break;
            }
            case 17: {
                this.queueAction(0);
                this.queueAction(15);
                this.queueAction(4);
                this.queueAction(6);
                break;
            }
            case 5: {
                this.titleAnim.start(0, 0, 0, true);
                this.idleTimer = 0;
                // The menu state to open depends on the screen just left.
                switch (lastScreen) {
                    case 18: {
                        this.setMenuState(this.pausedState);
                        break;
                    }
                    case 17: {
                        this.setMenuState(1);
                        break;
                    }
                    case 16: {
                        this.setMenuState(6);
                        break;
                    }
                    case 2: {
                        // languageIndex is -1 after action 1 unless loadSettings replaced it, so
                        // with no saved language the menu opens in state 0, otherwise in state 1.
                        if (super.languageIndex != -1) {
                            this.setMenuState(1);
                            break;
                        }
                        this.setMenuState(0);
                        break;
                    }
                    case 13: {
                        this.setGameMode(1);
                        this.setMenuState(5);
                        break;
                    }
                    case 9: {
                        this.setGameMode(1);
                        this.setMenuState(5);
                        break;
                    }
                    case 6: {
                        this.setMenuState(5);
                        break;
                    }
                    case 4: {
                        this.setMenuState(5);
                        break;
                    }
                    case 3: {
                        // The splash image is only painted on screen 3, so it is dropped once that
                        // screen is left.
                        this.splashImage = null;
                        this.resetProgress(0, 0);
                        this.setMenuState(4);
                        break;
                    }
                }
                break;
            }
            case 6: {
                this.setMenuState(10);
                break;
            }
            case 7: {
                this.titleAnim.start(0, 0, 0, true);
                this.idleTimer = 0;
                // Entering the in-game menu from a game screen opens menu state 44.
                if (lastScreen == 11 || lastScreen == 8 || lastScreen == 12 || lastScreen == 15) {
                    // From a running game (8 or 12) the soft keys are stored so entering 8 or 12
                    // can put them back, and the board is suspended; restorePending marks that a
                    // restore is due.
                    if (lastScreen == 8 || lastScreen == 12) {
                        super.savedLeftSoftKey = super.leftSoftKey;
                        super.savedRightSoftKey = super.rightSoftKey;
                        super.restorePending = true;
                        super.isZoomed = false;
                        this.suspendBoard();
                    }
                    this.setMenuState(44);
                    break;
                }
                break;
            }
            case 11:
            case 15: {
                // Coming from screen 7 (the in-game menu) keeps the loaded game. From anywhere
                // else sprites are released, the scroller pushed for the last model is popped, and
                // the game-preparation actions are queued in the order 9, 14, 5, 11.
                if (lastScreen != 7) {
                    this.releaseSprites();
                    this.popStack();
                    // Coming from a board screen, or from menu screen 5 when GameScreen.isDebug()
                    // is true, also clears the level and board before preparation.
                    if (lastScreen == 9 || lastScreen == 13 || (GameScreen.isDebug() && lastScreen == 5)) {
                        this.clearLevel();
                        this.clearBoard();
                    }
                    this.queueAction(9);
                    this.queueAction(14);
                    this.queueAction(5);
                    this.queueAction(11);
                }
                super.leftSoftKey = null;
                super.rightSoftKey = null;
                break;
            }
            case 12:
            case 8: {
                // After a game load screen a new game starts in mode 1; after the in-game menu the
                // game resumes in mode 0.
                if (lastScreen == 11 || lastScreen == 15) {
                    this.abandonGame();
                    this.setGameMode(1);
                }
                else if (lastScreen == 7) {
                    this.setGameMode(0);
                    this.resumeGame();
                }
                // Soft keys come from the saved copies made on entering screen 7.
                super.leftSoftKey = super.savedLeftSoftKey;
                super.rightSoftKey = super.savedRightSoftKey;
                break;
            }
            case 9: {
                // Board screens 9 and 13 both switch to mode 0, reset progress and start the board
                // with both screen codes.
                this.setGameMode(0);
                this.resetProgress(1, 0);
                this.startBoard(currentScreen, lastScreen);
                break;
            }
            case 13: {
                this.setGameMode(0);
                this.resetProgress(1, 0);
                this.startBoard(currentScreen, lastScreen);
                break;
            }
            case 18: {
                this.setMenuState(2);
                break;
            }
        }
    }
    
    /**
     * Game screens only raise a flag for the game to handle. The splash, and menu screen 5 in
     * states 1, 3 or 4, remember the menu state and request pause screen 18; other screens ignore
     * the pause.
     */
    @Override
    public final void onPause() {
        final int screenKind = this.getCurrentScreen();
        if (screenKind == 11 || screenKind == 15 || screenKind == 8 || screenKind == 12) {
            super.pauseRequested = true;
        }
        else if (screenKind == 3 || (screenKind == 5 && (this.currentState == 4 || this.currentState == 3 || this.currentState == 1))) {
            this.pausedState = this.currentState;
            this.requestScreen(18);
        }
    }
    
    /**
     * Turns a device key into a direction or action code: fire 5, up 2, left 4, right 6, down 8.
     * Every other key gives -1.
     */
    public final int mapKey(final int n) {
        final int screenKind = this.getCurrentScreen();
        // The test reduces to this: keys are ignored only on screen 5 while the menu state is 26,
        // 31 or 32.
        if ((screenKind == 5 && this.currentState != 26 && this.currentState != 32 && this.currentState != 31) || screenKind != 5) {
            switch (n) {
                case KEY_FIRE: {
                    return 5;
                }
                case KEY_UP: {
                    return 2;
                }
                case KEY_LEFT: {
                    return 4;
                }
                case KEY_RIGHT: {
                    return 6;
                }
                case KEY_DOWN: {
                    return 8;
                }
                case KEY_SOFT_RIGHT: {
                    // The right soft key maps to KEY_POUND only while it shows the exact helpText
                    // object; otherwise it falls through to -1.
                    if (super.rightSoftKey == this.helpText) {
                        return KEY_POUND;
                    }
                    break;
                }
            }
            return -1;
        }
        return -1;
    }
    
    /**
     * Runs a named command. "#7867" has effect only on screen 5, and "#3000" is also run during
     * action 1.
     */
    public final void runCommand(final String s) {
        final int screenKind = this.getCurrentScreen();
        if (s == "#2687") {
            this.startGame();
        }
        else if (s == "#4283") {
            GameScreen.clearAll();
        }
        else if (s == "#3673") {
            this.pauseGame();
        }
        else if (s == "#7867") {
            if (screenKind == 5) {
                this.restartLevel();
            }
        }
        else if (s == "#4343") {
            this.showCards();
        }
        else if (s == "#7879") {
            this.clearMessageArea();
        }
        else if (s == "#3000") {
            super.savedName = null;
            this.setMenuIndex(-1);
        }
    }
    
    /**
     * Writes, in order: player name, levelCount, hasMore, completedLevels, counted best names with
     * scores, counted quick scores, counted high scores with names, counted level flags, 32 unlock
     * flags, current name, lastLevel and levelFinished. loadState reads the same order.
     */
    public final void saveState(final DataOutputStream dataOutputStream) {
        try {
            // playerName must not be null; new String on a null char array throws, and the
            // exception goes out through rethrow.
            dataOutputStream.writeUTF(new String(this.playerName));
            dataOutputStream.writeInt(super.levelCount);
            dataOutputStream.writeBoolean(super.hasMore);
            dataOutputStream.writeInt(super.completedLevels);
            // A null array is written as count 0, so loadState restores it as an empty array, not
            // null.
            dataOutputStream.writeInt((super.bestNames != null) ? super.bestNames.length : 0);
            for (int i = 0; i < ((super.bestNames != null) ? super.bestNames.length : 0); ++i) {
                dataOutputStream.writeUTF(new String(super.bestNames[i]));
                dataOutputStream.writeInt(super.bestScores[i]);
            }
            dataOutputStream.writeInt((super.quickScores != null) ? super.quickScores.length : 0);
            for (int j = 0; j < ((super.quickScores != null) ? super.quickScores.length : 0); ++j) {
                dataOutputStream.writeInt(super.quickScores[j]);
            }
            dataOutputStream.writeInt((super.scores != null) ? super.scores.length : 0);
            // Names are indexed by the length of scores, so players must have at least that many
            // entries.
            for (int k = 0; k < ((super.scores != null) ? super.scores.length : 0); ++k) {
                dataOutputStream.writeUTF(new String(super.players[k]));
                dataOutputStream.writeInt(super.scores[k]);
            }
            dataOutputStream.writeInt((super.levelUnlocked != null) ? super.levelUnlocked.length : 0);
            for (int l = 0; l < ((super.levelUnlocked != null) ? super.levelUnlocked.length : 0); ++l) {
                dataOutputStream.writeBoolean(super.levelUnlocked[l]);
            }
            // Exactly 32 flags are written whatever the array length, matching the fixed 32 that
            // loadState reads.
            for (int n = 0; n < 32; ++n) {
                dataOutputStream.writeBoolean(this.unlockedFlags[n]);
            }
            // This name is read back into savedName, not into playerName.
            dataOutputStream.writeUTF(new String(this.getNameChars(false)));
            dataOutputStream.writeInt(super.lastLevel);
            dataOutputStream.writeBoolean(super.levelFinished);
        }
        catch (Throwable cause) {
            // Any IO or runtime failure goes back to the caller unchanged instead of being
            // wrapped.
            throw rethrow(cause);
        }
    }
    
    /**
     * Reads the sequence written by saveState and replaces each array with a new one sized by its
     * stored count. A count of 0 gives an empty array; a negative count throws
     * NegativeArraySizeException through rethrow.
     */
    public final void loadState(final DataInputStream dataInputStream) {
        try {
            this.playerName = dataInputStream.readUTF().toCharArray();
            super.levelCount = dataInputStream.readInt();
            super.hasMore = dataInputStream.readBoolean();
            super.completedLevels = dataInputStream.readInt();
            final int int1 = dataInputStream.readInt();
            super.bestNames = new char[int1][];
            super.bestScores = new int[int1];
            for (int i = 0; i < int1; ++i) {
                super.bestNames[i] = dataInputStream.readUTF().toCharArray();
                super.bestScores[i] = dataInputStream.readInt();
            }
            final int int2 = dataInputStream.readInt();
            super.quickScores = new int[int2];
            for (int j = 0; j < int2; ++j) {
                super.quickScores[j] = dataInputStream.readInt();
            }
            final int int3 = dataInputStream.readInt();
            super.players = new char[int3][];
            super.scores = new int[int3];
            for (int k = 0; k < int3; ++k) {
                super.players[k] = dataInputStream.readUTF().toCharArray();
                super.scores[k] = dataInputStream.readInt();
            }
            final int int4 = dataInputStream.readInt();
            super.levelUnlocked = new boolean[int4];
            for (int l = 0; l < int4; ++l) {
                super.levelUnlocked[l] = dataInputStream.readBoolean();
            }
            // A new 32-entry array replaces any flags set earlier, such as by action 1.
            this.unlockedFlags = new boolean[32];
            for (int n = 0; n < 32; ++n) {
                this.unlockedFlags[n] = dataInputStream.readBoolean();
            }
            super.savedName = dataInputStream.readUTF().toCharArray();
            super.lastLevel = dataInputStream.readInt();
            super.levelFinished = dataInputStream.readBoolean();
        }
        catch (Throwable cause) {
            throw rethrow(cause);
        }
    }
    
    /**
     * Key presses reach handleKeyDown only on menu screens 5 and 6 and board screens 9 and 13; key
     * releases below reach handleKeyUp only on 5 and 6.
     */
    public final void keyDown(final int n) {
        final int screenKind = this.getCurrentScreen();
        if (screenKind == 5 || screenKind == 6 || screenKind == 9 || screenKind == 13) {
            this.handleKeyDown(n);
        }
    }
    
    public final void keyUp(final int n) {
        final int screenKind = this.getCurrentScreen();
        if (screenKind == 5 || screenKind == 6) {
            this.handleKeyUp(n);
        }
    }
    
    /**
     * Sends a selection to the handler for the current screen: menu (5, 6), in-game menu (7),
     * board (9, 13) or pause (18); other screens drop it.
     */
    public final void onItemSelected(final SpriteSheet gameSprite, final int n) {
        final int screenKind = this.getCurrentScreen();
        if (screenKind == 5 || screenKind == 6) {
            this.selectMenuItem(gameSprite, n);
        }
        else if (screenKind == 7) {
            this.selectGameItem(gameSprite, n);
        }
        else if (screenKind == 9 || screenKind == 13) {
            this.selectBoardItem(gameSprite, n);
        }
        else if (screenKind == 18) {
            this.handleEnd();
        }
    }
    
    /**
     * Same routing as onItemSelected, except that the pause screen does not react to changed
     * values.
     */
    public final void onItemChanged(final SpriteSheet gameSprite, final int n, final Object o) {
        final int screenKind = this.getCurrentScreen();
        if (screenKind == 5 || screenKind == 6) {
            this.changeMenuItem(gameSprite, n, o);
        }
        else if (screenKind == 7) {
            this.changeGameItem(n, o);
        }
        else if (screenKind == 9 || screenKind == 13) {
            this.changeBoardItem(gameSprite, n, o);
        }
    }
    
    /**
     * Reads the two-field settings record in the order saveSettings writes it: music on, then
     * language index.
     */
    public final void loadSettings(final DataInputStream dataInputStream) {
        try {
            this.setMusicOn(dataInputStream.readBoolean());
            super.languageIndex = dataInputStream.readInt();
        }
        catch (Throwable cause) {
            throw rethrow(cause);
        }
    }
    
    public final void saveSettings(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeBoolean(super.musicPlaying);
            dataOutputStream.writeInt(super.languageIndex);
        }
        catch (Throwable cause) {
            throw rethrow(cause);
        }
    }
    
    /**
     * Throws any Throwable, checked ones included, without declaring it: the cast to T is erased,
     * so nothing is checked at run time. The callers write throw rethrow(cause) so the compiler
     * sees the statement end.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable cause) throws T {
        throw (T)cause;
    }
    
    /**
     * Builds the model for the current screen with the matching builder, then sizes it with
     * applyModel using the previous model's status.
     */
    @Override
    public final SpriteSheet loadModel(final int n) {
        SpriteSheet model = null;
        final int screenKind = this.getCurrentScreen();
        // The old status is captured before building, because applyModel uses it to decide whether
        // to pop the scroller pushed for that model.
        final int status = this.currentModel.getStatus();
        switch (screenKind) {
            case 2:
            case 4:
            case 5:
            case 6:
            case 10:
            case 14: {
                model = this.buildMenuModel(n);
                break;
            }
            case 11:
            case 15:
            case 7: {
                model = this.buildGameModel(n);
                break;
            }
            case 9:
            case 13: {
                model = this.buildBoardModel(n);
                break;
            }
            case 18: {
                // The pause screen builds a dialog from text entry 16 with one layer from label
                // 63, then finishes it.
                this.initDialog(2, -3, this.lookupText(16, this.localizedText, 0), -3, -3, null, null);
                this.addCharLayer(2, 0, this.lookupText(63, super.labels, 1), null, -1);
                model = this.finishBuild();
                break;
            }
        }
        // On a screen with no case, model stays null and applyModel will throw when it reads its
        // status.
        this.applyModel(model, status);
        return model;
    }
    
    /**
     * Paints the current model by its status: text panels (-6, -3), menus (-2, -4, -5, -8, -9),
     * title prompt (-7), story pages (0 to 4). The soft-key bar is always drawn last.
     */
    @Override
    public final void paintModel(final Graphics graphics, final SpriteSheet gameSprite, final int n) {
        // The clip is reset to the full screen first, since painters below narrow it and an
        // earlier paint may have left it narrowed.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        switch (gameSprite.getStatus()) {
            case -6: {
                this.paintCenteredImage(graphics);
                // Status -6: the title bar sits 3 px from the top, then the text block starts at
                // the middle of the space left below it. With screenHeight 320 and a bar height of
                // 40 (n2 = 43), n3 = 43 + 277 / 2 = 181.
                int n2 = 3;
                n2 += this.paintHintBar(graphics, 3);
                final int n3 = n2 + (this.screenHeight - n2) / 2 + 0;
                // The parchment panel is drawn only when the first line of the first frame has
                // characters; its height is lines × (char height + 3) plus twice the MenuElements
                // edge value.
                if (gameSprite.getFrames()[0][0].length != 0) {
                    final int n4 = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 20 + 4] * 2;
                    this.paintTiledBackdrop(graphics, this.screenWidth / 2 - this.panelWidth / 2, n3 - n4 / 2, this.panelWidth, gameSprite.getFrames()[0].length * (this.smallFont.getCharHeight() + 3) + n4);
                }
                this.paintTextBlock(graphics, this.smallFont, gameSprite.getFrames()[0], this.margin, n3, this.screenWidth - this.margin * 2, this.getCurrentPosition(), this.getCurrentStep(), true);
                break;
            }
            case -3: {
                // Status -3: the header lines and text are centred as one block; n5 is the header
                // height plus a 3 px gap, and the panel reaches one edge value above and below.
                int n5 = 0;
                this.paintCenteredImage(graphics);
                if (gameSprite.getCharTable() != null) {
                    n5 = gameSprite.getCharTable().length * (this.smallFont.getCharHeight() + 3) + 3;
                }
                int n6 = this.screenHeight / 2 - (gameSprite.getFrames()[0].length * (this.smallFont.getCharHeight() + 3) + n5) / 2;
                final short n7 = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 20 + 4];
                this.paintTiledBackdrop(graphics, this.screenWidth / 2 - this.panelWidth / 2, n6 - n7, this.panelWidth, gameSprite.getFrames()[0].length * (this.smallFont.getCharHeight() + 3) + n5 + n7 * 2);
                if (gameSprite.getCharTable() != null) {
                    graphics.setColor(16777215);
                    for (int i = 0; i < gameSprite.getCharTable().length; ++i) {
                        // Each header line is drawn at the screen's horizontal centre, then y
                        // moves down one line of char height plus 3.
                        this.smallFont.drawText(graphics, gameSprite.getCharTable()[i], 0, gameSprite.getCharTable()[i].length, this.screenWidth / 2, n6, 401);
                        n6 += this.smallFont.getCharHeight() + 3;
                    }
                    n6 += 3;
                }
                this.paintTextBlock(graphics, this.smallFont, gameSprite.getFrames()[0], this.margin, n6, this.screenWidth - this.margin * 2, this.getCurrentPosition(), this.getCurrentStep(), true);
                int n9 = 0;
                int n10 = 0;
                // Scroll arrows show only when the scroller is not at its start (up arrow, frame
                // 33, top right) or not at its end (down arrow, frame 32, above the bottom bar).
                if (!this.isAtStart()) {
                    n9 = 1;
                }
                if (!this.isAtEnd()) {
                    n10 = 1;
                }
                if (n9 != 0) {
                    final int n11 = this.screenWidth - this.edgePadding - this.getCardWidth() + 0;
                    this.menuElements.drawFrame(graphics, 33, 33, n11, this.edgePadding);
                }
                if (n10 != 0) {
                    final int n13 = this.screenWidth - this.edgePadding - this.getCardWidth() + 0;
                    final int n14 = this.screenHeight - this.getBottomBar() - this.getGapSize();
                    this.menuElements.drawFrame(graphics, 32, 32, n13, n14);
                    break;
                }
                break;
            }
            case -9:
            case -2:
            case -5:
            case -4:
            case -8: {
                int n15 = 0;
                this.paintCenteredImage(graphics);
                // Menus with statuses -8 and -9 skip the hint bar; the others start 3 px down, add
                // headerHeight when SpriteSheet.ready is false, then add the bar height.
                if (gameSprite.getStatus() != -8 && gameSprite.getStatus() != -9) {
                    n15 += 3;
                    if (!SpriteSheet.ready) {
                        n15 += this.headerHeight;
                    }
                    n15 += this.paintHintBar(graphics, n15);
                }
                final int n16 = n15 + 3;
                int n17 = 0;
                // Header lines take char height plus 3 each, the same as the lines × (char height
                // + 3) form used elsewhere.
                if (gameSprite.getCharTable() != null) {
                    n17 = gameSprite.getCharTable().length * this.smallFont.getCharHeight() + 3 * gameSprite.getCharTable().length;
                }
                int messageHeight = 0;
                final short n18 = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 20 + 4];
                // Status -9 also reserves room for the message lines drawn under the items.
                if (gameSprite.getStatus() == -9) {
                    messageHeight = super.message.length * (this.smallFont.getCharHeight() + 3);
                }
                // Panel height is contentHeight2 plus header, one edge value and message height,
                // which matches the space applyModel took off when it computed contentHeight2.
                this.paintTiledBackdrop(graphics, this.screenWidth / 2 - this.panelWidth / 2, n16, this.panelWidth, this.contentHeight2 + n17 + n18 + messageHeight);
                int n19 = n16 + n18 / 2;
                if (gameSprite.getCharTable() != null) {
                    graphics.setColor(16777215);
                    for (int j = 0; j < gameSprite.getCharTable().length; ++j) {
                        this.smallFont.drawText(graphics, gameSprite.getCharTable()[j], 0, gameSprite.getCharTable()[j].length, this.screenWidth / 2, n19, 401);
                        n19 += this.smallFont.getCharHeight() + 3;
                    }
                }
                if (gameSprite.getFrames() != null) {
                    // Items are inset by half the margin frame width plus one arrow width on the
                    // left, and their width leaves room for an arrow on each side.
                    final short shortValue3 = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 50 + 3];
                    final short shortValue4 = SpriteSheet.shortData[this.arrowSprite.parent.getHeader()[0] + 0 + 3];
                    // Menu state 0 pushes the items 15 px lower.
                    if (this.currentState == 0) {
                        n19 += 15;
                    }
                    this.paintMenuItems(graphics, this.screenWidth / 2 - this.panelWidth / 2 + shortValue3 / 2 + shortValue4, n19, this.contentHeight2, gameSprite, this.panelWidth - shortValue3 - shortValue4 * 2);
                }
                if (gameSprite.getStatus() == -9) {
                    graphics.setColor(16777215);
                    // The message starts right below the item area, at item top plus
                    // contentHeight2.
                    int n20 = n19 + this.contentHeight2;
                    for (int k = 0; k < super.message.length; ++k) {
                        this.smallFont.drawText(graphics, super.message[k], 0, super.message[k].length, this.screenWidth / 2, n20, 273);
                        n20 += this.smallFont.getCharHeight() + 3;
                    }
                    break;
                }
                break;
            }
            case -7: {
                // Status -7: a solid fill with the title image centred using the Graphics TOP |
                // LEFT anchor (20); the prompt text appears only while promptVisible is true.
                graphics.setColor(103423);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(super.titleImage, this.screenWidth / 2 - super.titleImage.getWidth() / 2, this.screenHeight / 2 - super.titleImage.getHeight() / 2, 20);
                if (super.promptVisible) {
                    // The prompt is placed so its last line ends bottomMargin above the screen
                    // bottom; altFont sets the line height.
                    final int n21 = this.screenHeight - this.bottomMargin - this.altFont.getCharHeight() * gameSprite.getFrames()[0].length;
                    this.paintTextBlock(graphics, this.altFont, gameSprite.getFrames()[0], this.margin, n21, this.screenWidth - this.margin * 2, this.getCurrentPosition(), this.getCurrentStep(), true);
                    break;
                }
                break;
            }
            case 2: 
            case 3: 
            case 4: {
                // Statuses 2 to 4 draw a picture and text page; only status 2 adds the side panel.
                this.paintChoiceList(graphics, gameSprite, this.storyPictures);
                if (gameSprite.getStatus() == 2) {
                    this.paintSidePanel(graphics);
                    break;
                }
                break;
            }
            case 1: {
                // The model tag holds the page number passed to drawPage.
                this.drawPage(graphics, (int)gameSprite.getTag());
                this.paintSidePanel(graphics);
                break;
            }
            case 0: {
                this.paintBackground(graphics);
                // Status 0 draws story picture 5 at the top, centred, then header lines below it
                // and the items under those across nearly the full width.
                final short shortValue5 = SpriteSheet.shortData[this.storyPictures.getHeader()[2] + 7 * 5 + 2];
                final short shortValue6 = SpriteSheet.shortData[this.storyPictures.getHeader()[2] + 7 * 5 + 3];
                int n22 = this.bottomMargin + shortValue6;
                this.storyPictures.drawFrame(graphics, 5, 5, this.screenWidth / 2 - shortValue5 / 2, this.bottomMargin);
                if (gameSprite.getCharTable() != null) {
                    graphics.setColor(16777215);
                    for (int l = 0; l < gameSprite.getCharTable().length; ++l) {
                        this.smallFont.drawText(graphics, gameSprite.getCharTable()[l], 0, gameSprite.getCharTable()[l].length, this.screenWidth / 2, n22, 401);
                        n22 += this.smallFont.getCharHeight() + 3;
                    }
                }
                this.paintMenuItems(graphics, this.edgePadding, n22, this.contentHeight2, gameSprite, this.screenWidth - this.edgePadding * 2);
                this.paintSidePanel(graphics);
                break;
            }
        }
        this.paintHeaderFooter(graphics, (char[]) super.leftSoftKey, (char[]) super.rightSoftKey);
        if (0 != 0 && GameScreen.savePending && n == 55) {
            this.setSaveState(-1);
            if (!super.confirmed) {
                this.setMenuIndex(-1);
            }
            System.out.println("Just saved");
            GameScreen.savePending = false;
        }
    }
    
    /**
     * Draws a model's items inside a clipped window of whole lines and draws scroll arrows at the
     * region's right edge. Selection uses the model index for statuses -2 and 0, and activeItem
     * for statuses -8 and -9.
     */
    public final void paintMenuItems(final Graphics graphics, final int x, final int y, final int height, final SpriteSheet model, final int width) {
        // The item window drops two gap sizes from the height and starts half a gap down;
        // visibleLines counts how many lines of char height plus 3 fit.
        final int innerHeight = height - 2 * this.getGapSize();
        final int innerTop = y + this.getGapSize() / 2;
        final int visibleLines = innerHeight / (this.smallFont.getCharHeight() + 3);
        final int frameCount = model.countFrames();
        // The first item is centred vertically in the window; the lines fill visibleLines × (char
        // height + 3) − 3, because the last line needs no trailing gap.
        int itemY = innerTop + (innerHeight - (visibleLines * (this.smallFont.getCharHeight() + 3) - 3)) / 2;
        int showUp = 0;
        int showDown = 0;
        final int clipHeight = visibleLines * (this.smallFont.getCharHeight() + 3) - 3;
        graphics.clipRect(0, itemY, this.screenWidth, clipHeight);
        if (model.getStatus() != -8 && model.getStatus() != -9) {
            // When there are more items than lines, both arrows show and the list scrolls so the
            // selected line stays near the middle, but never past the last page.
            if (frameCount > visibleLines) {
                final int selectedLine = model.getFrameLength();
                showDown = 1;
                showUp = 1;
                if ((this.smallFont.getCharHeight() + 3) * selectedLine > innerHeight / 2) {
                    final int centred = (model.getFrames()[model.getCurrentIndex()].length - 1) * (this.smallFont.getCharHeight() + 3) / 2 + (this.smallFont.getCharHeight() + 3) * (selectedLine - visibleLines / 2);
                    int scroll = (frameCount - visibleLines) * (this.smallFont.getCharHeight() + 3);
                    if (centred < scroll) {
                        scroll = centred;
                    }
                    itemY -= scroll;
                }
            }
        }
        else {
            // Statuses -8 and -9 scroll by the offset of the scroller pushed in applyModel, and
            // show arrows from its start and end state.
            itemY -= this.getScrollOffset();
            if (!this.isAtStart()) {
                showUp = 1;
            }
            if (!this.isAtEnd()) {
                showDown = 1;
            }
        }
        for (int i = 0; i < model.getFrames().length; ++i) {
            int selected;
            if (model.getCurrentIndex() == i && (model.getStatus() == -2 || model.getStatus() == 0)) {
                selected = 1;
            }
            else {
                selected = 0;
            }
            int framed = 0;
            if (model.getStatus() == -8 || model.getStatus() == -9) {
                // For statuses -8 and -9 the highlighted item is the one whose count matches
                // activeItem; it gets a framed box instead of the arrow selector.
                if (model.getCountAt(i) != super.activeItem) {
                    framed = 0;
                    selected = 0;
                }
                else {
                    selected = 1;
                    framed = 1;
                }
            }
            int colour;
            // Text is white everywhere except the selected item of status -2 or 0, which is black
            // to stand out on the selector.
            if (model.getStatus() != -2 && model.getStatus() != 0) {
                colour = 16777215;
            }
            else if (selected != 0) {
                colour = 0;
            }
            else {
                colour = 16777215;
            }
            graphics.setColor(colour);
            int maxWidth = 0;
            for (int j = 0; j < model.getFrames()[i].length; ++j) {
                // The widest line of an item decides where the box edges and the selector arrows
                // go.
                maxWidth = Math.max(maxWidth, this.smallFont.measureText(model.getFrames()[i][j], 0, model.getFrames()[i][j].length));
            }
            if (framed != 0) {
                final int boxWidth = maxWidth + 30;
                final short capWidth = SpriteSheet.shortData[this.menuElements.getHeader()[2] + 42 + 2];
                final short capHeight = SpriteSheet.shortData[this.menuElements.getHeader()[2] + 42 + 3];
                // The framed box is drawn only when the item starts inside the window and one cap
                // height fits above its bottom, so partly scrolled items get no box.
                if (innerTop <= itemY && y + innerHeight >= itemY + capHeight) {
                    graphics.setColor(16777215);
                    int boxY = itemY;
                    for (int j = 0; j < model.getFrames()[i].length; ++j) {
                        // Each line gets a white bar maxWidth + 30 wide with a cap frame on each
                        // side.
                        graphics.fillRect(this.screenWidth / 2 - boxWidth / 2, boxY, boxWidth, capHeight);
                        this.menuElements.drawFrame(graphics, 6, 6, this.screenWidth / 2 - boxWidth / 2 - capWidth, boxY);
                        this.menuElements.drawFrame(graphics, 6, 6, this.screenWidth / 2 + boxWidth / 2, boxY);
                        boxY += this.smallFont.getCharHeight();
                    }
                }
            }
            int lineY = itemY;
            for (int j = 0; j < model.getFrames()[i].length; ++j) {
                this.smallFont.drawText(graphics, model.getFrames()[i][j], 0, model.getFrames()[i][j].length, this.screenWidth / 2, lineY, 17);
                lineY += this.smallFont.getCharHeight();
            }
            if (selected != 0 && framed == 0) {
                final int selectorWidth = this.getSelectorWidth();
                final int halfSelectorHeight = SpriteSheet.shortData[this.menuSelector.getHeader()[2] + 0 + 3] / 2;
                final int selectorY = itemY + (model.getFrames()[i].length * (this.smallFont.getCharHeight() + 3) - 3) / 2 - halfSelectorHeight;
                // overflow is how far the selector sticks out above the item. With itemY 100, one
                // 12 px line and a half-selector of 10: selectorY = 100 + 6 − 10 = 96, overflow 4.
                final int overflow = itemY - selectorY;
                final int clipY = graphics.getClipY();
                final int savedClipHeight = graphics.getClipHeight();
                // widen the clip so the selector arrows are not cut off above the item
                if (overflow > 0) {
                    graphics.setClip(graphics.getClipX(), clipY - overflow, graphics.getClipWidth(), savedClipHeight + overflow);
                }
                // Arrows sit one and a half selector widths outside the text's left edge and half
                // a selector width past its right edge.
                this.arrowSprite.parent.drawFrame(graphics, this.arrowSprite.tile, -1, this.screenWidth / 2 - maxWidth / 2 - selectorWidth - selectorWidth / 2, selectorY);
                this.arrowSprite.parent.drawFrame(graphics, this.arrowSprite.tile, -1, this.screenWidth / 2 + maxWidth / 2 + selectorWidth - selectorWidth / 2, selectorY);
                if (overflow > 0) {
                    // The old clip is put back so later items stay inside the window.
                    graphics.setClip(graphics.getClipX(), clipY, graphics.getClipWidth(), savedClipHeight);
                }
            }
            // Each item advances by its lines × char height plus a single 3 px gap, so multi-line
            // items have no gap between their own lines.
            itemY += model.getFrames()[i].length * this.smallFont.getCharHeight() + 3;
        }
        // The full-screen clip lets the arrows be drawn outside the item window.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        if (showUp != 0) {
            final int arrowX = x + width - this.getCardWidth() + 0;
            this.menuElements.drawFrame(graphics, 33, 33, arrowX, y);
        }
        if (showDown != 0) {
            final int arrowX = x + width - this.getCardWidth() + 0;
            final int arrowY = y + height - this.getGapSize();
            this.menuElements.drawFrame(graphics, 32, 32, arrowX, arrowY);
        }
    }
    
    /**
     * Draws up to n5 lines of array starting at line n4, from y n2, each centred within width n3
     * from x n, when b is true. It returns the y below the last drawn line. For n = 10, n3 = 220
     * and a 100 px line, x = 10 + 60 = 70.
     */
    public final int paintTextBlock(final Graphics graphics, final SpriteSheet gameSprite, final char[][] array, final int n, int n2, final int n3, final int n4, final int n5, final boolean b) {
        int n6 = 0;
        for (int length = array.length, i = n4; i < length && n6 < n5; ++i) {
            int n7 = n;
            if (b) {
                n7 += (n3 - gameSprite.measureText(array[i], 0, array[i].length) >> 1);
            }
            ++n6;
            gameSprite.drawText(graphics, array[i], 0, array[i].length, n7, n2, 20);
            n2 += gameSprite.getCharHeight() + 3;
        }
        return n2;
    }
    
    /**
     * Paints the page background, the picture named by the model tag (if any) centred under
     * bottomMargin, then the page text centred in contentHeight2 below it, with up and down arrows
     * at the right.
     */
    public final void paintChoiceList(final Graphics graphics, final SpriteSheet gameSprite, final SpriteSheet gameSprite2) {
        this.paintBackground(graphics);
        int n = -1;
        int i = 0;
        if (gameSprite.getTag() != null) {
            n = (int)gameSprite.getTag();
        }
        if (n != -1) {
            final short shortValue = SpriteSheet.shortData[gameSprite2.getHeader()[2] + n * 7 + 2];
            i = SpriteSheet.shortData[gameSprite2.getHeader()[2] + n * 7 + 3];
            gameSprite2.drawFrame(graphics, n, n, this.screenWidth / 2 - shortValue / 2, this.bottomMargin);
        }
        // n2 first holds the text block height, current step × (char height + 3) − 3, then becomes
        // its top: half the free space plus bottomMargin plus the picture height i.
        int n2 = this.getCurrentStep() * (this.smallFont.getCharHeight() + 3) - 3;
        n2 = (this.contentHeight2 - n2) / 2 + this.bottomMargin + i;
        this.paintTextBlock(graphics, this.smallFont, gameSprite.getFrames()[0], this.margin, n2, this.screenWidth - this.margin * 2, this.getCurrentPosition(), this.getCurrentStep(), true);
        final int n3 = this.screenWidth - this.rightMargin - SpriteSheet.shortData[this.menuElements.getHeader()[2] + 231 + 2];
        final int n4 = this.bottomMargin + i;
        // The down arrow goes at the bottom of the content area, one gap size up and 1 px above
        // its last row.
        final int n5 = this.bottomMargin + i - this.getGapSize() + this.contentHeight2 - 1;
        if (!this.isAtStart()) {
            this.menuElements.drawFrame(graphics, 33, -1, n3, n4);
        }
        if (!this.isAtEnd()) {
            this.menuElements.drawFrame(graphics, 32, -1, n3, n5);
        }
    }
    
    /**
     * Wraps text to the width its status allows: menus (-2, -8, -9) use the panel minus three
     * selector widths and two edge paddings; text panels (-3, -6) use the panel minus one margin
     * value; all others use the screen minus three right margins.
     */
    public final char[][] toCharTable(final char[] array, final char[][] array2, final int n) {
        int spacing;
        int width;
        int count;
        int padding;
        if (n != -2 && n != -8 && n != -9) {
            if (n == -3 || n == -6) {
                padding = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 50 + 3];
                width = this.panelWidth;
            }
            else {
                // Within this branch n is never -3 or -6, so spacing is always rightMargin.
                if (n != -3 && n != -6) {
                    spacing = this.rightMargin;
                }
                else {
                    spacing = this.edgePadding;
                }
                width = this.screenWidth;
                count = 3;
                padding = spacing * count;
            }
        }
        else {
            spacing = this.edgePadding;
            final int selectorSpace = this.getSelectorWidth() * 3;
            // With screenWidth 240 (panel 204), a selector width of 10 and edgePadding 8, the wrap
            // width is 204 − 30 − 16 = 158.
            width = this.panelWidth - selectorSpace;
            count = 2;
            padding = spacing * count;
        }
        final int textWidth = width - padding;
        SpriteSheet gameSprite;
        if (n == -7) {
            gameSprite = this.altFont;
        }
        else {
            gameSprite = this.smallFont;
        }
        // Both branches wrap to the same width; statuses -8 and -9 add 0.
        if (n != -8 && n != -9) {
            return GameScreen.wrapText(gameSprite, array, textWidth, array2);
        }
        return GameScreen.wrapText(gameSprite, array, textWidth + 0, array2);
    }
    
    /**
     * Sets contentHeight2 for the new model from the screen height minus its header, bars and
     * pictures. It then pops the scroller pushed for the previous model (status n) when that model
     * had one, and pushes a new scroller for this model when it scrolls.
     */
    public final void applyModel(final SpriteSheet gameSprite, final int n) {
        int available;
        int offset;
        switch (gameSprite.getStatus()) {
            case -9:
            case -8: {
                int textHeight;
                if (gameSprite.getCharTable() != null) {
                    textHeight = this.smallFont.getCharHeight() * gameSprite.getCharTable().length + 3 * gameSprite.getCharTable().length;
                }
                else {
                    textHeight = 0;
                }
                int messageHeight = 0;
                if (gameSprite.getStatus() == -9) {
                    messageHeight = super.message.length * (this.smallFont.getCharHeight() + 3);
                }
                offset = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 20 + 4];
                // For -8 or -9 with 2 header lines of char height 12 (30 px), no message, a bottom
                // bar of 20 and an edge value of 12: available = 320 − 30 − 0 − 20 − 3 = 267,
                // contentHeight2 = 255.
                available = this.screenHeight - textHeight - messageHeight - this.getBottomBar() - 3;
                this.contentHeight2 = available - offset;
                break;
            }
            case -5:
            case -4:
            case -2: {
                short shortValue = 0;
                // In this case the status is always -2, -4 or -5, so the title-animation height,
                // offset 9 and the panel edge are always the ones subtracted.
                if (gameSprite.getStatus() != -2 && gameSprite.getStatus() != -4 && gameSprite.getStatus() != -5) {
                    if (gameSprite.getStatus() == 0) {
                        shortValue = SpriteSheet.shortData[this.storyPictures.getHeader()[2] + 35 + 3];
                    }
                }
                else {
                    shortValue = SpriteSheet.shortData[this.titleAnim.parent.getHeader()[2] + 0 + 3];
                }
                int textHeight;
                if (gameSprite.getCharTable() != null) {
                    textHeight = this.smallFont.getCharHeight() * gameSprite.getCharTable().length + 3 * gameSprite.getCharTable().length;
                }
                else {
                    textHeight = 0;
                }
                short panelEdge = 0;
                if (gameSprite.getStatus() != -2 && gameSprite.getStatus() != -4 && gameSprite.getStatus() != -5) {
                    offset = this.headerHeight;
                }
                else {
                    offset = 9;
                    panelEdge = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 20 + 4];
                }
                available = this.screenHeight - textHeight - panelEdge - shortValue - this.getBottomBar();
                this.contentHeight2 = available - offset;
                break;
            }
            case -3: {
                int skipHeader;
                // Here the status is -3, so skipHeader is always bottomMargin, taken from both top
                // and bottom.
                if (gameSprite.getStatus() == -2) {
                    skipHeader = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 20 + 4];
                }
                else {
                    skipHeader = this.bottomMargin;
                }
                available = this.screenHeight - skipHeader * 2;
                offset = this.getBottomBar();
                this.contentHeight2 = available - offset;
                break;
            }
            case 0:
            case 1: {
                // Statuses 0 and 1 reserve the height of story picture 5 (frame index 35 / 7) plus
                // bottomMargin and header lines.
                offset = SpriteSheet.shortData[this.storyPictures.getHeader()[2] + 35 + 3];
                int textHeight;
                if (gameSprite.getCharTable() != null) {
                    textHeight = this.smallFont.getCharHeight() * gameSprite.getCharTable().length + 3 * gameSprite.getCharTable().length;
                }
                else {
                    textHeight = 0;
                }
                available = this.screenHeight - textHeight - this.getBottomBar() - this.bottomMargin;
                this.contentHeight2 = available - offset;
                break;
            }
            case 2: 
            case 3: 
            case 4: {
                offset = 0;
                if (gameSprite.getTag() != null) {
                    // The tag is the picture frame number, multiplied by 7 to reach its entry;
                    // without a tag no picture height is reserved.
                    final int frameOffset = (int)gameSprite.getTag() * 7;
                    offset = SpriteSheet.shortData[this.storyPictures.getHeader()[2] + frameOffset + 3];
                }
                available = this.screenHeight - this.bottomMargin - this.getBottomBar();
                this.contentHeight2 = available - offset;
                break;
            }
        }
        // A previous status of -1, -2, 0, -4 or -5 had no scroller pushed, so nothing is popped;
        // this keeps pushes and pops paired across model changes. Statuses missing from the
        // switch, such as -6 and -7, leave contentHeight2 as it was.
        if (n != -1 && n != -2 && n != 0 && n != -4 && n != -5) {
            this.popStack();
        }
        if (gameSprite.getStatus() != -2 && gameSprite.getStatus() != -2 && gameSprite.getStatus() != 0 && gameSprite.getStatus() != -4 && gameSprite.getStatus() != -5) {
            // The scroller covers contentHeight2 minus two gap sizes, with one step per frame of
            // char height plus 3.
            this.pushState(this.contentHeight2 - 2 * this.getGapSize(), gameSprite.countFrames(), this.smallFont.getCharHeight() + 3, 0, false);
        }
    }
    
    /**
     * Fills a parchment panel: tile frame 4 repeated inside a clip inset by half an edge on each
     * side, then the four corner frames clipped to the panel. The caller's clip is restored
     * afterwards.
     */
    public final void paintTiledBackdrop(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final short edgeWidth = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 40 + 3];
        final short edgeHeight = SpriteSheet.shortData[this.menuElements.getHeader()[0] + 20 + 4];
        final short tileWidth = SpriteSheet.shortData[this.parchmentBackdrop.getHeader()[2] + 28 + 2];
        final short tileHeight = SpriteSheet.shortData[this.parchmentBackdrop.getHeader()[2] + 28 + 3];
        // One extra column and row cover the remainder; a 204 px width with 32 px tiles gives 7
        // columns, 224 px, trimmed by the clip.
        final int columns = width / tileWidth + 1;
        final int rows = height / tileHeight + 1;
        graphics.setClip(x + edgeWidth / 2, y + edgeHeight / 2, width - edgeWidth, height - edgeHeight);
        for (int row = 0; row < rows; ++row) {
            final int tileY = y + row * tileHeight;
            for (int column = 0; column < columns; ++column) {
                // Tiles start one edge width right of x; the inset clip hides any overdraw at the
                // borders.
                this.parchmentBackdrop.drawFrame(graphics, 4, 4, x + column * tileWidth + edgeWidth, tileY);
            }
        }
        graphics.setClip(x, y, width, height);
        this.parchmentBackdrop.drawFrame(graphics, 0, 0, x, y);
        this.parchmentBackdrop.drawFrame(graphics, 1, 1, x + width, y + height);
        this.parchmentBackdrop.drawFrame(graphics, 2, 2, x + width, y);
        this.parchmentBackdrop.drawFrame(graphics, 3, 3, x, y + height);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws the bottom soft-key bars only for labels that are not null, each label centred on its
     * bar width, and the text vertically centred in the bar height.
     */
    public final void paintHeaderFooter(final Graphics graphics, final char[] leftLabel, final char[] rightLabel) {
        final int charHeight = this.smallFont.getCharHeight();
        final short barHeight = SpriteSheet.shortData[this.menuElements.getHeader()[2] + 35 + 3];
        final short barWidth = SpriteSheet.shortData[this.menuElements.getHeader()[2] + 35 + 2];
        final int textY = this.screenHeight - barHeight / 2 - charHeight / 2;
        graphics.setColor(16777215);
        if (leftLabel != null) {
            this.menuElements.drawFrame(graphics, 5, 5, 0, this.screenHeight - barHeight);
            this.smallFont.drawText(graphics, leftLabel, 0, leftLabel.length, barWidth / 2 - this.smallFont.measureText(leftLabel, 0, leftLabel.length) / 2, textY, 20);
        }
        if (rightLabel != null) {
            this.menuElements.drawFrame(graphics, 5, 5, this.screenWidth - barWidth, this.screenHeight - barHeight);
            this.smallFont.drawText(graphics, rightLabel, 0, rightLabel.length, this.screenWidth - barWidth / 2 - this.smallFont.measureText(rightLabel, 0, rightLabel.length) / 2, textY, 20);
        }
    }
    
    /**
     * Width of selector frame 0, used for arrow spacing and wrap width.
     */
    private int getSelectorWidth() {
        return SpriteSheet.shortData[this.menuSelector.getHeader()[2] + 0 + 2];
    }
    
    /**
     * Picks a key-button icon by matching c against the first character of text entries 1 to 7;
     * any other character uses frame 13. It draws background frame 54 centred on n, then the icon
     * scaled with argument 10.
     */
    public final void paintKeyButton(final Graphics graphics, final char c, final int n, final int n2) {
        int frame = 13;
        if (c == this.lookupText(1, this.localizedText, 0)[0]) {
            frame = 15;
        }
        else if (c == this.lookupText(2, this.localizedText, 0)[0]) {
            frame = 19;
        }
        else if (c == this.lookupText(3, this.localizedText, 0)[0]) {
            frame = 21;
        }
        else if (c == this.lookupText(4, this.localizedText, 0)[0]) {
            frame = 22;
        }
        else if (c == this.lookupText(5, this.localizedText, 0)[0]) {
            frame = 20;
        }
        else if (c == this.lookupText(6, this.localizedText, 0)[0]) {
            frame = 18;
        }
        else if (c == this.lookupText(7, this.localizedText, 0)[0]) {
            frame = 14;
        }
        final short shortValue = SpriteSheet.shortData[this.wildCardElements.getHeader()[2] + 378 + 2];
        this.wildCardElements.drawFrame(graphics, 54, -1, n - shortValue / 2, n2);
        this.drawFrameScaled(graphics, n - shortValue / 2, n2, frame, 10, false, false, false, true);
    }
    
    /**
     * Keeps at most n characters; a longer value is cut to n and text entry 32 is appended, so
     * "ABCDEFGHIJ" with n 8 becomes "ABCDEFGH" plus that entry. n must not be negative, since the
     * append would then throw.
     */
    public final char[] truncateText(final char[] value, final int n) {
        final StringBuffer sb = new StringBuffer();
        if (value.length > n) {
            sb.append(value, 0, n);
            sb.append(this.lookupText(32, this.localizedText, 0));
        }
        else {
            sb.append(value, 0, value.length);
        }
        return sb.toString().toCharArray();
    }
    
    /**
     * Draws the title animation at its current tile while running, or its frame 0 once finished,
     * centred at n, and always returns the height of frame 0 so layout does not jump.
     */
    public final int paintHintBar(final Graphics graphics, final int n) {
        final short n3 = SpriteSheet.shortData[this.titleAnim.parent.getHeader()[2] + 0 + 3];
        if (!this.titleAnim.finished) {
            this.titleAnim.parent.drawFrame(graphics, this.titleAnim.tile, -1, this.screenWidth / 2, n);
            return n3;
        }
        this.titleAnim.parent.drawFrame(graphics, 0, -1, this.screenWidth / 2, n);
        return n3;
    }
    
    /**
     * The header offset is always 0 for this screen.
     */
    public final int getHeaderOffset() {
        return 0;
    }
    
    public final SpriteSheet getWildCardElements() {
        return this.wildCardElements;
    }
    
    public final SpriteSheet getSmallFont() {
        return this.smallFont;
    }
    
    public final SpriteSheet getStoryPictures() {
        return this.storyPictures;
    }
    
    public final SpriteSheet getHintSprite() {
        return this.hintSprite;
    }
    
    public final SpriteSheet getMenuElements() {
        return this.menuElements;
    }
    
    public final Object getOkLabel() {
        return this.okLabel;
    }
    
    public final Object getCancelLabel() {
        return this.cancelLabel;
    }
    
    public final Object getYesLabel() {
        return this.yesLabel;
    }
    
    public final Object getNoLabel() {
        return this.noLabel;
    }
    
    public final SpriteSheet getMenuSelector() {
        return this.menuSelector;
    }
    
    public final Object getContinueLabel() {
        return this.continueLabel;
    }
    
    public final Object getStartLabel() {
        return this.startLabel;
    }
    
    public final Object getQuitLabel() {
        return this.quitLabel;
    }
    
    public final Object getBackLabel() {
        return this.backLabel;
    }
    
    public final Object getExitLabel() {
        return this.exitLabel;
    }
    
    public final Object getResetLabel() {
        return this.resetLabel;
    }
    
    public final Object getHelpText() {
        return this.helpText;
    }
    
    public final Object getMenuTitle() {
        return this.menuTitle;
    }
    
    /**
     * Value last set by applyModel; it is stale until a model has been applied.
     */
    public final int getContentHeight() {
        return this.contentHeight2;
    }
    
    @Override
    public final int getBottomMargin() {
        return this.bottomMargin;
    }
    
    @Override
    public final int getMargin() {
        return this.margin;
    }
    
    @Override
    public final int getEdgePadding() {
        return this.edgePadding;
    }
    
    public final SpriteSheet getArrowSprite() {
        return this.arrowSprite;
    }
    
    public final SpriteSheet getAltFont() {
        return this.altFont;
    }
    
    public final boolean[] getUnlockedFlags() {
        return this.unlockedFlags;
    }
    
    public final char[][] getText() {
        return this.localizedText;
    }
    
    public final char[] getPlayerName() {
        return this.playerName;
    }
    
    /**
     * Draws backdropImage centred using the Graphics TOP | LEFT anchor (20) with computed
     * coordinates.
     */
    public final void paintCenteredImage(final Graphics graphics) {
        graphics.drawImage(super.backdropImage, this.screenWidth / 2 - super.backdropImage.getWidth() / 2, this.screenHeight / 2 - super.backdropImage.getHeight() / 2, 20);
    }
    
    /**
     * Fills the whole screen, then an inner rectangle inset by margin on each side, then places
     * the four corner frames 17 to 20 at the screen corners.
     */
    public final void paintBackground(final Graphics graphics) {
        graphics.setColor(13419416);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(15978120);
        graphics.fillRect(this.margin, this.margin, this.screenWidth - this.margin * 2, this.screenHeight - this.margin * 2);
        this.menuElements.drawFrame(graphics, 17, 17, 0, 0);
        this.menuElements.drawFrame(graphics, 18, 18, this.screenWidth, this.screenHeight);
        this.menuElements.drawFrame(graphics, 19, 19, this.screenWidth, 0);
        this.menuElements.drawFrame(graphics, 20, 20, 0, this.screenHeight);
    }
    
    /**
     * Integer math multiplies before dividing, so a 240 px screen gives 204, not 0.
     */
    public final void initLayout() {
        this.panelWidth = this.screenWidth * 85 / 100;
    }
    
    /**
     * Paints by screen: loading screens draw a backdrop and, until loading ends, a label and
     * progress bar; menu, board and pause screens paint the current model; game screens draw
     * themselves.
     */
    public final void paintScreen(final Graphics graphics) {
        final int screenKind = this.getCurrentScreen();
        switch (screenKind) {
            case 16:
            case 17:
            case 2:
            case 4:
            case 3:
            case 10:
            case 14:
            case 11:
            case 15: {
                // Loading backdrops: a random story picture on parchment once menuElements exists,
                // the title animation on white for screen 2, and otherwise the splash image on
                // white.
                if (screenKind != 3 && screenKind != 2 && this.menuElements != null) {
                    this.paintBackground(graphics);
                    final short shortValue = SpriteSheet.shortData[this.storyPictures.getHeader()[2] + this.frameIndex * 7 + 2];
                    final short shortValue2 = SpriteSheet.shortData[this.storyPictures.getHeader()[2] + this.frameIndex * 7 + 3];
                    this.storyPictures.drawFrame(graphics, this.frameIndex, this.frameIndex, this.screenWidth / 2 - shortValue / 2, this.screenHeight / 2 - shortValue2 / 2);
                }
                else if (screenKind == 2) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    final short shortValue3 = SpriteSheet.shortData[this.titleAnim.parent.getHeader()[2] + 0 + 3];
                    this.paintHintBar(graphics, this.screenHeight / 2 - shortValue3 / 2);
                }
                else {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.drawImage(this.splashImage, this.screenWidth / 2 - this.splashImage.getWidth() / 2, this.screenHeight / 2 - this.splashImage.getHeight() / 2, 20);
                }
                final int progress = this.getLoadProgress();
                if (progress != -4096) {
                    // n is ten times the screen height, so n2 = n × 85 / 1000 places the bar at
                    // 85% down; at height 320, n = 3200 and n2 = 272.
                    final int n = this.screenHeight * 1000 / 100;
                    final int n2 = n * 85 / 1000;
                    // Screen 2 shows only the bar; game loads (11, 15) use text entry 9, other
                    // loads use entry 10, and the splash draws it in altFont.
                    if (screenKind != 2) {
                        char[] array;
                        if (screenKind == 11 || screenKind == 15) {
                            array = this.lookupText(9, this.localizedText, 0);
                        }
                        else {
                            array = this.lookupText(10, this.localizedText, 0);
                        }
                        SpriteSheet gameSprite = this.smallFont;
                        if (screenKind == 3) {
                            gameSprite = this.altFont;
                        }
                        gameSprite.drawText(graphics, array, 0, array.length, this.screenWidth / 2, n2 - this.smallFont.getCharHeight(), 3);
                    }
                    // At width 240, n3 = 2400: the bar starts at 36, is 168 wide and (at height
                    // 320) 12 tall, that is 15%, 70% and 4% of the screen.
                    final int n3 = this.screenWidth * 1000 / 100;
                    final int n4 = n3 * 15 / 1000;
                    final int n5 = n3 * 70 / 1000;
                    final int n6 = n * 4 / 1000 + 0;
                    graphics.setColor(0);
                    graphics.drawRect(n4, n2 + 1, n5, n6);
                    graphics.setColor(11206665);
                    // The inner width, 3 px less than the frame, is shifted into 12-bit fixed
                    // point before fixedMul with progress and shifted back, so the fill scales
                    // with progress.
                    graphics.fillRect(n4 + 2, n2 + 1 + 2, SpriteSheet.fixedMul(n5 - 2 - 1 << 12, progress) >> 12, n6 - 2 - 1);
                    return;
                }
                break;
            }
            case 5:
            case 6:
            case 7:
            case 9:
            case 13:
            case 18: {
                this.paintCurrent(graphics);
                break;
            }
            case 12:
            case 8: {
                // Game screens 8 and 12 paint through drawScreen and skip the model path.
                this.drawScreen(graphics);
                return;
            }
        }
    }
}
