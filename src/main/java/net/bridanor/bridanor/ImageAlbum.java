package net.bridanor.bridanor;

import java.util.ArrayList;

public class ImageAlbum {

    public String path = "";

    public String name = "";

    public int count = 0;

    public String thumbnail1 = "";

    public String thumbnail2 = "";

    public String thumbnail3 = "";

    public ArrayList images;

    private Boolean imagesMasked;

    public ArrayList getImages() {

        // The cached list is rebuilt whenever its size differs from count, so changing count
        // forces a reload on the next call.
        if (images == null || images.size() != count) {

            images = AppStorage.listBucketPaths(path);
            imagesMasked = null;
        }

        return images;
    }

    public ArrayList getImages(boolean masked) {

        // Shares the images field with the unfiltered overload, and reloads it unless it was
        // last filled by this overload with the same masked flag.
        if (images == null || images.size() != count || !Boolean.valueOf(masked).equals(imagesMasked)) {

            images = AppStorage.listBucketPathsFiltered(path, masked);
            imagesMasked = masked;
        }

        return images;
    }

    @Override
    public String toString() {

        return "Image Album:" + name + "(" + count + ");" + path + ";thumbnails:" + thumbnail1 + "," + thumbnail2 + "," + thumbnail3;
    }
}
