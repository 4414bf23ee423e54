package app.creator;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media store about saved files so that galleries list them.
 */
public class MediaScanner {
    private final Context context;

    public MediaScanner(Context context) {
        this.context = context;
    }

    public void scanFiles(String[] paths, String[] mimeTypes) {
        MediaScannerConnection.scanFile(context, paths, mimeTypes, null);
    }
}
