/*
 * Holds the whole saved game as public fields and turns it into a flat binary record and back
 * through DataOutputStream and DataInputStream. save() writes every field in a fixed sequence and
 * load() reads the same sequence, passing each AnimState and the ScrollState to their own load/save
 * at the matching point. The two methods must therefore always be changed together. Array sizes
 * are fixed when the object is built and both methods loop over exactly those sizes, so record
 * length depends only on the field layout and the string lengths.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveState {
	public int step;
	public int coins;
	public int target;
	public int velocity;
	public int lives;
	public int mode;
	public int score;
	public int lineCount;
	public int frame;
	public int count;
	/**
	 * Indexed by slot 0 or 1, like laneSpeeds and lanes; load() and save() handle laneScores[i],
	 * laneSpeeds[i] and lanes[i] together before moving on to the next slot.
	 */
	public int[][] laneScores = new int[2][10];
	public int[] laneSpeeds = new int[2];
	public int ticks;
	public int rounds;
	public int rowIndex;
	public int timer;
	public int phase;
	public int delay;
	public boolean musicOn;
	public boolean soundOn;
	public boolean paused;
	public boolean finished = false;
	public AnimState[] lanes = new AnimState[2];
	public ScrollState board = new ScrollState();
	public int boardWidth;
	public int boardHeight;
	public int boardDepth;
	public boolean dirty = false;
	public int[] levelScores = new int[4];
	/**
	 * The first index matches levelScores, levelTimes, levelBonus and levelNames; for each target
	 * the 7 by 3 stats block comes before those four values in the record.
	 */
	public int[][][] levelTiles = new int[4][7][3];
	public int[] levelTimes = new int[4];
	public int[] levelBonus = new int[4];
	public String[] levelNames = new String[4];
	public int[][] cellValues = new int[8][5];
	public String[][] cellLabels = new String[8][5];
	public boolean[][] cellFlags = new boolean[8][5];
	public boolean over;
	public boolean won;
	public int index;
	public int seed;
	public int cursorX;
	public boolean hidden;
	public int cursorY;

	/**
	 * Both lanes are created here because load() and save() call lanes[i] directly. Every name slot
	 * gets a non-null string so save() never passes null to writeUTF, which would throw
	 * NullPointerException.
	 */
	public SaveState() {
		lanes[0] = new AnimState();
		lanes[1] = new AnimState();
		for (int i = 0; i < 4; i++) {
			levelNames[i] = new String();
		}
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 5; j++) {
				cellLabels[i][j] = new String();
			}
		}
	}

	// the read order here and the write order in save() define the record format
	public void load(DataInputStream s) throws IOException {
		// Fields are assigned as they are read, so an IOException such as EOFException on a short
		// stream leaves the earlier fields already overwritten and the later ones unchanged.
		step = s.readInt();
		coins = s.readInt();
		target = s.readInt();
		velocity = s.readInt();
		lives = s.readInt();
		mode = s.readInt();
		score = s.readInt();
		lineCount = s.readInt();
		frame = s.readInt();
		count = s.readInt();
		ticks = s.readInt();
		rounds = s.readInt();
		rowIndex = s.readInt();
		timer = s.readInt();
		phase = s.readInt();
		delay = s.readInt();
		musicOn = s.readBoolean();
		soundOn = s.readBoolean();
		paused = s.readBoolean();
		finished = s.readBoolean();
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 10; j++) {
				laneScores[i][j] = s.readInt();
			}
			laneSpeeds[i] = s.readInt();
			lanes[i].load(s);
		}
		board.readState(s);
		boardWidth = s.readInt();
		boardHeight = s.readInt();
		boardDepth = s.readInt();
		dirty = s.readBoolean();
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 7; j++) {
				for (int k = 0; k < 3; k++) {
					levelTiles[i][j][k] = s.readInt();
				}
			}
			levelScores[i] = s.readInt();
			levelTimes[i] = s.readInt();
			levelBonus[i] = s.readInt();
			levelNames[i] = s.readUTF();
		}
		// Record tables are stored row by row, with each of the 40 entries written as value, name,
		// flag.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 5; j++) {
				cellValues[i][j] = s.readInt();
				cellLabels[i][j] = s.readUTF();
				cellFlags[i][j] = s.readBoolean();
			}
		}
		over = s.readBoolean();
		won = s.readBoolean();
		index = s.readInt();
		seed = s.readInt();
		cursorX = s.readInt();
		hidden = s.readBoolean();
		// cursorY is read last, so every record is parsed with the layout above whatever value it
		// holds.
		cursorY = s.readInt();
	}

	public void save(DataOutputStream s) throws IOException {
		s.writeInt(step);
		s.writeInt(coins);
		s.writeInt(target);
		s.writeInt(velocity);
		s.writeInt(lives);
		s.writeInt(mode);
		s.writeInt(score);
		s.writeInt(lineCount);
		s.writeInt(frame);
		s.writeInt(count);
		s.writeInt(ticks);
		s.writeInt(rounds);
		s.writeInt(rowIndex);
		s.writeInt(timer);
		s.writeInt(phase);
		s.writeInt(delay);
		s.writeBoolean(musicOn);
		s.writeBoolean(soundOn);
		s.writeBoolean(paused);
		s.writeBoolean(finished);
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 10; j++) {
				s.writeInt(laneScores[i][j]);
			}
			s.writeInt(laneSpeeds[i]);
			lanes[i].save(s);
		}
		board.writeState(s);
		s.writeInt(boardWidth);
		s.writeInt(boardHeight);
		s.writeInt(boardDepth);
		s.writeBoolean(dirty);
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 7; j++) {
				for (int k = 0; k < 3; k++) {
					s.writeInt(levelTiles[i][j][k]);
				}
			}
			s.writeInt(levelScores[i]);
			s.writeInt(levelTimes[i]);
			s.writeInt(levelBonus[i]);
			s.writeUTF(levelNames[i]);
		}
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 5; j++) {
				s.writeInt(cellValues[i][j]);
				s.writeUTF(cellLabels[i][j]);
				s.writeBoolean(cellFlags[i][j]);
			}
		}
		s.writeBoolean(over);
		s.writeBoolean(won);
		s.writeInt(index);
		s.writeInt(seed);
		s.writeInt(cursorX);
		s.writeBoolean(hidden);
		s.writeInt(cursorY);
	}
}
