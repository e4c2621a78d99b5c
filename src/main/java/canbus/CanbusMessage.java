/*
 * Holds one CAN frame, made of its identifier, declared length, standard or extended flag, a
 * timestamp and a ByteBuffer of data bytes, and renders these as upper-case hex text. The buffer
 * is shared with callers through getBuffer; getStrBuffer, which advances its position, rewinds it
 * afterwards.
 */
package canbus;

import java.nio.ByteBuffer;

public class CanbusMessage {

    public static final int DATA_FRAME_SIZE = 8;
    private int id;
    private int length;
    private ByteBuffer buffer;
    private boolean extended;
    private int timestamp;
    
    public CanbusMessage(int id, int length, ByteBuffer buffer, boolean extended) {
        this.id = id;
        this.length = length;
        this.buffer = buffer;
        this.extended = extended;
        this.timestamp = -1;
    }
    
    /**
     * Parses the message as pairs of hex digits, so "0AFF" gives bytes 0x0A and 0xFF, and a
     * trailing odd digit is ignored. The length argument is stored as given and not checked
     * against the number of bytes parsed.
     */
    public CanbusMessage(int id, int length, String message, boolean extended) {
        String chunk = "";
        int offset = 0;
        int i = 0;

        ByteBuffer buffer = ByteBuffer.allocate(message.length() / 2); 
        for (i = 0; i < message.length() / 2; i++) {
           chunk = message.substring(offset, offset + 2);
           offset += 2;
           buffer.put((byte) (Integer.parseInt(chunk, 16) & 0xFF));
        } 
        // Rewinds after filling so reads start at the first byte.
        buffer.rewind();
        this.id = id;
        this.length = length;
        this.buffer = buffer;    
        this.extended = extended;
        this.timestamp = -1;
    }

    public void setLength(int length) {
        this.length = length;
    }
    
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }
    
    public void setExtended (boolean extended) {
        this.extended = extended;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }
    
    /**
     * Reads from the buffer's current position to its limit, then rewinds to 0.
     */
    public String getStrBuffer() {
        String retLine = "";
        String tmpLine = "";
        byte element = 0;
        
        while (buffer.hasRemaining()) {
           element = buffer.get();
           tmpLine = Integer.toString(element & 0xFF, 16).toUpperCase();
           if (tmpLine.length() < 2) {
              tmpLine = "0" + tmpLine;
           }
           retLine = retLine + tmpLine;
        }
        buffer.rewind();
        return retLine;
    }


    public int getTimestamp() {
        return this.timestamp;
    }
    
    /**
     * Absolute read that leaves the position alone; an index outside the capacity returns 0, which
     * looks the same as a zero data byte.
     */
    public byte getByteAt(int index)  {
        if ((this.buffer.capacity() > index) && (index >= 0)) {
           return this.buffer.get(index);
        }
        else  {
           return 0;
        }
    }
 
    public String getStrFrom(byte element) {
        String retLine = "";
        retLine = Integer.toString(element & 0xFF, 16).toUpperCase();
        if (retLine.length() < 2) {
              retLine = "0" + retLine;
        }
        return retLine;
    }

    public String getStrAt(int index) {
        byte element = 0;

        String retLine = "";
        element = getByteAt(index);
        retLine = Integer.toString(element & 0xFF, 16).toUpperCase();
        if (retLine.length() < 2) {
              retLine = "0" + retLine;
        }
        return retLine;
    }

    /**
     * Concatenates bytes from start up to but not including stop, so (0, 2) over 0A FF gives
     * "0AFF".
     */
    public String getStrAt(int start, int stop) {
        byte element = 0;
        String retLine = "";
        String chunk = "";
       
        for (int i = start; i < stop; i++) {
            element = getByteAt(i);
            chunk = Integer.toString(element & 0xFF, 16).toUpperCase();
            if (chunk.length() < 2) {
               chunk = "0" + chunk;
            }
            retLine = retLine + chunk;
        }

        return retLine;
    }
    
    /**
     * Pads standard identifiers to three hex digits and extended ones to eight, so 0x7E becomes
     * "07E" or "0000007E".
     */
    public String getStrId() {
        String retLine = "";
        retLine = Integer.toHexString(this.id).toUpperCase();
        if (this.extended) {
           while (retLine.length() < 8) {
              retLine = "0" + retLine;
           }
        }
        else {
           while (retLine.length() < 3) {
                 retLine = "0" + retLine;
           }
        }
        return retLine;
    }
  
    public int getId() {
        return id;
    }    
    
    public int getLength() {
        return length;
    }
    
    public boolean isExtended () { 
        return this.extended;
    }
    
    /**
     * Joins padded id, decimal length and data hex with no separators: id 0x123, length 2 and
     * bytes 0A FF give "12320AFF".
     */
    @Override
    public String toString() {
        return getStrId() + getLength() + getStrBuffer();
    }

 }
