package com.fenberix.app

import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/**
 * Sends this phone's configuration to a TV, in one sheet (TransferInvitationSheetActivity): the
 * TV's invitation is scanned from its QR code or typed as its manual code (TvPairingTicket), the
 * parts to send are chosen (TransferSelectionView), and once the user agrees they go over TLS to
 * the TV, whose certificate the invitation pins (send).
 */
open class TvTransferActivity : AppCompatActivity() {
    private lateinit var host: TransferSheetHost
    private val worker = Executors.newSingleThreadExecutor()
    private val scanner = registerForActivityResult(ScanContract()) { result -> result.contents?.let(::accept) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Appearance.loadPalette(getSharedPreferences("fenberix-settings", MODE_PRIVATE),
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
        // The invitation and the configuration stay out of screenshots and the recents preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        host = TransferSheetHost(this)
        invitation(null)
    }

    override fun onDestroy() {
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun invitation(error: Int?) {
        val ui = ConnectionFormUi(this)
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(ui.text(getString(error ?: R.string.tv_share_intro), 14, if (error == null) Palette.muted else Palette.accent).apply { tag = "transfer-message" })
        body.addView(ui.action(getString(R.string.tv_scan)) {
            runCatching {
                scanner.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setCaptureActivity(SecureQrCaptureActivity::class.java)
                    .setBeepEnabled(false).setBarcodeImageEnabled(false).setOrientationLocked(false).setPrompt(getString(R.string.tv_scan)))
            }
        }.apply { tag = "transfer-scan" })
        val field = ui.field(body, getString(R.string.transfer_invitation), getString(R.string.transfer_code_hint), "", true, "transfer-code")
        body.addView(ui.action(getString(R.string.transfer_manual), false) { accept(field.text.toString()) }.apply { tag = "transfer-manual" })
        host.show(getString(if (error != R.string.transfer_invitation_invalid) R.string.tv_share_title else R.string.transfer_invitation_invalid), body)
    }

    private fun accept(value: String) {
        val ticket = runCatching { TvPairingTicket.parse(value.trim()) }.getOrElse { return invitation(R.string.transfer_invitation_invalid) }
        val source = runCatching { TvConfiguration.fromPhone(this) }.getOrElse { return invitation(R.string.transfer_inventory_failed) }
        // The cameras to choose from: every saved one, the Frigate ones as their servers list them.
        fun choose(frigate: FrigateCameras?, ready: Boolean) {
            if (isDestroyed) return
            val cameras = homeCameras(this, source, emptyList(), frigate).map { TransferCamera(it.key, it.name) }
            val catalog = runCatching { CameraCatalogStore(this).load() }.getOrDefault(CameraCatalog())
            host.show(getString(R.string.transfer_title), TransferSelectionView(this, source, catalog, cameras, TransferAppearance.read(this), ready) { consent(ticket, it) })
        }
        val api = frigateCamerasApi(this, source.frigate) ?: return choose(null, true)
        api.loadLiveDashboard("") { result ->
            runOnUiThread { choose(result.getOrNull()?.let { FrigateCameras(api, it.cameras) }, result.isSuccess) }
        }
    }

    /** The TV's code to compare with the one it shows, then the sending. */
    private fun consent(ticket: TvPairingTicket, transfer: ConfigurationTransfer) {
        val ui = ConnectionFormUi(this)
        val status = ui.text("", 14, Palette.accent).apply { tag = "transfer-status" }
        lateinit var button: Button
        button = ui.action(getString(R.string.tv_send)) {
            button.isEnabled = false
            status.setText(R.string.tv_sending)
            worker.execute {
                val payload = runCatching { transfer.encode() }
                val sent = payload.mapCatching { send(ticket, it) }.isSuccess
                payload.getOrNull()?.fill(0)
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    if (sent) {
                        Toast.makeText(this, R.string.tv_sent, Toast.LENGTH_SHORT).show()
                        host.dismiss(::finish)
                    } else {
                        status.setText(R.string.tv_pair_failed)
                        button.isEnabled = true
                    }
                }
            }
        }.apply { tag = "transfer-send" }
        host.show(getString(R.string.transfer_consent), LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(ui.text(getString(R.string.tv_share_consent), 14, Palette.text))
            addView(ui.text(getString(R.string.tv_pair_code) + "  " + ticket.code(), 20, Palette.text).apply { tag = "transfer-pair-code" })
            addView(status)
            addView(button)
        })
    }

    companion object {
        /**
         * Sends one encoded transfer to the TV the ticket names, as TvPairingReceiver reads it:
         * TLS to the certificate the ticket pins, then the magic number, the ticket's secret, the
         * length and the bytes. Returns once the TV answers with the magic number; throws if it
         * does not (a wrong secret, a payload it refuses, another certificate).
         */
        fun send(ticket: TvPairingTicket, payload: ByteArray) {
            val pinned = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException()
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    if (chain.firstOrNull()?.encoded?.toByteString()?.sha256()?.hex() != ticket.pin) throw CertificateException("Unexpected TV certificate")
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pinned), null) }
            (context.socketFactory.createSocket() as SSLSocket).use { socket ->
                socket.connect(InetSocketAddress(ticket.host, ticket.port), 8_000)
                socket.soTimeout = 8_000
                socket.enabledProtocols = socket.supportedProtocols.filter { it in setOf("TLSv1.3", "TLSv1.2") }.toTypedArray()
                socket.startHandshake()
                val secret = requireNotNull(ticket.secret.decodeBase64()).toByteArray()
                DataOutputStream(socket.outputStream).apply {
                    writeInt(TvPairingReceiver.MAGIC)
                    write(secret)
                    writeInt(payload.size)
                    write(payload)
                    flush()
                }
                secret.fill(0)
                require(DataInputStream(socket.inputStream).readInt() == TvPairingReceiver.MAGIC)
            }
        }
    }
}
