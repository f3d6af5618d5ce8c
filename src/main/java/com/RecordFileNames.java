package com;

import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;

import java.io.File;

/**
 * Names for new recordings: a path in the record folder, named by the current time.
 */
public class RecordFileNames {

    public static String getAACName() {
        return StorageUtil.getDirPath(DirTypes.RECORD) + File.separator + System.currentTimeMillis() + ".aac";
    }
}
