/*
 * Copies one file to another, byte for byte, through a 1 KB buffer and reports success as a
 * boolean.
 */
package com.talrivex.magnet;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class Util {

    /**
     * Any failure, such as a missing input or an unwritable output, is logged and gives false, and
     * the output may then be partly written. Try-with-resources closes both streams in every case.
     */
    static boolean copyFile(String inputPath, String outputPath) {
        Log.d("MCT-DBG", "Copy " + inputPath + " to " + outputPath);
        try (InputStream fis = new FileInputStream(new File(inputPath));
             OutputStream fos = new FileOutputStream(new File(outputPath))) {
            byte[] buf = new byte[1024];
            int i = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((i = fis.read(buf)) > 0) {
                fos.write(buf, 0, i);
            }

        } catch (Exception e) {
            Log.d("MCT-DBG", "Error copying " + inputPath + " to " + outputPath, e);
            return false;
        }
        return true;
    }
}
