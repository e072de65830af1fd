import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The PageRenderer lays out and draws one page of text.
 * The first section of the file contains all of the code to read data from the input
 * stream, the next section contains the code to push and pop text styles using 
 * the style stack, and the last section contains the layout and rendering code.
 */

public final class PageRenderer
{
    /**
     * Counts characters read from the current chapter file, including the lookahead held in
     * currentChar and any skipped '\r'.
     */
    private long charCount = 0;
    private long tokenStart = 0;
    private long pageEnd = 0;
    /**
     * An absolute offset, set only at the end of renderPage.
     */
    public long nextPageStart = 0;
    public long endOff = 0;
    
    
    private char currentChar;
    private String token = "";
    private String resourcePath = "/1984_2.9a.txt";
    private InputStream stream;
    private InputStreamReader reader;
    private boolean endOfText = false;
    
    //Paragraph layout styles
    static byte ALIGN_LEFT = 0;
    static byte ALIGN_RIGHT = 1;
    static byte ALIGN_CENTER = 2;
    /**
     * SLOT_FLAGS layout: bits 0-1 list type, bit 2 paragraph spacing, bits 3-5 indent (0..7), bit
     * 6 new paragraph. Bullet, indent 3 and spacing give 1|24|4 = 29.
     */
    static byte LIST_TYPE_MASK = 3; //bits 0 & 1
    static byte LIST_NONE = 0;
    static byte LIST_BULLET = 1; //bit 0 set
    static byte LIST_ORDERED = 2; //bit 1 set
    static byte PARAGRAPH_SPACING = 4; //bit 2 set		    
    private static byte DEFAULT_STYLE = (byte)(0 | PARAGRAPH_SPACING);
    static byte INDENT_MASK = 7 << 3; //bits 3,4,5
    static byte INDENT_SHIFT = 3;
    static byte NEW_PARAGRAPH = (byte)(1 << 6); //bit 6 set
    /**
     * styleStack is a ring of 10 static slots shared by every renderer. Pushing past 10 overwrites
     * the oldest slot, and popping never underflows.
     */
    private static int currentSlot = 0;
    private static byte[][] styleStack = {
        {ALIGN_LEFT,0,0,0,0,DEFAULT_STYLE},
        {ALIGN_LEFT,0,0,0,0,DEFAULT_STYLE},
        {ALIGN_LEFT,0,0,0,0,DEFAULT_STYLE},
        {ALIGN_LEFT,0,0,0,0,DEFAULT_STYLE},
        {ALIGN_LEFT,0,0,0,0,DEFAULT_STYLE},
        {ALIGN_LEFT,0,0,0,0,DEFAULT_STYLE},
        {ALIGN_LEFT,0,0,0,0,DEFAULT_STYLE},
        {ALIGN_LEFT,0,0,0,0,DEFAULT_STYLE},
        {ALIGN_LEFT,0,0,0,0,DEFAULT_STYLE},
        {ALIGN_LEFT,0,0,0,0,DEFAULT_STYLE}
    };
    
    /**
     * defaultStyle is the style at the start of the line being laid out, and drawLine moves it
     * forward. currentStyle follows tags while measuring, and each line starts from a copy of
     * defaultStyle.
     */
    static byte defaultStyle[] = {ALIGN_LEFT,0,0,0,0,DEFAULT_STYLE};
	static byte currentStyle[] = {ALIGN_LEFT,0,0,0,0,DEFAULT_STYLE};
	static byte chapterStartStyle[] = {ALIGN_LEFT,0,0,0,0,DEFAULT_STYLE};
    
