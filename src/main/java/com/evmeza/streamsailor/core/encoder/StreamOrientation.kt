/*
 * Orientation choices for the stream, each paired with a label for display.
 */
package com.evmeza.streamsailor.core.encoder

/**
 * Stream orientation mode.
 */
enum class StreamOrientation(val displayName: String) {
    AUTO("Auto (Follows Device)"),
    LANDSCAPE("Landscape (16:9 Gaming)"),
    PORTRAIT("Portrait (9:16 Vertical / Shorts)")
}
