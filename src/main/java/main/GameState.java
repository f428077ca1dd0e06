/*
 * Holds and advances the play state of a tile-matching game on a 9-by-10 grid of cells. Key and
 * command input goes into a 32-slot ring buffer through queueEvent, and tick handles at most one
 * event per call through processEvents before updateTimers advances clocks, target cycling, cell
 * motion and end-of-round checks. Clearing a group (floodClear) or a special cell (clearCell,
 * blastPattern) turns cells into animation types and sets column bits in fallMask. updateTimers
 * then has countAnimating empty finished cells, dropColumns start gravity and collapseColumns
 * slide columns left, while moveCell steps each moving cell until it settles. The renderer's
 * dirty-cell list is shared by all of these: it marks cells to move or redraw, and floodClear also
 * uses it as its visited set.
 */
package main;

import common.GameUtils;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;

public final class GameState {
    private GameController controller;

    /**
     * Selects level behaviour: value 2 gives a 30-second clock and, outside game mode 2, a random
     * board instead of a level file; processEvents also treats it specially.
     */
    public byte variant;
    public int level = 1;
    public int score = 0;
    public int levelScore = 0;
    public int spare = 0;
    public Board board;
    /**
     * Milliseconds left on the flash after a clear: processEvents sets 250 and updateTimers counts
     * it down.
     */
    public int flashTimer;
    /**
     * Grows on clears of three or more cells, by 2 per cell outside a combo and by the count
     * squared inside one; in game mode 1 it adds 25 ms per point to each time extension and then
     * resets to 0.
     */
    public int bonus = 0;
    public boolean comboActive;
    public int comboTimer;

    public int streakTimer;
    /**
     * Counts consecutive clears of three or more cells. When it is already 2, the next such clear
     * starts a combo, and any smaller clear resets it to 0.
     */
    public int streak;
    /**
     * Cells needed in game mode 1 before the next time extension. bonusProgress counts toward it
     * and also feeds the end-of-round bonus in updateTimers.
     */
    public int bonusTarget = 0;
    public int bonusProgress = 0;

    /**
     * Set by moveCell when a cell leaves its slot; updateTimers clears it only after inputDelay
     * has run out.
     */
    public boolean boardChanged;
    /**
     * Set to 2000 ms when a combo starts and counted down by updateTimers.
     */
    public int boostTimer;
    /**
     * Board positions [x, y] of the two target cells. targetIndex selects the one that cycles
     * next.
     */
    public int[][] targetCells = new int[2][2];
    /**
     * Milliseconds until the target cell whose type just changed is marked dirty again for a
     * redraw.
     */
    public int hintTimer = 0;
    /**
     * Milliseconds since the last target cycle, compared against 3000 in updateTimers.
     */
    private int elapsed = 0;
    public int targetIndex = 0;
    /**
     * Milliseconds to wait after a fire: 1000 after any clear attempt and 2000 when a combo
     * starts.
     */
    public int inputDelay = 0;
    /**
     * Pixels a moving cell travels per moveCell step; the constructor replaces this default.
     */
    public int fallSpeed = 4;
    public boolean pendingReset = false;

    public boolean clearOnLoad;
    public boolean carryOver;

    /**
     * Milliseconds of play left; it counts down only in game mode 1, and a variant 2 start sets
     * 30000.
     */
    public int timeRemaining = 0;

    /**
     * Ring buffer of input events: [0] key or command, [1] parameter, [2] status, 0 while unread
     * and -1 once consumed.
     */
    public int[][] events;
    /**
     * eventWrite and eventRead hold the slot last written and the slot last read; each is
     * incremented before use and wraps at 32.
     */
    public int eventWrite;
    public int eventRead;
    /**
     * Bit x set means column x needs a gravity pass in dropColumns; clearing a cell in column 3,
     * for example, sets bit value 8.
     */
    public int fallMask;
    /**
     * True from a successful fire until collapseColumns finds nothing left to move. While it is
     * set, target cycling pauses and, outside game mode 1, fire works only on special or wildcard
     * cells.
     */
    private boolean chainActive;
    public long comboStartTime;
    public boolean unusedFlag;
    /**
     * Number of non-empty cells, taken each time countAnimating reports no clearing cells.
     */
    public int occupiedCount;
    public boolean blinkOn;
    public long blinkTime;
    public boolean showTotal;
    public boolean recordCheck;
    public int messageId;
    
    /**
     * level starts at 0 here, overriding the field initializer, and the static GameUtils.gameMode
     * is reset for every instance. fallSpeed scales with screen width: a 240-pixel-wide screen
     * gives 6 pixels per step.
     */
    public GameState(GameController ctrl) {
        timeRemaining = 0;
        controller = ctrl;
        level = 0;
        score = 0;
        levelScore = 0;
        eventWrite = 0;
        eventRead = 0;
        fallMask = 0;
        chainActive = false;
        GameUtils.gameMode = 0;
        clearOnLoad = false;
        board = null;
        events = new int[32][4];
        fallSpeed = GameUtils.screenWidth / 40;
    }

