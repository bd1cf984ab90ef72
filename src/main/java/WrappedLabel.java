/*
 * Shows a byte-encoded string, looked up by text id in UiResources, as a non-interactive widget
 * that word-wraps at spaces to a column width. drawWrapped, getWrappedWidth and fitToWidth walk
 * the text with the same rule: a word that pushes the line past the column moves to a new row.
 * They use it to draw the text, to measure its widest row and to set the height from the row
 * count. Drawing handles screen rotations 0, 1 and 3. The height set in the constructor covers a
 * single row until fitToWidth runs.
 */
import javax.microedition.lcdui.Graphics;

public class WrappedLabel extends Widget // text label wrapped over multiple lines
{
    private int textId; //  text index String - To be drawn to screen
    protected BitmapFont fontRenderer = null ; // Deals with the rendering of the font
    private boolean bold = true; // Default bold flag used when drawing
    private int lineSpacing = 0; // Used to determine the line space
    
    public WrappedLabel( Widget parent, int x, int y,
    		int textId, BitmapFont fontRenderer ) 
    {
    	this( parent, x, y, textId, fontRenderer, true );
    }
    
    public WrappedLabel( Widget parent, int x, int y, // All of this class' constructor uses this
    		int textId, BitmapFont fontRenderer,
    		boolean useBold )
    {
    	super( parent, x, y, 0, 0 );
    	
    	this.fontRenderer = fontRenderer;
    	bold = useBold;
    	if( !bold )
     	   lineSpacing = 3; // Space out the lines so that less of them overlap
        
    	this.textId = textId;
        if(UiResources.getKeyGlyph(this.textId).length == 0) // There is no string to display at draw time - no point in wasting energy rendering it
     	   setHeight(0);
        else
     	   setHeight( fontRenderer.rowHeight(bold) + lineSpacing );
     
        // Width starts at a fixed 128, and the label starts disabled.
        setWidth(128);
     	setEnabled(false);
    }
    
    public final int getTextId()
    {
   	 	return textId;
    }
    
    public boolean handleKey(int keyCode) {
    	return false;
    }
    
    public void paint( Graphics graphics, int X, int Y )
    {
        // Wraps to the parent's width minus this label's offsetX on each side.
        drawWrapped( graphics, X, Y,
        		parent.getWidth2() - (offsetX << 1), bold );
    }
    
    /**
     * The bold parameter overrides the field for this draw only.
     */
    public void paintWithFlag( Graphics graphics, int x, int y, boolean bold )
    {
   	 	drawWrapped( graphics, x, y, 
           		parent.getWidth2() - (offsetX << 1), bold );
    }
   
    protected void paintHighlight(Graphics graphics, int y) 
    {
		 // Nothing is drawn while hidden, and rotations other than 0, 1 and 3 get no highlight.
		 if( !visible ) return;
		 else if(GameSettings.getActiveRotationIndex() == 0)
		 {
			 UiResources.drawGradient(graphics, 0, y + getY() - 1, graphics.getClipWidth(), getHeight(), 0xaaaaaa, 0x888888, true);
		 }
		 else if(GameSettings.getActiveRotationIndex() == 1)
		 {
			 UiResources.drawGradient(graphics, UiResources.offsetX - (y + getY() - 1) - getHeight(), 0, getHeight(), graphics.getClipHeight(), 0x999999, 0x777777, true);			 
		 }
		 else if(GameSettings.getActiveRotationIndex() == 3)
		 {
			 UiResources.drawGradient(graphics, (y + getY()), 0, getHeight(), graphics.getClipHeight(), 0x999999, 0x777777, true);					 
		 }
    }
    
    public void paintAt( Graphics graphics, int x, int y, int columnWidth )
    {
   	 drawWrapped( graphics, x, y, columnWidth, true );
    }
    
