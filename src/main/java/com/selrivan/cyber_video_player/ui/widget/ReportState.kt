/*
 * Immutable holder of the visibility flags for two sheets and a toast, plus the toast's text.
 */
package com.selrivan.cyber_video_player.ui.widget

/**
 * Every flag defaults to false, so the no-argument instance has all three off.
 */
data class ReportState(
    val showMenuSheet: Boolean = false,
    val showReportSheet: Boolean = false,
    val showToast: Boolean = false,
    val toastMessage: String = ""
)
