package cn.com.lorlatra.downservice.db;

import cn.com.lorlatra.downservice.bean.ThreadInfo;

import java.util.List;

/**
 * Stores download progress records. Lookups go by version string. Deletion can go by record or by
 * URL.
 */
public interface ThreadInfoDao {
    /**
     * 添加信息
     *
     * @param info 信息
     */
    void insert(ThreadInfo info);

    /**
     * 删除指定信息
     *
     * @param info 信息
     */
    void delete(ThreadInfo info);

    /**
     * 更新数据库中的下载信息
     *
     * @param threadInfo 线程信息
     */
    void update(ThreadInfo threadInfo);

    /**
     * 根据url删除
     *
     * @param url 下载链接
     */
    void deleteByUrl(String url);

    /**
     * 根据版本号查询下载信息
     *
     * @param nowVersion 版本号
     * @return 下载信息
     */
    List<ThreadInfo> findByVersion(String nowVersion);

    /**
     * 判断数据是否存在
     *
     * @param nowVersion 版本
     * @param threadId   线程id
     * @return 存在与否
     */
    boolean exists(String nowVersion, int threadId);
}
