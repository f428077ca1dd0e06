/*
 * Runs the game's screens as a state machine keyed by integer state codes. setState shifts a
 * two-step history (previousState, earlierState) and runs entry actions. keyPressed and
 * keyReleased route input by state, and paint draws the current state and moves timed states on.
 * onMenuAction handles item commands coming back from MenuCanvas. Entry actions often call
 * setState again, so one transition can chain through several states, each shifting the history.
 * Settings are two bytes in the "apd_cfg" record store, and high scores live in one ScoreStore of
 * five entries per game mode.
 */
package main;

import common.MainMIDlet;
import common.MenuCanvas;
import common.ScoreStore;
import common.GameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Central state machine of the game.
 *
 * <p>Dispatches input, painting and menu commands according to the current state,
 * and keeps settings and high scores in the record store.</p>
 */
public final class GameController {

    /**
     * Recomputed as state == 4 on every setState call. Where state is assigned directly (the state
     * 2 rewrite, the end of loading in paint, returning from the score table), it keeps the value
     * from the last setState.
     */
    public static boolean aboutActive;

    /**
     * Added to or taken from nameScrollSpeed on each painted frame while left or right is held.
     * The speed is in 1/32 pixel units, so 3 changes it by about a tenth of a pixel per frame.
     */
    private static final int SCROLL_DELTA = 3;

    // Fixed-point shift for scroll motion
    static final int TIME_STEP = 4;

    // Coordinates all subsystems
    public MenuCanvas screen;
    /**
     * Holds the board, scores, level, variant and messageId read throughout this class. The
     * constructor builds it after screen and before renderer, because the renderer takes both.
     */
    public GameState session; // game logic
    public BoardRenderer renderer;

    // State machine
    public int state;
    /**
     * setState shifts state into previousState and previousState into earlierState before it runs
     * entry actions. So earlierState lets a screen look two steps back, past an intermediate state
     * such as 66.
     */
    public int previousState;
    public int earlierState;
    /**
     * Set to true on construction, when state 19 returns to the menu in mode 2, and when the score
     * table opens.
     */
    public boolean needsRefresh;
    /**
     * True while the main menu shows the score-mode prompt. Key -12 in state 27 then rebuilds the
     * main menu instead of opening the quit prompt, and leaving the score table shows the prompt
     * again.
     */
    public boolean inScoreModePrompt = false;
    /**
     * Read by states 19 and 20 to pick the loading state 254 instead of state 101 after a game,
     * and cleared right after. Menu command 36 sets it, and so does a restart in mode 2.
     */
    public boolean pendingResume;
    /**
     * One-shot flag set by requestRestart. Paint consumes it in state 254 once the loading screen
     * has shown for more than eight frames, and before the state 134 quit branch is checked.
     */
    public boolean restartPending = false;
    /**
     * Start time for the timed states, compared with System.currentTimeMillis() in paint. Setting
     * it to -1 makes the elapsed time exceed any threshold on the next paint.
     */
    public long stateStartTime;

    // Input tracking
    public boolean inputLocked = false;
    /**
     * Counts painted frames in states 66, 134 and 254. resetLoading zeroes it, so every path into
     * those states calls resetLoading first.
     */
    private int frameCount;
    /**
     * Text of the scrolling banner in state 16. Its length sets how far right of the screen the
     * banner starts.
     */
    public String nameInput = "";
    /**
     * Right edge of the banner in 1/32 pixel units. It is shifted right by 5 when drawn.
     */
    private int nameScrollX = 0;
    /**
     * Banner speed in 1/32 pixel per painted frame. Negative values move the text left.
     */
    private int nameScrollSpeed = 0;
    /**
     * Held-key flags for state 16. keyPressed sets one and clears the other, and keyReleased
     * clears the matching one.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    /**
     * When set, a return from state 101 through the loading screen starts a game instead of
     * showing the score table. Command 15 and the start-game branch of the loading screen clear
     * it.
     */
    private boolean skipNext;

    // Loading & scoring
    public byte loadProgress = 0;
    /**
     * Copies of the current mode's table, filled by loadScores. Leaving the score states sets it
     * to null again.
     */
    public HighScoreEntry[] highScores;
    /**
     * Passed to every ScoreStore built here, with capacity 5 and the mode's record name.
     */
    public HighScoreEntry scoreTemplate;
    /**
     * Number of entries loadScores copied. State 19 reads highScores[scoreCount - 1] only when
     * this is above zero.
     */
    public int scoreCount = 0;
    /**
     * Name saved with a new high score. saveScore turns its '_' characters, the first alphabet
     * entry, into spaces.
     */
    public String nameBuffer;

    // Bootstrap
    public boolean loading = false;

    // Entry point reference
    public MainMIDlet midlet;

    // Name entry screen
    public boolean nameSubmitted;
    /**
     * Set when loadSettings cannot read or close the settings record. After the state 133 wait,
     * paint then goes to the sound prompt (state 131) instead of the title.
     */
    public boolean settingsMissing = false;

    // UI state
    public boolean showingOverlay = false;

    // Fonts
    public static Font smallFont;
    /**
     * These font fields are static but assigned only in the constructor, so they are null until a
     * GameController has been built.
     */
    public static Font plainFont;
    public static Font boldFont;

    public static Font largeBoldFont;

    /**
     * Scroll state for the text screens, in fixed point. Each frame the velocity moves the offset
     * by (velocity * frameTime) >> TIME_STEP, and drawWrapped receives scrollOffset >> 4.
     */
    private int scrollAccel;
    private int scrollVelocity;
    private int scrollOffset;
    /**
     * Speed the text screens start with, and the speed a paused scroll restarts at.
     */
    private int scrollStartSpeed = 6;

    /**
     * Builds the screen, session and renderer in dependency order, then the about text, fonts,
     * score template and name-entry slots. No record store is touched until state -1 calls
     * loadSettings.
     */
    public GameController(MainMIDlet midlet) {
        this.needsRefresh = true;
        this.midlet = midlet;
        this.nameSubmitted = false;

        // Initialize UI components
        this.screen = new MenuCanvas(this);

        // Initialize sub-modules
        this.session = new GameState(this);
        this.renderer = new BoardRenderer(this, this.screen, this.session);

        // Stored in the static aboutText field and drawn by renderScrollingText in state 4. It is
        // built here so that it includes GameUtils.version.
        aboutText =
                "Absolute ClearOut Deluxe\n\n"
                        + "Version "
                        + GameUtils.version
                        + "\n"
                        + "info@studio.example\n"
                        + "www.studio.example\n\n"
                        + "Producer\nDana Whitfield\n\n"
                        + "Lead Programmer\nOwen Marsh\n\n"
                        + "Lead Designer\nLena Kovac\n\n"
                        + "Art Director\nFelix Brandt\n\n"
                        + "Porting\nIvo Petrak\n\n"
                        + "Composer\nMara Quint\n\n"
                        + "Executive Producer\nTomas Reyes";

        // Create fonts
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

        // Score entry template
        this.scoreTemplate = new HighScoreEntry();

        // Name entry character state
        this.nameBuffer = "";
        // Seven letter slots, each an index into alphabet. State 20 edits the slot under
        // cursorPos.
        this.letterIndices = new int[7];
        this.letterIndices[0] = 0;
        this.letterIndices[1] = 0;
        this.letterIndices[2] = 0;
        this.letterIndices[3] = 0;
        this.letterIndices[4] = 0;
        this.letterIndices[5] = 0;
        this.letterIndices[6] = 0;
        this.cursorPos = 0;
    }

    /**
     * Reset loading progress to initial state
     */
    public final void resetLoading() {
        // Zeroing frameCount restarts the eight-frame wait of states 134 and 254 and the
        // three-frame count of state 66. Clearing loading lets the loading screen draw its text
        // and take one of its branches again.
        this.frameCount = 0;
        this.loadProgress = 0;
        this.loading = false;
    }

