package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game view class containing the main game loop.
 * <BR>&nbsp;
 */
public final class GameView extends GameCanvas
{
  /* singleton implementation */
  private static GameView instance = null;


  /* graphics context */
  private Graphics2 currentScreen;

  /* game engine */
  Display2 engine;


  /* event queue */
  private int[] eventTypes = new int[16];
  private int[] eventKeys = new int[16];
  private long[] eventTimes = new long[16];

  private int queueHead = 0;
  private int queueTail = 0;


  /* keyboard state flags */
  private static int heldKeys;
  private static int pressedKeys;
  private static int repeatedKeys;
  private static int releasedKeys;

  private static int inputLock;


  /* MIDP graphics context */
  private Graphics graphics;

  /* engine initialization flag */
  private boolean initialized = false;


  public static long elapsedMillis()
  {
    return System.currentTimeMillis() - GameMidlet.instance.pausedTotal;
  }


  /**
   * Retrieves the view's width.
   */
  public final int getWidth()
  {
    return 320;
  }


  /**
   * Retrieves the view's height.
   */
  public final int getHeight()
  {
    return 240;
  }


  /**
   * Constructs a new game view instance. No game logic
   * is initialized here.
   */
  GameView()
  {
    super(false);

    setFullScreenMode(true);
    graphics = getGraphics();

    /* store singleton instance */
    instance = this;
  }


  /**
   * Flushes queued keyboard events to game control logic. Press
   * events (type 1) and release events (type 2) are passed on
   * using <CODE>Display2.press()/release()</CODE>.
   */
  final void processEvents()
  {
    int type, control;


    /* check input lock */
    if(inputLock > 0)
    {
      /* decrement lock counter */
      inputLock--;
    }

    /* apply releases, then add new presses */
    heldKeys = (heldKeys &= ~releasedKeys) | pressedKeys;
    releasedKeys &= pressedKeys;

    /* clear "quick" input flags */
    pressedKeys = 0;
    repeatedKeys = 0;


    while(queueHead != queueTail)
    {
      type = eventTypes[queueTail];

      /* map keycode to input flag (types 3 and 4 keep the raw value) */
      control = (
        eventTypes[queueTail] == 3 ||
        eventTypes[queueTail] == 4 )

        ? eventKeys[queueTail] : keyToMask(eventKeys[queueTail]);


      /* advance tail (dequeue) */
      queueTail++;

      /* check bounds */
      if(queueTail == 16)
      {
        queueTail = 0;
      }


      /* check event types */
      if(type == 1)
      {
        /* trigger game action */
        Display2.press(control);
      }

      /* check event types */
      if(type == 2)
      {
        /* trigger game action */
        Display2.release(control);
      }
    }
  }


  private static int keyToMask(int keyCode)
  {
    /* check letter keycodes */
    if(keyCode == 'm') return 0x80;
    if(keyCode == 'r') return 0x100;
    if(keyCode == 't') return 0x200;
    if(keyCode == 'y') return 0x400;
    if(keyCode == 'f') return 0x800;
    if(keyCode == 'g') return 0x1000;
    if(keyCode == 'h') return 0x2000;
    if(keyCode == 'v') return 0x4000;
    if(keyCode == 'b') return 0x8000;
    if(keyCode == 'n') return 0x10000;
    if(keyCode == 'u') return 0x20000;
    if(keyCode == 'j') return 0x40000;


    /* unassigned keycodes */
    if(keyCode == -1024) return 0x10;
    if(keyCode == -1024) return 0x04;
    if(keyCode == -1024) return 0x08;
    if(keyCode == -1024) return 0x01;
    if(keyCode == -1024) return 0x02;
    if(keyCode == -1024) return 0x80000;


    /* check negative (device) keycodes */
    if(keyCode == -1) return 0x01;
    if(keyCode == -2) return 0x02;
    if(keyCode == -3) return 0x04;
    if(keyCode == -4) return 0x08;
    if(keyCode == -5) return 0x10;
    if(keyCode == -6) return 0x20;
    if(keyCode == -8) return 0x80000;
    if(keyCode == -7) return 0x40;


    /* check numeric keycode */
    if(keyCode >= '0' && keyCode <= '9')
    {
      /* 128=<NUM0> 256=<NUM1> 512=<NUM2> 1024=<NUM3> 2048=<NUM4>
         4096=<NUM5> 8192=<NUM6> 16384=<NUM7> 32768=<NUM8> 65536=<NUM9> */

      return (0x80 << (keyCode - '0'));
    }


    /* check star and pound keys */
    if(keyCode == 42) return 0x20000; /* "*" */
    if(keyCode == 35) return 0x40000; /* "#" */


    /* return invalid code */
    return 0;
  }


