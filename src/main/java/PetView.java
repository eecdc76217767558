/*
 * Drives one animated sprite. Its set of behaviours is chosen by state.kind, and it loads only the
 * animation slots that kind uses. Event methods such as wake, setTargetSpeed, startSpecial,
 * startSequence and startDive call setMode, which records the time and sets the FlickScroller object's
 * forces, limits and targets for the new mode. tick(now) then advances FlickScroller by the time since
 * the last call, picks the animation frame from elapsed time or from FlickScroller's axis values, and
 * moves to the follow-on mode when a phase ends. All lasting values live in the shared AnimState,
 * so a new view built on an initialized state resumes where the old one stopped.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class PetView extends Widget {

    /**
     * Shared AnimState holding the mode, timers and event schedule; the constructor resets it only
     * when initialized is false.
     */
    private AnimState state;
    /**
     * Thirteen animation slots indexed by state.spriteIndex; a slot stays null unless kindFrameMask
     * selects it for the kind, so every mode a kind reaches must use one of its loaded slots.
     */
    private FrameSprite[] frames;
    public FlickScroller motion;
    private final GameCanvas context;
    /**
     * One bitmask per kind, where bit i loads slot i: 0x09 is bits 0 and 3, so kind 0 loads slots
     * 0 and 3, and kind 4's 0x29 adds slot 5 for mode 4.
     */
    private static final int[] kindFrameMask = {
            0x09, 0x4A, 0x100, 0x1C0A, 0x29, 0x200, 0x94
    };
    /**
     * frameResourceIds, framePixelEntries, frameStripEntries and frameAnchors are parallel arrays
     * with one entry per slot, read only in the constructor.
     */
    private static final int[] frameResourceIds = {
            0x78, 0x78, 0x79, 0x78, 0x79, 0x78, 0x76, 0x79, 0x7C, 0x7C, 0x7D, 0x7D, 0x7D
    };
    private static final int[] framePixelEntries = {
            0x00, 0x01, 0x00, 0x02, 0x01, 0x03, 0x00, 0x02, 0x02, 0x00, 0x00, 0x01, 0x02
    };

    private static final int[] frameStripEntries = {
            0x04, 0x05, 0x03, 0x06, 0x04, 0x07, 0x01, 0x05, 0x03, 0x01, 0x03, 0x04, 0x05
    };
    private static final int[][] frameAnchors = {
            {0x17, 0x1F}, {0x16, 0x20}, {0x15, 0x1F}, {0x17, 0x20}, {0x16, 0x20}, {0x17, 0x23}, {0x17, 0x14}, {0x17, 0x20}, {0x21, 0x26}, {0x18, 0x26}, {0x13, 0x20}, {0x13, 0x18}, {0x07, 0x14}
    };
    /**
     * Offsets from baseX, blended between neighbouring entries in mode 0xa; tick reads index + 1
     * with index up to the frame count minus one, so its 26 entries allow at most 25 frames in
     * slot 7.
     */
    private static final int[] positionCurve = {
            0x00000, 0x10000, 0x20000, 0x30000, 0x40000, 0x50000, 0x60000, 0x70000, 0x80000, 0x90000, 0xa0000, 0xb0000, 0xc0000, 0xd0000, 0xe0000, 0xf0000, 0x100000, 0x110000, 0x111000, 0x112000, 0x118000, 0x119000, 0x11e000, 0x12a000, 0x12d000, 0x130000
    };
    /**
     * Offsets added to state.progress in mode 0xb; 41 entries allow at most 40 frames in slot 8.
     */
    private static final int[] rampCurveA = {
            0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x1000, 0x2000, 0x4000, 0x6000, 0x7000,
            0x8000, 0x8000, 0x8000, 0x8000, 0x8000, 0x8000, 0x8000, 0x8000, 0x8000, 0x8000,
            0x8000, 0x8000, 0x8000
    };
    /**
     * Offsets added to state.progress in mode 0xc; 51 entries allow at most 50 frames in slot 9.
     */
    private static final int[] rampCurveB = {
            0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000,
            0x3000, 0x4000, 0x4000, 0x4000, 0x6000, 0x9000, 0xa000, 0xb000, 0xe000,
            0x11000, 0x11000, 0x11000, 0x11000, 0x11000, 0x11000, 0x11000, 0x11000, 0x11000,
            0x13000, 0x13000, 0x13000
    };
    /**
     * Handed to slot 9 in the constructor; several values repeat, such as 0x0b, 0x0c, 0x10 and
     * 0x11.
     */
    private static final int[] frameIndexMap = {
            0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0b, 0x0c, 0x0c, 0x0d, 0x0e, 0x0f, 0x10, 0x10, 0x11, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x2b, 0x2c, 0x2d
    };
    /**
     * Read by getSwingOffset at the index from currentFrameIndex, which is clamped to slot 11's
     * frame count minus one and must stay below these 15 entries.
     */
    private static final int[] swingCurve = {
            0xffff2000, 0xffff2000, 0xffff3000, 0xffff3000, 0xffff4000, 0xffff5000, 0xffff6000, 0xffff6000, 0xffff9000, 0xffffb000, 0x00000000, 0x00005000, 0x0000b000, 0x00010000, 0x00013000
    };
    /**
     * idleOffsets, walkOffsets and actionOffsets are indexed by the current animation's
     * frame in modes 1-2, 3 and 0xa, so that index must stay below 5, 10 and 25
     * respectively.
     */
    private static final int[][] idleOffsets = {
            {0x0f, 0x03}, {0x12, 0x05}, {0x14, 0x05}, {0x14, 0x04}, {0x12, 0x04}
    };
    private static final int[][] walkOffsets = {
            {0x13, 0x06}, {0x13, 0x04}, {0x13, 0x04}, {0x12, 0x02}, {0x11, 0x03}, {0x13, 0x05}, {0x13, 0x06}, {0x12, 0x04}, {0x13, 0x03}, {0x13, 0x05}
    };
    private static final int[][] actionOffsets = {
            {0x0c, 0x00}, {0x0b, 0x02}, {0x05, 0x04}, {0x04, 0x06}, {0x04, 0x07}, {0x04, 0x07}, {0x04, 0x06}, {0x04, 0x07}, {0x04, 0x0a}, {0x04, 0x0b}, {0x04, 0x0a}, {0x03, 0x0a}, {0x04, 0x0b}, {0x03, 0x0c}, {0x02, 0x0a}, {0x02, 0x0b}, {0x03, 0x0a}, {0x03, 0x0a}, {0x06, 0x0a}, {0x08, 0x08}, {0x14, 0x02}, {0x14, 0x02}, {0x14, 0x02}, {0x14, 0x02}, {0x14, 0x02}
    };
    /**
     * Indexed like actionOffsets in mode 0xa; entries 14 to 24 are -1.
     */
    private static final int[] stepDurations = {
            0x8f0, 0x8f0, 0x2cae, 0x2cae, 0x4795, 0x4795, 0x4795, 0x4795, 0x4795, 0x8a82, 0x8a82, 0x8a82, 0x8a82, 0x8a82, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    public PetView(GameCanvas context, AnimState state) throws IOException {
        this.context = context;
        this.state = state;


        // A fresh state gets mode -1, so the setMode call below never hits its same-mode early
        // return.
        if (!this.state.initialized) {
            this.state.lastTime = -1;
            this.state.stateStart = -1;
            this.state.mode = -1;
            this.state.spriteIndex = 0;
            this.state.speedLevel = 0;
            this.state.duration =  0;
            this.state.jumpStart =  0;
            this.state.baseX = 0;
            this.state.frameOffset = 0;
            this.state.riseTime = 0;
            this.state.progress = 0;
            this.state.level = 0;
        }

        frames = new FrameSprite[13];
        // Only masked slots are loaded; kind 3's 0x1C0A selects slots 1, 3, 10, 11 and 12.
        for (int frameIndex = 0; frameIndex < 13; frameIndex++) {
            if ((kindFrameMask[this.state.kind] & 1 << frameIndex) != 0) {

                int[] pixels = GameCanvas.loadIndexedImage(
                        frameResourceIds[frameIndex],
                        framePixelEntries[frameIndex],
                        0x7A,
                        this.state.country);

                byte[] stripData = GameCanvas.readResourceEntry(
                        frameResourceIds[frameIndex],
                        frameStripEntries[frameIndex]);
                frames[frameIndex] = new FrameSprite(pixels, stripData);
                // Anchors are subtracted from positions in getSpriteLeft and getFrameOffsets.
                frames[frameIndex].anchorX = frameAnchors[frameIndex][0];
                frames[frameIndex].anchorY = frameAnchors[frameIndex][1];
            }
        }

        // Slot 9 is loaded only for kind 5 (mask 0x200), so the null check skips the map for every
        // other kind.
        if (frames[0x09] != null) {
            frames[0x09].setFrameMap(frameIndexMap);
        }

        // Copied before initialized is set to true below, so it still tells whether this state had
        // been set up earlier.
        this.state.motion.initialized = this.state.initialized;

        this.motion = new FlickScroller(this.state.motion, false);
        // Only a resumed state can be in mode 8 or 9 here; the axis-1 setup repeats the one
        // setMode(8) applies.
        if (this.state.mode == 0x08 || this.state.mode == 0x09) {
            this.motion.setTarget(0x01, 0x0f << 12, 0x00);
        } else {
            this.motion.setTarget(0x01, 0x00, 0x02);
        }

        // Kinds 0 and 4 start in mode 0; all others start in mode 1.
        int wantedMode = ((this.state.kind == 0) || (this.state.kind == 4))
                ? 0x00 : 0x01;
        if (!this.state.initialized) {
            this.state.lastTime = 0;
            setMode(wantedMode, this.state.lastTime);
            this.state.initialized = true;
        } else {
            // Resuming: ticking at lastTime gives a delta of 0, so FlickScroller does not move but the
            // frame is recomputed for the restored mode.
            tick(this.state.lastTime);
        }
        this.context.needsRepaint = true;
    }

    public final int getMode() {
        return state.mode;
    }

    public final int getSpriteLeft() {
        if (frames[state.spriteIndex] == null)
            return 0;
        // The animation's posX, measured from its anchorX, or 0 when the current slot is not
        // loaded.
        return frames[state.spriteIndex].posX - frames[state.spriteIndex].anchorX;
    }

    /**
     * In mode 1 this first starts the run in mode 2; setMode has to come first because it installs
     * the mode-2 forces. In modes 2 and 3 it acts only when input changes or is 0, and never for
     * kinds 3 and 6. The axis-0 velocity grows by getMaxBound(0) - getVelocity(0) scaled by 0x2aab.
     */
    public void setTargetSpeed(int now, int input) {
        if (state.mode == 0x01) {
            setMode(0x02, now);
            motion.nudge(0, FixedMath.mul(motion.getMaxBound(0) - motion.getVelocity(0), 0x2aab));
            state.speedLevel = input;
        } else if (
                ((state.mode == 0x03) || (state.mode == 0x02)) &&
                        (((input != state.speedLevel) || (input == 0)))) {
            if ((state.kind != 0x03) && (state.kind != 0x06)) {
                motion.nudge(0, FixedMath.mul(motion.getMaxBound(0) - motion.getVelocity(0), 0x2aab));
                state.speedLevel = input;
            }
        }
    }

    /**
     * Clears axis 0, frameOffset and progress but keeps mode and level; setLevel then restarts the
     * event schedule with nextEventTime 0 and burstEnd -1.
     */
    public void restart(int now) {
        state.lastTime = now;
        motion.clearCrossTimes();
        motion.setPosition(0, 0);
        motion.setVelocity(0, 0);
        motion.setTime(0);
        state.progress = 0;
        state.frameOffset = 0;
        setLevel(state.level);
    }

    /**
     * Mode 0 exists only for kinds 0 and 4, whose slot 0 is loaded.
     */
    public void setIdle(int now) {
        if ((state.kind == 0) || (state.kind == 4)) {
            setMode(0, now);
        }
    }

    public void wake(int now) {
        setMode(1, now);
    }

    /**
     * Calls with the current mode return at once, so stateStart and the animation do not restart.
     * lastTime is set to now, so the next tick's delta counts from the switch. updateBehavior runs
     * after the mode changes but before the new mode is set up.
     */
    public void setMode(int newMode, int now) {
        if (state.mode == newMode) {
            return;
        }
        state.mode = newMode;
        state.lastTime = now;
        updateBehavior(now, 0);

        switch (state.mode) {

            case 0x00:
                state.spriteIndex = 0;
                // Mode 0 shows slot 0's first picture, while mode 1 for kinds 0 and 4 shows its
                // second.
                frames[state.spriteIndex].setFrame(0);
                motion.setBounds(0, 0, 0);
                motion.setBounds(1, 0, 0);
                motion.setAccel(0, 0);
                state.speedLevel = 0;
                break;
            case 0x01:
                switch (state.kind) {
                    case 0:
                    case 4:
                        state.spriteIndex = 0;
                        frames[state.spriteIndex].setFrame(1);
                        break;
                    case 1:
                    case 3:
                        state.spriteIndex = 1;
                        frames[state.spriteIndex].setFrame(0);
                        break;
                    case 2:
                        state.spriteIndex = 8;
                        frames[state.spriteIndex].setFrame(0);
                        // Kinds 2 and 5 clear progress on wake, so addProgress counts from this
                        // point.
                        state.progress = 0;
                        break;
                    case 5:
                        state.spriteIndex = 9;
                        frames[state.spriteIndex].setFrame(0);
                        state.progress = 0;
                        break;
                    case 6:
                        state.spriteIndex = 2;
                        frames[state.spriteIndex].setFrame(0);
                        break;
                }
                motion.setBounds(0, 0, 0);
                motion.setBounds(1, 0, 0);
                motion.setAccel(0, 0);
                state.speedLevel = 0;
                break;
            case 0x02:
                // The frame picture is not reset here; tick picks it from the axis-0 position.
                // Kinds 0, 1 and 4 get the axis-0 acceleration -0x30000 and kinds 3 and 6 get
                // 0x30000; kinds 2
                // and 5 have no case and keep their slot.
                switch (state.kind) {
                    case 0:
                    case 4:
                        state.spriteIndex = 0;
                        motion.setBounds(0, 0x40000, 0xc0000);
                        motion.setAccel(-0x30000, 0);
                        break;
                    case 1:
                        state.spriteIndex = 1;
                        motion.setBounds(0, 0x40000, 0xc0000);
                        motion.setAccel(-0x30000, 0);
                        break;
                    case 3:
                        state.spriteIndex = 1;
                        motion.setBounds(0, 0x40000, 0x70000);
                        motion.setAccel(0x30000, 0);
                        break;
                    case 6:
                        state.spriteIndex = 2;
                        motion.setBounds(0, 0x40000, 0x90000);
                        motion.setAccel(0x30000, 0);
                        break;

                }
                motion.setBounds(1, 0, 0);
                break;
            case 0x03:
                switch (state.kind) {
                    case 3:
                        state.spriteIndex = 3;
                        motion.setBounds(0, 0x40000, 0x70000);
                        motion.setAccel(0x30000, 0);
                        break;
                    case 6:
                        state.spriteIndex = 4;
                        motion.setBounds(0, 0x40000, 0x90000);
                        motion.setAccel(0x30000, 0);
                        break;
                    // Any kind other than 3 and 6 uses slot 3, which the masks of kinds 0, 1 and 4
                    // load.
                    default:
                        state.spriteIndex = 3;
                        motion.setBounds(0, 0x40000, 0xc0000);
                        motion.setAccel(-0x30000, 0);
                        break;
                }
                motion.setBounds(1, 0, 0);
                break;
            case 0x04:
                state.spriteIndex = 5;
                frames[state.spriteIndex].setFrame(0);
                motion.setAccel(-0x10000, 0);
                // jumpStart records FlickScroller's elapsed value on entry; isInWindow measures from it
                // rather than from stateStart.
                state.jumpStart = motion.getTime();
                state.speedLevel = 0;
                break;
            case 0x05:
                state.spriteIndex = 6;
                frames[state.spriteIndex].setFrame(0);
                motion.setBounds(0, 0, 0xc0000);
                motion.setBounds(1, -0x140000, 0x140000);
                motion.setAccel(-0x10000, -0x9cccd);
                // Raises the axis-1 position by 0xc000; startSequence reads this position when it
                // computes the duration.
                motion.setPosition(motion.getPos(0), motion.getPos(1) + 0xc000);
                break;
            case 0x06: {
                state.spriteIndex = 6;
                // Holds slot 6's last picture and pins the axis-1 target to its current state, so
                // axis 1 stops where it is.
                frames[state.spriteIndex].setFrame(frames[state.spriteIndex].frameCount - 1);
                motion.setBounds(1, 0, 0);
                motion.setAccel(-0x640000, 0);
                int[] position = motion.getCrossPos(1);
                motion.setPosition(position[0], position[1]);
                break;
            }
            case 0x07:
                state.spriteIndex = 0xa;
                frames[state.spriteIndex].setFrame(0);
                motion.setBounds(1, 0x3b333, 0x6599a);
                motion.setAccel(0x00, -0x10000);
                break;
            case 0x08: {
                state.spriteIndex = 0xb;
                frames[state.spriteIndex].setFrame(0);
                motion.setBounds(1, -0x140000, 0x140000);
                // Resets FlickScroller with the axis-1 target at 0x0f << 12, the same height tick checks
                // to end mode 8.
                motion.setTarget(0x01, 0x0f << 12, 0x00);
                motion.setAccel(0, -0x9cccd);
                motion.clearCrossTimes();
                motion.setPosition(motion.getPos(0), 0x0f << 12);
                // The axis-0 velocity, scaled by 0xc000, is used both for the bounds and for the
                // velocity pair.
                int scaledSpeed = FixedMath.mul(motion.getVelocity(0), 0xc000);
                motion.setBounds(0, scaledSpeed, scaledSpeed);
                motion.setVelocity(scaledSpeed, motion.getVelocity(1));
                // riseTime is -1000 * velocity / accel: a velocity of 0x20000 and an accel of
                // -0xa0000 give 200. currentFrameIndex uses it to split the animation into two
                // parts.
                state.riseTime = -0x3e8 * motion.getVelocity(1) / motion.getAccel(1);
                // halfAccel, speed and height act as a, b and c of a*t*t + b*t + c = 0, and the
                // root taken is (-b - sqrt(b*b - 4ac)) / 2a.
                int halfAccel = motion.getAccel(1) >> 1;
                int speed = motion.getVelocity(1);
                int height = motion.getPos(1) - (0x0f << 12);
                // root of the vertical motion equation, in milliseconds
                state.duration = 0x3e8 * (-speed - FixedMath.sqrt(FixedMath.mul(speed, speed) - (FixedMath.mul(halfAccel, height) << 2))) / (halfAccel << 1);
                break;
            }
            case 0x09: {
                state.spriteIndex = 0xc;
                frames[state.spriteIndex].setFrame(0);
                motion.setBounds(0, 0, 0);
                motion.setBounds(1, 0, 0);
                motion.setVelocity(0, 0);
                motion.setAccel(0, 0);
                int[] position = motion.getCrossPos(1);
                motion.setPosition(position[0], position[1]);
                break;
            }
            case 0xa:
                state.spriteIndex = 7;
                frames[state.spriteIndex].setFrame(0);
                motion.setBounds(0, 0, 0);
                motion.setVelocity(0, 0);
                motion.setAccel(0, 0);
                // baseX pins the positionCurve offsets to the axis-0 position where mode 0xa began;
                // getTargetPosition also reads it.
                state.baseX = motion.getPos(0);
                break;
            case 0xb:
                state.spriteIndex = 8;
                frames[state.spriteIndex].setFrame(0);
                motion.setBounds(0, 0, 0);
                motion.setVelocity(0, 0);
                motion.setAccel(0, 0);
                break;
            case 0xc:
                state.spriteIndex = 9;
                frames[state.spriteIndex].setFrame(0);
                motion.setBounds(0, 0, 0);
                motion.setVelocity(0, 0);
                motion.setAccel(0, 0);
                break;
        }

        // Set after the switch, so every timed phase in tick counts from this call.
        state.stateStart = now;
        context.needsRepaint = true;
    }

    /**
     * Advances FlickScroller by now - lastTime, then sets the frame for the current mode. When a phase
     * ends it calls setMode and then tick(now) again; setMode stored lastTime = now, so the inner
     * tick moves FlickScroller by 0 and only shows the new mode's frame.
     */
    public void tick(int now) {

        int delta = now - state.lastTime;
        state.lastTime = now;

        motion.step(delta);

        switch (state.mode) {
            case 0x00:
                frames[state.spriteIndex].setFrame(0);
                break;
            case 0x01:
                if ((state.kind == 0) || (state.kind == 4)) {
                    frames[state.spriteIndex].setFrame(1);
                }
                break;
            case 0x02:
                if (motion.getPos(0) < 0x20000) {
                    // Maps positions 0..0x20000 onto frames 1..n-1, keeping frame 0 out of the
                    // start-up loop. With n = 5 and position 0x10000: 0x10000 * 4 / 0x20000 = 2,
                    // then % 4 = 2, then + 1 gives frame 3.
                    frames[state.spriteIndex].setFrame((motion.getPos(0) * (frames[state.spriteIndex].frameCount - 1) / 0x20000) % (frames[state.spriteIndex].frameCount - 1) + 1);
                } else {
                    setMode(0x03, now);
                    tick(now);
                }
                break;
            case 0x03:
                // Runs one loop of n frames for each 0x70000 of position past 0x20000, shifted by
                // frameOffset. With n = 8, a position 0x38000 past the start gives 0x38000 * 8 /
                // 0x70000 = 4.
                frames[state.spriteIndex].setFrame((((motion.getPos(0) - 0x20000) * frames[state.spriteIndex].frameCount / 0x70000) + state.frameOffset) % frames[state.spriteIndex].frameCount);
                break;
            case 0x04:
                // Slot 5 plays once over 700 ms from stateStart.
                if (now - state.stateStart < 700) {
                    frames[state.spriteIndex].setFrame(frames[state.spriteIndex].frameCount * (now - state.stateStart) / 700);
                } else {
                    // With X the mode-3 phase term for the current position, the mode-3 formula now
                    // gives (X + 7 - X % n) % n = 7 % n. So the running loop resumes at a fixed
                    // frame rather than jumping to the position's phase.
                    state.frameOffset = 7 - (motion.getPos(0) - 0x20000) * frames[state.spriteIndex].frameCount / 0x70000 % frames[state.spriteIndex].frameCount;
                    setMode(0x03, now);
                    tick(now);
                }
                break;
            case 0x05:
                // The jump ends once the axis-1 position is at or below 0 and its velocity is not
                // positive; until then slot 6 plays over the duration set in startSequence.
                if ((motion.getPos(1) <= 0) && (motion.getVelocity(1) <= 0)) {
                    setMode(0x06, now);
                    tick(now);
                } else {
                    frames[state.spriteIndex].setFrame(frames[state.spriteIndex].frameCount * (now - state.stateStart) / state.duration);
                }
                break;
            case 0x06:
                frames[state.spriteIndex].setFrame(frames[state.spriteIndex].frameCount - 1);
                break;
            case 0x07:
                // 0x640 is 1600 ms, the same span over which getDiveOffsets ramps.
                if (now - state.stateStart < 0x640) {
                    frames[state.spriteIndex].setFrame(frames[state.spriteIndex].frameCount * (now - state.stateStart) / 0x640);
                } else {
                    setMode(0x08, now);
                    tick(now);
                }
                break;
            case 0x08:
                // Mode 8 ends when the axis-1 position is back at 0x0f << 12 or below with a
                // non-positive velocity.
                if ((motion.getPos(1) <= (0x0f << 12)) && (motion.getVelocity(1) <= 0)) {
                    setMode(0x09, now);
                    tick(now);
                } else {
                    frames[state.spriteIndex].setFrame(currentFrameIndex(now));
                }
                break;
            case 0x09:
                // Mode 9 spreads slot 12 over 0x6d6 (1750) ms from stateStart.
                frames[state.spriteIndex].setFrame(frames[state.spriteIndex].frameCount * (now - state.stateStart) / 0x6d6);
                break;
            case 0xa: {
                int index;
                int x;
                if (now - state.stateStart < 0x834) {
                    // progress is a fractional frame position over 0x834 (2100) ms. integerPart
                    // gives the segment index and fractionPart gives the weight that blends
                    // positionCurve[index] with positionCurve[index + 1], so x follows the curve
                    // piecewise linearly.
                    int progress = FixedMath.div(frames[state.spriteIndex].frameCount * (now - state.stateStart), 0x834);
                    index = FixedMath.integerPart(progress);
                    int remainder = FixedMath.fractionPart(progress);
                    x = state.baseX + FixedMath.mul(remainder, positionCurve[index + 1]) + FixedMath.mul(0x10000 - remainder, positionCurve[index]);
                } else {
                    index = frames[state.spriteIndex].frameCount - 1;
                    x = state.baseX + positionCurve[positionCurve.length - 1];
                }
                frames[state.spriteIndex].setFrame(index);
                motion.setPosition(x, 0);
                break;
            }
            case 0xb:
                // Same blending over 0xd48 (3400) ms, added to the progress built up by
                // addProgress.
                if (now - state.stateStart < 0xd48) {
                    int progress = FixedMath.div(frames[state.spriteIndex].frameCount * (now - state.stateStart), 0xd48);
                    int index = FixedMath.integerPart(progress);
                    int remainder = FixedMath.fractionPart(progress);
                    motion.setPosition(state.progress + FixedMath.mul(remainder, rampCurveA[index + 1]) + FixedMath.mul(0x10000 - remainder, rampCurveA[index]), 0);
                    frames[state.spriteIndex].setFrame(index);
                } else {
                    frames[state.spriteIndex].setFrame(frames[state.spriteIndex].frameCount - 1);
                    motion.setPosition(state.progress + rampCurveA[rampCurveA.length - 1], 0);
                }
                break;
            case 0xc:
                // Mode 0xc uses rampCurveB over 0x1004 (4100) ms.
                if (now - state.stateStart < 0x1004) {
                    int progress = FixedMath.div(frames[state.spriteIndex].frameCount * (now - state.stateStart), 0x1004);
                    int index = FixedMath.integerPart(progress);
                    int remainder = FixedMath.fractionPart(progress);
                    motion.setPosition(state.progress + FixedMath.mul(remainder, rampCurveB[index + 1]) + FixedMath.mul(0x10000 - remainder, rampCurveB[index]), 0);
                    frames[state.spriteIndex].setFrame(index);
                } else {
                    frames[state.spriteIndex].setFrame(frames[state.spriteIndex].frameCount - 1);
                    motion.setPosition(state.progress + rampCurveB[rampCurveB.length - 1], 0);
                }
                break;
        }
    }

    /**
     * Clamps level to 0..10 and derives the event interval: level 4 gives 120 + 6 * 7 = 162, and
     * with context.state.difficulty 3 it drops by 50 * 2 to 62. Clearing nextEventTime, triggerDistance and
     * burstEnd makes updateBehavior start a new schedule.
     */
    public void setLevel(int level) {
        if (level <= 0) {
            state.level = 0;
        } else if (level >= 0xa) {
            state.level = 0xa;
        } else {
            state.level = level;
        }

        if (state.kind == 0) {
            state.interval = 120 + (0xa - state.level) * 7;

        } else {
            state.interval = 120+ (0xa - state.level) * 7;
        }
        state.interval -= 50*(context.state.difficulty-1);
        state.nextEventTime = 0;
        state.triggerDistance = 0;
        state.burstEnd = -1;

    }

    /**
     * Does nothing at level 0. The first call in mode 2 only schedules the first event at time
     * plus a random amount plus interval. Later, in any mode above 1, each time the event time
     * passes it calls setTargetSpeed(time, 0) and schedules the next event one interval ahead.
     */
    public void updateBehavior(int time, int playerDistance) {
        if (state.level == 0) {
            return;
        }

        if ((state.mode == 0x02) && (state.nextEventTime == 0)) {
            state.nextEventTime = time + context.nextRandom(0x15e) + state.interval;
            state.triggerDistance = 0xc8;
            return;
        } else if ((state.level > 0) && (state.mode > 0x01)) {
            if (time > state.nextEventTime) {
                setTargetSpeed(time, 0);
                state.nextEventTime = time + state.interval;
                // Only while burstEnd is -1, on a random draw, a burst is set at least
                // 0x9c4 ms ahead and the interval is shortened. burstEnd is cleared once that
                // time has passed, so another burst can follow.
                if ((context.nextRandom(0x19) == 0) && (state.burstEnd == -1)) {
                    state.burstEnd = time + context.nextRandom(0x9c4) + 0x9c4;
                    state.interval -= (context.nextRandom(0x1e) + 0x14);
                }
                // While burstEnd is -1 this test also passes, so each event recomputes the
                // interval from the level alone; once a burst is pending, the shortened
                // interval is kept until burstEnd passes.
                if (time > state.burstEnd) {
                    state.burstEnd = -1;
                    if (state.kind == 0) {
                        state.interval = 120 + (0xa - state.level) * 7;
                    } else {
                        state.interval = 120 + (0xa - state.level) * 7;
                    }
                }
            }
        }



        // kind 4 while running: start the special move once close enough to the goal
        if ((state.kind == 4) && (state.mode == 0x03) && (motion.getPos(0) < 0x640000)) {
            // Distance left to the axis-0 goal, times 100 and made an integer; the trigger is
            // considered only within 0x1c2 (450).
            int adjustedDist = FixedMath.integerPart((motion.getTarget(0) - motion.getPos(0)) * 100);

            if (adjustedDist < 0x1c2) {
                // A threshold is drawn once on entering range, and the special starts when the
                // distance falls below it; 0 means no threshold has been drawn yet.
                if (adjustedDist < state.triggerDistance) {
                    startSpecial(time);
                    state.triggerDistance = 0;
                } else if (state.triggerDistance == 0) {
                    // Both bounds grow with axis-0 speed and shrink as slot 5's frame count grows.
                    // For n = 7 and integerPart(velocity * 100) = 500: min = 200 * 500 / 1000 =
                    // 100 and range = 400 * 500 / 1000 - 100 = 100, so the threshold is
                    // nextRandom(150) + 100.
                    int minThreshold = 0x578 / frames[0x05].frameCount * FixedMath.integerPart(motion.getVelocity(0) * 100) / 1000;
                    int thresholdRange = 0xaf0 / frames[0x05].frameCount * FixedMath.integerPart(motion.getVelocity(0) * 100) / 1000 - minThreshold;

                    state.triggerDistance = context.nextRandom(thresholdRange + (thresholdRange >> 1)) + minThreshold;

                }
            }
        }
    }

    public void startSpecial(int now) {
        if (state.kind == 4 && state.mode == 3) {
            setMode(4, now);
        }
    }

    /**
     * Kind 1 only, from mode 3. setMode(5) runs first because it sets the axis-1 acceleration and
     * position the duration reads; the launch velocity, scaled by forcePercent + 0x3333, then
     * replaces what mode 5 left. The duration solves the same equation as in mode 8, written with
     * the full acceleration: (-v - sqrt(v*v - 2*accel*h)) / accel, times 1000.
     */
    public void startSequence(int time, int forcePercent) {
        if (state.kind == 1) {
            if (state.mode == 0x03) {
                setMode(0x05, time);
                int launchSpeed = FixedMath.mul(0x3cccd, forcePercent + 0x3333);
                motion.nudge(1, launchSpeed);
                int accel = motion.getAccel(1);
                state.duration = 0x3e8 * (-launchSpeed - FixedMath.sqrt(FixedMath.mul(launchSpeed, launchSpeed) - (FixedMath.mul(accel, motion.getPos(1)) << 1))) / accel;
            }
        }
    }

    /**
     * True for kind 4 in mode 4 while slot 5 is on frames 2 to 4, counted from jumpStart. For n = 7
     * that is 200 to 499 ms after jumpStart, since 7 * 499 / 700 = 4.
     */
    public final boolean isInWindow(int time) {
        if ((state.kind == 4) && (state.mode == 4)) {
            int frame = frames[5].frameCount * (time - state.jumpStart) / 700;
            return (frame >= 2) && (frame <= 4);
        }
        return false;
    }

    /**
     * tick runs first, so FlickScroller catches up to time under the old velocity before -0x40000 is
     * added to the axis-0 velocity.
     */
    public void nudge(int time) {
        if ((state.kind == 4) && ((state.mode == 0x03) || (state.mode == 0x04))) {
            tick(time);
            motion.nudge(0, -0x40000);
        }
    }

    public void startFinale(int time) {
        if ((state.kind == 6) && (state.mode == 0x03)) {
            setMode(0xa, time);
        }
    }

    /**
     * For kind 6 returns the table offset at the current animation's frame minus its anchor.
     * Other modes give {0, 0} and other kinds give null.
     */
    public final int[] getFrameOffsets() {
        if (state.kind != 6) {
            return null;
        }

        int[] offsets = new int[2];
        switch (state.mode) {
            case 0x01:
            case 0x02:
                offsets[0] = idleOffsets[frames[state.spriteIndex].frame][0] - frames[state.spriteIndex].anchorX;
                offsets[1] = idleOffsets[frames[state.spriteIndex].frame][1] - frames[state.spriteIndex].anchorY;
                break;
            case 0x03:
                offsets[0] = walkOffsets[frames[state.spriteIndex].frame][0] - frames[state.spriteIndex].anchorX;
                offsets[1] = walkOffsets[frames[state.spriteIndex].frame][1] - frames[state.spriteIndex].anchorY;
                break;
            case 0xa:
                offsets[0] = actionOffsets[frames[state.spriteIndex].frame][0] - frames[state.spriteIndex].anchorX;
                offsets[1] = actionOffsets[frames[state.spriteIndex].frame][1] - frames[state.spriteIndex].anchorY;
                break;
        }

        return offsets;
    }

    /**
     * Non-zero only in mode 0xa, where offset indices 14 and above give -1.
     */
    public final int getStepDuration() {
        if (state.mode == 0xa) {
            return stepDurations[frames[state.spriteIndex].frame];
        }
        return 0;
    }

    /**
     * 0x118000 equals positionCurve[20], so this is that curve point measured from baseX; other
     * kinds get 0.
     */
    public final int getTargetPosition() {
        if (state.kind == 6) {
            return state.baseX + 0x118000;
        }
        return 0;
    }

    /**
     * progress is the base to which modes 0xb and 0xc add their ramp; restart clears it, and so
     * does mode 1 for these kinds.
     */
    public void addProgress(int amount) {
        if ((state.kind == 2) || (state.kind == 5)) {
            state.progress += amount;
        }
    }

    /**
     * startSpin and startDrop act only from mode 1, for kinds 2 and 5 respectively.
     */
    public void startSpin(int time) {
        if ((state.kind == 2) && (state.mode == 0x01)) {
            setMode(0xb, time);
        }
    }

    public void startDrop(int time) {
        if ((state.kind == 5) && (state.mode == 0x01)) {
            setMode(0xc, time);
        }
    }

    /**
     * The axis-0 settings follow setMode, so they override the values from mode 7's own setup.
     */
    public void startDive(int now, int velocity) {
        if ((state.kind == 3) && (state.mode == 0x03)) {
            setMode(7, now);
            motion.setBounds(0, velocity, velocity);
            motion.setVelocity(velocity, 0);
        }
    }

    /**
     * Same scaling pattern as setTargetSpeed, applied to axis 1 with 0x4000, and only during kind
     * 3's mode 7.
     */
    public void applyDrag(int now) {
        if ((state.mode == 7) && (state.kind == 3)) {
            motion.nudge(1, FixedMath.mul(motion.getMaxBound(1) - motion.getVelocity(1), 0x4000));
        }
    }

    /**
     * Kind 3 only: {0, 0} before mode 7, {7, 9} after it, and during mode 7 a linear ramp between
     * the two over the same 1600 ms that tick gives that mode.
     */
    public final int[] getDiveOffsets(int now) {
        if (state.kind != 3) {
            return null;
        }

        int[] offsets = new int[2];
        if (state.mode < 7) {
            offsets[0] = 0;
            offsets[1] = 0;
        } else if (state.mode > 0x7) {
            offsets[0] = 0x7;
            offsets[1] = 0x9;
        } else {
            if (now - state.stateStart < 0x640) {
                int progress = FixedMath.div(now - state.stateStart, 0x640);
                offsets[0] = FixedMath.integerPart(0x7 * progress);
                offsets[1] = FixedMath.integerPart(0x9 * progress);
            } else {
                offsets[0] = 0x7;
                offsets[1] = 0x9;
            }
        }

        return offsets;
    }

    /**
     * Uses the frame index currentFrameIndex picks, so the offset moves in step with the mode-8
     * animation.
     */
    public final int getSwingOffset(int now) {
        if ((state.kind == 3) && (state.mode == 8)) {
            return swingCurve[currentFrameIndex(now)];
        }
        return 0;
    }

    /**
     * Frames 0-9 cover the first riseTime ms and the rest spread over duration - riseTime,
     * clamped to the last frame. With n = 15, riseTime 200 and duration 700: 100 ms gives 10 *
     * 100 / 200 = 5, and 450 ms gives 10 + 5 * 250 / 500 = 12.
     */
    private final int currentFrameIndex(int now) {
        if ((state.kind == 3) && (state.mode == 8)) {
            int elapsed = now - state.stateStart;
            int index;
            if (elapsed < state.riseTime) {
                index = 10 * elapsed / state.riseTime;
            } else {
                index = 10 + (frames[state.spriteIndex].frameCount - 10) * (elapsed - state.riseTime) / (state.duration - state.riseTime);
            }
            if (index > frames[state.spriteIndex].frameCount - 1) {
                index = frames[state.spriteIndex].frameCount - 1;
            }
            return index;
        }
        return 0;
    }

    /**
     * Draws the current slot shifted by this widget's own position through paintAt.
     */
    @Override
    public void paint(Graphics g) {
        frames[state.spriteIndex].paintAt(g, posX, posY);
    }
}
