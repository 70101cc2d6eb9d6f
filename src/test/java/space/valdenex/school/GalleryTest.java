/*
 * Exercises the media side of the SchoolNative plugin against a fake media provider: the
 * permission state and request flow, paged recent media with thumbnails, and turning a picked item
 * into a file to send. Media is registered under the MediaStore authority before each test and
 * serves rows from its static list. Every test therefore starts from cleared rows and adds its
 * own. requestMedia plays the user's part in the permission dialog; the other helpers wrap plain
 * plugin calls made through Page.
 */
package space.valdenex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The photo-library permission, recent media and a file to send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.ShadowServiceWorkerController.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * requestMedia must ask for all three together. Granting SELECTED alone reads as "limited",
     * while granting IMAGES reads as "granted".
     */
    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
    private static final String VIDEO = Manifest.permission.READ_MEDIA_VIDEO;
    private static final String SELECTED = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;

    /**
     * Android's media provider, which the host supplies: the Files query answers the rows it was
     * given (_id, media_type, mime_type, width, height, duration, date_added, date_modified),
     * newest first; every item opens as the same small PNG.
     */
    public static class Media extends ContentProvider {
        /**
         * Shared by every instance and test; start() clears it. Each row needs eight values in the
         * column order above, with the date at index 6 as a Long, because query casts it to long.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes its columns from the caller's projection, and addRow needs one
            // value per column. The plugin must therefore ask for exactly the eight columns, in
            // row order. Selection, args and sort order are ignored.
            MatrixCursor c = new MatrixCursor(projection);
            // Sorted by date_added, newest first. With dates ending 100, 300 and 200 for ids 11,
            // 12 and 13, the rows come out as 12, 13, 11.
            rows.stream().sorted((a, b) -> Long.compare((long) b[6], (long) a[6])).forEach(c::addRow);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every call rewrites the same cache file, so the plugin decodes an identical 40 by 30
            // image whatever uri it opens.
            File f = new File(getContext().getCacheDir(), "media.png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
                bmp.eraseColor(0xFF3BE3A2);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // FileNotFoundException is the only checked exception openFile may throw, so write
                // failures are rewrapped as one.
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void start() {
        Media.rows.clear();
        // Registered before the activity starts, so the plugin's queries through the media
        // authority reach Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        page = Page.open(new Intent(app, MainActivity.class));
    }

    /**
     * Runs a plugin method with no options and returns the "state" string from its data.
     */
    private String state(String method) throws Exception {
        return page.call("SchoolNative", method, new JSObject()).getJSObject("data").getString("state");
    }

    /**
     * Options for recentMedia: offset counts the rows already shown, and limit is the page size
     * the plugin clamps.
     */
    private static JSObject page(int offset, int limit) {
        JSObject o = new JSObject();
        o.put("offset", offset);
        o.put("limit", limit);
        return o;
    }

    /** Calls requestMedia and answers the activity's permission request as the user would (once per activity). */
    private String requestMedia(String... grant) throws Exception {
        // post returns without waiting, so the permission request may not have been made yet.
        String callback = page.post("SchoolNative", "requestMedia", new JSObject());
        state("mediaPermission"); // plugin calls run in order: the request has been made by now
        ShadowActivity.PermissionsRequest req = shadowOf(page.app.get()).getLastRequestedPermission();
        // The request must name all three media permissions, whatever the test then grants.
        assertEquals(Set.of(IMAGES, VIDEO, SELECTED), Set.of(req.requestedPermissions));
        // Grants accumulate on the shadow application. With an empty list, all three stay denied.
        shadowOf(app).grantPermissions(grant);
        int[] results = new int[req.requestedPermissions.length];
        // Results are read back from the current grants, so the activity sees exactly what was
        // granted above, as the system dialog would report it.
        for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(req.requestedPermissions[i]);
        page.app.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        // Only now can the pending requestMedia call finish. Its answer carries the state worked
        // out after the results.
        return page.answer(callback).getJSObject("data").getString("state");
    }

    @Test
    public void permissionStateFollowsTheGrants() throws Exception {
        // With no grants and no request yet the state is "prompt". After a refused request the
        // same grants read "denied", so the state depends on whether a request was made, not only
        // on the grants.
        assertEquals("prompt", state("mediaPermission"));
        assertEquals("denied", requestMedia());
        assertEquals("denied", state("mediaPermission"));
        shadowOf(app).grantPermissions(SELECTED);
        assertEquals("limited", state("mediaPermission"));
        shadowOf(app).grantPermissions(IMAGES);
        assertEquals("granted", state("mediaPermission"));
    }

    @Test
    public void requestAsksForThisVersionsAliasesAndAnswersTheNewState() throws Exception {
        // Granting images and video in the dialog makes the request call itself answer "granted".
        assertEquals("granted", requestMedia(IMAGES, VIDEO));
    }

    @Test
    public void recentMediaPagesThroughNewestFirstWithThumbnails() throws Exception {
        shadowOf(app).grantPermissions(IMAGES);
        // Values follow Media's column order: id, media_type (1 here, 3 for the video), mime,
        // width, height, duration, and the two dates. The plugin multiplies date_added by 1000
        // into its date field.
        Media.rows.add(new Object[] { 11L, 1, "image/jpeg", 4000, 3000, 0L, 1_700_000_100L, 1_700_000_100L });
        Media.rows.add(new Object[] { 12L, 3, "video/mp4", 1920, 1080, 15_000L, 1_700_000_300L, 1_700_000_300L });
        Media.rows.add(new Object[] { 13L, 1, "image/heic", 3000, 4000, 0L, 1_700_000_200L, 1_700_000_200L });

        // Offset 0 and limit 2 out of three rows give ids 12 and 13. more is true because one row
        // is left.
        JSObject first = page.call("SchoolNative", "recentMedia", page(0, 2)).getJSObject("data");
        assertTrue(first.getBool("more"));
        JSObject video = JSObject.fromJSONObject(first.getJSONArray("items").getJSONObject(0));
        assertEquals("12", video.getString("id"));
        assertEquals("video", video.getString("kind"));
        assertEquals("video/mp4", video.getString("mime"));
        // The uri is built from the collection matching the row's media_type plus the id, so the
        // video and the photo get different paths.
        assertEquals("content://media/external/video/media/12", video.getString("uri"));
        assertEquals(1920, (int) video.getInteger("width"));
        assertEquals(15_000L, video.getLong("duration"));
        assertEquals(1_700_000_300_000L, video.getLong("date"));
        // The thumbnail is a file the plugin writes, made from the PNG that Media.openFile serves.
        assertTrue(new File(video.getString("thumb")).exists());
        JSObject photo = JSObject.fromJSONObject(first.getJSONArray("items").getJSONObject(1));
        assertEquals("content://media/external/images/media/13", photo.getString("uri"));
        assertEquals(0L, photo.getLong("duration"));

        // Offset 2 leaves only id 11, so more turns false. Offset 5 is past the end and gives an
        // empty list rather than an error.
        JSObject last = page.call("SchoolNative", "recentMedia", page(2, 2)).getJSObject("data");
        assertFalse(last.getBool("more"));
        assertEquals("11", last.getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals(0, page.call("SchoolNative", "recentMedia", page(5, 2)).getJSObject("data").getJSONArray("items").length());
    }

    @Test
    public void pageSizeIsClampedToOneToSixtyAndNeedsAccess() throws Exception {
        // 61 rows are one more than the largest page, so a full page still reports more.
        // date_added grows with id, so id 61 is the newest.
        for (long id = 1; id <= 61; id++) Media.rows.add(new Object[] { id, 1, "image/jpeg", 40, 30, 0L, 1_700_000_000L + id, 0L });
        // No media permission has been granted yet, so the call fails with code NO_ACCESS.
        JSObject refused = page.call("SchoolNative", "recentMedia", page(0, 10));
        assertFalse(refused.getBool("success"));
        assertEquals("NO_ACCESS", refused.getJSObject("error").getString("code"));

        // Partial access to user-selected media is enough to list.
        shadowOf(app).grantPermissions(SELECTED);
        // A limit of 0 is raised to 1, and a limit of 100 is lowered to 60. Rows remain in both
        // cases, so more stays true.
        JSObject one = page.call("SchoolNative", "recentMedia", page(0, 0)).getJSObject("data");
        assertEquals(1, one.getJSONArray("items").length());
        assertTrue(one.getBool("more"));
        JSObject sixty = page.call("SchoolNative", "recentMedia", page(0, 100)).getJSObject("data");
        assertEquals(60, sixty.getJSONArray("items").length());
        assertTrue(sixty.getBool("more"));
    }

    @Test
    public void heicIsSentAsAJpegFromTheCacheAndOtherFilesAsTheyAre() throws Exception {
        JSObject heic = new JSObject();
        heic.put("uri", "content://media/external/images/media/13");
        heic.put("mime", "image/heic");
        // A HEIC item is converted: the returned path points into the app cache, not at the
        // content uri.
        File jpeg = new File(page.call("SchoolNative", "mediaFile", heic).getJSObject("data").getString("path"));
        assertTrue(jpeg.getPath().startsWith(app.getCacheDir().getPath()));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(jpeg)) {
            assertEquals(2, in.read(head));
        }
        // The first two bytes, read big-endian, must be the start marker every JPEG file begins
        // with.
        assertEquals(0xFFD8, (head[0] & 0xFF) << 8 | (head[1] & 0xFF));

        heic.put("mime", "image/jpeg");
        // For other mime types the uri itself comes back as the path, with no copy made.
        assertEquals("content://media/external/images/media/13",
                page.call("SchoolNative", "mediaFile", heic).getJSObject("data").getString("path"));

        // A file: uri pointing at the app's own preferences file is refused, so the call answers
        // success false.
        heic.put("uri", "file:///data/data/space.valdenex.school/shared_prefs/school_native.xml");
        assertFalse(page.call("SchoolNative", "mediaFile", heic).getBool("success"));
    }
}
