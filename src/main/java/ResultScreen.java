/*
 * Shows a podium result screen that ranks four entries by state.totalPoints, reveals third, second
 * and first place in turn, then plays a closing sound and leaves for menu 11. The constructor
 * hands the instance to context.startLoading as a Runnable. run() builds every image and widget
 * and reports progress, and paint(), update() and handleKeyPress() do nothing until
 * context.loadProgress reaches 100. update() then steps a phase from 0 to 3 through setPhase(),
 * which restamps the start time phaseStart that all timings are measured from.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResultScreen extends LayoutBox implements Runnable {
	private int phase = -1;
	private int phaseStart = -1;
	private FrameSprite[] figures;
	private FrameSprite[] medals;
	private LayoutBox placeBox;
	private LayoutBox nameRow;
	private MarqueeLabel caption;
	private MarqueeLabel nameLabel;
	private FrameSprite podium;
	private FrameSprite flag;
	private Image hill;
	private Image ground;
	private Image roadEdge;
	private Image sky;
	private Image cloudStrip;
	private int groundY;
	private int roadEdgeY;
	private int skyY;
	private int hillY;
	private int scrollStep;
	private int cloudY;
	private int scrollStart;
	/**
	 * A permutation of entry indexes 0 to 3, sorted so order[0] has the largest totalPoints; every
	 * lookup into the state arrays goes through it.
	 */
	private int[] order = new int[4];
	private SaveState state;
	private boolean soundPlayed;
	private int sound;
	
	private static final int[][] figureOffsets = {{4, 20}, {-16, 13}, {18, 9}};
	private static final int[][] medalOffsets = {{4, 45}, {-13, 38}, {21, 34}};
	private static final int[] frameMap = {0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 2, 1, 0, 0, 0};
	
	public ResultScreen(GameCanvas context) {
		super(context);
		setSize(GameCanvas.screenWidth, context.getPlayAreaHeight());
		state = this.canvas.state;
		this.canvas.startLoading(this);
	}
	
	public void run() {
		try {
			for (int j = 0; j < 4; j++) order[j] = j;
			// rank the entries by totalPoints, highest first
			for (int j = 0; j < 3; j++) {
				for (int k = j + 1; k < 4; k++) {
					// Exchange sort with an XOR swap; j and k are always distinct indexes, so the
					// swap never zeroes an element.
					if (state.totalPoints[order[j]] < state.totalPoints[order[k]]) { order[j] ^= order[k]; order[k] ^= order[j]; order[j] ^= order[k]; }
				}
			}
			canvas.setLoadProgress(5);
			loadImages();
			canvas.setLoadProgress(25);
			initCells();
			canvas.setLoadProgress(60);
			buildMarquee();
			canvas.setLoadProgress(80);
			soundPlayed = false;
			canvas.loadSound(6);
			canvas.setLoadProgress(90);
			// The winner's country picks the closing sound as 7 plus the country, so country 2
			// loads sound 9; country 10 loads none and leaves sound at -1.
			if (state.countries[order[0]] != 10) {
				sound = 7 + state.countries[order[0]];
				canvas.loadSound(sound);
			} else sound = -1;
			scrollStart = GameCanvas.timeMillis();
			scrollStep = 0;
			setPhase(0, scrollStart);
			canvas.setSoftKeys(112, -1);
		}
		catch (Exception | OutOfMemoryError e) {
			canvas.game.crashed = true;
			canvas.game.quit();
		}
		canvas.setLoadProgress(100);
	}
	
	private void buildMarquee() throws IOException {
		placeBox = new LayoutBox(canvas);
		placeBox.layout = 1;
		placeBox.setAnchor(6);
		addFirst(placeBox);
		caption = new MarqueeLabel(canvas.largeFont, 0, 0, 0, 0xEE9D00, 0, 2);
		caption.setAnchor(2);
		placeBox.addLast(caption);
		nameRow = new LayoutBox(canvas);
		nameRow.layout = 2;
		nameRow.setAnchor(2);
		nameRow.setGap(2);
		placeBox.addLast(nameRow);
		Image image = GameCanvas.loadImage(122, 11);
		flag = new FrameSprite(image, image.getWidth(), 18);
		nameRow.addLast(flag);
		flag.setAnchor(8);
		nameLabel = new MarqueeLabel(canvas.largeFont, 0, 0, 0, 0xEE9D00, 0, 2);
		nameLabel.setAnchor(8);
		nameRow.addLast(nameLabel);
		nameRow.pack();
		placeBox.pack();
	}
	
	private void initCells() throws IOException {
		figures = new FrameSprite[3];
		medals = new FrameSprite[3];
		for (int j = 0; j < 3; j++) {
			// First place (j 0) uses variant 0 and the others variant 1; figureOffsets and
			// medalOffsets hold each place's offset from centre and its distance above the bottom
			// edge.
			final int variant = j == 0 ? 0 : 1;
			int[] pixels = GameCanvas.loadIndexedImage(126, variant, 122, state.countries[order[j]]);
			byte[] stripData = GameCanvas.readResourceEntry(126, variant + 2);
			figures[j] = new FrameSprite(pixels, stripData);
			figures[j].setPosition(figureOffsets[j][0] + ((width - figures[j].width) >> 1), height - figures[j].height - figureOffsets[j][1]);
			figures[j].setMode(7);
			figures[j].setFrameMap(frameMap);
			Image image = GameCanvas.loadCompositeImage(126, 4, 126, 6 + j);
			medals[j] = new FrameSprite(image, image.getWidth(), 5);
			medals[j].setPosition(medalOffsets[j][0] + ((width - medals[j].width) >> 1), height - medals[j].height - medalOffsets[j][1]);
			medals[j].setMode(7);
			medals[j].setFrameMap(frameMap);
		}
		addFirst(figures[1]);
		addFirst(figures[0]);
		addFirst(figures[2]);
		addFirst(medals[1]);
		addFirst(medals[0]);
		addFirst(medals[2]);
	}
	
	private void loadImages() throws IOException {
		ground = GameCanvas.loadImage(117, 0);
		groundY = height - ground.getHeight();
		roadEdge = GameCanvas.loadImage(117, 1);
		roadEdgeY = groundY - roadEdge.getHeight();
		podium = new FrameSprite(GameCanvas.loadImage(126, 5));
		podium.setPosition((width - podium.width) >> 1, height - podium.height - 3);
		sky = GameCanvas.loadImage(117, 8);
		skyY = groundY - sky.getHeight() - 25;
		hill = GameCanvas.loadImage(117, 9);
		hillY = roadEdgeY - hill.getHeight();
		// The clouds are loaded only when there is room above roadEdge; drawBackground() and
		// update() skip them when cloudStrip is null.
		if (roadEdgeY > 0) {
			cloudStrip = GameCanvas.loadImage(117, 10);
			cloudY = roadEdgeY - cloudStrip.getHeight();
		}
	}
	
	private void drawBackground(Graphics g) {
		if (cloudStrip != null) {
			if (roadEdgeY > 0) {
				g.setColor(0x6090F0);
				g.fillRect(0, 0, width, roadEdgeY);
			}
			// Tiling starts left of 0 by scrollStep modulo the tile width, so a scrollStep of 300
			// with a 128-pixel tile starts at x -44.
			for (int x = -(scrollStep % cloudStrip.getWidth()); x < width; x += cloudStrip.getWidth()) g.drawImage(cloudStrip, x, cloudY, Graphics.TOP | Graphics.LEFT);
		}
		for (int x = 0; x < width; x += ground.getWidth()) g.drawImage(ground, x, groundY, Graphics.TOP | Graphics.LEFT);
		for (int x = 0; x < width; x += roadEdge.getWidth()) g.drawImage(roadEdge, x, roadEdgeY, Graphics.TOP | Graphics.LEFT);
		for (int x = 0; x < width; x += 256) g.drawImage(sky, x, skyY, Graphics.TOP | Graphics.LEFT);
		for (int x = -85; x < width; x += 256) g.drawImage(hill, x, hillY, Graphics.TOP | Graphics.LEFT);
		for (int x = -170; x < width; x += 256) g.drawImage(hill, x, hillY, Graphics.TOP | Graphics.LEFT);
		podium.paint(g);
	}
	
	public void paint(Graphics g) {
		if (canvas.loadProgress < 100) return;
		drawBackground(g);
		super.paint(g);
	}
	
	public void handleKeyPress(int key, int flags) throws IOException {
		if (canvas.loadProgress < 100) return;
		switch (flags) {
			case 65536:
			case 2097152:
			case 4194304:
				state.gameType = 0;
				state.roundStarted = false;
				state.gameInProgress = false;
				canvas.saveState(false);
				canvas.showMenu(11);
				break;
		}
	}

	public void update() throws IOException {
		if (canvas.loadProgress < 100) return;
		int now = GameCanvas.timeMillis();
		int elapsed = now - phaseStart;
		if (cloudStrip != null) {
			// the clouds scroll one pixel every 512 ms
			final int prev = scrollStep;
			scrollStep = (now - scrollStart) >> 9;
			// Repaints only when the step value changes, e.g. 1000 ms and 1100 ms both give step
			// 1.
			if (prev != scrollStep) canvas.needsRepaint = true;
		}
		if (phase == 3) {
			// soundPlayed acts as a one-shot latch: setPhase() clears it, and it is set when the
			// sound first starts within a phase.
			if (elapsed >= 1000 && !soundPlayed) {
				soundPlayed = true;
				canvas.playSound(sound, 0);
			}
			// Exits once the sound has started and playState reads 0, or after 12 s at most;
			// unlike the key path, this exit does not call saveState.
			if (soundPlayed && canvas.playState == 0 || elapsed > 12*1000) {
				state.gameType = 0;
				state.roundStarted = false;
				state.gameInProgress = false;
				canvas.showMenu(11);
			}
		} else {
			// places are revealed from third to first
			int place = 2 - phase;
			int prevFrame = figures[place].frame;
			// Timeline per place: caption shown at 1000 ms, flag and name plus sound 6 at 2000 ms,
			// and animations sought to the time elapsed past 2000 ms.
			if (elapsed >= 1000) {
				placeBox.visible = true;
				if (elapsed >= 2000 && !soundPlayed) {
					soundPlayed = true;
					nameRow.visible = true;
					canvas.playSound(6, 0);
					canvas.needsRepaint = true;
				}
			}
			int pos = elapsed - 2000;
			if (pos < 0) pos = 0;
			figures[place].seek(pos);
			medals[place].seek(pos);
			// The next place starts when the animation reaches its last frame while playState is
			// 0, or after 5000 ms regardless.
			if ((figures[place].frame == figures[place].frameCount - 1 && canvas.playState == 0) || elapsed > 5000) {
				setPhase(phase + 1, now);
			} else {
				if (figures[place].frame != prevFrame) canvas.needsRepaint = true;
			}
		}
	}
	
	private void setPhase(int phase, int now) throws IOException {
		// Repeating the current phase is ignored, so phaseStart is not restamped.
		if (this.phase == phase) return;
		this.phase = phase;
		soundPlayed = false;
		if (this.phase < 3) {
			refreshCell();
			placeBox.visible = false;
			nameRow.visible = false;
		}
		phaseStart = now;
		canvas.needsRepaint = true;
	}

	private void refreshCell() {
		if (phase >= 3) return;
		final int place = 2 - phase;
		flag.setFrame(state.countries[order[place]]);
		// The caption id is 63 + place, e.g. 65 for third place; both containers are laid out
		// again after their contents change.
		caption.setTextId(63 + place);
		nameLabel.setText(state.names[order[place]]);
		nameRow.pack();
		placeBox.pack();
	}
}