  /**
   * Clears all currently buffered input and the input lock.
   */
  public static void resetInput()
  {
    /* disable input lock */
    inputLock = 0;

    /* clear input state flags */
    heldKeys = 0;
    pressedKeys = 0;
    repeatedKeys = 0;
    releasedKeys = 0;

    /* force queue flush (empty output) */
    instance.queueHead = instance.queueTail;
  }


  /**
   * Registers a key press event. While the input lock is
   * active, the event is ignored.
   *
   * <P>This method should not be used directly.
   */
  protected final void keyPressed(int keyCode)
  {
    /* check input lock */
    if(inputLock > 0)
    {
      return;
    }

    /* enqueue event */
    enqueueEvent(1, keyCode, System.currentTimeMillis() - GameMidlet.instance.pausedTotal);

    /* update quick input flags */
    pressedKeys |= keyToMask(keyCode);
  }


  /**
   * Registers a key release event. While the input lock is
   * active, the event is ignored.
   *
   * <P>This method should not be used directly.
   */
  protected final void keyReleased(int keyCode)
  {
    /* check input lock */
    if(inputLock > 0)
    {
      return;
    }


    /* update quick input flags */
    releasedKeys |= keyToMask(keyCode);

    /* enqueue event */
    enqueueEvent(2, keyCode, System.currentTimeMillis() - GameMidlet.instance.pausedTotal);
  }


  /**
   * Registers a key repeat event. While the input lock is
   * active, the event is ignored.
   *
   * <P>This method should not be used directly.
   */
  protected final void keyRepeated(int keyCode)
  {
    /* check input lock */
    if(inputLock > 0)
    {
      return;
    }

    /* update quick input flags */
    repeatedKeys |= keyToMask(keyCode);
  }


  /**
   * Adds the specified input event to the end of the queue. If
   * the queue is full, the oldest event will be discarded.
   */
  private void enqueueEvent(int type, int keyCode, long time)
  {
    /* store input parameters */
    eventTypes[queueHead] = type;

    eventKeys[queueHead] = keyCode;

    eventTimes[queueHead] = time;


    /* advance head (enqueue) */
    queueHead++;

    /* check bounds */
    if(queueHead == 16)
    {
      queueHead = 0;
    }


    /* check queue */
    if(queueHead == queueTail)
    {
      /* increase tail pointer (discard) */
      queueTail++;

      /* check bounds */
      if(queueTail == 16)
      {
        queueTail = 0;
      }
    }
  }


  /**
   * Generates a single frame of game output. The next frame
   * is only generated, if the game engine was initialized.
   */
  final void render()
  {
    if(engine == null || currentScreen == null)
    {
      /* game not active yet */
      return;
    }


    /* CHECK PAUSE */

    if(!isShown())
    {
      /* pause game logic */
      GameMidlet.instance.pause();
    }


    if(GameMidlet.instance.paused)
    {
      /* stand-by mode */
      return;
    }


    /* BIND GRAPHICS CONTEXT */
    currentScreen.bind(graphics);

    currentScreen.setClip(0, 0, getWidth(), getHeight());


  try {

    /* DRAW GAME ENGINE OUTPUT */
    Display2.draw(currentScreen);

  } catch(Exception e) { e.printStackTrace(); }
  }


  /**
   * Initializes the game. Does nothing if the game was
   * already initialized. No resources are allocated during
   * the creation of a new view.
   */
  final void initGame()
  {
    /* check init state */
    if(initialized)
    {
      return;
    }


    /* CREATE MAIN CLASSES */

    engine = new Display2(this);
    Display2.start();

    currentScreen = StreamUtil.createScreen();



    /* INIT FLAG */

    initialized = true;
  }


  /**
   * Called when the view is no longer visible. This method cancels
   * the resource loader and pauses the game engine.
   *
   * <P>This method should not be used directly.
   */
  protected final void hideNotify()
  {
    /* remove pending asset update */
    ResourceLoader.getInstance().cancel();


    /* pause game engine */
    GameMidlet.instance.pause();
  }


  /**
   * Called when the view is restored to foreground. This method
   * resumes the game engine.
   *
   * <P>This method should not be called directly.
   */
  protected final void showNotify()
  {
    GameMidlet.instance.resume();
  }
}
