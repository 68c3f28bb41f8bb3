package cn.com.lorlatra.api

/**
 * Same as RetryingTransformer (base of UserGroupManager).
 */
open class BaseApi : RetryingTransformer()
