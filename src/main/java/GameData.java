import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Holds saved settings as statics plus per-game level, frame table and resource reader state.
 */
class GameData
{
    static final boolean appDebug    = false, profileTime = false;
    static boolean musicEnabled      = true, soundEnabled = true, vibrationEnabled = false, isMuted = false;
    static int gameScore             = 0;
    static byte difficulty           = 0;
    static boolean tutorialShown     = true;
    static final int MODE_ONE        = 1, MODE_TWO = 2;
    byte[] levelData;
    int levelWidth, levelHeight, levelPixelWidth, levelPixelHeight;
    int cachedPosX, cachedPosY;
    int[][] frameTable;
    static final int TYPE_IDLE       = 0, TYPE_WALK = 1, TYPE_JUMP = 2, TYPE_FALL = 3, TYPE_HIT = 4, TYPE_DIE = 5, TYPE_SPECIAL = 6;
    private long frameStart, lastTimeMillis;
    long frameTime;
    private DataInputStream dataReader;
    int openState;


    // Loads the level-file map structure into an internal array of tile data
    final void loadMap(DataInputStream file) throws Exception {
        cachedPosX        = -1; // Tile coordinates are never negative, so this will
        cachedPosY        = -1; // make sure a whole tile update happens next draw

        // Width and height are single unsigned bytes, so each is 0 to 255 tiles.
        levelWidth  = file.readUnsignedByte();
        levelHeight = file.readUnsignedByte();
        // Tiles are 16 pixels, so a width of 20 tiles gives 320 pixels.
        levelPixelWidth = levelWidth << 4;
        levelPixelHeight = levelHeight << 4;
        levelData = new byte[(levelWidth * levelHeight)];
        // Tile indexes are stored row by row, one byte each, width times height bytes.
        file.readFully(levelData);
    }


    // Sets any bit (boolean) value in a byte array
    static final void setBit(byte[] arr, int w, int h, int x, int y, boolean bit) {
        // Out-of-range coordinates are ignored rather than thrown.
        if (x >= w || y >= h || x < 0 || y < 0) {
            return;
        }
        // Bits are packed row by row with the highest bit first: index 10 goes to byte 1, mask 1
        // << 5.
        int i = (x + (y * w));
        if (bit) {
            arr[i >> 3] |= (1 << (7 - (i & 7)));
        }
        else {
            arr[i >> 3] &= ~(1 << (7 - (i & 7)));
        }
    }


    // Fetches any bit (boolean) value from a byte array
    static final boolean getBit(byte[] arr, int w, int h, int x, int y, boolean flip) {
        // Out-of-range coordinates read as false.
        if (x >= w || y >= h || x < 0 || y < 0) {
            return false;
        }
        if (flip) {
            // Mirrors x within the row, so with w 8 the column 0 reads column 7.
            x = w - x - 1;
        }
        int i = (x + (y * w));
        return ((arr[i >> 3] >> (7 - (i & 7))) & 1) != 0;
    }


    // Checks if the bounding boxes of two frames of animation from the packed
    // animation data overlap, using a 2 pixel margin
    final boolean boxesCollide(int frame1, int x1, int y1, int frame2, int x2, int y2) {
        // Frame 0 means no sprite and never collides.
        if (frame1 == 0 || frame2 == 0) {
            return false;
        }

        // From the animation data, get the correct bounding-box information
        int s1 = (frame1 < 0 ? 1 : 0), f1 = ((Math.abs(frame1) - 1) * 2); // Solve flipping
        if (frame1 < 0) { // Solve direction
            f1++;
        }
        int w1 = frameTable[f1][3];
        int h1 = frameTable[f1][4];
        int s2 = (frame2 < 0 ? 1 : 0), f2 = ((Math.abs(frame2) - 1) * 2); // Solve flipping
        if (frame2 < 0) { // Solve direction
            f2++;
        }
        int w2 = frameTable[f2][3];
        int h2 = frameTable[f2][4];

        // Get relative offset of the two frames
        int ox1 = frameTable[f1][5];
        int ox2 = frameTable[f2][5];
        // For a mirrored frame the anchor is measured from the right edge.
        ox1 = (s1 != 0 ? w1 - ox1 : ox1);
        ox2 = (s2 != 0 ? w2 - ox2 : ox2);
        // ax and ay place the second box in the first box's coordinates.
        int ax = (x2 - ox2) - x1 + ox1;
        int ay = (y2 - frameTable[f2][6]) - y1 + frameTable[f1][6];

        // Determine intersect rectangle
        int ix1 = Math.max(2, ax + 2);
        int ix2 = Math.min(w1 - 2, w2 + ax - 2);
        int iy1 = Math.max(2, ay + 2);
        int iy2 = Math.min(h1 - 2, h2 + ay - 2);

        // If there was no intersection, there can be no collision
        if (ix2 <= ix1 || iy2 <= iy1) {
            return false;
        }

        return true;
    }


