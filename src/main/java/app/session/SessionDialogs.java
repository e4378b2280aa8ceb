/*
 * Turns a response map into an outcome the user can see for a session-bound request. Most public
 * methods parse the map with ResponseErrorMapper into an ErrorResult and route it through one
 * shared order: a retryable result goes straight to onSuccess, and a result needing
 * reauthentication goes to onRedirect. A RefreshRequest then gets either a password prompt, whose
 * non-empty input reaches onPasswordEntered, or replacement text; an MfaRequest gets either
 * onScheduleMissing or replacement text. Other failures appear in an inline error view, a bottom
 * sheet, a fragment dialog or a snackbar, each with a try-again control that calls onRetry. The
 * methods differ in which parser they call, which surface they use and whether a cancel is
 * reported back through DismissableSessionCallback.
 */
package app.session;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorvavo.alrara.R;

import java.text.DateFormat;
import java.util.HashMap;

import app.auth.request.EmailRequest;
import app.auth.request.ExpiryRequest;
import app.auth.request.LoginRequest;
import app.auth.request.MfaRequest;
import app.auth.request.PasswordRequest;
import app.auth.request.RefreshRequest;
import app.auth.request.SignupRequest;
import app.dialog.AppUtils;
import app.dialog.FragmentDialog;
import app.dialog.SheetDialog;
import app.messages2.AuthenticateDialog;
import norvotia.ErrorResult;
import norvotia.ResponseErrorMapper;

/**
 * All members are static, so dateFormat is the only state shared between calls; everything else
 * lives in the views, activities and callbacks passed in and captured by the listeners.
 */
public class SessionDialogs {

    /**
     * Date-style formatter for the default locale, built once at class load and reused for every
     * ExpiryRequest date inserted into R.string.wilma_fr_banned_msg. It is public and non-final,
     * so reassigning it changes the format for all methods here.
     */
    public static DateFormat dateFormat = DateFormat.getDateInstance();

    /**
     * Parses the retries map with parseWebResponse and reports whether the result is retryable,
     * the same condition the handlers below treat as success. A null context short-circuits to
     * false before the parser is called.
     */
    public static boolean hasValidSession(Context ctx, HashMap<String, String> retries) {
        if (ctx == null) {
            return false;
        }
        ErrorResult result = ResponseErrorMapper.parseWebResponse(ctx, retries);

        return result.isRetryable();
    }

    /**
     * Fills the inline error layout v with an icon and text chosen by the result's concrete type,
     * then wires its try-again button. Only the message is shown and a title set by a caller is
     * not read here. For LoginRequest and ExpiryRequest the text comes from resources, so any
     * message a caller set on the result is replaced. The checks run in order, so a result
     * matching several types takes the first match.
     */
    private static void showErrorView(View v, ErrorResult errorResult, SessionCallback callback) {
        // A null view means there is nothing to show; the button is not wired and no callback
        // runs.
        if (v == null) return;

        // The layout may have been hidden by an earlier retry click, so it is made visible again
        // before its children are filled.
        v.setVisibility(View.VISIBLE);
        ImageView errImg = v.findViewById(R.id.errorImage);
        TextView errMsg = v.findViewById(R.id.excactlyHappened);
        errMsg.setVisibility(View.VISIBLE);
        if (errorResult instanceof LoginRequest) {
            errMsg.setText(R.string.wilma_no_schedule);
            errImg.setImageResource(R.drawable.ic_no_schedule);
        } else if (errorResult instanceof PasswordRequest) {
            errMsg.setText(errorResult.getMessage());
            errImg.setImageResource(R.drawable.ic_child_parent_basic);
        } else if (errorResult instanceof EmailRequest) {
            errMsg.setText(errorResult.getMessage());
            errImg.setImageResource(R.drawable.ic_wilma_error_v2);
        } else if (errorResult instanceof SignupRequest) {
            errMsg.setText(errorResult.getMessage());
            errImg.setImageResource(R.drawable.ic_ulph_full);
        } else if (errorResult instanceof ExpiryRequest) {
            errImg.setImageResource(R.drawable.ic_close_action);
            // Formats getDate() with the shared dateFormat and passes it as the format argument of
            // R.string.wilma_fr_banned_msg.
            errMsg.setText(v.getContext().getString(R.string.wilma_fr_banned_msg, dateFormat.format(((ExpiryRequest) errorResult).getDate())));
        } else {
            errMsg.setText(errorResult.getMessage());
            errImg.setImageResource(R.drawable.ic_error);
        }

        Button btn = v.findViewById(R.id.button_tryagain);
        // Hides the whole error layout before handing control back, so a retry that fails again
        // can show it afresh through another call. setOnClickListener replaces any earlier
        // listener, so only the latest callback receives the click.
        btn.setOnClickListener(view -> {
            v.setVisibility(View.GONE);
            callback.onRetry(view);
        });
    }

