/*
 * Checked exception for channel failures, whose message embeds the numeric code.
 */
package com.pax.commonlib.comm;

/**
 * 通信异常，携带错误码
 */
public class CommException extends Exception {
    public CommException(int errCode) {
        super("errCode: " + errCode);
    }
}
