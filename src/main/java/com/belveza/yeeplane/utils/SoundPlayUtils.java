/*
 * init loads the four sounds into one SoundPool once; play looks up the loaded id by sound number.
 * init must run before play, because soundPool is null until then.
 */
package com.belveza.yeeplane.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.belveza.yeeplane.R;

/**
 * Button sounds: 1 trim tick, 2 shutter, 3 trim at centre, 4 button.
 */
public class SoundPlayUtils {
    private static final int[] SOUNDS = {R.raw.btn_turn, R.raw.shutter, R.raw.btn_middle, R.raw.ding};

    private static SoundPool soundPool;
    /**
     * One slot longer than SOUNDS, so sound numbers 1..4 index directly; slot 0 is never filled.
     */
    private static final int[] soundIds = new int[SOUNDS.length + 1];

    public static void init(Context context) {
        // Later calls do nothing, so the sounds are loaded only once.
        if (soundPool != null) {
            return;
        }
        // Up to four sounds can play at the same time.
        soundPool = new SoundPool(SOUNDS.length, AudioManager.STREAM_MUSIC, 0);
        for (int i = 0; i < SOUNDS.length; i++) {
            soundIds[i + 1] = soundPool.load(context.getApplicationContext(), SOUNDS[i], 1);
        }
    }

    public static void play(int sound) {
        // Plays at full volume on both sides, priority 0, no loop, normal rate.
        soundPool.play(soundIds[sound], 1, 1, 0, 0, 1);
    }
}
