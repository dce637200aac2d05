package com.dalrono.sideload.ui

import com.dalrono.sideload.parse.ParsedBundle
import java.io.File

/**
 * Defaults describe the idle home screen: nothing loaded, no error, install disabled.
 */
data class UiState(
    val page: Page = Page.HOME,
    val loading: Boolean = false,
    val error: String? = null,
    val sourceName: String? = null, // the encrypted file that could not be opened
    val bundle: ParsedBundle? = null,
    val canInstall: Boolean = false,
    val sourceFile: File? = null,
)
