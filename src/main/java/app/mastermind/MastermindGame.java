/*
 * Runs a single Mastermind board and keeps it in SharedPreferences. The constructor reads settings
 * from "settingsMaster" and an unfinished game from "partidaMaster", checks that game and either
 * restores it or starts a new one. Play runs through shared state: placePeg fills guesses on
 * currentRow, computeFeedback turns a row into shuffled 13/12 hints, and evaluateRow sets
 * rowResult (-1 still open, 0 lost, 1 won) and may store a best row in "recordsMastermind". Arrays
 * and candidatePool must be built before generateSecret runs. In two-player mode, SessionFlags
 * carry the scoring, code-shown and code-setting states, and initSession resets them.
 */
package app.mastermind;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import session.SessionFlags;
import codec.CodeCodec;
import app.game.GameController;
import game.GameState;
import records.RecordKeys;
import state.SavedState;

/**
 * Lógica do jogo Mastermind: geração do código secreto, palpites, cálculo de
 * feedback, turnos, recordes e persistência de estado em SharedPreferences,
 * com suporte a modo de 1 ou 2 jogadores.
 *
 * <p>Paletas de cores por tamanho do código:
 * <ul>
 *   <li>{@code paletteSize3} = {1, 3, 2, 4, 5} — 5 cores</li>
 *   <li>{@code paletteSize4} = {1, 3, 2, 4, 5, 6} — 6 cores</li>
 *   <li>{@code paletteSize5} = {1, 3, 2, 4, 5, 6, 9, 10} — 8 cores</li>
 *   <li>{@code paletteSize6} = {1, 3, 2, 4, 5, 6, 9, 10, 8, 7} — 10 cores</li>
 * </ul>
 */
public final class MastermindGame {

    /**
     * buildCandidatePool copies one of these by codeLength; none holds 0 or 11, which are appended
     * separately as the blank and extra colors.
     */
    public static final int[] paletteSize3 = {1, 3, 2, 4, 5};
    public static final int[] paletteSize4 = {1, 3, 2, 4, 5, 6};
    public static final int[] paletteSize5 = {1, 3, 2, 4, 5, 6, 9, 10};
    public static final int[] paletteSize6 = {1, 3, 2, 4, 5, 6, 9, 10, 8, 7};

    /**
     * Drives both palette choice and board height; a length outside 3–5 falls to the default
     * branches, giving the 10-color palette and 15 rows.
     */
    public int codeLength = 4;
    public volatile boolean allowRepeats = false;
    public volatile boolean hasExtraColor = false;
    public volatile boolean soundEnabled = true;
    public volatile boolean flashEnabled = false;
    public volatile boolean allowBlankColor = false;
    public int playerMode;
    public volatile int colorGroup;
    public volatile int symbolSet;
    public int bestRow;
    public boolean starsEnabled;
    /**
     * Read once from key NMP in the constructor and never changed afterwards.
     */
    public final int sessionCount;

    /**
     * When true, saveRecord writes nothing for this game; persisted under ESCOPN with the saved
     * game.
     */
    public volatile boolean codePeeked = false;

    /**
     * Raw list of Integer color codes that generateSecret draws from by index.
     */
    public ArrayList candidatePool;
    /**
     * secret has codeLength slots; guesses and feedback are getMaxRows() by codeLength, and 0
     * marks an empty guess slot or a slot with no hint.
     */
    public int[] secret;
    public int[][] guesses;
    public int[][] feedback;
    /**
     * currentRow is the only row placePeg accepts; rowResult -1 keeps the game open, 0 and 1 come
     * from evaluateRow.
     */
    public volatile int currentRow;
    public volatile int rowResult;
    /**
     * Non-null only after initSession ran in two-player mode; one-player initSession sets it back
     * to null.
     */
    public SessionFlags sessionFlags;

    public volatile boolean busy = false;
    /**
     * Guards initialize so the first state save happens once.
     */
    public volatile boolean initialized = false;

