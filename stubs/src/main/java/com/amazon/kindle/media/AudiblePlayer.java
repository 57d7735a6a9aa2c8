// Stands in for the device framework's class com.amazon.kindle.media.AudiblePlayer.
package com.amazon.kindle.media;

import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.thread.ThreadPool;

import com.amazon.kindle.restricted.runtime.AudiobookFileReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;

/**
 * The device's player of Audible files. It opens a file, plays it by moving its position with the clock at
 * its speed, pauses, seeks and closes; playing on to the end of the file (its duration, read by the native
 * reader's stand-in) stops it there with the end event. No sound is made. Each change is told to the listener as a
 * {@link PlayableEvent}, on a background thread of the {@link ThreadPool}, in the order the changes happened;
 * a listener that fails is logged.
 */
public class AudiblePlayer implements Player {
    private static final Log LOG = Log.getLogger(AudiblePlayer.class.getSimpleName());

    /** Error code of play while playing ("playback is already in progress"), sent in an error event. */
    private static final int ERROR_ALREADY_PLAYING = 12;
    /** The stand-in's error code: no source is open. */
    private static final int ERROR_NOT_OPEN = 20;
    /** The stand-in's error code: the source is not a file that can be read. */
    private static final int ERROR_CANNOT_OPEN = 21;
    /** The stand-in's error code: a negative position or speed. */
    private static final int ERROR_BAD_VALUE = 22;

    private final Queue<PlayableEvent> events = new ArrayDeque<>();
    private boolean delivering;
    private volatile PlayableListener listener;

    private State state = State.khz;
    private float speed = 1.0f;
    private long position;
    private long playingSince;
    private long duration;
    private final Timer endTimer = new Timer("AudiblePlayer.end", true);
    private TimerTask end;

    /**
     * Sets the listener that hears the player's events.
     */
    public void a(PlayableListener listener) {
        this.listener = listener;
    }

    /**
     * Opens a source in place of the open one, stopped at position 0, and fires the open event.
     *
     * @throws AudioException if the source is not a file that can be read
     */
    public synchronized void a(AudioSource source) throws AudioException {
        File file;
        try {
            file = new File(source.getUri());
        } catch (RuntimeException e) {
            throw new AudioException(ERROR_CANNOT_OPEN);
        }
        try {
            duration = AudiobookFileReader.read(file.getPath()).number("duration");
        } catch (IOException e) {
            throw new AudioException(ERROR_CANNOT_OPEN);
        }
        state = State.khA;
        position = 0;
        fire(PlayableEvent.EventType.khm);
    }

    /**
     * Plays from the current position and fires the playing event. Playing while playing fires an error event
     * with the code 12 (playback already in progress).
     *
     * @throws AudioException if no source is open
     */
    public synchronized void iY() throws AudioException {
        ensureOpen();
        if (state == State.khC) {
            fireError(ERROR_ALREADY_PLAYING);
            return;
        }
        playingSince = System.currentTimeMillis();
        state = State.khC;
        scheduleEnd();
        fire(PlayableEvent.EventType.khp);
    }

    /**
     * Pauses at the current position and fires the paused event.
     *
     * @throws AudioException if no source is open
     */
    public synchronized void pause() throws AudioException {
        ensureOpen();
        position = currentPosition();
        state = State.khB;
        fire(PlayableEvent.EventType.khq);
    }

    /**
     * Moves the position to the given time, playing on if it was playing, and fires the seek event.
     *
     * @throws AudioException if no source is open or the position is negative
     */
    public synchronized void pU(int positionMillis) throws AudioException {
        ensureOpen();
        if (positionMillis < 0) {
            throw new AudioException(ERROR_BAD_VALUE);
        }
        position = positionMillis;
        playingSince = System.currentTimeMillis();
        scheduleEnd();
        fire(PlayableEvent.EventType.khs);
    }

    /**
     * Sets the speed (1.0 is normal), kept for the next source too, and fires the speed event.
     *
     * @throws AudioException if the speed isn't above 0
     */
    public synchronized void s(float speed) throws AudioException {
        if (!(speed > 0)) {
            throw new AudioException(ERROR_BAD_VALUE);
        }
        position = currentPosition();
        playingSince = System.currentTimeMillis();
        this.speed = speed;
        scheduleEnd();
        fire(PlayableEvent.EventType.khx);
    }

    /**
     * @return the position, in milliseconds
     * @throws AudioException if no source is open
     */
    public synchronized int getPosition() throws AudioException {
        ensureOpen();
        return (int) currentPosition();
    }

    /**
     * @return the player's state
     */
    public synchronized State cEF() {
        return state;
    }

    /**
     * Closes the source and fires the close event.
     *
     * @throws AudioException if no source is open
     */
    public synchronized void close() throws AudioException {
        ensureOpen();
        state = State.khz;
        position = 0;
        fire(PlayableEvent.EventType.khn);
    }

    /** Stops at the end of the file, as the device does when the file runs out, and fires the end event. */
    private void reachEnd(int endMillis) {
        position = endMillis;
        state = State.khA;
        fire(PlayableEvent.EventType.kht);
    }

    /** While playing, plans the end event for when the position reaches the file's duration. */
    private void scheduleEnd() {
        if (end != null) {
            end.cancel();
        }
        if (state != State.khC) {
            return;
        }
        end = new TimerTask() {
            @Override
            public void run() {
                synchronized (AudiblePlayer.this) {
                    if (end == this && state == State.khC && currentPosition() >= duration) {
                        reachEnd((int) duration);
                    }
                }
            }
        };
        endTimer.schedule(end, Math.max(0, (long) ((duration - currentPosition()) / speed)) + 1);
    }

    private long currentPosition() {
        if (state != State.khC) {
            return position;
        }
        return position + (long) ((System.currentTimeMillis() - playingSince) * speed);
    }

    private void ensureOpen() throws AudioException {
        if (state == State.khz) {
            throw new AudioException(ERROR_NOT_OPEN);
        }
    }

    private void fire(PlayableEvent.EventType eventType) {
        queue(new PlayableEvent(eventType, 0, new JSONObject()));
    }

    @SuppressWarnings("unchecked")
    private void fireError(long errorCode) {
        JSONObject data = new JSONObject();
        data.put("errorCode", errorCode);
        queue(new PlayableEvent(PlayableEvent.EventType.khv, errorCode, data));
    }

    private void queue(PlayableEvent event) {
        synchronized (events) {
            events.add(event);
            if (delivering) {
                return;
            }
            delivering = true;
        }
        ThreadPool.getInstance().submit(this::deliver, "AudiblePlayer.events");
    }

    private void deliver() {
        while (true) {
            PlayableEvent event;
            synchronized (events) {
                event = events.poll();
                if (event == null) {
                    delivering = false;
                    return;
                }
            }
            PlayableListener current = listener;
            try {
                if (current != null) {
                    current.b(event);
                }
            } catch (RuntimeException e) {
                LOG.error("listener failed on " + event.cEA(), e);
            }
        }
    }
}
