/*
 * Draws one frame of a sprite sheet by clipping the Graphics to the frame's rectangle and shifting
 * the whole image under it. Frames come either from a uniform grid of width×height cells, read row
 * by row, or from strip data. Strip data gives per-frame draw offsets, a top row and a width, and
 * each frame runs down to the next frame's top. An optional frame map turns logical frames into
 * cells. setFrame, setFrameMap and seek all clamp the frame and then resolve currentIndex, which
 * paint reads.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite extends Widget {

    public Image image;
    private int imageWidth;
    private int imageHeight;
    public int columns;
    public int rows;
    public int cellCount;
    public int frameCount;
    public int frame;
    private int currentIndex;
    public int frameTime = 67;
    public int anchorX;
    public int anchorY;
    public int[] frameMap;
    public int[] frameOffsetX;
    public int[] frameOffsetY;
    public int[] frameTop;
    public int[] frameWidths;
    public boolean flipped = false;
    public int drawX;
    public int drawY;
    public int srcX;
    public int srcY;
    public int drawWidth;
    public int drawHeight;
    public int mode;

    public FrameSprite(Image img) {
        image = img;
        width = imageWidth = img.getWidth();
        height = imageHeight = img.getHeight();
        rows = 1;
        columns = 1;
        cellCount = 1;
        frameCount = 1;
    }

    public FrameSprite(Image img, int w, int h) {
        image = img;
        width = w;
        height = h;
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
        // A 14×10 image cut into 7×5 cells gives 2 columns, 2 rows and 4 frames. Partial cells at
        // the right or bottom are dropped by the integer division.
        columns = imageWidth / w;
        rows = imageHeight / h;
        cellCount = columns * rows;
        frameCount = cellCount;
    }

    /**
     * Strip data is big-endian shorts: frame width, height, frame count, then offsetX, offsetY,
     * top and width for each frame. If the data ends early the exception is swallowed, and entries
     * not yet read stay 0.
     */
    public FrameSprite(Image img, byte[] data) {
        image = img;
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
        columns = 1;
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(new ByteArrayInputStream(data));
            width = dis.readShort();
            height = dis.readShort();
            rows = dis.readShort();
            cellCount = rows;
            frameCount = rows;
            frameOffsetX = new int[cellCount];
            frameOffsetY = new int[cellCount];
            frameTop = new int[cellCount];
            frameWidths = new int[cellCount];

            for (int i = 0; i < cellCount; i++) {
                frameOffsetX[i] = dis.readShort();
                frameOffsetY[i] = dis.readShort();
                frameTop[i] = dis.readShort();
                frameWidths[i] = dis.readShort();
            }
        } catch (IOException ie) {
        }
    }

    /**
     * Indexed pixels as GameCanvas.loadIndexedImage returns them (width, height, then ARGB
     * pixels), cut into frames by strip data.
     */
    public FrameSprite(int[] pixels, byte[] data) {
        this(rgbImage(pixels), data);
    }

    private static Image rgbImage(int[] pixels) {
        // Elements 0 and 1 hold width and height, and the ARGB pixels follow from index 2.
        int[] argb = new int[pixels[0] * pixels[1]];
        System.arraycopy(pixels, 2, argb, 0, argb.length);
        return Image.createRGBImage(argb, pixels[0], pixels[1], true);
    }

    public void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * The map's length becomes the frame count, so frames step through it in order.
     */
    public void setFrameMap(int[] map) {
        // Calling setFrame with the current frame re-clamps it against the new map length.
        frameMap = map;
        frameCount = map.length;
        setFrame(frame);
    }

    /**
     * Shows the frame reached after time ms, at frameTime ms a frame.
     */
    public void seek(int time) {
        // With the default frameTime of 67, a time of 200 gives frame 2. Times past the last frame
        // stay on the last frame.
        setFrame(time / frameTime);
    }

    public void setFrame(int index) {
        // Clamps into 0..frameCount-1, so with 4 frames an index of 9 shows frame 3.
        frame = index <= 0 ? 0 : (index >= frameCount - 1 ? frameCount - 1 : index);
        updateFrame();
    }

    private void updateFrame() {
        if (frameMap != null) {
            currentIndex = frameMap[frame];
        } else {
            currentIndex = frame;
        }
    }

    public void paint(Graphics g) {
        if (frameTop != null) {
            drawX = posX - anchorX + frameOffsetX[currentIndex];
            drawY = posY - anchorY + frameOffsetY[currentIndex];
            // The last strip frame has no following top, so it extends to the bottom of the image.
            if (currentIndex == rows - 1) {
                drawHeight = imageHeight - frameTop[currentIndex];
            } else {
                drawHeight = frameTop[currentIndex + 1] - frameTop[currentIndex];
            }
            drawWidth = frameWidths[currentIndex];
        } else {
            drawX = posX - anchorX;
            drawY = posY - anchorY;
            drawWidth = width;
            drawHeight = height;
        }

        if (frameTop != null) {
            srcX = 0;
            srcY = frameTop[currentIndex];
        } else {
            // In a grid with 2 columns, cell 3 is column 1, row 1, so its source corner is (width,
            // height).
            srcX = width * (currentIndex % columns);
            srcY = height * (currentIndex / columns);
        }

        // The clip is saved because clipRect only intersects, and without the restore every later
        // draw would stay inside this frame.
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipW = g.getClipWidth();
        int origClipH = g.getClipHeight();

        // draw only the current frame by clipping the sheet
        g.clipRect(drawX, drawY, drawWidth, drawHeight);
        // Shifting the whole image by the source offset while clipped shows only the chosen cell.
        g.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(origClipX, origClipY, origClipW, origClipH);
    }
}
