/*
 * Takes a Venue passed under the "dfjProvider" extra and saves it in the account store as Gson
 * JSON at index 22, with the string "5" at index 21. It then clears both the Aromi and the DFJ
 * provider keys and broadcasts FOODPROVIDER_CHANGED so listeners can reload. The activity has no
 * layout of its own.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj;

import account.AccountRepository;

import android.content.Intent;
import android.os.Bundle;

import com.lorvavo.alrara.api.auth.AuthenticatorService;

import com.google.gson.Gson;

import app.base.SignInActivity2;

import app.menu4.Venue;

public class SetupActivity extends SignInActivity2 {
    private AccountRepository prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getExtras() != null&&intent.getExtras().containsKey("dfjProvider")) {
            Venue dfjMediaObject = (Venue) intent.getSerializableExtra("dfjProvider");
            prefs = AccountRepository.getInstance(this);
            prefs.setKeyValueByIndex(21, String.valueOf(5));
            prefs.setKeyValueByIndex(22, new Gson().toJson(dfjMediaObject));
             prefs.setCurrentKeyValue(AuthenticatorService.foodAromiProviderKey, "");// clear stored Aromi provider data
            prefs.setCurrentKeyValue(AuthenticatorService.foodDfjProviderKey, "");// clear stored provider data
            sendBroadcast(new Intent("com.example.alrara.FOODPROVIDER_CHANGED"));
        }
        // Runs on every path, so the activity closes straight away even when the extra is missing
        // and nothing was stored.
        finish();
    }
}
