/*
 * Holds one download task as a Parcelable record: source URL, local file name and path, display
 * name, a packed state int, byte counts with formatted size text, the content identity fileType
 * plus fileUid, a download type and spare string and int slots. Identity for equals and hashCode
 * comes only from fileType and fileUid. Values move between instances in three ways that cover
 * different field sets: copyTo goes through setters, copy goes through the full constructor, and
 * writeToParcel pairs with the Parcel constructor, which must read in the same order.
 * downloadState and currentLength are volatile, so a write by one thread is seen by later reads on
 * others.
 */
package com.talsatra.download;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import unnamed.AppUtils;

public class MulitDownloadBean implements Parcelable {
    /** The row id in the "download" table. */
    private int id;
    /**
     * 下载任务的类型
     */
    @Deprecated
    protected int taskType;
    /**
     * 下载URL
     */
    private String downloadUrl;
    /**
     * 本地存储时文件名称
     */
    protected String filename;
    /**
     * 文件的本地路径
     */
    protected String path;
    /**
     * 名称显示
     */
    protected String name;

    /**
     * 下载状态：高16位为DownloadState，低16位为ChildState
     * @see com.talsatra.download.DownloadState
     */
    private volatile int downloadState;
    /** 添加到数据库时的时间 */
    private long createTime;
    /** 当前下载长度 */
    private volatile long currentLength;
    /** 全部长度 */
    private long contentLength;
    /**
     * 下载文件的类型<br/>
     */
    private int fileType;
    /** 资源ID */
    private String fileUid;
    /**
     * May be null; the getters then report nomal, and a parcel round trip stores only the code, so
     * null comes back as nomal.
     */
    private DownloadType downloadType;
    /**
     * 缓存字段
     */
    private String str1;
    /**
     * str2 through str8 are further spare slots like str1; copy, copyTo and the parcel all carry
     * them.
     */
    private String str2;
    private String str3;
    private String str4;
    private String str5;
    private String str6;
    private String str7;
    private String str8;
    /**
     * Spare int slots; copy, copyTo and the parcel carry all six.
     */
    private int int1;
    private int int2;
    private int int3;
    private int int4;
    private int int5;
    private int int6;
    /** KB/S */
    private int speed;

    /**
     * Formatted text of currentLength, refreshed by setCurrentLength; the parcel does not carry
     * it, so an unparcelled bean has null here until setCurrentLength runs.
     */
    private String curSize;
    /**
     * Formatted text of contentLength, set by setContentLength and rebuilt on demand by getSize
     * when empty.
     */
    private String size;

    /**
     * Holds the last key built by getUniqueKey, which rebuilds it on each call.
     */
    @SuppressWarnings("unused")
    private String uniqueKey;

    /**
     * The cache fields cacheInt1 through cacheLong1 move only through the full constructor and
     * copy; copyTo and the parcel leave them out, so the cacheStr2 enabled flag reads false after
     * unparcelling.
     */
    private int cacheInt1;
    private int cacheInt2;
    private String cacheStr1;
    private String cacheStr2;
    private long cacheLong1;
    /**
     * Written last to the parcel and read last from it.
     */
    private String fileFrom;

    /**
     * Lists nearly every field for logging; id, taskType and the unique key are left out.
     */
    @Override
    public String toString() {
        return "MulitDownloadBean [downloadUrl=" + downloadUrl + ", filename=" + filename + ", path=" + path + ", name="
                + name + ", downloadState=" + downloadState + ", createTime=" + createTime + ", currentLength="
                + currentLength + ", contentLength=" + contentLength + ", filetype=" + fileType + ", fileUID="
                + fileUid + ", downloadType=" + downloadType + ", str1=" + str1 + ", str2=" + str2 + ", str3=" + str3
                + ", str4=" + str4 + ", str5=" + str5 + ", str6=" + str6 + ", str7=" + str7 + ", str8=" + str8
                + ", int1=" + int1 + ", int2=" + int2 + ", int3=" + int3 + ", int4=" + int4 + ", int5=" + int5
                + ", int6=" + int6 + ", speed=" + speed + ", curSize=" + curSize + ", size=" + size + ", cacheInt1="
                + cacheInt1 + ", cacheInt2=" + cacheInt2 + ", cacheLong1=" + cacheLong1 + ", cacheStr1=" + cacheStr1
                + ", cacheStr2=" + cacheStr2 + ", fileFrom=" + fileFrom + "]";
    }
    