    /**
     * A word ends at a space or at the end of the text, and the loop runs one past the end so the
     * last word is flushed. Each word is drawn where the previous one ended, space included, or at
     * the start of a new row. Example, column 50: "ab" (20) plus a space (4) is drawn at 0. Then
     * "cdefg" (40) brings the line to 64 > 50, so it starts row 1 at 0.
     */
    public final void drawWrapped(Graphics graphics, int x, int y, int columnWidth, boolean bold)
    {
    	paintHighlight(graphics, y);
        byte textChar[] = UiResources.getKeyGlyph(textId);  	
       
        int textIndex = 0,
        	lineHeightOffset = 0,
        	lineWidth = 0,
        	glyphWidth = 0;
        
        int linesDrawn = 0;

        if (bold) fontRenderer.enableBold();
        
        for( int charIndex = 0; charIndex <= textChar.length; charIndex++ )
        {
       	 	if( charIndex == textChar.length || textChar[charIndex] == UiResources.baseFont.encodeChar(' ') )
       	 	{
       	 		// A negative columnWidth disables wrapping. The last word wraps only when it does
       	 		// not already start its row, while earlier words wrap whenever the line overflows.
       	 		if(columnWidth >= 0 && lineWidth > columnWidth && 
       	 				( charIndex < textChar.length || lineHeightOffset > 0 ) ){
                   linesDrawn++;
                   lineHeightOffset = 0;
                   // The new row starts with just the current word's width.
                   lineWidth = glyphWidth;
       	 		}
       	 		
       	 		if( charIndex < textChar.length ) // include the space in the line width
       	 			lineWidth += fontRenderer.advanceWidth(textChar[charIndex]);
       	 		
       	 		if(GameSettings.getActiveRotationIndex() == 0)
       	 		{
       	 			// Rows are rowHeight + 1 + lineSpacing apart.
       	 			fontRenderer.drawText( graphics, textChar, textIndex, 
       	 				charIndex - textIndex, lineHeightOffset + x + getX(), 
       	 				y + getY() + linesDrawn * ( fontRenderer.rowHeight(bold) + 1 + lineSpacing), 
       	 				0 );
       	 		}
       	 		else if(GameSettings.getActiveRotationIndex() == 1)
       	 		{
                    // Rotation 1 swaps axes: the row position becomes x, measured back from
                    // UiResources.offsetX. The word offset becomes y, shifted by 2.
                    fontRenderer.drawText(graphics, textChar, textIndex, 
                            charIndex - textIndex, UiResources.offsetX - (y + getY() + linesDrawn * ( fontRenderer.rowHeight(bold) + 1 + lineSpacing)), 
                            lineHeightOffset + x + getX() - 2, 
                            0 );       	 			
       	 		}
       	 		else if(GameSettings.getActiveRotationIndex() == 3)
       	 		{
                    fontRenderer.drawText(graphics, textChar, textIndex, 
                            charIndex - textIndex, (y + getY() + linesDrawn * ( fontRenderer.rowHeight(bold) + 1 + lineSpacing) + 1), 
                            graphics.getClipHeight() -(lineHeightOffset + x + getX()), 
                            0 );       	 			
       	 		}
       	 	
       	 		// The next word starts after the space, and its x offset is the line width so far.
       	 		textIndex = charIndex + 1;
       	 		lineHeightOffset = lineWidth;
       	 		glyphWidth = 0;
       	 	}
       	 	else // charIndex != end_of_array
        	{
       	 		lineWidth += fontRenderer.advanceWidth(textChar[charIndex]);
       	 		glyphWidth += fontRenderer.advanceWidth(textChar[charIndex]);
        	}
        }
        // Turns bold off again after drawing in bold.
        if (bold) fontRenderer.disableBold();
    }

    public int getWidth2() {
        // Width of the whole text on one line, with no wrapping.
        return fontRenderer.textWidth(UiResources.getKeyGlyph(textId));
    }
    
