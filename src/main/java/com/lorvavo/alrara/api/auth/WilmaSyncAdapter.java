/*
 * Runs one Android account sync for a school account and fans it out into asynchronous fetches
 * whose results are stored locally. onPerformSync rebuilds every collaborator field, tries a login
 * and then either creates a device calendar and stops, or saves messages for profiles with few
 * stored ones. After that it starts a background task that refreshes the login and, for each child
 * role (or for the account itself), chains schedule → exams, loads the recipient list or class
 * name, and generates encryption keys. Assignments are fetched alongside and stored as JSON in
 * preferences. The callbacks read the fields that onPerformSync set, so nothing else may run
 * before it.
 */
package com.lorvavo.alrara.api.auth;

import account.AccountRepository;
import account2.SchoolAccount;
import loaders.RecipientLoader;
import app.chat.ColorUtils;
import app.chat.WilmaFormUtils;
import app.classname.cache.ClassNameStore;
import app.crypto.KeyManager;
import app.storage.MessageRepository;
import app.model2.ChildProfile;
import app.model2.ClassGuardianRecipient;
import app.model2.ClassRecipient;
import app.model2.DateRange;
import app.model2.Exam;
import app.model2.FileInfo;
import app.model2.GuardianDetails;
import app.model2.GuardianGroup;
import app.model2.Group;
import app.model2.IndexEntry;
import app.model2.LoginResponse;
import app.model2.Message2;
import app.model2.Message3;
import app.model2.PersonnelRecipient;
import app.model2.Recipient;
import app.model2.RecipientGroup;
import app.model2.RecipientList;
import app.model2.Role;
import app.model2.Schedule;
import app.model2.ScheduleWithTerms;
import app.model2.SchoolSchedule;
import app.model2.Student;
import app.model2.StudentRecipient;
import app.model2.Guardian;
import app.model2.TeacherRecipient;
import app.saas.LoginManager;
import app.schedule3.ScheduleRepository;
import prefs.PreferenceStore;
import app.wilma.WilmaClient2;
import com.google.gson.Gson;
import exams.ExamStore;
import roles.RoleStore;
import alrara.task.Assignment;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.wilma.services.WilmaFirebaseMessagingService;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class WilmaSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Each of these fields is null until onPerformSync assigns it, and each sync replaces it. The
     * listener callbacks below read these fields later, not values captured at call time.
     */
    private WilmaClient2 dataService;
    private RecipientLoader calendarWriter;
    private AccountRepository settings;
    private ScheduleRepository eventStore;
    private ExamStore messageStore;
    private MessageRepository syncer;
    private SchoolAccount account;

    private LoginManager accountUpdater;

    /**
     * Package-private, so only code in this package can create the adapter; autoInit goes straight
     * to the framework superclass.
     */
    WilmaSyncAdapter(Context context, boolean autoInit) {
        super(context, autoInit);
    }

    /**
     * A RoleStore, not a recipient loader; it is only handed to WilmaFormUtils when form fields
     * are written after a successful login refresh.
     */
    private RoleStore recipientLoader;

    /**
     * Refreshes the login with the origin server URL and cookies of the account's base profile,
     * then runs the per-profile sync from whichever callback fires. A parent account (isValid
     * true) is synced once per child role; any other account is synced once with a null role, and
     * it gets its class name instead of a recipient list.
     */
    private void syncMessages(SchoolAccount account) {
        ChildProfile profile = settings.buildProfile(account);
        dataService.refreshLogin(new WilmaClient2.ExcuseStatusListener() {
            @Override
            public void onError(HashMap<String, String> values, int status) {
                // A failed refresh does not stop the sync: the same schedule, recipient and key
                // steps run with the stored session. Only the form-field write is skipped.
                if (settings.isValid(account)) {
                    for (Role role : settings.getChildren(account)) {
                        syncSchedule(account, role);
                        syncRecipientList(account, role);
                        runEncryption(account, role);
                    }
                } else {
                    syncSchedule(account, null);
                    syncContacts(account);
                    runEncryption(account, null);
                }
            }

            @Override
            public void onLoaded(LoginResponse response, int statusCode) {
                // Load form fields
                WilmaFormUtils.writeFormFieldsForUser(response, settings, recipientLoader, account);

                if (settings.isValid(account)) {
                    for (Role role : settings.getChildren(account)) {
                        syncSchedule(account, role);
                        syncRecipientList(account, role);
                        runEncryption(account, role);
                    }
                } else {
                    syncSchedule(account, null);
                    syncContacts(account);
                    runEncryption(account, null);
                }
            }
        }, profile.getOrigServerUrl(), profile.getCookies());
    }

    /**
     * Picks the child-role profile when a role is given, else the account's own profile. Keys are
     * generated only when the encryption setting is exactly "true", and a missing setting counts
     * as "true". So an account that never touched the setting still gets keys.
     */
    private void runEncryption(SchoolAccount account, Role role) {
        ChildProfile profile = (role != null) ? settings.buildProfileWith(account, role) : settings.buildProfile(account);
        // Auto enable encryption
        if (settings.getUserStringOr(account, AuthenticatorService.encEnabledKey, "true").equals("true")) {
            try {
                new KeyManager(account, profile, settings).generateKeysAsync(new KeyManager.ProgressListener() {
                    @Override
                    public void onKeyReady(String s) {
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onError(String error) {
                        // The built string is neither logged nor stored, so key-generation errors
                        // and status messages have no effect on the sync.
                        new StringBuilder().append("ENC FAIL: ").append(error);
                    }

                    @Override
                    public void onStatus(String status) {
                        new StringBuilder().append("ENC STATUS: ").append(status);
                    }

                    @Override
                    public void onFinish() {
                        // Marks key generation as done through the current-user setter once
                        // KeyManager reports that it has finished.
                        settings.setCurrentKeyValue(AuthenticatorService.encKeygenKey, "true");
                    }
                }, getContext());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Class name manager
     */
    private ClassNameStore notifier;

    /**
     * Entry point of the background task; all sync work starts from the login refresh in
     * syncMessages.
     */
    private void syncAccount(SchoolAccount account) {
        syncMessages(account);
    }

    /**
     * Used for accounts that are not parents: it fetches the class name through the settings' API
     * client and replaces the stored one for this account and profile. Fetch errors are dropped,
     * so the stored class name is left as it was.
     */
    private void syncContacts(SchoolAccount account) {

        settings.getApiClient().fetchClassName(new WilmaClient2.ClassNameListener() {
            @Override
            public void onError(HashMap<String, String> values, int status) {
                values.toString();
            }

            @Override
            public void onClassName(String name) {
                notifier.replaceClassName(name, account, settings.buildProfile(account));
            }
        }, settings.buildProfile(account));
    }

    /**
     * Load recipient list from Wilma server
     *
     * @param account The account (parent) to sign in with
     * @param role    The role (child account) to sign in with
     */
    private void syncRecipientList(final SchoolAccount account, Role role) {
        // Final so the nested listeners, including the class-teacher listener, write under the
        // same profile that the fetch used.
        final ChildProfile profile = (role == null) ?
                settings.buildProfile(account) :
                settings.buildProfileWith(account, role);

        // Of all the DataListener callbacks, only onGuardianDetailsLoaded does any work; errors
        // and other events are ignored, so a failed fetch leaves stored recipients unchanged.
        settings.getApiClient().fetchRecipients(new WilmaClient2.DataListener() {
            @Override
            public void onMessageSent(int status) {
            }

            @Override
            public void onTeachersLoaded(List<TeacherRecipient> list, int code) {
            }

            // Builds two lists. recipients is a flat list of every addressable entry, including
            // ones found only inside classes and groups. groups holds the named sections for
            // display, in this order: my teachers (inserted first later), parents, student, then
            // teachers, personnel and classes for each index entry.
            @Override
            public void onGuardianDetailsLoaded(GuardianDetails details, int code) {
                final List<Recipient> recipients = new ArrayList<>();
                final List<RecipientGroup> groups = new ArrayList<>();
                String custMsgHideDisabledRecipients = settings.getCurrentUserString(AuthenticatorService.custMsgHideDisabledRecipientsKey);

                // Add show disabled recipients default value.
                if (custMsgHideDisabledRecipients == null || custMsgHideDisabledRecipients.isEmpty())
                    settings.setCurrentKeyValue(AuthenticatorService.custMsgHideDisabledRecipientsKey, "true");

                // Parent / guardian
                if (details.isShowMyGuardian() || details.isShowAnotherGuardian()) {
                    List<Recipient> mList = new ArrayList<>();
                    for (Guardian g : details.getGuardianRecords()) {
                        recipients.add(g);
                        mList.add(g);
                    }

                    if (!mList.isEmpty()) {
                        groups.add(new RecipientGroup(getContext().getString(R.string.wilma_recipients_parents), "r_guardian", mList));
                    }
                }


                // Student
                if (details.isShowMyStudent()) {
                    // The group and the flat list get two separate but equal StudentRecipient
                    // objects; since mList has just received one, the student section is always
                    // added when the flag is set.
                    var mList = new ArrayList<Recipient>();
                    mList.add(new StudentRecipient(details.getMyStudentId(), true, false,
                            null, details.getMyStudentTitle(), "", details.isStudentEncryption(),
                            details.getStudentPgpKeys(), details.getStudentPgpNames()));
                    recipients.add(new StudentRecipient(details.getMyStudentId(), true, false,
                            null, details.getMyStudentTitle(), "", details.isStudentEncryption(),
                            details.getStudentPgpKeys(), details.getStudentPgpNames()));
                    if (!mList.isEmpty()) {
                        groups.add(new RecipientGroup(getContext().getString(R.string.wilma_recipients_students), "r_student", mList));
                    }
                }


                // parseBoolean is true only for "true" in any letter case; "false", an empty
                // string or null all show disabled recipients too.
                Boolean custMsgHide = Boolean.parseBoolean(settings.getCurrentUserString(AuthenticatorService.custMsgHideDisabledRecipientsKey));

                for (IndexEntry entry : details.getIndexRecords()) {
                    List<Recipient> personnelRecipients = new ArrayList<>();
                    List<Recipient> teacherRecipients = new ArrayList<>();
                    List<Recipient> classRecipients = new ArrayList<>();

                    // When hiding is on, records whose allow flag is false are skipped whole;
                    // otherwise every record is kept. A kept class adds itself, a
                    // ClassGuardianRecipient wrapper and all of its students to the flat list, but
                    // only the class itself to the classes section.
                    for (ClassRecipient rep : entry.getClassRecords()) {
                        ClassGuardianRecipient g;
                        if (custMsgHide)
                            if (rep.isClassAllowed()) {
                                recipients.add(rep);
                                g = new ClassGuardianRecipient(rep, getContext());
                            } else
                                continue;
                        else {
                            recipients.add(rep);
                            g = new ClassGuardianRecipient(rep, getContext());
                        }
                        recipients.add(g);
                        recipients.addAll(rep.getStudentRecords());

                        classRecipients.add(rep);
                    }

                    for (PersonnelRecipient rep : entry.getPersonnelRecords()) {
                        if (custMsgHide)
                            if (rep.isAllowPersonnel()) {
                                recipients.add(rep);
                                personnelRecipients.add(rep);
                            } else
                                continue;
                        else {
                            recipients.add(rep);
                            personnelRecipients.add(rep);
                        }
                    }

                    for (TeacherRecipient rep : entry.getTeacherRecords()) {
                        if (custMsgHide)
                            if (rep.isAllowTeacher()) {
                                recipients.add(rep);
                                teacherRecipients.add(rep);
                            } else
                                continue;
                        else {
                            recipients.add(rep);
                            teacherRecipients.add(rep);
                        }
                    }

                    // Section titles combine the index entry's caption with the section name
                    // through one format string; empty sections are left out, so an entry with
                    // only classes adds a single group.
                    if (!teacherRecipients.isEmpty()) {
                        groups.add(new RecipientGroup(getContext().getString(R.string.wilma_school_folder_recipients, entry.getCaption(), getContext().getString(R.string.wilma_teachers)), "r_teacher", teacherRecipients));
                    }
                    if (!personnelRecipients.isEmpty()) {
                        groups.add(new RecipientGroup(getContext().getString(R.string.wilma_school_folder_recipients, entry.getCaption(), getContext().getString(R.string.wilma_personnel)), "r_personnel", personnelRecipients));
                    }
                    if (!classRecipients.isEmpty()) {
                        groups.add(new RecipientGroup(getContext().getString(R.string.wilma_school_folder_recipients, entry.getCaption(), getContext().getString(R.string.wilma_classes)), "r_class", classRecipients));
                    }
                }

                // Current groups add themselves and a GuardianGroup wrapper without a duplicate
                // check. Their students and guardians are added only if not already present:
                // students are matched on type and id, guardians through hasMatchingEntry. Each
                // check scans the whole growing list, so the cost rises with the square of the
                // number of recipients.
                if (details.getGroups() != null) {
                    for (Group g : details.getGroups().getCurrent()) {
                        recipients.add(g);

                        recipients.add(new GuardianGroup(g, getContext()));
                        for (Student s : g.getStudents()) {
                            if (!hasMatchingPair(recipients, s.getType(), s.getId()))
                                recipients.add(s);
                            for (Guardian gu : s.getGuardianRecords()) {
                                if (!hasMatchingEntry(recipients, gu))
                                    recipients.add(gu);
                            }
                        }
                    }
                }

                // Copied into a new list and inserted at index 0, so "my teachers" is always the
                // first section; it shares the r_teacher tag with the per-entry teacher sections.
                List<Recipient> mTeachers = new ArrayList<>(details.getMyTeachers());

                // Add my teachers
                if (!mTeachers.isEmpty()) {
                    groups.add(0, new RecipientGroup(getContext().getString(R.string.wilma_my_teachers), "r_teacher", mTeachers));
                }


                // Profile type 2: mark the teachers returned by the server as class-controlling
                if (profile.getType() == 2) {
                    dataService.fetchClassTeachers(new WilmaClient2.DataListener() {
                        @Override
                        public void onMessageSent(int status) {

                        }

                        @Override
                        public void onMessageContentLoaded(String csrf, Message3 inbox, int total, int pages) {

                        }

                        @Override
                        public void onMessageLoaded(Message3 details, int id) {

                        }

                        @Override
                        public void onFileLoaded(FileInfo details, int id) {

                        }

                        @Override
                        public void onMessageUnarchived(int exitCode) {

                        }

                        @Override
                        public void onReplyLoaded(int id, int status, Message3 msgInfo, Message2 message) {

                        }

                        @Override
                        public void onError(HashMap<String, String> values, int statuscode) {

                        }

                        @Override
                        public void onFilesLoaded(List<FileInfo> fi, int id) {
                        }

                        @Override
                        public void onTeachersLoaded(List<TeacherRecipient> list, int code) {
                            // Teacher ids are compared as strings with every recipient id in every
                            // section; for example, teacher id 42 matches a recipient whose id is
                            // "42". The flat list is not scanned, but recipients that also sit in
                            // a section are the same objects and so show the flag there as well.
                            for (TeacherRecipient recipient : list) {
                                for (RecipientGroup group : groups) {
                                    for (Recipient taecRec : group.getRecipients()) {
                                        if (String.valueOf(recipient.getTeacherId()).equals(taecRec.getId())) {
                                            taecRec.setClassControl(true);
                                        }
                                    }
                                }
                            }
                            // Started only after every match has been marked, so the stored list
                            // holds the class-control flags.
                            startFetchTask(new RecipientList(recipients, groups), account, profile);
                        }

                        @Override
                        public void onMessagesLoaded(List<Message3> list, String folder, int status) {

                        }

                        @Override
                        public void onMessageSent(String sendExcuseToken, Message3 msgInfo, int status, int position) {

                        }

                        @Override
                        public void onMessageRestored(int status, boolean valid) {

                        }

                        @Override
                        public void onMessageArchived(int exception) {

                        }

                        @Override
                        public void onMessagesMarkedRead(int id) {

                        }

                        @Override
                        public void onGuardianDetailsLoaded(GuardianDetails details, int code) {
                        }

                    }, profile.getWilmaServerUrl(), profile.getCookies(), settings);
                } else {
                    startFetchTask(new RecipientList(recipients, groups), account, profile);
                }
            }

            @Override
            public void onMessageContentLoaded(String csrf, Message3 inbox, int total, int pages) {

            }

            @Override
            public void onMessageLoaded(Message3 details, int id) {

            }

            @Override
            public void onFileLoaded(FileInfo details, int id) {

            }

            @Override
            public void onMessageUnarchived(int exitCode) {

            }

            @Override
            public void onReplyLoaded(int id, int status, Message3 msgInfo, Message2 message) {

            }

            @Override
            public void onError(HashMap<String, String> values, int statuscode) {

            }

            @Override
            public void onFilesLoaded(List<FileInfo> fi, int id) {
            }

            @Override
            public void onMessagesLoaded(List<Message3> list, String folder, int status) {

            }

            @Override
            public void onMessageSent(String sendExcuseToken, Message3 msgInfo, int status, int position) {

            }

            @Override
            public void onMessageRestored(int status, boolean valid) {

            }

            @Override
            public void onMessageArchived(int exception) {

            }

            @Override
            public void onMessagesMarkedRead(int id) {

            }
        }, profile.getWilmaServerUrl(), profile.getCookies());
    }

    /**
     * Fetches exams for the profile and replaces the stored ones, then refreshes the exams widget.
     * It is called only from syncSchedule, after the schedule has loaded or failed, so exams are
     * fetched either way.
     */
    private void syncNotices(final SchoolAccount account, Role role) {
        var profile = settings.buildProfileWith(account, role);

        dataService.fetchExams(new WilmaClient2.ExamSelectListener() {

            @Override
            public void onError(HashMap<String, String> values, int id) {

            }

            @Override
            public void onExamsLoaded(List<Exam> event2List, int status) {

                // A storage failure is caught here so the widget refresh below still runs.
                try {
                    messageStore.replaceExams(event2List, account, profile);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (getContext() != null) {
                    WilmaFirebaseMessagingService.updateExamsWidget(getContext());
                }
            }

        }, profile.getWilmaServerUrl(), profile.getCookies());
    }

    /**
     * Requests schedule events from now to thirty days ahead. On load it collects the term
     * boundaries, saves the schedule and then chains to syncNotices; on error it goes straight to
     * syncNotices.
     */
    private void syncSchedule(final SchoolAccount account, Role role) {

        // Fetch all schedule events between today and the next 30 days
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_YEAR, 30);
        Date endDateSchool = cal.getTime();

        var profile = settings.buildProfileWith(account, role);
        dataService.fetchSchedule(new WilmaClient2.LessonsCallback() {
            @Override
            public void onSchoolScheduleLoaded(SchoolSchedule schedule, int statusCode) {
                List<Date> allDates = new ArrayList<>();

                for (DateRange range : schedule.getTerms()) {
                    // A term missing either date is skipped whole, so allDates always holds an
                    // even count of boundaries.
                    if (range.getEndDate() != null && range.getStartDate() != null) {
                        allDates.add(range.getStartDate());
                        allDates.add(range.getEndDate());
                    }
                }

                // The sort is over all boundaries together, not per term: terms Aug 10–Dec 20 and
                // Jan 7–May 31 give Aug 10, Dec 20, Jan 7, May 31, and overlapping terms
                // interleave their starts and ends.
                Collections.sort(allDates, new Comparator<Date>() {
                    @Override
                    public int compare(Date date1, Date date2) {
                        return date1.compareTo(date2);
                    }
                });

                try {
                    // What is stored is the schedule returned by ScheduleWithTerms after it is
                    // given the sorted boundaries; a save failure is printed and the exam step
                    // still follows.
                    eventStore.save(new ScheduleWithTerms(schedule, allDates).getSchedule(), account, profile);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                syncNotices(account, role);

            }

            @Override
            public void onError(HashMap<String, String> values, int status) {
                syncNotices(account, role);
            }

            @Override
            public void onScheduleFetched(SchoolSchedule schedule, int progress) {
            }

            @Override
            public void onTermsLoaded(Schedule schedule, Date date, int statusCode) {

            }


            @Override
            public void onPdfReady(InputStream stream, Date date, int statusCode) {

            }

            @Override
            public void onScheduleLoaded(Schedule schedule, Date date, int statusCode) {

            }
        }, profile.getWilmaServerUrl(), profile.getCookies(), profile.toFormRole(), new Date(), endDateSchool);
    }

    /**
     * Looks only at Guardian entries. When both guardians carry a password id, type, id and
     * password id must all match; otherwise type and id are enough. For example, equal type and id
     * with password ids "a" and "b" are two guardians, but if one password id is null they are
     * one.
     */
    private boolean hasMatchingEntry(List<Recipient> recipients, Guardian guardian) {
        for (Recipient recipient : recipients) {
            if (recipient instanceof Guardian) {
                var contact = (Guardian) recipient;
                if (guardian.getPasswdId() != null && contact.getPasswdId() != null) {
                    if (contact.getType().equals(guardian.getType()) &&
                            contact.getId().equals(guardian.getId()) &&
                            contact.getPasswdId().equals(guardian.getPasswdId()))
                        return true;
                } else {
                    if (contact.getType().equals(guardian.getType()) &&
                            contact.getId().equals(guardian.getId()))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches any recipient kind on type and id and returns at the first hit; an empty list gives
     * false.
     */
    private boolean hasMatchingPair(List<Recipient> recipients, String type, String id) {
        for (Recipient recipient : recipients) {
            if (recipient.getType().equals(type) && recipient.getId().equals(id))
                return true;
        }
        return false;
    }

    /**
     * Every collaborator is built again here on each sync, and the message repository is opened
     * before it is counted. Passing a new_calendar extra turns the sync into calendar creation
     * only; otherwise messages are saved, and the background sync and the assignment fetch are
     * started.
     */
    @Override
    public void onPerformSync(Account androidAccount, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        account = new SchoolAccount(androidAccount);
        settings = AccountRepository.getInstance(getContext());
        accountUpdater = new LoginManager(getContext(), settings,  new LoginManager.LoginListener() {
            @Override
            public void onFinished() {

            }

            @Override
            public void showError(String status) {

            }
        });
        eventStore = new ScheduleRepository(getContext());
        recipientLoader = new RoleStore(getContext(), settings);
        calendarWriter = new RecipientLoader(getContext());
        messageStore = new ExamStore(getContext());
        syncer = new MessageRepository(getContext());
        syncer.open();
        notifier = new ClassNameStore(getContext());
        syncer.setBackgroundSync(true);

        // Attempt to retrieve data from Wilma

        dataService = WilmaClient2.getInstance(getContext());

        // To check for possible saved credentials

        accountUpdater.login(account);

        // Create a new calendar for this account

        if (extras.containsKey("new_calendar")) {
            ContentResolver cr = getContext().getContentResolver();


            String defaultColor = settings.getCurrentUserString(AuthenticatorService.custScheduleLbgKey);
            if (defaultColor == null || defaultColor.isEmpty()) {
                int col = ColorUtils.resolveAttrColor(getContext(), R.attr.colorPrimary);
                String colorCode = String.format("#%06X", (0xFFFFFF & col));
                settings.setCurrentKeyValue(AuthenticatorService.custScheduleLbgKey, colorCode);
            }

            // Read again so both paths take their colour from the stored setting, which parseColor
            // needs in # form.
            defaultColor = settings.getCurrentUserString(AuthenticatorService.custScheduleLbgKey);
            String colorCode = defaultColor;

            ContentValues values = new ContentValues();
            ChildProfile profile = settings.getMergedCurrentProfile();
            // The internal name joins the merged profile's type and Primus id, so each profile has
            // its own calendar name.
            values.put(CalendarContract.Calendars.NAME, "wplus_calendar_" + profile.getType() + profile.getPrimusId());
            values.put(
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    extras.getString("new_calendar"));
            values.put(
                    CalendarContract.Calendars.CALENDAR_COLOR,
                    Color.parseColor(colorCode));
            values.put(
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                    800);
            values.put(
                    CalendarContract.Calendars.SYNC_EVENTS, 1);
            values.put(CalendarContract.Calendars.OWNER_ACCOUNT, account.name);
            values.put(CalendarContract.Calendars.ACCOUNT_NAME, account.name);
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);
            Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
            // The calendar provider accepts a new calendar only from a sync adapter, so the URI
            // carries CALLER_IS_SYNCADAPTER together with the owning account's name and type.
            calendarUri = calendarUri.buildUpon()
                    .appendQueryParameter(
                            CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
                    .build();
            Uri result = cr.insert(calendarUri, values);

            // The new calendar's row id is the last path segment of the returned URI; it is
            // broadcast so listeners can find the calendar.
            int calID = Integer.valueOf(result.getLastPathSegment());


            getContext().sendBroadcast(new Intent("com.example.alrara.wcal.ADDED").putExtra("calID", calID));

            // Calendar creation ends the sync here: no messages are saved and no background sync
            // starts.
            return;
        }

        // For a parent account, roles without a slug are skipped. Messages are fetched only when
        // fewer than four are stored for the profile: a profile with three gets a fetch, one with
        // four does not. A null result saves nothing, and an IOException is printed so the loop
        // goes on to the next role.
        if (settings.isValid(account)) {
            for (Role role : settings.getChildren(account)) {
                if (role.getSlug() == null) {
                    continue;
                }
                var profile = settings.buildProfileWith(account, role);
                var maxCount = syncer.getMessageCount(account, profile);
                if (maxCount < 4) {
                    List<Message3> messages = dataService.fetchMessages(profile.getWilmaServerUrl(), profile.getCookies(), profile.toFormRole());
                    if (messages != null) {
                        try {
                            syncer.saveMessages(messages, account, profile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            var profile = settings.buildProfile(account);
            var maxCount = syncer.getMessageCount(account, profile);
            // Child accounts get no message fetch here, whatever their stored count.
            if (!settings.isChildAccount(account) && maxCount < 4) {
                List<Message3> messages = dataService.fetchMessages(profile.getWilmaServerUrl(), profile.getCookies(), profile.toFormRole());
                if (messages != null) {
                    try {
                        syncer.saveMessages(messages, account, profile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Closed before the background task starts; the later steps store their data through the
        // other stores.
        syncer.close();

        // Begin normal sync

        AccountSyncTask syncTask = new AccountSyncTask();
        // execute returns at once, so onPerformSync ends while the login refresh and every fetch
        // it triggers are still running; their results arrive through the callbacks afterwards.
        syncTask.execute(account);

        // Fetches assignments, not teachers, and runs independently of the background task started
        // above.
        saveTeachers();
    }

    @Override
    public void onSecurityException(Account account, Bundle extras, String authority, SyncResult syncResult) {
        // Every cancellation or security-failure hook closes the message repository that
        // onPerformSync opened.
        super.onSecurityException(account, extras, authority, syncResult);
        syncer.close();
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        syncer.close();
    }

    @Override
    public void onSyncCanceled(Thread thread) {
        // Here the repository is closed before the framework handles the cancel, while the other
        // hooks close it after.
        syncer.close();
        super.onSyncCanceled(thread);
    }

    /**
     * Serialises the fetched assignment list with Gson and stores it under the ASSIGNMENTS
     * preference key, replacing the previous value; fetch errors leave the stored JSON as it was.
     */
    private void saveTeachers() {
        dataService.fetchAssignments(new WilmaClient2.AssignmentsListener() {

            @Override
            public void onError(HashMap<String, String> values, int statuscode) {

            }

            @Override
            public void onAssignments(List<Assignment> list, int status) {
                new PreferenceStore(getContext()).getPreferences().edit()
                        .putString(PreferenceStore.PreferenceKeys.ASSIGNMENTS,
                                new Gson().toJson(list)).apply();
            }
        });
    }


    /**
     * Runs syncAccount off the sync thread for the first argument only, so execute must be given
     * at least one account.
     */
    private class AccountSyncTask extends AsyncTask<SchoolAccount, String, String> {
        @Override
        protected String doInBackground(SchoolAccount... accounts) {
            syncAccount(accounts[0]);
            return null;
        }
    }

    /**
     * Stores a recipient list through RecipientLoader.saveRecipients for one account and profile;
     * a failure is printed and the task ends with no result.
     */
    private class CalendarWriteTask extends AsyncTask<String, Void, String> {

        private final RecipientList recipients;
        private final ChildProfile profile;
        private final SchoolAccount account;


        /**
         * The list, profile and account are fixed at creation, so each task writes one snapshot,
         * even if fields change later.
         */
        public CalendarWriteTask(RecipientList recipients, ChildProfile profile, SchoolAccount account) {
            this.recipients = recipients;
            this.profile = profile;
            this.account = account;
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                calendarWriter.saveRecipients(recipients, account, profile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Called from the recipient callbacks, once for each profile whose recipient details load;
     * each call starts its own background task.
     */
    private void startFetchTask(RecipientList recipients, SchoolAccount account, ChildProfile profile) {
        new CalendarWriteTask(recipients, profile, account).execute();
    }
}
