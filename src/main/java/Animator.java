/*
 * Drives one animated figure whose persistent data all lives in an AnimState, so a saved state can
 * rebuild it. The constructor loads only the sprites whose bits are set in the mask for the
 * figure's kind, then either starts a fresh state or resumes the saved one. setState switches
 * mode, picking the sprite and the scroller's bounds and acceleration, and update steps the
 * scroller by elapsed time and picks a frame from position or time. Some modes hand over to
 * another mode inside update and recurse at once. Positions and speeds use 16.16 fixed point,
 * where 65536 is 1.0.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animator extends Widget
{
	private final GameCanvas game;

	private AnimState state;

	private FrameSprite[] sprites;

	public FlickScroller motor;

	/**
	 * Bit i set means sprite i is loaded for that kind: kind 0's 0x09 loads sprites 0 and 3, and
	 * kind 2's 0x29 loads 0, 3 and 5, which are the sprites setState picks for those kinds.
	 */
	private static final int[] animMasks = new int[]
	{
		0x09, 0x4a, 0x29, 0x94
	};

	/**
	 * imageIds, imageSlots, stripSlots and spriteOrigins are all indexed by sprite index 0 to 7.
	 */
	private static final int[] imageIds = new int[]
	{
		103, 103, 104, 103, 104, 103, 101, 104
	};

	private static final int[] imageSlots = new int[]
	{
		0, 1, 0, 2, 1, 3, 0, 2
	};

	private static final int[] stripSlots = new int[]
	{
		4, 5, 3, 6, 4, 7, 1, 5
	};

	private static final int[][] spriteOrigins = new int[][]
	{
		{23, 31}, {22, 32}, {21, 31}, {23, 32}, {22, 32}, {23, 35}, {23, 20}, {23, 32}
	};

	/**
	 * Positions for the mode-10 action, from 0 to 19.0, indexed by frame and added to baseX.
	 */
	private static final int[] jumpPositions = new int[]
	{
		0, 131072, 262144, 393216, 524288, 655360, 786432, 917504, 1048576, 1118208, 1146880, 1171456, 1232896, 1245184
	};

	/**
	 * Offsets for kind 3, indexed by the current frame; startOffsets serves modes 1 and 2,
	 * runOffsets mode 3 and jumpOffsets mode 10.
	 */
	private static final int[][] startOffsets = new int[][]
	{
		{15, 3}, {18, 5}, {20, 5}, {20, 4}, {18, 4}
	};

	private static final int[][] runOffsets = new int[][]
	{
		{19, 6}, {19, 4}, {19, 4}, {18, 2}, {17, 3}, {19, 5}, {19, 6}, {18, 4}, {19, 3}, {19, 5}
	};

	private static final int[][] jumpOffsets = new int[][]
	{
		{12, 0}, {11, 2}, {5, 4}, {4, 6}, {4, 7}, {4, 7}, {4, 6}, {4, 7}, {4, 10}, {4, 11}, {4, 10}, {3, 10}, {4, 11}, {3, 12}, {2, 10}, {2, 11}, {3, 10}, {3, 10}, {6, 10}, {8, 8}, {20, 2}, {20, 2}, {20, 2}, {20, 2}, {20, 2}
	};

	/**
	 * Per-frame values read by getFrameDuration in mode 10 only.
	 */
	private static final int[] frameDurations = new int[]
	{
		2288, 2288, 11438, 11438, 18301, 18301, 18301, 18301, 18301, 35458, 35458, 35458, 35458, 35458, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
	};

	public Animator(GameCanvas game, AnimState state) throws IOException
	{
		sprites = new FrameSprite[8];
		this.game = game;
		this.state = state;
		if (!this.state.initialized)
		{
			this.state.lastTime = -1;
			this.state.stateStart = -1;
			this.state.mode = -1;
			this.state.spriteIndex = 0;
			this.state.speedLevel = 0;
			this.state.duration = 0;
			this.state.jumpStart = 0;
			this.state.baseX = 0;
			this.state.frameOffset = 0;
			this.state.riseTime = 0;
			this.state.progress = 0;
			this.state.level = 0;
		}
		// load only the sprites this kind uses
		Image[] imgs = new Image[8];
		// The palette entry depends on country, and every loaded image is built with it.
		byte[] palette = GameCanvas.readResourceEntry(105, 0 + this.state.country);
		for (int i = 0; i < 8; i++)
		{
			if ((animMasks[this.state.kind] & 1 << i) != 0)
			{
				imgs[i] = GameCanvas.buildImage(GameCanvas.readResourceEntry(imageIds[i], imageSlots[i]), palette);
				sprites[i] = new FrameSprite(imgs[i], GameCanvas.readResourceEntry(imageIds[i], stripSlots[i]));
				sprites[i].anchorX = spriteOrigins[i][0];
				sprites[i].anchorY = spriteOrigins[i][1];
			}
		}
		// The flag is passed to the motion state before the scroller is built from it.
		this.state.motion.initialized = this.state.initialized;
		motor = new FlickScroller(this.state.motion, false);
		if (this.state.mode == 8 || this.state.mode == 9)
		{
			motor.setTarget(1, 61440, 0);
		}
		else
		{
			motor.setTarget(1, 0, 2);
		}
		// Kinds 0 and 2 start in mode 0; kinds 1 and 3 start in mode 1.
		int initState = 0;
		if (this.state.kind != 0 && this.state.kind != 2)
		{
			initState = 1;
		}
		if (!this.state.initialized)
		{
			this.state.lastTime = 0;
			// mode is -1 here, so setState cannot return early.
			setState(initState, this.state.lastTime);
			this.state.initialized = true;
		}
		else
		{
			// On resume, lastTime equals the argument, so dt is 0: the frame is picked again
			// without moving anything.
			update(this.state.lastTime);
		}
		this.game.needsRepaint = true;
	}

	/**
	 * X position of the current sprite less its anchor.
	 */
	public final int getSpriteLeft()
	{
		// Returns 0 when the current sprite was not loaded for this kind.
		if (sprites[state.spriteIndex] == null)
		{
			return 0;
		}
		return sprites[state.spriteIndex].posX - sprites[state.spriteIndex].anchorX;
	}

	public void applySpeed(int time, int level, boolean newPressure)
	{
		if (state.mode == 1)
		{
			// setState runs first so the nudge sees the bounds set for mode 2; the nudge is about
			// a sixth (10923/65536) of the gap between the axis-0 max bound and the current
			// velocity.
			setState(2, time);
			motor.nudge(0, FixedMath.mul(motor.getMaxBound(0) - motor.getVelocity(0), 10923));
			state.speedLevel = level;
		}
		else if ((state.mode == 3 || state.mode == 2) && (level != state.speedLevel || level == 0))
		{
			// Kind 3 never gets a nudge in modes 2 and 3.
			if (state.kind != 3)
			{
				motor.nudge(0, FixedMath.mul(motor.getMaxBound(0) - motor.getVelocity(0), 10923));
				state.speedLevel = level;
			}
		}
	}

	public void restart(int time)
	{
		// Puts the motion back at the origin with time 0 and clears the frame phase; setLevel then
		// reapplies the clamped level and clears the event timers.
		state.lastTime = time;
		motor.clearCrossTimes();
		motor.setPosition(0, 0);
		motor.setVelocity(0, 0);
		motor.setTime(0);
		state.progress = 0;
		state.frameOffset = 0;
		setLevel(state.level);
	}

	public void startIdle(int time)
	{
		if (state.kind == 0 || state.kind == 2)
		{
			setState(0, time);
		}
	}

	public void startRunning(int time)
	{
		setState(1, time);
	}

	public void setState(int newState, int time)
	{
		// Setting the same mode again is ignored, so stateStart and the sprite frame are kept.
		if (state.mode == newState)
		{
			return;
		}
		state.mode = newState;
		state.lastTime = time;
		// mode already holds the new value here, so tick sees it: entering mode 2 with no event
		// pending schedules the first one.
		tick(time, 0);
		switch (state.mode)
		{
			case 0:
				state.spriteIndex = 0;
				sprites[state.spriteIndex].setFrame(0);
				motor.setBounds(0, 0, 0);
				motor.setBounds(1, 0, 0);
				motor.setAccel(0, 0);
				state.speedLevel = 0;
				break;
			case 1:
				switch (state.kind)
				{
					case 0:
						// fall through
					case 2:
						state.spriteIndex = 0;
						sprites[state.spriteIndex].setFrame(1);
						break;
					case 1:
						state.spriteIndex = 1;
						sprites[state.spriteIndex].setFrame(0);
						break;
					case 3:
						state.spriteIndex = 2;
						sprites[state.spriteIndex].setFrame(0);
						break;
				}
				motor.setBounds(0, 0, 0);
				motor.setBounds(1, 0, 0);
				motor.setAccel(0, 0);
				state.speedLevel = 0;
				break;
			case 2:
				switch (state.kind)
				{
					case 0:
						// fall through
					case 2:
						state.spriteIndex = 0;
						motor.setBounds(0, 262144, 786432);
						motor.setAccel(-196608, 0);
						break;
					case 1:
						state.spriteIndex = 1;
						motor.setBounds(0, 262144, 786432);
						motor.setAccel(-196608, 0);
						break;
					case 3:
						state.spriteIndex = 2;
						motor.setBounds(0, 262144, 589824);
						motor.setAccel(196608, 0);
						break;
				}
				motor.setBounds(1, 0, 0);
				break;
			case 3:
				switch (state.kind)
				{
					case 3:
						state.spriteIndex = 4;
						motor.setBounds(0, 262144, 589824);
						motor.setAccel(196608, 0);
						break;
					default:
						state.spriteIndex = 3;
						motor.setBounds(0, 262144, 786432);
						motor.setAccel(-196608, 0);
						break;
				}
				motor.setBounds(1, 0, 0);
				break;
			case 4:
				state.spriteIndex = 5;
				sprites[state.spriteIndex].setFrame(0);
				motor.setAccel(-65536, 0);
				state.jumpStart = motor.getTime();
				state.speedLevel = 0;
				break;
			case 5:
				state.spriteIndex = 6;
				sprites[state.spriteIndex].setFrame(0);
				motor.setBounds(0, 0, 786432);
				motor.setBounds(1, -1310720, 1310720);
				motor.setAccel(-65536, -642253);
				// Starts 0.75 above ground, so the landing test in update (height at or below zero
				// and not rising) cannot pass before the figure has risen.
				motor.setPosition(motor.getPos(0), motor.getPos(1) + 49152);
				break;
			case 6:
				state.spriteIndex = 6;
				sprites[state.spriteIndex].setFrame(sprites[state.spriteIndex].frameCount - 1);
				motor.setBounds(1, 0, 0);
				motor.setAccel(-6553600, 0);
				// Snaps to the position the scroller recorded at its axis-1 crossing.
				int[] offsets = motor.getCrossPos(1);
				motor.setPosition(offsets[0], offsets[1]);
				break;
			case 10:
				state.spriteIndex = 7;
				sprites[state.spriteIndex].setFrame(0);
				motor.setBounds(0, 0, 0);
				motor.setVelocity(0, 0);
				motor.setAccel(0, 0);
				// Records the start of the mode-10 action; update places the figure at baseX plus
				// jumpPositions.
				state.baseX = motor.getPos(0);
				break;
		}
		// Set after the switch; modes 4, 5 and 10 measure their elapsed time from it.
		state.stateStart = time;
		game.needsRepaint = true;
	}

	public void update(int time)
	{
		int dt = time - state.lastTime;
		state.lastTime = time;
		motor.step(dt);
		switch (state.mode)
		{
			case 0:
				sprites[state.spriteIndex].setFrame(0);
				break;
			case 1:
				if (state.kind == 0 || state.kind == 2)
				{
					sprites[state.spriteIndex].setFrame(1);
					break;
				}
				break;
			case 2:
				if (motor.getPos(0) < 131072)
				{
					// Spreads frames 1 to frameCount-1 over the first 2.0 of travel: with 5 frames
					// at 1.0 (65536), 65536*4/131072 = 2, 2%4 = 2, +1 gives frame 3.
					sprites[state.spriteIndex].setFrame((motor.getPos(0) * (sprites[state.spriteIndex].frameCount - 1)
						/ 131072 % (sprites[state.spriteIndex].frameCount - 1) + 1));
				}
				else
				{
					setState(3, time);
					// lastTime already equals time, so the recursive call steps by zero and only
					// picks the new mode's frame.
					update(time);
				}
				break;
			case 3:
				// Cycles the frames over 7.0 of travel (458752). frameOffset keeps the phase
				// continuous after state 4.
				sprites[state.spriteIndex].setFrame((((motor.getPos(0) - 131072) * sprites[state.spriteIndex].frameCount
					/ 458752 + state.frameOffset) % sprites[state.spriteIndex].frameCount));
				break;
			case 4:
				int dx = time - state.stateStart;
				if (dx < 700)
				{
					// The frame advances linearly across 700 ms.
					sprites[state.spriteIndex].setFrame(sprites[state.spriteIndex].frameCount * dx / 700);
				}
				else
				{
					// With 10 frames and 3.5 of travel past 2.0, the phase is 229376*10/458752 =
					// 5, so frameOffset becomes 2.
					state.frameOffset = 7 - (motor.getPos(0) - 131072) * sprites[state.spriteIndex].frameCount
						/ 458752 % sprites[state.spriteIndex].frameCount;
					setState(3, time);
					update(time);
				}
				break;
			case 5:
				if (motor.getPos(1) <= 0 && motor.getVelocity(1) <= 0)
				{
					setState(6, time);
					update(time);
				}
				else
				{
					// duration is the air time that launch computes, so the frames span the whole
					// jump.
					sprites[state.spriteIndex].setFrame(sprites[state.spriteIndex].frameCount * (time - state.stateStart) / state.duration);
				}
				break;
			case 6:
				sprites[state.spriteIndex].setFrame(sprites[state.spriteIndex].frameCount - 1);
				break;
			case 10:
				int frame = 0;
				int pos = 0;
				int elapsed = time - state.stateStart;
				// This plays over 2100 ms. Each frame's position is blended between
				// jumpPositions[frame] and [frame+1] by the fractional part; frames past the table
				// hold its last entry, as the end of the jump does.
				if (elapsed < 2100)
				{
					// With 14 frames and 1050 ms elapsed, t is 7.0, so frame is 7, frac is 0 and
					// pos is baseX plus 917504 (14.0).
					int t = FixedMath.div(sprites[state.spriteIndex].frameCount * elapsed, 2100);
					frame = FixedMath.integerPart(t);
					int frac = FixedMath.fractionPart(t);
					pos = frame + 1 < jumpPositions.length ? state.baseX + FixedMath.mul(frac, jumpPositions[frame + 1])
						+ FixedMath.mul(65536 - frac, jumpPositions[frame]) : state.baseX + jumpPositions[jumpPositions.length - 1];
				}
				else
				{
					frame = sprites[state.spriteIndex].frameCount - 1;
					pos = state.baseX + jumpPositions[jumpPositions.length - 1];
				}
				sprites[state.spriteIndex].setFrame(frame);
				motor.setPosition(pos, 0);
				break;
		}
	}

	public void setLevel(int value)
	{
		// Clamps to 0..10. Level 4 gives an interval of 120 + 6*7 = 162, and at difficulty 2 that
		// becomes 112.
		state.level = value <= 0 ? 0 : (value >= 10 ? 10 : value);
		if (state.kind == 0)
		{
			state.interval = 120 + (10 - state.level) * 7;
		}
		else
		{
			state.interval = 120 + (10 - state.level) * 7;
		}
		state.interval -= 50 * (game.state.difficulty - 1);
		state.nextEventTime = 0;
		state.triggerDistance = 0;
		// -1 means no burst is running.
		state.burstEnd = -1;
	}

	public void tick(int time, int vel)
	{
		// Level 0 turns off all timed events and reactions.
		if (state.level == 0)
		{
			return;
		}
		if (state.mode == 2 && state.nextEventTime == 0)
		{
			// The first event in mode 2 comes after the interval plus a random delay from
			// nextRandom(350), and the reaction threshold starts at 200.
			state.nextEventTime = time + game.nextRandom(350) + state.interval;
			state.triggerDistance = 200;
		}
		else
		{
			if (state.level > 0 && state.mode > 1)
			{
				if (time > state.nextEventTime)
				{
					// Level 0 passes the level check in applySpeed, so every due event nudges the
					// speed again.
					applySpeed(time, 0, false);
					state.nextEventTime = time + state.interval;
					// About one event in 25 starts a burst of 2500 ms or more that shortens the
					// interval.
					if (game.nextRandom(25) == 0 && state.burstEnd == -1)
					{
						state.burstEnd = time + game.nextRandom(2500) + 2500;
						state.interval -= game.nextRandom(30) + 20;
					}
					if (time > state.burstEnd)
					{
						state.burstEnd = -1;
						if (state.kind == 0)
						{
							state.interval = 120 + (10 - state.level) * 7;
						}
						else
						{
							state.interval = 120 + (10 - state.level) * 7;
						}
					}
				}
			}
			if (state.kind == 2 && state.mode == 3 && motor.getPos(0) < 6553600)
			{
				// Distance to the target in hundredths of a unit; reactions are only considered
				// within 4.5 units.
				int rel = FixedMath.integerPart((motor.getTarget(0) - motor.getPos(0)) * 100);
				if (rel < 450)
				{
					if (rel < state.triggerDistance)
					{
						// Fires once when the distance drops below the drawn threshold; zeroing it
						// makes the next pass draw a new one.
						triggerReaction(time);
						state.triggerDistance = 0;
					}
					else if (state.triggerDistance == 0)
					{
						// Both bounds scale with the axis-0 velocity and with sprite 5's time per
						// frame (700/frameCount ms).
						int lower = 700 / sprites[5].frameCount
							* FixedMath.integerPart(motor.getVelocity(0) * 100) / 1000;
						int upper = 1400 / sprites[5].frameCount
							* FixedMath.integerPart(motor.getVelocity(0) * 100)
							/ 1000;
						upper -= lower;
						state.triggerDistance = game.nextRandom(upper + (upper >> 1)) + lower;
					}
				}
			}
		}
	}

	public void triggerReaction(int time)
	{
		if (state.kind == 2 && state.mode == 3)
		{
			setState(4, time);
		}
	}

	public void launch(int time, int vel)
	{
		if (state.kind == 1 && state.mode == 3)
		{
			setState(5, time);
			// duration depends on the accel that setState(5) set on axis 1, which is why it is
			// read after the state change.
			int velY = FixedMath.mul(249037, vel + 13107);
			motor.nudge(1, velY);
			int accel = motor.getAccel(1);
			// time until the height falls back to zero
			state.duration = 1000 * (-velY - FixedMath.sqrt(FixedMath.mul(velY, velY)
				- (FixedMath.mul(accel, motor.getPos(1)) << 1)))
				/ accel;
		}
	}

	public final boolean isInTimingWindow(int time)
	{
		if (state.kind == 2 && state.mode == 4)
		{
			// True only on frames 1 and 2 of the 700 ms mode-4 action.
			int frame = sprites[5].frameCount * (time - state.jumpStart) / 700;
			return frame >= 1 && frame <= 2;
		}
		return false;
	}

	public void pullBack(int time)
	{
		if (state.kind == 2 && (state.mode == 3 || state.mode == 4))
		{
			update(time);
			motor.nudge(0, -262144);
		}
	}

	public void startSpecial(int time)
	{
		if (state.kind == 3 && state.mode == 3)
		{
			setState(10, time);
		}
	}

	public final int[] getOffsets()
	{
		if (state.kind != 3)
		{
			return null;
		}
		int[] offsets = new int[2];
		// Modes without a case return the offsets (0, 0).
		switch (state.mode)
		{
			case 1:
			case 2:
				offsets[0] = startOffsets[sprites[state.spriteIndex].frame][0]
					- sprites[state.spriteIndex].anchorX;
				offsets[1] = startOffsets[sprites[state.spriteIndex].frame][1]
					- sprites[state.spriteIndex].anchorY;
				break;
			case 3:
				offsets[0] = runOffsets[sprites[state.spriteIndex].frame][0]
					- sprites[state.spriteIndex].anchorX;
				offsets[1] = runOffsets[sprites[state.spriteIndex].frame][1]
					- sprites[state.spriteIndex].anchorY;
				break;
			case 10:
				offsets[0] = jumpOffsets[sprites[state.spriteIndex].frame][0]
					- sprites[state.spriteIndex].anchorX;
				offsets[1] = jumpOffsets[sprites[state.spriteIndex].frame][1]
					- sprites[state.spriteIndex].anchorY;
				break;
		}
		return offsets;
	}

	public final int getFrameDuration()
	{
		if (state.mode == 10)
		{
			return frameDurations[sprites[state.spriteIndex].frame];
		}
		return 0;
	}

	public final int getBaseX()
	{
		if (state.kind == 3)
		{
			// 1146880 is 17.5, the same value as jumpPositions[10].
			return state.baseX + 1146880;
		}
		return 0;
	}

	public void paint(Graphics g)
	{
		// paintAt shifts the sprite by this widget's position only for the draw.
		sprites[state.spriteIndex].paintAt(g, posX, posY);
	}
}
