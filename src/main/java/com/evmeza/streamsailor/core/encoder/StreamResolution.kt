/*
 * Preset stream sizes with default video bitrates. Orientation-aware dimensions come from taking
 * the max and min of width and height.
 */
package com.evmeza.streamsailor.core.encoder

/**
 * Pre-defined stream resolution options.
 */
enum class StreamResolution(
    val displayName: String,
    val width: Int,
    val height: Int,
    val defaultBitrateBps: Int
) {
    RES_8K("8K (7680x4320)", 7680, 4320, 35000000),
    RES_4K("4K (3840x2160)", 3840, 2160, 20000000),
    RES_1080P("1080p (1920x1080)", 1920, 1080, 8000000),
    RES_720P("720p (1280x720)", 1280, 720, 4000000);

    /**
     * Calculates the effective dimensions for the given orientation.
     * Defaults assume Landscape (width is greater than height).
     */
    fun getEffectiveWidth(isLandscape: Boolean): Int {
        // Using max/min keeps results right whatever order a preset stores its sides in, e.g.
        // RES_1080P portrait gives width 1080.
        return if (isLandscape) maxOf(width, height) else minOf(width, height)
    }

    fun getEffectiveHeight(isLandscape: Boolean): Int {
        return if (isLandscape) minOf(width, height) else maxOf(width, height)
    }

    fun getEffectiveDisplayName(isLandscape: Boolean): String {
        val w = getEffectiveWidth(isLandscape)
        val h = getEffectiveHeight(isLandscape)
        // The prefix is rebuilt so the label shows the orientation-adjusted size, e.g. RES_720P
        // portrait gives "720p (720x1280)".
        val namePrefix = when (this) {
            RES_8K -> "8K"
            RES_4K -> "4K"
            RES_1080P -> "1080p"
            RES_720P -> "720p"
        }
        return "$namePrefix (${w}x$h)"
    }
}
