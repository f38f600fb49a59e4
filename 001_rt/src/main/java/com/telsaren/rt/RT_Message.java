package com.telsaren.rt;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * RealTick message
 * Returned by item notifiers for both status and data messages.
 * Corresponds to Multiplex message simple index format.
 */
public class RT_Message implements Iterable<RT_FidField>
{
    private static final Charset ASCII_CHARSET = Charset.forName("US-ASCII");

    private final int tag;
    private String key;
    private String perms;
    private String errDesc;
    private String staleReason;
    private short errNum;
    private byte flags;

    /**
     * Lookup table size minus one; field ids map to one of 512 slots by their low 9 bits.
     */
    private static final int HASH_MASK = 511;
    private int[] fids;
    /**
     * Slot holds the last field index stored for that bucket. Colliding ids overwrite each other,
     * so find() confirms the match and falls back to a scan.
     */
    private final byte hashIdx[] = new byte[HASH_MASK + 1];
    /**
     * One bit per value of fid & 63; a clear bit proves the fid is absent and skips the linear
     * scan.
     */
    private long bloomFilter = 0;
    private int numFields = 0;
    private final List<byte[]> fieldValues = new ArrayList<byte[]>();

    // Flags
    private static final short MSG_ERROR = 1 << 7;
    private static final short MSG_CLOSED = 1 << 6;
    private static final short MSG_COMPLETE = 1 << 5;
    private static final short MSG_STALE = 1 << 4;
    private static final short MSG_PERMISSIONS_SET = 1 << 3;
    private static final short MSG_NON_AGGREGATABLE = 1 << 2;
    private static final short MSG_INITIAL = 1 << 1;
    private static final short MSG_AGGREGATED = 1 << 0;

    /**
     * This message must not be altered.
     * END_OF_STREAM message.
     */
    static final RT_Message EOS_MESSAGE = new RT_Message(-1);

    private class MsgIterator implements Iterator<RT_FidField>
    {
        private MsgIterator(Iterator<byte[]> dataIt)
        {
            this.dataIt = dataIt;
        }

        @Override
        public boolean hasNext()
        {
            return index < numFields;
        }

        @Override
        public RT_FidField next()
        {
            if(index >= numFields)
                throw new NoSuchElementException();
            int fid = fids[index];
            // Field values advance in step with fids; concurrent setField or erase during
            // iteration breaks this pairing.
            String val = new String(dataIt.next(), ASCII_CHARSET);
            index++;
            return new RT_FidField(fid, val);
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        private int index = 0;
        private Iterator<byte[]> dataIt;
    }

    /**
     * Constructor.
     * Message is aggregatable and has no loop-back tag.
     */
    RT_Message()
    {
        this(0);
    }

    /**
     * Create new status message.
     *
     * @tag loop-back tag for correlating responses.
     */
    RT_Message(int tag)
    {
        this.tag = tag;
        errNum = 0;
        staleReason = "";
        errDesc = "";
        perms = "";
        key = "";
        flags = 0;
        fids = new int[0];
    }

    /**
     * Set key name.
     *
     * @key message key
     */
    RT_Message setKey(String key)
    {
        this.key = key;
        return this;
    }

    /**
     * Get message key.
     *
     * @return message key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Set permissions name.
     *
     * @perms message permissions
     */
    private RT_Message setPermissions(String perms)
    {
        this.perms = perms;
        flags |= MSG_PERMISSIONS_SET;
        return this;
    }


    /**
     * Get message permissions.
     *
     * @return message permissions
     */
    public String getPermissions()
    {
        return perms;
    }

    /**
     * Get message stale reason.
     *
     * @return stale reason
     */
    public String getStaleReason()
    {
        return staleReason;
    }

    /**
     * Get message error description.
     *
     * @return error description.
     */
    public String getErrorDescription()
    {
        return errDesc;
    }

    /**
     * Get message Error number.
     *
     * @return error number.
     */
    public short getError()
    {
        return errNum;
    }

