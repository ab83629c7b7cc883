// Stand-in for the ironSource / Unity LevelPlay custom adapter API (not served by any registry here): a
// plain replacement with only the members the project calls; the host (LevelPlay) calls the adapter.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public enum AdapterErrorType {
    ADAPTER_ERROR_TYPE_NO_FILL,
    ADAPTER_ERROR_TYPE_INTERNAL
}
