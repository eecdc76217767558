import org.junit.Test;

/**
 * Event 5 (discus): a full game for one player is played up to the discus, which is thrown
 * three times from the keys: the hint shows the event, the panel before each throw names the
 * attempt, and each throw's distance (or a foul) is shown and recorded for the player.
 */
public class Event5Test {

    @Test
    public void threeThrowsEachRecorded() throws Exception {
        Event4Test.threeThrows(5, "DISCUS");
    }
}
