// Stand-in for the qtfaststart-java library (not served by the package registry). It moves the
// "moov" atom of an MP4/QuickTime file in front of its "mdat" atom, shifting the chunk offsets in
// "stco"/"co64" tables by the moov size, so playback can start before the whole file is read.
package net.ypresto.qtfaststart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class QtFastStart {

    /**
     * Returns false, writing nothing, when the file has no moov atom after its mdat atom.
     */
    public static boolean fastStart(File in, File out) throws IOException {
        RandomAccessFile file = new RandomAccessFile(in, "r");
        try {
            List<long[]> atoms = new ArrayList<>();   // {offset, size, type}
            long offset = 0;
            long length = file.length();
            long moovIndex = -1, mdatIndex = -1;
            while (offset + 8 <= length) {
                file.seek(offset);
                long size = file.readInt() & 0xFFFFFFFFL;
                int type = file.readInt();
                if (size == 1) {
                    size = file.readLong();
                } else if (size == 0) {
                    size = length - offset;
                }
                if (size < 8) {
                    // An atom whose size is below its own 8-byte header makes this stub return
                    // false. The library throws its malformed-file exception in that case.
                    return false;
                }
                if (type == fourCc("moov")) {
                    moovIndex = atoms.size();
                } else if (type == fourCc("mdat") && mdatIndex < 0) {
                    mdatIndex = atoms.size();
                }
                atoms.add(new long[]{offset, size, type});
                offset += size;
            }
            if (moovIndex < 0 || mdatIndex < 0 || moovIndex < mdatIndex) {
                return false;
            }
            long[] moovAtom = atoms.get((int) moovIndex);
            byte[] moov = new byte[(int) moovAtom[1]];
            file.seek(moovAtom[0]);
            file.readFully(moov);
            patchOffsets(ByteBuffer.wrap(moov), 8, moov.length, moov.length);

            OutputStream output = new FileOutputStream(out);
            try {
                for (int i = 0; i < atoms.size(); i++) {
                    if (i == mdatIndex) {
                        output.write(moov);
                    }
                    if (i != moovIndex) {
                        copy(file, atoms.get(i)[0], atoms.get(i)[1], output);
                    }
                }
            } finally {
                output.close();
            }
            return true;
        } finally {
            file.close();
        }
    }

    private static void patchOffsets(ByteBuffer buffer, int start, int end, long shift) {
        int position = start;
        while (position + 8 <= end) {
            int size = buffer.getInt(position);
            int type = buffer.getInt(position + 4);
            if (size < 8 || position + size > end) {
                return;
            }
            // Only these container atoms are searched, so anything in other atoms keeps its
            // offsets. A compressed (cmov) moov is therefore written out without any shift,
            // whereas the library rejects such a file with its unsupported-file exception.
            if (type == fourCc("trak") || type == fourCc("mdia") || type == fourCc("minf") || type == fourCc("stbl")) {
                patchOffsets(buffer, position + 8, position + size, shift);
            } else if (type == fourCc("stco")) {
                int count = buffer.getInt(position + 12);
                for (int i = 0; i < count; i++) {
                    int at = position + 16 + i * 4;
                    buffer.putInt(at, (int) ((buffer.getInt(at) & 0xFFFFFFFFL) + shift));
                }
            } else if (type == fourCc("co64")) {
                int count = buffer.getInt(position + 12);
                for (int i = 0; i < count; i++) {
                    int at = position + 16 + i * 8;
                    buffer.putLong(at, buffer.getLong(at) + shift);
                }
            }
            position += size;
        }
    }

    private static void copy(RandomAccessFile file, long offset, long size, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        file.seek(offset);
        while (size > 0) {
            int read = file.read(buffer, 0, (int) Math.min(buffer.length, size));
            if (read < 0) {
                throw new IOException("unexpected end of file");
            }
            output.write(buffer, 0, read);
            size -= read;
        }
    }

    private static int fourCc(String name) {
        return (name.charAt(0) << 24) | (name.charAt(1) << 16) | (name.charAt(2) << 8) | name.charAt(3);
    }
}
