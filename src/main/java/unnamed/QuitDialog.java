package unnamed;

/** The end of the application, confirmed in the quit dialog (state 18, action 0): the game loop stops. */
final class QuitDialog {
    /** Set while quitting; the main menu freezes while it is set */
    static QuitDialog instance;

    QuitDialog() {
        instance = this;
        GameMidlet.stop();
    }
}
