/*
 * Activity with no screen that, once created, blanks two indexed account entries and the Aromi
 * food-provider key, broadcasts a provider-changed intent, and closes itself at once.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers;

import account.AccountRepository;

import android.content.Intent;
import android.os.Bundle;

import app.base.SignInActivity2;

import com.lorvavo.alrara.api.auth.AuthenticatorService;

public class ClearProviderSettings extends SignInActivity2 {
    private AccountRepository preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AccountRepository.getInstance(this);
        preferences.setKeyValueByIndex(21, "");
        preferences.setKeyValueByIndex(22, "");
        preferences.setCurrentKeyValue(AuthenticatorService.foodAromiProviderKey, "");
        // The broadcast is sent only after all three writes, so any receiver that reloads sees the
        // cleared values.
        sendBroadcast(new Intent("com.example.alrara.FOODPROVIDER_CHANGED"));
        finish();
    }

}
