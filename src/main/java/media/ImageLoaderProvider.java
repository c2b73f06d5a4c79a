/*
 * Keeps one shared ImageLoaderProvider, made on the first getInstance call. Its loader draws a
 * picker entry's thumbnail by passing the entry's uri to Glide for the given view.
 */
package media;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Holds the loader that draws picker thumbnails; by default Glide loads the entry's uri.
 */
public class ImageLoaderProvider {

    public interface ImageLoader {
        void loadImage(ImageView view, ListItem item);
    }

    private static ImageLoaderProvider instance;

    private ImageLoader imageLoader = new ImageLoader() {
        @Override
        public void loadImage(ImageView view, ListItem item) {
            Glide.with(view).load(item.getUri()).into(view);
        }
    };

    /**
     * Synchronized, so two threads asking at the same moment still share one instance.
     */
    public static synchronized ImageLoaderProvider getInstance() {
        if (instance == null) {
            instance = new ImageLoaderProvider();
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
