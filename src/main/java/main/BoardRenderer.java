/*
 * Draws the puzzle board, its frame and status bar, plus the splash, title, score table and name
 * entry screens, onto an MIDP Graphics. paint draws the grid backdrop, the bottom bar and every
 * cell once each, guarded by the drawn flags. After that it draws the status text, repaints queued
 * cells, redraws the border strips when dirtyFlags is set, and draws the cursor on every call.
 * Cells wait in dirtyCells as packed shorts, and redrawDirtyCells consumes them and builds the
 * next frame's list from pendingCells and its own marks. Images load lazily, and the grid origin
 * and cell size come from sprite frames 6, 7 and 9.
 */
package main;

import common.GameUtils;
import common.LevelData;
import common.MenuCanvas;
import javax.microedition.lcdui.Graphics;

public final class BoardRenderer {
    /**
     * Controller whose state chooses the backdrop in drawClipped and decides whether the cursor is
     * drawn; it also supplies the score list and the name-entry letters.
     */
    GameController ui;

    /**
     * Each drawn flag is set by paint once its layer is drawn; clearing a flag makes the next
     * paint draw that layer again.
     */
    public boolean tilesDrawn;
    public boolean backgroundDrawn;
    public boolean hudDrawn;
    public LevelData logoImage;
    private GameState game;
    public LevelData spriteSheet;
    private MenuCanvas layout;
    private LevelData gridBackground;
    /**
     * Bit mask set by drawCell and markNeighbours; paint treats any positive value as a request to
     * repaint the three border strips, then zeroes it.
     */
    public int dirtyFlags;
    // cells are packed as (col << 8 | row)
    public short[] dirtyCells;
    /**
     * Number of entries in use in dirtyCells; addDirtyCell appends without checking for
     * duplicates.
     */
    public int dirtyCount;
    /**
     * Queue for the next frame, filled during redrawDirtyCells with the same packing;
     * addPendingCell skips cells already queued.
     */
    public short[] pendingCells;
    public int pendingCount;
    public LevelData background;
    public LevelData darkBackground;
    public FrameAnimation[] animations;
    /**
     * Cell width and height are taken from sprite frame 9 when assets load, and are -1 before that
     * and after reset.
     */
    public int cellWidth;
    public int cellHeight;

    public BoardRenderer(GameController controller, MenuCanvas menu, GameState game) {
        this.game = game;
        this.ui = controller;
        this.layout = menu;

        // Seeds the shared GameUtils random generator from the clock, truncated to an int.
        GameUtils.seedRandom((int) System.currentTimeMillis());

        this.logoImage = null;
        this.spriteSheet = null;
        this.gridBackground = null;
        this.darkBackground = null;

        this.backgroundDrawn = false;
        this.tilesDrawn = false;
        this.hudDrawn = false;

        // Fixed capacities: 256 current entries and 128 pending entries.
        this.dirtyCells = new short[256];
        this.dirtyCount = 0;
        this.pendingCells = new short[128];
        this.pendingCount = 0;

        this.cellWidth = -1;
        this.cellHeight = -1;
    }

    /**
     * Loaded lazily by paint and drawBottomBar whenever spriteSheet is null, so it runs again
     * after reset.
     */
    private final void loadAssets() {
        this.spriteSheet = GameUtils.loadLevel("sprites_clear");
        this.gridBackground = new LevelData("grid_background_clear.png", 0);
        this.animations = GameUtils.loadAnimations("sprites_clear");
        this.cellHeight = this.spriteSheet.getFrame(9).height;
        this.cellWidth = this.spriteSheet.getFrame(9).width;
    }

    /**
     * Fills the screen black, then centres the logo, loading it on first use. For example, on a
     * 176x208 screen a 100x40 logo lands at (88 - 50, 104 - 20) = (38, 84).
     */
    public final void drawSplash(Graphics graphics) {
        this.clearScreen(graphics);

        if (this.logoImage == null) {
            this.logoImage = new LevelData("gflogo.png", 0);
        }

        this.logoImage.drawAt(graphics,
            (GameUtils.screenWidth >> 1) - (this.logoImage.getWidth() >> 1),
            (GameUtils.screenHeight >> 1) - (this.logoImage.getHeight() >> 1));
    }

    /**
     * Drops both cell lists and the loaded images so the next paint reloads them; the drawn flags
     * and logoImage are left as they are, so a full redraw also needs those flags cleared.
     */
    public final void reset() {
        this.dirtyCount = 0;
        this.pendingCount = 0;
        this.cellWidth = -1;
        this.cellHeight = -1;
        this.animations = null;
        this.background = null;
        this.darkBackground = null;
        this.spriteSheet = null;
        this.gridBackground = null;
    }

