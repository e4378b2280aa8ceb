/*
 * Answers requests from a paired wearable that arrive as messages on the path
 * "communicationBridge/v1". onMessageReceived parses the JSON payload into FoodcardData and hands
 * it to BridgeHandler, which calls back into this service's BridgeListener methods with the sender
 * node id as replyTo. Every reply is an object's toString() encoded as UTF-8 and sent back to that
 * node on the same path. A foodcard request is answered from an encrypted stored barcode, or, when
 * a ceeposAuthKey session exists, by fetching a QR code over the network. On an auth error,
 * QrCodeCallback hands off to RefreshCallback, which logs in again, saves the new session and
 * calls requestQrCode once more.
 */
package com.lorvavo.alrara.wear.services;

import account.AccountRepository;

import api.AuthApi;

import app.auth.LoginSession;
import app.auth2.AuthErrors;
import app.barcode.BarcodeResult;
import app.crypto.PreferenceCipher;
import app.model2.ChildProfile;
import app.model4.ErrorResponse;
import app.model4.QrCodeResponse;
import requests.AuthRequest;
import app.wilma.WilmaClient2;

import bridge.FoodcardData;

import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;

import java.nio.charset.StandardCharsets;

import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import listeners.BridgeHandler;
import listeners.BridgeListener;

