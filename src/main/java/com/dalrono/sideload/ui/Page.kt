package com.dalrono.sideload.ui

/**
 * Screens UiState.page can hold; a new UiState starts at HOME.
 */
enum class Page {
    HOME,
    HELP,
    SETTINGS,
    PREVIEW,
    ENCRYPTED,
    PROGRESS,
}
