/*
 * Each name resolves against the app's private files folder, which the constructor looks up once.
 * Every call opens its own stream and closes it before returning. An IOException is printed and
 * never thrown, so callers cannot tell a failed write from a successful one.
 */
package com.taldavik.wxlib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Text files (UTF-8) in the app's files folder. write appends; createFile makes the file empty;
 * readFile gives "" for a file that is missing or cannot be read.
 */
public class FileLogger {
    private final File dir;

    public FileLogger(Context context) {
        dir = context.getFilesDir();
    }

    public String getDirPath() {
        return dir.getPath();
    }

    public File getFile(String name) {
        return new File(dir, name);
    }

    public void createFile(String name) {
        try {
            // Makes the folder if it is absent; the result is ignored, and a failure shows up as
            // the IOException on the next line.
            dir.mkdirs();
            // Opening without append mode cuts an existing file to zero length; closing it
            // straight away leaves it empty.
            new FileOutputStream(getFile(name)).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(String name, String content) {
        try {
            dir.mkdirs();
            // The true argument opens in append mode, so each call adds content after what is
            // already there.
            Writer writer = new OutputStreamWriter(new FileOutputStream(getFile(name), true), "UTF-8");
            writer.write(content);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String readFile(String name) {
        File file = getFile(name);
        StringBuilder sb = new StringBuilder();
        if (!file.exists())
            return "";
        try {
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1)
                sb.append(buffer, 0, n);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