    /**
     * Is message is response to request.
     *
     * @return true if message is response to an item notifier, otherwise
     *         false.
     */
    public boolean isResponse()
    {
        return (flags & MSG_INITIAL) != 0;
    }

    /**
     * Is this a new update message.
     *
     * @return true if this is a new update message otherwise false.
     */
    public boolean isUpdate()
    {
        return !isResponse();
    }


    /**
     * Is this is the last response message.
     *
     * @return true if this is the last response message otherwise false.
     */
    public boolean isComplete()
    {
        return (flags & MSG_COMPLETE) != 0;
    }

    /**
     * Is this is a closed message.
     *
     * @return true if this is a closed message otherwise false.
     */
    public boolean isClosed()
    {
        return (flags & MSG_CLOSED) != 0;
    }

    /**
     * Is this this message was sent permissioned.
     *
     * @return true if this message was sent as permissioned.
     */
    public boolean isPermissioned()
    {
        return (flags & MSG_PERMISSIONS_SET) != 0;
    }

    /**
     * Is this this message has an error.
     *
     * @return true if this message has an error otherwise false.
     */
    public boolean isError()
    {
        return (flags & MSG_ERROR) != 0;
    }

    /**
     * Is this this message is stale.
     *
     * @return true if this message is stale otherwise false.
     */
    public boolean isStale()
    {
        return (flags & MSG_STALE) != 0;
    }

    /**
     * Can message be aggregated.
     *
     * @return true if message can be aggregated otherwise false.
     *
     */
    boolean isAggregatable()
    {
        return (flags & MSG_NON_AGGREGATABLE) == 0;
    }

    /**
     * Is message aggregated.
     *
     * @return true if message is aggregated otherwise false.
     */
    public boolean isAggregated()
    {
        return (flags & MSG_AGGREGATED) != 0;
    }

    private static long bloomHash(int fid)
    {
        // Example: fid 70 -> 70 & 63 = 6 -> bit 1<<6.
        return 1l << (fid & 0x3f);
    }

    /**
     * Returns the field index, or numFields when absent, so callers test idx < numFields.
     */
    private int find(int fid)
    {
        // Masked with 255 because the slot stores the index as a signed byte; indexes above 255 do
        // not survive the byte cast.
        int idx = hashIdx[fid & HASH_MASK] & 255;
        // The slot may be stale or belong to a colliding fid, hence the equality check.
        if(idx < numFields && fids[idx] == fid)
            return idx;
        if((bloomFilter & bloomHash(fid)) != 0)
        {
            for(int i = 0; i < numFields; i++)
                if(fids[i] == fid)
                    return i;
        }
        return numFields;
    }


    /**
     * Set field data.
     * Adds a new field or replaces the data of an existing field.
     *
     * @param fid
     *            field identifier
     * @param value
     *            field data
     */
    public void setField(int fid, String value)
    {
        int idx = find(fid);
        if(idx < numFields)
        {
            byte[] fieldData =  value.getBytes(ASCII_CHARSET);
            fieldValues.set(idx,fieldData );
        }
        else
        {
            numFields++;
            // The fids array grows by one element on every new field, which makes each addition
            // linear in the field count.
            fids = Arrays.copyOf(fids, numFields);
            fids[numFields - 1] = fid;
            hashIdx[fid & HASH_MASK] = (byte) (numFields - 1);
            bloomFilter |= bloomHash(fid);
            byte[] fieldData =  value.getBytes(ASCII_CHARSET);
            fieldValues.add(fieldData);
        }
    }