    /**
     * Handles a parseWebResponse result against an inline error view. Success and reauthentication
     * go straight to the callback, a RefreshRequest opens a password prompt on the given fragment
     * manager, an MfaRequest calls onScheduleMissing, and every other result is drawn into v by
     * showErrorView.
     */
    public static void handleSessionResult(FragmentManager fragmentManager, View v, HashMap<String, String> response, SessionCallback callback) {
        // The context is needed both to parse and to load strings, so a detached view ends the
        // call without any callback.
        if (v == null || v.getContext() == null) return;

        ErrorResult errorResult = ResponseErrorMapper.parseWebResponse(v.getContext(), response);

        // isRetryable is tested before isReauthRequired, so a result for which both hold is
        // reported as success only. Because of the early returns, exactly one of the outcomes
        // below runs per call.
        if (errorResult.isRetryable()) {
            callback.onSuccess();
            return;
        }

        if (errorResult.isReauthRequired()) {
            callback.onRedirect();
            return;
        }

        if (errorResult instanceof RefreshRequest) {
            AuthenticateDialog dialog = new AuthenticateDialog(new AuthenticateDialog.AuthenticateListener() {
                @Override
                public void onSubmit(String password, EditText passwordEdittext, Dialog materialDialog) {
                    // An empty password keeps the prompt open and marks the field with an error.
                    // Only non-empty input dismisses the dialog and is handed on, so
                    // onPasswordEntered never receives an empty string.
                    if (password.isEmpty()) {
                        passwordEdittext.setError(v.getContext().getString(R.string.wilma_password_invalid));
                    } else {
                        // The prompt is dismissed before the callback runs, so it is already
                        // closing when onPasswordEntered starts.
                        materialDialog.dismiss();
                        callback.onPasswordEntered(password);
                    }
                }

                @Override
                public void onCancelled() {
                    // On cancel, the result's title and message are replaced with password strings
                    // and the inline error view is shown, so the user still gets a try-again
                    // button after declining. errorResult can be used inside this anonymous class
                    // because it is effectively final.
                    errorResult.setTitle(v.getContext().getString(R.string.wilma_password_invalid));
                    errorResult.setMessage(v.getContext().getString(R.string.wilma_enter_password_changed));

                    showErrorView(v, errorResult, callback);
                }
            });
            dialog.setTitle(v.getContext().getString(R.string.wilma_enter_password_changed));
            // dialog.getTag() is read before the dialog is shown, and the value it returns at that
            // point is used as the fragment tag.
            dialog.show(fragmentManager, dialog.getTag());
        } else if (errorResult instanceof MfaRequest) {
            callback.onScheduleMissing();
        } else {
            showErrorView(v, errorResult, callback);
        }
    }

    /**
     * Works like handleSessionResult but never opens a dialog. RefreshRequest and MfaRequest
     * results get replacement text and fall through to the same inline error view as other
     * failures, so onPasswordEntered and onScheduleMissing are never called from here.
     */
    public static void handleViewResult(View v, HashMap<String, String> response, SessionCallback callback) {
        if (v == null || v.getContext() == null) return;

        ErrorResult errorResult = ResponseErrorMapper.parseWebResponse(v.getContext(), response);

        if (errorResult.isRetryable()) {
            callback.onSuccess();
            return;
        }

        if (errorResult.isReauthRequired()) {
            callback.onRedirect();
            return;
        }


        // These overrides only change the message that showErrorView displays; the title is set
        // but is not read there.
        if (errorResult instanceof RefreshRequest) {
            errorResult.setTitle(v.getContext().getString(R.string.password_changed));
            errorResult.setMessage(v.getContext().getString(R.string.password_changed_msg));
        }

        if (errorResult instanceof MfaRequest) {
            errorResult.setTitle(v.getContext().getString(R.string.mfa_schedule_error));
            errorResult.setMessage(v.getContext().getString(R.string.mfa_schedule_msg));
        }

        // Reached for every result that is neither retryable nor needs reauthentication, including
        // the two types rewritten above.
        showErrorView(v, errorResult, callback);
    }