    public MastermindGame() {
        // Needs the controller's activity to be set, since every preference file is opened through
        // it.
        Context activity = GameController.getInstance().activity;
        SavedState saved = null;
        SharedPreferences settingsPrefs = null;
        GameState settings;
        try {
            settingsPrefs = activity.getSharedPreferences("settingsMaster",
                    Context.MODE_PRIVATE);
            // An empty settings file leaves settings null, so the defaults in the else branch
            // below are used.
            if (settingsPrefs != null && !settingsPrefs.getAll().isEmpty()) {
                settings = new GameState();
                settings.codeLength = settingsPrefs.getInt("SZC", 4);
                settings.allowRepeats = settingsPrefs.getBoolean("CLR", false);
                settings.hasExtraColor = settingsPrefs.getBoolean("CEX", false);
                settings.soundEnabled = settingsPrefs.getBoolean("SND", true);
                settings.flashEnabled = settingsPrefs.getBoolean("FLSH", false);
                settings.sessionCount = settingsPrefs.getInt("NMP", 0);
                settings.starsEnabled = settingsPrefs.getBoolean("RST", true);
                settings.symbolSet = settingsPrefs.getInt("TPP", 0);
                settings.colorGroup = settingsPrefs.getInt("COLG", 0);
                settings.allowBlankColor = settingsPrefs.getBoolean("ESPVC", false);
                settings.playerMode = settingsPrefs.getInt("NUMPLY", 1);
            } else {
                settings = null;
            }
        } catch (Exception ignored) {
            // Any read failure, such as a key stored with another type making getInt throw, wipes
            // the whole settings file and falls back to defaults.
            if (settingsPrefs != null) {
                try {
                    SharedPreferences.Editor editor = settingsPrefs.edit();
                    editor.clear();
                    editor.apply();
                } catch (Exception ignored2) {
                }
            }
            settings = null;
        }
        // sessionCount is final, so each branch must assign it exactly once.
        if (settings != null) {
            this.codeLength = settings.codeLength;
            this.allowRepeats = settings.allowRepeats;
            this.hasExtraColor = settings.hasExtraColor;
            this.soundEnabled = settings.soundEnabled;
            this.flashEnabled = settings.flashEnabled;
            this.sessionCount = settings.sessionCount;
            this.starsEnabled = settings.starsEnabled;
            this.symbolSet = settings.symbolSet;
            this.colorGroup = settings.colorGroup;
            this.allowBlankColor = settings.allowBlankColor;
            this.playerMode = settings.playerMode;
        } else {
            this.codeLength = 4;
            this.allowRepeats = false;
            this.hasExtraColor = false;
            this.soundEnabled = true;
            this.flashEnabled = false;
            this.sessionCount = 0;
            this.starsEnabled = true;
            this.symbolSet = 0;
            this.bestRow = -1;
            this.colorGroup = 0;
            this.allowBlankColor = false;
            this.playerMode = 1;
        }
        // Captured after the settings are applied, so the saved game is checked against the loaded
        // blank-color setting.
        boolean blankOn = this.allowBlankColor;
        SharedPreferences statePrefs = null;
        try {
            statePrefs = activity.getSharedPreferences("partidaMaster",
                    Context.MODE_PRIVATE);
            if (statePrefs != null && !statePrefs.getAll().isEmpty()) {
                SavedState loaded = new SavedState();
                loaded.currentRow = statePrefs.getInt("FJG", -1);
                loaded.codePeeked = statePrefs.getBoolean("ESCOPN", false);
                int szc = statePrefs.getInt("SZC", 0);
                int fil = statePrefs.getInt("FIL", 0);
                // currentRow may equal the row count, since every row can be used; with FIL 10,
                // FJG 10 passes and 11 is rejected.
                if (szc == 0 || fil == 0 || loaded.currentRow < 0 || loaded.currentRow > fil) {
                    throw new Exception();
                }
                String code = statePrefs.getString("COD", "");
                // The stored code must hold two characters per slot, so szc 4 needs exactly 8
                // characters.
                if (code.equals("") || code.length() != szc * 2) {
                    throw new Exception();
                }
                loaded.code = CodeCodec.decode(szc, code);
                if (loaded.code == null) {
                    throw new Exception();
                }
                for (int i = 0; i < szc; i++) {
                    // A blank slot (0) in the secret is only acceptable when the blank color is
                    // enabled.
                    if (((int[]) loaded.code)[i] == 0 && !blankOn) {
                        throw new Exception();
                    }
                }
                String[] rows = new String[fil];
                // Each row key FILTAB0 through FILTAB(fil-1) must be present or the whole saved
                // game is dropped.
                for (int r = 0; r < fil; r++) {
                    rows[r] = statePrefs.getString("FILTAB" + r, null);
                    if (rows[r] == null) {
                        throw new Exception();
                    }
                }
                int[][] grid = new int[fil][szc];
                for (int r = 0; r < fil; r++) {
                    grid[r] = CodeCodec.decode(szc, rows[r]);
                    if (grid[r] == null) {
                        throw new Exception();
                    }
                }
                loaded.rows = grid;
                for (int r = 0; r < fil; r++) {
                    for (int c = 0; c < szc; c++) {
                        // Only rows before currentRow, which are already played, must be free of
                        // 0; the current and later rows may hold empty slots.
                        if (r < loaded.currentRow && !blankOn && ((int[][]) loaded.rows)[r][c] == 0) {
                            throw new Exception();
                        }
                    }
                }
                saved = loaded;
            }
        } catch (Exception ignored) {
            // Every rejection above ends here, clearing the saved game so the next start does not
            // try it again.
            if (statePrefs != null) {
                try {
                    SharedPreferences.Editor editor = statePrefs.edit();
                    editor.clear();
                    editor.apply();
                } catch (Exception ignored2) {
                }
            }
        }
        if (saved != null) {
            try {
                // restoreState can still reject a game whose size no longer matches the loaded
                // settings; it is then wiped synchronously with commit and a fresh game is
                // started.
                restoreState(saved);
            } catch (Exception ignored) {
                try {
                    SharedPreferences.Editor editor = activity.getSharedPreferences("partidaMaster",
                            Context.MODE_PRIVATE).edit();
                    editor.clear();
                    editor.commit();
                } catch (Exception ignored2) {
                }
                restartGame();
            }
        } else {
            restartGame();
        }
        // Runs last so the record key uses the mode and settings that were just loaded.
        loadBestRow();
    }

