package com.unity3d.ads.core.data.repository

import java.util.concurrent.atomic.AtomicInteger

/*
 * The session's state, kept in memory for as long as the app runs.
 */
class AndroidSessionRepository : SessionRepository {
    private val tokenNumber = AtomicInteger()

    override fun getAndIncrementTokenNumber(): Int = tokenNumber.getAndIncrement()
}
