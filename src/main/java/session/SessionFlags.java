package session;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Two-player round flags: started = the code maker is scoring a row, done = the code is shown in
 * the hint popup, finished = the code is being entered.
 */
public final class SessionFlags {
    public AtomicBoolean started;
    public AtomicBoolean done;
    public AtomicBoolean finished;
}
