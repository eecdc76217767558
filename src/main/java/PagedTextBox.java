/*
 * Word-wraps a string into lines and shows them one page at a time inside this box. loadText sets
 * the wrap width from the mode and splits the text at spaces and '$'. In mode 2 it also divides
 * the lines into pages. showPage rebuilds a row holding a column of Label lines and, for
 * multi-page mode 2, arrow sprites; nextPage and prevPage step through the pages. Modes 0 and 1
 * keep a single page and shrink the box's height to fit. The box's size must be set before
 * loadText, because wrapping and paging read it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class PagedTextBox extends LayoutBox {

    private LayoutBox pageBox;
    private int page;
    private int pageCount;
    private int lineCount;
    private int wrapWidth;
    private int textColor;
    private int textStyle;
    private int mode;
    private String[] lines = new String[100];
    private int[] pageStarts = new int[100];

    public PagedTextBox(GameCanvas canvas) {
        super(canvas);
    }

    public void loadText(String text, int mode, int textStyle, int textColor) throws IOException {
        this.textColor = textColor;
        this.mode = mode;
        this.textStyle = textStyle;

        // Modes 0 and 1 leave a 4-pixel margin, and mode 2 leaves 13 for the arrow column. Any
        // other mode wraps at the full width.
        wrapWidth = width;
        switch (this.mode) {
            case 0:
            case 1:
                wrapWidth -= 4;
                break;
            case 2:
                wrapWidth -= 13;
                break;
        }

        lineCount = 0;
        int nextBreak = -1;
        String remaining = new String(text);
        // '$' marks a forced line break
        nextBreak = remaining.indexOf('$');

        // Lines keep being cut while the remainder is too wide or still holds a '$'.
        while (canvas.smallFont.stringWidth(remaining) > this.wrapWidth || nextBreak != -1) {
            int lineEnd = 0;
            int nextEnd = 0;
            // Grows the line one word at a time. The loop stops when the next candidate is too
            // wide or would pass the '$'. With "ab cd$ef" that fits, lineEnd goes 0, 3, 6, so the
            // line is "ab cd" and "ef" remains.
            while (canvas.smallFont.substringWidth(remaining, 0, nextEnd) <= this.wrapWidth &&
                    (nextBreak == -1 || nextBreak >= lineEnd)) {
                lineEnd = nextEnd;
                int spaceIdx = remaining.indexOf(' ', lineEnd);
                if (spaceIdx == -1 && nextBreak == -1) {
                    nextEnd = remaining.length();
                } else if (nextBreak >= 0 && (nextBreak < spaceIdx || spaceIdx == -1)) {
                    nextEnd = nextBreak + 1;
                } else {
                    nextEnd = spaceIdx + 1;
                }
            }
            // If even the first word is too wide, it is taken whole, so the loop still moves
            // forward.
            if (lineEnd == 0) lineEnd = nextEnd;
            // Drops the trailing space or '$' that ended the line. The line array holds 100
            // entries; longer text overflows it.
            this.lines[this.lineCount] = remaining.substring(0, lineEnd - 1);
            this.lineCount++;
            remaining = remaining.substring(lineEnd);
            nextBreak = remaining.indexOf('$');
        }
        // Whatever is left fits on one line and has no '$', so it becomes the last line.
        if (remaining.length() > 0) {
            this.lines[this.lineCount] = remaining;
            this.lineCount++;
        }

        this.pageStarts[0] = 0;
        this.pageCount = 1;

        if (this.mode == 2) {
            // Lines overlap by 3 pixels because of the text column's -3 gap, hence the spacing
            // minus 3. A height of 60 with spacing 14 gives 57/11, which is 5 lines per page.
            int lineSpacing = canvas.smallFont.getHeight() + 2;
            if (lineSpacing < 14) lineSpacing = 14;
            int linesPerPage = (this.height - 3) / (lineSpacing - 3);
            while (this.lineCount - this.pageStarts[this.pageCount - 1] > linesPerPage) {
                this.pageStarts[this.pageCount] = this.pageStarts[this.pageCount - 1] + linesPerPage - 1;
                this.pageCount++;
            }
        }

        // Resetting page to -1 makes showPage(0) rebuild even if page 0 was showing before this
        // load.
        this.page = -1;
        this.showPage(0);
        if (this.mode == 0 || this.mode == 1) {
            // pack would also shrink the width, so the old width is restored and only the packed
            // height is kept.
            int w = width;
            this.pack();
            this.setSize(w, height);
        }
    }

    public void showPage(int index) throws IOException {
        // Out-of-range requests and the page already shown are ignored.
        if (index < 0 || index >= this.pageCount || index == this.page) return;
        if (this.pageBox != null) {
            removeChild(this.pageBox);
            this.pageBox = null;
        }

        // The page is rebuilt from scratch as a row with a 2-pixel gap between the text column and
        // the arrows.
        this.pageBox = new LayoutBox(canvas);
        this.pageBox.layout = 2;
        this.pageBox.setAnchor(10);
        this.pageBox.setSize(width - 4, height);
        this.pageBox.setGap(2);
        addFirst(this.pageBox);

        LayoutBox textBox = new LayoutBox(canvas);
        textBox.layout = 1;
        textBox.setAnchor(8);
        textBox.setSize(wrapWidth, height);
        textBox.setGap(-3);
        this.pageBox.addLast(textBox);

        int startLine = this.pageStarts[index];
        int endLine;
        if (index == this.pageCount - 1) {
            endLine = this.lineCount;
        } else {
            // The +1 includes the line that the next page starts with, so the line is shown on
            // both pages.
            endLine = this.pageStarts[index + 1] + 1;
        }

        for (int i = startLine; i < endLine; i++) {
            Label lineLabel = new Label(canvas.smallFont, 0, 0, 0, this.textColor, 0, this.textStyle);
            lineLabel.setAnchor(this.mode == 1 ? 2 : 1);
            textBox.addLast(lineLabel);
            lineLabel.setTextAndLayout(lines[i]);
        }

        if (this.pageCount > 1 && this.mode == 2) {
            LayoutBox arrowBox = new LayoutBox(canvas);
            arrowBox.setSize(this.pageBox.width - this.wrapWidth, this.pageBox.height - 4);
            arrowBox.setAnchor(8);
            this.pageBox.addLast(arrowBox);
            // The image is cut into 7×5 cells. The previous-page sprite shows frame 0 and the
            // next-page sprite frame 1, and each appears only when that page exists.
            Image arrowImg = GameCanvas.loadImage(115, 0);

            if (index > 0) {
                Widget arrowLeft = new FrameSprite(arrowImg, 7, 5);
                arrowLeft.setAnchor(6);
                arrowBox.addFirst(arrowLeft);
            }
            if (index < this.pageCount - 1) {
                FrameSprite arrowRight = new FrameSprite(arrowImg, 7, 5);
                arrowRight.setFrame(1);
                arrowRight.setAnchor(14);
                arrowBox.addFirst(arrowRight);
            }
        } else if (this.mode == 0 || this.mode == 1) {
            // Packing shrinks the column and the row to the text height, and the widths are then
            // set back.
            textBox.pack();
            textBox.setSize(this.wrapWidth, textBox.height);
            this.pageBox.pack();
            this.pageBox.setSize(width - 4, this.pageBox.height);
        }

        this.page = index;
    }

    public void nextPage() throws IOException {
        if (this.page < this.pageCount - 1) {
            this.showPage(this.page + 1);
        }
    }

    public void prevPage() throws IOException {
        if (this.page > 0) {
            this.showPage(this.page - 1);
        }
    }
}