    /**
     * Dialog-based variant for login responses. It parses with parseLoginResponse and shows
     * ordinary failures in a bottom sheet whose button retries. SignupRequest and ExpiryRequest
     * get their title and message rewritten first, which matters only when they reach that sheet.
     */
    public static void showRetryDialog(FragmentActivity activity, HashMap<String, String> response, SessionCallback callback) {
        // Without an activity there is no fragment manager or string source, so the call ends
        // without any callback.
        if (activity == null) return;

        ErrorResult errorResult = ResponseErrorMapper.parseLoginResponse(activity, response);

        if (errorResult.isRetryable()) {
            callback.onSuccess();
            return;
        }

        if (errorResult.isReauthRequired()) {
            callback.onRedirect();
            return;
        }

        // The rewrites happen before the type dispatch below, so they take effect in the sheet's
        // title and message.
        if (errorResult instanceof SignupRequest) {
            errorResult.setTitle(activity.getString(R.string.wilma_ulph_full));
            errorResult.setMessage(activity.getString(R.string.wilma_ulph_details));
        }

        if (errorResult instanceof ExpiryRequest) {
            errorResult.setTitle(activity.getString(R.string.wilma_fr_banned));
            // For an ExpiryRequest, getDate() is formatted with dateFormat and substituted into
            // R.string.wilma_fr_banned_msg, while the title becomes R.string.wilma_fr_banned.
            errorResult.setMessage(activity.getString(R.string.wilma_fr_banned_msg, dateFormat.format(((ExpiryRequest) errorResult).getDate())));
        }

        if (errorResult instanceof RefreshRequest) {
            AuthenticateDialog dialog = new AuthenticateDialog(new AuthenticateDialog.AuthenticateListener() {
                @Override
                public void onSubmit(String password, EditText passwordEdittext, Dialog materialDialog) {
                    if (password.isEmpty()) {
                        passwordEdittext.setError(activity.getString(R.string.wilma_password_invalid));
                    } else {
                        materialDialog.dismiss();
                        callback.onPasswordEntered(password);
                    }
                }

                // Cancelling the prompt here reports nothing, so none of the callback's methods
                // runs for this response.
                @Override
                public void onCancelled() {

                }
            });
            dialog.setTitle(activity.getString(R.string.wilma_enter_password_changed));
            dialog.show(activity.getSupportFragmentManager(), dialog.getTag());
        } else if (errorResult instanceof MfaRequest) {
            callback.onScheduleMissing();
        } else {
            // The sheet takes the result's title and message as rewritten above and gets a done
            // button labelled R.string.wilma_tryagain. The close button is hidden through
            // hideCloseButton.
            SheetDialog dialog = new SheetDialog.Builder(activity).setTitle(errorResult.getTitle())
                    .setMessage(errorResult.getMessage())
                    .setDoneText(activity.getString(R.string.wilma_tryagain))
                    .setDoneListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                        @Override
                        public void onClick2(SheetDialog dialog, View view) {
                            // Dismisses through the sheet's underlying Dialog before calling
                            // onRetry with the clicked view.
                            dialog.getDialog().dismiss();
                            callback.onRetry(view);
                        }
                    })
                    .hideCloseButton()
                    .build();
            dialog.show();
        }
    }

    /**
     * Same parsing and dispatch as showRetryDialog, but ordinary failures are shown in a
     * FragmentDialog rather than a SheetDialog. The submitted prompt text arrives as messagesound
     * and goes through the same empty check and hand-off.
     */
    public static void showRetrySnackbar(FragmentActivity activity, HashMap<String, String> response, SessionCallback callback) {
        if (activity == null) return;

        ErrorResult errorResult = ResponseErrorMapper.parseLoginResponse(activity, response);

        if (errorResult.isRetryable()) {
            callback.onSuccess();
            return;
        }

        if (errorResult.isReauthRequired()) {
            callback.onRedirect();
            return;
        }

        if (errorResult instanceof SignupRequest) {
            errorResult.setTitle(activity.getString(R.string.wilma_ulph_full));
            errorResult.setMessage(activity.getString(R.string.wilma_ulph_details));
        }

        if (errorResult instanceof ExpiryRequest) {
            errorResult.setTitle(activity.getString(R.string.wilma_fr_banned));
            errorResult.setMessage(activity.getString(R.string.wilma_fr_banned_msg, dateFormat.format(((ExpiryRequest) errorResult).getDate())));
        }

        if (errorResult instanceof RefreshRequest) {
            AuthenticateDialog dialog = new AuthenticateDialog(new AuthenticateDialog.AuthenticateListener() {
                @Override
                public void onSubmit(String messagesound, EditText passwordEdittext, Dialog materialDialog) {
                    if (messagesound.isEmpty()) {
                        passwordEdittext.setError(activity.getString(R.string.wilma_password_invalid));
                    } else {
                        materialDialog.dismiss();
                        callback.onPasswordEntered(messagesound);
                    }
                }

                @Override
                public void onCancelled() {

                }
            });
            dialog.setTitle(activity.getString(R.string.wilma_enter_password_changed));
            dialog.show(activity.getSupportFragmentManager(), dialog.getTag());
        } else if (errorResult instanceof MfaRequest) {
            callback.onScheduleMissing();
        } else {
            // dialog holds whatever show() on the built FragmentDialog returns; the null check
            // below guards the close-button lookup on it.
            FragmentDialog dialog = new FragmentDialog.Builder(activity).setTitle(errorResult.getTitle())
                    .setMessage(errorResult.getMessage())
                    .setDoneText(activity.getString(R.string.wilma_tryagain))
                    .setDoneListener(new FragmentDialog.Builder.OnDialogButtonClickListener() {
                        @Override
                        public void onClick3(FragmentDialog dialog, View view) {
                            dialog.getDialog().dismiss();
                            callback.onRetry(view);
                        }
                    })
                    .build().show();

            if (dialog != null) {
                // Hides the close button once the dialog is shown; the done listener above handles
                // the try-again path.
                dialog.getCloseButton().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same as showRetrySnackbar except that the password prompt's title is the caller's message
     * instead of R.string.wilma_enter_password_changed. The message is used only when the result
     * is a RefreshRequest.
     */
    public static void showRetryDialogWithMessage(FragmentActivity activity, HashMap<String, String> response, SessionCallback callback, String message) {
        if (activity == null) return;

        ErrorResult errorResult = ResponseErrorMapper.parseLoginResponse(activity, response);

        if (errorResult.isRetryable()) {
            callback.onSuccess();
            return;
        }

        if (errorResult.isReauthRequired()) {
            callback.onRedirect();
            return;
        }

        if (errorResult instanceof SignupRequest) {
            errorResult.setTitle(activity.getString(R.string.wilma_ulph_full));
            errorResult.setMessage(activity.getString(R.string.wilma_ulph_details));
        }

        if (errorResult instanceof ExpiryRequest) {
            errorResult.setTitle(activity.getString(R.string.wilma_fr_banned));
            errorResult.setMessage(activity.getString(R.string.wilma_fr_banned_msg, dateFormat.format(((ExpiryRequest) errorResult).getDate())));
        }

        if (errorResult instanceof RefreshRequest) {
            AuthenticateDialog dialog = new AuthenticateDialog(new AuthenticateDialog.AuthenticateListener() {
                @Override
                public void onSubmit(String password, EditText passwordEdittext, Dialog materialDialog) {
                    if (password.isEmpty()) {
                        passwordEdittext.setError(activity.getString(R.string.wilma_password_invalid));
                    } else {
                        materialDialog.dismiss();
                        callback.onPasswordEntered(password);
                    }
                }

                @Override
                public void onCancelled() {

                }
            });
            dialog.setTitle(message);
            dialog.show(activity.getSupportFragmentManager(), dialog.getTag());
        } else if (errorResult instanceof MfaRequest) {
            callback.onScheduleMissing();
        } else {
            FragmentDialog dialog = new FragmentDialog.Builder(activity).setTitle(errorResult.getTitle())
                    .setMessage(errorResult.getMessage())
                    .setDoneText(activity.getString(R.string.wilma_tryagain))
                    .setDoneListener(new FragmentDialog.Builder.OnDialogButtonClickListener() {
                        @Override
                        public void onClick3(FragmentDialog dialog, View view) {
                            dialog.getDialog().dismiss();
                            callback.onRetry(view);
                        }
                    })
                    .build().show();

            if (dialog != null) {
                dialog.getCloseButton().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inline variant that parses with parseWebResponse and ends in a snackbar anchored on v. The
     * password-prompt and MfaRequest paths return early, so only the remaining failures reach the
     * snackbar code.
     */
    public static void showTimedRetry(FragmentManager fragmentManager, View v, HashMap<String, String> response, SessionCallback callback) {
        if (v == null || v.getContext() == null) return;

        ErrorResult errorResult = ResponseErrorMapper.parseWebResponse(v.getContext(), response);

        if (errorResult.isRetryable()) {
            callback.onSuccess();
            return;
        }

        if (errorResult.isReauthRequired()) {
            callback.onRedirect();
            return;
        }

        if (errorResult instanceof SignupRequest) {
            errorResult.setTitle(v.getContext().getString(R.string.wilma_ulph_full));
            errorResult.setMessage(v.getContext().getString(R.string.wilma_ulph_details));
        }

        if (errorResult instanceof ExpiryRequest) {
            errorResult.setTitle(v.getContext().getString(R.string.wilma_fr_banned));
            errorResult.setMessage(v.getContext().getString(R.string.wilma_fr_banned_msg, dateFormat.format(((ExpiryRequest) errorResult).getDate())));
        }

        if (errorResult instanceof RefreshRequest) {
            AuthenticateDialog dialog = new AuthenticateDialog(new AuthenticateDialog.AuthenticateListener() {
                @Override
                public void onSubmit(String password, EditText passwordEdittext, Dialog materialDialog) {
                    if (password.isEmpty()) {
                        passwordEdittext.setError(v.getContext().getString(R.string.wilma_password_invalid));
                    } else {
                        materialDialog.dismiss();
                        callback.onPasswordEntered(password);
                    }
                }

                @Override
                public void onCancelled() {

                }
            });
            dialog.setTitle(v.getContext().getString(R.string.wilma_enter_password_changed));
            dialog.show(fragmentManager, dialog.getTag());
            // This method uses early returns instead of an else chain, so this return keeps a
            // RefreshRequest from also reaching the snackbar below.
            return;
        }

        if (errorResult instanceof MfaRequest) {
            callback.onScheduleMissing();
            return;
        }

        // Both branches below fill msg, action and listener. Only the message differs:
        // LoginRequest uses a fixed resource string instead of the result's message.
        String msg;
        String action;
        View.OnClickListener listener;

        if (errorResult instanceof LoginRequest) {
            msg = v.getContext().getString(R.string.wilma_no_schedule);
            action = v.getContext().getString(R.string.try_again);
            // The method reference passes the clicked snackbar view to onRetry, which matches the
            // View.OnClickListener signature.
            listener = callback::onRetry;
        } else {
            // For SignupRequest and ExpiryRequest this is the message rewritten above; the titles
            // set there do not appear in the snackbar.
            msg = errorResult.getMessage();
            action = v.getContext().getString(R.string.try_again);
            listener = callback::onRetry;
        }

        AppUtils.showSnackbarWithAction(v, msg, action, listener, 3000);
    }

    /**
     * Like showRetryDialog but reports leaving through DismissableSessionCallback.onDismiss. A
     * cancelled password prompt ends in onDismiss, and so does a sheet that closes without a
     * retry. A retry ends only in onRetry.
     */
    public static void showCancelableRetryDialog(FragmentActivity activity, HashMap<String, String> response, DismissableSessionCallback callback) {
        if (activity == null) return;

        ErrorResult errorResult = ResponseErrorMapper.parseLoginResponse(activity, response);

        if (errorResult.isRetryable()) {
            callback.onSuccess();
            return;
        }

        if (errorResult.isReauthRequired()) {
            callback.onRedirect();
            return;
        }

        if (errorResult instanceof SignupRequest) {
            errorResult.setTitle(activity.getString(R.string.wilma_ulph_full));
            errorResult.setMessage(activity.getString(R.string.wilma_ulph_details));
        }

        if (errorResult instanceof ExpiryRequest) {
            errorResult.setTitle(activity.getString(R.string.wilma_fr_banned));
            errorResult.setMessage(activity.getString(R.string.wilma_fr_banned_msg, dateFormat.format(((ExpiryRequest) errorResult).getDate())));
        }

        if (errorResult instanceof RefreshRequest) {
            AuthenticateDialog dialog = new AuthenticateDialog(new AuthenticateDialog.AuthenticateListener() {
                @Override
                public void onSubmit(String password, EditText passwordEdittext, Dialog materialDialog) {
                    if (password.isEmpty()) {
                        passwordEdittext.setError(activity.getString(R.string.wilma_password_invalid));
                    } else {
                        materialDialog.dismiss();
                        callback.onPasswordEntered(password);
                    }
                }

                @Override
                public void onCancelled() {
                    callback.onDismiss();
                }
            });
            dialog.setTitle(activity.getString(R.string.wilma_enter_password_changed));
            dialog.show(activity.getSupportFragmentManager(), dialog.getTag());
        } else if (errorResult instanceof MfaRequest) {
            callback.onScheduleMissing();
        } else {
            // Set once retry is chosen or a cancel is reported, so a later dismiss is not reported again
            final boolean[] handled = {false};
            SheetDialog dialog = new SheetDialog.Builder(activity).setTitle(errorResult.getTitle())
                    .setMessage(errorResult.getMessage())
                    .setCloseText(activity.getString(R.string.cancel))
                    .setDoneText(activity.getString(R.string.wilma_tryagain))
                    .setDoneListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                        @Override
                        public void onClick2(SheetDialog dialog, View view) {
                            handled[0] = true;
                            dialog.getDialog().dismiss();
                            callback.onRetry(view);
                        }
                    })
                    .setCloseListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                        @Override
                        public void onClick2(SheetDialog dialog, View view) {
                            dialog.getDialog().dismiss();
                            callback.onDismiss();
                        }
                    })
                    .build()
                    .show();

            // The listeners are attached only after show(), and only when the sheet, its Dialog
            // and its close button all exist; otherwise the sheet reports no dismiss or cancel.
            if (dialog != null && dialog.getDialog() != null && dialog.getCloseButton() != null) {
                dialog.getCloseButton().setVisibility(View.GONE);
                // Any dismissal that follows no retry and no reported cancel ends in onDismiss.
                // For example, tapping try-again sets handled first, so the dismiss that follows
                // is silent and only onRetry runs.
                dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!handled[0])
                            callback.onDismiss();
                    }
                });
                // An Android Dialog that is cancelled is then also dismissed. Setting handled here
                // first means onDismiss is reported once from the cancel, and the dismiss listener
                // stays silent.
                dialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (!handled[0]) {
                            handled[0] = true;
                            callback.onDismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Same as showCancelableRetryDialog, except that the password prompt's title is the caller's
     * message and the sheet is built without a close label or close listener.
     */
    public static void showCancelableRetryDialogWithMessage(FragmentActivity activity, HashMap<String, String> response, DismissableSessionCallback callback, String message) {
        if (activity == null) return;

        ErrorResult errorResult = ResponseErrorMapper.parseLoginResponse(activity, response);

        if (errorResult.isRetryable()) {
            callback.onSuccess();
            return;
        }

        if (errorResult.isReauthRequired()) {
            callback.onRedirect();
            return;
        }

        if (errorResult instanceof SignupRequest) {
            errorResult.setTitle(activity.getString(R.string.wilma_ulph_full));
            errorResult.setMessage(activity.getString(R.string.wilma_ulph_details));
        }

        if (errorResult instanceof ExpiryRequest) {
            errorResult.setTitle(activity.getString(R.string.wilma_fr_banned));
            errorResult.setMessage(activity.getString(R.string.wilma_fr_banned_msg, dateFormat.format(((ExpiryRequest) errorResult).getDate())));
        }

        if (errorResult instanceof RefreshRequest) {
            AuthenticateDialog dialog = new AuthenticateDialog(new AuthenticateDialog.AuthenticateListener() {
                @Override
                public void onSubmit(String password, EditText passwordEdittext, Dialog materialDialog) {
                    if (password.isEmpty()) {
                        passwordEdittext.setError(activity.getString(R.string.wilma_password_invalid));
                    } else {
                        materialDialog.dismiss();
                        callback.onPasswordEntered(password);
                    }
                }

                @Override
                public void onCancelled() {
                    callback.onDismiss();
                }
            });
            dialog.setTitle(message);
            dialog.show(activity.getSupportFragmentManager(), dialog.getTag());
        } else if (errorResult instanceof MfaRequest) {
            callback.onScheduleMissing();
        } else {
            // Set when retry is clicked or a cancel is reported. The listeners below then skip
            // onDismiss.
            final boolean[] handled = {false};
            SheetDialog dialog = new SheetDialog.Builder(activity).setTitle(errorResult.getTitle())
                    .setMessage(errorResult.getMessage())
                    .setDoneText(activity.getString(R.string.wilma_tryagain))
                    .setDoneListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                        @Override
                        public void onClick2(SheetDialog dialog, View view) {
                            handled[0] = true;
                            dialog.getDialog().dismiss();
                            callback.onRetry(view);
                        }
                    })
                    .build()
                    .show();

            // Precondition: the sheet returned by show() must have a Dialog and a close button,
            // because they are used here without checks.
            dialog.getCloseButton().setVisibility(View.GONE);
            dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (!handled[0])
                        callback.onDismiss();
                }
            });
            // Same ordering rule as above: marking handled on cancel keeps the dismiss that
            // follows from calling onDismiss a second time.
            dialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (!handled[0]) {
                        handled[0] = true;
                        callback.onDismiss();
                    }
                }
            });
        }
    }

    /**
     * Same flow as handleSessionResult, but the response is parsed with parseResponseWithFlag and
     * a true flag instead of parseWebResponse. The dispatch, password prompt and error view are
     * the same.
     */
    public static void handleForcedSessionResult(FragmentManager fragmentManager, View v, HashMap<String, String> response, SessionCallback callback) {
        if (v == null || v.getContext() == null) return;

        ErrorResult errorResult = ResponseErrorMapper.parseResponseWithFlag(v.getContext(), true, response);

        if (errorResult.isRetryable()) {
            callback.onSuccess();
            return;
        }

        if (errorResult.isReauthRequired()) {
            callback.onRedirect();
            return;
        }

        if (errorResult instanceof RefreshRequest) {
            AuthenticateDialog dialog = new AuthenticateDialog(new AuthenticateDialog.AuthenticateListener() {
                @Override
                public void onSubmit(String password, EditText passwordEdittext, Dialog materialDialog) {
                    if (password.isEmpty()) {
                        passwordEdittext.setError(v.getContext().getString(R.string.wilma_password_invalid));
                    } else {
                        materialDialog.dismiss();
                        callback.onPasswordEntered(password);
                    }
                }

                @Override
                public void onCancelled() {
                    // As in handleSessionResult, a cancelled prompt falls back to the inline error
                    // view with password-related text, so this path still ends with a try-again
                    // button.
                    errorResult.setTitle(v.getContext().getString(R.string.wilma_password_invalid));
                    errorResult.setMessage(v.getContext().getString(R.string.wilma_enter_password_changed));

                    showErrorView(v, errorResult, callback);
                }
            });
            dialog.setTitle(v.getContext().getString(R.string.wilma_enter_password_changed));
            dialog.show(fragmentManager, dialog.getTag());
        } else if (errorResult instanceof MfaRequest) {
            callback.onScheduleMissing();
        } else {
            showErrorView(v, errorResult, callback);
        }
    }

    /**
     * Same as handleViewResult but parsed with parseResponseWithFlag(true). RefreshRequest and
     * MfaRequest still get only replacement text before showErrorView.
     */
    public static void handleForcedViewResult(View v, HashMap<String, String> response, SessionCallback callback) {
        if (v == null || v.getContext() == null) return;

        ErrorResult errorResult = ResponseErrorMapper.parseResponseWithFlag(v.getContext(), true, response);

        if (errorResult.isRetryable()) {
            callback.onSuccess();
            return;
        }

        if (errorResult.isReauthRequired()) {
            callback.onRedirect();
            return;
        }


        if (errorResult instanceof RefreshRequest) {
            errorResult.setTitle(v.getContext().getString(R.string.password_changed));
            errorResult.setMessage(v.getContext().getString(R.string.password_changed_msg));
        }

        if (errorResult instanceof MfaRequest) {
            errorResult.setTitle(v.getContext().getString(R.string.mfa_schedule_error));
            errorResult.setMessage(v.getContext().getString(R.string.mfa_schedule_msg));
        }

        showErrorView(v, errorResult, callback);
    }

    /**
     * Snackbar variant that parses with parseResponseWithFlag(true) and never opens a dialog. All
     * four special types get replacement text, then every result that is neither retryable nor
     * needs reauthentication ends in a snackbar, so onPasswordEntered and onScheduleMissing are
     * never called from here.
     */
    public static void showRetryView(View v, HashMap<String, String> response, SessionCallback callback) {
        if (v == null || v.getContext() == null) return;

        ErrorResult errorResult = ResponseErrorMapper.parseResponseWithFlag(v.getContext(), true, response);

        if (errorResult.isRetryable()) {
            callback.onSuccess();
            return;
        }

        if (errorResult.isReauthRequired()) {
            callback.onRedirect();
            return;
        }

        if (errorResult instanceof SignupRequest) {
            errorResult.setTitle(v.getContext().getString(R.string.wilma_ulph_full));
            errorResult.setMessage(v.getContext().getString(R.string.wilma_ulph_details));
        }

        if (errorResult instanceof ExpiryRequest) {
            errorResult.setTitle(v.getContext().getString(R.string.wilma_fr_banned));
            errorResult.setMessage(v.getContext().getString(R.string.wilma_fr_banned_msg, dateFormat.format(((ExpiryRequest) errorResult).getDate())));
        }

        if (errorResult instanceof RefreshRequest) {
            errorResult.setTitle(v.getContext().getString(R.string.password_changed));
            errorResult.setMessage(v.getContext().getString(R.string.password_changed_msg));
        }

        if (errorResult instanceof MfaRequest) {
            errorResult.setTitle(v.getContext().getString(R.string.mfa_schedule_error));
            errorResult.setMessage(v.getContext().getString(R.string.mfa_schedule_msg));
        }

        // The snackbar shows only a message, so the titles set above are not used; LoginRequest
        // still gets its fixed resource string in place of the result's message.
        String msg;
        String action;
        View.OnClickListener listener;

        if (errorResult instanceof LoginRequest) {
            msg = v.getContext().getString(R.string.wilma_no_schedule);
            action = v.getContext().getString(R.string.try_again);
            listener = callback::onRetry;
        } else {
            msg = errorResult.getMessage();
            action = v.getContext().getString(R.string.try_again);
            listener = callback::onRetry;
        }

        AppUtils.showSnackbarWithAction(v, msg, action, listener, 3000);
    }

    /**
     * Receives the outcome chosen for a response. onSuccess and onRedirect come from the first two
     * checks. onPasswordEntered runs only with non-empty text after the prompt is dismissed, and
     * onScheduleMissing only for MfaRequest in the methods that branch on it. onRetry comes from a
     * try-again control and receives the view that was clicked.
     */
    public interface SessionCallback {
        void onRetry(View view);

        void onSuccess();

        void onPasswordEntered(String password);

        void onRedirect();

        void onScheduleMissing();
    }

    /**
     * Same callbacks as SessionCallback plus onDismiss, for the cancelable methods where a user
     * can leave without retrying or entering a password.
     */
    public interface DismissableSessionCallback {
        void onRetry(View view);

        void onSuccess();

        void onPasswordEntered(String password);

        void onRedirect();

        void onScheduleMissing();

        /**
         * Called when the password prompt is cancelled, or when the sheet is cancelled or
         * dismissed without a retry. The handled flag keeps a cancel from being reported again
         * through the dismiss that follows it.
         */
        void onDismiss();
    }
}