    //array index for each style setting
    static int SLOT_ALIGN = 0;
    static int SLOT_FONT_STYLE = 1; 
    static int SLOT_FONT_SIZE = 2;
    static int SLOT_LEFT_MARGIN = 3;
    static int SLOT_RIGHT_MARGIN = 4;
    static int SLOT_FLAGS = 5;

    
    /**
     * Set by layoutPage; fontFor takes the face and base size from it.
     */
    static Font currentFont;
    static int DEFAULT_FONT_SIZE = 8;   
    int yOffset = 0;
  
    
    public final void renderPage(long pageStart, long pageEnd, BookCanvas b, Graphics g,Font f) {
        try {
            int chapter = b.findChapter(pageStart);
            resourcePath = "/" + chapter + ".txt";
            stream = "".getClass().getResourceAsStream(resourcePath);
            // ISO-8859-1 maps each byte to one char, so character counts equal byte offsets in the
            // chapter file.
            reader = new InputStreamReader(stream,"ISO-8859-1");
            endOfText = false;
            long offsetInFile = pageStart - b.offsets[chapter];
            // Stored page ends already count the lookahead char, so stepping back one makes the
            // first advance() read it again. A page that broke before the token at index 40 is
            // stored as 41, and reading resumes at 40.
            if (offsetInFile>0) offsetInFile--;
            charCount = reader.skip(offsetInFile);
            b.log.addElement("*"+b.offsets[chapter]+"="+offsetInFile+"->"+charCount);
            int tries=0;
            // skip may stop short, so retry up to 1000 times. charCount keeps the real count, so
            // positions stay right even if this gives up, which is only logged.
            while ((tries<1000)&&(charCount!=offsetInFile)) {
                long diff=reader.skip(offsetInFile-charCount);
                tries++;
                charCount+=diff;
            }
            if (tries==1000) {
                b.log.addElement("* !"+tries+"=>"+offsetInFile+"->"+charCount);
            }
            
            // If no line gets drawn, pageEnd stays at the skip point.
            tokenStart = charCount;
            this.pageEnd = charCount;
            
            //first scan in preps first token
            advance();
            // readToken expects currentChar already loaded, hence the advance() first.
            readToken();
            String preFormattingMessage = "["+token+"]";
            // True only when the input ran out with nothing left to draw, which is treated as the
            // end of the chapter.
            boolean chapterBreak = layoutPage(b, g, f);
            preFormattingMessage += "..." + "["+token+"]"+this.pageEnd;

            b.log.addElement(preFormattingMessage); 
            
            // Adds the chapter's base to turn the file-relative pageEnd into an absolute offset.
            nextPageStart = this.pageEnd+b.offsets[chapter];
            if (chapterBreak) {
                // Modulo offsets.length-1 wraps: with 4 offsets, chapter 2 is followed by chapter
                // 0.
                nextPageStart = b.offsets[((chapter + 1) % (b.offsets.length - 1))];    
            }   
        }
        catch(Exception t) {
            // nextPageStart keeps its earlier value when an exception lands here.
            t.printStackTrace();
        }
        finally {
            try {
                reader.close();
            }
            catch(Exception t) {
            }
        }
        
    }
    
    private static boolean isSpace(char c) {
        return (c == ' ');
    }
    
