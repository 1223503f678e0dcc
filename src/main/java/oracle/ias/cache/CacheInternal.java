package oracle.ias.cache;

/**
 * The cache's message texts, its exception conversion and its logging. The logger writes to
 * standard error the messages whose level is at or below logLevel; a lower level is more severe.
 */
class CacheInternal {
    static final String EXP_NULLOBJNAM  = "Null object name";
    static final String EXP_NOTPOOL     = "Not a pool";
    static final String EXP_EXCEPTIONIN = "Exception in";
    static final String EXP_INVALARG    = "Invalid argument";
    static final String EXP_POOLEMPTY   = "No object available in pool";
    static final String EXP_RESPFAIL    = "Response failed";
    static final String EXP_INVALOBJ    = "Invalid object";
    static final String EXP_OBJNOTFOUND = "Object not found";
    static final String EXP_OBJEXISTS   = "Object already defined";

    /**
     * At 6, messages of level 6 and below are logged; lower it to keep only the more severe ones.
     */
    static int logLevel = 6;
    static final CacheInternal logger = new CacheInternal();

    /**
     * Returns a CacheException unchanged, so that its own type reaches the caller, and wraps
     * any other exception in a CacheException with the message given.
     */
    static CacheException exceptionHandler(String msg, Exception ex) {
        if (ex instanceof CacheException)
            return (CacheException) ex;
        return new CacheException(msg, ex);
    }

    static void exceptionLog(String msg, Exception ex) {
        logger.log(msg, ex);
    }

    static void trace(String msg) {
        logger.log(msg);
    }

    boolean shouldLog(int level) {
        // With logLevel 6, level 3 is logged and level 7 is not.
        return level <= logLevel;
    }

    void log(String msg) {
        // Writes whatever the level; testing the level is left to shouldLog.
        System.err.println(msg);
    }

    void log(String msg, Exception ex) {
        System.err.println(msg + ": " + ex);
    }
}
