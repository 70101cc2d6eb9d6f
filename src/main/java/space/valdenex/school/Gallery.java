/*
 * Lists recent images and videos for the web layer and prepares files for sending. The recent
 * method queries MediaStore newest first, takes one page by offset and limit, and builds a JS
 * object per item. Thumbnails are cached as JPEGs in a cache subdirectory, named by id and
 * modification date, and missing ones are decoded in parallel on a four-thread pool. The method
 * waits for all of them before answering, and the answer carries a null thumb for any that failed.
 * The fileFor method converts HEIC/HEIF images to JPEG in a separate cache directory and passes
 * other media through unchanged.
 */
package space.valdenex.school;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Нативная галерея: последние фото и видео из MediaStore с миниатюрами. */
final class Gallery {
    private Gallery() {}

    /**
     * THUMB is the requested thumbnail edge in pixels, MAX_LIMIT caps one page, and KEEP_THUMBS is
     * the file count above which the whole cache is wiped.
     */
    private static final int THUMB = 360, MAX_LIMIT = 60, KEEP_THUMBS = 900;
    /** Пул декодирования миниатюр — параллельно, но не упираться в память телефона. */
    private static final ExecutorService pool = Executors.newFixedThreadPool(4);
    /** Общий однопоточный фоновый исполнитель. */
    static final ExecutorService io = Executors.newSingleThreadExecutor();

    static File thumbDir(Context ctx) {
        File d = new File(ctx.getCacheDir(), "gallery-thumbs"); d.mkdirs(); return d;
    }

