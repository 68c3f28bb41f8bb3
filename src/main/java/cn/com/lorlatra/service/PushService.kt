package cn.com.lorlatra.service

import cn.jpush.android.service.JCommonService

/**
* 极光推送核心服务
*/
class PushService : JCommonService()
