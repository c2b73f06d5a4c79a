/*
 * Checks the edit-profile screen and the drawer's avatar editor against the server. Every saved
 * change is read back with profileOf, which asks the server for ann's profile using bob's
 * credentials. A gallery photo comes from Gallery, a content provider registered under the media
 * store authority that serves one row pointing at a JPEG the test writes. Native graphics mode
 * lets drawables be drawn to bitmaps, so avatars can be compared pixel by pixel and screenshots
 * saved; shot ends view animations before the second capture.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.bridanor.bridanor.Activities.EditProfileActivity;
import net.bridanor.bridanor.Activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Edit profile, opened from the drawer: bio, colour avatar, a photo from the gallery, reset, and the profile link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileTest {

    /**
     * The solid colour of the gallery photo; isPhoto looks for it at the centre of an avatar.
     */
    private static final int PHOTO = Color.rgb(136, 68, 204);

    private AppDriver app;
    /**
     * Set only in the first test, once the drawer has opened edit profile; text and the
     * two-argument pick read from it, so the drawer test uses the overload that takes a screen.
     */
    private Activity edit;

    @Before
    public void startServer() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stopServer() {
        app.stop();
    }

    /** The device's gallery: one album holding one photo, as the media store lists it. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance; givePhotoToGallery must set
         * it before the app queries the gallery.
         */
        static String photo;

        /**
         * Ignores the uri, selection and order, and returns one row for every query. So the album
         * list and the image grid both see the same single entry. Columns are filled by name and
         * any other column gets 1; for example, a projection of {BUCKET_ID, DATA} yields {"1", the
         * photo path}.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Images.Media.BUCKET_ID: row[i] = "1"; break;
                    case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                    case MediaStore.Images.Media.DATA: row[i] = photo; break;
                    case MediaStore.Images.Media.MIME_TYPE: row[i] = "image/jpeg"; break;
                    default: row[i] = 1;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        /**
         * onCreate reports the provider as loaded; insert, delete and update change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void bioColoursPhotoResetAndLinkAreSavedOnTheServer() throws Exception {
        // ann's server id, the user that profileOf looks up with bob's credentials.
        int ann = app.register("ann", "secret12").getInt("id");
        JSONObject bob = app.register("bob", "secret12");
        givePhotoToGallery();
        MainActivity home = app.logIn("ann", "secret12");
        RecyclerView drawer = home.findViewById(R.id.navMenuOptionsRecyclerView);
        // The drawer's first row is the one that leads to edit profile, as the next assertion
        // checks.
        drawer.findViewHolderForAdapterPosition(0).itemView.performClick();
        edit = app.settle();
        assertTrue(edit instanceof EditProfileActivity);
        shot("main");
        // The username editor is opened only for its screenshot and then cancelled.
        app.tap(R.id.editProfileMainUsernameView);
        shot("username");
        app.tap(R.id.editProfileCancel);

        app.tap(R.id.editProfileMainBioView);
        // Save stays off until something has changed.
        assertFalse(edit.findViewById(R.id.editProfileSave).isEnabled());
        // The padded input is expected to be stored trimmed, on screen and on the server.
        app.type(R.id.editProfileBioBioEditText, "  Plays chess  ");
        shot("bio");
        assertTrue(edit.findViewById(R.id.editProfileBioBioEditText).isShown());
        app.tap(R.id.editProfileSave);
        assertTrue(edit.findViewById(R.id.editProfileMainBioText).isShown());
        assertEquals("Plays chess", text(R.id.editProfileMainBioText));
        assertEquals("Plays chess", profileOf(ann, bob).getString("bio"));

        app.tap(R.id.editProfileChangePhoto);
        shot("menu");
        app.tap(R.id.editProfileAvatarMenuColorOption);
        assertFalse(edit.findViewById(R.id.editProfileSave).isEnabled());
        // Picks the third swatch, then inverts it; the server must then hold the two values that
        // the assertions below name.
        pick(R.id.editProfileAvatarColorOptions, 2);
        app.tap(R.id.editProfileColorInvert);
        shot("colour");
        app.tap(R.id.editProfileSave);
        JSONObject colours = profileOf(ann, bob);
        assertEquals("66ccff", colours.getString("profileColor"));
        assertEquals("0066ff", colours.getString("profileBGColor"));

        app.tap(R.id.editProfileAvatarCardView);
        app.tap(R.id.editProfileAvatarMenuImageOption);
        assertFalse(edit.findViewById(R.id.editProfileSave).isEnabled());
        // Polled because the album list fills after the screen opens; the provider gives it
        // exactly one album.
        assertTrue(app.waitFor(() -> ((AbsListView) edit.findViewById(R.id.editProfileImageAlbumListView)).getCount() == 1));
        shot("albums");
        pick(R.id.editProfileImageAlbumListView, 0);
        pick(R.id.editProfileImageImagesGridView, 0);
        shot("photo");   // the preview loads the photo when it is first drawn
        // Save turns on only once the chosen photo has been loaded.
        assertTrue(app.waitFor(() -> edit.findViewById(R.id.editProfileSave).isEnabled()));
        app.tap(R.id.editProfileSave);
        ImageView navAvatar = home.findViewById(R.id.navMenuProfileImage);
        // The home screen's drawer avatar must change to the uploaded photo, not only the edit
        // screen.
        assertTrue(app.waitFor(() -> isPhoto(navAvatar.getDrawable())));
        // A positive profileImage means an image is stored; after reset it reads 0.
        assertTrue(profileOf(ann, bob).getInt("profileImage") > 0);
        shot("uploaded");

        app.tap(R.id.editProfileAvatarCardView);
        // Reset is offered now that a photo is set.
        assertTrue(edit.findViewById(R.id.editProfileAvatarMenuResetOption).isEnabled());
        app.tap(R.id.editProfileAvatarMenuResetOption);
        assertTrue(app.waitFor(() -> !isPhoto(navAvatar.getDrawable())));
        assertEquals(0, profileOf(ann, bob).getInt("profileImage"));

        String link = text(R.id.editProfileProfileLinkLink);
        app.tap(R.id.editProfileProfileLinkRefresh);
        // Refresh must produce a different link; the next line ties the new link to the code the
        // server now reports.
        assertFalse(link.equals(text(R.id.editProfileProfileLinkLink)));
        assertEquals("https://links.example/u/ann/" + profileOf(ann, bob).getString("code"), text(R.id.editProfileProfileLinkLink));
        app.tap(R.id.editProfileProfileLinkCopy);
        ClipboardManager clipboard = (ClipboardManager) edit.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(R.id.editProfileProfileLinkLink), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Opening the copied link shows ann's card on the home screen.
        app.view(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        View card = home.findViewById(R.id.mainPageProfileView);
        assertTrue(app.waitFor(() -> card.isShown() && "ann".contentEquals(((TextView) card.findViewById(R.id.pageProfileUsername)).getText())));
    }

    @Test
    public void drawerAvatarSavesTheColoursItsPreviewShows() throws Exception {
        int ann = app.register("ann", "secret12").getInt("id");
        JSONObject bob = app.register("bob", "secret12");
        MainActivity home = app.logIn("ann", "secret12");
        app.tap(R.id.bridaNorToolbarLeftImage);
        View preview = home.findViewById(R.id.navMenuEditAvatarPreview);
        ImageView navAvatar = home.findViewById(R.id.navMenuProfileImage);
        for (String face : new String[]{"ffffff", "4295f7"}) {   // with no swatch picked, each Invert swaps the new user's colours
            app.tap(R.id.navMenuEditAvatarActionInvert);
            assertEquals(face, profileOf(ann, bob).getString("profileBGColor"));
            // After each invert, the preview's background and the drawer avatar must draw the same
            // pixels.
            assertTrue(drawn(preview.getBackground()).sameAs(drawn(navAvatar.getDrawable())));
        }
        // Picking a swatch on the home screen must keep the preview and the avatar in step as
        // well.
        pick(home, R.id.navMenuEditAvatarColorOptions, 2);
        assertTrue(drawn(preview.getBackground()).sameAs(drawn(navAvatar.getDrawable())));
    }

    /**
     * Draws any drawable at 48×48 so two drawables can be compared with sameAs; bounds are set
     * first because a drawable paints only inside its bounds.
     */
    private static Bitmap drawn(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void givePhotoToGallery() throws Exception {
        // A 1600×1200 solid image saved as a JPEG at quality 95; since JPEG is lossy, isPhoto
        // allows a tolerance.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO);
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/photo.jpg");
        // The DCIM folder does not exist in a fresh app directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Gallery.photo = file.getAbsolutePath();
        // Queries the app sends to the media store authority now reach Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Lets the app's check for permission to read images pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** The other user's view of the profile on the server. */
    private static JSONObject profileOf(int user, JSONObject viewer) throws Exception {
        return new JSONObject(AppDriver.post("profileDetails", "username", viewer.getString("username"),
                "password", viewer.getString("secret"), "profileUserId", "" + user));
    }

    private static boolean isPhoto(Drawable drawable) {
        // A colour avatar, or any drawable that is not a bitmap, is not the photo.
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Only red and blue are compared, each within 11 of PHOTO; for example, a centre pixel
        // whose red is 140 differs by 4 and passes.
        return Math.abs(Color.red(pixel) - Color.red(PHOTO)) < 12 && Math.abs(Color.blue(pixel) - Color.blue(PHOTO)) < 12;
    }

    /** Taps a row of a list or grid of the edit screen. */
    private void pick(int id, int position) {
        pick(edit, id, position);
    }

    private void pick(Activity screen, int id, int position) {
        AbsListView list = screen.findViewById(id);
        // Builds the row's view from the adapter and clicks it with an id equal to its position,
        // then settles so the resulting screen change completes.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        app.settle();
    }

    private String text(int id) {
        return ((TextView) edit.findViewById(id)).getText().toString();
    }

    /**
     * Draws the screen as a device shows it once its fades have run: Robolectric draws no frames, so the
     * first drawing starts the fades (and has the photo preview load its image) and they are ended here.
     */
    private void shot(String name) throws Exception {
        // Both captures go to one file, so the second, taken after the fades have ended,
        // overwrites the first.
        File file = new File("target/editprofile-" + name + ".png");
        app.screenshot(file);
        endFades(app.current().getWindow().getDecorView());
        app.settle();
        app.screenshot(file);
    }

    /** Runs each view's fade or slide to its last frame, as the frames a device draws would. */
    private static void endFades(View view) {
        Animation fade = view.getAnimation();
        if (fade != null) {
            View parent = (View) view.getParent();
            // An animation needs the sizes of its view and parent before it can compute a frame.
            fade.initialize(view.getWidth(), view.getHeight(), parent.getWidth(), parent.getHeight());
            long now = AnimationUtils.currentAnimationTimeMillis();
            // Frame times are 10 seconds apart, so any fade shorter than that reaches its end
            // within a few calls; the loop stops when getTransformation reports the end, or after
            // nine calls.
            for (int frame = 1; frame < 10 && fade.getTransformation(now + frame * 10000L, new Transformation()); frame++) {
            }
            // Removes the finished animation so the view draws in its final state.
            view.clearAnimation();
        }
        // Walks the whole tree, since any descendant may hold a fade.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endFades(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
