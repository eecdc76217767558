import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * State of an Animator that can be written to and read from a stream.
 */
public class AnimState
{
	public ScrollState stats;

	public int state;

	public int kind;

	public int spriteIndex;

	public int time;

	public int stateStart;

	public int limit;

	public int startPos;

	public int basePos;

	public int frameCount;

	public int counter;

	public int speedLevel;

	public int frameIndex;

	/**
	 * Animation delta offset within the frames.
	 */
	public int offset;

	public int level;

	public int interval;

	public int nextEvent;

	public int eventTime;

	public int holdTime;

	public boolean initialized;

	public AnimState()
	{
		stats = new ScrollState();
		initialized = false;
	}

	/**
	 * Loads animation state from an input stream
	 */
	public void load(DataInputStream in) throws IOException
	{
		// The field order in load must match save exactly, because the stream carries no field
		// tags.
		stats.readState(in);
		state = in.readInt();
		kind = in.readInt();
		spriteIndex = in.readInt();
		time = in.readInt();
		stateStart = in.readInt();
		limit = in.readInt();
		startPos = in.readInt();
		basePos = in.readInt();
		frameCount = in.readInt();
		counter = in.readInt();
		speedLevel = in.readInt();
		frameIndex = in.readInt();
		offset = in.readInt();
		level = in.readInt();
		interval = in.readInt();
		nextEvent = in.readInt();
		eventTime = in.readInt();
		holdTime = in.readInt();
		// This flag tells Animator whether to resume the saved state or to start fresh.
		initialized = in.readBoolean();
	}

	/**
	 * Saves animation state to a data output stream
	 */
	public void save(DataOutputStream out) throws IOException
	{
		// Writes the fields in the same order that load reads them.
		stats.writeState(out);
		out.writeInt(state);
		out.writeInt(kind);
		out.writeInt(spriteIndex);
		out.writeInt(time);
		out.writeInt(stateStart);
		out.writeInt(limit);
		out.writeInt(startPos);
		out.writeInt(basePos);
		out.writeInt(frameCount);
		out.writeInt(counter);
		out.writeInt(speedLevel);
		out.writeInt(frameIndex);
		out.writeInt(offset);
		out.writeInt(level);
		out.writeInt(interval);
		out.writeInt(nextEvent);
		out.writeInt(eventTime);
		out.writeInt(holdTime);
		out.writeBoolean(initialized);
	}
}
