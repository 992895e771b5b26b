package unnamed;

/**
 * The sound and vibration device: plays sound records of the pack, one at a time.
 * The single instance is the AudioPlayer, made on first use.
 */
abstract class ResourceLoader {
    private static ResourceLoader instance;

    /** The loaded player of the current sound */
    protected Object result;
    /** Loop count of a started sound */
    protected int step = 1;
    /** Record id of the sound playing, -1 for none */
    protected int currentId = -1;
    protected boolean wavSupported;
    private Tracer listener;

    ResourceLoader() {
        instance = this;
    }

    static ResourceLoader getInstance() {
        if (instance == null) {
            new AudioPlayer();
        }
        return instance;
    }

    final void setListener(Tracer listener) {
        this.listener = listener;
    }

    /** Makes a player of the sound data */
    protected abstract Object decode(byte[] data);

    /** Loads sound record id into result */
    public void loadFrame(int id) {
        byte[] data = RecordStream.getPageBytes(id);
        result = data == null ? null : decode(data);
    }

    /** Starts the loaded sound as number id */
    protected abstract void onLoaded(int id);

    /** Stops and frees the sound that plays */
    protected abstract void onStep(int flags);

    /** Vibrates */
    public abstract void onPrepare(int ms);

    protected final Object getResult() {
        return result;
    }

    /** Volume, 0-100 */
    protected int getPercent() {
        return 100;
    }

    /** Plays sound record id, stopping the one before */
    final synchronized void requestLoad(int id) {
        cancel();
        loadFrame(id);
        onLoaded(id);
    }

    final synchronized void cancel() {
        onStep(0);
    }
}
