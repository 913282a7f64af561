/*
 * Classifies a file extension, given without its dot, as image, movie or document by comparing it
 * against fixed lists, ignoring case.
 */
package jp.prisalio.sakurapocket.util;

public class ExtensionUtils {

    public static boolean isImageFile(String ext) {
        // Lowercasing first makes "JPG" and "Jpg" match "jpg". A null extension throws
        // NullPointerException here, and ".jpg" with its dot matches nothing.
        String lext = ext.toLowerCase();
        return (lext.equals("gif")
                || lext.equals("jpg")
                || lext.equals("jpeg")
                || lext.equals("png")
                || lext.equals("tiff")
                || lext.equals("tif")
                || lext.equals("bmp")
                || lext.equals("psd")
        );
    }

    /**
     * Same rules as isImageFile; an extension in none of the three lists returns false from every
     * method.
     */
    public static boolean isMovieFile(String ext) {
        String lext = ext.toLowerCase();
        return (lext.equals("mp4")
                || lext.equals("m4v")
                || lext.equals("mov")
        );
    }

    public static boolean isDocumentFile(String ext) {
        String lext = ext.toLowerCase();
        return (lext.equals("ppt")
                || lext.equals("pptx")
                || lext.equals("xls")
                || lext.equals("xlsx")
                || lext.equals("doc")
                || lext.equals("docx")
                || lext.equals("pdf")
        );
    }
}
