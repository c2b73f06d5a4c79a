/*
 * Builds one list row per ImageAlbum, reusing recycled row views. Each row shows the album name
 * and count, an icon-font arrow and up to three thumbnails loaded from files through Glide.
 * Thumbnail slots past the album's count are hidden, and text colour follows the dark-mode
 * setting.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ImageAlbumAdapter extends ArrayAdapter<ImageAlbum> {

    private int textColor = Color.BLACK;

    public ImageAlbumAdapter(Context context, ArrayList<ImageAlbum> users) {
        super(context, 0, users);
    }

    public void setTextColor(int textColor) {

        this.textColor = textColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageAlbum album = getItem(position);

        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_uncover_album, parent, false);
        }

        ImageView thumbnail1 = (ImageView) convertView.findViewById(R.id.uncoverAlbumThumbnail);
        ImageView thumbnail2 = (ImageView) convertView.findViewById(R.id.uncoverAlbumThumbnail2);
        ImageView thumbnail3 = (ImageView) convertView.findViewById(R.id.uncoverAlbumThumbnail3);

        // Thumbnail slots follow the count: 1 shows only the first, 2 the first two, 3 or more all
        // three. The first is never hidden here.
        if (album.count < 3) thumbnail3.setVisibility(View.GONE);
        else thumbnail3.setVisibility(View.VISIBLE);
        if (album.count < 2) thumbnail2.setVisibility(View.GONE);
        else thumbnail2.setVisibility(View.VISIBLE);

        TextView name = (TextView) convertView.findViewById(R.id.uncoverAlbumName);
        TextView count = (TextView) convertView.findViewById(R.id.uncoverAlbumCount);

        TextView arrow = (TextView) convertView.findViewById(R.id.uncoverAlbumArrow);
        arrow.setTypeface(BridaNor.getIconFont());

        name.setText(album.name);
        // The int is turned into a string first, so setText takes text and not a resource id.
        count.setText("" + album.count);

        // Recomputed for every row from the dark-mode setting, replacing any value given through
        // setTextColor.
        textColor = AppStorage.isDarkMode(getContext()) ? Color.WHITE : Color.BLACK;
        arrow.setTextColor(textColor);
        name.setTextColor(textColor);
        count.setTextColor(textColor);

        // An empty path gives a File that does not exist, so that slot is cleared below.
        File thumbnailFile1 = new File(album.thumbnail1);
        File thumbnailFile2 = new File(album.thumbnail2);
        File thumbnailFile3 = new File(album.thumbnail3);

        // A missing or empty file clears the ImageView, including any image or pending load
        // from a recycled row.
        if (thumbnailFile1.exists() && thumbnailFile1.length() > 0) {

            com.bumptech.glide.Glide.with(BridaNor.getContext()).asBitmap().load(thumbnailFile1).centerCrop().into(thumbnail1);
        } else {
            com.bumptech.glide.Glide.with(BridaNor.getContext()).clear(thumbnail1);
        }

        if (thumbnailFile2.exists() && thumbnailFile2.length() > 0) {

            com.bumptech.glide.Glide.with(BridaNor.getContext()).asBitmap().load(thumbnailFile2).centerCrop().into(thumbnail2);
        } else {
            com.bumptech.glide.Glide.with(BridaNor.getContext()).clear(thumbnail2);
        }

        if (thumbnailFile3.exists() && thumbnailFile3.length() > 0) {

            com.bumptech.glide.Glide.with(BridaNor.getContext()).asBitmap().load(thumbnailFile3).centerCrop().into(thumbnail3);
        } else {
            com.bumptech.glide.Glide.with(BridaNor.getContext()).clear(thumbnail3);
        }

        return convertView;
    }
}
