package cn.com.lorlatra.application

import android.app.Application
import android.content.Context
import cn.com.lorlatra.crash.CrashHandler
import com.blankj.utilcode.util.Utils
import org.xutils.x
import timber.log.Timber

/**
 * The Application. It holds the app-wide Context and does the start-up the rest of the code
 * relies on: xUtils (before any DAO opens the database), Timber logging and the crash handler.
 *
 * Every access form used in the code reaches the same instance: Kotlin `Yoren.getInstance()`,
 * `Yoren.context`, `Yoren.instance()`, `Yoren.appContext()`, `Yoren.getAppContext()`; Java
 * `Yoren.Companion.getInstance()` and `Yoren.INSTANCE` / `Yoren.app` / `Yoren.instance`, which are
 * the companion itself, so `.getContext()` works on each of them.
 */
class Yoren : Application() {

    override fun onCreate() {
        super.onCreate()
        current = this
        // utilcode's own provider does this on a Gradle build; its manifest is not merged here.
        Utils.init(this)
        x.Ext.init(this)
        // A test run creates one Application per test in the same process; plant only once.
        if (Timber.treeCount() == 0) {
            Timber.plant(Timber.DebugTree())
        }
        val crashHandler = CrashHandler.getInstance()
        crashHandler.setContext(this)
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    companion object {
        private var current: Yoren? = null

        @JvmField
        val INSTANCE: Companion = this

        @JvmField
        val app: Companion = this

        @JvmField
        val instance: Companion = this

        /** The Application, or null before it has been created. */
        fun getInstance(): Yoren? = current

        /** The Application as a Context; it fails if called before Application.onCreate. */
        val context: Context
            get() = current ?: throw IllegalStateException("Yoren has not been created yet")

        fun instance(): Context = context

        fun appContext(): Context = context

        fun getAppContext(): Context = context
    }
}
