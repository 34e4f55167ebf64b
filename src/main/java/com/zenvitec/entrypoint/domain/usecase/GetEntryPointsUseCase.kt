/*
 * Exposes one suspend call that fetches the entry point container from the injected repository and
 * returns its Result unchanged.
 */
package com.zenvitec.entrypoint.domain.usecase

import com.zenvitec.entrypoint.domain.model.EntryPointContainer
import com.zenvitec.entrypoint.domain.repository.EntryPointRepository

import javax.inject.Inject

internal class GetEntryPointsUseCase @Inject constructor(
    private val repository: EntryPointRepository,
) {
    suspend operator fun invoke(): Result<EntryPointContainer> = repository.getEntryPoints()
}
