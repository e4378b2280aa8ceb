/*
 * Lets the signed-in user write a homework entry, pick its course and attach images, then sends it
 * through WilmaClient2 as a new entry or as an edit of an existing one. Text can be typed,
 * dictated with speech recognition, or read by ML Kit text recognition from a picked image, which
 * is then also attached. The course list comes from the launching intent or from a cached or
 * fetched schedule, and loadCourses preselects a course from today's lessons. Network failures
 * open session dialogs, and login() signs in again and replays the step recorded in pendingAction.
 * On success the caller gets the Homework as an extra with RESULT_OK.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import account.AccountRepository;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.SignInActivity2;
import app.chat.ColorUtils;
import app.chat.FileSaver;
import app.chat.ShowcasePrefs;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.dialog.AppUtils;
import app.dialog.SheetDialog;
import app.download.DownloadItem;
import app.homework3.Homework;
import app.model2.ChildProfile;
import app.model2.Course;
import app.model2.FileInfo;
import app.model2.LoginResponse;
import app.model2.Reservation;
import app.model2.ReservationDay;
import app.model2.Schedule;
import app.model2.SchoolSchedule;
import app.schedule2.DashboardData;
import app.schedule3.ScheduleRepository;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import app.wilma.adapters.HomeworkAttachmentAdapter;

import account2.SchoolAccount;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import html.ContentDecoder;

import androidx.activity.result.contract.ActivityResultContracts;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import com.google.gson.Gson;

import mfa.MfaDialog;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import password.PasswordDialog;

import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;

import com.google.gson.reflect.TypeToken;

import roles.RoleStore;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the HomeworkCallback for addHomework and editHomework, so the outcome of a submit
 * arrives in onHomeworkAdded, onHomeworkEdited or onError below rather than in a local listener.
 */
public class AddHomeworkActivity extends SignInActivity2 implements WilmaClient2.HomeworkCallback {
    /**
     * Shared client obtained in onCreate; every network call on this screen goes through it,
     * including the course and lesson fetches.
     */
    private WilmaClient2 apiClient;
    /**
     * Course the homework will be filed under. It is set by loadCourses, by the edit path in
     * onCreate or by the course popup, and both submit methods refuse to send while it is null.
     */
    private Course selectedCourse = null;
    /**
     * Holds which ACTION_* to replay after login(). login() replays the two submit actions and the schedule fetch.
     * -1 means nothing has started yet.
     */
    private int pendingAction = -1;
    /**
     * Values for pendingAction. Each submit or fetch method stores its own value on entry, before
     * it validates anything, so a later login() knows which of the three steps to run again.
     */
    private static final int ACTION_SUBMIT_NEW = 0;
    private static final int ACTION_SUBMIT_EDIT = 1;
    private static final int ACTION_FETCH_SCHEDULE = 2;
    private EditText contentField;
    /**
     * Shown when a submit starts and hidden again only in onError; a successful submit closes the
     * activity instead.
     */
    private ProgressBar progressBar;
    /**
     * Disabled while a submit is in flight and re-enabled by onError.
     */
    private FloatingActionButton addButton;

