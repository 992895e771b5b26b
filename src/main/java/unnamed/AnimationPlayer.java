package unnamed;

import java.io.DataInputStream;

public final class AnimationPlayer
{
  /* frame counts per sprite */
  private static int[] frameCounts = new int[18];


  /* per-target motion tables */
  static int[] speedX = {0, 79, 112, 79, 0, -79, -112, -79};
  static int[] speedY = {-112, -79, 0, 79, 112, 79, 0, -79};


  /* script table */
  static short[][] scripts = new short[148][];


  /* frame tables loaded flag */
  private static boolean tablesLoaded = false;


  /* frame rectangles and origins - [sprites][frames] */
  private static int[][] frameTables = new int[18][];


  /* active script */
  private int scriptId;

  /* script cursor */
  private int scriptPos;


  /* frame duration */
  int waitTicks;


  /* control flags */
  int flags;


  /* animation code (sprite ID and frame) */
  private int animCode;


  /**
   * Facing direction, used as fallback direction index.
   */
  int facing;


  /**
   * Requested direction index, <CODE>-1</CODE> if none.
   */
  int lastAnimId;


  /**
   * Loop flag, set from bit 0 of the control flags.
   */
  boolean loop;


  /* sprite part of the last animation code */
  private short lastAnimKey;


  /**
   * Frame table index. This field represents the current
   * first index of the <CODE>frameTables[][]</CODE> array.
   */
  private int frameIndex;


  /* current frame */
  private int frame;


  /* offset into the frame table */
  private int frameOffset;


  /* value set by script command 16403 */
  int flagCounter;


  /* reference to owner */
  private Unit owner;


  /* motion vector of the owner */
  Position motion;


  /* display object and rendering */
  Sprite sprite;


  /**
   * Constructs a new animation player for the given unit
   * and starts script 16.
   *
   * @see Unit
   */
  public AnimationPlayer(Unit player)
  {
    /* player alias */
    if(owner == null)
    {
      /* store owner */
      owner = player;

      /* link motion vector */
      motion = owner.velocity;
    }


    /* animation resources required */
    if(!tablesLoaded)
    {
      /* load frame tables */
      loadFrameTables();
    }


    sprite = new Sprite(Assets.image, null);
    sprite.bounds.set(frameTables[0][4], frameTables[0][5],
                      frameTables[0][2], frameTables[0][3]);

    sprite.animationState = owner.position;


    scriptId = 16;


    /* reset animation cursor */
    scriptPos = 0;

    /* reset frame ticker */
    waitTicks = 1;


    /* start default script */
    restart(16);


    /* reset state flags */
    flags = 0;


    /* reset animation code */
    animCode = 514;


    /* default facing */
    facing = 4;


    /* no direction requested */
    lastAnimId = -1;


    /* loop flag */
    loop = false;


    /* reset frame resources */
    lastAnimKey = -1;

    frameIndex = 0;

    frame = 0;


    /* no frame offset */
    frameOffset = 0;


    flagCounter = 0;
  }


  /**
   * Switches to the specified script and runs it from
   * its beginning.
   */
  final void restart(int state)
  {
    /* store script ID */
    scriptId = state;


    /* reset animation position */
    scriptPos = 0;

    /* force single update */
    waitTicks = 1;


    /* service animation update */
    runScript();
  }


  /**
   * Returns whether flag bit 1 or 2 is set.
   */
  final boolean isBusy()
  {
    /* check state flags */
    if((flags & ((1 << 1) | (1 << 2))) != 0)
    {
      return true;
    }


    return false;
  }


  /**
   * Returns whether the script has stopped (command 16409).
   */
  final boolean isDone()
  {
    return waitTicks < 0;
  }


