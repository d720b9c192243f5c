/*
 * Forwards messages to the caller's Log at info level. Nothing is buffered or filtered here, and a
 * null logger fails on the call.
 */
package kd.hr.hbp.common.util;

import kd.bos.logging.Log;

/**
 * 日志工具类：按场景标记输出info日志
 */
public class LoggerUtils {

    private LoggerUtils() {
    }

    public static void info(Log logger, String message) {
        logger.info(message);
    }

    /** 日志前加场景标记，如 [scene] message */
    public static void info(Log logger, String scene, String message) {
        logger.info("[" + scene + "] " + message);
    }
}
