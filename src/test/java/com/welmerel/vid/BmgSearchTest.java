/*
 * Checks that findIn returns the first match of the pattern that ends within the given length, or
 * -1 when none does.
 */
package com.welmerel.vid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BmgSearchTest {
    @Test
    void findInFindsOnlyAMatchWhollyWithinLen() {
        BmgSearch search = new BmgSearch("--frame");
        byte[] data = "x-frame--frame--frame".getBytes();
        assertEquals(7, search.findIn(data, data.length));
        // The match at 7 covers indexes 7 to 13, so it needs a length of at least 14.
        assertEquals(-1, search.findIn(data, 13));
        assertEquals(7, search.findIn(data, 14));
    }
}
