package unnamed;

/**
 * STAND-IN for the "More games" promotion panel, an online service of the original publisher that is not
 * part of this project. It is never available, so the main menu does not offer item 45; if opened anyway
 * it is done at once.
 */
final class MoreGames {
    private boolean done = true;

    boolean isAvailable() {
        return false;
    }

    void open() {
        done = false;
    }

    void update() {
        done = true;
    }

    void paint(Graphics2 g) {
        Ui.clearScreen(g, 0);
    }

    boolean isDone() {
        return done;
    }
}
