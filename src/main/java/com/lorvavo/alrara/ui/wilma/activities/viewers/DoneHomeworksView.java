/*
 * Shows a list of homework items that are already marked done, lets the user uncheck them with an
 * undo option, and opens image attachments in an outside viewer. onCreate builds the toolbar and
 * list, then fills doneHomeworks from the "bundles" intent extra. An adapter data observer
 * switches between the list and an empty layout with a random quote. Unchecking removes the item
 * from doneHomeworks and the adapter together and deletes its stored check. Attachments are
 * written to a fresh PNG in the cache and handed to an ACTION_VIEW intent.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import account.AccountRepository;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.SignInActivity2;
import app.chat.FileSaver;
import app.chat.QuoteProvider;
import app.chat.ThemeUtils;
import app.homework.HomeworkCheckStore;
import app.homework3.Homework;
import app.homework3.HomeworkItem;
import app.model2.ChildProfile;
import app.model2.FileInfo;
import app.model2.Quote;
import app.dialog.AppUtils;
import ui.homework.HomeworksAdapter;

import com.lorvavo.alrara.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Receives the adapter's callbacks as its HomeworkActionListener; only attachment clicks and
 * checkbox changes do any work.
 */
public class DoneHomeworksView extends SignInActivity2 implements HomeworksAdapter.HomeworkActionListener {

    private HomeworksAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Passed to the adapter in setupRecyclerView and filled in onCreate; onHomeworkChecked and its
     * undo edit this list and the adapter at the same positions, so both stay in the same order.
     */
    private final List<HomeworkItem> doneHomeworks = new ArrayList<>();
    private final String tag = this.getClass().getSimpleName();
    /**
     * Stores the check state of a homework for a given account and profile; used to remove a check
     * and to record it again on undo.
     */
    private HomeworkCheckStore homeworkChecker;
    /**
     * Merged profile of the current account, loaded once in onCreate and passed with the account
     * to each check store call.
     */
    private ChildProfile userInfo;
    private AccountRepository sessionStore;
    private View emptyView;

    /**
     * Needs recyclerView and emptyView, so it only works after setupRecyclerView has run. When the
     * count is zero it hides the list, shows the empty layout and picks a new quote each time.
     */
    private void updateEmptyState(HomeworksAdapter homeworksAdapter) {
        // Show the empty layout with a quote when there are no homeworks in the list
        recyclerView.setVisibility(homeworksAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(homeworksAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        if(homeworksAdapter.getItemCount() == 0) {
            showQuote(emptyView);
        }
    }

    /**
     * Converts 5 dp to whole pixels; for example a density of 1.5 gives 7.5, which rounds to 8 px,
     * and a density of 2 gives 10 px.
     */
    private int getItemSpacingPx() {
        return Math.round(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        5,
                        getResources().getDisplayMetrics()
                )
        );
    }

    /**
     * Uses findViewById, so it must run after setContentView; onCreate calls it before any item is
     * added.
     */
    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.homeworksView);
        emptyView = findViewById(R.id.noLessonsLayout);

