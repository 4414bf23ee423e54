package app.creator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Objects;

public class CopyUtils {

    /**
     * Copies the tree under oldPath into newPath. newPath must end with "/", since file names are
     * appended to it without a separator; recursive calls add the slash themselves. True when every
     * file was copied.
     */
    public static boolean copy(String oldPath, String newPath){
        File file0 = new File(oldPath);
        if (!file0.exists()) return false;
        File[] files = file0.listFiles();

        File file = new File(newPath);
        if (!file.exists()){
            if (!file.mkdirs()) return false;
        }

        // listFiles returns null when oldPath is a plain file, so this throws.
        boolean isCopied = true;
        for (File value : Objects.requireNonNull(files)) {
            if (value.isDirectory()) {
                String newOldPath = value.getPath() + "/";
                String newNewPath = newPath + "/" + value.getName() + "/";
                isCopied = copy(newOldPath, newNewPath) && isCopied;
            }else {
                String oldFilePath = value.getPath();
                String newFilePath = newPath + value.getName();
                isCopied = copyFile(oldFilePath, newFilePath) && isCopied;
            }
        }
        return isCopied;
    }

    /**
     * False when the copy failed; both streams are closed either way.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        try (InputStream inStream = new FileInputStream(oldPath);
             FileOutputStream fs = new FileOutputStream(newPath)) {
            int byteread;
            byte[] buffer = new byte[1024];
            while ( (byteread = inStream.read(buffer)) > 0 ) {
                fs.write(buffer, 0, byteread);
            }
            inStream.close();
            fs.close();
            return true;
        }catch (Exception e){
            return false;
        }
    }
}
