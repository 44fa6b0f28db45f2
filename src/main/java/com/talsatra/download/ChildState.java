/*
 * Sub-status flags stored in the low 16 bits of a download state int, with helpers to extract
 * those bits and test one flag against them.
 */
package com.talsatra.download;

public enum ChildState {
    CHILD_EMPTY(0x00000000),
    /** 初始化删文件 */
    CHILD_INIT_DELETE_FILE(0x00000001),
    /** 初始化重下载 */
    CHILD_INIT_REDOWNLOAD(0x00000002),
    
    CHILD_FAILED_NET_ERR(0x00000001),
    CHILD_FAILED_NO_SPACE(0x00000002),
    CHILD_FAILED_WRITE_FILE(0x0000004),
    CHILD_PAUSE_WAIT_WIFI(0x00000001);
    public final int id;

    private ChildState(int id) {
        this.id = id;
    }

    /**
     * 获取ChildState，低16位
     */
    public static int getChildStateInt(int state) {
        return 0xFFFF & state;
    }

    /**
     * 是否是某种子类型
     */
    public static boolean isChildState(int state, ChildState childState) {
        // An id of 0, as for CHILD_EMPTY, always yields false.
        return (childState.id & state) > 0;
    }

}
