/*
 * Streams a generated 880 Hz sine to an AudioTrack from a worker thread as 16-bit mono PCM, either
 * as a steady tone scaled by volume or as 60 ms beeps that come closer together as the level
 * rises. start builds the track and launches play. release ends the loop, waits for the thread,
 * and only then frees the track. The setters write volatile fields that the loop reads on every
 * sample, so a change needs no locking and is heard within about 100 ms.
 */
package com.example.locator;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/*
 * ToneGenerator
 *
 * Suono di ritorno del rilevatore, generato in PCM su un thread proprio.
 * setVolume: tono continuo, più forte col livello (0..32).
 * setLevel: beep, più frequenti col livello (0..32).
 * Suona l'ultimo dei due impostato; 0 è silenzio.
 */
public class ToneGenerator {
    private static final int SAMPLE_RATE = 8000;
    private static final int TONE_HZ = 880;
    private static final int MAX_LEVEL = 32;
    private static final int BEEP_MS = 60;
    /**
     * 160 samples, so each pcm buffer holds 320 bytes.
     */
    private static final int CHUNK = SAMPLE_RATE / 50; // 20 ms

    private volatile float volume;
    private volatile int level;
    /**
     * Starts false, so a new generator plays the steady tone at the constructor's volume until
     * setLevel is called.
     */
    private volatile boolean beeping = false;
    private volatile boolean playing = false;
    private Thread thread;
    private AudioTrack track;

    public ToneGenerator(float volume) {
        this.volume = volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
        beeping = false;
    }

    public void setLevel(int level) {
        this.level = level;
        beeping = true;
    }

    public synchronized void start() {
        // Calls made while playing do nothing, so only one track and one thread exist at a time.
        if (playing) return;
        int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(Math.max(minBuffer, CHUNK * 2))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        track.play();
        playing = true;
        thread = new Thread(this::play, "ToneGenerator");
        thread.start();
    }

    public synchronized void release() {
        // Clearing the flag first ends the play loop. The join comes before stop and release so
        // the loop is not still writing into a released track.
        playing = false;
        if (thread != null) {
            try { thread.join(500); } catch (InterruptedException ignored) {}
            thread = null;
        }
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

    private void play() {
        byte[] pcm = new byte[CHUNK * 2];
        // Counts samples across chunks, which keeps the sine phase continuous and gives the audio
        // clock used for beep timing and pacing.
        long sample = 0;
        long started = System.currentTimeMillis();
        while (playing) {
            for (int i = 0; i < CHUNK; i++, sample++) {
                float amplitude;
                if (beeping) {
                    // Un beep di 60 ms ogni periodo: da 1 s (livello 1) a 100 ms (livello 32)
                    int l = Math.min(level, MAX_LEVEL);
                    // Level 1 gives 1000 ms, level 32 gives 1000 - 31*900/31 = 100 ms, and level
                    // 16 gives 1000 - 13500/31 = 565 ms. The modulo is reached only when l > 0.
                    long periodMs = 1000 - (l - 1) * 900L / (MAX_LEVEL - 1);
                    amplitude = (l > 0 && (sample * 1000 / SAMPLE_RATE) % periodMs < BEEP_MS) ? 1f : 0f;
                } else {
                    // Volume 8 gives 8/32 = 0.25 of full scale, and anything above 32 is capped at
                    // 1.
                    amplitude = Math.min(volume, MAX_LEVEL) / MAX_LEVEL;
                }
                // The 0.8 factor keeps the peak near 26200 instead of the 16-bit limit.
                short s = (short) (amplitude * Short.MAX_VALUE * 0.8 * Math.sin(2 * Math.PI * TONE_HZ * sample / SAMPLE_RATE));
                // The low byte goes first and the high byte second, which makes each sample
                // little-endian.
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            track.write(pcm, 0, pcm.length);
            // Resta al massimo 100 ms avanti alla riproduzione, così i cambi si sentono subito
            long ahead = sample * 1000 / SAMPLE_RATE - (System.currentTimeMillis() - started) - 100;
            if (ahead > 0) {
                try { Thread.sleep(ahead); } catch (InterruptedException ignored) {}
            }
        }
    }
}
