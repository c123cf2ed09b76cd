package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia UI API's tone player, which no registry serves. It holds the tune
 * and its state so the game's code runs, and plays nothing.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int loops;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        data = null;
        playing = false;
    }
}
