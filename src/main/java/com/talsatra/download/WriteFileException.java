/*
 * Unchecked exception with an optional detail message; no throws clause is required anywhere.
 */
package com.talsatra.download;

public class WriteFileException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WriteFileException() {
    }

    public WriteFileException(String detailMessage) {
        super(detailMessage);
    }

}
