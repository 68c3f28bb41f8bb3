package cn.com.lorlatra.api

import cn.com.lorlatra.api.converter.JsonConverterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * One OkHttp client shared by one Retrofit service per base URL. The services are cached, so
 * `ApiClient.getInstance().getService(url)`, `ApiClient.getService(url)` and
 * `ApiClient.createService(url)` answer the same object for the same URL.
 */
object ApiClient {

    private const val CONNECT_TIMEOUT_SECONDS = 15L
    private const val READ_TIMEOUT_SECONDS = 30L
    private const val WRITE_TIMEOUT_SECONDS = 30L

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build()
    }

    private val services = HashMap<String, ApiRequestsService>()

    @JvmStatic
    fun getInstance(): ApiClient = this

    /** The service for [baseUrl] (which must end with "/"), made on first use. */
    @JvmStatic
    fun getService(baseUrl: String): ApiRequestsService = synchronized(services) {
        services.getOrPut(baseUrl) {
            Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(JsonConverterFactory.create())
                    .build()
                    .create(ApiRequestsService::class.java)
        }
    }

    @JvmStatic
    fun createService(baseUrl: String): ApiRequestsService = getService(baseUrl)
}
