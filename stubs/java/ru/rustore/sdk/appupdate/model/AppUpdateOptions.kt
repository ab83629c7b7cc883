// Stand-in for the RuStore update SDK's update options.
package ru.rustore.sdk.appupdate.model

class AppUpdateOptions private constructor(val appUpdateType: Int) {
    class Builder {
        private var type = 0
        fun appUpdateType(type: Int): Builder = apply { this.type = type }
        fun build() = AppUpdateOptions(type)
    }
}
