package com.platform.devicesync.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactPillContentTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Order 0 registers ComponentActivity with the package manager before the compose rule (order
     * 1) launches it to host the content.
     */
    @get:Rule(order = 0) val registerHost = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun missedBadgeCapsAtNinePlus() {
        val label = app.getString(ContactRole.MAMA.labelRes)
        compose.setContent {
            // A count of 12 exceeds the badge cap and is rendered as "9+".
            ContactPillContent(label, 20.sp, missedCallCount = 12, isBusy = false, presenceStatus = "online", isOnline = true)
        }
        // The MAMA role label resolves to "Mum" in the test locale.
        compose.onNodeWithText("Mum").assertIsDisplayed()
        compose.onNodeWithText("9+").assertIsDisplayed()
    }
}
