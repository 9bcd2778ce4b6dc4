/**
 * Runs two idle checks on one background thread, sharing static volatile fields. startTimer arms a
 * one-shot timer: once it passes timeoutMillis while not paused, the thread disarms it and calls
 * IdleHandler.reportTimeout. While paused, the thread quits the app once Midlet.lastActivityTime
 * is older than Midlet.idleTimeoutMs. reset pauses and disarms the timer, and stopTimer also ends
 * the loop.
 */
public final class IdleWatchdog extends Thread {

	private static Midlet midlet;
    private static IdleHandler idleHandler;

    private static volatile boolean running;
    private static volatile boolean paused;

    private static volatile int state;
    private static volatile long timeoutMillis;
    private static volatile long startTime;

    public IdleWatchdog(final Midlet midlet, final IdleHandler idleHandler) {
    	IdleWatchdog.midlet = midlet;
    	IdleWatchdog.idleHandler = idleHandler;
        running = true;
        paused = true;
        state = 0;
        timeoutMillis = 0;
        startTime = 0;
    }

    public final void run() {
        while (running) {
            if (state > 0) synchronized (IdleWatchdog.class) {
                if (state == 1) {
                    long now = System.currentTimeMillis();
                    if (now - startTime > timeoutMillis) {
                        state = 0;
                        startTime = 0;
                        if (!paused) {
                            IdleHandler.reportTimeout();
                        }
                    }
                }
            }

            // Global idle timeout handling (only active when paused)
            while (running) {
                // Checks roughly once a second and breaks out as soon as the thread is unpaused,
                // so the outer loop can check the timer.
                Midlet.sleepMillis(1000L);

                if (!paused) {
                    break;
                }

                long now2 = System.currentTimeMillis();
                if (now2 - Midlet.lastActivityTime > Midlet.idleTimeoutMs) {
                    midlet.quitApp();
                }
            }
        }
    }

    /**
     * Holds the same class lock as the timer check in run, so that check never sees a half-updated
     * start time or timeout.
     */
    public static synchronized void startTimer(final long timeoutMillis) {
    	IdleWatchdog.timeoutMillis = timeoutMillis;
        startTime = System.currentTimeMillis();
        state = 1;
        paused = false;
    }
    
    public static void reset() {
        paused = true;
        state = 0;
        timeoutMillis = 0L;
        startTime = 0L;
    }

    public static void stopTimer() {
        reset();
        running = false;
    }
}
