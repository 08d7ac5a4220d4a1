package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's tone player, which no registry serves. It makes no sound and decodes
 * nothing; it keeps the tone data and the state that the game reads. play(0) repeats until
 * stop(), so the sound stays playing; a play of a set number of times ends at once.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    private byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public int getState() {
        return state;
    }

    public void play(int loop) {
        // A counted play ends at once in this stub; Nokia's player stays playing for the tone's
        // length.
        state = loop == 0 ? SOUND_PLAYING : SOUND_STOPPED;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }
}
