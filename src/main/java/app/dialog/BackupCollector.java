/*
 * Collects app data for a backup and reports the results back through BackupListener. Five public
 * methods each start one AsyncTask, and countAppFiles is the only one that runs synchronously.
 * Each task's doInBackground calls a private static worker and returns either that worker's result
 * or the exception it caught, as a plain Object. onPostExecute then tests that Object with
 * instanceof and hands it to a private ResultCallback, which casts it and calls the matching
 * success or failure method on the listener. File contents are read whole and carried as Base64
 * text inside SessionItem objects. Account data is assembled into LoginData entries from the
 * AccountRepository.
 */
package app.dialog;

import android.content.Context;
import android.os.AsyncTask;

import com.lorvavo.alrara.api.auth.AuthenticatorService;

import account.AccountRepository;
import keybackup.Child;
import app.crypto.KeyManager;
import app.settings.OptionGroup;
import app.settings.SettingsItem;
import app.settings.SettingsType;
import session.LoginData;
import session.SessionItem;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class BackupCollector {

    /**
     * Reads the recognised database files in the background. The unchecked cast holds because
     * readDatabases always returns a List<SessionItem> on the success path.
     */
    public void loadDatabases(Context context, final BackupListener listener) {
        new ReadDatabasesTask(context, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                //noinspection unchecked
                listener.onDatabasesLoaded((java.util.List<SessionItem>) data);
            }

            // Receives whatever readDatabases threw. This includes the NullPointerException from
            // requireNonNull when the databases directory cannot be listed. The stack trace is
            // printed before the listener is told.
            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                listener.onDatabasesFailed(exception);
            }
        }).execute(new String[0]);
    }

    /**
     * Reads the selected preference XML files in the background. The list the listener gets may be
     * empty if no file matched or every read failed.
     */
    public void loadSharedPrefs(Context context, final BackupListener listener) {
        new ReadPrefsTask(context, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                //noinspection unchecked
                listener.onSharedPrefsLoaded((java.util.List<SessionItem>) data);
            }

            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                listener.onSharedPrefsFailed(exception);
            }
        }).execute(new String[0]);
    }

    /**
     * Builds one LoginData per enabled option group. The accounts list is read later, on the
     * background thread, so it is the state of the groups at that moment that counts.
     */
    public void createBackup(AccountRepository source, List<OptionGroup> accounts,
                             final BackupListener listener) {
        new BuildBackupTask(source, accounts, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                //noinspection unchecked
                listener.onBackupCreated((java.util.List<LoginData>) data);
            }

            // Errors here go straight to the listener, with no stack trace printed first.
            @Override
            public void onError(Exception exception) {
                listener.onBackupFailed(exception);
            }
        }).execute(new String[0]);
    }

    /**
     * Reads one file for backup. onSuccess can receive null: readBackupFile catches its own
     * IOException and returns null, so a read failure does not reach onError.
     */
    public void loadFile(Context context, File fileItem, final BackupListener listener) {
        new ReadBackupFileTask(fileItem, context, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                listener.onFileLoaded((SessionItem) data);
            }

            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                listener.onFileFailed(exception);
            }
        }).execute(new String[0]);
    }

    /**
     * Lists every regular file under the app files directory, recursing into subdirectories. It
     * leaves out names that match the exclusion filter shared with countFiles.
     */
    public void listBackupFiles(Context context, final BackupListener listener) {
        new CollectFilesTask(context, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                //noinspection unchecked
                listener.onFilesListed((java.util.List<File>) data);
            }

            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                listener.onFilesFailed(exception);
            }
        }).execute(new String[0]);
    }

    /**
     * Runs on the caller's thread and uses the same filter and recursion as collectFiles, so the
     * number equals the size of the list that listBackupFiles delivers.
     */
    public int countAppFiles(Context context) {
        return countFiles(context.getFilesDir());
    }

    /**
     * The background step never throws. It returns either the List<File> or the caught exception,
     * and onPostExecute, which runs on the UI thread, uses instanceof to pick onError or
     * onSuccess. The four other task classes follow the same pattern.
     */
    private static class CollectFilesTask extends AsyncTask<String, String, Object> {

        private Context context;
        private ResultCallback callback;

        public CollectFilesTask(Context context, ResultCallback listener) {
            this.context = context;
            callback = listener;
        }

        @Override
        protected Object doInBackground(String... strings) {
            try {
                return BackupCollector.collectFiles(context.getFilesDir());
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
     * Holds the repository and the user's option groups until doInBackground runs.
     */
    private static class BuildBackupTask extends AsyncTask<String, String, Object> {

        private AccountRepository backupSource;
        private List<OptionGroup> entries;
        private ResultCallback callback;

        public BuildBackupTask(AccountRepository store, List<OptionGroup> backupData, ResultCallback listener) {
            backupSource = store;
            entries = backupData;
            callback = listener;
        }

        /**
         * Any runtime failure while reading from the repository is caught and becomes the task
         * result, so it arrives at onBackupFailed.
         */
        @Override
        protected Object doInBackground(String... strings) {
            try {
                return BackupCollector.buildBackupEntries(backupSource, entries);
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
     * Wraps readDatabases. Only the Context is kept, to resolve the data directory in the
     * background.
     */
    private static class ReadDatabasesTask extends AsyncTask<String, String, Object> {

        private Context context;
        private ResultCallback callback;

        public ReadDatabasesTask(Context context, ResultCallback listener) {
            this.context = context;
            callback = listener;
        }

        @Override
        protected Object doInBackground(String... strings) {
            try {
                return BackupCollector.readDatabases(context);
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
     * Wraps readSharedPrefs, with the same result routing as the other tasks.
     */
    private static class ReadPrefsTask extends AsyncTask<String, String, Object> {

        private Context context;
        private ResultCallback callback;

        public ReadPrefsTask(Context context, ResultCallback listener) {
            this.context = context;
            callback = listener;
        }

        @Override
        protected Object doInBackground(String... strings) {
            try {
                return BackupCollector.readSharedPrefs(context);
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
     * Wraps readBackupFile for a single file. A null result counts as success, because null is not
     * an instance of Exception.
     */
    private static class ReadBackupFileTask extends AsyncTask<String, String, Object> {

        private Context context;
        private ResultCallback callback;
        private File file;

        public ReadBackupFileTask(File fileItem, Context context, ResultCallback listener) {
            this.context = context;
            callback = listener;
            file = fileItem;
        }

        @Override
        protected Object doInBackground(String... strings) {
            try {
                return BackupCollector.readBackupFile(context, file);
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
     * Bridges the tasks and BackupListener. The result is an untyped Object so that one interface
     * serves all five tasks; each anonymous implementation casts it to its own type.
     */
    private interface ResultCallback {

        void onSuccess(Object result);

        void onError(Exception exception);
    }

    /**
     * Every method is called from onPostExecute, so it runs on the UI thread. Each operation
     * reports through exactly one success/failure pair.
     */
    public interface BackupListener {

        void onBackupCreated(List<LoginData> result);

        void onBackupFailed(Exception exception);

        void onDatabasesLoaded(List<SessionItem> result);

        void onDatabasesFailed(Exception exception);

        void onSharedPrefsLoaded(List<SessionItem> result);

        void onSharedPrefsFailed(Exception exception);

        void onFileLoaded(SessionItem result);

        void onFileFailed(Exception exception);

        void onFilesListed(List<File> result);

        void onFilesFailed(Exception exception);
    }

    /**
     * Matches file names exactly and case-sensitively against a fixed list. Any other file in the
     * databases directory is not backed up, including companion files whose names only begin with
     * one of these names.
     */
    private static boolean isKnownDatabase(String fileName) {
        List<String> list = new ArrayList<>();
        list.add("wplus_classnames.db");
        list.add("wplus_exams.db");
        list.add("wplus_hwcheck.db");
        list.add("wplus_message_recipients.db");
        list.add("wplus_messages.db");
        list.add("wplus_news.db");
        list.add("wplus_obs.db");
        list.add("wplus_roles.db");
        list.add("wplus_schedule.db");
        list.add("WidgetConfig.db");
        for (String databaseName : list) {
            if (databaseName.equals(fileName)) return true;
        }
        return false;
    }

    /**
     * Counts files recursively, applying the filter at every directory level. Names are compared
     * in lower case, so a name that contains either marker in any letter case is excluded. For
     * example, "PersistedInstallation.x.json" lower-cases to a string containing
     * "persistedinstallation" and is skipped. Directories add nothing themselves; only the files
     * inside them are counted. An excluded directory's whole subtree is skipped.
     */
    private static int countFiles(File directory) {
        FilenameFilter exceptionFilter = new FilenameFilter() {
            public boolean accept(File dir, String fileName) {
                boolean retValue = true;
                if (fileName.toLowerCase().contains("generatefid.lock")
                        || fileName.toLowerCase().contains(
                        "PersistedInstallation".toLowerCase())) {
                    retValue = false;
                }
                return retValue;
            }
        };

        int fileCount = 0;
        File[] directoryList = directory.listFiles(exceptionFilter);
        for (File file : directoryList) {
            if (file.isDirectory()) {
                fileCount += countFiles(file);
            } else {
                ++fileCount;
            }
        }
        return fileCount;
    }

    /**
     * Disabled groups are skipped, so the result can be shorter than accounts and is empty when no
     * group is enabled. For each enabled group the two child switches decide what is copied.
     * Without SETTINGS, a fixed set of nine keys is copied. With it, every key in
     * AuthenticatorService.allKeys is copied.
     */
    private static List<LoginData> buildBackupEntries(AccountRepository store,
                                                      List<OptionGroup> accounts) {
        List<LoginData> list = new ArrayList<>();
        for (OptionGroup sourceItem : accounts) {
            if (sourceItem.isEnabled()) {
                HashMap<String, String> params = new HashMap<>();
                boolean settings = false;
                boolean keys = false;
                // If several children share a type, the last one wins. If a type is missing, its
                // flag stays false.
                for (SettingsItem item : sourceItem.getChildList()) {
                    if (item.getType().equals(SettingsType.SETTINGS)) {
                        settings = item.isSelected();
                    } else if (item.getType().equals(SettingsType.ENCRYPTION_KEYS)) {
                        keys = item.isSelected();
                    }
                }
                // Without settings only the basic account keys are backed up
                if (!settings) {
                    params.put(AuthenticatorService.nameKey, store.getUserString(sourceItem.getSource(),
                            AuthenticatorService.nameKey));
                    params.put(AuthenticatorService.typeKey, store.getUserString(sourceItem.getSource(),
                            AuthenticatorService.typeKey));
                    params.put(AuthenticatorService.primusIdKey, store.getUserString(sourceItem.getSource(),
                            AuthenticatorService.primusIdKey));
                    params.put(AuthenticatorService.formKey, store.getUserString(sourceItem.getSource(),
                            AuthenticatorService.formKey));
                    params.put(AuthenticatorService.rolesKey, store.getUserString(sourceItem.getSource(),
                            AuthenticatorService.rolesKey));
                    params.put(AuthenticatorService.photoKey, store.getUserString(sourceItem.getSource(),
                            AuthenticatorService.photoKey));
                    params.put(AuthenticatorService.schoolKey, store.getUserString(sourceItem.getSource(),
                            AuthenticatorService.schoolKey));
                    params.put(AuthenticatorService.serverUrlKey, store.getUserString(sourceItem.getSource(),
                            AuthenticatorService.serverUrlKey));
                    params.put(AuthenticatorService.cookiesKey, store.getUserString(sourceItem.getSource(),
                            AuthenticatorService.cookiesKey));
                } else {
                    for (String item : AuthenticatorService.allKeys) {
                        params.put(item, store.getUserString(sourceItem.getSource(), item));
                    }
                }
                // Stays an empty list when keys were not selected, or when creating the KeyManager
                // throws URISyntaxException. Either way a key problem does not stop this account
                // from being added.
                List<Child> children = new ArrayList<>();
                if (keys) {
                    try {
                        children = new KeyManager(store, store.getApiClient())
                                .listUnpublishedKeys();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
                // The password is looked up per account and stored beside the parameters and keys
                // in the same LoginData.
                String password = store.getPassword(sourceItem.getSource());
                list.add(new LoginData(sourceItem.getSource(), params, password, children));
            }
        }
        return list;
    }

    /**
     * The databases directory is a sibling of the files directory, under the app's data directory.
     * Each recognised file becomes a SessionItem holding its name and Base64 content. A file that
     * fails to read is logged and left out, so the list can be shorter than the number of matching
     * files.
     */
    private static List<SessionItem> readDatabases(Context context) {
        List<SessionItem> list = new ArrayList<>();
        File parentDir = context.getFilesDir().getParentFile();
        File databasesDir = new File(parentDir, "databases");
        databasesDir.getAbsolutePath();
        File[] files = databasesDir.listFiles();
        // Turns an unreadable or missing directory into a NullPointerException. The task then
        // delivers it to onDatabasesFailed.
        Objects.requireNonNull(files);
        for (File fileItem : files) {
            if (fileItem.isFile() && isKnownDatabase(fileItem.getName())) {
                byte[] fileBytes = null;
                try {
                    // android.util.Base64.DEFAULT adds line breaks to the text. BackupRestorer
                    // decodes with the same flag.
                    fileBytes = org.apache.commons.io.FileUtils.readFileToByteArray(fileItem);
                    String dataString = android.util.Base64.encodeToString(fileBytes,
                            android.util.Base64.DEFAULT);
                    list.add(new SessionItem(fileItem.getName(), dataString));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Walks the tree depth first. A subdirectory's files are inserted where that directory appears
     * in listFiles order, and that order depends on the file system. The filter is the same one
     * countFiles uses.
     */
    private static List<File> collectFiles(File directory) {
        List<File> list = new ArrayList<>();
        FilenameFilter exceptionFilter = new FilenameFilter() {
            public boolean accept(File dir, String fileName) {
                boolean retValue = true;
                if (fileName.toLowerCase().contains("generatefid.lock")
                        || fileName.toLowerCase().contains(
                        "PersistedInstallation".toLowerCase())) {
                    retValue = false;
                }
                return retValue;
            }
        };
        File[] directoryList = directory.listFiles(exceptionFilter);
        for (File file : directoryList) {
            if (file.isDirectory()) {
                list.addAll(collectFiles(file));
            } else {
                list.add(file);
            }
        }
        return list;
    }

    /**
     * Works out the file's folder relative to the files directory. For example, with files dir
     * "/d/files" and file "/d/files/a/b/x.txt", the replace leaves "/a/b/x.txt". Removing the
     * 5-character name then gives "/a/b/". A file directly in the files directory gives "/".
     */
    private static SessionItem readBackupFile(Context context, File fileItem) {
        String fileDirectory = context.getFilesDir().getAbsolutePath();
        String backupPath = fileItem.getAbsolutePath().replace(fileDirectory, "");
        backupPath = backupPath.substring(0, backupPath.length() - fileItem.getName().length());

        try {
            byte[] fileBytes = org.apache.commons.io.FileUtils.readFileToByteArray(fileItem);
            String dataString = android.util.Base64.encodeToString(fileBytes,
                    android.util.Base64.DEFAULT);
            // The relative folder, the name and the Base64 content are passed together so that the
            // file can later be recreated at the same place.
            return new SessionItem(backupPath, fileItem.getName(), dataString);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Reached only after an IOException was logged. The caller receives null instead of an
        // error.
        return null;
    }

    /**
     * Keeps only regular files whose names contain one of three markers and end in ".xml". Read
     * failures and an unlistable directory are handled the same way as in readDatabases.
     */
    private static List<SessionItem> readSharedPrefs(Context context) {
        List<SessionItem> list = new ArrayList<>();
        File parentDir = context.getFilesDir().getParentFile();
        File sharedPrefsDir = new File(parentDir, "shared_prefs");
        sharedPrefsDir.getAbsolutePath();
        File[] files = sharedPrefsDir.listFiles();
        Objects.requireNonNull(files);
        for (File fileItem : files) {
            if (fileItem.isFile() && (fileItem.getName().contains("com.exampledev" +
                    ".alrara")
                    || fileItem.getName().contains("wplus_guid") || fileItem.getName().contains
                    ("wplusfs"))) {
                if (!fileItem.getName().endsWith(".xml")) {
                    continue;
                }
                byte[] fileBytes = null;
                try {
                    fileBytes = org.apache.commons.io.FileUtils.readFileToByteArray(fileItem);
                    String dataString = android.util.Base64.encodeToString(fileBytes,
                            android.util.Base64.DEFAULT);
                    list.add(new SessionItem(fileItem.getName(), dataString));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return list;
    }
}
