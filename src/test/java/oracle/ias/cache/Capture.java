package oracle.ias.cache;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs a piece of code and returns what it printed to standard output or standard error.
 */
public class Capture {
    public static String out(Runnable r) {
        return capture(r, true);
    }

    public static String err(Runnable r) {
        return capture(r, false);
    }

    /**
     * Synchronized because System.setOut and System.setErr swap a process-wide stream, so two
     * overlapping captures would restore each other's buffers.
     */
    private static synchronized String capture(Runnable r, boolean toOut) {
        PrintStream old = toOut ? System.out : System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf, true);
        if (toOut) System.setOut(ps); else System.setErr(ps);
        try {
            r.run();
        } finally {
            // Restored even when r throws, so a failing test cannot leave later output going into
            // this buffer.
            if (toOut) System.setOut(old); else System.setErr(old);
        }
        return buf.toString();
    }
}
