package com.dalrono.sideload

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun opensOnHome() {
        app.onNodeWithText("EzApk").assertIsDisplayed()
        app.onNodeWithText("No B.S. Just EZ").assertIsDisplayed()
        app.onNodeWithText("Browse files for APK / ZIP / XAPK").assertIsDisplayed()
        app.onNodeWithText("How do I use this app?").assertIsDisplayed()
        app.onNodeWithContentDescription("Settings").assertIsDisplayed()
        assert(app.activity.packageName == "com.testaduralabs.ezapk")
        assert(app.activity.getString(R.string.app_name) == "EzApk")
    }
}
