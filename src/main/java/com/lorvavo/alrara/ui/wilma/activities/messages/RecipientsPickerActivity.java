/*
 * Screen for choosing message recipients. It opens only when the launching intent carries both
 * "recipients_id" and "selected". These are store keys for files that hold the available groups
 * and the current selection. The files are parsed, given to a tabbed pager, and then deleted. Each
 * change from the group or person fragments replaces the list, refreshes the tabs, saves the list
 * in the background under one key and returns that key as an OK result. Closing without any change
 * leaves the result at RESULT_CANCELED.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.lorvavo.alrara.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import account.AccountRepository;

import avatar.AvatarRepository;

import app.base.SignInActivity2;

import app.chat.RecipientJson;
import app.chat.ThemeUtils;

import com.google.gson.Gson;

import app.model2.Recipient;
import app.model2.RecipientGroup;

import app.recipients.GroupRecipientsFragment;
import app.recipients.PersonRecipientsFragment;
import app.recipients.pager.RecipientsPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class RecipientsPickerActivity extends SignInActivity2 implements GroupRecipientsFragment.GroupRecipientListener, PersonRecipientsFragment.PersonRecipientListener {

    /**
     * Groups parsed from the "recipients_id" file; they are added to the pager only once, in
     * onCreate.
     */
    private final List<RecipientGroup> initialRecipients = new ArrayList<>();
    private AccountRepository apiClient;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private RecipientsPagerAdapter pagerAdapter;
    private AvatarRepository recipientStore;
    /**
     * Current selection; it starts with the parsed "selected" file and is replaced whole on each
     * change.
     */
    private List<Recipient> recipients = new ArrayList<>();
    /**
     * Empty until the first change, then holds one created store key that every later save reuses,
     * so repeated edits overwrite the same entry.
     */
    private String selectedKey = "";

    /**
     * Pushes the current list to the adapter, then posts a showTab call for each tab position
     * other than the selected one. For example, with three tabs and tab 0 selected, showTab(1) and
     * showTab(2) run after the current UI work.
     */
    private void reloadTabs() {
        pagerAdapter.setRecipients(recipients);
        for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
            if (tabLayout.getSelectedTabPosition() != i) {
                int index = i;
                viewPager.post(() -> selectTab(index));
            }
        }
    }


    private void selectTab(int tab) {
        pagerAdapter.showTab(tab);
    }

    private void setTabLabel(TabLayout.Tab tab, int position) {
        tab.setText(pagerAdapter.getTabTitle(position));
    }

    @Override
    public void onRecipientsChanged(List<Recipient> recipients) {
        this.recipients = recipients;
        reloadTabs();

        Intent result = new Intent();
        if (selectedKey.isEmpty()) {
            selectedKey = recipientStore.createKey();
        }
        // The write runs off the UI thread; the result extra is set right away, whether or not the
        // write succeeds later.
        new SaveRecipientsTask(recipients, selectedKey).execute();
        result.putExtra("selected", selectedKey);
        // RESULT_OK is set again on every change, so the caller gets the latest key however the
        // activity closes.
        setResult(RESULT_OK, result);
    }

    @Override
    public void onBackPressed() {
        // Finishes without touching the result, so the last result set by onCreate or
        // onRecipientsChanged is returned.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiClient = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);

        setContentView(R.layout.activity_recipients_picker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.tab_container);
        recipientStore = new AvatarRepository(this);

        Intent intent = getIntent();
        // Cancellation is the default, so each early finish below reports it.
        setResult(RESULT_CANCELED);
        // Both keys must be present; otherwise the activity closes at once.
        if (intent.getExtras() != null && intent.hasExtra("recipients_id") && intent.hasExtra("selected")) {
            pagerAdapter = new RecipientsPagerAdapter(this);
            String recipientsKey = intent.getStringExtra("recipients_id");
            String selectedRecipientsKey = intent.getStringExtra("selected");
            try {
                // A JSONException from either file shows a toast and closes the activity before
                // the files are deleted.
                initialRecipients.addAll(RecipientJson.parseGroups(recipientStore.readFile(recipientsKey)));
                recipients.addAll(RecipientJson.parseRecipients(recipientStore.readFile(selectedRecipientsKey)));
                new Gson().toJson(recipients);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error_recipients_parse, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Both source files are removed in the background once they are parsed, so they are
            // read only on this first start.
            new RecipientJson.DeleteFilesTask(recipientStore).execute(recipientsKey, selectedRecipientsKey);
            pagerAdapter.setRecipients(recipients);
            viewPager.setAdapter(pagerAdapter);
            // Each tab's label is the adapter's title for that position.
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabLabel(tab, position)).attach();
            // Groups are added after the pager is attached, followed by one refresh for all of
            // them.
            for (RecipientGroup group : initialRecipients) {
                pagerAdapter.addGroup(group);
            }
            pagerAdapter.refresh();

        } else {
            finish();
        }
    }

    /**
     * Serializes one snapshot of the recipient list and writes it to the store under the given key
     * on a background thread. Any exception is printed and dropped, so a failed write does not
     * change the result already returned to the caller.
     */
    private class SaveRecipientsTask extends AsyncTask<String, String, String> {
        private final List<Recipient> recipients;
        private final String recipientsKey;

        public SaveRecipientsTask(List<Recipient> recipients, String recipientsKey) {
            this.recipients = recipients;
            this.recipientsKey = recipientsKey;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                if (recipientStore.exists(recipientsKey)) {
                    recipientStore.updateFile(recipientsKey, RecipientJson.serialize(recipients, RecipientsPickerActivity.this));
                } else {
                    recipientStore.updateFile(recipientsKey, RecipientJson.serialize(recipients, RecipientsPickerActivity.this));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
