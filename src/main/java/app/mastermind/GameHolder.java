package app.mastermind;

/**
 * Guarda a instância única de {@link MastermindGame}, criada na carga da classe.
 */
public abstract class GameHolder {
    public static volatile MastermindGame instance;

    static {
        // If construction fails, instance stays null and getInstance builds it on a later call.
        try {
            instance = new MastermindGame();
        } catch (Exception | NoClassDefFoundError ignored) {
        }
    }
}
