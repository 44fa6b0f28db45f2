/*
 * Main download states, each encoded in the high 16 bits of a packed state int so that child flags
 * can share the low half; getState turns such an int back into a constant.
 */
package com.talsatra.download;

public enum DownloadState {
    STATE_INIT(0x00000000),
    /** 下载等待 */
    STATE_WAITING(0x00010000),
    /** 下载准备 */
    STATE_PREPARE(0x00020000),
    /** 下载中 */
    STATE_DOWNING(0x00030000),
    /** 下载暂停 */
    STATE_PAUSE(0x00040000),
    /** 下载失败 */
    STATE_FAILED(0x00050000),
    /** 下载完成 */
    STATE_FINISH(0x00060000);

    public final int id;

    private DownloadState(int id) {
        this.id = id;
    }

    /**
     * 根据数值（高16位），获取其对应的状态
     */
    public static DownloadState getState(int state) {
        // Masking drops the child flags, so 0x00050002 becomes 0x00050000 and yields STATE_FAILED;
        // 0 or any unlisted high value, such as 0x00070000, falls through to STATE_INIT.
        state = 0xFFFF0000 & state;
        if (state == STATE_WAITING.id) {
            return STATE_WAITING;
        } else if (state == STATE_PREPARE.id) {
            return STATE_PREPARE;
        } else if (state == STATE_DOWNING.id) {
            return STATE_DOWNING;
        } else if (state == STATE_PAUSE.id) {
            return STATE_PAUSE;
        } else if (state == STATE_FINISH.id) {
            return STATE_FINISH;
        } else if (state == STATE_FAILED.id) {
            return STATE_FAILED;
        } else {
            return STATE_INIT;
        }
    }

}