    /**
     * Add progress to loading bar and optionally trigger repaint
     */
    public final void addProgress(int amount) {
        // Sums in int before clamping, so a total over 100 stays within byte range. For example,
        // 95 + 10 = 105 is stored as 100.
        int progress = this.loadProgress + amount;
        if (progress > 100) {
            progress = 100;
        }
        this.loadProgress = (byte) progress;
        // Only repaint on the loading screens once loading has begun
        if ((this.state == 254 || this.state == 134) && this.loading) {
            // Only on the loading screens once loading has begun: requests a repaint and waits for
            // it, so the bar advances between steps of work that run on this thread without
            // returning to the event loop.
            this.midlet.canvas.redraw();
            this.midlet.canvas.serviceRepaints();
        }
    }

    /**
     * Set state directly with state-specific initialization logic.
     * This is also the core of the state machine. Each state can have
     * specific initialization that should run when the state is entered.
     */
    public final void setState(int newState) {
        // Swap earlier/previous states for any state change
        this.earlierState = this.previousState;
        // The history shifts again in every nested setState call below. For example, entering 10
        // from 27 calls setState(254), which leaves state 254, previousState 10 and earlierState
        // 27.
        this.previousState = this.state;
        this.state = newState;

        // Leaving the title state 26 drops the renderer's background and clears the menu screen.
        if (this.previousState == 26) {
            renderer.background = null;
            screen.clear(true, false);
        }
        // Leaving name entry always calls saveScore, which writes only if a name was submitted.
        // The loaded table survives only when state 20 is entered again.
        if (this.previousState == 20) {
            saveScore();
            if (this.state != 20) {
                this.highScores = null;
            }
        }
        // aboutActive is true exactly while the state is 4.
        aboutActive = (this.state == 4);

        // Entry actions for the new state. Several of them call setState again, so this switch can
        // be re-entered before it finishes.
        switch (this.state) {
            // Starts the splash timer, which paint checks against 2500 ms before moving to 133.
            // Settings load before any sound, so the stored sound flag is in place.
            case -1:
                stateStartTime = System.currentTimeMillis();
                loadSettings();
                SoundManager.playSound(0, 0, 0);
                SoundManager.queue(0, false);
                break;

            // State 2 is rewritten to 27 by plain assignment, with no further history shift.
            // previousState therefore still holds the state that was left.
            case 2:
                this.state = 27;
                showMainMenu();
                break;

            case 3:
                showSettings(true);
                break;

            case 4:
                showAbout();
                break;

            case 9:
                showPauseMenu();
                break;

            // Coming from the main menu, play starts through the loading screen 254, which later
            // calls prepareGame. From any other state prepareGame runs right away and keeps an
            // existing board.
            case 10:
                if (this.previousState == 27) {
                    resetLoading();
                    setState(254);
                } else {
                    prepareGame();
                }
                break;

            case 12:
                showRetryMenu();
                break;

            case 13:
                showLanguages();
                break;

            // Clears the board, turns on recordCheck and enters state 19 for the score check. When
            // that nested call returns, execution falls into case 16 and also resets the banner
            // position and speed.
            case 15:
                renderer.reset();
                this.session.board = null;
                this.screen.selectedIndex = 0;
                SoundManager.stop(1);
                this.session.recordCheck = true;
                setState(19);
                // falls through

            case 16:
                // Starts the banner's right edge past the screen by the text's width. For example,
                // width 176, charWidth 8 and a three-letter name give 176 + 24 = 200 pixels.
                nameScrollX = GameUtils.screenWidth;
                for (int i = 0; i < nameInput.length(); i++) {
                    nameScrollX += GameUtils.charWidth;
                }
                // Converts to 1/32 pixel units: 200 becomes 6400. A speed of -64 moves the text
                // two pixels left per painted frame.
                nameScrollX <<= 5;
                nameScrollSpeed = -64;
                break;

            // Runs after a game to decide between name entry, the score table and the retry
            // screen. In mode 2 no table is checked, and control goes to 101 or back to the menu.
            case 19:
                if (GameUtils.gameMode == 2) {
                    this.session.recordCheck = false;
                    this.highScores = null;
                    if (!this.pendingResume) {
                        setState(101);
                    } else {
                        startMenuMusic();
                        this.needsRefresh = true;
                        setState(27);
                    }
                    this.pendingResume = false;
                    break;
                }
                // With recordCheck on, the state first becomes 20. The comparison below then picks
                // the final state with another nested setState call.
                if (this.session.recordCheck) {
                    setState(20);
                }
                // initDefaultScores fills the mode's store with defaults when it holds fewer than
                // five entries, so loadScores normally finds five to compare against.
                initDefaultScores(this.session.variant);
                loadScores(this.session.variant);
                // A new entry qualifies when the score strictly beats the last entry in the table.
                // With the defaults ending at 300, a score of 450 opens name entry and a score of
                // 300 does not.
                if (this.session.recordCheck
                        && this.scoreCount > 0
                        && this.highScores[this.scoreCount - 1] != null
                        && this.session.score > this.highScores[this.scoreCount - 1].getScore()) {
                    setState(20);
                } else {
                    if (!this.pendingResume) {
                        setState(101);
                    } else {
                        resetLoading();
                        setState(254);
                    }
                    this.pendingResume = false;
                    this.highScores = null;
                }
                if (this.session.recordCheck) {
                    this.session.recordCheck = false;
                }
                break;

            // Only the cursor resets. letterIndices keep the letters from the previous name entry.
            case 20:
                this.cursorPos = 0;
                break;
            case 21:
                showScoreTable();
                break;

            case 25:
                showQuitPrompt();
                break;
            case 26:
                stateStartTime = System.currentTimeMillis();
                break;
            // Coming from the title, the renderer is left as it is, because leaving state 26
            // already dropped its background. From anywhere else the renderer is reset before the
            // menu is built.
            case 27:
                if (this.previousState != 26) {
                    renderer.reset();
                }
                showMainMenu();
                break;
            case 30:
                stateStartTime = System.currentTimeMillis();
                break;
            // State 34 also plays and queues sound 3, then shares the timestamp with 31 and 33.
            case 34:
                SoundManager.playSound(3, 0, 0);
                SoundManager.queue(3, false);
                // falls through
            case 31:
            case 33:
                stateStartTime = System.currentTimeMillis();
                break;
            case 35:
                stateStartTime = System.currentTimeMillis();
                SoundManager.playSound(2, 0, 0);
                SoundManager.queue(2, false);
                break;
            case 60:
                showControls();
                break;
            case 64:
                showHelp();
                break;
            case 101:
                showTryAgain();
                break;
            case 131:
                showSoundPrompt();
                break;
            // Zeroes frameCount and starts the 5000 ms wait. After it, paint goes to the sound
            // prompt or the title.
            case 133:
                resetLoading();
                stateStartTime = System.currentTimeMillis();
                break;

            default:
                break;
        }

        // Back to the menu from the high-score table
        if (this.previousState == 21
                && this.state == 27) {
            // Requeues sound 1, the sound startMenuMusic plays, when the score table returns to
            // the main menu through setState.
            SoundManager.queue(1, true);
        }
    }

    /**
     * Releasing left or right stops the matching speed change of the name banner.
     */
    public final void keyReleased(int key, int keyCode) {
        // While input is locked, releases are ignored like presses. The held flags therefore stay
        // as they were.
        if (this.inputLocked) {
            return;
        }

        // Held keys matter only to the banner state 16, whose paint code reads leftHeld and
        // rightHeld.
        if (this.state == 16) {
            if (key == Canvas.LEFT) {
                this.leftHeld = false;
                return;
            }
            if (key == Canvas.RIGHT) {
                this.rightHeld = false;
            }
        }
    }

