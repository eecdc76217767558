/**
 * Integrates a two-axis motion in fixed point over a ScrollState that several scrollers may share.
 * step adds acceleration to velocity, clamps velocity to per-axis bounds, then moves the base
 * position. When a radius is set, the reported point (lastPos) sits radius units ahead of the base
 * along the motion direction. Each axis records when and where the reported point met its target.
 * Target mode 1 keeps the point from passing the target upward, and mode 2 keeps it from passing
 * downward. Setters that move the base, radius or angle recompute lastPos at once.
 */
public class FlickScroller {

    private ScrollState state;
    private boolean trackDirection = false;
    private int[] nextPos = new int[2];
    private int[] outPos = new int[2];

    /**
     * A null state gives this scroller a private one. A shared state is zeroed only on its first
     * use, so a second scroller built on it keeps the values already there.
     */
    public FlickScroller(ScrollState useState, boolean direction) {
        trackDirection = direction;
        if (useState == null) {
            state = new ScrollState();
        } else {
            state = useState;
        }
        if (!state.initialized) {
            state.time = 0;
            state.angle = 0;
            state.radius = 0;
            for (int i = 0; i < 2; i++) {
                state.prevPos[i] = 0;
                state.pos[i] = 0;
                state.lastPos[i] = 0;
                state.velocity[i] = 0;
                state.accel[i] = 0;
                state.target[i] = 0;
                state.targetMode[i] = 0;
                state.minBound[i] = 0;
                state.maxBound[i] = 0;
                state.crossTime[i] = 0;
                for (int j = 0; j < 2; j++) {
                    state.crossPos[i][j] = 0;
                    state.crossVelocity[i][j] = 0;
                }
            }
            state.initialized = true;
        }
    }

    public void step(int elapsedTime) {
        // advance in slices of at most 50 time units
        while (elapsedTime > 0) {
            // An elapsed time of 120 runs three slices: 50, 50, then 20. Zero or negative elapsed
            // time changes nothing, and the angle is left alone too.
            int dt = elapsedTime < 50 ? elapsedTime : 50;
            elapsedTime -= dt;
            // Scaling by 66 turns the slice into the fixed-point time factor used by mul;
            // dividing by 66 later recovers the raw units.
            dt *= 66;
            for (int i = 0; i < 2; i++) {
                // Velocity is updated before position, so this slice's move already uses the new
                // velocity.
                state.velocity[i] = state.velocity[i] + FixedMath.mul(state.accel[i], dt);
                // Both bounds start at 0, and until setBounds widens them this clamp forces
                // velocity to 0. So setBounds must come before any motion.
                state.velocity[i] = state.velocity[i] <= state.minBound[i] ? state.minBound[i] :
                        (state.velocity[i] >= state.maxBound[i] ? state.maxBound[i] : state.velocity[i]);
                nextPos[i] = state.pos[i] + FixedMath.mul(state.velocity[i], dt);
            }

            // With no radius the reported point is the base point itself.
            if (state.radius == 0) {
                outPos[0] = nextPos[0];
                outPos[1] = nextPos[1];
            } else if (nextPos[0] == state.pos[0] && nextPos[1] == state.pos[1]) {
                // A slice with no movement has no direction, so the previous reported point is
                // kept.
                outPos[0] = state.lastPos[0];
                outPos[1] = state.lastPos[1];
            } else {
                int dx = nextPos[0] - state.pos[0];
                int dy = nextPos[1] - state.pos[1];
                // mag is the length of this slice's move, and invMag is its reciprocal, so each
                // axis needs only multiplications to normalise.
                int mag = FixedMath.hypot(dx, dy);
                int invMag = FixedMath.div(65536, mag);
                // Pushes the output radius units ahead of the base point along the motion
                // direction: (r*d + |d|*next)/|d|.
                outPos[0] = FixedMath.mul(FixedMath.mul(state.radius, dx) + FixedMath.mul(mag, nextPos[0]), invMag);
                outPos[1] = FixedMath.mul(FixedMath.mul(state.radius, dy) + FixedMath.mul(mag, nextPos[1]), invMag);
            }

            for (int i = 0; i < 2; i++) {
                if (outPos[i] != state.lastPos[i]) {
                    // Both distances are signed. When their signs differ, the XOR sets the top
                    // bit, which the next test reads as a crossing.
                    int distFromTarget = state.target[i] - outPos[i];
                    int distFromLast = state.target[i] - state.lastPos[i];
                    // the target was reached or crossed during this slice
                    if (distFromLast != 0 && (distFromTarget == 0 || ((distFromTarget ^ distFromLast) & Integer.MIN_VALUE) != 0)) {
                        // Linear interpolation within the slice. With lastPos 0, target 30, outPos
                        // 40 and a 50-unit slice, 30*50/40 gives 37 units after the slice start.
                        int crossTime = (state.target[i] - state.lastPos[i]) * (dt / 66) / (outPos[i] - state.lastPos[i]);
                        int crossDt = crossTime * 66;
                        // state.time still holds the slice start here, because it only advances at
                        // the end of the slice, so crossTime is absolute.
                        state.crossTime[i] = state.time + crossTime;
                        state.crossVelocity[i][0] = state.velocity[0];
                        state.crossVelocity[i][1] = state.velocity[1];
                        state.crossPos[i][i] = state.target[i];
                        for (int j = 0; j < 2; j++) {
                            if (i != j) {
                                // The other axis is estimated from the base position plus velocity
                                // over the crossing offset, shifted by the output-minus-base
                                // offset that the radius adds.
                                state.crossPos[i][j] = outPos[j] - nextPos[j] + state.pos[j] + FixedMath.mul(state.velocity[j], crossDt);
                            }
                        }
                        if (trackDirection) {
                            int dx = nextPos[0] - state.pos[0];
                            int dy = nextPos[1] - state.pos[1];
                            if (dx != 0 || dy != 0) {
                                // The heading stored at the crossing is the direction of this
                                // slice's base move, and it is left unchanged if the base did not
                                // move.
                                state.heading[i] = FixedMath.atan2(dy, dx);
                            }
                        }
                    }

                    if (outPos[i] > state.target[i] && state.targetMode[i] == 1) {
                        // The base is shifted by the same amount as the clamped output, so the
                        // radius offset between them is kept.
                        nextPos[i] = state.target[i] + nextPos[i] - outPos[i];
                        outPos[i] = state.target[i];
                        if (state.velocity[i] > 0) {
                            state.velocity[i] = 0;
                        }
                    } else if (outPos[i] < state.target[i] && state.targetMode[i] == 2) {
                        nextPos[i] = state.target[i] + nextPos[i] - outPos[i];
                        outPos[i] = state.target[i];
                        if (state.velocity[i] < 0) {
                            state.velocity[i] = 0;
                        }
                    }
                }
            }

            // Committing only after both axes are done means the second axis's crossing test still
            // saw the old pos and lastPos.
            for (int i = 0; i < 2; i++) {
                state.prevPos[i] = state.pos[i];
                state.pos[i] = nextPos[i];
                state.lastPos[i] = outPos[i];
            }

            state.time += dt / 66;
        }

        // The angle comes only from the last slice's base move, not from the whole elapsed time.
        if (trackDirection) {
            int dx = state.pos[0] - state.prevPos[0];
            int dy = state.pos[1] - state.prevPos[1];
            if (dx != 0 || dy != 0) {
                state.angle = FixedMath.atan2(dy, dx);
            }
        }
    }

