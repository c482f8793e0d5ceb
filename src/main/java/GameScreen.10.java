import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Holds profile, session and board state and persists it in record stores: "aow212" for the
 * profile, "aow213" for the best result, "aow211" or "aow214" for a saved game, and "aow2m" plus a
 * slot number for map data. Every method here shares the recordStore, input and output fields, so
 * two of these methods must not run at the same time.
 */
public final class GameScreen {

    int playerId;
    private int firstChoice;
    private int secondChoice;
    private int thirdChoice;
    private int firstModeSetting;
    private int secondModeSetting;
    private int bestResult;
    private int bestResultUpdates;
    int progressCount;
    private int saveMode;
    int activeSetting;
    int sessionCode;
    int sessionStage;
    boolean optionEnabled;
    private byte stateFlags;
    private byte stateMode;
    byte selectedKind;
    byte savedKind;
    byte savedVariant;
    private byte pendingKind;
    private byte pendingVariant;
    private byte pendingStep;
    private short markerColumn;
    private short markerRow;
    private byte markerState;
    byte viewColumn;
    byte viewRow;
    short scrollX;
    short scrollY;
    private short scrollLimit;
    private int frameCounter;
    private int tickCounter;
    private int delayCounter;
    byte[] inputBuffer = new byte[16];
    byte[] codeDigits = new byte[6];
    private int blinkTimer;
    int restoredCursor;
    int selectionIndex;
    private static byte gridWidth;
    private static byte gridHeight;
    private static String[] labels;
    private static int[] sharedValues;
    private short[] shortTable;
    byte menuIndex;
    int menuOffset;
    byte menuLevel;
    byte[] selectionPair = new byte[2];
    boolean redrawNeeded;
    int animationFrame;
    private int savedPhase;
    byte savedTurnState;
    byte turnStep;
    private String statusText;
    private short[] history = new short[100];
    private int bitLoopIndex;
    private int bitValue;
    private int bitsBuffered;
    private int bitMask;
    /**
     * The bit buffer and bitsBuffered keep leftover bits between readPackedValues calls, so
     * consecutive calls read one continuous bit stream.
     */
    private long bitBuffer;
    private RecordStore recordStore;
    private DataOutputStream output;
    private DataInputStream input;
    private GameCanvas canvas;
    BattleBoard board;
    private byte[] levelData;
    private short[] levelDataOffsets;
    private short[] extraOffsets;
    private byte[] entryData;
    private byte[][] sideData;
    private byte[][] overlayGrid;
    private short[][] mapGrid;
    private boolean[] unlocked;
    private Vector namePairs;
    private String currentName;
    public static int globalState;
    private static final byte[] profileBytes;
    private static final byte[] profileFlags;

    // Reads count values of bitCount bits each from the packed input stream,
    // subtracts bias and stores them from index start on in the one array that is not null.
    private void readPackedValues(boolean[] flags, byte[] bytes, short[] shorts, int[] ints, int bitCount, int start,
            int count, int bias) {
        try {
            // Builds a mask of bitCount low ones, for example 5 bits give 31.
            this.bitMask = 1;
            for (this.bitLoopIndex = 0; this.bitLoopIndex < bitCount; this.bitLoopIndex++) {
                this.bitMask <<= 1;
            }
            this.bitMask--;
            for (this.bitLoopIndex = start; this.bitLoopIndex < start + count; this.bitLoopIndex++) {
                // Bytes are shifted in most significant first, so values are read big-endian
                // across byte boundaries. At most 24 bits are asked for, so the 64-bit buffer
                // never loses unread bits.
                while (this.bitsBuffered < bitCount) {
                    this.bitBuffer <<= 8;
                    this.bitBuffer += (long) this.input.read();
                    this.bitsBuffered += 8;
                }
                // Shift binds tighter than the mask and subtraction tighter than the shift. With 8
                // bits buffered and a 5-bit value, this shifts right by 3 and keeps the top 5 bits
                // of the newest byte.
                this.bitValue = (int) (this.bitBuffer >> this.bitsBuffered - bitCount & this.bitMask);
                // The bias turns unsigned fields into signed ones. For example 8 bits less 128
                // give -128..127.
                this.bitValue -= bias;
                if (flags != null) {
                    // A flag is true only when the value after the bias is positive.
                    if (this.bitValue > 0)
                        flags[this.bitLoopIndex] = true;
                    else
                        flags[this.bitLoopIndex] = false;
                } else if (bytes != null)
                    bytes[this.bitLoopIndex] = (byte) this.bitValue;
                else if (shorts != null)
                    shorts[this.bitLoopIndex] = (short) this.bitValue;
                else if (ints != null)
                    ints[this.bitLoopIndex] = this.bitValue;
                // Unused low bits stay buffered for the next value or the next call.
                this.bitsBuffered -= bitCount;
            }
        } catch (Exception exception) {
            /* empty */
        }
    }