    /**
     * Returns true only when the solved row beats the stored one for the same mode and settings.
     * Nothing is written for a game flagged codePeeked or for currentRow -1.
     */
    public final boolean saveRecord() {
        if (codePeeked) {
            return false;
        }
        Context activity = GameController.getInstance().activity;
        SharedPreferences prefs = activity.getSharedPreferences("recordsMastermind",
                Context.MODE_PRIVATE);
        GameRecord req = new GameRecord();
        req.playerMode = playerMode;
        req.codeLength = codeLength;
        req.allowRepeats = allowRepeats;
        req.hasExtraColor = hasExtraColor;
        req.allowBlankColor = allowBlankColor;
        req.currentRow = currentRow;

        // A lower row is better: with a stored 5, a win on row 3 is a new record and a win on row
        // 5 is not, while a stored -1 means no record yet and any win counts.
        if (req.currentRow != -1) {
            boolean isNewRecord;
            int stored = readSavedRow(prefs, req);
            if (stored != -1 && req.currentRow >= stored) {
                isNewRecord = false;
            } else {
                isNewRecord = true;
            }
            if (isNewRecord) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    try {
                        // The key is built from mode, length, repeats, extra and blank flags, so
                        // each combination keeps its own best row.
                        editor.putInt(RecordKeys.buildKey(req), req.currentRow);
                    } catch (Exception ignored) {
                        // If the key cannot be built, the editor is cleared, and the apply in
                        // finally then removes all stored records.
                        editor.clear();
                    } finally {
                        try {
                            editor.apply();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return isNewRecord;
        }

        return false;
    }

    // Lê o recorde guardado para o modo; uma entrada corrompida é removida e vale -1.
    private static int readSavedRow(SharedPreferences prefs, GameRecord req) {
        try {
            // A missing key gives -1, the same value used for no record.
            return prefs.getInt(RecordKeys.buildKey(req), -1);
        } catch (Exception ignored) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                try {
                    editor.remove(RecordKeys.buildKey(req));
                    editor.apply();
                } catch (Exception ignored2) {
                }
            }
            return -1;
        }
    }

