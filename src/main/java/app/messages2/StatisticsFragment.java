/*
 * Hosts a bottom navigation bar over a frame into which child fragments are swapped, and colors
 * both for the current theme. onViewCreated fetches the client and repository, attaches itself as
 * the selection listener and registers the new-message receiver. It then picks a starting item: a
 * stored timetable tab type id when one exists, otherwise the bar's selected item. That start-up
 * call and every later tap both go through onMenuItemSelected, which replaces the frame's content
 * through showFragment. The receiver lives from onViewCreated until onDestroyView or onDestroy,
 * whichever unregisters it first.
 */
package app.messages2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import account.AccountRepository;
import app.chat.ThemeUtils;
import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;
import app.exams.ExamsFragment;
import app.util.TermUtils;
import app.wilma.WilmaClient2;
import tabs.TabIndex;
import wilma.ui.signin.OidcSignInFragment;

public class StatisticsFragment extends OidcSignInFragment implements BottomNavigationView.OnNavigationItemSelectedListener {
    private WilmaClient2 wilmaClient;
    private AccountRepository sessionManager;
    private BottomNavigationView bottomNavigation;
    private ReceiverRegistry broadcastManager;
    private BroadcastReceiver messageReceiver;


    /**
     * Builds a new registry and receiver on each call. A view recreated after onDestroyView
     * registers afresh, because the previous receiver was unregistered there.
     */
    private void registerMessageReceiver() {
        broadcastManager = new ReceiverRegistry(getActivity());
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Only broadcasts with a message extra raise the snackbar, and its action forwards
                // all of the broadcast's extras to MessageViewer.
                if (intent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(getView(), getString(R.string.wilma_new_message_owc), getString(R.string.wilma_open_message), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The action can be tapped after the fragment has left its activity;
                            // in that case nothing is started.
                            if (getActivity() != null) {
                                Intent i = new Intent(getActivity(), MessageViewer.class);
                                i.putExtras(intent);
                                startActivity(i);
                            }
                        }
                    }, 5600);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        broadcastManager.register(messageReceiver, filter);
    }

    /**
     * The argument is cast to Fragment, so passing anything else fails with ClassCastException at
     * run time. replace drops whatever child was in statisticFrame, and commit only schedules the
     * change, so it is applied after this method returns.
     */
    private void showFragment(Object fragment) {

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.statisticFrame, (Fragment) fragment);
        transaction.commit();

    }


    public static StatisticsFragment newInstance() {
        return new StatisticsFragment();
    }


    private void showDefaultFragment() {
        showFragment(ExamsFragment.newInstance());
    }

    /**
     * Maps a menu id to a child screen. exams_stats shows a new ExamsFragment. Any other id,
     * including a stored timetable type id that matches no menu item, falls back to
     * showDefaultFragment, which also shows ExamsFragment.
     */
    private void onMenuItemSelected(int menuId) {
        StringBuilder sb = new StringBuilder();
        sb.append("ItemID: ").append(menuId);
        if (menuId == R.id.exams_stats) {
            showFragment(ExamsFragment.newInstance());
        } else {
            showDefaultFragment();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning true makes the bar show the tapped item as selected.
        onMenuItemSelected(item.getItemId());
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statistics_page, container, false);
    }



    /**
     * Unregistering here ties the receiver to the view's lifetime. onDestroy repeats the same
     * guarded check, and isRegistered keeps that second pass from unregistering twice.
     */
    @Override
    public void onDestroyView() {
        if (messageReceiver != null && broadcastManager != null && broadcastManager.isRegistered(messageReceiver)) {
            broadcastManager.unregister(messageReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (messageReceiver != null && broadcastManager != null && broadcastManager.isRegistered(messageReceiver)) {
            broadcastManager.unregister(messageReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            getActivity().setTitle(R.string.wilma_statistics);
        }

        wilmaClient = WilmaClient2.getInstance(getContext());
        sessionManager = AccountRepository.getInstance(getContext());


        bottomNavigation = view.findViewById(R.id.statisticsNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        registerMessageReceiver();

        // A stored timetable index takes precedence; its type id is narrowed to int and used as a
        // menu id. When none is stored, the bar's currently selected item id is used.
        TabIndex timetableIndex = TermUtils.loadTimetable(sessionManager);
        onMenuItemSelected(timetableIndex != null ? (int) timetableIndex.getTypeId() : bottomNavigation.getSelectedItemId());



        // In dark theme the gradient background is resolved against the context's theme, and icons
        // and labels are white, checked or not, on a black bar.
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout bgroot = view.findViewById(R.id.bgroot);
            bgroot.setBackground(getResources().getDrawable(R.drawable.wilma_gradient_dark, getContext().getTheme()));

            // Rows are matched in order: the first, with the negated attribute, applies to
            // unchecked items, and the second to checked ones.
            ColorStateList iconTints = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked},
                    },
                    new int[]{
                            Color.parseColor("#ffffff"),
                            Color.parseColor("#ffffff")
                    }
            );
            ColorStateList textColors = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked},
                    },
                    new int[]{
                            Color.parseColor("#ffffff"),
                            Color.parseColor("#ffffff")
                    }
            );
            bottomNavigation.setItemIconTintList(iconTints);
            bottomNavigation.setItemTextColor(textColors);
            bottomNavigation.setBackgroundColor(Color.BLACK);
        } else {
            // The light theme mirrors the dark case with black icons and labels on a white bar;
            // the background drawable is left as the layout sets it.
            ColorStateList iconTints = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked},
                    },
                    new int[]{
                            Color.parseColor("#000000"),
                            Color.parseColor("#000000")
                    }
            );
            ColorStateList textColors = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked},
                    },
                    new int[]{
                            Color.parseColor("#000000"),
                            Color.parseColor("#000000")
                    }
            );
            bottomNavigation.setItemIconTintList(iconTints);
            bottomNavigation.setItemTextColor(textColors);

            bottomNavigation.setBackgroundColor(Color.WHITE);
        }
    }
}
