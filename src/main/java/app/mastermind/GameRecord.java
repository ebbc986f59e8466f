package app.mastermind;

/**
 * Dados de um recorde: modo de jogo e configurações que formam a chave,
 * mais a linha em que a partida foi resolvida.
 */
public final class GameRecord {
    public int playerMode;
    public int codeLength;
    public boolean allowRepeats;
    public boolean hasExtraColor;
    public boolean allowBlankColor;
    /**
     * Row the code was solved on. A lower row is a better record.
     */
    public int currentRow;
}