    /**
     * synchronized so that concurrent first calls save the state only once.
     */
    public final synchronized void initialize() {
        if (!initialized) {
            initialized = true;
            saveState();
        }
    }

    public static MastermindGame getInstance() {
        // GameHolder normally creates the instance during class loading; if that swallowed an
        // exception, the field is still null and the instance is built here under a lock, checked
        // twice.
        if (GameHolder.instance == null) {
            synchronized (MastermindGame.class) {
                if (GameHolder.instance == null) {
                    GameHolder.instance = new MastermindGame();
                }
            }
        }
        return GameHolder.instance;
    }

    public static void clearInstance() {
        synchronized (GameHolder.class) {
            // The next getInstance builds a new game, which reads the preferences again.
            GameHolder.instance = null;
        }
    }

    public final boolean isValidPosition(int row, int col) {
        boolean valid = false;
        // isGuessEmpty and isFeedbackEmpty call this before indexing the arrays.
        if (col < codeLength && row < getMaxRows()) {
            valid = true;
        }
        return valid;
    }

    public final boolean isRowEvaluated() {
        // True once evaluateRow has marked the game won (1) or lost (0).
        return rowResult != -1;
    }

    public final boolean isTwoPlayer() {
        return playerMode == 2;
    }

    public final boolean isScoring() {
        // Scoring counts only in two-player mode and only while the flag is set.
        if (isTwoPlayer()) {
            SessionFlags flags = sessionFlags;
            if (flags != null && flags.scoring.get()) {
                return true;
            }
        }
        return false;
    }

    public final boolean isCodeShown() {
        // Outside two-player mode, initSession leaves the flags null, so this returns false.
        SessionFlags flags = sessionFlags;
        return flags != null && flags.codeShown.get();
    }

    public final boolean isSettingCode() {
        if (isTwoPlayer()) {
            SessionFlags flags = sessionFlags;
            if (flags != null && flags.settingCode.get()) {
                return true;
            }
        }
        return false;
    }

    public final synchronized void startNewGame() {
        // Arrays and the pool must exist before generateSecret, which reads candidatePool and
        // codeLength.
        allocateGuesses();
        allocateFeedback();
        currentRow = 0;
        rowResult = -1;
        codePeeked = false;
        buildCandidatePool();
        // A two-player round whose code is being set keeps its current secret instead of drawing a
        // new one.
        if (!isTwoPlayer() || !isSettingCode()) {
            generateSecret();
        } else {
            if (sessionFlags == null || !isTwoPlayer()) {
                generateSecret();
            }
        }
        // initSession runs last because it resets the settingCode flag read above.
        initSession();
    }

