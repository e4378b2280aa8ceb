/*
 * Writes backed-up data back, reversing BackupCollector. Accounts from LoginData go into the
 * AccountRepository, and Base64 SessionItem contents become files under databases, shared_prefs or
 * the files directory. Each public method starts an AsyncTask whose background step calls a
 * private static writer and returns null or the caught exception. onPostExecute routes that result
 * to RestoreCallback, which maps it onto RestoreListener. Each file writer decodes the content,
 * uses requireInside to check that the resolved target stays inside its base directory, deletes
 * any existing file, and writes the bytes anew.
 */
package app.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import account.AccountRepository;
import account2.SchoolAccount;
import app.backup.BackupSource;
import app.crypto.KeyManager;
import session.LoginData;
import session.SessionItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackupRestorer {

    /**
     * On success it reports the accounts from the same entries that were written, not anything
     * read back from the repository. entries is final so that the anonymous callback can use it.
     */
    public void restoreBackup(AccountRepository acc,
            final List<LoginData> entries, final RestoreListener listener) {
        new RestoreBackupTask(acc, entries, new RestoreCallback() {

            @Override
            public void onSuccess(Object data) {
                List<SchoolAccount> accounts = new ArrayList<>();
                for (LoginData entry : entries) {
                    accounts.add(entry.getAccount());
                }
                listener.onBackupRestored(accounts);
            }

            @Override
            public void onError(Exception exception) {
                listener.onBackupFailed(exception);
            }
        }).execute(new String[0]);
    }

    /**
     * The entries are taken from backupSource at call time, before the task starts.
     */
    public void restoreSharedPrefs(Context context, BackupSource backupSource,
            final RestoreListener callback) {
        new RestorePrefsTask(context, backupSource.getEntries(), new RestoreCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onSharedPrefsRestored();
            }

            @Override
            public void onError(Exception exception) {
                callback.onSharedPrefsFailed(exception);
            }
        }).execute(new String[0]);
    }

    /**
     * Restores database files from the source's entries. Each entry's host value is used as the
     * file name.
     */
    public void restoreDatabases(Context context, BackupSource backupSource,
            final RestoreListener callback) {
        new RestoreDatabasesTask(context, backupSource.getEntries(), new RestoreCallback() {

            @Override
            public void onSuccess(Object data) {
                callback.onDatabasesRestored();
            }

            @Override
            public void onError(Exception exception) {
                callback.onDatabasesFailed(exception);
            }
        }).execute(new String[0]);
    }

    /**
     * Restores one file under the files directory. A null item finishes as success without writing
     * anything.
     */
    public void restoreFile(Context context, SessionItem sessionItem,
            final RestoreListener callback) {
        new RestoreFileTask(context, sessionItem, new RestoreCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onFileRestored();
            }

            @Override
            public void onError(Exception exception) {
                callback.onFileFailed(exception);
            }
        }).execute(new String[0]);
    }


    /**
     * Like ResultCallback in BackupCollector. onSuccess receives null from every restore task, so
     * only the choice between the two methods carries meaning.
     */
    private interface RestoreCallback {

        void onSuccess(Object result);

        void onError(Exception exception);
    }

    public interface RestoreListener {

        void onBackupRestored(List<SchoolAccount> result);

        void onBackupFailed(Exception exception);

        void onSharedPrefsRestored();

        void onSharedPrefsFailed(Exception exception);

        void onDatabasesRestored();

        void onDatabasesFailed(Exception exception);

        void onFileRestored();

        void onFileFailed(Exception exception);
    }

    /**
     * Wraps writeSharedPrefs. Success always yields null.
     */
    private static class RestorePrefsTask extends AsyncTask<String, String, Object> {

        private Context context;
        private RestoreCallback callback;
        private List<SessionItem> entries;

        public RestorePrefsTask(Context context, List<SessionItem> backupData,
                RestoreCallback listener) {
            this.context = context;
            callback = listener;
            entries = backupData;
        }

        @Override
        protected Object doInBackground(String... strings) {
            try {
                BackupRestorer.writeSharedPrefs(context, entries);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if ((result instanceof Exception)) {
                callback.onError((Exception) result);
            } else {
                callback.onSuccess(result);
            }
        }
    }

    /**
     * Wraps writeEntries. A runtime exception from the repository ends the task and reaches
     * onBackupFailed.
     */
    private static class RestoreBackupTask extends AsyncTask<String, String, Object> {

        private AccountRepository backupSource;
        private List<LoginData> entries;
        private RestoreCallback callback;

        public RestoreBackupTask(AccountRepository store,
                List<LoginData> backupData, RestoreCallback listener) {
            backupSource = store;
            entries = backupData;
            callback = listener;
        }

        @Override
        protected Object doInBackground(String... strings) {
            try {
                BackupRestorer.writeEntries(backupSource, entries);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if ((result instanceof Exception)) {
                callback.onError((Exception) result);
            } else {
                callback.onSuccess(result);
            }
        }
    }

    private static class RestoreDatabasesTask extends AsyncTask<String, String, Object> {

        private Context context;
        private RestoreCallback callback;
        private List<SessionItem> entries;

        public RestoreDatabasesTask(Context context, List<SessionItem> backupData,
                RestoreCallback listener) {
            this.context = context;
            callback = listener;
            entries = backupData;
        }

        @Override
        protected Object doInBackground(String... strings) {
            try {
                BackupRestorer.writeDatabases(context, entries);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if ((result instanceof Exception)) {
                callback.onError((Exception) result);
            } else {
                callback.onSuccess(result);
            }
        }
    }

    private static class RestoreFileTask extends AsyncTask<String, String, Object> {

        private Context context;
        private RestoreCallback callback;
        private SessionItem entry;

        public RestoreFileTask(Context context, SessionItem backupData,
                RestoreCallback listener) {
            this.context = context;
            callback = listener;
            entry = backupData;
        }

        @Override
        protected Object doInBackground(String... strings) {
            try {
                BackupRestorer.writeFile(context, entry);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if ((result instanceof Exception)) {
                callback.onError((Exception) result);
            } else {
                callback.onSuccess(result);
            }
        }
    }

    /**
     * For each entry, this adds the account with its password, copies its parameters, and then
     * restores its key children through a KeyManager bound to that account. Key-restore failures
     * are printed and skipped, so the remaining accounts are still restored. An exception from
     * addAccount or putAll stops the loop, and the accounts before it stay written.
     */
    private static void writeEntries(AccountRepository acc, List<LoginData> accounts) {
        for (LoginData data : accounts) {
            acc.addAccount(data.getAccount(), data.getPassword());
            acc.putAll(data.getParams(), data.getAccount());

            KeyManager manager = new KeyManager(acc, acc.getApiClient(),
                    data.getAccount());
            try {
                manager.restoreKeys(data.getChildren());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the databases directory if it is missing. The path check runs before any delete, so
     * an entry that resolves outside the directory aborts with IOException. Entries processed
     * before it stay written.
     */
    private static void writeDatabases(Context context, List<SessionItem> entries)
            throws IOException {
        File parentDir = context.getFilesDir().getParentFile();
        File databasesDir = new File(parentDir, "databases");
        if (!databasesDir.exists()) {
            databasesDir.mkdirs();
        }
        for (SessionItem entry : entries) {
            byte[] fileBytes = Base64.decode(entry.getToken(), Base64.DEFAULT);
            File databaseFile = new File(databasesDir, entry.getHost());
            requireInside(databasesDir, databaseFile);
            if (databaseFile.exists()) {
                databaseFile.delete();
            }
            databaseFile.createNewFile();
            try (
                    FileOutputStream fos = new FileOutputStream(databaseFile)) {
                fos.write(fileBytes);
                fos.flush();
            }
        }
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. Appending the separator
     * stops a sibling with the same prefix from passing. For example, base "/d/databases" becomes
     * "/d/databases/", and target "/d/databases2/x" fails. A target equal to the base itself also
     * fails.
     */
    private static void requireInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file path: " + target.getPath());
        }
    }

    private static void writeFile(Context context, SessionItem entry)
            throws IOException {
        // A null entry, as readBackupFile gives after a failed read, does nothing.
        if (entry == null) return;
        File directory = context.getFilesDir();
        File fileDirectory = new File(directory, entry.getDirectory());
        File dataFile = new File(fileDirectory, entry.getHost());
        // The check is against the files directory, not fileDirectory, so the stored folder may
        // contain subfolders as long as the final path stays inside. It runs before mkdirs, so no
        // folder is created for a rejected path.
        requireInside(directory, dataFile);
        if (!fileDirectory.exists()) {
            fileDirectory.mkdirs();
        }
        byte[] data = Base64.decode(entry.getToken(), Base64.DEFAULT);
        if (dataFile.exists()) {
            dataFile.delete();
        }
        dataFile.createNewFile();
        try (
                FileOutputStream fos = new FileOutputStream(dataFile)) {
            fos.write(data);
            fos.flush();
        }
    }

    /**
     * Follows the same steps as writeDatabases, under the shared_prefs directory next to the files
     * directory.
     */
    private static void writeSharedPrefs(Context context, List<SessionItem> entries)
            throws IOException {
        File parentDir = context.getFilesDir().getParentFile();
        File sharedPrefsDir = new File(parentDir, "shared_prefs");
        if (!sharedPrefsDir.exists()) {
            sharedPrefsDir.mkdirs();
        }
        for (SessionItem entry : entries) {
            byte[] fileBytes = Base64.decode(entry.getToken(), Base64.DEFAULT);
            File prefsFile = new File(sharedPrefsDir, entry.getHost());
            requireInside(sharedPrefsDir, prefsFile);
            if (prefsFile.exists()) {
                prefsFile.delete();
            }
            prefsFile.createNewFile();
            try (
                    FileOutputStream fos = new FileOutputStream(prefsFile)) {
                fos.write(fileBytes);
                fos.flush();
            }
        }
    }
}
