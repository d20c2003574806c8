/*
 * Reports the SDK's start to the log endpoint under an init logger, to which later preVerify
 * records link.
 */
package com.dravatra.impl;

public class Reporter {
    private static final Reporter INSTANCE = new Reporter();
    private ApiLogger logger;

    public static Reporter getInstance() {
        return INSTANCE;
    }

    public synchronized void prepare() {
        logger = new ApiLogger("init");
    }

    public synchronized void start() {
        logger.appendLog("init", null, false, 200, null, 200, null, false);
        logger.flushLogs();
    }
}
