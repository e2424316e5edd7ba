/*
 * Stores two PDF byte arrays as sign.pdf and sign2.pdf in a pdf folder under the given directory,
 * and finds the first one again later. getPdfPath can return a path only after savePdfFiles has
 * written sign.pdf.
 */
package com.veltefen.identitysdk.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PdfFileUtils {

    /**
     * Returns the absolute path of sign.pdf, or null when it has not been saved.
     */
    public static String getPdfPath(String internalFileDir){
        File file = new File(internalFileDir+"/pdf/","sign.pdf");
        if (file.exists()){
            return file.getAbsolutePath();
        }else{
            return null;
        }

    }

    public static void writeBytesToFile(String filePath,byte[] bs) throws IOException {
        StringBuilder msg = new StringBuilder() ;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.CHINA);
        String time = sdf.format(new Date());
        msg.append("TIME:").append(time);

        // Opening the stream truncates any existing content; both streams are closed in the
        // finally block even when a write fails, and the IOException reaches the caller.
        FileOutputStream outputStream = new FileOutputStream(filePath);
        InputStream inputStream = new ByteArrayInputStream(bs);
        byte[] buf = new byte[1024];
        int read = 0;
        try {
            // Copies in 1024-byte chunks until read returns -1.
            while ((read = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, read);
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }
    /**
     * Returns true only when both files are written. If the first write fails, the second is not
     * attempted; if the second fails, sign.pdf is left in place.
     */
    public static boolean savePdfFiles(String internalFileDir,byte[] bsFirst,byte[] bsSecond){

        //判读目录是否存在,不存在就创建目录
        File dir=new File(internalFileDir+"/pdf/");
        if (!dir.exists()){
            dir.mkdirs();
        }

        File f1 = new File(internalFileDir+"/pdf/", "sign.pdf");
        if (f1.exists()) {
            f1.delete();
        }
        try {
            f1.createNewFile();
            writeBytesToFile(internalFileDir+"/pdf/sign.pdf",bsFirst);
        } catch (Exception e) {
            return false;
        }

        File f2 = new File(internalFileDir+"/pdf/", "sign2.pdf");
        if (f2.exists()) {
            f2.delete();
        }
        try {
            f2.createNewFile();
            writeBytesToFile(internalFileDir+"/pdf/sign2.pdf",bsSecond);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
