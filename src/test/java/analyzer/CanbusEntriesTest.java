/*
 * Unit tests for CanbusEntries that feed frames through updateEntry and read cells back through
 * getValueAt, with a fresh table for each test. They fix row ordering and merging by ID, repeat
 * counting, marks on changed bytes, hex/binary conversion, and splitting rows by first data byte
 * for ID 0x7E8. They also fix the time shown between frames.
 */
package analyzer;

import static org.junit.Assert.assertEquals;

import canbus.CanbusMessage;

import org.junit.Test;

public class CanbusEntriesTest {

    private CanbusEntries entries = new CanbusEntries();

    /**
     * Builds a standard frame whose length is half the hex characters, e.g. "AABB" is 2 bytes;
     * binary and timestamp stay off.
     */
    private void update(int id, String data, boolean count) {
        entries.updateEntry(new CanbusMessage(id, data.length() / 2, data, false), count, false, false);
    }

    private Object byteAt(int row, int index) {
        return entries.getValueAt(row, CanbusEntries.DATA_INDEX + index);
    }

    @Test
    public void keepsOneRowPerIdAndCountsRepeats() {
        update(0x200, "AABB", true);
        update(0x100, "01", true);
        update(0x200, "AABB", true);
        update(0x200, "AABB", true);
        // Rows are sorted by ID: 0x100 arrives second but sits in row 0. Three 0x200 frames give a
        // count of 2.
        assertEquals(2, entries.getRowCount());
        assertEquals("100", entries.getValueAt(0, CanbusEntries.ID_INDEX));
        assertEquals("2", entries.getValueAt(1, CanbusEntries.COUNT_INDEX));

        // With counting off, the next update resets the count to 0.
        update(0x200, "AABB", false);
        assertEquals("0", entries.getValueAt(1, CanbusEntries.COUNT_INDEX));
    }

    @Test
    public void marksChangedBytesUntilCleared() {
        update(0x123, "AABB", false);
        update(0x123, "AACC", false);
        assertEquals("AA", byteAt(0, 0));
        // A changed byte is padded with spaces until markEntries is called.
        assertEquals(" CC ", byteAt(0, 1));

        entries.markEntries();
        assertEquals("CC", byteAt(0, 1));
    }

    @Test
    public void countsIdZeroOnTheEmptyRow() {
        // The empty row takes the ID 0 frame instead of a new row being added, and counts it as a
        // repeat.
        entries.addEmptyRow();
        update(0x000, "AABB", true);
        assertEquals(1, entries.getRowCount());
        assertEquals("1", entries.getValueAt(0, CanbusEntries.COUNT_INDEX));
    }

    @Test
    public void convertsBytesToBinaryAndBack() {
        update(0x123, "A50F", false);
        entries.convertEntries(true);
        assertEquals("10100101", byteAt(0, 0));
        assertEquals("00001111", byteAt(0, 1));

        entries.convertEntries(false);
        assertEquals("A5", byteAt(0, 0));
        assertEquals("0F", byteAt(0, 1));
    }

    @Test
    public void keepsARowPerFirstByteFrom7E0() {
        // These frames are split by first data byte, so the 03 and 04 frames stay apart. The third
        // frame changes byte 3 of row 0 from 30 to 31.
        update(0x7E8, "03410D30", false);
        update(0x7E8, "04410C1A", false);
        update(0x7E8, "03410D31", false);
        assertEquals(2, entries.getRowCount());
        assertEquals(" 31 ", byteAt(0, 3));
        assertEquals("1A", byteAt(1, 3));
    }

    @Test
    public void showsTimeSincePreviousFrameAcrossWrap() {
        // The gap across the wrap is 1000 + 60000 - 59500 = 1500, the same as 59500 - 58000. The
        // first two frames show -1.
        int[] timestamps = {57000, 58000, 59500, 1000};
        int[] expected = {-1, -1, 1500, 1500};
        for (int i = 0; i < timestamps.length; i++) {
            CanbusMessage message = new CanbusMessage(0x123, 1, "01", false);
            message.setTimestamp(timestamps[i]);
            entries.updateEntry(message, false, false, true);
            assertEquals(expected[i], entries.getValueAt(0, CanbusEntries.TIMESTAMP_INDEX));
        }
    }
}