    // Checks if either of two points lies inside the bounding box of a frame
    // of animation from the packed animation data
    final boolean hitsBox(int x1, int y1, int x2, int y2, int frame, int x, int y) {
        if (frame == 0) {
            return false;
        }

        int f1 = ((Math.abs(frame) - 1) * 2);
        if (frame < 0) {
            f1++;
        }

        int[] s = frameTable[f1];
        int xo = s[5];
        if (frame < 0) {
            xo = s[3] - xo;
        }
        if ((x1 >= x - xo && x1 <= (x - xo) + s[3] && y1 >= y - s[6] && y1 <= (y - s[6]) + s[4]) ||
            (x2 >= x - xo && x2 <= (x - xo) + s[3] && y2 >= y - s[6] && y2 <= (y - s[6]) + s[4])) {
            return true;
        }
        return false;
    }


    // Keeps each game loop iteration at about 100 ms.
    // Called with 0 at the start of an iteration and non-zero at its end.
    final void limitFrameRate(long start) {
        long curTime = System.currentTimeMillis();
        if (start == 0) {
            frameStart = curTime;
        }
        else {
            frameTime = (curTime - lastTimeMillis);
            lastTimeMillis = curTime;

            // Always use fixed 100ms per gameloop iteration
            long waitTime = 100 - (curTime - frameStart);
            try {
                if (waitTime > 0) {
                    Thread.sleep(waitTime); // Sleep to keep frame rate
                }
            }
            catch (Exception e) {
                // Do nothing
            }
        }
    }


    // ****************************************************************************
    // RMS
    // ****************************************************************************
    static final void saveSaveData(boolean save) {
        RecordStore rs = null;
        if (save) {
            try {
                byte[] a = new byte[8];
                a[0] = (byte)(soundEnabled ? 1 : 0);
                a[1] = (byte)(musicEnabled ? 1 : 0);
                a[2] = (byte)(vibrationEnabled ? 1 : 0);
                // Only the low 24 bits of the score are kept, so scores over 16777215 wrap.
                a[3] = (byte)((gameScore >> 16) & 0xFF);
                a[4] = (byte)((gameScore >> 8) & 0xFF);
                a[5] = (byte)(gameScore & 0xFF);
                a[6] = (byte)(tutorialShown ? 1 : 0);
                a[7] = difficulty;
                rs = RecordStore.openRecordStore("laker", true);
                // setRecord needs record 1 to exist already; the load path creates it on first
                // run.
                rs.setRecord(1, a, 0, a.length);
            }
            catch (Exception e) {
                // Do nothing
            }
            try {
                // Closed here too when setRecord fails.
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e) {
                // Do nothing
            }
        }
        else {
            try {
                rs = RecordStore.openRecordStore("laker", true);
            }
            catch (Exception e) {
                // Do nothing
            }
            byte[] a = null;
            try {
                // If opening failed rs is null and this throws, leading to the defaults below.
                a = rs.getRecord(1);
            }
            catch (Exception e) {
                a = new byte[8];
                a[0] = 1;
                a[1] = 1;
                a[2] = 1;
                a[3] = (byte)((gameScore >> 16) & 0xFF);
                a[4] = (byte)((gameScore >> 8) & 0xFF);
                a[5] = (byte)(gameScore & 0xFF);
                a[6] = (byte)(GameCanvas.hasMidi() ? 1 : 0);
                a[7] = 0;
                try {
                    rs.addRecord(a, 0, a.length);
                }
                catch (Exception e2) {
                    // Do nothing
                }

            }
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e) {
                // Do nothing
            }
            try {
                soundEnabled = a[0] == 1;
                musicEnabled = a[1] == 1;
                vibrationEnabled = a[2] == 1;
                gameScore = ((a[3] & 0xFF) << 16) | ((a[4] & 0xFF) << 8) | (a[5] & 0xFF);
                // Byte 6 is stored but ignored on load; the tutorial flag always ends true.
                tutorialShown = true;
                difficulty = a[7];
            }
            catch (Exception e) {
                // Do nothing
            }
        }
    }


    final void closeReader() {
        try {
            if (dataReader != null) {
                dataReader.close();
                dataReader = null;
                // openState -1 means no reader is open, 0 that one was just opened.
                openState = -1;
            }
        }
        catch (Exception e) {
            // Do nothing
        }
    }


    final void openResource(String name) {
        try {
            if (dataReader != null) {
                dataReader.close();
                openState = -1;
            }
            if (name != null) {
                // A missing resource gives a null stream and the error is swallowed here.
                dataReader = new DataInputStream(getClass().getResourceAsStream(name));
                openState = 0;
            }
        }
        catch (Exception e) {
        }
    }


    final byte[] readBytes() {
        try {
            // Blocks are an int length followed by that many bytes; any read error yields null.
            byte[] data = new byte[dataReader.readInt()];
            dataReader.readFully(data);
            return data;
        }
        catch (Exception e) {
        }

        return null;
    }


    final String[] readStrings() {
        String[] data = null;
        try {
            // Counts are unsigned shorts, so at most 65535 entries; errors yield null.
            data = new String[dataReader.readUnsignedShort()];
            for (int i = 0; i < data.length; i++) {
                data[i] = dataReader.readUTF();
            }
        }
        catch (Exception e) {
            return null;
        }
        return data;
    }


    final int[] readInts() {
        int[] data = null;
        try {
            data = new int[dataReader.readUnsignedShort()];
            for (int i = 0; i < data.length; i++) {
                data[i] = dataReader.readInt();
            }
        }
        catch (Exception e) {
            return null;
        }
        return data;
    }


    final DataInputStream getReader() {
        return dataReader;
    }
}
