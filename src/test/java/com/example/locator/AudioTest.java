/*
 * Plays the finder's level through the service and taps every buffer that Robolectric's AudioTrack
 * shadow receives. It checks the speaker button's four modes by their label and by the loudest
 * sample heard. A status value of 40 arrives as level 32 and a value of 10 as level 8.
 */
package com.example.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.Phone;

/** Job 9: the speaker button cycles what the service's tone generator plays. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final Phone phone = new Phone();
    private final AtomicInteger peak = new AtomicInteger();
    /**
     * Rebuilds each little-endian 16-bit sample from its byte pair and keeps the largest magnitude
     * in peak.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        for (int i = 0; i + 1 < data.length; i += 2) {
            peak.accumulateAndGet(Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))), Math::max);
        }
    };

    @After
    public void close() {
        // The listener is registered statically, so it is removed here to keep it from reaching
        // other tests.
        ShadowAudioTrack.removeAudioDataListener(listener);
        phone.close();
    }

    /** The loudest sample played in the next 700 ms. */
    private int played() {
        // The first 150 ms lets audio made before the last change play out, since the generator
        // writes up to about 100 ms ahead.
        phone.run(150);
        peak.set(0);
        phone.run(700);
        return peak.get();
    }

    @Test
    public void speakerButtonCyclesToneBeepVoiceAndOff() {
        ShadowAudioTrack.addAudioDataListener(listener);
        phone.open();
        phone.connect();
        phone.finder.status(40, 50, false); // level 32
        phone.run(100);
        assertEquals("muted until the speaker is turned on", 0, played());

        phone.press("SpeakerIB");
        assertEquals("TONE", phone.activity.speakerText.getText().toString());
        int tone = played();
        phone.finder.status(10, 50, false); // level 8: a quieter tone
        phone.run(100);
        int quieter = played();
        // A full-scale tone peaks near 26200. Level 8 plays at 8/32 of that, around 6550, which is
        // well under half.
        assertTrue(tone > 20000 && quieter > 0 && quieter < tone / 2);

        phone.press("SpeakerIB");
        assertEquals("BEEP", phone.activity.speakerText.getText().toString());
        assertTrue(played() > 20000);

        phone.press("SpeakerIB");
        assertEquals("VOICE+BEEP", phone.activity.speakerText.getText().toString());
        phone.run(200);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("10", shadowOf(tts).getLastSpokenText()); // level 8 back on the 0..40 scale

        phone.press("SpeakerIB");
        assertEquals("OFF", phone.activity.speakerText.getText().toString());
        // In OFF mode every sample heard over the 700 ms window must be zero.
        assertEquals(0, played());
    }
}