    /**
     * Load level data and reset all state for a new level.
     */
    public final void startLevel(int level) throws IOException {
        controller.startGameMusic(variant);
        controller.renderer.background = null;
        controller.inputLocked = true;
        board = null;
        chainActive = false;
        boardChanged = false;
        timeRemaining = 0;
        score = 0;
        levelScore = 0;
        eventRead = 0;
        eventWrite = 0;
        events = new int[32][4];
        // Every slot is marked consumed (-1), so processEvents ignores them until queueEvent
        // writes a 0 status.
        for (int i = 0; i < 32; i++) {
            events[i][2] = -1;
        }

        controller.nameInput = "";
        if (clearOnLoad) {
            controller.nameInput = "";
        }

        // Variant 2 starts with 30 s on the clock. Unless gameMode is 2, it builds a random board
        // and loads no file.
        if (variant == 2) { 
            bonusProgress = 0;
            levelScore = 0;
            bonusTarget = 5;
            timeRemaining = 30000;
            comboActive = false;
            boostTimer = 0;

            comboTimer = 0;
            streakTimer = 0;
            streak = 0;

            if (GameUtils.gameMode != 2) {
                setupBoard();
                return;
            }
        }

        // Levels above 10 reuse the files of levels 1 to 10, so level 13 loads /cl3.lvl.
        String filename = Integer.toString(level);
        if (level > 10) {
            filename = Integer.toString(level - 10);
        }
        filename = new StringBuffer().append("/cl").append(filename).append(".lvl").toString();
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(filename));
        byte b = 0;
        // The file holds 90 bytes, one per cell, column after column with rows 0 to 9 inside each.
        // A stored 16 stays as the empty type that isColumnEmpty and countOccupied test for, and
        // every other byte is lowered by one, so a stored 1 becomes type 0.
        board = new Board(9, 10);
        // Levels above 10 fill columns from 8 down to 0, so the same file comes out mirrored left
        // to right.
        if (level > 10) {
            for (int x = 8; x >= 0; x--) {
                for (int y = 0; y < 10; y++) {
                    b = is.readByte();
                    if (b != 16) {
                        b--;
                    }
                    board.cells[x][y].type = b;
                }
            }
        } else {
            for (int x = 0; x < 9; x++) {
                for (int y = 0; y < 10; y++) {
                    b = is.readByte();
                    if (b != 16) {
                        b--;
                    }
                    board.cells[x][y].type = b;
                }
            }
        }
        is.close();
    }

    /**
     * Main game logic update.
     */
    public final void tick(int elapsedMs) {
        // startLevel sets this lock, and time that passes while it is set is dropped, not carried
        // into updateTimers.
        if (controller.inputLocked) {
            return;
        }
        processEvents();
        updateTimers(elapsedMs);
    }

    /**
     * Update timers, target cell cycling, animations, falling cells and level completion.
     */
    private final void updateTimers(int dt) {
        if (inputDelay > 0) {
            inputDelay -= dt;
        }
        elapsed += dt;
        // Every 3000 ms, unless a chain is resolving, the other of the two targets takes its turn.
        // If it still holds its marker (pending), has a type below 16 and is at rest, its type
        // steps through 0 to 4, wrapping from 4 back to 0.
        if (elapsed > 3000 && !chainActive) {
            targetIndex++;
            if (targetIndex > 1) {
                targetIndex = 0;
            }
            elapsed = 0;
            int cx = targetCells[targetIndex][0];
            int cy = targetCells[targetIndex][1];
            if (board.cells[cx][cy].pending > 0 && board.cells[cx][cy].type < 16 && board.cells[cx][cy].state == 0) {
                controller.renderer.addDirtyCell(cx, cy);
                board.cells[cx][cy].type++;
                if (board.cells[cx][cy].type > 4) {
                    board.cells[cx][cy].type = 0;
                }
                hintTimer = 500;
            } else {
                // Otherwise elapsed restarts at 2750, so the next target is tried after another
                // 250 ms instead of 3000.
                elapsed = 2750;
            }
        } else if (hintTimer > 0) {
            hintTimer -= dt;
            if (hintTimer <= 0) {
                if (!chainActive) {
                    int hx = targetCells[targetIndex][0];
                    int hy = targetCells[targetIndex][1];
                    controller.renderer.addDirtyCell(hx, hy);
                } else {
                    hintTimer = 10;
                }
            }
        }
        if (flashTimer > 0) {
            flashTimer -= dt;
        }
        // When streakTimer or comboTimer runs out the streak drops to 0; comboTimer running out
        // also ends the combo.
        if (streakTimer > 0) {
            streakTimer -= dt;
            if (streakTimer <= 0) {
                streak = 0;
            }
        }
        if (comboTimer > 0) {
            comboTimer -= dt;
            if (comboTimer <= 0) {
                streak = 0;
                comboActive = false;
            }
        }
        if (boostTimer > 0) {
            boostTimer -= dt;
        }
        if (boardChanged && inputDelay <= 0) {
            boardChanged = false;
        }
        // All five animations advance by dt; countAnimating reads their finished state to empty
        // clearing cells.
        if (controller.renderer.animations != null) {
            for (int i = 0; i < 5; i++) {
                controller.renderer.animations[i].update(dt);
            }
        }
        // Game mode 1 is timed: the round goes to state 34 once time runs out. Each empty top-row
        // cell is refilled with a random type 0 to 4 that starts one cell height above the board
        // and falls to row 0.
        if (GameUtils.gameMode == 1) {
            timeRemaining -= dt;
            if (timeRemaining < 0) {
                controller.setState(34);
            }
            for (int x = 0; x < board.width; x++) {
                if (board.cells[x][0].type == 16) {
                    board.cells[x][0].type = (byte)GameUtils.nextRandom(5);
                    board.cells[x][0].state = 2;
                    board.cells[x][0].x = (short)(x * controller.renderer.cellWidth);
                    board.cells[x][0].y = (short)(-controller.renderer.cellHeight);
                    board.cells[x][0].column = (short)x;
                    board.cells[x][0].row = 0;
                    fallMask |= 1 << x;
                    controller.renderer.addDirtyCell(x, 0);
                    // The refill may be swapped for a special: 1 in 50 gives type 6 to 8,
                    // otherwise 1 in 80 gives type 9, otherwise 1 in 80 gives type 10.
                    if (GameUtils.nextRandom(50) == 1) {
                        board.cells[x][0].type = (byte)(6 + GameUtils.nextRandom(3));
                    } else if (GameUtils.nextRandom(80) == 1) {
                        board.cells[x][0].type = 9;
                    } else if (GameUtils.nextRandom(80) == 1) {
                        board.cells[x][0].type = 10;
                    }
                }
            }
        }
        // countAnimating also moves every moving cell one step, so it runs on each tick. Gravity
        // and the chain step run only when it reports no clearing cells, so cells do not fall into
        // slots still being emptied.
        if (countAnimating() == 0) {
            occupiedCount = countOccupied();

            dropColumns();
            if (chainActive) {
                // The chain moves on only once the renderer's dirty list is empty; collapseColumns
                // returning false ends the chain and triggers the end-of-round check.
                if (controller.renderer.dirtyCount == 0) {
                    boolean res = collapseColumns();
                    if (!res) {
                        chainActive = false;
                        if (isBoardClear()) {
                            // With p = bonusProgress, the bonus is p^4 times (p/100)^2, shifted
                            // right by 16, with integer division, so it is 0 below 100. For p =
                            // 120: 14400 squared is 207360000, times 1, shifted right 16 gives
                            // 3164.
                            int bonusScore = bonusProgress * bonusProgress;
                            bonusScore *= bonusScore;
                            bonusScore *= bonusProgress / 100 * (bonusProgress / 100);
                            bonusScore >>= 16;
                            // An empty board in game mode 0 doubles the bonus. Game mode 0 then
                            // always goes to state 34; other modes go to 35 only when no cell is
                            // left.
                            if (countOccupied() == 0 && GameUtils.gameMode == 0) {
                                bonusScore *= 2;
                            }
                            levelScore += bonusScore;
                            score += bonusScore;
                            if (GameUtils.gameMode == 0) {
                                controller.setState(34);
                            } else {
                                if (countOccupied() > 0) {
                                    controller.setState(34);
                                } else {
                                    controller.setState(35);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Move a single cell toward its target position; once there, place it in its target slot.
     */
    private final void moveCell(int column, int row) {
        // Targets are in pixels: frame 9 of the sprite sheet gives the cell size, and the target
        // row is offset by one cell height, the same row + 1 offset that dropColumns and
        // collapseColumns use for start positions.
        int cellW = controller.renderer.spriteSheet.getFrame(9).width;
        int cellH = controller.renderer.spriteSheet.getFrame(9).height;
        int targetX = cellW * board.cells[column][row].column;
        int targetY = cellH * (board.cells[column][row].row + 1);

        // Arrival means x has come down to the target and y up to it, which fits falling (state 2)
        // and left-sliding (state 4) cells; the cell's column and row fields name the destination
        // slot.
        if (board.cells[column][row].x <= targetX && board.cells[column][row].y >= targetY) {

            int cx = board.cells[column][row].column;
            int cy = board.cells[column][row].row;
            int savedTargetIdx = board.cells[column][row].pending - 1;

            // Type and marker are copied into the destination only if that slot is empty or in row
            // 0. A target index (pending - 1) follows the cell to its new slot, so target cycling
            // keeps reaching it.
            if (board.cells[cx][cy].type == 16 || cy == 0) {
                board.cells[cx][cy].type = board.cells[column][row].type;
                board.cells[cx][cy].pending = board.cells[column][row].pending;
                board.cells[cx][cy].state = 0;
                controller.renderer.addDirtyCell(cx, cy);
                if (savedTargetIdx >= 0) {
                    targetCells[savedTargetIdx][0] = cx;
                    targetCells[savedTargetIdx][1] = cy;
                }
                // The source slot is emptied unless, in game mode 1, the destination row equals
                // the source row, as when a top-row refill lands in its own slot.
                if (GameUtils.gameMode != 1 || cy != row) {
                    board.cells[column][row].type = 16;
                    board.cells[column][row].pending = 0;
                    board.cells[column][row].state = 0;
                    boardChanged = true;
                }
            }
            // The column is flagged for another gravity pass whether or not the copy took place.
            fallMask |= 1 << column;
            return;
        }
        // Otherwise the cell moves fallSpeed pixels in its state's direction (3 up, 2 down, 4
        // left, any other right) and is clamped so it never overshoots. For example, y 90 with
        // target 96 and speed 8 clamps to 96.
        if (board.cells[column][row].state == 3) {
            board.cells[column][row].y = (short)(board.cells[column][row].y - fallSpeed);
            if (board.cells[column][row].y < targetY) {
                board.cells[column][row].y = (short)targetY;
                return;
            }
        } else if (board.cells[column][row].state == 2) {
            board.cells[column][row].y = (short)(board.cells[column][row].y + fallSpeed);
            if (board.cells[column][row].y > targetY) {
                board.cells[column][row].y = (short)targetY;
                return;
            }
        } else if (board.cells[column][row].state == 4) {
            board.cells[column][row].x = (short)(board.cells[column][row].x - fallSpeed);
            if (board.cells[column][row].x < targetX) {
                board.cells[column][row].x = (short)targetX;
                return;
            }
        } else {
            board.cells[column][row].x = (short)(board.cells[column][row].x + fallSpeed);
            if (board.cells[column][row].x > targetX) {
                board.cells[column][row].x = (short)targetX;
            }
        }
    }

    /**
     * Count dirty cells that are playing a clear animation, emptying those whose
     * animation finished, and move the other dirty cells that are in motion.
     */
    public final int countAnimating() {
        int count = 0;
        if (controller.renderer.dirtyCount == 0) {
            return 0;
        }
        // Dirty entries pack the column above the low 8 bits and the row in them, so entry 0x305
        // is column 3, row 5.
        for (int i = 0; i < controller.renderer.dirtyCount; i++) {
            int column = controller.renderer.dirtyCells[i] >> 8;
            int row = controller.renderer.dirtyCells[i] & 255;
            // Types 28 and up are clearing cells tied to animation type - 28, so 31 uses animation
            // 3. When that animation has finished, the cell becomes empty (16) and resting, and it
            // is still counted on that tick.
            if (board.cells[column][row].type >= 28) {
                if (controller.renderer.animations[board.cells[column][row].type - 28].isFinished()) {
                    board.cells[column][row].type = 16;
                    board.cells[column][row].state = 0;
                }
                count++;
            } else if (board.cells[column][row].state != 0) {
                moveCell(column, row);
            }
        }
        return count;
    }

    /**
     * In columns marked as changed, set the cells above gaps to fall down.
     */
    public final boolean dropColumns() {
        int gap;
        if (fallMask == 0) {
            return false;
        }
        int cellW = controller.renderer.spriteSheet.getFrame(9).width;
        int cellH = controller.renderer.spriteSheet.getFrame(9).height;
        // Each flagged column is scanned from the bottom, with gap counting the empty slots seen
        // so far. Every resting non-empty cell above a gap falls to row + gap: with rows 7 and 8
        // empty, row 6 falls to 8 and row 5 to 7. Cells already moving are neither counted as gaps
        // nor restarted.
        for (int col = 0; col < board.width; col++) {
            if ((fallMask & 1 << col) != 0) {
                gap = 0;
                for (int row = board.height - 1; row >= 0; row--) {
                    if (gap > 0 && board.cells[col][row].type != 16 && board.cells[col][row].state == 0) {
                        board.cells[col][row].state = 2;
                        board.cells[col][row].x = (short)(cellW * col);
                        board.cells[col][row].y = (short)(cellH * (row + 1));
                        board.cells[col][row].startX = board.cells[col][row].x;
                        board.cells[col][row].startY = board.cells[col][row].y;
                        board.cells[col][row].column = (short)col;
                        board.cells[col][row].row = (short)(row + gap);
                        controller.renderer.addDirtyCell(col, row);
                    } else if (board.cells[col][row].type == 16) {
                        gap++;
                    }
                }
            }
        }
        // The mask is cleared after the pass; moveCell and the clear methods set bits again as
        // cells land or vanish.
        fallMask = 0;
        return true;
    }

    /**
     * Clear a single cell, setting off its blast if it is a special cell.
     */
    private final void clearCell(int x, int y) {
        // Cells off the board, empty or already clearing (any type above 10) are ignored, which
        // also stops chained blasts from clearing the same cell twice.
        if (!board.inBounds(x, y) || board.cells[x][y].type > 10) {
            return;
        }
        controller.renderer.addDirtyCell(x, y);
        // A special (6 to 8) becomes type 31 before its blast runs, so a neighbouring blast that
        // reaches back finds a type above 10 and skips it.
        if (board.cells[x][y].type >= 6 && board.cells[x][y].type <= 8) {
            byte effectType = board.cells[x][y].type;
            controller.renderer.animations[3].reset();
            board.cells[x][y].type = 31;
            blastPattern(x, y, effectType);
        } else {
            int animIdx;
            // Types 0 to 4 become 28 to 32 and restart their own animation; any other type up to
            // 10 becomes 28 and restarts animation 4.
            if ((animIdx = board.cells[x][y].type) > 4) {
                board.cells[x][y].type = 28;
                animIdx = 4;
            } else {
                board.cells[x][y].type += 28;
            }
            controller.renderer.animations[animIdx].reset();
        }
        // The cell loses its target marker, comes to rest, and its column is flagged for gravity.
        board.cells[x][y].pending = 0;
        fallMask |= 1 << x;
        board.cells[x][y].state = 0;
    }

    /**
     * Apply a special blast around (x, y): the surrounding cells, a column segment or a row segment.
     */
    private final int blastPattern(int x, int y, int type) {
        int cx = 0;
        int cy = 0;
        int cleared = 0;
        // The returned count becomes the cleared count that processEvents scores. Neighbours go
        // through clearCell, which skips off-board and already clearing cells, while the centre is
        // marked type 31 directly.
        switch (type) {
        case 6: {
                for (int i = 0; i < 9; i++) {
                    int tx = x;
                    int ty = y;
                    if (i == 0) {
                        cx = -1;
                        cy = 0;
                    }
                    if (i == 1) {
                        cx = -1;
                        cy = -1;
                    }
                    if (i == 2) {
                        cx = 0;
                        cy = -1;
                    }
                    if (i == 3) {
                        cx = 1;
                        cy = -1;
                    }
                    if (i == 4) {
                        cx = 1;
                        cy = 0;
                    }
                    if (i == 5) {
                        cx = 1;
                        cy = 1;
                    }
                    if (i == 6) {
                        cx = 0;
                        cy = 1;
                    }
                    if (i == 7) {
                        cx = -1;
                        cy = 1;
                    } else {
                        controller.renderer.addDirtyCell(tx, ty);
                            board.cells[tx][ty].type = 31;
                        board.cells[tx][ty].pending = 0;
                        fallMask |= 1 << tx;
                        board.cells[tx][ty].state = 0;
                        cleared++;
                    }
                    clearCell(tx + cx, ty + cy);
                }
            }
            break;
        case 7: {
                int tx = x;
                // Indices below 0 or above board.height are skipped and not counted, and every
                // counted index includes the centre, so a blast at y = 0 counts rows 0, 1 and 2
                // for 3.
                for (int i = y - 2; i <= y + 2; i++) {
                    if (i < 0 || i > board.height) {
                        continue;
                    }
                    if (i != y) {
                        clearCell(tx, i);
                    }
                    cleared++;
                }
                int ty = y;
                controller.renderer.addDirtyCell(tx, ty);
                    board.cells[tx][ty].type = 31;
                board.cells[tx][ty].pending = 0;
                fallMask |= 1 << tx;
                board.cells[tx][ty].state = 0;
                break;
            }
        case 8: {
                int ty = y;
                // The row version works the same way: a blast at x = 1 skips index -1 and counts
                // columns 0 to 3 for 4.
                for (int i = x - 2; i <= x + 2; i++) {
                    if (i < 0 || i > board.width) {
                        continue;
                    }
                    if (i != x) {
                        clearCell(i, ty);
                    }
                    cleared++;
                }
                int tx = x;
                controller.renderer.addDirtyCell(tx, ty);
                    board.cells[tx][ty].type = 31;
                board.cells[tx][ty].pending = 0;
                fallMask |= 1 << tx;
                board.cells[tx][ty].state = 0;
                break;
            }
        }
        return cleared;
    }

    /**
     * Process the next queued input event: cursor movement or selection and match-clearing.
     */
    public final void processEvents() {

        // The cursor position before the event is kept so its old cell can be redrawn at the end.
        int origX = board.selectedX;
        int origY = board.selectedY;
        // The read index moves first. If that slot holds no unread event it is stepped back below,
        // so the same slot is checked again on the next tick.
        eventRead++;
        if (eventRead >= 32) {
            eventRead = 0;
        }
        if (events[eventRead][2] == 0) {
            events[eventRead][2] = -1;
            // In variant 2, a falling cell in row 1 with a falling cell above it and an empty slot
            // below is marked dirty again, because countAnimating moves only dirty cells.
            if (variant == 2) {
                for (int x = 0; x < board.width; x++) {
                    if (board.cells[x][0].state == 2 && board.cells[x][1].state == 2 && board.cells[x][2].type == 16) {
                        controller.renderer.addDirtyCell(x, 1);
                    }
                }
            }

            switch (events[eventRead][0]) {
            case Canvas.FIRE:

                // Fire acts only when no cells are dirty, except in game mode 1, where the board
                // keeps moving.
                if (controller.renderer.dirtyCount == 0 || GameUtils.gameMode == 1) {
                    byte type = board.cells[board.selectedX][board.selectedY].type;

                    boolean hasMatch = board.hasMatchAt(board.selectedX, board.selectedY);
                    // A cell with no match, or any cell while a chain is active outside game mode
                    // 1, can be fired only if it is a special (6 to 8) or a wildcard (10).
                    if (chainActive && GameUtils.gameMode != 1 || !hasMatch) {
                        if (type < 6 || type > 8) {
                            if (type != 10) {
                                break;
                            }
                        }
                    }

                    // Cells already clearing (28 and up) and type 9 cannot be fired; specials
                    // blast and every other type flood-clears from the cursor.
                    if (type < 28 && type != 9) {
                        int clearedCount;
                        if (type >= 6 && type <= 8) {
                            clearedCount = blastPattern(board.selectedX, board.selectedY, type);
                            SoundManager.queue(8, false);
                        } else {
                            clearedCount = floodClear(board.selectedX, board.selectedY, 0);
                            SoundManager.queue(8, false);
                        }

                        inputDelay = 1000;
                        // A fire that clears nothing returns here, after inputDelay is set but
                        // before scoring and the cursor redraw.
                        if (clearedCount <= 0) {
                            return;
                        }
                        flashTimer = 250;
                        // A clear of three or more extends the streak, and the third in a row
                        // (streak already 2) starts a combo outside game mode 2. A smaller clear
                        // ends both streak and combo.
                        if (!comboActive && clearedCount > 2) {
                            if (streak == 2 && GameUtils.gameMode != 2) {
                                comboStartTime = System.currentTimeMillis();
                                inputDelay = 2000;
                                boostTimer = 2000;
                                comboActive = true;
                            }
                            streak++;
                            bonus += clearedCount * 2;
                        } else if (comboActive && clearedCount > 2) {
                            bonus += clearedCount * clearedCount;
                            streak++;
                        } else {
                            streak = 0;
                            comboActive = false;
                        }
                        // In game mode 1, progress toward bonusTarget buys time. With target 5 and
                        // progress 0, a 7-cell clear overshoots by 2, so the next target is 5 + 8
                        // - 2 = 11 and 15000 + 11 * 75 = 15825 ms, plus 25 ms per bonus point, is
                        // added.
                        if (GameUtils.gameMode == 1 && clearedCount > 0) {
                            bonusProgress += clearedCount;
                            if (bonusProgress >= bonusTarget) {
                                bonusTarget = bonusTarget + 8 - (bonusProgress - bonusTarget);
                                bonusProgress = 0;
                                timeRemaining = timeRemaining + 15000 + bonusTarget * 75 + bonus * 25;
                                bonus = 0;
                            }
                        } else if (GameUtils.gameMode != 1) {
                            bonusProgress += clearedCount;
                        }
                        // Points per cell are 5 in game mode 1 and 10 otherwise, multiplied during
                        // a combo by count / 3: 9 cells in a combo outside mode 1 give 9 * 10 * 3
                        // = 270.
                        int points = clearedCount * (GameUtils.gameMode == 1 ? 5 : 10) * (comboActive ? clearedCount / 3 : 1);
                        levelScore += points;
                        score += points;
                        // All five animations restart, and chainActive lets updateTimers run
                        // gravity and column collapse until nothing more moves.
                        for (int i = 0; i < 5; i++) {
                            controller.renderer.animations[i].reset();
                        }
                        chainActive = true;
                    }
                }
                break;
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:

                // Cursor keys are ignored while cells are dirty, except in variant 2.
                if (controller.renderer.dirtyCount == 0 || variant == 2) {
                    moveCursor(events[eventRead][0]);
                }
                break;
            }
        } else {
            eventRead--;
        }

        // When the cursor has moved, its old cell is marked dirty for a redraw if that cell is at
        // rest.
        if ((board.selectedX != origX || board.selectedY != origY)
                && board.cells[origX][origY].state == 0
                && (board.cells[origX][origY].type < 28 || board.cells[origX][origY].type > 6)) {
            controller.renderer.addDirtyCell(origX, origY);
        }
    }

    /**
     * Initialize the play board for the current game mode.
     */
    public final void setupBoard() {
        // level goes back to 0 and a fresh random board is built; game mode 1 uses no target
        // cells.
        level = 0;
        board = new Board(9, 10);
        board.randomize();

        if (GameUtils.gameMode == 1) {
            return;
        }
        int prevVal = -1;
        int curVal = -1;
        int lastX = 0;
        int lastY = 0;
        // Two distinct random slots become targets, marked pending 1 and 2 to match targetCells
        // indices 0 and 1. A slot is coded as x + y * width, and the loop redraws until the code
        // differs from the previous pick; the first pass always draws because both codes start at
        // -1.
        for (int i = 0; i < 2; i++) {
            while (prevVal == curVal) {
                lastX = GameUtils.nextRandom(board.width);
                lastY = GameUtils.nextRandom(board.height);
                curVal = lastX + lastY * board.width;
            }
            prevVal = curVal;
            board.cells[lastX][lastY].pending = (byte)(i + 1);
            targetCells[i][0] = lastX;
            targetCells[i][1] = lastY;
        }
    }

    /**
     * Queue an input event (key press or command).
     */
    public final void queueEvent(int type, int param) {
        // Type -12 skips the queue and switches the controller straight to state 9.
        if (type == -12) {
            controller.setState(9);
            return;
        }
        // The event goes into the slot after the last one written, with status 0 marking it
        // unread; once more than 32 events wait unread, new writes land on unread slots.
        eventWrite++;
        if (eventWrite >= 32) {
            eventWrite = 0;
        }
        events[eventWrite][0] = type;
        events[eventWrite][1] = param;
        events[eventWrite][2] = 0;
    }

    /**
     * Check whether a column has no remaining cells.
     */
    public final boolean isColumnEmpty(int column) {
        for (int y = board.height - 1; y >= 0; y--) {
            if (board.cells[column][y].type != 16) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shift columns left to eliminate gaps from cleared columns.
     */
    public final boolean collapseColumns() {
        boolean moved = false;
        int emptyColumns = 0;
        int cellW = controller.renderer.spriteSheet.getFrame(9).width;
        int cellH = controller.renderer.spriteSheet.getFrame(9).height;
        // emptyColumns counts the empty columns seen so far. Each later column slides left by that
        // many.
        for (int col = 0; col < board.width; col++) {
            if (isColumnEmpty(col)) {
                emptyColumns++;
                continue;
            }
            if (emptyColumns <= 0) {
                continue;
            }
            // Cells are taken bottom-up until the first empty slot, which relies on gravity having
            // packed the column downward, and each slides left (state 4) by emptyColumns. With
            // columns 2 and 4 empty, column 3 moves to 2 and column 5 to 3.
            for (int row = board.height - 1; row >= 0; row--) {
                if (board.cells[col][row].type == 16) {
                    break;
                }
                board.cells[col][row].state = 4;
                board.cells[col][row].x = (short)(cellW * col);
                board.cells[col][row].y = (short)(cellH * (row + 1));
                board.cells[col][row].startX = board.cells[col][row].x;
                board.cells[col][row].startY = board.cells[col][row].y;
                board.cells[col][row].column = (short)(col - emptyColumns);
                board.cells[col][row].row = (short)row;
                controller.renderer.addDirtyCell(col, row);
                moved = true;
            }
        }
        // A collapse scores 750 outside game mode 2. The result is true only when something moved,
        // which keeps the chain in updateTimers going for another pass.
        if (moved && emptyColumns > 0 && GameUtils.gameMode != 2) {
            levelScore += 750;
            score += 750;
        }
        if (emptyColumns <= 0 || !moved) {
            return false;
        }
        return true;
    }

    /**
     * Count the non-empty cells on the board.
     */
    public final int countOccupied() {
        int count = 0;
        for (int x = 0; x < board.width; x++) {
            for (int y = 0; y < board.height; y++) {
                if (board.cells[x][y].type != 16) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Check if the board has no matches and no pending targets left.
     */
    public final boolean isBoardClear() {
        // A round is done only when no cell has a match and no cell still carries a target marker,
        // so both targets must be cleared as well.
        for (int x = board.width - 1; x >= 0; x--) {
            for (int y = board.height - 1; y >= 0; y--) {
                if (board.hasMatchAt(x, y) || board.cells[x][y].pending > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check whether two cells can join for flood-fill (same type or wildcards).
     */
    public final boolean canJoin(int targetType, int sourceType) {
        // Cells join when their types are equal or either is the wildcard 10, but never when
        // either is empty (16), type 9 or a special 6 to 8.
        if (targetType != sourceType && targetType != 10 && sourceType != 10) {
            return false;
        }
        if (targetType == 16 || sourceType == 16) {
            return false;
        }
        if (targetType == 9 || sourceType == 9) {
            return false;
        }
        if (targetType >= 6 && targetType <= 8 || sourceType >= 6 && sourceType <= 8) {
            return false;
        }
        return true;
    }

    /**
     * Flood-fill clear starting at (x, y). Recursively clears all adjacent cells that can join, returning the total count cleared.
     */
    public final int floodClear(int x, int y, int direction) {
        int total = 0;
        // The dirty list doubles as the visited set: a cell already dirty, whether visited or
        // moving, adds nothing.
        if (controller.renderer.isDirty(x, y)) {
            return 0;
        }
        controller.renderer.addDirtyCell(x, y);
        total++;
        int adjY;
        // direction names the side the caller lies on (1 above, 2 below, 3 left, 4 right, 0 none),
        // and that side is not tried again.
        if (direction != 1 && (adjY = y - 1) >= 0 && canJoin(board.cells[x][adjY].type, board.cells[x][y].type)) {
            total = 1 + floodClear(x, adjY, 2);
        }
        if (direction != 2 && (adjY = y + 1) < board.height && canJoin(board.cells[x][adjY].type, board.cells[x][y].type)) {
            total += floodClear(x, adjY, 1);
        }
        int adjX;
        if (direction != 3 && (adjX = x - 1) >= 0 && canJoin(board.cells[adjX][y].type, board.cells[x][y].type)) {
            total += floodClear(adjX, y, 4);
        }
        if (direction != 4 && (adjX = x + 1) < board.width && canJoin(board.cells[adjX][y].type, board.cells[x][y].type)) {
            total += floodClear(adjX, y, 3);
        }
        // The type changes only after the neighbours are checked, so they compare with the
        // original type. A wildcard joins any colour, so in a line of red, wildcard and blue, all
        // three clear from the red end.
        if (board.cells[x][y].type == 10) {
            board.cells[x][y].type = 28;
        } else {
            board.cells[x][y].type += 28;
        }
        board.cells[x][y].pending = 0;
        fallMask |= 1 << x;
        board.cells[x][y].state = 0;
        return total;
    }

    /**
     * Advance to the next level and reset the renderer's drawing state.
     */
    public final void advanceLevel() {
        controller.renderer.dirtyCount = 0;
        if (carryOver) {
            pendingReset = true;
        }
        level++;
        // The total carries over to the next level; startLevel clears it.
        int total = score;
        try {
            // A failed load is swallowed, and the score and renderer flags below are still
            // restored or reset.
            startLevel(level);
        } catch (Exception e) {
        }
        score = total;
        // The renderer's drawn flags are reset and the settings saved without the flag passed as
        // true.
        controller.renderer.backgroundDrawn = false;
        controller.renderer.hudDrawn = false;
        controller.renderer.tilesDrawn = false;
        controller.renderer.dirtyFlags = 0;
        controller.saveSettings(false);
    }

    /**
     * Move the board cursor by one cell in the given direction.
     */
    public final void moveCursor(int key) {
        int dx = 0;
        int dy = 0;
        // Any other key leaves both deltas at 0, so the cursor is only clamped.
        switch (key) {
        case Canvas.UP: {
                dy = -1;
                break;
            }
        case Canvas.DOWN: {
                dy = 1;
                break;
            }
        case Canvas.LEFT: {
                dx = -1;
                break;
            }
        case Canvas.RIGHT: {
                dx = 1;
                break;
            }
        }
        // Up and down move a row, left and right a column. The cursor is clamped to the
        // board.
        board.selectedX += dx;
        board.selectedY += dy;
        if (board.selectedX >= board.width) {
            board.selectedX = board.width - 1;
        } else if (board.selectedX < 0) {
                board.selectedX = 0;
        }
        if (board.selectedY >= board.height) {
            board.selectedY = board.height - 1;
        } else if (board.selectedY < 0) {
                board.selectedY = 0;
        }
    }
}
