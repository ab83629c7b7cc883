/*
 * Wraps the RuStore review and in-app update SDKs around one application context. Construction
 * creates the review manager and starts fetching a ReviewInfo, which is cached in reviewInfo once
 * the request succeeds. initUpdater must run before completeUpdateRequested; it creates the update
 * manager and, when an update is available, registers a listener and starts the update flow. That
 * listener shows Toasts for progress and failure and, on completion, posts UpdateCompleted to
 * events for observers.
 */
package com.landalin.adverts

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager
import ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.review.RuStoreReviewManager
import ru.rustore.sdk.review.RuStoreReviewManagerFactory
import ru.rustore.sdk.review.model.ReviewInfo

class RuStoreSDK(context: Context) {

    /**
     * Only initUpdater sets this, so reading it earlier, as completeUpdateRequested does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ruStoreAppUpdateManager: RuStoreAppUpdateManager
    lateinit var reviewManager: RuStoreReviewManager
    /**
     * The application context is kept so the instance holds no Activity; the Toasts and the review
     * manager use it.
     */
    private val appContext: Context = context.applicationContext
    /**
     * This stays null until the review request succeeds, and once it is set, requestReviewFlow
     * skips the request.
     */
    var reviewInfo: ReviewInfo? = null
    /**
     * This is set by the first initReview call, and since init already makes that call, any later
     * call from outside returns at once.
     */
    private var isInitCalled = false

    enum class Event {
        UpdateCompleted,
    }

    private val eventsData: MutableLiveData<Event> = MutableLiveData<Event>()

    val events: LiveData<Event> = eventsData

    init {
        initReview(appContext)
    }

    private fun createReviewManager(context: Context) {
        reviewManager = RuStoreReviewManagerFactory.create(context)
    }

    private fun emitEvent() {
        Toast.makeText(appContext, "UPDATE: Обновление завершено", Toast.LENGTH_SHORT).show()
        // postValue lets the listener publish from any thread. LiveData keeps only the latest
        // value, so quick repeated posts may reach observers only once.
        eventsData.postValue(Event.UpdateCompleted)
    }

    private fun failedUpdate() {
        Toast.makeText(appContext, "UPDATE: Ошибка обновления приложения", Toast.LENGTH_SHORT)
            .show()
    }


    private val installStateUpdateListener = InstallStateUpdateListener { appUpdateState ->
        // 1 - загрузка завершена, 2 - идёт загрузка, 3 - ошибка
        when (appUpdateState.installStatus) {
            1 -> emitEvent() /* Проинформировать пользователя о завершении обновления */
            3 -> failedUpdate() /* Проинформировать пользователя об ошибке обновления приложения */
            2 -> {
                val total = appUpdateState.totalBytesToDownload
                val progress = appUpdateState.bytesDownloaded
                Toast.makeText(appContext, "Обновление...", Toast.LENGTH_SHORT).show()

            }

        }
    }

    private fun requestReviewFlow() {
        if (reviewInfo != null) {
            return
        }
        reviewManager.requestReviewFlow().addOnSuccessListener { reviewInfo ->
            this.reviewInfo = reviewInfo
            Log.e("ruStoreSDK: reviewInfo", reviewInfo.toString())
        }.addOnFailureListener { throwable ->
            Log.e("ruStoreSDK: throwable", throwable.toString())
        }
    }

     fun initReview(context: Context) {
        // The flag is set once the request has been started, not when it succeeds, so a failed
        // request is not retried through this method.
        if (isInitCalled) return
        Log.d("RuStoreSDK", "init is Called")
        createReviewManager(context)
        requestReviewFlow()
        isInitCalled = true
    }

    fun getUpdateAvailabilityStr(value: Int): String {
        // Maps update availability codes to log labels; any other value, such as 5, gives an empty
        // string.
        return when (value) {
            0 -> "UNKNOWN"
            1 -> "UPDATE_NOT_AVAILABLE"
            2 -> "UPDATE_AVAILABLE"
            else -> ""
        }
    }

    fun completeUpdateRequested() {
        val options = AppUpdateOptions.Builder().appUpdateType(2).build()
        ruStoreAppUpdateManager.completeUpdate(options)
            .addOnFailureListener { throwable -> Log.d("ruStoreSDK: Updater", "Throwable: $throwable") }
    }


    fun initUpdater(context: Context) {

        Log.e("ruStoreSDK: ", "initUpdater is CALLED")

        // Each call creates a new manager that replaces any previous one.
        ruStoreAppUpdateManager = RuStoreAppUpdateManagerFactory.create(context = context)

        ruStoreAppUpdateManager.getAppUpdateInfo().addOnSuccessListener { appUpdateInfo ->

                    Log.e(
                        "ruStoreSDK: appUpdateInfo.updateAvailability",
                        this.getUpdateAvailabilityStr(appUpdateInfo.updateAvailability)
                    )

                    // 2 - UPDATE_AVAILABLE
                    if (appUpdateInfo.updateAvailability == 2) {


                        // The listener is registered before the flow starts, so progress and
                        // completion states from that flow reach it.
                        ruStoreAppUpdateManager.registerListener(installStateUpdateListener)
                        ruStoreAppUpdateManager.startUpdateFlow(
                            appUpdateInfo,
                            AppUpdateOptions.Builder().build()
                        )
                            .addOnSuccessListener { resultCode ->
                                if (resultCode != null && resultCode == Activity.RESULT_CANCELED) {
                                    // This is reached only when the flow finishes with
                                    // RESULT_CANCELED; other result codes are not acted on.
                                    Log.e(
                                        "ruStoreSDK: ",
                                        "Пользователь отказался от скачивания"
                                    )
                                }
                            }
                            .addOnFailureListener { throwable ->
                                Log.e(
                                    "ruStoreSDK: ",
                                    "startUpdateFlow error",
                                    throwable
                                )
                            }
                    }
                }.addOnFailureListener { throwable ->
            Log.e("ruStoreSDK: ", "getAppUpdateInfo error", throwable)
        }
    }
}