    /**
     * Changes only velocity, clamped the same way as in step. The position moves on the next step.
     */
    public void nudge(int component, int delta) {
        state.velocity[component] = state.velocity[component] + delta;
        state.velocity[component] = state.velocity[component] <= state.minBound[component] ? state.minBound[component] :
                (state.velocity[component] >= state.maxBound[component] ? state.maxBound[component] : state.velocity[component]);
    }

    public final int getTime() {
        return state.time;
    }

    public final int getPos(int component) {
        return state.pos[component];
    }

    public final int getTarget(int component) {
        return state.target[component];
    }

    public final int getVelocity(int component) {
        return state.velocity[component];
    }

    public final int getMinBound(int component) {
        return state.minBound[component];
    }

    public final int getMaxBound(int component) {
        return state.maxBound[component];
    }

    public final int getAccel(int component) {
        return state.accel[component];
    }

    public final int getLastPos(int component) {
        return state.lastPos[component];
    }

    public final int getAngle() {
        return state.angle;
    }

    public final int getCrossTime(int component) {
        return state.crossTime[component];
    }

    public final int[] getCrossPos(int component) {
        // Returns a copy so callers cannot alter the stored crossing position.
        int[] copy = new int[2];
        for (int i = 0; i < 2; i++) {
            copy[i] = state.crossPos[component][i];
        }
        return copy;
    }

    public final int getHeading(int component) {
        return state.heading[component];
    }

    /**
     * Mode 1 caps the reported point at the target from below and mode 2 from above. Any other
     * mode only records crossings.
     */
    public void setTarget(int component, int value, int mode) {
        state.target[component] = value;
        state.targetMode[component] = mode;
    }

    public void setBounds(int component, int minVal, int maxVal) {
        state.minBound[component] = minVal;
        state.maxBound[component] = maxVal;
    }

    /**
     * prevPos is reset too, so the next angle comes only from movement after this jump.
     */
    public void setPosition(int x, int y) {
        state.pos[0] = x;
        state.pos[1] = y;
        state.prevPos[0] = x;
        state.prevPos[1] = y;
        updateLastPos();
    }

    public void setVelocity(int vx, int vy) {
        state.velocity[0] = vx;
        state.velocity[1] = vy;
    }

    public void setAccel(int ax, int ay) {
        state.accel[0] = ax;
        state.accel[1] = ay;
    }

    public void setTime(int t) {
        state.time = t;
    }

    public void clearCrossTimes() {
        state.crossTime[0] = -1;
        state.crossTime[1] = -1;
    }

    public void setRadius(int r) {
        state.radius = r;
        updateLastPos();
    }

    public void setAngle(int a) {
        state.angle = a;
        updateLastPos();
    }

    /**
     * With no move yet to give a direction, the reported point is placed radius units from the
     * base along the stored angle.
     */
    private void updateLastPos() {
        state.lastPos[0] = state.pos[0];
        state.lastPos[1] = state.pos[1];
        if (state.radius != 0) {
            state.lastPos[0] += FixedMath.mul(state.radius, FixedMath.cos(state.angle));
            state.lastPos[1] += FixedMath.mul(state.radius, FixedMath.sin(state.angle));
        }
    }
}
