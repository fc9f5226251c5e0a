package net.doo.snap.c

import io.gallero.sap.SapManager

/**
 * Gives the one SapManager of the process.
 */
object SapSingleton {

    private val sapManager = SapManager()

    @JvmStatic
    fun getInstance(): SapManager = sapManager
}
