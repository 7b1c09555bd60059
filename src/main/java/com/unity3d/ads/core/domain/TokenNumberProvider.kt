/*
 * Something called like a function, provider(), that yields an Int token number.
 */
package com.unity3d.ads.core.domain

interface TokenNumberProvider {
    operator fun invoke(): Int
}