    public final void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        // The clip is widened first, because drawing calls elsewhere leave it narrowed to their
        // last rectangle.
        graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        graphics.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
    }

    public final void paint(Graphics graphics) {
        // Without a game nothing is drawn, not even the backdrop.
        if (this.game == null) {
            return;
        }

        // Restores the full clip because drawClipped and text drawing from the previous frame
        // leave it narrowed.
        graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);

        if (!this.backgroundDrawn) {
            // Assets load here only on the first backdrop draw after construction or reset.
            if (this.spriteSheet == null) {
                this.loadAssets();
            }
            this.gridBackground.draw(graphics);
            this.backgroundDrawn = true;
        }

        if (!this.hudDrawn) {
            this.drawBottomBar(graphics);
            this.hudDrawn = true;
        }

        if (!this.tilesDrawn) {
            this.drawAllCells(graphics);
            this.tilesDrawn = true;
        }

        // drawStatus clears hudDrawn on every call, so the bottom bar is drawn again on each paint
        // before the status text.
        this.drawStatus(graphics);

        this.redrawDirtyCells(graphics);

        // Borders are painted after the cells, so the frame strips cover whatever the cell pass
        // drew into them.
        if (this.dirtyFlags > 0) {
            this.drawGridBorders(graphics);
            this.dirtyFlags = 0;
        }

        // The cursor comes last so it sits on top of the refreshed cells.
        this.drawCursor(graphics, this.game.board.selectedX, this.game.board.selectedY);
    }

    /**
     * Draws one cell and returns true only when it was left with drawBackground set: empty (type
     * 16) or a still tile. Moving tiles (nonzero state) and animation types (28 and above, slot
     * type - 28) return false. Still cells get their backdrop restored before the sprite is drawn;
     * moving cells instead erase their previous position.
     */
    private final boolean drawCell(Graphics graphics, int col, int row) {
        boolean drawBackground = true;
        boolean isMoving = false;
        boolean isAnimation = false;
        int frame = -1;
        int animIndex = 0;

        // Grid origin: 4 extra pixels on screens at least 240 wide, plus the left border width
        // (frame 7), and below the top border (frame 6 height).
        int xOffset = GameUtils.screenWidth >= 240 ? 4 : 0;
        int startX = xOffset + this.spriteSheet.getFrame(7).width;
        int startY = this.spriteSheet.getFrame(6).height;
        int cellW = this.spriteSheet.getFrame(9).width;
        int cellH = this.spriteSheet.getFrame(9).height;

        // The grid translation must be undone on every exit path, hence the reverse translate at
        // the end of the try block and again in the catch.
        graphics.translate(startX, startY);

        try {
            if (this.game.board.cells[col][row].type != 16) {
                if (this.game.board.cells[col][row].type < 28) {
                    // Types 6 to 10 map to fixed frames 31, 34, 35, 33 and 36; other types use
                    // frame 9 + type, so type 3 draws frame 12.
                    if (this.game.board.cells[col][row].type == 6) {
                        frame = 31;
                    } else if (this.game.board.cells[col][row].type == 7) {
                        frame = 34;
                    } else if (this.game.board.cells[col][row].type == 8) {
                        frame = 35;
                    } else if (this.game.board.cells[col][row].type == 9) {
                        frame = 33;
                    } else if (this.game.board.cells[col][row].type == 10) {
                        frame = 36;
                    } else if (this.game.board.cells[col][row].pending > 0 && this.game.hintTimer > 0
                            && this.game.targetCells[this.game.targetIndex][0] == col
                            && this.game.targetCells[this.game.targetIndex][1] == row) {
                        frame = 32;
                    } else {
                        frame = 9 + this.game.board.cells[col][row].type;
                    }

                    if (this.game.board.cells[col][row].state != 0) {
                        drawBackground = false;
                        isMoving = true;
                    }
                } else {
                    drawBackground = false;
                    isAnimation = true;
                    animIndex = this.game.board.cells[col][row].type - 28;
                }
            }

            // drawClipped takes screen coordinates, so the grid translation is undone around the
            // call.
            if (!isMoving) {
                graphics.translate(-startX, -startY);
                this.drawClipped(graphics, col * cellW + startX, row * cellH + 1 + startY, cellW, cellH);
                graphics.translate(startX, startY);
            }

            if (isAnimation) {
                // A finished animation gives frame -1, so only the backdrop is drawn for it.
                if (this.animations[animIndex].isFinished()) {
                    frame = -1;
                } else {
                    frame = this.animations[animIndex].getFrame();
                }
            } else if (isMoving) {
                if (col == this.game.board.selectedX && row == this.game.board.selectedY) {
                    // For a moving selected cell, offX and offY are how far the stored previous
                    // position lags the cell's slot. For example, with cellW 16, col 2 and prevX
                    // 28, offX = 32 - 28 = 4, and the cleared rectangle starts 4 pixels in and is
                    // 12 wide.
                    int offX = cellW * col - this.game.board.cells[col][row].prevX;
                    int offY = cellH * row - this.game.board.cells[col][row].prevY - cellH;
                    if (offX <= cellW || offY <= cellH) {
                        graphics.translate(-startX, -startY);
                        this.drawClipped(graphics, col * cellW + offX + startX, row * cellH + offY + startY,
                            cellW - offX, cellH - offY);
                        graphics.translate(startX, startY);
                    }
                }

                // In game mode 1 any moving cell asks for the top border strip to be repainted.
                if (GameUtils.gameMode == 1) {
                    this.dirtyFlags |= 1;
                }

                // The old position is erased unless, in mode 1, prevY is an exact multiple of
                // cellH other than cellH itself.
                if (GameUtils.gameMode != 1 || this.game.board.cells[col][row].prevY % cellH != 0
                        || this.game.board.cells[col][row].prevY == cellH) {
                    // In mode 1 the erase rectangle is raised by fallSpeed when the tile is just
                    // past a row boundary. For example, with cellH 16, fallSpeed 4 and prevY 34,
                    // 34 % 16 = 2 is at most 4, so offset is 4 and the erase y is 34 - 16 - 4 = 14
                    // in grid space.
                    int offset = this.game.board.cells[col][row].prevY % cellH <= this.game.fallSpeed
                            && GameUtils.gameMode == 1 ? this.game.fallSpeed : 0;

                    if (GameUtils.gameMode != 1 && this.game.board.cells[col][row].state == 4) {
                        offset = -1;
                    }

                    graphics.translate(-startX, -startY);
                    this.drawClipped(graphics, this.game.board.cells[col][row].prevX + startX,
                        this.game.board.cells[col][row].prevY - cellH - offset + startY, cellW, cellH);
                    graphics.translate(startX, startY);
                }

                // Records the current position so the next frame erases where the tile is drawn
                // now.
                this.game.board.cells[col][row].prevX = this.game.board.cells[col][row].x;
                this.game.board.cells[col][row].prevY = this.game.board.cells[col][row].y;
            }

            if (frame != -1 && !isMoving) {
                // The y argument is the cell's bottom edge, (row + 1) * cellH, the same
                // bottom-edge convention as the other drawFrame calls here.
                this.spriteSheet.drawFrame(graphics, col * cellW, (row + 1) * cellH, frame, true);
            } else if (isMoving && this.game.board.cells[col][row].state == 4) {
                this.spriteSheet.drawFrame(graphics, this.game.board.cells[col][row].x,
                    this.game.board.cells[col][row].y, frame, true);
            }

            graphics.translate(-startX, -startY);
        } catch (Exception ex) {
            // An exception while drawing is swallowed, and undoing the translation here keeps the
            // origin right for later drawing.
            graphics.translate(-startX, -startY);
        }

        if (drawBackground) {
            return true;
        }
        return false;
    }

    /**
     * Column-major pass over the whole board that ignores drawCell's result.
     */
    private final void drawAllCells(Graphics graphics) {
        for (int col = 0; col < this.game.board.width; col++) {
            for (int row = 0; row < this.game.board.height; row++) {
                this.drawCell(graphics, col, row);
            }
        }
    }

    /**
     * Queues the still (state 0) neighbours to the left, above, right, above-left and above-right.
     * Where a neighbour is off the board or moving, a border bit is set instead: 2 for left, 1 for
     * above, 4 for right, and 3 for either diagonal. The cell below is not considered.
     */
    private final void markNeighbours(int col, int row) {
        if (this.game.board.inBounds(col - 1, row) && this.game.board.cells[col - 1][row].state == 0) {
            this.addPendingCell(col - 1, row);
        } else {
            this.dirtyFlags |= 2;
        }

        if (this.game.board.inBounds(col, row - 1) && this.game.board.cells[col][row - 1].state == 0) {
            this.addPendingCell(col, row - 1);
        } else {
            this.dirtyFlags |= 1;
        }

        if (this.game.board.inBounds(col + 1, row) && this.game.board.cells[col + 1][row].state == 0) {
            this.addPendingCell(col + 1, row);
        } else {
            this.dirtyFlags |= 4;
        }

        if (this.game.board.inBounds(col - 1, row - 1) && this.game.board.cells[col - 1][row - 1].state == 0) {
            this.addPendingCell(col - 1, row - 1);
        } else {
            this.dirtyFlags |= 3;
        }

        if (this.game.board.inBounds(col + 1, row - 1) && this.game.board.cells[col + 1][row - 1].state == 0) {
            this.addPendingCell(col + 1, row - 1);
        } else {
            this.dirtyFlags |= 3;
        }
    }

    /**
     * Repaints the queued cells and builds the queue for the next frame. Outside variant 2 nothing
     * is re-queued, so the list empties.
     */
    private final void redrawDirtyCells(Graphics graphics) {
        int totalCells = this.game.board.width * this.game.board.height;
        boolean[] dirtyMarks = new boolean[totalCells];
        // pendingCount is cleared first because markNeighbours and addPendingCell fill
        // pendingCells during this loop.
        this.pendingCount = 0;

        for (int i = 0; i < this.dirtyCount; i++) {
            // Unpacks the high byte as the column and the low byte as the row, so 0x0305 is column
            // 3, row 5.
            int packed = this.dirtyCells[i];
            int col = packed >> 8;
            int row = packed & 0xFF;
            byte cellState = this.game.board.cells[col][row].state;

            // Short-circuit evaluation means drawCell is only called in variant 2. A false result
            // from a still cell queues its neighbours and marks it; from a moving cell it
            // re-queues the cell, and a moving cell in the top or bottom row also requests the top
            // border.
            if (this.game.variant == 2 && !this.drawCell(graphics, col, row)) {
                if (this.game.variant == 2 && cellState == 0) {
                    this.markNeighbours(col, row);
                    dirtyMarks[col + row * this.game.board.width] = true;
                } else if (this.game.variant == 2) {
                    this.addPendingCell(col, row);
                    if (row == 0 || row == this.game.board.height - 1) {
                        this.dirtyFlags |= 1;
                    }
                }
            }
        }

        this.dirtyCount = 0;

        // The pending cells become the new list first, and the marked cells are appended after
        // them.
        for (int i = 0; i < this.pendingCount; i++) {
            this.dirtyCells[i] = this.pendingCells[i];
            this.dirtyCount++;
        }

        for (int i = 0; i < totalCells; i++) {
            if (dirtyMarks[i]) {
                // The board index is decoded back to a cell; with width 8, index 19 is column 3,
                // row 2.
                this.addDirtyCell(i % this.game.board.width, i / this.game.board.width);
            }
        }

        int xOffset = GameUtils.screenWidth >= 240 ? 4 : 0;
        int startX = xOffset + this.spriteSheet.getFrame(7).width;
        int startY = this.spriteSheet.getFrame(6).height;

        graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        graphics.translate(startX, startY);

        // Second pass over the whole board, not only the queued cells: every state 2 cell is drawn
        // at its live x, y with the same type-to-frame mapping as drawCell.
        for (int col = 0; col < this.game.board.width; col++) {
            for (int row = 0; row < this.game.board.height; row++) {
                if (this.game.board.cells[col][row].state == 2) {
                    int frame;
                    if (this.game.board.cells[col][row].type == 6) {
                        frame = 31;
                    } else if (this.game.board.cells[col][row].type == 7) {
                        frame = 34;
                    } else if (this.game.board.cells[col][row].type == 8) {
                        frame = 35;
                    } else if (this.game.board.cells[col][row].type == 9) {
                        frame = 33;
                    } else if (this.game.board.cells[col][row].type == 10) {
                        frame = 36;
                    } else if (this.game.board.cells[col][row].pending > 0 && this.game.hintTimer > 0
                            && this.game.targetCells[this.game.targetIndex][0] == col
                            && this.game.targetCells[this.game.targetIndex][1] == row) {
                        frame = 32;
                    } else {
                        frame = 9 + this.game.board.cells[col][row].type;
                    }

                    this.spriteSheet.drawFrame(graphics, this.game.board.cells[col][row].x,
                        this.game.board.cells[col][row].y, frame, true);
                }
            }
        }

        graphics.translate(-startX, -startY);
    }

    public final void addPendingCell(int col, int row) {
        if (!this.containsCell(this.pendingCells, this.pendingCount, col, row)) {
            // Column in the high byte and row in the low byte: column 3, row 5 packs to 0x0305
            // (773).
            this.pendingCells[this.pendingCount] = (short) (col << 8 | row);
            this.pendingCount++;
        }
    }

    /**
     * No duplicate check is made here; isDirty lets callers test first.
     */
    public final void addDirtyCell(int col, int row) {
        this.dirtyCells[this.dirtyCount] = (short) (col << 8 | row);
        this.dirtyCount++;
    }

    public final boolean isDirty(int col, int row) {
        return this.containsCell(this.dirtyCells, this.dirtyCount, col, row);
    }

    /**
     * Linear scan over the first count entries, decoding each packed cell the same way it was
     * packed.
     */
    private final boolean containsCell(short[] list, int count, int col, int row) {
        for (int i = 0; i < count; i++) {
            if (list[i] >> 8 == col && (list[i] & 0xFF) == row) {
                return true;
            }
        }
        return false;
    }

    /**
     * Outside ui state 10 the cursor is not drawn; its cell is queued on ui.renderer's dirty list
     * instead. In state 10 it draws frame 30 while flashTimer runs and frame 29 otherwise, with
     * its bottom edge at the cell's bottom.
     */
    private final void drawCursor(Graphics graphics, int col, int row) {
        if (this.ui.state != 10) {
            this.ui.renderer.addDirtyCell(col, row);
            return;
        }

        int xOffset = GameUtils.screenWidth >= 240 ? 4 : 0;
        int startX = xOffset + this.spriteSheet.getFrame(7).width;
        int startY = this.spriteSheet.getFrame(6).height;
        int cellW = this.spriteSheet.getFrame(9).width;
        int cellH = this.spriteSheet.getFrame(9).height;

        // drawText and drawClipped leave the clip on their last glyph or cell.
        graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        if (this.game.flashTimer > 0) {
            this.spriteSheet.drawFrame(graphics, startX + col * cellW,
                startY + (row + 1) * cellH, 30, true);
        } else {
            this.spriteSheet.drawFrame(graphics, startX + col * cellW,
                startY + (row + 1) * cellH, 29, true);
        }
    }

    /**
     * Fills the box dark blue, then draws a two-pixel bevel: white and light grey on the top and
     * left edges, grey and dark grey on the bottom and right edges. The lines reach one pixel
     * beyond the rectangle on each side, from x - 1 to x + width + 1.
     */
    public final void drawBevelRect(Graphics graphics, int x, int y, int width, int height) {
        int rightEdge = x + width;
        int bottomEdge = y + height;

        graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        graphics.setColor(0x004060);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(x, y, rightEdge, y);
        graphics.drawLine(x, y, x, bottomEdge);
        graphics.setColor(0xDDDDDD);
        graphics.drawLine(x, y - 1, rightEdge, y - 1);
        graphics.drawLine(x - 1, y, x - 1, bottomEdge);
        graphics.setColor(0x999999);
        graphics.drawLine(rightEdge, y, rightEdge, bottomEdge);
        graphics.drawLine(rightEdge, bottomEdge, x, bottomEdge);
        graphics.setColor(0x666666);
        graphics.drawLine(rightEdge + 1, y, rightEdge + 1, bottomEdge);
        graphics.drawLine(rightEdge, bottomEdge + 1, x, bottomEdge + 1);
    }

    /**
     * Lays out the score screen from the bottom up. For example, with screenHeight 208, charHeight
     * 12, lineSpacing 2, softKeyOffset 0 and titleY 10, buttonY = 208 - 84 - 3 = 121 and listY =
     * 109. That gives extraSpace = 109 - 10 - 12 = 87 and headerY = 10 + 43 + 12 = 65.
     */
    public final void drawScoreTable(Graphics graphics) {
        int leftMargin = GameUtils.charHeight >> 1;
        int buttonY = GameUtils.screenHeight - (GameUtils.charHeight + this.layout.lineSpacing) * 6 - 3;
        int listY = buttonY - (GameUtils.charHeight + this.layout.softKeyOffset);
        int extraSpace = listY - this.layout.titleY;
        int headerY;

        // A positive extraSpace centres the header in the gap below the title; otherwise the
        // header goes to listY / 2 and the title is skipped.
        if ((extraSpace -= GameUtils.charHeight) > 0) {
            headerY = this.layout.titleY + (extraSpace >> 1) + GameUtils.charHeight;
        } else {
            headerY = listY >> 1;
        }

        if (this.darkBackground == null) {
            this.darkBackground = new LevelData("menu_background_dark.png", 1);
        }

        this.darkBackground.drawAt(graphics, 0, 0);
        graphics.setFont(GameController.boldFont);
        GameUtils.drawText(graphics, GameUtils.getText(60), leftMargin, headerY, 0);

        // The level column header appears only when there is at least one entry and the first
        // entry has a nonzero level.
        if (this.ui.scoreCount > 0 && this.ui.highScores[0].getLevel() > 0) {
            GameUtils.drawText(graphics, GameUtils.getText(58),
                (GameUtils.screenWidth >> 1) + GameUtils.screenWidth / 6, headerY, GameUtils.ANCHOR_RIGHT);
        }

        GameUtils.drawText(graphics, GameUtils.getText(59),
            GameUtils.screenWidth - leftMargin + 3, headerY, GameUtils.ANCHOR_RIGHT);
        // Underlines the header one pixel below the text, across the full width.
        graphics.drawLine(0, headerY + GameUtils.charHeight + 1,
            GameUtils.screenWidth, headerY + GameUtils.charHeight + 1);
        headerY += GameUtils.charHeight + this.layout.lineSpacing + 3;

        if (this.ui.scoreCount > 0) {
            for (int i = 0; i < this.ui.scoreCount; i++) {
                String name = this.ui.highScores[i].getName();
                String score = "" + this.ui.highScores[i].getScore();
                String level = "" + this.ui.highScores[i].getLevel();

                // A level of 0 is shown as a blank column.
                if (this.ui.highScores[i].getLevel() == 0) {
                    level = "";
                }

                GameUtils.drawText(graphics, name, leftMargin, headerY, 0);
                GameUtils.drawText(graphics, level,
                    (GameUtils.screenWidth >> 1) + GameUtils.screenWidth / 6 - 8,
                    headerY, GameUtils.ANCHOR_RIGHT);
                GameUtils.drawText(graphics, score,
                    GameUtils.screenWidth - leftMargin, headerY, GameUtils.ANCHOR_RIGHT);
                headerY += GameUtils.charHeight + this.layout.lineSpacing;
            }
        } else {
            // With no entries, only the empty-list message is drawn.
            GameUtils.drawText(graphics, GameUtils.getText(50),
                leftMargin, GameUtils.screenHeight / 2, GameUtils.ANCHOR_HCENTER);
        }

        graphics.setFont(GameController.plainFont);
        // Soft key labels sit on the bottom edge: text 10 on the left and text 11 on the right.
        GameUtils.drawText(graphics, GameUtils.getText(10),
            this.layout.leftSoftKeyX, GameUtils.screenHeight + this.layout.softKeyOffset,
            GameUtils.ANCHOR_BOTTOM);
        GameUtils.drawText(graphics, GameUtils.getText(11),
            GameUtils.screenWidth - this.layout.rightSoftKeyMargin,
            GameUtils.screenHeight + this.layout.softKeyOffset,
            GameUtils.ANCHOR_RIGHT | GameUtils.ANCHOR_BOTTOM);

        // The title is drawn only when the layout left room for it above the header.
        if (extraSpace > 0) {
            graphics.setFont(this.layout.titleFont);
            GameUtils.drawText(graphics, GameUtils.getText(49), this.layout.titleX, this.layout.titleY, 0);
        }
    }

    public final void drawNameEntry(Graphics graphics) {
        // Rebuilt from the seven letter slots on every draw, so nameBuffer always matches what is
        // on screen.
        this.ui.nameBuffer = "" + this.ui.alphabet[this.ui.letterIndices[0]]
            + this.ui.alphabet[this.ui.letterIndices[1]]
            + this.ui.alphabet[this.ui.letterIndices[2]]
            + this.ui.alphabet[this.ui.letterIndices[3]]
            + this.ui.alphabet[this.ui.letterIndices[4]]
            + this.ui.alphabet[this.ui.letterIndices[5]]
            + this.ui.alphabet[this.ui.letterIndices[6]];

        int levelY = GameUtils.charHeight * 3;
        int nameY = levelY + 2 + GameUtils.charHeight;
        int centerX = GameUtils.screenWidth >> 1;
        int letterGap = GameUtils.charWidth + 2;

        // Screens at most 144 pixels high use a tighter top layout.
        if (GameUtils.screenHeight <= 144) {
            levelY = GameUtils.charHeight + 3;
            nameY = levelY + 8 + GameUtils.charHeight;
        }

        if (this.darkBackground == null) {
            this.darkBackground = new LevelData("menu_background_dark.png", 1);
        }

        this.darkBackground.drawAt(graphics, 0, 0);
        graphics.setFont(GameController.boldFont);

        if (GameUtils.screenHeight <= 144) {
            GameUtils.drawText(graphics, GameUtils.getText(9), centerX, 3, GameUtils.ANCHOR_HCENTER);
        } else {
            GameUtils.drawText(graphics, GameUtils.getText(9), centerX, 8, GameUtils.ANCHOR_HCENTER);
        }

        int infoY = (GameUtils.screenHeight / 2) + (GameUtils.charHeight + 5);

        if (this.game.level != 0) {
            GameUtils.drawText(graphics,
                GameUtils.getText(18) + " " + this.game.level, centerX, infoY, GameUtils.ANCHOR_HCENTER);
            infoY += GameUtils.charHeight + 1;
        }

        GameUtils.drawText(graphics,
            GameUtils.getText(26) + " " + this.game.score, centerX, infoY, GameUtils.ANCHOR_HCENTER);
        GameUtils.drawText(graphics, GameUtils.getText(51), centerX, levelY, GameUtils.ANCHOR_HCENTER);

        // Centres seven slots of letterGap width each; with charWidth 8 the gap is 10, so on a
        // 176-wide screen the first letter starts at 88 - 35 = 53.
        int charStartX = centerX - ((letterGap * 7) >> 1);
        int letterY = nameY + GameUtils.charHeight;

        for (int slot = 0; slot < 7; slot++) {
            // The slot under the cursor gets light green arrows above and below, with a black
            // shadow; the clip is widened first because drawText leaves it on its last glyph.
            if (this.ui.cursorPos == slot) {
                graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
                this.drawUpArrow(graphics, charStartX + 3, letterY,
                    GameUtils.charWidth, GameUtils.charHeight - GameUtils.charHeight / 4,
                    0x99DD99, 0);
                this.drawDownArrow(graphics, charStartX + 3, letterY + GameUtils.charHeight * 2,
                    GameUtils.charWidth, GameUtils.charHeight - GameUtils.charHeight / 4,
                    0x99DD99, 0);
            }

            GameUtils.drawText(graphics,
                "" + this.ui.alphabet[this.ui.letterIndices[slot]],
                charStartX, letterY, 0);
            charStartX += letterGap;
        }

        graphics.setFont(GameController.plainFont);
        // Yellow is set just before the soft key label.
        graphics.setColor(0xFFFF00);
        GameUtils.drawText(graphics, GameUtils.getText(10),
            this.layout.leftSoftKeyX, GameUtils.screenHeight + this.layout.softKeyOffset,
            GameUtils.ANCHOR_BOTTOM);
    }

    /**
     * Two lines run from the apex at cy - height/4 down to the base corners at cy + height/2,
     * after cy is raised by half a character height. The shadow copy, one pixel right and down, is
     * drawn first so the coloured lines sit on top.
     */
    private final void drawUpArrow(Graphics graphics, int cx, int cy, int width, int height,
            int color, int shadow) {
        cy -= GameUtils.charHeight / 2;
        graphics.setColor(shadow);
        graphics.drawLine(cx + 1, cy + 1 - height / 4, cx + 1 + width / 2, cy + 1 + height / 2);
        graphics.drawLine(cx + 1, cy + 1 - height / 4, cx + 1 - width / 2, cy + 1 + height / 2);
        graphics.setColor(color);
        graphics.drawLine(cx, cy - height / 4, cx + width / 2, cy + height / 2);
        graphics.drawLine(cx, cy - height / 4, cx - width / 2, cy + height / 2);
    }

    /**
     * Mirror of drawUpArrow: the corners are at cy - height/2 and the tip is at cy + height/4. The
     * shadow is drawn first, offset one pixel right and down.
     */
    private final void drawDownArrow(Graphics graphics, int cx, int cy, int width, int height,
            int color, int shadow) {
        cy -= GameUtils.charHeight / 2;
        graphics.setColor(shadow);
        graphics.drawLine(cx + width / 2 + 1, cy - height / 2 + 1, cx + 1, cy + height / 4 + 1);
        graphics.drawLine(cx - width / 2 + 1, cy - height / 2 + 1, cx + 1, cy + height / 4 + 1);
        graphics.setColor(color);
        graphics.drawLine(cx + width / 2, cy - height / 2, cx, cy + height / 4);
        graphics.drawLine(cx - width / 2, cy - height / 2, cx, cy + height / 4);
    }

    /**
     * Whichever of this, drawScoreTable or drawNameEntry runs first decides how darkBackground is
     * loaded. Later calls reuse that image.
     */
    public final void loadBackground() {
        if (this.darkBackground == null) {
            this.darkBackground = new LevelData("menu_background_dark.png", 0);
        }
    }

    /**
     * Repaints the top strip (frame 6 height) and the left and right strips (frame 7 width each)
     * from the grid backdrop through narrowed clips, then restores the full clip. The bottom bar
     * is not repainted here.
     */
    private final void drawGridBorders(Graphics graphics) {
        int leftBorderW = this.spriteSheet.getFrame(7).width;
        int topBorderH = this.spriteSheet.getFrame(6).height;
        int rightBorderW = this.spriteSheet.getFrame(7).width;

        graphics.setClip(0, 0, GameUtils.screenWidth, topBorderH);
        this.gridBackground.drawAt(graphics, 0, 0);
        graphics.setClip(0, 0, leftBorderW, GameUtils.screenHeight);
        this.gridBackground.drawAt(graphics, 0, 0);
        graphics.setClip(GameUtils.screenWidth - rightBorderW, 0,
            rightBorderW, GameUtils.screenHeight);
        this.gridBackground.drawAt(graphics, 0, 0);
        graphics.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
    }

    /**
     * Draws bar frame 0 with its bottom on the screen's bottom edge, loading assets if needed so
     * it can run before the first paint.
     */
    public final void drawBottomBar(Graphics graphics) {
        if (this.spriteSheet == null) {
            this.loadAssets();
        }

        int barY = GameUtils.screenHeight;
        this.spriteSheet.drawFrame(graphics, 0, barY, 0, true);
    }

    /**
     * Places the text right-aligned near the bottom-right, inside the bar's height (frame 0). For
     * example, with a 176x208 screen, barH 24 and charHeight 12, textY = 208 - 12 + 6 = 202, then
     * 205 because 208 falls in the 131 to 208 band, and textX = 167.
     */
    public final void drawStatus(Graphics graphics) {
        graphics.setFont(GameController.plainFont);
        int barH = this.spriteSheet.getFrame(0).height;
        int textY = GameUtils.screenHeight - barH / 2 + GameUtils.charHeight / 2;
        int textX = GameUtils.screenWidth - 9;

        if (GameUtils.screenHeight >= 260) {
            textY -= 9;
            textX -= 4;
        } else if (GameUtils.screenHeight > 130 && GameUtils.screenHeight <= 208) {
            textY += 3;
        }

        // The boost message takes priority except in mode 2. Otherwise mode 1 shows the remaining
        // bonus count and seconds left, mode 2 shows the occupied count, and any other mode shows
        // the score.
        if (this.game.boostTimer > 0 && GameUtils.gameMode != 2) {
            // The blink state lives on the game and toggles at most once per 100 ms of wall time,
            // no matter how often paint runs.
            if (System.currentTimeMillis() - this.game.blinkTime > 100L) {
                this.game.blinkOn = !this.game.blinkOn;
                this.game.blinkTime = System.currentTimeMillis();
            }

            if (this.game.blinkOn) {
                GameUtils.drawText(graphics, GameUtils.getText(55), textX, textY,
                    GameUtils.ANCHOR_RIGHT | GameUtils.ANCHOR_BOTTOM);
            }
        } else if (GameUtils.gameMode == 1) {
            // Under ten seconds remaining, the mode 1 line blinks; seconds are truncated, so 9800
            // ms shows as 9.
            if (this.game.timeRemaining < 10000) {
                if (System.currentTimeMillis() - this.game.blinkTime > 100L) {
                    this.game.blinkOn = !this.game.blinkOn;
                    this.game.blinkTime = System.currentTimeMillis();
                }

                if (this.game.blinkOn) {
                    GameUtils.drawText(graphics,
                        GameUtils.getText(56) + (this.game.bonusTarget - this.game.bonusProgress)
                            + GameUtils.getText(57) + (this.game.timeRemaining / 1000),
                        textX, textY, GameUtils.ANCHOR_RIGHT | GameUtils.ANCHOR_BOTTOM);
                }
            } else {
                GameUtils.drawText(graphics,
                    GameUtils.getText(56) + (this.game.bonusTarget - this.game.bonusProgress)
                        + GameUtils.getText(57) + (this.game.timeRemaining / 1000),
                    textX, textY, GameUtils.ANCHOR_RIGHT | GameUtils.ANCHOR_BOTTOM);
            }
        } else if (GameUtils.gameMode == 2) {
            GameUtils.drawText(graphics,
                GameUtils.getText(27) + ": " + this.game.occupiedCount,
                textX, textY, GameUtils.ANCHOR_RIGHT | GameUtils.ANCHOR_BOTTOM);
        } else {
            if (GameUtils.screenHeight >= 260) {
                graphics.setFont(GameController.largeBoldFont);
            }

            GameUtils.drawText(graphics,
                GameUtils.getText(26) + ": " + this.game.score,
                textX, textY, GameUtils.ANCHOR_RIGHT | GameUtils.ANCHOR_BOTTOM);
        }

        // Clearing this flag makes the next paint draw the bar image again, covering this text
        // before the new text is drawn.
        this.hudDrawn = false;
    }

    /**
     * Shares the background field with drawBackground, so whichever of the two runs first after a
     * reset decides which image both of them draw.
     */
    public final void drawDarkBackground(Graphics graphics) {
        if (this.background == null) {
            this.background = new LevelData("menu_background_dark.png", 1);
        }
        this.background.drawAt(graphics, 0, 0);
    }

    public final void drawBackground(Graphics graphics) {
        if (this.background == null) {
            this.background = new LevelData("menu_background.png", 1);
        }
        this.background.drawAt(graphics, 0, 0);
    }

    /**
     * Text 13 is centred horizontally, with its top at screenHeight minus half of it, which rounds
     * up for odd heights: 209 gives 105.
     */
    public final void drawTitle(Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setFont(GameController.plainFont);
        GameUtils.drawText(graphics, GameUtils.getText(13),
            GameUtils.screenWidth >> 1,
            GameUtils.screenHeight - (GameUtils.screenHeight >> 1), Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Narrows the clip to the rectangle and draws a full backdrop through it, so only that
     * rectangle is restored; the clip is left narrowed for the caller.
     */
    public final void drawClipped(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);

        // In ui state 16 the backdrop is sprite frame 16 with its bottom at y + h. The grid
        // backdrop is used while playing (variant 2, state 10) and in states 33 to 35.
        if (this.ui.state == 16) {
            this.spriteSheet.drawFrame(graphics, x, y + h, 16, true);
        } else if (this.game.variant == 2 && this.ui.state == 10
                || this.ui.state == 33 || this.ui.state == 34
                || this.ui.state == 35) {
            this.gridBackground.draw(graphics);
        } else {
            this.background.draw(graphics);
        }
    }
}