    /**
     * Erase data associated with field.
     *
     * @param fid
     *            field identifier.
     * @return true if the field was found and erased otherwise false.
     */
    public boolean erase(int fid)
    {
        int idx = find(fid);
        if(idx < numFields)
        {
            fieldValues.remove(idx);
            for(int i = idx; i < numFields - 1; i++)
            {
                fids[i] = fids[i + 1];
                // Shifted fids get their buckets re-pointed at their new indexes.
                hashIdx[fids[i] & HASH_MASK] = (byte) i;
            }
            // Clears the erased fid's bucket; a colliding fid sharing it is then found only
            // through the bloom filter scan.
            hashIdx[fid & HASH_MASK] = 0;
            numFields--;
            fids = Arrays.copyOf(fids, numFields);
            // Bits cannot be removed when fids share them, so the filter is rebuilt from the
            // remaining fids.
            bloomFilter = 0;
            for(int i = 0; i < fids.length; i++)
                bloomFilter |= bloomHash(fids[i]);
            return true;
        }
        return false;
    }

    /**
     * Get field data as a string
     *
     * @param fid
     *            field identifier
     * @return Return field data for fid or empty string if field does not exists.
     */
    public String getField(int fid)
    {
        int idx = find(fid);
        if(idx < numFields)
            return new String(fieldValues.get(idx), ASCII_CHARSET);
        return "";
    }

    /**
     * Get field data by index
     *
     * @see #count()
     * @see #exists(int)
     * @param index
     *            Index of field to return.
     * @return Return field identifier and data.
     */
    public RT_FidField getFieldByIndex(int index)
    {
        if(index < 0 || index >= numFields)
            throw new IndexOutOfBoundsException(Integer.toString(index));
        return new RT_FidField(fids[index], new String(
                                                                 fieldValues.get(index), ASCII_CHARSET));
    }

    /**
     * Does field data exist for fid
     *
     * @param fid
     *            field identifier
     * @return Return true if field exists otherwise false
     */
    public boolean exists(int fid)
    {
        return find(fid) < numFields;
    }

    /**
     * Get number of fields in message.
     *
     * @return number of fields.
     */
    public int count()
    {
        return numFields;
    }

    /**
     * Get message field iterator to iterate each individual field in the
     * message.
     */
    @Override
    public Iterator<RT_FidField> iterator()
    {
        return new MsgIterator(fieldValues.iterator());
    }

    /**
     * Get loop-back tag for message.
     *
     * @return the message loop-back tag
     */
    int getTag()
    {
        return tag;
    }

    /**
     * Sets stale flag and reason
     *
     * @param isStale
     *            stale status
     * @param reason
     *            stale reason
     */
    RT_Message setStale(boolean isStale, String reason)
    {
        if(isStale)
        {
            flags |= MSG_STALE;
            staleReason = reason;
        }
        else
            flags &= ~MSG_STALE;
        return this;
    }


    /**
     * Set Closed flag.
     *
     * @param closed
     *            true if closed message otherwise false
     */
    RT_Message setClose(boolean closed)
    {
        if(closed)
            flags |= MSG_CLOSED;
        else
            flags &= ~MSG_CLOSED;
        return this;
    }


    /**
     * Set error number and description and closes message.
     *
     * @param errNum
     *            error number to set
     * @param errDesc
     *            error description
     */
    RT_Message setError(short errNum, String errDesc)
    {
        this.errNum = errNum;
        this.errDesc = errDesc;
        // Any error, including errNum 0, also marks the message closed; the error flag follows
        // errNum.
        flags |= MSG_CLOSED;
        if(errNum != 0)
            flags |= MSG_ERROR;
        else
            flags &= ~MSG_ERROR;
        return this;
    }

    /**
     * Create error/closed status message
     *
     * @param type
     *            message key
     * @param errNum
     *            error number to set
     * @param errDesc
     *            error description
     */
    static RT_Message getErrorMessage(String type, short errNum, String errDesc)
    {
        RT_Message ctrlMsg = new RT_Message();
        ctrlMsg.setKey(type);
        ctrlMsg.setError(errNum, errDesc);
        return ctrlMsg;
    }

    /**
     * Create stale status message
     *
     * @param key
     *            message key
     * @param staleReason
     *            stale reason description
     * @return stale status message
     */
    static RT_Message getStaleMessage(String key, String staleReason)
    {
        RT_Message staleMsg = new RT_Message();
        staleMsg.setKey(key);
        staleMsg.setStale(true, staleReason);
        return staleMsg;
    }

