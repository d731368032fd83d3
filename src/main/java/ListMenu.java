/*
 * Draws a framed list of word-wrapped items with a highlight bar and a scrollbar, and optionally a
 * text panel that shows the page matching the selected item. Both parts share the selected index.
 * Moving the selection changes the list's pixel scroll and calls recalculate, which measures the
 * new page, resets its scroll and restarts the pause before automatic scrolling. paint must be
 * called repeatedly, because each call also advances the automatic text scroll. handleKey maps
 * keypad codes to these moves and returns the chosen index on confirm, otherwise -1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public  class ListMenu{
	//Colors
	private	 final static int colorFrame		= 0xE9EEF9;
	private	 final static int colorBlack		= 0x000000;
	private	 final static int colorWhite		= 0xFFFFFF;
	private	 final static int colorHighlight   	= 0x1B487B;
	private	 final static int colorScrollbar 	= 0x1B487B;
	private	 final static int colorMarker 	    = 0x1B487B;

	//Timing
	private final static long PAUSE_DELAY 	= 1500L;
	private final static long SCROLL_DELAY 	= 300L;

	//Scrolling
	private final static int SCROLL_STEP	= 3;
	
	//the next time at which scrolling must start, in ms
	long nextScrollTime = 0;
	//content of the box
	public int itemCount = 0;
	/**
	 * Pixel height and top offset of each item within the whole list, filled by setLines; the
	 * offsets are running sums of the heights.
	 */
	int[] itemHeights = null;
	int[] itemOffsets = null;
	/**
	 * Optional numbers drawn right-aligned on each item's first line; kept only when the array
	 * length equals the item count.
	 */
	int [] itemNumbers = null;

	/**
	 * One wrapped page of text per list item, shown in the text panel.
	 */
	String[][] textPages = null;

	/**
	 * Wrapped lines per item. When this is null no list is drawn, and confirm steps through text
	 * pages instead.
	 */
	String[][] wrappedLines = null;	
		
	private static final int MARGIN		= 2; //margin of the list
	//frame of the list
	int width 		= GameConfig.baseMenuWidth+(GameConfig.screenWidth>>2);
	int height;
	int x 			= (GameConfig.screenWidth - width) >> 1;
	int y 		    ;

	//frame of the text part of the list
	int textWidth = GameConfig.screenWidth-4;
	/**
	 * Height in pixels of the text panel, which sits at the screen bottom with textY equal to
	 * screenHeight minus this minus 2. For a 320-pixel screen these are 106 and 212.
	 */
	int scrollRange = GameConfig.screenHeight / 3;
	int textX = 2;
	int textY = GameConfig.screenHeight - scrollRange - 2;

	//current selection
	int selected				= 0;

	//current scroll
	int scrollOffset			= 0; 
	/**
	 * Text panel scroll in pixels. It cycles between -scrollRange, with the text just below the
	 * panel, and contentHeight, with the text just above it.
	 */
	int textScroll				= 0;
	/**
	 * True while automatic text scrolling is on; manual scrolling turns it off and key 0 turns it
	 * back on.
	 */
	boolean needsScroll 		= false;
	
	int totalHeight				= 0;
	/**
	 * Pixel height of the page shown in the text panel, set by recalculate.
	 */
	int contentHeight			= 0;
	public static String currentTitle =null;
	public static ListMenu instance = null;
	/**
	 * Index last confirmed through handleKey, shared by all instances.
	 */
	public static int lastSelected = -1;
	static final byte MAX_TITLE_LENGTH = 40;

	/** 
	 * Creates a new list menu; negative position or size arguments keep the defaults
	 * @param textContent if not null, a text area is shown below the list and the list is made smaller
	 */
	public ListMenu(int x, int y, int width, int height, String[] items,
			int[] itemNums, int textX, int textY, int textWidth, int scrollRange,
			String[] textContent) {
		//init members
		if(textContent == null){
			// Defaults depend on whether a text panel is wanted. Without one, the list takes four
			// fifths of the screen height, centred. With one, it takes two thirds of the height
			// less 7 pixels, starting near the top.
			this.height = GameConfig.screenHeight * 4 / 5;
			this.y = (GameConfig.screenHeight - this.height) >> 1;
		}else{
			this.height = (GameConfig.screenHeight * 2 / 3) - 7;
			this.y = 2;
		}
		
		
		if(width>=0){
			this.width = width;
		}
		if(height>=0){
			this.height = height;
		}
		if(x>=0){
			this.x = x;
		}
		if(y>=0){
			this.y = y;
		}
		if(textWidth>=0){
			this.textWidth = textWidth;
		}
		if(scrollRange>=0){
			this.scrollRange = scrollRange;
		}
		if(textX>=0){
			this.textX = textX;
		}
		if(textY>=0){
			this.textY = textY;
		}
		// Lines are wrapped only after width is final, because setLines wraps to this.width.
		setLines(items,itemNums);
		int listHeight = 0;
		for(int i=0;i<itemCount;i++){
			listHeight+=itemHeights[i];
		}
		// The box shrinks to the list's own height: three one-line items with lineHeight 16 give
		// 48, so a default height of 256 becomes 48. A null item array leaves the height at 0.
		if(this.height>listHeight){
			this.height = listHeight;
		}
		
		
		// Runs last so that pages wrap to the final textWidth; it also resets selected to 0.
		setTextPages( textContent );
	}
	

	private void setLines(String[] texts, int[] itemNums) {
		if(texts == null){
			wrappedLines  = null;
			return;
		}
		itemCount     = texts.length;
		itemOffsets   = new int[itemCount];
		itemHeights   = new int[itemCount];
		wrappedLines  = new String[itemCount][];
		int offset 	  = 0;
		totalHeight   = 0;
		
		// Example: items of 2, 1 and 3 lines with lineHeight 16 get heights 32, 16 and 48, offsets
		// 0, 32 and 48, and totalHeight 96.
		for(int i = 0; i < itemCount; i++) {
		    wrappedLines[i] = GameConfig.wrapText(texts[i], GameConfig.font, width);
			
		    int h = wrappedLines[i].length * GameConfig.lineHeight;
		    itemHeights[i] = h;
			itemOffsets[i] = offset;
			offset += h;
		}
		
		totalHeight = offset;
		scrollOffset = 0;
		
		if(itemNums != null && itemNums.length != texts.length)
			itemNumbers = null;
		else
			itemNumbers = itemNums;
	}
	/**
	 * Indexes at or past itemCount are ignored. When the chosen item ends at or below the box
	 * bottom, the list scrolls so its bottom meets the box bottom: offset 80, item height 32 and
	 * box 100 give scrollOffset 12. Otherwise scrollOffset is kept.
	 */
	public void select(int i){
		if(i>=itemCount){
			return;
		}
		selected = i;
		if(itemOffsets[selected]+ itemHeights[selected]>=this.height){
			scrollOffset = itemOffsets[selected]+ itemHeights[selected]-this.height;
		}
		recalculate();
	}
	
	public void setTextPages( String[] pages ) {
		if( pages == null ){
			contentHeight = 0;
			this.textPages = null;
			needsScroll = false;
			return;
		}
		
		// Each page is wrapped to textWidth, and the selection goes back to the first item.
		this.textPages = new String[ pages.length ][];
		for(int i = 0; i < pages.length; i++){
			this.textPages[i] = GameConfig.wrapText(pages[i], GameConfig.font, textWidth);
		}
		selected = 0;
		recalculate();
	}

	/*
	 * paints the list, the text part and advances the automatic text scrolling
	 */
	public void paint(Graphics g){
		if(wrappedLines!=null){
			paintWrappedLines(g, x, y, width, height);
		}
		if(textPages!=null)
		{
			int it=0;
			// Falls back to page 0 when the selection has no page of its own.
			if(textPages.length>selected){
				it=selected;
			}
			paintText(g,it,textX, textY, textWidth , scrollRange );
		}
		if(needsScroll){
        	autoScroll();
        }		
	}
	
	
	private void paintWrappedLines(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		// The frame is painted with a full-screen clip, then the clip shrinks to the inside so
		// item text cannot draw over the frame.
		paintFrame(g, x - 1, y - 1, w + 1, h + 1);
	    g.setClip(x, y+1, w, h-2);	
		// offset is the screen y of the current item. Items ending above scrollOffset are skipped
		// but still advance it, and drawing stops at the first item that starts below the visible
		// end.
		int offset  = y-scrollOffset;		
		int end 	= scrollOffset + h;
		int posX = x + 4;
		g.setColor(colorBlack);
		// position of the current item within the whole list
		int pos = 0;
		
		g.setFont(GameConfig.font);
		
		// for each String 
		for(int i = 0; i < itemCount; i++) {
			final int lines = wrappedLines[i].length;
			final int size 	= itemHeights[i];

			if(pos + size >= scrollOffset) {
				
				if(pos > end) {
					break;
				}

				// highlight selected item
				if(i == selected ) {
					g.setColor(colorHighlight);
					g.fillRect(x+1, offset, w-2, size);
					g.setColor(colorWhite);
				} else {
					g.setColor(colorBlack);
				}

				// draw String
				for(int j = 0; j < lines; j++) {					
					// -999999 marks an item without a count.
					if((j==0)&&(itemNumbers!=null)&&(itemNumbers[i]!=-999999)){
						//绘制商品数量
					    g.drawString(""+itemNumbers[i],x+w-3, offset, Graphics.TOP | Graphics.RIGHT );//Number of stocks 
					}
					g.drawString(wrappedLines[i][j], posX, offset, Graphics.TOP | Graphics.LEFT);
					offset += GameConfig.lineHeight;

				}
				if(i == selected) 
					g.setColor(colorBlack);			
				pos += size;
			} else {
				offset += size;
				pos += size;
			}
		}		
		
		// The scrollbar appears only when the list is taller than the box.
		if (!(h >= totalHeight)){
			paintScrollbar(g,x, y, w, h); 
		}
		
	}
	
	public void paintScrollbar(Graphics g, int x, int y, int width, int height) {
		// Returns before the divisions below when the list has no height.
		if(totalHeight == 0) return;
		// draw the scrollbar to the right of the frame
		x = x + width + 1;
		width = 2;
		
		g.setClip(x - 1, y-2, width + 3, height + 4);
		paintFrame(g, x - 1, y - 1, width + 1, height + 1);
		g.setClip(x, y, width, height);
		
		// Thumb position and length scale the box to the whole list: box 100, totalHeight 400 and
		// scrollOffset 150 give startY 37 and a 26-pixel thumb.
		int startY = (scrollOffset * height) / totalHeight ;
		int areaHeight = (height * height) / totalHeight+1 ;
		
		int areaY  = y + startY;
		g.setColor(colorScrollbar);
		g.fillRect(x, areaY, width, areaHeight);
	}
	/**
	 * Takes pages that are already split into lines and does not wrap them; null is ignored.
	 */
	public void setContent(String[][] stuff){
		if(stuff==null){
			return;
		}
		textPages = stuff;
		recalculate();
	}
	
	public void recalculate(){
        // Every selection change restarts the pause before automatic scrolling.
        nextScrollTime	= System.currentTimeMillis() + PAUSE_DELAY;
        if(textPages != null && textPages.length > 0) {
            textScroll = 0;
    		// With a list and more than one page, the selected page is measured; otherwise page 0
    		// is. Example: 10 lines of 16 pixels give contentHeight 160, which exceeds a 106-pixel
    		// panel and turns automatic scrolling on.
    		int len  = textPages[0].length;
    		if(wrappedLines!=null){
    			if(textPages.length>1&&selected<textPages.length){
        			len = textPages[selected].length;
        		}
    		}
            contentHeight = GameConfig.lineHeight*  len;
            needsScroll = (contentHeight > scrollRange);
        }
    }
    
	void paintText(Graphics g, int index, int x, int y, int w, int h) {
			g.setClip( 0 ,0, GameConfig.screenWidth , GameConfig.screenHeight );
			paintFrame( g, x - 1, y - 1, w + 1, h + 1 );
	    g.setClip(x, y , w, h);
		int offset  = y-this.textScroll;		
		int posX = x + 4;
		g.setColor(colorBlack);
		// The frame is still drawn when no page exists for the index.
		if(textPages==null||index>=textPages.length||index<0){	
			return;
		}
		String[] s = textPages[index];
		if(s==null){
			return;
		}
		g.setFont(GameConfig.font);
		int textHeight =0;
		for(int i=0; i<s.length; i++) {	
			
			
			 g.drawString(s[i], posX, offset, Graphics.TOP | Graphics.LEFT);
			 offset += GameConfig.lineHeight;
			 textHeight +=GameConfig.lineHeight;
		}
		paintIndicators( g, x, y, w, h, textHeight);
	}
    

	private void paintIndicators( Graphics g, int x, int y, int w, int h, int contentHeight ) {
        // Draws the key hints 3 and 9 at the panel's top-right and bottom-right corners, then
        // restores the previous color.
        int c = g.getColor();
        g.setColor( colorMarker );
        //show scroll up arrow and quick scroll
        g.drawString("3", x + w, y, Graphics.TOP | Graphics.RIGHT );	    
        
        //show scroll down
        g.drawString("9", x + w, (y)+ h, Graphics.BOTTOM | Graphics.RIGHT );
        g.setColor(c);
    }
	
	/**
	 * Manual scrolling stops automatic scrolling. Going above -scrollRange wraps to contentHeight,
	 * so the text re-enters from the top edge.
	 */
	void scrollUp() {
		needsScroll = false;
		textScroll -= SCROLL_STEP;
		if( textScroll < -scrollRange )
			textScroll = contentHeight;
	}
		
	/**
	 * Going past contentHeight wraps to -scrollRange, so the text re-enters from the bottom edge.
	 */
	void scrollDown() {
		needsScroll = false;
		textScroll += SCROLL_STEP;
		if( textScroll > contentHeight)
			textScroll = -scrollRange;
	}
	/**
	 * Once the pause set by recalculate ends, the text moves 3 pixels every 300 ms, about 10
	 * pixels per second, and wraps like scrollDown.
	 */
	void autoScroll() {
		if( System.currentTimeMillis() < nextScrollTime )
			return;

		nextScrollTime = System.currentTimeMillis() + SCROLL_DELAY;
		
		textScroll += SCROLL_STEP;
	    if( textScroll > contentHeight)
			textScroll = -scrollRange;
	}
	/**
	 * A return of 0 means confirm. With a list it is always 0. Without one, each call advances to
	 * the next page and returns -1 until the last page is reached.
	 */
	int moveDown() {
		if( wrappedLines != null) {
			return 0; 
		}
		 else {
			if( selected < textPages.length - 1) {
				selected++;
				return -1;
			} else {
				return 0;
			}
		}		
	}
	public void moveUp() {
		if( wrappedLines == null ) { 
			return;
		}
		// While a tall item's top is still above the box middle, up scrolls within that item by 3
		// pixels instead of changing the selection.
		if( itemHeights[selected] > height ) {
			if( itemOffsets[selected] < scrollOffset + (height >> 1) ) {
				scrollOffset -= SCROLL_STEP;
				return;
			}
		}
		
		// At the first item the selection wraps to the last, scrolled so that its bottom meets the
		// box bottom.
		if( selected <= 0 ) {
			 selected = itemCount-1;
			 if(itemCount > 1)
				 scrollOffset = itemOffsets[selected] + itemHeights[selected] - height;
			 
			 recalculate();
			 return;
		}
		

		// new selection is bigger than visible area - start scrolling
		if( itemHeights[selected-1] > height ) {
			// For a previous item taller than the box, the scroll jumps so the current item's top
			// sits half a box plus 3 pixels below the view top. A shorter previous item is
			// scrolled into view only if its top is hidden.
			if( scrollOffset > itemOffsets[selected-1] - (height>>1) - SCROLL_STEP )
				scrollOffset = itemOffsets[selected] - (height>>1) - SCROLL_STEP;
		}
		// new selection is in top of scroll area or before, shift scroll up
		else if( itemOffsets[selected-1] < scrollOffset )
			scrollOffset = itemOffsets[selected-1];

		selected--;
		recalculate();
		
	}	
	/**
	 * Mirrors moveUp. A tall current item scrolls down 3 pixels at a time until its bottom reaches
	 * the box middle. The last item wraps to the first with scrollOffset 0. A next item that would
	 * end below the box is scrolled so its bottom meets the box bottom.
	 */
	public void selectNext() {
		if( wrappedLines == null )  
			return;

		// current item is bigger than visible area - we are currently scrolling
		if( itemHeights[selected] > height ) {
			if( itemOffsets[selected] + itemHeights[selected] > scrollOffset + (height>>1) ){
				scrollOffset += SCROLL_STEP;
				return;
			}
		}

		if( selected >= itemCount - 1 ) {
			selected = 0;
			scrollOffset =  itemOffsets[selected];
			recalculate();
			return;
		}
		
		// new selection is bigger than visible area - start scrolling
		if( itemHeights[selected+1] >= height ) {
			// A next item at least as tall as the box is placed with its top half a box minus 3
			// pixels below the view top, unless it is already further up.
			if( scrollOffset < itemOffsets[selected+1] - (height>>1) + SCROLL_STEP ){
				scrollOffset = itemOffsets[selected+1] - (height>>1) + SCROLL_STEP;
			}
		}
		// new selection is in view max area or before, shift scroll down
		else if( itemOffsets[selected+1] + itemHeights[selected+1] > scrollOffset + height )
			scrollOffset = itemOffsets[selected+1] +  itemHeights[selected+1] - height;
		
		selected++;
		recalculate();
	
	}
	/**
	 * Joins the lines of the selected entry and cuts the result to 40 characters; an out-of-range
	 * selection leaves currentTitle unchanged.
	 */
	void updateTitle(String[][] s){
		if(s==null){
			return;
		}
		if(selected>s.length-1||selected<0){
			return;
		}
		String str = "";
		for(int i=0;i<s[selected].length;i++){
			str+=s[selected][i];
			if(str.length()>MAX_TITLE_LENGTH){
				str = str.substring(0, MAX_TITLE_LENGTH);
				break;
			}
		}
		currentTitle = str;
	}
	/**
	 * Fills a background one pixel beyond the outline on every side, then draws the outline.
	 */
	void paintFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(colorFrame);
		g.fillRect(x-1, y-1, w+3, h+3);
		g.setColor(colorHighlight);
		g.drawRect(x, y, w, h);
	}
	/**
	 * Both switches run on every call: type selects the scrolling keys, and keyCode selects
	 * movement and other actions. The selected index is returned only on confirm when moveDown
	 * reports 0; every other key returns -1.
	 */
	public int handleKey(int keyCode,int type){
		switch(type){
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM4:
			scrollUp();
			break;
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM9:
			scrollDown();
			break;
			
		}
		switch(keyCode)
		{	
		case Canvas.KEY_NUM5:
		case 65536: // confirm code besides the 5 key
            if(moveDown()==0){
            	lastSelected = selected;
            	return selected;
            }
		    break;
		case Canvas.KEY_NUM2:
			moveUp();
			break;
		case Canvas.KEY_NUM8:
			selectNext();
			break;
		case Canvas.KEY_NUM0:
			// Key 0 resumes automatic scrolling.
			needsScroll = true;
			break;
		case Canvas.KEY_NUM1:
			scrollUp();
			break;
		case Canvas.KEY_NUM7:
			scrollDown();
			break;
	    case Canvas.KEY_STAR:
	    	updateTitle(textPages);
	    	break;
	    case Canvas.KEY_POUND:
	    	updateTitle(wrappedLines);
	    	break;
			
		}
		return -1;
	}
}