    /**
     * True only when cacheStr2 is exactly "1"; null, "0" or any other text gives false.
     */
    public boolean isCacheStr2Enabled() {
    	return getCacheStr2()!=null?getCacheStr2().equals("1"):false;
    }
    /**
     * Stores the flag as "1" or "0" in cacheStr2, so a direct setCacheStr2 call also changes it.
     */
    public void setCacheStr2Enabled(boolean enabled) {
    	if (enabled) {
    		setCacheStr2("1");
    	} else {
    		setCacheStr2("0");
    	}
    }

    /**
     * Copies values onto an existing bean and does nothing for a null target. Most values go
     * through the target's setters, so curSize and size are rebuilt, setPath collapses "//" and
     * setName strips and trims. id and the five cache fields are not copied; the target keeps its
     * own.
     */
    public void copyTo(MulitDownloadBean downloadBean) {
        if (downloadBean != null) {
            downloadBean.setContentLength(contentLength);
            downloadBean.setCreateTime(createTime);
            downloadBean.setCurrentLength(currentLength);
            downloadBean.setDownloadState(downloadState);
            downloadBean.setDownloadUrl(downloadUrl);
            downloadBean.setFilename(filename);
            downloadBean.setFileType(fileType);
            downloadBean.setFileUid(fileUid);
            downloadBean.setName(name);
            downloadBean.setTaskType(taskType);
            downloadBean.setPath(path);

            // These ints and the strings below are assigned directly, bypassing any setter.
            downloadBean.int1 = int1;
            downloadBean.int2 = int2;
            downloadBean.int3 = int3;
            downloadBean.int4 = int4;
            downloadBean.speed = speed;

            downloadBean.str1 = str1;
            downloadBean.str2 = str2;
            downloadBean.str3 = str3;
            downloadBean.str4 = str4;
            downloadBean.str5 = str5;
            downloadBean.str6 = str6;
            downloadBean.str7 = str7;
            downloadBean.str8 = str8;

            downloadBean.setDownloadType(downloadType);
            downloadBean.int5 = int5;
            downloadBean.int6 = int6;
            downloadBean.setFileFrom(fileFrom);
        }
    }

