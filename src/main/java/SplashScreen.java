/*
 * Shows three images in turn over a black background, then hands control to the canvas's menu 17.
 * The constructor sizes the screen to the play area and loads the first image through
 * `advancePhase`. After that, `update` polls the clock and moves on after two seconds, while a key
 * press moves on at once. One key action instead sets the canvas stage to 2 without advancing.
 * `paint` centres the current image.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends LayoutBox
{
    public int startTime;
    public int phase;
    public Image splashImage;
    public int backgroundColor;

    public SplashScreen(final GameCanvas canvas) throws IOException
    {
        super(canvas);
        this.startTime = -1;
        this.phase = -1;
        this.backgroundColor = 0;
        this.setSize(GameCanvas.screenWidth, this.canvas.getPlayAreaHeight());
        this.advancePhase();
    }

    @Override
    public void dispose()
    {
        this.splashImage = null;
        this.clearChildren();
    }

    // Shows the next splash image, or leaves the splash once the last one has been shown.
    private void advancePhase() throws IOException
    {
        // When the third image is showing, the next advance leaves the splash instead of loading
        // another image.
        if (this.phase == 2)
        {
            this.canvas.showMenu(17);
        }
        else
        {
            // `phase` starts at -1, so the constructor's call gives phase 0 and loads image 5.
            // Later calls load 3 and then 4.
            ++this.phase;
            int imageId = 0;
            this.splashImage = null;
            this.backgroundColor = 0;
            switch (this.phase)
            {
                case 0:
                    imageId = 5;
                    break;
                case 1:
                    imageId = 3;
                    break;
                case 2:
                    imageId = 4;
                    break;
            }
            this.splashImage = GameCanvas.loadImage(98, imageId);
            // Restarts the two-second timer, so each image gets its full time even after a key
            // skipped the previous one.
            this.startTime = GameCanvas.timeMillis();
            this.canvas.needsRepaint = true;
        }
    }

    @Override
    public void handleKeyPress(int key, int action) throws IOException
    {
        // Action 4194304 sets the stage directly and keeps the current image. Any other action
        // skips to the next image.
        switch (action)
        {
            case 4194304:
                this.canvas.stage = 2;
                break;
            default:
            {
                this.advancePhase();
            }
        }
    }

    @Override
    public void update() throws IOException
    {
        final int elapsed = GameCanvas.timeMillis() - this.startTime;
        // Every phase advances after two seconds
        if (elapsed > 2000)
        {
            this.advancePhase();
        }
    }

    @Override
    public void paint(final Graphics g)
    {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, this.width, this.height);
        int drawX = 0;
        if (this.splashImage != null)
        {
            final int imgWidth = this.splashImage.getWidth();
            final int imgHeight = this.splashImage.getHeight();
            // Subtraction binds tighter than the shift, so this centres the image: width 240 and
            // image 200 give 20.
            drawX = this.width - imgWidth >> 1;
            final int drawY = this.height - imgHeight >> 1;
            g.drawImage(this.splashImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        super.paint(g);
    }
}
