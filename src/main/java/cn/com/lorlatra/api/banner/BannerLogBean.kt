package cn.com.lorlatra.api.banner

/**
 *Description: 收集banner点击事件
 **/

data class BannerLogBean(var bannerId:String,
                         var type:String,
                         var statType:String,
                         var route:String
)
