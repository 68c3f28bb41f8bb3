package cn.com.lorlatra.api

import cn.com.lorlatra.db.dbmodel.HotUpdateDbModel
import cn.com.lorlatra.model.AdModel
import cn.com.lorlatra.model.BaseResult
import cn.com.lorlatra.model.CheckH5Model
import cn.com.lorlatra.model.CommonRequestModel
import cn.com.lorlatra.model.InitDataModel
import cn.com.lorlatra.model.UserGroupModel
import io.reactivex.Flowable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The server requests. Paths are relative to the base URL given to ApiClient; each call names the
 * base its callers use. Answers are JSON.
 */
interface ApiRequestsService {

    /** Ads of a display type (base: app). */
    @GET("ad/list")
    fun getAds(@QueryMap params: Map<String, String>): Flowable<AdModel>

    /** One banner show/click event (base: access). */
    @FormUrlEncoded
    @POST("banner/log")
    fun uploadBannerLog(@FieldMap params: Map<String, String>): Flowable<CommonRequestModel>

    /** Asks the server to push the coupons of a shop (base: server). */
    @FormUrlEncoded
    @POST("coupon/push")
    fun getCouponPush(@Header("token") token: String?,
                      @FieldMap params: Map<String, String>): Flowable<CommonRequestModel>

    /** Where the H5 page lives and whether it is online (base: gateway, or server for other packages). */
    @GET("h5/check")
    fun checkH5Url(@QueryMap params: Map<String, String>): Flowable<CheckH5Model>

    /** Saved user locations, as a JSON array in the "data" field (base: access). */
    @FormUrlEncoded
    @POST("location/upload")
    fun uploadUserLocations(@FieldMap params: Map<String, String>): Flowable<BaseResult>

    /** One page view, route in the "url" field (base: access). */
    @FormUrlEncoded
    @POST("log/page")
    fun uploadPageLog(@FieldMap params: Map<String, String>): Flowable<BaseResult>

    /** Binds the push registration id ("deviceNum") to the device and user (base: server). */
    @FormUrlEncoded
    @POST("device/bind")
    fun bindDevice(@FieldMap params: Map<String, String>): Flowable<BaseResult>

    /** Push settings and app version info (base: server). */
    @GET("device/init")
    fun getInitData(@QueryMap params: Map<String, String>): Flowable<InitDataModel>

    /** Hot update check (base: app). */
    @GET("hotupdate/check")
    fun fetchHotUpdateInfo(@Query("deviceId") deviceId: String?,
                           @QueryMap params: Map<String, String>): Flowable<HotUpdateDbModel>

    /** Reports a failed hot update download or install (base: app). */
    @FormUrlEncoded
    @POST("hotupdate/report")
    fun reportHotUpdateBadNews(@Query("deviceId") deviceId: String?,
                               @FieldMap params: Map<String, String>): Flowable<BaseResult>

    /** The user's group; code 302 means the token is no longer valid (base: server). */
    @GET("user/group")
    fun fetchUserGroup(@Header("token") token: String?,
                       @QueryMap params: Map<String, String>): Flowable<UserGroupModel>
}
