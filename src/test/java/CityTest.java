/*
 * Starts City once in MicroEmulator's headless phone with an empty home folder, then plays it from
 * outside. Tests reach the live GameScreen through the current MIDlet's display, send keys through
 * the emulator's display access, and read pixels from the image the emulator last painted. Because
 * the game loop runs on its own thread, checks poll with eventually rather than asserting at once.
 * All tests share one running game and its static state (score, difficulty, pause, mute), and most
 * reload a level through level() before they start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs City in MicroEmulator's headless phone and plays it through the keys the host delivers.
 */
public class CityTest
{
    /**
     * The tinted player's top-left pixel on level 1, and an item colour that the tint leaves
     * alone.
     */
    static final int PLAYER_LEVEL_1 = 0x962828, ITEM_YELLOW = 0xFFDC00;
    /**
     * Captured during class setup, before any test can change the shared game state.
     */
    static int firstLevel, firstScore;
    static boolean mutedAtStart;


    @BeforeClass
    public static void startOnFirstRun() throws Exception {
        // Saved settings go to a new folder, so this start finds no record.
        File home = File.createTempFile("city", "");
        // Deleting the new temp file and making a folder of that name gives an empty folder that
        // no other run uses.
        home.delete();
        home.mkdir();
        System.setProperty("user.home", home.getPath());
        startCity();
        firstLevel = screen().currentLevel;
        firstScore = GameData.gameScore;
        mutedAtStart = GameData.isMuted;
    }


