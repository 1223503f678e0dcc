package oracle.ias.cache.group;

import java.io.File;
import java.io.IOException;

/**
 * The group layer's message texts, its logging and where it keeps received files. The log goes
 * to standard error for the levels at or below logLevel; a lower level is more severe.
 */
class GroupCommunication {
    static final String EXP_GRP_SOCKETINITFAIL = "Group: stream initialization failed";
    static final String EXP_GRP_INVALID_STREAM = "Group: invalid stream";
    static final String EXP_GRP_INVALID_HTTP   = "Group: invalid HTTP request";

    static int logLevel = 6;

    /**
     * With the default logLevel of 6, a message at level 7 is not logged.
     */
    static boolean shouldLog(int level) {
        return level <= logLevel;
    }

    static void log(String msg) {
        System.err.println(msg);
    }

    /**
     * Returns the path of a new, empty file for an attachment that has been received.
     */
    static String getTempFilePath() throws IOException {
        // Each call makes a new file in the system temp directory, named group…att. It is not
        // deleted on exit.
        return File.createTempFile("group", ".att").getPath();
    }
}
