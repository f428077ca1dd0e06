/*
 * Holds a grid of cells indexed as cells[x][y] and fills their types randomly according to
 * GameUtils.gameMode. It also checks whether a cell has an equal orthogonal neighbour. Until
 * randomize runs, every cell keeps its default type, so hasMatchAt reports no match anywhere.
 */
package main;

import common.GameUtils;

public final class Board {

	public static class Cell {
		/**
		 * Defaults to 16, a type hasMatchAt always rejects.
		 */
		public byte type = 16;

		public byte state = 0;

		public short prevX = -1;

		public short prevY = -1;

		public short column = -1;

		public short row = -1;

		public short x;

		public short y;

		public short startX;

		public short startY;

		public short age = 0;

		public short timer = 0; 

		public byte pending = 0; 
	}

	public short width;

	public short height;

	public Cell[][] cells;

	public int selectedX;

	public int selectedY;

	Board(int w, int h) {
		this.width = (short) w;
		this.height = (short) h;
		this.cells = new Cell[w][h];
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				this.cells[i][j] = new Cell();
			}
		}
		this.selectedX = 0;
		this.selectedY = 0;
	}

	/**
	 * Special types appear only when gameMode is 2, or 0 or 2 for type 10.
	 */
	public final void randomize() {
		boolean hasWildcard = false;
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				// This draw happens first, so it uses up a random value even outside gameMode 2;
				// the next branch draws a fresh value.
				if (GameUtils.nextRandom(40) == 1 && GameUtils.gameMode == 2) {
					cells[i][j].type = (byte) (6 + GameUtils.nextRandom(3));
				} else if (GameUtils.nextRandom(40) == 1 && (GameUtils.gameMode == 2 || GameUtils.gameMode == 0) && !hasWildcard) {
					// at most one type-10 cell per board
					cells[i][j].type = 10;
					// Once set, later cells fail the type-10 test and take the plain five-way draw
					// instead.
					hasWildcard = true;
				} else {
					cells[i][j].type = (byte) GameUtils.nextRandom(5);
				}
			}
		}
	}


	/**
	 * Reads cells[x][y] unchecked, so x and y must be in range. One equal orthogonal neighbour is
	 * enough, e.g. type 3 at (0,0) beside type 3 at (1,0) returns true.
	 */
	public final boolean hasMatchAt(int x, int y) {
		// types 16 and 9 never form a match
		if (cells[x][y].type == 0x10 || cells[x][y].type == 0x9) { 
			return false;
		}
		final byte t = cells[x][y].type;

		// With gameMode 2, types 6 to 8 match on their own.
		if ((GameUtils.gameMode == 2) && (t == 0x6 || t == 0x8 || t == 0x7)) {
			return true;
		}

		if (x + 1 < width && cells[x + 1][y].type == t) {
			return true;
		}
		if (x - 1 >= 0 && cells[x - 1][y].type == t) {
			return true;
		}

		if (y + 1 < height && cells[x][y + 1].type == t) {
			return true;
		}
		if (y - 1 >= 0 && cells[x][y - 1].type == t) {
			return true;
		}

		return false;
	}
	

	public final boolean inBounds(int x, int y) {
		return (x >= 0 && x < width && y >= 0 && y < height);
	}
}
