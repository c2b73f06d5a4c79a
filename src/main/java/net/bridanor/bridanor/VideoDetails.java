/*
 * Mutable holder for a video's block size, total size and moov position and data. toString reports
 * whether moovData is present and its length instead of its contents.
 */
package net.bridanor.bridanor;

public class VideoDetails {

    public int version = 1;

    public int blockSize = 0;
    public long videoSize = 0;
    public long moovPosition = 0;
    public byte[] moovData;

    public String toString() {

        return "VideoDetails(blockSize=" + blockSize + "; videoSize=" + videoSize + "; moovPosition=" + moovPosition + "; moovData(has)=" + (moovData == null ? "0" : "1") + "; moovData(length)=" + (moovData == null ? "0" : moovData.length) + ")";
    }
}
