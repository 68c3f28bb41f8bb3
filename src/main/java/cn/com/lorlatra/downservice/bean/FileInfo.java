/*
 * Describes one hot-update file for DownService. id, url, version and fileName are fixed when the
 * object is built. length, progress and md5 start empty and are filled later through the setters.
 */
package cn.com.lorlatra.downservice.bean;

import java.io.Serializable;

/**
 * 下载文件的信息，随 Intent 的 "fileInfo" 传递
 */
public class FileInfo implements Serializable {

    private int id;
    private String url;
    /**
     * 热更新包的版本号
     */
    private String version;
    private String fileName;
    /**
     * 文件总字节数，开始分段下载前由 DownService 取得
     */
    private int length;
    /**
     * 下载进度，0 到 100
     */
    private int progress;
    private String md5;

    /**
     * length, progress and md5 keep their defaults (0, 0, null) until set.
     */
    public FileInfo(int id, String url, String version, String fileName) {
        this.id = id;
        this.url = url;
        this.version = version;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLength() {
        return length;
    }

    /**
     * DownService calls this only after reading a positive Content-Length, because the download
     * parts are cut from it.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * version is printed under the label "nv", so look for that name in the logs.
     */
    @Override
    public String toString() {
        return "FileInfo{" +
                "id=" + id +
                ", url='" + url + '\'' +
                ", nv='" + version + '\'' +
                ", fileName='" + fileName + '\'' +
                ", length=" + length +
                ", progress=" + progress +
                ", md5='" + md5 + '\'' +
                '}';
    }
}
