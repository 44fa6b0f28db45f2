/*
 * Unchecked exception carrying an optional detail message, so no throws clause is needed.
 */
package com.talsatra.download;

/**
 * 下载中出现的异常
 */
public class NoSpaceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSpaceException() {
    }

    public NoSpaceException(String detailMessage) {
        super(detailMessage);
    }

}
