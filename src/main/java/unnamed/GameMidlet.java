/*
 * Runs the MIDlet lifecycle and main loop. startApp creates the full-screen GameView once and
 * starts a thread on run; later calls resume instead. run waits until the view is shown,
 * initialises the game, then loops at about 62 ms per frame, processing events, updating Display2
 * with time that excludes paused spans, rendering and flushing. pause and resume track paused time
 * in pausedTotal and suspend or resume the engine. destroyApp and stop end the loop through the
 * shared running flag.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    /**
     * Target frame period; a frame that overruns it still sleeps 1 ms.
     */
    private static long frameDelayMs = 62L;
    private static boolean running = false;
    static GameMidlet instance;
    private boolean finished = false;
    private boolean destroyRequested = false;
    private GameView canvas = null;
    boolean paused;
    private long pausedAt;
    long pausedTotal;
    private boolean started;

    public GameMidlet() {
        System.currentTimeMillis();
        this.paused = false;
        this.pausedAt = 0L;
        this.pausedTotal = 0L;
        this.started = false;
        instance = this;
    }

    public void destroyApp(boolean unconditional) {
        if (this.canvas != null && running) {
            running = false;
            this.destroyRequested = true;

            // Spins until run sets finished after Display2.shutdown, so shutdown completes before
            // notifyDestroyed.
            while(!this.finished) {
                Thread.yield();
            }
        }

        this.notifyDestroyed();
    }

    public void pauseApp() {
        if (this.canvas != null) {
            this.pause();
        }

    }

    public void startApp() {
        if (this.canvas == null) {
            StreamUtil.attach(this);
            this.canvas = new GameView();
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.setFullScreenMode(true);
            (new Thread(this)).start();
        } else {
            this.resume();
        }

    }

    final void resume() {
        if (this.paused) {
            // Adds the pause length so game time skips it; paused at 1000 and resumed at 4000 adds
            // 3000.
            this.pausedTotal += System.currentTimeMillis() - this.pausedAt;
            GameView.resetInput();
            if (this.canvas.engine != null) {
                this.canvas.engine.resume();
            }
            this.paused = false;
        }

    }

    final void pause() {
        if (!this.paused) {
            this.pausedAt = System.currentTimeMillis();
            if (this.canvas.engine != null) {
                this.canvas.engine.suspend();
            }

            this.paused = true;
            // Pausing also cancels pending resource loads.
            ResourceLoader.getInstance().cancel();
        }

    }

    public void run() {
        if (!started) {
            started = true;
            while (!canvas.isShown()) { // the host makes the view current after its showNotify
                Thread.yield();
            }
            canvas.initGame();
            running = true;
            finished = false;
            destroyRequested = false;
        }
        while (running) {
            // While paused the loop polls every 500 ms without updating or drawing.
            if (paused) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
                continue;
            }
            long now = System.currentTimeMillis();
            long frameEnd = now + frameDelayMs;
            canvas.processEvents();
            try {
                Display2.update(now - pausedTotal);
            } catch (Exception e) {
                e.printStackTrace();
            }
            canvas.render();
            canvas.flushGraphics();
            long sleep = frameEnd - System.currentTimeMillis();
            // Keeps at least a 1 ms sleep after an overrun; frameEnd 1062 with now 1100 gives -38,
            // raised to 1.
            if (sleep < 1L) sleep = 1L;
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
            }
        }
        Display2.shutdown();
        finished = true;
        // When stop ended the loop, the MIDlet destroys itself here; destroyApp then sees running
        // false and goes straight to notifyDestroyed.
        if (!destroyRequested) {
            destroyApp(false);
        }
    }

    public static void stop() {
        running = false;
    }

    public static String getProperty(String name) {
        return instance.getAppProperty(name);
    }
}
