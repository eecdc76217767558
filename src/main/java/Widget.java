/*
 * Base for elements placed relative to a LayoutBox parent and linked to their siblings. An anchor
 * value can snap the position to an edge or to the centre of the parent, and the absolute position
 * is the sum of the offsets up the parent chain.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
	public int posX;

	public int posY;

	public int width;

	public int height;

	public boolean visible = true;

	private int anchor = 0;

	public LayoutBox parent;

	public Widget nextSibling;

	public Widget prevSibling;

	public void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	public void setSize(int w, int h)
	{
		width = w;
		height = h;
		layout();
		if (parent != null)
		{
			parent.layoutChildren();
		}
	}

	public void setParent(LayoutBox box)
	{
		parent = box;
		layout();
	}

	public void setAnchor(int flag)
	{
		anchor = flag;
		layout();
	}

	public void layout()
	{
		// Without a parent or an anchor, the position is left as set.
		if (parent == null || anchor == 0)
		{
			return;
		}
		int horiz = anchor & 3;
		if (horiz != 0)
		{
			switch (horiz)
			{
				case 1:
					posX = 0;
					break;
				case 2:
					// Centres: a parent 100 wide and a widget 40 wide give posX 30.
					posX = (parent.width - width) >> 1;
					break;
				case 3:
					posX = parent.width - width;
					break;
			}
		}
		// Bits 4 and 8 choose top (4), centre (8) or bottom (12).
		int vert = anchor & 12;
		if (vert != 0)
		{
			switch (vert)
			{
				case 4:
					posY = 0;
					break;
				case 8:
					posY = (parent.height - height) >> 1;
					break;
				case 12:
					posY = parent.height - height;
					break;
			}
		}
	}

	public final int getAbsoluteX()
	{
		if (parent != null)
		{
			return parent.getAbsoluteX() + posX;
		}
		return posX;
	}

	public final int getAbsoluteY()
	{
		if (parent != null)
		{
			return parent.getAbsoluteY() + posY;
		}
		return posY;
	}

	public void paint(Graphics g)
	{
	}

	public void paintAt(Graphics g, int offX, int offY)
	{
		// Shifts the position only while painting and then restores it.
		posX += offX;
		posY += offY;
		paint(g);
		posX -= offX;
		posY -= offY;
	}
}