    public final void saveState() {
        // Settings are always written; the game part writes one of three things, depending on the
        // play state.
        Context activity = GameController.getInstance().activity;

        // ── Salvar configurações principais ──
        int szc = this.codeLength;
        boolean clr = this.allowRepeats;
        boolean cex = this.hasExtraColor;
        boolean snd = this.soundEnabled;
        boolean flsh = this.flashEnabled;
        boolean rst = this.starsEnabled;
        // The stored count is always the loaded value plus one. sessionCount is final, so every
        // save by this instance writes the same number: a loaded 4 is saved as 5 each time.
        int nmp = sessionCount + 1;
        int tpp = this.symbolSet;
        int colg = this.colorGroup;
        boolean esvc = this.allowBlankColor;
        int numply = this.playerMode;

        SharedPreferences.Editor editor = null;
        try {
            SharedPreferences prefs = activity.getSharedPreferences("settingsMaster", Context.MODE_PRIVATE);
            editor = prefs.edit();
            // Clearing first drops any key from earlier saves that is no longer written.
            editor.clear();
            editor.putInt("SZC", szc);
            editor.putBoolean("CLR", clr);
            editor.putBoolean("CEX", cex);
            editor.putBoolean("SND", snd);
            editor.putBoolean("FLSH", flsh);
            editor.putInt("NMP", nmp);
            editor.putBoolean("RST", rst);
            editor.putInt("TPP", tpp);
            editor.putInt("COLG", colg);
            editor.putBoolean("ESPVC", esvc);
            editor.putInt("NUMPLY", numply);
        } catch (Exception ignored) {
            if (editor != null) {
                editor.clear();
            }
        } finally {
            if (editor != null) {
                try {
                    editor.apply();
                } catch (Exception ignored) {
                }
            }
        }

        // ── Salvar estado do jogo ──
        if (isTwoPlayer() && isSettingCode()) {
            try {
                SharedPreferences.Editor gEditor = activity.getSharedPreferences("partidaMaster", Context.MODE_PRIVATE).edit();
                gEditor.clear();
                gEditor.commit();
            } catch (Exception ignored) {
            }
            return;
        }
        // A finished game is deleted rather than saved, so the next constructor starts a new one.
        if (isRowEvaluated()) {
            try {
                SharedPreferences.Editor gEditor = activity.getSharedPreferences("partidaMaster", Context.MODE_PRIVATE).edit();
                gEditor.clear();
                gEditor.commit();
            } catch (Exception ignored) {
            }
            return;
        }
        int[] code = this.secret;
        int cRow = this.currentRow;
        int[][] rowsData = this.guesses;
        boolean codePeeked = this.codePeeked;
        SharedPreferences.Editor gEditor = null;
        try {
            gEditor = activity.getSharedPreferences("partidaMaster", Context.MODE_PRIVATE).edit();
            if (gEditor != null) {
                gEditor.clear();
                gEditor.putBoolean("ESCOPN", codePeeked);
                gEditor.putInt("FJG", cRow);
                // SZC, FIL and FJG let the constructor size and check the arrays before decoding
                // them.
                gEditor.putInt("SZC", code.length);
                gEditor.putInt("FIL", rowsData.length);
                gEditor.putString("COD", CodeCodec.encode(code));
                int rowCount = rowsData.length;
                String[] rowStrings = new String[rowCount];
                for (int r = 0; r < rowsData.length; r++) {
                    // Rows are encoded in full, including empty slots, and rows past currentRow
                    // are mostly zeros.
                    rowStrings[r] = CodeCodec.encode(rowsData[r]);
                }
                for (int r = 0; r < rowCount; r++) {
                    gEditor.putString("FILTAB" + String.valueOf(r), rowStrings[r]);
                }
            }
        } catch (Exception ignored) {
            if (gEditor != null) {
                gEditor.clear();
            }
        } finally {
            if (gEditor != null) {
                try {
                    gEditor.apply();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Accepts the state only if its width matches the secret length, its row count equals
     * getMaxRows() and the secret length equals codeLength. For example, a 4-slot, 10-row save
     * with codeLength now 5 (12 rows) throws.
     */
    public final void restoreState(SavedState state) throws Exception {
        int[][] rows = (int[][]) state.rows;
        if (rows[0].length == ((int[]) state.code).length && rows.length == getMaxRows()) {
            int[] code = (int[]) state.code;
            if (code.length == codeLength) {
                guesses = (int[][]) state.rows;
                secret = code;
                currentRow = state.currentRow;
                codePeeked = state.codePeeked;
                rowResult = -1;
                allocateFeedback();
                // Feedback is not persisted, so it is rebuilt for each played row, and the new
                // shuffle can put the hints in a different order.
                for (int i = 0; i < currentRow; i++) {
                    computeFeedback(i);
                }
                buildCandidatePool();
                initSession();
                return;
            }
        }
        throw new Exception();
    }

    public final boolean isFeedbackEmpty(int row, int col) {
        boolean ok = false;
        if (isValidPosition(row, col)) {
            // 0 means this slot got neither an exact (13) nor a present (12) hint.
            if (feedback[row][col] == 0) {
                ok = true;
            } else {
                ok = false;
            }
        }
        return ok;
    }

    public final boolean isGuessEmpty(int row, int col) {
        boolean ok = false;
        if (isValidPosition(row, col)) {
            if (guesses[row][col] == 0) {
                ok = true;
            } else {
                ok = false;
            }
        }
        return ok;
    }

    // Coloca uma cor numa casa vazia da linha atual; devolve se a linha ficou completa.
    public final boolean placePeg(int row, int col, int color) {
        boolean filled;
        // Locks the guesses array. A peg is refused for any row but the current one, after the
        // game is decided, or on an occupied slot.
        synchronized (guesses) {
            if (row != currentRow || rowResult != -1 || !isGuessEmpty(row, col)) {
                return false;
            }
            guesses[row][col] = color;
            filled = isRowFilled();
        }
        return filled;
    }

    public final boolean isRowFilled() {
        boolean ok = true;
        // With the blank color on, 0 is a real color, so the row counts as full as soon as it
        // exists.
        if (!allowBlankColor) {
            for (int i = 0; i < codeLength; i++) {
                if (guesses[currentRow][i] == 0) {
                    ok = false;
                    break;
                }
            }
        }
        return ok;
    }

    public final void setBlankColor(boolean enabled) {
        // Does nothing while the pool is null or the flag already matches; the flag is set in
        // finally even if the list update throws, and the secret is left unchanged.
        if (candidatePool != null && allowBlankColor != enabled) {
            try {
                if (enabled) {
                    if (!candidatePool.contains(Integer.valueOf(0))) {
                        candidatePool.add(Integer.valueOf(0));
                    }
                } else if (candidatePool.contains(Integer.valueOf(0))) {
                    // remove(Integer) removes the element equal to 0, not the element at index 0.
                    candidatePool.remove(Integer.valueOf(0));
                }
            } catch (Exception ignored) {
            } finally {
                allowBlankColor = enabled;
            }
        }
    }

    public final void generateSecret() {
        // The pool must already be built. Without repeats, the pool needs at least codeLength
        // distinct colors or the redraw loop never ends; palette sizes 5, 6, 8 and 10 cover
        // lengths 3 to 6.
        int poolSize = candidatePool.size();
        if (secret == null || secret.length != codeLength) {
            secret = new int[codeLength];
        }
        // Slots are zeroed first; the uniqueness scan checks only the slots already drawn, so the
        // blank color 0 can be drawn too.
        Arrays.fill(secret, 0);
        // Starting at allowRepeats lets the do-while run once per slot when repeats are allowed.
        boolean isUnique = allowRepeats;
        for (int i = 0; i < codeLength; i++) {
            int candidate;
            do {
                // Index drawn uniformly from 0 to poolSize-1.
                candidate = (int) (Math.random() * poolSize);
                if (!allowRepeats) {
                    isUnique = true;
                    int poolVal = (Integer) candidatePool.get(candidate);
                    int j = 0;
                    while (true) {
                        if (j < i) {
                            if (poolVal != secret[j]) {
                                j++;
                            } else {
                                isUnique = false;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            } while (!isUnique);

            secret[i] = (Integer) candidatePool.get(candidate);
        }
    }

    public final void evaluateRow() {
        // Two-player rows end the round either when the guess equals the secret or when the
        // current feedback row is all 13; rowResult becomes 1 only for an exact guess match.
        if (isTwoPlayer()) {
            boolean allMatch;
            int i = 0;
            while (true) {
                if (i < codeLength) {
                    if (guesses[currentRow][i] != secret[i]) {
                        allMatch = false;
                        break;
                    }
                    i++;
                } else {
                    allMatch = true;
                    break;
                }
            }
            boolean allExact;
            int j = 0;
            while (true) {
                if (j < codeLength) {
                    if (feedback[currentRow][j] != 13) {
                        allExact = false;
                        break;
                    }
                    j++;
                } else {
                    allExact = true;
                    break;
                }
            }
            if (!allMatch && !allExact) {
                // A miss on the last row loses: with codeLength 4 there are 10 rows, so a miss on
                // row 9 sets 0, and on an earlier row the game stays open at -1.
                if (currentRow >= getMaxRows() - 1) {
                    rowResult = 0;
                    return;
                } else {
                    rowResult = -1;
                    return;
                }
            }
            rowResult = allMatch ? 1 : 0;
            if (rowResult == 1 && saveRecord()) {
                bestRow = currentRow;
                return;
            }
            return;
        } else {
            int k = 0;
            while (true) {
                if (k < codeLength) {
                    if (guesses[currentRow][k] != secret[k]) {
                        if (currentRow >= getMaxRows() - 1) {
                            rowResult = 0;
                            return;
                        } else {
                            rowResult = -1;
                            return;
                        }
                    }
                    k++;
                } else {
                    // A one-player win; bestRow moves only when saveRecord reports a new record.
                    rowResult = 1;
                    if (saveRecord()) {
                        bestRow = currentRow;
                        return;
                    }
                    return;
                }
            }
        }
    }

    // Feedback: 13 = cor na posição certa, 12 = cor presente noutra posição.
    public final void computeFeedback(int row) {
        int idx = 0;
        // The working copy lets matched secret slots be marked -1 without touching the secret;
        // pool colors are never negative, so -1 never matches a guess.
        int[] tempSecret = new int[secret.length];
        try {
            System.arraycopy(secret, idx, tempSecret, idx, secret.length);
        } catch (Exception ignored) {
            while (true) {
                if (idx < secret.length) {
                    tempSecret[idx] = secret[idx];
                    idx++;
                } else {
                    break;
                }
            }
        }
        synchronized (feedback) {
            // Exact matches are taken first so they cannot also count as present. For secret 1 2 3
            // 4 and guess 1 1 2 5, slot 0 gets 13, slot 1 finds no remaining 1, slot 2 matches
            // secret slot 1 and gets 12, and slot 3 gets 0.
            for (int i = 0; i < codeLength; i++) {
                if (guesses[row][i] == tempSecret[i]) {
                    feedback[row][i] = 13;
                    tempSecret[i] = -1;
                }
            }
            for (int i = 0; i < codeLength; i++) {
                // Only slots still at 0 look for a present match, and each matched secret slot is
                // used up so it counts once.
                if (feedback[row][i] == 0) {
                    int j = 0;
                    while (true) {
                        if (j < codeLength) {
                            if (guesses[row][i] != tempSecret[j]) {
                                j++;
                            } else {
                                feedback[row][i] = 12;
                                tempSecret[j] = -1;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        ArrayList<Integer> shuffledFeedback = new ArrayList<>(codeLength);
        for (int i = 0; i < codeLength; i++) {
            shuffledFeedback.add(i, feedback[row][i]);
        }
        // Shuffling hides which guess slot earned which hint, so feedback positions do not line up
        // with guess positions.
        Collections.shuffle(shuffledFeedback);
        int outPos = 0;
        while (true) {
            if (outPos < codeLength) {
                feedback[row][outPos] = shuffledFeedback.get(outPos);
                outPos++;
            } else {
                return;
            }
        }
    }

    public final void initSession() {
        // Any playerMode other than 2 becomes 1. In two-player mode the flags object is created
        // once and all three flags are reset to false on every call.
        if (isTwoPlayer()) {
            playerMode = 2;
            busy = false;
            if (sessionFlags == null) {
                sessionFlags = new SessionFlags();
                sessionFlags.scoring = new AtomicBoolean();
                sessionFlags.codeShown = new AtomicBoolean();
                sessionFlags.settingCode = new AtomicBoolean();
            }
            sessionFlags.scoring.set(false);
            sessionFlags.codeShown.set(false);
            sessionFlags.settingCode.set(false);
        } else {
            playerMode = 1;
            busy = false;
            if (sessionFlags != null) {
                synchronized (this) {
                    sessionFlags = null;
                }
            }
        }
    }

    public final void allocateGuesses() {
        // Each call replaces the array, so any earlier board reference no longer sees new pegs.
        guesses = new int[getMaxRows()][codeLength];
        for (int i = 0; i < getMaxRows(); i++) {
            Arrays.fill(guesses[i], 0);
        }
    }

    public final void buildCandidatePool() {
        // The pool is cleared in place if it exists, so code that holds this list sees the rebuilt
        // contents.
        if (candidatePool != null) {
            synchronized (candidatePool) {
                candidatePool.clear();
            }
        } else {
            candidatePool = new ArrayList();
        }
        int[] source;
        switch (codeLength) {
            case 3:
                source = paletteSize3;
                break;
            case 4:
                source = paletteSize4;
                break;
            case 5:
                source = paletteSize5;
                break;
            default:
                source = paletteSize6;
                break;
        }
        for (int j = 0; j < source.length; j++) {
            candidatePool.add(source[j]);
        }
        candidatePool.trimToSize();
        // Extra and blank colors go after the palette: length 4 with both on gives 1, 3, 2, 4, 5,
        // 6, 11, 0.
        if (hasExtraColor) {
            candidatePool.add(11);
        }
        if (allowBlankColor) {
            candidatePool.add(0);
        }
    }

    public final void applySettings(GameState settings) {
        synchronized (this) {
            // Settings are copied only when flagged valid and their length is 3 to 6, and then the
            // best row is reloaded for the new key. Any non-null settings still lead to
            // restartGame, even when rejected.
            if (settings != null && settings.valid) {
                boolean valid = false;
                switch (settings.codeLength) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        valid = true;
                        break;
                }
                if (valid) {
                    codeLength = settings.codeLength;
                    allowRepeats = settings.allowRepeats;
                    hasExtraColor = settings.hasExtraColor;
                    allowBlankColor = settings.allowBlankColor;
                    soundEnabled = settings.soundEnabled;
                    flashEnabled = settings.flashEnabled;
                    symbolSet = settings.symbolSet;
                    playerMode = settings.playerMode;
                    loadBestRow();
                }
            }
        }
        if (settings != null) {
            restartGame();
        } else {
            startNewGame();
        }
    }

    public final void restartGame() {
        // Two-player restarts begin with a zeroed secret for a player to enter instead of drawing
        // one; one-player restarts delegate to startNewGame.
        if (isTwoPlayer()) {
            allocateGuesses();
            allocateFeedback();
            if (secret == null || secret.length != codeLength) {
                secret = new int[codeLength];
            }
            Arrays.fill(secret, 0);
            currentRow = 0;
            rowResult = -1;
            codePeeked = false;
            buildCandidatePool();
            initSession();
            // settingCode is set after initSession, which would clear it. With it set, startNewGame
            // keeps the secret and saveState wipes the saved game.
            SessionFlags flags = sessionFlags;
            if (flags != null) {
                AtomicBoolean settingCode = flags.settingCode;
                if (settingCode != null) {
                    settingCode.set(true);
                }
            }
        } else {
            startNewGame();
        }
    }

    public final void allocateFeedback() {
        feedback = new int[getMaxRows()][codeLength];
        for (int i = 0; i < getMaxRows(); i++) {
            Arrays.fill(feedback[i], 0);
        }
    }

    public final int getMaxRows() {
        // Rows grow with code length: 3 gives 8, 4 gives 10, 5 gives 12, and anything else gives
        // 15.
        switch (codeLength) {
            case 3:
                return 8;
            case 4:
                return 10;
            case 5:
                return 12;
            default:
                return 15;
        }
    }

    public final void loadBestRow() {
        Context activity = GameController.getInstance().activity;
        int result = -1;
        SharedPreferences prefs = activity.getSharedPreferences("recordsMastermind", Context.MODE_PRIVATE);
        GameRecord req = new GameRecord();
        req.playerMode = playerMode;
        req.codeLength = codeLength;
        req.allowRepeats = allowRepeats;
        req.hasExtraColor = hasExtraColor;
        req.allowBlankColor = allowBlankColor;
        // A missing or unreadable record leaves bestRow at -1.
        result = readSavedRow(prefs, req);
        bestRow = result;
    }

}
