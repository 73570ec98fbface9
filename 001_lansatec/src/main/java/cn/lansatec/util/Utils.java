package cn.lansatec.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /**
     * Copies an asset to destPath, replacing the file there.
     */
    public static void assetsDataToDest(Context context, String assetName, String destPath) throws IOException {
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(destPath)) {
            copy(in, out);
        }
    }

    /**
     * Extracts every entry of the zip under outDir, folders included.
     */
    public static void unZipModelFolder(String zipPath, String outDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(zip, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Turns an NV21 frame of imageWidth x imageHeight a quarter turn clockwise; the result is
     * imageHeight wide and imageWidth high.
     */
    public static byte[] rotateNV21Degree90(byte[] data, int imageWidth, int imageHeight) {
        int size = imageWidth * imageHeight;
        byte[] out = new byte[size * 3 / 2];
        int i = 0;
        for (int x = 0; x < imageWidth; x++) {
            for (int y = imageHeight - 1; y >= 0; y--) {
                out[i++] = data[y * imageWidth + x];
            }
        }
        // The V and U bytes of each 2x2 block turn as one pair.
        for (int x = 0; x < imageWidth; x += 2) {
            for (int y = imageHeight / 2 - 1; y >= 0; y--) {
                out[i++] = data[size + y * imageWidth + x];
                out[i++] = data[size + y * imageWidth + x + 1];
            }
        }
        return out;
    }

    /**
     * A Number's value or a numeric String's, else defaultValue.
     */
    public static int getIntVal(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value instanceof String ? Integer.parseInt(((String) value).trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A Number's value or a numeric String's, else defaultValue.
     */
    public static float getFloatVal(Object value, float defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return value instanceof String ? Float.parseFloat(((String) value).trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
