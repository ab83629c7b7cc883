// Stand-in for the RuStore update SDK's update options.
package ru.rustore.sdk.appupdate.model

class AppUpdateOptions private constructor() {
    class Builder {
        /**
         * Unlike the SDK, this stub drops the update type.
         */
        fun appUpdateType(type: Int): Builder = this
        fun build() = AppUpdateOptions()
    }
}
