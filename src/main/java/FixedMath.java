/**
 * Values are 16.16 fixed point in an int, where 65536 is 1.0.
 */
public class FixedMath
{
    private static final int[] atanTable = new int[]
    { 26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0 };
    private static final int[] tanTable = new int[]
    { 0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687, 545113, 590539, 635965,
            681391, 626817, 772244 };

    public static final int integerPart(int n)
    {
        // The arithmetic shift floors, so -1.5 (-98304) gives -2, and fractionPart gives 0.5 for
        // it.
        return n >> 16;
    }

    public static final int fromInt(int n)
    {
        return n << 16;
    }

    public static final int fractionPart(int n)
    {
        return (n & 0xFFFF);
    }

    public static final int mul(int a, int b)
    {
        // The long product avoids overflow: 1.5*2.0 is 98304*131072>>16 = 196608 (3.0).
        return (int) (((long) a * b) >> 16);
    }

    public static final int div(int a, int b)
    {
        // A zero b throws ArithmeticException. For div(1.0, 2.0), 2^48/131072>>16 gives 32768
        // (0.5).
        return (int) ((((long) a << 32) / b) >> 16);
    }

    // Newton iteration on a 16.16 fixed point value
    public static final int sqrt(long val)
    {
        // Start from (val+1.0)/2. For sqrt(4.0), the eight steps take 262144 to 131072 (2.0).
        long root = ((val + 65536) >> 1);
        for (int i = 0; i < 8; ++i)
        {
            root = (root + (val << 16) / root) >> 1;
        }
        return (int) root;
    }

    public static final int hypot(int a, int b)
    {
        // The squares are summed in long and then shifted back as a whole: hypot(3.0, 4.0) roots
        // 25.0 to give 5.0.
        return sqrt((long) a * a + (long) b * b >> 16);
    }

    // Angles are 16.16 fixed point radians: 411775 is 2*pi, 102944 is pi/2
    public static final int sin(int angle)
    {
        // Only one period is added or removed, so the angle must lie in [-2π, 4π).
        int turn;
        if (angle < 0)
        {
            turn = angle + 411775;
        }
        else if (angle >= 411775)
        {
            turn = angle - 411775;
        }
        else
        {
            turn = angle;
        }
        int x;
        if (turn >= 102944 && turn < 205887)
        {
            x = 205887 - turn;
        }
        else
        {
            x = turn;
        }
        int sign = 1;
        if (x >= 205887 && x < 308831)
        {
            x -= 205887;
            sign = -1;
        }
        if (x >= 308831)
        {
            x = 411775 - x;
            sign = -1;
        }
        // Horner form of x - x^3/6 + x^5/120 - x^7/5040 on an angle folded into [0, π/2].
        final int square = mul(x, x);
        return sign * mul(mul(mul(mul(-13, square) + 546, square) - 10923, square) + 65536, x);
    }

    public static final int cos(final int angle)
    {
        final int sine = sin(angle);
        // The root is the size alone; cosine is negative between a quarter and three quarters of
        // a turn.
        final int turn = (angle % 411775 + 411775) % 411775;
        return (turn > 102944 && turn < 308831 ? -1 : 1) * sqrt(65536 - mul(sine, sine));
    }

    public static final int atan2(final int y, final int x)
    {
        int angle = 0;
        // Checking x avoids dividing by zero; when both are zero the result is 0.
        if (x != 0)
        {
            angle = atan(div(y, x));
            // Leftward, the angle lies half a turn from the slope's.
            if (x < 0)
            {
                angle += y < 0 ? -205887 : 205887;
            }
        }
        else if (y != 0)
        {
            angle = y > 0 ? 102944 : -102944;
        }
        return angle;
    }

    /**
     * Arctangent series x - x^3/3 + x^5/5 - x^7/7 + x^9/9, where 21845, 13107, 9362 and 7282 are
     * 1/3, 1/5, 1/7 and 1/9.
     */
    public static final int atan(final int x)
    {
        int res = 0;
        final int square = mul(x, x);
        if (x >= 65536)
        {
            // For |x| >= 1.0 the series is applied to 1/x and the result is ±π/2 minus that.
            res = div(div(div(div(div(7282, square) - 9362, square) + 13107, square) - 21845, square) + 65536, -x) + 102944;
        }
        else if (x <= -65536)
        {
            res = div(div(div(div(div(7282, square) - 9362, square) + 13107, square) - 21845, square) + 65536, -x) - 102944;
        }
        else
        {
            res = mul(mul(mul(mul(mul(7282, square) - 9362, square) + 13107, square) - 21845, square) + 65536, x);
        }
        return res;
    }
}