    static RT_Message getKeepaliveMessage(String type, String permissions)
    {
        RT_Message kaMsg = new RT_Message();
        kaMsg.setKey(type);
        kaMsg.setPermissions(permissions);
        return kaMsg;
    }


    /**
     * Return copy of raw field data.
     *
     * @param fid
     *            field identifier
     * @return deep copy of raw data or null if field does not exist.
     */
    byte[] getFieldData(int fid)
    {
        int idx = find(fid);
        if(idx < numFields)
        {
            byte[] fieldData = new byte[fieldValues.get(idx).length];
            System.arraycopy(fieldValues.get(idx), 0, fieldData, 0, fieldValues.get(idx).length);
            return fieldData;
        }
        else
            return null;
    }

    /**
     * Copies the message into the provided buffer.
     * Field identifiers are written little-endian; the buffer is left in
     * big-endian order when done.
     *
     * @param buf
     *            target buffer.
     * @return number of bytes used in buffer
     */
    int serialize(ByteBuffer buf)
    {
        final int msgBeg = buf.position();

        buf.putInt(tag);
        buf.put(flags);
        // Fixed format byte; deserialize reads and discards it.
        buf.put((byte) 102);

        // Lengths are character counts written as shorts; this matches the byte count only for
        // ASCII text, and strings longer than 32767 characters wrap.
        buf.putShort((short) key.length());
        buf.put(key.getBytes(ASCII_CHARSET));

        // Written on errNum, but deserialize reads this section when the error flag is set;
        // setError keeps the two consistent.
        if(errNum != 0)
        {
            assert isError();
            buf.putShort(errNum);
            buf.putShort((short) errDesc.length());
            buf.put(errDesc.getBytes(ASCII_CHARSET));
        }
        if(isStale())
        {
            buf.putShort((short) staleReason.length());
            buf.put(staleReason.getBytes(ASCII_CHARSET));
        }
        if(isPermissioned())
        {
            buf.putShort((short) perms.length());
            buf.put(perms.getBytes(ASCII_CHARSET));
        }

        int dataStart = buf.position();
        // Reserve two bytes for the data length, back-filled below once known.
        buf.position(buf.position() + 2);

        // dataBuf starts at the count byte. Fids go through buf, immediately after the count byte,
        // while values go through dataBuf after the fid table. Example: 3 fields -> values start
        // at 3*2+1 = 7.
        ByteBuffer dataBuf = buf.slice();
        // The count is a single byte, so more than 255 fields cannot be represented.
        buf.put((byte) count());
        assert dataBuf.position() == 0;

        dataBuf.position(count() * 2 + 1);
        // Only the fid table is little-endian; everything else stays big-endian.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for(RT_FidField field : this)
        {
            buf.putShort((short) field.getFid());

            // Each value gets a one-byte length, so values over 255 characters are truncated in
            // the length.
            dataBuf.put((byte) field.getValue().length());
            dataBuf.put(field.getValue().getBytes(ASCII_CHARSET));
        }
        buf.order(ByteOrder.BIG_ENDIAN);

        buf.putShort(dataStart, (short) dataBuf.position());
        // Skip buf past the whole data section that dataBuf wrote: the 2 length bytes plus count,
        // fids and values.
        buf.position(dataStart + dataBuf.position() + 2);

        return buf.position() - msgBeg;
    }

