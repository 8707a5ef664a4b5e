/*
 * An exception with an integer type code next to its message, so listeners can tell join failures
 * from default errors.
 */
package com.evnerex.wawaji_android.game.live;

public class LiveException extends Exception {

    public static int ERR_DEFAULT = 0;
    public static int ERR_VIDEO_LOAD_FAIL = 1;
    public static int ERR_JOIN_ROOM = 2;

    /**
     * Only the package-private constructor sets this. The public ones leave ERR_DEFAULT, so
     * callers assign type directly after constructing.
     */
    public int type = ERR_DEFAULT;
    LiveException(int type, String msg, Throwable throwable) {
        super(msg, throwable);
        this.type = type;
    }

    public LiveException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public LiveException(String detailMessage) {
        super(detailMessage);
    }


    public LiveException(final Throwable cause) {
        super(cause);
    }

    public LiveException() {
    }
}
