package com.dalrono.sideload.icons

import android.graphics.Path

/**
 * Placeholder art for the settings button: plain shapes in a 24-unit box from 0,0, stroked by HomeScreen.
 * The ring stands for the gear and the dot for its hub.
 */
object EzGear {
    fun path(): Path = Path().apply { addCircle(12f, 12f, 8f, Path.Direction.CW) }

    fun marker(): Path = Path().apply { addCircle(12f, 12f, 2.5f, Path.Direction.CW) }
}
