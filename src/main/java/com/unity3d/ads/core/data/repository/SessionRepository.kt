package com.unity3d.ads.core.data.repository

interface SessionRepository {
    /**
     * Returns the session's current token number and advances it.
     */
    fun getAndIncrementTokenNumber(): Int
}
