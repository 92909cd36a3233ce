// Stand-in of the host program's FileUtils.
package it.tnx.commons;

public class FileUtils {

    /** The name with the characters that a file name can't hold replaced by '_'. */
    public static String normalizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
