package com.talrono.judo3ds2.security

/**
 * Key algorithms of the directory servers; each name is a KeyFactory algorithm.
 */
enum class Algorithm {
    /**
     * Renaming a constant changes the KeyFactory algorithm requested.
     */
    RSA,
    EC
}
