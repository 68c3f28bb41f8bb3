package cn.com.lorlatra.api.converter

import com.alibaba.fastjson.JSON
import java.io.IOException
import java.lang.reflect.Type
import k.p
import okhttp3.ResponseBody
import retrofit2.Converter

class JsonResponseBodyConverter<T>(private val type: Type) : Converter<ResponseBody, T> {
    @Throws(IOException::class)
    override fun convert(value: ResponseBody): T {
        val bufferedSource = p.a(value.source())
        val json = bufferedSource.s()
        bufferedSource.close()
        return JSON.parseObject(json, type)
    }
}
