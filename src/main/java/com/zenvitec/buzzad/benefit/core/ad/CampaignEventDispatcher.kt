/*
 * Runs the ad and reward network calls for a campaign on a background coroutine scope and reports
 * each outcome to a caller-supplied listener. Every request method except requestImpression
 * launches one coroutine that calls its use case on the IO dispatcher, then switches to the main
 * dispatcher to call the listener once with success, a result or a failure built by
 * RewardErrorFactory. All launched work shares one scope, so a single onDestroy call cancels every
 * in-flight request. After that, any further launches on the cancelled scope do not run.
 */
package com.zenvitec.buzzad.benefit.core.ad

import com.zenvitec.buzzad.benefit.core.ad.domain.model.RewardRequest
import com.zenvitec.buzzad.benefit.core.ad.domain.model.RewardStatusCheckResponse
import com.zenvitec.buzzad.benefit.core.ad.domain.usecase.RequestConversionCheckUseCase
import com.zenvitec.buzzad.benefit.core.ad.domain.usecase.RequestDeferPostbackStatusUseCase
import com.zenvitec.buzzad.benefit.core.ad.domain.usecase.RequestDeferredReturnUseCase
import com.zenvitec.buzzad.benefit.core.ad.domain.usecase.RequestEventUrlUseCase
import com.zenvitec.buzzad.benefit.core.ad.domain.usecase.RequestLandingInfoUseCase
import com.zenvitec.buzzad.benefit.core.ad.domain.usecase.RequestRewardCheckStatusUseCase
import com.zenvitec.buzzad.benefit.core.ad.domain.usecase.RequestRewardEventUseCase
import com.zenvitec.buzzad.benefit.core.ad.domain.usecase.RequestRewardUseCase
import com.zenvitec.buzzad.benefit.core.ad.domain.usecase.RequestTaskCompletionUseCase
import com.zenvitec.buzzad.benefit.core.ad.reward.RewardErrorFactory

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CampaignEventDispatcher @Inject constructor(
    private val requestEventUrlUseCase: RequestEventUrlUseCase,
    private val requestRewardUseCase: RequestRewardUseCase,
    private val requestRewardEventUseCase: RequestRewardEventUseCase,
    private val requestConversionCheckUseCase: RequestConversionCheckUseCase,
    private val requestRewardStatusCheckUseCase: RequestRewardCheckStatusUseCase,
    private val requestLandingInfoUseCase: RequestLandingInfoUseCase,
    private val requestTaskCompletionUseCase: RequestTaskCompletionUseCase,
    private val requestDeferPostbackStatusUseCase: RequestDeferPostbackStatusUseCase,
    private val requestDeferredReturnUseCase: RequestDeferredReturnUseCase,
    private val rewardErrorFactory: RewardErrorFactory,
) {
    /**
     * A SupervisorJob is used so a failure in one request's coroutine does not cancel the others
     * sharing this scope. Being a var, it can be replaced, but onDestroy only cancels whatever
     * scope is assigned at the time it is called.
     */
    internal var coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {}

    /**
     * Cancels the scope, so pending requests stop and their listeners get no callback.
     */
    fun onDestroy() {
        coroutineScope.cancel()
    }

    fun requestConversionCheck(
        conversionCheckUrl: String,
        listener: EventRequestListener,
    ) {
        coroutineScope.launch {
            // Any Throwable from the use case, including Errors, is turned into onFailure.
            try {
                val conversionCheckResponse = requestConversionCheckUseCase.execute(
                    conversionCheckUrl = conversionCheckUrl,
                )
                withContext(Dispatchers.Main) {
                    // A false result is reported as a failure wrapping a message-less
                    // RuntimeException, so the listener cannot tell it apart from other
                    // unexplained errors by message.
                    if (conversionCheckResponse.result) {
                        listener.onSuccess()
                    } else {
                        listener.onFailure(
                            rewardErrorFactory.createWithThrowable(
                                RuntimeException()
                            )
                        )
                    }
                }
            } catch (exception: Throwable) {
                // If the coroutine was cancelled, switching to Main throws cancellation again, so
                // the listener is not reached in that case.
                withContext(Dispatchers.Main) {
                    listener.onFailure(
                        rewardErrorFactory.createWithThrowable(
                            exception
                        )
                    )
                }
            }
        }
    }

    /**
     * Passes the response's reward straight to onResult without checking it, so there is no
     * separate success branch here.
     */
    fun requestDeferStatus(statusCheckUrl: String, listener: DeferStatusListener) {
        coroutineScope.launch {
            try {
                val deferredPostbackStatusResponse = requestDeferPostbackStatusUseCase.execute(statusCheckUrl)
                withContext(Dispatchers.Main) {
                    listener.onResult(deferredPostbackStatusResponse.reward)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    listener.onFailure(rewardErrorFactory.createWithThrowable(exception))
                }
            }
        }
    }

    fun requestDeferredReturn(returnedUrl: String, listener: EventRequestListener) {
        coroutineScope.launch {
            try {
                val response = requestDeferredReturnUseCase.execute(returnedUrl)
                withContext(Dispatchers.Main) {
                    // isSuccessful covers the whole 2xx range. For example, a 404 reply becomes
                    // createWithStatusCode(404).
                    if (response.isSuccessful) {
                        listener.onSuccess()
                    } else {
                        listener.onFailure(rewardErrorFactory.createWithStatusCode(response.code()))
                    }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    listener.onFailure(rewardErrorFactory.createWithThrowable(exception))
                }
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread with no scope and no listener. Any exception from
     * the use case therefore reaches the caller directly, and onDestroy has no effect on it.
     */
    fun requestImpression(url: String) {
        requestEventUrlUseCase.execute(url)
    }

    fun requestLandingInfo(resolveUrl: String, listener: LandingInfoListener) {
        coroutineScope.launch {
            try {
                // The resolved landing info is handed to the listener unchanged on the main
                // thread.
                val landingInfoResponse = requestLandingInfoUseCase.execute(resolveUrl)
                withContext(Dispatchers.Main) {
                    listener.onSuccess(landingInfoResponse)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    listener.onFailure(rewardErrorFactory.createWithThrowable(exception))
                }
            }
        }
    }

    fun requestReward(rewardRequest: RewardRequest, listener: EventRequestListener) {
        coroutineScope.launch {
            try {
                val response = requestRewardUseCase.execute(rewardRequest)
                withContext(Dispatchers.Main) {
                    // Only exactly 200 counts as success, unlike the isSuccessful checks elsewhere
                    // in this class. For example, a 204 reply is passed to
                    // createWithStatusCode(204) and reported as a failure.
                    if (response.code() == 200) {
                        listener.onSuccess()
                    } else {
                        listener.onFailure(rewardErrorFactory.createWithStatusCode(response.code()))
                    }
                }
            } catch (exception: Throwable) {
                withContext(Dispatchers.Main) {
                    listener.onFailure(rewardErrorFactory.createWithThrowable(exception))
                }
            }
        }
    }

    fun requestRewardEvent(eventUrl: String, listener: EventRequestListener) {
        coroutineScope.launch {
            try {
                val response = requestRewardEventUseCase.execute(eventUrl)
                withContext(Dispatchers.Main) {
                    // Any 2xx status is success. Other codes are reported as failures, and the
                    // listener sees the code through the error factory.
                    if (response.isSuccessful) {
                        listener.onSuccess()
                    } else {
                        listener.onFailure(rewardErrorFactory.createWithStatusCode(response.code()))
                    }
                }
            } catch (exception: Throwable) {
                withContext(Dispatchers.Main) {
                    listener.onFailure(rewardErrorFactory.createWithThrowable(exception))
                }
            }
        }
    }

    fun requestRewardStatusCheck(rewardStatusCheckUrl: String, listener: EventRequestListener) {
        coroutineScope.launch {
            try {
                val rewardStatusCheckResponse = requestRewardStatusCheckUseCase.execute(rewardStatusCheckUrl)
                withContext(Dispatchers.Main) {
                    // Every status other than SUCCESS, including any pending-style value, goes to
                    // onFailure with a message-less RuntimeException.
                    if (rewardStatusCheckResponse.result == RewardStatusCheckResponse.RewardStatus.SUCCESS) {
                        listener.onSuccess()
                    } else {
                        listener.onFailure(rewardErrorFactory.createWithThrowable(RuntimeException()))
                    }
                }
            } catch (exception: Throwable) {
                withContext(Dispatchers.Main) {
                    listener.onFailure(rewardErrorFactory.createWithThrowable(exception))
                }
            }
        }
    }

    fun requestTaskCompletion(taskId: String, listener: EventRequestListener) {
        coroutineScope.launch {
            try {
                // The task id is passed as-is, and an empty id is not rejected here.
                val response = requestTaskCompletionUseCase.execute(taskId = taskId)
                withContext(Dispatchers.Main) {
                    // Same status handling as requestDeferredReturn: a non-2xx code is forwarded
                    // to createWithStatusCode. Cancellation is rethrown, while other exceptions
                    // become failures on the main thread.
                    if (response.isSuccessful) {
                        listener.onSuccess()
                    } else {
                        listener.onFailure(rewardErrorFactory.createWithStatusCode(response.code()))
                    }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    listener.onFailure(rewardErrorFactory.createWithThrowable(exception))
                }
            }
        }
    }
}
