/*
 * Shows a story-style slideshow of video slides for the current school account and lets the user
 * share the current slide's image. onCreate gets the repository and client, reads the profile,
 * wires the close and share buttons, then calls fetchWrapped, which shows a progress dialog and
 * starts api.login with this activity as listener. The client answers through
 * onLoadingStateChanged, which either ends the activity or requests the content; onNoticesLoaded
 * then builds a StoryPager whose slide changes update imageUrl. Errors open session dialogs whose
 * callbacks retry fetchWrapped or run relogin, which refreshes cookies through checkSession before
 * fetching again.
 */
package com.lorvavo.alrara.ui.wilma.activities.wrapped

import account.AccountRepository
import account2.SchoolAccount
import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import app.base.SignInActivity2
import app.chat.WilmaFormUtils
import com.lorvavo.alrara.R
import com.lorvavo.alrara.AlraRa
import com.lorvavo.alrara.api.auth.AuthenticatorService
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.omega_r.libs.omegaintentbuilder.handlers.ContextIntentHandler
import app.dialog.AppUtils
import app.factory.StoreFactory
import mfa.MfaDialog
import app.model2.ChildProfile
import app.model2.LoginResponse
import password.PasswordDialog
import loading.HomeNotice
import loading.LoadingState
import roles.RoleStore
import app.session.SessionDialogs
import share.ShareListener
import app.slides.MediaSlide
import app.slides.SlideListener
import slides.StoryPager
import app.wilma.WilmaClient2

/**
 * Implementing ReviewListener lets WilmaClient2 call back into onLoadingStateChanged,
 * onNoticesLoaded and onError.
 */
