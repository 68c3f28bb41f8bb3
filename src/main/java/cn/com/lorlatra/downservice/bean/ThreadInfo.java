/*
 * One row of the thread_info table. It covers a byte range of the file at url for the version
 * nowVersion, together with how many bytes of that range are done. The no-argument constructor
 * serves rows read back from the table, and the four-argument one new ranges.
 */
package cn.com.lorlatra.downservice.bean;

/**
 * 一个下载线程负责的区间及其进度，存于 thread_info 表
 */
public class ThreadInfo {

    private String nowVersion;
    private String url;
    private int start;
    private int end;
    /**
     * 本区间已下载的字节数
     */
    private int progress;

    public ThreadInfo() {
    }

    /**
     * progress starts at 0 for a new range.
     */
    public ThreadInfo(String nowVersion, String url, int start, int end) {
        this.nowVersion = nowVersion;
        this.url = url;
        this.start = start;
        this.end = end;
    }

    public String getNowVersion() {
        return nowVersion;
    }

    public void setNowVersion(String nowVersion) {
        this.nowVersion = nowVersion;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * This counts bytes within the range, unlike FileInfo's progress, which runs from 0 to 100.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public String toString() {
        return "ThreadInfo{" +
                "nowVersion='" + nowVersion + '\'' +
                ", url='" + url + '\'' +
                ", start=" + start +
                ", end=" + end +
                ", progress=" + progress +
                '}';
    }
}
