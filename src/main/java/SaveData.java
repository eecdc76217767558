/*
 * Holds a saved game's state in public fields and copies it to and from a binary stream. The
 * constructor allocates every array and sub-object at fixed sizes, and `read` then fills those
 * existing objects in place rather than creating new ones. `read` and `write` walk the fields in
 * the same order, so the stream has no tags or lengths; a field added or moved in one method must
 * be changed the same way in the other. Lane tracks and scroll settings are delegated to
 * `AnimState` and `ScrollState`, whose own formats sit inside this one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveData
{
    public int seed;
    public int event;
    public int stage;
    public int frameCount;
    public int mapWidth;
    public int mapHeight;
    public int cursorX;
    public int cursorY;
    public int rngState;
    public int lives;
    public int[][] laneCounts;
    public int[] laneSpeeds;
    public int score;
    public int health;
    public int coins;
    public int level;
    public int timeLeft;
    public boolean soundOn;
    public boolean musicOn;
    public boolean paused;
    public AnimState[] tracks;
    public ScrollState settings;
    public int humanCount;
    public int currentSlot;
    public boolean gameStarted;
    public int[] slotIds;
    public int[][][] slotGrid;
    public int[] slotTotals;
    public int[] slotAttempts;
    public String[] slotNames;
    public int[][] cellValues;
    public String[][] cellLabels;
    public boolean[][] cellFlags;
    public boolean muted;
    public boolean flagB;
    public int keyA;
    public int keyB;
    public int difficulty;

    /**
     * Sizes here must equal the loop bounds in `read` and `write`: two lanes of ten counts, four
     * slots of 4x3 grids, and a 5x5 cell table. A larger stored table would be read only partly
     * and would throw an out-of-bounds error.
     */
    public SaveData()
    {
        this.paused = false;
        this.laneCounts = new int[2][10];
        this.laneSpeeds = new int[2];
        this.tracks = new AnimState[2];
        // Both tracks must exist before `read` or `write`, because they call `load` and `save` on
        // these instances.
        this.tracks[0] = new AnimState();
        this.tracks[1] = new AnimState();
        this.settings = new ScrollState();
        this.gameStarted = false;
        this.slotIds = new int[4];
        this.slotGrid = new int[4][4][3];
        this.slotTotals = new int[4];
        this.slotAttempts = new int[4];
        this.slotNames = new String[4];
        for (int j = 0; j < 4; ++j)
        {
            // Every string starts empty so that `write` works on a fresh object; `writeUTF` throws
            // on a null string.
            this.slotNames[j] = new String();
        }
        this.cellValues = new int[5][5];
        this.cellLabels = new String[5][5];
        this.cellFlags = new boolean[5][5];
        for (int k = 0; k < 5; ++k)
        {
            for (int l = 0; l < 5; ++l)
            {
                this.cellLabels[k][l] = new String();
            }
        }
    }

    /**
     * Needs a constructed object, since the arrays are filled in place. If the stream ends early,
     * `DataInputStream` throws `EOFException`, and the fields read before that point have already
     * been overwritten.
     */
    public void read(DataInputStream dis) throws IOException
    {
        this.seed = dis.readInt();
        this.event = dis.readInt();
        this.stage = dis.readInt();
        this.frameCount = dis.readInt();
        this.mapWidth = dis.readInt();
        this.mapHeight = dis.readInt();
        this.cursorX = dis.readInt();
        this.cursorY = dis.readInt();
        this.rngState = dis.readInt();
        this.lives = dis.readInt();
        this.score = dis.readInt();
        this.health = dis.readInt();
        this.coins = dis.readInt();
        this.level = dis.readInt();
        this.timeLeft = dis.readInt();
        this.soundOn = dis.readBoolean();
        this.musicOn = dis.readBoolean();
        this.paused = dis.readBoolean();
        // Each lane is stored as a block: its ten counts, then its speed, then its track. Both
        // lanes' counts are not stored first.
        for (int i = 0; i < 2; ++i)
        {
            for (int k = 0; k < 10; ++k)
            {
                this.laneCounts[i][k] = dis.readInt();
            }
            this.laneSpeeds[i] = dis.readInt();
            this.tracks[i].load(dis);
        }
        // The settings block has whatever length `ScrollState.readState` consumes, so it must
        // match `writeState`, or every later field shifts.
        this.settings.readState(dis);
        this.humanCount = dis.readInt();
        this.currentSlot = dis.readInt();
        this.gameStarted = dis.readBoolean();
        // Each slot is stored as a 4x3 grid of ints, then its id, total, attempts and name.
        for (int i = 0; i < 4; ++i)
        {
            for (int j = 0; j < 4; ++j)
            {
                for (int k = 0; k < 3; ++k)
                {
                    this.slotGrid[i][j][k] = dis.readInt();
                }
            }
            this.slotIds[i] = dis.readInt();
            this.slotTotals[i] = dis.readInt();
            this.slotAttempts[i] = dis.readInt();
            this.slotNames[i] = dis.readUTF();
        }
        // Each cell is stored as value, label and flag, one cell at a time in row order. This is
        // not three separate tables.
        for (int i = 0; i < 5; ++i)
        {
            for (int j = 0; j < 5; ++j)
            {
                this.cellValues[i][j] = dis.readInt();
                this.cellLabels[i][j] = dis.readUTF();
                this.cellFlags[i][j] = dis.readBoolean();
            }
        }
        this.muted = dis.readBoolean();
        this.flagB = dis.readBoolean();
        this.keyA = dis.readInt();
        this.keyB = dis.readInt();
        this.difficulty = dis.readInt();
    }

    /**
     * Writes exactly the sequence `read` expects. Booleans take one byte, ints take four, and
     * strings carry a two-byte length prefix from `writeUTF`.
     */
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(seed);
        dos.writeInt(event);
        dos.writeInt(stage);
        dos.writeInt(frameCount);
        dos.writeInt(mapWidth);
        dos.writeInt(mapHeight);
        dos.writeInt(cursorX);
        dos.writeInt(cursorY);
        dos.writeInt(rngState);
        dos.writeInt(lives);
        dos.writeInt(score);
        dos.writeInt(health);
        dos.writeInt(coins);
        dos.writeInt(level);
        dos.writeInt(timeLeft);
        dos.writeBoolean(soundOn);
        dos.writeBoolean(musicOn);
        dos.writeBoolean(paused);
        for (int i = 0; i < 2; ++i)
        {
            for (int k = 0; k < 10; ++k)
            {
                dos.writeInt(laneCounts[i][k]);
            }
            dos.writeInt(laneSpeeds[i]);
            tracks[i].save(dos);
        }
        settings.writeState(dos);
        dos.writeInt(humanCount);
        dos.writeInt(currentSlot);
        dos.writeBoolean(gameStarted);
        for (int i = 0; i < 4; ++i)
        {
            for (int j = 0; j < 4; ++j)
            {
                for (int k = 0; k < 3; ++k)
                {
                    dos.writeInt(slotGrid[i][j][k]);
                }
            }
            dos.writeInt(slotIds[i]);
            dos.writeInt(slotTotals[i]);
            dos.writeInt(slotAttempts[i]);
            // `writeUTF` throws if a name is null, or if its encoded form exceeds 65535 bytes.
            dos.writeUTF(slotNames[i]);
        }
        for (int i = 0; i < 5; ++i)
        {
            for (int j = 0; j < 5; ++j)
            {
                dos.writeInt(cellValues[i][j]);
                // Labels follow the same null and length limits as the slot names.
                dos.writeUTF(cellLabels[i][j]);
                dos.writeBoolean(cellFlags[i][j]);
            }
        }
        dos.writeBoolean(muted);
        dos.writeBoolean(flagB);
        dos.writeInt(keyA);
        dos.writeInt(keyB);
        dos.writeInt(difficulty);
    }
}
