/*
 * Checks how ThreadExpression turns a setting into a thread count. It accepts a plain number,
 * "cores" (the number of available processors) or "cores" combined with a factor. A result below
 * one is floored to one without an error. A bad value also gives a count of one, together with an
 * error message that names the setting.
 */
package org.glassfish.avatar.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class ThreadExpressionTest {

    private static final int CORES = Runtime.getRuntime().availableProcessors();

    @Test
    public void countsNumbersAndCores() {
        assertEquals(3, new ThreadExpression("threads", "3").getCount());
        assertEquals(CORES, new ThreadExpression("threads", "cores").getCount());
        // Spaces around the whole value and around the operator are ignored: on 8 cores this gives
        // 16.
        assertEquals(CORES * 2, new ThreadExpression("threads", " cores * 2 ").getCount());
        // On any machine with fewer than 101 cores this is zero or negative, for example -92 on 8
        // cores, and it is floored to 1.
        ThreadExpression floored = new ThreadExpression("threads", "cores-100");
        assertEquals(1, floored.getCount());
        assertNull(floored.getError());
    }

    @Test
    public void badExpressionGivesOneAndAnError() {
        ThreadExpression e = new ThreadExpression("threads", "many");
        assertEquals(1, e.getCount());
        assertEquals("Illegal value (integer expected) for threads: many", e.getError());
        // The messages say which kind of number was expected: an integer for a whole value, a
        // float for the factor after "cores*".
        assertEquals("Illegal value (float expected) for threads: x in cores*x",
                new ThreadExpression("threads", "cores*x").getError());
        assertEquals("Unsupported operator for threads: cores^2",
                new ThreadExpression("threads", "cores^2").getError());
    }
}
