import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * City's play screen: loads each level, runs the game loop, draws and takes the keys.
 */
class GameScreen extends GameCanvas implements Runnable
{
    // Top speed in pixels a second; City.applyDifficulty sets it.
    static int speedLimit;
    /**
     * Static, so it stays shared beyond this screen; run stops the current track on every tick
     * while it is set.
     */
    static boolean isPaused;
    static final int PICKUP_TRACK = 0;
    City city;
    /**
     * currentLevel 0 means no level is loaded yet; levels count from 1 and name the levelN.bin
     * file that is read.
     */
    int currentLevel, levelCount, levelTrack;
    boolean running = true, showMap;
    byte[] spriteBytes;
    String[] words;
    int[] items;
    /**
     * moveX and moveY are each -1, 0 or 1, and only one is non-zero at a time; playerFrame is 1
     * facing right and -1 facing left.
     */
    int playerX, playerY, playerFrame = 1, moveX, moveY;


    GameScreen(City city) {
        this.city = city;
    }


    void initializeLevel() {
        try {
            if (currentLevel == 0) {
                // A new game goes on at the saved level; difficulty is stored zero based.
                currentLevel = GameData.difficulty + 1;
            }
            city.applyDifficulty();
            // crcTable is still null only on the first call, so the shared city.bin data is read
            // once per screen.
            if (crcTable == null) {
                // city.bin, read once: level and track counts (ints), the CRC table (ints), the
                // 16-pixel and the 2-pixel tile sheets (PNG blocks), the sprite table (ints, seven
                // per entry), the sprite sheet (PNG block), the words level, score and paused
                // (strings), then a MIDI block per track, the pick-up sound first.
                gd.openResource("/city.bin");
                int[] counts = gd.readInts();
                levelCount = counts[0];
                // These reads follow the file's order, each going on where the last one stopped;
                // reordering them misreads everything after.
                loadCrcTable();
                loadImages();
                loadSpriteTable();
                spriteBytes = gd.readBytes();
                words = gd.readStrings();
                for (int i = 0; i < counts[1]; i++) {
                    loadMusic(i);
                }
                // drawMap draws one tile more each way than the screen holds.
                createBuffer(getWidth() + 16, getHeight() + 16);
            }
            // levelN.bin: tint red, green and blue, music track, player x and y (ints), the map,
            // then the items as frame, x and y in map pixels (ints).
            gd.openResource("/level" + currentLevel + ".bin");
            int[] level = gd.readInts();
            // tintPalette recolours in place, so each level tints a fresh copy.
            byte[] png = new byte[spriteBytes.length];
            System.arraycopy(spriteBytes, 0, png, 0, png.length);
            tintPalette(png, level[0], level[1], level[2]);
            spriteSet = new Image[] {Image.createImage(png, 0, png.length)};
            levelTrack = level[3];
            playerX = level[4];
            playerY = level[5];
            // The map comes from the same reader between the header ints and the items, so this
            // step must stay here.
            gd.loadMap(gd.getReader());
            items = gd.readInts();
            gd.closeReader();
        }
        catch (Exception e) {
        }
    }


    public void run() {
        while (running) {
            gd.limitFrameRate(0);
            if (isPaused) {
                // Stopped each tick, so a pause from the host silences the music too.
                stopTrack(currentTrack);
            }
            else {
                move();
            }
            repaint();
            gd.limitFrameRate(1);
        }
    }


    void move() {
        // A tick takes 100 ms, so a tenth of speedLimit is moved each tick.
        int step = speedLimit / 10;
        int[] f = gd.frameTable[0];
        // The frame's anchor offsets keep the whole box on the map: with f[5] 8 and f[3] 16 on a
        // 640-pixel map, x stays within 8 to 632.
        playerX = Math.max(f[5], Math.min(playerX + moveX * step, gd.levelPixelWidth - f[3] + f[5]));
        playerY = Math.max(f[6], Math.min(playerY + moveY * step, gd.levelPixelHeight - f[4] + f[6]));
        boolean left = false;
        // Every item is checked each tick, so two taken at once score 20; a taken item's frame is
        // 0 and no longer counts as left.
        for (int i = 0; i < items.length; i += 3) {
            if (gd.boxesCollide(playerFrame, playerX, playerY, items[i], items[i + 1], items[i + 2])) {
                items[i] = 0;
                GameData.gameScore += 10;
                playTrack(PICKUP_TRACK);
            }
            left |= items[i] != 0;
        }
        // A level with no items ends on its first tick.
        if (!left) {
            // After the last level the game goes round to level 1.
            currentLevel = currentLevel % levelCount + 1;
            // With two levels, 2 % 2 + 1 = 1; the non-zero level keeps initializeLevel from going
            // to the saved one.
            initializeLevel();
            // Started after loading, so the new level's track is the one that loops.
            playTrack(-1);
        }
    }


    void gPaint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        if (showMap) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            drawMinimap(playerX, playerY);
            // drawMinimap puts the player's tile this far from the corner.
            g.setColor(0xFF0000);
            // The 6-pixel square starts 2 pixels before that point, so the point itself is red.
            g.fillRect(((visibleTilesX - 1) << 3) - 2, ((visibleTilesY - 1) << 3) - 2, 6, 6);
        }
        else {
            // The view never leaves the map, so near an edge the player is drawn off centre: with
            // the view at 464, 260, a player at 620, 470 is drawn at 156, 210.
            int viewX = Math.max(0, Math.min(playerX - w / 2, gd.levelPixelWidth - w));
            int viewY = Math.max(0, Math.min(playerY - h / 2, gd.levelPixelHeight - h));
            drawMap(viewX, viewY);
            for (int i = 0; i < items.length; i += 3) {
                drawSprite(items[i], items[i + 1] - viewX, items[i + 2] - viewY, 0);
            }
            drawSprite(playerFrame, playerX - viewX, playerY - viewY, 0);
        }
        g.setColor(0xFFFFFF);
        g.drawString(words[0] + " " + currentLevel + "  " + words[1] + " " + GameData.gameScore, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (isPaused) {
            g.drawString(words[2], w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }


    // Track -1 is the level's music, looped; any other track plays once.
    void playTrack(int track) {
        if (track == -1) {
            if (GameData.musicEnabled) {
                // Only the looped music checks GameData.musicEnabled here.
                playLooped(levelTrack);
            }
        }
        else {
            playOnce(track);
        }
    }


    protected void keyPressed(int key) {
        // While paused a key only resumes, so even the right soft key does not quit.
        if (isPaused) {
            // Any key resumes play.
            isPaused = false;
            playTrack(-1);
        }
        else if (key == KEY_SOFT_RIGHT) {
            // The loop in run finishes its current tick and ends.
            running = false;
            city.quit();
        }
        else if (key == KEY_STAR) {
            isPaused = true;
        }
        else if (key == KEY_POUND) {
            GameData.isMuted = !GameData.isMuted;
        }
        else if (key == KEY_5 || key == KEY_SELECT) {
            showMap = !showMap;
        }
        else if (key == KEY_UP || key == KEY_2) {
            moveX = 0;
            moveY = -1;
        }
        else if (key == KEY_DOWN || key == KEY_8) {
            moveX = 0;
            moveY = 1;
        }
        else if (key == KEY_LEFT || key == KEY_RIGHT) {
            moveX = (key == KEY_LEFT ? -1 : 1);
            moveY = 0;
            // Frame -1 is the mirrored entry, facing left.
            playerFrame = moveX;
        }
    }


    protected void keyReleased(int key) {
        // Any release stops the player, whichever key was let go.
        moveX = 0;
        moveY = 0;
    }
}
