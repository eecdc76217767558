/*
 * Runs a four-stage splash sequence before the game starts, each stage showing packed int images
 * whose first two entries are width and height, with pixels starting at index 2. The constructor
 * calls advance() once to enter stage 0. After that, update() moves on by elapsed time, and any
 * key except the 4194304 flag skips ahead or, on the last stage, calls context.startGame().
 * advance() is the only place that replaces the images, resets the stage start time stageStart
 * and requests a repaint.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class IntroScreen extends LayoutBox {
	public int stageStart = -1;
	public int stage = -1;
	public int bgColor = 0;
	public int[] resImage;
	public int[] titleImage;
	public int[] subtitleImage;
	public int titleX;
	public int titleEndX;
	public int h;
	public int lastUpdate = -1;
	public int revealStart = -1;
	public MarqueeLabel ticker;
	
	public IntroScreen(GameCanvas context) throws IOException {
		super(context);
		setSize(GameCanvas.screenWidth, context.getPlayAreaHeight());
		advance();
	}

	public void reset() {
		resImage = null;
		titleImage = null;
		subtitleImage = null;
		clearChildren();
	}

	/**
	 * Stage 3 is final, so later calls do nothing; each call drops the previous stage's images and
	 * background colour, then loads the image chosen by the res code.
	 */
	private void advance() throws IOException {
		if (stage == 3) return;
		stage++;
		int res = 0;
		resImage = null;
		titleImage = null;
		subtitleImage = null;
		bgColor = 0;
		switch (stage) {
			case 0:
				res = 7;
				int[] tmp = GameCanvas.loadResourceInts("/I1");
				titleImage = new int[tmp.length + tmp[0]];
				System.arraycopy(tmp, 0, titleImage, 0, tmp.length);
				subtitleImage = GameCanvas.loadResourceInts("/I2");
				titleX = width;
				// Shift binds after subtraction, so this is (width - titleImage[0]) >> 1, the
				// centring x; width 240 and image width 100 give 70.
				titleEndX = width - titleImage[0] >> 1;
				h = 0;
				break;
			case 1:
				// preload the classes used next
				try {
					Class.forName("h");
					Class.forName("ResultScreen");
				}
				catch (ClassNotFoundException e) {
				}
				res = 5;
				break;
			case 2:
				res = 6;
				break;
			case 3:
				res = 10;
				ticker = new MarqueeLabel(canvas.smallFont, 0, 0, 0, 0xFFFFFF, 0, 2);
				ticker.setTextId(2);
				ticker.setPosition(0, height - ticker.height - 8);
				ticker.setAnchor(2);
				addFirst(ticker);
				bgColor = 0x6090F0;
				break;
		}
		switch (res) {
			case 5:  resImage = GameCanvas.loadResourceInts("/I3"); break;
			case 6:  resImage = GameCanvas.loadResourceInts("/I4"); break;
			case 7:  resImage = GameCanvas.loadResourceInts("/I0"); break;
			case 10: resImage = GameCanvas.loadResourceInts("/I5"); break;
		}
		stageStart = GameCanvas.timeMillis();
		canvas.clearKeys();
		canvas.needsRepaint = true;
	}

	public void handleKeyPress(int key, int flags) throws IOException {
		switch (flags) {
			case 4194304:
				canvas.stage = 2;
				break;
			default:
				if (stage == 3) canvas.startGame(); else advance();
				return;
		}
	}

	public void update() throws IOException {
		int now = GameCanvas.timeMillis();
		int elapsed = now - stageStart;
		switch (stage) {
			case 0: {
				if (lastUpdate == -1) lastUpdate = now;
				int delta = now - lastUpdate;
				lastUpdate = now;
				int subtitleHeight = subtitleImage[1];
				if (elapsed > 3000 && titleX == titleEndX && h == subtitleHeight) {
					advance();
					return;
				}
				// slide the first image in, then reveal the second one downwards
				if (titleX > titleEndX) {
					// Moves at 120 pixels per second with at least 1 pixel per update, so a 50 ms
					// frame moves 6 pixels. revealStart records the arrival time, and the second
					// image grows 15 rows per second from then on.
					int step = delta * 120 / 1000;
					if (step <= 0) step = 1;
					titleX -= step;
					if (titleX <= titleEndX) {
						titleX = titleEndX;
						revealStart = now;
					}
				} else {
					if (h < subtitleHeight) {
						h = ((now - revealStart) * 15) / 1000;
						if (h > subtitleHeight) h = subtitleHeight;
					}
				}
				canvas.needsRepaint = true;
				break;
			}
			case 3: {
				// blink the ticker every 500 ms
				boolean blinkOn = ((elapsed / 500) & 1) != 0;
				if (blinkOn != ticker.visible) {
					ticker.visible = blinkOn;
					canvas.needsRepaint = true;
				}
				break;
			}
			default:
				// Stages 1 and 2 advance on their own after 2000 ms.
				if (elapsed > 2000) advance();
				break;
		}
	}

	public void paint(Graphics g) {
		GameCanvas.setClipRect(g, 0, 0, width, height);
		g.setColor(bgColor);
		g.fillRect(0, 0, width, height);
		if (resImage != null) {
			int sx = (width - resImage[0]) >> 1;
			int sy = stage == 3 ? 0 : (height - resImage[1]) >> 1;
			g.drawRGB(resImage, 2, resImage[0], sx, sy, resImage[0], resImage[1], true);
		}
		if (titleImage != null) {
			int sy = (height - titleImage[1]) >> 1;
			// The leading 24 columns travel with titleX. The remaining tail = titleEndX +
			// titleImage[0] - titleX - 24 columns are taken from the image's right end and end at
			// titleEndX + titleImage[0]. With titleEndX 70, width 100 and titleX 120, tail is 26,
			// so columns 74 to 99 land at x 144 to 169; at titleX == titleEndX the whole image
			// shows.
			GameCanvas.setClipRect(g, titleX, sy, 24, titleImage[1]);
			g.drawRGB(titleImage, 2, titleImage[0], titleX, sy, 24, titleImage[1], true);
			int tail = titleEndX + titleImage[0] - titleX - 24;
			if (tail > 0) {
				int x1 = titleX + 24;
				GameCanvas.setClipRect(g, x1, sy, x1 + tail, sy + titleImage[1]);
				g.drawRGB(titleImage, 2 + titleImage[0] - tail, titleImage[0], titleX + 24, sy, tail, titleImage[1], true);
			}
		}
		if (subtitleImage != null) {
			// Sits directly below the first image and shows only its top h rows, so it unrolls
			// downward.
			int sy = ((height - titleImage[1]) >> 1) + titleImage[1];
			int sx = (width - subtitleImage[0]) >> 1;
			if (h > 0) {
				GameCanvas.setClipRect(g, sx, sy, subtitleImage[0], h);
				g.drawRGB(subtitleImage, 2, subtitleImage[0], sx, sy, subtitleImage[0], h, true);
			}
		}
		super.paint(g);
	}
}
