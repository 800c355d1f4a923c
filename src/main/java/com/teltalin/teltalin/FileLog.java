package com.teltalin.teltalin;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs like android.util.Log and keeps the lines in a file in the app's files dir, so they can be
 * sent to support (MainActivity.SendLogs).
 */
public class FileLog {

    private static final String FILE_NAME = "teltalin_log.txt";
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    /**
     * The log file, or null while the application does not exist.
     */
    public static File getLogFile() {
        TeltaLin_App app = TeltaLin_App.app;
        return app == null ? null : new File(app.getFilesDir(), FILE_NAME);
    }

    private static synchronized void write(String level, String tag, String msg) {
        File file = getLogFile();
        if (file == null)
            return;
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            w.write(dateFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e("FileLog", "can't write " + file, e);
        }
    }
}
