package net.doo.snap.lib.detector

/**
 * A page's proportions: the ratio is width / height.
 */
class PageAspectRatio(val width: Double, val height: Double)
