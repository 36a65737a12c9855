package com.nortaren.ears.common;

/**
 * One match of a search, built by native code.
 */
public class IdentifyResult {
    private final String id;
    private final int score;

    public IdentifyResult(String id, int score) {
        this.id = id;
        this.score = score;
    }

    public String getId() {
        return id;
    }

    public int getScore() {
        return score;
    }
}
