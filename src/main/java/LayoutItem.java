import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One word, space, tag or image on a line. The statics hold the single line being built: its
 * items, plus the summed width and tallest height in lineMetrics.
 */
final class LayoutItem {
    int width;
    int height;
    private String text;

    private boolean isImage = false;
    boolean isTag = false;

    //layout item statics

    static LayoutItem lineMetrics = new LayoutItem();

    static Vector lineItems = new Vector();

	LayoutItem() {

	}
	
	LayoutItem(String contents) {
		// "<img=NAME>" keeps NAME as the image resource, so "<img=/a.png>" gives "/a.png". If
		// loading fails, width and height stay 0.
		if (contents.startsWith("<img=")){
			this.text = contents.substring(5,contents.length()-1);
			isImage = true;
			try {
				Image image = Image.createImage(text);
				width=image.getWidth();
				height=image.getHeight();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {	
			
			String tag = contents;
			
			boolean found = false;
			// Only text of 3 or more chars wrapped in '<' and '>' is checked, with one leading '/'
			// stripped, so "</b>" is tested as "b". Unlisted tags are measured and drawn as text.
			if (tag.length()>=3 && tag.charAt(0)=='<' && tag.charAt(tag.length()-1)=='>') {
				int offset = (tag.charAt(1)=='/')?2:1;
				tag = tag.substring(offset,tag.length()-1);
				
				//check for known style tags
				found = ("p{".equals(tag)||"}p".equals(tag)); //paragraph start and end markers are tags too
				if (!found&&tag.length()>0) {
					char c = tag.charAt(0);
					if (tag.length()==1&&(c=='b'||c=='i'||c=='u'||c=='h'||c=='r'||c=='c'||c=='p'||c=='l')) {
						found = true;
					}
					else {
						found = tag.startsWith("pi")||
						tag.startsWith("po")||
						tag.startsWith("ps")||
						tag.startsWith("ps0")||
						tag.startsWith("l+")||
						tag.startsWith("l-")||
						tag.startsWith("r+")||
						tag.startsWith("r-");
					}
				}
			}
			if (found) {
				// Tags keep zero width and height, so they never change the line size.
				isTag = true;
				this.text = contents;
				//have style information and not font metrics so return
				return;
			}
			else {				
				//do font metrics lookup OK
				this.text = contents;

				// Measured with currentStyle, which already holds tags placed earlier on this
				// line.
				Font f = fontFor(PageRenderer.currentStyle);
				width= f.stringWidth(text);
				height = f.getHeight();
			}			
		}
	}
	
	private static void appendItem(LayoutItem item) {
        lineItems.addElement(item);
        if  (item.isTag) {
            // Applying the tag now makes later items on the line measure in the new style.
            applyTag(item.text,PageRenderer.currentStyle);
        }
        
	    lineMetrics.width += item.width;
	    
	    //record the highest height of anything on this line
	    lineMetrics.height = Math.max(lineMetrics.height,item.height);
	}
	
	//prepend padding for list items at the start of a line
	static void addItem(LayoutItem item) {
		// Runs only at the start of a left-aligned line, with flags as they stand before item is
		// applied. A bullet list pads a paragraph's first line, and an ordered list pads the other
		// lines. The spacer is 12 px per indent step (indent 2 gives 24 px), and its null text
		// draws nothing.
		if ((lineItems.size()==0)&&(PageRenderer.currentStyle[PageRenderer.SLOT_ALIGN]==PageRenderer.ALIGN_LEFT)) {
			if (
			(isParagraph(PageRenderer.currentStyle)&&(PageRenderer.currentStyle[PageRenderer.SLOT_FLAGS]&PageRenderer.LIST_TYPE_MASK)==PageRenderer.LIST_BULLET)
			||(!isParagraph(PageRenderer.currentStyle)&&(PageRenderer.currentStyle[PageRenderer.SLOT_FLAGS]&PageRenderer.LIST_TYPE_MASK)==PageRenderer.LIST_ORDERED)
			){
				LayoutItem marker = new LayoutItem();
				marker.width = 12;
	            
				marker.width= (marker.width * ((PageRenderer.currentStyle[PageRenderer.SLOT_FLAGS]&PageRenderer.INDENT_MASK)>>PageRenderer.INDENT_SHIFT));
				
	            appendItem(marker);
		    }
	        //consume any paragraph start flag at the start of the line
	        if (isParagraph(PageRenderer.currentStyle)) {
	        
				// Clears the flag once the line has its first item, so following lines don't
				// inherit it.
				setParagraph(false,PageRenderer.currentStyle);
	        }
		}
		appendItem(item);
	}
	

	
	static void drawLine(Graphics g, BookCanvas b, PageRenderer target) {
		// drawLine resets the line and the current style when it is done
		setParagraph(isParagraph(PageRenderer.currentStyle),PageRenderer.defaultStyle);
		g.setFont(fontFor(PageRenderer.defaultStyle));
			
		//PARSE THE LINE FOR LAYOUT CALCULATIONS
		int xOffset = 0;
		boolean lineStartSet = false;
        
		for (int i=0;i<lineItems.size();i++) {
            LayoutItem current = (LayoutItem)lineItems.elementAt(i);
            if (current.isTag) {                          
				// Replaying tags on defaultStyle switches fonts mid-line and leaves it as the
				// style at line end.
				applyTag(current.text,PageRenderer.defaultStyle);
				g.setFont(fontFor(PageRenderer.defaultStyle));				
				continue;
			}
            
			// Start x is fixed at the first non-tag item, so alignment tags before it apply to
			// this line. At width 176 with no margins, a 100 px line starts at 72 right-aligned
			// and 38 centered.
			if (!lineStartSet) {
				lineStartSet = true;
				xOffset = PageRenderer.marginPixels(PageRenderer.defaultStyle[PageRenderer.SLOT_LEFT_MARGIN]);
				if (PageRenderer.defaultStyle[PageRenderer.SLOT_ALIGN]==PageRenderer.ALIGN_RIGHT)  {
					xOffset = b.getWidth() - (PageRenderer.marginPixels(PageRenderer.defaultStyle[PageRenderer.SLOT_RIGHT_MARGIN]))-lineMetrics.width;
				}
				if (PageRenderer.defaultStyle[PageRenderer.SLOT_ALIGN]==PageRenderer.ALIGN_CENTER)  {
					xOffset = (PageRenderer.marginPixels(PageRenderer.defaultStyle[PageRenderer.SLOT_LEFT_MARGIN])+b.getWidth() - (PageRenderer.marginPixels(PageRenderer.defaultStyle[PageRenderer.SLOT_RIGHT_MARGIN]))-lineMetrics.width)/2;
				}					
			}
			// Images are reloaded on every draw and placed at the line top; a failed load draws
			// nothing but still advances x. Text is bottom-aligned: a 12 px item on a 20 px line
			// is drawn 8 px down.
			if (current.isImage) {
				try {
					Image img = Image.createImage(current.text);
					g.drawImage(img,xOffset,target.yOffset,Graphics.TOP | Graphics.LEFT);
				}
				catch (IOException e) {
					
				}		
				
			}
			else {
				//render the item to bitmap
				if (current.text!=null)
					g.drawString(current.text,xOffset,target.yOffset + (lineMetrics.height  - (current.height)),Graphics.TOP | Graphics.LEFT);
			}
			
			xOffset+=current.width;			
		}
		target.yOffset += lineMetrics.height;

		resetLine();
	} 	
		

	
	
	static void resetLine() {
		// A new Vector leaves any earlier list untouched, and currentStyle restarts from
		// defaultStyle.
		lineItems = new Vector();
		lineMetrics.width = 0;
		lineMetrics.height = 0;
		System.arraycopy(PageRenderer.defaultStyle,0,PageRenderer.currentStyle,0,PageRenderer.defaultStyle.length);
	}
	
	private static Font fontFor(byte[] style) {
		// currentFont must be set first. SLOT_FONT_STYLE goes straight through as Font style bits,
		// and size flag 1 raises the size one step.
		int size = PageRenderer.currentFont.getSize();
		if (style[PageRenderer.SLOT_FONT_SIZE]==1) {
			
			if (size==Font.SIZE_SMALL) {
				//upscale
				size = Font.SIZE_MEDIUM;
			}
			
			else if (size==Font.SIZE_MEDIUM) {
				//upscale
				size = Font.SIZE_LARGE;
			}
		}
		return Font.getFont(PageRenderer.currentFont.getFace(),
		style[PageRenderer.SLOT_FONT_STYLE],
		size);
	}

	//paragraph markings		
	public static void setParagraph(boolean newParagraph, byte[] slot) {
		// Keeps the list, indent and spacing bits and sets or clears only bit 6.
		slot[PageRenderer.SLOT_FLAGS] = (byte)((slot[PageRenderer.SLOT_FLAGS]&(PageRenderer.LIST_TYPE_MASK|PageRenderer.INDENT_MASK|PageRenderer.PARAGRAPH_SPACING))|(newParagraph?PageRenderer.NEW_PARAGRAPH:0));
	}
	
	private static boolean isParagraph(byte[] slot) {
		return (slot[PageRenderer.SLOT_FLAGS]&PageRenderer.NEW_PARAGRAPH)>0;
	}
	
	//font styles
	private static void applyTag(String tag,byte[] style) {
		if (tag.charAt(0)=='<' && tag.charAt(tag.length()-1)=='>') {
			// The closing slash only matters for b, i, u and h; "</c>" centers just like "<c>".
			boolean close = (tag.charAt(1)=='/');
			int offset = (close)?2:1;
			tag = tag.substring(offset,tag.length()-1);
			int fontModifier = 0; //how to modify the font style
			if ("b".equals(tag)) {
				fontModifier=Font.STYLE_BOLD;
			}
			else if ("i".equals(tag)) {
				fontModifier=Font.STYLE_ITALIC;
			}
			else if ("u".equals(tag)) {
				fontModifier=Font.STYLE_UNDERLINED;
			}
			else if ("h".equals(tag)) {
				// -1 marks h so the font style bits are left alone below.
				fontModifier=-1;
				style[PageRenderer.SLOT_FONT_SIZE] = (byte)((close)?0:1);
			}
			else if ("r".equals(tag)) {
				style[PageRenderer.SLOT_ALIGN] = PageRenderer.ALIGN_RIGHT;
			}
			else if ("l".equals(tag)) {
				style[PageRenderer.SLOT_ALIGN] = PageRenderer.ALIGN_LEFT;
			}
			else if ("c".equals(tag)) {
				style[PageRenderer.SLOT_ALIGN] = PageRenderer.ALIGN_CENTER;
			}
			else if ("p".equals(tag)) {
				// Drops list type and indent, keeping the spacing and new-paragraph bits.
				style[PageRenderer.SLOT_FLAGS] =  (byte)(
				(style[PageRenderer.SLOT_FLAGS]&(PageRenderer.PARAGRAPH_SPACING|PageRenderer.NEW_PARAGRAPH)));
			}
			else if (tag.startsWith("pi")) {
				int indent = 0;
				
				try {
					indent = Integer.parseInt(tag.substring(2));
				}
				catch (Exception e) {
				}
				// Indent has 3 bits, so it is capped at 7, and unparsable digits give 0. "<pi2>"
				// sets bullet plus 2<<3 = 16, giving 17 with the kept bits.
				indent = Math.min(7,indent);
                
				style[PageRenderer.SLOT_FLAGS] = (byte)(PageRenderer.LIST_BULLET|(indent<<PageRenderer.INDENT_SHIFT)| 
				(style[PageRenderer.SLOT_FLAGS]&(PageRenderer.PARAGRAPH_SPACING|PageRenderer.NEW_PARAGRAPH)));
				
			}
			else if (tag.startsWith("po")) {
            
				int indent = 0;
				
				try {
					indent = Integer.parseInt(tag.substring(2));
				}
				catch (Exception e) {
				}
				indent = Math.min(7,indent);
				
				style[PageRenderer.SLOT_FLAGS] = (byte)(PageRenderer.LIST_ORDERED|(indent<<PageRenderer.INDENT_SHIFT)| 
				(style[PageRenderer.SLOT_FLAGS]&(PageRenderer.PARAGRAPH_SPACING|PageRenderer.NEW_PARAGRAPH)));
			}
			else if ("ps".equals(tag)) {
				style[PageRenderer.SLOT_FLAGS] = (byte) //turn on paragraph spacing
				((style[PageRenderer.SLOT_FLAGS])&(PageRenderer.LIST_TYPE_MASK|PageRenderer.INDENT_MASK|PageRenderer.NEW_PARAGRAPH)|PageRenderer.PARAGRAPH_SPACING);
			}
			else if ("ps0".equals(tag)) {
				style[PageRenderer.SLOT_FLAGS] = (byte) //turn off paragraph spacing
				((style[PageRenderer.SLOT_FLAGS])&(PageRenderer.LIST_TYPE_MASK|PageRenderer.INDENT_MASK|PageRenderer.NEW_PARAGRAPH));
			}
			else if (tag.startsWith("l+")) {
				// Margins count characters. A non-number throws NumberFormatException, which this
				// method doesn't catch.
				style[PageRenderer.SLOT_LEFT_MARGIN]+=Integer.parseInt(tag.substring(2));
			}
			else if (tag.startsWith("l-")) {
				style[PageRenderer.SLOT_LEFT_MARGIN]-=Integer.parseInt(tag.substring(2));
			}
			else if (tag.startsWith("r+")) {
				style[PageRenderer.SLOT_RIGHT_MARGIN]+=Integer.parseInt(tag.substring(2));
			}
			else if (tag.startsWith("r-")) {
				style[PageRenderer.SLOT_RIGHT_MARGIN]-=Integer.parseInt(tag.substring(2));
			}
			//special non-closeable start and end paragraph markers
			else if (tag.equals("p{")) {
				style[PageRenderer.SLOT_FLAGS] = (byte) //clear the new paragraph flag
				((style[PageRenderer.SLOT_FLAGS])&(PageRenderer.LIST_TYPE_MASK|PageRenderer.INDENT_MASK|PageRenderer.PARAGRAPH_SPACING));
			}
			else if (tag.equals("}p")) {
				style[PageRenderer. SLOT_FLAGS] = (byte) //set the new paragraph flag
				((style[PageRenderer.SLOT_FLAGS])&(PageRenderer.LIST_TYPE_MASK|PageRenderer.INDENT_MASK|PageRenderer.PARAGRAPH_SPACING)|PageRenderer.NEW_PARAGRAPH);
			}
			
			//IMPOSE LIMITS: 10 character margins max
			style[PageRenderer.SLOT_LEFT_MARGIN] = (byte)(Math.max(Math.min(style[PageRenderer.SLOT_LEFT_MARGIN],10),0));
			// Both margins stay within 0..10, so marginPixels gives at most 64 px.
			style[PageRenderer.SLOT_RIGHT_MARGIN]= (byte)(Math.max(Math.min(style[PageRenderer.SLOT_RIGHT_MARGIN],10),0));
			
            if (fontModifier!=-1) {
    			// Opening ORs the bit in; closing XORs it, which clears a bit an opening set.
    			if (close) {
    				//with self-canceling font styles like bold italic underlined just remove the font modifier on close
    				style[PageRenderer.SLOT_FONT_STYLE] = (byte)((style[PageRenderer.SLOT_FONT_STYLE]^fontModifier));
    			}
    			else {
    				style[PageRenderer.SLOT_FONT_STYLE] = (byte)(style[PageRenderer.SLOT_FONT_STYLE]|fontModifier);
    			}
            
            }
		}
    }

}
