/*
 * Mutable holder grouping a file, its random-access handle, a mapped buffer and a Guava RangeSet
 * of long offsets, all null until assigned.
 */
package net.bridanor.bridanor;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

public class VideoPlayDetails {

    public File file = null;
    public RandomAccessFile randomFile = null;
    public MappedByteBuffer buffer = null;
    public com.google.common.collect.RangeSet<Long> range = null;

    public String toString() {

        return "VideoPlayDetails(file=" + file + ";randomFile="+randomFile+";buffer="+buffer+";range="+range+";)";
    }
}
