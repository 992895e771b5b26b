package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer extends ResourceLoader
{
  /**
   * Initializes the MIDP <I>2.0</I> audio player and checks
   * whether "<CODE>audio/x-wav</CODE>" is supported.
   */
  AudioPlayer()
  {
    /* query supported media types */
    String[] contentTypes = Manager.getSupportedContentTypes(null);


    /* scan types for WAVE support */
    for(int i = 0; i < contentTypes.length; ++i)
    {
      if(contentTypes[i].equals("audio/x-wav"))
      {
        wavSupported = true;


        /* return on first match */
        return;
      }
    }
  }


  /**
   * Creates a player for the loaded MIDI, AMR or WAVE audio
   * data. The format is chosen by the first byte.
   */
  protected final Object decode(byte[] input)
  {
    String mimeType = null;

    /* check format ID (first byte) */
    switch(input[0])
    {
      case 0x52: /* 0x52 = 'R' = RIFF */
      {
        /* check WAVE type support */
        if(wavSupported)
        {
          mimeType = "audio/x-wav";
        }
        else
        {
          mimeType = "audio/wav";
        }

        break;
      }

      case 0x23: /* 0x23 = '#' = AMR */
      {
        mimeType = "audio/amr";
        break;
      }

      case 0x4D: /* 0x4D = 'M' = MThd */
      {
        mimeType = "audio/midi";
        break;
      }
    }

    /* check results */
    if(mimeType == null)
    {
      /* unsupported sound file */
      return null;
    }


    /* generate player handle */
    Player player = null;

    try
    {
      ByteArrayInputStream stream = new ByteArrayInputStream(input);
      player = Manager.createPlayer(stream, mimeType);
      stream.close();
    } catch(Exception e) { }


    /* return player */
    return player;
  }


  /**
   * Loads the specified audio resource and prepares
   * its player.
   *
   * @see Player#prefetch()
   */
  public final void loadFrame(int type)
  {
    super.loadFrame(type);

    try
    {
      /* handle open player */
      Player player = (Player)getResult();

      /* realize player */
      player.realize();

      try
      {
        /* prefetch player data */
        player.prefetch();
      } catch(Exception e) { }
    } catch(Exception e) { }
  }


  /**
   * Starts playback of the current player and stores
   * the given id as active.
   *
   * @see Player
   */
  protected final void onLoaded(int id)
  {
    /* handle open player */
    Object data = getResult();

    if(data == null)
    {
      return;
    }


    try
    {
      /* set loop counter */
      ((Player)data).setLoopCount(step);

      /* set initial position */
      ((Player)data).setMediaTime(0L);
    } catch(Exception e) { }


    /* attempt start playback */
    try
    {
      ((Player)data).start();

      /* update sound volume */
      ((VolumeControl)((Player)data).getControl("VolumeControl")).setLevel(getPercent());

      /* set active file */
      currentId = id;
    } catch(Exception e) { }
  }


  /**
   * Stops and closes a previously started stream.
   *
   * @see Player
   */
  protected final void onStep(int flags)
  {
    /* validate active stream */
    if(currentId == -1)
    {
      return;
    }


    /* handle active player (close) */
    Player data = (Player)getResult();

    if(data == null)
    {
      return;
    }


    try
    {
      /* check playing state */
      if(data.getState() == Player.STARTED)
      {
        /* stop current playback */
        data.stop();
      }

      /* release resources (prefetched state) */
      if(data.getState() == Player.PREFETCHED)
      {
        /* move player to realized state */
        data.deallocate();
      }

      /* close player */
      data.close();
      result = null;
    } catch(Exception e) {
      return;
    }


    /* mark file as invalid */
    currentId = -1;
  }


  /**
   * Vibrates the device for 200 milliseconds.
   */
  public final void onPrepare(int type)
  {
    Display.getDisplay(StreamUtil.midlet).vibrate(200);
  }


  /**
   * Retrieves whether the active sound is playing.
   */
  protected final boolean isReady()
  {
    /* validate active sound */
    if(currentId == -1)
    {
      /* no audio loaded */
      return false;
    }


    /* return stream status */
    return (((Player)getResult()).getState() == Player.STARTED) ?
      true : false;
  }
}