    /**
     * fileType与fileUid同时一致才表明是同一个内容的downloadBean
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MulitDownloadBean && !TextUtils.isEmpty(getUniqueKey())) {
            if (getUniqueKey().equals(((MulitDownloadBean) o).getUniqueKey())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals, so equal beans share a hash; changing fileType or fileUid
        // while the bean sits in a hash-based set or map changes its hash and strands the entry.
        return getUniqueKey().hashCode();
    }

    // **************************Parcelable**************************
    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel reads are positional, so this order must match the Parcel constructor field for
        // field; a new field goes at the same spot in both. id, curSize, size, uniqueKey and the
        // cache fields are not written.
        dest.writeInt(taskType);
        dest.writeString(downloadUrl);
        dest.writeString(filename);
        dest.writeString(name);

        dest.writeInt(downloadState);
        dest.writeLong(createTime);
        dest.writeLong(currentLength);
        dest.writeLong(contentLength);
        dest.writeInt(fileType);
        dest.writeString(fileUid);

        dest.writeString(str1);
        dest.writeString(str2);
        dest.writeString(str3);
        dest.writeString(str4);
        dest.writeString(str5);
        dest.writeString(str6);
        dest.writeString(str7);
        dest.writeString(str8);

        dest.writeInt(int1);
        dest.writeInt(int2);
        dest.writeInt(int3);
        dest.writeInt(int4);
        dest.writeInt(speed);
        dest.writeString(path);

        // Writes the code rather than the enum, so a null downloadType is written as nomal's code
        // 1.
        dest.writeInt(getDownloadTypeCode());
        dest.writeInt(int5);
        dest.writeInt(int6);
        dest.writeString(fileFrom);
    }

    /**
     * Android's Parcelable mechanism uses this static CREATOR to rebuild beans; it hands the
     * parcel to the protected constructor.
     */
    public static final Creator<MulitDownloadBean> CREATOR = new Creator<MulitDownloadBean>() {

        @Override
        public MulitDownloadBean createFromParcel(Parcel source) {
            return new MulitDownloadBean(source);
        }

        @Override
        public MulitDownloadBean[] newArray(int size) {
            return new MulitDownloadBean[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes. Fields are assigned directly, so no setter
     * normalization or size formatting runs and curSize stays null; getSize rebuilds size lazily.
     */
    protected MulitDownloadBean(Parcel source) {
        taskType = source.readInt();
        downloadUrl = source.readString();
        filename = source.readString();
        name = source.readString();

        downloadState = source.readInt();
        createTime = source.readLong();
        currentLength = source.readLong();
        contentLength = source.readLong();
        fileType = source.readInt();
        fileUid = source.readString();

        str1 = source.readString();
        str2 = source.readString();
        str3 = source.readString();
        str4 = source.readString();
        str5 = source.readString();
        str6 = source.readString();
        str7 = source.readString();
        str8 = source.readString();

        int1 = source.readInt();
        int2 = source.readInt();
        int3 = source.readInt();
        int4 = source.readInt();
        speed = source.readInt();
        path = source.readString();

        // Maps the stored code back through DownloadType.getType, so any code other than 2 becomes
        // nomal.
        setDownloadTypeCode(source.readInt());
        int5 = source.readInt();
        int6 = source.readInt();
        fileFrom = source.readString();
    }

    // **************************setters and getters**************************
    public void setId(int id) {
        this.id = id;
    }

    @Deprecated
    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Decodes only the high 16 bits; unknown values fall back to STATE_INIT.
     */
    public DownloadState getState() {
        return DownloadState.getState(downloadState);
    }

    /**
     * Returns the raw low 16 bits, e.g. 0x00040001 gives 1; test single flags with
     * ChildState.isChildState.
     */
    public int getChildState() {
        return ChildState.getChildStateInt(downloadState);
    }

    public int getDownloadState() {
        return downloadState;
    }

    /**
     * 仅设置下载状态，子状态被清零
     * @param state 下载状态
     */
    public void setState(DownloadState state) {
        // Example: STATE_PAUSE stores 0x00040000 whatever flags were set before.
        this.downloadState = state.id;
    }

    /**
     * 设置完整的downloadState，
     * @param state 下载状态
     * @param childState 下载子状态
     */
    public void setStateWithFlags(DownloadState state, int childState) {
        // Combines by bitwise OR, e.g. STATE_PAUSE with CHILD_PAUSE_WAIT_WIFI.id gives 0x00040001.
        // childState must stay in the low 16 bits: STATE_PREPARE with 0x00010000 gives 0x00030000,
        // which reads back as STATE_DOWNING.
        this.downloadState = state.id | childState;
    }

    /**
     * 直接设置downloadState值，包括下载状态和子状态
     * @param downloadState
     * @see com.talsatra.download.DownloadState
     * @see com.talsatra.download.ChildState
     */
    public void setDownloadState(int downloadState) {
        // Stores the value as given with no masking or checks; copyTo passes the packed value
        // through here.
        this.downloadState = downloadState;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getCurrentLength() {
        return currentLength;
    }

    /**
     * Shifting right by 10 is floor division by 1024, so 1,500,000 bytes give 1464 KB; the int
     * cast keeps only the low 32 bits of that count.
     */
    public int getCurrentLengthKb() {
        return (int) (currentLength >> 10);
    }

    /**
     * Also refreshes curSize through AppUtils.formatSize, so assigning the field directly, as the
     * constructors do, leaves curSize unchanged.
     */
    public void setCurrentLength(long currentLength) {
        this.currentLength = currentLength;
        setCurSize(AppUtils.formatSize(currentLength, 1));
    }

    public long getContentLength() {
        return contentLength;
    }

    /**
     * Same byte-to-KB conversion as getCurrentLengthKb, applied to contentLength.
     */
    public int getContentLengthKb() {
        return (int) (contentLength >> 10);
    }

    /**
     * Keeps size in step with contentLength, as setCurrentLength does for curSize.
     */
    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
        setSize(AppUtils.formatSize(contentLength, 1));
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getStr1() {
        return str1;
    }

    public void setStr1(String str1) {
        this.str1 = str1;
    }

    public String getStr2() {
        return str2;
    }

    public void setStr2(String str2) {
        this.str2 = str2;
    }

    public String getStr3() {
        return str3;
    }

    public void setStr3(String str3) {
        this.str3 = str3;
    }

    public String getStr4() {
        return str4;
    }

    public void setStr4(String str4) {
        this.str4 = str4;
    }

    public String getStr5() {
        return str5;
    }

    public void setStr5(String str5) {
        this.str5 = str5;
    }

    public int getInt1() {
        return int1;
    }

    public void setInt1(int int1) {
        this.int1 = int1;
    }

    public int getInt2() {
        return int2;
    }

    public void setInt2(int int2) {
        this.int2 = int2;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        // Null or empty input is stored as is; otherwise each "//" match becomes "/", so "a//b"
        // becomes "a/b".
        this.path = TextUtils.isEmpty(path) ? path : path.replaceAll("//", "/");
    }

    public String getFileUid() {
        return fileUid;
    }

    public void setFileUid(String fileUid) {
        this.fileUid = fileUid;
    }

    /**
     * Rebuilds the key from the current fields on each call: fileType 3 with fileUid "a1" gives
     * "3_a1", and a null fileUid gives "3_null".
     */
    public String getUniqueKey() {
        uniqueKey = fileType + "_" + fileUid;
        return uniqueKey;
    }

    public String getStr6() {
        return str6;
    }

    public void setStr6(String str6) {
        this.str6 = str6;
    }

    public String getStr7() {
        return str7;
    }

    public void setStr7(String str7) {
        this.str7 = str7;
    }

    public String getStr8() {
        return str8;
    }

    public void setStr8(String str8) {
        this.str8 = str8;
    }

    public int getInt3() {
        return int3;
    }

    public void setInt3(int int3) {
        this.int3 = int3;
    }

    public int getInt4() {
        return int4;
    }

    public void setInt4(int int4) {
        this.int4 = int4;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null or empty input is kept; otherwise every non-breaking space (U+00A0) is removed
        // before trimming, so a non-breaking space followed by "Song " becomes "Song".
        this.name = TextUtils.isEmpty(name) ? name : name.replaceAll("\u00a0", "").trim();
    }

    /**
     * Builds a new bean through the full constructor, so unlike copyTo and the parcel it keeps
     * curSize, size and the cache fields; id is not passed and starts at 0. The new bean shares
     * the same String and enum references.
     */
    public MulitDownloadBean copy() {
        return new MulitDownloadBean(taskType, downloadUrl, filename, path, name, downloadState, createTime,
                currentLength, contentLength, fileType, fileUid, downloadType, str1, str2, str3, str4, str5, str6, str7,
                str8, int1, int2, int3, int4, int5, int6, speed, curSize, size, cacheInt1, cacheInt2, cacheStr1,
                cacheStr2, cacheLong1, fileFrom);
    }

    public int getCacheInt2() {
        return cacheInt2;
    }

    public void setCacheInt2(int cacheInt2) {
        this.cacheInt2 = cacheInt2;
    }

    public String getCacheStr2() {
        return cacheStr2;
    }

    public void setCacheStr2(String cacheStr2) {
        this.cacheStr2 = cacheStr2;
    }

    public String getCurSize() {
        return curSize;
    }

    public void setCurSize(String curSize) {
        this.curSize = curSize;
    }

    /**
     * When size is null or empty, as after unparcelling, rebuilds it from contentLength and stores
     * it through setSize.
     */
    public String getSize() {
        if (TextUtils.isEmpty(size)) {
            setSize(AppUtils.formatSize(getContentLength(), 1));
        }
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public DownloadType getDownloadType() {
        // Never returns null: a null field reads as nomal.
        return downloadType == null ? DownloadType.nomal : downloadType;
    }

    /**
     * A null field reads as nomal's code 1; writeToParcel relies on this.
     */
    public int getDownloadTypeCode() {
        return downloadType == null ? DownloadType.nomal.TYPE_CODE : downloadType.TYPE_CODE;
    }

    public void setDownloadTypeCode(int code) {
        this.downloadType = DownloadType.getType(code);
    }

    public void setDownloadType(DownloadType downloadType) {
        this.downloadType = downloadType;
    }

    public int getInt5() {
        return int5;
    }

    public void setInt5(int int5) {
        this.int5 = int5;
    }

    public int getInt6() {
        return int6;
    }

    public void setInt6(int int6) {
        this.int6 = int6;
    }

    public long getCacheLong1() {
        return cacheLong1;
    }

    public String getFileFrom() {
        return fileFrom;
    }

    public void setFileFrom(String fileFrom) {
        this.fileFrom = fileFrom;
    }

    /**
     * Assigns each argument straight to its field, so no setter logic runs: path and name are not
     * normalized, and curSize and size are kept as given rather than formatted from the lengths;
     * copy relies on this to reproduce values exactly.
     */
    public MulitDownloadBean(int taskType, String downloadUrl, String filename, String path, String name,
            int downloadState, long createTime, long currentLength, long contentLength, int fileType, String fileUid,
            DownloadType downloadType, String str1, String str2, String str3, String str4, String str5, String str6,
            String str7, String str8, int int1, int int2, int int3, int int4, int int5, int int6, int speed,
            String curSize, String size, int cacheInt1, int cacheInt2, String cacheStr1, String cacheStr2, long cacheLong1,
            String fileFrom) {
        super();
        this.taskType = taskType;
        this.downloadUrl = downloadUrl;
        this.filename = filename;
        this.path = path;
        this.name = name;
        this.downloadState = downloadState;
        this.createTime = createTime;
        this.currentLength = currentLength;
        this.contentLength = contentLength;
        this.fileType = fileType;
        this.fileUid = fileUid;
        this.downloadType = downloadType;
        this.str1 = str1;
        this.str2 = str2;
        this.str3 = str3;
        this.str4 = str4;
        this.str5 = str5;
        this.str6 = str6;
        this.str7 = str7;
        this.str8 = str8;
        this.int1 = int1;
        this.int2 = int2;
        this.int3 = int3;
        this.int4 = int4;
        this.int5 = int5;
        this.int6 = int6;
        this.speed = speed;
        this.curSize = curSize;
        this.size = size;
        this.cacheInt1 = cacheInt1;
        this.cacheInt2 = cacheInt2;
        this.cacheStr1 = cacheStr1;
        this.cacheStr2 = cacheStr2;
        this.cacheLong1 = cacheLong1;
        this.fileFrom = fileFrom;
    }

    /**
     * Leaves all fields at defaults: state 0 reads as STATE_INIT with no child flags, the null
     * downloadType reads as nomal, and the unique key is "0_null".
     */
    public MulitDownloadBean() {
		super();
	}
}
