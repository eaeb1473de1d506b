package com.platform.devicesync.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.platform.devicesync.AppServices
import com.platform.devicesync.FarDevice
import com.platform.devicesync.MainActivity
import com.platform.devicesync.StandIns
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.provisioning.FamilyApiClient
import com.platform.devicesync.provisioning.writeUiConfig
import com.platform.devicesync.service.CallServiceRegistry
import com.platform.devicesync.transport.PlatformNetworkService
import com.platform.devicesync.ui.theme.PalettePreset
import com.platform.stubs.server.StandInServer
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics mode makes captureToImage return real pixels. Both the saved screenshots and the
 * palette pixel check rely on this.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("hotline", Context.MODE_PRIVATE)
    private lateinit var server: StandInServer

    @Before fun up() { server = StandIns.start(withEngine = false) }
    @After fun down() {
        AppServices.destroyAll()
        StandIns.stop()
    }

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity = start(intent).get()

    private fun screenshot(name: String, dialog: Boolean = false) {
        val node = if (dialog) compose.onNode(isDialog()) else compose.onRoot()
        // Paths are relative to the working directory, and the folder is created when missing.
        val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { node.captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * AppServices is drained on every poll so background work can progress while waiting. Text
     * matches as a substring.
     */
    private fun awaitText(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) {
        AppServices.drain()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Hands an image to the "import from gallery" picker the screen opened. */
    private fun pickImage(activity: Activity, png: ByteArray) {
        // nanoTime keeps file names distinct when a test picks more than once.
        val file = File(app.cacheDir, "picked-${System.nanoTime()}.png").apply { writeBytes(png) }
        // Answers the most recent activity-for-result launch as the picker would, with a file Uri.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Hands a picture to the camera (TakePicturePreview) the screen opened. */
    private fun takePicture(activity: Activity, picture: Bitmap) {
        val request = shadowOf(activity).nextStartedActivityForResult
        // TakePicturePreview returns its bitmap in the "data" extra.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
    }

    private fun qrBitmap(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        // -0x1000000 is opaque black (0xFF000000) and -1 is opaque white, as ARGB_8888 pixels.
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) bitmap.setPixel(x, y, if (matrix[x, y]) -0x1000000 else -1)
        return bitmap
    }

    private fun provisionAs(slot: Int) {
        val me = StandIns.provisionedDevice(slot)
        val config = FamilyApiClient(CoreConfig.LOCALHOST, StandIns.FAR_SOCKS_PORT).fetchUiConfig(me.accessToken)
        // Writes the fetched UI config the way provisioning stores it, so the activity starts as a
        // provisioned device.
        prefs.edit().apply { writeUiConfig(this, config, me.userId) }.commit()
    }

    @Test fun unprovisionedStartShowsProvisioningAndAQrWithoutValidSignatureIsRefused() {
        val admin = FarDevice.provision(1)
        val invite = FamilyApiClient(CoreConfig.LOCALHOST, StandIns.FAR_SOCKS_PORT).createInvite(admin.accessToken, 4)
        val activity = launch()
        compose.onNodeWithText("Device setup").assertExists()
        screenshot("provisioning")
        compose.onNodeWithText("Import QR from gallery").performClick()
        pickImage(activity, java.util.Base64.getDecoder().decode(invite.qrDataBase64))
        awaitText("The QR code is not genuine (invalid signature)")
        // A refused QR leaves no access token behind.
        assertNull(prefs.getString("access_token", null))

        compose.onNodeWithText("Import QR from gallery").performClick()
        // Ten zero bytes decode to no image.
        pickImage(activity, ByteArray(10))
        awaitText("Could not read the image")
    }

    @Test fun provisionedStartBringsItsTransportUpAndTheCabinetLoadsSavesAndInvites() {
        FarDevice.provision(2)
        provisionAs(1)
        launch()
        awaitText("Dad")
        awaitText("Connected")
        assertTrue(AppServices.await { PlatformNetworkService.isReady() })
        screenshot("main")

        compose.onNodeWithText("Family cabinet").performClick()
        awaitText("Family: Stand-in family")
        screenshot("cabinet", dialog = true)
        compose.onNodeWithText("Standard").performClick()
        compose.onNodeWithText("High").performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // The first save raises the config version to 2.
        awaitText("Saved; this phone's settings won (version 2)")

        // another admin session changes the config meanwhile: the next save conflicts
        val token = prefs.getString("access_token", null)!!
        FamilyApiClient(CoreConfig.LOCALHOST, StandIns.FAR_SOCKS_PORT).saveFamilyCabinet(token,
            FamilyApiClient.CabinetSaveRequest(2, "3k", "soft", emptyList()))
        compose.onNodeWithText("High").performScrollTo().performClick()
        compose.onNodeWithText("Economy").performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        awaitText("Settings were changed elsewhere. Reload and try again")

        compose.onNodeWithText("Invite for slot 4").performScrollTo().performClick()
        awaitText("Valid until")
        screenshot("invite-qr", dialog = true)
    }

    @Test fun aSyncedPaletteRecoloursTheMainScreen() {
        provisionAs(1)
        launch()
        awaitText("Connected")
        // Reads pixel (2, 2) and masks it to an unsigned 32-bit ARGB value to compare with
        // getSurface().
        fun surface() = compose.onRoot().captureToImage().asAndroidBitmap().getPixel(2, 2).toLong() and 0xFFFFFFFFL
        assertEquals(PalettePreset.NORDIC.getSurface(), surface())
        val family = FamilyApiClient(CoreConfig.LOCALHOST, StandIns.FAR_SOCKS_PORT)
        val token = prefs.getString("access_token", null)!!
        val saved = family.saveFamilyCabinet(token, FamilyApiClient.CabinetSaveRequest(
            family.fetchUiConfig(token).version, "3k", "soft", listOf(FamilyApiClient.CabinetSlotUpdate(1, palette = "DRACULA")),
        ))
        CallServiceRegistry.currentCallService()!!.requestUiConfigSync("test", saved.newVersion)
        // The palette change arrives through the sync, so the wait keeps draining until the
        // surface colour switches.
        compose.waitUntil(10_000) { AppServices.drain(); surface() == PalettePreset.DRACULA.getSurface() }
    }

    @Test fun tappingAContactCallsIt() {
        val dad = FarDevice(FarDevice.provision(2)).connect()
        provisionAs(1)
        launch()
        awaitText("Connected")
        compose.onNodeWithText("Dad").performClick()
        assertEquals(prefs.getString("my_id", null), dad.next("invite").getString("from"))
    }

    @Test fun theServersMissedCallsShowAsABadgeOnResume() {
        val dad = FarDevice(FarDevice.provision(2)).connect()
        provisionAs(1)
        // called while this device is off: the server keeps it as missed
        dad.send("invite", prefs.getString("my_id", null)!!, "m-1")
        // This device's app is not running, so the server answers undeliverable and keeps the call
        // as missed.
        dad.next("undeliverable")
        start()
        awaitText("Connected")
        // The badge shows the count "1" once the missed call is fetched on start.
        compose.waitUntil(15_000) { AppServices.drain(); compose.onAllNodes(hasText("1")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun webLoginQrIsApproved() {
        provisionAs(1)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = launch()
        awaitText("Connected")
        val challenge = OkHttpClient().newCall(
            Request.Builder().url("http://127.0.0.1:3000/web/auth/challenge").post(ByteArray(0).toRequestBody()).build()
        ).execute().use { it.body!!.string() }
        compose.onNodeWithText("Web login").performClick()
        takePicture(activity, qrBitmap(challenge))
        compose.waitUntil(15_000) { server.isChallengeApproved(JSONObject(challenge).getString("challenge")) }
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Web login approved" }
    }

    @Test fun forcedUpdateCannotBeDismissed() {
        provisionAs(2)
        // The cached minimum supported version alone brings up the forced dialog. It has no Later
        // button, and back does not close it.
        app.getSharedPreferences("update_checker", Context.MODE_PRIVATE).edit().putInt("cached_app_min_supported", 80).commit()
        launch()
        awaitText("Update required")
        screenshot("update-required", dialog = true)
        assertTrue(compose.onAllNodes(hasText("Later")).fetchSemanticsNodes().isEmpty())
        androidx.test.espresso.Espresso.pressBackUnconditionally()
        awaitText("Update required")
    }

    @Test fun intentsClearDataDeactivateAndWakeForACall() {
        provisionAs(2)
        val controller = start(Intent(app, MainActivity::class.java).putExtra("incoming_call", true).putExtra("callId", "c-9"))
        // The incoming_call extras make the activity turn the screen on and show over the lock
        // screen.
        assertTrue(shadowOf(controller.get()).turnScreenOn)
        assertTrue(shadowOf(controller.get()).showWhenLocked)

        // another app's launch with the wipe extras wipes nothing
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("device_deactivated", true))
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("clear_app_data", true))
        assertTrue(prefs.contains("access_token") && prefs.contains("slot1_name"))

        awaitText("Connected")
        // the admin reprovisions this slot: the refresh finds the device deactivated and opens the app so
        FamilyApiClient(CoreConfig.LOCALHOST, StandIns.FAR_SOCKS_PORT).reprovision(FarDevice.provision(1).accessToken, 2)
        // Pausing and resuming triggers the refresh that finds this device deactivated.
        controller.pause().resume()
        var opened: Intent? = null
        compose.waitUntil(20_000) {
            AppServices.drain()
            // Consumes started activities until one carries device_deactivated.
            opened = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.hasExtra("device_deactivated") }
            opened != null
        }
        // Only this app-started intent wipes the credentials and returns to setup.
        controller.newIntent(opened)
        assertNull(prefs.getString("access_token", null))
        assertFalse(prefs.contains("my_id"))
        awaitText("Device setup")
    }

    @Test fun legacyRuntimeAppIsOfferedForRemoval() {
        // An installed package with this name makes the main screen offer its removal.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.platform.runtime" })
        launch()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Remove", dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun networkProbesViewShowsACheckNowRun() {
        provisionAs(2)
        launch()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Network probes").performClick()
        awaitText("No samples yet")
        compose.onNodeWithText("Check now").performClick()
        awaitText("CORE: OK")
        awaitText("SOCKS: OK")
        screenshot("network-probes", dialog = true)
    }
}
