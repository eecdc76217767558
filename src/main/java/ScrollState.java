/*
 * Holds all of a FlickScroller's motion state as public per-axis arrays, so several scrollers can
 * share one instance and it can be saved and restored. readState and writeState use the same
 * order: time, angle and radius; then, for each of the two axes, ten ints, the crossing position
 * and velocity pairs interleaved, and the heading; then the initialized flag. A change to this
 * order must be made in both methods, or saved data will load into the wrong fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ScrollState {

    public int time;
    public int[] pos = new int[2];
    public int[] lastPos = new int[2];
    public int[] prevPos = new int[2];
    public int[] velocity = new int[2];
    public int[] accel = new int[2];
    public int[] target = new int[2];
    public int[] targetMode = new int[2];
    public int[] minBound = new int[2];
    public int[] maxBound = new int[2];
    public int[] crossTime = new int[2];
    public int[][] crossPos = new int[2][2];
    public int[][] crossVelocity = new int[2][2];
    public int[] heading = new int[2];
    public int radius;
    public int angle;
    public boolean initialized = false;

    /**
     * Restoring initialized as true makes a FlickScroller built on this state keep the loaded
     * values instead of zeroing them.
     */
    public void readState(DataInputStream dis) throws IOException {
        time = dis.readInt();
        angle = dis.readInt();
        radius = dis.readInt();

        for (int i = 0; i < 2; i++) {
            pos[i] = dis.readInt();
            lastPos[i] = dis.readInt();
            prevPos[i] = dis.readInt();
            velocity[i] = dis.readInt();
            accel[i] = dis.readInt();
            target[i] = dis.readInt();
            targetMode[i] = dis.readInt();
            minBound[i] = dis.readInt();
            maxBound[i] = dis.readInt();
            crossTime[i] = dis.readInt();

            for (int j = 0; j < 2; j++) {
                crossPos[i][j] = dis.readInt();
                crossVelocity[i][j] = dis.readInt();
            }

            heading[i] = dis.readInt();
        }

        initialized = dis.readBoolean();
    }

    /**
     * Writes 33 ints and one boolean, 133 bytes in all, in the order readState reads them.
     */
    public void writeState(DataOutputStream dos) throws IOException {
        dos.writeInt(time);
        dos.writeInt(angle);
        dos.writeInt(radius);

        for (int i = 0; i < 2; i++) {
            dos.writeInt(pos[i]);
            dos.writeInt(lastPos[i]);
            dos.writeInt(prevPos[i]);
            dos.writeInt(velocity[i]);
            dos.writeInt(accel[i]);
            dos.writeInt(target[i]);
            dos.writeInt(targetMode[i]);
            dos.writeInt(minBound[i]);
            dos.writeInt(maxBound[i]);
            dos.writeInt(crossTime[i]);

            for (int j = 0; j < 2; j++) {
                dos.writeInt(crossPos[i][j]);
                dos.writeInt(crossVelocity[i][j]);
            }

            dos.writeInt(heading[i]);
        }

        dos.writeBoolean(initialized);
    }
}
