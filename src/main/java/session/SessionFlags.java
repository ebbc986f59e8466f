package session;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Two-player round flags: scoring = the code maker is scoring a row, codeShown = the code is shown
 * in the hint popup, settingCode = the code is being entered.
 */
public final class SessionFlags {
    public AtomicBoolean scoring;
    public AtomicBoolean codeShown;
    public AtomicBoolean settingCode;
}
