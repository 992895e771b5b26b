package unnamed;

public final class RecIndicator
{
  /* private fields - rec front sprites */
  private Sprite primarySprite;

  /* private fields - rec shadow sprites */
  private Sprite secondarySprite;


  /* private fields - qbv icons sprites */
  private Sprite qbvSprite;

  /* private fields - generic icons sprites */
  private Sprite genericSprite;


  /* private fields - type selection */
  private int type = 0;


  /* rec sprite offsets table: (x, y) of the small arrow beside the 11x11 icon, per direction line 0 = up, clockwise to 7 = up-left, 8 = none */
  static int[] offsets = { 3, -6, 11, -6, 12, 3, 11, 12, 3, 12, -6, 12, -6, 3, -6, -6, 3, 3 };


  /* rec icons images */
  private static Bitmap[] recIcons;

  /* rec shadows images */
  private static Bitmap[] recSmallIcons;


  /* qbv icons images */
  private static Bitmap[] qbvIcons;

  /* generic icons images */
  private static Bitmap[] genericIcons;


  /**
   * Creates a new indicator. The specified index determines
   * the type of this object.
   */
  public RecIndicator(int type)
  {
    this.type = type;

    /* check type */
    if(this.type >= 0 && this.type <= 3)
    {
      /* create new indicator */

      /* check static data */
      if(qbvIcons == null)
      {
        /* generate primary icons collection */
        qbvIcons = new Bitmap[15];

        /* generate secondary icons collection */
        genericIcons = new Bitmap[3];


        /* load qbv (standard) icons */
        loadQbvIcons();
      }


      Assets.cellRect.set(0, 0, 21, 21);

      qbvSprite = new Sprite(qbvIcons[this.type], Assets.cellRect);
      qbvSprite.dirty = true;
      qbvSprite.selected = false;


      Assets.cellRect.set(0, 0, 17, 16);

      genericSprite = new Sprite(genericIcons[0], Assets.cellRect);
      genericSprite.dirty = true;
      genericSprite.selected = false;
    }
    else if(this.type == 5)
    {
      /* create new indicator */

      /* check static data */
      if(recIcons == null)
      {
        /* generate icons collection */
        recIcons = new Bitmap[18];

        /* generate icons collection (shadows) */
        recSmallIcons = new Bitmap[3];


        /* load rec icons */
        loadRecIcons();
      }


      Assets.cellRect.set(0, 0, 11, 11);

      primarySprite = new Sprite(recIcons[(this.type * 3)], Assets.cellRect);
      primarySprite.dirty = true;
      primarySprite.selected = true;


      Assets.cellRect.set(0, 0, 5, 5);

      secondarySprite = new Sprite(recSmallIcons[0], Assets.cellRect);
      secondarySprite.dirty = true;
      secondarySprite.selected = true;
    }
    else /* type == 4 || type > 5 || type < 0 */
    {
      /* unknown / error */
      System.out.println("ERROR: Unknown RecIndicator type: " + type);
    }


    /* hide initially */
    setVisible(false);
  }


  /**
   * Releases allocated resources, including the static
   * image collections.
   */
  final void dispose()
  {
    /* release rec - front */
    primarySprite = null;

    /* release rec - shadow */
    secondarySprite = null;

    /* release rec - icons */
    recIcons = null;

    /* release rec - icons (sh) */
    recSmallIcons = null;


    /* release generic icons sprite */
    genericSprite = null;

    /* release qbv icons sprite */
    qbvSprite = null;


    /* release generic icons */
    genericIcons = null;

    /* release qbv icons */
    qbvIcons = null;
  }


  /**
   * Loads all QBV icons and the generic icons. This method
   * is accessed by the main constructor.
   */
  private static final void loadQbvIcons()
  {
    for(int i = 0; i < 3; i++)
    {
      for(int j = 0; j < 5; j++)
      {
        /* qbv icons */
        qbvIcons[ j + (i * 5) ] = GameFlow.sprites[ 44 + j + (i * 5) ];
      }

      /* generic icons */
      genericIcons[i] = GameFlow.sprites[ 59 + i ];
    }
  }


  /**
   * Loads all REC icons. This method is accessed by the
   * main constructor.
   */
  private static final void loadRecIcons()
  {
    for(int i = 0; i < 3; i++)
    {
      for(int j = 0; j < 6; j++)
      {
        /* rec icons */
        recIcons[ i + (j * 3) ] = GameFlow.sprites[ 23 + i + (j * 3) ];
      }

      /* rec icons (small) */
      recSmallIcons[i] = GameFlow.sprites[ 41 + i ];
    }
  }


  /**
   * Sets the icon sprite visibility. For the REC type the
   * icon and its shadow are changed. For the other types
   * only the sprite of the current layout is shown.
   */
  final void setVisible(boolean state)
  {
    /* check type */
    if(type >= 0 && type <= 3)
    {
      /* check qbv layout */
      if(Camera.layoutMode == 0)
      {
        genericSprite.visible = false;
        qbvSprite.visible = state;
      }
      else
      {
        qbvSprite.visible = false;
        genericSprite.visible = state;
      }
    }
    else if(type == 5)
    {
      secondarySprite.visible = state;
      primarySprite.visible = state;
    }
  }


  /**
   * Sets the icon sprite position. The <I>line</I> value is
   * used for the REC type only, <I>num</I> selects the icon.
   */
  final void setPosition(int line, int num, int x, int y)
  {
    /* check type */
    if(type >= 0 && type <= 3)
    {
      /* check layout */
      if(Camera.layoutMode == 0)
      {
        /* calculate icon index */
        int qbvType = type + (num * 5);

        if(Camera.layoutMode == 0 && !RaceEngine.hasQbvAlt)
        {
          /* force last icon of the row */
          qbvType = (num * 5) + 4;
        }


        /* validate icon index */
        if(qbvType < 15)
        {
          /* set icon type */
          qbvSprite.image = qbvIcons[qbvType];
        }
        else
        {
          /* debug message */
          System.out.println("ERROR: INVALID QBV ICON INDEX = " + qbvType);
        }


        /* position qbv icon */
        qbvSprite.position.x = x - 10;
        qbvSprite.position.y = y - 5;
      }
      else
      {
        /* set icon type (no indices used) */
        if(num < 3)
        {
          genericSprite.image = genericIcons[num];
        }
        else
        {
          /* debug message */
          System.out.println("ERROR: INVALID GENERIC ICON INDEX = " + num);
        }


        /* position generic icon */
        genericSprite.position.x = x - 10;
        genericSprite.position.y = y - 5;
      }
    }
    else if(type == 5)
    {
      /* update line (anchor point) */
      secondarySprite.bounds.move(0, line * 5, true);


      /* update active front icon */
      primarySprite.image = recIcons[(type * 3) + num];

      /* update active shadow icon */
      secondarySprite.image = recSmallIcons[num];


      /* fix origin x/y coordinates */
      x -= 5;
      y -= 3;


      /* offset pair index for this line */
      int index = line << 1;


      /* position front icon */
      primarySprite.position.x = x;
      primarySprite.position.y = y;


      /* position small rec icon */
      secondarySprite.position.x = x + offsets[index];
      secondarySprite.position.y = y + offsets[index + 1];
    }
  }
}
