/*
 * Keeps the current region block code in shared preferences and reads per-region push settings
 * from the PushSetting table. The stay-time and distance readers look for the settings row whose
 * region code equals the stored code. getRegionBlockCode falls back to the first settings row when
 * no code has been saved.
 */
package cn.com.lorlatra.support;

import android.text.TextUtils;

import cn.com.lorlatra.api.AdManager;
import cn.com.lorlatra.application.Yoren;
import cn.com.lorlatra.dao.PushSettingDao;
import cn.com.lorlatra.db.dbmodel.PushSettingDbModel;
import cn.com.lorlatra.helper.SpUtil;

import java.util.List;

import timber.log.Timber;

import org.xutils.db.sqlite.WhereBuilder;

public class RegionUtils {

    public static void saveRegionBlockCode(String regionBlockCode) {
        // A null or empty code is ignored, so the code saved earlier stays and no ad fetch starts.
        if (!TextUtils.isEmpty(regionBlockCode)) {
            SpUtil.putString(Yoren.app.getContext(), ParamKeys.REGION_BLOCK_CODE, regionBlockCode);
            // Ads are fetched only after a non-empty code has been written.
            AdManager.Companion.getInstance().fetchAds();
        }

    }

    /**
     * 区域内每次的进店停留时长
     */
    public static double getStayTimeOfRegion() {
        String latestRegionBlockCode = SpUtil.getStringOrEmpty(Yoren.app.getContext(), ParamKeys.REGION_BLOCK_CODE);
        Timber.d("latestRegionBlockCode   %s", latestRegionBlockCode);

        WhereBuilder whereBuilder = WhereBuilder.b(ParamKeys.REGION_BLOCK_CODE,
                "=", SpUtil.getStringOrEmpty(Yoren.app.getContext(), ParamKeys.REGION_BLOCK_CODE));
        List<PushSettingDbModel> dbList = PushSettingDao.getInstance().findByWhere(whereBuilder);

        // If several rows match, only the first returned is used. -1 tells callers that no row
        // matched the stored code.
        if (dbList != null && dbList.size() > 0) {
            return dbList.get(0).getStayTime();
        }

        return -1;
    }

    /**
     * 区域内的停留时间判断距离
     */
    public static double getDistanceOfRegion() {
        String latestRegionBlockCode = SpUtil.getStringOrEmpty(Yoren.app.getContext(), ParamKeys.REGION_BLOCK_CODE);
        Timber.d("latestRegionBlockCode   %s", latestRegionBlockCode);

        WhereBuilder whereBuilder = WhereBuilder.b(ParamKeys.REGION_BLOCK_CODE,
                "=", SpUtil.getStringOrEmpty(Yoren.app.getContext(), ParamKeys.REGION_BLOCK_CODE));
        List<PushSettingDbModel> dbList = PushSettingDao.getInstance().findByWhere(whereBuilder);

        // Same lookup as getStayTimeOfRegion, returning the distance field, or -1 when no row
        // matches.
        if (dbList != null && dbList.size() > 0) {
            return dbList.get(0).getDistance();
        }

        return -1;
    }

    /**
     * 获取区域编码
     *
     * @return 区域编码
     */
    public static String getRegionBlockCode() {

        String latestRegionBlockCode = SpUtil.getStringOrEmpty(Yoren.app.getContext(), ParamKeys.REGION_BLOCK_CODE);
        Timber.d("latestRegionBlockCode: %s", latestRegionBlockCode);

        PushSettingDbModel dbModel = PushSettingDao.getInstance().findFirst();
        // A saved code wins over the database. The first settings row's code is used only when the
        // preference is empty and a row exists. If both are missing, the preference value is
        // returned as read.
        if (dbModel != null && TextUtils.isEmpty(latestRegionBlockCode)) {
            return dbModel.getRegionBlockCode();
        } else {
            return latestRegionBlockCode;
        }
    }
}
