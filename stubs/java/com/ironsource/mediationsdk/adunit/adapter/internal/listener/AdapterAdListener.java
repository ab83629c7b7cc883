// Stand-in for the ironSource / Unity LevelPlay custom adapter API (not served by any registry here): a
// plain replacement with only the members the project calls; the host (LevelPlay) calls the adapter.
package com.ironsource.mediationsdk.adunit.adapter.internal.listener;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

/** The host's listener of one custom adapter load. */
public interface AdapterAdListener {
    void onAdLoadSuccess();

    void onAdLoadFailed(AdapterErrorType errorType, int errorCode, String errorMessage);
}
