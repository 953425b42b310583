/*
 * Drives one MIDlet on MicroEmulator without a window and checks its canvas through two things:
 * the pixels of the emulator's display image and the canvas's own fields. startMidlet builds an
 * emulator context around a Swing display component, starts show1 once, and keeps its app and
 * canvas in static fields that every test shares. Tests run in name order, and each one relies on
 * the photo, cursor, menu and zoom state left by the one before, so a test run alone or out of
 * order fails. Keys go in through tap and select, and screen checks poll with waitUntil, because
 * the canvas draws and handles keys on its own loop thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.swing.SwingDeviceComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * One MIDlet, started headless on MicroEmulator the way the emulator starts it, serves all jobs in
 * order: each test goes on from the state that the one before it left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoPuzzleCanvasTest {

  // colours of the placeholder resources
  static final int[] PHOTO = {0xD03030, 0xE08020, 0xE0D030, 0x30A040, 0x30C0C0, 0x3050D0, 0x7030B0, 0xD030A0, 0x806040};
  /**
   * Expected screen colours; they are compared through near, so each channel may differ by up to
   * 24.
   */
  static final int STRIP = 0x808080, LOADING = 0x203060, LOGO = 0x000000, WHITE = 0xFFFFFF;
  static final int ICON = 0xC0C0C0, ICON_LIT = 0xF0C000, RED = 0xFF0000;

  /**
   * The component whose display image pixel() reads; the context below hands the same component to
   * the device, so the MIDlet draws into it.
   */
  static DisplayComponent screen;
  static PhotoPuzzleCanvas canvas;
  static show1 app;
  static Common common;

  @BeforeClass
  public static void startMidlet() {
    screen = new SwingDeviceComponent().getDisplayComponent();
    common = new Common(new EmulatorContext() {
      InputMethod inputMethod = new J2SEInputMethod();
      // The display gets the context itself, so it sees the same component and font manager as the
      // rest of the device.
      DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
        return screen;
      }

      public InputMethod getDeviceInputMethod() {
        return inputMethod;
      }

      public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
      }

      public FontManager getDeviceFontManager() {
        return fontManager;
      }
    });
    // The device must exist before startMidlet, which uses it to build the MIDlet's display.
    common.initDevice(new ArrayList(), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false));
    common.startMidlet(show1.class, null);
    // show1 publishes its app and canvas as statics, so they can be read only after startMidlet.
    app = show1.app;
    canvas = show1.canvas;
  }

  @Test
  public void test01StartShowsWhiteLoadingLogoThenSplashAndWaitsForAKey() throws Exception {
    final List<Integer> seen = new ArrayList<Integer>();
    // A colour is added only when it is not near the last one recorded, so a frame that lasts many
    // polls counts once and short frames are still kept in order.
    waitUntil(20000, new Callable<Boolean>() {
      public Boolean call() {
        int c = pixel(93, 110);
        if (seen.isEmpty() || !near(seen.get(seen.size() - 1), c)) {
          seen.add(c);
        }
        return canvas.loadingImage != null && canvas.introImage == null && canvas.photo == null
            && near(c, PHOTO[0]);
      }
    });
    // Other colours may appear between the expected ones; only their order is checked.
    assertColours(seen, WHITE, LOADING, LOGO, PHOTO[0]);
    assertTrue(near(pixel(88, 210), STRIP));
    // With no key pressed the splash must stay on screen and no board image may be built.
    Thread.sleep(400);
    assertTrue("the splash waits for a key", near(pixel(88, 110), PHOTO[0]) && canvas.backImage == null);
    assertTrue(show1.app == app);

    // Key '1' leaves the splash; the bottom-right cell showing PHOTO[8] means the whole board is
    // drawn.
    canvas.keyPressed('1');
    canvas.keyReleased('1');
    waitUntil(10000, new Callable<Boolean>() {
      public Boolean call() {
        return near(pixel(147, 184), PHOTO[8]);
      }
    });
    Thread.sleep(200); // the loop clears keyCode a frame after the board is complete
  }

  @Test
  public void test02BoardShowsNinePhotosAndTheCursorStopsAtItsEdges() throws Exception {
    for (int i = 0; i < 9; i++) {
      // Cells are 59 wide and 74 high, and each is sampled near its centre; for example, i=5 is
      // column 2, row 1, which gives (147, 110).
      assertTrue("cell " + i, near(pixel((i % 3) * 59 + 29, (i / 3) * 74 + 36), PHOTO[i]));
    }
    assertTrue(near(pixel(20, 72), RED));

    // From the test's own results: -4 moves the cursor right and -2 moves it down, -3 and -1 move
    // it back, and taps past an edge leave it where it is.
    tap(-4);
    assertCursor(0, 1);
    tap(-4);
    tap(-4);
    assertCursor(0, 2);
    tap(-2);
    tap(-2);
    tap(-2);
    assertCursor(2, 2);
    waitForPixel(2 * 59 + 20, 2 * 74 + 71, RED);
    tap(-3);
    tap(-3);
    tap(-3);
    tap(-1);
    tap(-1);
    tap(-1);
    assertCursor(0, 0);
  }

  @Test
  public void test03FireOpensThePhotoUnderTheCursorWithTheMenu() throws Exception {
    // Starting from (0,0), two taps down and one right put the cursor on row 2, column 1, which is
    // photo 2*3+1 = 7; -5 then opens it.
    tap(-2);
    tap(-2);
    tap(-4);
    tap(-5);
    assertFalse(canvas.inSelect);
    assertEquals(7, canvas.photoIndex);
    waitForPixel(88, 110, PHOTO[7]);
    // Menu icons sit on y=208, 21 pixels apart; only the highlighted one is lit.
    waitForPixel(10, 208, ICON_LIT);
    assertTrue(near(pixel(31, 208), ICON));
  }

  @Test
  public void test04MenuHighlightWrapsBothWays() throws Exception {
    // Key '4' moves the highlight left and wraps from 0 to 7, whose icon is at x = 3 + 7*21 + 7 =
    // 157; '6' moves it right and wraps back to 0.
    tap('4');
    assertEquals(7, canvas.menuIndex);
    waitForPixel(3 + 7 * 21 + 7, 208, ICON_LIT);
    tap('6');
    assertEquals(0, canvas.menuIndex);
    tap('6');
    assertEquals(1, canvas.menuIndex);
  }

  @Test
  public void test05NextAndPreviousWrapAndMoveTheCursor() throws Exception {
    // -6 steps from photo 7 to 8, then wraps to 0 and moves the board cursor with it; menu entry 0
    // steps back and wraps from 0 to 8.
    tap(-6);
    assertEquals(8, canvas.photoIndex);
    tap(-6);
    assertEquals(0, canvas.photoIndex);
    assertCursor(0, 0);
    waitForPixel(88, 110, PHOTO[0]);
    select(0);
    assertEquals(8, canvas.photoIndex);
    assertCursor(2, 2);
    waitForPixel(88, 110, PHOTO[8]);
  }

  @Test
  public void test06StyleCyclesAndEachTransitionEndsOnTheNewPhoto() throws Exception {
    // Entry 6 cycles the style through 1, 2, 3 and 0. For styles 1 to 3, entry style%2 runs next
    // (1) or previous (0): 8 goes to 0, then back to 8, then to 0 again. A grid of points 35 by 40
    // apart must all end on the new photo.
    int[] next = {0, 8, 0};
    for (int style = 1; style <= 4; style++) {
      select(6);
      assertEquals(style % 4, canvas.transitionStyle);
      if (style < 4) {
        select(style % 2);
        assertEquals(next[style - 1], canvas.photoIndex);
        for (int y = 0; y < 200; y += 40) {
          for (int x = 0; x < 176; x += 35) {
            waitForPixel(x, y, PHOTO[next[style - 1]]);
          }
        }
      }
    }
  }

  @Test
  public void test07ZoomStepsThroughTheLevelsAndKeepsTheCentre() throws Exception {
    // Entry 4 moves the zoom from 0 to 3 and then down to -4, where it stays on the eighth press;
    // entry 3 walks back up. Levels[max(i,0)] repeats 0 at i=-1, so the last press stays at 0,
    // where the pan sums to 0.
    int[] levels = {0, 3, 2, 1, -1, -2, -3, -4};
    for (int i = 1; i <= 8; i++) {
      select(4);
      assertEquals(levels[Math.min(i, 7)], canvas.zoomLevel);
      assertCentre();
    }
    for (int i = 6; i >= -1; i--) {
      select(3);
      assertEquals(levels[Math.max(i, 0)], canvas.zoomLevel);
      if (i > 0) {
        assertCentre();
      }
    }
    assertEquals(0, canvas.panX + canvas.panY);
  }

  @Test
  public void test08HideAndShowTheMenu() throws Exception {
    select(5);
    assertFalse(canvas.menuVisible);
    // Hiding slides the menu at least one frame below its rest position, so the photo shows where
    // the icon was.
    assertTrue(canvas.menuY >= canvas.menuRestY + canvas.frameSize);
    waitForPixel(10, 208, PHOTO[0]);
    tap('5');
    assertTrue(canvas.menuVisible);
    assertEquals(canvas.menuRestY, canvas.menuY);
    waitForPixel(10 + 5 * 21, 208, ICON_LIT);
  }

  @Test
  public void test09PanMovesByAStepThatShrinksWithZoomAndStaysInsideThePhoto() throws Exception {
    // With the menu hidden, digits act on the view. At level 3, one '6' pans 18; four '2' taps
    // clamp panY at 0; pan stops at 176 - 132 = 44, the width left outside the visible three
    // quarters.
    select(5);
    tap('3');
    assertEquals(3, canvas.zoomLevel);
    int x = canvas.panX;
    tap('6');
    assertEquals(x + 18, canvas.panX);
    for (int i = 0; i < 4; i++) {
      tap('2');
    }
    assertEquals(0, canvas.panY);
    for (int i = 0; i < 3; i++) {
      tap('6');
    }
    assertEquals(176 - 176 * 3 / 4, canvas.panX);

    // Three '3' taps go from 3 to 2 to 1 to -1. There the step is 24/3 = 8, and the limit is 176 -
    // 58 = 118.
    for (int i = 0; i < 3; i++) {
      tap('3');
    }
    assertEquals(-1, canvas.zoomLevel);
    x = canvas.panX;
    tap('6');
    assertEquals(x + 24 / 3, canvas.panX);
    for (int i = 0; i < 4; i++) {
      tap('6');
    }
    assertEquals(176 - 176 / 3, canvas.panX);
    tap('5');
  }

  @Test
  public void test10SlideshowAdvancesWrapsAndAnyKeyStopsIt() throws Exception {
    // Entry 2 starts the slideshow from photo 8, which resets the zoom and hides the menu; it
    // should wrap to 0 within 6 seconds.
    select(0);
    assertEquals(8, canvas.photoIndex);
    select(2);
    assertTrue(canvas.autoPlay);
    assertEquals(0, canvas.zoomLevel);
    assertTrue(canvas.menuY >= canvas.menuRestY + canvas.frameSize);
    waitUntil(6000, new Callable<Boolean>() {
      public Boolean call() {
        return canvas.photoIndex == 0;
      }
    });
    waitForPixel(88, 110, PHOTO[0]);
    tap('5');
    assertFalse("the key that stops the slideshow does not restart it", canvas.autoPlay);
    assertEquals(canvas.menuRestY, canvas.menuY);
    assertEquals(0, canvas.photoIndex);
  }

  @Test
  public void test11BackToTheBoardWithTheCursorOnTheCurrentPhoto() throws Exception {
    // Entry 1 goes from 0 to 1; entry 7 returns to the board with the cursor on photo 1, that is,
    // row 0, column 1.
    select(1);
    select(7);
    assertTrue(canvas.inSelect);
    assertCursor(0, 1);
    waitForPixel(59 + 20, 72, RED);
    assertTrue(near(pixel(147, 184), PHOTO[8]));

    tap('0');
    assertEquals(1, canvas.photoIndex);
    tap(-7);
    assertTrue(canvas.inSelect);
  }

  @Test
  public void test12HashOnTheBoardEndsTheMidlet() throws Exception {
    // -7 on the board ends the MIDlet: its app static is cleared, its loop thread stops, and the
    // launcher becomes current again.
    tap(-7);
    assertNull(show1.app);
    canvas.loopThread.join(5000);
    assertFalse(canvas.loopThread.isAlive());
    assertSame("the phone is back at its launcher", common.getLauncher(), MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void test13RandomBlocksOnALargerScreenGoOnToTheNextPhoto() throws Exception {
    // The rectangle is changed in place, so the restarted MIDlet sees a 240x400 screen.
    Rectangle size = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayRectangle();
    size.width = 240;
    size.height = 400;
    common.startMidlet(show1.class, null);
    canvas = show1.canvas;
    waitUntil(20000, new Callable<Boolean>() {
      public Boolean call() {
        // Keeps pressing '1' until the board image exists and the key has been consumed, because a
        // key sent before the splash waits for one may be lost.
        if (canvas.backImage == null) {
          canvas.keyPressed('1');
          canvas.keyReleased('1');
        }
        return canvas.backImage != null && canvas.keyCode == 0;
      }
    });
    tap(-5);
    select(6);
    // A fresh canvas starts at style 0, so one press of entry 6 gives style 1.
    assertEquals(1, canvas.transitionStyle);
    select(1);
    assertEquals(1, canvas.photoIndex);
  }

  /** Presses and releases a key as the phone does, then waits until the loop has handled it. */
  static void tap(int key) throws Exception {
    canvas.keyPressed(key);
    canvas.keyReleased(key);
    waitUntil(5000, new Callable<Boolean>() {
      public Boolean call() {
        // keyIdle and a cleared keyCode together mean the loop has finished with this key, so the
        // next tap cannot merge with it.
        return canvas.keyIdle && canvas.keyCode == 0;
      }
    });
  }

  /** Moves the menu highlight to the entry and runs it. */
  static void select(int entry) throws Exception {
    // The loop is capped at 8 taps, one per menu entry, so an entry that is never reached fails at
    // the assert below instead of looping forever.
    for (int i = 0; i < 8 && canvas.menuIndex != entry; i++) {
      tap(canvas.menuIndex < entry ? '6' : '4');
    }
    assertEquals(entry, canvas.menuIndex);
    tap('5');
  }

  static void assertCursor(int row, int col) {
    assertEquals(row, canvas.cursorRow);
    assertEquals(col, canvas.cursorCol);
  }

  /** The photo point at the screen centre, from the pan and the part of the photo that the view covers. */
  static void assertCentre() {
    int z = canvas.zoomLevel;
    // For z>0 the offset is 88*z/(z+1): z=3 gives 66, so panX must be 22. For z<=0 it is 88/(2-z):
    // z=-2 gives 22, so panX must be 66.
    int x = z > 0 ? 88 * z / (z + 1) : 88 / (2 - z);
    int y = z > 0 ? 110 * z / (z + 1) : 110 / (2 - z);
    assertEquals(88, canvas.panX + x);
    assertEquals(110, canvas.panY + y);
  }

  static void assertColours(List<Integer> seen, int... expected) {
    // at counts how many expected colours have been matched so far, taking them in order and
    // skipping anything else in between.
    int at = 0;
    for (int c : seen) {
      if (at < expected.length && near(c, expected[at])) {
        at++;
      }
    }
    assertEquals("colours in order, seen " + seen, expected.length, at);
  }

  static int pixel(int x, int y) {
    MutableImage image = screen.getDisplayImage();
    // Returns -1 until the display has an image; the mask drops the alpha byte.
    return image == null ? -1 : ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(x, y) & 0xFFFFFF;
  }

  static boolean near(int c, int expected) {
    for (int shift = 0; shift < 24; shift += 8) {
      if (Math.abs((c >> shift & 0xFF) - (expected >> shift & 0xFF)) > 24) {
        return false;
      }
    }
    // The c >= 0 check is needed because -1 reads as 255 in every channel and would otherwise pass
    // as near to WHITE.
    return c >= 0;
  }

  static void waitForPixel(final int x, final int y, final int colour) throws Exception {
    waitUntil(3000, new Callable<Boolean>() {
      public Boolean call() {
        return near(pixel(x, y), colour);
      }
    });
  }

  static void waitUntil(long timeoutMs, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + timeoutMs;
    // The condition is checked before the deadline, so one that already holds returns at once;
    // otherwise it is polled every 2 ms until the time limit fails the test.
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(2);
    }
  }
}
