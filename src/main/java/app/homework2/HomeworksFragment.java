/*
 * Shows the user's homework as a reorderable list kept in step with the server. refresh fetches
 * homework from ten days before to ten days after today. onDashboardLoaded groups teacher and own
 * entries into HomeworkItem rows, drops rows whose lesson has passed, moves checked rows into
 * doneHomeworks and orders the rest in homeworks by saved custom positions. allHomeworks keeps the
 * grouped set before that split, so loadHomeworks can redo the split and ordering on a worker
 * thread. onViewCreated must run first, since it creates userSession, account, orderingStore,
 * homeworkStore and the adapter.
 */
package app.homework2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.lorvavo.alrara.ui.wilma.activities.screens.AddHomeworkActivity;
import com.lorvavo.alrara.ui.wilma.activities.viewers.DoneHomeworksView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import account.AccountRepository;
import account2.SchoolAccount;

import app.chat.ColorUtils;
import app.chat.Digests;
import app.chat.FileSaver;
import app.chat.HwOrderCache;
import app.chat.QuoteProvider;
import app.chat.ShowcasePrefs;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;
import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;
import app.homework.HomeworkCheckStore;
import app.homework3.Course;
import app.homework3.Homework;
import app.homework3.HomeworkItem;
import app.model2.ChildProfile;
import app.model2.FileInfo;
import app.model2.FormRole;
import app.model2.LoginResponse;
import app.model2.Quote;
import app.model2.Reservation;
import app.model2.ReservationDay;
import app.model2.SchoolSchedule;
import app.schedule2.DashboardData;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import copier.CustomerCopier;
import mfa.MfaDialog;
import password.PasswordDialog;
import net.openid.appauth.AuthorizationException;
import roles.RoleStore;
import ui.homework.HomeworksAdapter;
import ui.homework.LessonViewHolder;
import wilma.ui.signin.OidcSignInFragment;
import alrara.ordering.OrderingPreferences;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import java.io.File;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeworksFragment
extends OidcSignInFragment
implements HomeworksAdapter.HomeworkActionListener,
WilmaClient2.HomeworkCallback {

    /**
     * Active rows shown by the list. This same instance is handed to HomeworksAdapter in
     * onViewCreated, so every change here needs a matching adapter call such as moveItem,
     * removeItemAt, insertItem or refresh.
     */
    private final List<HomeworkItem> homeworks =
        new ArrayList<>();
    /**
     * Checked homework, one row per done item. Each row holds only the marked homework and an
     * empty child list. The list is sent as an extra to DoneHomeworksView.
     */
    private final List<HomeworkItem> doneHomeworks =
        new ArrayList<>();
    /**
     * Every grouped row from the latest dashboard load, kept before checked rows are split off.
     * loadHomeworks rebuilds homeworks and doneHomeworks from a copy of it without fetching.
     */
    private final List<HomeworkItem> allHomeworks =
        new ArrayList<>();
    /**
     * Profile whose server URL, cookies and role go into every fetch and delete. It is replaced
     * after a successful login or password dialog, so refresh always reads the latest one.
     */
    ChildProfile account;
    WilmaClient2 wilmaService;
    /**
     * The latest dashboard. onDashboardLoaded reads its primary and secondary homework lists while
     * building rows.
     */
    private DashboardData lastResponse;
    private final String logTag = getClass().getSimpleName();
    /**
     * Reloads from the server when the add screen finishes with RESULT_OK.
     */
    private final ActivityResultLauncher<Intent> addLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onAddResult(result));
    /**
     * Receives the result of the done-homework screen, which onSignInResult handles.
     */
    private final ActivityResultLauncher<Intent> doneLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSignInResult(result));
    /**
     * Schedule and courses from the latest dashboard, passed as extras to AddHomeworkActivity in
     * both add and edit mode.
     */
    private SchoolSchedule schedule;
    private SwipeRefreshLayout swipeRefresh;
    private List<Course> groups =
        new ArrayList<>();
    /**
     * Only LessonViewHolder rows are given non-zero flags (see getMovementFlags), so other row types take no part
     * in the move and swipe handling below.
     */
    ItemTouchHelper.SimpleCallback swipeTouchCallback = new ItemTouchHelper.SimpleCallback(0x3, 0) {

        // Moves the dragged row one slot at a time with adjacent swaps, which shifts every row in
        // between by one, then mirrors the move in the adapter. Example: fromPos 1 and toPos 3
        // swap 1 with 2, then 2 with 3. The dragged row lands at 3, and the rows that were at 2
        // and 3 end at 1 and 2. The result is true only when both holders are LessonViewHolder, so
        // a drop onto any other row type is refused.
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            String tag = HomeworksFragment.this.logTag;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("onMove: ");
            stringBuilder.append(source.getClass().getSimpleName());
            if (source instanceof LessonViewHolder && target instanceof LessonViewHolder) {
                LessonViewHolder from = (LessonViewHolder)source;
                LessonViewHolder to = (LessonViewHolder)target;
                int fromPos = from.getPosition();
                int toPos = to.getPosition();
                if (fromPos != toPos) {
                    if (fromPos < toPos) {
                        for(int i = fromPos; i < toPos; ++i) {
                            Collections.swap(HomeworksFragment.this.homeworks, i, i + 1);
                        }
                    } else {
                        for(int i = fromPos; i > toPos; --i) {
                            Collections.swap(HomeworksFragment.this.homeworks, i, i - 1);
                        }
                    }
                    homeworkAdapter.moveItem(fromPos, toPos);
                }
                return true;
            }
            return false;
        }

        // Removes the swiped row through the adapter. Pull-to-refresh stays off while a row is
        // dragged and is turned on for any other action state.
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (viewHolder instanceof LessonViewHolder) {
                LessonViewHolder holder = (LessonViewHolder)viewHolder;
                HomeworksFragment.this.homeworkAdapter.removeAt(holder.getAdapterPosition());
            }
            HomeworksFragment.this.homeworkAdapter.notifyChanged();
            HomeworksFragment.this.swipeRefresh.setEnabled(actionState != ItemTouchHelper.ACTION_STATE_DRAG);
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            String tag = HomeworksFragment.this.logTag;
            // When a drag ends, each row's current index in homeworks is stored under its key in
            // the custom order and saved. onDashboardLoaded and loadHomeworks read these positions
            // back, so rows come back where the user left them.
            OrderingPreferences order = HomeworksFragment.this.orderingStore.getOrder();
            Iterator i$ = HomeworksFragment.this.homeworks.iterator();
            while (i$.hasNext()) {
                HomeworkItem item = (HomeworkItem)i$.next();
                order.getCustom().put(item.getKey(), HomeworksFragment.this.homeworks.indexOf(item));
            }
            HomeworksFragment.this.orderingStore.saveOrder(order);
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        // Only lesson rows get drag flags 0x3. Swipe flags are 0 for every row, so no row can be
        // swiped and onSwiped has nothing to do.
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            String tag = HomeworksFragment.this.logTag;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("GMF: ");
            stringBuilder.append(viewHolder.getClass().getSimpleName());
            if (viewHolder instanceof LessonViewHolder) {
                return makeMovementFlags(0x3, 0);
            }
            return makeMovementFlags(0, 0);
        }
    };
    // Forwards edit results to the callback set by the latest edit request
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // editResultCallback stays null until the first onItemClick, so a result arriving before
        // any edit is dropped.
        if (this.editResultCallback != null) {
            this.editResultCallback.onActivityResult(result);
        }
    });
    /**
     * Field initializers run in declaration order, so this must stay below swipeTouchCallback, or
     * the helper would be built with null.
     */
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeTouchCallback);
    /**
     * Replaced by each onItemClick with a lambda holding that click's row and child positions.
     * editLauncher calls it when the edit screen returns.
     */
    private ActivityResultCallback<ActivityResult> editResultCallback;
    private FloatingActionButton addButton;
    private ReceiverRegistry broadcastManager;
    private BroadcastReceiver newMessageReceiver;
    private View contentView;
    private View progressBar;
    private View errorLayout;
    private HwOrderCache orderingStore;
    private View noLessonsLayout;
    private RecyclerView recyclerView;
    HomeworksAdapter homeworkAdapter;
    AccountRepository userSession;
    private HomeworkCheckStore homeworkStore;

    /**
     * Handles the done-homework screen's result. On RESULT_OK it rebuilds the active and done
     * lists from allHomeworks on a worker thread, with no server fetch and without reopening that
     * screen.
     */
    private void onSignInResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            loadHomeworksInBackground(false);
        }
    }

    /**
     * Shows the add-button tutorial unless ShowcasePrefs already marks it shown. It is marked only
     * when the prompt reports state 6, so a prompt that ends any other way shows again on a later
     * call. The text is white when ColorUtils reports colorPrimaryDark as light and black
     * otherwise. The focal circle is black in dark mode and white otherwise.
     */
    private void showAddHint() {
        if (ShowcasePrefs.isShowcaseShown(ShowcasePrefs.ShowcaseIds.hwAddId, getContext())) return;
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        int colorDark = typedValue.data;
        boolean lightColor = ColorUtils.isLight(colorDark);
        int titleColor = lightColor ? Color.WHITE : Color.BLACK;
        int panelColor = ThemeUtils.isDarkMode(getContext()) ? Color.BLACK : Color.WHITE;
        MaterialTapTargetPrompt.Builder guide = new MaterialTapTargetPrompt.Builder(this).setTarget(addButton).setPrimaryTextColour(titleColor).setSecondaryTextColour(titleColor).setFocalColour(panelColor).setPrimaryText(getString(R.string.showcase_hw_add));
        guide = guide.setSecondaryText(getString(R.string.showcase_hw_add_msg));
        guide = guide.setBackgroundColour(colorDark);
        guide = guide.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int value) {
                if (value == 6) {
                    ShowcasePrefs.markShowcaseShown(ShowcasePrefs.ShowcaseIds.hwAddId, getContext());
                }
            }
        });
        guide.show();
    }

    private void showDoneHint() {
        showDoneHint(getActivity());
    }

    /**
     * Uses the same tutorial pattern for the done-homework menu item, found by id in the given
     * activity. On state 6 it marks itself shown and calls showAddHint, so the two hints appear in
     * that order. If this hint was already shown, the method returns before reaching showAddHint.
     */
    private void showDoneHint(Activity view) {
        if (ShowcasePrefs.isShowcaseShown(ShowcasePrefs.ShowcaseIds.hwDoneId, getContext()))
            return;
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        int colorDark = typedValue.data;
        boolean lightColor = ColorUtils.isLight(colorDark);
        int titleColor = lightColor ? Color.WHITE : Color.BLACK;
        int panelColor = ThemeUtils.isDarkMode(getContext()) ? Color.BLACK : Color.WHITE;
        MaterialTapTargetPrompt.Builder guide = new MaterialTapTargetPrompt.Builder(view).setTarget(R.id.done_homework).setPrimaryTextColour(titleColor).setSecondaryTextColour(titleColor).setFocalColour(panelColor).setPrimaryText(getString(R.string.showcase_hw_done));
        guide = guide.setSecondaryText(getString(R.string.showcase_hw_done_msg));
        guide = guide.setBackgroundColour(colorDark);
        guide = guide.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int value) {
                if (value == 6) {
                    ShowcasePrefs.markShowcaseShown(ShowcasePrefs.ShowcaseIds.hwDoneId, getContext());
                    showAddHint();
                }
            }
        });
        guide.show();
    }

    /**
     * Rechecks the current account's session behind a progress sheet that cannot be cancelled;
     * every listener path dismisses it. On success it writes form fields to RoleStore, saves the
     * cookies under AuthenticatorService.allKeys[5], rebuilds account and runs a full refresh. On
     * error SessionDialogs picks the follow-up. Retry calls login again, and an entered password
     * is saved before retrying. A redirect starts sign-in, and a missing schedule shows
     * PasswordDialog before a full refresh.
     */
    final void login() {
        final SheetDialog.Builder builder = new SheetDialog.Builder(getActivity());
        new SheetDialog.Builder(getActivity())
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));
        builder.setProgressVisible(true);
        builder.setTitle(getString(R.string.wilma_signing_in));
        builder.setMessage(getString(R.string.wilma_please_wait));
        final SheetDialog dialog = builder.build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        dialog.setCancelable(false);
        final AccountRepository userSession = this.userSession;
        userSession.checkSession(userSession.getCurrentAccount(), new WilmaClient2.LoginListener() {

            @Override
            public void onLoginSuccess(String cookies, LoginResponse wilmaLoginResponse, int code) {
                WilmaFormUtils.writeFormFields(wilmaLoginResponse, HomeworksFragment.this.userSession, new RoleStore(HomeworksFragment.this.getContext()));
                dialog.getDialog().dismiss();
                // The cookies are stored for the current account before account is rebuilt from
                // the repository, and refresh then sends account.getCookies().
                HomeworksFragment.this.userSession.putUserData(AuthenticatorService.allKeys[5], cookies, HomeworksFragment.this.userSession.getCurrentAccount());
                HomeworksFragment.this.account = HomeworksFragment.this.userSession.getMergedCurrentProfile();
                refresh(true);
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {

            }

            @Override
            public void onError(HashMap<String, String> hashMap, int i) {
                dialog.getDialog().dismiss();
                SessionDialogs.handleSessionResult(getChildFragmentManager(), errorLayout, hashMap, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View v) {
                        login();
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        userSession.setPassword(password, userSession.getCurrentAccount());
                        login();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(userSession.getSettings(userSession.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                // account is rebuilt before refresh because refresh reads the
                                // server URL, cookies and role from it.
                                account = userSession.getMergedCurrentProfile();
                                refresh(true);
                            }
                        }, userSession.getCurrentAccount());
                    }
                });
            }
        });
    }

    @Override
    public void onAttachmentsLoaded(List<FileInfo> attachments, int code) {

    }

    @Override
    public void onItemAction(Object item, int position, int childPosition) {

    }

    /**
     * Opens AddHomeworkActivity in edit mode with the courses as JSON, the schedule and the tapped
     * homework. The result callback captures position and itemPosition, so the returned homework
     * is written back into that same row or child. Each click replaces editResultCallback, so only
     * the latest edit request gets its result.
     */
    @Override
    public void onItemClick(Homework data, int position, int itemPosition) {
        Intent intent = new Intent(getContext(), AddHomeworkActivity.class);
        intent.putExtra("groups", new Gson().toJson(groups));
        intent.putExtra("schedule", schedule);
        intent.putExtra("edit", true);
        intent.putExtra("homework", data);
        editResultCallback = (result) -> onEditResult(position, itemPosition, result);
        editLauncher.launch(intent);
    }

    /**
     * Applies an edited homework locally before syncing. position -1 skips the local patch.
     * itemPosition -1 replaces the row's teacher original; otherwise the child at itemPosition is
     * replaced and the adapter is told through updateChild. Example: position 2 and itemPosition 0
     * replace the first child of the third row. Every OK result that carries data ends in
     * refresh(false), which reloads from the server.
     */
    private void onEditResult(int position, int itemPosition, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {

            Homework editedHomework = (Homework) result.getData().getSerializableExtra("homework");
            if (position != -1) {
                if (itemPosition == -1) {
                    homeworkAdapter.getItems().get(position).setTeachersOriginal(editedHomework);
                    homeworkAdapter.setChanged(true);
                } else {
                    homeworkAdapter.getItems().get(position).getItems().set(itemPosition, editedHomework);
                    homeworkAdapter.updateChild(position, itemPosition);
                }
                homeworkAdapter.refresh();
            }

            refresh(false);
        }
    }

    @Override
    public void onHomeworkDeleted(int status) {

    }

    /**
     * Runs on the main thread after loadHomeworks has swapped the lists in. It redraws everything
     * and, when the rebuild came from the done menu item, opens the done screen with the fresh
     * doneHomeworks.
     */
    private void onHomeworksUpdated(boolean fromDone) {
        homeworkAdapter.setChanged(true);
        homeworkAdapter.refresh();
        if (fromDone) {
            openDoneHomeworks();
        }
    }

    /**
     * Recomputes the done split and custom ordering from a CustomerCopier copy of allHomeworks.
     * The shared lists stay untouched until the main-thread post below. A row counts as done when
     * markChecked returns any marked homework among its children, or when its teacher original is
     * checked. A done row becomes a HomeworkItem with just that homework and no children. The
     * first loop collects done rows and the second removes the same rows from tempColl, so both
     * loops must keep the same test.
     */
    private void loadHomeworks(Handler handler, boolean fromDone) {
        List<HomeworkItem> tempColl = new ArrayList<>(CustomerCopier.copy((ArrayList<HomeworkItem>) allHomeworks));
        List<HomeworkItem> doneList = new ArrayList<>();
        List<HomeworkItem> activeList = new ArrayList<>();
        for (HomeworkItem item : tempColl) {
            List<Homework> homeworks = homeworkStore.markChecked(userSession.getCurrentAccount(), account, item.getItems());
            boolean done = false;
            for (Homework homework : homeworks) {
                if (homework.isMarked()) {
                    doneList.add(new HomeworkItem(homework, item.getCourse(), new ArrayList<>()));
                    done = true;
                    break;
                }
            }
            if (!done && item.getTeachersOriginal() != null && homeworkStore.isChecked(item.getTeachersOriginal(), userSession.getCurrentAccount(), account)) {
                doneList.add(new HomeworkItem(item.getTeachersOriginal(), item.getCourse(), new ArrayList<>()));
            }
        }

        for (Iterator<HomeworkItem> iterator = tempColl.iterator(); iterator.hasNext(); ) {
            HomeworkItem item = iterator.next();
            List<Homework> homeworks = homeworkStore.markChecked(userSession.getCurrentAccount(), account, item.getItems());
            boolean done = false;
            for (Homework homework : homeworks) {
                if (homework.isMarked()) {
                    done = true;
                    iterator.remove();
                    break;
                }
            }
            if (!done && item.getTeachersOriginal() != null && homeworkStore.isChecked(item.getTeachersOriginal(), userSession.getCurrentAccount(), account)) {
                iterator.remove();
            }
        }
        // A row with a saved position is inserted there only if activeList is already that long;
        // otherwise it is appended, as are rows with no saved position. Example: with A saved at
        // 2, B at 0 and C unsaved, processed as A, B, C, A is appended to the empty list, B goes
        // in at 0 and C is appended. The result is B, A, C.
        OrderingPreferences order = orderingStore.getOrder();
        for (HomeworkItem item : tempColl) {
            if (order.getCustom().containsKey(item.getKey())) {
                int pos = order.getCustom().get(item.getKey());
                if (pos <= activeList.size()) {
                    activeList.add(pos, item);
                } else {
                    activeList.add(item);
                }
            } else {
                activeList.add(item);
            }
        }
        // List rebuilding ends here; the lists are replaced and the adapter is notified on the
        // main thread.
        handler.post(() -> {
            doneHomeworks.clear();
            doneHomeworks.addAll(doneList);
            homeworks.clear();
            homeworks.addAll(activeList);
            HomeworksFragment.this.onHomeworksUpdated(fromDone);
        });
    }

    /**
     * doneHomeworks is an ArrayList, so the cast holds and the list travels as a Serializable
     * extra. The screen's result comes back to onSignInResult.
     */
    private void openDoneHomeworks() {
        Intent intent = new Intent(getContext(), DoneHomeworksView.class);
        intent.putExtra("bundles", (ArrayList<HomeworkItem>) doneHomeworks);
        doneLauncher.launch(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Asks for confirmation before deleting. DeleteHomeworkListener keeps position and childPos,
     * so once the server confirms, DeleteHomeworkCallback can remove the whole row (childPos -1)
     * or just that child. The close button only dismisses the sheet.
     */
    @Override
    public void onLessonClick(Homework _lesson, int position, int childPos) {

        final SheetDialog.Builder builder = new SheetDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete_homework));
        builder.setMessage(getString(R.string.delete_homework_desc));
        builder.setDoneListener(new DeleteHomeworkListener(this, childPos, position, _lesson));
        builder.setCloseListener(new SheetDialog.Builder.OnSheetButtonClickListener() {
            @Override
            public void onClick2(SheetDialog dialog, View button) {
                dialog.getDialog().dismiss();
            }
        });
        builder.setDoneText(getString(R.string.delete_homework));
        builder.setCloseText(getString(R.string.cancel));
        SheetDialog _dialog = builder.build();
        _dialog.show();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.homework_actions, menu);
        // Posted, so the done hint runs after menu inflation finishes rather than inside this
        // callback, because its target is the done_homework menu item.
        new Handler().post(this::showDoneHint);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_homeworks_page_nextgen, container, false);
    }

    @Override
    public void onDestroy() {
        // The message receiver is unregistered only when the receiver and its registry both exist
        // and the registry still holds it.
        BroadcastReceiver receiver = this.newMessageReceiver;
        if (receiver != null) {
            ReceiverRegistry registry = this.broadcastManager;
            if (registry != null && registry.isRegistered(receiver)) {
                this.broadcastManager.unregister(this.newMessageReceiver);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDashboardLoaded(DashboardData wilmaData, int code) {
        lastResponse = wilmaData;
        groups = wilmaData.getCourses();
        schedule = wilmaData.getSchedule();
        swipeRefresh.setRefreshing(false);
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
        homeworks.clear();
        List<app.model2.Homework> mappedTeachersHWList = new ArrayList<>();
        // Each course's homework is sorted newest first and only the first is kept, so at most one
        // teacher homework per course goes on.
        for (Course group : groups) {
            Collections.sort(group.getHomework(), new Comparator<app.model2.Homework>() {
                @Override
                public int compare(app.model2.Homework lhs, app.model2.Homework rhs) {
                    return rhs.getDate().compareTo(lhs.getDate());
                }
            });
            if (!group.getHomework().isEmpty()) {
                mappedTeachersHWList.add(group.getHomework().get(0));
            }
        }
        Calendar now = Calendar.getInstance();
        Calendar hw = Calendar.getInstance();
        // Looks for the lesson a teacher homework belongs to: the first schedule day, in
        // getScheduleDays order, whose day of year is after the homework date's and which has a
        // reservation for the same course id. Only the first match is kept.
        for (Iterator<app.model2.Homework> iterator = mappedTeachersHWList.iterator(); iterator.hasNext(); ) {
            app.model2.Homework homework = iterator.next();
            Date reservationDay = null;
            Reservation homeworkOverlap = null;
            StringBuilder sb = new StringBuilder();
            sb.append("ScheduleExists: ");
            sb.append(schedule != null);
            if (schedule == null) {
                reservationDay = null;
                homeworkOverlap = null;
            } else {
                for (ReservationDay day : schedule.getScheduleDays()) {
                    Calendar a = Calendar.getInstance();
                    Calendar b = Calendar.getInstance();
                    a.setTime(day.getDay());
                    b.setTime(homework.getDate());
                    if (a.get(Calendar.DAY_OF_YEAR) > b.get(Calendar.DAY_OF_YEAR)) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("DAY: ");
                        sb2.append(simpleDateFormat.format(day.getDay()));
                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append(simpleDateFormat2.format(day.getDay()));
                        sb3.append(": ");
                        sb3.append(day.getLessons().size());
                        sb3.append(" reservation(s)");
                        for (Reservation reservation : day.getLessons()) {
                            for (app.model2.Course course : reservation.getGroups()) {
                                if (course == null) continue;
                                if (course.getCourseId() == homework.getCourseId()) {
                                    if (homeworkOverlap == null) {
                                        StringBuilder sb4 = new StringBuilder();
                                        sb4.append("Found reservation on: ");
                                        sb4.append(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(day.getDay()));
                                        homeworkOverlap = reservation;
                                        reservationDay = day.getDay();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // When no lesson matches, the homework is kept while daysBetween(now, date) is at most
            // 10. Example: a homework dated 12 days ago gives 12 and is removed. One dated 3 days
            // ago, or a future one giving a negative count, stays.
            if (homeworkOverlap == null) {
                Calendar nowCal = Calendar.getInstance();
                Calendar hwCal = Calendar.getInstance();
                hwCal.setTime(homework.getDate());
                int daysDiff = daysBetween(nowCal, hwCal);
                StringBuilder sb6 = new StringBuilder();
                sb6.append("DAYSPASSED: ");
                sb6.append(daysDiff);
                if (daysDiff <= 10) continue;
                iterator.remove();
                continue;
            }
            now.setTime(new Date());
            hw.setTime(reservationDay);
            StringBuilder sb7 = new StringBuilder();
            sb7.append("DOY: ");
            sb7.append(now.get(Calendar.DAY_OF_YEAR));
            sb7.append(":");
            sb7.append(hw.get(Calendar.DAY_OF_YEAR));
            StringBuilder sb8 = new StringBuilder();
            sb8.append("Y: ");
            sb8.append(now.get(Calendar.YEAR));
            sb8.append(":");
            sb8.append(hw.get(Calendar.YEAR));
            StringBuilder sb9 = new StringBuilder();
            sb9.append("DOYV: ");
            sb9.append(now.get(Calendar.DAY_OF_YEAR) > hw.get(Calendar.DAY_OF_YEAR));
            StringBuilder sb10 = new StringBuilder();
            sb10.append("OVTV: ");
            sb10.append(now.getTime().after(hw.getTime()));
            if (now.get(Calendar.DAY_OF_YEAR) != hw.get(Calendar.DAY_OF_YEAR) || now.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
                // When the lesson falls on another day, the homework is removed only if that day
                // of year is earlier than today's. A later lesson keeps it.
                if (now.get(Calendar.DAY_OF_YEAR) > hw.get(Calendar.DAY_OF_YEAR)) {
                    iterator.remove();
                }
            } else {
                // Same day: drop the homework once the lesson has ended
                Calendar homeworkOverlapEnd = Calendar.getInstance();
                homeworkOverlap.getEnd();
                try {
                    // The reservation end is parsed as HH:mm, and the homework goes once the
                    // current hour and minute reach it. With end 10:45 it stays at 10:44 and is
                    // removed at 10:45. An end that fails to parse also removes it.
                    homeworkOverlapEnd.setTime(new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(homeworkOverlap.getEnd()));
                    if (now.get(Calendar.HOUR_OF_DAY) > homeworkOverlapEnd.get(Calendar.HOUR_OF_DAY) || (now.get(Calendar.HOUR_OF_DAY) == homeworkOverlapEnd.get(Calendar.HOUR_OF_DAY) && (now.get(Calendar.MINUTE) > homeworkOverlapEnd.get(Calendar.MINUTE) || now.get(Calendar.MINUTE) == homeworkOverlapEnd.get(Calendar.MINUTE)))) {
                        iterator.remove();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    iterator.remove();
                }
            }
        }
        // Rows are built newest teacher homework first.
        Collections.sort(mappedTeachersHWList, new Comparator<app.model2.Homework>() {
            @Override
            public int compare(app.model2.Homework o1, app.model2.Homework o2) {
                return o2.getDate().compareTo(o1.getDate());
            }
        });

        // globalHomeworkSet collects every entry already placed in a row, so the leftover pass
        // below skips them.
        List<Homework> globalHomeworkSet = new ArrayList<>();
        List<HomeworkItem> finalList = new ArrayList<>();
        for (app.model2.Homework homework : mappedTeachersHWList) {
            List<Homework> primaries = new ArrayList<>();
            List<Homework> first = new ArrayList<>();
            Course group = null;
            // A primary entry joins the row when its course id equals the teacher homework's and
            // it was created on that homework's date. The first match also supplies the row's
            // course.
            for (Homework secondary : lastResponse.getHomeworks().getPrimary()) {
                if (secondary.getCourse() != null && (secondary.getCourse().getCourseId() != -1 || secondary.getCourse().getCourseId() != 0)) {
                    if (homework.getCourseId() == secondary.getCourse().getCourseId() && isSameDay(secondary.getCreated(), homework.getDate())) {
                        if (group == null) {
                            group = secondary.getCourse();
                        }
                        primaries.add(secondary);
                    }
                    continue;
                }
                // Resolve the course by its name
                for (Course course : groups) {
                    try {
                        if (secondary.getCourse() != null && Digests.digest(course.getCaption()).equals(Digests.digest(secondary.getCourse().getCaption()))) {
                            if (group == null) {
                                group = course;
                            }
                            primaries.add(secondary);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Secondary entries with the same course id and day are gathered separately. They are
            // sorted by creator primus id, ascending, and appended after the primaries.
            for (Homework secondary : lastResponse.getHomeworks().getSecondary()) {
                if (secondary.getCourse() != null && ((secondary.getCourse().getCourseId() != -1 || secondary.getCourse().getCourseId() != 0) && homework.getCourseId() == secondary.getCourse().getCourseId() && isSameDay(secondary.getCreated(), homework.getDate()))) {
                    first.add(secondary);
                }
            }
            // If no primary supplied a course, it is looked up in groups by course id. The row
            // gets a null course when nothing matches.
            if (primaries.isEmpty() || first.isEmpty()) {
                if (group == null) {
                    for (Course course : groups) {
                        if (course != null && homework.getCourseId() == course.getCourseId()) {
                            group = course;
                            break;
                        }
                    }
                }
            }
            Collections.sort(first, new Comparator<Homework>() {
                @Override
                public int compare(Homework o1, Homework o2) {
                    return o1.getCreator().getPrimusId() - o2.getCreator().getPrimusId();
                }
            });
            primaries.addAll(first);
            StringBuilder sbb = new StringBuilder();
            sbb.append("BNCOURS: ");
            sbb.append(new Gson().toJson(group));
            globalHomeworkSet.addAll(primaries);
            if (group != null) {
                HomeworkItem item = new HomeworkItem(homework, group.toInfo(), primaries);
                finalList.add(item);
            } else {
                HomeworkItem item = new HomeworkItem(homework, null, primaries);
                finalList.add(item);
            }
        }
        // Second pass over every primary and secondary entry, using the same lesson search keyed
        // on the creation date. Unlike the teacher pass, an entry with no matching lesson is kept,
        // and so is one whose end time fails to parse.
        List<Homework> allHomeworks = new ArrayList<>(lastResponse.getHomeworks().getPrimary());
        allHomeworks.addAll(lastResponse.getHomeworks().getSecondary());
        for (Iterator<Homework> iterator = allHomeworks.iterator(); iterator.hasNext(); ) {
            Homework homework = iterator.next();
            Date reservationDay = null;
            Reservation homeworkOverlap = null;
            StringBuilder sb = new StringBuilder();
            sb.append("ScheduleExists: ");
            sb.append(schedule != null);
            if (schedule == null) {
                reservationDay = null;
                homeworkOverlap = null;
            } else {
                for (ReservationDay day : schedule.getScheduleDays()) {
                    Calendar a = Calendar.getInstance();
                    Calendar b = Calendar.getInstance();
                    a.setTime(day.getDay());
                    b.setTime(homework.getCreated());
                    if (a.get(Calendar.DAY_OF_YEAR) > b.get(Calendar.DAY_OF_YEAR)) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("DAY: ");
                        sb2.append(simpleDateFormat.format(day.getDay()));
                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append(simpleDateFormat2.format(day.getDay()));
                        sb3.append(": ");
                        sb3.append(day.getLessons().size());
                        sb3.append(" reservation(s)");
                        for (Reservation reservation : day.getLessons()) {
                            for (app.model2.Course course : reservation.getGroups()) {
                                if (homework.getCourse() != null && course.getCourseId() == homework.getCourse().getCourseId()) {
                                    if (homeworkOverlap == null) {
                                        StringBuilder sb4 = new StringBuilder();
                                        sb4.append("Found reservation on: ");
                                        sb4.append(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(day.getDay()));
                                        homeworkOverlap = reservation;
                                        reservationDay = day.getDay();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (homeworkOverlap == null) {
                continue;
            }
            now.setTime(new Date());
            hw.setTime(reservationDay);
            StringBuilder sb7 = new StringBuilder();
            sb7.append("DOY: ");
            sb7.append(now.get(Calendar.DAY_OF_YEAR));
            sb7.append(":");
            sb7.append(hw.get(Calendar.DAY_OF_YEAR));
            StringBuilder sb8 = new StringBuilder();
            sb8.append("Y: ");
            sb8.append(now.get(Calendar.YEAR));
            sb8.append(":");
            sb8.append(hw.get(Calendar.YEAR));
            StringBuilder sb9 = new StringBuilder();
            sb9.append("DOYV: ");
            sb9.append(now.get(Calendar.DAY_OF_YEAR) > hw.get(Calendar.DAY_OF_YEAR));
            StringBuilder sb10 = new StringBuilder();
            sb10.append("OVTV: ");
            sb10.append(now.getTime().after(hw.getTime()));
            if (now.get(Calendar.DAY_OF_YEAR) != hw.get(Calendar.DAY_OF_YEAR) || now.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
                if (now.get(Calendar.DAY_OF_YEAR) > hw.get(Calendar.DAY_OF_YEAR)) {
                    iterator.remove();
                }
            } else {
                // Same day: drop the homework once the lesson has ended
                Calendar homeworkOverlapEnd = Calendar.getInstance();
                homeworkOverlap.getEnd();
                try {
                    homeworkOverlapEnd.setTime(new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(homeworkOverlap.getEnd()));
                    // The same cut-off as the teacher pass, written as early exits. continue keeps
                    // the entry while the hour is before the end hour, or while the hour is equal
                    // and the minute is before the end minute. Reaching the end minute removes it.
                    if (!(now.get(Calendar.HOUR_OF_DAY) > homeworkOverlapEnd.get(Calendar.HOUR_OF_DAY)) && now.get(Calendar.HOUR_OF_DAY) != homeworkOverlapEnd.get(Calendar.HOUR_OF_DAY)) {
                        continue;
                    }
                    if (now.get(Calendar.HOUR_OF_DAY) == homeworkOverlapEnd.get(Calendar.HOUR_OF_DAY) && !(now.get(Calendar.MINUTE) > homeworkOverlapEnd.get(Calendar.MINUTE))) {
                        if (now.get(Calendar.MINUTE) == homeworkOverlapEnd.get(Calendar.MINUTE)) {
                        } else {
                            continue;
                        }
                    }
                    iterator.remove();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // Leftover entries become their own rows. The first unused entry heads a row and gathers
        // every other unused entry of the same course id created on the same day. Example: unused
        // X and Y of one course on one day and Z of another course give row X with child Y, and
        // row Z alone. Entries without a course are marked used but get no row.
        for (Homework secondary : allHomeworks) {
            List<Homework> assocedHW = new ArrayList<>();
            if (isNotDuplicate(secondary, globalHomeworkSet)) {
                globalHomeworkSet.add(secondary);
                for (Homework _homework : allHomeworks) {
                    if (isNotDuplicate(_homework, globalHomeworkSet)) {
                        if (_homework.getId().equals(secondary.getId())) {
                            continue;
                        }
                        if (_homework.getCourse() == null || secondary.getCourse() == null) {
                            continue;
                        }
                        if (_homework.getCourse().getCourseId() == secondary.getCourse().getCourseId()) {
                            if (isSameDay(secondary.getCreated(), _homework.getCreated())) {
                                assocedHW.add(_homework);
                                continue;
                            }
                        }
                    }
                }
                globalHomeworkSet.addAll(assocedHW);
                if (secondary.getCourse() == null)
                    continue;
                HomeworkItem item = new HomeworkItem(secondary, secondary.getCourse().toInfo(), assocedHW);
                finalList.add(item);
            }
        }
        // allHomeworks is replaced with every row before the done split, so loadHomeworks can redo
        // the split later without a fetch.
        this.allHomeworks.clear();
        doneHomeworks.clear();
        this.allHomeworks.addAll(finalList);
        // Uses the same done test as loadHomeworks: this loop collects done rows, and the next
        // removes them from finalList.
        for (HomeworkItem item : finalList) {
            List<Homework> homeworks = homeworkStore.markChecked(userSession.getCurrentAccount(), account, item.getItems());
            boolean done = false;
            for (Homework homework : homeworks) {
                if (homework.isMarked()) {
                    doneHomeworks.add(new HomeworkItem(homework, item.getCourse(), new ArrayList<>()));
                    done = true;
                    break;
                }
            }
            if (!done && item.getTeachersOriginal() != null && homeworkStore.isChecked(item.getTeachersOriginal(), userSession.getCurrentAccount(), account)) {
                doneHomeworks.add(new HomeworkItem(item.getTeachersOriginal(), item.getCourse(), new ArrayList<>()));
            }
        }

        for (Iterator<HomeworkItem> iterator = finalList.iterator(); iterator.hasNext(); ) {
            HomeworkItem item = iterator.next();
            List<Homework> homeworks = homeworkStore.markChecked(userSession.getCurrentAccount(), account, item.getItems());
            boolean done = false;
            for (Homework homework : homeworks) {
                if (homework.isMarked()) {
                    done = true;
                    iterator.remove();
                    break;
                }
            }
            if (!done && item.getTeachersOriginal() != null && homeworkStore.isChecked(item.getTeachersOriginal(), userSession.getCurrentAccount(), account)) {
                iterator.remove();
            }
        }
        // Ordering follows the same rule as loadHomeworks. Rows are inserted directly into the
        // adapter's list, which was cleared at the start of this method.
        OrderingPreferences order = this.orderingStore.getOrder();

        StringBuilder sbec = new StringBuilder();
        sbec.append("OS: ");
        sbec.append(new Gson().toJson(order));
        for (HomeworkItem item : finalList) {
            if (order.getCustom().containsKey(item.getKey())) {
                int pos = order.getCustom().get(item.getKey());
                if (pos <= this.homeworks.size()) {
                    this.homeworks.add(pos, item);
                } else {
                    this.homeworks.add(item);
                }
            } else {
                this.homeworks.add(item);
            }
        }
        homeworkAdapter.setChanged(true);
        homeworkAdapter.refresh();
    }

    @Override
    public void onHomeworkAdded(Homework homework, int code) {

    }

    @Override
    public void onHomeworkEdited(Homework homework, int code) {

    }

    /**
     * Removes the row from the list and the adapter at once, then records the check for its
     * teacher original. The snackbar's undo action, shown for 4000 ms, removes that record and
     * reinserts the same item at the same index. This requires the index to be no larger than the
     * list size when undo is tapped.
     */
    @Override
    public void onHomeworkChecked(HomeworkItem item, int index, int itemPosition) {
        homeworks.remove(index);
        homeworkAdapter.removeItemAt(index);
        if (getContext() == null || getActivity() == null)
            return;
        homeworkStore.recordCheck(item.getTeachersOriginal(), userSession.getCurrentAccount(), account);
        AppUtils.showSnackbarWithAction(getActivity().findViewById(android.R.id.content), getString(R.string.homework_checked), getString(R.string.wilma_undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                homeworkStore.removeCheck(item.getTeachersOriginal(), userSession.getCurrentAccount(), account);
                homeworks.add(index, item);
                homeworkAdapter.insertItem(index);
                AppUtils.showSnackbar(getActivity().findViewById(android.R.id.content), getString(R.string.undo_performed), 2000);
            }
        }, 4000);
    }

    /**
     * Hides both progress and content, so only errorLayout, which is handed to SessionDialogs,
     * stays visible. ReservationDialogCallback then maps the user's choice to refresh(true), login
     * or sign-in.
     */
    @Override
    public void onError(HashMap<String, String> data, int code) {
        if (getActivity() == null) return;
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        SessionDialogs.handleSessionResult(getChildFragmentManager(), errorLayout, data, new ReservationDialogCallback(this));
    }

    /**
     * Opens an attachment in an external image viewer through a file in cache/image_cache named
     * with a random UUID. Without a bitmap the file is downloaded as .jpeg; with one, the bitmap
     * is saved as .png. Each callback checks that the fragment is still attached before touching
     * the UI.
     */
    @Override
    public void onAttachmentClick(int pos, FileInfo file, Bitmap bitmap) {
        if (getContext() == null || getActivity() == null) return;
        AppUtils.showSnackbar(getActivity().findViewById(android.R.id.content), getString(R.string.loading_attachment_view), 3500);
        if (bitmap == null) {
            // mkdirs runs before writing, since the image_cache folder may not exist yet.
            File imageDirectory = new File(getContext().getCacheDir(), "image_cache");
            File targetFile = new File(imageDirectory, UUID.randomUUID().toString() + ".jpeg");
            if (!imageDirectory.exists())
                imageDirectory.mkdirs();
            FileSaver.downloadFile(file.getDownloadUrl(), targetFile, new FileSaver.DownloadCallback() {

                @Override
                public void onError(Exception ex) {
                    if (getContext() == null || getActivity() == null) return;
                    AppUtils.showSnackbar(getActivity().findViewById(android.R.id.content), ex.getMessage(), 3500);
                }

                @Override
                public void onDownloaded(File downloadedFile) {
                    if (getContext() == null || getActivity() == null) return;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".attachmentprovider", targetFile);
                        String tag = logTag;
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(uri.toString());
                        String tag2 = logTag;
                    } else {
                        uri = Uri.fromFile(targetFile);
                    }
                    List<ResolveInfo> resInfoList =
                        getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Read and write access is granted to every package that queryIntentActivities
                    // returns for the view intent. FLAG_GRANT_READ_URI_PERMISSION is also added to
                    // the intent itself.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String type = "image/*";
                    intent.setDataAndType(uri, type);
                    startActivity(intent);
                }
            });
        } else {
            File imageDirectory = new File(getContext().getCacheDir(), "image_cache");
            File targetFile = new File(imageDirectory, UUID.randomUUID().toString() + ".png");
            if (!imageDirectory.exists())
                imageDirectory.mkdirs();
            FileSaver.saveBitmap(bitmap, targetFile, new FileSaver.SaveCallback() {
                @Override
                public void onError(Exception ex) {
                    if (getContext() == null || getActivity() == null) return;
                    AppUtils.showSnackbar(getActivity().findViewById(android.R.id.content), ex.getMessage(), 3500);
                }

                @Override
                public void onSuccess(File savedFile) {
                    if (getContext() == null || getActivity() == null) return;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri;
                    // Chooses the Uri the same way as the download branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".attachmentprovider", targetFile);
                        String tag = logTag;
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(uri.toString());
                        String tag2 = logTag;
                    } else {
                        uri = Uri.fromFile(targetFile);
                    }
                    List<ResolveInfo> resInfoList =
                        getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String type = "image/*";
                    intent.setDataAndType(uri, type);
                    startActivity(intent);
                }
            });
        }
    }

    public static HomeworksFragment newInstance() {
        return new HomeworksFragment();
    }

    /**
     * After a successful add, the list reloads from the server with the pull-to-refresh spinner.
     */
    private void onAddResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            refresh(false);
        }
    }

    /**
     * done_homework recomputes the lists and then opens the done screen, because the true flag
     * reaches onHomeworksUpdated. reset_ordering clears every saved position and recomputes, so
     * rows fall back to dashboard order. Both start from allHomeworks without fetching.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean clickResult = false;
        if (item.getItemId() == R.id.done_homework) {
            clickResult = true;
            loadHomeworksInBackground(clickResult);
        } else if (item.getItemId() == R.id.reset_ordering) {
            OrderingPreferences order = orderingStore.getOrder();
            order.getCustom().clear();
            orderingStore.saveOrder(order);
            loadHomeworksInBackground(false);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call creates a new single-thread executor for one loadHomeworks run. The Handler on the
     * main looper brings the result back to the UI thread.
     */
    private void loadHomeworksInBackground(boolean clickResult) {
        ExecutorService _service = Executors.newSingleThreadExecutor();
        Handler _handler = new Handler(Looper.getMainLooper());
        _service.execute(() -> HomeworksFragment.this.loadHomeworks(_handler, clickResult));
    }

    /**
     * Sets up the screen in an order later steps depend on. Views are found first. userSession and
     * account are set before orderingStore, which is built for that account, and before
     * refresh(true). The adapter is built on the homeworks list itself. The registered observer
     * re-evaluates the empty state on every change, insert and remove.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.wilma_homeworks_title);
        }
        wilmaService = WilmaClient2.getInstance(requireContext());
        recyclerView = view.findViewById(R.id.wilmaObservationsView);
        progressBar = view.findViewById(R.id.wilmaObservationsProgressbar);
        errorLayout = view.findViewById(R.id.errorLayout);
        contentView = view.findViewById(R.id.content);
        noLessonsLayout = view.findViewById(R.id.noLessonsLayout);
        this.userSession = AccountRepository.getInstance(getContext());
        this.account = userSession.getMergedCurrentProfile();
        this.orderingStore = new HwOrderCache(getContext(), account);
        addButton = view.findViewById(R.id.addButton);
        swipeRefresh = view.findViewById(R.id.swipeLayout);
        this.homeworkStore = new HomeworkCheckStore(requireContext());
        final HomeworksFragment fragment = this;
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(false);
            }
        });
        // One column with 5 dp spacing, edges included; GridSpacingDecoration gives the offsets.
        recyclerView.addItemDecoration(new GridSpacingDecoration(1, getItemSpacing(), true));
        GridLayoutManager itemLayoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(itemLayoutManager);
        recyclerView.setVisibility(View.VISIBLE);
        homeworkAdapter = new HomeworksAdapter(homeworks);
        homeworkAdapter.setActionListener(this);
        recyclerView.setAdapter(homeworkAdapter);
        homeworkAdapter.registerObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState(homeworkAdapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyState(homeworkAdapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState(homeworkAdapter);
            }
        });
        homeworkAdapter.setActionListener(this);
        // attachToRecyclerView(null) first detaches the helper from any earlier RecyclerView,
        // because the helper is a field that outlives a recreated view.
        itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // The first load uses full-screen progress.
        fragment.refresh(true);
        registerNewMessageReceiver();
        LinearLayout bgroot = view.findViewById(R.id.bgroot);

        if (ThemeUtils.isDarkMode(getContext())) {
            bgroot.setBackground(getResources().getDrawable(R.drawable.wilma_gradient_dark, getContext().getTheme()));
            ImageView imageView2 = view.findViewById(R.id.imageView2);
            ThemeUtils.tintImageWhite(imageView2);
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AddHomeworkActivity.class);
                intent.putExtra("groups", new Gson().toJson(groups));
                intent.putExtra("schedule", schedule);
                addLauncher.launch(intent);
            }
        });

    }

    /**
     * Asks the client for homework from 10 days before now to 10 days after. This fragment is the
     * callback, so the reply lands in onDashboardLoaded or onError. wipe true swaps the content
     * for full-screen progress and hides any error layout. false only starts the pull-to-refresh
     * spinner, which onDashboardLoaded stops. Example: on day 100 of a year the window is day 90
     * to day 110, and Calendar.add carries across a year boundary. account must already be set.
     */
    final void refresh(boolean wipe) {
        if (wipe) {
            progressBar.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        } else {
            swipeRefresh.setRefreshing(true);
        }
        ChildProfile acc = this.account;
        String url = acc.getWilmaServerUrl();
        String cookie = acc.getCookies();
        FormRole role = acc.toFormRole();

        Calendar c = Calendar.getInstance();
        Date currentDate = new Date();
        c.setTime(currentDate);
        c.add(Calendar.DAY_OF_YEAR, -10);
        Date currentDateBack = c.getTime();

        c = Calendar.getInstance();
        currentDate = new Date();
        c.setTime(currentDate);
        c.add(Calendar.DAY_OF_YEAR, 10);
        Date currentDateFront = c.getTime();

        wilmaService.fetchHomeworks(this, url, cookie, role, currentDateBack, currentDateFront);
    }

    /**
     * Unregisters any earlier receiver before creating a new registry, so a second onViewCreated
     * does not leave two receivers for the same broadcast. Only broadcasts carrying a message
     * extra show a snackbar, for 5600 ms. Its action opens MessageViewer with the broadcast's
     * extras.
     */
    private void registerNewMessageReceiver() {
        if (newMessageReceiver != null && broadcastManager != null && broadcastManager.isRegistered(newMessageReceiver)) {
            broadcastManager.unregister(newMessageReceiver);
        }
        broadcastManager = new ReceiverRegistry(getActivity());
        newMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(getView(),
                            getString(R.string.wilma_new_message_owc),
                            getString(R.string.wilma_open_message),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent1 = new Intent(getActivity(), MessageViewer.class);
                                    intent1.putExtras(intent);
                                    startActivity(intent1);
                                }
                            }, 5600);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        broadcastManager.register(newMessageReceiver, intentFilter);
    }

    /**
     * Fills the empty-state panel with a random quote and its author.
     */
    private void showQuote(View view) {
        TextView quote = view.findViewById(R.id.quote);
        TextView quotemaker = view.findViewById(R.id.quotewriter);
        Quote q = QuoteProvider.randomQuote(getContext());
        quote.setText(q.getText());
        quotemaker.setText(getString(R.string.wilma_quote_maker, q.getAuthor()));
    }

    /**
     * Shows the empty panel in place of the list whenever the adapter count is 0. A new quote is
     * picked on each call with an empty list.
     */
    private void updateEmptyState(HomeworksAdapter adapter) {
        recyclerView.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        noLessonsLayout.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        if (adapter.getCount() == 0) {
            showQuote(noLessonsLayout);
        }
    }

    /**
     * Converts 5 dp to whole pixels; at density 2.0 that is 10 px.
     */
    private int getItemSpacing() {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            5,
            getResources().getDisplayMetrics()
        ));
    }


    /**
     * Counts the days from day2 to day1: the day-of-year difference plus the length of each year
     * from day2's year up to day1's. Example: day2 on day 360 of a 365-day year and day1 on day 5
     * of the next year give 5 - 360 + 365 = 10. The result is positive when day1 is later. When
     * day1's year is earlier, no years are added.
     */
    public static int daysBetween(Calendar day1, Calendar day2) {
        int days = day1.get(Calendar.DAY_OF_YEAR) - day2.get(Calendar.DAY_OF_YEAR);
        Calendar earlier = Calendar.getInstance();
        earlier.setTime(day2.getTime());
        while (earlier.get(Calendar.YEAR) < day1.get(Calendar.YEAR)) {
            days += earlier.getActualMaximum(Calendar.DAY_OF_YEAR);
            earlier.add(Calendar.YEAR, 1);
        }
        return days;
    }

    /**
     * After the base class handles the failure, shows a retry dialog whose AuthDialogCallback is
     * bound to the account that is current at this moment.
     */
    @Override
    public void showAuthError(AuthorizationException error, HashMap<String, String> extras) {
        super.showAuthError(error, extras);
        SchoolAccount schoolAccount = userSession.getCurrentAccount();
        SessionDialogs.showRetryDialog(requireActivity(), extras, new AuthDialogCallback(this, schoolAccount));
    }

    /**
     * Stores the new auth state for the current account before login checks the session, so that
     * check runs with these tokens.
     */
    @Override
    public void onTokensReady(net.openid.appauth.AuthState state) {
        userSession.setAuthState(userSession.getCurrentAccount(), state);
        login();
    }

    /**
     * Sets item offsets so the gaps in a grid are even. With includeEdge, each column's left and
     * right offsets share the spacing so that outer edges get the full amount; the first row gets
     * top spacing and every row gets bottom spacing. Without it, only the gaps between items are
     * set. Example with one span and spacing 10: every row gets 10 left, right and bottom, and the
     * first row also gets 10 on top.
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
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int column = position % this.spanCount;
            if (this.includeEdge) {
                outRect.left = this.spacing - ((column * this.spacing) / this.spanCount);
                outRect.right = ((column + 1) * this.spacing) / this.spanCount;
                if (position < this.spanCount) {
                    outRect.top = this.spacing;
                }
                outRect.bottom = this.spacing;
                return;
            }
            outRect.left = (column * this.spacing) / this.spanCount;
            outRect.right = this.spacing - (((column + 1) * this.spacing) / this.spanCount);
            if (position >= this.spanCount) {
                outRect.top = this.spacing;
            }
        }
    }

    /**
     * Linear scan by id that returns false as soon as any listed entry has the same id. Listed
     * entries must have non-null ids, since equals is called on them.
     */
    private boolean isNotDuplicate(Homework homework, List<Homework> doneHomeworksTemp) {
        for (Homework homework2 : doneHomeworksTemp) {
            if (homework2.getId().equals(homework.getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the default Calendar and time zone, and both day of year and year must match.
     */
    private boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date1);
        calendar2.setTime(date2);
        if (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
            return true;
        }
        return false;
    }
}
