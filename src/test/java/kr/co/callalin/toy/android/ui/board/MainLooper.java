package kr.co.callalin.toy.android.ui.board;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the app's main looper for the dialog tests, as a device would between events.
 */
public class MainLooper {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until done holds, for answers that come from another thread; fails
     * after ten seconds.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Ten seconds in nanoseconds, measured on nanoTime, so the deadline passes in real time
        // even while the looper's clock is paused.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            // The sleep gives the other thread time to post its answer before the looper runs.
            Thread.sleep(10);
            idle();
        }
    }
}
