/*
 * Adapter for a grid that shows each path in imagePaths as a square thumbnail, decoded and
 * center-cropped by Glide. The count follows the list size, while getItem returns null and
 * getItemId returns 0 for every position.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> imagePaths;
    /**
     * Width and height in pixels, applied through AbsListView.LayoutParams only when a new
     * ImageView is created. A later change to this value affects only views created after it.
     */
    private int thumbSize = 85;

    public ImageGridAdapter(Context context, ArrayList<String> imagePaths) {
        this.context = context;
        this.imagePaths = imagePaths;
    }

    public void setThumbnailSize(int size) {
        this.thumbSize = size;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled view keeps the size it was created with. Loading into it through Glide
        // replaces any request still pending for that view.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
            imageView.setPadding(0, 0, 0, 0);
        } else
            imageView = (ImageView) convertView;

        // The index must be within imagePaths, since get throws for a position outside the list.
        String imagePath = imagePaths.get(position);
        File imageFile = new File(imagePath);

        com.bumptech.glide.RequestBuilder requestBuilder = com.bumptech.glide.Glide.with(context)
                .asBitmap()
                .load(imageFile);
        ((com.bumptech.glide.RequestBuilder) requestBuilder.centerCrop()).into(imageView);
        return imageView;
    }
}
