/*
 * Holds the whole saved game as public fields and turns it into a flat binary record and back
 * through DataOutputStream and DataInputStream. save() writes every field in a fixed sequence and
 * load() reads the same sequence, passing each CarState and the RaceState to their own load/save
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
	public int level;
	public int round;
	public int turn;
	public int mode;
	public int lap;
	public int track;
	public int difficulty;
	public int playerCount;
	/**
	 * Indexed by slot 0 or 1, like hiScore and cars; load() and save() handle objects[i],
	 * hiScore[i] and cars[i] together before moving on to the next slot.
	 */
	public int[][] objects = new int[2][10];
	public int[] hiScore = new int[2];
	public int currentPlayer;
	public int selection;
	public int cursor;
	public int timer;
	public int menuIndex;
	public int bonus;
	public boolean active;
	public boolean started;
	public boolean paused;
	public boolean finished = false;
	public CarState[] cars = new CarState[2];
	public RaceState race = new RaceState();
	public int roundCount;
	public int turnCount;
	public int stepCount;
	public boolean dirty = false;
	public int[] levelScores = new int[4];
	/**
	 * The first index matches levelScores, levelTimes, levelBonus and levelNames; for each level
	 * the 7 by 3 stats block comes before those four values in the record.
	 */
	public int[][][] playerStats = new int[4][7][3];
	public int[] levelTimes = new int[4];
	public int[] levelBonus = new int[4];
	public String[] levelNames = new String[4];
	public int[][] recordValues = new int[8][5];
	public String[][] recordNames = new String[8][5];
	public boolean[][] recordFlags = new boolean[8][5];
	public boolean soundEnabled;
	public boolean vibrationEnabled;
	public int volume;
	public int language;
	public int lastTrack;
	public boolean unlocked;
	public int version;

	/**
	 * Both cars are created here because load() and save() call cars[i] directly. Every name slot
	 * gets a non-null string so save() never passes null to writeUTF, which would throw
	 * NullPointerException.
	 */
	public SaveState() {
		cars[0] = new CarState();
		cars[1] = new CarState();
		for (int i = 0; i < 4; i++) {
			levelNames[i] = new String();
		}
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 5; j++) {
				recordNames[i][j] = new String();
			}
		}
	}

	// the read order here and the write order in save() define the record format
	public void load(DataInputStream s) throws IOException {
		// Fields are assigned as they are read, so an IOException such as EOFException on a short
		// stream leaves the earlier fields already overwritten and the later ones unchanged.
		step = s.readInt();
		coins = s.readInt();
		level = s.readInt();
		round = s.readInt();
		turn = s.readInt();
		mode = s.readInt();
		lap = s.readInt();
		track = s.readInt();
		difficulty = s.readInt();
		playerCount = s.readInt();
		currentPlayer = s.readInt();
		selection = s.readInt();
		cursor = s.readInt();
		timer = s.readInt();
		menuIndex = s.readInt();
		bonus = s.readInt();
		active = s.readBoolean();
		started = s.readBoolean();
		paused = s.readBoolean();
		finished = s.readBoolean();
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 10; j++) {
				objects[i][j] = s.readInt();
			}
			hiScore[i] = s.readInt();
			cars[i].load(s);
		}
		race.load(s);
		roundCount = s.readInt();
		turnCount = s.readInt();
		stepCount = s.readInt();
		dirty = s.readBoolean();
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 7; j++) {
				for (int k = 0; k < 3; k++) {
					playerStats[i][j][k] = s.readInt();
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
				recordValues[i][j] = s.readInt();
				recordNames[i][j] = s.readUTF();
				recordFlags[i][j] = s.readBoolean();
			}
		}
		soundEnabled = s.readBoolean();
		vibrationEnabled = s.readBoolean();
		volume = s.readInt();
		language = s.readInt();
		lastTrack = s.readInt();
		unlocked = s.readBoolean();
		// version is read last, so every record is parsed with the layout above whatever value it
		// holds.
		version = s.readInt();
	}

	public void save(DataOutputStream s) throws IOException {
		s.writeInt(step);
		s.writeInt(coins);
		s.writeInt(level);
		s.writeInt(round);
		s.writeInt(turn);
		s.writeInt(mode);
		s.writeInt(lap);
		s.writeInt(track);
		s.writeInt(difficulty);
		s.writeInt(playerCount);
		s.writeInt(currentPlayer);
		s.writeInt(selection);
		s.writeInt(cursor);
		s.writeInt(timer);
		s.writeInt(menuIndex);
		s.writeInt(bonus);
		s.writeBoolean(active);
		s.writeBoolean(started);
		s.writeBoolean(paused);
		s.writeBoolean(finished);
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 10; j++) {
				s.writeInt(objects[i][j]);
			}
			s.writeInt(hiScore[i]);
			cars[i].save(s);
		}
		race.save(s);
		s.writeInt(roundCount);
		s.writeInt(turnCount);
		s.writeInt(stepCount);
		s.writeBoolean(dirty);
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 7; j++) {
				for (int k = 0; k < 3; k++) {
					s.writeInt(playerStats[i][j][k]);
				}
			}
			s.writeInt(levelScores[i]);
			s.writeInt(levelTimes[i]);
			s.writeInt(levelBonus[i]);
			s.writeUTF(levelNames[i]);
		}
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 5; j++) {
				s.writeInt(recordValues[i][j]);
				s.writeUTF(recordNames[i][j]);
				s.writeBoolean(recordFlags[i][j]);
			}
		}
		s.writeBoolean(soundEnabled);
		s.writeBoolean(vibrationEnabled);
		s.writeInt(volume);
		s.writeInt(language);
		s.writeInt(lastTrack);
		s.writeBoolean(unlocked);
		s.writeInt(version);
	}
}
