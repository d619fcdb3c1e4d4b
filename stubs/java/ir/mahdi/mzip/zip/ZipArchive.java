// Stands in for Mzip-Android's ZipArchive (ir.mahdi.mzip.zip): extracts a zip, with a password when one
// is given, through zip4j; a failure is printed, not thrown.
package ir.mahdi.mzip.zip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipArchive {

    public static void unzip(String targetZipFilePath, String destinationFolderPath, String password) {
        try {
            ZipFile zipFile = password == null || password.isEmpty()
                    ? new ZipFile(targetZipFilePath) : new ZipFile(targetZipFilePath, password.toCharArray());
            zipFile.extractAll(destinationFolderPath);
        } catch (ZipException e) {
            e.printStackTrace();
        }
    }
}
