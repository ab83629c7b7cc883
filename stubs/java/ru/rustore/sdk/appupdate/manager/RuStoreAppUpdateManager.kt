// Stand-in for the RuStore update SDK's manager. This store has no newer build of any app, so the
// update info says "no update" and a flow or install asked for anyway fails.
package ru.rustore.sdk.appupdate.manager

import android.content.Context
import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.core.tasks.Task

class RuStoreAppUpdateManager internal constructor(private val context: Context) {
    fun getAppUpdateInfo(): Task<AppUpdateInfo> =
        Task<AppUpdateInfo>().apply { setResult(AppUpdateInfo(UPDATE_NOT_AVAILABLE)) }

    /** No install ever runs here, so a listener has no state to be told of. */
    fun registerListener(listener: InstallStateUpdateListener) {
    }

    fun startUpdateFlow(info: AppUpdateInfo, options: AppUpdateOptions): Task<Int> = noUpdate(info.updateAvailability)

    fun completeUpdate(options: AppUpdateOptions): Task<Unit> = noUpdate(UPDATE_NOT_AVAILABLE)

    private fun <T> noUpdate(availability: Int): Task<T> = Task<T>().apply {
        setException(IllegalStateException("no update of ${context.packageName} to install (availability $availability)"))
    }

    private companion object {
        const val UPDATE_NOT_AVAILABLE = 1
    }
}
