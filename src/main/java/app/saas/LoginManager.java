/*
 * Re-authenticates stored school accounts against a server list fetched from the API client.
 * Accounts whose stored server host matches a listed server's former host are moved to that
 * server's current URL. The public entry points login, checkMigration and loginAccounts pass each
 * account to loginAccount. It first calls ensureServers, which fetches the list once into the
 * shared servers field, and then loginToServer, which decides per account whether a token request
 * and credential rewrite are needed. Each step reports through nested FlowCallbacks, so accounts
 * are processed one after another, and every account that succeeds is stamped with the current
 * time.
 */
package app.saas;

import account.AccountRepository;
import account2.SchoolAccount;

import android.content.Context;

import app.model2.LoginResponse;
import app.model2.ServerInfo;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.api.auth.AuthenticatorService;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import norvotia.ErrorResult;
import norvotia.ResponseErrorMapper;

public class LoginManager {
    /**
     * Host suffixes accepted besides .inschool.fi; matching uses endsWith, so any host whose text
     * ends with an entry counts.
     */
    private static final String[] allowedHosts = new String[]{
            "wilma.espoo.fi"
    };

    /**
     * Continuation used by every step; none of the callers here pass or read args.
     */
    interface FlowCallback {
        void onError();
        void onSuccess(Object... args);
    }

    /**
     * Receives user-visible errors from server loading and the end of a login run; onFinished is
     * not called when a run stops on an error.
     */
    public interface LoginListener {
        void showError(String message);
        void onFinished();
    }

    private final AccountRepository sessionProvider;
    private final Context context;
    private final LoginListener listener;
    /**
     * Server list shared by every run of this instance; null until the first fetch, and counted as
     * loaded only when non-empty, so an empty fetch leads to a new fetch next time.
     */
    private List<ServerInfo> servers;

