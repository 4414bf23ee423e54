package app.creator;

import java.io.File;

public class Deleteutils {
    // Removes a file or a whole folder; true when it is gone.
    public static boolean deleteLocal(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteLocal(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
