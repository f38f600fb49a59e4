// Stand-in for the real-time server, which can't be had: written from what the client sends and reads
// (001_rt ConsumerConnection, RT_Message, RT_Request). This file holds the TCP framing and encoding.
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.US_ASCII;

final class Wire {

    // RT_Message flags
    static final int ERROR = 0x80, CLOSED = 0x40, COMPLETE = 0x20, STALE = 0x10, PERMS = 0x08, INITIAL = 0x02;
    // request types
    static final int WATCH = 1, SNAP = 2, CANCEL = 3, LOGIN = 4;

    private static final int MAX_PACKET = 0x07FF;

    private Wire() {
    }

    /** The client's packets, [u16 header][payload] with length = header & 0x7FF, read as one byte stream. */
    static final class PacketIn extends InputStream {
        private final DataInputStream raw;
        private int left;

        PacketIn(InputStream in) {
            raw = new DataInputStream(new BufferedInputStream(in));
        }

        @Override
        public int read() throws IOException {
            while (left == 0) {
                left = raw.readUnsignedShort() & MAX_PACKET;
            }
            left--;
            return raw.readUnsignedByte();
        }
    }

    /** One message: [u32 type<<24 | length][body]. */
    record In(int type, ByteBuffer body) {
    }

    static In read(DataInputStream in) throws IOException {
        int hdr = in.readInt();
        if (hdr >>> 24 == 'V') {
            in.readInt(); // the request count (always 1), which the header length leaves out
        }
        byte[] body = new byte[hdr & 0xFFFFFF];
        in.readFully(body);
        return new In(hdr >>> 24, ByteBuffer.wrap(body));
    }

    /** A request: a 'Q' body, or one symbol of a 'V' body with its own tag. */
    record Req(int tag, int type, String service, String key, String options, byte[] token) {
    }

    /** 'Q': i32 tag, u8 type, u8 symbolType, u16+service, u16+key, u16+options, u16+authToken. */
    static Req readQ(ByteBuffer b) {
        int tag = b.getInt();
        int type = b.get();
        b.get();
        return new Req(tag, type, str(b, b.getShort() & 0xFFFF), str(b, b.getShort() & 0xFFFF),
                str(b, b.getShort() & 0xFFFF), bytes(b, b.getShort() & 0xFFFF));
    }

    /** 'V': u32 n, n x i32 tag, u8 type, u8 symbolType, u16+service, u32+key, u16+options, u16+authToken. */
    static List<Req> readV(ByteBuffer b) {
        int[] tags = new int[b.getInt()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = b.getInt();
        }
        int type = b.get();
        b.get();
        String service = str(b, b.getShort() & 0xFFFF);
        String key = str(b, b.getInt());
        String options = str(b, b.getShort() & 0xFFFF);
        byte[] token = bytes(b, b.getShort() & 0xFFFF);
        // tags[i] belongs to the i-th non-empty symbol of the comma-separated key
        List<Req> reqs = new ArrayList<>();
        for (String symbol : key.split(",")) {
            if (!symbol.trim().isEmpty() && reqs.size() < tags.length) {
                reqs.add(new Req(tags[reqs.size()], type, service, symbol.trim(), options, token));
            }
        }
        return reqs;
    }

    /** The key of a client 'C' message (KA_REQ, KA_RESP). */
    static String readKey(ByteBuffer b) {
        b.position(6);
        return str(b, b.getShort() & 0xFFFF);
    }

    /** An RT_Message to send as 'R' or 'C'. */
    static final class Msg {
        private final int tag, flags;
        final String key;
        private int err;
        private String errDesc = "";
        String stale = "", perms = "";
        private final List<Integer> fids = new ArrayList<>();
        private final List<byte[]> values = new ArrayList<>();

        Msg(int tag, int flags, String key) {
            this.tag = tag;
            this.flags = flags;
            this.key = key;
        }

        /** Written only when ERROR is among the flags. */
        Msg error(int num, String desc) {
            err = num;
            errDesc = desc;
            return this;
        }

        Msg field(int fid, String value) {
            return field(fid, value.getBytes(US_ASCII));
        }

        Msg field(int fid, byte[] value) {
            if (value.length > 255 || fids.size() == 255) {
                throw new IllegalArgumentException("at most 255 fields of at most 255 bytes: fid " + fid);
            }
            fids.add(fid);
            values.add(value);
            return this;
        }

        Msg fields(Map<Integer, String> fields) {
            fields.forEach(this::field);
            return this;
        }

        /**
         * Header, then i32 tag, u8 flags, u8 format, u16+key, [ERROR: i16 errNum, u16+desc], [STALE: u16+reason],
         * [PERMS: u16+perms], u16 dataLen, u8 n, n x u16 little-endian fid, n x (u8 len + bytes).
         */
        byte[] frame(int type) {
            ByteBuffer b = ByteBuffer.allocate(65536);
            b.putInt(0).putInt(tag).put((byte) flags).put((byte) 102);
            putStr(b, key);
            if ((flags & ERROR) != 0) {
                b.putShort((short) err);
                putStr(b, errDesc);
            }
            if ((flags & STALE) != 0) {
                putStr(b, stale);
            }
            if ((flags & PERMS) != 0) {
                putStr(b, perms);
            }
            int dataLen = 1 + 2 * fids.size();
            for (byte[] v : values) {
                dataLen += 1 + v.length;
            }
            b.putShort((short) dataLen).put((byte) fids.size());
            for (int fid : fids) {
                b.putShort(Short.reverseBytes((short) fid));
            }
            for (byte[] v : values) {
                b.put((byte) v.length).put(v);
            }
            b.putInt(0, type << 24 | (b.position() - 4));
            return Arrays.copyOf(b.array(), b.position());
        }
    }

    /** Sends a message as plain (uncompressed) packets of at most 2047 bytes. */
    static void write(OutputStream out, byte[] frame) throws IOException {
        for (int off = 0; off < frame.length; off += MAX_PACKET) {
            int n = Math.min(MAX_PACKET, frame.length - off);
            out.write(n >>> 8);
            out.write(n);
            out.write(frame, off, n);
        }
        out.flush();
    }

    private static void putStr(ByteBuffer b, String s) {
        b.putShort((short) s.length()).put(s.getBytes(US_ASCII));
    }

    private static String str(ByteBuffer b, int len) {
        return new String(bytes(b, len), US_ASCII);
    }

    private static byte[] bytes(ByteBuffer b, int len) {
        byte[] a = new byte[len];
        b.get(a);
        return a;
    }
}