    /**
     * Routes a pressed key by state. A locked input drops the key, and a showing overlay swallows
     * the first key. Menu-like states translate keys into MenuCanvas commands, and the remaining
     * states handle keys themselves.
     */
    public final void keyPressed(int key, int keyCode) {
        if (this.inputLocked) {
            return;
        }

        // Any key closes the overlay and requeues sound 1. The key is not passed on, so it takes
        // one press to resume and another to act.
        if (this.showingOverlay) {
            this.showingOverlay = false;
            SoundManager.queue(1, true);
            return;
        }

        // In these states, arrows and select go to MenuCanvas.handleCommand as command codes. Key
        // -12 picks a back target for each state below.
        switch (this.state) {
            case 2:
            case 3:
            case 5:
            case 9:
            case 12:
            case 13:
            case 25:
            case 27:
            case 100:
            case 101:
            case 131:
            case 132:
                switch (key) {
                    case -12:
                        // Back targets: settings and the sound prompt go to the main menu, and the
                        // language list goes to settings. On the pause menu the key returns from
                        // the quit prompt to the pause menu, or otherwise resumes play with state
                        // 10.
                        switch (this.state) {
                            case 3:
                            case 131:
                                setState(2);
                                break;
                            case 5:
                            case 13:
                                setState(3);
                                break;
                            case 7:
                                setState(2);
                                break;
                            case 9:
                                // Reference comparison: this matches only when the title was
                                // assigned from getText(46) itself, as showQuitPrompt does.
                                if (this.screen.title == GameUtils.getText(46)) {
                                    showPauseMenu();
                                    break;
                                }
                                setState(10);
                                break;
                            case 25:
                                setState(2);
                                break;
                            // On the main menu, -12 rebuilds the menu when the score-mode prompt
                            // is showing, or else opens the quit prompt 25. The selection is reset
                            // to the first item in both cases.
                            case 27:
                                this.screen.selectedIndex = 0;
                                if (this.inScoreModePrompt) {
                                    setState(27);
                                    break;
                                }
                                setState(25);
                                break;
                            case 64:
                                setState(2);
                                break;
                            case 100:
                                setState(27);
                                break;
                            // On the retry screen, -12 becomes command 251 on the menu screen
                            // instead of a state change.
                            case 101:
                                this.screen.handleCommand(251);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Key -11 and FIRE both send the select command 253. UP sends 255, DOWN 254,
                    // LEFT 250 and RIGHT 249.
                    case -11:
                    case Canvas.FIRE:
                        this.screen.handleCommand(253);
                        break;
                    case Canvas.UP:
                        this.screen.handleCommand(255);
                        break;
                    case Canvas.LEFT:
                        this.screen.handleCommand(250);
                        break;
                    case Canvas.RIGHT:
                        this.screen.handleCommand(249);
                        break;
                    case Canvas.DOWN:
                        this.screen.handleCommand(254);
                        break;
                    default:
                        break;
                }
                return;

            // Text screens. For example, a velocity of 6 becomes 0 and the scroll pauses, and
            // pressing again sets it back to scrollStartSpeed.
            case 4:
            case 60:
            case 64:
                if (key == -11) {
                    // Pauses the scroll, or restarts it at scrollStartSpeed when it is paused.
                    this.scrollVelocity = (this.scrollVelocity == 0) ? this.scrollStartSpeed : 0;
                    return;
                }
                if (key == Canvas.FIRE) {
                    this.scrollVelocity = (this.scrollVelocity == 0) ? this.scrollStartSpeed : 0;
                    return;
                }
                if (key == -12) {
                    // Jump past the end of the text
                    this.scrollOffset = 268435456;
                    return;
                }
                break;

            case 7:
                switch (key) {
                    case -12:
                    case -11:
                    case Canvas.FIRE:
                        setState(2);
                        break;
                    default:
                        break;
                }
                return;

            // During play, keys are queued to the session instead of acting at once, so game logic
            // handles them in its own update.
            case 10:
                this.session.queueEvent(key, keyCode);
                break;
            // Pressing LEFT makes leftHeld the only held direction, so the two flags are never
            // both true.
            case 16:
                // Fire and the soft keys end the banner and go back to play.
                if (key == Canvas.FIRE || key == -11 || key == -12) {
                    setState(10);
                }
                if (key == Canvas.LEFT) {
                    this.rightHeld = false;
                    this.leftHeld = true;
                    return;
                }
                if (key == Canvas.RIGHT) {
                    this.leftHeld = false;
                    this.rightHeld = true;
                    return;
                }
                break;
            case 18:
                switch (key) {
                    case -12:
                        setState(2);
                        break;
                    case -11:
                    case Canvas.FIRE:
                        this.screen.handleCommand(253);
                        break;
                    case Canvas.LEFT:
                        this.screen.handleCommand(250);
                        break;
                    case Canvas.RIGHT:
                        this.screen.handleCommand(249);
                        break;
                    default:
                        break;
                }
                return;
            // Name entry with seven slots. Fire on the last slot, or key -11 on any slot, submits
            // the name, and fire elsewhere moves to the next slot.
            case 20:
                switch (key) {
                    case -11:
                    case Canvas.FIRE:
                        // Reads as (FIRE and cursor on slot 6) or key -11. So -11 submits from any
                        // slot.
                        if (key == Canvas.FIRE && this.cursorPos == 6 || key == -11) {
                            this.nameSubmitted = true;
                            // Leaving state 20 through setState calls saveScore. nameSubmitted is
                            // set first so that call writes the entry.
                            if (!this.pendingResume) {
                                setState(101);
                            } else {
                                resetLoading();
                                setState(254);
                            }
                            this.pendingResume = false;
                            break;
                        }
                        if (key == Canvas.FIRE) {
                            this.cursorPos++;
                        }
                        break;
                    case Canvas.UP:
                        // Up steps the letter back and down steps it forward. Left and right
                        // move the cursor.
                        this.letterIndices[this.cursorPos]--;
                        break;
                    case Canvas.LEFT:
                        this.cursorPos--;
                        break;
                    case Canvas.RIGHT:
                        this.cursorPos++;
                        break;
                    case Canvas.DOWN:
                        this.letterIndices[this.cursorPos]++;
                        break;
                    default:
                        break;
                }
                // Wrap cursor and letter indices
                while (this.cursorPos < 0) {
                    this.cursorPos += 7;
                }
                this.cursorPos %= 7;
                // Only the slot under the cursor after the move is normalized. The alphabet has 37
                // characters, so index -1 wraps to 36 and index 37 wraps to 0.
                if (this.letterIndices[this.cursorPos] < 0) {
                    this.letterIndices[this.cursorPos] = this.alphabet.length - 1;
                    return;
                }
                this.letterIndices[this.cursorPos] = this.letterIndices[this.cursorPos] % this.alphabet.length;
                return;
            // FIRE, -11 or -12 leave the score table. Outside the prompt, setState(27) rebuilds
            // the main menu. With the prompt, state is assigned directly so no renderer reset or
            // menu rebuild runs, and the prompt is shown again.
            case 21:
                if (key != Canvas.FIRE && key != -11 && key != -12) {
                    break;
                }
                this.renderer.darkBackground = null;
                if (!this.inScoreModePrompt) {
                    setState(27);
                } else {
                    this.state = 27;
                    showScoreModePrompt();
                    SoundManager.queue(1, true);
                }
                this.highScores = null;
                return;
            // In these timed states, the three keys skip the rest of the wait. Paint sees the
            // elapsed time past its limit and advances on the next frame.
            case 30:
            case 31:
            case 33:
                if (key != Canvas.FIRE && key != -11 && key != -12) {
                    break;
                }
                // Skip the remaining wait
                this.stateStartTime = -1L;
                return;
            default:
                break;
        }
    }

    /**
     * Prepare map state
     */
    public final boolean prepareGame() {
        // Builds a level only when there is no board, so resuming from pause keeps the current
        // one. From 0 the bar reads 10, 15 and 65 through startGameMusic, then 100 after
        // startLevel; an exception from these steps is caught and dropped.
        if (this.session.board == null) {
            try {
                SoundManager.stop(1);
                this.renderer.reset();
                startGameMusic(this.session.variant);
                addProgress(10);
                this.session.startLevel(this.session.level);
                addProgress(100);
            } catch (Exception ex) {
            }
        }
        // Whether or not a level was built, the renderer's drawn flags and dirtyFlags are cleared
        // before play is painted.
        this.renderer.backgroundDrawn = false;
        this.renderer.hudDrawn = false;
        this.renderer.tilesDrawn = false;
        this.renderer.dirtyFlags = 0;
        return true;
    }

    /** Starts the in-game music. */
    public final void startGameMusic(int variant) {
        // Stops sound 1 and starts sound 8. Its progress steps of 5 and 50 are part of the loading
        // bar's total when prepareGame calls it.
        SoundManager.stop(1);
        addProgress(5);

        SoundManager.playSound(8, 0, 0);
        addProgress(50);
    }

    /** Starts the menu music. */
    public final void startMenuMusic() {
        // Releases the sound manager before starting sound 1. The 45 and 20 progress steps move
        // the bar when this runs during loading.
        SoundManager.release();
        addProgress(45);

        SoundManager.playSound(1, 0, 0);
        addProgress(20);
    }

    /**
     * Main render method - dispatches to state-specific render methods.
     */
    public final void paint(Graphics g) {
        // While paused, only show the pause text in the center
        if (this.showingOverlay) {
            // The overlay replaces the whole frame with the centered text 16 until the next key
            // press clears showingOverlay.
            this.renderer.clearScreen(g);
            g.setColor(0xFFFFFF);
            g.setFont(boldFont);
            g.drawString(GameUtils.getText(16), GameUtils.screenWidth >> 1, GameUtils.screenHeight >> 1,
                    Graphics.HCENTER | Graphics.TOP);
            return;
        }
        switch (this.state) {
            // Shows the splash for 2500 ms, then drops the logo image and enters state 133, which
            // starts a fresh timer.
            case -1:
                // Draw logo splash
                this.renderer.drawSplash(g);

                if (System.currentTimeMillis() - this.stateStartTime > 2500L) {
                    this.renderer.logoImage = null;
                    this.stateStartTime = System.currentTimeMillis();
                    setState(133);
                    return;
                }
                break;

            // Menu-like states. The sound prompt 131 is drawn on a cleared screen and the others
            // on the dark background, followed by the menu and the session's message lines.
            case 2:
            case 3:
            case 5:
            case 7:
            case 13:
            case 25:
            case 27:
            case 100:
            case 101:
            case 131:
            case 132:
                // Knock out full screen
                g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
                if (state == 131) {
                    this.renderer.clearScreen(g);
                } else {
                    this.renderer.drawDarkBackground(g);
                }
                this.screen.paint(g);
                // Failures while drawing the message lines are caught and ignored, so the menu
                // still appears.
                try {
                    g.setFont(plainFont);
                    g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
                    GameUtils.drawLines(
                            g,
                            this.session.messageId,
                            GameUtils.screenWidth >> 1,
                            (state == 4)
                                    ? GameUtils.screenHeight * 3 >> 3
                                    : GameUtils.charHeight + GameUtils.charHeight,
                            0xFFFFFF,
                            0,
                            Graphics.HCENTER | Graphics.TOP);

                } catch (Exception ex1) {
                }
                break;

            case 4:
            case 60:
            case 64:
                renderScrollingText(g);
                break;

            case 9:
            case 12:
                g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
                this.renderer.drawDarkBackground(g);
                this.screen.paint(g);
                break;

            // On the first frame of play after input was locked, input is unlocked and the banner
            // state 16 may start.
            case 10:
                g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
                if (this.inputLocked) {
                    this.inputLocked = false;
                    // Reference comparison: the banner starts unless nameInput is the same ""
                    // literal object it was initialized with.
                    if (this.nameInput != "") {
                        setState(16);
                    }
                }
                this.renderer.paint(g);
                break;

            // Box geometry, for example with charHeight 16 and screenHeight 208: textHeight is 9,
            // boxTop is 95, boxHeight is 18 and boxBottom is 113.
            case 16:
                {
                    // Box vertically centered around one text line
                    int textHeight = GameUtils.charHeight / 2 + 1;
                    int boxTop = (GameUtils.screenHeight / 2) - textHeight;
                    int boxRight = GameUtils.screenWidth - 2;
                    int boxBottom = boxTop + (GameUtils.charHeight + 2);
                    int boxWidth = GameUtils.screenWidth - 2;
                    int boxHeight = GameUtils.charHeight + 2;

                    // Fill background
                    g.setColor(0x005500);
                    g.setClip(1, boxTop, boxWidth + 2, boxHeight + 2);
                    g.fillRect(1, boxTop, boxWidth, boxHeight);

                    // Draw white bevel border (top/left)
                    g.setColor(0xFFFFFF);
                    g.drawLine(1, boxTop, boxRight, boxTop);
                    g.drawLine(1, boxTop, 1, boxBottom);

                    // Outer light edge (top/left)
                    g.setColor(0xDDDDDD);
                    g.drawLine(1, boxTop - 1, boxRight, boxTop - 1);
                    g.drawLine(0, boxTop, 0, boxBottom);

                    // Shadow edges (bottom/right)
                    g.setColor(0x999999);
                    g.drawLine(boxRight, boxTop, boxRight, boxBottom);
                    g.drawLine(boxRight, boxBottom, 1, boxBottom);

                    g.setColor(0x666666);
                    g.drawLine(boxRight + 1, boxTop, boxRight + 1, boxBottom);
                    g.drawLine(boxRight, boxBottom + 1, 1, boxBottom + 1);

                    // Draw scrolling text
                    g.setClip(2, boxTop + 1, boxWidth - 1, boxHeight - 1);
                    g.setFont(largeBoldFont);

                    // Holding left adds 3 per frame, which slows and then reverses the leftward
                    // scroll. Right speeds it up.
                    if (this.leftHeld) {
                        nameScrollSpeed += SCROLL_DELTA;
                    } else if (this.rightHeld) {
                        nameScrollSpeed -= SCROLL_DELTA;
                    }
                    // Because the speed is changed by held keys every frame, holding left long
                    // enough turns it positive. The banner then moves right and only a key press
                    // ends it.
                    nameScrollX += nameScrollSpeed;
                    // The banner ends once its fixed-point right edge drops below -32, that is,
                    // once the text has left the box on the left.
                    if (nameScrollX < -32) {
                        setState(10);
                    }
                    // The text is drawn right-anchored, so nameScrollX >> 5 is its right edge in
                    // pixels.
                    GameUtils.drawText(
                            g, this.nameInput, nameScrollX >> 5, boxBottom - 1, GameUtils.ANCHOR_RIGHT | GameUtils.ANCHOR_BOTTOM);
                    break;
                }

            case 20:
                this.renderer.drawNameEntry(g);
                break;

            case 21:
                this.renderer.drawScoreTable(g);
                break;

            case 26:
                this.renderer.drawTitle(g);
                if (System.currentTimeMillis() - this.stateStartTime > 5000L) {
                    setState(27);
                    return;
                }
                break;

            // Level result box, one tenth of the screen width in from each side. Mode 2 shows only
            // text 25; other modes show the level score and, with showTotal, the total. It moves
            // to state 31 after 4000 ms.
            case 30:
                {
                    int boxH = GameUtils.charHeight * 3;
                    int boxW = GameUtils.screenWidth / 10;
                    int boxX = boxW;
                    int boxY = (GameUtils.screenHeight / 2) - GameUtils.charHeight * 2;
                    this.renderer.drawBevelRect(g, boxX, boxY, (GameUtils.screenWidth - boxX * 2), boxH);

                    int line1Y = boxY + GameUtils.charHeight / 2;
                    g.setFont(boldFont);
                    if (GameUtils.gameMode == 2) {
                        GameUtils.drawText(g, GameUtils.getText(25), GameUtils.screenWidth / 2,
                                boxY + (boxH / 2 - GameUtils.charHeight / 2), GameUtils.ANCHOR_HCENTER);
                    } else {
                        GameUtils.drawText(
                                g,
                                GameUtils.getText(26) + ": " + this.session.levelScore,
                                GameUtils.screenWidth / 2,
                                line1Y,
                                GameUtils.ANCHOR_HCENTER);
                    }
                    if (this.session.showTotal && GameUtils.gameMode != 2) {
                        int line2Y = line1Y + (GameUtils.charHeight + GameUtils.charHeight / 4);
                        GameUtils.drawText(
                                g,
                                GameUtils.getText(28) + this.session.score,
                                GameUtils.screenWidth / 2,
                                line2Y,
                                GameUtils.ANCHOR_HCENTER);
                    }
                    // Auto-advance after timeout
                    if (System.currentTimeMillis() - this.stateStartTime > 4000L) {
                        setState(31);
                        return;
                    }
                    break;
                }

            // Three centered lines on the dark background. After 5000 ms the session advances a
            // level and play resumes through setState(10).
            case 31:
                g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
                this.renderer.drawDarkBackground(g);
                g.setFont(largeBoldFont);
                GameUtils.drawText(g, GameUtils.getText(6), GameUtils.screenWidth / 2,
                        GameUtils.screenHeight / 2 - GameUtils.charHeight - GameUtils.charHeight - 2, GameUtils.ANCHOR_HCENTER);
                GameUtils.drawText(g, GameUtils.getText(7), GameUtils.screenWidth / 2,
                        GameUtils.screenHeight / 2 - GameUtils.charHeight, GameUtils.ANCHOR_HCENTER);
                GameUtils.drawText(g, GameUtils.getText(8), GameUtils.screenWidth / 2,
                        GameUtils.screenHeight / 2 - GameUtils.charHeight + GameUtils.charHeight + 2, GameUtils.ANCHOR_HCENTER);
                // Auto-advance after timeout
                if (System.currentTimeMillis() - this.stateStartTime > 5000L) {
                    this.session.advanceLevel();
                    setState(10);
                    return;
                }
                break;

            // The box is lifted by the first sprite frame's height only in variant 2, and
            // spriteHeight stays 0 otherwise.
            case 33:
                g.setFont(boldFont);
                int centerY = (GameUtils.screenHeight / 2);
                {
                    int spriteHeight = 0;
                    if (this.session.variant == 2) {
                        spriteHeight = this.renderer.spriteSheet.getFrame(0).height;
                    }
                    int boxW = (GameUtils.screenWidth * 7 / 8);
                    int boxX = (GameUtils.screenWidth / 2) - (boxW / 2);
                    int boxY = (GameUtils.screenHeight - spriteHeight) / 2 - 32;
                    this.renderer.drawBevelRect(g, boxX, boxY, boxW, 64);

                    // Select message based on remaining tiles
                    String message;
                    if (GameUtils.gameMode == 0) {
                        // Tiles left on the board. For example, an 8 by 8 board with bonusProgress
                        // 55 leaves 9, which is more than 5 but not more than 15, so text 20 is
                        // shown.
                        int remaining = this.session.board.width * this.session.board.height - this.session.bonusProgress;

                        if (remaining > 15) {
                            message = GameUtils.getText(19);
                        } else if (remaining > 5) {
                            message = GameUtils.getText(20);
                        } else if (remaining > 0) {
                            message = GameUtils.getText(21);
                        } else {
                            message = GameUtils.getText(22);
                        }
                    } else {
                        message = GameUtils.getText(9);
                    }
                    if (GameUtils.gameMode == 2) {
                        GameUtils.drawText(
                                g,
                                message,
                                GameUtils.screenWidth / 2,
                                boxY + (32 - GameUtils.charHeight / 2),
                                GameUtils.ANCHOR_HCENTER);
                    } else {
                        GameUtils.drawText(
                                g,
                                message,
                                GameUtils.screenWidth / 2,
                                centerY - 1 - spriteHeight / 2,
                                GameUtils.ANCHOR_HCENTER | GameUtils.ANCHOR_BOTTOM);
                    }
                    if (GameUtils.gameMode != 2) {
                        GameUtils.drawText(
                                g,
                                (GameUtils.getText(26) + ": " + this.session.levelScore),
                                GameUtils.screenWidth / 2,
                                centerY + 1 - spriteHeight / 2,
                                GameUtils.ANCHOR_HCENTER);
                    }
                    // Auto-advance after timeout
                    if (System.currentTimeMillis() - this.stateStartTime > 4000L) {
                        // After 4000 ms this goes to state 15, which clears the board and runs the
                        // high-score check.
                        setState(15);
                        return;
                    }
                }
                break;

            // States 34 and 35 keep painting the board for 5000 ms, then go to 33 and 30, which
            // show their result boxes.
            case 34:
                this.renderer.paint(g);
                // Auto-advance after timeout
                if (System.currentTimeMillis() - this.stateStartTime > 5000L) {
                    setState(33);
                    return;
                }
                break;

            case 35:
                this.renderer.paint(g);
                // Auto-advance after timeout
                if (System.currentTimeMillis() - this.stateStartTime > 5000L) {
                    setState(30);
                    return;
                }
                break;

            // Draws text 13 for three frames. Then, coming from the main menu or state 100, it
            // opens the help text 64; otherwise in variant 2 it opens the controls text 60.
            case 66:
                this.screen.clear(false, false);
                g.setFont(largeBoldFont);
                GameUtils.drawText(
                        g, GameUtils.getText(13), GameUtils.screenWidth / 2, (GameUtils.screenHeight / 2) - GameUtils.charHeight / 2, GameUtils.ANCHOR_HCENTER);
                this.frameCount++;

                // Counts from zero only because command 12 calls resetLoading before entering this
                // state.
                if (this.frameCount == 3) {
                    if (this.previousState == 27
                            || this.previousState == 100) {
                        setState(64);
                        return;
                    } else if (this.session.variant == 2) {
                        setState(60);
                    }
                }
                break;

            // After 5000 ms, missing settings lead to the sound prompt. Otherwise the menu music
            // starts and the title state 26 is entered.
            case 133:
                if (System.currentTimeMillis() - this.stateStartTime > 5000L) {
                    if (this.settingsMissing) {
                        setState(131);
                        return;
                    }
                    startMenuMusic();
                    setState(26);
                    return;
                }
                break;

            // Both loading states stop sound 1 on every frame. The text is drawn until a branch
            // below sets loading.
            case 134:
            case 254:
                SoundManager.stop(1);

                // Loading text until loading has begun
                if (!this.loading) {
                    this.renderer.drawDarkBackground(g);
                    g.setFont(largeBoldFont);
                    GameUtils.drawText(g, GameUtils.getText(13), GameUtils.screenWidth / 2, (GameUtils.screenHeight / 2) - GameUtils.charHeight / 2, GameUtils.ANCHOR_HCENTER);
                }

                // Progress bar
                if (this.loadProgress != 0) {
                    // Bar geometry, for example with screen width 176: barX is 44 and barW is 88.
                    // A loadProgress of 50 fills 50 * 88 / 100 = 44 pixels.
                    int barX = GameUtils.screenWidth / 4;
                    int barW = GameUtils.screenWidth - barX - barX;
                    int barY = (GameUtils.screenHeight / 2) + GameUtils.charHeight;
                    int barInset = 1;
                    // Border
                    g.setColor(0x299599);
                    g.drawRect(barX - barInset, barY - barInset, barW + barInset, 6 + barInset);
                    // Fill
                    g.setColor(0x69F6FF);
                    int fillW = this.loadProgress * barW / 100;
                    g.fillRect(barX, barY, fillW, 6);
                }

                this.frameCount++;

                // Once the loading screen has shown for a few frames
                if (this.frameCount > 8 && !this.loading) {
                    if (this.restartPending) {
                        this.restartPending = false;
                        // A restart drops the board and goes back to the menu music. It then runs
                        // the state 19 score check, with pendingResume set in mode 2 so state 19
                        // returns to the menu.
                        this.renderer.reset();
                        this.session.board = null;
                        this.screen.selectedIndex = 0;
                        SoundManager.stop(1);
                        startMenuMusic();
                        if (GameUtils.gameMode == 2) {
                            this.pendingResume = true;
                        }
                        setState(19);
                        return;
                    } else if (this.state == 134) {
                        this.loading = true;
                        SoundManager.stop(1);
                        quitGame();
                        return;
                    } else if (this.previousState == 20
                            || this.previousState == 19
                            || (this.previousState == 101
                                    && !this.skipNext)) {
                        // After name entry or retry, the score table is shown. saveScore runs here
                        // as well, and it does nothing unless a name is still pending.
                        this.loading = true;
                        startMenuMusic();
                        if (this.previousState == 20) {
                            saveScore();
                            addProgress(15);
                        }
                        addProgress(100);
                        setState(21);
                        this.screen.selectedIndex = 0;
                        return;
                    } else {
                        this.skipNext = false;
                        SoundManager.stop(1);
                        this.loading = true;
                        addProgress(15);
                        this.screen.refresh();
                        addProgress(10);
                        prepareGame();
                        // Assigned directly because prepareGame has already run. setState(10)
                        // would run prepareGame again, or loop back to 254 when previousState is
                        // 27.
                        this.state = 10;
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    /** Common setup for menu and text scroll screens. */
    private final void setupScreen(boolean menuMode) {
        // Shared setup for menus and text screens. It resets loading, clears the screen and its
        // text, and sets the soft-key labels; text screens also zero the session's messageId.
        resetLoading();
        screen.clear(true, false);
        screen.framed = true;
        GameUtils.clearText();

        if (menuMode) {
            screen.selectedIndex = 0;
            screen.setLeftCommand(GameUtils.getText(32));
            screen.setRightCommand(GameUtils.getText(11));
        } else {
            this.session.messageId = 0;
            screen.setLeftCommand(GameUtils.getText(33));
            screen.setRightCommand(GameUtils.getText(11));
        }
    }

    /** Show informational/splash scrolling text. */
    private final void showAbout() {
        // The about text starts at offset 0 and scrollStartSpeed, with no acceleration. The
        // soft-key labels replace the ones setupScreen set.
        setupScreen(false);

        screen.title = "";
        scrollVelocity = scrollStartSpeed;
        scrollAccel = 0;
        scrollOffset = 0;
        screen.setLeftCommand(GameUtils.getText(23));
        screen.setRightCommand(GameUtils.getText(24));
    }

    /** Show informational/info text. */
    private final void showHelp() {
        setupScreen(false);

        screen.title = GameUtils.getText(12);
        scrollVelocity = scrollStartSpeed;
        scrollAccel = 0;
        scrollOffset = 0;
        screen.setLeftCommand(GameUtils.getText(23));
        screen.setRightCommand(GameUtils.getText(24));
    }

    /** Show informational/tutorial text. */
    private final void showControls() {
        setupScreen(false);

        screen.title = GameUtils.getText(12);
        scrollVelocity = scrollStartSpeed;
        scrollAccel = 0;
        scrollOffset = 0;
        screen.setLeftCommand(GameUtils.getText(23));
        screen.setRightCommand(GameUtils.getText(24));
    }

    /** Show the main menu. */
    private final void showMainMenu() {
        setupScreen(true);

        setupMenuLayout();
        screen.title = "";
        screen.addGap(0);
        screen.showLogo = true;
        this.session.showTotal = true;
        // The main menu always resets the variant to 2 and clears inScoreModePrompt.
        this.session.variant = 2;
        // These ids match cases in onMenuAction: 2, 3 and 4 pick a game mode, 49 opens the
        // score-mode prompt, 30 opens settings and 12 goes through state 66 to the help text.
        screen.addItem(2);
        screen.addItem(3);
        screen.addItem(4);
        screen.addItem(49);
        screen.addItem(30);
        screen.addItem(12);
        this.inScoreModePrompt = false;

        screen.setLeftCommand(GameUtils.getText(32));
        screen.setRightCommand(GameUtils.getText(31));
    }

    /** Show the mode prompt of the high-score tables. */
    private final void showScoreModePrompt() {
        setupScreen(true);

        // This title is the object that onMenuAction compares by reference to tell the prompt
        // apart from the main menu. Only the item ids 2 and 3 are offered here.
        screen.title = GameUtils.getText(49);
        screen.addItem(2);
        screen.addItem(3);
        this.inScoreModePrompt = true;
    }

    /** Configure menu layout. */
    private final void setupMenuLayout() {
        screen.clear(true, true);
        screen.selectedIndex = 0;
        screen.leftMargin = 4;
        // Screens no taller than 138 pixels show three items with spacing -2. Taller screens show
        // five, spaced a quarter of the character height apart.
        if (GameUtils.screenHeight <= 138) {
            screen.visibleItems = 3;
        } else {
            screen.visibleItems = 5;
        }
        screen.selectedFont = boldFont;
        screen.itemFont = plainFont;
        screen.indent = screen.leftMargin;
        if (GameUtils.screenHeight <= 138) {
            screen.lineSpacing = -2;
        } else {
            screen.lineSpacing = GameUtils.charHeight >> 2;
        }
    }

    private final void showPauseMenu() {
        setupMenuLayout();
        screen.title = GameUtils.getText(34);
        screen.framed = true;
        screen.addGap(0);
        screen.addItem(16);
        screen.addItem(35);
        screen.addItem(36);
        // The toggle shows 53 while sound is on and 54 while it is off. onMenuAction swaps the
        // item to the other id when either is chosen.
        if (GameUtils.soundOn == false) {
            screen.addToggle(54, (short) 0, (short) 0, false, null, null);
        } else {
            screen.addToggle(53, (short) 0, (short) 0, false, null, null);
        }
        screen.addItem(12);
        screen.setLeftCommand(GameUtils.getText(37));
        screen.setRightCommand(GameUtils.getText(11));
    }

    /** Show the sound on/off prompt used when no settings were stored. */
    private final void showSoundPrompt() {
        setupMenuLayout();
        // Shown when no settings could be read. Items 39 and 40 set the sound flag, save it and go
        // to the title.
        screen.title = GameUtils.getText(38);
        screen.framed = true;
        screen.showLogo = false;
        screen.centerItems = true;
        screen.addGap(0);
        screen.addGap(0);
        screen.addItem(39);
        screen.addItem(40);
        screen.setLeftCommand(GameUtils.getText(10));

    }

    private final void showLanguages() {
        screen.clear(true, false);
        screen.framed = true;
        screen.title = GameUtils.getText(41);
        screen.selectedIndex = 0;
        // Items 43, 42, 44 and 45 set language 0, 1, 2 and 3 in onMenuAction.
        screen.addItem(43);
        screen.addItem(42);
        screen.addItem(44);
        screen.addItem(45);
        screen.setLeftCommand(GameUtils.getText(10));
        screen.setRightCommand(GameUtils.getText(11));
    }

    /** Start a new game: reset scores and enter play. */
    final void startOver() {
        // Resets the scores before setState(10), which from the main menu goes through the loading
        // screen. The current settings are written again afterwards.
        this.session.showTotal = true;
        this.session.score = 0;
        this.session.levelScore = 0;

        this.screen.clear(true, false);

        setState(10);

        saveSettings(false);
    }

    private final void showRetryMenu() {
        screen.clear(true, false);

        screen.addItem(17);
        screen.addItem(36);
        screen.resetScroll();
        screen.setLeftCommand(GameUtils.getText(32));
    }

    private final void showQuitPrompt() {
        screen.clear(true, false);
        screen.visibleItems = 5;
        screen.framed = true;
        // keyPressed compares this title by reference in the pause state to tell the quit prompt
        // apart from the pause menu.
        screen.title = GameUtils.getText(46);
        screen.addItem(47);

        screen.addItem(48);
        screen.selectedIndex = 0;
        screen.resetScroll();
        screen.setLeftCommand(GameUtils.getText(32));
        screen.setRightCommand(GameUtils.getText(11));
    }

    private final void showTryAgain() {
        screen.clear(true, false);
        screen.framed = true;
        screen.title = GameUtils.getText(17);
        // Screens no wider than 128 pixels limit the screen's rows to 5.
        if (GameUtils.screenWidth <= 128) {
            screen.rowLimit = 5;
        }

        screen.selectedIndex = 0;
        screen.addItem(14);

        screen.addItem(15);
        screen.setLeftCommand(GameUtils.getText(32));
        screen.setRightCommand("");
    }

    private final void showSettings(boolean clearAll) {
        screen.clear(clearAll, false);
        screen.framed = true;
        screen.title = GameUtils.getText(30);
        screen.selectedIndex = 0;
        if (GameUtils.soundOn == false) {
            screen.addToggle(54, (short) 0, (short) 0, false, null, null);
        } else {
            screen.addToggle(53, (short) 0, (short) 0, false, null, null);
        }
        screen.addItem(41);
        screen.addItem(52);
        screen.setLeftCommand(GameUtils.getText(32));
        screen.setRightCommand(GameUtils.getText(11));
    }

    /** Request a restart through the loading screen. */
    public final void requestRestart() {
        // The flag is read by the state 254 paint once the loading screen has shown for more than
        // eight frames.
        this.restartPending = true;
        resetLoading();
        setState(254);
    }

    /**
     * Handles a chosen menu item by its command id. cmd is unboxed at once, so it must not be
     * null.
     */
    public final void onMenuAction(String id, Integer cmd) {
        switch (cmd.intValue()) {
            case 2:
                // The mode is set before the title check, so the score table that opens from the
                // prompt loads this mode's record store.
                GameUtils.gameMode = 0;
                // Reference comparison: true only for the mode prompt from showScoreModePrompt,
                // which takes its title from getText(49). There the chosen mode's table is shown
                // instead of starting a game.
                if (this.screen.title == GameUtils.getText(49)) {
                    SoundManager.stop(1);
                    setState(21);
                    return;
                }
                startOver();
                return;
            case 3:
                GameUtils.gameMode = 1;
                if (this.screen.title == GameUtils.getText(49)) {
                    SoundManager.stop(1);
                    setState(21);
                    return;
                }
                startOver();
                return;
            case 4:
                GameUtils.gameMode = 2;
                if (this.screen.title == GameUtils.getText(49)) {
                    SoundManager.stop(1);
                    setState(21);
                    return;
                }
                // Mode 2 always starts from level 1.
                this.session.level = 1;
                startOver();
                return;
            case 12:
                resetLoading();
                setState(66);
                return;
            case 14:
                this.session.showTotal = true;
                this.session.score = 0;
                this.session.levelScore = 0;
                this.screen.clear(true, false);
                setState(10);
                return;
            // Retry. Mode 2 restarts through requestRestart; other modes go through the loading
            // screen, where previousState 101 with skipNext cleared leads to the score table.
            case 15:
                this.skipNext = false;
                if (GameUtils.gameMode == 2) {
                    requestRestart();
                    return;
                }
                resetLoading();
                setState(254);
                return;
            case 16:
                setState(10);
                return;
            case 17:
                // Dropping the board makes prepareGame build a fresh level when play resumes.
                this.session.board = null;
                this.screen.clear(true, false);
                setState(10);
                return;
            case 30:
                setState(3);
                return;
            case 31:
                if (this.state == 27) {
                    return;
                }
                break;
            case 35:
                this.session.board = null;
                this.screen.clear(true, false);
                setState(10);
                return;
            case 36:
                // Set before either path, so the state 19 check and name entry later pick the
                // loading state 254 over the retry screen.
                this.pendingResume = true;
                if (state == 12) {
                    requestRestart();
                    return;
                }
                showQuitPrompt();
                return;
            case 39:
                // Sound on
                GameUtils.soundOn = true;
                this.screen.selectedIndex = 0;
                saveSettings(false);
                startMenuMusic();
                setState(26);
                return;
            case 40:
                // Sound off
                GameUtils.soundOn = false;
                this.screen.selectedIndex = 0;
                saveSettings(false);
                setState(26);
                return;
            case 41:
                setState(13);
                return;
            case 42:
                GameUtils.language = 1;
                saveSettings(false);
                setState(3);
                return;
            case 43:
                GameUtils.language = 0;
                saveSettings(false);
                setState(3);
                return;
            case 44:
                GameUtils.language = 2;
                saveSettings(false);
                setState(3);
                return;
            case 45:
                GameUtils.language = 3;
                saveSettings(false);
                setState(3);
                return;
            case 47:
                // From the pause menu's quit prompt, confirming restarts. Elsewhere sound is
                // turned off and state 134 shows the loading screen before the program exits.
                if (state == 9) {
                    requestRestart();
                    return;
                }
                GameUtils.soundOn = false;
                SoundManager.stop(1);
                resetLoading();
                setState(134);
                return;
            case 48:
                // Declining returns to the pause menu while paused, and otherwise to the main
                // menu.
                if (state == 9) {
                    showPauseMenu();
                    return;
                }
                setState(2);
                return;
            case 49:
                this.screen.selectedIndex = 0;

                showScoreModePrompt();
                return;
            case 52:
                setState(4);
                break;
            case 53:
                // Sound toggle: turn off
                if (this.state != 9) {
                    SoundManager.stop(1);
                }
                GameUtils.soundOn = false;
                saveSettings(false);
                this.screen.replaceItem(54);
                return;
            case 54:
                // Sound toggle: turn on
                GameUtils.soundOn = true;
                saveSettings(false);
                // Outside the pause state the menu music starts again. While paused, the game
                // music restarts for the current variant.
                if (this.state != 9) {
                    startMenuMusic();
                    SoundManager.queue(1, true);
                } else {
                    startGameMusic(this.session.variant);
                }
                this.screen.replaceItem(53);
                return;
            default:
                break;
        }
    }

    private final void quitGame() {
        // Turns sound off and fills the bar to 100 before asking the midlet to exit.
        GameUtils.soundOn = false;
        SoundManager.stop(1);
        addProgress(10);

        addProgress(10);

        addProgress(100);
        this.midlet.exit();
    }

    /** Show the high-score table of the current mode. */
    private final void showScoreTable() {
        // Fills in defaults if needed, then copies the table for the renderer. The title reuses
        // text 49, the same object the mode prompt sets.
        initDefaultScores(session.variant);
        loadScores(session.variant);
        screen.clear(true, false);
        screen.framed = true;
        screen.title = GameUtils.getText(49);
        renderer.reset();
        renderer.loadBackground();
        screen.setLeftCommand(GameUtils.getText(37));
        screen.setRightCommand(GameUtils.getText(31));
        this.needsRefresh = true;
    }

    private final void initDefaultScores(byte variant) {
        String scoreRecordName;

        // The record store is chosen by gameMode, the same way in loadScores and saveScore.
        if (GameUtils.gameMode == 1) {
            scoreRecordName = "apd_clear2";
        } else if (GameUtils.gameMode == 2) {
            scoreRecordName = "apd_clear3";
        } else {
            scoreRecordName = "apd_clear";
        }

        ScoreStore store = new ScoreStore(this.scoreTemplate, 5, scoreRecordName);
        String[] defaultNames = {"ACE", "BOLT", "COMET", "DASH", "EMBER"};
        int[] defaultLevels = {15, 12, 9, 6, 3};
        // The literals in this method are the same interned objects, so this reference check holds
        // in mode 0.
        if (scoreRecordName == "apd_clear") {
            defaultLevels = new int[] {0, 0, 0, 0, 0};
        }
        int[] defaultScores = {1500, 1200, 900, 600, 300};

        int insertAt = 0;
        // Fill up a store that holds fewer than five entries
        if (store.count < 5) {
            for (int i = store.count - 1; i < 5; i++) {
                if (i >= 0 && i < 5) {
                    // Every record name chosen above matches one of these literals, so each
                    // default entry is inserted with level 0.
                    if (scoreRecordName == "apd_clear"
                            || scoreRecordName == "apd_clear2"
                            || scoreRecordName == "apd_clear3") {
                        defaultLevels[insertAt] = 0;
                    }
                    HighScoreEntry entry =
                            new HighScoreEntry(
                                    defaultNames[insertAt], defaultLevels[insertAt], defaultScores[insertAt]);
                    store.insert(entry);
                    insertAt++;
                }
            }

            // The store is written back only when defaults were added.
            store.save(scoreRecordName);
        }
    }

    /**
     * Load high scores from RMS.
     */
    public final void loadScores(byte variant) {
        String scoreRecordName;

        if (GameUtils.gameMode == 1) {
            scoreRecordName = "apd_clear2";
        } else if (GameUtils.gameMode == 2) {
            scoreRecordName = "apd_clear3";
        } else {
            scoreRecordName = "apd_clear";
        }

        try {
            // Copies each stored entry into a new HighScoreEntry, so highScores does not hold the
            // store's own objects.
            ScoreStore store = new ScoreStore(this.scoreTemplate, 5, scoreRecordName);
            this.scoreCount = store.count;
            this.highScores = new HighScoreEntry[this.scoreCount];
            for (int i = 0; i < store.count; i++) {
                HighScoreEntry entry = store.entries[i];
                this.highScores[i] = new HighScoreEntry(entry.getName(), entry.getLevel(), entry.getScore());
            }
        } catch (Exception ex) {
        }
    }

    /** Save score if player entered name. */
    public final void saveScore() {
        String scoreRecordName;

        if (GameUtils.gameMode == 1) {
            scoreRecordName = "apd_clear2";
        } else if (GameUtils.gameMode == 2) {
            scoreRecordName = "apd_clear3";
        } else {
            scoreRecordName = "apd_clear";
        }
        // nameSubmitted acts as a one-shot flag. It is cleared before writing, so a later state
        // change that calls saveScore again does not insert the entry twice.
        if (!nameSubmitted) {
            return;
        }
        nameSubmitted = false;
        ScoreStore store = new ScoreStore(this.scoreTemplate, 5, scoreRecordName);
        String playerName = this.nameBuffer.replace('_', ' ');
        HighScoreEntry entry = new HighScoreEntry(playerName, this.session.level, this.session.score);
        store.insert(entry);
        store.save(scoreRecordName);

    }

    public final void loadSettings() {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            // Passing true creates the settings store if it does not exist.
            rs = RecordStore.openRecordStore("apd_cfg", true);
            re = rs.enumerateRecords(null, null, false);
            // Reads the first record of the enumeration: one byte for sound, where above zero
            // means on, then one byte for the language.
            byte[] data = re.nextRecord();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            try {
                GameUtils.soundOn = dis.readByte() > 0;
                GameUtils.language = dis.readByte();
            } catch (IOException e) {
                // A record too short for both bytes falls back to sound off and the default
                // language, and marks the settings as missing.
                this.settingsMissing = true;
                GameUtils.soundOn = false;
                GameUtils.language = GameUtils.defaultLanguage;
            }
        } catch (RecordStoreException ex) {
            // No stored settings: write defaults
            GameUtils.soundOn = false;
            this.settingsMissing = true;
            GameUtils.language = GameUtils.defaultLanguage;
            saveSettings(true);
        }
        try {
            // The enumeration and store are released even after a failure, since they start as
            // null and are set only once opened.
            if (re != null) {
                re.destroy();
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            this.settingsMissing = true;
        }
    }

    public final void saveSettings(boolean firstTime) {
        try {
            RecordStore rs = RecordStore.openRecordStore("apd_cfg", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);
            try {
                // Same two-byte layout that loadSettings reads: the sound flag as 1 or 0, then the
                // language.
                daos.writeByte(GameUtils.soundOn ? 1 : 0);
                daos.writeByte(GameUtils.language);
                byte[] buf = baos.toByteArray();
                // The first save adds the record. Later saves overwrite record id 1, the id MIDP
                // gives the first record added to a store.
                if (firstTime) {
                    rs.addRecord(buf, 0, buf.length);
                } else {
                    rs.setRecord(1, buf, 0, buf.length);
                }
            } catch (IOException ex) {
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Raises the overlay only on menu and text screens. During play and the timed states the flag
     * stays as it was.
     */
    public final void showOverlay() {
        switch (this.state) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
            case 25:
            case 27:
            case 60:
            case 64:
                this.showingOverlay = true;
                break;
            default:
                break;
        }
    }

    /**
     * Stops sound 1 only in the same menu and text states that showOverlay covers.
     */
    public final void stopMenuSound() {
        switch (this.state) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
            case 25:
            case 27:
            case 60:
            case 64:
                SoundManager.stop(1);
                break;
            default:
                break;
        }
    }

    public final void updateSound() {
        SoundManager.update();
    }

    /**
     * Scrolls and draws the long text screens (about, help, tutorial) and
     * leaves the screen once the text has scrolled past.
     */
    private final void renderScrollingText(Graphics g) {
        g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        this.renderer.drawDarkBackground(g);

        // Update scroll position
        scrollVelocity += (scrollAccel * this.midlet.canvas.frameTime) >> TIME_STEP;
        scrollOffset += (scrollVelocity * this.midlet.canvas.frameTime) >> TIME_STEP;
        // Stops at the top, so the offset never goes below zero.
        if (scrollOffset < 0) {
            scrollOffset = 0;
            scrollVelocity = 0;
        }

        String text = "";

        int margin = 10;
        int textY = margin;

        // State 64 shows text 0 and state 60 text 1. State 4 shows the about text under a centered
        // heading, and starts the text two lines lower.
        if (state == 64) {
            text = GameUtils.getText(0);
        } else if (state == 60) {
            text = GameUtils.getText(1);
        } else if (state == 4) {
            text = aboutText;

            // Draw title (centered)
            GameUtils.drawText(g, "(c)2006 Example Studio", GameUtils.screenWidth / 2, margin, GameUtils.ANCHOR_HCENTER);
            textY += GameUtils.charHeight * 2;
        }

        // The screen is left when the offset has been pushed past the end by key -12, or when
        // drawWrapped returns true.
        if (scrollOffset >= 268435456
                || GameUtils.drawWrapped(
                        g, text, margin, textY, GameUtils.screenWidth - margin * 2, GameUtils.screenHeight - textY - GameUtils.charHeight, scrollOffset >> 4, GameUtils.ANCHOR_HCENTER)) {
            // Exit targets: the controls text returns to the pause menu, and the about text to
            // settings. The help text goes to state 100 when earlierState is 100, and to the main
            // menu otherwise.
            if (state == 60) {
                setState(9);
            } else if (state == 4) {
                setState(3);
            } else {
                setState((this.earlierState == 100)
                        ? 100
                        : 27);
            }
        }
        g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        screen.paintSoftkeys(g);
    }

    /** Text data */
    private static String aboutText;

    /**
     * 37 characters for name entry. Index 0 is '_', which saveScore stores as a space, followed by
     * A to Z and 0 to 9.
     */
    public char[] alphabet =
            {
                '_',
                'A',
                'B',
                'C',
                'D',
                'E',
                'F',
                'G',
                'H',
                'I',
                'J',
                'K',
                'L',
                'M',
                'N',
                'O',
                'P',
                'Q',
                'R',
                'S',
                'T',
                'U',
                'V',
                'W',
                'X',
                'Y',
                'Z',
                '0',
                '1',
                '2',
                '3',
                '4',
                '5',
                '6',
                '7',
                '8',
                '9',
            };

    /**
     * One alphabet index per name slot, changed by up and down in state 20 and wrapped to 0..36.
     */
    public int[] letterIndices;
    /**
     * Name-entry slot being edited, always wrapped to 0..6. Slot 6 is where fire submits the name.
     */
    public int cursorPos;
}
