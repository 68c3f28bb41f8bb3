/*
 * Retrofit converter factory that encodes every request body and parses every response body as
 * JSON with fastjson.
 */
package cn.com.lorlatra.api.converter

import java.lang.reflect.Type
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

class JsonConverterFactory : Converter.Factory() {

    companion object {
        fun create(): JsonConverterFactory {
            return JsonConverterFactory()
        }
    }

    /**
     * The parameter type and annotations are ignored, so a request body of any type is encoded as
     * JSON.
     */
    override fun requestBodyConverter(type: Type?, parameterAnnotations: Array<Annotation>?, methodAnnotations: Array<Annotation>?, retrofit: Retrofit?): Converter<*, RequestBody>? {
        return JsonRequestBodyConverter<Any>()
    }

    /**
     * The declared return type is passed on so that fastjson parses the body into that type.
     */
    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>?, retrofit: Retrofit?): Converter<ResponseBody, *>? {
        return JsonResponseBodyConverter<Any>(type)
    }
}
