/*
 * Plays short game effects through one SoundPool. The constructor queues one background task that
 * loads each raw resource and maps effect numbers to SoundEntry objects, so an effect looked up
 * before its load finishes is simply absent. play starts a sample and records its stream id both
 * as the current stream and in the set of live streams. stopCurrentSound stops only the most
 * recently started stream, while stopAll stops every recorded stream and clears the current one.
 */
package sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rc4812.android.classicmasterthinker.R;

/**
 * Sound effects 1..10 in a SoundPool, loaded from res/raw on the executor.
 */
public final class SoundPlayer {
    // Effects 1..10: win, lose, peg picked up, button, option, peg placed, peg removed, move
    // refused, panel slide, go.
    private static final int[] SOUNDS = {R.raw.win, R.raw.lose, R.raw.pick, R.raw.okw, R.raw.option,
            R.raw.place, R.raw.futail, R.raw.refuse, R.raw.slide, R.raw.go};

    public final SoundPool soundPool;
    public final CopyOnWriteArrayList<MediaPlayer> mediaPlayers = new CopyOnWriteArrayList<>();
    // Effect id -> SoundEntry (raw, as GameController iterates it).
    public final ConcurrentHashMap sounds = new ConcurrentHashMap();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Set<Integer> streams = ConcurrentHashMap.newKeySet();
    private volatile int currentStream;

    public SoundPlayer(Context context) {
        soundPool = new SoundPool.Builder().setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .build();
        final Context app = context.getApplicationContext();
        executor.execute(() -> {
            for (int i = 0; i < SOUNDS.length; i++) {
                try {
                    SoundEntry entry = new SoundEntry();
                    entry.soundId = soundPool.load(app, SOUNDS[i], 1);
                    // Keys are i + 1, so effect numbers start at 1: SOUNDS[0], the win sound, is
                    // effect 1.
                    sounds.put(i + 1, entry);
                } catch (Exception ignored) {
                    // An unreadable file leaves that effect silent.
                }
            }
        });
    }

    /**
     * Returns the stream id, or 0 when nothing was played.
     */
    public int play(SoundEntry entry) {
        // A missing entry (not loaded yet, or failed) or an id of 0 plays nothing.
        if (entry == null || entry.soundId == 0) {
            return 0;
        }
        int stream = soundPool.play(entry.soundId, 1f, 1f, 1, 0, 1f);
        // SoundPool returns 0 when it could not play, so a failed play is not tracked.
        if (stream != 0) {
            currentStream = stream;
            streams.add(stream);
        }
        return stream;
    }

    public void stopCurrentSound() {
        // The volatile field is read once, so the check, the stop and the removal all use the same
        // id.
        int stream = currentStream;
        if (stream != 0) {
            soundPool.stop(stream);
            streams.remove(stream);
            currentStream = 0;
        }
    }

    public void stopAll() {
        for (Integer stream : streams) {
            soundPool.stop(stream);
        }
        streams.clear();
        currentStream = 0;
    }
}
