/*
 * Two download request types with integer codes; getType maps 2 to wifi and every other code to
 * nomal.
 */
package com.talsatra.download;

/**
 * 下载的请求类型
 */
public enum DownloadType {
    nomal(1), wifi(2);

    public final int TYPE_CODE;

    private DownloadType(int code) {
        this.TYPE_CODE = code;
    }

    public static DownloadType getType(int code) {
        switch (code) {
        case 2:
            return wifi;
        case 1:
        default:
            return nomal;
        }
    }
}
