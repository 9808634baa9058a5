/*
 * Runs a fixed-rate game loop for a card game on a Java ME canvas, and builds on it the menus, the
 * help book, local and online high scores, saving and the board game itself; the abstract methods
 * are left to a subclass. Key events from the platform thread set flags and are forwarded under
 * the screen's lock. Under the same lock, the loop thread applies a requested screen, runs one
 * queued action, shows a network answer, updates the frame, saves pending stores and clears the
 * key flags; it then repaints and sleeps out the rest of a 66 ms frame. Settings and game state
 * live in two record stores, each as record 1. The board deals a shuffled deck into seven columns
 * and a stock, and a column's bottom card can be played onto the waste card when their ranks
 * differ by one, with king and ace counted as adjacent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends GameCanvasBase implements Runnable {
    /**
     * Target length of one loop frame in milliseconds, about 15 frames a second; it is also added
     * to time each frame, so getTime counts frames in these steps rather than wall-clock time.
     */
    private static final int FRAME_TIME = 66;

    /**
     * Indexes into keys: toKey returns 0 to 9 for the digit keys and these two for star and pound,
     * so every index toKey can return must stay below 23, the length of keys.
     */
    private static final int KEY_STAR = 19;
    static final int KEY_POUND = 20;

    // menu states of screen 5 (and 6, 7, 9, 13)
    private static final int STATE_LANGUAGE = 0;
    private static final int STATE_MUSIC = 1;
    private static final int STATE_TITLE = 4;
    private static final int STATE_MAIN = 5;
    private static final int STATE_OPTIONS = 6;
    private static final int STATE_SCORES = 7;
    private static final int STATE_EXIT = 8;
    private static final int STATE_ONLINE = 9;
    private static final int STATE_HELP = 10;
    private static final int STATE_RESET = 12;
    private static final int STATE_MESSAGE = 13;
    private static final int STATE_RATING = 14;
    private static final int STATE_ONLINE_SCORES = 15;
    private static final int STATE_LEVELS = 20;
    private static final int STATE_STORY = 21;
    private static final int STATE_COMPLETE = 22;
    private static final int STATE_OUT_OF_CARDS = 23;
    private static final int STATE_NAME = 26;
    private static final int STATE_NICKNAME = 31;
    private static final int STATE_PIN = 32;
    private static final int STATE_GAME_MENU = 44;

    // entries of text table 0
    private static final int T_LEVEL = 8;
    private static final int T_LANGUAGE = 11;
    /**
     * Language names are consecutive entries from here, one per LANGUAGES entry, because the
     * language menu reads T_ENGLISH + i.
     */
    private static final int T_ENGLISH = 12;
    private static final int T_PRESS_KEY = 14;
    private static final int T_OPTIONS = 15;
    /**
     * The seven main-menu labels are entries T_QUEST to T_QUEST + 6, in the order of MAIN_TARGETS.
     */
    private static final int T_QUEST = 17;
    private static final int T_QUICK = 18;
    private static final int T_SCORES = 20;
    private static final int T_ONLINE = 22;
    private static final int T_MUSIC_ON = 24;
    private static final int T_MUSIC_OFF = 25;
    private static final int T_RESET = 26;
    private static final int T_BACK = 27;
    private static final int T_RESUME = 28;
    private static final int T_RESTART = 29;
    private static final int T_MAIN_MENU = 30;
    private static final int T_ENTER_NAME = 31;
    /**
     * The online menu reads six labels from here, T_NICKNAME to T_NICKNAME + 5; the nickname entry
     * screen also uses this first one as its title.
     */
    private static final int T_NICKNAME = 33;
    private static final int T_RATE = 37;
    private static final int T_PIN = 39;
    private static final int T_SCORE = 40;
    private static final int T_BEST = 41;
    private static final int T_PAGE = 43;
    private static final int T_LOCKED = 44;
    /**
     * Chapter titles are T_CHAPTER + chapter index, so with nine levels and three levels a
     * chapter, entries 45 to 47 must hold them.
     */
    private static final int T_CHAPTER = 45;
    private static final int T_YES = 56;
    private static final int T_NO = 57;
    private static final int T_CONNECTING = 58;
    private static final int T_YOUR_NICKNAME = 59;
    private static final int T_NO_NICKNAME = 60;
    private static final int T_REGISTERED = 61;
    private static final int T_TAKEN = 62;
    private static final int T_NO_CONNECTION = 63;
    private static final int T_RATED = 64;
    private static final int T_RECOMMENDED = 65;
    private static final int T_RATE_PROMPT = 66;

    // entries of text table 1
    private static final int L_HELP = 0;
    /**
     * Help pages are entries 0 to 3 of table 1, which is why the story texts start right after
     * them at 4; chapters 0 to 2 read entries 4, 5 and 6, and L_MUSIC follows at 7.
     */
    private static final int HELP_PAGES = 4;
    private static final int L_STORY = 4;
    private static final int L_MUSIC = 7;
    private static final int L_EXIT = 8;
    private static final int L_RESET = 9;
    private static final int L_COMPLETE = 10;
    private static final int L_OUT_OF_CARDS = 11;

    /**
     * Fire targets of the seven main-menu items; an entry of -1 sets no target state here, and
     * selectMenuItem sends item 0 to screen 10, item 1 to screen 14 and any other item to screen
     * 6.
     */
    private static final int[] MAIN_TARGETS = { -1, -1, STATE_OPTIONS, STATE_SCORES, -1, STATE_ONLINE, STATE_EXIT };

    // MUSIC_TRACKS of GameScreen2
    private static final int SOUND_WIN = 2;
    /**
     * Indexes into tracks: loadTrack loops indexes 0 and 1 forever as music, and every index from
     * 2 up is an effect that plays once.
     */
    private static final int SOUND_LOST = 3;
    private static final int SOUND_MISMATCH = 4;
    private static final int SOUND_MOVE_BACK = 5;
    private static final int SOUND_DEAL = 6;
    private static final int SOUND_CURSOR = 7;
    private static final int SOUND_PLAY = 8;
    private static final int SOUND_DRAW = 10;

    private static final int STORE_SETTINGS = 0;
    private static final int STORE_STATE = 1;
    /**
     * Store indexes double as bit positions in the masks of setSaveState and saveData, so
     * STORE_SETTINGS is bit 1 and STORE_STATE is bit 2.
     */
    private static final String[] STORES = { "JQSsettings", "JQSstate" };
    /**
     * The codes are matched against SpriteSheet.language and prefixed to the text resources, so
     * table 1 in the second language is read from "/es1.txt".
     */
    private static final String[] LANGUAGES = { "en", "es" };

    // each level: the cards in each of the 7 columns, then the stock size
    private static final int[][] LEVELS = {
        { 1, 2, 3, 3, 3, 2, 1, 28 }, { 2, 2, 3, 3, 3, 2, 2, 26 }, { 2, 3, 3, 4, 3, 3, 2, 24 },
        { 3, 3, 4, 4, 4, 3, 3, 22 }, { 3, 4, 4, 5, 4, 4, 3, 20 }, { 4, 4, 4, 5, 4, 4, 4, 18 },
        { 4, 5, 4, 5, 4, 5, 4, 16 }, { 5, 4, 5, 5, 5, 4, 5, 15 }, { 5, 5, 5, 5, 5, 5, 5, 14 }
    };
    /**
     * Nine levels make three chapters; the quest lists only the three levels of the current
     * chapter, so completedLevels of 4 gives chapter 1 and levels 3 to 5.
     */
    private static final int LEVELS_PER_CHAPTER = 3;
    /**
     * Each LEVELS row holds COLUMNS + 1 values, the last being the stock, and a row's total must
     * not exceed 52: the first is 15 column cards plus 28 stock, 43 in all, and the last is 35
     * plus 14, 49.
     */
    private static final int COLUMNS = 7;
    /**
     * Top of the card grid in pixels; makeBackdrop draws the board frame 8 pixels above it.
     */
    private static final int BOARD_Y = 28;
    /**
     * A card value c stands for rank c / 4 and suit c % 4, so values 0 to 3 are the aces; card 37,
     * for example, is RANKS[9], "10", of suit 1.
     */
    private static final String[] RANKS = { "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };
    /**
     * One character per suit, indexed by card % 4; drawCard paints indexes 1 and 2 red and the
     * other two black.
     */
    private static final String SUITS = "\u2660\u2665\u2666\u2663";

    /**
     * Set by the constructor, so it holds the most recently constructed screen; getInstance and
     * clearAll reach the screen through it.
     */
    private static GameScreen instance;
    /**
     * Read from an application property by initGameData; while set, key presses also feed
     * collectCommand.
     */
    private static boolean debug;
    /**
     * True while pendingStores has any bit set; the loop then saves at the end of the frame.
     */
    public static boolean savePending;

    /**
     * Created once by resumeMenu; later resumes only restart the music.
     */
    private Thread thread;
    /**
     * Volatile so that onDestroy, called on another thread, stops the loop after its current
     * frame.
     */
    private volatile boolean running;
    private int time;
    private int screen;
    private int lastScreen;
    /**
     * Written from other threads and applied by the loop at the start of its next frame; -1 means
     * no change is waiting.
     */
    private volatile int requestedScreen = -1;
    /**
     * First-in, first-out queue of action codes; the loop runs at most one of them a frame.
     */
    private Vector actions = new Vector();
    /**
     * Counts of actions queued and done since the queue was last empty, the two parts of
     * getLoadProgress.
     */
    private int actionsQueued;
    private int actionsDone;
    /**
     * One flag per key index; set on press and cleared at the end of every frame, so a press is
     * seen by the updates of at most the one frame that follows it.
     */
    private boolean[] keys = new boolean[23];
    /**
     * Digits typed after '#' while debug is set; null when no command is being collected.
     */
    private StringBuffer command;
    /**
     * Set when a key goes down on the title, so that its release can leave the title.
     */
    private boolean titleKey;
    /**
     * Bit mask of the stores to save, with bits as in STORES.
     */
    private int pendingStores;
    private NetworkRequestQueue network;
    private Player[] tracks;
    private Random random = new Random();

    public SpriteSheet gameFont;
    public SpriteSheet pageTurn;
    /**
     * Text table 1, filled by loadTextTable(1) and read through longText.
     */
    public char[][] labels;
    public char[][] message;
    /**
     * Local high-score table as two parallel arrays, best first; unused slots hold a null name,
     * and addBaseScore keeps the order.
     */
    public char[][] players;
    public int[] scores;
    public int levelCount;
    public int completedLevels;
    public boolean hasMore;
    public boolean levelFinished;
    /**
     * One entry per level; initLevels unlocks only the first, and quest wins unlock the next.
     */
    public boolean[] levelUnlocked;
    /**
     * Best quest score of each level and the player name that made it.
     */
    public char[][] bestNames;
    public int[] bestScores;
    public int[] quickScores;
    public char[] savedName;
    public int languageIndex;
    /**
     * Cursor index applied once by the next setMenuState, -1 when none is waiting.
     */
    public int nextMenuIndex;
    /**
     * Zero-based index of the last level finished; startGame and restartLevel read it through
     * Math.max(lastLevel, 0).
     */
    public int lastLevel;
    public int activeItem;
    /**
     * Soft-key labels; drawScreen casts both to char[], so on the board they must be char arrays
     * or null.
     */
    public Object leftSoftKey;
    public Object rightSoftKey;
    public Object savedLeftSoftKey;
    public Object savedRightSoftKey;
    public Image backdropImage;
    public Image titleImage;
    /**
     * Flipped by onTimerB each tick.
     */
    public boolean promptVisible;
    public boolean musicPlaying;
    /**
     * Consumed by tickGame on its next call, which opens the in-game menu.
     */
    public boolean pauseRequested;
    public boolean restorePending;
    public boolean isZoomed;
    public boolean confirmed;

    // the game in progress
    private int gameScreen = -1;
    /**
     * 1 while the deal is being shown card by card, 0 in play.
     */
    private int gameMode;
    /**
     * One-based level being played, an index plus one into LEVELS.
     */
    private int gameLevel;
    private int gameScore;
    /**
     * Cards played in a row since the last draw; each play scores 100 times the streak.
     */
    private int streak;
    /**
     * Cursor column, 0 to 6; prepareGame starts it in the middle, at 3.
     */
    private int column;
    /**
     * Number of cards shown so far during the deal; Integer.MAX_VALUE shows every card.
     */
    private int dealt;
    /**
     * Milliseconds left before the board closes after a game has ended; 0 while the game runs.
     */
    private int endTimer;
    /**
     * 0 while no result is waiting, 1 for a won and 2 for a lost game.
     */
    private int gameResult;
    /**
     * Score of the last finished game, kept for the result page and the name entry.
     */
    private int lastScore;
    /**
     * cards[c][r] is the card in row r of column c, or -1 once it has been played.
     */
    private int[][] cards;
    /**
     * stock[stockPos] is the next card drawn; stock[0] is turned onto the waste at the deal.
     */
    private int[] stock;
    private int stockPos;
    private int waste;
    private boolean showAll;
    private char[] gameMessage;

    // online
    private char[] regName;
    /**
     * Text of the last online answer, shown by the message, rating and online-score screens.
     */
    private char[] answerText;
    /**
     * State an answer asks for, -1 when none is waiting; volatile because network callbacks write
     * it and the loop reads it.
     */
    private volatile int answerState = -1;

    public GameScreen() {
        instance = this;
    }

    public static GameScreen getInstance() {
        return instance;
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * Sum of FRAME_TIME over the frames run so far.
     */
    public final int getTime() {
        return time;
    }

    // ---- the GameScreen2 members this class calls

    public abstract boolean performAction(int action);

    /**
     * Called by setScreen with the screen left and the screen entered.
     */
    public abstract void enterState(int lastScreen, int currentScreen);

    public abstract void onPause();

    public abstract void updateFrame();

    public abstract void paintScreen(Graphics g);

    /**
     * Returns a second key index that counts as the same key, or -1; isKeyPressed and
     * handleKeyDown accept either.
     */
    public abstract int mapKey(int key);

    public abstract void runCommand(String command);

    public abstract void keyDown(int key);

    public abstract void keyUp(int key);

    public abstract void saveState(DataOutputStream out);

    public abstract void loadState(DataInputStream in);

    public abstract void saveSettings(DataOutputStream out);

    public abstract void loadSettings(DataInputStream in);

    public abstract void setPlayerName(char[] name);

    public abstract char[] getPlayerName();

    public abstract boolean[] getUnlockedFlags();

    /**
     * Text table 0, read by text(); while it returns null, each lookup loads table 0 from its
     * resource.
     */
    public abstract char[][] getText();

    public abstract int getMargin();

    public abstract int getBottomMargin();

    public abstract int getEdgePadding();

    public abstract void setArrowSprite(SpriteSheet arrowSprite);

    public abstract SpriteSheet getSmallFont();

    public abstract SpriteSheet getHintSprite();

    public abstract SpriteSheet getMenuElements();

    public abstract SpriteSheet getWildCardElements();

    public abstract SpriteSheet getStoryPictures();

    public abstract SpriteSheet getMenuSelector();

    public abstract Object getOkLabel();

    public abstract Object getBackLabel();

    public abstract Object getHelpText();

    public abstract Object getMenuTitle();

    public abstract void paintBackground(Graphics g);

    public abstract void paintHeaderFooter(Graphics g, char[] leftLabel, char[] rightLabel);

    public abstract void paintKeyButton(Graphics g, char c, int x, int y);

    public abstract char[] truncateText(char[] value, int length);

    // ---- the loop

    public void run() {
        // The loop ends once running turns false, after finishing the frame in progress.
        while (running) {
            long start = System.currentTimeMillis();
            // Key handlers take the same lock, so key flags and screen state cannot change halfway
            // through an update.
            synchronized (this) {
                // The requested screen is applied first, so this frame's action and update already
                // see it.
                if (requestedScreen != -1) {
                    int next = requestedScreen;
                    requestedScreen = -1;
                    setScreen(next);
                }
                // Only one action runs each frame, so a long queue is spread over several frames
                // and getLoadProgress can show how far it has come.
                if (actions.size() != 0) {
                    int action = ((Integer) actions.elementAt(0)).intValue();
                    actions.removeElementAt(0);
                    performAction(action);
                    actionsDone++;
                }
                // A waiting network answer switches the menu before the update, so the update
                // works on the new state.
                showAnswer();
                updateFrame();
                // Statuses -8 and -9 are those buildMenuModel gives the language list and the
                // rating list.
                if (screen == 5 && (currentModel.getStatus() == -8 || currentModel.getStatus() == -9)) {
                    // the list frames the item under the cursor
                    activeItem = currentModel.getCurrentCount();
                }
                // Saving comes after the update so that a change made this frame is part of what
                // is written.
                if (savePending) {
                    saveData(pendingStores);
                }
                clearKeys();
                time += FRAME_TIME;
            }
            // Painting happens after the lock is released.
            repaintNow();
            // A frame that took 50 ms sleeps 16 ms; one that took longer than 66 ms still sleeps 1
            // ms.
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(rest, 1));
            } catch (InterruptedException e) {
            }
        }
    }

    public void paint(Graphics g) {
        paintScreen(g);
    }

    /**
     * The first call starts the loop thread; any later call restarts the music of the current
     * screen through action 4.
     */
    public final void resumeMenu() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        } else {
            startTrack(4);
        }
    }

    public final void pauseMenu() {
        // Stops every track through action 2.
        onPause();
        startTrack(2);
    }

    public final void onDestroy() {
        // The loop stops after its current frame; both stores, mask 1 | 2, are written whether or
        // not a save was pending.
        running = false;
        saveData((1 << STORE_SETTINGS) | (1 << STORE_STATE));
        startTrack(2);
        if (network != null) {
            network.stop();
        }
    }

    private void exitGame() {
        // Saves and stops everything before the application is told it is destroyed.
        onDestroy();
        BaseMidlet.getInstance().notifyDestroyed();
    }

    public final int getCurrentScreen() {
        return screen;
    }

    public final void setScreen(int next) {
        // lastScreen is recorded before enterState runs, so enterState and handleEnd can go back
        // to it.
        lastScreen = screen;
        screen = next;
        enterState(lastScreen, next);
    }

    public final void requestScreen(int next) {
        // Only records the request; the loop switches at the start of its next frame.
        requestedScreen = next;
    }

    public final void queueAction(int action) {
        // The counters restart when the queue is empty, so progress measures only the current
        // batch.
        if (actions.size() == 0) {
            actionsQueued = 0;
            actionsDone = 0;
        }
        actions.addElement(new Integer(action));
        actionsQueued++;
    }

    // the share of the queued actions done, 20.12 fixed point; -4096 once all are done
    public final int getLoadProgress() {
        // With 4 actions queued and 1 done this is the fixed-point quotient of 1 by 4, a quarter.
        if (actions.size() == 0) {
            return -4096;
        }
        return SpriteSheet.fixedDiv(SpriteSheet.toFixed(actionsDone), SpriteSheet.toFixed(actionsQueued));
    }

    public final void resetProgress(int level, int score) {
        // The level is one-based and is read by deal and prepareGame for the next game.
        gameLevel = level;
        gameScore = score;
    }

    // ---- keys

    protected void keyPressed(int keyCode) {
        // Keys with no index are ignored entirely.
        int key = toKey(keyCode);
        if (key != -1) {
            synchronized (this) {
                keys[key] = true;
                if (debug) {
                    collectCommand(key);
                }
                // keyDown runs under the lock, in step with the loop.
                keyDown(key);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        // The flag set on press is not cleared here; only clearKeys at the end of a frame clears
        // it.
        int key = toKey(keyCode);
        if (key != -1) {
            synchronized (this) {
                keyUp(key);
            }
        }
    }

    private void clearKeys() {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = false;
        }
    }

    private int toKey(int keyCode) {
        // Digit keys map to indexes 0 to 9.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        // KEY_NUM0 is 48 in MIDP, so 42 and 35 are the codes of the star and pound keys.
        if (keyCode == KEY_NUM0 - 6) {
            return KEY_STAR;
        }
        if (keyCode == KEY_NUM0 - 13) {
            return KEY_POUND;
        }
        // These two raw codes are taken as the left and right soft keys before game actions are
        // checked.
        if (keyCode == -6) {
            return KEY_SOFT_LEFT;
        }
        if (keyCode == -7) {
            return KEY_SOFT_RIGHT;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a valid key, which
        // leaves the key unmapped.
        try {
            switch (getGameAction(keyCode)) {
                case FIRE:
                    return KEY_FIRE;
                case UP:
                    return KEY_UP;
                case DOWN:
                    return KEY_DOWN;
                case LEFT:
                    return KEY_LEFT;
                case RIGHT:
                    return KEY_RIGHT;
            }
        } catch (IllegalArgumentException e) {
        }
        return -1;
    }

    public final boolean isKeyPressed(int key) {
        // A press of either the key or its alias counts.
        int alias = mapKey(key);
        return keys[key] || (alias != -1 && keys[alias]);
    }

    // debug: '#' and four digits
    private void collectCommand(int key) {
        // '#' starts a new command; four digits then make a five-character command such as
        // "#1234", and any other key drops the one being typed.
        if (key == KEY_POUND) {
            command = new StringBuffer("#");
        } else if (command != null && key <= 9) {
            command.append(key);
            if (command.length() == 5) {
                String typed = command.toString();
                command = null;
                dispatchCommand(typed);
            }
        } else {
            command = null;
        }
    }

    public final void dispatchCommand(String typed) {
        // The command is interned, so it is the same String object as an equal string literal.
        runCommand(typed.intern());
    }

    // ---- soft keys and timers of the menu models

    public final void onSelectedObject(Object obj) {
        // The model's selected object becomes the left soft-key label.
        leftSoftKey = obj;
    }

    public final void applyData(Object data) {
        rightSoftKey = data;
    }

    public final Object getSelectedItem() {
        return leftSoftKey;
    }

    public final Object getAltSelectedItem() {
        return rightSoftKey;
    }

    public final void onTimerA(int stateIdx) {
        advanceCursor();
    }

    public final void onTimerB(int stateIdx) {
        // Each tick flips the prompt, so it shows on every other tick.
        promptVisible = !promptVisible;
    }

    // ---- canvas set-up and layout

    public final void initCanvas() {
        // Keypad data is set up before the stack and the model are reset.
        initKeypadData();
        resetStack();
        resetModel();
    }

    public final void setMenuState(int state) {
        // The remembered cursor index is applied after the state is built and then cleared, so it
        // is used once.
        enterState(state);
        if (nextMenuIndex != -1) {
            currentModel.setCurrentIndex(nextMenuIndex);
            nextMenuIndex = -1;
        }
    }

    public final void setMenuIndex(int index) {
        nextMenuIndex = index;
    }

    public final int getScrollOffset() {
        return currentStackProduct();
    }

    private static int frameSize(SpriteSheet map, int frame, int field) {
        // Each frame of a sheet takes seven shorts in SpriteSheet.shortData, starting at the
        // sheet's header[2]; callers read field 2 as a width and field 3 as a height, so frame 5,
        // field 3 is at header[2] + 38.
        return SpriteSheet.shortData[map.getHeader()[2] + frame * 7 + field];
    }

    public final int getBottomBar() {
        // Height of frame 5 of the menu elements.
        return frameSize(getMenuElements(), 5, 3);
    }

    public final int getGapSize() {
        return frameSize(getMenuElements(), 32, 3);
    }

    public final int getCardWidth() {
        // Width of frame 0 of the wild-card sheet, the face-up card that drawCard draws.
        return frameSize(getWildCardElements(), 0, 2);
    }

    // draws a frame of one of the game's sheets, scale in tenths
    public final void drawFrameScaled(Graphics g, int x, int y, int frame, int scale, boolean menu, boolean story, boolean selector, boolean wildCards) {
        // The first true flag picks the sheet and all false picks the wild cards; a scale of 15
        // becomes toFixed(15) / 10, one and a half in fixed point.
        SpriteSheet map = menu ? getMenuElements() : story ? getStoryPictures() : selector ? getMenuSelector() : getWildCardElements();
        map.drawFrameScaled(g, frame, -1, x, y, SpriteSheet.toFixed(scale) / 10);
    }

    // characters the bitmap fonts lack (the card suits) come from the phone's font
    public final void drawChar(Graphics g, char c, int x, int y) {
        // The caller's colour is kept for the character itself, drawn after a black copy one pixel
        // down and right; the font set here stays on g.
        int color = g.getColor();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // a dark shadow, as the bitmap fonts have an outline
        g.setColor(0);
        g.drawChar(c, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int getCharWidth() {
        // Measured in the same font drawChar uses, on the first suit character.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).charWidth(SUITS.charAt(0));
    }

    // ---- text

    private int getLanguage() {
        // A chosen language wins; otherwise the device's language code is matched, and an unknown
        // one falls back to index 0.
        if (languageIndex != -1) {
            return languageIndex;
        }
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(SpriteSheet.language)) {
                return i;
            }
        }
        return 0;
    }

    // one entry a line; "\n" in an entry breaks the line
    public final char[][] loadTextTable(int table) {
        Vector entries = new Vector();
        try {
            // The first language's table 0, for example, is read from "/en0.txt".
            DataInputStream in = SpriteSheet.openResource("/" + LANGUAGES[getLanguage()] + table + ".txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reading stops when read returns -1 at the end of the stream, or 0.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // The whole file is decoded as UTF-8 before it is split.
            char[] text = new String(bytes.toByteArray(), "UTF-8").toCharArray();
            StringBuffer entry = new StringBuffer();
            for (int i = 0; i < text.length; i++) {
                // A line feed ends an entry, a backslash followed by 'n' becomes a line break
                // inside it and carriage returns are dropped, so "A\nB" then CR LF then "C" gives
                // the entries "A" + line break + "B" and "C"; empty lines still count, which keeps
                // indexes in step with the file.
                if (text[i] == '\n') {
                    entries.addElement(entry.toString().toCharArray());
                    entry.setLength(0);
                } else if (text[i] == '\\' && i + 1 < text.length && text[i + 1] == 'n') {
                    entry.append('\n');
                    i++;
                } else if (text[i] != '\r') {
                    entry.append(text[i]);
                }
            }
            // A last line without a line feed still makes an entry; a file ending in a line feed
            // adds no empty one.
            if (entry.length() > 0) {
                entries.addElement(entry.toString().toCharArray());
            }
        } catch (Exception e) {
        }
        char[][] result = new char[entries.size()][];
        entries.copyInto(result);
        // Loading table 0 also loads table 1 into labels; the table 0 result is only returned.
        if (table == 0) {
            loadTextTable(1);
        } else {
            labels = result;
        }
        return result;
    }

    public final char[] lookupText(int index, char[][] table, int tableIndex) {
        // A null table is loaded first and then indexed.
        if (table == null) {
            table = loadTextTable(tableIndex);
        }
        return table[index];
    }

    private char[] text(int index) {
        return lookupText(index, getText(), 0);
    }

    private char[] longText(int index) {
        return lookupText(index, labels, 1);
    }

    public static char[][] wrapText(SpriteSheet font, char[] text, int width, char[][] lines) {
        // The wrapped lines follow any lines passed in.
        Vector result = new Vector();
        for (int i = 0; lines != null && i < lines.length; i++) {
            result.addElement(lines[i]);
        }
        int start = 0;
        int space = -1;
        // At each space, line break or the end, the text since the line start is measured; if it
        // is too wide and an earlier space exists, the line ends at that earlier space. With "aa
        // bb cc" where only two words fit, the check at the end breaks at the second space, giving
        // "aa bb" and "cc"; a single word wider than width stays whole on its own line.
        for (int i = 0; i <= text.length; i++) {
            boolean end = i == text.length || text[i] == '\n';
            if (end || text[i] == ' ') {
                if (space != -1 && font.measureText(text, start, i - start) > width) {
                    result.addElement(copyOf(text, start, space));
                    start = space + 1;
                }
                // A line break or the end of the text always ends the current line.
                if (end) {
                    result.addElement(copyOf(text, start, i));
                    start = i + 1;
                    space = -1;
                } else {
                    space = i;
                }
            }
        }
        char[][] wrapped = new char[result.size()][];
        result.copyInto(wrapped);
        return wrapped;
    }

    private static char[] copyOf(char[] text, int from, int to) {
        // Copies the characters from index from up to, but not including, index to.
        char[] part = new char[to - from];
        System.arraycopy(text, from, part, 0, to - from);
        return part;
    }

    // ---- saving

    public final void initGameData() {
        // String.valueOf turns a missing property into "null", so debug is on only when the
        // property is "true" after trimming.
        debug = "true".equals(String.valueOf(BaseMidlet.getInstance().getAppProperty("UNITYDEBUG")).trim());
        // The queue is created once and then reused.
        if (network == null) {
            network = new NetworkRequestQueue(BaseMidlet.getInstance());
        }
    }

    // the stores the loop saves next, -1: nothing
    public final void setSaveState(int store) {
        // -1 clears every bit; any other store index adds its bit, so store 1 ORs 2 into the mask.
        pendingStores = store == -1 ? 0 : pendingStores | 1 << store;
        savePending = pendingStores != 0;
    }

    private void saveData(int stores) {
        // Each store whose bit is set is written separately; a failure in one is ignored and the
        // other is still tried.
        for (int i = 0; i < STORES.length; i++) {
            if ((stores & 1 << i) == 0) {
                continue;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                if (i == STORE_SETTINGS) {
                    saveSettings(out);
                } else {
                    saveState(out);
                }
                byte[] data = bytes.toByteArray();
                RecordStore store = RecordStore.openRecordStore(STORES[i], true);
                // A new store has no records, and its first added record gets id 1; after that
                // record 1 is overwritten.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // Every pending bit is cleared afterwards, including any not in stores.
        setSaveState(-1);
    }

    private void loadData(int store) {
        try {
            // With createIfNecessary false a missing store throws, so a first run keeps the
            // current values.
            RecordStore records = RecordStore.openRecordStore(STORES[store], false);
            byte[] data = records.getRecord(1);
            records.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (store == STORE_SETTINGS) {
                loadSettings(in);
            } else {
                loadState(in);
            }
        } catch (Exception e) {
        }
    }

    public final int getSavedStateCount() {
        // The number of records in the state store, or 0 when the store is missing or cannot be
        // opened.
        try {
            RecordStore records = RecordStore.openRecordStore(STORES[STORE_STATE], false);
            int count = records.getNumRecords();
            records.closeRecordStore();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    public final boolean hasSavedState() {
        return getSavedStateCount() != 0;
    }

    public final void loadSavedState() {
        loadData(STORE_STATE);
    }

    // deletes both stores and boots again: progress, scores and settings as on a first run
    public static void clearAll() {
        // Each store is deleted separately; a missing one is skipped.
        for (int i = 0; i < STORES.length; i++) {
            try {
                RecordStore.deleteRecordStore(STORES[i]);
            } catch (Exception e) {
            }
        }
        SpriteSheet.setCursor(0);
        instance.setScreen(0);
    }

    public final char[] getNameChars(boolean typed) {
        // The typed text is the text-entry buffer; otherwise the saved nickname, or an empty
        // array, never null.
        if (typed) {
            return typedText;
        }
        return savedName != null ? savedName : new char[0];
    }

    // the high-score table keeps the best scores in order
    public final void addBaseScore(char[] name, int score) {
        // The insert position is found from the end, moving up past empty slots and lower scores.
        // With scores 500, 300, 0 and names in the first two slots, a score of 400 stops at index
        // 1; 300 moves to index 2 and the 0 falls off the end. An equal score goes after the one
        // already there, and a score no better than a full table's last entry is not added.
        int at = scores.length;
        while (at > 0 && (players[at - 1] == null || scores[at - 1] < score)) {
            at--;
        }
        if (at < scores.length) {
            System.arraycopy(players, at, players, at + 1, scores.length - at - 1);
            System.arraycopy(scores, at, scores, at + 1, scores.length - at - 1);
            players[at] = name;
            scores[at] = score;
        }
    }

    public final boolean prepareMenu(int action) {
        // Action 7 loads the saved settings and the arrow sprite; action 10 loads the title
        // picture, and every other action, 7 included, builds the menu backdrop.
        if (action == 7) {
            loadData(STORE_SETTINGS);
            setArrowSprite(new SpriteSheet(getMenuSelector(), 0, true));
        }
        if (action == 10) {
            titleImage = SpriteSheet.loadImage("/title.png");
        } else {
            backdropImage = makeBackdrop(false);
        }
        return true;
    }

    private Image makeBackdrop(boolean board) {
        // The background is painted once into an off-screen image the size of the screen.
        Image image = Image.createImage(screenWidth, screenHeight);
        Graphics g = image.getGraphics();
        paintBackground(g);
        if (board) {
            // The board version adds frame 21 of the menu elements, centred across the screen.
            getMenuElements().drawFrame(g, 21, 21, (screenWidth - frameSize(getMenuElements(), 21, 2)) / 2, BOARD_Y - 8);
        }
        return image;
    }

    public final void releaseSprites() {
        // Only the title picture is let go.
        titleImage = null;
    }

    // ---- sound

    public final void allocateTracks(int count) {
        // Tracks are allocated once; later calls keep the existing array.
        if (tracks == null) {
            tracks = new Player[count];
        }
    }

    public final void loadTrack(String path, String type, int index) {
        try {
            // Realizing and prefetching at load time leave start with less to do.
            Player player = Manager.createPlayer(SpriteSheet.openResource(path), type);
            player.realize();
            player.prefetch();
            // Tracks 0 and 1 loop without end.
            if (index < 2) {
                player.setLoopCount(-1);
            }
            tracks[index] = player;
        } catch (Exception e) {
            // no sound device: the track stays unloaded
        }
    }

    public final boolean isTrackLoaded(int index) {
        // A slot stays null when loading failed, and playTrack then skips it.
        return tracks[index] != null;
    }

    // 2: stop every track, 4: play the music of the current screen
    public final boolean startTrack(int action) {
        // Every track is stopped first, whatever the action.
        for (int i = 0; tracks != null && i < tracks.length; i++) {
            if (tracks[i] != null) {
                try {
                    tracks[i].stop();
                } catch (Exception e) {
                }
            }
        }
        // Action 4 then plays track 1 on screens 8 to 15 and track 0 on the others; the result is
        // always true.
        if (action == 4) {
            playTrack(screen >= 8 && screen <= 15 ? 1 : 0);
        }
        return true;
    }

    private void playTrack(int index) {
        // Nothing plays while music is off, effects included; a playing track is stopped and
        // rewound, so an effect always restarts from its beginning.
        if (musicPlaying && tracks != null && tracks[index] != null) {
            try {
                tracks[index].stop();
                tracks[index].setMediaTime(0);
                tracks[index].start();
            } catch (Exception e) {
            }
        }
    }

    public final void setMusicOn(boolean on) {
        // Turning on starts the current screen's music, turning off stops every track.
        musicPlaying = on;
        startTrack(on ? 4 : 2);
    }

    private void toggleMusic(int state, int index) {
        // The state is rebuilt so its label shows the new setting, with the cursor kept on the
        // given item.
        setMusicOn(!musicPlaying);
        setSaveState(STORE_SETTINGS);
        setMenuIndex(index);
        setMenuState(state);
    }

    // ---- menus

    private void dialog(int state, char[] body, Object left, int leftTarget, Object right, int rightTarget, int fireTarget) {
        // A missing label gets target -3 for that soft key.
        initDialog(state, -3, null, left == null ? -3 : leftTarget, right == null ? -3 : rightTarget, left, right);
        addCharLayer(state, 0, body, null, fireTarget);
        finishBuild();
    }

    private char[] scoreLines(String title, char[][] names, int[] points) {
        // An optional title line, then one line a player as "1. " + name cut to 8 characters + two
        // spaces + score; the list stops at the first empty slot.
        StringBuffer lines = new StringBuffer();
        if (title != null) {
            lines.append(title).append('\n');
        }
        for (int i = 0; i < points.length && names[i] != null; i++) {
            lines.append(i + 1).append(". ").append(truncateText(names[i], 8)).append("  ").append(points[i]);
            if (i + 1 < points.length) {
                lines.append('\n');
            }
        }
        return lines.toString().toCharArray();
    }

    private char[] joined(int index, Object tail) {
        // Joins a text entry, a space and the tail, so T_LEVEL with 3 reads as the level word
        // followed by " 3".
        return new StringBuffer().append(text(index)).append(' ').append(tail).toString().toCharArray();
    }

    public final SpriteSheet buildMenuModel(int state) {
        // Each case builds its state with initDialog, adds layers and ends with finishBuild;
        // currentModel is returned afterwards.
        Object ok = getOkLabel();
        Object back = getBackLabel();
        char[] yes = text(T_YES);
        char[] no = text(T_NO);
        switch (state) {
            case STATE_LANGUAGE:
                // On a first run, with no language chosen yet, the right soft key has no label and
                // target -3, so the choice cannot be skipped.
                initDialog(state, -8, text(T_LANGUAGE), -2, languageIndex == -1 ? -3 : STATE_OPTIONS, ok, languageIndex == -1 ? null : back);
                for (int i = 0; i < LANGUAGES.length; i++) {
                    addCharLayer(state, i, text(T_ENGLISH + i), null, -1);
                }
                // The cursor starts on the language in use.
                finishBuild().setCurrentIndex(getLanguage());
                break;
            case STATE_MUSIC:
                dialog(state, longText(L_MUSIC), yes, -2, no, -1, -1);
                break;
            case STATE_TITLE:
                initDialog(state, -7, null, -3, -3, null, null);
                addCharLayer(state, 0, text(T_PRESS_KEY), null, STATE_MAIN);
                finishBuild().setExtent(500);
                // The prompt starts shown whenever the title is built.
                promptVisible = true;
                break;
            case STATE_MAIN:
                initDialog(state, -2, null, -2, -1, ok, getHelpText());
                for (int i = 0; i < MAIN_TARGETS.length; i++) {
                    addCharLayer(state, i, text(T_QUEST + i), null, MAIN_TARGETS[i]);
                }
                finishBuild();
                break;
            case STATE_OPTIONS:
                initDialog(state, -2, text(T_OPTIONS), -2, STATE_MAIN, ok, back);
                addCharLayer(state, 0, text(musicPlaying ? T_MUSIC_ON : T_MUSIC_OFF), null, -1);
                addCharLayer(state, 1, text(T_LANGUAGE), null, STATE_LANGUAGE);
                addCharLayer(state, 2, text(T_RESET), null, STATE_RESET);
                addCharLayer(state, 3, text(T_BACK), null, STATE_MAIN);
                finishBuild();
                break;
            case STATE_SCORES:
            case STATE_ONLINE_SCORES:
                // Back from the online scores returns to the online menu, and from the local
                // scores to the main menu.
                int home = state == STATE_SCORES ? STATE_MAIN : STATE_ONLINE;
                initDialog(state, -3, state == STATE_SCORES ? text(T_SCORES) : null, -3, home, null, back);
                // The local table is built from players and scores; the online table comes already
                // formatted in answerText.
                addCharLayer(state, 0, state == STATE_SCORES ? scoreLines(null, players, scores) : answerText, null, home);
                finishBuild();
                break;
            case STATE_EXIT:
                dialog(state, longText(L_EXIT), yes, -2, no, STATE_MAIN, -1);
                break;
            case STATE_RESET:
                dialog(state, longText(L_RESET), yes, -2, no, STATE_OPTIONS, -1);
                break;
            case STATE_ONLINE:
                initDialog(state, -2, text(T_ONLINE), -2, STATE_MAIN, ok, back);
                // Items 0 to 5 take their meaning from selectOnlineItem.
                for (int i = 0; i < 6; i++) {
                    addCharLayer(state, i, text(T_NICKNAME + i), null, -1);
                }
                addCharLayer(state, 6, text(T_BACK), null, STATE_MAIN);
                finishBuild();
                break;
            case STATE_MESSAGE:
                // a short text under the header
                initDialog(state, -6, null, STATE_ONLINE, -3, ok, null);
                // Ok returns to the online menu.
                addCharLayer(state, 0, answerText, null, STATE_ONLINE);
                finishBuild();
                break;
            case STATE_RATING:
                // The answer text is kept in message for the rating screen.
                message = toCharTable(answerText, null, -9);
                initDialog(state, -9, text(T_RATE), -2, STATE_ONLINE, ok, back);
                // Items 1 to 5 show one to five stars.
                for (int i = 1; i <= 5; i++) {
                    StringBuffer stars = new StringBuffer();
                    for (int j = 0; j < i; j++) {
                        stars.append('\u2605');
                    }
                    addCharLayer(state, i, stars.toString().toCharArray(), null, -1);
                }
                finishBuild();
                break;
            case STATE_HELP:
                // The help book keeps its page number, starting at 0, as the model's tag.
                initDialog(state, 1, null, -3, -1, null, back);
                addCharLayer(state, 0, text(T_PAGE), null, -1);
                finishBuild().setTag(new Integer(0));
                break;
            default:
                // player name, nickname and PIN entry
                initDialog(state, state == STATE_PIN ? -5 : -4, text(state == STATE_NAME ? T_ENTER_NAME : state == STATE_NICKNAME ? T_NICKNAME : T_PIN), -2, -1, ok, back);
                // The typed text is shown at once, and onTextChanged adds the cursor.
                addCharLayer(state, 0, typedText, null, -1);
                finishBuild();
                onTextChanged();
        }
        return currentModel;
    }

    public final void selectMenuItem(SpriteSheet model, int state) {
        int item = model.getCurrentCount();
        switch (state) {
            case STATE_LANGUAGE:
                // The first choice leads to screen 17, a later change to screen 16; either way the
                // setting is saved.
                boolean firstRun = languageIndex == -1;
                languageIndex = item;
                setSaveState(STORE_SETTINGS);
                setScreen(firstRun ? 17 : 16);
                break;
            case STATE_MUSIC:
                answerMusic(true);
                break;
            case STATE_MAIN:
                // Items 0 and 1 start screens 10 and 14; any other item opens screen 6.
                setScreen(item == 0 ? 10 : item == 1 ? 14 : 6);
                break;
            case STATE_OPTIONS:
                toggleMusic(state, 0);
                break;
            case STATE_EXIT:
                exitGame();
                break;
            case STATE_RESET:
                clearAll();
                break;
            case STATE_ONLINE:
                selectOnlineItem(item);
                break;
            case STATE_RATING:
                // The connecting text is shown on the same rating screen, with the cursor kept,
                // before the rating is queued.
                answerText = text(T_CONNECTING);
                setMenuIndex(model.getCurrentIndex());
                setMenuState(state);
                network.queueRating(item, this);
                break;
            case STATE_HELP:
                turnPage(1);
                break;
            default:
                // Name, nickname and PIN entry.
                confirmSelection();
        }
    }

    public final void changeMenuItem(SpriteSheet model, int state, Object item) {
        // The No of the music question.
        if (state == STATE_MUSIC) {
            answerMusic(false);
        } else if (state == STATE_MAIN || state == STATE_HELP) {
            // the Help soft key, and Back from the help book
            setScreen(state == STATE_MAIN ? 6 : 5);
        } else {
            // Back from the other states returns through onCancel.
            onCancel();
        }
    }

    private void answerMusic(boolean on) {
        // Either answer to the music question is saved and leads to screen 3.
        setMusicOn(on);
        setSaveState(STORE_SETTINGS);
        setScreen(3);
    }

    public final void handleKeyDown(int key) {
        // Records whether the key went down on the title, for handleKeyUp.
        titleKey = getCurrentScreen() == 5 && currentState == STATE_TITLE;
        // In the help book left and right turn the pages; elsewhere up and down only play the
        // cursor sound.
        if (getCurrentScreen() == 6) {
            if (key == KEY_LEFT || key == mapKey(KEY_LEFT)) {
                turnPage(-1);
            } else if (key == KEY_RIGHT || key == mapKey(KEY_RIGHT)) {
                turnPage(1);
            }
        } else if (key == KEY_UP || key == KEY_DOWN || key == mapKey(KEY_UP) || key == mapKey(KEY_DOWN)) {
            playTrack(SOUND_CURSOR);
        }
    }

    // a key pressed on the title leaves it when released, and does not act in the menu
    public final void handleKeyUp(int key) {
        // The flags are cleared so the press that left the title does not also act in the main
        // menu.
        if (titleKey && getCurrentScreen() == 5 && currentState == STATE_TITLE) {
            clearKeys();
            setMenuState(STATE_MAIN);
        }
        titleKey = false;
    }

    private void turnPage(int delta) {
        // A page outside 0 to 3 is refused without sound or animation.
        int page = ((Integer) currentModel.getTag()).intValue() + delta;
        if (page >= 0 && page < HELP_PAGES) {
            currentModel.setTag(new Integer(page));
            // The page-turn animation starts over for every turn.
            pageTurn.start(1, 0, 0, true);
            playTrack(SOUND_CURSOR);
        }
    }

    // the help book: a page with its key glyphs ("|" and the key at the start of a line)
    public final void drawPage(Graphics g, int page) {
        paintBackground(g);
        SpriteSheet font = getSmallFont();
        // The page frame is centred across the screen, and text is inset by getMargin on each side
        // with 20 more pixels kept for key glyphs.
        int width = frameSize(getMenuElements(), 22, 2);
        int x = (screenWidth - width) / 2;
        int y = getBottomMargin();
        getMenuElements().drawFrame(g, 22, 22, x, y);
        x += getMargin();
        y += getMargin();
        char[][] lines = wrapText(font, longText(L_HELP + page), width - 2 * getMargin() - 20, null);
        for (int i = 0; i < lines.length; i++) {
            char[] line = lines[i];
            int from = 0;
            // A line of "|" followed by a character draws that key's button; a digit is also drawn
            // centred on the button, and the text after it starts 20 pixels to the right.
            if (line.length > 1 && line[0] == '|') {
                paintKeyButton(g, line[1], x + 8, y);
                if (line[1] >= '0' && line[1] <= '9') {
                    font.drawText(g, line, 1, 1, x + 8, y, 17);
                }
                from = 2;
            }
            font.drawText(g, line, from, line.length - from, from == 0 ? x : x + 20, y, 20);
            // Lines are one font height plus 3 pixels apart.
            y += font.getCharHeight() + 3;
        }
        // The page-turn animation advances one step each time a page is drawn.
        pageTurn.advance();
    }

    // the line under a page: its number, the selected level's best or the chapter; the page turning over it
    public final void paintSidePanel(Graphics g) {
        StringBuffer line = new StringBuffer();
        // The help book shows its page as, for example, "3/4"; status 0 is the level list, whose
        // line shows the best score of the level under the cursor.
        if (getCurrentScreen() == 6) {
            line.append(text(T_PAGE)).append(' ').append(((Integer) currentModel.getTag()).intValue() + 1).append('/').append(HELP_PAGES);
        } else if (currentModel.getStatus() == 0) {
            int level = currentModel.getCurrentCount();
            line.append(text(T_BEST)).append(": ");
            if (getCurrentScreen() == 9) {
                // The quest also shows who made the best score.
                line.append(bestNames[level]).append(' ').append(bestScores[level]);
            } else {
                line.append(quickScores[level]);
            }
        } else {
            // Other board pages show the current chapter's title.
            line.append(text(T_CHAPTER + chapter()));
        }
        char[] chars = line.toString().toCharArray();
        SpriteSheet font = getSmallFont();
        // White text, centred just above the bottom bar.
        g.setColor(16777215);
        font.drawText(g, chars, 0, chars.length, screenWidth / 2, screenHeight - getBottomBar() - font.getCharHeight() - 3, 17);
        // The page turn is drawn over the page until it has finished.
        if (!pageTurn.finished) {
            pageTurn.parent.drawFrame(g, pageTurn.tile, -1, screenWidth / 2, getBottomMargin());
        }
    }

    public final void handleEnd() {
        // Returns to the screen recorded by the last setScreen.
        setScreen(lastScreen);
    }

    // ---- text entry (multi-tap names, digits of the PIN)

    private void enterText(int state, char[] text) {
        // The text is copied, so editing it leaves the caller's array as it was; typed digits and
        // the multi-tap key group start over.
        typedText = new String(text).toCharArray();
        typedDigits = new char[0];
        lastKeyGroup = -1;
        setMenuState(state);
    }

    public final void onTextChanged() {
        StringBuffer shown = new StringBuffer();
        // A PIN shows one '*' a digit, a name its letters; the '_' cursor is shown until the entry
        // is full, so 3 of 4 PIN digits read "***_".
        boolean full = typedDigits.length >= maxDigits;
        if (currentState == STATE_PIN) {
            for (int i = 0; i < typedDigits.length; i++) {
                shown.append('*');
            }
        } else {
            shown.append(typedText);
            full = isNameReady();
        }
        if (!full) {
            shown.append('_');
        }
        currentModel.setFrameData(0, new char[][] { shown.toString().toCharArray() }, 0);
    }

    public final void confirmSelection() {
        if (currentState == STATE_PIN) {
            // An empty PIN does nothing; otherwise the connecting message shows and the
            // registration is queued with the nickname typed before.
            if (typedDigits.length != 0) {
                String pin = new String(typedDigits);
                connect();
                network.queueRegister(new String(regName), pin, this);
            }
        } else if (typedText.length != 0) {
            if (currentState == STATE_NAME) {
                // The name is kept, the score goes into the local table and lastScore is reset to
                // 0 before the scores are shown.
                setPlayerName(typedText);
                addBaseScore(typedText, lastScore);
                lastScore = 0;
                setSaveState(STORE_STATE);
                setMenuState(STATE_SCORES);
            } else {
                // After a nickname the PIN is asked, the entry starting from the nickname just
                // typed.
                regName = getNameChars(true);
                enterText(STATE_PIN, regName);
            }
        }
    }

    public final void onCancel() {
        // Cancel in name entry goes to the main menu, from any other entry to the online menu.
        setMenuState(currentState == STATE_NAME ? STATE_MAIN : STATE_ONLINE);
    }

    // ---- online

    // the connecting message shows before the request goes: the answer replaces it
    private void selectOnlineItem(int item) {
        // Items 1 and 4 open local screens; item 0 asks for a nickname, 2 sends a score, 3 loads
        // the high scores and any other item asks for a recommendation, each after the connecting
        // message.
        if (item == 1) {
            enterText(STATE_NICKNAME, new char[0]);
        } else if (item == 4) {
            answerText = text(T_RATE_PROMPT);
            setMenuState(STATE_RATING);
        } else {
            connect();
            if (item == 0) {
                network.queueNickname(this);
            } else if (item == 2) {
                // The score sent is the best over both tables and every level, so a quest best of
                // 1200 and a quick best of 1500 send 1500.
                int best = 0;
                for (int i = 0; i < levelCount; i++) {
                    best = Math.max(best, Math.max(bestScores[i], quickScores[i]));
                }
                network.queueSubmitScore(best, this);
            } else if (item == 3) {
                network.queueHighScores(this, Integer.parseInt(BaseMidlet.getInstance().getAppProperty("UNITYGAMEID").trim()), 0);
            } else {
                network.queueRecommend(this);
            }
        }
    }

    private void connect() {
        answerText = text(T_CONNECTING);
        setMenuState(STATE_MESSAGE);
    }

    // called on the network thread: the next frame shows the answer
    private void answer(int state, char[] text) {
        // The text is written before the volatile state, so the loop, which reads the state first,
        // also sees the new text.
        answerText = text;
        answerState = state;
    }

    private void showAnswer() {
        // The menu switches only while the player is still on the message or rating screen;
        // otherwise the answer text is kept and the state is dropped.
        if (answerState != -1) {
            if (screen == 5 && (currentState == STATE_MESSAGE || currentState == STATE_RATING)) {
                // On the rating screen the cursor stays where it was, and a rating answer rebuilds
                // the same screen.
                if (currentState == STATE_RATING) {
                    setMenuIndex(currentModel.getCurrentIndex());
                }
                setMenuState(answerState == STATE_RATING ? currentState : answerState);
            }
            answerState = -1;
            // a nickname may have come with it
            setSaveState(STORE_STATE);
        }
    }

    public final void onNicknameReceived(String nickname) {
        // The nickname is kept as the saved name, which the next save writes.
        savedName = nickname.toCharArray();
        answer(STATE_MESSAGE, joined(T_YOUR_NICKNAME, nickname));
    }

    public final void onNicknameFailed(int code) {
        answer(STATE_MESSAGE, text(T_NO_NICKNAME));
    }

    public final void onRegistered() {
        // The name registered becomes the saved name.
        savedName = regName;
        answer(STATE_MESSAGE, joined(T_REGISTERED, new String(regName)));
    }

    public final void onRegisterFailed(int code) {
        // Code -1 is shown as no connection, any other code as a name already taken.
        answer(STATE_MESSAGE, text(code == -1 ? T_NO_CONNECTION : T_TAKEN));
    }

    public final void onScoreSubmitted(String rank) {
        answer(STATE_MESSAGE, rank.toCharArray());
    }

    public final void onSubmitFailed() {
        answer(STATE_MESSAGE, text(T_NO_CONNECTION));
    }

    public final void onHighScoresLoaded(SpriteSheet table) {
        // A missing name list gives an empty table with no scores.
        String[] names = table.getNameList();
        char[][] chars = new char[names == null ? 0 : names.length][];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = names[i].toCharArray();
        }
        answer(STATE_ONLINE_SCORES, scoreLines((String) table.getSlot(1), chars, chars.length == 0 ? new int[0] : table.getIndexTable()));
    }

    public final void onHighScoresFailed() {
        answer(STATE_MESSAGE, text(T_NO_CONNECTION));
    }

    public final void onRatingPosted() {
        // Rating answers stay on the rating screen.
        answer(STATE_RATING, text(T_RATED));
    }

    public final void onRatingFailed() {
        answer(STATE_RATING, text(T_NO_CONNECTION));
    }

    public final void onRecommendReceived() {
        answer(STATE_MESSAGE, text(T_RECOMMENDED));
    }

    public final void onRecommendEmpty() {
        answer(STATE_MESSAGE, text(T_NO_CONNECTION));
    }

    // ---- boards (screens 9 and 13)

    public final void initLevels() {
        // Only the first level starts unlocked, with no best names or scores and nothing
        // completed.
        levelCount = LEVELS.length;
        levelUnlocked = new boolean[levelCount];
        levelUnlocked[0] = true;
        bestNames = new char[levelCount][0];
        bestScores = new int[levelCount];
        quickScores = new int[levelCount];
        completedLevels = 0;
        hasMore = true;
        levelFinished = false;
    }

    public final void resetBoard() {
        // Clears the board, any result waiting and the game screen.
        clearTurn();
        gameResult = 0;
        gameScreen = -1;
    }

    private int chapter() {
        // Capped at the last level, so completedLevels of 9 gives min(9, 8) / 3, chapter 2.
        return Math.min(completedLevels, levelCount - 1) / LEVELS_PER_CHAPTER;
    }

    public final void startBoard(int boardScreen, int last) {
        // A result still waiting is shown before the levels.
        if (gameResult != 0) {
            setMenuState(gameResult == 1 ? STATE_COMPLETE : STATE_OUT_OF_CARDS);
        } else {
            showBoard();
        }
    }

    // the chapter's story the first time, else the levels
    private void showBoard() {
        // The first quest visit to a chapter shows its story once and marks the chapter as seen.
        int chapter = chapter();
        if (getCurrentScreen() == 9 && !getUnlockedFlags()[chapter]) {
            getUnlockedFlags()[chapter] = true;
            setSaveState(STORE_STATE);
            setMenuState(STATE_STORY);
        } else {
            // The quest cursor goes to the chapter's next level, so 4 completed gives item 1;
            // quick play goes to the last level played.
            setMenuIndex(getCurrentScreen() == 9 ? Math.min(completedLevels, levelCount - 1) % LEVELS_PER_CHAPTER : Math.max(lastLevel, 0));
            setMenuState(STATE_LEVELS);
        }
    }

    public final SpriteSheet buildBoardModel(int state) {
        boolean quest = getCurrentScreen() == 9;
        if (state == STATE_LEVELS) {
            // The quest lists only the current chapter's levels, quick play all of them.
            int first = quest ? chapter() * LEVELS_PER_CHAPTER : 0;
            int last = quest ? first + LEVELS_PER_CHAPTER : levelCount;
            initDialog(state, 0, text(quest ? T_CHAPTER + chapter() : T_QUICK), -2, -1, getOkLabel(), getBackLabel());
            for (int i = first; i < last; i++) {
                StringBuffer item = new StringBuffer().append(joined(T_LEVEL, new Integer(i + 1)));
                // Locked levels stay in the list with a locked mark.
                if (!levelUnlocked[i]) {
                    item.append(" (").append(text(T_LOCKED)).append(')');
                }
                addCharLayer(state, i, item.toString().toCharArray(), null, -1);
            }
            return finishBuild();
        }
        // the story page, and the level complete and out of cards pages with their pictures
        int status = state == STATE_STORY ? 2 : state == STATE_COMPLETE ? 3 : 4;
        // The story page shows the chapter's text; the result pages show their text above the
        // score line.
        char[] body = state == STATE_STORY ? longText(L_STORY + chapter()) : joined(T_SCORE, new Integer(lastScore));
        if (state != STATE_STORY) {
            body = (new String(longText(state == STATE_COMPLETE ? L_COMPLETE : L_OUT_OF_CARDS)) + "\n" + new String(body)).toCharArray();
        }
        initDialog(state, status, null, -2, -3, getOkLabel(), null);
        addCharLayer(state, 0, body, null, -1);
        // The tag holds the chapter for the story, 4 for a completed level and 3 for running out
        // of cards.
        finishBuild().setTag(new Integer(state == STATE_STORY ? chapter() : state == STATE_COMPLETE ? 4 : 3));
        if (state == STATE_STORY) {
            currentModel.setOffset(1500);
        }
        return currentModel;
    }

    public final void selectBoardItem(SpriteSheet model, int state) {
        if (state == STATE_LEVELS) {
            int level = model.getCurrentCount();
            // A locked level only plays the mismatch sound; an open one starts at its one-based
            // number on screen 11 for the quest or 15 for quick play.
            if (levelUnlocked[level]) {
                resetProgress(level + 1, 0);
                setScreen(getCurrentScreen() == 9 ? 11 : 15);
            } else {
                playTrack(SOUND_MISMATCH);
            }
        } else if (state == STATE_STORY) {
            pageTurn.start(1, 0, 0, true);
            showBoard();
        } else {
            gameResult = 0;
            // A score above the table's last entry asks for a name; with an empty table of zeros
            // any positive score qualifies.
            if (lastScore > scores[scores.length - 1]) {
                setScreen(5);
                enterText(STATE_NAME, getPlayerName());
            } else {
                pageTurn.start(1, 0, 0, true);
                showBoard();
            }
        }
    }

    public final void changeBoardItem(SpriteSheet model, int state, Object item) {
        // Back from a board returns to menu screen 5.
        setScreen(5);
    }

    public final void tickBoard(int delta) {
        pageTurn.advance();
    }

    // ---- the game (screens 8 and 12, in-game menu 7)

    public final SpriteSheet buildGameModel(int state) {
        // The item order matches the cases of selectGameItem.
        initDialog(state, -2, null, -2, -1, getOkLabel(), getBackLabel());
        addCharLayer(state, 0, text(T_RESUME), null, -1);
        addCharLayer(state, 1, text(T_RESTART), null, -1);
        addCharLayer(state, 2, text(musicPlaying ? T_MUSIC_ON : T_MUSIC_OFF), null, -1);
        addCharLayer(state, 3, text(T_MAIN_MENU), null, -1);
        return finishBuild();
    }

    public final void selectGameItem(SpriteSheet model, int state) {
        // Resume returns to the game screen, restart deals again, music toggles with the cursor
        // kept on it and the last item goes to screen 4.
        switch (model.getCurrentCount()) {
            case 0:
                setScreen(gameScreen);
                break;
            case 1:
                restartLevel();
                break;
            case 2:
                toggleMusic(state, 2);
                break;
            default:
                setScreen(4);
        }
    }

    // the in-game menu's soft keys: Back resumes
    public final void changeGameItem(int state, Object label) {
        // Either soft key returns to the game.
        setScreen(gameScreen);
    }

    public final boolean prepareGame(int action) {
        switch (action) {
            // Action 9 drops the menu backdrop and asks for garbage collection; 14 builds the
            // board backdrop, 5 deals and any other action resets the score, streak and cursor.
            case 9:
                // the menu backdrop makes room for the game's
                backdropImage = null;
                System.gc();
                break;
            case 14:
                backdropImage = makeBackdrop(true);
                break;
            case 5:
                deal();
                break;
            default:
                gameScore = 0;
                streak = 0;
                column = COLUMNS / 2;
                showAll = false;
                // The first message names the level being started.
                gameMessage = joined(T_LEVEL, new Integer(gameLevel));
                savedLeftSoftKey = getMenuTitle();
                savedRightSoftKey = null;
        }
        return true;
    }

    private void deal() {
        // gameLevel must be 1 to 9 here.
        int[] level = LEVELS[gameLevel - 1];
        int[] deck = new int[52];
        for (int i = 0; i < deck.length; i++) {
            deck[i] = i;
        }
        // Each card swaps with a random card at or below its position, so every order of the deck
        // is equally likely.
        for (int i = deck.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int card = deck[i];
            deck[i] = deck[j];
            deck[j] = card;
        }
        int next = 0;
        cards = new int[COLUMNS][];
        // Column cards come first, then the stock; level 1 deals deck[0] to deck[14] into the
        // columns and deck[15] to deck[42] into the stock.
        for (int c = 0; c < COLUMNS; c++) {
            cards[c] = new int[level[c]];
            for (int r = 0; r < level[c]; r++) {
                cards[c][r] = deck[next++];
            }
        }
        stock = new int[level[COLUMNS]];
        for (int i = 0; i < stock.length; i++) {
            stock[i] = deck[next++];
        }
        // The first stock card starts the waste, leaving 27 to draw on level 1.
        waste = stock[0];
        stockPos = 1;
        // Screen 11 leads to game screen 8, the quest; anything else to screen 12.
        gameScreen = getCurrentScreen() == 11 ? 8 : 12;
    }

    public final void setGameMode(int mode) {
        gameMode = mode;
        // Mode 1 shows the cards one by one from none; any other mode shows them all.
        dealt = mode == 1 ? 0 : Integer.MAX_VALUE;
    }

    public final void abandonGame() {
        // Drops any pending pause or restore and any running end countdown.
        restorePending = false;
        pauseRequested = false;
        endTimer = 0;
    }

    public final void suspendBoard() {
        startTrack(2);
    }

    public final void resumeGame() {
        startTrack(4);
    }

    public final void clearLevel() {
        gameScore = 0;
        streak = 0;
    }

    public final void clearBoard() {
        cards = null;
        stock = null;
    }

    public final void clearTurn() {
        clearBoard();
        endTimer = 0;
        gameMessage = null;
    }

    public final void refreshLayout() {
        resetStack();
        initLayout();
    }

    public final void startGame() {
        // Plays the last level played again, or level 1; a last level index of 2 starts level 3.
        resetProgress(Math.max(lastLevel, 0) + 1, 0);
        setScreen(11);
    }

    public final void pauseGame() {
        // Only the two game screens open the in-game menu.
        if (getCurrentScreen() == 8 || getCurrentScreen() == 12) {
            setScreen(7);
        }
    }

    public final void restartLevel() {
        // From the in-game menu, actions 5 and 11 are queued to deal again; otherwise the last
        // level played restarts.
        if (getCurrentScreen() == 7) {
            queueAction(5);
            queueAction(11);
        } else {
            resetProgress(Math.max(lastLevel, 0) + 1, 0);
        }
        // Quick play returns through screen 15, the quest through 11.
        setScreen(gameScreen == 12 ? 15 : 11);
    }

    public final void showCards() {
        showAll = true;
    }

    public final void clearMessageArea() {
        gameMessage = null;
    }

    private int bottomRow(int c) {
        // Cards are only played from the bottom, so played slots form a run at the end; an empty
        // column gives -1.
        int row = cards[c].length - 1;
        while (row >= 0 && cards[c][row] == -1) {
            row--;
        }
        return row;
    }

    // one rank above or below, the king and the ace next to each other
    private static boolean isNeighbour(int card, int other) {
        // Adding 13 keeps the distance non-negative: an ace and a king give 1, while two cards of
        // the same rank give 0 and are not neighbours.
        int distance = (card / 4 - other / 4 + 13) % 13;
        return distance == 1 || distance == 12;
    }

    public final void tickGame(int delta) {
        // A pause request or the left soft key opens the in-game menu before anything else
        // happens.
        if (pauseRequested || isKeyPressed(KEY_SOFT_LEFT)) {
            pauseRequested = false;
            pauseGame();
            return;
        }
        if (restorePending) {
            restorePending = false;
            playTrack(SOUND_MOVE_BACK);
        }
        if (gameMode == 1) {
            // the first frames deal the cards
            if (dealt == 0) {
                // The deal sound plays once, on the deal's first frame.
                playTrack(SOUND_DEAL);
            }
            int total = 0;
            for (int c = 0; c < COLUMNS; c++) {
                total += cards[c].length;
            }
            // One more card shows each frame, so the 15 cards of level 1 take 15 frames, about one
            // second.
            if (++dealt >= total) {
                setGameMode(0);
            }
            return;
        }
        if (endTimer > 0) {
            // The 1500 ms countdown closes the board after about 23 frames, going to screen 10
            // from the quest or 14 from quick play.
            endTimer -= delta;
            if (endTimer <= 0) {
                setScreen(gameScreen == 8 ? 10 : 14);
            }
            return;
        }
        int col = column;
        // Left and right move the cursor and digits 1 to 7 pick a column directly, a digit winning
        // over the arrows; the result wraps, so left from column 0 goes to 6.
        if (isKeyPressed(KEY_LEFT)) {
            col--;
        }
        if (isKeyPressed(KEY_RIGHT)) {
            col++;
        }
        for (int i = 1; i <= COLUMNS; i++) {
            if (isKeyPressed(i)) {
                col = i - 1;
            }
        }
        col = (col + COLUMNS) % COLUMNS;
        if (col != column) {
            column = col;
            playTrack(SOUND_CURSOR);
        }
        // Fire plays a card; down or 0 draws one only when fire is not pressed.
        if (isKeyPressed(KEY_FIRE)) {
            playCard();
        } else if (isKeyPressed(KEY_DOWN) || isKeyPressed(0)) {
            drawCard();
        }
    }

    private void playCard() {
        int row = bottomRow(column);
        // Three plays in a row score 100, 200 and 300, 600 together.
        if (row >= 0 && isNeighbour(cards[column][row], waste)) {
            waste = cards[column][row];
            cards[column][row] = -1;
            streak++;
            gameScore += 100 * streak;
            playTrack(SOUND_PLAY);
            checkEnd();
        } else {
            playTrack(SOUND_MISMATCH);
        }
    }

    private void drawCard() {
        // Drawing ends the streak; with the stock empty only the mismatch sound plays.
        if (stockPos < stock.length) {
            waste = stock[stockPos++];
            streak = 0;
            playTrack(SOUND_DRAW);
            checkEnd();
        } else {
            playTrack(SOUND_MISMATCH);
        }
    }

    private void checkEnd() {
        boolean cleared = true;
        boolean playable = false;
        // Only the bottom card of each column can be played, so only bottom cards are checked.
        for (int c = 0; c < COLUMNS; c++) {
            int row = bottomRow(c);
            if (row >= 0) {
                cleared = false;
                playable |= isNeighbour(cards[c][row], waste);
            }
        }
        if (cleared) {
            // Clearing the board adds 500 for each card left in the stock, so 5 left add 2500.
            gameScore += 500 * (stock.length - stockPos);
            endGame(true);
        } else if (!playable && stockPos == stock.length) {
            endGame(false);
        }
    }

    private void endGame(boolean won) {
        int level = gameLevel - 1;
        // lastLevel becomes the zero-based index of the level just played, won or lost.
        lastScore = gameScore;
        gameResult = won ? 1 : 2;
        levelFinished = won;
        lastLevel = level;
        // A quest win unlocks the next level, raises completedLevels only if it grows and may set
        // a new best; a quick-play win can only raise that level's quick best, and a loss records
        // no score.
        if (won && gameScreen == 8) {
            if (level + 1 < levelCount) {
                levelUnlocked[level + 1] = true;
            }
            completedLevels = Math.max(completedLevels, level + 1);
            hasMore = completedLevels < levelCount;
            if (gameScore > bestScores[level]) {
                bestScores[level] = gameScore;
                bestNames[level] = getPlayerName();
            }
        } else if (won && gameScore > quickScores[level]) {
            quickScores[level] = gameScore;
        }
        gameMessage = longText(won ? L_COMPLETE : L_OUT_OF_CARDS);
        playTrack(won ? SOUND_WIN : SOUND_LOST);
        // The state store is saved, and the countdown before the board closes starts.
        setSaveState(STORE_STATE);
        endTimer = 1500;
    }

    public final void drawScreen(Graphics g) {
        SpriteSheet sheet = getWildCardElements();
        // The backdrop is drawn first, anchored top-left.
        g.drawImage(backdropImage, 0, 0, 20);
        int cellWidth = frameSize(sheet, 2, 2);
        int cellHeight = frameSize(sheet, 2, 3);
        int left = (screenWidth - COLUMNS * cellWidth) / 2;
        for (int c = 0; c < COLUMNS; c++) {
            for (int r = 0; r < cards[c].length; r++) {
                // Every slot of a column gets a frame, 2 for a card still there and 3 for one
                // played.
                sheet.drawFrame(g, cards[c][r] == -1 ? 3 : 2, -1, left + c * cellWidth, BOARD_Y + r * cellHeight);
            }
        }
        int shown = 0;
        for (int c = 0; c < COLUMNS; c++) {
            int bottom = bottomRow(c);
            for (int r = 0; r <= bottom; r++) {
                // During the deal only the first dealt cards are drawn, counted column by column;
                // the bottom card is face up, and every card when showAll is set.
                if (cards[c][r] != -1 && shown++ < dealt) {
                    drawCard(g, cards[c][r], r == bottom || showAll, left + c * cellWidth + 2, BOARD_Y + r * cellHeight - 3);
                }
            }
        }
        // The cursor marker sits below five rows, the most any level deals into a column.
        int y = BOARD_Y + 5 * cellHeight + 8;
        sheet.drawFrame(g, 4, -1, left + column * cellWidth, y);
        y += 12;
        // The face-down stock sits left of centre with its count below, the waste card right of
        // centre.
        int x = screenWidth / 2 - getCardWidth() - 8;
        drawCard(g, -1, false, x, y);
        drawCard(g, waste, true, screenWidth / 2 + 8, y);
        g.setColor(16777215);
        drawLine(g, gameFont, new StringBuffer().append(stock.length - stockPos).toString().toCharArray(), x + getCardWidth() / 2, y + frameSize(sheet, 0, 3) + 2);
        // The top line shows the level, the score and the streak as "x" followed by the count.
        drawLine(g, gameFont, new StringBuffer().append(joined(T_LEVEL, new Integer(gameLevel))).append("   ").append(joined(T_SCORE, new Integer(gameScore))).append("   x").append(streak).toString().toCharArray(), screenWidth / 2, 6);
        if (gameMessage != null) {
            // A message shows just above the bottom bar in the hint font.
            drawLine(g, getHintSprite(), gameMessage, screenWidth / 2, screenHeight - getBottomBar() - getHintSprite().getCharHeight() - 4);
        }
        paintHeaderFooter(g, (char[]) leftSoftKey, (char[]) rightSoftKey);
    }

    private static void drawLine(Graphics g, SpriteSheet font, char[] line, int x, int y) {
        // Anchor 17 centres the text horizontally about x, with y as its top.
        font.drawText(g, line, 0, line.length, x, y, 17);
    }

    private void drawCard(Graphics g, int card, boolean faceUp, int x, int y) {
        // Frame 0 is a face-up card and frame 1 a face-down one.
        getWildCardElements().drawFrame(g, faceUp ? 0 : 1, -1, x, y);
        if (faceUp) {
            // Card 37 shows "10" with suit character 1, drawn red; the rank sits at the top left
            // with the suit under it.
            char[] rank = RANKS[card / 4].toCharArray();
            char[] suit = { SUITS.charAt(card % 4) };
            g.setColor(card % 4 == 1 || card % 4 == 2 ? 13369344 : 0);
            gameFont.drawText(g, rank, 0, rank.length, x + 3, y + 2, 20);
            gameFont.drawText(g, suit, 0, 1, x + 3, y + 3 + gameFont.getCharHeight(), 20);
        }
    }
}
