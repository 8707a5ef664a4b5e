/*
 * Reads a whole app asset as one string, line by line through AssetManager.
 */
package com.evnerex.wawaji_android.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetReader {
    public String readAssetFile(Context context, String fileName){
        StringBuilder content = new StringBuilder("");
        try {
            AssetManager assetManager = context.getAssets();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(assetManager.open(fileName)));

            String line = "";
            // Lines are appended with nothing between them, so an asset holding the lines "a" and
            // "b" gives "ab".
            while((line = bufReader.readLine()) != null){
                content.append(line);
            }
            bufReader.close();
        } catch (IOException e) {
            // On a read failure the text gathered so far is returned, which is an empty string if
            // the asset could not be opened.
            e.printStackTrace();
        }
        return content.toString();
    }
}
