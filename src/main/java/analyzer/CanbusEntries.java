/*
 * Keeps one table row per CAN identifier and serves it to a Swing table as twelve text columns.
 * From 0x7E0 up, a row is kept per identifier and first data byte instead. Incoming messages go
 * through updateEntry, which formats their bytes as hex or binary text, merges them into the
 * matching CanbusRecord or adds a new row, and fires the table events the view needs. setData
 * marks changed bytes with surrounding spaces. markEntries and convertEntries trim those marks
 * away, and convertEntries also rewrites every byte between hex and binary. The row list is shared
 * by all these methods, but only convertEntries and updateEntry are synchronized on the model.
 */
package analyzer;

import canbus.CanbusMessage;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class CanbusEntries extends AbstractTableModel {

    /**
     * Column layout: ID and length come first, then eight data columns starting at DATA_INDEX
     * (columns 2 to 9), then count and timestamp; columnNames must keep this same order.
     */
    public static final int ID_INDEX = 0;
    public static final int LENGTH_INDEX = 1;
    public static final int DATA_INDEX = 2;
    public static final int COUNT_INDEX = 10;
    public static final int TIMESTAMP_INDEX = 11;
    public static final String[] columnNames = {"ID", "Length", "Byte0", "Byte1", "Byte2", "Byte3", "Byte4", "Byte5", "Byte6", "Byte7", "Count", "Timestamp"};
    /**
     * Raw Vector of CanbusRecord rows, re-sorted by identifier after each insert in updateEntry;
     * row numbers in fired events are indexes into it.
     */
    protected Vector dataVector;

    public CanbusEntries() {
        dataVector = new Vector();
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public Class getColumnClass(int column) {
        switch (column) {
            default:
                return String.class;
        }
    }

    /**
     * Data columns map to byte index column - DATA_INDEX, so column 2 is byte 0; getData gives
     * null for bytes at or past the record's length, so those cells have no value.
     */
    public Object getValueAt(int row, int column) {
        CanbusRecord record = (CanbusRecord) dataVector.get(row);
        switch (column) {
            case ID_INDEX:
                return record.getStrId();
            case LENGTH_INDEX:
                return record.getLength();
            case COUNT_INDEX:
                return record.getStrCount();
            case TIMESTAMP_INDEX:
               return record.getTimestamp();
            default:
                return record.getData(column - DATA_INDEX);
        }
    }

    /**
     * A data column copies a String[] value over the record's data element by element, and because
     * setCount is false here the record's count drops to 0.
     */
    public void setValueAt(Object value, int row, int column) {
        CanbusRecord record = (CanbusRecord) dataVector.get(row);
        switch (column) {
            case ID_INDEX:
                record.setId(((Integer) value).intValue());
                break;
            case LENGTH_INDEX:
                record.setLength(((Integer) value).intValue());
                break;
            case COUNT_INDEX:
                record.setCount(((Integer) value).intValue());
                break;
            case TIMESTAMP_INDEX:
                record.setTimestamp(((Integer) value).intValue());
                break;
            default:
                record.setData((String []) value, false);
        }
        fireTableCellUpdated(row, column);
    }

    public int getRowCount() {
        return dataVector.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Returns true whenever at least one row exists, and false only for an empty table.
     */
    public boolean hasEmptyRow() {
        if (dataVector.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Trims every stored byte string, removing the spaces setData puts around changed bytes, and
     * fires a full-table refresh after each record.
     */
    public void markEntries () {
        CanbusRecord record;
        Iterator iter = dataVector.iterator();
        while (iter.hasNext()) {
            record = (CanbusRecord) iter.next();
            String[] buffer = record.getDataArray();
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i] != null) {
                    buffer[i] = buffer[i].trim();
                } 
            }
            record.setDataArray(buffer);

            this.fireTableDataChanged();
        }
    }

    /**
     * Trims and reparses each byte string: with binarySelected, hex text becomes eight-digit
     * binary ("0A" gives "00001010"); otherwise binary text becomes two-digit upper-case hex
     * ("00001010" gives "0A"). Text that does not parse in the expected base throws inside the try
     * and is kept in its trimmed form.
     */
    public synchronized void convertEntries(boolean binarySelected) {
        CanbusRecord record;
        Iterator iter = dataVector.iterator();
        while (iter.hasNext()) {
            record = (CanbusRecord) iter.next();
            String[] buffer = record.getDataArray();
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i] != null) {
                    try {
                        buffer[i] = buffer[i].trim();
                        if (binarySelected) {
                            buffer[i] = Integer.toBinaryString(Integer.parseInt(buffer[i], 16));
                            while (buffer[i].length() < 8) {
                                buffer[i] = "0" + buffer[i];
                            }
                        } else {
                            buffer[i] = Integer.toHexString(Integer.parseInt(buffer[i], 2)).toUpperCase();
                            if (buffer[i].length() == 1) {
                                buffer[i] = "0" + buffer[i];
                            }
                        }
                    } catch (Exception exception) {
                    }
                } 
            }
            record.setDataArray(buffer);
            this.fireTableDataChanged();
        }
    }

    /**
     * Formats the message bytes, then looks for the row to update. Identifiers at or above 0x7E0
     * match only when id and first data byte both agree, so 0x7E8 with first byte 41 and 0x7E8
     * with first byte 43 land on separate rows; lower identifiers match on id alone. The first
     * match is updated and the method returns, otherwise a new record is appended. setCount
     * increments the row counter, setBinary picks binary over hex text, and setTimestamp stores
     * the gap since the row's previous message.
     */
    public synchronized void updateEntry(CanbusMessage canbusMessage, boolean setCount, boolean setBinary, boolean setTimestamp) {
        int row = 0;
        int i = 0;
        boolean changed = false;
        byte element = 0;
        String tmpLine = "";
        // Room for twelve byte strings; slots past the message's bytes stay null.
        String[] dataBuffer = new String[12];
        ByteBuffer buffer = canbusMessage.getBuffer();

        while (buffer.hasRemaining()) {
            element = buffer.get();
            if (setBinary) {
                // Masking with 0xFF turns a signed byte into 0 to 255, so byte -1 becomes
                // "11111111" or "FF"; hex is then padded to two digits and binary to eight, so 5
                // gives "05" or "00000101".
                tmpLine = Integer.toBinaryString(element & 0xFF);
            }
            else {
                tmpLine = Integer.toString(element & 0xFF, 16).toUpperCase();
            }
            if (!setBinary) {
                if (tmpLine.length() < 2) {
                    tmpLine = "0" + tmpLine;
                }
            }
            else {
                while (tmpLine.length() < 8) {
                    tmpLine = "0" + tmpLine;
                } 
            }
            dataBuffer[i] = tmpLine;
            i++;
        }
        // Resets the shared message buffer so later readers of getBuffer start again at its first
        // byte.
        buffer.rewind();

        CanbusRecord record;
        Iterator iter = dataVector.iterator();
        while (iter.hasNext()) {
            record = (CanbusRecord) iter.next();
            if (record.getId() >=  Integer.parseInt("7E0", 16) ) {

               // getLength() > 0 keeps getData(0) from returning null before equals is called on
               // it.
               if ((record.getLength() > 0) && (record.getData(0).equals(dataBuffer[0])) 
                   && (record.getId() == canbusMessage.getId()) ) {

                changed = record.setData(dataBuffer, setCount);
                    
                if (setTimestamp) {
                   record.setTimestamp(canbusMessage.getTimestamp());
                }
                // A changed byte redraws the whole row; otherwise only the count and timestamp
                // cells are refreshed.
                if (changed) {
                    fireTableRowsUpdated(row, row);
                } else {
                    fireTableCellUpdated(row, COUNT_INDEX);
                    fireTableCellUpdated(row, TIMESTAMP_INDEX);
                }
                return;
              }
            }

            else if (record.getId() ==  canbusMessage.getId() ) { 
                changed = record.setData(dataBuffer, setCount);
           
                if (setTimestamp) {
                   record.setTimestamp(canbusMessage.getTimestamp());
                }   
            
               if (changed) {
                  fireTableRowsUpdated(row, row);
               } else {
                  fireTableCellUpdated(row, COUNT_INDEX);
                  fireTableCellUpdated(row, TIMESTAMP_INDEX);
               }
               return;
            }
            // row tracks the index of the current record so fired events name the right table row.
            row++;
        }
        // No row matched: the new record takes dataBuffer itself as its data, with count 0 and
        // timestamp -1. This message's time is not passed to setTimestamp, so a gap first appears
        // on the row's third message.
        dataVector.add(new CanbusRecord(canbusMessage.getId(), canbusMessage.getLength(), dataBuffer, canbusMessage.isExtended()));
        fireTableRowsInserted(dataVector.size() - 1, dataVector.size() - 1);
        // Sorting after the insert event can move the new row, so every row is reported as
        // updated.
        Collections.sort(dataVector);
        fireTableRowsUpdated(0, dataVector.size());
    }

    /**
     * Appends a record with id 0, length 0 and eight null bytes at the end, without sorting.
     */
    public void addEmptyRow() {
        dataVector.add(new CanbusRecord(0));
        fireTableRowsInserted(dataVector.size() - 1, dataVector.size() - 1);
    }

    /**
     * One table row: identifier, declared length, byte strings, a wrapping update counter and the
     * gap between its last two timestamps.
     */
    private class CanbusRecord implements Comparable<CanbusRecord> {

        private int id;
        private int length;
        private int count;
        private boolean extended;
        private int timestamp = -1;
        private int prevTimestamp = -1;
        private String[] data;

        public CanbusRecord(int id, int length, String[] data, boolean extended) {
            this.id = id;
            this.length = length;
            this.data = data;
            this.count = 0;
            this.timestamp = -1;
            this.extended = extended;
        }

        public CanbusRecord(int id) {
            this.id = id;
            this.length = 0;
            this.data = new String[ CanbusMessage.DATA_FRAME_SIZE ];
            this.count = 0;    
            this.timestamp = -1;
        }

        
        /**
         * Orders records by ascending id, which Collections.sort in updateEntry relies on.
         */
        public int compareTo (CanbusRecord other) {
            if (other.id < this.id) {
               return 1;
            } else if (other.id == this.id) {
               return 0;
            } else { 
               return -1;
            } 
        }
        
        public boolean getExtended () {
            return this.extended;
        }

        public void setExtended (boolean extended) {
            this.extended = extended;
        }
        

        public int getCount() {
            return count;
        }

        /**
         * Count is shown in hex, so 255 appears as "FF".
         */
        public String getStrCount() {
            return Integer.toHexString(this.count).toUpperCase();
        }
        
        /**
         * Stores the time since the previous call rather than the raw value, so going from 59000
         * to 1000 gives 60000 - 59000 + 1000 = 2000. A prevTimestamp of -1 or 0 counts as no
         * earlier value, leaving timestamp as it was.
         */
        public void setTimestamp(int timestamp) {
            // the timestamp counter wraps around at 60000
            if (this.prevTimestamp > 0) {
                if (this.prevTimestamp > timestamp)  {
                    this.timestamp = 60000 - this.prevTimestamp + timestamp;
                }
                else {
                   this.timestamp = timestamp - this.prevTimestamp;
                }
            } 
            this.prevTimestamp = timestamp;

        }
  
        public int getTimestamp() {
            return timestamp;
        }

        public String getStrTimestamp() {
            return Integer.toString(this.timestamp);
        }

        public void setCount(int value) {
            this.count = value;
        }
        
        public int getId() {
            return id;
        }
        
        /**
         * Extended identifiers get an "(X) " prefix; neither form is zero-padded, unlike
         * CanbusMessage.getStrId.
         */
        public String getStrId() {
            if (this.extended)
               return "(X) " + Integer.toHexString(this.id).toUpperCase();
            else
               return Integer.toHexString(this.id).toUpperCase();
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public String[] getDataArray() {
            return data;
        }

        /**
         * Bytes at or beyond length read as null even when the array holds a value there.
         */
        public String getData(int index) {
            if (index >= this.length) {
               return null;
            }
            else {
               return data[index];
            }
        }

        public void setDataArray(String [] value) {
            this.data = value;
        }
        
        /**
         * Copies value into data over the shorter of the two lengths. A byte whose old and new
         * strings are both non-null and differ is stored with a space on each side, such as " 41
         * ", and makes the result true. The counter wraps from 255 back to 0 when setCount is set,
         * and is reset to 0 otherwise.
         */
        public boolean setData(String[] value, boolean setCount) {
            boolean changed = false;
            for (int i = 0; i < Math.min(value.length, this.data.length); i++) {
                if ((this.data[i] != null) && (value[i] != null) && (!value[i].equals(this.data[i]))) { 
                    // changed bytes are marked by surrounding spaces
                    this.data[i] = " " + value[i] + " ";
                    changed = true;
                } else {
                    this.data[i] = value[i];
                }
            }
            if (setCount) {
               this.count++;
               if (this.count > 255) {
                  this.count = 0;
               }
            }
            else {
               this.count = 0;
            }
            return changed;
        }
    }
}
