package cn.com.lorlatra.model;

/**
 * Answer of the user group request: {"code": 0, "message": "..."}; code 302 means the login token
 * is no longer valid.
 */
public class UserGroupModel extends BaseResult {
}
