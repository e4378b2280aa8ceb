/*
 * Shows the current profile's homework as groups in a list, built from a dashboard fetched for ten
 * days either side of today. onDashboardLoaded takes each course's newest homework and drops those
 * whose next lesson has passed. It then attaches matching primary and secondary entries, groups
 * leftover entries by course and day, and hides groups the local check store marks done. Item
 * clicks open the editor through one launcher whose handler is swapped per click. Lesson clicks
 * open a delete sheet served by the listener and callback classes, and checking removes a group
 * with an undo snackbar.
 */
package app.homepage.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import account.AccountRepository;
import app.chat.Digests;
import app.chat.FileSaver;
import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;
import app.homework.HomeworkCheckStore;
import app.homework3.Course;
import app.homework3.Homework;
import app.homework3.HomeworkItem;
import app.model2.ChildProfile;
import app.model2.FileInfo;
import app.model2.Reservation;
import app.model2.ReservationDay;
import app.model2.SchoolSchedule;
import app.schedule2.DashboardData;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import ui.homework.HomeworksAdapter;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.lorvavo.alrara.ui.wilma.activities.screens.AddHomeworkActivity;

import com.google.gson.Gson;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class HomeworkFragment extends Fragment implements HomeworksAdapter.HomeworkActionListener, WilmaClient2.HomeworkCallback {


    private final String tag = this.getClass().getSimpleName();
    /**
     * Backing list handed to the adapter; onDashboardLoaded clears and refills it, and the check
     * and undo handlers edit it by position.
     */
    private final List<app.homework3.HomeworkItem> homeworks = new ArrayList<>();
    /**
     * Package-visible, like wilmaService and sessionInfo, because the delete listener and callback
     * reach them through the fragment.
     */
    HomeworksAdapter adapter;
    WilmaClient2 wilmaService;
    private RecyclerView recyclerView;
    ChildProfile sessionInfo;
    private AccountRepository session;
    private TextView emptyText;
    private View progressBar, errorLayout;
    /**
     * Courses and schedule from the last dashboard; onItemClick passes them to the editor, the
     * courses as JSON via Gson.
     */
    private List<Course> courses = new ArrayList<>();
    private SchoolSchedule schedule;
    /**
     * Local store of checked homework per account and profile, used to hide groups and to record
     * or undo a check.
     */
    private HomeworkCheckStore reservationManager;
    private DashboardData scheduleData;
    private BroadcastReceiver receiver;
    private ReceiverRegistry broadcastManager;

    /**
     * Holds the handler for the next editor result; each onItemClick replaces it, so only the
     * latest click's positions are used.
     */
    private ActivityResultCallback<ActivityResult> resultCallback;

    /**
     * Chooses the counter text by item count: more than one passes the count plus the plural
     * letter string, exactly one passes the count with an empty suffix, and zero shows the
     * no-homework text.
     */
    private void updateHomeworkCount(HomeworksAdapter adapter) {
        if (adapter.getItems().size() > 1) {
            emptyText.setText(getString(R.string.wilma_homeworks, String.valueOf(adapter.getItems().size()), getString(R.string.wilma_hw_multiplier_letter)));
        } else if (adapter.getItems().size() == 1) {
            emptyText.setText(getString(R.string.wilma_homeworks, String.valueOf(adapter.getItems().size()), ""));
        } else {
            emptyText.setText(getString(R.string.wilma_no_homeworks_thisweek));
        }
    }


    /**
     * Counts whole days from day2 to day1 as the day-of-year difference plus the length of each
     * year from day2's year up to day1's. Example: day1 is 5 Jan 2024 (day 5) and day2 is 30 Dec
     * 2023 (day 364), so 5 - 364 = -359, then 2023's 365 days are added, giving 6. The loop only
     * runs while day2's year is earlier, so a day1 in an earlier year gets only the plain
     * difference.
     */
    public static int daysBetween(Calendar day1, Calendar day2) {
        int days = day1.get(Calendar.DAY_OF_YEAR) - day2.get(Calendar.DAY_OF_YEAR);
        Calendar cursor = Calendar.getInstance();
        cursor.setTime(day2.getTime());

        // add the length of every year passed between the two dates
        while (cursor.get(Calendar.YEAR) < day1.get(Calendar.YEAR)) {
            // getActualMaximum() important for leap years
            days += cursor.getActualMaximum(Calendar.DAY_OF_YEAR);
            cursor.add(Calendar.YEAR, 1);
        }
        return days;
    }

    /**
     * Converts 5 dp to pixels for the item spacing, rounded; at a density of 2.0 this is 10 px.
     */
    private int spacingPx() {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
    }

    /**
     * Linear scan by id that returns false at the first entry with an equal id, and true for an
     * empty list.
     */
    private boolean isUnique(Homework homework, List<Homework> homeworks) {
        boolean isUnique = true;
        for (Homework other : homeworks) {
            if (other.getId().equals(homework.getId())) {
                isUnique = false;
                break;
            }
        }
        return isUnique;
    }

    /**
     * Unregisters any earlier receiver first so repeated calls do not leave two receivers showing
     * duplicate snackbars, then registers a fresh one for the new-message action.
     */
    private void registerMessageReceiver() {
        if (receiver != null && broadcastManager != null && broadcastManager.isRegistered(receiver)) {
            broadcastManager.unregister(receiver);
        }
        broadcastManager = new ReceiverRegistry(getActivity());
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Only broadcasts carrying a message extra show the snackbar, for 5600 ms; its
                // action forwards all of the broadcast's extras to the message viewer.
                if (intent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(getView(), context.getString(R.string.wilma_new_message_owc), context.getString(R.string.wilma_open_message), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent viewerIntent = new Intent(getActivity(), MessageViewer.class);
                            viewerIntent.putExtras(intent);
                            startActivity(viewerIntent);
                        }
                    }, 5600);
                }
            }
        };
        final IntentFilter filter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        broadcastManager.register(receiver, filter);
    }


    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // the callback is chosen per edit request, so look it up when the result arrives
                if (resultCallback != null) {
                    resultCallback.onActivityResult(result);
                }
            });

    /**
     * Applies an editor result only when it is OK and carries data. A position of -1 skips the
     * local update. A child position of -1 replaces the group's teacher homework with a full
     * refresh; otherwise only that child is replaced and notified. Every OK result with data then
     * reloads without clearing.
     */
    private void onHomeworkResult(int pos, int childPos, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() == null) {
                return;
            }
            Homework editedHomework = (Homework) result.getData().getSerializableExtra("homework");
            // Update only if needed
            if (pos != -1) {
                if (childPos == -1) {
                    adapter.getItems().get(pos).setTeachersOriginal(editedHomework);
                    adapter.refreshItems(true);
                } else {
                    adapter.getItems().get(pos).getItems().set(childPos, editedHomework);
                    adapter.notifyChildChanged(pos, childPos);
                }
            }
            loadHomeworks(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the views are looked up in onViewCreated.
        return inflater.inflate(R.layout.homepage_homeworks, container, false);
    }


    @Override
    public void onDestroy() {
        // Unregisters only when a receiver was created and is still registered, so a destroy
        // before onViewCreated, or after an earlier unregister, does nothing here.
        if (receiver != null) {
            if (broadcastManager != null) {
                if (broadcastManager.isRegistered(receiver)) {
                    broadcastManager.unregister(receiver);
                }
            }

        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The client and sessionInfo must be set before the loadHomeworks call at the end, which
        // reads both.
        wilmaService = WilmaClient2.getInstance(requireContext());
        recyclerView = view.findViewById(R.id.lessonsRecyclerView);
        progressBar = view.findViewById(R.id.wilmaScheduleProgressbar);
        errorLayout = view.findViewById(R.id.errorLayout);
        session = AccountRepository.getInstance(getContext());
        sessionInfo = session.getMergedCurrentProfile();
        emptyText = view.findViewById(R.id.homeworks);
        // Single-column spacing with edges, matching the span count of 1 in the layout manager
        // below.
        recyclerView.addItemDecoration(new GridSpacingDecoration(1, spacingPx(), true));
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        reservationManager = new HomeworkCheckStore(getContext());
        recyclerView.setVisibility(View.VISIBLE);

        adapter = new HomeworksAdapter(homeworks);
        adapter.setActionListener(this);
        recyclerView.setAdapter(adapter);
        // Keeps the counter text in step with the list on full changes, insertions and removals;
        // range-change events do not update it.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateHomeworkCount(adapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateHomeworkCount(adapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateHomeworkCount(adapter);
            }
        });

        adapter.setActionListener(this);
        // The first load resets the error state. The receiver is registered after the view exists
        // because its snackbar uses getView().
        loadHomeworks(true);
        registerMessageReceiver();
    }

    /**
     * Requests the dashboard from today minus ten days to today plus ten days, keeping the current
     * time of day. The result arrives in onDashboardLoaded, which hides the progress bar, or in
     * onError. With clear false, as after edits and deletes, the current list and error views stay
     * as they are.
     */
    final void loadHomeworks(boolean clear) {
        progressBar.setVisibility(View.VISIBLE);
        if (clear) {
            recyclerView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -10);
        Date startDate = cal.getTime();
        cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, 10);
        Date endDate = cal.getTime();

        wilmaService.fetchHomeworks(this, sessionInfo.getWilmaServerUrl(), sessionInfo.getCookies(), sessionInfo.toFormRole(), startDate, endDate);
    }

    @Override
    public void onHomeworkEdited(Homework homework, int pos) {

    }

    @Override
    public void onItemAction(Object editedItem, int pos, int childPos) {

    }

    @Override
    public void onHomeworkAdded(Homework homework, int pos) {

    }

    @Override
    public void onHomeworkDeleted(int pos) {

    }


    /**
     * Opens a confirmation sheet whose confirm button deletes through HomeworkDeleteListener,
     * which keeps both positions so the callback can remove the row; cancel only dismisses.
     */
    @Override
    public void onLessonClick(Homework homework, int position, int childPos) {
        SheetDialog.Builder sheetDialog = new SheetDialog.Builder(getActivity());
        sheetDialog.setTitle(getString(R.string.delete_homework));
        sheetDialog.setMessage(getString(R.string.delete_homework_desc));
        sheetDialog.setDoneListener(new HomeworkDeleteListener(this, childPos, position, homework));
        sheetDialog.setCloseListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
            @Override
            public void onClick2(SheetDialog dialog, View button) {
                dialog.getDialog().dismiss();
            }
        });
        sheetDialog.setDoneText(getString(R.string.delete_homework));
        sheetDialog.setCloseText(getString(R.string.cancel));
        sheetDialog.build().show();
    }

    @Override
    public void onError(HashMap<String, String> res, int code) {
        // Skipped once detached. The error view handles the response, and only its retry action
        // does anything here: a fresh clearing load.
        if (getActivity() == null) return;
        SessionDialogs.handleViewResult(errorLayout, res, new SessionDialogs.SessionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onPasswordEntered(String password) {

            }

            @Override
            public void onRedirect() {
            }

            @Override
            public void onRetry(View error) {
                loadHomeworks(true);
            }

            @Override
            public void onScheduleMissing() {

            }
        });
    }

    @Override
    public void onAttachmentClick(int pos, FileInfo file, Bitmap imageBitmap) {
        // Shows a loading snackbar, then writes the image into a cache subfolder under a random
        // UUID name and opens the file in an external viewer. It downloads the image when no
        // bitmap is given and saves the given bitmap otherwise.
        if (getActivity() == null) return;
        AppUtils.showSnackbar(getActivity().findViewById(android.R.id.content), getString(R.string.loading_attachment_view), 3500);
        if (imageBitmap == null) {
            // The subfolder is created before writing because it may not exist yet.
            File imageCache = new File(getContext().getCacheDir(), "image_cache");
            File outputFile = new File(imageCache, UUID.randomUUID().toString() + ".png");
            if (!imageCache.exists()) {
                imageCache.mkdirs();
            }
            FileSaver.downloadFile(file.getDownloadUrl(), outputFile, new FileSaver.DownloadCallback() {
                @Override
                public void onError(Exception e) {
                    if (getActivity() == null) return;
                    AppUtils.showSnackbar(getActivity().findViewById(android.R.id.content), e.getMessage(), 3500);
                }

                @Override
                public void onDownloaded(File downloadedFile) {
                    if (getActivity() == null) return;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri data;
                    // From API 24 a file URI cannot be shared with other apps, so a FileProvider
                    // content URI under the package's attachmentprovider authority is used; older
                    // versions use the file URI directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        data = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".attachmentprovider", outputFile);
                    } else {
                        data = Uri.fromFile(outputFile);
                    }
                    // Read and write access is granted to every activity that resolves the intent;
                    // the query runs before data and type are set, so it matches on the view
                    // action alone.
                    List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, data, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(data, "image/*");
                    startActivity(intent);
                }

            });
        } else {
            File imageCache = new File(getContext().getCacheDir(), "image_cache");
            File outputFile = new File(imageCache, UUID.randomUUID().toString() + ".png");
            if (!imageCache.exists()) {
                imageCache.mkdirs();
            }
            // Same cache location and viewer steps as the download branch, starting from the
            // bitmap already shown.
            FileSaver.saveBitmap(imageBitmap, outputFile, new FileSaver.SaveCallback() {
                @Override
                public void onError(Exception e) {
                    AppUtils.showSnackbar(getActivity().findViewById(android.R.id.content), e.getMessage(), 3500);
                }

                @Override
                public void onSuccess(File outputImageFile) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri data;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        data = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".attachmentprovider", outputFile);
                    } else {
                        data = Uri.fromFile(outputFile);
                    }
                    List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, data, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(data, "image/*");
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onAttachmentsLoaded(List<FileInfo> files, int pos) {


    }

    /**
     * True when both dates share day of year and year in the default time zone, whatever their
     * times of day.
     */
    private boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        calendar1.setTime(date1);
        calendar2.setTime(date2);

        return (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)
                && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR));
    }

    /**
     * Opens the editor with the courses, the schedule and the homework, and stores a handler that
     * remembers this click's group and child index for the result.
     */
    @Override
    public void onItemClick(Homework homework, int position, int childIndex) {
        Intent homeworkEditScreen = new Intent(getContext(), AddHomeworkActivity.class);
        homeworkEditScreen.putExtra("groups", new Gson().toJson(courses));
        homeworkEditScreen.putExtra("schedule", schedule);
        homeworkEditScreen.putExtra("edit", true);
        homeworkEditScreen.putExtra("homework", homework);
        resultCallback = new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                HomeworkFragment.this.onHomeworkResult(position, childIndex, result);
            }
        };
        editLauncher.launch(homeworkEditScreen);
    }

    @Override
    public void onDashboardLoaded(DashboardData data, int reqId) {
        // Stored because the matching steps below and later edits read its courses, schedule and
        // homework lists.
        scheduleData = data;
        courses = data.getCourses();
        schedule = data.getSchedule();
        emptyText.setVisibility(View.VISIBLE);
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        // Cleared before rebuilding; the adapter is only told at the end, once homeworks is
        // refilled.
        homeworks.clear();

        List<app.model2.Homework> homeworkList = new ArrayList<>();
        // Sorts each course's homework newest first in place and takes the first entry as that
        // course's latest; courses without homework are skipped.
        for (Course course : courses) {
            Collections.sort(course.getHomework(), new Comparator<app.model2.Homework>() {
                @Override
                public int compare(app.model2.Homework o1, app.model2.Homework o2) {
                    return o2.getDate().compareTo(o1.getDate());
                }
            });
            if (!course.getHomework().isEmpty()) {
                app.model2.Homework latestHomework = course.getHomework().get(0);
                homeworkList.add(latestHomework);
            }
        }
        // Calendars reused by both lesson searches below. The loop after them iterates a copy of
        // homeworkList, so entries can be removed from it mid-loop.
        Calendar calLesson = Calendar.getInstance();
        Calendar calToday = Calendar.getInstance();
        // drop course homework whose next lesson has already passed
        for (app.model2.Homework courseHomework : new ArrayList<>(homeworkList)) {
            Reservation reservation = null;
            Date resDate = null;
            if (schedule != null) {
                // Finds the first lesson of this course on a schedule day whose day of year is
                // after the homework's date; the reservation == null check keeps that first match.
                for (ReservationDay day : schedule.getScheduleDays()) {
                    calLesson.setTime(day.getDay());
                    calToday.setTime(courseHomework.getDate());
                    if (calLesson.get(Calendar.DAY_OF_YEAR) > calToday.get(Calendar.DAY_OF_YEAR)) {
                        for (Reservation r : day.getLessons()) {
                            for (app.model2.Course group : r.getGroups()) {
                                if (group.getCourseId() == courseHomework.getCourseId() && reservation == null) {
                                    reservation = r;
                                    resDate = day.getDay();
                                }
                            }
                        }
                    }
                }
            }
            // With a lesson found on today, the entry stays until the lesson's HH:mm end: at 09:40
            // with an end of 10:15 it stays, and at 10:20 it is removed. An unparsable end time
            // falls through to the removal at the bottom. A lesson on another day keeps the entry
            // when its day of year is today's or later, and removes it otherwise.
            if (reservation != null) {
                Calendar dayNow = Calendar.getInstance();
                Calendar dayOfYear = Calendar.getInstance();
                dayOfYear.setTime(resDate);
                if (dayNow.get(Calendar.DAY_OF_YEAR) == dayOfYear.get(Calendar.DAY_OF_YEAR) && dayNow.get(Calendar.YEAR) == dayNow.get(Calendar.YEAR)) {
                    Calendar dayNowHome = Calendar.getInstance();
                    String reservationEnd = reservation.getEnd();
                    try {
                        dayNowHome.setTime(new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(reservation.getEnd()));
                        if (dayNow.get(Calendar.HOUR_OF_DAY) < dayNowHome.get(Calendar.HOUR_OF_DAY)
                                || dayNow.get(Calendar.HOUR_OF_DAY) == dayNowHome.get(Calendar.HOUR_OF_DAY) && dayNow.get(Calendar.MINUTE) < dayNowHome.get(Calendar.MINUTE)) {
                            continue;
                        }
                        homeworkList.remove(courseHomework);
                        continue;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (dayNow.get(Calendar.DAY_OF_YEAR) <= dayOfYear.get(Calendar.DAY_OF_YEAR)) {
                    continue;
                }
            } else {
                // Without a matching lesson, the entry stays while its date is at most ten days
                // back: 4 days back gives 4 and stays, 12 days back gives 12 and is removed. Later
                // dates give negative counts and stay.
                Calendar today = Calendar.getInstance();
                Calendar courseDate = Calendar.getInstance();
                courseDate.setTime(courseHomework.getDate());
                int dayCount = daysBetween(today, courseDate);
                if (dayCount <= 10) {
                    continue;
                }

            }
            homeworkList.remove(courseHomework);

        }
        // Orders the surviving latest entries newest first, which becomes the order of their
        // groups in the list.
        Collections.sort(homeworkList, new Comparator<app.model2.Homework>() {
            @Override
            public int compare(app.model2.Homework o1, app.model2.Homework o2) {
                return o2.getDate().compareTo(o1.getDate());
            }
        });
        List<Homework> homeworkTempList = new ArrayList<>();

        List<app.homework3.HomeworkItem> courseHomeworks = new ArrayList<>();
        // Builds one group per surviving latest entry, with matching primary entries first and
        // then matching secondary ones. The course is taken from the first match or looked up by
        // id.
        for (app.model2.Homework courseHomework : homeworkList) {
            List<Homework> bnCourseHomeworks = new ArrayList<>();
            List<Homework> courseHomeworksLocal = new ArrayList<>();

            Course bnCourse = null;
            for (Homework homework : scheduleData.getHomeworks().getPrimary()) {
                // Primary entries without a usable course id (-1 or 0) are matched by comparing
                // hashes of course captions. Such an entry is added once per course whose caption
                // matches, and entries with no course at all are never added here. Entries with an
                // id must share the course id and have been created on the latest entry's day.
                if (homework.getCourse() == null || (homework.getCourse().getCourseId() == -1 || homework.getCourse().getCourseId() == 0)) {
                    for (Course course : courses) {
                        try {
                            if (homework.getCourse() != null) {
                                if (Digests.hash(course.getCaption()).equals(Digests.hash(homework.getCourse().getCaption()))) {
                                    if (bnCourse == null)
                                        bnCourse = course;
                                    bnCourseHomeworks.add(homework);


                                }
                            }
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    if (courseHomework.getCourseId() == homework.getCourse().getCourseId()) {
                        if (isSameDay(homework.getCreated(), courseHomework.getDate())) {
                            if (bnCourse == null)
                                bnCourse = homework.getCourse();
                            bnCourseHomeworks.add(homework);
                        }
                    }
                }
            }

            // Secondary entries need a usable course id, the same course id and the same creation
            // day; entries without one are never grouped in this pass.
            for (Homework homework : scheduleData.getHomeworks().getSecondary()) {
                if (homework.getCourse() == null || (homework.getCourse().getCourseId() == -1 || homework.getCourse().getCourseId() == 0))
                    continue;
                if (courseHomework.getCourseId() == homework.getCourse().getCourseId()) {
                    if (isSameDay(homework.getCreated(), courseHomework.getDate())) {
                        courseHomeworksLocal.add(homework);
                    }
                }

            }
            // Falls back to looking the course up by id when no primary match has set it.
            if (bnCourseHomeworks.isEmpty() || courseHomeworksLocal.isEmpty()) {
                if (bnCourse == null) {
                    for (Course course : courses) {
                        if (course != null) {
                            if (courseHomework.getCourseId() == course.getCourseId()) {
                                bnCourse = course;
                                break;
                            }
                        }
                    }
                }
            }
            // Secondary entries are ordered by creator id ascending, then appended after the
            // primary ones.
            Collections.sort(courseHomeworksLocal, new Comparator<Homework>() {
                @Override
                public int compare(Homework o1, Homework o2) {
                    return o1.getCreator().getPrimusId() - o2.getCreator().getPrimusId();
                }
            });
            bnCourseHomeworks.addAll(courseHomeworksLocal);
            // homeworkTempList records every grouped entry so the lone-entry pass below skips it.
            homeworkTempList.addAll(bnCourseHomeworks);
            courseHomeworks.add(new app.homework3.HomeworkItem(courseHomework, bnCourse.toInfo(), bnCourseHomeworks));
        }

        // Lone pass: every primary and secondary entry is considered again. Entries whose next
        // lesson of their course has passed are dropped first, found with the same search as
        // above.
        List<Homework> loneHomeworks = new ArrayList<>(scheduleData.getHomeworks().getPrimary());
        loneHomeworks.addAll(scheduleData.getHomeworks().getSecondary());

        for (Iterator<Homework> iterator = loneHomeworks.iterator(); iterator.hasNext(); ) {
            Homework homework = iterator.next();
            Reservation reservation = null;
            Date resDate = null;
            if (schedule != null) {
                for (ReservationDay day : schedule.getScheduleDays()) {
                    calLesson.setTime(day.getDay());
                    calToday.setTime(homework.getCreated());
                    if (calLesson.get(Calendar.DAY_OF_YEAR) > calToday.get(Calendar.DAY_OF_YEAR)) {
                        for (Reservation r : day.getLessons()) {
                            for (app.model2.Course group : r.getGroups()) {
                                if (homework.getCourse() != null) {
                                    if (group.getCourseId() == homework.getCourse().getCourseId() && reservation == null) {
                                        reservation = r;
                                        resDate = day.getDay();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Unlike the pass above, an entry with no matching lesson is always kept, and an end
            // time that cannot be parsed keeps the entry. For a lesson today it compares hours
            // first and then minutes, keeping the entry when either current value is below the
            // end's. For a lesson on another day it removes the entry only when that day of year
            // is before today's.
            if (reservation != null) {
                Calendar dayNow = Calendar.getInstance();
                Calendar dayOfYear = Calendar.getInstance();
                dayOfYear.setTime(resDate);
                if (dayNow.get(Calendar.DAY_OF_YEAR) == dayOfYear.get(Calendar.DAY_OF_YEAR) && dayNow.get(Calendar.YEAR) == dayNow.get(Calendar.YEAR)) {
                    Calendar dayNowHome = Calendar.getInstance();
                    String reservationEnd = reservation.getEnd();
                    try {
                        dayNowHome.setTime(new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(reservation.getEnd()));
                        if (dayNow.get(Calendar.HOUR_OF_DAY) <= dayNowHome.get(Calendar.HOUR_OF_DAY) && dayNow.get(Calendar.HOUR_OF_DAY) != dayNowHome.get(Calendar.HOUR_OF_DAY)) {
                            continue;
                        }
                        if (dayNow.get(Calendar.MINUTE) <= dayNowHome.get(Calendar.MINUTE) && dayNow.get(Calendar.MINUTE) != dayNowHome.get(Calendar.MINUTE)) {
                            continue;
                        }
                        iterator.remove();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (dayNow.get(Calendar.DAY_OF_YEAR) > dayOfYear.get(Calendar.DAY_OF_YEAR)) {
                        iterator.remove();

                    }
                }

            }

        }

        // Each lone entry not yet grouped starts a group, and every other ungrouped entry of the
        // same course created the same day joins it. Example: A, B and C share a course and day,
        // so A is recorded, B and C join its list and are recorded, and the later turns for B and
        // C are skipped. An entry without a course is recorded but gets no group.
        for (Homework homework : loneHomeworks) {
            List<Homework> loneHomeworkList = new ArrayList<>();
            if (isUnique(homework, homeworkTempList)) {
                homeworkTempList.add(homework);
                for (Homework homeworkInner : loneHomeworks) {
                    if (isUnique(homeworkInner, homeworkTempList)) {
                        if (homeworkInner.getId().equals(homework.getId())) continue;
                        if (homeworkInner.getCourse() == null || homework.getCourse() == null)
                            continue;
                        if (homeworkInner.getCourse().getCourseId() == homework.getCourse().getCourseId()) {
                            if (isSameDay(homework.getCreated(), homeworkInner.getCreated())) {

                                loneHomeworkList.add(homeworkInner);
                            }

                        }
                    }
                }
                homeworkTempList.addAll(loneHomeworkList);
                if (homework.getCourse() != null)
                    courseHomeworks.add(new app.homework3.HomeworkItem(homework, homework.getCourse().toInfo(), loneHomeworkList));

            }
        }

        // Removes groups already checked: a group goes if any of its entries comes back marked
        // from markChecked, or else if its teacher homework is recorded as checked. shouldRemove
        // prevents a second Iterator.remove on the same group, which would throw
        // IllegalStateException.
        for (Iterator<app.homework3.HomeworkItem> i = courseHomeworks.iterator(); i.hasNext(); ) {
            app.homework3.HomeworkItem courseHomework = i.next();
            boolean shouldRemove = false;
            for (Homework homeworkItem : reservationManager.markChecked(session.getCurrentAccount(), sessionInfo, courseHomework.getItems())) {
                if (!shouldRemove) {
                    if (homeworkItem.isMarked()) {
                        i.remove();
                        shouldRemove = true;
                    }
                }
            }
            if (!shouldRemove) {
                if (courseHomework.getTeachersOriginal() != null) {
                    if (reservationManager.isChecked(courseHomework.getTeachersOriginal(), session.getCurrentAccount(), sessionInfo)) {
                        i.remove();
                    }
                }
            }

        }

        // notifyDataSetChanged fires the observer's onChanged, which updates the counter text for
        // the rebuilt list.
        homeworks.addAll(courseHomeworks);
        adapter.refreshItems(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the group at once and notifies, and only then stops if detached, so the row
     * disappears even when the check cannot be recorded. The check is recorded for the group's
     * teacher homework. The 4000 ms undo snackbar deletes that record and reinserts the same group
     * at its old position.
     */
    @Override
    public void onHomeworkChecked(app.homework3.HomeworkItem hwItem, int position, int resId) {
        homeworks.remove(position);
        adapter.notifyGroupRemoved(position);
        if (getContext() == null || getActivity() == null) {
            return;
        }
        reservationManager.recordCheck(hwItem.getTeachersOriginal(), session.getCurrentAccount(), sessionInfo);
        AppUtils.showSnackbarWithAction(getActivity().findViewById(android.R.id.content), getString(R.string.homework_checked), getString(R.string.wilma_undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reservationManager.removeCheck(hwItem.getTeachersOriginal(), session.getCurrentAccount(), sessionInfo);
                homeworks.add(position, hwItem);
                adapter.notifyGroupInserted(position);
                AppUtils.showSnackbar(getActivity().findViewById(android.R.id.content), getString(R.string.undo_performed), 2000);
            }
        }, 4000);


    }

    /**
     * Item spacing for a grid of spanCount columns. With includeEdge, every item gets spacing
     * below and on its outer sides, and the first row also gets it on top; without it, only the
     * gaps between items get spacing. Here spanCount is 1, so with a spacing of 10 px each item
     * gets left 10, right 10 and bottom 10, and the first item also gets top 10.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // Column index from the adapter position; with a span count of 1 it is 0 for every
            // item.
            int column = position % spanCount; // item column
            if (includeEdge) {
                // The left and right shares are split so that adjacent columns add up to one
                // spacing. For spanCount 2 and spacing 10, column 0 gets left 10 and right 5, and
                // column 1 gets left 5 and right 10.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges the outer sides get 0, and only rows after the first get top
                // spacing. For spanCount 2 and spacing 10, column 0 gets left 0 and right 5, and
                // column 1 gets left 5 and right 0.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
