// Stand-in for the shetj recorder library (me.shetj.recorder): its file helper, written from the app's callers.
package me.shetj.recorder.util.b;

import java.io.File;

/**
 * a(path) deletes the file at path (RecordManager drops the recording's file after an error).
 */
public class a {

    public static boolean a(String path) {
        return path != null && new File(path).delete();
    }
}
