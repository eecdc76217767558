/*
 * Holds the saveable state of an animated figure, including a nested scroll state and a run of int
 * fields ending in a flag. load and save read and write the same items in the same order, starting
 * with the nested scroll state, so both methods must change together or older streams will be
 * misread.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * State of an Animator that can be written to and read from a stream.
 */
public class AnimState
{
	public ScrollState motion;

	/**
	 * Current animation mode; -1 until the first state is set, so any first setState call takes
	 * effect.
	 */
	public int mode;

	public int kind;

	public int spriteIndex;

	/**
	 * Time of the last update; the next update steps the motion by the difference from it.
	 */
	public int lastTime;

	public int stateStart;

	public int duration;

	public int jumpStart;

	public int baseX;

	public int riseTime;

	public int progress;

	public int speedLevel;

	public int country;

	/**
	 * Animation delta offset within the frames.
	 */
	public int frameOffset;

	public int level;

	public int interval;

	public int nextEventTime;

	public int burstEnd;

	public int triggerDistance;

	/**
	 * When false, the Animator constructor resets the fields and starts fresh instead of resuming.
	 */
	public boolean initialized;

	public AnimState()
	{
		motion = new ScrollState();
		initialized = false;
	}

	/**
	 * Loads animation state from an input stream
	 */
	public void load(DataInputStream in) throws IOException
	{
		// Nested scroll state comes first in the stream, matching save.
		motion.readState(in);
		mode = in.readInt();
		kind = in.readInt();
		spriteIndex = in.readInt();
		lastTime = in.readInt();
		stateStart = in.readInt();
		duration = in.readInt();
		jumpStart = in.readInt();
		baseX = in.readInt();
		riseTime = in.readInt();
		progress = in.readInt();
		speedLevel = in.readInt();
		country = in.readInt();
		frameOffset = in.readInt();
		level = in.readInt();
		interval = in.readInt();
		nextEventTime = in.readInt();
		burstEnd = in.readInt();
		triggerDistance = in.readInt();
		initialized = in.readBoolean();
	}

	/**
	 * Saves animation state to a data output stream
	 */
	public void save(DataOutputStream out) throws IOException
	{
		motion.writeState(out);
		out.writeInt(mode);
		out.writeInt(kind);
		out.writeInt(spriteIndex);
		out.writeInt(lastTime);
		out.writeInt(stateStart);
		out.writeInt(duration);
		out.writeInt(jumpStart);
		out.writeInt(baseX);
		out.writeInt(riseTime);
		out.writeInt(progress);
		out.writeInt(speedLevel);
		out.writeInt(country);
		out.writeInt(frameOffset);
		out.writeInt(level);
		out.writeInt(interval);
		out.writeInt(nextEventTime);
		out.writeInt(burstEnd);
		out.writeInt(triggerDistance);
		out.writeBoolean(initialized);
	}
}
