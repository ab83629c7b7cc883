// Stand-in for the RuStore review SDK's manager: a review request for this app succeeds.
package ru.rustore.sdk.review

import android.content.Context
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.review.model.ReviewInfo

class RuStoreReviewManager internal constructor(private val context: Context) {
    fun requestReviewFlow(): Task<ReviewInfo> =
        Task<ReviewInfo>().apply { setResult(ReviewInfo(context.packageName)) }
}
