/*
 * A base Canvas whose paint either draws a one-time splash image or hands a translated, clipped
 * Graphics to the subclass's gPaint. The drawing helpers use that stored Graphics, so they work
 * only during gPaint. Resources come in order from GameData's open reader: the tile and minimap
 * images, the sprite frame table, MIDI players and a CRC table. drawMap keeps the tiles in an
 * off-screen buffer that is redrawn only when gd.cachedPosX/Y change. drawSprite reads the same
 * frameTable layout as GameData's collision tests. tintPalette rewrites a PNG palette and
 * recomputes its CRC with crcTable, so loadCrcTable must run first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// Base canvas with splash screen, tile map, sprite, sound and palette helpers.
// Subclasses do their drawing in gPaint()
abstract class GameCanvas extends Canvas
{
    // KEY_xxx codes
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_SOFT_RIGHT = -7;
    static final int KEY_SELECT = -5;
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_LEFT = -3;
    static final int KEY_RIGHT = -4;

    static final int KEY_NEG_4_ALT = -4;

    static final int KEY_2 = '2';

    static final int KEY_NEG_75 = -75;

    static final int KEY_NEG_3_ALT = -3;

    static final int KEY_1 = '1';

    static final int KEY_NEG_74 = -74;

    static final int KEY_NEG_1_ALT = -1;

    static final int KEY_9 = '9';
    static final int KEY_5 = '5';

    static final int KEY_NEG_2_ALT = -2;

    static final int KEY_8 = '8';

    static final int KEY_NEG_78 = -78;

    static final int KEY_NEG_3_B = -3;
    static final int KEY_NEG_4_B = -4;
    static final int KEY_NEG_1_B = -1;
    static final int KEY_NEG_2_B = -2;
    static final int KEY_NEG_6_B = -6;
    static final int KEY_NEG_7_B = -7;
    static final int KEY_NEG_5_B = -5;
    static final int KEY_0 = '0';

    static final int KEY_NEG_1_C = -1;
    static final int KEY_NEG_2_C = -2;

    // Hash key ("#") and star key ("*")
    static final int KEY_POUND = '#';
    static final int KEY_STAR  = '*';

    /**
     * Counts of whole 16-pixel tiles that fit the buffer; set by createBuffer.
     */
    int visibleTilesX, visibleTilesY;
    Image mapImage, minimapImage, mapBuffer;
    Graphics mapBufferG;
    /**
     * Tiles per row of the tile sheet; tile t sits at column t % numTilesX, row t / numTilesX.
     */
    int numTilesX;
    int[] crcTable;
    Image  splashScreenImg;
    /**
     * Extra minimap columns and rows added in drawMinimap; createBuffer resets both to 0.
     */
    int scrollX = 0, scrollY = 0;
    GameData gd = new GameData();
    Graphics g;
    private int clipWidth, clipHeight;
    Image[] spriteSet;
    Manager mfManager;
    /**
     * Index into midiPlayers of the last started track, or -1 when none has started.
     */
    int currentTrack = -1;
    Vector midiPlayers = new Vector();
    /**
     * While showSplash is true, paint only draws the splash, and only once because of
     * splashPending; later paints return without drawing.
     */
    boolean showSplash = false, splashPending = true;
    boolean repaint, isBusy;
    abstract void gPaint(Graphics g);


    GameCanvas() {
        // Full screen makes getWidth and getHeight cover the whole display.
        setFullScreenMode(true);
    }


    final void onIdleTick(int topTime, int bottomTime) {
    }


    final void onPointerDrag(int x, int y, int px, int py) {
    }


    static boolean hasMidi() {
        return true;
    }


    public final void paint(Graphics g) {
        try {
            clipWidth  = getWidth();
            clipHeight = getHeight();
            int w;
            int h;
            if (showSplash) {
                if (splashPending) {
                    if (splashScreenImg == null) {
                        splashScreenImg = Image.createImage("/start.png");
                    }
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    // Centers the image in absolute coordinates: a 240-pixel screen and a
                    // 200-pixel image give offset 20, minus any current translation.
                    g.translate(((getWidth() - splashScreenImg.getWidth()) >> 1) - g.getTranslateX(), ((getHeight() - splashScreenImg.getHeight()) >> 1) - g.getTranslateY());
                    g.setClip(0, 0, splashScreenImg.getWidth(), splashScreenImg.getHeight());
                    if (splashScreenImg != null) {
                        g.drawImage(splashScreenImg, 0, 0, 0);
                    }
                    g.translate(-g.getTranslateX(), -g.getTranslateY());
                    g.setClip(0, 0, getWidth(), getHeight());
                    // Releases the image memory once it has been drawn.
                    splashScreenImg = null;
                    splashPending = false;
                }
                return;
            }
            // Stored for drawMap, drawMinimap and drawSprite, which draw through this field.
            this.g = g;
            w = clipWidth;
            h = clipHeight;
            // With w and h equal to the canvas size, the offset is zero, so this resets the
            // translation to the origin.
            g.translate(((getWidth() - w) >> 1) - g.getTranslateX(), ((getHeight() - h) >> 1) - g.getTranslateY());
            g.setClip(0, 0, w, h);
            gPaint(g);
        }
        catch (Exception e) {
        }
    }


    // Play sound effect a single time
    final void playOnce(int track) {
        try {
            // Unlike playLooped, this is skipped while isMuted is set.
            if (GameData.soundEnabled && !GameData.isMuted) {
                // Stops the current player so only one track sounds; a bad index throws and is
                // ignored.
                if (currentTrack >= 0) {
                    if (((Player)midiPlayers.elementAt(currentTrack)).getState() == Player.STARTED) {
                        ((Player)midiPlayers.elementAt(currentTrack)).stop();
                    }
                }
                // Recorded before starting, so the next play call stops this track.
                currentTrack = track;
                ((Player)midiPlayers.elementAt(track)).setLoopCount(1);
                ((Player)midiPlayers.elementAt(track)).start();
            }
        }
        catch (Exception e) {
            // Do nothing
        }
    }


    /** Keeps looping a sound track forever. */
    final void playLooped(int track) {
        try {
            // This ignores isMuted, so looped tracks play while sound effects are muted.
            if (GameData.soundEnabled) {
                if (currentTrack >= 0) {
                    if (((Player)midiPlayers.elementAt(currentTrack)).getState() == Player.STARTED) {
                        ((Player)midiPlayers.elementAt(currentTrack)).stop();
                    }
                }
                // A loop count of -1 repeats indefinitely until stopTrack or another play call.
                currentTrack = track;
                ((Player)midiPlayers.elementAt(track)).setLoopCount(-1);
                ((Player)midiPlayers.elementAt(track)).start();
            }
        }
        catch (Exception e) {
            // Ignore any exceptions from the player
        }
    }


    /**
     * Stops the given track without changing currentTrack.
     */
    final void stopTrack(int track) {
        try {
            if (GameData.soundEnabled) {
                ((Player)midiPlayers.elementAt(track)).stop();
            }
        }
        catch (Exception e) {
            // Do nothing
        }
    }


    /**
     * The reader must be positioned at the tile sheet block then the minimap block, both 16-pixel
     * tiles per row count taken from the first.
     */
    final void loadImages() throws Exception {
        // Each block is a length-prefixed byte array from readBytes; a failed read gives null, and
        // then createImage throws.
        byte[] data = gd.readBytes();
        mapImage = Image.createImage(data, 0, data.length);
        // For example, a 128-pixel-wide sheet gives 8 tiles per row.
        numTilesX = mapImage.getWidth() / 16;
        byte[] data2 = gd.readBytes();
        // The minimap sheet uses the same tile layout with 2-pixel tiles, so it is indexed with
        // numTilesX from the large sheet.
        minimapImage = Image.createImage(data2, 0, data2.length);
    }


    final void createBuffer(int w, int h) {
        // For example, 176x208 gives 11x13 tiles.
        visibleTilesX = (w >> 4);
        visibleTilesY = (h >> 4);
        mapBuffer = Image.createImage(w, h);
        mapBufferG = mapBuffer.getGraphics();
        // Tile coordinates are never -1, so the next drawMap always rebuilds the buffer.
        gd.cachedPosX = gd.cachedPosY = -1; // Force redraw first time around
        this.scrollX = 0;
        this.scrollY = 0;
        System.gc();
    }


    // The background tiles are cached in a separate image
    final void drawMap(int xo, int yo) {
        try {
            int oclipw = g.getClipWidth();
            int ocliph = g.getClipHeight();
            // Tile coordinates of the top-left corner; xo 37 gives column 2.
            int ax = xo >> 4, ay = yo >> 4;
            if (mapBuffer == null) {
                return; // Buffer not created yet
            }
            int x, y, w, h;
            // The buffer is rebuilt only when the view crosses a tile boundary; inside a tile only
            // the pixel offset changes.
            if (ax != gd.cachedPosX || ay != gd.cachedPosY) {
                gd.cachedPosX = ax;
                gd.cachedPosY = ay;
                // One extra column and row cover the partial tiles exposed by a shift of up to 15
                // pixels.
                w = visibleTilesX + 1;
                h = visibleTilesY + 1;
                byte[] data = gd.levelData;
                int len = data.length;
                int pitch = gd.levelWidth;
                int i = 0;
                for (x = 0; x < w; x++) {
                    for (y = 0; y < h; y++) {
                        // Row-major index with levelWidth as pitch; cells whose index falls
                        // outside the array are skipped and keep their old buffer pixels.
                        i = ((y + ay) * pitch) + (x + ax);
                        if (i < 0 || i >= len) {
                            continue;
                        }
                        int t = data[i] & 0xFF;
                        // Clips to one 16x16 cell, then draws the whole sheet shifted so tile t
                        // lands in it: t 10 with 8 tiles per row is column 2, row 1, drawn at
                        // ((x-2)<<4, (y-1)<<4).
                        mapBufferG.setClip(x << 4, y << 4, 16, 16);
                        mapBufferG.drawImage(mapImage, (x - (t % numTilesX)) << 4, (y - (t / numTilesX)) << 4, 0);
                    }
                }
            }
            // The pixel remainder inside the tile; xo 37 gives 5, so the buffer is drawn 5 pixels
            // to the left.
            int xd = xo & 15;
            int yd = yo & 15;
            g.setClip(0, 0, oclipw, ocliph);
            g.drawImage(mapBuffer, -xd, -yd, 0);
        }
        catch (Exception e) {
        }
    }


    // Draws the level map with each tile 2 pixels wide, using the small tile image
    final void drawMinimap(int xo, int yo) {
        try {
            int oclipw = g.getClipWidth();
            int ocliph = g.getClipHeight();
            // Start column of the minimap: with 11 visible tiles, scrollX 0 and xo 1000, this
            // gives (1000 - 640) >> 4 = 22, which is 40 tiles left of the view's tile 62.
            int ax = ((xo - ((visibleTilesX - 1 + (scrollX >> 3)) << 6)) >> 4);
            int ay = ((yo - ((visibleTilesY - 1 + (scrollY >> 3)) << 6)) >> 4);
            byte[] tiles = gd.levelData;
            int pitch = gd.levelWidth;
            // An odd xo shifts the 2-pixel grid left by one pixel.
            int xd = xo & 1; // 2 pixels per tile
            int yd = yo & 1;
            int x, y, w, h;
            // Each 16-pixel screen tile holds 8 two-pixel minimap tiles: 11 tiles give 88 columns,
            // plus scrollX.
            w = (visibleTilesX << 3) + scrollX;
            h = (visibleTilesY << 3) + scrollY;
            int i = 0;
            int maxI = tiles.length;
            for (y = 0; y < h; y++) {
                for (x = 0; x < w; x++) {
                    i = ((y + ay) * pitch) + (x + ax);
                    if (i >= 0 && i < maxI) {
                        // Without the column check, a column past the right edge would read the
                        // start of the next row.
                        if (ax + x >= 0 && ax + x < pitch) {
                            int t = tiles[i] & 0xFF;
                            // The same sheet-shift trick as drawMap, at 2x2 pixels per tile.
                            g.setClip((x << 1) - xd, (y << 1) - yd, 2, 2);
                            g.drawImage(minimapImage, (x - (t % numTilesX)) * 2 - xd, (y - (t / numTilesX)) * 2 - yd, 0);
                        }
                    }
                }
            }
            g.setClip(0, 0, oclipw, ocliph);
        }
        catch (Exception e) {
        }
    }


    // Loads the spriteframe data from the binary file into the in-memory lookup-table
    final void loadSpriteTable() {
        DataInputStream file = gd.getReader();
        try {
            // The header counts ints, and each entry has 7 of them: 70 gives 10 entries.
            int len = file.readUnsignedShort() / 7;
            gd.frameTable = new int[len][];
            for (int i = 0; i < len; i++) {
                // Layout used by drawSprite: [0] spriteSet image, [1],[2] source x,y, [3],[4]
                // width and height, [5],[6] anchor x,y.
                gd.frameTable[i] = new int[7];
                gd.frameTable[i][0] = file.readInt();
                gd.frameTable[i][1] = file.readInt();
                gd.frameTable[i][2] = file.readInt();
                gd.frameTable[i][3] = file.readInt();
                gd.frameTable[i][4] = file.readInt();
                gd.frameTable[i][5] = file.readInt();
                gd.frameTable[i][6] = file.readInt();
                // A negative anchor becomes half the size, so width 24 gives 12.
                if (gd.frameTable[i][5] < 0) {
                    gd.frameTable[i][5] = gd.frameTable[i][3] >> 1; // Use center default
                }
                if (gd.frameTable[i][6] < 0) {
                    gd.frameTable[i][6] = gd.frameTable[i][4] >> 1; // Use center default
                }
            }
        }
        catch (Exception e) {
        }
    }


    // Draw a sprite frame from the lookup-table.
    // Each table entry gives the sprite image number, source offset,
    // size and anchor point; negative indexes select the mirrored entry
    final void drawSprite(int index, int sx, int sy, int flipped) {
        try {
            int x, y, w, h;

            // Frame 0 means nothing is drawn.
            if (index == 0) {
                return;
            }

            // Frame n uses entry 2(n-1) and frame -n the entry after it: 3 gives 4, -3 gives 5.
            int f1 = (Math.abs(index) - 1) * 2;
            if (index < 0) {
                f1++;
            }
            int[] f = gd.frameTable[f1];
            int xo = f[5];
            if (index < 0) {
                // Width 24 with anchor 8 becomes anchor 16.
                xo = f[3] - xo; // Mirrored drawing, anchor from the other side
            }
            x = sx - xo;
            y = sy - f[6];
            w = f[3];
            h = f[4];
            // Sprites entirely outside the canvas are skipped.
            if (x <= -w || x > clipWidth) {
                return;
            }
            if (y <= -h || y > clipHeight) {
                return;
            }
            // Trims the width at the right edge; left and top overhang are left to setClip.
            if (x + w > clipWidth) {
                w -= (((x + w) - clipWidth));
            }
            if (y + h > clipHeight) {
                h -= (((y + h) - clipHeight));
            }

            // Force clip to sprite bounding box
            g.setClip(x, y, w, h);
            // Draws the whole image shifted so the source rectangle at (f[1], f[2]) lands at x, y.
            g.drawImage(spriteSet[f[0]], x - f[1], y - f[2], 0);

            // Restore clip region
            g.setClip(0, 0, clipWidth, clipHeight);
        }
        catch (Exception e) {
            // Do nothing
        }
    }


    final int loadMusic(int resource) {
        try {
            // Reads the next length-prefixed block from the reader.
            byte[] init = gd.readBytes();
            ByteArrayInputStream ins = new ByteArrayInputStream(init);
            Player p = Manager.createPlayer(ins, "audio/midi");
            // Prefetching acquires resources up front so a later start begins quickly.
            p.prefetch();
            midiPlayers.addElement(p);
        }
        catch (MediaException me) {
            System.out.println("Mediaexception: " + me);
        }
        catch (IOException ioe) {
            System.out.println("IOexception: " + ioe);
        }
        // If creation fails, nothing is added and this returns the previous last index, or -1 when
        // there are no players.
        return midiPlayers.size() - 1;
    }


    // CRC table for updateCrc()
    final void loadCrcTable() {
        // updateCrc indexes this with a byte value, so it needs at least 256 entries.
        crcTable = gd.readInts();
    }


    // Updates a CRC-32 using the loaded table
    long updateCrc(long crc, byte[] data, int offs, int len) {
        long c = crc;
        for (int i = 0; i < len; i++) {
            // The low byte of c XOR the data byte picks the table entry, which is XORed with c
            // shifted right by 8 and masked to 24 bits.
            c = crcTable[(int)(c ^ data[offs + i]) & 0xFF] ^ ((c >> 8) & 0xFFFFFF);
        }
        return c;
    }


    long computeCrc(byte[] data, int offs, int len) {
        // CRC-32 starts with all bits set and inverts the result, as PNG chunk CRCs do.
        return updateCrc(-1, data, offs, len) ^ -1;
    }


    // ****************************************************************************
    // PLTE
    //
    // Recolors matching entries of a PNG palette chunk and fixes the chunk CRC
    // ****************************************************************************
    void tintPalette(byte[] data, int rscale, int gscale, int bscale) {
        int len = data.length;
        // Scans for the PLTE chunk type tag.
        for (int i = 0; i < len - 4; i++) {
            if (data[i + 0] == (byte)'P' && data[i + 1] == (byte)'L' && data[i + 2] == (byte)'T' && data[i + 3] == (byte)'E') {
                // The big-endian 4-byte chunk length comes just before the type tag in PNG layout.
                int chunkLen = (data[i - 1] & 0xFF) | ((data[i - 2] & 0xFF) << 8) | ((data[i - 3] & 0xFF) << 16) | ((data[i - 4] & 0xFF) << 24);
                // i now points at the first palette byte: chunkLen bytes of RGB triples, then the
                // 4-byte CRC.
                i = i + 4;
                // Scales are reduced to match the 4-bit components below; 240 becomes 15.
                rscale >>= 4;
                bscale >>= 4;
                gscale >>= 4;

                for (int idx = 0; idx < chunkLen / 3; idx++) {
                    // Top nibble of each component, from 0 to 15.
                    int r = (data[i + (idx * 3) + 0] >> 4) & 0xF;
                    int g = (data[i + (idx * 3) + 1] >> 4) & 0xF;
                    int b = (data[i + (idx * 3) + 2] >> 4) & 0xF;

                    // Brightness, green weighted double
                    int v = (b + r + (2 * g));

                    // Only recolor matching palette entries
                    if ((b > 7 && r > 7 && g < Math.min(b, r)) || (b == 6 && g == 0 && r == 6)) {
                        // v can reach 60; rscale 15 with v 48 gives 15 * 48 / 3 = 240.
                        int rv = rscale * v / 3;
                        int gv = gscale * v / 3;
                        int bv = bscale * v / 3;
                        // Clamps each channel to the byte range 0 to 255.
                        if (rv < 0) {
                            rv = 0;
                        }
                        else if (rv > 255) {
                            rv = 255;
                        }
                        if (gv < 0) {
                            gv = 0;
                        }
                        else if (gv > 255) {
                            gv = 255;
                        }
                        if (bv < 0) {
                            bv = 0;
                        }
                        else if (bv > 255) {
                            bv = 255;
                        }

                        // Save recolorized pixels
                        data[i + (idx * 3) + 0] = (byte)rv;
                        data[i + (idx * 3) + 1] = (byte)gv;
                        data[i + (idx * 3) + 2] = (byte)bv;
                    }
                }

                // Fix CRC
                long checksum = computeCrc(data, i - 4, chunkLen + 4);
                data[i + chunkLen + 0] = (byte)((checksum >> 24) & 0xFF);
                data[i + chunkLen + 1] = (byte)((checksum >> 16) & 0xFF);
                data[i + chunkLen + 2] = (byte)((checksum >> 8) & 0xFF);
                data[i + chunkLen + 3] = (byte)(checksum & 0xFF);
            }
        }
    }
}
