/*
 * Keeps downloaded files, such as flag images, in the app's private files directory and reads them
 * back as downsampled bitmaps. Both entry points resolve the name against that directory and
 * refuse any name that lands outside it, and downloading does network and disk I/O on the calling
 * thread.
 */
package com.zenrozo.ntaxi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class SerializerController {
  /**
   * Downloads a file into the app's files directory, unless it is already there.
   */
  public static void downloadFile(String fileAddress, String fileName, Context context) {
    String localDir = context.getFilesDir().getAbsolutePath() + "/";
    File localDirFile = new File(localDir);
    // mkdirs ensures the directory exists; its result is ignored because it returns false when the
    // directory is already there.
    localDirFile.mkdirs();
    
    String filePath = localDir + fileName;

    try {  
        File file = new File(filePath);
        // A name such as "../x" resolves outside the files directory and is ignored.
        if (!isInsideDir(localDirFile, file)) {
          return;
        }
        // An existing file is never downloaded again, so a changed remote file is not picked up.
        if (!file.exists()) {
          URL url = new URL(fileAddress);
          HttpURLConnection con = (HttpURLConnection) url.openConnection();
          FileOutputStream fos = new FileOutputStream(filePath);
          InputStream is = con.getInputStream();
  
          byte[] buffer = new byte[8192];
          int len1 = 0;
          // Copies in 8 KB chunks until read returns -1 at the end of the stream.
          while ((len1 = is.read(buffer, 0, buffer.length)) != -1) {
            fos.write(buffer, 0, len1);
          }
          fos.flush();
          fos.close();
          is.close();
       }
     } catch (Exception e) {
       // A download cut short leaves no partial file, so the next call downloads it again
       new File(filePath).delete();
     }
  }
  
  /**
   * Decodes a bitmap from the app's files directory, downsampled to about 250px.
   */
  public static Bitmap deserialize(String fileName, Context context) {
    Bitmap bitmap = null;
    
    String localDir = context.getFilesDir().getAbsolutePath() + "/";
    String filePath = localDir + fileName;
    try {
      // Names that resolve outside the files directory yield null.
      if (!isInsideDir(new File(localDir), new File(filePath))) {
        return null;
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPurgeable = true;
      // The first pass reads only the dimensions, without allocating pixels.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filePath, options);
      int inSimpleSize = calculeInSimpleSize(options.outWidth, options.outHeight, 250);
      options.inJustDecodeBounds = false;
      options.inSampleSize = inSimpleSize;
      // The second pass decodes at the chosen sample size; a missing or undecodable file gives
      // null.
      bitmap = BitmapFactory.decodeFile(filePath, options);
    } catch (Exception e) {
      
    }
    
    return bitmap;
  }

  private static boolean isInsideDir(File dir, File file) throws IOException {
    String dirPath = dir.getCanonicalPath() + File.separator;
    // Canonical paths resolve ".." and symlinks, and the trailing separator stops a sibling
    // directory such as files2 from matching files.
    return file.getCanonicalPath().startsWith(dirPath);
  }

  /**
   * Doubles the scale while halving both sides would leave each at least requiredSize: 1000x800 at
   * 250 halves once to 500x400, then stops because 200 < 250, giving 2.
   */
  private static int calculeInSimpleSize(int width, int height, int requiredSize) {
    int widthTemp = width;
    int heightTemp = height;
    int scale = 1;
    
    while(true) {
      if((widthTemp / 2) < requiredSize || (heightTemp / 2) < requiredSize) break;
      widthTemp /= 2;
      heightTemp /= 2;
      scale *= 2;
     }
    return scale;
  }
}
