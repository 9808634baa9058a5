/*
 * Full-screen game canvas that runs a menu-style state machine, keypad text and digit entry, and a
 * small stack of scroll and cursor states. A subclass calls updateInput once per frame with the
 * elapsed time. It moves the cursor on the top stack level, handles multi-tap or digit typing
 * while the current model has an entry status, sends fire and soft keys to enterState or to
 * subclass callbacks, and fires two timers set by the model. Models either come from loadModel
 * through enterState or are built with initDialog, then addCharLayer, then finishBuild, in that
 * order. Drawing, key tests and lookups are left to the abstract methods.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameCanvasBase extends GameCanvas {
    // Each stack level keeps its scroll state in eight consecutive shorts.
    private static final int STATE_SIZE = 8;
    /**
     * Highest stack index. A push beyond it reuses the top level, so there are five levels (0 to
     * 4) and stateSlots holds 40 shorts.
     */
    private static final int MAX_STACK = 4;
    /**
     * Model statuses that put updateInput into multi-tap text entry or digit entry. In both, up
     * confirms, down cancels and left deletes.
     */
    private static final int STATUS_TEXT_ENTRY = -4;
    private static final int STATUS_DIGIT_ENTRY = -5;

    /**
     * Key codes passed to isKeyPressed. During entry, codes 0 to 9 stand for the number keys, and
     * these codes lie above that range.
     */
    static final int KEY_FIRE = 14;
    static final int KEY_UP = 15;
    static final int KEY_DOWN = 16;
    static final int KEY_LEFT = 17;
    static final int KEY_RIGHT = 18;
    static final int KEY_SOFT_LEFT = 21;
    static final int KEY_SOFT_RIGHT = 22;

    /**
     * Offsets within a level. 0 is the cursor position, 1 the step, 2 the highest position
     * reachable one place at a time (total minus step), 3 the visible count, 4 the total, 5 the
     * previous position, 6 the horizontal flag and 7 the list flag.
     */
    private static final int STATE_POS = 0;
    private static final int STATE_INC = 1;

    /**
     * Second entry of the 0 key group, reached by pressing 0 twice during text entry.
     */
    private static final char CHAR_CLEAR = '_';

    private SpriteSheet screenBuilder;
    private short[] stateSlots;
    /**
     * Time since the last number-key press in text entry, in the same unit as updateInput's delta.
     * Past 1000 the multi-tap cycle ends.
     */
    private int idleTicks;
    /**
     * Time since timer A last fired or the state was entered, checked against entry 5 of model
     * slot 0. secondTimer does the same for timer B with entry 6.
     */
    private long frameTimer;
    /**
     * Top of the scroll stack, or -1 after resetStack. The accessors that do not check for -1
     * would read index -8 and up, so a level must be pushed before they are used.
     */
    private int stackIndex;
    /**
     * Position within the current key's letter group while cycling.
     */
    private int cycleIndex;
    private long secondTimer;
    /**
     * Set by the first press of a new key group and cleared by the idle timeout; isNameReady
     * reports it.
     */
    private boolean multiTapActive;
    /**
     * Entries queued by addCharLayer in alternating order: a char table, then an int[] holding its
     * frame value and index entry.
     */
    private Vector pendingLayers;
    /**
     * Key group whose letter is being cycled, or -1 when the next press must append a new letter.
     */
    int lastKeyGroup;

    public int screenWidth;
    public int screenHeight;

    /**
     * Multi-tap letter groups indexed by number key, filled by initKeypadData, which must run
     * before any text or digit entry.
     */
    public char keypadLetters[][];
    public char digitChars[];

    /**
     * Entered text. Each change either swaps in a new array of exact size or rewrites the last
     * slot, so length is always the character count.
     */
    public char typedText[];
    public char typedDigits[];

    /**
     * Entry limits, set to 15 letters and 10 digits by initKeypadData.
     */
    public int maxTextLength;
    public int maxDigits;

    /**
     * Model shown and driven by updateInput; enterState and finishBuild replace it.
     */
    public SpriteSheet currentModel;
    /**
     * State index last passed to enterState; finishBuild does not change it.
     */
    public int currentState;

    /**
     * Pushes a scroll level and starts it at position 0. The step is contentSize divided by
     * visible using integer division. For example, contentSize 100, total 20 and visible 10 give
     * step 10 and a stepwise limit of 20 - 10 = 10. With visible 0, both values are 0, which
     * avoids dividing by zero. At the depth limit, the top level is overwritten instead of the
     * stack growing.
     */
    public final void pushState(int contentSize, int total, int visible, int horizontal, boolean isList) {
        stackIndex = Math.min(stackIndex + 1, MAX_STACK);
        int base = stackIndex * STATE_SIZE;

        if (visible != 0) {
            short increment = (short) (contentSize / visible);
            stateSlots[base + STATE_INC] = increment;
            stateSlots[base + 2] = (short) (total - increment);
        } else {
            stateSlots[base + STATE_INC] = 0;
            stateSlots[base + 2] = 0;
        }

        stateSlots[base + 3] = (short) visible;
        stateSlots[base + 4] = (short) total;
        stateSlots[base + STATE_POS] = 0;
        stateSlots[base + 5] = 0;
        stateSlots[base + 6] = (short) horizontal;
        stateSlots[base + 7] = (short) (isList ? 1 : 0);
    }

    /**
     * Never goes below level 0; only resetStack empties the stack.
     */
    public final void popStack() {
        stackIndex = Math.max(stackIndex - 1, 0);
    }

    /**
     * Empties the stack and zeroes every level. It must run before the first pushState, because
     * stateSlots is only created here.
     */
    public final void resetStack() {
        stackIndex = -1;
        stateSlots = new short[(MAX_STACK + 1) * STATE_SIZE];
    }

    public final int getCurrentStep() {
        return stateSlots[stackIndex * STATE_SIZE + STATE_INC];
    }

    /**
     * Position times the visible count; position 2 with 10 visible gives 20.
     */
    public final int currentStackProduct() {
        int base = stackIndex * STATE_SIZE;
        return stateSlots[base + STATE_POS] * stateSlots[base + 3];
    }

    public final int getCurrentPosition() {
        return stateSlots[stackIndex * STATE_SIZE + STATE_POS];
    }

    public final void setCurrentPosition(int pos) {
        stateSlots[stackIndex * STATE_SIZE + STATE_POS] = (short) pos;
    }

    /**
     * Clears the current model to no status, no char table, no frames and reset extents, and drops
     * any layers queued by addCharLayer. Frames use -3 here, while initDialog stores -2 when it is
     * asked for no frame.
     */
    public final void resetInputState() {
        pendingLayers = null;
        currentState = 0;
        currentModel.setStatus(-1);
        currentModel.setCharTable(null);
        currentModel.setPrimaryFrame(null, -3);
        currentModel.setAltFrame(null, -3);
        currentModel.setOffset(-1);
        currentModel.setExtent(-1);
        currentModel.resetPosition();
    }
    
    /**
     * Every constructor chains down to here and ignores its arguments. Key events are delivered
     * because GameCanvas gets false, and full-screen mode is set before any size is read.
     */
    public GameCanvasBase(boolean suppressKeyEvents, boolean arg2) {
        super(false);
        setFullScreenMode(true);
    }

    public GameCanvasBase(boolean arg1) {
        this(false, false, false, false);
    }

    /**
     * Chain order: no arguments, then one, four, three and two booleans.
     */
    public GameCanvasBase() {
        this(false);
    }

    /**
     * Reads the size after the chained call has switched to full screen, so the values cover the
     * whole display.
     */
    public GameCanvasBase(boolean arg1, boolean arg2, boolean arg3) {
        this(false, false);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public GameCanvasBase(boolean arg1, boolean arg2, boolean arg3, boolean arg4) {
        this(false, false, false);
        // Starts with no key group, so the first letter press appends.
        lastKeyGroup = -1;
    }

    /**
     * Queues a repaint and blocks until pending paints have been processed.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }
    
    /**
     * Gives initLayout a new, empty currentModel to work on.
     */
    public final void resetModel() {
        currentModel = new SpriteSheet(false);
        initLayout();
    }

    public abstract void initLayout();

    public abstract char[][] toCharTable(char[] chars, char[][] outer, int status);

    public abstract void applyData(Object data);

    public abstract void applyModel(SpriteSheet model, int stateIdx);

    /**
     * Switches to a state. It zeroes both timers, loads the state's model, then passes model slot
     * 4 to onSelectedObject and slot 5 to applyData, in that order. When updateInput calls this
     * mid-frame, the rest of that frame works on the new model.
     */
    public final synchronized void enterState(int stateIdx) {
        currentState = stateIdx;
        frameTimer = 0L;
        secondTimer = 0L;
        currentModel = loadModel(stateIdx);
        onSelectedObject(currentModel.getSlot(4));
        applyData(currentModel.getSlot(5));
    }

    public abstract SpriteSheet loadModel(int stateIdx);

    public abstract void paintModel(Graphics g, SpriteSheet model, int stateIdx);

    public final void paintCurrent(Graphics g) {
        paintModel(g, currentModel, currentState);
    }

    public abstract void onSelectedObject(Object obj);

    public abstract boolean isKeyPressed(int keyCode);

    /**
     * Moves forward by one step and stores the old position in slot 5. It moves only while the
     * position is below total - step, and it is capped at total - 1. With total 20 and step 10,
     * position 0 becomes 10, and 10 stays at 10.
     */
    public final void advanceCursor() {
        int base = stackIndex * STATE_SIZE;
        short pos = stateSlots[base + STATE_POS];
        short bound = stateSlots[base + 4];
        short step = stateSlots[base + STATE_INC];

        stateSlots[base + 5] = pos;
        if (pos < bound - step) {
            pos = (short) Math.min(pos + step, bound - 1);
        }
        stateSlots[base + STATE_POS] = pos;
    }

    /**
     * Handles at most one key per call, in priority order: forward, back, then fire in list mode.
     * Forward moves one place up to the stepwise limit in slot 2, back moves one place down to 0,
     * and fire pages by the step up to total - 1. Slot 5 gets the position before the move; if no
     * key applies, it keeps its earlier value.
     */
    public final void updateCursor() {
        if (stackIndex == -1) {
            return;
        }
        int base = stackIndex * STATE_SIZE;
        
        boolean horizontal = stateSlots[base + 6] == 1;
        short pos = stateSlots[base + STATE_POS];
        int minPos = stateSlots[base + 2];
        short oldPos = stateSlots[base + 5];
        short total = stateSlots[base + 4];
        short step = stateSlots[base + STATE_INC];
        boolean listMode = stateSlots[base + 7] == 1;
        int newPos;

        // Vertical levels use down and up, horizontal ones right and left. Slot 6 must be exactly
        // 1 for a level to count as horizontal.
        if (isKeyPressed(horizontal ? KEY_RIGHT : KEY_DOWN)) {
            if (pos >= minPos) {
                oldPos = pos;
            } else {
                newPos = pos + 1;
                oldPos = pos;
                pos = (short) Math.min(newPos, minPos);
            }
        } else if (isKeyPressed(horizontal ? KEY_LEFT : KEY_UP)) {
            newPos = pos - 1;
            oldPos = pos;
            pos = (short) Math.max(newPos, 0);
        } else if (listMode && isKeyPressed(KEY_FIRE)) {
            // Page forward by one screenful of items.
            if (pos >= total - step) {
                oldPos = pos;
            } else {
                // With total 20 and step 10, position 3 pages to min(13, 19) = 13, while positions
                // 10 and above do not page.
                newPos = pos + step;
                oldPos = pos;
                pos = (short) Math.min(newPos, total - 1);
            }
        }
        stateSlots[base + 5] = oldPos;
        stateSlots[base + STATE_POS] = pos;
    }

    public abstract void onTimerA(int stateIdx);

    public abstract void onTimerB(int stateIdx);

    public abstract Object getSelectedItem();

    public abstract Object getAltSelectedItem();

    /**
     * Sets up the multi-tap groups, where entry i lists what number key i cycles through: capitals
     * first, then lower case, then the digit itself. Key 1 has only '1'. Also empties both buffers
     * and sets the limits.
     */
    public final void initKeypadData() {
        digitChars = "0123456789".toCharArray();
        keypadLetters = new char[][] {
            { '0', CHAR_CLEAR }, 
            { '1' }, 
            { 'A', 'B', 'C', 'a', 'b', 'c', '2' }, 
            { 'D', 'E', 'F', 'd', 'e', 'f', '3' }, 
            { 'G', 'H', 'I', 'g', 'h', 'i', '4' }, 
            { 'J', 'K', 'L', 'j', 'k', 'l', '5' }, 
            { 'M', 'N', 'O', 'm', 'n', 'o', '6' }, 
            { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7' }, 
            { 'T', 'U', 'V', 't', 'u', 'v', '8' }, 
            { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' }
        };
        typedText = new char[0];
        typedDigits = new char[0];
        maxDigits = 10;
        maxTextLength = 15;
    }

    /**
     * Drops the last letter and clears the key group, so the next press starts a new letter
     * instead of rewriting the letter before it. Returns false, removing nothing, when the text is
     * empty.
     */
    public final boolean backspaceText() {
        if (typedText.length != 0) {
            char[] arr = new char[typedText.length - 1];
            System.arraycopy(typedText, 0, arr, 0, typedText.length - 1);
            typedText = arr;
            onTextChanged();
            cycleIndex = 0;
            lastKeyGroup = -1;
            return true;
        }
        return false;
    }

    /**
     * Same as backspaceText for digits, which have no cycle state to reset.
     */
    public final boolean backspaceDigits() {
        if (typedDigits.length != 0) {
            char[] arr = new char[typedDigits.length - 1];
            System.arraycopy(typedDigits, 0, arr, 0, typedDigits.length - 1);
            typedDigits = arr;
            onTextChanged();
            return true;
        }
        return false;
    }

    public abstract void onTextChanged();

    /**
     * True when no level is pushed or the top level is at position 0.
     */
    public final boolean isAtStart() {
        if (stackIndex != -1) {
            return stateSlots[stackIndex * STATE_SIZE] == 0;
        }
        return true;
    }

    /**
     * True once the position reaches total - step, where advanceCursor and list paging stop. Total
     * 20 and step 10 give true from 10 on.
     */
    public final boolean isAtEnd() {
        if (stackIndex != -1) {
            int base = stackIndex * STATE_SIZE;
            return stateSlots[base + STATE_POS] >= stateSlots[base + 4] - stateSlots[base + STATE_INC];
        }
        return true;
    }

    /**
     * True while a multi-tap cycle is in progress or the text has reached maxTextLength.
     */
    public final boolean isNameReady() {
        return multiTapActive || typedText.length >= maxTextLength;
    }

    /**
     * Looks up the current item in model slot 3, an int[] of target states indexed by
     * getCurrentIndex. -1 means the item is handled in place by onItemSelected; any other value is
     * the state to enter.
     */
    private void selectByIndex() {
        int sel = ((int[]) currentModel.getSlot(3))[currentModel.getCurrentIndex()];
        if (sel == -1) {
            onItemSelected(currentModel, currentState);
            return;
        }
        enterState(sel);
    }

    public abstract void confirmSelection();

    public abstract void onCancel();

    public abstract void onItemChanged(SpriteSheet arg1, int arg2, Object obj);

    public abstract void onItemSelected(SpriteSheet model, int stateIdx);

    /**
     * Per-frame step, where delta is the elapsed time and the timeouts and the 1000 idle limit use
     * the same unit. The steps run in a fixed order: cursor, text entry, digit entry, frame
     * stepping, fire and soft keys, then timers. A handler that calls enterState replaces
     * currentModel, so later steps in the same call see the new model.
     */
    public final void updateInput(int delta) {
        // A model with status -2 turns off cursor movement.
        if (currentModel.getStatus() != -2) {
            updateCursor();
        }

        if (currentModel.getStatus() == STATUS_TEXT_ENTRY) {
            if (isKeyPressed(KEY_UP)) {
                confirmSelection();
            } else if (isKeyPressed(KEY_DOWN)) {
                onCancel();
            } else if (isKeyPressed(KEY_LEFT)) {
                backspaceText();
            } else {
                // Multi-tap entry: pressing the same key again cycles through its letters.
                for (int i = 0; i < keypadLetters.length; i++) {
                    if (isKeyPressed(i)) {
                        // A key other than the last one appends its group's first letter, so
                        // pressing 2 adds 'A'. When the text is full the press is ignored and
                        // lastKeyGroup keeps its old value.
                        if (lastKeyGroup != i) {
                            if (typedText.length < maxTextLength) {
                                lastKeyGroup = i;
                                cycleIndex = 0;
                                multiTapActive = true;
                                char c = keypadLetters[i][0];
                                if (typedText.length < maxTextLength) {
                                    char[] newText = new char[typedText.length + 1];
                                    System.arraycopy(typedText, 0, newText, 0, typedText.length);
                                    newText[typedText.length] = c;
                                    typedText = newText;
                                }
                                onTextChanged();
                            }
                        } else {
                            // Pressing the same key again cycles within its group and rewrites the
                            // last letter: 2, 2, 2 gives 'A', then 'B', then 'C'. After the
                            // group's last entry it wraps to the first.
                            cycleIndex = (cycleIndex + 1) % keypadLetters[lastKeyGroup].length;
                            char c = keypadLetters[lastKeyGroup][cycleIndex];
                            typedText[typedText.length - 1] = c;
                            onTextChanged();
                        }
                        // A recognized number-key press restarts the idle count, which the delta
                        // added below then moves on.
                        idleTicks = 0;
                    }
                }
                // After more than 1000 units without a press, the cycle ends, so pressing the same
                // key appends a new letter instead of changing the last one. This check runs on
                // every text-entry frame that is not a confirm, cancel or delete press.
                idleTicks += delta;
                if (idleTicks > 1000) {
                    idleTicks = 0;
                    lastKeyGroup = -1;
                    cycleIndex = 0;
                    multiTapActive = false;
                    onTextChanged();
                }
            }
        }

        if (currentModel.getStatus() == STATUS_DIGIT_ENTRY) {
            if (isKeyPressed(KEY_UP)) {
                confirmSelection();
            } else if (isKeyPressed(KEY_DOWN)) {
                onCancel();
            } else if (isKeyPressed(KEY_LEFT)) {
                backspaceDigits();
            } else {
                // Number key i appends digitChars[i]. Once maxDigits is reached, presses are
                // dropped but onTextChanged still runs.
                for (int i = 0; i < digitChars.length; i++) {
                    if (isKeyPressed(i)) {
                        char c = digitChars[i];
                        if (typedDigits.length < maxDigits) {
                            char[] newDigits = new char[typedDigits.length + 1];
                            System.arraycopy(typedDigits, 0, newDigits, 0, typedDigits.length);
                            newDigits[typedDigits.length] = c;
                            typedDigits = newDigits;
                        }
                        onTextChanged();
                    }
                }
            }
        }

        // Outside the entry modes, down and up step the model's frames; in the entry modes these
        // keys confirm and cancel instead.
        if (currentModel.getStatus() != STATUS_TEXT_ENTRY && 
            currentModel.getStatus() != STATUS_DIGIT_ENTRY && isKeyPressed(KEY_DOWN)) {
            currentModel.nextFrameStep();
        }
        if (currentModel.getStatus() != STATUS_TEXT_ENTRY && 
            currentModel.getStatus() != STATUS_DIGIT_ENTRY && isKeyPressed(KEY_UP)) {
            currentModel.prevFrame();
        }

        // Fire selects the current item whatever the status. A soft key asks the subclass for an
        // item and looks it up with indexOfSlot: -2 acts like fire, -1 goes to onItemChanged, and
        // any other value is the state to enter. A null item does nothing.
        if (isKeyPressed(KEY_FIRE)) {
            selectByIndex();
        } else if (isKeyPressed(KEY_SOFT_LEFT)) {
            Object sel = getSelectedItem();
            if (sel != null) {
                int stateIdx = currentModel.indexOfSlot(sel);
                if (stateIdx == -2) {
                    selectByIndex();
                } else if (stateIdx == -1) {
                    onItemChanged(currentModel, currentState, sel);
                } else {
                    enterState(stateIdx);
                }
            }
        } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
            Object alt = getAltSelectedItem();
            if (alt != null) {
                int stateIdx = currentModel.indexOfSlot(alt);
                if (stateIdx == -2) {
                    selectByIndex();
                } else if (stateIdx == -1) {
                    onItemChanged(currentModel, currentState, alt);
                } else {
                    enterState(stateIdx);
                }
            }
        }

        // Both timers add delta each frame. Entries 5 and 6 of model slot 0 hold the timeouts for
        // A and B, and -1 turns a timer off. A timer is zeroed when it fires, dropping any time
        // beyond the timeout, so a timeout of 500 with delta 100 fires on every fifth frame.
        frameTimer += delta;
        secondTimer += delta;
        
        int timeoutA = ((int[]) currentModel.getSlot(0))[5];
        if (timeoutA != -1 && frameTimer >= timeoutA) {
            onTimerA(currentState);
            frameTimer = 0;
        }
        // Slot 0 is read again after onTimerA, so if that callback entered another state, timeout
        // B comes from the new model.
        int timeoutB = ((int[]) currentModel.getSlot(0))[6];
        if (timeoutB != -1 && secondTimer >= timeoutB) {
            secondTimer = 0L;
            onTimerB(currentState);
        }
    }

    /**
     * Starts building a model in screenBuilder, kept apart from currentModel until finishBuild. If
     * chars is given, the subclass converts it using status. A frame value of -3 means no frame
     * and is stored as -2; any other value is stored with its action object.
     */
    public final void initDialog(int arg1, int status, char[] chars, int frame1, int frame2, Object action1,
            Object action2) {
        screenBuilder = new SpriteSheet(false);
        screenBuilder.setStatus(status);
        char[][] converted;
        if (chars != null) {
            converted = toCharTable(chars, null, status);
        } else {
            converted = null;
        }
        screenBuilder.setCharTable(converted);

        if (frame1 != -3) {
            screenBuilder.setPrimaryFrame(action1, frame1);
        } else {
            screenBuilder.setPrimaryFrame(null, -2);
        }

        if (frame2 != -3) {
            screenBuilder.setAltFrame(action2, frame2);
        } else {
            screenBuilder.setAltFrame(null, -2);
        }

        screenBuilder.setOffset(-1);
        screenBuilder.setExtent(-1);
        screenBuilder.resetPosition();
        screenBuilder.setTag(null);
    }

    /**
     * Queues one layer for finishBuild and requires initDialog first. The table is converted using
     * the status the builder got in initDialog. arg2 goes with the table to setFrameData, and the
     * status argument becomes the layer's index entry.
     */
    public final void addCharLayer(int arg1, int arg2, char[] chars, char[][] outer, int status) {
        char[][] converted = toCharTable(chars, outer, screenBuilder.getStatus());

        if (pendingLayers == null) {
            pendingLayers = new Vector(2);
        }
        pendingLayers.addElement(converted);
        pendingLayers.addElement(new int[] { arg2, status });
    }

    /**
     * Turns the queued pairs into frames at two vector entries per frame, so three layers give
     * initFrames(3). It then makes the built model current and clears the builder, so each build
     * needs its own initDialog. currentState is not changed and enterState's callbacks are not
     * run.
     */
    public final SpriteSheet finishBuild() {
        if (pendingLayers != null) {
            screenBuilder.initFrames(pendingLayers.size() / 2);
            for (int i = 0; i < pendingLayers.size(); i += 2) {
                int[] meta = (int []) pendingLayers.elementAt(i + 1);
                screenBuilder.setFrameData(i / 2, (char[][]) pendingLayers.elementAt(i), meta[0]);
                screenBuilder.setIndexEntry(i / 2, meta[1]);
            }
            pendingLayers = null;
        }
        currentModel = screenBuilder;
        screenBuilder = null;
        return currentModel;
    }
}
