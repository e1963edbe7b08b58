/*
 * Keeps the authorization record as public mutable fields and converts it to a versioned byte
 * record and back. encode writes the version, the licence code, each set as a count followed by
 * its entries, then the window start, last code, last wall time and device code. decode reads the
 * same fields in the same order and rejects anything that does not match. snapshot and copyOf are
 * that same round trip, giving a separate copy whose dirty flag is false.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TreeSet;

/**
 * The one authorization record AuthorizationStore keeps. dirty is not encoded: it only tells the
 * store to write the record back.
 */
public final class ActivationState {
    public String licenseCode = "";
    public TreeSet<String> usedCodes = new TreeSet<>();
    public TreeSet<String> deactivated = new TreeSet<>();
    public long windowStart;
    public String lastCode = "";
    // -1 until first set; grant skips the rollback check below zero.
    public long lastWallMs = -1;
    public String deviceCode = "";
    public boolean dirty;

    public final byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Version tag; decode accepts only 1, so a layout change needs a new number on both sides.
        out.writeInt(1);
        out.writeUTF(licenseCode);
        // TreeSet iteration is sorted, so equal states encode to identical bytes.
        for (TreeSet<String> set : new TreeSet[]{usedCodes, deactivated}) {
            out.writeInt(set.size());
            // writeUTF throws an IOException for a string longer than 65535 encoded bytes, which
            // fails the whole encode.
            for (String value : set) out.writeUTF(value);
        }
        out.writeLong(windowStart);
        out.writeUTF(lastCode);
        out.writeLong(lastWallMs);
        out.writeUTF(deviceCode);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Throws IOException on a wrong version, a negative count, a short record or trailing bytes.
     */
    public static ActivationState decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        if (in.readInt() != 1) throw new IOException("Authorization record version mismatch");
        ActivationState state = new ActivationState();
        state.licenseCode = in.readUTF();
        for (TreeSet<String> set : new TreeSet[]{state.usedCodes, state.deactivated}) {
            int count = in.readInt();
            if (count < 0) throw new IOException("Authorization record malformed");
            for (int i = 0; i < count; i++) set.add(in.readUTF());
        }
        state.windowStart = in.readLong();
        state.lastCode = in.readUTF();
        state.lastWallMs = in.readLong();
        state.deviceCode = in.readUTF();
        if (in.read() != -1) throw new IOException("Authorization record malformed");
        return state;
    }

    public final byte[] snapshot() throws IOException {
        return encode();
    }

    public static ActivationState copyOf(byte[] snapshot) throws IOException {
        return decode(snapshot);
    }
}
