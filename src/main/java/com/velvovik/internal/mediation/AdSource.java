package com.velvovik.internal.mediation;

import com.velvovik.mediation.core.MediationAdapterBase;

import org.json.JSONObject;

/**
 * An ad network as a source of units: its id, names, adapter and the adapter's config. The files
 * call the same things under several names.
 */
public interface AdSource {
    int getId();

    default int getSourceId() {
        return getId();
    }

    default int getPosition() {
        return getId();
    }

    String getName();

    default String networkName() {
        return getName();
    }

    default String getAdapterName() {
        return getName();
    }

    /**
     * Reads the version without creating the adapter, so an adapter not created yet gives
     * NoAdapter's version.
     */
    default String getAdapterVersion() {
        return resolve(false).getAdapterVersion();
    }

    /** The adapter, or NoAdapter when the network's adapter is not in the build. */
    MediationAdapterBase resolve(boolean create);

    default MediationAdapterBase getAdapter(boolean create) {
        return resolve(create);
    }

    default MediationAdapterBase obtainAdapter(boolean create) {
        return resolve(create);
    }

    /**
     * Never creates the adapter. Before creation this is NoAdapter's config.
     */
    default SourceConfig getConfig() {
        return resolve(false).config;
    }

    default SourceConfig getRequest() {
        return getConfig();
    }

    static AdSource fromJson(JSONObject json) {
        // A missing "net" key reads as -1, which is UNKNOWN's id.
        return MediationAdapterRegistry.getSource(json.optInt("net", -1));
    }
}
