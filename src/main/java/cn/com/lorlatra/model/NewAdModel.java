package cn.com.lorlatra.model;

import cn.com.lorlatra.db.dbmodel.AdDbModel;

import java.util.List;

/**
 * The card ads of a region and their image addresses, in the same order.
 */
public class NewAdModel {

    private final List<AdDbModel> adModels;
    private final List<String> adImgUrls;

    public NewAdModel(List<AdDbModel> adModels, List<String> adImgUrls) {
        this.adModels = adModels;
        this.adImgUrls = adImgUrls;
    }

    public List<AdDbModel> getAdModels() {
        return adModels;
    }

    public List<String> getAdImgUrls() {
        return adImgUrls;
    }
}
