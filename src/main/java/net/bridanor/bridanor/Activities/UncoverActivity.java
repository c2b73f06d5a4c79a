/*
 * Lets the user browse local image albums and open one image in RevealActivity. loadAlbums fills
 * the album list once media permission is granted. Tapping an album records selectedAlbum, fills
 * the grid and slides it in. Tapping a grid cell then reads the image from albums at
 * selectedAlbum, so both click handlers depend on those two fields staying in step. Grid
 * visibility, the selected index and the title are saved in onSaveInstanceState and restored in
 * onCreate. Back from the grid returns to the album list.
 */
package net.bridanor.bridanor.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.ImageAlbum;
import net.bridanor.bridanor.ImageAlbumAdapter;
import net.bridanor.bridanor.ImageGridAdapter;
import net.bridanor.bridanor.R;

import net.bridanor.bridanor.ui.BaseActivity;

public class UncoverActivity extends BaseActivity {

    private ListView albumList;
    private GridView imageGrid;
    private TextView titleText;
    private ImageAlbumAdapter albumAdapter;
    private ArrayList<ImageAlbum> albums = null;
    private int columnWidth = 85;
    private int selectedAlbum = 0;

    private boolean hasMediaPermission(){
        // From API 33 image access needs READ_MEDIA_IMAGES. Older versions use
        // READ_EXTERNAL_STORAGE.
        String storageType = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if(ContextCompat.checkSelfPermission(this, storageType) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous. Its outcome arrives in onRequestPermissionsResult,
            // which does not check the request code.
            ActivityCompat.requestPermissions(this, new String[]{storageType}, 1337);
            // Returning false lets loadAlbums show an empty list until the permission result
            // reloads it.
            return false;
        }
        return true;
    }

    /* Open image via viewer */
    private void openImage(String imagePath){
        Intent intent = new Intent(this, RevealActivity.class);
        intent.putExtra("imageUrl", imagePath);
        startActivity(intent);
    }