    static JSObject recent(Context ctx, int offset, int limit) throws Exception {
        // Examples: limit 0 becomes 1, limit 200 becomes 60, and offset -5 becomes 0.
        int lim = Math.max(1, Math.min(MAX_LIMIT, limit));
        int off = Math.max(0, offset);
        ContentResolver cr = ctx.getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        String[] proj = {
            MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT, MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.DATE_MODIFIED
        };
        String sel = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN ("
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ","
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        // Если миниатюр слишком много, очищаем кэш целиком, без сортировки файлов.
        File dir = thumbDir(ctx);
        String[] names = dir.list();
        // With 901 cached files the directory is emptied, and this page's thumbnails are then
        // regenerated because their files no longer exist.
        if (names != null && names.length > KEEP_THUMBS) {
            for (File f : dir.listFiles()) f.delete();
        }
        JSArray out = new JSArray();
        List<Future<?>> pending = new ArrayList<>();
        boolean more = false;
        try (Cursor c = cr.query(files, proj, sel, null,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
            if (c == null) throw new Exception("Галерея недоступна");
            // An offset past the last row returns an empty list with more set to false.
            if (!c.moveToPosition(off)) return nativeResult(out, false);
            do {
                // The loop reads one row past the page to learn whether more exist. With lim 2 and
                // five remaining rows, two items are returned and more is true. With exactly two
                // rows, moveToNext ends the loop and more stays false.
                if (out.length() >= lim) { more = true; break; }
                long id = c.getLong(0);
                boolean video = c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                String mime = c.getString(2);
                // The Files-table id is reused with the Images or Video collection URI, chosen by
                // media type.
                Uri u = ContentUris.withAppendedId(video
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                // DATE_MODIFIED is part of the name, so an edited file gets a fresh thumbnail. For
                // example, id 42 modified at 1234 gives 42_1234.jpg.
                File thumb = new File(dir, id + "_" + c.getLong(7) + ".jpg");
                JSObject item = new JSObject();
                item.put("id", String.valueOf(id));
                item.put("kind", video ? "video" : "image");
                item.put("mime", mime != null ? mime : (video ? "video/mp4" : "image/jpeg"));
                item.put("uri", u.toString());
                item.put("width", c.getInt(3));
                item.put("height", c.getInt(4));
                // Длительность есть только у видео; у фото — 0.
                item.put("duration", video ? c.getLong(5) : 0);
                // MediaStore отдаёт дату в секундах; интерфейсу удобнее JS-миллисекунды.
                item.put("date", c.getLong(6) * 1000);
                // The path is set before the thumbnail exists and is corrected after all decoding
                // finishes.
                item.put("thumb", thumb.getAbsolutePath());
                out.put(item);
                if (!thumb.exists()) {
                    // Values are read from the cursor before submitting, so the task never touches
                    // the cursor, which closes when the try block ends.
                    pending.add(pool.submit(() -> makeThumb(cr, u, id, video, thumb)));
                }
            } while (c.moveToNext());
        }
        // Ждём генерации недостающих миниатюр.
        for (Future<?> f : pending) try { f.get(); } catch (Exception ignored) {}
        // Миниатюры, которые не удалось создать, убираем из ответа.
        for (int i = 0; i < out.length(); i++) {
            // All pending tasks have been joined by this point, so a missing file means generation
            // failed.
            JSObject it = (JSObject) out.get(i);
            if (!new File(it.getString("thumb")).exists()) it.put("thumb", null);
        }
        return nativeResult(out, more);
    }

    private static JSObject nativeResult(JSArray out, boolean more) {
        JSObject r = new JSObject(); r.put("items", out); r.put("more", more); return r;
    }

    /**
     * Runs on pool threads and reports success only by whether dest exists afterwards.
     */
    private static void makeThumb(ContentResolver cr, Uri u, long id, boolean video, File dest) {
        Bitmap bmp = null;
        try {
            // API 29+ asks the resolver for a thumbnail sized toward THUMB. Older versions use the
            // legacy MINI_KIND thumbnails.
            if (Build.VERSION.SDK_INT >= 29) bmp = cr.loadThumbnail(u, new Size(THUMB, THUMB), null);
            else bmp = video
                ? MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                : MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (bmp == null) return;
            // Сохраняем миниатюру через временный файл: не покажем частичный JPEG при смерти процесса.
            File tmp = new File(dest.getPath() + ".part");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 78, fos);
            }
            // Only the finished file gets the final name, and recent checks that exact name.
            tmp.renameTo(dest);
        } catch (Exception ignored) {
            // Не удалось — элемент останется без миниатюры.
        } finally {
            // Freeing pixel memory at once limits peak memory while four decodes run together.
            if (bmp != null) bmp.recycle();
        }
    }

    /**
     * HEIC/HEIF перекодируется в JPEG во временный файл кэша (файлы старше часа удаляются);
     * остальное возвращается как есть.
     */
    static String fileFor(Context ctx, String uriText, String mime) throws Exception {
        // The match is by substring, so any mime containing heic or heif is converted.
        if (mime == null || (!mime.contains("heic") && !mime.contains("heif"))) {
            return uriText;
        }
        // ImageDecoder needs API 28, so older devices get the original URI back.
        if (Build.VERSION.SDK_INT < 28) {
            return uriText;
        }
        Uri u = Uri.parse(uriText);
        Bitmap bm = ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(ctx.getContentResolver(), u),
            (decoder, info, src) -> {
                Size size = info.getSize();
                int max = Math.max(size.getWidth(), size.getHeight());
                // Integer division sets the sample size. A 4032-pixel edge gives 1, so no
                // downscale, and a 6000-pixel edge gives 2, about half size.
                if (max > 2560) decoder.setTargetSampleSize(Math.max(1, max / 2560));
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        File d = new File(ctx.getCacheDir(), "gallery-send");
        d.mkdirs();
        File[] old = d.listFiles();
        // 3600000 ms is one hour. Earlier outputs stay available for that long before a later call
        // removes them.
        if (old != null) for (File f : old) if (System.currentTimeMillis() - f.lastModified() > 3600000) f.delete();
        File out = new File(d, "photo-" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } finally {
            bm.recycle();
        }
        // This branch returns a file path, while the passthrough branches return the original URI
        // text.
        return out.getAbsolutePath();
    }
}