    /**
     * Returns the widest wrapped row, using the same break rule as drawWrapped; a negative column
     * returns the unwrapped width. Here glyphWidth holds the maximum and lineHeightOffset the row
     * width before the current word. In the drawWrapped example the first row measures 24
     * (trailing space included) and the second 40, so 40 is returned.
     */
    public int getWrappedWidth( int columnWidth )
    {
   	 if( columnWidth < 0 ) {
   		 return getWidth2();
   	 }
   	 
        byte textChar[] = UiResources.getKeyGlyph(textId);
        
        int charIndex = 0;
        int lineWidth = 0;
        
        int lineHeightOffset, glyphWidthTemp, glyphWidth;
        
        glyphWidthTemp =
        lineHeightOffset = lineWidth = 0;
        glyphWidth = 0;
        
        do
        {
        	 if( charIndex != textChar.length && textChar[charIndex] != UiResources.baseFont.encodeChar(' ') ) // if the letter isn't a space char
            {
                lineWidth += fontRenderer.advanceWidth(textChar[charIndex]);  
                glyphWidthTemp += fontRenderer.advanceWidth(textChar[charIndex]);                
            }
            else
            {
                if( lineWidth > columnWidth && ( charIndex < textChar.length || lineHeightOffset>0 ) )
                {
                    // The finished row's width, trailing space included, becomes a candidate for
                    // the maximum.
                    if( lineHeightOffset > glyphWidth )
                    {
                        glyphWidth = lineHeightOffset;
                    }
                    lineWidth = glyphWidthTemp;
                }
                if( charIndex < textChar.length )
                    lineWidth += fontRenderer.advanceWidth(textChar[charIndex]);
                lineHeightOffset = lineWidth;
                glyphWidthTemp = 0;
            }
            ++charIndex;
        } while( charIndex <= textChar.length );
        
        // The last row is compared only here, after the loop.
        if(lineWidth > glyphWidth)
        {
            glyphWidth = lineWidth;
        }
        return glyphWidth;
    }

    public final int getX()
    {
        // A zero or negative x falls back to offsetX.
        if( super.getX() > 0 ) {
            return super.getX();
        }
        return offsetX;
    }
    
    public final void fitToWidth(int columnWidth) // recomputes the height for the given wrap width
    {
        byte textChar[] = UiResources.getKeyGlyph(textId);
        
        int charIndex;
        
        int lineHeightOffset = 0;
        int lineWidth = 0;
        int glyphWidth = 0;
        
        int glyphWidthTemp = 0;
        charIndex = (glyphWidthTemp = 0);
        
        do
        {
            if( charIndex == textChar.length || textChar[charIndex] == UiResources.baseFont.encodeChar(' ') ) // if the letter is a space char
            {
                // Same break rule as drawWrapped. Here lineHeightOffset counts the extra rows and
                // glyphWidthTemp is the current word's start offset.
                if(columnWidth >= 0 && lineWidth > columnWidth && ( charIndex < textChar.length || glyphWidthTemp > 0 ) )
                {
                    lineHeightOffset++;
                    lineWidth = glyphWidth;
                }
                if( charIndex < textChar.length )
                    lineWidth += fontRenderer.advanceWidth(textChar[charIndex]);
                glyphWidthTemp = lineWidth;
                glyphWidth = 0;
            }
            else
            {
                lineWidth += fontRenderer.advanceWidth(textChar[charIndex]);
                glyphWidth += fontRenderer.advanceWidth(textChar[charIndex]);                
            }
            ++charIndex;
        } while( charIndex <= textChar.length );
        
	     if(UiResources.getKeyGlyph(textId).length == 0) // There is no string to display at draw time - no point in wasting energy rendering it
	    	   setHeight(0);
	     else
	    	   setHeight( ( 1 + lineHeightOffset ) * ( fontRenderer.rowHeight(bold) + 1 + lineSpacing ) );
    }

    public int getType() {
    	return -1;
    }
    
    public boolean containsPoint(int x, int y) {
        // Reports no point as inside; containsRow exposes the Widget's own test.
        return false;
    }
    
    public final void setTextId(int textID)
    {
        // Height is not updated here; call fitToWidth to size the label for the new text.
        this.textId = textID;
    }
    
    public final boolean containsRow(int x, int y)
    {
        return (super.containsPoint(x, y));
    }
}
