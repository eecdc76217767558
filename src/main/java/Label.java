/*
 * Draws one line of text inside the widget's bounds, clipped to them. The measured width is the
 * string width plus 2. A style flag scrolls text that is too wide, and other flags add an outline
 * or a shadow in outlineColor behind the main colour. setTextAndLayout also resizes the widget to
 * the text, so the parent lays out again, and setText only measures.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Label extends Widget
{
	public String text;

	public Font font;

	public int color;

	public int outlineColor;

	public int style;

	public int textWidth;

	public int alignment;

	public Label(Font font, int x, int y, int width, int color, int outline, int style)
	{
		this.font = font;
		posX = x;
		posY = y;
		this.width = width;
		textWidth = width;
		// Height is the font height plus 2, with a minimum of 14.
		int h = this.font.getHeight() + 2;
		if (h < 14)
		{
			h = 14;
		}
		height = h;
		this.color = color;
		outlineColor = outline;
		this.style = style;
	}

	public void setTextById(int id)
	{
		// Id -1 clears the text.
		if(id != -1)  
		{
			setText(GameCanvas.lookupString(id));
		}
		else
		{
			setText(null);  
		}
	}

	public void setText(String text)
	{
		if (text != null)
		{
			this.text = new String(text);
			textWidth = font.stringWidth(this.text) + 2;
		}
		else
		{
			this.text = null;
			textWidth = 2;
		}
	}

	public void setTextAndLayoutById(int id)
	{
		if (id != -1)
		{
			setTextAndLayout(GameCanvas.lookupString(id));
		}
		else
		{
			setTextAndLayout(null);
		}
	}

	public void setTextAndLayout(String text)
	{
		if (text != null)
		{
			this.text = new String(text);
			textWidth = font.stringWidth(this.text) + 2;
		}
		else
		{
			this.text = null;
			textWidth = 2;
		}
		// Resizing through setSize lays this widget out again and then its parent.
		setSize(textWidth, height);
	}

	public void paint(Graphics g)
	{
		if (text == null || text.compareTo("") == 0)
		{
			return;
		}
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		g.setClip(posX, posY, width, height);
		g.setFont(font);
		int oldColor = g.getColor();
		int y = posY + 1;
		int x;
		// Style bit 8 scrolls text that is too wide to fit. The offset goes back and forth over a
		// 4000 ms cycle. For example, now%4000 = 1000 gives (1000-500)*(tw-w)/1000, which is half
		// the overflow.
		if ((style & 8) != 0 && textWidth > width + 2)
		{
			int now = GameCanvas.timeMillis();
			// A negative clock is made positive so the modulo below stays non-negative.
			if (now < 0)
			{
				now = -now;
			}
			int offset = (1000 - (now % 4000 >> 1)) * (textWidth - width) / 1000;
			if (offset < 0)
			{
				offset = -offset;
			}
			x = posX + 1 - offset;
		}
		else if (alignment == 0)
		{
			// Centres the text: width 100 and textWidth 60 give x = posX + 1 + 20.
			x = posX + 1 + (width - textWidth + 1 >> 1);
		}
		else
		{
			x = posX + 1;
		}
		// Style bit 2 draws eight outline copies around the text; otherwise bit 1 draws three
		// copies below and to the right as a shadow.
		if ((style & 0x02) != 0)
		{
			g.setColor(outlineColor);
			g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x, y + 2, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x - 1, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		else if ((style & 1) != 0)
		{
			g.setColor(outlineColor);
			g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x, y + 2, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		// Main text sits at y+1, between the copies drawn at offsets 0 to 2.
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(oldColor);
		// Restores the caller's clip and colour so later drawing is unaffected.
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}
}