    //read a single character, setting endOfText when the input runs out
    private void readChar() {
        try {
            char[] b  = new char[1];
            // At end of input, currentChar keeps its last value and charCount does not move.
            endOfText = (-1 == reader.read(b,0,1));
            if (!endOfText) {
                charCount+=1;
                currentChar = b[0];
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }
    
    //read the next character, skipping a single \r
    private void advance(){
        readChar();
        // The skipped '\r' is still counted, so offsets match the file.
        if (currentChar == '\r') {
            readChar();
        }
        
    }
    
    //chug through the input a single word, space, newline or tag at a time
    private void readToken() {
        // Tokens are "" at end of input, " " for a run of spaces, "\n", or a word or tag. On
        // return, currentChar holds the first character after the token.
        tokenStart=charCount;
        token = "";
        if (endOfText) {
            return;
        }
        if (isSpace(currentChar)) {
            //collapse multiple concurrent white spaces down to one white space
            do {
                advance();
            }
            while ((!endOfText) && (isSpace(currentChar)));
            token = " ";
            return;
        }
        if (currentChar == '\n') {
            token = "\n";
            advance();
            return;
        }
        
        boolean markup = (currentChar=='<');
        boolean closed = false;
        boolean special = false;
        StringBuffer accum = new StringBuffer();
        do {
            accum.append(currentChar);
            
            if (markup) {
                if (!closed&&currentChar=='>') {
                    closed=true;
                }
            }
            
            
            advance();
            
            
            
            // A tag token ends after its first '>' unless another '>' follows, and a tag
            // containing a space is split there. "<b>word" gives "<b>" then "word".
            special = closed&&(currentChar!='>');
            
            //read text up to a newline, a space or the start of a tag as a single token
        } while (!endOfText&&(currentChar!='\n')&&!isSpace(currentChar)&&currentChar!='<'&&!special);
        token = accum.toString();
        
    }
    
    
    //THIS IS THE LAYOUT/RENDERING CODE******************************************************************************
    
    static byte[] currentStyle() {
        // Returns the live slot, not a copy.
        return styleStack[currentSlot];
    }
	
    static void setCurrentStyle(byte[] style) {
        System.arraycopy(style,0,styleStack[currentSlot],0,styleStack[currentSlot].length);
    }
    
    public static void pushStyle(boolean newChapter) {
        currentSlot = (currentSlot + 1) % 10;
        System.arraycopy((newChapter)?chapterStartStyle:defaultStyle,0,styleStack[currentSlot],0,styleStack[currentSlot].length);
        
    }
    
    public static void popStyle() {
        // Adding 9 mod 10 steps back without going negative, so slot 0 goes to 9.
        currentSlot = (currentSlot + (10 - 1)) % 10;	
    }
    
    public static int marginPixels(byte marginChars) {
        // 4 px plus 6 px per character: 2 chars give 16 px, and the clamp of 10 gives 64 px.
        return 4 + (marginChars * 6);
    }
    
    private boolean layoutPage(BookCanvas b, Graphics g, Font defaultFont) {
        // The saved slot becomes the starting style of the page's first line.
        System.arraycopy(styleStack[currentSlot],0,defaultStyle,0,styleStack[currentSlot].length);
        currentFont = defaultFont;
        LayoutItem.resetLine();
        
        String logPrefix = "<";
        
        //only drawn lines count towards the limit
        int i=0;
        // i rises only when a line wraps; lines ended by a newline don't count. An empty token
        // means end of input.
        while (i<1000&&!token.equals("")){
            boolean endOfLine = "\n".equals(token);
            
            //DON'T render whitespace at the begining of lines, but other than that, render whitespace AS SPACES
            if (" ".equals(token)&&(LayoutItem.lineItems.size()==0)) {
                readToken();
                continue;
            }
            
            
            // Measured in the current layout style. The fit test below repeats the marginPixels
            // sums: at width 176 with no margins, an item fits while line width plus item width is
            // at most 168.
            LayoutItem nextItem = new LayoutItem(token);
            
            //does the item fit within the margins?
            boolean nextFitsOnLine = (4 + (currentStyle[SLOT_LEFT_MARGIN] * 6) + LayoutItem.lineMetrics.width + nextItem.width)<=(b.getWidth()-(4 + (currentStyle[SLOT_RIGHT_MARGIN] * 6)));
            
            if (LayoutItem.lineItems.size()==0){
                //if even a single item will not fit on the line with margins, split the item
                if (!nextFitsOnLine) {
                    
                    
                    // Only an over-wide item that starts a line is split. lost is the overflow in
                    // pixels, and limit guesses the cut from average char width, then steps down
                    // until it fits. For 20 chars of 200 px at width 176: lost 32, target 168,
                    // limit 16.
                    int lost = 4 + (currentStyle[SLOT_LEFT_MARGIN] * 6) + LayoutItem.lineMetrics.width + nextItem.width - (b.getWidth()-(4 + (currentStyle[SLOT_RIGHT_MARGIN] * 6)));
                    
                    int target = nextItem.width-lost;
                    int limit = (target*token.length())/nextItem.width;
                    LayoutItem fittingPart = new LayoutItem(token.substring(0,limit));
                    
                    boolean foundFit = 0>=(4 + (currentStyle[SLOT_LEFT_MARGIN] * 6) + LayoutItem.lineMetrics.width + fittingPart.width -
                    (b.getWidth()-(4 + (currentStyle[SLOT_RIGHT_MARGIN] * 6))));
                    
                    
                    while (!foundFit) {
                        limit--;
                        fittingPart = new LayoutItem(token.substring(0,limit));
                        foundFit = 0>=(4 + (currentStyle[SLOT_LEFT_MARGIN] * 6) + LayoutItem.lineMetrics.width + fittingPart.width -
                        (b.getWidth()-(4 + (currentStyle[SLOT_RIGHT_MARGIN] * 6))));
                    }
                    
                    String rest = token.substring(limit);
                    LayoutItem.addItem(fittingPart);
                    
                    // The rest becomes the current token without reading input, so it is laid out
                    // next.
                    token = rest;
                    continue;
                }
                
            }
            
            
            // Tags have zero width, so they always go on the line.
            if (!endOfLine && (nextItem.isTag || nextFitsOnLine)) {
                LayoutItem.addItem(nextItem);
                readToken(); 
            }
            else {
                if (endOfLine){
                    
                    // An empty line adds one extra font height of paragraph spacing, never at the
                    // top of the page.
                    if (LayoutItem.lineMetrics.width==0&&yOffset!=0&&(currentStyle[SLOT_FLAGS]&PARAGRAPH_SPACING)>0){
                        yOffset+=defaultFont.getHeight();
                    }
                    
                    // Set on currentStyle before drawLine so drawLine carries it into defaultStyle
                    // for the next line.
                    LayoutItem.setParagraph(true,currentStyle);//the next line starts a new paragraph
                    
                    // When the page is full, return without drawing; pageEnd still marks the end
                    // of the last drawn line.
                    if (yOffset+LayoutItem.lineMetrics.height>=b.getHeight()) {
                        
                        // Items still on the line start the next page, even when input has run out.
                        return endOfText&&LayoutItem.lineItems.size()==0;
                    }
                    
                    LayoutItem.drawLine(g, b, this);
                    // charCount already includes the char after the newline, which under the
                    // plus-one convention ends the page just past the newline.
                    pageEnd = charCount;
                    
                    readToken();
                }
                else {
                    if (
                    (yOffset + LayoutItem.lineMetrics.height>=b.getHeight())
                    ) {
                        b.log.addElement(logPrefix+">");
                        // The line and the token that didn't fit start the next page.
                        return false;
                    }
                    
                    LayoutItem.drawLine(g, b, this);
                    
                    // The token that didn't fit is not consumed. It is retried on the fresh line,
                    // or starts the next page.
                    pageEnd = tokenStart;
                    i++;
                    
                }
                
            }
            
        }
        
        // Input ran out with a line still undrawn: draw it, or start the next page with it.
        if (LayoutItem.lineItems.size()>0) {
            if (yOffset+LayoutItem.lineMetrics.height>=b.getHeight()) {
                return false;
            }
            LayoutItem.drawLine(g, b, this);
        }
        
        b.log.addElement(logPrefix+"]"+pageEnd);
        
        return endOfText;
        
    }
    
}
