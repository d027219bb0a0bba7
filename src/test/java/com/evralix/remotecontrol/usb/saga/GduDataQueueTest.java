/*
 * Checks the byte ring buffer GduDataQueue only through its public calls, with a 10-cell queue in
 * every test. It covers puts and pulls that wrap past the last cell, and a put that does not fit
 * and so replaces what is stored. It also covers the two-pattern head search findHead2, both
 * across the wrap and for a head whose two bytes arrive in separate puts.
 */
package com.evralix.remotecontrol.usb.saga;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GduDataQueueTest {

    /**
     * Counts up from 'from', so each byte's value names its place in the stream and an assert can
     * tell exactly which bytes came back.
     */
    private static byte[] seq(int from, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (from + i);
        return b;
    }

    @Test
    public void putAndPullWrapAroundTheEnd() {
        GduDataQueue q = new GduDataQueue(10);
        assertEquals(8, q.putData(seq(0, 8), 8));
        assertArrayEquals(seq(0, 6), q.pull2(6));
        assertEquals(5, q.putData(seq(8, 5), 5)); // 8 and 9 at the end, 10 to 12 at the front
        assertEquals(7, q.getSize());
        assertEquals(12, q.getDataByIndex(12));
        // Dropping 1 byte and reading 7 needs 8 stored bytes, but only 7 (6 to 12) are there, so
        // null comes back; the next pull still drops 6 first, which shows the failed call left the
        // queue as it was.
        assertNull(q.pull(1, 7));
        assertArrayEquals(seq(7, 4), q.pull(1, 4)); // drops 6, reads across the end
        assertArrayEquals(seq(11, 2), q.pull2(2));
        assertEquals(0, q.getSize());
        q.putData(seq(0, 6), 6);
        assertEquals(6, q.putData(seq(20, 6), 6)); // does not fit: the stored bytes are dropped
        assertArrayEquals(seq(20, 6), q.pull2(6));
    }

    @Test
    public void findHead2OverAWrappedBuffer() {
        GduDataQueue q = new GduDataQueue(10);
        q.putData(new byte[7], 7);
        q.pull2(6);
        byte[] head = {0x55, (byte) 0xAA};
        q.putData(new byte[]{2, 3, 0x55, (byte) 0xAA, 4}, 5); // 0x55 at 9, 0xAA at 0
        assertTrue(q.getEndP() < q.getHeadP());
        // Neither byte of the first pattern is stored, so the match is on the second pattern, and
        // every byte before its 0x55 is dropped: the single zero and the bytes 2 and 3.
        assertEquals(q.FINDHEAD_2, q.findHead2(new byte[]{9, 9}, head));
        assertEquals(9, q.getHeadP());
        assertTrue(q.findHead(head));
        assertArrayEquals(head, q.pull2(2));
        assertEquals(q.FINDHEAD_No, q.findHead2(head, new byte[]{5, 4})); // 4 alone is left
        // With no match, the lone 4 is dropped as well and the head returns to cell 0.
        assertEquals(0, q.getHeadP());
        assertEquals(0, q.getSize());
        q.putData(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0x55}, 10); // a head's first byte in the last cell
        assertEquals(q.FINDHEAD_1, q.findHead2(head, null)); // kept: its second byte has not come yet
        assertEquals(9, q.getHeadP());
    }

    @Test
    public void aHeadSplitAcrossTwoReadsIsKept() {
        GduDataQueue q = new GduDataQueue(10);
        byte[] head = {0x55, (byte) 0xAA};
        q.putData(new byte[]{1, 2, 0x55}, 3); // the cell after 0x55 holds no stored byte
        assertEquals(q.FINDHEAD_1, q.findHead2(head, null));
        assertEquals(2, q.getHeadP());
        q.putData(new byte[]{(byte) 0xAA, 7}, 2);
        assertTrue(q.findHead(head));
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 7}, q.pull2(3));
    }
}
