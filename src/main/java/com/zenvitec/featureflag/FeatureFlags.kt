/*
 * Public facade over the feature flag service, which is built from the given Retrofit instance
 * only on first access. Each getter reads one flag, or the cached experiments, through that
 * service. Only the refresh display state falls back to a default value when the read fails.
 */
package com.zenvitec.featureflag

import com.zenvitec.featureflag.internal.FeatureFlag
import com.zenvitec.featureflag.internal.FeatureFlagApiClient
import com.zenvitec.featureflag.internal.FeatureFlagService

import java.util.concurrent.CancellationException

import retrofit2.Retrofit

public class FeatureFlags internal constructor(
    retrofit: Retrofit,
) {
    private val service: FeatureFlagService by lazy { FeatureFlagService(FeatureFlagApiClient(retrofit)) }

    public suspend fun initialize() {
        service.initialize()
    }

    public suspend fun getTargetFillAbtestUniversal(): Int {
        return service.getInteger(FeatureFlag.TARGET_FILL_COUNT)
    }

    public suspend fun getVastDelayedImpSec(): Int {
        return service.getInteger(FeatureFlag.VAST_DELAYED_IMP_SEC)
    }

    public suspend fun getExperiments(): Map<String, String> {
        return service.getExperimentsFromCache()
    }

    public suspend fun getRefreshDisplayState(): RefreshDisplayState {
        return try {
            val value = service.getString(FeatureFlag.REFRESH_DISPLAY_STATE)
            RefreshDisplayState.fromString(value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RefreshDisplayState.DEFAULT
        }
    }
}
