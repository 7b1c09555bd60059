package com.unity3d.ads.core.domain

import com.unity3d.ads.core.data.repository.SessionRepository

class CommonTokenNumberProvider(sessionRepository: SessionRepository) : TokenNumberProvider {
    // Resolved once, on first use, from the session repository
    private val number: Int by lazy { sessionRepository.getAndIncrementTokenNumber() }
    /**
     * Repeated calls return the same number; only the first advances the repository counter.
     */
    override operator fun invoke(): Int = number
}
