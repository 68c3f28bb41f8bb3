package cn.com.lorlatra.model;

/**
 * Answer of the banner log and coupon push requests: {"code": 0, "message": "..."}.
 */
public class CommonRequestModel extends BaseResult {
}
