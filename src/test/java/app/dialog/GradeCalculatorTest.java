/*
 * Checks GradeCalculator.calculate on three exam lists, whose expected results are worked out in
 * the comments, and that a single exam makes it throw.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The grade estimate that the grades screen shows from a course's exam grades. */
public class GradeCalculatorTest {

    @Test
    public void estimateWeighsTheLastTwoExamsAndSnapsToTheQuarterScale() {
        // average 8.5, last 9, growth 1: (8.5 + 8.5 + 10) / 3 = 9 exactly
        assertEquals(9.0, new GradeCalculator(Arrays.asList(8.0, 9.0)).calculate(), 0.0);
        // average 7, falling from 8 to 6: (7 + 7 + 4) / 3 = 6, on the scale
        assertEquals(6.0, new GradeCalculator(Arrays.asList(7.0, 8.0, 6.0)).calculate(), 0.0);
        // average 7, rising from 7 to 8: (7 + 7 + 9) / 3 = 7.666.. snaps to 7.75
        assertEquals(7.75, new GradeCalculator(Arrays.asList(6.0, 7.0, 8.0)).calculate(), 0.0);
    }

    @Test
    public void fewerThanTwoExamsIsRefused() {
        // Any RuntimeException subclass passes, so this does not pin which exception is thrown.
        assertThrows(RuntimeException.class,
                () -> new GradeCalculator(Collections.singletonList(8.0)).calculate());
    }
}
