/*
 * Container widget that positions its children along one axis. Adding or removing a child relinks
 * the list, sets the child's parent and reruns layoutChildren. Layout 1 stacks children top to
 * bottom, layout 2 left to right, and any other value leaves their positions alone. Flag 1 fills
 * the background, flag 2 draws a one-pixel border that stacking and pack leave room for, and flag
 * 4 adds an edge on the right and bottom. pack moves the children to the origin and sizes the box
 * to fit them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * LayoutBox keeping children in a doubly linked list: nextSibling points forward, prevSibling points
 * backward.
 */
public class LayoutBox extends Widget {

    public final GameCanvas canvas;
    private Widget firstChild;
    private Widget lastChild;
    public int layout = 0;
    public int gap = 0;
    public int flags = 0;
    public int fillColor = 0;
    public int borderColor = 0;
    public int edgeColor = 0;

    public LayoutBox(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void setGap(int newGap) {
        // Layout is rerun only when the gap actually changes.
        if (gap != newGap) {
            gap = newGap;
            layoutChildren();
        }
    }

    public void addFirst(Widget w) {
        if (w == null) return;
        // Inserting at the head also makes w the tail when the list was empty.
        w.nextSibling = firstChild;
        w.prevSibling = null;
        if (firstChild != null) {
            firstChild.prevSibling = w;
        }
        firstChild = w;
        if (lastChild == null) {
            lastChild = w;
        }
        w.setParent(this);
        layoutChildren();
    }

    public void addLast(Widget w) {
        if (w == null) return;
        w.prevSibling = lastChild;
        w.nextSibling = null;
        if (lastChild != null) {
            lastChild.nextSibling = w;
        }
        lastChild = w;
        if (firstChild == null) {
            firstChild = w;
        }
        w.setParent(this);
        layoutChildren();
    }

    public void removeChild(Widget w) {
        if (w == null) return;
        // Head and tail are fixed first, and then both neighbours are linked past w, which covers
        // removing an only child, a head, a tail or a middle child.
        if (firstChild == w) {
            firstChild = w.nextSibling;
        }
        if (lastChild == w) {
            lastChild = w.prevSibling;
        }
        if (w.prevSibling != null) {
            w.prevSibling.nextSibling = w.nextSibling;
        }
        if (w.nextSibling != null) {
            w.nextSibling.prevSibling = w.prevSibling;
        }
        w.setParent(null);
        layoutChildren();
    }

    public void clearChildren() {
        // Walks from the head and clears each widget's links before moving on.
        while (firstChild != null) {
            Widget w = firstChild;
            firstChild = w.nextSibling;
            w.prevSibling = null;
            w.nextSibling = null;
        }
        lastChild = null;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        // Each child's layout runs before layoutChildren, so stacking reads the sizes the children
        // have after it.
        for (Widget c = firstChild; c != null; c = c.nextSibling) {
            c.layout();
        }
        layoutChildren();
    }

    public void layoutChildren() {
        int pos;
        switch (layout) {
            case 1:
                // vertical stacking
                pos = 0;
                // Flag 2 starts stacking one pixel in, clear of the border.
                if ((flags & 2) != 0) pos++;
                for (Widget c = firstChild; c != null; c = c.nextSibling) {
                    c.setPosition(c.posX, pos);
                    // Child heights 10 and 12 with gap 2 and a border place the children at 1 and
                    // 13. A negative gap overlaps them.
                    pos += c.height + gap;
                }
                break;
            case 2:
                // horizontal stacking
                pos = 0;
                if ((flags & 2) != 0) pos++;
                for (Widget c = firstChild; c != null; c = c.nextSibling) {
                    c.setPosition(pos, c.posY);
                    pos += c.width + gap;
                }
                break;
        }
    }

    public void pack() {
        // 5000 serves as a start above any expected coordinate. With no children, the box packs to
        // 0×0 plus any pixels added for its flags.
        int minX = 5000;
        int minY = 5000;
        for (Widget c = firstChild; c != null; c = c.nextSibling) {
            if (minX > c.posX) minX = c.posX;
            if (minY > c.posY) minY = c.posY;
        }
        // Lowering the minimum by one leaves a one-pixel margin at the left and top for the
        // border.
        if ((flags & 2) != 0) {
            minX--;
            minY--;
        }
        if (minX != 0 || minY != 0) {
            for (Widget c = firstChild; c != null; c = c.nextSibling) {
                c.posX -= minX;
                c.posY -= minY;
            }
        }
        int packW = 0;
        int packH = 0;
        for (Widget c = firstChild; c != null; c = c.nextSibling) {
            packW = Math.max(packW, c.posX + c.width);
            packH = Math.max(packH, c.posY + c.height);
        }
        // One pixel is added for the border's right and bottom line, and one more for the flag 4
        // edge.
        if ((flags & 2) != 0) {
            packW++;
            packH++;
        }
        if ((flags & 4) != 0) {
            packW++;
            packH++;
        }
        // setSize reruns layoutChildren, so children along the stacking axis are placed again
        // after the shift.
        setSize(packW, packH);
        layout();
    }

    public void paint(Graphics g) {
        if ((flags & 1) != 0) {
            g.setColor(fillColor);
            if ((flags & 4) != 0) {
                // With flag 4 the last column and row are left for the edge lines.
                g.fillRect(posX, posY, width - 1, height - 1);
            } else {
                g.fillRect(posX, posY, width, height);
            }
        }
        if ((flags & 2) != 0) {
            g.setColor(borderColor);
            if ((flags & 4) != 0) {
                g.drawRect(posX, posY, width - 2, height - 2);
            } else {
                g.drawRect(posX, posY, width - 1, height - 1);
            }
        }
        if ((flags & 4) != 0) {
            g.setColor(edgeColor);
            // Both edge lines start one pixel in from the corner and run along the bottom row and
            // the right column.
            g.drawLine(posX + 1, posY + height - 1, posX + width - 1, posY + height - 1);
            g.drawLine(posX + width - 1, posY + 1, posX + width - 1, posY + height - 1);
        }
        paintChildren(g);
    }

    public void paintChildren(Graphics g) {
        // Painting runs from the tail back to the head, so the first child is drawn last and ends
        // up on top. Children are offset by this box's position.
        for (Widget c = lastChild; c != null; c = c.prevSibling) {
            if (c.visible) {
                c.paintAt(g, posX, posY);
            }
        }
    }

    public void update() throws IOException {
    }

    public void handleKeyPress(int key, int action) throws IOException {
    }

    public void handleKeyRelease(int key, int action) throws IOException {
    }

    public void dispose() {
    }
}
