/*
 * These tests run BimpReader in MicroEmulator's headless phone and drive it only through key
 * presses. They check the result in four ways: the canvas log, a pixel copy of the screen, the
 * strings passed to drawString, and the "bookmarks" record store. The start and restart methods
 * set midlet, and every press waits in settle so the next assertion sees the repainted screen.
 * Helpers reach the MIDlet's objects and private members by reflection. Several tests depend on
 * timing (unlock sleeps past the 3 s gate) and on the chapter files 0.txt, 1.txt and 2.txt in
 * target/classes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real BimpReader in MicroEmulator's headless phone, presses keys as a user does, and reads
 * back what the code drew, logged in BookCanvas.log or stored in the "bookmarks" record store.
 */
public class BimpReaderTest {
    /**
     * Colours are plain 24-bit RGB because screen() masks off alpha. SIZE is the square screen
     * edge in pixels, and a pixel sits at index y * SIZE + x.
     */
    static final int WHITE = 0xffffff, BLACK = 0, ORANGE = 0xff8040, SIZE = 176;

    /**
     * quit() compares against this reference to see the switch, and restart replaces it.
     */
    MIDlet midlet;

    void start() throws Exception {
        // Main and test classes are joined with the platform path separator so the suite and its
        // test resources load together.
        Headless.main(new String[] { "--appclasspath",
                "target/classes" + File.pathSeparator + "target/test-classes", "BimpReader" });
        midlet = MIDletBridge.getCurrentMIDlet();
        // Waiting here makes the first screen painted before any test samples it.
        settle(display());
    }

