package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia UI API's tone player, which no registry serves. It takes the tune
 * so the game's code runs, and plays nothing.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }

    public void release() {
    }
}
