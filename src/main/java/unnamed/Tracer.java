/*
 * Forwards load requests to the shared ResourceLoader, registered as its listener, only while
 * config flag 4 is set; flush cancels pending loads.
 */
package unnamed;

public final class Tracer {
    private static ResourceLoader instance;

    public Tracer() {
        instance = ResourceLoader.getInstance();
        instance.setListener(this);
    }

    public static void trace(int id) {
        // Before any Tracer is constructed both calls do nothing.
        if (instance != null) {
            if (Config.isSet(4)) instance.requestLoad(id);
        }
    }

    public static void flush() {
        if (instance != null) instance.cancel();
    }
}
