package com.mbridge.msdk.config.dynamic.binddata.wrapper;

/**
 * Stand-in for the bound-data context of the Mintegral (MBridge) ads SDK, which no registry here
 * serves. Expression nodes only hand it on.
 */
public class BindDataContext {
}
