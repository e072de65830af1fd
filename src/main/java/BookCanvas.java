/*
 * A J2ME reader screen that draws either a splash screen, a help screen, or one page of book text
 * whose chapter boundaries come from /meta.txt. keyPressed changes the current offset, theme, font
 * or palette and then repaints. paint renders from offset, and the page renderer reports where the
 * page ended; that value becomes nextPageStart, so a repaint must happen between two nextPage
 * calls. The offset and the renderer style are saved to the "bookmarks" record store on each move,
 * and the unlock flag is saved when pressing 7 unlocks the book. A ring buffer of visited offsets
 * lets the reader step back. Until unlocked, the reader cannot leave the chapter it started in.
 */
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class BookCanvas extends Canvas {

	// start offsets of the chapters, read from /meta.txt
	public long [] offsets = new long[0];
	// caller
	private BimpReader reader = null;

	// diagnostic log
	public Vector log = new Vector();
	private boolean showLog = false;

	// splash screen is showing
	boolean showSplash = true;
	// when the splash screen was dismissed
	private long splashDismissTime = 0L;
	private boolean showHelp = false;

	// app state
	private String unlocked = "no";

	private int cacheLimit = 100;
	private int zoomLimit = 100;

	private boolean ready = false;

	// Color palette per theme: {background, text, bar}
	private int[][][] palette = new int[][][] {
		{ { 0, 0, 0 }, { 168, 0, 0 }, { 168, 0, 0 } },
		{ { 255, 255, 255 }, { 0, 0, 0 }, { 255, 128, 64 } },
		{ { 128, 128, 0 }, { 228, 228, 228 }, { 255, 128, 64 } }
	};

	/**
	 * Key 8 cycles fontIndex through these three sizes. The splash and help screens pick entries 0
	 * to 2 directly.
	 */
	private int[] fontSizes = new int[] {
			Font.SIZE_SMALL,
			Font.SIZE_MEDIUM,
			Font.SIZE_LARGE,
		};

	// palette entry edited by the '#' and '*' keys
	private int colorChannel = RGB_RED, colorRow = ELEMENT_BASE;
	private int theme = THEME_DAY,
		fontIndex = 0 // small
		;

	private static int RGB_RED = 0, RGB_GREEN = 1, RGB_BLUE = 2;
	// these are indices into palette.
	private static int ELEMENT_BASE = 0, ELEMENT_TEXT = 1, ELEMENT_BAR = 2;

	private static int THEME_NIGHT = 0, THEME_DAY = 1;

	// UI geometry
	private int scrollBarWidth = 4, progressBarHeight = 4;

	// page state
	private RecordStore bookmarkStore = null;
	private long offset = 0, nextPageStart = 0;

	// fonts
	private Font baseFont = Font.getDefaultFont(),
		textFont = Font.getFont(baseFont.getFace(), baseFont.getStyle(), fontSizes[fontIndex]);

	// key timing, used to speed up palette edits on quick repeats
	private long lastKeyTime = new Date().getTime(),
		keyInterval = 0L;

	// ring buffer of visited page offsets, used by goBack()
	private long [] recentOffsets = new long [] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private int historyIndex = 0;
	final private static int historyLimit = 10;
	/**
	 * Overwrites the oldest entry once the buffer is full. For example, with historyIndex 9 it
	 * writes slot 9 and moves historyIndex to 0.
	 */
	private void recordOffset( long ofs ) {
		recentOffsets[ historyIndex ] = ofs;
		historyIndex = ( historyIndex + 1 ) % historyLimit;
	}
	// fills the whole history with the start of the first readable chapter
	private void resetHistory() {
		// Chapter 1 when unlocked, so offsets needs at least two entries in that case.
		int first = isUnlocked()? 1 : 0;
		for( int i = 0; i < historyLimit; i++ ) {
			recentOffsets[ i ] = offsets[ first ];
		};
	};

	// constructor
	public BookCanvas( BimpReader caller ) {
		reader = caller;
		log.addElement("created");
		// Loaded before the store is read, because resetHistory at the end of the constructor
		// indexes offsets.
		offsets = new PageIndex("/meta.txt").pageOffsets;
		try {
			bookmarkStore = RecordStore.openRecordStore("bookmarks", true);
			// On a new store the three records are added in order, so they get record ids 1, 2 and
			// 3, which writeRecord later overwrites with setRecord.
			if(bookmarkStore.getNumRecords() < 1) {
				// records: 1 = offset, 2 = unlocked, 3 = style
				byte [] offsetBytes = ( "" + offset ).getBytes();
				bookmarkStore.addRecord(offsetBytes, 0, offsetBytes.length);
				byte [] lockBytes = unlocked.getBytes();
				bookmarkStore.addRecord(lockBytes, 0, lockBytes.length);
				bookmarkStore.addRecord(PageRenderer.chapterStartStyle, 0, PageRenderer.chapterStartStyle.length);
			} else {
				// If this parse throws, the catch leaves offset at 0 and unlocked at "no", so the
				// book opens locked at its start.
				offset = Long.parseLong(new String(bookmarkStore.getRecord(1))); 
				unlocked = new String(bookmarkStore.getRecord(2));
				// Restored first, then overridden below for a locked book.
				PageRenderer.setCurrentStyle( bookmarkStore.getRecord( 3 ) );
				// a locked book always starts from the beginning
				if( ! isUnlocked() ) {
					offset = 0;
					PageRenderer.setCurrentStyle( PageRenderer.chapterStartStyle );
				}
			}
			// Closed right away; writeRecord reopens the store for every write.
			bookmarkStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			// Later writes still try to reopen the store, so a failure here does not stop saving.
			bookmarkStore = null;
			System.out.println("RS creation failure");
			e.printStackTrace();
		}
		resetHistory();
	}


	private boolean isUnlocked() {
		return "yes".equals( unlocked );
	};
	private void saveState() {
		// Record 2, the unlock flag, is written only by the unlock path in keyPressed.
		writeRecord( 1, "" + offset );
		writeRecord( 3, new String( PageRenderer.currentStyle() ) );
	};

	private void writeRecord( int index, String str ) {
		try {
			bookmarkStore = RecordStore.openRecordStore("bookmarks", true);
			byte [] bytes = str.getBytes();
			// setRecord needs the record to exist, which the constructor ensures for ids 1 to 3.
			bookmarkStore.setRecord( index, bytes, 0, bytes.length );
			bookmarkStore.closeRecordStore();
		} catch (Exception e) {
			try {
				// Any error from this cleanup close, including on a null store, is swallowed.
				bookmarkStore.closeRecordStore();
			} catch (Exception ex) {
			}
			bookmarkStore = null;
			System.out.println("RS setting failure");
			e.printStackTrace();
		}

	}

	/**
	 * Steps historyIndex back onto the current page's slot, then reads the slot before it. For
	 * example, from a fresh history with historyIndex 0, one nextPage writes slot 0 and sets the
	 * index to 1; goBack sets it to 0 and reads slot 9, the chapter start from resetHistory. The
	 * offset is not recorded again, so the next forward move overwrites slot 0. popStyle is called
	 * here in step with the pushStyle of each forward move.
	 */
	private void goBack() {
	historyIndex = ( historyIndex + historyLimit - 1 ) % historyLimit;
  PageRenderer.popStyle();
	offset = recentOffsets[ ( historyIndex + historyLimit - 1 ) % historyLimit ];
	saveState();
};

	private void toggleHelp() {
		showHelp = ! showHelp;
	}

	public final void dismissSplash() {
		showSplash = false;
		// remembered so that unlocking can require a wait after the splash screen
		splashDismissTime = new Date().getTime();
	}

	private void nextPage() {
		// Uses nextPageStart from the last paint, not a freshly computed value.
		int nextPageChapter = findChapter( nextPageStart );
		int pageChapter = findChapter( offset );
		if( ( ! isUnlocked() )
			&& ( nextPageChapter != pageChapter ) ) {
			// a locked book stays within its chapter
			return;
		}
		// An unlocked book never shows chapter 0: leaving it lands on the start of chapter 1.
		if( isUnlocked() && ( nextPageChapter == 0 ) ) {
			nextPageStart = offsets[ 1 ];
		};
		offset = nextPageStart;
		recordOffset( offset );
		// true tells the renderer the page starts a new chapter.
		PageRenderer.pushStyle(nextPageChapter != pageChapter);
		saveState();
	}

	// chapter 0 is skipped; wraps around to the last chapter
	private void previousChapter() {
		if( ! isUnlocked() ) return;
		int chapter = findChapter( offset );
    int targetChapter;
		// Example with five offsets, meaning chapters 0 to 3: chapter 3 gives (4+2)%4 = 2, and
		// chapter 1 gives 0, which is replaced by 3, the last chapter.
		if( ( targetChapter = ( offsets.length - 1 + chapter - 1 ) % ( offsets.length - 1 ) ) == 0 ) {
			targetChapter = offsets.length - 2;
		};
		offset = offsets[ targetChapter ];
		recordOffset( offset );
		PageRenderer.pushStyle( true );
		saveState();
	}

	// chapter 0 is skipped; wraps around to the first chapter
	private void nextChapter() {
		if( ! isUnlocked() ) return;
		int chapter = findChapter( offset );
    int targetChapter;
		// Example with five offsets: chapter 2 gives 3, and chapter 3 gives 4%4 = 0, which is
		// replaced by 1.
		if( ( targetChapter = ( chapter + 1 ) % ( offsets.length - 1 ) ) == 0 ) {
			targetChapter = 1;
		};
		offset = offsets[ targetChapter ];
		recordOffset( offset );
		PageRenderer.pushStyle( true );
		saveState();
	}

	private void stopReader() {
		if( reader != null ) {
			reader.quit();
		}
	};

	protected final void hideNotify() {
	}

	protected final void showNotify() {
	}

	protected final void keyPressed( int keyCode ) {
		// Measured before any early exit, so even a key that only dismisses the splash counts for
		// the next interval.
		long now = new Date().getTime();
		keyInterval = now - lastKeyTime;
		lastKeyTime = now;
	// Key 0 quits even while the splash or help screen is showing. Otherwise those screens consume
	// the first key press.
	if( keyCode == Canvas.KEY_NUM0 ) {
		stopReader();
	} else if( showSplash ) {
		dismissSplash();
	} else if( showHelp ) {
		toggleHelp();
	} else {
		// 7, more than 3 seconds after the splash screen, unlocks the book;
		// on an unlocked book it shows the help screen instead
		if( ( keyCode == Canvas.KEY_NUM7 ) && ( splashDismissTime != 0 ) && ( (new Date().getTime()) - splashDismissTime > 3000 ) ) {
        // An unlocked 7 returns here, so it skips the switch below.
        if( isUnlocked() ) {
          toggleHelp();
          repaint();
          return;
        }
			unlocked = "yes";
			writeRecord( 2, unlocked );
      // Must run after unlocked is set, so the history is filled with chapter 1 rather than
      // chapter 0.
      resetHistory();
			offset = offsets[ 1 ];
				PageRenderer.setCurrentStyle(PageRenderer.chapterStartStyle);
			saveState();
		}
        switch( keyCode ) {
		case Canvas.KEY_NUM7: {
			colorChannel = RGB_RED;
      break;
		}
		case Canvas.KEY_NUM8: {
			// Cycles 0, 1, 2, 0.
			fontIndex += 1; fontIndex = fontIndex % fontSizes.length;
			textFont =
				Font.getFont(baseFont.getFace(),
										 baseFont.getStyle(),
										 fontSizes[fontIndex]
					);
			break;
		}
      // palette editing, in bigger steps on quick repeats
		case Canvas.KEY_POUND: {
			// Example: 250 raised within a second of the last key becomes 270 and is clamped to
			// 255; a slower press adds 1.
			palette[theme][colorRow][colorChannel] +=
				(keyInterval < 1000L)? 20 : 1;
			palette[theme][colorRow][colorChannel] =
				Math.min(Math.max(palette[theme][colorRow][colorChannel], 0), 255);
      break;
    }
		case Canvas.KEY_STAR: {
			palette[theme][colorRow][colorChannel] -=
				(keyInterval < 1000L)? 20 : 1;
				palette[theme][colorRow][colorChannel] =
				Math.min(Math.max(palette[theme][colorRow][colorChannel], 0), 255);
      break;
		}
		case Canvas.KEY_NUM0: {
			stopReader();
			break;
		}
		case Canvas.KEY_NUM2: {
			previousChapter();
      break;
		}
		case Canvas.KEY_NUM1: {
				nextPage();
				break;
		}
		case Canvas.KEY_NUM3: {
				nextChapter();
			break;
		}
		case Canvas.KEY_NUM4: {
				goBack();
			break;
		}
		case Canvas.KEY_NUM5: {
				theme = THEME_DAY;
			break;
		}
      case Canvas.KEY_NUM9: {
        showLog = ! showLog;
        break;
      }
		case Canvas.KEY_NUM6: {
			theme = THEME_NIGHT; break;
		}
		default: {
      // Number keys are matched above first, so game actions only apply to other key codes.
      switch( getGameAction( keyCode ) ) {
      case RIGHT: nextChapter(); break;
      case LEFT: previousChapter(); break;
      case DOWN: nextPage(); break;
      case UP: goBack(); break;
      case GAME_A:
      case GAME_B:
      case GAME_C:
      case GAME_D: break;
      // any other key shows the help screen
      default: toggleHelp();
      }
			break;
		} }
		}
		// Needed after every handled key so paint recomputes nextPageStart for the new offset.
		repaint();
	}

	// paint
  public final void paint(Graphics g) {
    if( showSplash ) {
      String splash = "ExampleReader";
      g.setColor( 0xff, 0x80, 0x40 );
      g.fillRect( 0, 0, getWidth(), getHeight() );
      Font splashFont = Font.getFont( baseFont.getFace(),
                     Font.STYLE_BOLD,
                     fontSizes[2] );
      int spareWidth;
      // fall back to smaller fonts until the name fits
      if( ( spareWidth = getWidth() - splashFont.stringWidth( splash ) )
        < 0 ) {
        splashFont = Font.getFont( baseFont.getFace(),
                       Font.STYLE_BOLD,
                       fontSizes[ 1 ] );
        spareWidth =
            getWidth() - splashFont.stringWidth( splash );
      };
      if( spareWidth
        < 0 ) {
        splashFont = Font.getFont( baseFont.getFace(),
                       Font.STYLE_BOLD,
                       fontSizes[ 0 ] );
        spareWidth =
            getWidth() - splashFont.stringWidth( splash );
      }
      g.setColor( 0xff, 0xff, 0xff );
      g.setFont( splashFont );
      g.drawString( "www.", spareWidth / 2,
              getHeight() / 3 - splashFont.getHeight(),
              Graphics.TOP | Graphics.LEFT );
      g.drawString( splash, spareWidth / 2,
              getHeight() / 3,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( ".example", spareWidth / 2
              + splashFont.stringWidth( splash )
              - splashFont.stringWidth( ".example" ),
              getHeight() / 3
              + splashFont.getHeight(),
              Graphics.TOP | Graphics.LEFT );
      return;
    } else if( showHelp ) {
      String helpTitle = "Help";
      g.setColor( 0xff, 0x80, 0x40 );
      g.fillRect( 0, 0, getWidth(), getHeight() );
      int helpHeight = 0;
      Font smallBoldFont = Font.getFont( baseFont.getFace(),
                     Font.STYLE_BOLD,
                     fontSizes[ 0 ] );
      Font largeFont = Font.getFont( baseFont.getFace(),
                     baseFont.getStyle(),
                     fontSizes[ 2 ] );
      int helpWidth = getWidth() - largeFont.stringWidth( helpTitle );
      g.setColor( 0xff, 0xff, 0xff );
      // title only if the whole help fits on the screen
      if( ( largeFont.getHeight() * 3 + smallBoldFont.getHeight() * 8 )
        < getHeight() ) {
        g.setFont( largeFont );
        helpHeight = largeFont.getHeight();
        g.drawString( helpTitle, helpWidth / 2,
                helpHeight,
                Graphics.TOP | Graphics.LEFT );
        helpHeight *= 3;
      }
      Font smallFont =  Font.getFont( baseFont.getFace(),
                      baseFont.getStyle(),
                      fontSizes[ 0 ] );
      g.setFont( smallFont );
      // key bindings
      helpWidth = smallFont.stringWidth("  hangup, 0 " );
      // The rows are drawn out of order; their vertical slots are 0 stop, 1 previous chapter, 2
      // next chapter, 3 next page, 4 back, 5 font, 6 day, 7 night.
      g.drawString( "  hangup, 0",
              0, helpHeight,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( ": stops the book",
              helpWidth, helpHeight,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( "  down, 1",
              0, helpHeight
              + smallFont.getHeight() * 3,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( ": next page",
              helpWidth, helpHeight
              + smallFont.getHeight() * 3,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( "  left, 2",
              0, helpHeight + smallFont.getHeight(),
              Graphics.TOP | Graphics.LEFT );
      g.drawString( ": previous chapter",
              helpWidth, helpHeight
              + smallFont.getHeight(),
              Graphics.TOP | Graphics.LEFT );
      g.drawString( "  right, 3",
              0, helpHeight
              + smallFont.getHeight() * 2,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( ": next chapter",
              helpWidth, helpHeight
              + smallFont.getHeight() * 2,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( "  up, 4",
              0, helpHeight
              + smallFont.getHeight() * 4,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( ": back",
              helpWidth, helpHeight
              + smallFont.getHeight() * 4,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( "  8",
              0, helpHeight
              + smallFont.getHeight() * 5,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( ": cycle font size",
              helpWidth, helpHeight
              + smallFont.getHeight() * 5,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( "  5",
              0, helpHeight
              + smallFont.getHeight() * 6,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( ": day mode",
              helpWidth, helpHeight
              + smallFont.getHeight() * 6,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( "  6",
              0, helpHeight
              + smallFont.getHeight() * 7,
              Graphics.TOP | Graphics.LEFT );
      g.drawString( ": night mode",
              helpWidth, helpHeight
              + smallFont.getHeight() * 7,
              Graphics.TOP | Graphics.LEFT );
      return;
	};
    // keep only the last log entry from before this paint
    Vector logHistory = log;
    log = new Vector();
	  // lastElement needs a non-empty vector; the constructor's "created" entry and the entries
	  // added on each paint keep it non-empty.
	  log.addElement( logHistory.lastElement() );
    // background
    g.setColor( palette[theme][ELEMENT_BASE][RGB_RED],
              palette[theme][ELEMENT_BASE][RGB_GREEN],
              palette[theme][ELEMENT_BASE][RGB_BLUE] );
    g.fillRect(0, 0, getWidth(), getHeight());
    // page text
    g.setColor( palette[theme][ELEMENT_TEXT][RGB_RED],
              palette[theme][ELEMENT_TEXT][RGB_GREEN],
              palette[theme][ELEMENT_TEXT][RGB_BLUE] );
    PageRenderer renderer = new PageRenderer();
    int chapterIndex = findChapter(offset);
    // The chapter's end bounds the page, so a page never runs into the next chapter.
    renderer.endOff = offsets[ chapterIndex+1 ];
    log.addElement("" + offset + " in c[" + chapterIndex + "] to " + renderer.endOff);
    renderer.renderPage(offset, offsets[ chapterIndex+1 ]-1, this, g, textFont);
    // This is the only place nextPageStart is set; nextPage and the scroll bar below both depend
    // on it.
    nextPageStart = renderer.nextPageStart;
    log.addElement("vPS" +offset + " vPE" + nextPageStart);

    // position of the page within its chapter, along the right edge
    int fullSpan =
      getHeight() - scrollBarWidth,
			barEnd, barStart, barLength;
    g.setColor( palette[theme][ELEMENT_BAR][RGB_RED],
              palette[theme][ELEMENT_BAR][RGB_GREEN],
              palette[theme][ELEMENT_BAR][RGB_BLUE] );
    long chapterStart = offsets[ chapterIndex ],
		chapterEnd = offsets[ chapterIndex+1 ],
		chapterSpan = chapterEnd - chapterStart;
		log.addElement("vS" + chapterStart + " vE" + chapterEnd + " vEx" + chapterSpan);
    // Multiplied in long before dividing. Example: chapter 1000 to 3000, height 320 so fullSpan
    // 316, page 1500 to 1800: start 500*316/2000 = 79, end 126, length 47. Consecutive offsets
    // must differ, since chapterSpan is a divisor.
    barStart = Math.max(0, (int)((offset - chapterStart) * fullSpan/chapterSpan) );
    barEnd = (int)((nextPageStart - chapterStart) * fullSpan/chapterSpan);
    // At least 2 px, so a short page still shows a mark.
    barLength = Math.max(barEnd - barStart, 2);
    g.fillRect( getWidth()-scrollBarWidth, barStart, scrollBarWidth, barLength);

    // position of the chapter within the book, along the bottom edge
    int fullWidth = getWidth() - progressBarHeight;
    g.setColor( palette[theme][ELEMENT_BAR][RGB_RED],
				palette[theme][ELEMENT_BAR][RGB_GREEN],
				palette[theme][ELEMENT_BAR][RGB_BLUE] );
    long bookStart = offsets[ 0 ],
		bookEnd = offsets[ offsets.length-1 ],
		bookSpan = bookEnd - bookStart;
    // Example: book 0 to 10000, chapter 1000 to 3000, width 240 so fullWidth 236: the bar runs
    // from 23 to 70.
    barStart = (int)((chapterStart - bookStart) * fullWidth/bookSpan);
    barEnd = (int)((chapterEnd - bookStart) * fullWidth/bookSpan);
    barLength = Math.max(barEnd - barStart, 2);
    g.fillRect( barStart, getHeight()-progressBarHeight, barLength, progressBarHeight );

	// diagnostic log overlay
	if( showLog ) {
    int logX = 20, logY=logX;
	g.setColor( palette[theme][ELEMENT_TEXT][RGB_RED],
		    palette[theme][ELEMENT_TEXT][RGB_GREEN],
		    palette[theme][ELEMENT_TEXT][RGB_BLUE] );
	// A fixed 136 by 160 box drawn in the text colour, with the entries drawn in the background
	// colour on top of it.
	g.fillRect( 20, 20, 136, 160 );
	g.setColor( palette[theme][ELEMENT_BASE][RGB_RED],
		    palette[theme][ELEMENT_BASE][RGB_GREEN],
		    palette[theme][ELEMENT_BASE][RGB_BLUE] );
	for( Enumeration en = log.elements();
		 en.hasMoreElements(); ) {
	    g.drawString( (String)(en.nextElement()),
			  logX, logY, Graphics.TOP|Graphics.LEFT);
	    logY += textFont.getHeight();
	}
	}
    }

	// index of the chapter containing the given offset
	public final int findChapter(long pageStartOffset) {
		int chapter = 0;
		// Example with offsets {0,100,500,900}: 150 gives 1, 500 gives 2, 900 or more gives 3, the
		// last index. An offset below offsets[0] gives 0.
		while(chapter < offsets.length-1 && pageStartOffset >= offsets[chapter]) {
			if( pageStartOffset < offsets[ chapter+1 ] ) break;
			chapter++;
		}
		return chapter;
	}

}