    static void startCity() {
        // File record storage is what lets quitSavesAndNextStartGoesOnFromThere restart and read
        // back the saved record.
        Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "City"});
        // Headless.main can return before the MIDlet is current and has painted, so this waits for
        // both.
        assertTrue(eventually(() -> MIDletBridge.getCurrentMIDlet() instanceof City && display().getDisplayImage() != null));
    }


    static GameScreen screen() {
        // Holds only while the game screen is the current displayable; otherwise the cast throws.
        return (GameScreen)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }


    // Keys go in as the host delivers them.
    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }


    static void press(int key) {
        // Release follows at once and zeroes moveX and moveY, so a press changes direction, frame
        // or toggles but moves little or not at all.
        keys().keyPressed(key);
        keys().keyReleased(key);
    }


    static J2SEDeviceDisplay display() {
        return (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
    }


    // The screen as the emulator last painted it.
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        display().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha so the result compares with 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }


    // Gives the game loop up to three seconds to reach a state.
    static boolean eventually(BooleanSupplier check) {
        // 150 polls of 20 ms make the three seconds; the last check after the loop still counts a
        // state reached during the final sleep.
        for (int i = 0; i < 150 && !check.getAsBoolean(); i++) {
            sleep(20);
        }
        return check.getAsBoolean();
    }


    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
        }
    }


    static GameScreen level(int number) {
        GameScreen screen = screen();
        // A nonzero level keeps initializeLevel from replacing it with the saved difficulty plus
        // one; city.bin is only read the first time.
        screen.currentLevel = number;
        screen.initializeLevel();
        return screen;
    }


    @Test
    public void firstRunStartsAtLevelOneWithScoreZero() {
        // No record means difficulty 0, and 0 + 1 gives level 1.
        assertEquals(1, firstLevel);
        assertEquals(0, firstScore);
    }


    @Test
    public void splashShowsStartImage() {
        // Painted straight into a 176 by 220 image, with no emulator display; 88, 110 is its
        // centre.
        GameScreen splash = new GameScreen(null);
        splash.showSplash = true;
        Image image = Image.createImage(176, 220);
        splash.paint(image.getGraphics());
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        image.getRGB(rgb, 1, 1, 88, 110, 1, 1);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
        assertEquals(0x285AA0, rgb[1] & 0xFFFFFF);
    }


    @Test
    public void loadsLevelTintedWithEachTrackOnce() {
        GameScreen screen = level(1);
        // One player per track in city.bin, so repeated level loads do not add players.
        assertEquals(3, screen.midiPlayers.size());
        assertEquals("Paused", screen.words[2]);
        assertTrue(screen.gd.levelPixelWidth > screen.getWidth() && screen.gd.levelPixelHeight > screen.getHeight());
        // The buffer holds the extra tile that drawMap draws each way.
        assertEquals(screen.getWidth() + 16, screen.mapBuffer.getWidth());
        assertEquals(screen.getHeight() + 16, screen.mapBuffer.getHeight());
        int[] rgb = new int[1];
        screen.spriteSet[0].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(PLAYER_LEVEL_1, rgb[0] & 0xFFFFFF);
        // Three ints per item (frame, x, y), so five items.
        assertEquals(15, screen.items.length);
    }


    @Test
    public void tintKeepsPaletteCrcAndOtherColours() {
        byte[] png = (byte[])screen().spriteBytes.clone();
        screen().tintPalette(png, 255, 64, 64);
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset of the
        // chunk type.
        int i = new String(png, 0, png.length, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("PLTE");
        CRC32 crc = new CRC32();
        // The CRC covers the 4-byte chunk type and 12 bytes of data, four entries of three bytes;
        // the stored CRC follows at i + 16.
        crc.update(png, i, 4 + 12);
        // Big-endian; the top byte is widened with 0xFFL so the shift by 24 cannot turn negative.
        long stored = ((png[i + 16] & 0xFFL) << 24) | ((png[i + 17] & 0xFF) << 16) | ((png[i + 18] & 0xFF) << 8) | (png[i + 19] & 0xFF);
        assertEquals(crc.getValue(), stored);
        // Entry 1 is magenta and gets the tint; entry 2, yellow, is left alone.
        assertEquals(0x96, png[i + 7] & 0xFF);
        assertEquals(0xFF, png[i + 10] & 0xFF);
        assertEquals(0xDC, png[i + 11] & 0xFF);
    }


    @Test
    public void viewFollowsPlayerAndStaysInsideMap() {
        GameScreen screen = level(1);
        // Near the bottom right corner the view stops at the map's edge, 464 by 260.
        screen.playerX = 620;
        screen.playerY = 470;
        // The player is drawn at 620 - 464 = 156 and 470 - 260 = 210, and the item at 600 - 464 =
        // 136, 440 - 260 = 180.
        assertTrue(eventually(() -> pixel(156, 210) == PLAYER_LEVEL_1));
        // The item at 600, 440.
        assertEquals(ITEM_YELLOW, pixel(136, 180));
    }


    @Test
    public void keysMoveNoFasterThanSpeedLimitAndNeverOffMap() {
        GameScreen screen = level(1);
        // A limit of 100 gives move a step of 10 pixels a tick.
        assertEquals(100, GameScreen.speedLimit);
        screen.playerX = 100;
        screen.playerY = 100;
        long start = System.currentTimeMillis();
        keys().keyPressed(GameCanvas.KEY_RIGHT);
        sleep(500);
        keys().keyReleased(GameCanvas.KEY_RIGHT);
        long took = System.currentTimeMillis() - start;
        int moved = screen.playerX - 100;
        // One extra 100 ms tick is allowed, since a tick can land just after the press and another
        // just before the release.
        assertTrue(moved > 0 && moved <= GameScreen.speedLimit * (took + 100) / 1000);
        keys().keyPressed(GameCanvas.KEY_2);
        // The frame's anchor is 8 pixels down, so 8 is as high as the player goes.
        assertTrue(eventually(() -> screen.playerY == 8));
        // Waiting longer while the key is still held shows the clamp keeps the player at 8.
        sleep(300);
        assertEquals(8, screen.playerY);
        keys().keyReleased(GameCanvas.KEY_2);
        press(GameCanvas.KEY_LEFT);
        // The release right after zeroes moveX, but playerFrame stays -1.
        assertTrue(eventually(() -> screen.playerFrame == -1));
    }


    @Test
    public void fiveShowsCityMapWithPlayerMarked() {
        GameScreen screen = level(1);
        // The red mark starts 2 pixels before this point and is 6 wide, so the point lies inside
        // it.
        int markX = (screen.visibleTilesX - 1) << 3;
        int markY = (screen.visibleTilesY - 1) << 3;
        press(GameCanvas.KEY_5);
        assertTrue(eventually(() -> pixel(markX, markY) == 0xFF0000));
        press(GameCanvas.KEY_SELECT);
        // KEY_SELECT toggles showMap like KEY_5, so this turns the map off.
        assertTrue(eventually(() -> pixel(markX, markY) != 0xFF0000));
    }


    @Test
    public void levelMusicLoopsAndPoundSwitchesMute() {
        assertTrue(mutedAtStart);
        GameScreen screen = level(1);
        screen.playTrack(-1);
        assertEquals(Player.STARTED, ((Player)screen.midiPlayers.elementAt(screen.levelTrack)).getState());
        for (int i = 0; i < 2; i++) {
            boolean muted = GameData.isMuted;
            press(GameCanvas.KEY_POUND);
            assertTrue(eventually(() -> GameData.isMuted != muted));
            screen.playTrack(-1);
            screen.playTrack(GameScreen.PICKUP_TRACK);
            // Expects the pick-up sound to take over currentTrack only when unmuted.
            assertEquals(GameData.isMuted ? screen.levelTrack : GameScreen.PICKUP_TRACK, screen.currentTrack);
        }
    }


    @Test
    public void pauseStopsPlayAndMusicUntilNextKey() {
        GameScreen screen = level(1);
        Player music = (Player)screen.midiPlayers.elementAt(screen.levelTrack);
        press(GameCanvas.KEY_STAR);
        // Once paused, every tick of run() stops the current track.
        assertTrue(eventually(() -> GameScreen.isPaused && music.getState() != Player.STARTED));
        // KEY_1 has no other handler, so it only resumes.
        press(GameCanvas.KEY_1);
        assertTrue(eventually(() -> !GameScreen.isPaused && music.getState() == Player.STARTED));
        // The host pauses the same way.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(eventually(() -> music.getState() != Player.STARTED));
        int x = screen.playerX;
        // Set directly, because any key press would resume play.
        screen.moveX = 1;
        sleep(300);
        assertEquals(x, screen.playerX);
        press(GameCanvas.KEY_1);
        assertTrue(eventually(() -> !GameScreen.isPaused && music.getState() == Player.STARTED));
    }


    @Test
    public void itemIsTakenOnceForScoreAndSound() {
        GameScreen screen = level(1);
        // Unmuted so that the pick-up sound becomes currentTrack.
        GameData.isMuted = false;
        int score = GameData.gameScore;
        // Standing on the item's own coordinates makes the boxes overlap.
        screen.playerX = screen.items[1];
        screen.playerY = screen.items[2];
        assertTrue(eventually(() -> screen.items[0] == 0));
        assertEquals(GameScreen.PICKUP_TRACK, screen.currentTrack);
        sleep(300);
        // Checked after more ticks: the taken item, now frame 0, scores only once.
        assertEquals(score + 10, GameData.gameScore);
    }


    @Test
    public void lastItemLoadsNextLevelAndLastLevelGoesBackToOne() {
        GameScreen screen = level(1);
        int score = GameData.gameScore;
        for (int level = 2; level <= 3; level++) {
            // Kept to detect by reference the new items array that a level load brings.
            int[] items = screen.items;
            for (int i = 0; i < items.length; i += 3) {
                // A copy of i, because the lambda needs an effectively final value.
                int item = i;
                screen.playerX = items[i + 1];
                screen.playerY = items[i + 2];
                assertTrue(eventually(() -> items[item] == 0));
            }
            // The test expects two levels, so from level 2, 2 % 2 + 1 goes back to 1.
            int next = level == 3 ? 1 : 2;
            assertTrue(eventually(() -> screen.currentLevel == next && screen.items != items));
            assertEquals(next - 1, GameData.difficulty);
            assertEquals(next == 2 ? 48 : 40, screen.gd.levelWidth);
        }
        // Eleven items at 10 points each over both levels.
        assertEquals(score + 110, GameData.gameScore);
    }


    @Test
    public void quitSavesAndNextStartGoesOnFromThere() {
        GameScreen screen = level(2);
        GameData.gameScore = 1234;
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertTrue(eventually(() -> !(MIDletBridge.getCurrentMIDlet() instanceof City)));
        // The game loop has ended, so nothing moves any more.
        int x = screen.playerX;
        screen.moveX = 1;
        sleep(300);
        assertEquals(x, screen.playerX);
        // A new start has nothing in memory but the saved record.
        GameData.gameScore = 0;
        GameData.difficulty = 0;
        startCity();
        // The saved difficulty 1, plus one.
        assertEquals(2, screen().currentLevel);
        assertEquals(1234, GameData.gameScore);
    }
}
