package app.creator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Objects;

public class CopyUtils {

    /**
     * Copies the tree under oldPath into newPath. newPath must end with "/", since file names are
     * appended to it without a separator; recursive calls add the slash themselves.
     */
    public static void copy(String oldPath, String newPath){
        File file0 = new File(oldPath);
        if (!file0.exists()) return;
        File[] files = file0.listFiles();

        File file = new File(newPath);
        if (!file.exists()){
            if (!file.mkdirs()) return;
        }

        // listFiles returns null when oldPath is a plain file, so this throws.
        for (File value : Objects.requireNonNull(files)) {
            if (value.isDirectory()) {
                String newOldPath = value.getPath() + "/";
                String newNewPath = newPath + "/" + value.getName() + "/";
                copy(newOldPath, newNewPath);
            }else {
                String oldFilePath = value.getPath();
                String newFilePath = newPath + value.getName();
                copyFile(oldFilePath, newFilePath);
            }
        }
    }

    /**
     * Every exception is ignored, so callers cannot tell whether the copy happened.
     */
    public static void copyFile(String oldPath, String newPath) {
        InputStream inStream;
        FileOutputStream fs;
        try {
            int byteread;
            inStream = new FileInputStream(oldPath);
            fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            while ( (byteread = inStream.read(buffer)) > 0 ) {
                fs.write(buffer, 0, byteread);
            }
            inStream.close();
            fs.close();
        }catch (Exception ignored){ }
    }
}
