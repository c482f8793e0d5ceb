import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {
  int currentSlot;
  private int menuOffset;
  int scrollX;
  int itemCount;
  short lastKey;
  private int menuTop;
  int cellIndex;
  private int menuLeft;
  private int menuWidth;
  private static byte stateMainMenu;
  private static byte stateShop;
  private static byte bonusCode;
  private static byte stateSlots;
  private static byte stateSavedGames;
  private static byte stateExtras;
  private static byte modeCost;
  private static byte stateOnline;
  private static String[] labels;
  private static int[] intTable;
  private static String menuTitle;
  private static int currentState;
  private static boolean canSelect;
  private static boolean canGoBack;
  private short[] menuIds;
  private String[][] textCache = new String[3][100];
  private GameData gameData;
  private boolean[] flagArray;
  private Vector eventQueue;
  private String playerName;
  private String[][] itemTable;
  private static String checkMark;
  private static String closeBrace;
  private static String captionText;
  private static String ampersand;
  private boolean dirty;
  private Object lock;
  static byte[] propertyKeyBytes;
  private static byte[] versionKeyBytes;
  private static byte[] altVersionKeyBytes;
  static byte[] legacyKeyBytes;
  private static Random random;
  private static final int[] counters;

  // Handles a select (true) or back (false) key on the current menu.
  private void onMenuKey(boolean select) {
    this.gameData.pendingKey = -1;
    if (select && !canSelect || !select && !canGoBack)
      return;

    boolean loadApp = false;
    boolean stateHandled = false;

    if (currentState == stateMainMenu){
      switch (cellIndex){
        case 0:
        case 1:
          if (select){
            boolean local = cellIndex == 1;
            showDialog(null, Sprites.texts[1][44], bonusCode, false, false, 1, true, true);
            Crypto session = null;
            try {
              session = Crypto.open(local);
              clearDialog();
            }
            catch (Crypto e){
              boolean purchase = e.getErrorCode() == 3;

              showDialog(Sprites.texts[3][18],
                         e.getMessage() + (purchase ?
                                           ampersand + Sprites.texts[3][47] : ""),
                         bonusCode, purchase, true, purchase ? 12 : 0, false, true);
            }
            if (session != null)
              runAction(session, true);

            loadApp = true;
          }
          break;
        case 2:
          if (select){
            this.checkStorage();
            loadApp = true;
          }
          break;
        case 3:
          if (select){
            this.showDialog(Sprites.texts[0][2], Sprites.texts[3][13],
                            bonusCode, false, true, 0, false, true);
            loadApp = true;
          }
          break;
        default:
          break;
      }
    } else if (currentState == stateOnline){
      if (select){
        switch (cellIndex){
          case 0:
            this.showDialog(null, Sprites.texts[1][44], bonusCode, false, false, 1, true, true);

            Platform.repaintNow();
            Platform.sleep(500L);

            try {
              String[] itemStr = Crypto.getInstance().query("id;name;price;is_purchased",
                                                            "id", 0, 1000);
              Platform.repaintNow();
              this.clearDialog();

              if (itemStr != null && itemStr.length > 0 &&
                  (itemTable = parseRows(itemStr)) != null){
                this.enterState(stateShop, true);
                break;
              }

              this.showDialog(null, Sprites.texts[1][40], bonusCode,
                              false, true, 0, false, true);
            }
            catch (Crypto e){
              this.showDialog(Sprites.texts[3][18],
                              e.getMessage(), bonusCode, false, true, 0,
                              false, true);
            }
            break;
          case 1:
            if (Platform.creditsSms != null){
              String str = Platform.replace(Sprites.texts[3][34],
                                            "[SMS_COST]", Platform.creditsSms[3]);
              try {
                this.beginPendingAction(str, Platform.creditsSms[1],
                                        Platform.creditsSms[2] + Crypto.getInstance().getSmsSuffix(),
                                        3);
              }
              catch (Crypto e){}
            }
            break;
          case 2:
            if (!Crypto.disabled){
              this.showDialog(null, Sprites.texts[3][9], bonusCode, false, true,
                              1, true, true);
              Platform.repaintNow();

              if (Platform.platformRequest(Crypto.getInstance().getServiceUrl())){
                this.gameData.stopGame((String) null);
              }
            }
            break;
          default:
            break;
        }
      } else
        this.enterState(stateExtras, false);

      stateHandled = true;
      loadApp = true;
    } else if (currentState == stateSlots){
      if (select){
        this.currentSlot = -1;
        if (labels[cellIndex].indexOf(captionText) == -1){
          // Map the visible row to the index of the matching used slot.
          int visible = -1;
          for (int i = 0; i < flagArray.length && this.currentSlot == -1; i++){
            if (flagArray[i])
              visible++;

            if (visible == cellIndex)
              this.currentSlot = i;
          }
        } else {
          this.playerName = Platform.replace(labels[cellIndex], captionText, "");

          this.currentSlot = findItemId(this.playerName) + 6;
        }

        if (this.currentSlot > -1)
          this.enterState(10, true);

        loadApp = true;
      }
    } else if (currentState == stateSavedGames){
      if (select){
        this.lock = labels[cellIndex];
        this.showDialog(null, Sprites.texts[1][48], bonusCode, true,
                        true, 6, false, true);
        loadApp = true;
      }
    } else if (currentState == stateShop){
      if (select){
        if (labels[cellIndex].indexOf(checkMark) > -1){
          this.showDialog(Sprites.texts[0][13],
                          Sprites.texts[3][19], bonusCode, false,
                          true, 0, false, true);
        } else if (labels[cellIndex].indexOf(closeBrace) > -1){
          try {
            this.purchaseItem(cellIndex);
          }
          catch (Exception e){
          }
        } else {
          try {
            int credits = Crypto.getInstance().getBalance(false);
            int price = 0;

            try {
              price = Integer.parseInt(itemTable[2][cellIndex]);
            }
            catch (Exception e){
            }

            if (credits >= price){
              String str = Platform.replace(Platform.replace(Sprites.texts[3][22],
                                                             "[S]", itemTable[2][cellIndex]),
                                            "[B]", "" + credits);
              this.lock = new Integer(cellIndex);
              this.showDialog(Sprites.texts[0][13], str, bonusCode, true,
                              true, 4, false, true);
            } else {
              String str = Sprites.texts[3][26] + "&";
              str += Sprites.texts[3][31] + ": " + price + "&";
              str += Sprites.texts[3][30] + ": " + credits + "&";

              if (Platform.creditsSms == null)
                this.showDialog(Sprites.texts[0][13], str, bonusCode,
                                false, true, 0, false, true);
              else {
                str += "&" + Platform.replace(Sprites.texts[3][34],
                                              "[SMS_COST]", Platform.creditsSms[3]);
                try {
                  this.beginPendingAction(str, Platform.creditsSms[1],
                                          Platform.creditsSms[2] + Crypto.getInstance().getSmsSuffix(),
                                          3);
                }
                catch (Crypto e){
                }
              }
            }
          }
          catch (Crypto e){
            this.showDialog(Sprites.texts[3][18],
                            e.getMessage(), bonusCode, false,
                            true, 0, false, true);
          }
        }

        loadApp = true;
      }
    } else if (currentState == modeCost && select){
      if (labels[cellIndex].indexOf(checkMark) > -1){
        this.showDialog(Sprites.texts[3][20],
                        Sprites.texts[3][19], bonusCode, false,
                        true, 0, false, true);
      } else {
        this.currentSlot = cellIndex;

        if (Platform.unlockSms != null)
          this.beginPendingAction(Platform.replace(Sprites.texts[3][10],
                                                   "[SMS_COST]", Platform.unlockSms[3]),
                                  Platform.unlockSms[1],
                                  Platform.unlockSms[2], 1);
      }

      loadApp = true;
    }

    if (select && !loadApp &&
        intTable != null && intTable[cellIndex] > -1){
      this.enterState(intTable[cellIndex], true);
    } else if (!select && !stateHandled)
      this.enterState(bonusCode, false);

    this.gameData.pendingKey = -1;
  }

  private static String[][] parseRows(final String[] lines) {
    final int rows = lines.length;
    final String[][] result = new String[4][rows];

    int i = 0;
    while (i < rows) {
      try {
        String[] values = Platform.split(lines[i], '\t');
        result[0][i] = values[0];
        result[1][i] = values[1];
        result[2][i] = values[2];
        result[3][i] = values[3];
        i++;
      }
      catch (Exception e) {
        return null;
      }
    }

    return result;
  }

  private boolean isLoaded(final String id) {
    if (id != null) {
      for (int i = 0, size = this.eventQueue.size(); i < size; i++) {
        if (id.equals(((String[]) this.eventQueue.elementAt(i))[0]))
          return true;
      }
    }

    return false;
  }

  private void purchaseItem(int selection) {
    int itemID = Integer.parseInt(itemTable[0][selection]);

    showDialog(null, Sprites.texts[1][44], bonusCode, false, false, 1, true, true);
    Platform.sleep(500L);

    try {
      Crypto crypto = Crypto.getInstance();
      byte[] data = crypto.download(itemID);

      Platform.repaintNow();
      this.clearDialog();
      itemTable[3][selection] = "1";

      if (data == null || data.length <= 0)
        return;

      String str;
      if ((str = this.writeRecordChunk(data, itemID + 6)) != null){
        showDialog(Sprites.texts[3][18],
                   str, bonusCode, false, true, 0, false, true);
        return;
      }

      this.eventQueue.addElement(new String[]{itemTable[0][selection],
                                              itemTable[1][selection]});
      if (this.scrollX < 1){
        this.scrollX = 1;
        this.dirty = true;
      }

      this.refreshItems();
      this.showDialog(null, Sprites.texts[1][46], bonusCode, false, true, 0, false, true);
    }
    catch (Crypto e){
      this.showDialog(Sprites.texts[3][18],
                      e.getMessage(), bonusCode, false, true, 0, false, true);
    }
  }

  private int findItemId(String name){
    for (int i = 0, size = this.eventQueue.size(); i < size; i++){
      String[] entry = (String[]) this.eventQueue.elementAt(i);
      if (name.equals(entry[1]))
        return Integer.parseInt(entry[0]);
    }

    return -1;
  }

  static int nextRandomSeed() {
    return Math.abs(random.nextInt() % 98111) + 199876;
  }

  // Compares the MIDlet's properties against the decoded expected value and
  // stores the outcome in the table; a negative token marks a failed check.
  static int verifyAndStore(final MIDlet midlet, final Hashtable table, final String licenseData, final int seed) {
    final int token = nextRandomSeed();
    String encoded = null;
    try {
      final String s = new String(propertyKeyBytes);
      final String appProperty = midlet.getAppProperty(s);
      encoded = (String) Platform.keyTable.get(licenseData);
      final String expected = new String(Crypto.decode(encoded, seed, false));
      if (!appProperty.equals(expected)) {
        if (midlet.getAppProperty(new String(versionKeyBytes)).equals(expected)) {
          table.put(s, new StringBuffer().append("").append(-token).toString());
        }
      }
      else {
        table.put(s, new StringBuffer().append("").append(token).toString());
        if (midlet.getAppProperty(new String(altVersionKeyBytes)).equals("1.1")) {
          table.put(s, "1.1");
        } else {
          table.put(s, "1.0");
        }
        if (midlet.getAppProperty(new String(legacyKeyBytes)).equals("1.0")) {
          table.put(s, "1.0");
        } else {
          table.put(s, "2.0");
        }
      }
    }
    catch (Exception ex) {
      if (encoded == null) {
        final int negative = -token;
        table.put(new String(propertyKeyBytes), new StringBuffer().append("").append(negative).toString());
        return negative;
      }
    }
    return token;
  }

  public static final boolean checkIntegrity() {
    int seed;
    int n;
    if ((n = (seed = nextRandomSeed()) + counters[0]) >= 0 && n - counters[1] == seed) {
      return false;
    }
    return true;
  }

  public static final String nextCounter() {
    return new StringBuffer().append("").append(counters[1]++).toString();
  }

  public static final String formatSeparator(final String s) {
    String s2 = "";
    for (int n = 0; n < ((s == null) ? 2 : 1); ++n) {
      if (checkIntegrity()) {
        s2 = ".";
        if (!".".equals(s)) {
          return s2;
        }
      }
    }
    return s2;
  }
}
