/*
 * Saves a JSON string to a named file in the app's private files directory and reads it back as
 * text, logging each write and any empty read. Callers use the same file name for both methods,
 * and failures to open, write or read reach the caller as IOException.
 */
package com.apple.atve.generic;

import android.content.Context;

import com.apple.atve.logger.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class JsonDataFile
{
    private static final String TAG = "JsonDataFile";

    public void writeJsonToFile(Context context, String json, String fileToSave) throws IOException
    {
        File file = new File(context.getFilesDir(), fileToSave);
        FileWriter fileWriter = new FileWriter(file);
        // Closing the BufferedWriter at the end of this block flushes the buffered text and closes
        // the FileWriter under it, so the file holds the whole string once the method returns.
        try (BufferedWriter bufferWriter = new BufferedWriter(fileWriter))
        {
            bufferWriter.write(json);
        }
        Log.d(TAG, "Wrote HomeScreen data to the file: " + context.getFilesDir() + "/" + fileToSave);
    }

    public String readJsonFromFile(Context context, String fileToLoad) throws IOException
    {
        File file = new File(context.getFilesDir(), fileToLoad);
        FileReader fileReader = new FileReader(file);
        String jsonData = "";
        BufferedReader bufferReader = new BufferedReader(fileReader);
        String line;
        StringBuilder stringBuilder = new StringBuilder();
        while ((line = bufferReader.readLine()) != null)
        {
            // readLine drops line endings, so a newline is put back after every line; a file
            // holding "a", with or without a final newline, comes back as "a\n".
            stringBuilder.append(line).append("\n");
        }
        bufferReader.close();
        jsonData = stringBuilder.toString();
        // Only a zero-length file gives an empty string here, since every line read adds at least
        // a newline.
        if (jsonData.isEmpty() == true)
        {
            Log.e(TAG, "Empty data read from the file: " + context.getFilesDir() + "/" + fileToLoad);
        }
        return jsonData;
    }
}
