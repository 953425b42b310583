/*
 * Runs a full-screen photo viewer on a worker thread: intro and loading screens first, then a
 * board of 3 by 3 photo thumbnails, then a loop that reacts to the most recent key code. The key
 * callbacks only store a code. The loop's handleInput turns it into board cursor moves, opening a
 * photo, a sliding icon menu, zoom and pan, or photo changes that play one of four transitions.
 * Drawing is driven by shared fields: the worker sets flags, images and positions, then calls
 * waitFrame to repaint, and paint reads those fields to pick what to draw. With autoPlay on, the
 * loop advances to the next photo after a fixed delay.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PhotoPuzzleCanvas extends FullCanvas implements Runnable {

  /**
   * Photos are numbered row * gridCols + col, so the 3 by 3 grid holds photos 0 to 8.
   */
  int gridCols;
  int gridRows;

  Image photo;
  Image introImage;
  Image loadingImage;
  Image backImage;
  /**
   * Two icon sheets for the menu: index 0 is drawn for normal entries and index 1 for the
   * highlighted one.
   */
  Image tileFrames[];
  
  /**
   * Holds the outgoing photo only while changePhoto runs a transition; it is cleared when the
   * transition ends.
   */
  Image prevPhoto;
  /**
   * Full-screen offscreen buffer shared by drawThumbnail and drawPanned, which both scale in two
   * passes: columns into this image, then rows out of it.
   */
  Image scratchImage;

  Graphics backGraphics;
  Graphics scratchGraphics;

  int screenWidth;
  int screenHeight;

  int photoWidth;
  int photoHeight;

  int cellWidth;
  int cellHeight;

  boolean loaded = false;
  boolean quit = false;
  private Random random;
  /**
   * Random per-column height offsets for the stripe transition; paint steps through them with
   * noiseIndex.
   */
  byte noise[];
  int noiseIndex;
  /**
   * Side length in pixels of each block in the block dissolve; initialize replaces it with screen
   * area / 680.
   */
  int blockPixels;
  int blockCount;

  /**
   * Clip rectangle for transition style 3; paint applies it only when both width and height are
   * above zero.
   */
  int clipX;
  int clipY;
  int clipW;
  int clipH;
  /**
   * While either flag is set, paint draws transition frames instead of the zoomed photo:
   * effectActive draws the incoming photo and drawingEffect the outgoing one.
   */
  boolean effectActive;
  boolean drawingEffect;
  /**
   * Chooses paint's transition branch: 1 is random blocks, 2 is stripes, and any other value draws
   * both photos whole, clipped only if the clip fields are set.
   */
  int effectMode;

  /**
   * Marks block origins already painted during the block dissolve, so each block is drawn once; it
   * is created per transition and released after it.
   */
  boolean visited[][];
  int blockRows;
  int blockCols;
  /**
   * Block origins lie on a grid of 1 << 3 = 8 px; column and row indexes are shifted left by this
   * to get pixel positions.
   */
  int blockShift;
  int stripeY;
  byte stripeWidth;

  int effectX;
  int effectY;
  int prevX;
  int prevY;
  /**
   * drawImage anchors for the new and old photo; the slide transition switches one of them to the
   * right edge.
   */
  int effectAnchor;
  int prevAnchor;

  int photoIndex;

  /**
   * Layout of the thumbnail board: top offset and the gaps left between cells.
   */
  int boardTop;
  int gapX;
  int gapY;

  /**
   * Top-left corner of the visible part of the photo, in photo pixels; clampPan keeps it inside
   * the photo.
   */
  int panX;
  int panY;
  /**
   * 0 draws the photo at 1:1. A positive n repeats one column and row after every n, enlarging by
   * (n+1)/n. A negative -k repeats every column and row k+2 times. For example level 1 doubles the
   * photo and level -4 enlarges it six times.
   */
  int zoomLevel;

  int cursorCol;
  int cursorRow;
  int menuX;
  int menuY;
  int menuRestY;
  int menuStep;
  /**
   * Latest key code. It is written by the key callbacks on the UI thread and read and cleared by
   * the loop thread.
   */
  int keyCode;

  int menuIndex;

  /**
   * Key each menu entry stands for when selected with 5: '7' previous photo, '9' next, '0'
   * autoplay, '1' zoom out, '3' zoom in, and '#' back to the board. The two zero entries are
   * handled directly in handleInput.
   */
  byte menuKeys[];

  int waitTicks;
  int zoomIndex;

  /**
   * Index of each menu entry's icon in the icon sheets; entry 6 is offset by transitionStyle when
   * drawn.
   */
  byte menuIcons[];

  int menuCount;
  
  /**
   * Side of one menu icon cell; initialize recomputes it from the icon sheet width.
   */
  int frameSize;

  byte hashKey;

  /**
   * Interval between automatic photo changes in autoplay.
   */
  long autoDelayMs; 

  long lastAutoMs;
  long spareTime;   

  boolean inSelect;
  boolean menuVisible;
  boolean autoPlay;
  boolean running;
  int transitionStyle;
  
  /**
   * Set when the icon sheet width is odd; frameSize is then rounded up, and drawMenuIcon steps
   * through the sheet one pixel less per cell.
   */
  boolean frameOdd;

  /**
   * keyIdle is true once the loop has taken the current key. keyUpPending records a release that
   * arrived before that, so the key is still handled once before being cleared.
   */
  boolean keyIdle;
  boolean keyUpPending;

  Thread loopThread;
  int zoomUnit;

  /**
   * Sets initial layout and state. initialize later replaces blockPixels, frameSize and the menu
   * position once the screen and icon sheets are known.
   */
  public PhotoPuzzleCanvas() {
	gridRows = 3;

    zoomUnit = 24;
    screenWidth = getWidth();
    screenHeight = getHeight();

    quit = false;
    random = new Random();
    blockShift = 3;


    photoIndex = 0;
    boardTop = 0;
    gapX = 1;
    gapY = 1;
    gridCols = 3;
    panX = 0;
    panY = 0;
    noiseIndex = 0;
    stripeY = 0;
    stripeWidth = 8;
    blockPixels = 24;
    blockCount = 0;
    effectMode = 0;

    cursorCol = 0;
    cursorRow = 0;
    inSelect = true;
    menuVisible = true;
    menuIndex = 0;
    transitionStyle = 0;
    
    menuCount = 8;
    menuIcons = new byte[] {0,1,2,3,4,5,6,10};
    
    frameOdd = true;
    frameSize  = 12;
    

    running = false;
    waitTicks = 0;
    autoDelayMs = 2377;
    lastAutoMs = 0;
    autoPlay = false;

    hashKey = '#';
 
    menuKeys = new byte[] {'7','9','0','1','3',0,0,hashKey};

    spareTime = 0;
    zoomIndex = 0;
    keyCode = 0;
    keyIdle = true;
    keyUpPending = false;
    loopThread = new Thread(this);
  }

  /**
   * Repaints synchronously, then sleeps for the rest of duration, so each call lasts at least
   * duration ms. Every animation here is timed by a series of these calls.
   */
  private final void waitFrame(int duration) {
    long timeStart = System.currentTimeMillis();
    repaint();
    serviceRepaints();
    long timeFrame  = System.currentTimeMillis() - timeStart;
    if(timeFrame < duration) {
    	try {
            Thread.sleep(duration - timeFrame);
          } catch (Exception unused) {
    }
    }
    
     
   
  }


  /**
   * Builds the board only once, while backImage is unset. Each photo is loaded in turn and shrunk
   * into its cell, and each cell is repainted as it is filled, so the board appears step by step.
   */
  private final void buildBackground() {
    if (backImage == null |backGraphics == null) {
      backImage = Image.createImage(screenWidth, screenHeight);
      backGraphics = backImage.getGraphics();
      backGraphics.setColor(0, 0, 255);
      backGraphics.fillRect(0, 0, screenWidth, screenHeight);
      int y = boardTop;
      int cellH = photoHeight / gridCols;
      
      int coverIndex = 0;
      
      // draws a scaled-down copy of each photo into its grid cell
      for (int row = 0; row < gridRows; row++) {
        int x = 0;
        for (int col = 0; col < gridCols; col++) {

          loadPhoto(coverIndex);

          // For a 240 px wide photo the cells are 80 px wide with 1 px gaps, so x runs 0, 81, 162.
          int photoCellW = photoWidth / gridCols;
          cellH = photoHeight / gridCols;

          backGraphics.setColor(0xFFFFFF);
          backGraphics.setClip(x, y, photoCellW, cellH);
          backGraphics.fillRect(x, y, photoCellW, cellH);
          // Repaints the board with the white cell before the thumbnail is drawn into it.
          waitFrame(133);
           
          drawThumbnail(x, y);

          waitFrame(3);

          x += photoCellW + gapX;
          coverIndex++;
        }
        y += cellH + gapY;
      }
    }
  }

  /**
   * Sets quit so the run loop stops after handling this key, then destroys the application through
   * the MIDlet.
   */
  private final void exitApp() {
    quit = true;
    inSelect = true;
    show1.shutdown();
  }

  public void hideNotify() {
    super.hideNotify();
  }


  protected final void keyPressed(int keyCode) {

    // map the device's arrow and soft key codes onto keypad digits
    if (keyCode == -1) {
      keyCode = Canvas.KEY_NUM2;

    }
    if (keyCode == -2) {
      keyCode = Canvas.KEY_NUM8;

    }

    if (keyCode == -3) {
      keyCode = Canvas.KEY_NUM4;

    }

    if (keyCode == -4) {
      keyCode = Canvas.KEY_NUM6;

    }

    if (keyCode == -6 || keyCode == -5) {
      keyCode = Canvas.KEY_NUM5;
    }


    if (keyCode == -7) {
      keyCode = hashKey;
    }

    // Marks the key as not yet taken by the loop, so a quick release can't clear it before it is
    // handled.
    keyIdle = false;

    this.keyCode = keyCode;

  }

  /**
   * Clears the key at once if the loop has already taken it; otherwise pollInput clears it after
   * handling, so a short tap is still handled.
   */
  protected final void keyReleased(int keyCode) {
 

 
    if (keyIdle) {
      this.keyCode = 0;
    } else {
    	
      keyUpPending = true;
    }
  }

  /**
   * Handles one key in three modes: the thumbnail board (inSelect), the visible menu, and the
   * photo view with zoom, pan and photo changes. The menu can turn a 5 press into another key,
   * which the later steps then handle.
   */
  private final void handleInput() {

    // Any key stops autoplay and slides the menu back. wasAutoPlay keeps a '0' pressed to stop
    // autoplay from restarting it in the same pass.
    boolean wasAutoPlay = autoPlay;

    if (autoPlay) {
      autoPlay = false;
      slideMenu(false);
    }

    if (inSelect) {
      if (keyCode == hashKey) {
        exitApp();
        return;
      }

      if (keyCode == Canvas.KEY_NUM4) {
        cursorCol--;
      }

      if (keyCode == Canvas.KEY_NUM6) {
        cursorCol++;
      }

      if (keyCode == Canvas.KEY_NUM2) {
        cursorRow--;
      }

      if (keyCode == Canvas.KEY_NUM8) {
        cursorRow++;
      }
      if (cursorCol < 0) {
        cursorCol = 0;
      }
      if (cursorCol >= gridCols) {
        cursorCol = gridCols - 1;
      }
      if (cursorRow < 0) {
        cursorRow = 0;
      }
      if (cursorRow >= gridRows) {
        cursorRow = gridRows - 1;
      }

      // Opens the photo under the cursor: row 2, column 1 opens photo 7.
      if (keyCode == Canvas.KEY_NUM5 | keyCode == '0') {
        inSelect = false;
        loadPhoto(cursorRow * gridCols + cursorCol);
      }
      return;
    }

    if (menuVisible) {

      // While the menu shows, arrows select entries and nothing else happens. The method goes on
      // only when an entry supplies a key or '#' is pressed.
      boolean deferClose = true;

      if (keyCode == Canvas.KEY_NUM4) {
        menuIndex--;
      }
      if (keyCode == Canvas.KEY_NUM6) {
        menuIndex++;
      }
      if (menuIndex < 0) {
        menuIndex = menuCount - 1;
      }
      if (menuIndex >= menuCount) {
        menuIndex = 0;
      }

      // For example entry 0 replaces the code with '7', and the code below then shows the previous
      // photo.
      if (keyCode == Canvas.KEY_NUM5) {
        byte key = 0;
        try {
          key = menuKeys[menuIndex];
        } catch (Exception unused) {}
         
        if (key != 0) {
          keyCode = key;
          deferClose = false;
        } else {

          // Entry 5 has no key mapping and hides the menu. Entry 6 cycles transitionStyle through 0
          // to 3, which selects the transition effect and the icon shown for this entry.
          if (menuIndex == 5) {
            slideMenu(true);
            menuVisible = false;
            return;
          }
          if (menuIndex == 6) {
            transitionStyle++;
            if (transitionStyle > 3) {
              transitionStyle = 0;
            }
          }
        }
      }

      if (keyCode == hashKey) {
        deferClose = false;
      }
      if (deferClose) {
        return;
      }
    }

    if (!menuVisible) {

      if (keyCode == Canvas.KEY_NUM5) {
        menuVisible = true;
        slideMenu(false);
        return;
      }

    }

    // Starts autoplay at 1:1 and hides the menu. The timer starts now, so the first change comes
    // one full autoDelayMs later.
    if (!wasAutoPlay & keyCode == '0') {
      lastAutoMs = System.currentTimeMillis();
      autoPlay = true;
      zoomLevel = zoomIndex = 0;
      slideMenu(true);
    }

    if (keyCode == hashKey) {
      inSelect = true;

    }

    if (keyCode == '1') {
      changeZoom(false);
    }
    if (keyCode == '3') {
      changeZoom(true);
    }

    // Pan step in photo pixels shrinks as magnification grows, with zoomUnit 24: level 3 moves 18,
    // level 1 moves 12, level -1 moves 8.
    if (zoomLevel != 0) {

      int amount = zoomUnit;

      if (zoomLevel < 0) {
        int viewZoom = -zoomLevel + 2;
        amount = zoomUnit / viewZoom;
        if (amount <= 0) {
          amount = 1;
        }
      } else {
        amount = (zoomUnit * zoomLevel) / (zoomLevel + 1);
        if (amount <= 0) {
          amount = 1;
        }
      }

      if (keyCode == Canvas.KEY_NUM4) {
        panX -= amount;
      }

      if (keyCode == Canvas.KEY_NUM6) {
        panX += amount;
      }

      if (keyCode == Canvas.KEY_NUM2) {
        panY -= amount;
      }
      if (keyCode == Canvas.KEY_NUM8) {
        panY += amount;
      }
    }

    if (keyCode == '7' | keyCode == '9') {

      changePhoto(keyCode == '9', true);
    }

    clampPan();
  }


  /**
   * keyIdle is set before handling, so a release arriving meanwhile clears keyCode at once. After
   * handling, a release that came earlier clears it too.
   */
  private final void pollInput() {
    keyIdle = true;
    handleInput();
    if (keyUpPending) {
      keyCode = 0;
      keyUpPending = false;
    }
    // 5 and '#' act once per press, while arrows and other keys stay set and repeat in the run
    // loop while held.
    if (keyCode == Canvas.KEY_NUM5 | keyCode == hashKey) {
      keyCode = 0;
      keyUpPending = false;
    }
  }

    /**
     * Lays the entries out left to right, menuStep pixels apart.
     */
    private final void drawMenu(Graphics g) {
    int x = menuX;
    for (int i = 0; i < menuCount; i++) {
      
      int icon = menuIcons[i];
      // Entry 6 shows icons 6 to 9 according to transitionStyle.
      if(icon==6)
      {
    	  icon+=transitionStyle;
      }
      
      drawMenuIcon(g, icon, x, menuY, i == menuIndex);
      x += menuStep;
    }
  }
 
  /**
   * With true, slides the menu down until menuY reaches menuRestY + frameSize, where paint stops
   * drawing it. With false, slides it back up to menuRestY.
   */
  private final void slideMenu(boolean opening) {
	   
	  // Shift applied to frameSize for the step size: with frameSize 12 the menu moves 3 px per 47
	  // ms frame at 1:1 and 6 px when zoomed.
	  int speed = 1;
	  if(zoomLevel==0)
		  speed=2;
	  
    if (opening) {
      if (menuVisible & menuY <= menuRestY) {
        while (menuY < menuRestY + frameSize) {
          menuY += frameSize >> speed;
          waitFrame(47);
        }
      }
    } else {
      if (menuVisible & menuY > menuRestY) {
        while (menuY > menuRestY) {
          menuY -= frameSize >> speed;
          waitFrame(47);
        }
        menuY = menuRestY;
      }
    }
  }

  /**
   * On success, replaces photo, its size and cell size, and resets zoom. If the resource fails to
   * load, every field is left as it was.
   */
  private final void loadPhoto(int index) {
    
    try {
      photo = Image.createImage("/or" + index + ".jpg");
 
      photoWidth = photo.getWidth();
      photoHeight = photo.getHeight();
      cellWidth = photoWidth / gridCols;
      cellHeight = photoHeight / gridCols;
      photoIndex = index;
    
      zoomIndex = 0;
      zoomLevel = 0;
    } catch (Exception e) {
    }

  }
