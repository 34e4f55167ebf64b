/*
 * Loads a lock-screen unit by id from the repository, either as a suspend call or in the
 * background with the result, any exception and completion handed to callbacks on the main thread.
 */
package com.zenvitec.lib.unit.domain

import com.zenvitec.buzzlib.logger.BuzzLog
import com.zenvitec.lib.unit.domain.model.Unit
import com.zenvitec.lib.unit.domain.model.settings.LockScreenSettings
import com.zenvitec.lib.unit.domain.repository.UnitRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.inject.Inject

class FetchLockScreenUnitUseCase @Inject constructor(
    private val unitRepository: UnitRepository
) {
    suspend fun execute(lockScreenUnitId: String): Unit<LockScreenSettings> {
        // The settings class is passed so the repository returns the unit typed with
        // LockScreenSettings.
        return unitRepository.fetchUnit<LockScreenSettings>(lockScreenUnitId, LockScreenSettings::class)
    }
    
    fun executeAsync(
        lockScreenUnitId: String,
        onSuccess: (Unit<LockScreenSettings>) -> kotlin.Unit,
        onError: (Throwable) -> kotlin.Unit,
        onFinally: Runnable,
    ) {
        // Each call creates a new scope that is not kept, so the launched job cannot be cancelled
        // from here.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val unit = execute(lockScreenUnitId)
                withContext(Dispatchers.Main) {
                    onSuccess(unit)
                }
            } catch (e: Exception) {
                // The exception is logged before it is passed to onError.
                BuzzLog.w(TAG, "Failure to load Unit", e)
                withContext(Dispatchers.Main) {
                    onError(e)
                }
            } finally {
                // Runs after either the success or the error path, so onFinally follows whichever
                // callback ran.
                withContext(Dispatchers.Main) {
                    onFinally.run()
                }
            }
        }
    }
    
    companion object {
        private const val TAG = "FetchLockScreenUnitUseCase"
    }
}