class WrappedActivity : SignInActivity2(), WilmaClient2.ReviewListener {
    lateinit var api: WilmaClient2
    lateinit var authApi: AccountRepository
    lateinit var authParams: ChildProfile
    /**
     * Kept in the same order as the slides, so a slide index from StoryPager indexes this list
     * directly.
     */
    val presentationItems: MutableList<HomeNotice> = ArrayList()
    /**
     * Saved by onLoadingStateChanged so that onNoticesLoaded and slide changes can build URLs from
     * its baseUrl.
     */
    var wrappedConfig: LoadingState? = null
        private set
    private var storyPager: StoryPager? = null
    private val cache: SimpleCache = AlraRa.cache
    lateinit var progressDialog: ProgressDialog
    /**
     * Empty until the first slide change sets it, and the share button does nothing while it is
     * empty.
     */
    var imageUrl: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wrapped)
        authApi = AccountRepository.getInstance(this)
        api = WilmaClient2.getApiInstance(this)
        // A snapshot of the profile; relogin and the password callbacks reassign it so the next
        // fetchWrapped uses the updated cookies.
        authParams = authApi.mergedCurrentProfile


        findViewById<ImageButton>(R.id.close).setOnClickListener { v ->
            finish()
        }

        findViewById<Button>(R.id.share).setOnClickListener { v ->
            if (imageUrl.isNotEmpty()) {
                // The share intent is started only when the store reports success; otherwise a
                // short error toast is shown.
                StoreFactory.create(this@WrappedActivity).createStore().setMimeType("image/png").setUrl(imageUrl).share(object : ShareListener {
                    override fun onComplete(success: Boolean, contextIntentHandler: ContextIntentHandler) {
                        if (success) {
                            contextIntentHandler.startActivity();
                        } else {
                            Toast.makeText(this@WrappedActivity, R.string.error_occurred, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }

        fetchWrapped()
    }

    fun fetchWrapped() {
        // Each call makes a new non-cancelable dialog, and the callbacks dismiss whichever dialog
        // the latest call created.
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(getString(R.string.wilma_loading))
        progressDialog.setCancelable(false)
        progressDialog.show()
        api.login(this@WrappedActivity, authParams.wilmaServerUrl, authParams.cookies, authParams.toFormRole())
    }


    override fun onLoadingStateChanged(c: LoadingState?) {
        wrappedConfig = c
        // A null, unloaded or unavailable state ends the activity with a toast; only a loaded and
        // available state goes on to request the content.
        if (c == null || !c.loaded || !c.available) {
            progressDialog.dismiss()
            Toast.makeText(this, R.string.wrapped_not_ready, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // A missing baseUrl is sent as an empty string rather than stopping the request.
        api.requestWrapped(this, c.baseUrl ?: "")
    }

    override fun onNoticesLoaded(items: List<HomeNotice>?) {
        progressDialog.dismiss()
        // The list is cleared first so a retried fetch does not append duplicate slides; a null
        // list gives zero slides.
        presentationItems.clear()
        if (items != null) {
            presentationItems.addAll(items)
        }

        val baseUrl = wrappedConfig?.baseUrl ?: ""

        // Makes one video slide per notice, in order, so three notices give slides 0 to 2 that
        // match presentationItems.
        val mediaSlides = presentationItems.map { presentationItem ->
            val videoUrl = presentationItem.getVideoUrl(baseUrl)
            MediaSlide.Video(videoUrl)
        }
        storyPager = StoryPager(
            applicationContext, findViewById(R.id.container), mediaSlides,
            object : SlideListener {
                override fun onSlideChanged(
                    storyItem: MediaSlide,
                    index: Int,
                ) {
                    // Looks up the image of the notice at the pager's index and reads baseUrl
                    // again on each change.
                    imageUrl = presentationItems[index].getImageUrl(wrappedConfig?.baseUrl ?: "")
                }

                override fun onFinished() {
                    finish()
                }
            }
        )

        storyPager?.start();
    }

    override fun onError(
        statusText: HashMap<String?, String?>?,
        statusCode: Int,
    ) {
        progressDialog.dismiss()
        // The AuthDialogListener routes a retry to fetchWrapped, and a success or an entered
        // password to relogin.
        SessionDialogs.showTimedRetry(
            supportFragmentManager,
            findViewById(android.R.id.content), statusText,
            AuthDialogListener(this)
        )
    }


    override fun onPause() {
        // Any exception from pausing the pager is swallowed so that super.onPause still runs.
        try {
            storyPager?.setPlaying(false)
        } catch (_: Exception) {
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Does nothing before onNoticesLoaded, because storyPager is still null then.
        storyPager?.resume()
    }

    private class AuthDialogListener(private val activity: WrappedActivity) : SessionDialogs.SessionCallback {
        override fun onRetry(v: View?) {
            activity.fetchWrapped()
        }

        override fun onSuccess() {
            activity.relogin()
        }

        override fun onPasswordEntered(password: String) {
            activity.authApi.setPassword(password, activity.authApi.currentAccount)
            activity.relogin()
        }

        override fun onRedirect() {
            activity.startAuthorization(activity.authApi.getSettings(activity.authApi.currentAccount))
        }

        override fun onScheduleMissing() {
            // When the password dialog succeeds, SessionRetryCallback reloads authParams and
            // retries through this listener's onRetry.
            PasswordDialog.show(activity.supportFragmentManager, SessionRetryCallback(activity, this), activity.authApi.currentAccount)
        }
    }

    private class SessionRetryCallback(private val activity: WrappedActivity, private val callback: AuthDialogListener) : MfaDialog.DialogListener {
        override fun onSuccess() {
            activity.authParams = activity.authApi.mergedCurrentProfile
            callback.onRetry(null)
        }

        override fun onCancelled() {
        }
    }

    /**
     * Used after relogin fails: its retry goes back to relogin, and a redirect uses the account
     * captured when relogin started.
     */
    private class ReloginDialogListener(private val activity: WrappedActivity, private val account: SchoolAccount) : SessionDialogs.SessionCallback {
        override fun onRetry(v: View?) {
            activity.relogin()
        }

        override fun onSuccess() {
        }

        override fun onPasswordEntered(password: String) {
            activity.authApi.setPassword(password, activity.authApi.currentAccount)
            activity.relogin()
        }

        override fun onRedirect() {
            activity.startAuthorization(activity.authApi.getSettings(account))
        }

        override fun onScheduleMissing() {
            PasswordDialog.show(activity.supportFragmentManager, ReloginRetryCallback(activity), activity.authApi.currentAccount)
        }
    }

    /**
     * After the password dialog succeeds, reloads the profile and calls fetchWrapped directly
     * instead of running relogin.
     */
    private class ReloginRetryCallback(private val activity: WrappedActivity) : MfaDialog.DialogListener {
        override fun onSuccess() {
            activity.authParams = activity.authApi.mergedCurrentProfile
            activity.fetchWrapped()
        }

        override fun onCancelled() {
        }
    }

    private fun relogin() {
        // The snackbar stays for 1700 ms while the session check runs.
        AppUtils.showSnackbar(findViewById(android.R.id.content), this@WrappedActivity.getString(R.string.relogin_please_wait), 1700)

        // The account is read once here, then passed to every write below and to
        // ReloginDialogListener.
        val account: SchoolAccount = authApi.currentAccount
        authApi.checkSession(account, object : WilmaClient2.LoginListener {
            override fun onLoginSuccess(newCookies: String, homepage: LoginResponse, statusCode: Int) {
                val roleStore = RoleStore(this@WrappedActivity, authApi)
                WilmaFormUtils.writeFormFieldsForUser(homepage, authApi, roleStore, account)
                // Stores the new cookies under the key at index 5 of allKeys, then reloads
                // authParams so that fetchWrapped logs in with them.
                authApi.putUserData(AuthenticatorService.allKeys[5], newCookies, account)
                authParams = authApi.mergedCurrentProfile
                fetchWrapped()
            }

            override fun onError(statusText: HashMap<String?, String?>, statusCode: Int) {
                // A failure shows a retry snackbar whose listener can loop back into relogin.
                SessionDialogs.showRetrySnackbar(
                    this@WrappedActivity,
                    statusText, ReloginDialogListener(this@WrappedActivity, account)
                )
            }

            override fun onLoginStatus(sessionID: String, apiKey: String, statusCode: Int) {
            }
        })
    }
}
