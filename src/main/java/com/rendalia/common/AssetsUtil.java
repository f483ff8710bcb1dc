/*
 * Reads text and JSON from the app's bundled assets through the application context held by
 * DotCApplication, and writes byte arrays to file paths. readJSONFile builds on readFile, and
 * every method reports failure by returning null or false instead of throwing.
 */
package com.rendalia.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONTokener;

public class AssetsUtil {
    /**
     * Decodes the asset as UTF-8 line by line and appends '\n' after each line, so non-empty
     * results end with a newline and '\r\n' endings become '\n'. DotCApplication must already
     * exist; any failure, including a missing asset, returns null.
     */
    public static String readFile(String name) {
        try {
            InputStream is = DotCApplication.getGlobalContext().getAssets().open(name);
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                                        new InputStreamReader(is, "UTF-8"));
            for(String line = null; (line = reader.readLine()) != null;) {
                builder.append(line).append('\n');
            }
            reader.close();
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first JSON value in the text as parsed by JSONTokener, such as a JSONObject or
     * JSONArray; an unreadable asset or invalid JSON gives null.
     */
    public static Object readJSONFile(String name) {
        try {
            String str = readFile(name);
            if (str == null) {
                return null;
            }
            JSONTokener tokener = new JSONTokener(str);
            return tokener.nextValue();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces any existing file at path with exactly data's bytes; the parent directory must
     * already exist, and any I/O error gives false.
     */
    public static boolean writeFile(String path, byte[] data) {
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            OutputStream os = new FileOutputStream(file);
            os.write(data);
            os.flush();
            os.close();
            return true;
        } catch (Exception e){
            return false;
        }
    }
}
