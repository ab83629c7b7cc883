// Stand-in for the RuStore review SDK's factory.
package ru.rustore.sdk.review

import android.content.Context

object RuStoreReviewManagerFactory {
    fun create(context: Context): RuStoreReviewManager = RuStoreReviewManager(context.applicationContext)
}