import replies.EmptyData;
import replies.ProfileResult;
import replies.QrResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlraRaWearableListenerService extends WearableListenerService implements BridgeListener {

    private final String className = getClass().getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onChannelOpened(ChannelClient.Channel capabilityInfo) {
        super.onChannelOpened(capabilityInfo);
        new StringBuilder().append("Ch name: ").append(capabilityInfo.getPath());
        new StringBuilder().append("Src: ").append(capabilityInfo.getNodeId());
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        // Only this path is handled; messages on any other path get nothing beyond the superclass
        // handling above.
        if (messageEvent.getPath().equals("communicationBridge/v1")) {
            new StringBuilder().append("From channel: ").append(messageEvent.getPath());
            new StringBuilder().append("Src: ").append(messageEvent.getSourceNodeId());
            byte[] data = messageEvent.getData();
            String payloadString = new String(data, StandardCharsets.UTF_8);
            new StringBuilder().append("Data: ").append(payloadString);
            // The payload is parsed as FoodcardData, and the raw JSON string is passed along with
            // it, so BridgeHandler has both forms. The sender id from messageEvent.getSourceNodeId() is the
            // replyTo that the replies below use.
            FoodcardData replyData = new Gson().fromJson(payloadString, FoodcardData.class);
            BridgeHandler.handle(replyData, payloadString, messageEvent.getSourceNodeId(), this);
        }
    }

    // Wear started foodcard request
    @Override
    public void requestFoodcard(String replyTo) {
        AccountRepository session = AccountRepository.getInstance(this);

        // Without any account there is nothing to look up, so the watch gets QrResult(false)
        // straight away.
        if (session.hasAccounts()) {
            // An empty ceeposAuthKey value means there is no stored login session, so the card
            // comes from local storage; a non-empty value holds LoginSession JSON and a live QR
            // code is fetched instead.
            if (session.getCurrentUserString(AuthenticatorService.ceeposAuthKey).isEmpty()) {
                // The storage key is per account, for example encoded name "abc" gives
                // "abc_foodcard".
                String foodcardKey = session.getCurrentAccount().getEncodedName() + "_foodcard";
                FoodcardData foodcardData;

                // The stored entry is decrypted, parsed as BarcodeResult JSON, and its text and
                // format are forwarded; with no entry the reply is QrResult(false).
                if (PreferenceCipher.getInstance(this).contains(this, foodcardKey)) {
                    BarcodeResult barcodeResult = new Gson().fromJson(PreferenceCipher.getInstance(this).getDecrypted(this, foodcardKey), BarcodeResult.class);
                    foodcardData = new QrResult(barcodeResult.getText(), barcodeResult.getFormat());
                } else {
                    foodcardData = new QrResult(false);
                }
                Wearable.getMessageClient(this)
                        .sendMessage(replyTo, "communicationBridge/v1", foodcardData.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                requestQrCode(replyTo);
            }
        } else {
            Wearable.getMessageClient(this)
                    .sendMessage(replyTo, "communicationBridge/v1", new QrResult(false).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void sendReply(EmptyData returnData, String replyTo) {
        // The returnData argument is not used; the reply is always a fresh EmptyData.
        Wearable.getMessageClient(this)
                .sendMessage(replyTo, "communicationBridge/v1", new EmptyData().toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void requestProfile(String replyTo) {
        AccountRepository session = AccountRepository.getInstance(this);
        // With no account, the reply is a ProfileResult built from -1, -1 and two nulls, so the
        // watch still receives an answer.
        if (session.hasAccounts()) {
            ChildProfile childProfile = session.getMergedCurrentProfile();
            Wearable.getMessageClient(this)
                    .sendMessage(replyTo, "communicationBridge/v1", new ProfileResult(childProfile).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            Wearable.getMessageClient(this)
                    .sendMessage(replyTo, "communicationBridge/v1", new ProfileResult(-1, -1, null, null).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Precondition: the current account's ceeposAuthKey value must hold LoginSession JSON. It is
     * called from requestFoodcard only when that value is non-empty, and again by RefreshCallback
     * after it has saved a refreshed session.
     */
    void requestQrCode(String replyTo) {
        AccountRepository session = AccountRepository.getInstance(this);
        AuthApi authApi = WilmaClient2.api.create(AuthApi.class);
        // The session is re-read from the repository on each call, so a retry after re-login uses
        // the newly saved session id.
        LoginSession loginSession = new Gson().fromJson(session.getCurrentUserString(AuthenticatorService.ceeposAuthKey), LoginSession.class);

        Call<QrCodeResponse> sessionCall = authApi.fetchQrCode(
                loginSession.getAuthResponse().getUserId(),
                loginSession.getUserInfo().getActiveProvider(),
                loginSession.getAuthResponse().getSessionId()
        );

        // The request runs asynchronously. The callback carries authApi, the parsed session and
        // the repository so that a re-login can update this same session object and store it.
        sessionCall.enqueue(new QrCodeCallback(this, replyTo, authApi, loginSession, session));
    }

    /**
     * Receives the QR fetch result and always replies to replyTo, unless it starts a re-login, in
     * which case RefreshCallback sends the reply.
     */
    private class QrCodeCallback implements Callback<QrCodeResponse> {

        final AlraRaWearableListenerService service;
        final String replyTo;
        final AuthApi authApi;
        final LoginSession loginSession;
        final AccountRepository accountRepository;

        QrCodeCallback(AlraRaWearableListenerService service, String replyTo, AuthApi authApi, LoginSession loginSession, AccountRepository session) {
            this.service = service;
            this.replyTo = replyTo;
            this.authApi = authApi;
            this.loginSession = loginSession;
            this.accountRepository = session;
        }

        @Override
        public void onFailure(Call<QrCodeResponse> call, Throwable error) {
            // A transport failure is answered with QrResult(true), while a server-side rejection
            // further down is answered with QrResult(false).
            Wearable.getMessageClient(service)
                    .sendMessage(replyTo, "communicationBridge/v1", new QrResult(true).toString().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void onResponse(Call<QrCodeResponse> call, Response<QrCodeResponse> response) {
            if (response.isSuccessful()) {
                QrCodeResponse qrCodeResponse = response.body();
                // A code is only forwarded when the body exists and the code is non-empty; it is
                // always labelled QR_CODE format.
                if (qrCodeResponse != null && qrCodeResponse.getQrCode() != null && !qrCodeResponse.getQrCode().isEmpty()) {
                    Wearable.getMessageClient(service)
                            .sendMessage(replyTo, "communicationBridge/v1", new QrResult(qrCodeResponse.getQrCode(), BarcodeFormat.QR_CODE).toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    Wearable.getMessageClient(service)
                            .sendMessage(replyTo, "communicationBridge/v1", new QrResult(true).toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                ErrorResponse error = AuthErrors.parseError(response);
                if (error.getError() != null) {
                    // A re-login is attempted when the code equals authRequiredError or when the
                    // message, lower-cased, contains "invalid access token". For example, "Invalid
                    // Access Token" matches. Any other error ends with QrResult(false).
                    if (error.getError().getCode().equals(AuthErrors.authRequiredError) || error.getError().getMessage().toLowerCase().contains("invalid access token")) {
                        // The stored username and password are reused. Passing this callback gives
                        // RefreshCallback access to the service, replyTo, the session and the
                        // repository.
                        authApi.login(new AuthRequest(loginSession.getUsername(), loginSession.getPassword())).enqueue(new RefreshCallback(this));
                    } else {
                        Wearable.getMessageClient(service)
                                .sendMessage(replyTo, "communicationBridge/v1", new QrResult(false).toString().getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    Wearable.getMessageClient(service)
                            .sendMessage(replyTo, "communicationBridge/v1", new QrResult(false).toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }


    /**
     * Handles the re-login started by QrCodeCallback, and either retries the QR fetch or sends a
     * failure reply.
     */
    private class RefreshCallback implements Callback<app.model4.LoginSession> {

        final QrCodeCallback qrCallback;

        RefreshCallback(QrCodeCallback qrCallback) {
            this.qrCallback = qrCallback;
        }

        @Override
        public void onFailure(Call<app.model4.LoginSession> call, Throwable error) {
            Wearable.getMessageClient(qrCallback.service)
                    .sendMessage(qrCallback.replyTo, "communicationBridge/v1", new QrResult(true).toString().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void onResponse(Call<app.model4.LoginSession> call, Response<app.model4.LoginSession> response) {
            if (response.isSuccessful()) {
                // The new auth response is put into the shared session and saved before
                // requestQrCode runs. requestQrCode reads the session from the repository, so
                // saving first is what makes the retry use the new session id.
                qrCallback.loginSession.setAuthResponse(response.body());
                qrCallback.accountRepository.setCurrentKeyValue(AuthenticatorService.ceeposAuthKey, new Gson().toJson(qrCallback.loginSession));
                qrCallback.service.requestQrCode(qrCallback.replyTo);
            } else {
                // A rejected login ends the exchange with QrResult(false).
                Wearable.getMessageClient(qrCallback.service)
                        .sendMessage(qrCallback.replyTo, "communicationBridge/v1", new QrResult(false).toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
