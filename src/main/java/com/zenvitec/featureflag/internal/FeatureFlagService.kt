/*
 * Evaluates every FeatureFlag once against the remote API, caches each parsed result, and uses the
 * flag's default whenever a fetch or parse fails. Typed getters then read from that cache.
 * initialize publishes a CompletableDeferred before fetching, and every reader awaits it, so a
 * read made after initialization has started sees the finished cache. A read made before
 * initialize is ever called does not wait and gets the default. A Mutex with a double check makes
 * concurrent initialize calls share one evaluation run.
 */
package com.zenvitec.featureflag.internal

import com.zenvitec.buzzlib.logger.BuzzLog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

internal class FeatureFlagService(private val apiClient: FeatureFlagApiClient) {
    /**
     * Filled only by initialize and keyed by flag; a missing entry reads as the flag's default.
     */
    private val flagCache = ConcurrentHashMap<FeatureFlag, FlagValue>()

    /**
     * Volatile so the lock-free fast path and the readers see the deferred as soon as another
     * coroutine sets it.
     */
    @Volatile
    private var initDeferred: CompletableDeferred<Unit>? = null
    private val initMutex = Mutex()

    suspend fun initialize() {
        // Fast path: initialization already started, wait for it to finish
        initDeferred?.let {
            it.await()
            return
        }

        initMutex.withLock {
            // Double-check inside lock
            initDeferred?.let {
                it.await()
                return
            }

            val deferred = CompletableDeferred<Unit>()
            // Set before any fetch starts so that readers arriving mid-run wait, rather than
            // snapshot a partly filled cache.
            initDeferred = deferred
            try {
                // coroutineScope returns only after all async children finish, and each child
                // catches its own non-cancellation errors, so one failed flag never aborts the
                // others.
                coroutineScope {
                    FeatureFlag.entries
                        .map { flag ->
                            async {
                                try {
                                    val response =
                                        apiClient.eval(
                                            key = flag.key,
                                            type = flag.flagType.queryValue,
                                            defaultValue = flag.defaultValue.toQueryString(),
                                        )
                                    val value = parseValue(flag, response)
                                    flagCache[flag] = value
                                    BuzzLog.d("FeatureFlagService", "eval ${flag.key} success: $value")
                                } catch (e: Exception) {
                                    // Cancellation must propagate so the scope can unwind; every
                                    // other error stores the default.
                                    if (e is CancellationException) throw e
                                    flagCache[flag] = flag.defaultValue
                                    BuzzLog.e(
                                        "FeatureFlagService",
                                        "eval ${flag.key} error: ${e.message}, using default",
                                        e,
                                    )
                                }
                            }
                        }.awaitAll()
                }
            } finally {
                // Always signal completion so getter callers don't block indefinitely
                deferred.complete(Unit)
            }
        }
    }

    internal suspend fun getBoolean(flag: FeatureFlag): Boolean =
        when (val value = resolveFlag(flag)) {
            is FlagValue.BooleanValue -> value.value
            else -> (flag.defaultValue as FlagValue.BooleanValue).value
        }

    internal suspend fun getString(flag: FeatureFlag): String =
        when (val value = resolveFlag(flag)) {
            is FlagValue.StringValue -> value.value ?: (flag.defaultValue as FlagValue.StringValue).value
            else -> (flag.defaultValue as FlagValue.StringValue).value
        }

    internal suspend fun getInteger(flag: FeatureFlag): Int =
        when (val value = resolveFlag(flag)) {
            is FlagValue.IntegerValue -> value.value
            else -> (flag.defaultValue as FlagValue.IntegerValue).value
        }

    private suspend fun resolveFlag(flag: FeatureFlag): FlagValue {
        // Wait for initialization to complete if not yet done
        initDeferred?.await()
        return flagCache[flag] ?: flag.defaultValue
    }

    internal suspend fun getExperimentsFromCache(): Map<String, String> {
        // Wait for initialization to complete before snapshotting cache
        initDeferred?.await()
        // Only cached flags appear, so this map is empty if initialize was never called.
        return flagCache.entries.associate { (flag, value) ->
            flag.key to value.toQueryString()
        }
    }

    private fun parseValue(
        flag: FeatureFlag,
        response: FeatureFlagEvalDto,
    ): FlagValue {
        // A missing value or type uses the default without logging.
        val jsonValue = response.value ?: return flag.defaultValue
        val returnedType = response.flagType ?: return flag.defaultValue
        return try {
            // Dispatches on the type the server reports, not on flag.flagType. For example, a
            // boolean flag answered with STRING's query value caches a StringValue, and getBoolean
            // then returns the default.
            when (returnedType) {
                FlagType.STRING.queryValue -> FlagValue.StringValue(jsonValue.asString)
                FlagType.INTEGER.queryValue -> FlagValue.IntegerValue(jsonValue.asInt)
                FlagType.BOOLEAN.queryValue -> FlagValue.BooleanValue(jsonValue.asBoolean)
                else -> flag.defaultValue
            }
        } catch (e: Exception) {
            // Value could not be coerced to the returned type; fall back to the default
            BuzzLog.e(
                "FeatureFlagService",
                "parseValue ${flag.key} type mismatch: expected=$returnedType, value=$jsonValue",
                e,
            )
            flag.defaultValue
        }
    }

    companion object
}