    /**
     * Constructs a message from the supplied buffer
     *
     * @param buf
     *            buffer to construct message from.
     * @return Message object
     */
    static RT_Message deserialize(ByteBuffer buf)
    {
        int tag = buf.getInt();
        RT_Message msg = new RT_Message(tag);
        // Flags and fields are read in the same order serialize writes them; the optional sections
        // appear only when their flag bit is set.
        msg.flags = buf.get();
        // Discards the format byte.
        buf.get();

        // Lengths are unsigned 16-bit, so they are masked before use.
        int keyLength = buf.getShort() & 0xffff;
        byte[] keyData = readBytes(buf, keyLength);
        msg.key = new String(keyData, 0, keyLength, ASCII_CHARSET);

        if((msg.flags & MSG_ERROR) != 0)
        {
            msg.errNum = buf.getShort();
            int errLength = buf.getShort() & 0xffff;
            byte[] errData = readBytes(buf, errLength);

            msg.errDesc = new String(errData, 0, errLength, ASCII_CHARSET);
        }

        if((msg.flags & MSG_STALE) != 0)
        {
            int staleLength = buf.getShort() & 0xffff;
            byte[] staleData = readBytes(buf, staleLength);

            msg.staleReason = new String(staleData, 0, staleLength, ASCII_CHARSET);
        }

        if((msg.flags & MSG_PERMISSIONS_SET) != 0)
        {
            int permsLength = buf.getShort() & 0xffff;
            byte[] permsData = readBytes(buf, permsLength);

            msg.perms = new String(permsData, 0, permsLength, ASCII_CHARSET);
        }

        int dataLength = buf.getShort() & 0xffff;
        final int msgEnd = buf.position() + dataLength;
        assert buf.position() + dataLength <= buf.limit();

        msg.numFields = buf.get() & 0xff;
        msg.fids = new int[msg.numFields];
        buf.order(ByteOrder.LITTLE_ENDIAN);

        for(int i = 0; i < msg.numFields; i++)
            msg.fids[i] = buf.getShort() & 0xffff;

        buf.order(ByteOrder.BIG_ENDIAN);

        for(int i = 0; i < msg.numFields; i++)
        {
            msg.hashIdx[msg.fids[i] & HASH_MASK] = (byte) i;
            msg.bloomFilter |= bloomHash(msg.fids[i]);

            short fieldSize = (short) (buf.get() & 0xff);
            // readBytes throws BufferUnderflowException instead of reading past the limit on a
            // truncated buffer.
            byte[] fieldData = readBytes(buf, fieldSize);
            msg.fieldValues.add(fieldData);
        }

        assert buf.position() == msgEnd;
        return msg;
    }

    private static byte[] readBytes(ByteBuffer buf, int length)
    {
        if(length < 0 || length > buf.remaining())
            throw new BufferUnderflowException();
        byte[] data = new byte[length];
        buf.get(data);
        return data;
    }

    /**
     * Get Message contents as a string
     *
     * @return Message contents as a string
     */
    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        s.append("  K:").append(getKey()).append(" E:").append(getError());
        s.append(" Flags");
        if(isError())
            s.append(":ERR");
        if(isClosed())
            s.append(":FIN");
        if(isComplete())
            s.append(":CMP");
        if(isStale())
            s.append(":STL");
        if(isPermissioned())
            s.append(":PER");
        // AGB is printed when the non-aggregatable bit is clear.
        if(isAggregatable())
            s.append(":AGB");
        if(isAggregated())
            s.append(":AGD");
        s.append('\n');
        if(isError())
            s.append("  error desc-> ").append(getErrorDescription()).append('\n');
        if(isStale())
            s.append("  stale reas-> ").append(getStaleReason()).append('\n');
        if(isPermissioned())
            s.append("  permissions-> ").append(getPermissions()).append('\n');
        s.append("  NumFids = ").append(count()).append('\n');
        for(RT_FidField field : this)
            s.append("     ").append(field).append('\n');
        return s.toString();
    }

    /**
     * Set whether or not this message is aggregatable
     */
    void setAggregatable(boolean flag)
    {
        if(!flag)
            flags |= MSG_NON_AGGREGATABLE;
        else
            flags &= ~MSG_NON_AGGREGATABLE;
    }

    /**
     * Set whether or not this message is complete
     */
    void setComplete(boolean flag)
    {
        if(flag)
            flags |= MSG_COMPLETE;
        else
            flags &= ~MSG_COMPLETE;
    }

}