    public LoginManager(Context context, AccountRepository sessionProvider, LoginListener listener) {
        this.sessionProvider = sessionProvider;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns true for hosts the flow leaves untouched: those ending in .inschool.fi or in an
     * allowed suffix. If WilmaClient2.extractHost throws, the unchanged url string is tested
     * instead.
     */
    private boolean isSchoolHost(String url) {
        try {
            url = WilmaClient2.extractHost(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (!url.endsWith(".inschool.fi")) {
            return matchesAllowedHost(url);
        }
        return true;
    }

    /**
     * Runs one account through ensureServers and then loginToServer. Only after both succeed is
     * the current epoch-millisecond time stored under migCheckTimestampKey, which hasAllTokens
     * reads as proof the account was handled. A failure in either step goes to callback.onError
     * without writing the timestamp.
     */
    private void loginAccount(FlowCallback callback, SchoolAccount account) {
        ensureServers(new FlowCallback() {
            @Override
            public void onError() {
                callback.onError();
            }

            @Override
            public void onSuccess(Object... args) {
                loginToServer(new FlowCallback() {
                    @Override
                    public void onError() {
                        callback.onError();
                    }

                    @Override
                    public void onSuccess(Object... args) {
                        sessionProvider.putUserData(AuthenticatorService.migCheckTimestampKey, String.valueOf(new Date().getTime()), account);
                        callback.onSuccess();
                    }
                }, account);
            }
        });
    }

    /**
     * Guard for loginToServer, which searches servers through findServer; it throws rather than
     * searching a null or empty list.
     */
    private void requireServersLoaded() {
        if (!serversLoaded()) {
            throw new RuntimeException("Attempting to do something with servers, yet they weren't loaded!");
        }
    }

    /**
     * Suffix test against allowedHosts. For example, "wilma.espoo.fi" matches, as does any longer
     * host ending in that text; with no matching entry it returns false.
     */
    private boolean matchesAllowedHost(String host) {
        boolean matches = false;
        for (String allowedHost : allowedHosts) {
            if (host.endsWith(allowedHost)) {
                matches = true;
                break;
            }
        }
        return matches;
    }

    /**
     * Finds the first server whose formerUrl has the same host as url, skipping servers with no
     * formerUrl. Returns null when nothing matches or when a host extraction throws, because the
     * loop breaks as soon as a match is stored, so an exception can only come before one.
     */
    private ServerInfo findServer(String url) {
        ServerInfo foundServer = null;
        try {
            url = WilmaClient2.extractHost(url);
            for (ServerInfo server : servers) {
                if (server.getFormerUrl() != null && WilmaClient2.extractHost(server.getFormerUrl()).equals(url)) {
                    foundServer = server;
                    break;
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return foundServer;
    }


    /**
     * Recursive walk that starts the next account only from the previous account's success
     * callback, so accounts are handled strictly in order. An empty iterator goes straight to
     * onFinished. The empty onError below ends the run at the first failing account, and
     * onFinished is then never called.
     */
    private void loginNext(Iterator<SchoolAccount> accounts) {
        if (accounts.hasNext()) {
            SchoolAccount account = accounts.next();
            loginAccount(new FlowCallback() {
                @Override
                public void onError() {

                }

                @Override
                public void onSuccess(Object... args) {
                    loginNext(accounts);
                }
            }, account);
        } else {
            listener.onFinished();
        }
    }

    /**
     * Fetches the server list into servers. A request error and an empty list both count as
     * failures: callback.onError runs first, then the listener gets a message from
     * ResponseErrorMapper, which receives an empty map in the empty-list case.
     */
    private void loadServers(FlowCallback callback) {
        sessionProvider.getApiClient().fetchServers(new WilmaClient2.ServerListCallback() {
            @Override
            public void onError(HashMap<String, String> errorType, int code) {
                ErrorResult errorResult = ResponseErrorMapper.parseWebResponse(context, errorType);
                callback.onError();
                listener.showError(errorResult.getMessage());
            }

            @Override
            public void onServersLoaded(List<ServerInfo> serverInfo, int code) {
                // Stored before the check, so an empty list still replaces whatever was there.
                servers = serverInfo;
                if (!serversLoaded()) {
                    callback.onError();
                    listener.showError(ResponseErrorMapper.parseWebResponse(context, new HashMap<>()).getMessage());
                    return;
                }
                callback.onSuccess();
            }
        });
    }

    /**
     * Calls back at once when servers already holds entries and otherwise fetches first. The list
     * is therefore requested only once per instance unless a fetch failed or came back empty.
     */
    private void ensureServers(FlowCallback callback) {
        // Builds a debug message that is never logged.
        new StringBuilder().append("ServersLoaded: ").append(serversLoaded());
        if (!serversLoaded()) {
            loadServers(new FlowCallback() {
                @Override
                public void onError() {
                    callback.onError();
                }

                @Override
                public void onSuccess(Object... args) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Records the server's current URL and former URL on the account, then renames the account to
     * the name encoded from its school and the new server URL.
     */
    private void storeCredentials(SchoolAccount account, String serverUrl, String migUrl) {
        sessionProvider.putUserData(AuthenticatorService.serverUrlKey, serverUrl, account);
        sessionProvider.putUserData(AuthenticatorService.migUrlKey, migUrl, account);
        sessionProvider.renameAccount(account, SchoolAccount.encodeAccountName(account.school, serverUrl));
    }

    /**
     * True only when every account has a non-null, non-empty migCheckTimestampKey value. An empty
     * array also yields true, so loginAccounts then finishes without any request.
     */
    private boolean hasAllTokens(SchoolAccount[] accounts) {
        boolean hasAllTokens = true;
        for (SchoolAccount account : accounts) {
            String token = sessionProvider.getUserString(account, AuthenticatorService.migCheckTimestampKey);
            if (!(token != null && !token.isEmpty())) {
                hasAllTokens = false;
            }
        }
        return hasAllTokens;
    }

    /**
     * Decides from the account's stored serverUrl. School or allowed hosts succeed unchanged. A
     * host equal to some server's former host gets a token request and, after it succeeds, its
     * credentials rewritten to that server. Any other host also succeeds unchanged. Must follow
     * ensureServers, or requireServersLoaded throws.
     */
    private void loginToServer(FlowCallback callback, SchoolAccount account) {
        requireServersLoaded();
        String serverUrl = sessionProvider.getUserString(account, AuthenticatorService.serverUrlKey);

        if (isSchoolHost(serverUrl)) {
            callback.onSuccess();
            return;
        }

        ServerInfo server = findServer(serverUrl);
        if (server != null) {
            requestToken(new FlowCallback() {
                @Override
                public void onError() {
                    callback.onError();
                }

                @Override
                public void onSuccess(Object... args) {
                    storeCredentials(account, server.getUrl(), server.getFormerUrl());
                    callback.onSuccess();
                }
            }, server);
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Loaded means non-null and non-empty; ensureServers uses it to skip fetching, and loadServers
     * uses it to reject an empty result.
     */
    private boolean serversLoaded() {
        return servers != null && !servers.isEmpty();
    }

    /**
     * Only onLoginStatus completes the step as success. onLoginSuccess does not invoke the callback.
     */
    private void requestToken(FlowCallback callback, ServerInfo serverInfo) {
        sessionProvider.getApiClient().signInToServer(new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int statusCode) {

            }

            @Override
            public void onError(HashMap<String, String> errorType, int code) {
                callback.onError();
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {
                callback.onSuccess();
            }
        }, serverInfo);
    }

    /**
     * Single-account run: onFinished fires on success, while an error ends in the empty onError
     * with no listener call.
     */
    public void login(SchoolAccount account) {
        loginAccount(new FlowCallback() {
            @Override
            public void onError() {

            }

            @Override
            public void onSuccess(Object... args) {
                listener.onFinished();
            }
        }, account);
    }

    /**
     * The check the user asks for in the settings: every account is checked again, whatever its
     * timestamp. onFinished fires once all have passed.
     */
    public void checkMigration() {
        loginNext(Arrays.asList(sessionProvider.getAccounts()).iterator());
    }

    /**
     * If any account lacks a timestamp, every account is run again in order, including those
     * already stamped; otherwise onFinished is called immediately.
     */
    public void loginAccounts() {
        SchoolAccount[] accounts = sessionProvider.getAccounts();
        if (!hasAllTokens(accounts)) {
            Iterator<SchoolAccount> iter = Arrays.asList(accounts).iterator();
            loginNext(iter);
        } else {
            listener.onFinished();
        }
    }
}