    // the phone starts the suite again, keeping its record store
    void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The restart makes a new instance, so the old reference is kept only by tests that
        // compare against it.
        midlet = MIDletBridge.getCurrentMIDlet();
        settle(display());
    }

    /**
     * This is looked up on every call because quitting or restarting changes it; settle uses that
     * change to stop waiting.
     */
    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // waits until the phone has handled what is queued and repainted
    // (a display that quits meanwhile never answers)
    static void settle(DisplayAccess display) throws Exception {
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opening means earlier
        // key events were handled.
        display.getDisplay().callSerially(handled::countDown);
        // The loop polls at most 100 times 20 ms, about 2 s, and gives up without failing once
        // display() returns another display.
        for (int i = 0; i < 100 && display == display(); i++) {
            if (handled.await(20, TimeUnit.MILLISECONDS)) {
                // Forces any pending paint to finish before the caller reads pixels or the log.
                display.serviceRepaints();
                return;
            }
        }
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // The display is fetched per key because a key such as 0 can end the MIDlet before the
            // next one is pressed.
            DisplayAccess display = display();
            display.keyPressed(key);
            settle(display);
        }
    }

    // 0 quits: true once the phone runs another MIDlet (its launcher)
    boolean quit() throws Exception {
        press(Canvas.KEY_NUM0);
        // Polls up to 100 times 20 ms for the emulator to switch away from this MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    // 7 unlocks only more than 3 s after the splash ended
    void unlock() throws Exception {
        // 3100 ms leaves 100 ms of margin over the 3 s gate. Callers first press 1 so the splash
        // has already ended.
        Thread.sleep(3100);
        press(Canvas.KEY_NUM7);
    }

    Canvas book() throws Exception {
        // The public field is read reflectively and typed as Canvas, since the MIDlet's own class
        // is not linked into this test.
        return (Canvas) midlet.getClass().getField("book").get(midlet);
    }

    int key(int gameAction) throws Exception {
        // Game-action key codes come from the canvas itself because their mapping depends on the
        // device.
        return book().getKeyCode(gameAction);
    }

    long[] offsets() throws Exception {
        // As the index test checks, o[k] is the start offset of chapter k and the last entry is
        // the total length of all chapters.
        return (long[]) book().getClass().getField("offsets").get(book());
    }

    // start and end offset of the page drawn last, as BookCanvas logs them
    long[] page() throws Exception {
        String log = log().toString();
        // Only the first match in the joined log is used. Passing the log as the assertion message
        // prints it when no page was logged.
        Matcher m = Pattern.compile("vPS(\\d+) vPE(\\d+)").matcher(log);
        assertTrue(log, m.find());
        return new long[] { Long.parseLong(m.group(1)), Long.parseLong(m.group(2)) };
    }

    Vector log() throws Exception {
        return (Vector) book().getClass().getField("log").get(book());
    }

    static int[] screen() {
        Image image = Image.createImage(SIZE, SIZE);
        // Paints the current displayable into an offscreen image. getRGB then fills rgb row by row
        // with scan length SIZE.
        display().paint(image.getGraphics());
        int[] rgb = new int[SIZE * SIZE];
        image.getRGB(rgb, 0, SIZE, 0, 0, SIZE, SIZE);
        for (int i = 0; i < rgb.length; i++) {
            // Clearing the alpha byte lets pixels compare equal to constants such as 0xffffff.
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    // the text the code drew on the screen
    static String drawn() {
        StringBuffer text = new StringBuffer();
        // Only drawString is captured, and the strings are joined with no separator. A one-line
        // page therefore reads back as exactly its text.
        display().paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s);
            }
        });
        return text.toString();
    }

    /**
     * Counts pixels in the half-open box [x0, x1) by [y0, y1). For example, 20..156 by 120..170
     * covers 136 * 50 = 6800 pixels.
     */
    static int count(int[] rgb, int colour, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += rgb[y * SIZE + x] == colour ? 1 : 0;
            }
        }
        return n;
    }

    static String record(int id) throws Exception {
        // Opening with false does not create the store. In these tests record 1 holds the saved
        // offset as decimal text and record 2 holds "yes" or "no".
        RecordStore store = RecordStore.openRecordStore("bookmarks", false);
        String value = new String(store.getRecord(id));
        store.closeRecordStore();
        return value;
    }

    // the MIDlet's own classes come from MicroEmulator's loader
    Class midletClass(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Field field(String className, String name) throws Exception {
        // getDeclaredField reaches private fields, and setAccessible is needed before reading
        // them.
        Field f = midletClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    void applyTag(String tag, byte[] style) throws Exception {
        Method m = midletClass("LayoutItem").getDeclaredMethod("applyTag", String.class, byte[].class);
        m.setAccessible(true);
        // The null target means applyTag is static. It changes the style array in place.
        m.invoke(null, tag, style);
    }

    @Test
    public void startShowsTheSplashUntilTheTimerShowsTheFirstPage() throws Exception {
        start();
        int[] splash = screen();
        assertEquals(ORANGE, splash[0]);
        // The splash has an orange background with more than 100 white pixels of text.
        assertTrue(count(splash, WHITE, 0, 0, SIZE, SIZE) > 100);
        // no key: the phone paints the first page once the timer ends the splash
        for (int i = 0; i < 50 && !log().toString().contains("vPS"); i++) {
            Thread.sleep(100);
        }
        settle(display());
        assertEquals(WHITE, screen()[0]);
        assertEquals(0, page()[0]);
    }

    @Test
    public void downTurnsToWhereTheLastLineEndedAndTheBarsShowWhere() throws Exception {
        start();
        // In these tests the first press of 1 ends the splash and shows page 0.
        press(Canvas.KEY_NUM1);
        long end = page()[1];
        press(key(Canvas.DOWN));
        long[] page = page();
        assertEquals(end, page[0]);
        // the logged "[first token]...[last token]end" shows where the page began to read
        String chapter = new String(Files.readAllBytes(Paths.get("target/classes/0.txt")), "ISO-8859-1");
        for (Object entry : log()) {
            int dots = entry.toString().indexOf("]...[");
            if (dots > 0) {
                // The first token must appear in chapter 0 at page[0] - 1.
                assertTrue(entry.toString(), chapter.startsWith(entry.toString().substring(1, dots), (int) page[0] - 1));
            }
        }
        long[] o = offsets();
        int[] s = screen();
        // The page range is scaled onto SIZE - 4 pixels of chapter 0's length o[1]. With o[1] =
        // 1000 and a page of 200..400, top is 34, bottom is 68, and row 51 in column SIZE - 2 must
        // be orange.
        int top = (int) (page[0] * (SIZE - 4) / o[1]), bottom = (int) (page[1] * (SIZE - 4) / o[1]);
        assertEquals(ORANGE, s[(top + bottom) / 2 * SIZE + SIZE - 2]);
        assertEquals(WHITE, s[(top - 2) * SIZE + SIZE - 2]);
        // The bottom bar's width is chapter 0's share of the total o[3], drawn on row SIZE - 2.
        // Orange must end before width + 10.
        int chapterWidth = (int) (o[1] * (SIZE - 4) / o[3]);
        assertEquals(ORANGE, s[(SIZE - 2) * SIZE + chapterWidth - 2]);
        assertEquals(WHITE, s[(SIZE - 2) * SIZE + chapterWidth + 10]);
    }

    @Test
    public void aLockedBookStaysInChapterZero() throws Exception {
        start();
        // The first 1 ends the splash and two page turns reach chapter 0's end, which is why
        // page()[1] equals offsets()[1].
        press(Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM1);
        long last = page()[0];
        assertTrue(last > 0);
        assertEquals(offsets()[1], page()[1]);
        // the chapter's last line, past the foot of a full page, gets a page of its own
        assertEquals("To read on, press 7.", drawn());
        // While locked, neither page turns nor chapter keys move past this page.
        press(Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3);
        assertEquals(last, page()[0]);
    }

    @Test
    public void sevenUnlocksOnlyThreeSecondsAfterTheSplashThenShowsHelp() throws Exception {
        start();
        // A 7 pressed right after the splash does nothing, and the lock flag stays "no".
        press(Canvas.KEY_NUM1, Canvas.KEY_NUM7);
        assertEquals(0, page()[0]);
        assertEquals("no", record(2));
        unlock();
        // After unlocking, the reader jumps to chapter 1 at o[1] and saves both the flag and the
        // offset.
        assertEquals(offsets()[1], page()[0]);
        assertEquals("yes", record(2));
        assertEquals("" + offsets()[1], record(1));
        press(Canvas.KEY_NUM7);
        // A second 7 opens the orange help screen.
        assertEquals(ORANGE, screen()[0]);
    }

    @Test
    public void chaptersSkipChapterZeroAndWrapAround() throws Exception {
        start();
        press(Canvas.KEY_NUM1);
        unlock();
        long[] o = offsets();
        // Only chapters 1 and 2 are visited. Right or 3 and left or 2 step between them, wrapping
        // in either direction.
        press(key(Canvas.RIGHT));
        assertEquals(o[2], page()[0]);
        press(Canvas.KEY_NUM3);
        assertEquals(o[1], page()[0]);
        press(key(Canvas.LEFT));
        assertEquals(o[2], page()[0]);
        press(Canvas.KEY_NUM2);
        assertEquals(o[1], page()[0]);
        // the last word, wrapped past the foot of a full page, gets a page of its own
        press(Canvas.KEY_NUM2);
        assertTrue(page()[1] > o[2]);
        // past the last chapter's end the renderer wraps to offset 0, and 1 then skips chapter 0
        press(Canvas.KEY_NUM1);
        assertEquals("by the stove, with the letters untouched.", drawn());
        assertEquals(0, page()[1]);
        press(Canvas.KEY_NUM1);
        assertEquals(o[1], page()[0]);
    }

    @Test
    public void backReturnsThroughVisitedPagesWithTheirStyles() throws Exception {
        start();
        press(Canvas.KEY_NUM1);
        unlock();
        // Records five pages, then steps back two with 4 and one more with UP. Identical pixel
        // arrays show the styles are restored as well as the offsets.
        int[][] screens = new int[5][];
        long[] starts = new long[5];
        for (int i = 0; i < 5; i++) {
            screens[i] = screen();
            starts[i] = page()[0];
            press(Canvas.KEY_NUM1);
        }
        press(Canvas.KEY_NUM4, Canvas.KEY_NUM4);
        assertEquals(starts[3], page()[0]);
        assertArrayEquals(screens[3], screen());
        press(key(Canvas.UP));
        assertEquals(starts[2], page()[0]);
        assertArrayEquals(screens[2], screen());
    }

    @Test
    public void bookmarkReopensAnUnlockedBookAtTheSavedPageAndALockedOneAtZero() throws Exception {
        start();
        press(Canvas.KEY_NUM1, Canvas.KEY_NUM1);
        // Every page turn stores its start offset as the bookmark.
        assertEquals("" + page()[0], record(1));
        quit();
        restart();
        press(Canvas.KEY_NUM1);
        // A locked book ignores its bookmark and reopens at 0.
        assertEquals(0, page()[0]);
        unlock();
        press(Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM1);
        long saved = page()[0];
        int[] before = screen();
        assertEquals("" + saved, record(1));
        quit();
        restart();
        press(Canvas.KEY_NUM1);
        // An unlocked book reopens at the saved page with identical pixels.
        assertEquals(saved, page()[0]);
        assertArrayEquals(before, screen());
    }

    @Test
    public void displayKeysSetThemeFontSizeAndTheBackgroundRed() throws Exception {
        start();
        press(Canvas.KEY_NUM1);
        long end = page()[1];
        // Each 8 changes the font size. A larger font fits less, so the page end falls from end to
        // medium to smaller, and the third 8 returns to the first size.
        press(Canvas.KEY_NUM8);
        long medium = page()[1];
        press(Canvas.KEY_NUM8);
        assertTrue(page()[1] < medium && medium < end);
        press(Canvas.KEY_NUM8);
        assertEquals(end, page()[1]);
        press(Canvas.KEY_NUM6);
        // 6 switches to the black theme.
        assertEquals(BLACK, screen()[0]);
        Thread.sleep(1100);
        press(Canvas.KEY_POUND);
        // Each pound raises the red channel of the background, and two stars bring it back to
        // black.
        assertEquals(0x010000, screen()[0]);
        press(Canvas.KEY_POUND);
        assertEquals(0x150000, screen()[0]);
        press(Canvas.KEY_STAR, Canvas.KEY_STAR);
        assertEquals(BLACK, screen()[0]);
        // 5 followed by pound yields the white background again.
        press(Canvas.KEY_NUM5, Canvas.KEY_POUND);
        assertEquals(WHITE, screen()[0]);
    }

    @Test
    public void anotherKeyShowsTheHelpAndTheNextKeyOnlyClosesIt() throws Exception {
        start();
        // FIRE has no reading action, so it shows the orange help screen.
        press(Canvas.KEY_NUM1, key(Canvas.FIRE));
        int[] help = screen();
        assertEquals(ORANGE, help[0]);
        assertTrue(count(help, WHITE, 0, 0, SIZE, SIZE) > 100);
        press(Canvas.KEY_NUM1);
        // The next key only closes the help: the page stays at 0 instead of turning.
        assertEquals(WHITE, screen()[0]);
        assertEquals(0, page()[0]);
    }

    @Test
    public void nineShowsAndHidesTheLogOverlay() throws Exception {
        start();
        press(Canvas.KEY_NUM1);
        int[] plain = screen();
        press(Canvas.KEY_NUM9);
        // The overlay fills the 136 by 50 box at x 20..156, y 120..170 with black, and a second 9
        // restores the exact pixels.
        assertEquals(136 * 50, count(screen(), BLACK, 20, 120, 156, 170));
        press(Canvas.KEY_NUM9);
        assertArrayEquals(plain, screen());
    }

    @Test
    public void zeroQuitsTheMidlet() throws Exception {
        start();
        assertTrue(quit());
    }

    @Test
    public void pageIndexKeepsRunningTotalsAndDropsAValueWithNoComma() throws Exception {
        start();
        long[] o = offsets();
        long total = 0;
        assertEquals(4, o.length);
        for (int k = 0; k < 3; k++) {
            // o[k] must equal the summed sizes of files 0 to k - 1, and o[3] the size of all three
            // files.
            assertEquals(total, o[k]);
            total += Files.size(Paths.get("target/classes/" + k + ".txt"));
        }
        assertEquals(total, o[3]);
        Object index = midletClass("PageIndex").getConstructor(String.class).newInstance("/index.txt");
        // Parsing "/index.txt" keeps only the offsets 3 and 8.
        assertArrayEquals(new long[] { 3, 8 }, (long[]) field("PageIndex", "pageOffsets").get(index));
    }

    @Test
    public void listedTagsTakeNoWidthAndSetTheStyleWithinItsLimits() throws Exception {
        start();
        press(Canvas.KEY_NUM1);
        Field width = field("LayoutItem", "width"), isTag = field("LayoutItem", "isTag");
        Constructor make = midletClass("LayoutItem").getDeclaredConstructor(String.class);
        make.setAccessible(true);
        // A listed tag such as "<b>" becomes a zero-width tag item. An unlisted one like "<zz>",
        // or the bare "</>", is measured as visible text.
        Object bold = make.newInstance("<b>"), unknown = make.newInstance("<zz>"), empty = make.newInstance("</>");
        assertEquals(0, width.getInt(bold));
        assertTrue(isTag.getBoolean(bold));
        assertTrue(width.getInt(unknown) > 0);
        assertTrue(width.getInt(empty) > 0);
        // Each tag changes one slot: index 1 for bold, 2 for "<h>", 3 and 4 for "<l...>" and
        // "<r...>", and 5 for the value packed by "<pi9>".
        byte[] style = { 0, 0, 0, 0, 0, 4 };
        applyTag("<b>", style);
        assertEquals(1, style[1]);
        applyTag("</b>", style);
        assertEquals(0, style[1]);
        applyTag("<h>", style);
        assertEquals(1, style[2]);
        applyTag("<pi9>", style);
        // Starting from 4, "<pi9>" packs to 1 | 7 << 3 | 4, which is 61.
        assertEquals(1 | 7 << 3 | 4, style[5]);
        applyTag("<l+12>", style);
        applyTag("<r-3>", style);
        // The adjustments end at 10 and 0, within the limits named in the test.
        assertEquals(10, style[3]);
        assertEquals(0, style[4]);
    }

    @Test
    public void aWordTooWideForALineIsSplit() throws Exception {
        start();
        press(Canvas.KEY_NUM1);
        unlock();
        String chapter = new String(Files.readAllBytes(Paths.get("target/classes/1.txt")), "ISO-8859-1");
        // Adds chapter 1's start to the word's index to get its absolute offset.
        long word = offsets()[1] + chapter.indexOf("keepthelampburning");
        // a page's logged end is one past the offset the next page starts reading at
        for (int i = 0; i < 9 && page()[1] <= word + 1; i++) {
            press(Canvas.KEY_NUM1);
        }
        // The over-long word must lie inside the page that shows it.
        assertTrue(page()[0] <= word && word + 1 < page()[1]);
        // No black text pixel may fall in the rightmost four columns above the bottom bar, so the
        // split word stays within the line width.
        assertEquals(0, count(screen(), BLACK, SIZE - 4, 0, SIZE, SIZE - 4));
    }
}
