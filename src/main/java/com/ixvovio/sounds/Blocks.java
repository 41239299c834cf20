package com.ixvovio.sounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The frame ranges of the file that make up the sound, in the order they are played.
 */
public class Blocks {

    /** Each range holds the first frame in the file and the frame after the last. */
    private final List<int[]> mRanges = new ArrayList<int[]>();

    private Blocks() {
    }

    /**
     * One block of all the frames of a newly opened file.
     */
    public Blocks(int numFrames) {
        mRanges.add(new int[]{0, numFrames});
    }

    /**
     * A new Blocks holding frames start (inclusive) to end (exclusive) of the sound.
     */
    public Blocks copy(int start, int end) {
        Blocks blocks = new Blocks();
        int position = 0;
        for (int[] range : mRanges) {
            int length = range[1] - range[0];
            int from = Math.max(start, position);
            int to = Math.min(end, position + length);
            if (from < to) {
                blocks.mRanges.add(new int[]{range[0] + from - position, range[0] + to - position});
            }
            position += length;
        }
        return blocks;
    }

    public List<int[]> getRanges() {
        return mRanges;
    }

    public int getNumFrames() {
        int frames = 0;
        for (int[] range : mRanges) {
            frames += range[1] - range[0];
        }
        return frames;
    }
}