  /**
   * Advances the script until a command sets a non-zero
   * duration, then updates the sprite if the animation
   * code or frame changed.
   *
   * @see AnimationPlayer#waitTicks
   */
  final void runScript()
  {
    int prevAnimCode = animCode;

    int prevFrame = frame;


    short[] src = scripts[scriptId];


    /* decrement frame ticker */
    --waitTicks;


    /* command interpreter */
    while(waitTicks == 0)
    {
      /* validate current command */
      switch(src[scriptPos])
      {
        /* set flags: flags (short) */
        case 16384:
        {
          /* skip command */
          scriptPos++;


          /* clear bit 1 if the owner has no ball */
          if((src[scriptPos] & 2) != 0 && !owner.selected)
          {
            flags = src[scriptPos++] ^ 2;
          }
          else
          {
            flags = src[scriptPos++];
          }


          /* check loop bit */
          if((flags & 1) != 0)
          {
            loop = true;
          }
          else
          {
            loop = false;
          }


          flagCounter = 0;


          continue;
        }


        /* reset motion */
        case 16385:
        {
          lastAnimId = -1;


          /* reset x/z vector */
          motion.x = 0;
          motion.z = 0;


          /* reset y vector */
          motion.y = 0;


          /* skip command */
          scriptPos++;


          continue;
        }


        /* set motion: x, y, z */
        case 16386:
        {
          /* skip command */
          scriptPos++;


          motion.x = src[scriptPos++];


          motion.y = src[scriptPos++];


          motion.z = src[scriptPos++];


          continue;
        }


        /* set vertical motion: y */
        case 16387:
        {
          /* skip command */
          scriptPos++;


          motion.y = src[scriptPos++];


          continue;
        }


        /* set horizontal motion: x, z */
        case 16388:
        {
          /* skip command */
          scriptPos++;


          motion.x = src[scriptPos++];

          motion.z = src[scriptPos++];


          continue;
        }


        /* restart current script */
        case 16389:
        {
          scriptPos = 0;

          continue;
        }


        /* switch script: script id */
        case 16390:
        {
          /* skip command */
          scriptPos++;


          scriptId = src[scriptPos];

          scriptPos = 0;

          src = scripts[scriptId];


          continue;
        }


        /* conditional branch: condition, target if true, target if false */
        case 16391:
        {
          /* skip command */
          scriptPos++;


          boolean condition = false;

          switch(src[scriptPos++])
          {
            case 0:
            {
              condition = facing < 4;

              break;
            }


            case 1:
            {
              condition = owner.index == RaceEngine.currentCar;

              break;
            }
          }


          short target = src[scriptPos + (condition ? 0 : 1)];

          /* -1 = no branch, skip both targets */
          if(target == -1)
          {
            scriptPos += 2;

            continue;
          }


          scriptId = target;

          scriptPos = 0;

          src = scripts[scriptId];


          continue;
        }


        /* wait until landed */
        case 16392:
        {
          if(motion.y == 0 && owner.position.y <= 0)
          {
            scriptPos++;

            continue;
          }


          waitTicks = 1;

          continue;
        }


        /* wait while moving upwards */
        case 16393:
        {
          if(motion.y > 0)
          {
            waitTicks = 1;

            continue;
          }


          scriptPos++;

          continue;
        }


        /* shift position: delta x, delta z */
        case 16394:
        {
          /* skip command */
          scriptPos++;


          owner.position.x += src[scriptPos++];

          owner.position.z += src[scriptPos++];


          continue;
        }


        /* stop, move towards target */
        case 16395:
        {
          /* skip command */
          scriptPos++;


          /* reset y vector */
          motion.y = 0;


          /* check target index */
          if(owner.targetIndex == -1)
          {
            motion.x = 0;


            motion.z = 0;
          }
          else
          {
            motion.x = speedX[owner.targetIndex];

            motion.z = speedY[owner.targetIndex];
          }


          continue;
        }


        /* continue only if the owner has the ball, else wait */
        case 16396:
        {
          if(owner.selected)
          {
            /* skip command */
            scriptPos++;

            continue;
          }


          waitTicks = 1;

          continue;
        }


        /* update owner logic */
        case 16397:
        {
          /* skip command */
          scriptPos++;


          owner.brain.updateState();


          continue;
        }


        /* show: code without ball, code own team, code other team, frame, duration */
        case 16398:
        {
          /* skip command */
          scriptPos++;


          int table = 0;

          if(owner.selected)
          {
            if(owner.team == RaceEngine.playerSide)
            {
              table = 1;
            }
            else
            {
              table = 2;
            }
          }


          animCode = src[scriptPos + table];


          /* skip the three codes */
          scriptPos += 3;


          frame = src[scriptPos++];


          waitTicks = src[scriptPos++];


          continue;
        }


        /* set states */
        case 16399:
        {
          /* skip command */
          scriptPos++;


          if(owner.isHuman)
          {
            RaceEngine.cars[owner.linkId].setState(0);


            owner.setState(0);
          }


          owner.setState(3);


          continue;
        }


        /* if: condition; skips to else/end when false */
        case 16400:
        {
          /* skip command */
          scriptPos++;


          boolean jump = false;


          switch(src[scriptPos])
          {
            case 0:
            {
              /* skip argument */
              scriptPos++;


              jump = owner.isBlocked;

              break;
            }


            case 1:
            {
              /* skip argument */
              scriptPos++;


              jump = RaceEngine.isNeutral();

              break;
            }
          }


          if(!jump)
          {
            /* seek else or end */
            while(src[scriptPos] != 16401 &&
                  src[scriptPos] != 16402)
            {
              scriptPos++;
            }


            /* skip command tag */
            scriptPos++;
          }


          continue;
        }


        /* else: skip to end */
        case 16401:
        {
          while(src[scriptPos] != 16402)
          {
            scriptPos++;
          }


          continue;
        }


        /* end */
        case 16402:
        {
          scriptPos++;


          continue;
        }


        /* set flag counter: value */
        case 16403:
        {
          flagCounter = src[scriptPos + 1];


          scriptPos += 2;


          continue;
        }


        /* no operation */
        case 16404:
        {
          scriptPos++;


          continue;
        }


        case 16405:
        {
          /* skip command */
          scriptPos++;


          ActorController.startDive(owner);


          continue;
        }


        /* slow down behind the camera limit */
        case 16406:
        {
          /* skip command */
          scriptPos++;


          if(owner.position.z > Camera.cameraLimit &&
             RaceEngine.gameType == 3 && RaceEngine.currentAction == 0)
          {
            /* reduce to 75% */
            motion.x = (motion.x * 3) >> 2;

            motion.z = (motion.z * 3) >> 2;
          }


          continue;
        }


        /* set vertical motion from distance to target */
        case 16407:
        {
          /* skip command */
          scriptPos++;


          int time = GameFlow.sqrt(owner.getDistanceSq()) /
                     (GameFlow.sqrt(motion.x * motion.x + motion.z * motion.z) + 1) >> 1;


          if(time != 0)
          {
            motion.y = 72 / (time) >> 1;
          }
          else
          {
            motion.y = 0;
          }


          continue;
        }


        /* move in direction: direction index, speed */
        case 16408:
        {
          if(!owner.isHuman)
          {
            int index = src[++scriptPos];

            short port = src[++scriptPos];


            /* fall back to the requested direction */
            if(index == -1)
            {
              index = lastAnimId;
            }

            /* fall back to the facing direction */
            if(index == -1)
            {
              index = facing;
            }


            motion.x = (port * GameFlow.rowValuesB[index]) >> 8;

            motion.z = (port * GameFlow.formationTable[index]) >> 8;


            scriptPos++;
          }
          else
          {
            /* skip command and arguments */
            scriptPos += 3;
          }


          continue;
        }


        /* stop script */
        case 16409:
        {
          waitTicks = -1;


          continue;
        }


        /* no operation */
        case 16416:
        {
          scriptPos++;


          continue;
        }
      }


      /* default: animation code, frame, duration */

      animCode = src[scriptPos++];


      frame = src[scriptPos++];


      waitTicks = src[scriptPos++];


      if(RaceEngine.waitingFlag)
      {
        waitTicks = waitTicks * 100 / RaceEngine.timeoutMs;
      }


      /* slow down moving frames with the ball */
      if(owner.selected && !loop && owner.state == 2 && (motion.x != 0 || motion.z != 0))
      {
        waitTicks <<= 2;
      }
    }


    /* lock check */
    if(animCode == prevAnimCode && frame == prevFrame)
    {
      /* no change */
      return;
    }


    short mixedCode = (short)(animCode & 0xFF00);

    short spriteIndex = (short)(animCode & 0x00007F);


    boolean mirrored = (animCode & 0x00000080) != 0;


    /* sprite changed, load new image */
    if(lastAnimKey != mixedCode)
    {
      frameIndex = ((animCode >> 8) & 255) - 1;


      sprite.setImage(Sprites.getFrame(frameIndex, owner.team));
    }


    lastAnimKey = (short)mixedCode;


    /* offset of the frame entry (6 values each) */
    frameOffset = ((spriteIndex * frameCounts[frameIndex]) * 6 + frame * 6);


    sprite.bounds.set(frameTables[frameIndex][frameOffset], frameTables[frameIndex][frameOffset + 1],
                      frameTables[frameIndex][frameOffset + 2], frameTables[frameIndex][frameOffset + 3]);


    /* enable mirroring on request */
    sprite.frame = (mirrored) ? 2 : 0;


    sprite.origin.x = frameTables[frameIndex][frameOffset + 4];

    sprite.origin.y = frameTables[frameIndex][frameOffset + 5];
  }


  /**
   * Loads the frame tables from resource 210.
   */
  private static void loadFrameTables()
  {
    DataInputStream stream = null;


    try
    {
      stream = Assets.openStream(210);


      /* parse content */
      for(int i = 0; i < 18; i++)
      {
        /* skip sprites without table */
        if(Sprites.enabled[i] == -1)
        {
          continue;
        }


        /* read table size */
        frameTables[i] = new int[stream.readUnsignedShort()];

        /* read frame count */
        frameCounts[i] = stream.readUnsignedByte();


        for(int j = 0; j < frameTables[i].length; j++)
        {
          frameTables[i][j] = stream.readUnsignedByte();
        }
      }


      /* close record */
      stream.close();
    } catch(Exception e) { }


    /* set flag */
    tablesLoaded = true;
  }
}
