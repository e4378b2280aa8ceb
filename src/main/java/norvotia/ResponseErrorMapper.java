/*
 * Turns a string map describing a failed request into an ErrorResult subtype. Each of the three
 * public parsers tests keys in a fixed order, and the first key present decides the result, so a
 * map holding several keys is mapped by the earliest one. Server error JSON goes to mapErrorJson,
 * which picks the result from the error id; it is read from error_json, or from wilma when status
 * is present. parseLoginResponse mostly returns CredentialsRequest with a title and message, and
 * the other two mostly return PinRequest or EmailRequest. Each parser catches any exception raised
 * while mapping and reports it as alrara-4 or alrara-5.
 */
package norvotia;

import android.content.Context;

import com.lorvavo.alrara.R;

import app.auth.request.CredentialsRequest;
import app.auth.request.EmailRequest;
import app.auth.request.ExpiryRequest;
import app.auth.request.LoginRequest;
import app.auth.request.LogoutRequest;
import app.auth.request.MfaRequest;
import app.auth.request.PasswordRequest;
import app.auth.request.PinRequest;
import app.auth.request.RefreshRequest;
import app.auth.request.SignupRequest;

import app.chat.NetworkUtils;
import app.wilma.WilmaClient2;
import com.google.gson.Gson;
import json.JsonObjectWrapper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;

public class ResponseErrorMapper {
    /**
     * Read by every parser's IOException branch. The raw exception text (alrara-1) is shown only
     * while this is false and the stored developerMode preference is true; while it is true that
     * branch is skipped and only the network check decides the text.
     */
    public static boolean developerModeAllowed = false;

