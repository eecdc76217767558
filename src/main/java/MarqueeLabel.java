/*
 * Draws one line of text inside the widget's rectangle, with an optional outline or drop shadow
 * and optional back-and-forth scrolling when the text is wider than the label. The text setters
 * measure the string once and keep the result in textWidth, which paint then uses for centring and
 * for the scroll range. setText also resizes the widget to that width, while the quiet setters
 * leave its size alone.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Simple text label.
public class MarqueeLabel extends Widget {
    public String text;
    public Font font;
    public int color;
    public int outlineColor;
    public int style;
    /**
     * Pixel width of the text plus 2 for padding, or 2 when there is no text; until text is set it
     * equals the constructor width.
     */
    public int textWidth;

    /**
     * 0 (the default) centres the text; any other value draws it from the left edge.
     */
    public int alignment;

    
    public MarqueeLabel(Font iFont, int x, int y, int iWidth,
        int iColor, int iOutlineColor, int iStyle) {
        font = iFont;
        this.posX = x;
        this.posY = y;
        this.width = iWidth;
        textWidth = iWidth;
        // Height is the font height plus 2 and never less than 14.
        int tmpHeight = font.getHeight() + 2;
        if(tmpHeight < 14) tmpHeight = 14;
        this.height = tmpHeight;
        color = iColor;
        outlineColor = iOutlineColor;
        style = iStyle;        
    }
    
    public void setTextIdQuietly(int iTextResourceId) {
        // -1 means no text and clears the label.
        if(iTextResourceId != -1) {
            setTextQuietly(GameCanvas.lookupString(iTextResourceId));
        } else setTextQuietly(null);        
    }
    
    public void setTextQuietly(String iText) {
        if(iText != null) {
            text = new String(iText);
            textWidth = font.stringWidth(text) + 2;
        } else {
            text = null;
            textWidth = 2;
        }        
    }
    
    public void setTextId(int iTextResourceId) {
        if(iTextResourceId != -1) {
            setText(GameCanvas.lookupString(iTextResourceId));
        } else setText(null);        
    }
    
    public void setText(String iText) {
        if(iText != null) {
            text = new String(iText);
            textWidth = font.stringWidth(text) + 2;
        } else {
            text = null;
            textWidth = 2;
        }
        // Unlike setTextQuietly, the widget width is set to the measured text width.
        setSize(textWidth, height);
    }

    public void paint(Graphics g) {
        if((text != null) && (text.compareTo("")) != 0) {
            int savedClipX, savedClipY, savedClipWidth, savedClipHeight;
            savedClipX      = GameCanvas.getClipX(g);
            savedClipY      = GameCanvas.getClipY(g);
            savedClipWidth  = GameCanvas.getClipWidth(g);
            savedClipHeight = GameCanvas.getClipHeight(g);            
            g.setClip(posX, posY, width, height);        
    
            g.setFont(font);
            int savedColor = g.getColor();
            int yPos = posY + 1;
            int xPos;
            // Style bit 0x08: text wider than the label scrolls back and forth over a 2 second cycle.
            if(((style & 0x08) != 0) && (textWidth > (width + 2))) {
                // The factor 1000 - t%2000 runs from 1000 down to -999, and abs turns it into a
                // linear swing. For example, with textWidth 150 and width 100, offs goes 50, 0, 50
                // at t%2000 = 0, 1000 and 1999.
                int offs = (1000 - (GameCanvas.timeMillis() % 2000)) * (textWidth - width) / 1000;
                if(offs < 0) offs = -offs;
                xPos = posX + 1 - offs;                
            } else {
                // Centring example: width 100 and textWidth 60 give xPos = posX + 1 + 20.
                if(alignment == 0)
                    xPos = posX + 1 + ((width - textWidth + 1)>>1);
                else
                    xPos = posX + 1;
            }
    
            // Style bit 0x02: full outline; bit 0x01: drop shadow.
            if((style & 0x02) != 0) {
                // Eight copies shifted one pixel around the main text position at yPos+1 form the
                // outline.
                g.setColor(outlineColor);
                g.drawString(text, xPos+1, yPos+0, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, xPos+0, yPos+2, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, xPos+1, yPos+2, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, xPos+1, yPos+1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, xPos-0, yPos+0, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, xPos-1, yPos+0, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, xPos-1, yPos+1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, xPos-1, yPos+2, Graphics.TOP | Graphics.LEFT);
            } else if((style & 0x01) != 0) {
                g.setColor(outlineColor);
                // Three copies to the right of and below the main text form the shadow.
                g.drawString(text, xPos+1, yPos+1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, xPos+0, yPos+2, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, xPos+1, yPos+2, Graphics.TOP | Graphics.LEFT);                
            }
    
            g.setColor(color);            
            g.drawString(text, xPos, yPos + 1, Graphics.TOP | Graphics.LEFT);
    
            // Restoring the colour and the saved clip lets later drawing proceed unaffected.
            g.setColor(savedColor);
            GameCanvas.setClipRect(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);                
        }        
    }
}
