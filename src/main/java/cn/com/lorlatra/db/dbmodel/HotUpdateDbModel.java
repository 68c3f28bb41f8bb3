/*
 * Holds one stored update record for xUtils, with each field bound by @Column to a same-named
 * column of table HotUpdateDbModel and reached only through plain getters and setters that do no
 * checking.
 */
package cn.com.lorlatra.db.dbmodel;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 热更新信息
 */
@Table(name = "HotUpdateDbModel")
public class HotUpdateDbModel {
    /**
     * The key is supplied by the caller (autoGen = false), so a record saved without calling setId
     * uses key 0.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private int id;
    @Column(name = "code")
    private int code;
    @Column(name = "message")
    private String message;
    /**
     * nv and nvmd5 sit side by side as text; this class does no checking between them and only
     * carries what the caller set.
     */
    @Column(name = "nv")
    private String nv;
    @Column(name = "nvmd5")
    private String nvmd5;
    /**
     * The a_ and d_ groups each pair a url, an md5 and a size; the sizes are text, so comparing
     * them with the long maxSize needs a parse, which happens outside this class.
     */
    @Column(name = "a_url")
    private String a_url;
    @Column(name = "a_md5")
    private String a_md5;
    @Column(name = "a_size")
    private String a_size;
    @Column(name = "d_url")
    private String d_url;
    @Column(name = "d_md5")
    private String d_md5;
    @Column(name = "d_size")
    private String d_size;
    /**
     * force is an int code with no range check; if never set it reads 0.
     */
    @Column(name = "force")
    private int force;
    @Column(name = "maxSize")
    private long maxSize;

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNv() {
        return nv;
    }

    public void setNv(String nv) {
        this.nv = nv;
    }

    public String getNvmd5() {
        return nvmd5;
    }

    public void setNvmd5(String nvmd5) {
        this.nvmd5 = nvmd5;
    }

    public String getA_url() {
        return a_url;
    }

    public void setA_url(String a_url) {
        this.a_url = a_url;
    }

    public String getA_md5() {
        return a_md5;
    }

    public void setA_md5(String a_md5) {
        this.a_md5 = a_md5;
    }

    public String getA_size() {
        return a_size;
    }

    public void setA_size(String a_size) {
        this.a_size = a_size;
    }

    public String getD_url() {
        return d_url;
    }

    public void setD_url(String d_url) {
        this.d_url = d_url;
    }

    public String getD_md5() {
        return d_md5;
    }

    public void setD_md5(String d_md5) {
        this.d_md5 = d_md5;
    }

    public String getD_size() {
        return d_size;
    }

    public void setD_size(String d_size) {
        this.d_size = d_size;
    }

    public int getForce() {
        return force;
    }

    public void setForce(int force) {
        this.force = force;
    }

    @Override
    public String toString() {
        // Lists every column on one line for logs, quoting text values and printing null for ones
        // never set.
        return "HotUpdateDbModel{" +
                "id=" + id +
                ", code=" + code +
                ", message='" + message + '\'' +
                ", nv='" + nv + '\'' +
                ", nvmd5='" + nvmd5 + '\'' +
                ", a_url='" + a_url + '\'' +
                ", a_md5='" + a_md5 + '\'' +
                ", a_size='" + a_size + '\'' +
                ", d_url='" + d_url + '\'' +
                ", d_md5='" + d_md5 + '\'' +
                ", d_size='" + d_size + '\'' +
                ", force=" + force +
                ", maxSize=" + maxSize +
                '}';
    }
}