    /**
     * Maps errors for non-login requests. mapErrorJson gets allowRefresh and isLogin both false,
     * so common-16 never becomes LoginRequest and unmatched ids become EmailRequest.
     */
    public static ErrorResult parseWebResponse(Context context, HashMap<String, String> errors) {
        try {
            Gson mapper = new Gson();
            mapper.toJson(errors.toString());
            // Checked first, so error_json wins over every other key that may be in the same map.
            if (errors.containsKey("error_json")) {
                return mapErrorJson(new JsonObjectWrapper(errors.get("error_json")), false, false, context);
            } else if (errors.containsKey("Exception")) {
                // A null value here throws, and that lands in the generic catch as alrara-5.
                // The host phrase is matched case-insensitively.
                if (!errors.get("Exception").toLowerCase().contains("unable to resolve host") && NetworkUtils.isNetworkAvailable(context)) {
                    // Example: Exception = "timeout" with the network up gives
                    // wilma_exception_exact filled with alrara-2 and timeout.
                    return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-2", errors.get("Exception")));
                } else {
                    // Reached when the host could not be resolved or no network is available.
                    return new PinRequest(context.getString(R.string.wilma_check_internet));
                }
            } else if (errors.containsKey("IOException")) {
                if (!developerModeAllowed && WilmaClient2.getInstance(context).getPreferences().getBoolean("developerMode", false)) {
                    return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-1", errors.get("IOException")));
                } else if (!NetworkUtils.isNetworkAvailable(context)) {
                    return new PinRequest(context.getString(R.string.wilma_check_internet));
                } else {
                    return new PinRequest(context.getString(R.string.unable_to_connect));
                }
            } else if (errors.containsKey("JSONException")) {
                return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-3", errors.get("JSONException")));
            } else if (errors.containsKey("JSON Parse Error")) {
                return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-7", errors.get("JSON Parse Error")));
            } else if (errors.containsKey("E2WException")) {
                // Same case-insensitive host match and network check as the Exception branch,
                // reported under alrara-E2W.
                if (!errors.get("E2WException").toLowerCase().contains("unable to resolve host") && NetworkUtils.isNetworkAvailable(context)) {
                    return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-E2W", errors.get("E2WException")));
                } else {
                    return new PinRequest(context.getString(R.string.wilma_check_internet));
                }
            } else if (errors.containsKey("status")) {
                // The status key alone does not lead to JSON mapping: the server error JSON is
                // read from wilma, and without it the cause text is shown as alrara-api-1.
                if (errors.containsKey("wilma")) {
                    return mapErrorJson(new JsonObjectWrapper(errors.get("wilma")), false, false, context);
                } else {
                    return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-api-1", errors.get("cause")));
                }
            } else if (errors.containsKey("ulph_error")) {
                return new SignupRequest();
            } else if (errors.containsKey("error_wilma")) {
                // Formats the wilma_unknown_error value, not error_wilma's; if that key is absent,
                // null is passed to the format.
                return new EmailRequest(context.getString(R.string.wilma_ask_visma, errors.get("wilma_unknown_error")));
            } else if (errors.containsKey("demomode")) {
                return new EmailRequest(context.getString(R.string.wilma_exception_exact, context.getString(R.string.wilma_demomode), errors.get("demomode")));
            } else if (errors.containsKey("clean_error")) {
                return new EmailRequest(errors.get("clean_error"));
            } else if (errors.containsKey("RPWilma")) {
                return new PinRequest(context.getString(R.string.wilma_exception_exact, "wimaplus-rp-1", context.getString(R.string.reset_password_error)));
            } else if (errors.containsKey("LoginResult")) {
                String loginResult = errors.get("LoginResult");
                // Only the exact value mfa-required gives MfaRequest, carrying MFAFormKey or null
                // if that key is absent; any other value, including null, gives RefreshRequest.
                if (loginResult != null && loginResult.equals("mfa-required")) {
                    return new MfaRequest(errors.get("MFAFormKey"));
                } else {
                    return new RefreshRequest();
                }
            } else {
                // Fallback when none of the known keys is present, including for an empty map.
                return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-u", context.getString(R.string.wilma_unknown_error)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-4", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-5", e.getMessage()));
        }
    }

    /**
     * Login variant: most results are CredentialsRequest with a title and a message. mapErrorJson
     * is called with isLogin true and allowRefresh false, so unmatched ids also keep the error
     * description. Only this parser handles OIDCException and frBan.
     */
    public static ErrorResult parseLoginResponse(Context context, HashMap<String, String> errors) {
        try {
            Gson mapper = new Gson();
            mapper.toJson(errors.toString());
            if (errors.containsKey("error_json")) {
                return mapErrorJson(new JsonObjectWrapper(errors.get("error_json")), false, true, context);
            } else if (errors.containsKey("Exception")) {
                if (!errors.get("Exception").toLowerCase().contains("unable to resolve host") && NetworkUtils.isNetworkAvailable(context)) {
                    return new CredentialsRequest(context.getString(R.string.error_occurred), context.getString(R.string.wilma_exception_exact, "alrara-2", errors.get("Exception")));
                } else {
                    return new CredentialsRequest(context.getString(R.string.connection_error), context.getString(R.string.wilma_check_internet));
                }
            } else if (errors.containsKey("IOException")) {
                // Unlike the rest of this method, this branch returns PinRequest, exactly as the
                // other parsers do.
                if (!developerModeAllowed && WilmaClient2.getInstance(context).getPreferences().getBoolean("developerMode", false)) {
                    return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-1", errors.get("IOException")));
                } else if (!NetworkUtils.isNetworkAvailable(context)) {
                    return new PinRequest(context.getString(R.string.wilma_check_internet));
                } else {
                    return new PinRequest(context.getString(R.string.unable_to_connect));
                }
            } else if (errors.containsKey("JSONException")) {
                return new CredentialsRequest(context.getString(R.string.error_occurred), context.getString(R.string.wilma_exception_exact, "alrara-3", errors.get("JSONException")));
            } else if (errors.containsKey("JSON Parse Error")) {
                return new CredentialsRequest(context.getString(R.string.error_occurred), context.getString(R.string.wilma_exception_exact, "alrara-7", errors.get("JSON Parse Error")));
            } else if (errors.containsKey("E2WException")) {
                // This match is case-sensitive, so a lower-case "unable to resolve host" takes the
                // alrara-E2W path.
                if (errors.get("E2WException").contains("Unable to resolve host")) {
                    return new CredentialsRequest(context.getString(R.string.connection_error), context.getString(R.string.wilma_check_internet));
                } else {
                    return new CredentialsRequest(context.getString(R.string.error_occurred), context.getString(R.string.wilma_exception_exact, "alrara-E2W", errors.get("E2WException")));
                }
            } else if (errors.containsKey("OIDCException")) {
                // A missing "type" or "code" throws NullPointerException, and a non-numeric one
                // throws NumberFormatException. Both reach the generic catch as alrara-5.
                int exceptionType = Integer.parseInt(Objects.requireNonNull(errors.get("type")));
                int exceptionCode = Integer.parseInt(Objects.requireNonNull(errors.get("code")));
                // Example: type 2 with code 2500 returns ErrorResult(true, "OIDC WebUI"), whose
                // isReauthRequired is true. Type 2 with code 3000, or any other type, falls
                // through to alrara-oidc.
                if (exceptionType == 2) {
                    if (exceptionCode >= 2000 && exceptionCode <= 2999) {
                        return new ErrorResult(true, "OIDC WebUI");
                    }
                }

                return new CredentialsRequest(context.getString(R.string.error_occurred), context.getString(R.string.wilma_exception_exact, "alrara-oidc", errors.get("OIDCException")));

            } else if (errors.containsKey("status")) {
                if (errors.containsKey("wilma")) {
                    return mapErrorJson(new JsonObjectWrapper(errors.get("wilma")), false, true, context);
                } else {
                    // Here the alrara-api-1 code and server-error text form the title, and the raw
                    // cause is the message.
                    return new CredentialsRequest(context.getString(R.string.wilma_exception_exact, "alrara-api-1", context.getString(R.string.alrara_server_error)), errors.get("cause"));
                }
            } else if (errors.containsKey("ulph_error")) {
                return new SignupRequest();
            } else if (errors.containsKey("frBan")) {
                // Parsed in the device's default locale. A value not in this pattern throws
                // ParseException and becomes alrara-5.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                return new ExpiryRequest(format.parse(errors.get("frBan")));
            } else if (errors.containsKey("error_wilma")) {
                String unknownError;
                // Prefers wilma_unknown_error and falls back to the error_wilma value itself; the
                // other two parsers use only wilma_unknown_error.
                if (errors.containsKey("wilma_unknown_error")) {
                    unknownError = errors.get("wilma_unknown_error");
                } else {
                    unknownError = errors.get("error_wilma");
                }
                return new CredentialsRequest(context.getString(R.string.wilma_ask_visma_raw), context.getString(R.string.wilma_ask_visma, unknownError));
            } else if (errors.containsKey("demomode")) {
                return new CredentialsRequest(context.getString(R.string.wilma_demomode), errors.get("demomode"));
            } else if (errors.containsKey("clean_error")) {
                return new CredentialsRequest(context.getString(R.string.error_occurred), errors.get("clean_error"));
            } else if (errors.containsKey("RPWilma")) {
                // Here the code itself is the title rather than being formatted into
                // wilma_exception_exact.
                return new CredentialsRequest("wimaplus-rp-1", context.getString(R.string.reset_password_error));
            } else if (errors.containsKey("LoginResult")) {
                String loginResult = errors.get("LoginResult");
                if (loginResult != null && loginResult.equals("mfa-required")) {
                    return new MfaRequest(errors.get("MFAFormKey"));
                } else {
                    return new RefreshRequest();
                }
            } else {
                // As in both catch blocks below, the bare code is the title; there the exception
                // message, which may be null, is the message.
                return new CredentialsRequest("alrara-u", context.getString(R.string.wilma_unknown_error));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new CredentialsRequest("alrara-4", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return new CredentialsRequest("alrara-5", e.getMessage());
        }
    }

    /**
     * Same mapping as parseWebResponse, except that allowRefresh is passed on. When true, an
     * error id of exactly common-16 becomes LoginRequest.
     */
    public static ErrorResult parseResponseWithFlag(Context context, boolean allowRefresh, HashMap<String, String> errors) {
        try {
            Gson mapper = new Gson();
            mapper.toJson(errors.toString());
            if (errors.containsKey("error_json")) {
                return mapErrorJson(new JsonObjectWrapper(errors.get("error_json")), allowRefresh, false, context);
            } else if (errors.containsKey("Exception")) {
                if (!errors.get("Exception").toLowerCase().contains("unable to resolve host") && NetworkUtils.isNetworkAvailable(context)) {
                    return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-2", errors.get("Exception")));
                } else {
                    return new PinRequest(context.getString(R.string.wilma_check_internet));
                }
            } else if (errors.containsKey("IOException")) {
                if (!developerModeAllowed && WilmaClient2.getInstance(context).getPreferences().getBoolean("developerMode", false)) {
                    return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-1", errors.get("IOException")));
                } else if (!NetworkUtils.isNetworkAvailable(context)) {
                    return new PinRequest(context.getString(R.string.wilma_check_internet));
                } else {
                    return new PinRequest(context.getString(R.string.unable_to_connect));
                }
            } else if (errors.containsKey("JSONException")) {
                return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-3", errors.get("JSONException")));
            } else if (errors.containsKey("JSON Parse Error")) {
                return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-7", errors.get("JSON Parse Error")));
            } else if (errors.containsKey("E2WException")) {
                // Unlike parseWebResponse, this host check is case-sensitive and ignores network
                // availability.
                if (errors.get("E2WException").contains("Unable to resolve host")) {
                    return new PinRequest(context.getString(R.string.wilma_check_internet));
                } else {
                    return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-E2W", errors.get("E2WException")));
                }
            } else if (errors.containsKey("status")) {
                if (errors.containsKey("wilma")) {
                    // allowRefresh is forwarded here as well as for error_json, so common-16 can
                    // become LoginRequest on either path.
                    return mapErrorJson(new JsonObjectWrapper(errors.get("wilma")), allowRefresh, false, context);
                } else {
                    return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-api-1", errors.get("cause")));
                }
            } else if (errors.containsKey("ulph_error")) {
                return new SignupRequest();
            } else if (errors.containsKey("error_wilma")) {
                return new EmailRequest(context.getString(R.string.wilma_ask_visma, errors.get("wilma_unknown_error")));
            } else if (errors.containsKey("demomode")) {
                return new EmailRequest(context.getString(R.string.wilma_exception_exact, context.getString(R.string.wilma_demomode), errors.get("demomode")));
            } else if (errors.containsKey("clean_error")) {
                return new EmailRequest(errors.get("clean_error"));
            } else if (errors.containsKey("RPWilma")) {
                return new PinRequest(context.getString(R.string.wilma_exception_exact, "wimaplus-rp-1", context.getString(R.string.reset_password_error)));
            } else if (errors.containsKey("LoginResult")) {
                String loginResult = errors.get("LoginResult");
                if (loginResult != null && loginResult.equals("mfa-required")) {
                    return new MfaRequest(errors.get("MFAFormKey"));
                } else {
                    return new RefreshRequest();
                }
            } else {
                return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-u", context.getString(R.string.wilma_unknown_error)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-4", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return new PinRequest(context.getString(R.string.wilma_exception_exact, "alrara-5", e.getMessage()));
        }
    }

    // Maps an error JSON object to a result based on its error id.
    private static ErrorResult mapErrorJson(JsonObjectWrapper object, boolean allowRefresh, boolean isLogin, Context context) throws JSONException {

        // internalErrorCode overrides id: its value is written into id before any test, so every
        // check below reads it, with unknown as the default passed to optString.
        if (object.has("internalErrorCode")) {
            object.put("id", object.optString("internalErrorCode", "unknown"));
        }
        // Order matters because these tests use contains: an id such as common-150 also matches
        // common-15 and yields a retryable result with null title and message.
        if (object.getString("id").contains("common-20") || object.getString("id").contains("common-18") || object.getString("id").contains("common-15")
                || object.getString("id").contains("common-34")) {
            return new ErrorResult(null, null, true);
        } else if (object.getString("id").contains("common-38")) {
            // MfaRequest with an empty form key, unlike the LoginResult branches, which pass
            // MFAFormKey.
            return new MfaRequest("");
        } else if (object.getString("id").contains("misc-08") || object.getString("id").equals("misc-08")) {
            // ErrorResult(true) sets fatal, which requiresPasswordChange reports.
            return new ErrorResult(true);
        } else if (object.getString("id").contains("alrara-child-api-29")) {
            return new PasswordRequest(context.getString(R.string.wilma_child_permission_off_desc));
        } else if (object.getString("id").equals("common-36")) {
            return new RefreshRequest();
        } else if (object.getString("id").equals("alrara-child-2")) {
            return new LogoutRequest();
        } else if (object.getString("id").equals("common-16") && allowRefresh) {
            return new LoginRequest();
        } else {
            // Default: the id and message are formatted into wilma_exception_exact; login results
            // also carry the description as their second value.
            if (!isLogin) {
                return new EmailRequest(context.getString(R.string.wilma_exception_exact, object.getString("id"), object.getString("message")));
            } else {
                return new CredentialsRequest(context.getString(R.string.wilma_exception_exact, object.getString("id"), object.getString("message")), object.getString("description"));
            }
        }
    }

}