    // Returns null on success, the store-full message, or "1011" on any other failure.
    private static String saveMapRecord(byte[] data, int slot) {
        // This is returned when anything other than a full store fails.
        String result = "1011";
        try {
            int length = data.length;
            byte record[] = new byte[length + 2];
            // Two-byte big-endian length header, for example 300 bytes give 0x01 then 0x2C.
            // loadMapRecord reads it back with readShort.
            record[0] = (byte) (length >> 8);
            record[1] = (byte) length;
            System.arraycopy(data, 0, record, 2, length);
            String storeName = new StringBuffer().append("aow2m").append(slot)
                    .toString();
            try {
                // Deleting first leaves a fresh store, so the single record gets id 1, which is
                // where loadMapRecord looks. A failed delete, such as when no store exists yet, is
                // ignored.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception exception) {
                /* empty */
            }
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(storeName, true);
                store.addRecord(record, 0, record.length);
                store.closeRecordStore();
                result = null;
            } catch (RecordStoreFullException recordstorefullexception) {
                result = Sprites.texts[1][47];
            }
        } catch (Exception exception) {
            /* empty */
        }
        return result;
    }

    private boolean loadMapRecord(int slot) {
        boolean bool = false;
        try {
            int lastIndex = 0;
            recordStore = RecordStore
                    .openRecordStore(new StringBuffer().append("aow2m").append(slot)
                            .toString(), true);
            if (recordStore.getNumRecords() > 0) {
                byte[] record = null;
                record = recordStore.getRecord(1);
                try {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                            record);
                    this.input = new DataInputStream(bytearrayinputstream);
                    // readShort is signed, so the header counts up to 32767 bytes.
                    short length = this.input.readShort();
                    for (int index = 0; index < length; index++) {
                        this.canvas.recentLevels[index] = this.input.readByte();
                        lastIndex = index;
                    }
                    // The result is true only when the stored bytes were read. The resource bytes
                    // below do not affect it.
                    bool = true;
                } catch (Exception exception) {
                    /* empty */
                }
                if (this.input != null)
                    this.input.close();
                InputStream inputstream;
                // Bytes of the "/dmt" resource are appended directly after the last stored byte.
                if ((inputstream = Platform.openResource("/dmt")) != null) {
                    try {
                        int value;
                        while ((value = inputstream.read()) != -1) {
                            lastIndex++;
                            this.canvas.recentLevels[lastIndex] = (byte) value;
                        }
                    } catch (IOException ioexception) {
                    } finally {
                        inputstream.close();
                    }
                }
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception exception) {
            /* empty */
        }
        return bool;
    }

    private void saveBestRecord() {
        try {
            try {
                // Recreated on every save so that its only record is id 1.
                RecordStore.deleteRecordStore("aow213");
            } catch (Exception exception) {
                /* empty */
            }
            this.recordStore = RecordStore.openRecordStore("aow213", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            this.output = new DataOutputStream(bytearrayoutputstream);
            // The record is exactly two ints, the best result and then its update count.
            this.output.writeInt(bestResult);
            this.output.writeInt(bestResultUpdates);
            byte[] record = null;
            record = bytearrayoutputstream.toByteArray();
            this.output.close();
            this.recordStore.addRecord(record, 0, record.length);
            this.recordStore.closeRecordStore();
        } catch (Exception exception) {
            /* empty */
        }
    }

    private void loadBestRecord() {
        try {
            boolean bool = true;
            this.recordStore = RecordStore.openRecordStore("aow213", true);
            if (this.recordStore.getNumRecords() > 0) {
                byte[] record = null;
                record = this.recordStore.getRecord(1);
                try {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                            record);
                    this.input = new DataInputStream(bytearrayinputstream);
                    bestResult = this.input.readInt();
                    bestResultUpdates = this.input.readInt();
                } catch (Exception exception) {
                    bool = false;
                }
                if (this.input != null)
                    this.input.close();
            } else
                bool = false;
            this.recordStore.closeRecordStore();
            // A missing or short record resets both values to 0.
            if (!bool) {
                bestResult = 0;
                bestResultUpdates = 0;
            }
        } catch (Exception exception) {
            /* empty */
        }
    }

    private void saveProfile() {
        try {
            try {
                // Recreated on every save so that loadProfile always finds the profile at record
                // id 1.
                RecordStore.deleteRecordStore("aow212");
            } catch (Exception exception) {
                /* empty */
            }
            this.recordStore = RecordStore.openRecordStore("aow212", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            this.output = new DataOutputStream(bytearrayoutputstream);
            // The write order here must match the read order in loadProfile field for field.
            this.output.writeInt(this.playerId);
            this.output.writeByte(this.firstChoice);
            this.output.writeByte(this.secondChoice);
            for (int i = 0; i < this.unlocked.length; i++)
                this.output.writeBoolean(this.unlocked[i]);
            // Locking the vector keeps the written count equal to the number of pairs written
            // after it.
            synchronized (this.namePairs) {
                int size = this.namePairs.size();
                // The count takes one byte, and loadProfile reads it unsigned as 0..255.
                this.output.writeByte(size & 0xff);
                if (size > 0) {
                    for (int index = 0; index < size; index++) {
                        String[] pair = (String[]) (String[]) this.namePairs
                                .elementAt(index);
                        this.output.writeUTF(pair[0]);
                        this.output.writeUTF(pair[1]);
                    }
                }
            }
            for (int i = 0; i < profileBytes.length; i++)
                this.output.writeByte(profileBytes[i]);
            for (int i = 0; i < profileFlags.length; i++)
                this.output.writeByte(profileFlags[i]);
            this.output.writeByte(this.thirdChoice);
            this.output.writeBoolean(this.optionEnabled);
            this.output.writeByte(this.canvas.currentSlot);
            this.output.writeByte(this.firstModeSetting);
            this.output.writeByte(this.secondModeSetting);
            // Stored as one unsigned byte, so 300 reads back as 44.
            this.output.writeByte(this.progressCount & 0xff);
            this.output.writeShort(this.canvas.playerStats[this.canvas.cursor][10]);
            this.output.writeShort(this.canvas.playerStats[this.canvas.cursor][9]);
            byte[] record = null;
            record = bytearrayoutputstream.toByteArray();
            this.output.close();
            this.recordStore.addRecord(record, 0, record.length);
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception exception) {
            /* empty */
        }
    }

    final void loadProfile() {
        try {
            boolean bool = true;
            this.recordStore = RecordStore.openRecordStore("aow212", true);
            if (this.recordStore.getNumRecords() > 0) {
                byte[] record = null;
                record = this.recordStore.getRecord(1);
                try {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                            record);
                    this.input = new DataInputStream(bytearrayinputstream);
                    // writeByte keeps the low 8 bits and readByte sign-extends, so -1 choices
                    // round-trip.
                    this.playerId = this.input.readInt();
                    this.firstChoice = this.input.readByte();
                    this.secondChoice = this.input.readByte();
                    for (int i = 0; i < this.unlocked.length; i++)
                        this.unlocked[i] = this.input.readBoolean();
                    this.namePairs.removeAllElements();
                    int size;
                    if ((size = this.input.readByte() & 0xff) > 0) {
                        this.namePairs.removeAllElements();
                        for (int index = 0; index < size; index++) {
                            String[] pair = new String[2];
                            pair[0] = this.input.readUTF();
                            pair[1] = this.input.readUTF();
                            this.namePairs.addElement(pair);
                        }
                    }
                    for (int index = 0; index < profileBytes.length; index++)
                        profileBytes[index] = this.input.readByte();
                    for (int index = 0; index < profileFlags.length; index++)
                        profileFlags[index] = this.input.readByte();
                    this.thirdChoice = this.input.readByte();
                    this.optionEnabled = this.input.readBoolean();
                    this.canvas.currentSlot = this.input.readByte();
                    this.firstModeSetting = this.input.readByte();
                    this.secondModeSetting = this.input.readByte();
                    this.progressCount = this.input.readByte() & 0xff;
                    this.canvas.playerStats[this.canvas.cursor][10] = this.input.readShort();
                    this.canvas.playerStats[this.canvas.cursor][9] = this.input.readShort();
                } catch (Exception exception) {
                    bool = false;
                }
                if (this.input != null)
                    this.input.close();
            } else
                bool = false;
            this.recordStore.closeRecordStore();
            this.recordStore = null;
            if (!bool) {
                // New profile: random nine-digit id and defaults
                this.playerId = 100000000 + (this.board.random.nextInt() & 0x7fffffff)
                        % 900000000;
                this.firstChoice = -1;
                this.secondChoice = -1;
                this.thirdChoice = -1;
                for (int i = 0; i < this.unlocked.length; i++)
                    this.unlocked[i] = false;
                this.namePairs.removeAllElements();
                this.progressCount = 0;
            }
            this.applyProduction(-1, this.canvas.currentSlot);
            // Saves even after a successful load, so a fresh profile is written back at once.
            saveProfile();
        } catch (Exception exception) {
            /* empty */
        }
    }

    private void loadGame() {
        try {
            // saveMode 0 selects "aow211", and any other mode selects "aow214".
            this.recordStore = RecordStore.openRecordStore(new StringBuffer().append(
                    "aow21").append((this.saveMode == 0) ? "1" : "4").toString(),
                    true);
            if (this.recordStore.getNumRecords() > 0) {
                byte[] record = null;
                record = this.recordStore.getRecord(1);
                try {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                            record);
                    this.input = new DataInputStream(bytearrayinputstream);
                    // Reads follow the fixed record layout. Reordering any read shifts every later
                    // field.
                    this.canvas.stage = this.input.readByte();
                    this.canvas.overworldCellIndex = this.input.readInt();
                    this.canvas.cursor = this.input.readByte();
                    this.board.cursor = this.input.readInt();
                    this.board.count = this.input.readInt();
                    this.board.eventPointer = this.input.readByte();
                    this.board.otherSideLocked = this.input.readByte();
                    this.sessionCode = this.input.readByte();
                    this.sessionStage = this.input.readByte();
                    this.board.baseLevel = this.input.readByte();
                    this.board.paramLevel = this.input.readByte();
                    this.board.lastTick = this.input.readInt();
                    this.board.loopCounter2 = this.input.readInt();
                    this.board.bonusEnabled = this.input.readByte();
                    this.board.flagA = this.input.readByte();
                    this.board.flagB = this.input.readByte();
                    this.board.nodeCount = this.input.readLong();
                    this.board.turnMode = this.input.readByte();
                    this.board.turnStage = this.input.readByte();
                    this.board.phaseMark = this.input.readByte();
                    this.board.currentIndex = this.input.readByte();
                    this.savedKind = this.input.readByte();
                    this.savedVariant = this.input.readByte();
                    this.savedPhase = this.input.readByte();
                    this.savedTurnState = this.input.readByte();
                    if (this.canvas.levelIndex < 2) {
                        for (int i = 0; i < 4; i++) {
                            for (int index = 0; index < 128; index++)
                                this.canvas.tableData[0][i][index] = this.input
                                        .readInt();
                        }
                    } else if (this.canvas.levelIndex < 3) {
                        for (int i = 0; i < 4; i++) {
                            for (int index = 0; index < 128; index++)
                                ((int[]) null)[index] = this.input
                                        .readInt();
                        }
                    }
                    int count = this.input.readInt();
                    for (int index = 0; index < count; index++) {
                        byte column = this.input.readByte();
                        byte row = this.input.readByte();
                        // The first list stores 121 plus a signed byte in each cell. The grid is
                        // indexed row first.
                        this.mapGrid[row][column] = (short) (121 + this.input
                                .readByte());
                    }
                    int secondCount = this.input.readInt();
                    for (int index = 0; index < secondCount; index++) {
                        byte column = this.input.readByte();
                        byte row = this.input.readByte();
                        // The second list stores 1001 plus an unsigned byte, giving 1001..1256.
                        this.mapGrid[row][column] = (short) (1001 + (this.input
                                .readByte() & 0xff));
                    }
                    // Clears leftover bits so the packed section starts on a fresh byte. Every
                    // packed read below continues the same bit stream, so their order and widths
                    // must stay as they are.
                    this.bitsBuffered = 0;
                    // 18-bit values with bias 65536 span -65536..196607.
                    readPackedValues(null, null, this.canvas.playerStats[0], null, 18, 0, 10, 65536);
                    readPackedValues(null, null, this.canvas.playerStats[1], null, 18, 0, 10, 65536);
                    for (int side = 1; side <= 4; side++)
                        readPackedValues(null, this.sideData[side], null, null, 7, 0, 51, 0);
                    // Entry records come in 72 blocks of 101 bytes; the level data gives each block's bit width and bias
                    int base = 0;
                    for (int block = 0; block < 72; block++) {
                        // A width of 0 means the block was not stored. It consumes no bits and is
                        // zeroed instead. Slot 0 of each block is never filled.
                        if (this.levelData[this.levelDataOffsets[8] + block] > 0)
                            readPackedValues(null, this.entryData, null, null,
                                    this.levelData[this.levelDataOffsets[8] + block], base + 1, 100,
                                    this.levelData[this.levelDataOffsets[9] + block] & 0xff);
                        else {
                            for (int index = 1; index < 101; index++)
                                this.entryData[base + index] = (byte) 0;
                        }
                        // 72 blocks of 101 bytes cover entryData offsets 0..7271.
                        base += 101;
                    }
                    readPackedValues(null, this.board.slotCodes, null, null, 5, 0, 60, 1);
                    readPackedValues(null, this.board.slotParams, null, null, 6, 0, 60, 1);
                    readPackedValues(null, this.board.slotValues, null, null, 7, 0, 60, 1);
                    readPackedValues(null, this.board.entryColumns, null, null, 7, 0, 400, 0);
                    readPackedValues(null, this.board.entryRows, null, null, 7, 0, 400, 0);
                    // 5 bits less 16 give -16..15.
                    readPackedValues(null, this.board.entryColumnShifts, null, null, 5, 0, 400, 16);
                    readPackedValues(null, this.board.entryRowShifts, null, null, 5, 0, 400, 16);
                    readPackedValues(null, this.board.firstSignedValues, null, null, 8, 0, 400, 128);
                    readPackedValues(null, this.board.secondSignedValues, null, null, 8, 0, 400, 128);
                    readPackedValues(null, this.board.thirdSignedValues, null, null, 8, 0, 400, 128);
                    readPackedValues(null, this.board.fourthSignedValues, null, null, 8, 0, 400, 128);
                    readPackedValues(null, this.board.fifthSignedValues, null, null, 8, 0, 400, 128);
                    readPackedValues(null, this.board.entryKinds, null, null, 5, 0, 400, 0);
                    readPackedValues(null, this.board.firstEntryCodes, null, null, 5, 0, 400, 1);
                    readPackedValues(null, this.board.secondEntryCodes, null, null, 5, 0, 400, 1);
                    readPackedValues(null, this.board.thirdEntryCodes, null, null, 5, 0, 400, 1);
                    readPackedValues(null, this.board.fourthEntryCodes, null, null, 5, 0, 400, 1);
                    // One bit per side, and a flag is set only when the bit is 1.
                    readPackedValues(this.board.sideActive, null, null, null, 1, 0, 3, 0);
                    readPackedValues(null, this.board.sideGroups, null, null, 5, 0, 3, 0);
                    readPackedValues(null, this.board.sideCodes, null, null, 5, 0, 3, 0);
                    readPackedValues(this.board.sideReady, null, null, null, 1, 0, 3, 0);
                    readPackedValues(this.board.sideLocked, null, null, null, 1, 0, 3, 0);
                    readPackedValues(null, this.board.sidePairs[0], null, null, 5, 0, 3, 1);
                    readPackedValues(null, this.board.sidePairs[1], null, null, 5, 0, 3, 1);
                    readPackedValues(null, this.board.sideLevels, null, null, 5, 0, 3, 1);
                    // 24 bits less 1 give -1..16777214.
                    readPackedValues(null, null, null, this.board.firstSideTotals, 24, 0, 3, 1);
                    readPackedValues(null, null, null, this.board.secondSideTotals, 24, 0, 3, 1);
                    readPackedValues(null, null, null, this.board.thirdSideTotals, 24, 0, 3, 1);
                    // Kept in its own try so that a record ending before these two bytes keeps
                    // everything read so far.
                    try {
                        this.restoredCursor = this.input.readByte();
                        this.board.setCursor(this.restoredCursor);
                        this.board.restoredState = this.input.readByte();
                    } catch (Exception exception) {
                        /* empty */
                    }
                } catch (Exception exception) {
                    /* empty */
                }
                if (this.input != null)
                    this.input.close();
            }
            this.recordStore.closeRecordStore();
            this.sideData[0][50] = (byte) 0;
            // Bits 0..23 of nodeCount check entries 1..50, and bits 24..47 check entries 51..100.
            // For bit 30, entries 51..100 are checked.
            for (int bit = 0; bit < 48; bit++) {
                if ((this.board.nodeCount & 1L << bit) != 0L) {
                    boolean bool = true;
                    for (int index = bit / 24 * 50 + 1; index <= (bit / 24 + 1) * 50; index++) {
                        // Adding 1 and masking rules out both 0 and -1 (0xff) at offset 5454.
                        if ((this.entryData[index + 5454] + 1 & 0xff) > 1
                                && ((this.entryData[index + 5656] == 4) || (this.entryData[index + 5656] == 12))
                                && this.entryData[index + 6868] == bit) {
                            bool = false;
                            break;
                        }
                    }
                    // The bit is released only when no matching entry in its half claims it.
                    if (bool)
                        this.board.releaseEntry(bit);
                }
            }
            for (int i = 0; i < 2; i++)
                this.board.refreshSide(i);
            for (int i = 1; i < 101; i++)
                this.entryData[i + 5151] = -1;
            // Mark the cells covered by each placed entry with its negative number
            for (int entry = 1; entry <= 100; entry++) {
                if (this.entryData[entry + 5454] != 0) {
                    // spriteBytes[18] gives the column extent and spriteBytes[19] the row extent
                    // for the kind stored at offset 5656.
                    for (int i = 0; i < this.canvas.spriteBytes[18][this.entryData[entry + 5656]]; i++) {
                        for (int j = 0; j < this.canvas.spriteBytes[19][this.entryData[entry + 5656]]; j++)
                            this.mapGrid[this.entryData[entry + 6464] + j][this.entryData[entry + 6363]
                                    + i] = (short) -entry;
                    }
                }
            }
            // This runs after the covered cells are marked, so an entry number goes only into
            // cells that are still 0 and never overwrites a negative mark.
            for (byte b = 1; b <= 100; b++) {
                if (this.entryData[b + 1616] != 0) {
                    if (this.mapGrid[this.entryData[b + 101]][this.entryData[b + 0]] == 0)
                        this.mapGrid[this.entryData[b + 101]][this.entryData[b + 0]] = (short) b;
                    // With flag 0x10 set, the cell offset by the levelData table also gets 127 if
                    // it is empty. The column offset is at the table index and the row offset is 8
                    // further on.
                    if ((this.entryData[b + 2828] & 0x10) != 0
                            && this.mapGrid[this.entryData[b + 101]
                                    + this.levelData[this.levelDataOffsets[1] + 8 + this.entryData[b + 404]]]
                                    [this.entryData[b + 0]
                                    + this.levelData[this.levelDataOffsets[1] + this.entryData[b + 404]]] == 0)
                        this.mapGrid[this.entryData[b + 101]
                                + this.levelData[this.levelDataOffsets[1] + 8 + this.entryData[b + 404]]]
                                [this.entryData[b + 0]
                                + this.levelData[this.levelDataOffsets[1] + this.entryData[b + 404]]] = 127;
                }
            }
            this.board.rebuild();
            loadBestRecord();
            // A lower overworldCellIndex counts as better. The store is rewritten only when the
            // best result changes.
            if (this.bestResult > this.canvas.overworldCellIndex) {
                this.bestResultUpdates++;
                this.bestResult = this.canvas.overworldCellIndex;
                saveBestRecord();
            }
            // Uses the same condition as the table read above.
            if (this.canvas.levelIndex < 2)
                this.board.prepareLevel();
            if (this.saveMode == 0)
                this.activeSetting = this.firstModeSetting;
            else
                this.activeSetting = this.secondModeSetting;
            // A side's list length is the difference of two consecutive offsets, for example 12
            // and 17 give 5. The length is kept in slot 50 of the list.
            for (byte side = 0; side < 3; side++) {
                if (this.board.sideGroups[side] > 0) {
                    this.board.sideLists[side][50]
                            = (byte) (this.levelData[this.levelDataOffsets[108]
                            + this.board.sideGroups[side] + 1]
                            - this.levelData[this.levelDataOffsets[108] + this.board.sideGroups[side]]);
                    for (byte index = 0;
                         index < this.board.sideLists[side][50];
                         index++)
                        this.board.sideLists[side][index]
                                = this.board.catalog[this.levelData[this.levelDataOffsets[107]
                                + this.levelData[this.levelDataOffsets[108]
                                + this.board.sideGroups[side]]
                                + index]];
                }
            }
        } catch (Exception exception) {
            /* empty */
        }
    }

    private static boolean drawImageRegion(Graphics graphics, Image image, int sourceX, int sourceY, int width,
            int height, int x, int y, int unused) {
        try {
            // Transform 0 draws unrotated, and anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawRegion(image, sourceX, sourceY, width, height, 0, x, y,
                    20);
            return true;
        } catch (Exception exception) {
            // Returns false when drawRegion throws, for example for a region outside the image.
            return false;
        }
    }

    private static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    private static void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    private static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }
}
