/*
 * Loads shop data from a bundled raw JSON resource into the shop table and queries that table.
 * loadShopsAsync reads the resource on a new thread through readShopJson and hands the text to
 * saveShops, which parses it into ShopDbModel rows, saves or updates them and sets the
 * FIRST_SAVE_SHOP flag. The queries filter by city text, by open status and date window together
 * with the region code from RegionUtils, or take the first row ordered by updateDateStr. Failures
 * go to reportStaticException and are not thrown.
 */
package cn.com.lorlatra.support;

import android.text.TextUtils;

import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.R;
import cn.com.lorlatra.application.Yoren;
import cn.com.lorlatra.dao.ShopDao;
import cn.com.lorlatra.db.dbmodel.ShopDbModel;
import cn.com.lorlatra.helper.SpUtil;

import com.alibaba.fastjson.JSON;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

import timber.log.Timber;

import org.xutils.db.sqlite.WhereBuilder;

public class ShopHelper extends BaseHelper {

    public static ShopDbModel findShopByCity(String city) {
        Timber.d("city: %s", city);
        // The city is wrapped in % on both sides, so it matches as a substring of either column,
        // and the first matching shop is returned.
        WhereBuilder whereBuilder = WhereBuilder.b(ParamKeys.PROVINCE_DISTRICT, "LIKE", "%" + city + "%")
                .or(ParamKeys.ADDRESS, "LIKE", "%" + city + "%");
        return ShopDao.getInstance().findFirst(whereBuilder);
    }

    private static void saveShops(String json) {
        try {
            ShopDao dao = ShopDao.getInstance();
            List<ShopDbModel> shops = JSON.parseArray(json, ShopDbModel.class);
            // The flag is set only when at least one shop was parsed and saved, so an empty array
            // writes nothing.
            if (shops.size() > 0) {
                Timber.d("shops.size: %s", shops.size());
                dao.saveOrUpdateAll(shops);
                Timber.d("");
                SpUtil.putBoolean(Yoren.app.getContext(), "FIRST_SAVE_SHOP", true);
            }
        } catch (Exception e) {
            // Parse or database errors are reported and swallowed, and FIRST_SAVE_SHOP is left
            // unset.
            reportStaticException(Yoren.app.getContext(), e);
        }
    }

    /**
     * 查询全部开封中的店铺
     *
     * @return 店铺列表
     */
    public static List<ShopDbModel> queryOpenShops() {
        long currentTimeMillis = System.currentTimeMillis();

        // One timestamp serves both strict bounds, so a shop counts as open only if openDate < now
        // < endDate at the same instant.
        WhereBuilder builder = WhereBuilder.b("delFlg", "!=", 1)
                .and("businessStatus", "=", 0)
                .and("publishFlg", "=", 0)
                .and("openDate", "<", currentTimeMillis)
                .and("endDate", ">", currentTimeMillis);

        String regionBlockCode = RegionUtils.getRegionBlockCode();
        // The region filter is added only when a code is known, otherwise open shops from every
        // region are returned.
        if (!TextUtils.isEmpty(regionBlockCode)) {
            builder.and(ParamKeys.REGION_BLOCK_CODE, "=", regionBlockCode);
        }

        List<ShopDbModel> shopsOpen = ShopDao.getInstance().findByWhere(builder);
        // Returns null rather than an empty list when nothing matches, so callers must check for
        // null.
        if (shopsOpen != null && shopsOpen.size() > 0) {
            Timber.d("size: %s", shopsOpen.size());
            return shopsOpen;
        } else {
            return null;
        }
    }

    public static String getLatestUpdateDate() {
        ShopDao dao = ShopDao.getInstance();
        ShopDbModel latestShop = dao.findFirstOrdered(ShopDbModel.COLUMN.updateDateStr, true);
        if (latestShop != null) {
            Timber.d(latestShop.getUpdateDateStr());
            return latestShop.getUpdateDateStr();
        }

        return null;
    }

    private static String readShopJson() {
        InputStream is = null;
        BufferedSource source = null;
        try {
            is = Yoren.app.getContext().getResources().openRawResource(R.raw.shop);
            source = Okio.buffer(Okio.source(is));
            // Reads available() bytes from the resource in one call and decodes them as UTF-8.
            return source.readByteString(is.available()).utf8();
        } catch (Exception e) {
            reportStaticException(Yoren.app.getContext(), e);
        } finally {
            try {
                if (is != null) is.close();
                if (source != null) source.close();
            } catch (Exception e) {
                reportStaticException(Yoren.app.getContext(), e);
            }
        }

        // Reached only after a failure, and loadShopsAsync turns this null into an error.
        return null;
    }

    public static void loadShopsAsync() {
        // subscribeOn(newThread) runs the resource read, and with no observeOn also saveShops, off
        // the caller's thread. A missing resource becomes onError, which is wrapped in an
        // Exception and reported.
        Flowable.create((FlowableEmitter<String> emitter) -> {
            String shopJson = readShopJson();
            if (shopJson != null) {
                emitter.onNext(shopJson);
            } else {
                emitter.onError(new Throwable("没有店铺数据……"));
            }

        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.newThread())
                .subscribe(shopJson -> saveShops(shopJson),
                        throwable -> reportStaticException(Yoren.app.getContext(), new Exception(throwable)));
    }
}
