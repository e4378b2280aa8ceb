/*
 * Scans a QR code with the camera and, over a WebSocket tunnel, passes the current account's
 * encrypted session to whoever showed the code. onCreate checks the camera permission, then
 * connectSocket opens the tunnel, and onSocketOpen starts the camera. handleResult sends the
 * scanned text as a QR_SCAN request. Replies reach onMessage and are handled on the UI thread by
 * handleMessageOnUi. A successful QR_SCAN reply runs createSession, which refreshes the login,
 * RSA-encrypts the server URL and cookies with a fetched public key, and sends them as
 * DATA_TRANSMIT. The shared progressDialog and cameraActive flag track each waiting and scanning
 * phase across these callbacks.
 */
package com.lorvavo.alrara.ui.oauth.activities

import account.AccountRepository
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.base.SignInActivity2
import app.binding.AuthenticatorScannerBinding
import app.chat.ThemeUtils
import app.crypto2.RsaPemEncryptor
import app.dialog.FragmentDialog
import app.model2.ChildProfile
import app.model2.LoginResponse
import app.session.SessionDialogs
import app.wilma.WilmaClient2
import browser.proto.BrowserMessages
import com.lorvavo.alrara.R
import com.google.android.material.snackbar.Snackbar
import com.google.protobuf.ByteString
import com.google.zxing.Result
import okhttp3.Response
import okhttp3.WebSocket
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.json.JSONException
import p5.SocketClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import json.JsonObjectWrapper

/**
 * Registers itself both as the socket listener and as the scanner's result handler, so every
 * tunnel event and decoded code comes back into this one instance.
 */
class AuthenticationQRScannerActivity : SignInActivity2(), SocketClient.SocketListener, ZXingScannerView.ResultHandler {
    /**
     * Built at construction with this activity as listener; the same client is reused when
     * onSocketClosed reconnects.
     */
    private val socketClient = SocketClient(this)
    /**
     * True only between a socket open and a later failure or close, so onResume restarts the
     * camera only while the tunnel is up.
     */
    private var cameraActive = false
    private lateinit var authApi: AccountRepository
    private lateinit var wilmaInstance: ChildProfile
    private lateinit var binding: AuthenticatorScannerBinding
    /**
     * Read through safe calls, so a null value leaves the sender identifier null and skips the
     * public key request.
     */
    private var settings: WilmaClient2? = null
    /**
     * Assigned in onCreate before any connect call; every socket callback and handleMessageOnUi
     * reads it, so it must exist before the tunnel opens.
     */
    lateinit var progressDialog: AlertDialog

    /**
     * Not cancelable, so only code paths that finish a wait can dismiss it.
     */
    private fun createProgressDialog(): AlertDialog {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(R.string.wilma_loading)
        builder.setMessage(R.string.wilma_please_wait)
        builder.setCancelable(false)

        return builder.create()
    }


    /**
     * The camera starts only once the tunnel is open, so no code can be scanned before a request
     * could be sent.
     */
    override fun onSocketOpen(socket: WebSocket, response: Response) {
        Log.i("AuthenticationQRScanner", "Socket opened "+response.message())
        if(progressDialog.isShowing) {
            progressDialog.dismiss()
        }

        binding.toolbarInclude.scannerView.startCamera()
        cameraActive = true
        binding.toolbarInclude.scannerView.setResultHandler(this)
    }

    /**
     * Stops scanning and clears cameraActive so onResume will not restart the camera; unlike
     * onSocketClosed, no reconnect is tried here.
     */
    override fun onSocketFailure(ex: Throwable, response: Response?) {
        val message = ex.message
        ex.printStackTrace()
        if(progressDialog.isShowing) {
            progressDialog.dismiss()
        }
        binding.toolbarInclude.scannerView.stopCamera()
        cameraActive = false
    }

