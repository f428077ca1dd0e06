/*
 * Holds the name, level and score of one high-score line and compares entries by score. write and
 * read use the same field order: the name through the GameUtils string helpers, then level and
 * score as ints, so the two must change together. write swallows IOExceptions while read passes
 * them to its caller.
 */
package main;

import common.GameUtils;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HighScoreEntry {
    private String name;
    private int level;
    private int score;

    public final String getName() {
        return this.name;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getScore() {
        return this.score;
    }

    public HighScoreEntry() {
        this.name = "";
        this.score = 0;
    }

    public HighScoreEntry(String name, int level, int score) {
        this.name = name;
        this.level = level;
        this.score = score;
    }

    public final HighScoreEntry createEmpty() {
        return new HighScoreEntry();
    }

    /**
     * Strictly greater only, so an equal score returns false.
     */
    public final boolean isScoreHigherThan(HighScoreEntry other) {
        if (this.score > other.score) {
            return true;
        } else {
            return false;
        }
    }

    public final void write(DataOutputStream stream) {
        try {
            GameUtils.writeString(stream, this.name);
            stream.writeInt(this.level);
            stream.writeInt(this.score);
        } catch (IOException e) {
        }
    }

    public final void read(DataInputStream stream) throws IOException {
        this.name = GameUtils.readString(stream);
        this.level = stream.readInt();
        this.score = stream.readInt();
    }
}
