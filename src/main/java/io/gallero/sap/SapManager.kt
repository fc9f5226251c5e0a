package io.gallero.sap

/**
 * Holds the state of the SDK licence. This code installs no licence, so it is never active.
 */
class SapManager {

    private val licenseActive = false

    fun isLicenseActive(): Boolean = licenseActive
}