        // Setup adapter
        adapter = new HomeworksAdapter(doneHomeworks);
        adapter.setActionListener(DoneHomeworksView.this);
        // Inserts, removals and full refreshes each re-check the empty state, so the empty layout
        // appears when the last item is unchecked and disappears on undo.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState(adapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyState(adapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState(adapter);
            }
        });

        recyclerView.setAdapter(adapter);
        // Spacing around list items
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, getItemSpacingPx(), true));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }


    /**
     * The given view must contain the quote and quotewriter text views; the author name is
     * formatted through a string resource.
     */
    private void showQuote(View view) {
        TextView quoteView = view.findViewById(R.id.quote);
        TextView writerView = view.findViewById(R.id.quotewriter);
        Quote quote = QuoteProvider.randomQuote(DoneHomeworksView.this);
        quoteView.setText(quote.getText());
        writerView.setText(getString(R.string.wilma_quote_maker, quote.getAuthor()));
    }

    /**
     * Splits the spacing between columns so that the visible gaps are equal; all arithmetic is
     * integer division.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Column of the item; rows fill left to right, so position 4 with 3 spans is column 1.
            int column = position % spanCount;
            if (includeEdge) {
                // Example with 3 spans and 30 px: column 0 gets left 30 and right 10, column 1
                // gets 20 and 20, column 2 gets 10 and 30, so each gap between items adds up to
                // 30.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // Only the first row gets top spacing; every row gets bottom spacing, which spaces
                // the rows apart.
                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // Without edges, 3 spans and 30 px give column 0 left 0 and right 20, column 1 10
                // and 10, and column 2 20 and 0, so the outer edges stay flush.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                // Here the gap between rows comes from top spacing on every row except the first.
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }

    @Override
    public void onItemAction(Object bundle, int pos, int ex) {

    }

    @Override
    public void onLessonClick(Homework selectedLesson, int pos, int ex) {

    }

    /**
     * A null bitmap means the image is downloaded from the attachment URL; otherwise the bitmap
     * already on screen is saved. Both paths end by opening the cached file.
     */
    @Override
    public void onAttachmentClick(int pos, FileInfo attachment, Bitmap viewedImageBitmap) {
        // Returns before showing anything when the activity has no window; the snackbar stays up
        // for 3500 ms.
        if (getWindow() == null) return;
        AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.loading_attachment_view), 3500);

        if(viewedImageBitmap == null) {
            File dir = new File(getCacheDir(), "image_cache");
            // A random UUID name gives each click its own file, so opening attachments again never
            // overwrites an earlier cached image.
            File filename = new File(dir, UUID.randomUUID().toString() + ".png");

            // The cache subfolder has to exist before the download can write into it.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            FileSaver.downloadFile(attachment.getDownloadUrl(), filename, new FileSaver.DownloadCallback() {
                @Override
                public void onError(Exception ex) {
                    // Each callback checks the window again before it touches any view.
                    if (getWindow() == null) return;

                    AppUtils.showSnackbar(findViewById(android.R.id.content), ex.getMessage(), 3500);
                }

                @Override
                public void onDownloaded(File destinationFile) {
                    if (getWindow() == null) return;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri data;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        data = FileProvider.getUriForFile(DoneHomeworksView.this, getPackageName() + ".attachmentprovider", filename);
                    } else {
                        data = Uri.fromFile(filename);
                    }

                    // Gives read and write access to the URI to each package that
                    // queryIntentActivities returns for the intent.
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, data, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // The read flag on the intent also passes access to whichever activity finally
                    // handles it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The MIME type is any image, which matches the PNG file name used for the
                    // cache file.
                    intent.setDataAndType(data, "image/*");
                    startActivity(intent);
                }
            });
        } else {
            // Same cache folder and naming as the download path.
            File dir = new File(getCacheDir(), "image_cache");
            File filename = new File(dir, UUID.randomUUID().toString() + ".png");

            if (!dir.exists()) {
                dir.mkdirs();
            }

            FileSaver.saveBitmap(viewedImageBitmap, filename, new FileSaver.SaveCallback() {
                @Override
                public void onError(Exception ex) {
                    if (getWindow() == null) return;

                    AppUtils.showSnackbar(findViewById(android.R.id.content), ex.getMessage(), 3500);
                }

                @Override
                public void onSuccess(File destinationFile) {
                    if (getWindow() == null) return;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri data;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        data = FileProvider.getUriForFile(DoneHomeworksView.this, getPackageName() + ".attachmentprovider", filename);
                    } else {
                        data = Uri.fromFile(filename);
                    }

                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, data, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(data, "image/*");
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onItemClick(Homework selectedTimeline, int pos, int exam) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply theme
        ThemeUtils.applyTheme(this);

        // Starts as cancelled, and onHomeworkChecked turns it to OK, so the caller gets OK once
        // any item has been unchecked, even if that is later undone.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.activity_homeworks_done_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoneHomeworksView.this.finish();
            }
        });

        setupRecyclerView();
        sessionStore = AccountRepository.getInstance(DoneHomeworksView.this);
        userInfo = sessionStore.getMergedCurrentProfile();
        homeworkChecker = new HomeworkCheckStore(DoneHomeworksView.this);

        // Without extras there is nothing to list, so the screen closes.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }

        Intent intent = getIntent();

        // The extra holds a serialized ArrayList of HomeworkItem; the cast is unchecked.
        ArrayList<HomeworkItem> items = (ArrayList<HomeworkItem>) intent.getSerializableExtra("bundles");

        // Clearing first means the list holds only the items from this intent.
        doneHomeworks.clear();
        doneHomeworks.addAll(items);
        adapter.setCheckable(true);
    }

    /**
     * Every item here starts out done, so this callback means the user unchecked one. It removes
     * the item at that position and shows an undo snackbar for 4000 ms.
     */
    @Override
    public void onHomeworkChecked(HomeworkItem item, int position, int previousPos) {

        setResult(Activity.RESULT_OK);

        doneHomeworks.remove(position);
        adapter.removeItem(position);
        // If the window is gone, only the list removal takes effect, and the stored check and the
        // snackbar are skipped.
        if (getWindow() == null) return;
        homeworkChecker.removeCheck(item.getTeachersOriginal(), sessionStore.getCurrentAccount(), userInfo);
        AppUtils.showSnackbarWithAction(
                findViewById(android.R.id.content),
                getString(R.string.homework_unchecked),
                getString(R.string.wilma_undo),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo records the check again and puts the item back at the same position
                        // in the list and the adapter; the result stays OK.
                        homeworkChecker.recordCheck(item.getTeachersOriginal(), sessionStore.getCurrentAccount(), userInfo);
                        doneHomeworks.add(position, item);
                        adapter.restoreItem(position);
                        AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.undo_performed), 2000);
                    }
                },
                4000
        );
    }
}
