/*
 * Reads a whole response body as UTF-8 text and parses it with fastjson into the type given by the
 * factory.
 */
package cn.com.lorlatra.api.converter

import com.alibaba.fastjson.JSON
import java.io.IOException
import java.lang.reflect.Type
import okio.Okio
import okhttp3.ResponseBody
import retrofit2.Converter

class JsonResponseBodyConverter<T>(private val type: Type) : Converter<ResponseBody, T> {
    @Throws(IOException::class)
    override fun convert(value: ResponseBody): T {
        val bufferedSource = Okio.buffer(value.source())
        val json = bufferedSource.readUtf8()
        // Closing the buffered source also closes the response body's source.
        bufferedSource.close()
        return JSON.parseObject(json, type)
    }
}
