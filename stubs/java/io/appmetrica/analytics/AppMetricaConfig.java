// Stand-in for the AppMetrica analytics SDK (not served by any registry here): the configuration
// that AppMetrica.activate takes, with only the members the project calls.
package io.appmetrica.analytics;

public class AppMetricaConfig {
    private AppMetricaConfig() {
    }

    /**
     * Unlike the SDK, this stub drops the API key.
     */
    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static class Builder {
        Builder() {
        }

        public AppMetricaConfig build() {
            return new AppMetricaConfig();
        }
    }
}
