/**
 * Runs the midlet's network requests on one background thread and hands each reply to the matching
 * handler. submit records a type and parameter under the class lock and clears idle; run picks
 * them up, starts the watchdog timer, makes the call on its next pass, and dispatches the result
 * only if no reset happened in the meantime. After a type 1 request the loop also sends an
 * "opcode=0" request about every 15 seconds, until a reset or a later request of type 2 or above.
 * All state is static, so the constructor, which also starts the watchdog, sets up the one shared
 * worker.
 */
public final class IdleHandler extends Thread {
    private static Midlet midlet;
    private static boolean running;
    private static boolean idle;

    /**
     * 0 means nothing to run, 1 means a submitted request whose reply is dispatched, and 2 means a
     * keep-alive poll whose reply is discarded.
     */
    private static int requestState;
    /**
     * Set only by type 1 requests; it enables the 15-second poll and the requestStartTime stamp.
     */
    private static boolean timeoutArmed;
    private static long requestStartTime;
    private static IdleWatchdog watchdog;

    /**
     * requestType and requestParam describe the request being run; the pending pair is written by
     * submit and copied over in one synchronized step.
     */
    private static int requestType;
    private static String requestParam;
    private static boolean requestPending;
    private static int pendingType;
    private static String pendingParam;

    public IdleHandler(Midlet m) {
        midlet = m;
        running = true;
        idle = true;
        requestState = 0;
        timeoutArmed = false;
        requestStartTime = 0L;
        watchdog = new IdleWatchdog(m, this);
        watchdog.start();
    }

    public void run() {
        while (running) {
            if (requestState > 0) {
                if (!idle) {
                    try {
                        String response = null;
                        // Types 1 to 4, and the poll, which keeps requestType 1, POST requestParam
                        // to Midlet.serverUrl.
                        if (requestType != 5 && requestType != 6 && requestType != 7) {
                            response = HttpUtil.request(Midlet.serverUrl, false, requestParam);
                        }

                        if (requestType == 5) {
                            // With preferGet set, Midlet.pendingUrl is opened as given, so
                            // requestParam is not sent with this GET.
                            response = HttpUtil.request(Midlet.pendingUrl, true, requestParam);
                        }

                        if (requestType == 6) {
                            try {
                                Midlet.logoImage = HttpUtil.loadImage(requestParam);
                            } catch (Exception e) {
                                Midlet.logoImage = null;
                            }
                        }

                        if (requestType == 7) {
                            try {
                                HttpUtil.prefetch(requestParam);
                            } catch (Exception e) {
                            }
                        }

                        IdleWatchdog.reset();
                        // Each check repeats !idle and requestState == 1. A reset during the call
                        // sets idle, and a poll runs with state 2, so neither one reaches a
                        // handler.
                        if (!idle && requestState == 1 && requestType == 1) {
                            VideoPokerCanvas.setMessage(response);
                        }

                        if (!idle && requestState == 1 && requestType == 2) {
                            midlet.handleServerReply(response);
                        }

                        if (!idle && requestState == 1 && requestType == 3) {
                            midlet.handleDepositResponse(response);
                        }

                        if (!idle && requestState == 1 && requestType == 4) {
                            midlet.showGameStats(response);
                        }

                        if (!idle && requestState == 1 && requestType == 5) {
                            midlet.handleUrlRedirect(response);
                        }

                        if (!idle && requestState == 1 && requestType == 6) {
                            midlet.handleServerReply("img");
                        }

                        if (!idle && requestState == 1 && requestType == 7) {
                            midlet.handleServerReply("url");
                        }
                    } catch (Exception e) {
                        // After a reset, HttpUtil.cancel makes the call fail, and this idle check
                        // keeps that failure silent.
                        if (!idle) {
                            midlet.showMessage(0, Midlet.getText("e1"), Midlet.getText("e2"));
                        }
                    }
                }

                // Clearing the stamp after each run restarts the 15-second wait from the next idle
                // pass.
                if (timeoutArmed) {
                    requestStartTime = 0L;
                }

                requestState = 0;
            }

            if (requestPending) {
                // Uses the same lock as the static synchronized submit, so type and parameter are
                // taken as a pair. A second submit before this point replaces the first one.
                synchronized (IdleHandler.class) {
                    requestPending = false;
                    requestType = pendingType;
                    requestParam = pendingParam;
                }
                // For example, type 1 gets a 60 s timer and arms polling, while type 3 gets a 180
                // s timer and disarms it. A type of 0 or below does neither.
                if (requestType == 1) {
                    IdleWatchdog.startTimer(60000L);
                    timeoutArmed = true;
                }

                if (requestType >= 2) {
                    IdleWatchdog.startTimer(180000L);
                    timeoutArmed = false;
                }

                requestState = 1;
            } else {
                if (timeoutArmed) {
                    if (requestStartTime == 0L) {
                        requestStartTime = System.currentTimeMillis();
                    }

                    long now = System.currentTimeMillis();
                    // The stamp is checked about every 100 ms. Once more than 15000 ms have
                    // passed, the state becomes 2, requestParam is overwritten with "opcode=0",
                    // and continue goes straight back to the top to send it.
                    if (now - requestStartTime > 15000L) {
                        requestStartTime = 0L;
                        if (!idle && requestState == 0) {
                            requestParam = "opcode=0";
                            requestState = 2;
                        }
                    }

                    if (requestState > 0) {
                        continue;
                    }
                }

                // Sleeps in 100 ms steps while idle. When not idle, as during type 1 polling, it
                // leaves after one step, which sets the pace of the poll checks; it also ends when
                // shutdown clears running.
                while (running) {
                    Midlet.sleepMillis(100L);
                    if (!idle) {
                        break;
                    }
                }
            }
        }
    }

    public static synchronized void submit(int reqType, String param) {
        pendingType = reqType;
        pendingParam = param;
        requestPending = true;
        idle = false;
    }

    /**
     * Marks the handler idle so that in-flight replies and errors are dropped, cancels the HTTP
     * exchange and disarms polling. The watchdog is reset only once the constructor has created
     * it.
     */
    public static void reset() {
        idle = true;
        if (watchdog != null) {
            IdleWatchdog.reset();
        }

        HttpUtil.cancel();
        timeoutArmed = false;
        requestStartTime = 0L;
    }

    /**
     * Does nothing when already idle, so a timeout arriving after a reset shows no message.
     */
    public static void reportTimeout() {
        if (!idle) {
            reset();
            midlet.showMessage(0, Midlet.getText("e1"), Midlet.getText("e7"));
        }
    }

    public static void shutdown() {
        IdleWatchdog.stopTimer();
        reset();
        // Clearing running lets the sleep loop, and then run itself, finish.
        running = false;
    }
}
