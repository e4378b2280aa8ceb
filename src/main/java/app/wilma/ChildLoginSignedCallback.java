/*
 * Second half of a child account login. Once ApiSigner supplies a time, onTime builds the form
 * from the shared ChildLoginStep, signs it with the account's stored password and posts it
 * asynchronously to the step's path. The reply goes to AccountResponseCallback, which receives
 * this object and so reaches the same step. A failure to get a time becomes an error map reported
 * to the step's listener with code 700.
 */
package app.wilma;

import account.AccountRepository;

import app.sync.ApiSigner;

import com.google.gson.Gson;

import retrofit2.Call;

import okhttp3.ResponseBody;
import okhttp3.FormBody;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * Builds and sends the signed child account request once the time is known.
 */
class ChildLoginSignedCallback implements ApiSigner.TimeCallback {

    /**
     * This is shared with AccountResponseCallback through this object. It holds the client, server
     * URL, account, role, child password, endpoint, path and listener used here.
     */
    final ChildLoginStep childLoginStep;
    private final String signPath;

    ChildLoginSignedCallback(ChildLoginStep security, String signPath) {
        this.childLoginStep = security;
        this.signPath = signPath;
    }

    @Override
    public void onTime(Date time) {

        ApiSigner signer = new ApiSigner();

        AccountRepository accountRepository = AccountRepository.getInstance(childLoginStep.wilmaClient.context);

        FormBody.Builder params = new FormBody.Builder();
        params.add("serverurl", childLoginStep.serverUrl);
        params.add("username", childLoginStep.account.school);
        // The account password is read here and read again for signing, so both values come from
        // the repository at this moment.
        params.add("pwd", accountRepository.getPassword(childLoginStep.account));
        params.add("childslug", String.valueOf(childLoginStep.role.getPrimusId()));
        // The role name is split on single spaces, so "Anna Maria Virtanen" gives name "Anna" and
        // surname "Maria". A name without a space gets an empty surname.
        params.add("name", childLoginStep.role.getName().split(" ")[0]);
        params.add("surname", childLoginStep.role.getName().split(" ").length > 1 ? childLoginStep.role.getName().split(" ")[1] : "");
        params.add("childpwd", childLoginStep.childPassword);
        // apikey must be added last, because the signature is computed over the parameters already
        // in params.
        params.add("apikey", signer.signRequestEncoded(time, accountRepository.getPassword(childLoginStep.account), childLoginStep.serverUrl, signPath, params.build()));

        // ServiceFactory is an inner class of WilmaClient2, so it has to be created from the
        // step's client instance.
        final WilmaClient2.ServiceFactory serviceFactory = childLoginStep.wilmaClient.new ServiceFactory();
        final WilmaClient2.WilmaService service = serviceFactory.create(WilmaClient2.WilmaService.class, childLoginStep.endpoint.build());
        // The form is posted to the step's path, while the signature was computed with signPath.
        final Call<ResponseBody> accountCall = service.post(childLoginStep.path, params.build());
        accountCall.enqueue(new AccountResponseCallback(this));
    }

    @Override
    public void onError(Exception e) {
        HashMap<String, String> ret;
        // Only an IOException adds a serialized stack trace. Other exceptions are printed and
        // report just their message, which may be null. Both cases use 700, a code outside the
        // HTTP status range.
        if (e instanceof IOException) {
            ret = new HashMap<>();
            ret.put("IOException", e.getMessage());
            ret.put("stacktrace", new Gson().toJson(e.getStackTrace()));
        } else {
            new Gson().toJson(e.getStackTrace());
            e.fillInStackTrace();
            e.printStackTrace();
            ret = new HashMap<>();
            ret.put("Exception", e.getMessage());
        }
        childLoginStep.listener.onError(ret, 700);
    }
}