    /**
     * Runs after a successful QR_SCAN reply and again from every retry or new-password callback;
     * each run shows its own indeterminate dialog, which either checkSession outcome dismisses.
     */
    fun createSession() {
        val builder = FragmentDialog.Builder(this)
        FragmentDialog.Builder(this)
            .setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain))
        val bui = builder.setProgressVisible(true)
            .setTitle(getString(R.string.wilma_creating_session))
            .setMessage(getString(R.string.wilma_please_wait))
            .build()
        bui.show()
        bui.progressBar.isIndeterminate = true

        // checkSession confirms or renews the login of the current account and reports fresh
        // cookies to onLoginSuccess.
        val account = authApi.currentAccount
        authApi.checkSession(account, object : WilmaClient2.LoginListener {
            override fun onLoginSuccess(newCookies: String, response: LoginResponse, code: Int) {
                bui.dialog.dismiss()
                // The payload is a JSON object with "server" and "session" keys; it is serialized
                // whole and encrypted as one string.
                val body = JsonObjectWrapper()
                try {
                    body.put("server", authApi.mergedCurrentProfile.origServerUrl)
                    body.put("session", newCookies)
                    progressDialog.show()
                    // The progress dialog shown just above stays up until handleMessageOnUi gets
                    // the DATA_TRANSMIT reply or the key request fails.
                    settings?.requestPublicKey(object : WilmaClient2.PublicKeyCallback {
                        // A null key or a null encryption result aborts the transfer: the wait
                        // ends, an error toast shows, and the preview resumes so the user can scan
                        // again.
                        override fun onEncryptedDataReady(publicKeyPem: String?, version: Int) {
                            var encrypted: ByteArray? = null
                            if (publicKeyPem != null) {
                                encrypted = RsaPemEncryptor().encrypt(publicKeyPem, body.toString())
                            }
                            if (encrypted == null) {
                                progressDialog.dismiss()
                                Toast.makeText(this@AuthenticationQRScannerActivity, R.string.error_occurred_oauth, Toast.LENGTH_LONG).show()
                                binding.toolbarInclude.scannerView.resumeCameraPreview(this@AuthenticationQRScannerActivity)
                                return
                            }

                            // DATA_TRANSMIT carries the ciphertext in byteData, while QR_SCAN in
                            // handleResult carries plain text in stringData.
                            val requestBuilder = BrowserMessages.Request.newBuilder()
                            requestBuilder.setType(BrowserMessages.Request.Type2.DATA_TRANSMIT)
                            requestBuilder.setDeviceType(BrowserMessages.Request.DeviceType.PHONE)
                            // Both outgoing message types carry the same sender identifier, read
                            // from the preference "AlraRaInstance_UUID".
                            requestBuilder.setSenderIdentifier(settings?.getPreferences()?.getString("AlraRaInstance_UUID", null))
                            requestBuilder.setByteData(ByteString.copyFrom(encrypted))
                            // The message goes out only when a socket exists; the protobuf bytes
                            // are wrapped in an okio ByteString so the frame is sent as binary.
                            val conn = socketClient.getWebSocket()
                            if (conn != null) {
                                conn.send(
                                    okio.ByteString.of(
                                        *requestBuilder.build().toByteArray()
                                    )
                                )
                            }
                        }

                        // A failed key request ends the wait and offers a retry dialog; a new
                        // password is stored for the current account before createSession runs
                        // again.
                        override fun onError(errorInfo: HashMap<String, String>, requestId: Int) {
                            progressDialog.dismiss()
                            SessionDialogs.showRetryDialog(this@AuthenticationQRScannerActivity, errorInfo, object : SessionDialogs.SessionCallback {
                                override fun onSuccess() {

                                }

                                override fun onPasswordEntered(newPassword:String) {
                                    authApi.setPassword(newPassword, authApi.currentAccount)
                                    createSession()
                                }

                                override fun onRedirect() {

                                }

                                override fun onScheduleMissing() {

                                }

                                override fun onRetry(view: View) {
                                    createSession()
                                }
                            })
                        }


                    })

                } catch (e: JSONException) {
                    // The JSON error becomes an unchecked exception carrying a localized message
                    // built from the original error text.
                    e.printStackTrace()
                    throw RuntimeException(getString( R.string.wilma_error_create_session_json, e.message))
                }
            }


            // Session status reports need no action on this screen.
            override fun onLoginStatus(sessionId: String, apiKey: String, sessionStatusCode: Int) {
            }

            // A failed login check closes the creating-session dialog and offers the same retry
            // and new-password choices as the key error path.
            override fun onError(statusText: HashMap<String, String>, sessionStatusCode: Int) {
                bui.dialog.dismiss()
                SessionDialogs.showRetryDialog(this@AuthenticationQRScannerActivity, statusText, object : SessionDialogs.SessionCallback {
                    override fun onSuccess() {

                    }

                    override fun onPasswordEntered(newPassword:String) {
                        authApi.setPassword(newPassword, authApi.currentAccount)
                        createSession()
                    }

                    override fun onRedirect() {

                    }

                    override fun onRetry(view: View) {
                        createSession()
                    }

                    override fun onScheduleMissing() {

                    }
                })
            }
        })
    }

    /**
     * The progress dialog shown here stays up until onSocketOpen or onSocketFailure dismisses it.
     */
    fun connectSocket() {
        socketClient.connect("wss://login-tunnel.example/wrpc")
        progressDialog.show()
    }


    /**
     * The order matters: the services, binding and progress dialog are all set before
     * connectSocket, whose callbacks use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = WilmaClient2.getInstance(this)
        authApi = AccountRepository.getInstance(this)
        // Applied before the layout is inflated so the inflated views use the chosen theme.
        ThemeUtils.applyTheme(this)
        binding = AuthenticatorScannerBinding.inflate(layoutInflater)
        setContentView(binding.rootLayout)
        progressDialog = createProgressDialog()
        wilmaInstance = authApi.mergedCurrentProfile
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow)
        binding.toolbar.setNavigationOnClickListener { v -> navigateBack(v) }
        // The handler is set early, but frames are decoded only after onSocketOpen starts the
        // camera.
        binding.toolbarInclude.scannerView.setResultHandler(this)

        // Request camera permission before starting the scanner
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 5)
            }
        } else {
            connectSocket()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty result array, as from a cancelled request, counts as a denial: the screen
            // closes with a toast.
            5 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                connectSocket()
            } else {
                finish()
                Toast.makeText(this, R.string.permissions_problem, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Frees the camera while hidden; cameraActive stays as it was so onResume can restart it.
     */
    override fun onPause() {
        super.onPause()
        binding.toolbarInclude.scannerView.stopCamera()
    }

    override fun onResume() {
        super.onResume()
        if (cameraActive) {
            binding.toolbarInclude.scannerView.startCamera()
        }
    }

    override fun onDestroy() {
        // Closes with code 1000, the WebSocket normal-closure code; the resulting onSocketClosed
        // returns early because the activity is finishing.
        socketClient.getWebSocket()?.close(1000, null)
        super.onDestroy()
    }

    private fun navigateBack(view: View?) {
        onBackPressed()
    }

    /**
     * After a decoded result the scanner stops delivering codes until resumeCameraPreview is
     * called, which happens on a null result here or in handleMessageOnUi after the reply.
     */
    override fun handleResult(result: Result?) {
        val qrContent = result?.text
        println(qrContent)
        if(result == null) {
            binding.toolbarInclude.scannerView.resumeCameraPreview(this)
            Toast.makeText(this, R.string.invalid_code, Toast.LENGTH_LONG).show()
            return
        }
        progressDialog.show()
        val requestBuilder = BrowserMessages.Request.newBuilder()
        requestBuilder.setType(BrowserMessages.Request.Type2.QR_SCAN)
        requestBuilder.setDeviceType(BrowserMessages.Request.DeviceType.PHONE)
        requestBuilder.setSenderIdentifier(settings?.getPreferences()?.getString("AlraRaInstance_UUID", null))
        requestBuilder.setStringData(result.text)
        val conn = socketClient.getWebSocket()
        if(conn != null) {
            conn.send(okio.ByteString.of(*requestBuilder.build().toByteArray()))
        }
    }

    /**
     * An unexpected close stops scanning and reconnects to the same endpoint behind the progress
     * dialog; onSocketOpen then restarts the camera.
     */
    override fun onSocketClosed(code: Int, reason: String) {
        Log.i("AuthenticationQRScanner", "Socket closed $code, $reason")
        if (isFinishing || isDestroyed) return
        binding.toolbarInclude.scannerView.stopCamera()
        cameraActive = false
        progressDialog.show()
        socketClient.connect("wss://login-tunnel.example/wrpc")
    }

    /**
     * Socket messages may arrive off the main thread, so all dialog and view work is posted to the
     * UI thread.
     */
    override fun onMessage(message: BrowserMessages.Response) {
        Log.i("AuthenticationQRScanner", "Message ${message.type} ${message.status}")
        runOnUiThread {
            handleMessageOnUi(message, this)
        }
    }

    companion object {
        // Reacts to a tunnel response: starts the session transfer, confirms it, or reports the error
        private fun handleMessageOnUi(message: BrowserMessages.Response, activity: AuthenticationQRScannerActivity) {
            // Type-and-status pairs are tested first, then status alone. For example, QR_SCAN with
            // INVALID_REQUEST reaches the third branch and shows a scan-again snackbar.
            if (message.type == BrowserMessages.Response.Type2.QR_SCAN && message.status == BrowserMessages.Response.Status2.SUCCESS) {
                if(activity.progressDialog.isShowing) {
                    activity.progressDialog.dismiss()
                }
                activity.createSession()
            } else if(message.type == BrowserMessages.Response.Type2.DATA_TRANSMIT && message.status ==  BrowserMessages.Response.Status2.SUCCESS) {
                if(activity.progressDialog.isShowing) {
                    activity.progressDialog.dismiss()
                }
                Toast.makeText(activity, R.string.success_oauth, Toast.LENGTH_SHORT).show()
                activity.binding.toolbarInclude.scannerView.resumeCameraPreview(activity)
            } else if(message.status == BrowserMessages.Response.Status2.INVALID_REQUEST) {
                if(activity.progressDialog.isShowing) {
                    activity.progressDialog.dismiss()
                }
                // A rejected scan only asks for a new scan, while a rejected transfer offers a
                // retry that calls createSession, which re-sends the session without rescanning.
                if(message.type == BrowserMessages.Response.Type2.QR_SCAN) {
                    Snackbar.make(
                        activity, activity.binding.rootLayout,activity.getString(
                            R.string.scan_again), Snackbar.LENGTH_LONG).show()
                    activity.binding.toolbarInclude.scannerView.resumeCameraPreview(activity)
                } else {
                    val errorInfo: HashMap<String, String> = HashMap()
                    // The cause reads as the localized transfer-error text, a colon, then the
                    // server's stringData.
                    errorInfo["cause"] = "${activity.getString(R.string.data_transfer_error_oauth)}: ${message.stringData}"
                    val callback = object : SessionDialogs.SessionCallback {
                        override fun onPasswordEntered(newPassword: String) {}
                        override fun onSuccess() {}
                        override fun onScheduleMissing() {}
                        override fun onRedirect() {}
                        override fun onRetry(view: View) {
                            activity.createSession()
                        }
                    }
                    SessionDialogs.showRetryDialog(activity, errorInfo, callback)
                }
            } else if(message.status == BrowserMessages.Response.Status2.UNKNOWN_ERROR) {
                if(activity.progressDialog.isShowing) {
                    activity.progressDialog.dismiss()
                }
                val errorInfo: HashMap<String, String> = HashMap()
                // The cause appends the server's stringData, status and type separated by commas,
                // so an unknown reply can still be identified in the dialog.
                errorInfo["cause"] = "${activity.getString(R.string.error_occurred_oauth)}: ${message.stringData},${message.status},${message.type}"
                val callback = object : SessionDialogs.SessionCallback {
                    override fun onPasswordEntered(newPassword: String) {}
                    override fun onSuccess() {}
                    override fun onScheduleMissing() {}
                    override fun onRedirect() {}
                    override fun onRetry(view: View) {
                        activity.createSession()
                    }
                }
                SessionDialogs.showRetryDialog(activity, errorInfo, callback)
                // The preview resumes behind the retry dialog, so the user may either retry or
                // scan again.
                activity.binding.toolbarInclude.scannerView.resumeCameraPreview(activity)
            } else {
                // Every other combination, such as a success reply of another type, just ends the
                // wait and reopens scanning.
                if(activity.progressDialog.isShowing) {
                    activity.progressDialog.dismiss()
                }
                activity.binding.toolbarInclude.scannerView.resumeCameraPreview(activity)
            }
        }
    }
}
