// Stand-in for the RuStore review SDK's review info: what a review request hands back.
package ru.rustore.sdk.review.model

class ReviewInfo(val packageName: String) {
    override fun toString() = "ReviewInfo(packageName=$packageName)"
}
