package com.melsadex.join.homed.stb.voice;

import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import com.melsadex.join.homed.stb.StbApp;

/**
 * Reads texts aloud (the "tts" of focused items) through the platform text-to-speech; a text that
 * arrives before the engine is ready is spoken once it is.
 */
public class TalkbackPlayer implements TextToSpeech.OnInitListener {
    static final String TAG = TalkbackPlayer.class.getSimpleName();

    public static final TalkbackPlayer sMe = new TalkbackPlayer();

    TextToSpeech tts;
    boolean ready;
    String pending;

    public void play(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (tts == null) {
            tts = new TextToSpeech(StbApp.sApp, this);
        }
        if (ready) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "talkback");
        } else {
            pending = text;
        }
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        Log.d(TAG, "tts ready = " + ready);
        if (ready && pending != null) {
            tts.speak(pending, TextToSpeech.QUEUE_FLUSH, null, "talkback");
        }
        pending = null;
    }
}