void onIdle(){
}

  /**
   * Moves to the neighbouring photo and plays the transition chosen by transitionStyle. When
   * autoAdvancing, the index wraps past either end; otherwise it stops at the first or last photo.
   */
  private final void changePhoto(boolean forward, boolean autoAdvancing) {

    zoomLevel = zoomIndex = 0;

    int next = photoIndex;

    if (forward) {
      next++;
    } else {
      next--;
    }
    int last = (gridCols * gridRows) - 1;

    if (autoAdvancing) {
      if (next < 0) {
        next = last;
      }
      if (next > last) {
        next = 0;
      }
    } else {
      if (next < 0) {
        next = 0;
      }
      if (next > last) {
        next = last;
      }
    }
    // Keeps the board cursor on the shown photo: photo 5 gives row 1, column 2.
    cursorRow = next / gridCols;
    cursorCol = next - cursorRow * gridCols;
    // The outgoing photo is kept for the transition; photo is cleared so a failed load leaves it
    // empty.
    prevPhoto = photo;
    photo = null;
 
    loadPhoto(next);
 
    effectAnchor = prevAnchor = Graphics.TOP | Graphics.LEFT;
    effectX = effectY = prevX = prevY = 0;
    effectMode = 0;
    // stepWidth is one sixteenth of the width, so the sliding and iris effects take about 16 steps.
    // Screens narrower than 16 px would make stepWidth 0 and divide by zero on the next lines.
    int stepWidth = screenWidth >> 4;
    clipX = clipY = clipW = clipH = 0;
    effectActive = false;
    drawingEffect = false;
    
    int duration = 499;
    // On a 240 px screen: stepWidth = 15 and 240/15 = 16 steps, so each step lasts 499/16 = 31 ms.
    int effectStep = duration / (screenWidth / stepWidth);
    int irisStep = effectStep << 1;
    
    int stripeCount = screenHeight / stripeWidth;
    int stripeStep = duration / stripeCount;

    switch (transitionStyle) {
      case 0: {
        effectActive = true;
        drawingEffect = true;

        // Forward: the old photo's right edge and the new photo's left edge both move left from
        // the right side, so the new photo enters from the right. Backward is the mirror image.
        if (forward) {

          prevAnchor = Graphics.TOP | Graphics.RIGHT;

          for (int startX = screenWidth - stepWidth; startX >= stepWidth; startX -= stepWidth) {
            effectX = startX;
            prevX = startX;


            waitFrame(effectStep);

          }

        } else {

          effectAnchor = Graphics.TOP | Graphics.RIGHT;

          for (int startX = stepWidth; startX <= screenWidth - stepWidth; startX += stepWidth) {
            effectX = startX;
            prevX = startX;


            waitFrame(effectStep);
          }
        }
        break;
      }

      case 1: {

        // One frame with only the old photo drawn whole, before the new one is laid over it.
        drawingEffect = true;

        waitFrame(17);

        drawingEffect = false;

        effectActive = true;
        effectMode = 1;

        // blockCount is how many random blocks paint tries per frame. totalBlocks then sets the
        // number of frames, at least one, so the whole transition takes about 499 ms.
        blockCount = (screenWidth * screenHeight) / ((blockPixels * 8) * (1 << blockShift));

        // On a 240 x 320 screen: blockPixels 112, blockCount = 76800 / 7168 = 10, and totalBlocks
        // = max(1, 153600 / 125440) = 1 frame of 499 ms.
        if (visited == null) {
          visited = new boolean[screenWidth + 2][screenHeight + 2];
        }

        int totalBlocks = Math.max(1, (2 * screenWidth * screenHeight) / ((blockPixels * blockPixels) * blockCount));

        int blockStep = duration / totalBlocks;

        for (int i = 0; i < totalBlocks; i++) {

          waitFrame(blockStep);

        }

        break;
      }

      case 2: {

        drawingEffect = true;

        waitFrame(17);

        drawingEffect = false;

        effectActive = true;
        effectMode = 2;

        int size = noise.length;

        for (int i = 0; i < size; i++) {
          // Offsets range from 0 to 4 * stripeWidth - 1, which is 0 to 31 px.
          noise[i] = (byte) (Math.abs(random.nextInt() % (4 * stripeWidth)));
        }

        // The reveal line moves down one stripe per frame: a 320 px screen gives 40 frames of 499
        // / 40 = 12 ms.
        for (int y = 0; y < screenHeight; y += stripeWidth) {
          stripeY = y;
          waitFrame(stripeStep);
        }

        break;
      }

      case 3: {
        drawingEffect = true;

        waitFrame(17);

        drawingEffect = false;

        effectActive = true;
        int effectTime = 599;
 
        long t0 = System.currentTimeMillis();
        long now = t0;
        int r = 0;
        int maxR = screenWidth >> 1;
        clipY = 0;
        clipH = screenHeight;
        // The visible window grows from the centre by stepWidth on each side per step. It stops
        // after 599 ms or once it covers the whole width.
        while (now < (t0 + effectTime) & r <= maxR) {
          r += stepWidth;
          clipX = maxR - r;
          clipW = r << 1;
          if (clipW > 0) {
        	  
            waitFrame(irisStep);
          }
          now = System.currentTimeMillis();
      }
        break;
      }
    }

    // Resets every effect field so paint goes back to the zoomed-photo view, and releases the old
    // photo and the block map.
    effectMode = 0;
    clipX = 0;
    clipY = 0;
    clipW = 0;
    clipH = 0;
   
    effectActive = false;
    drawingEffect = false;
    prevPhoto = null;
    visited = null;
  }

  /**
   * Reads name.png in one read call into a buffer of exactly size bytes. If the read fails, the
   * buffer comes back with whatever was read so far, or all zeros.
   */
  protected final byte[] readResource(String name, int size) {
    byte rawData[] = new byte[size];
    try {
      InputStream stream = getClass().getResourceAsStream("/" + name + ".png");
      stream.read(rawData);
      stream.close();
      stream = null;

    } catch (Exception e) {}
    return rawData;

  }
  /**
   * XORs byte i with (key + i) cut to a byte, so the mask runs 42, 43, and so on, wrapping from
   * 127 to -128.
   */
  protected final byte[] readResourceXor(String name, int size,int key) {
	    byte[] rawData = readResource(name, size);
	    byte value = (byte)key;
	    for (int i = 0; i < size; i++) {         
			  rawData[i]^=value; 
			  value++;
	      }
	    return rawData;

	  }

  /**
   * Runs once on the worker thread before the loop. It sizes the effects and menu, shows the
   * start-up screens in sequence, waits for a key on the title screen, loads the icon sheets and
   * builds the board.
   */
  private final void initialize() {
 
    blockCols = screenWidth >> blockShift;
    blockRows = screenHeight >> blockShift;
    // On 240 x 320: 76800 / 680 = 112.
    blockPixels = (screenWidth * screenHeight) / 680;

    noise = new byte[9];


    int startX = 3;
    // On a 240 px screen each of the 8 entries gets (240 - 6) / 8 = 29 px.
    menuStep = (screenWidth - startX * 2) / menuCount;
    menuX = startX;
    menuRestY = screenHeight - frameSize - startX;
    menuY = menuRestY;


    Image screenImage = Image.createImage(screenWidth, screenHeight);
    Graphics screenGraphics = screenImage.getGraphics();
    screenGraphics.setColor(0xFFFFFF);
    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

    try {
    	 loadingImage = screenImage;
    	 screenImage = null;
         waitFrame(70);
      Thread.sleep(99);
    } catch (Exception unused) {
    }
    waitFrame(70);
    loadingImage = null;
    screenImage = null;
    introImage = null;

    try {
      
      // Shows the loading picture for 1.5 s, then a white screen.
      loadingImage = Image.createImage("/lp.png");
      waitFrame(1500);
      screenImage = Image.createImage(screenWidth, screenHeight);
      screenGraphics = screenImage.getGraphics();
      screenGraphics.setColor(0xFFFFFF);
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
      loadingImage = screenImage;
      screenImage = null;
      waitFrame(7);
      loadingImage = null;
      introImage = null;
      
    } catch (Exception unused) {

    }
    
    // The decoded bytes are passed to createImage; if that fails, the application exits.
    byte logoData[] = readResourceXor("lz",759,42);

    try {
      introImage =Image.createImage(logoData,0,logoData.length );
    } catch (Exception unused) {
      exitApp();
    }
    
    

    waitFrame(1700);
    introImage = null;

    // Title screen: photo 0 with the footer image along its bottom edge, shown through
    // loadingImage.
    loadPhoto(0);
    try {
      screenImage = Image.createImage(screenWidth,screenHeight);
      screenGraphics = screenImage.getGraphics();
      screenGraphics.drawImage(photo, 0, 0, Graphics.TOP | Graphics.LEFT);
      photo = null;
      Image footer = Image.createImage("/or_f.jpg");

      screenGraphics.drawImage(footer, 0, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
      introImage = null;
      loadingImage = screenImage;
      screenImage = null;
      screenGraphics = null;
      footer = null;

    } catch (Exception unused) {

    }

    photo = null;

    // Busy-waits until the key callback sets keyCode; it never ends if no key is pressed.
    if (loadingImage != null) {
      waitFrame(170);
      keyCode = 0;
      while (keyCode == 0) {
        try {
          Thread.sleep(17);
        } catch (Exception unused) {}
      }
    }

    introImage = null;
    screenGraphics = null;
    loadingImage = null;
 
    screenImage = null;
    backImage = null;
    backGraphics = null;

    tileFrames = new Image[2];
    try {
        tileFrames[0] = Image.createImage("/f0.png");
        tileFrames[1] = Image.createImage("/f1.png");
        // Six icons per row: a sheet 75 px wide gives frameSize 12, rounded to 13 because 75 is
        // odd.
        int width = tileFrames[0].getWidth();
        frameSize = width / 6;
        frameOdd = false;
        if((width/2)*2!=width){frameOdd=true;frameSize++;}
        menuRestY =  screenHeight - frameSize - startX;
        menuY =menuRestY;
    } catch (Exception ex) {
      exitApp();
    }


    // Must exist before buildBackground, whose thumbnails are drawn through it.
    scratchImage = Image.createImage(screenWidth, screenHeight);
    scratchGraphics = scratchImage.getGraphics();

 
    photoWidth = photoHeight = zoomLevel = 0;

    buildBackground();

  }

  /**
   * Every frame is drawn from the shared fields, and any exception is swallowed, so a bad frame
   * shows nothing new.
   */
  public final void paint(Graphics graphics) {
  
    try {
 
      graphics.setClip(0, 0, screenWidth, screenHeight);

      // On the board, introImage comes first, then loadingImage, then the board with its cursor.
      if (inSelect) {

        if (introImage != null) {
          graphics.drawImage(introImage, screenWidth + 10 >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
          return;
        }

        if (loadingImage != null) {
          graphics.drawImage(loadingImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
          return;
        }

        if (backImage != null) {
          graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // The cursor marks the bottom and right edges of the cell, and cursorY is the cell's
        // bottom row. With 106 px cells and gap 1, row 1 gives 107 + 106 - 1 = 212.
        final int cursorX = cursorCol * (cellWidth + gapX);
        int cursorY = cursorRow * (cellHeight + gapY) + cellHeight + boardTop - 1;

        int cursorH = cellHeight;
        int cursorW = cellWidth;

        // Shortens the marker when the cell's bottom or right side lies past the screen.
        if (cursorY > screenHeight - 1) {
          cursorH = cellHeight - (cursorY - (screenHeight - 1));
          cursorY = screenHeight - 1;
        }

        if (cursorX + cursorW > screenWidth - 1) {
          cursorW = cellWidth - (cursorX + cellWidth - (screenWidth - 1));

        }

        // Two red lines along each edge, with a black line outside them as a shadow.
        graphics.setColor(0xFF0000);

        graphics.drawLine(cursorX, cursorY, cursorX + cursorW - 1, cursorY);
        graphics.drawLine(cursorX + cursorW - 1, cursorY, cursorX + cursorW - 1, cursorY + 1 - cursorH);
        graphics.drawLine(cursorX, cursorY - 1, cursorX + cursorW - 1, cursorY - 1);
        graphics.drawLine(cursorX + cursorW - 2, cursorY, cursorX + cursorW - 2, cursorY + 1 - cursorH);

        graphics.setColor(0x000000);
        graphics.drawLine(cursorX, cursorY + 1, cursorX + cursorW, cursorY + 1);
        graphics.drawLine(cursorX + cursorW, cursorY + 1, cursorX + cursorW, cursorY + 1 - cursorH);

        return;
      }

      // The old photo is always drawn before the new one, so the new photo covers it where both
      // fall inside the clip.
      if (effectActive | drawingEffect) {

        if (effectMode == 1) {
          for (int i = 0; i < blockCount; i++) {
            int bx = Math.abs(random.nextInt() % blockCols) << blockShift;
            int by = Math.abs(random.nextInt() % blockRows) << blockShift;
            // Blocks already painted are skipped, so a frame can paint fewer than blockCount
            // blocks.
            if (!visited[bx][by]) {

              graphics.setClip(bx, by, blockPixels, blockPixels);
              visited[bx][by] = true;

              if (drawingEffect & prevPhoto != null) {
                graphics.drawImage(prevPhoto, prevX, prevY, prevAnchor);
              }

              if (effectActive & photo != null) {

                graphics.drawImage(photo, effectX, effectY, effectAnchor);
              }
            }
          }

        } else if (effectMode == 2) {

          // Each 8 px column shows the new photo down to stripeY plus that column's noise offset,
          // giving a ragged wipe from the top.
          int size = noise.length;

          for (int x = 0; x < screenWidth; x += stripeWidth) {

            noiseIndex++;
            if (noiseIndex >= size) {
              noiseIndex = 0;
            }
            final int h = stripeY + noise[noiseIndex];

            graphics.setClip(x, 0, stripeWidth, h);

            if (drawingEffect & prevPhoto != null) {
              graphics.drawImage(prevPhoto, prevX, prevY, prevAnchor);
            }

            if (effectActive & photo != null) {

              graphics.drawImage(photo, effectX, effectY, effectAnchor);
            }
          }
        } else {

          // Used by the iris; for the slide the clip fields stay zero and the full screen is
          // drawn.
          if (clipW > 0 & clipH > 0) {
            graphics.setClip(clipX, clipY, clipW, clipH);
          }

          if (drawingEffect & prevPhoto != null) {
            graphics.drawImage(prevPhoto, prevX, prevY, prevAnchor);
          }

          if (effectActive & photo != null) {
            graphics.drawImage(photo, effectX, effectY, effectAnchor);
          }

        }
      } else {

        drawPanned(graphics);
      }

      // The menu is drawn over photos and transitions until it has slid down to its hidden
      // position.
      if (menuVisible & menuY < menuRestY + frameSize) {
        drawMenu(graphics);
      }


    } catch (Exception unused) {}
  }

  /**
   * Main loop of the worker thread. Before the loop ends, it calls initialize, handles the current
   * key, and runs autoplay.
   */
  public final void run() {
    initialize();

    waitFrame(3);

    int defaultWait = 47;
    int waitValue = defaultWait;
    keyCode = 0;

    while (running) {
      try {
          Thread.sleep(1);
        } catch (Exception unused) {
      }
 
      boolean keyHeld = false;

      if (keyCode != 0) {
        keyHeld = true;
        pollInput();

        if (quit) {
          running = false;
          return;
        }
 
        waitFrame(1);

        // Waits up to 47 sleeps of 5 ms, about 235 ms, before a held key repeats, and stops
        // waiting as soon as it is released.
        waitTicks = waitValue;

        while (waitTicks > 0) { 
        	try {
                Thread.sleep(5);
              } catch (Exception unused) {
          }

          if (keyCode == 0) {
            waitValue = defaultWait;
            break;
          }
        waitTicks--;
        }

        if (keyCode == 0) {

          keyHeld = false;
        }
      }
      // A key still held after the first delay repeats on every later pass with no extra wait.
      if (keyHeld) {
        waitValue = 0;
      } else {
        waitValue = defaultWait;
      }
 
      // Autoplay wraps from the last photo back to the first.
      if (autoPlay) {
        long nowMs = System.currentTimeMillis();
        if (nowMs > lastAutoMs + autoDelayMs) {
          lastAutoMs = nowMs;
          changePhoto(true, true);
          waitFrame(1);
          onIdle();
        }
      }
    }
  }

  /**
   * Limits pan to 0 up to the photo size minus the visible photo area. With level 1 on a 240 px
   * screen, 120 photo pixels are visible, so a 240 px photo allows panX up to 120. If the photo is
   * smaller than the visible area, the upper bound is negative and wins.
   */
  private final void clampPan() {

    if (panX < 0) {
      panX = 0;
    }
    if (panY < 0) {
      panY = 0;
    }
    int maxX, maxY;

    if (zoomLevel > 0) {
      maxX = photoWidth - (screenWidth * zoomLevel) / (zoomLevel + 1);
      if (panX > maxX) {
        panX = maxX;
      }
      maxY = photoHeight - (screenHeight * zoomLevel) / (zoomLevel + 1);
      if (panY > maxY) {
        panY = maxY;
      }
    }

    if (zoomLevel < 0) {

      int zv = (-(zoomLevel)) + 2;

      maxX = photoWidth - screenWidth / zv;
      if (panX > maxX) {
        panX = maxX;
      }

      maxY = photoHeight - screenHeight / zv;
      if (panY > maxY) {
        panY = maxY;
      }
    }
  }

  /**
   * Shows the canvas and starts the worker thread that runs initialize and the loop.
   */
  final void start() {
    Display.getDisplay(show1.app).setCurrent(this);
    running = true;
    loopThread.start();
  }

  /**
   * Repaints when the canvas becomes visible again.
   */
  public void showNotify() {
    super.showNotify();
    waitFrame(7);
  }


  /**
   * Shrinks the photo by gridCols in both directions. Screen column sx takes photo column 3 * sx,
   * for example column 2 takes 6, and rows are then picked the same way inside scratchImage.
   */
  private final void drawThumbnail(int x, int y) {
    
    if (backImage == null | backGraphics == null) {
      return;
    }
    int step = gridCols;
    int sx, dx;
    sx = dx = 0;
 

    for (int px = 0; px < photoWidth; px += step) {
      scratchGraphics.setClip(sx, 0, 1, screenHeight);
      scratchGraphics.drawImage(photo, dx, 0, Graphics.TOP | Graphics.LEFT);
      sx++;
      dx -= step - 1;
    }
    int sy, dy;
    sy = dy = 0;
    // Going top-down, source row 3 * sy is at or below the row being written, so it has not been
    // overwritten yet.
    for (int py = 0; py < photoHeight; py += step) {
      scratchGraphics.setClip(0, sy, screenWidth, 1);
      scratchGraphics.drawImage(scratchImage, 0, dy, Graphics.TOP | Graphics.LEFT);
      sy++;
      dy -= step - 1;
    }
    // Copies the shrunk top-left corner of scratchImage into the board cell.
    backGraphics.setClip(x, y, screenWidth / step, screenHeight / step);
    backGraphics.drawImage(scratchImage, x, y, Graphics.TOP | Graphics.LEFT);
  }


  /**
   * Sums each character's width in the given font.
   */
  static final int measureText(Font font, String s) {
    int width = 0;
    int len = s.length();
    for (int i = 0; i < len; i++) {
      width += font.charWidth(s.charAt(i));
    }
    return width;
  }

  /**
   * Icon n sits at column n % 6, row n / 6 of the sheet, with a stride of sx pixels. Icon 10 with
   * sx 12 is at offset (48, 12). The sheet is shifted so that cell lands in the frameSize clip.
   */
  private final void drawMenuIcon(Graphics g, int iconNo, int x, int y, boolean highlighted) {
    int perRow = 6;
    
    int sx = frameSize;
    
    if(frameOdd) {
    	sx--;
    }
    
 
    int highlight = 0;

    if (highlighted) {
      highlight = 1;
    }

    int imageX = 0;
    int imageY = 0;

    int cellIndex = iconNo;

    while (cellIndex >= perRow) {
      cellIndex -= perRow;
      imageY++;
    }

    imageX = cellIndex * sx;
    imageY *= sx;
 
 
    g.setClip(x, y, frameSize, frameSize);
    g.drawImage(tileFrames[highlight], x - imageX, y - imageY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the photo at zoomLevel and pan in two passes: columns are scaled from the photo into
   * scratchImage, then rows from scratchImage onto the screen.
   */
  private final void drawPanned(Graphics g) {
    try {
 
      if (zoomLevel == 0) {
        g.drawImage(photo, 0, 0, Graphics.TOP | Graphics.LEFT);
        return;
      }

      int sx, sy;

      sx = sy = 0;

      if (zoomLevel > 0) {

        // Each pass covers zoomLevel + 1 screen columns. The last one repeats the previous photo
        // column, because sx and the screen position both advance by one.
        for (int x = 0; x < screenWidth; x++, x += zoomLevel) {
          scratchGraphics.setClip(x, 0, zoomLevel, screenHeight);
          scratchGraphics.drawImage(photo, sx - panX, -panY, Graphics.TOP | Graphics.LEFT);

          scratchGraphics.setClip(x + zoomLevel, 0, 1, screenHeight);
          sx++;
          scratchGraphics.drawImage(photo, sx - panX, -panY, Graphics.TOP | Graphics.LEFT);
        }
        sy = 0;

        // The same duplication applied to rows, reading from scratchImage.
        for (int y = 0; y < screenHeight; y++, y += zoomLevel) {

          g.setClip(0, y, screenWidth, zoomLevel);
          g.drawImage(scratchImage, 0, sy, Graphics.TOP | Graphics.LEFT);

          g.setClip(0, y + zoomLevel, screenWidth, 1);
          sy++;
          g.drawImage(scratchImage, 0, sy, Graphics.TOP | Graphics.LEFT);
        }
      } else {
        // Each photo column fills zoomDenom screen columns: x and sx rise together inside a run,
        // and the x-- and sx-- step back so the next run shows the next photo column.
        int zoomDenom = (-(zoomLevel)) + 2;

        sx = 0;
        for (int x = 0; x < screenWidth; x++) {
          for (int i = 0; i < zoomDenom; i++, x++) {
        	  
            scratchGraphics.setClip(x, 0, 1, screenHeight);            
            scratchGraphics.drawImage(photo, sx - panX, -panY, Graphics.TOP | Graphics.LEFT);
            sx++;
          }
          x--;
          sx--;
        }
        sy = 0;
        
        for (int y = 0; y < screenHeight; y++) {

          for (int i = 0; i < zoomDenom; i++, y++) {

            g.setClip(0, y, screenWidth, 1);
            g.drawImage(scratchImage, 0, sy, Graphics.TOP | Graphics.LEFT);
            sy++;
          }
          y--;
          sy--;
        }
      }

      // restore the full-screen clip
      g.setClip(0, 0, screenWidth, screenHeight);

    } catch (Exception unused) {}
  }

  /**
   * Moves one step through the zoom table, stopping at both ends, and sets pan so the photo point
   * at the screen centre stays at the centre.
   */
  private final void changeZoom(boolean zoomIn) {
    
    // In order these give magnification 1, 4/3, 3/2, 2, 3, 4, 5 and 6, so zooming in raises the
    // index.
    byte zoomLevels[] = {0,3,2,1,-1,-2,-3,-4};
    int zoomCount = zoomLevels.length;
    
    if (zoomIn) {
      zoomIndex++;
    } else {
      zoomIndex--;
    }

    if (zoomIndex >= zoomCount) {
      zoomIndex = zoomCount - 1;
    }
    if (zoomIndex < 0) {
      zoomIndex = 0;
    }

    int oldZoom = zoomLevel;
    zoomLevel = zoomLevels[zoomIndex];

    if (zoomLevel == 0) {
      panX = 0;
      panY = 0;
      return;
    }
    // photo point shown at the screen centre before the zoom change
    int panCenterX, panCenterY;
    panCenterX = panCenterY = 0;

    int halfScreenX = screenWidth >> 1;
    int halfScreenY = screenHeight >> 1;

    if (oldZoom == 0) { // take pan values from screen center
      panCenterX = halfScreenX;
      panCenterY = halfScreenY;
    }

    if (oldZoom < 0) { // adjust pan values before zooming
      int z = -oldZoom + 2;

      panCenterX = panX + halfScreenX / z;
      panCenterY = panY + halfScreenY / z;
    }

    if (oldZoom > 0) { // adjust pan value before zooming
      panCenterX = panX + (halfScreenX * oldZoom) / (oldZoom + 1);
      panCenterY = panY + (halfScreenY * oldZoom) / (oldZoom + 1);
    }

    // calculate new pan coordinates

    if (zoomLevel < 0) {
      int z = -zoomLevel + 2;
      panX = panCenterX - halfScreenX / z;
      panY = panCenterY - halfScreenY / z;
    }

    // On a 240 px screen, going from 1:1 to level 3 keeps centre 120 and sets panX to 120 - 360 /
    // 4 = 30.
    if (zoomLevel > 0) {
      panX = panCenterX - (halfScreenX * zoomLevel) / (zoomLevel + 1);
      panY = panCenterY - (halfScreenY * zoomLevel) / (zoomLevel + 1);
    }
  }
}
