import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  private static final byte _6_LEVELS_ = 6;

  /**
   * Resets per-level state and loads currentSlot. If loading fails it shows a dialog and returns
   * false. elapsed must be set before loadLevel, which adjusts it.
   */
  private boolean initLevel() {
    viewport.reset();
    elapsed = 5;
    if ( !loadLevel ( currentSlot ) ) {
      showDialog ( Texts.lines[3][18], ( "10" + codes[2] ),
        0, false, true, 0, false, true );
      return false;
    }
    // consistency check: on failure the game state is forced to 5 and the game data is dropped
    if ( startTime > nextTick && ( ( Session.hook != null || isPaused ||
		isOver || isLoaded || isLocked || Viewport.shared == null ) ) ) {
       GameCanvas.pendingState = 5;
       GameCanvas.state = 5;
       gameData = null;
    }
    // Slots above 7 all share table entry 7.
    digitBuffer[0] = tileData[dataOffsets[129] + Math.min ( currentSlot, 7 )];
    for ( int i = 1; i < digitBuffer.length; ++i ) digitBuffer[i] = 0;
    hitPoints = 0;
    for ( int i = 0; i < sprites.length; ++i ) sprites[i] = tileData[dataOffsets[124] + i];
    for ( int i = 0; i < dataBuffer.length; ++i ) dataBuffer[i] = tileData[dataOffsets[125] + i];
    maxLives = 2;
    lives = 2;
    lastStage = -1;
    attackPower = ( byte ) -1;
    actionFrame = ( byte ) -1;
    prevTile = ( byte ) 0;
    currentPos = ( byte ) 0;
    focusIndex3 = ( byte ) 0;
    focusIndex = ( byte ) -1;
    cursorRow = ( byte ) -1;
    focusIndex2 = ( byte ) -1;
    cursorX = cellFlags[5253];
    cursorY = cellFlags[5354];
    resetCursor();
    chargeTimer = ( byte ) -1;
    for ( int i = 0; i < keyBuffer.length; ++i ) keyBuffer[i] = ( byte ) -1;
    carryItem = ( byte ) 0;
    animPhase = ( byte ) -1;
    gameData.valueTable[gameData.cursor][4] = 1000;
    activeVariant = ( byte ) -1;
    currentPlayer = ( byte ) -1;
    currentRow = ( byte ) -1;
    hoverCol = ( byte ) -1;
    healthBarLen[ 1 ] = healthBarLen[0] = ( byte ) 20;
    auxIndices[0] = ( byte ) 15;
    auxIndices[1] = ( byte ) 25;
    if ( mapEnabled ) {
      // Applies a rule for each set bit among the low 48 bits of nodeCount.
      for ( int i = 0; i < 48; ++i ) {
        if ( ( viewport.nodeCount & ( 1L << i ) ) != 0 ) viewport.applyRule ( i );
      }
    }
    // Slots 7 and above all get the top limit of 32.
    switch ( currentSlot ) {
      case 0 : {
        speedLimit = ( byte ) 1; break;
      }
      case 1 : {
        speedLimit = ( byte ) 11; break;
      }
      case 2 : {
        speedLimit = ( byte ) 15; break;
      }
      case 3 : {
        speedLimit = ( byte ) 18; break;
      }
      case 4 : {
        speedLimit = ( byte ) 20; break;
      }
      case 5 : {
        speedLimit = ( byte ) 26; break;
      }
      case 6 : {
        speedLimit = ( byte ) 28; break;
      }
      default : {
        speedLimit = ( byte ) 32;
      }
    }
    bossDefeated = false;
    if ( startTime > nextTick && ( Counters.values[0] > 0 || Counters.values[1] > 0 || Counters.values[2] > 0 || Counters.values[3] > 0 ) ) {
      gameData = null;
      viewport = null;
    }
    gameData.cursorTarget = 0;
    return true;
  }

  private boolean loadLevel ( final int LEVEL_NUM ) {
    nextTick = ( ( nextRandomSeed() << 1 ) );
    // elapsed starts at 5 from initLevel. For level 8 above the stored record it becomes 5 + 22 =
    // 27; otherwise it becomes 0. The result is added to the stat at statIndex.
    if ( LEVEL_NUM > ( ( long[] ) cache.get ( recordKey ) )[2] ) {
      elapsed += ( ( LEVEL_NUM + 14 ) );
    } else {
      elapsed -= ( 5 );
    }
    // Levels up to 6, including 0, come from the bundled "mi" files; higher levels go through
    // loadLevel2.
    if ( LEVEL_NUM <= _6_LEVELS_ )
      gameData.LoadFile ( "mi" + LEVEL_NUM );
    else
      if ( !loadLevel2 ( LEVEL_NUM ) ) return false;
    ( ( long[] ) cache.get ( recordKey ) )[statIndex] += elapsed;
    Session.refresh();
    bitPos = 0;//read position in fileBuffer
    // The byte is cast to signed, so values 128 to 255 come out negative and mean the tiles are
    // stored inline in this file.
    final byte ANIM_NUM_IDX = ( byte ) ( readBits ( 1 ) );
    // Any exception in here, such as a read past the end of fileBuffer, makes the load return
    // false.
    try {
      if ( ANIM_NUM_IDX >= 0 ) {
        // tiles come from the "m" file, the rest of the level from the "mi" file
        gameData.LoadFile ( "m" + ANIM_NUM_IDX );
        bitPos = 0;
        readTiles();
        gameData.LoadFile ( "mi" + LEVEL_NUM );
        // The reload puts bitPos back to 0, so this skips the first byte, which was already read
        // as ANIM_NUM_IDX.
        bitPos = 1;
      } else {
        readTiles();
      }
      final int COORD_ITEMS_NUM = readBits ( 1 );//number of placed objects
      // Up to 50 entries per row; index 50 of row 0 holds the count.
      final byte[][] CO = new byte[4][51];
      CO[0][50] = ( byte ) 0;//count of stored entries
      int coordX;
      int coordY;
      int coordNumber;
      for ( int i = 0; i < COORD_ITEMS_NUM; ++i ) {
        coordNumber = readBits ( 1 );
        coordX = readBits ( 1 );
        coordY = readBits ( 1 );
        int extra = readBits ( 1 );
        // Objects placed outside the map are skipped entirely, including from the CO list.
        if ( coordX >= 0 && coordY >= 0 && coordX < viewport.width && coordY < viewport.height ) {
          if ( mapEnabled ) {
            if ( coordNumber >= 15 ) {
              // Example: coordNumber 27 gives 12, so 1001 + 100 * 1 + 2 * 20 = 1141.
              cellMap[coordY][coordX] = ( short ) ( 1001 + ( 100 * ( ( coordNumber - 15 ) / 10 ) ) + ( ( coordNumber - 15 ) % 5 * 20 ) );
            } else {
              placeUnit ( ( byte ) coordNumber, coordX, coordY,
						coordNumber / 8,
						extra, true );
            }
          }
          if ( coordNumber < 15 ) {
            //store item data only player related
            if ( coordNumber / 8 == gameData.currentSlotRow ) {
              CO[0][( CO[0][50] )] = ( byte ) ( coordNumber );
              CO[1][( CO[0][50] )] = ( byte ) coordX;
              CO[2][( CO[0][50] )] = ( byte ) coordY;
              CO[3][( CO[0][50] )] = ( byte ) extra;
              ++CO[0][50];
            }
          }
        }
      }
      for ( int i = 0; i < 2; ++i ) {
        for ( int j = 0; j < 3; ++j ) {
          // Each rectangle takes 4 bytes at k * 4, and the count sits at index 20, after room for
          // five rectangles.
          viewport.altBuffers[i][j][20] = ( byte ) readBits ( 1 );//rectangle count
          for ( int k = 0; k < viewport.altBuffers[i][j][20]; ++k ) {
            for ( int l = 0; l < 4; ++l ) viewport.altBuffers[i][j][( k << 2 ) + l] = ( byte ) readBits ( 1 );
          }
        }
      }
      final byte[] MARCH = viewport.sequenceData[0];
      final byte[] ROT = viewport.sequenceData[1];
      // Clears the entry counts kept at index 50 of all three sequence lists.
      viewport.sequenceData[2][50] = ROT[50] = ( MARCH[50] = ( byte ) 0 );
      int v;
      // v selects the rectangle set for the object type. The object joins the sequence list named
      // by its extra value, at the first rectangle containing it.
      for ( int i = 0; i < CO[0][50]; ++i ) {
        v = tileData[dataOffsets[109] + CO[0][i]];
        int j;
        // find the rectangle (x, y, w, h) that holds the object
        for ( j = 0; j < viewport.altBuffers[v][CO[3][i]][20]; ++j ) {
          if (CO[1][i] >= viewport.altBuffers[v][CO[3][i]][j<<2] && CO[2][i] >= viewport.altBuffers[v][CO[3][i]][( j << 2 ) + 1] &&
            CO[1][i] < viewport.altBuffers[v][CO[3][i]][( j << 2 )] + viewport.altBuffers[v][CO[3][i]][( j << 2 ) + 2] &&
            CO[2][i] < viewport.altBuffers[v][CO[3][i]][( j << 2 ) + 1] + viewport.altBuffers[v][CO[3][i]][( j << 2 ) + 3] ) {
            viewport.sequenceData[CO[3][i]][viewport.sequenceData[CO[3][i]][50]] = CO[0][i];
            ++viewport.sequenceData[CO[3][i]][50];
            break;
          }
        }
        // A type 1 object that lies in no rectangle gets its flag set to 3.
        if ( v == 1 && mapEnabled && j >= viewport.altBuffers[v][CO[3][i]][20] )
          cellFlags[i + 6666 + 50 * gameData.currentSlotRow + 1] = 3;
      }
      for ( int i = 0; i < 3; ++i ) {
        // The count sits at index 40, after room for ten 4-byte rectangles.
        viewport.queueLengths[i][40] = ( byte ) readBits ( 1 );
        for ( int j = 0; j < viewport.queueLengths[i][40]; ++j ) {
          for ( int k = 0; k < 4; ++k ) viewport.queueLengths[i][( j << 2 ) + k] = ( byte ) readBits ( 1 );
        }
      }
      for ( int i = 0; i < 3; ++i ) {
        viewport.regionRects[i][40] = ( byte ) readBits ( 1 );
        for ( int j = 0; j < viewport.regionRects[i][40]; ++j ) {
          for ( int k = 0; k < 4; ++k ) viewport.regionRects[i][( j << 2 ) + k] = ( byte ) readBits ( 1 );
        }
      }
      for ( int i = 0; i < 3; ++i ) {
        viewport.shapeCounts[i] = ( byte ) readBits ( 1 );
        final int m = readBits ( 1 );
        for ( int j = 0; j < m; ++j ) viewport.shapeData[i][j] = ( byte ) readBits ( 1 );
        // Reads one offset more than shapeCounts, so each shape has a start and an end.
        for ( int j = 0; j < viewport.shapeCounts[i] + 1; ++j ) {
          viewport.shapeOffsets[i][j] = ( byte ) readBits ( 1 );
        }
      }
      for ( int i = 0; i < 3; ++i ) {
        // The count sits at index 8, after room for four 2-byte entries.
        viewport.queueSlots[i][8] = ( byte ) readBits ( 1 );
        for ( int j = 0; j < viewport.queueSlots[i][8]; ++j ) {
          for ( int k = 0; k < 2; ++k ) viewport.queueSlots[i][( j << 1 ) + k] = ( byte ) readBits ( 1 );
        }
      }
      for ( int i = 0; i < 3; ++i ) {
        viewport.targetRects[i][8] = ( byte ) readBits ( 1 );
        for ( int j = 0; j < viewport.targetRects[i][8]; ++j ) {
          for ( int k = 0; k < 4; ++k ) viewport.targetRects[i][( j << 2 ) + k] = ( byte ) readBits ( 1 );
        }
      }
      viewport.eventCount = readBits ( 1 );
      // Stored column-wise: byte j of event i goes to eventScript[j][i].
      for ( int i = 0; i < viewport.eventCount; ++i ) {
        for ( int j = 0; j < 6; ++j ) {
          viewport.eventScript[j][i] = ( byte ) readBits ( 1 );
        }
      }
      if ( LEVEL_NUM > _6_LEVELS_ ) {
        final int BASE_COLOR_NUM = readBits ( 2 );
        final int MEDIUM_COLOR_NUM = readBits ( 2 );
        // Entries are biased by 95, and this list holds one entry more than the count read.
        for ( int i = 0; i < BASE_COLOR_NUM + 1; ++i ) tileData[dataOffsets[139] + 32 + i] = ( byte ) ( 95 + ( readBits ( 1 ) ) );
        for ( int i = 0; i < BASE_COLOR_NUM; ++i ) tileData[dataOffsets[140] + 32 + i] = ( byte ) readBits ( 1 );
        for ( int i = 0; i < MEDIUM_COLOR_NUM; ++i ) tileData[dataOffsets[141] + 95 + i] = ( byte ) readBits ( 1 );
      }
      return true;
    }
    catch ( Exception e ) { return false; }
  }

  private void readTiles() {
    viewport.width = ( byte ) readBits ( 1 );
    viewport.height = ( byte ) readBits ( 1 );
    for ( int i = 0; i < viewport.height; ++i ) {
      for ( int j = 0; j < viewport.width; ++j ) {
        // Every cell starts as 124 with piece 0 before the runs overwrite it.
        cellMap[i][j] = 124;
        pieceMap[i][j] = 0;
      }
    }
    final int ANIM_NUM = readBits ( 1 );
    cellSprites = gameData.animFrames[ANIM_NUM];
    rangeTable = gameData.animTiming[ANIM_NUM];
    final int TILE_NUM = readBits ( 2 );
    int COORD_X = 0;
    int COORD_Y = 0;
    // run-length encoded tiles: each run is a length followed by a tile value
    for ( int i = 0; i < TILE_NUM; ++i ) {
      final int FILL_TW = readBits ( 1 );
      final int TILE_GR = readBits ( 1 );
      for ( int j = 0; j < FILL_TW; ++j ) {
        pieceMap[COORD_Y][COORD_X] = ( byte ) TILE_GR;
        for ( int k = 0; k < 5; ++k ) {
          // A tile inside range k of rangeTable is swapped for a random tile from the same range.
          // The & 0xffff keeps the value non-negative before the modulo.
          if ( pieceMap[COORD_Y][COORD_X] >= rangeTable[k] && pieceMap[COORD_Y][COORD_X] < rangeTable[k + 1] ) {
            pieceMap[COORD_Y][COORD_X] = ( byte ) ( rangeTable[k] +
			( viewport.random.nextInt() & 0xffff ) % ( rangeTable[k + 1] - rangeTable[k] ) );//random tile within the range
            break;
          }
        }
        // Tiles at or above rangeTable[13] mark the cell as 126.
        if ( pieceMap[COORD_Y][COORD_X] >= rangeTable[13] ) cellMap[COORD_Y][COORD_X] = ( short ) 126;
        ++COORD_X;
        // Runs wrap onto the next row at the map width.
        if ( COORD_X >= viewport.width ) { COORD_X -= viewport.width; ++COORD_Y; }
      }
    }
    int maxBresenhamLineFilltNum = readBits( 2 );
    for ( int i = 0; i < maxBresenhamLineFilltNum; ++i ) {
      int S = readBits ( 1 );//sprite number
      final int COL = readBits ( 1 );
      final int ROW = readBits ( 1 );
      S += ( rangeTable[14] );
      if ( COL >= 0 && ROW >= 0 && COL < viewport.width && ROW < viewport.height ) {
        // Fills the sprite footprint, taking width from spriteBytes[18] and height from
        // spriteBytes[19]. The origin cell then keeps the sprite number plus 128.
        for ( int j = COL; j < COL + gameData.spriteBytes[18][cellSprites[S]]; ++j ) {
          for ( int k = ROW; k < ROW + gameData.spriteBytes[19][cellSprites[S]]; ++k ) {
            cellMap[k][j] = ( S >= rangeTable[13] ) ? ( S < rangeTable[15] ? ( short ) 126 : ( short ) 125 ) : ( short ) 125;
          }
        }
        cellMap[ROW][COL] = ( short ) ( S + 128 );
      }
    }
    // Example: width 40 gives (39 / 32) + 1 = 2 values per row.
    final int rowMaxLen = ( viewport.width - 1 ) / 32 + 1;
    // one visibility bit per cell, 32 cells per value
    for ( int i = 0; i < viewport.height; ++i ) {
      for ( int j = 0; j < rowMaxLen; ++j ) {
        int x;
        final int Z = readBits ( 4 );
        for ( x = ( j << 5 ); x < ( j+1 << 5 ) && x < viewport.width; ++x ) {
          // The first cell of each group of 32 maps to the most significant bit. A clear bit
          // resets only cells holding 101 to 1000.
          if ( ( Z & ( 1 << (j+1 << 5) - 1 - x ) ) == 0 ) {
            if ( cellMap[i][x] > 100 && cellMap[i][x] < 1001 ) cellMap[i][x] = ( short ) 0;
          }
        }
      }
    }
  }

  // reads a big-endian value of the given number of bytes from the file buffer
  private int readBits ( final int max ) {
    int v = 0;
    for ( int i = 0; i < max; ++i )
      v += ( ( ( gameData.fileBuffer[bitPos + i] ) & 0xff ) << ( ( max - 1 - i ) << 3 ) );
    bitPos += max;
    return v;
  }

  int currentSlot;
  int status;
  private boolean bossDefeated;
  int lives;
  int maxLives;
  private boolean mapEnabled;
  boolean active;
  byte mode;
  byte cursorX;
  byte cursorY;
  private byte attackPower;
  short currentPos;
  private short prevTile;
  private short actionFrame;
  byte focusIndex2;
  private short lastStage;
  short focusIndex;
  short hoverCol;
  private short cursorRow;
  private short carryItem;
  byte[] keyBuffer = new byte[16];
  byte[] digitBuffer = new byte[6];
  int hitPoints;
  private static String[] labels;
  private static int[] intTable;
  private short[] cellSprites;
  private short[] rangeTable;
  byte chargeTimer;
  int focusIndex3;
  byte animPhase;
  byte[] sprites = new byte[7];
  byte[] dataBuffer = new byte[16];
  byte[] auxIndices = new byte[2];
  byte[] healthBarLen = new byte[2];
  byte currentRow;
  byte speedLimit;
  byte currentPlayer;
  byte activeVariant;
  private int bitPos;//read position in fileBuffer
  private GameCanvas gameData;
  Viewport viewport;
  private byte[] tileData;
  private short[] dataOffsets;
  private short[] auxOffsets;
  private byte[] cellFlags;
  private byte[][] pieceMap;
  private short[][] cellMap;
  boolean isPaused;
  boolean isOver;
  boolean isLoaded;
  boolean isLocked;
  private boolean[] flags;
  private Vector items;
  private String message;
  public static long startTime;
  private static long nextTick;
  private Object handle;
  private int elapsed;
  private Image image;
  private Image[] imageList;
  private static int[] codes;
  private Object recordKey;
  public static Hashtable cache;
  private int statIndex;
}