    /**
     * Shows the chosen course and, once a click listener is set, opens the course popup. Its text
     * is "name caption", or just the caption when the course name is null.
     */
    private EditText courseField;
    /**
     * Homework being edited. It stays null for a new entry and is read only by submitEdit, which
     * only the edit path in onCreate wires to the add button.
     */
    private Homework homework = null;
    private ImageView recordButton;
    private ImageView recognizeButton;
    private RecyclerView attachmentList;
    private HomeworkAttachmentAdapter attachmentAdapter;
    private View addImageButton;
    /**
     * Backing list of the attachment adapter. The adapter is built over this same list, so each
     * add or remove here must be followed by the matching notify call. The add-image button and
     * recognizeImage check a cap of five items before adding.
     */
    private final List<DownloadItem> attachments = new ArrayList<>();
    /**
     * The three launchers are field initialisers because AndroidX requires
     * registerForActivityResult to be called before the activity reaches the STARTED state. Each
     * one routes its result to one handler below.
     */
    private final ActivityResultLauncher<Intent> speechLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onSpeechResult
            );

    /**
     * Used by the recognise button. The picked image is copied into the cache and then run through
     * text recognition.
     */
    private final ActivityResultLauncher<Intent> galleryLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onGalleryResult
            );

    /**
     * Used by the add-image button. The picked image is copied into the cache and only added as an
     * attachment, with no text recognition.
     */
    private final ActivityResultLauncher<Intent> cameraLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onCameraResult
            );

    /**
     * Sends a new homework entry. The result comes back asynchronously through the
     * HomeworkCallback methods, and the controls stay disabled until onError re-enables them or a
     * success finishes the activity.
     */
    private void submitNew() {
        // Recorded before any check, so a login started from onError replays this whole submit,
        // validation included.
        pendingAction = ACTION_SUBMIT_NEW;
        // Empty text marks the field with an error and sends nothing. Whitespace-only text passes
        // this check.
        if (!contentField.getText().toString().isEmpty()) {
            if (selectedCourse != null) {
                // A fresh merged profile is read here instead of currentUser, so cookies stored by
                // a recent login() are used.
                ChildProfile profile = session.getMergedCurrentProfile();

                List<String> attachmentIds = new ArrayList<>();
                // Only items that are not selected, not active and not fileOnly add their file id.
                // An active item stops the whole submit with a snackbar before any control is
                // disabled. Selected or fileOnly items that are not active are left out silently.
                // Example: with A plain, B fileOnly and C active, A is collected, B is skipped,
                // and C then aborts the submit.
                for (DownloadItem downloadItem : attachments) {
                    if (!downloadItem.isSelected() && !downloadItem.isActive() && !downloadItem.isFileOnly()) {
                        attachmentIds.add(downloadItem.getEntry().getFileId());
                    } else {
                        if (downloadItem.isActive()) {
                            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.hw_attachment_uploading), 2500);
                            return;
                        }
                    }
                }

                // Controls are disabled only after all checks pass, so an early return leaves the
                // form editable.
                progressBar.setVisibility(View.VISIBLE);
                contentField.setEnabled(false);
                courseField.setEnabled(false);
                addButton.setEnabled(false);
                // The classmates-visibility flag is stored as a string. Boolean.parseBoolean
                // yields true only for "true" in any letter case, so a missing or different value
                // sends false. onCreate seeds the flag with "true" when it is unset.
                apiClient.addHomework(this, profile.getWilmaServerUrl(), profile.getCookies(), profile.toFormRole(), selectedCourse,
                        contentField.getText().toString(), Boolean.parseBoolean(session.getCurrentUserString(AuthenticatorService.hwVisibleToClassmatesKey)), attachmentIds);
            } else {
                AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.select_course), 2500);
            }
        } else {
            contentField.setError(getString(R.string.hw_empty));
        }
    }

    /**
     * Compares the two instants strictly, so equal dates give false both here and in isAfter.
     */
    private boolean isBefore(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.before(cal2);
    }

    /**
     * Mirror of isBefore: true only when date1 is strictly later than date2.
     */
    private boolean isAfter(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.after(cal2);
    }

    /**
     * Edit counterpart of submitNew. It relies on homework having been set by the edit path of
     * onCreate and passes that object to editHomework together with the new content, course and
     * attachment ids.
     */
    private void submitEdit() {
        // Recorded first, so a login started from onError replays the edit.
        pendingAction = ACTION_SUBMIT_EDIT;
        if (!contentField.getText().toString().isEmpty()) {
            if (selectedCourse != null) {
                ChildProfile profile = session.getMergedCurrentProfile();
                // The stored visibility flag is written into the homework object itself and is
                // also passed as a separate argument below.
                homework.setPublic(Boolean.parseBoolean(session.getCurrentUserString(AuthenticatorService.hwVisibleToClassmatesKey)));

                List<String> attachmentIds = new ArrayList<>();
                // Unlike submitNew, every item that is not selected is collected, with no active
                // or fileOnly check. A selected item that is active aborts the edit with a
                // snackbar, and a selected idle item is dropped from the list.
                for (DownloadItem downloadItem : attachments) {
                    if (!downloadItem.isSelected()) {
                        attachmentIds.add(downloadItem.getEntry().getFileId());
                    } else {
                        if (downloadItem.isActive()) {
                            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.hw_attachment_uploading), 2500);
                            return;
                        }
                    }
                }

                progressBar.setVisibility(View.VISIBLE);
                contentField.setEnabled(false);
                courseField.setEnabled(false);
                addButton.setEnabled(false);
                apiClient.editHomework(this, profile.getWilmaServerUrl(), profile.getCookies(), profile.toFormRole(), selectedCourse, contentField.getText().toString(),
                        Boolean.parseBoolean(session.getCurrentUserString(AuthenticatorService.hwVisibleToClassmatesKey)), homework, attachmentIds);
            } else {
                AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.select_course), 2500);
            }
        } else {
            contentField.setError(getString(R.string.hw_empty));
        }
    }

    /**
     * Account store used for profiles, cookies, passwords and per-user settings. It is assigned in
     * onCreate before any other use.
     */
    AccountRepository session;
    /**
     * Profile whose server URL and cookies are used for schedule and course fetches. It is
     * replaced after each successful sign-in, so later requests carry the new cookies.
     */
    ChildProfile currentUser;

    /**
     * Returns the lesson just before the first lesson that has not yet ended, walking the day's
     * lessons in their given order. Example: A 08:00–09:00, B 09:15–10:00 and C 11:00–12:00 at
     * 10:30 leave only C unfinished, so the walk passes A and B, stops at C and returns B. If the
     * first lesson is still unfinished the result is null; if all lessons have ended it is the
     * last lesson.
     */
    private Reservation findLastCourse(List<Reservation> reservations) {
        List<Reservation> filteredReservations = filterPastSlots(reservations);
        Reservation prev = null;
        for (Reservation r : reservations) {
            // contains compares with equals. The filtered list holds the same element references
            // as the input, because filterPastSlots copies only the list.
            if (filteredReservations.contains(r)) {
                break;
            }
            prev = r;
        }
        return prev;
    }

    /**
     * Preselects a course from the schedule, then wires the course popup and the add button. Days
     * are scanned in order, and the loop stops at the first day that yields a course or as soon as
     * a course is already chosen. With no match selectedCourse stays null and submitNew asks for a
     * course.
     */
    final void loadCourses(SchoolSchedule schedule, List<Course> courses) {
        for (ReservationDay day : schedule.getScheduleDays()) {
            if (selectedCourse == null) {
                // For today, if some lessons have not ended, the first of them wins when it is in
                // progress; otherwise the lesson that ended most recently wins. Example with A
                // 08:00–09:00 and B 10:00–11:00: at 10:20 B is active and chosen; at 09:30 B has
                // not started, so A is chosen; at 07:30 nothing has ended, findLastCourse returns
                // null and the scan moves on to the next day.
                if (isSameDay(new Date(), day.getDay())) {
                    List<Reservation> reservations = filterPastSlots(day.getLessons());
                    if (!reservations.isEmpty()) {
                        Reservation activeCourse;
                        if (isCourseActive(reservations.get(0))) {
                            activeCourse = reservations.get(0);
                        } else {
                            if (findLastCourse(day.getLessons()) == null) {
                                continue;
                            }
                            activeCourse = findLastCourse(day.getLessons());
                        }
                        // The first group of the chosen lesson becomes the course.
                        selectedCourse = activeCourse.getGroups().get(0);
                        break;
                    } else if (!day.getLessons().isEmpty()) {
                        Reservation reservation = day.getLessons().get(day.getLessons().size() - 1);
                        selectedCourse = reservation.getGroups().get(0);
                        break;
                    }
                } else if (isBefore(new Date(), day.getDay()) && isAfter(new Date(), day.getDay())) {
                    if (!day.getLessons().isEmpty() && !day.getLessons().get(0).getGroups().isEmpty()) {
                        Reservation reservation = day.getLessons().get(0);
                        selectedCourse = reservation.getGroups().get(0);
                        break;
                    }
                }
            } else {
                break;
            }
        }

        // The label uses the same rule as the popup items, so picking the same course from the
        // popup shows the same text.
        if (selectedCourse != null) {
            if (selectedCourse.getCourseName() != null) {
                courseField.setText(selectedCourse.getCourseName() + " " + selectedCourse.getCaption());
            } else {
                courseField.setText(selectedCourse.getCaption());
            }
        }

        // The popup lists every course passed in, not only the ones in the schedule. Each menu
        // item carries its Course in an intent extra, so the click handler reads it back without
        // needing a parallel index.
        courseField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(AddHomeworkActivity.this, v);

                for (Course group : courses) {
                    if (group.getCourseName() != null) {
                        popup.getMenu().add(group.getCourseName() + " " + group.getCaption()).setIntent(new Intent("com.example.alrara.COURSE_EXTRA").putExtra("course", group));
                    } else {
                        popup.getMenu().add(group.getCaption()).setIntent(new Intent("com.example.alrara.COURSE_EXTRA").putExtra("course", group));
                    }
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The label is taken from the menu title, which was built with the same
                        // name-and-caption rule.
                        selectedCourse = (Course) menuItem.getIntent().getSerializableExtra("course");
                        courseField.setText(menuItem.getTitle());
                        return false;
                    }
                });
                popup.show();
            }
        });
        // The add button is wired for a new entry here. The edit path in onCreate sets its own
        // listener and does not call this method.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNew();
            }
        });
    }

    /**
     * Places the caret after the last character.
     */
    private void moveCursorToEnd() {
        contentField.setSelection(contentField.getText().length());
    }

    /**
     * Appends only the best (first) recognised alternative, with a leading space. Example: "Read"
     * plus ["page 5", "page five"] gives "Read page 5". An empty field gives " page 5".
     */
    private void onSpeechResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {

            List<String> spokenTexts = result
                    .getData()
                    .getStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS
                    );

            if (spokenTexts != null && !spokenTexts.isEmpty()) {

                StringBuilder builder = new StringBuilder();

                builder.append(contentField.getText().toString());

                builder.append(" ").append(spokenTexts.get(0));

                contentField.setText(builder.toString());

                // Deferred with post so the selection is set on a later pass of the UI message
                // queue, after setText has been handled.
                contentField.post(
                        this::moveCursorToEnd
                );
            }
        }
    }

    /**
     * Callback for the recognise path. It turns the cached JPEG into an ML Kit InputImage and
     * hands on both the image and the file, so the same file can be attached afterwards. A read
     * failure shows a generic snackbar and nothing is attached.
     */
    private void onRecognizedImage(File file) {
        try {
            Uri uri = Uri.fromFile(file);
            InputImage recognitionImage = InputImage.fromFilePath(this, uri);
            recognizeImage(recognitionImage, file);
        } catch (IOException e) {
            e.printStackTrace();
            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_something_went_wrong), 2500);
        }
    }

    /**
     * A cancelled picker, or a result without data, is ignored.
     */
    private void onGalleryResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            // Resolves the URI of the picked or captured image from the chooser result, before the
            // image is copied off the UI thread.
            Uri resultUri = com.theartofdev.edmodo.cropper.CropImage
                    .getPickImageResultUri(
                            this,
                            result.getData()
                    );
            new ImageLoadTask(this::onRecognizedImage).execute(resultUri);
        }
    }

    /**
     * Callback for the add-image path. It does not check the five-item cap itself; the add-image
     * button checks it before the picker opens.
     */
    private void addAttachment(File file) {
        attachments.add(new DownloadItem(file));
        // The new item is the last one, so only that row is reported as inserted.
        attachmentAdapter.notifyItemInserted(attachments.size() - 1);
    }

    private void onCameraResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            Uri resultUri = com.theartofdev.edmodo.cropper.CropImage
                    .getPickImageResultUri(
                            this,
                            result.getData()
                    );
            new ImageLoadTask(this::addAttachment).execute(resultUri);
        }
    }

    /**
     * Uses the schedule saved for this account and user when there is one, which skips the
     * network; otherwise fetchSchedule downloads it. Both routes end in showCourses.
     */
    private void fetchGroups() {
        ScheduleRepository scheduleRepository = new ScheduleRepository(this);
        if (scheduleRepository.hasSavedData(session.getCurrentAccount(), currentUser)) {
            showCourses(scheduleRepository.load(session.getCurrentAccount(), currentUser));
        } else {
            fetchSchedule();
        }
    }

    /**
     * Fetches the course list behind a progress sheet, then lets loadCourses pick and wire a
     * course against the given schedule.
     */
    final void showCourses(SchoolSchedule schedule) {
        SheetDialog.Builder builder = new SheetDialog.Builder(this);
        builder.setTitle(getString(R.string.wilma_loading_groups));
        builder.setMessage(getString(R.string.wilma_please_wait));
        SheetDialog coursedialog = builder.build();
        coursedialog.show();
        // Made non-cancelable, so the sheet stays until the fetch succeeds or fails.
        coursedialog.getDialog().setCancelable(false);

        coursedialog.setProgressVisible(true);
        coursedialog.getProgressBar().setIndeterminate(true);

        apiClient.fetchCourses(new WilmaClient2.CourseCallback() {
            // Single-course results are not used here; only the full list below drives the screen.
            @Override
            public void onCourseLoaded(Course course, int repeat) {
            }

            @Override
            public void onCoursesLoaded(List<Course> courses, int repeat) {
                coursedialog.getDialog().dismiss();
                loadCourses(schedule, courses);
            }

            // On failure the schedule stays captured in the closures, so the retry and each
            // sign-in route come back to showCourses with the same data.
            @Override
            public void onError(HashMap<String, String> data, int repeat) {
                coursedialog.getDialog().dismiss();
                SessionDialogs.showCancelableRetryDialog(AddHomeworkActivity.this, data, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        showCourses(schedule);
                    }

                    // Sign-in routes go through loginAndFetchCourses rather than login(), because
                    // that method re-runs showCourses instead of a pendingAction step.
                    @Override
                    public void onSuccess() {
                        loginAndFetchCourses(schedule);
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        session.setPassword(password, session.getCurrentAccount());
                        loginAndFetchCourses(schedule);
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(session.getSettings(session.getCurrentAccount()));
                    }

                    // After the password dialog succeeds, the profile is reloaded and the course
                    // fetch is retried through onRetry.
                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                onDismiss();
                            }

                            @Override
                            public void onSuccess() {
                                currentUser = session.getMergedCurrentProfile();
                                onRetry(null);
                            }
                        }, session.getCurrentAccount());
                    }

                    // Dismissing the dialog finishes the activity instead of leaving a form with
                    // no course list.
                    @Override
                    public void onDismiss() {
                        finish();
                    }
                });
            }
        }, currentUser.getWilmaServerUrl(), currentUser.getCookies());
    }

    /**
     * Downloads the schedule for currentUser's role behind a non-cancelable sheet and passes it on
     * to showCourses. Of the LessonsCallback methods, only onScheduleFetched and onError act; the
     * others are left empty.
     */
    private void fetchSchedule() {
        // Recorded so that a login() started from the error dialog fetches the schedule again.
        pendingAction = ACTION_FETCH_SCHEDULE;

        SheetDialog.Builder builder = new SheetDialog.Builder(this);
        builder.setTitle(getString(R.string.wilma_loading_schedule));
        builder.setMessage(getString(R.string.wilma_please_wait));
        SheetDialog analyzedialog = builder.build();
        analyzedialog.show();
        analyzedialog.getDialog().setCancelable(false);

        analyzedialog.setProgressVisible(true);
        analyzedialog.getProgressBar().setIndeterminate(true);

        apiClient.fetchLessons(new WilmaClient2.LessonsCallback() {
            @Override
            public void onTermsLoaded(Schedule schedule, Date day, int repeat) {

            }

            @Override
            public void onPdfReady(InputStream stream, Date day, int repeat) {

            }

            @Override
            public void onScheduleLoaded(Schedule schedule, Date day, int repeat) {

            }

            @Override
            public void onSchoolScheduleLoaded(SchoolSchedule schedule, int repeat) {

            }

            @Override
            public void onScheduleFetched(SchoolSchedule schedule, int repeat) {
                analyzedialog.getDialog().dismiss();
                showCourses(schedule);
            }

            // Retry repeats the fetch directly. The sign-in routes call login(), which replays
            // fetchSchedule through pendingAction.
            @Override
            public void onError(HashMap<String, String> data, int repeat) {
                analyzedialog.getDialog().dismiss();
                SessionDialogs.showCancelableRetryDialog(AddHomeworkActivity.this, data, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        fetchSchedule();
                    }

                    @Override
                    public void onSuccess() {
                        login();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        session.setPassword(password, session.getCurrentAccount());
                        login();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(session.getSettings(session.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {

                    }

                    @Override
                    public void onDismiss() {
                        finish();
                    }
                });
            }
        }, currentUser.getWilmaServerUrl(), currentUser.getCookies(), currentUser.toFormRole());
    }

    /**
     * Dashboard data is not used on this screen.
     */
    @Override
    public void onDashboardLoaded(DashboardData item, int repeat) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client and the account store must exist before currentUser is read a few lines
        // below.
        apiClient = WilmaClient2.getInstance(this);
        session = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_add_homework);
        contentField = findViewById(R.id.content_et);
        currentUser = session.getMergedCurrentProfile();
        recordButton = findViewById(R.id.recordButton);
        recognizeButton = findViewById(R.id.recognizeButton);
        attachmentList = findViewById(R.id.images);
        // The adapter shares the attachments list. Of its callbacks, onSave removes an item and
        // onDelete opens the item in another app.
        attachmentAdapter = new HomeworkAttachmentAdapter(this, attachments, new HomeworkAttachmentAdapter.Listener() {
            @Override
            public void onOpen(int position, DownloadItem item, HashMap<String, String> map) {

            }

            @Override
            public void onSave(int position, DownloadItem item) {
                // The position passed in may no longer match the list after earlier removals. The
                // item's current index is therefore looked up and used when found; otherwise the
                // given position is used.
                int idx = attachments.indexOf(item);
                if (idx != -1) {
                    position = idx;
                }

                attachments.remove(position);
                attachmentAdapter.notifyItemRemoved(position);
            }

            @Override
            public void onDelete(int position, DownloadItem item) {
                // Only server files (items with an entry) that are not fileOnly are opened. A file
                // already on disk is shown at once; otherwise it is downloaded first.
                if (item.getEntry() != null && !item.isFileOnly()) {
                    if (item.getFile() != null) {
                        Intent targetShareIntent = new Intent(Intent.ACTION_VIEW);
                        android.net.Uri contentUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String authority = getPackageName() + ".attachmentprovider";
                            contentUri = FileProvider.getUriForFile(AddHomeworkActivity.this,
                                    authority, item.getFile());
                        } else {
                            contentUri = android.net.Uri.parse(item.getFile().getAbsolutePath());
                        }
                        // The viewer the user will pick is not known in advance, so read and write
                        // access is granted to each app that queryIntentActivities returns for the
                        // view intent.
                        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(targetShareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfos) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        targetShareIntent.setDataAndType(contentUri, "image/*");
                        startActivity(Intent.createChooser(targetShareIntent, getString(R.string.attachment_img_app_select)));
                    } else {
                        AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.loading_attachment_view), 3500);

                        // Each download goes to a random name in the cache subfolder, so repeated
                        // opens do not overwrite one another. The folder is created on first use.
                        File imageCache = new File(getCacheDir(), "image_cache");

                        File file = new File(imageCache, UUID.randomUUID().toString() + ".jpeg");
                        if (!imageCache.exists()) {
                            imageCache.mkdirs();
                        }

                        FileSaver.downloadFile(item.getEntry().getDownloadUrl(), file, new FileSaver.DownloadCallback() {
                            @Override
                            public void onDownloaded(File downloadedFile) {
                                // The downloaded file is stored on the item, so a later open skips
                                // the download, and its row is refreshed.
                                item.setFile(downloadedFile);
                                attachmentAdapter.notifyItemChanged(position);

                                Intent targetShareIntent = new Intent(Intent.ACTION_VIEW);
                                android.net.Uri contentUri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    String authority = getPackageName() + ".attachmentprovider";
                                    contentUri = FileProvider.getUriForFile(AddHomeworkActivity.this,
                                            authority, file);
                                } else {
                                    contentUri = android.net.Uri.fromFile(file);
                                }
                                List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(targetShareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfos) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }
                                targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                targetShareIntent.setDataAndType(contentUri, "image/*");
                                startActivity(Intent.createChooser(targetShareIntent, getString(R.string.attachment_img_app_select)));
                            }

                            @Override
                            public void onError(Exception e) {
                                // Download errors show the exception message as given.
                                AppUtils.showSnackbar(findViewById(android.R.id.content), e.getMessage(), 3500);
                            }
                        });
                    }
                }
            }
        });
        attachmentList.setAdapter(attachmentAdapter);
        attachmentList.setLayoutManager(new LinearLayoutManager(this));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpeechRecognition();
            }
        });
        recognizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPickImage(false);
            }
        });
        // The five-item cap is checked when the button is pressed, before the picker opens.
        addImageButton = findViewById(R.id.addImageBtn);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (attachments.size() < 5) {
                    requestCameraImage(false);
                } else {
                    AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.hw_attachment_limit, String.valueOf(5)), 2500);
                }
            }
        });
        Calendar c = Calendar.getInstance();
        progressBar = findViewById(R.id.addprogress);
        addButton = findViewById(R.id.add);
        courseField = findViewById(R.id.editText);

        Intent intent = getIntent();
        // Default result. Only onHomeworkAdded and onHomeworkEdited replace it with RESULT_OK, so
        // backing out reports cancellation.
        setResult(Activity.RESULT_CANCELED);

        // Seeds the classmates-visibility setting with "true" when it is missing or empty, so the
        // submit methods parse a defined value.
        String currentValue = session.getCurrentUserString(AuthenticatorService.hwVisibleToClassmatesKey);

        if (currentValue == null || currentValue.isEmpty()) {
            session.putUserData(AuthenticatorService.hwVisibleToClassmatesKey, String.valueOf(true), session.getCurrentAccount());
        }

        // Shows the voice-input prompt until it has been marked shown; that prompt chains on to
        // the image recognition prompt.
        showVoiceShowcase();

        // Launch modes: with no extras, or without both groups and schedule, everything is fetched
        // here. Groups and schedule together with edit and homework open the editor. Groups and
        // schedule alone start a new entry from the given data.
        if (intent.getExtras() == null) {
            fetchGroups();
        } else {

            if (intent.hasExtra("groups") && intent.hasExtra("schedule")) {
                if (intent.hasExtra("edit") && intent.hasExtra("homework")) {
                    setTitle(getString(R.string.edit_homework));

                    SchoolSchedule schedule = (SchoolSchedule) intent.getSerializableExtra("schedule");
                    // The group list travels as a Gson JSON string, so it is parsed back with a
                    // parameterised ArrayList of Course. Schedule and homework travel as
                    // Serializable extras.
                    List<Course> groups = new Gson().fromJson(intent.getStringExtra("groups"),
                            TypeToken.getParameterized(ArrayList.class, Course.class).getType());
                    homework = (Homework) intent.getSerializableExtra("homework");
                    // The stored content is decoded with ContentDecoder, and only its plain text
                    // goes into the field.
                    contentField.setText(ContentDecoder.decode(homework.getContent()).getText());

                    // The course is taken from the homework itself rather than preselected from
                    // the schedule; loadCourses is not called on this path.
                    selectedCourse = homework.getCourse().toInfo();
                    if (selectedCourse.getCourseName() != null) {
                        courseField.setText(selectedCourse.getCourseName() + " " + selectedCourse.getCaption());
                    } else {
                        courseField.setText(selectedCourse.getCaption());
                    }
                    // Turns the add button into a save button that calls submitEdit instead of
                    // submitNew.
                    addButton.setImageResource(R.drawable.ic_save);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            submitEdit();
                        }
                    });
                    // Existing attachments become DownloadItems with no local file and with status
                    // "default". Their files are downloaded only when opened.
                    if (homework.getAttachments() != null) {
                        for (FileInfo attachment : homework.getAttachments()) {
                            attachment.setStatus("default");
                            attachments.add(new DownloadItem(null, attachment));
                        }
                    }
                    // notifyDataSetChanged is used because any number of items were added at once.
                    attachmentAdapter.notifyDataSetChanged();

                    // Same popup as in loadCourses, built from the passed groups.
                    courseField.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popup = new PopupMenu(AddHomeworkActivity.this, v);
                            for (Course group : groups) {
                                if (group.getCourseName() != null) {
                                    popup.getMenu().add(group.getCourseName() + " " + group.getCaption()).setIntent(new Intent("com.example.alrara.COURSE_EXTRA").putExtra("course", group));
                                } else {
                                    popup.getMenu().add(group.getCaption()).setIntent(new Intent("com.example.alrara.COURSE_EXTRA").putExtra("course", group));
                                }
                            }
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    selectedCourse = (Course) menuItem.getIntent().getSerializableExtra("course");
                                    courseField.setText(menuItem.getTitle());
                                    return false;
                                }
                            });
                            popup.show();
                        }
                    });

                } else {

                    SchoolSchedule schedule = (SchoolSchedule) intent.getSerializableExtra("schedule");
                    List<Course> courses = new Gson().fromJson(intent.getStringExtra("groups"),
                            TypeToken.getParameterized(ArrayList.class, Course.class).getType());
                    loadCourses(schedule, courses);
                }
            } else {
                fetchGroups();
            }
        }
    }

    /**
     * Compares calendar day and year in the default time zone and ignores the time. Example: 23:59
     * on one day and 00:01 on the next differ in DAY_OF_YEAR, so the result is false.
     */
    private boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    /**
     * Tells whether a lesson is running right now. Its "HH:mm" start and end are parsed onto a
     * 1970 date, moved to today's day and year, and compared with the current time. The result is
     * true when now is strictly after the start and before the end. Example: 09:00–09:45 gives
     * true at 09:20, and false at 08:59 or from 09:45 on. A parse failure gives false.
     */
    private boolean isCourseActive(Reservation reservation) {
        Calendar now = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            Date startDate = sdf.parse(reservation.getStart());

            start.setTime(startDate);

            start.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
            start.set(Calendar.YEAR, now.get(Calendar.YEAR));

            long millstostart = start.getTimeInMillis() - now.getTimeInMillis();

            Date endDate = sdf.parse(reservation.getEnd());

            end.setTime(Objects.requireNonNull(endDate));

            end.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
            end.set(Calendar.YEAR, now.get(Calendar.YEAR));

            long millstoend = end.getTimeInMillis() - now.getTimeInMillis();

            long minsToEnd = TimeUnit.MILLISECONDS.toMinutes(millstoend);

            long hoursAfterStart = TimeUnit.SECONDS.toMinutes(millstostart / 1000) / 3600;
            long minutesAfterStart = TimeUnit.MILLISECONDS.toMinutes(millstostart);

            return now.getTime().after(start.getTime()) && millstoend > 0;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Signs in again and, on success, replays the action recorded in pendingAction.
     */
    final void login() {
        // The progress sheet cannot be dismissed, so the user waits until checkSession succeeds or
        // fails.
        SheetDialog.Builder dialogBuilder = new SheetDialog.Builder(this);
        SheetDialog.Builder lDialog = new SheetDialog.Builder(this).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));

        dialogBuilder.setProgressVisible(true);
        dialogBuilder.setTitle(getString(R.string.wilma_signing_in));
        dialogBuilder.setMessage(getString(R.string.wilma_please_wait));
        SheetDialog loginDialog = dialogBuilder.build();
        loginDialog.show();
        loginDialog.getProgressBar().setIndeterminate(true);
        loginDialog.setCancelable(false);

        // The account is captured once and reused by the password, redirect and profile-rebuild
        // routes below.
        SchoolAccount account = session.getCurrentAccount();
        session.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse loginResponse, int repeat) {
                // Form fields from the login response are stored through WilmaFormUtils before the
                // profile is reloaded below.
                WilmaFormUtils.writeFormFields(loginResponse, session, new RoleStore(AddHomeworkActivity.this));
                loginDialog.getDialog().dismiss();
                // The cookies from the successful login are stored under this key for the current
                // account.
                session.putUserData(AuthenticatorService.allKeys[5], cookies, session.getCurrentAccount());
                // If pendingAction is still -1, nothing is replayed and the user stays on the
                // form.
                currentUser = session.getMergedCurrentProfile();
                if (pendingAction == ACTION_SUBMIT_NEW) {
                    submitNew();
                } else if (pendingAction == ACTION_SUBMIT_EDIT) {
                    submitEdit();
                } else if (pendingAction == ACTION_FETCH_SCHEDULE) {
                    fetchSchedule();
                }
            }

            @Override
            public void onError(HashMap<String, String> data, int repeat) {
                loginDialog.getDialog().dismiss();
                // Retry and password entry start login() again. The redirect route hands over to
                // startAuthorization with the account's settings.
                SessionDialogs.showRetryDialog(AddHomeworkActivity.this, data, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        login();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        session.setPassword(password, account);
                        login();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(session.getSettings(account));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                // After the password dialog, the profile is rebuilt for the
                                // captured account and the pending step is replayed, as in the
                                // success path.
                                currentUser = session.buildProfile(account);
                                if (pendingAction == ACTION_SUBMIT_NEW) {
                                    submitNew();
                                } else if (pendingAction == ACTION_SUBMIT_EDIT) {
                                    submitEdit();
                                } else if (pendingAction == ACTION_FETCH_SCHEDULE) {
                                    fetchSchedule();
                                }
                            }
                        }, session.getCurrentAccount());
                    }
                });
            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int code) {

            }
        });
    }

    /**
     * Same sign-in flow as login(), but on success it re-runs showCourses with the given schedule
     * instead of replaying pendingAction, which stays unchanged.
     */
    final void loginAndFetchCourses(SchoolSchedule schedule) {
        SheetDialog.Builder dialogBuilder = new SheetDialog.Builder(this);
        SheetDialog.Builder lDialog = new SheetDialog.Builder(this).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));

        dialogBuilder.setProgressVisible(true);
        dialogBuilder.setTitle(getString(R.string.wilma_signing_in));
        dialogBuilder.setMessage(getString(R.string.wilma_please_wait));
        SheetDialog loginDialog = dialogBuilder.build();
        loginDialog.show();
        loginDialog.getProgressBar().setIndeterminate(true);
        loginDialog.setCancelable(false);

        SchoolAccount account = session.getCurrentAccount();
        session.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse loginResponse, int repeat) {
                WilmaFormUtils.writeFormFields(loginResponse, session, new RoleStore(AddHomeworkActivity.this));
                loginDialog.getDialog().dismiss();
                session.putUserData(AuthenticatorService.allKeys[5], cookies, session.getCurrentAccount());
                currentUser = session.getMergedCurrentProfile();
                showCourses(schedule);
            }

            @Override
            public void onError(HashMap<String, String> data, int repeat) {
                loginDialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(AddHomeworkActivity.this, data, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        loginAndFetchCourses(schedule);
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        session.setPassword(password, account);
                        loginAndFetchCourses(schedule);
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(session.getSettings(account));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                currentUser = session.buildProfile(account);
                                showCourses(schedule);
                            }
                        }, session.getCurrentAccount());
                    }
                });
            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int code) {

            }
        });
    }

    /**
     * Runs ML Kit Latin text recognition on the image behind a non-cancelable sheet. On success
     * the recognised text is appended after a space, and the file is attached if there are fewer
     * than five attachments. Past the cap the text is still kept and a snackbar reports the limit.
     */
    private void recognizeImage(InputImage image, File file) {
        SheetDialog.Builder builder = new SheetDialog.Builder(this);
        builder.setTitle(getString(R.string.wilma_reading_image_recognition));
        builder.setMessage(getString(R.string.wilma_please_wait));
        SheetDialog analyzingDialog = builder.build();
        analyzingDialog.show();
        analyzingDialog.getDialog().setCancelable(false);

        analyzingDialog.setProgressVisible(true);
        analyzingDialog.getProgressBar().setIndeterminate(true);

        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image)
                .addOnSuccessListener(new OnSuccessListener<Text>() {
                    @Override
                    public void onSuccess(Text text) {
                        analyzingDialog.getDialog().dismiss();
                        String beforeContent = contentField.getText().toString();
                        String content = text.getText();

                        // Example: "Solve" plus recognised "exercise 3" gives "Solve exercise 3";
                        // an empty field gives " exercise 3".
                        contentField.setText(beforeContent + " " + content);
                        contentField.post(new Runnable() {
                            @Override
                            public void run() {
                                contentField.setSelection(contentField.getText().length());
                            }
                        });

                        try {
                            if (attachments.size() < 5) {
                                attachments.add(new DownloadItem(file));
                                attachmentAdapter.notifyItemInserted(attachments.size() - 1);
                            } else {
                                AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.hw_attachment_limit_recognition, String.valueOf(5)), 2500);
                            }
                        } catch (Exception e) {
                            AppUtils.showSnackbar(findViewById(android.R.id.content), e.getMessage(), 2500);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        analyzingDialog.getDialog().dismiss();

                        // Failures show the exception message inside the shared error template,
                        // with this screen's own code.
                        AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.error_template, "alrara-4", e.getMessage()), 3500);
                    }
                });
    }

    /**
     * Leaves at once when the text is empty, even if attachments exist. Otherwise it asks first:
     * the done button keeps the form, and the close button finishes with the default cancelled
     * result.
     */
    @Override
    public void onBackPressed() {
        if (contentField.getText().toString().isEmpty()) {
            finish();
        } else {
            SheetDialog.Builder builder = new SheetDialog.Builder(this);
            builder.setTitle(getString(R.string.homework_undone));
            builder.setMessage(getString(R.string.homework_undone_desc));
            builder.setDoneText(getString(R.string.wilma_continue_editing));
            builder.setCloseText(getString(R.string.exit_editor));
            builder.setCloseListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                @Override
                public void onClick2(SheetDialog sheetDialog, View v) {
                    sheetDialog.getDialog().dismiss();
                    finish();
                }
            });
            builder.setDoneListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
                @Override
                public void onClick2(SheetDialog sheetDialog, View v) {
                    sheetDialog.getDialog().dismiss();
                }
            });
            builder.build().show();
        }
    }

    /**
     * Codes 1 and 2 come from requestPickImage and requestCameraImage. When the permission was
     * denied or the result is empty, each request is retried with neverAsk true, so the chooser
     * opens without asking again. When granted, the camera check no longer demands a request, so
     * the chooser opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            requestPickImage(!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));
        }
        if (requestCode == 2) {
            requestCameraImage(!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));
        }
    }

    /**
     * Returns a copy of the list without lessons that have already ended, comparing clock times
     * only. The current time is formatted to HH:mm and parsed back, so it lands on the same 1970
     * date as the parsed start and end, with seconds dropped. A lesson is removed when now is
     * after its start and at or after its end. Example at 10:30: 08:15–09:45 and 09:00–10:30 are
     * removed; 10:00–11:30 and 12:00–13:00 stay. Lessons whose times fail to parse are kept.
     */
    private List<Reservation> filterPastSlots(List<Reservation> list) {
        // Copied, so that removing through the iterator leaves the caller's list untouched.
        List<Reservation> reservations = new ArrayList<>(list);
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        for (Iterator<Reservation> iterator = reservations.iterator(); iterator.hasNext(); ) {
            try {
                Reservation reservation = iterator.next();
                Calendar now;
                Calendar end;
                Calendar start;
                end = Calendar.getInstance();
                now = Calendar.getInstance();
                end.setTime(Objects.requireNonNull(dateFormat.parse(reservation.getEnd())));
                start = Calendar.getInstance();
                start.setTime(Objects.requireNonNull(dateFormat.parse(reservation.getStart())));
                if (dateFormat.parse(dateFormat.format(new Date())).after(start.getTime())) {
                    if (dateFormat.parse(dateFormat.format(new Date())).after(end.getTime()) || dateFormat.parse(dateFormat.format(new Date())).compareTo(end.getTime()) == 0) {
                        iterator.remove();
                    }
                }
            } catch (ParseException e) {
            }
        }
        return reservations;
    }

    /**
     * Opens the image chooser for the recognise path. When the cropper library reports that the
     * camera permission must be requested and neverAsk is false, it asks for CAMERA with request
     * code 1 and returns; onRequestPermissionsResult then calls back here.
     */
    private void requestPickImage(boolean neverAsk) {
        if (com.theartofdev.edmodo.cropper.CropImage.isExplicitCameraPermissionRequired(this) && !neverAsk) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 1);
            return;
        }
        android.content.Intent chooserIntent = com.theartofdev.edmodo.cropper.CropImage
                .getPickImageChooserIntent(
                        this,
                        getString(R.string.select_image),
                        true,
                        true
                );

        galleryLauncher.launch(chooserIntent);
    }

    /**
     * Same as requestPickImage, but for the add-image path, with request code 2 and the camera
     * launcher.
     */
    private void requestCameraImage(boolean neverAsk) {
        if (com.theartofdev.edmodo.cropper.CropImage.isExplicitCameraPermissionRequired(this) && !neverAsk) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 2);
            return;
        }
        android.content.Intent chooserIntent = com.theartofdev.edmodo.cropper.CropImage
                .getPickImageChooserIntent(
                        this,
                        getString(R.string.select_image),
                        true,
                        true
                );

        cameraLauncher.launch(chooserIntent);
    }

    /**
     * Shows the image recognition prompt on the recognise button until it has been marked shown.
     * It is reached only from the voice prompt's listener.
     */
    private void showImageRecognitionShowcase() {
        if (!ShowcasePrefs.isShowcaseShown(ShowcasePrefs.ShowcaseIds.hwImgRecogId, this)) {
            TypedValue colorPrimaryValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, colorPrimaryValue, true);
            final int colorPrimary = colorPrimaryValue.data;
            // Text is white when ColorUtils.isLight reports the primary colour as light, and black
            // otherwise. The focal circle is black in dark mode and white otherwise.
            int guideTextColor = ColorUtils.isLight(colorPrimary) ? Color.WHITE : Color.BLACK;
            int backdropButtonColor = ThemeUtils.isDarkMode(this) ? Color.BLACK : Color.WHITE;

            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(recognizeButton)
                    .setPrimaryTextColour(guideTextColor)
                    .setSecondaryTextColour(guideTextColor)
                    .setFocalColour(backdropButtonColor)
                    .setPrimaryText(getString(R.string.showcase_hw_imgrecog))
                    .setSecondaryText(getString(R.string.showcase_hw_imgrecog_msg))
                    .setBackgroundColour(colorPrimary)
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt guide, int sid) {
                            // The prompt is marked shown only when it reaches state 6; other state
                            // changes leave it to appear again later.
                            if (sid == 6) {
                                ShowcasePrefs.markShowcaseShown(ShowcasePrefs.ShowcaseIds.hwImgRecogId, AddHomeworkActivity.this);
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Shows the voice input prompt on the record button until it has been marked shown.
     */
    private void showVoiceShowcase() {
        if (!ShowcasePrefs.isShowcaseShown(ShowcasePrefs.ShowcaseIds.hwAudioId, this)) {
            TypedValue colorPrimaryValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, colorPrimaryValue, true);
            final int colorPrimary = colorPrimaryValue.data;
            int guideTextColor = ColorUtils.isLight(colorPrimary) ? Color.WHITE : Color.BLACK;
            int backdropButtonColor = ThemeUtils.isDarkMode(this) ? Color.BLACK : Color.WHITE;

            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(recordButton)
                    .setPrimaryTextColour(guideTextColor)
                    .setSecondaryTextColour(guideTextColor)
                    .setFocalColour(backdropButtonColor)
                    .setPrimaryText(getString(R.string.showcase_hw_voice))
                    .setSecondaryText(getString(R.string.showcase_hw_voice_msg))
                    .setBackgroundColour(colorPrimary)
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt guide, int sid) {
                            // Reaching state 6 marks this prompt shown and then starts the image
                            // recognition prompt, so the two appear one after the other.
                            if (sid == 6) {
                                ShowcasePrefs.markShowcaseShown(ShowcasePrefs.ShowcaseIds.hwAudioId, AddHomeworkActivity.this);
                                showImageRecognitionShowcase();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Starts the system speech recogniser with the free-form language model. The transcript comes
     * back through speechLauncher to onSpeechResult.
     */
    private void startSpeechRecognition() {
        Intent intent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH
        );

        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        );
        speechLauncher.launch(intent);
    }

    /**
     * No deletion is started from this screen, so this callback does nothing.
     */
    @Override
    public void onHomeworkDeleted(int repeat) {

    }

    /**
     * Returns the Homework delivered by the client to the caller as the "homework" extra with
     * RESULT_OK, then closes the screen.
     */
    @Override
    public void onHomeworkAdded(Homework homework, int repeat) {
        Intent intent = new Intent();
        intent.putExtra("homework", homework);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onHomeworkEdited(Homework homework, int repeat) {
        Intent intent = new Intent();
        intent.putExtra("homework", homework);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Failure of addHomework or editHomework. The controls disabled by the submit are re-enabled
     * first, so the user can edit and resend, and then a timed retry is shown. Its sign-in routes
     * call login(), which replays the submit recorded in pendingAction.
     */
    @Override
    public void onError(HashMap<String, String> data, int repeat) {
        progressBar.setVisibility(View.INVISIBLE);
        contentField.setEnabled(true);
        courseField.setEnabled(true);
        addButton.setEnabled(true);

        SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), data, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {

            }

            @Override
            public void onSuccess() {
                login();
            }

            @Override
            public void onPasswordEntered(String password) {
                session.setPassword(password, session.getCurrentAccount());
                login();
            }

            @Override
            public void onRedirect() {
                startAuthorization(session.getSettings(session.getCurrentAccount()));
            }

            @Override
            public void onScheduleMissing() {
                PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onSuccess() {
                        currentUser = session.getMergedCurrentProfile();
                        onRetry(null);
                    }
                }, session.getCurrentAccount());
            }
        });
    }

    /**
     * Attachment listings are not used on this screen.
     */
    @Override
    public void onAttachmentsLoaded(List<FileInfo> files, int repeat) {

    }

    /**
     * Receives the cached JPEG from ImageLoadTask on the UI thread. onRecognizedImage and
     * addAttachment are the two implementations passed in.
     */
    private interface FileCallback {
        void onFile(File file);
    }

    /**
     * Copies an image URI into a cache JPEG off the UI thread behind a non-cancelable sheet.
     * doInBackground returns either the File or the Exception as one Object, and onPostExecute
     * tells them apart by type. onPreExecute runs before onPostExecute, so progressDialog is set
     * by the time it is dismissed.
     */
    private class ImageLoadTask extends AsyncTask<Uri, String, Object> {
        private final FileCallback callback;
        private SheetDialog progressDialog;
        public ImageLoadTask(FileCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Uri... objects) {
            // Only the first URI is handled.
            Uri resultUri = objects[0];
            try {
                InputStream inputStream = getContentResolver().openInputStream(resultUri);
                File file;

                // Each copy gets a random name in the cache subfolder, which is created on first
                // use.
                File imageCache = new File(getCacheDir(), "image_cache");

                file = new File(imageCache, UUID.randomUUID().toString() + ".jpeg");
                if (!imageCache.exists()) {
                    imageCache.mkdirs();
                }
                // The image is decoded and then re-encoded at JPEG quality 100, so every source
                // format ends up as a JPEG file.
                Bitmap selectedImage = BitmapFactory.decodeStream(inputStream);
                // A failed write is only logged; the file is still handed on
                try (FileOutputStream out = new FileOutputStream(file)) {
                    selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return file;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            progressDialog.getDialog().dismiss();
            // A returned exception shows the error template with this task's own code. A File goes
            // to the callback, and any other result gets a generic message.
            if (result instanceof Exception) {
                Exception stacktrace = (Exception) result;
                stacktrace.printStackTrace();
                AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.error_template, "alrara-5", stacktrace.getMessage()), 2500);
            } else if (result instanceof File) {
                File file = (File) result;

                callback.onFile(file);
            } else {
                AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_something_went_wrong), 2500);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SheetDialog.Builder builder = new SheetDialog.Builder(AddHomeworkActivity.this);
            builder.setTitle(getString(R.string.wilma_preparing_image_recognition));
            builder.setMessage(getString(R.string.wilma_please_wait));
            progressDialog = builder.build();
            progressDialog.show();
            progressDialog.getDialog().setCancelable(false);

            progressDialog.setProgressVisible(true);
            progressDialog.getProgressBar().setIndeterminate(true);
        }
    }
}
