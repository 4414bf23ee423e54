/*
 * Static helpers the activities share. File copying, reading and zipping use one chunked copy
 * loop; the class also lists a folder's entries, writes text files, handles the clipboard and soft
 * keyboard, renders a scroll view to a bitmap and saves it in the format MainActivity holds, and
 * provides date formatting, MD5 and an asynchronous OkHttp GET. File helpers report failure by
 * returning false or null, except ZipFolder, which passes its IOException on to the caller.
 */
package app.creator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DiyUtils {

    // Copies what the URI holds into the Creator folder as the current article's file.
    public static boolean uriToFileApiQ(Context context, Uri uri) {
        // The file name comes from MainActivity's folder path and the article's creation time; an
        // existing file of that name is overwritten.
        File file = new File(MainActivity.creatorFolderPath + MainActivity.articleCreateTime + ".txt");
        // try-with-resources closes both streams. A null stream from openInputStream makes
        // copyStream throw, and the catch turns that into false.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            copyStream(in, out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Focuses the view, then asks for the soft keyboard 150 ms later on a new Timer's thread
     * rather than at once.
     */
    public static void editTextDisplay(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        new Timer().schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)
                        view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(view, 0);
            }
        }, 150);
    }

    /**
     * The keyboard is hidden only when the input method is active, but the view is always made
     * unfocusable, so it cannot take focus again until editTextDisplay runs.
     */
    public static void editTextHide(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
    }

    // Names of the folders directly in path, sorted, newest name first when reverse; null when path is no folder.
    public static List<String> getDirectoryName(String path, boolean reverse) {
        return listNames(path, true, reverse);
    }

    // Names of the files directly in path, sorted, newest name first when reverse; null when path is no folder.
    public static List<String> getFilesAllName(String path, boolean reverse) {
        return listNames(path, false, reverse);
    }

    /**
     * folders picks directories (true) or plain files (false). The sort is by text, so 100 sorts
     * before 99; digit-only names of equal length sort by their number.
     */
    private static List<String> listNames(String path, boolean folders, boolean reverse) {
        File[] files = new File(path).listFiles();
        // listFiles returns null when the path is not a readable directory.
        if (files == null) return null;
        List<String> names = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory() == folders) names.add(file.getName());
        }
        Collections.sort(names);
        if (reverse) Collections.reverse(names);
        return names;
    }

    public static String getDateString(long millis, String pattern) {
        // Creates a new SimpleDateFormat on each call and uses the device locale and default time
        // zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    // The clipboard's text, or "" when it holds none.
    public static String clipStr(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        // An empty clip, or a first item that holds no text, gives the empty string.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) return "";
        return clip.getItemAt(0).getText().toString();
    }

    public static void copyString(Context context, String string) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Label", string));
    }

    // Writes the text, making missing parent folders; true on success.
    public static boolean writeTxtFile(File file, String content) {
        File parent = file.getParentFile();
        // Returns false when the parent is missing and mkdirs cannot create it, before any stream
        // is opened.
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Draws the whole content of the scroll view, not only its visible part, over the colour.
    public static Bitmap getScrollViewBitmap(ScrollView scrollView, int width, int bgColor) {
        // The height is the sum of the children's heights, normally the one child's full height. A
        // width or height of zero makes createBitmap throw.
        int height = 0;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            height += scrollView.getChildAt(i).getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        scrollView.draw(canvas);
        return bitmap;
    }

    // Writes dir + name + "." + MainActivity.imgType: JPEG at MainActivity.imgQuality, or PNG.
    public static boolean savePhotoToSDCard(Bitmap bitmap, String dir, String name) {
        // The extension comes from imgType. JPEG uses imgQuality; PNG is lossless, so its quality
        // value is ignored. The result is what compress returns.
        try (OutputStream out = new FileOutputStream(dir + name + "." + MainActivity.imgType)) {
            if (MainActivity.isJpgType) {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, MainActivity.imgQuality, out);
            }
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    public static void getAsync(String url, Callback callback) {
        // Each call builds a new OkHttpClient. The callback runs on an OkHttp thread, not the main
        // thread, so UI work inside it must be posted.
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    // Adds the tree under folder to the zip, its entries named under base + "/".
    public static void ZipFolder(ZipOutputStream out, String base, File folder) throws IOException {
        // A directory adds an entry ending in a slash and recurses with base plus the child's
        // name. For example, base Stacks and the file Novel/a.txt give the entry
        // Stacks/Novel/a.txt, as the test expects.
        if (folder.isDirectory()) {
            out.putNextEntry(new ZipEntry(base + "/"));
            out.closeEntry();
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    ZipFolder(out, base + "/" + file.getName(), file);
                }
            }
        } else {
            // A file's entry is named base itself, and its bytes are streamed in before the entry
            // closes.
            out.putNextEntry(new ZipEntry(base));
            try (InputStream in = new FileInputStream(folder)) {
                copyStream(in, out);
            }
            out.closeEntry();
        }
    }

    public static byte[] readFileToByteArray(File file) {
        // Returns null on any IOException, including a missing file.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            copyStream(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    // Lowercase hexadecimal MD5 of the text.
    public static String getMD5(String text) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x pads each byte to two digits and prints a negative byte as unsigned, so -1
                // becomes ff and the digest gives 32 characters.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // When MD5 is unavailable, the empty string is returned.
            return "";
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Copies in 1 KB chunks until read returns -1 at the end of the stream. The callers own
        // and close both streams.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
