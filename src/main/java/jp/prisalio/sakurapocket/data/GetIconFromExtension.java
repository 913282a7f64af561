package jp.prisalio.sakurapocket.data;

import jp.prisalio.sakurapocket.R;

public class GetIconFromExtension {
    /**
     * Matches the extension exactly and case-sensitively, with no leading dot, so "JPG" or ".jpg"
     * fall through to the generic file icon. A null argument throws NullPointerException.
     */
    public static int getIconFromExtension(String ext)
    {
        if (ext.equals("bmp") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif") || ext.equals("tif") || ext.equals("tiff")) {
            return R.drawable.icon_image;
        }
        
        if (ext.equals("m4v") || ext.equals("mp4") || ext.equals("mov")) {
            return R.drawable.icon_movie;
        }
        
        if (ext.equals("mp3") || ext.equals("wav") || ext.equals("m4a") || ext.equals("aac") || ext.equals("aif") || ext.equals("aiff")) {
            return R.drawable.icon_music;
        }
        
        if (ext.equals("pdf")) {
            return R.drawable.icon_pdf;
        }
        
        if (ext.equals("txt") || ext.equals("rtf") || ext.equals("htm") || ext.equals("html")) {
            return R.drawable.icon_text;
        }
        
        if (ext.equals("ppt") || ext.equals("pptx")) {
            return R.drawable.icon_powerpoint;
        }
        
        if (ext.equals("xls") || ext.equals("xlsx")) {
            return R.drawable.icon_excel;
        }
        
        if (ext.equals("doc") || ext.equals("docx")) {
            return R.drawable.icon_word;
        }
        
        return R.drawable.file;
    }
}
