package com.platform.devicesync.debug

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.platform.devicesync.FarDevice
import com.platform.devicesync.StandIns
import com.platform.devicesync.config.CoreConfig
import com.platform.stubs.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugReportSenderTest {
    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: StandInServer

    @Before fun up() { server = StandIns.start() }
    @After fun down() = StandIns.stop()

    /**
     * Sends through the app's SOCKS port, which StandIns.start() serves by default.
     */
    private fun sender() = DebugReportSender(app, CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT)

    @Test fun aReportIsDecryptedByTheServerAndAFailedOneCanBeSaved() = runBlocking {
        val me = FarDevice.provision(2)
        val id = sender().send(me.accessToken, "no sound on speaker")
        // getValue throws if the server has no decrypted report under the returned id.
        val report = JSONObject(server.reports.getValue(id))
        assertEquals("no sound on speaker", report.getString("user_description"))
        assertEquals("0.9.24", report.getJSONObject("versions").getString("app_version_name"))
        assertTrue(report.getJSONObject("logs").has("app_logs"))

        // a refused token with nothing to refresh it: the encrypted report comes back to be saved
        val failure = runCatching { sender().send("at-revoked", "again") }.exceptionOrNull() as DebugReportSendException
        assertTrue(failure.message!!.startsWith("upload_failed"))
        // The saved file for an encrypted payload ends in ".enc".
        assertTrue(ReportFileSaver.saveToDownloads(app, failure.encryptedPayload!!)!!.endsWith(".enc"))
    }
}