    /**
     * Animates the changing of the bottom navigation bars title
     */
    private void animateTitle(String newTitle){
        titleText.clearAnimation();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Alpha falls from 255 to 0 as interpolatedTime goes from 0 to 1. At 0.5 it is
                // (int)127.5, which is 127.
                float progress = 1.0F - interpolatedTime;
                titleText.setTextColor(Color.argb((int)(255 * progress), 255, 255, 255));
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {
                // The single repeat starts when the text is fully transparent, so the new title is
                // swapped in unseen and then fades back in.
                titleText.setText(newTitle);
            }
        });
        animation.setDuration(200);
        // One repeat in REVERSE mode gives a 200 ms fade-out followed by a 200 ms fade-in.
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        titleText.startAnimation(animation);
    }

    /**
     * Hides the grid view and shows the album list view
     */
    public void showAlbums(){
        AppStorage.slidePanels(imageGrid, albumList);
        this.animateTitle(AppStorage.getStringRes(this, R.string.text_albums));
    }

    /**
     * Hides the album list view and shows the grid view
     */
    public void showImageGrid(){
        AppStorage.slideReveal(albumList, imageGrid);
    }

    /**
     * Loads all the available local albums for the user
     */
    public void loadAlbums(){
        // Without permission a fresh empty list replaces the old one, so stale albums are not
        // shown.
        if(hasMediaPermission()) {
            albums = AppStorage.listAllImageBuckets();
        }else{
            albums = new ArrayList<>(0);
        }
        albumAdapter = new ImageAlbumAdapter(this, albums);
        albumList.setAdapter(albumAdapter);
    }

    /**
     * Loads the local images from a specified album
     */
    public void showAlbum(ImageAlbum album){
        // The thumbnail size matches the column width computed in onCreate, so cells fill the
        // grid.
        ImageGridAdapter adapter = new ImageGridAdapter(this, album.getImages());
        adapter.setThumbnailSize(columnWidth);
        imageGrid.setAdapter(adapter);

        // Automatically scroll to the bottom of the gridview
        imageGrid.smoothScrollToPosition(album.count);
    }

    /**
     * Sets the custom font on the toolbar
     */
    public void applyToolbarFont(){
        TextView toolbarTitle = findViewById(R.id.bridaNorToolbarLogo);
        Typeface toolbarFont = BridaNor.getIconFont();
        toolbarTitle.setTypeface(toolbarFont);
    }

    /**
     * Handles the back pressing command,
     * if the grid is being shown the user will see the
     * albums list view instead if they click back
     * otherwise it follows the base behavior
     */
    @Override
    public void onBackPressed(){
        // Grid visibility alone decides whether back returns to the album list or leaves the
        // activity.
        if(imageGrid.getVisibility() == View.VISIBLE){
            showAlbums();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uncover);

        // Create interface objects
        albumList = findViewById(R.id.uncoverListView);
        imageGrid = findViewById(R.id.uncoverGridView);
        titleText = findViewById(R.id.uncoverBottomNavTitle);

        applyToolbarFont();

        // Determine size of layout
        int numberColumns = 4;
        // The isTablet resource flag chooses 6 columns on tablets and 4 otherwise.
        Context context = BridaNor.getInstance().getApplicationContext();
        if(context.getResources().getBoolean(R.bool.isTablet)){
            numberColumns = 6;
        }else{
            numberColumns = 4;
        }
        imageGrid.setNumColumns(numberColumns);
        // A margin of 25 dp is taken from the screen width before dividing. For example, 1080 px
        // minus 75 px gives 1005, and 1005 / 4 floors to 251 px per column.
        columnWidth = (int)Math.floor((BridaNor.getScreenWidth() - BridaNor.dpToPx(25.0F)) / numberColumns);

        // Show albums
        this.loadAlbums();
        albumList.setItemsCanFocus(true);
        albumList.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Recording the position here lets the grid click handler find images in the
                    // same album.
                    selectedAlbum = position;
                    showAlbum(albums.get(position));
                    showImageGrid();

                    ImageAlbum album = albums.get(position);
                    // The suffix is plural except for a count of 1: "Camera (1 Image)" but "Camera
                    // (3 Images)".
                    animateTitle(album.name + " (" + album.count + " Image" + (album.count != 1 ? "s" : "") + ")");
                }
            }
        );

        // Open selected image
        imageGrid.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // The grid position indexes the selected album's images, and its string form
                    // is passed as the image path.
                    openImage(albums.get(selectedAlbum).getImages().get(position).toString());
                }
            }
        );

        // Re-display the grid view if the phone rotates
        if(savedInstanceState != null && savedInstanceState.getBoolean("gridShowing", false)
                && savedInstanceState.getInt("albumId", 0) < albums.size()){
            // The size check above makes sure the saved index exists in the freshly loaded list.
            // With no permission the list is empty and the grid is not restored.
            selectedAlbum = savedInstanceState.getInt("albumId", 0);
            // Visibilities are set directly here rather than with the slide animation, so the
            // restored state appears at once.
            albumList.setVisibility(View.GONE);
            imageGrid.setVisibility(View.VISIBLE);
            showAlbum(albums.get(selectedAlbum));
            titleText.setText(savedInstanceState.getString("albumName", ""));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission was granted, so the no-access panel is hidden and the albums are loaded.
            findViewById(R.id.uncoverNoAccess).setVisibility(View.GONE);
            findViewById(R.id.uncoverMainContent).setVisibility(View.VISIBLE);
            loadAlbums();
        }else{
            findViewById(R.id.uncoverNoAccess).setVisibility(View.VISIBLE);
            findViewById(R.id.uncoverMainContent).setVisibility(View.INVISIBLE);
            ((Button)findViewById(R.id.uncoverRequestAccess)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The retry button goes through loadAlbums, which asks for permission again if
                    // it is still missing.
                    loadAlbums();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState){
        // These three values are what onCreate reads back to restore the grid after rotation.
        savedState.putBoolean("gridShowing", imageGrid.getVisibility() == View.VISIBLE);
        savedState.putInt("albumId", selectedAlbum);
        savedState.putString("albumName", titleText.getText().toString());
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onResumeActivity() {
        super.onResumeActivity();
    }

    @Override
    public void onInterrupted() {
        super.onInterrupted();
    }
}
