/*
 * Shows a toolbar with a back arrow and an add button that opens the QR scanner activity. onCreate
 * gets the WilmaClient and AccountRepository instances and reads the merged current profile from
 * the repository.
 */
package com.lorvavo.alrara.ui.oauth.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.base.SignInActivity2
import app.chat.ThemeUtils
import app.model2.ChildProfile
import app.wilma.WilmaClient2 as WilmaClient
import account.AccountRepository
import com.lorvavo.alrara.R
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

class AuthenticationActivity : SignInActivity2() {
    private lateinit var prefs: WilmaClient
    private lateinit var authApi: AccountRepository
    private lateinit var authManager: ChildProfile

    private lateinit var add: ExtendedFloatingActionButton



    private fun openQrScanner() {
        // The scanner starts on top of this activity without finishing it, so going back returns
        // here.
        startActivity(Intent(this, AuthenticationQRScannerActivity::class.java))
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBackClicked(view: View) = onBackPressed()

    @Suppress("UNUSED_PARAMETER")
    private fun onAddClicked(view: View) {
        openQrScanner()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = WilmaClient.getInstance(this)
        authApi = AccountRepository.getInstance(this)

        ThemeUtils.applyTheme(this)
        setContentView(R.layout.activity_authentication)

        // Must follow the authApi assignment, since reading a lateinit before it is set throws.
        authManager = authApi.mergedCurrentProfile

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow)
        // The toolbar arrow calls onBackPressed, so it acts like the system back key.
        toolbar.setNavigationOnClickListener { onBackClicked(it) }

        add = findViewById(R.id.add)
        add.setOnClickListener { onAddClicked(it) }


    }
}
