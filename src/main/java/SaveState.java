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
	public int gameType;
	public int angle;
	public int event;
	public int elapsed;
	public int lastUpdate;
	public int lastPush;
	public int phaseStart;
	public int signalDelay;
	public int phase;
	public int throwStart;
	/**
	 * Indexed by slot 0 or 1, like hurdlesLeft and lanes; load() and save() handle hurdleHitTimes[i],
	 * hurdlesLeft[i] and lanes[i] together before moving on to the next slot.
	 */
	public int[][] hurdleHitTimes = new int[2][10];
	public int[] hurdlesLeft = new int[2];
	public int takeOffPos;
	public int landingPos;
	public int power;
	public int timer;
	public int lift;
	public int jumpHeight;
	public boolean foul;
	public boolean barKnocked;
	public boolean keyHeld;
	public boolean roundStarted = false;
	public AnimState[] lanes = new AnimState[2];
	public ScrollState sceneMotion = new ScrollState();
	public int playerCount;
	public int currentEntrant;
	public int barHeight;
	public boolean gameInProgress = false;
	public int[] countries = new int[4];
	/**
	 * The first index matches countries, totalPoints, attempts and names; for each entrant
	 * the 7 by 3 results block comes before those four values in the record.
	 */
	public int[][][] results = new int[4][7][3];
	public int[] totalPoints = new int[4];
	public int[] attempts = new int[4];
	public String[] names = new String[4];
	public int[][] recordValues = new int[8][5];
	public String[][] recordNames = new String[8][5];
	public boolean[][] newRecords = new boolean[8][5];
	public boolean soundOff;
	public boolean hintsOff;
	public int difficulty;
	public int language;
	public int keyA;
	public boolean languageChosen;
	public int keyB;

	/**
	 * Both lanes are created here because load() and save() call lanes[i] directly. Every name slot
	 * gets a non-null string so save() never passes null to writeUTF, which would throw
	 * NullPointerException.
	 */
	public SaveState() {
		lanes[0] = new AnimState();
		lanes[1] = new AnimState();
		for (int i = 0; i < 4; i++) {
			names[i] = new String();
		}
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 5; j++) {
				recordNames[i][j] = new String();
			}
		}
	}

	// the read order here and the write order in save() define the record format
	public void load(DataInputStream in) throws IOException {
		// Fields are assigned as they are read, so an IOException such as EOFException on a short
		// stream leaves the earlier fields already overwritten and the later ones unchanged.
		gameType = in.readInt();
		angle = in.readInt();
		event = in.readInt();
		elapsed = in.readInt();
		lastUpdate = in.readInt();
		lastPush = in.readInt();
		phaseStart = in.readInt();
		signalDelay = in.readInt();
		phase = in.readInt();
		throwStart = in.readInt();
		takeOffPos = in.readInt();
		landingPos = in.readInt();
		power = in.readInt();
		timer = in.readInt();
		lift = in.readInt();
		jumpHeight = in.readInt();
		foul = in.readBoolean();
		barKnocked = in.readBoolean();
		keyHeld = in.readBoolean();
		roundStarted = in.readBoolean();
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 10; j++) {
				hurdleHitTimes[i][j] = in.readInt();
			}
			hurdlesLeft[i] = in.readInt();
			lanes[i].load(in);
		}
		sceneMotion.readState(in);
		playerCount = in.readInt();
		currentEntrant = in.readInt();
		barHeight = in.readInt();
		gameInProgress = in.readBoolean();
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 7; j++) {
				for (int k = 0; k < 3; k++) {
					results[i][j][k] = in.readInt();
				}
			}
			countries[i] = in.readInt();
			totalPoints[i] = in.readInt();
			attempts[i] = in.readInt();
			names[i] = in.readUTF();
		}
		// Record tables are stored row by row, with each of the 40 entries written as value, name,
		// flag.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 5; j++) {
				recordValues[i][j] = in.readInt();
				recordNames[i][j] = in.readUTF();
				newRecords[i][j] = in.readBoolean();
			}
		}
		soundOff = in.readBoolean();
		hintsOff = in.readBoolean();
		difficulty = in.readInt();
		language = in.readInt();
		keyA = in.readInt();
		languageChosen = in.readBoolean();
		// keyB is read last, so every record is parsed with the layout above whatever value it
		// holds.
		keyB = in.readInt();
	}

	public void save(DataOutputStream out) throws IOException {
		out.writeInt(gameType);
		out.writeInt(angle);
		out.writeInt(event);
		out.writeInt(elapsed);
		out.writeInt(lastUpdate);
		out.writeInt(lastPush);
		out.writeInt(phaseStart);
		out.writeInt(signalDelay);
		out.writeInt(phase);
		out.writeInt(throwStart);
		out.writeInt(takeOffPos);
		out.writeInt(landingPos);
		out.writeInt(power);
		out.writeInt(timer);
		out.writeInt(lift);
		out.writeInt(jumpHeight);
		out.writeBoolean(foul);
		out.writeBoolean(barKnocked);
		out.writeBoolean(keyHeld);
		out.writeBoolean(roundStarted);
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 10; j++) {
				out.writeInt(hurdleHitTimes[i][j]);
			}
			out.writeInt(hurdlesLeft[i]);
			lanes[i].save(out);
		}
		sceneMotion.writeState(out);
		out.writeInt(playerCount);
		out.writeInt(currentEntrant);
		out.writeInt(barHeight);
		out.writeBoolean(gameInProgress);
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 7; j++) {
				for (int k = 0; k < 3; k++) {
					out.writeInt(results[i][j][k]);
				}
			}
			out.writeInt(countries[i]);
			out.writeInt(totalPoints[i]);
			out.writeInt(attempts[i]);
			out.writeUTF(names[i]);
		}
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 5; j++) {
				out.writeInt(recordValues[i][j]);
				out.writeUTF(recordNames[i][j]);
				out.writeBoolean(newRecords[i][j]);
			}
		}
		out.writeBoolean(soundOff);
		out.writeBoolean(hintsOff);
		out.writeInt(difficulty);
		out.writeInt(language);
		out.writeInt(keyA);
		out.writeBoolean(languageChosen);
		out.writeInt(keyB);
	}
}
