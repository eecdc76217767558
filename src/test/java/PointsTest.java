import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Points from results and back: convertValue interpolates in each event's row of fifteen
 * anchors (column c is worth (14 - c) * 100 points); times (events 0 and 4) score more the
 * smaller they are, heights (event 3, in cm) and distances (16.16 metres) the larger; formatValue
 * prints each event's unit.
 */
public class PointsTest {

    private static int convert(int mode, int event, int value) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("convertValue", new Class[] {int.class, int.class, int.class});
        m.setAccessible(true);
        return ((Integer) m.invoke(null, new Object[] {new Integer(mode), new Integer(event), new Integer(value)})).intValue();
    }

    @Test
    public void resultsBecomePoints() throws Exception {
        // Event 0, times in ms: anchor 10920 is column 5; 10000 lies between 9770 and 10040.
        assertEquals(900, convert(1, 0, 10920));
        assertEquals(1214, convert(1, 0, 10000));
        assertEquals(1400, convert(1, 0, 9000));
        assertEquals(1, convert(1, 0, 20000));
        // Event 3, heights in cm: anchor 204 is column 5; 200 lies between 204 and 193.
        assertEquals(900, convert(1, 3, 204));
        assertEquals(863, convert(1, 3, 200));
        assertEquals(1400, convert(1, 3, 260));
        assertEquals(1, convert(1, 3, 100));
        // Event 2, distances in 16.16 metres: 18 m is anchor 1800 (column 4); 19 m lies between
        // 1967 and 1800.
        assertEquals(1000, convert(1, 2, FixedMath.fromInt(18)));
        assertEquals(1059, convert(1, 2, FixedMath.fromInt(19)));
    }

    @Test
    public void pointsBecomeResults() throws Exception {
        assertEquals(10920, convert(0, 0, 900));
        assertEquals(10610, convert(0, 0, 1000));
        // Between hundreds the result lies between the two hundreds' anchors, and converts back.
        assertEquals(10765, convert(0, 0, 950));
        assertEquals(950, convert(1, 0, 10765));
        assertEquals(50, convert(1, 3, convert(0, 3, 50)));
        // Points are clamped to 0..1400.
        assertEquals(9510, convert(0, 0, 1500));
        assertEquals(16410, convert(0, 0, -5));
        assertEquals(204, convert(0, 3, 900));
        assertEquals(FixedMath.fromInt(18), convert(0, 2, 1000));
    }

    @Test
    public void resultsPrintInTheirEventsUnit() {
        assertEquals("11.080 s", GameCanvas.formatValue(0, 11080));
        assertEquals("---", GameCanvas.formatValue(0, 0));
        assertEquals("2.00 m", GameCanvas.formatValue(3, 200));
        assertEquals("7.25 m", GameCanvas.formatValue(1, FixedMath.fromInt(29) / 4));
        assertEquals("2877", GameCanvas.formatValue(7, 2877));
        assertEquals("0", GameCanvas.formatValue(7, 0));
    }
}
