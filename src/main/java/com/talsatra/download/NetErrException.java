/*
 * Unchecked exception with an optional detail message; callers need no throws clause.
 */
package com.talsatra.download;

public class NetErrException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NetErrException() {
    }

    public NetErrException(String detailMessage) {
        super(detailMessage);
    }

}
