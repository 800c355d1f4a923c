package com.teltalin.teltalin;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs like android.util.Log and keeps the lines in a file in the app's files dir, so they can be
 * sent to support (MainActivity.SendLogs). Lines logged before the application exists wait in
 * memory. Thread-safe; never throws.
 */
public class FileLog {

    private static final String FILE_NAME = "teltalin_log.txt";
    // The file starts over when it grows past this size.
    private static final long MAX_FILE_BYTES = 512 * 1024;
    // Memory kept while there is no files dir yet.
    private static final int MAX_PENDING_CHARS = 64 * 1024;

    private static final Object lock = new Object();
    private static final StringBuilder pending = new StringBuilder();
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static void i(String tag, String msg) {
        try {
            Log.i(String.valueOf(tag), String.valueOf(msg));
        } catch (Throwable t) {
            // logging must not fail the caller
        }
        write("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        try {
            Log.e(String.valueOf(tag), String.valueOf(msg));
        } catch (Throwable t) {
            // logging must not fail the caller
        }
        write("E", tag, msg);
    }

    /**
     * The log file with every line so far, or null while the application does not exist.
     */
    public static File getLogFile() {
        synchronized (lock) {
            try {
                File file = logFile();
                if (file == null)
                    return null;
                flush(file);
                if (!file.exists())
                    file.createNewFile();
                return file;
            } catch (Throwable t) {
                return null;
            }
        }
    }

    private static void write(String level, String tag, String msg) {
        synchronized (lock) {
            try {
                pending.append(dateFormat.format(new Date())).append(' ').append(level).append('/')
                        .append(tag).append(": ").append(msg).append('\n');
                File file = logFile();
                if (file != null)
                    flush(file);
            } catch (Throwable t) {
                // kept in memory, the caller goes on
            }
            if (pending.length() > MAX_PENDING_CHARS)
                pending.delete(0, pending.length() - MAX_PENDING_CHARS);
        }
    }

    // Caller holds lock.
    private static void flush(File file) throws Exception {
        if (pending.length() == 0)
            return;
        boolean append = file.length() < MAX_FILE_BYTES;
        Writer w = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8);
        try {
            w.write(pending.toString());
        } finally {
            w.close();
        }
        pending.setLength(0);
    }

    private static File logFile() {
        TeltaLin_App app = TeltaLin_App.app;
        if (app == null)
            return null;
        File dir = app.getFilesDir();
        if (dir == null)
            return null;
        return new File(dir, FILE_NAME);
    }
}
