/*
 * Shows one stored error log entry, passed by the list screen as the serializable extra "log". The
 * screen shows an icon picked from the entry's type, its name, ID, local timestamp, and the full
 * text ErrorLogRepository builds for the current account and profile. The send button opens an
 * email composer holding a header block plus that text. The delete button asks for confirmation,
 * then removes the entry through the repository and closes the screen. Without a usable extra, the
 * screen finishes right away.
 */
package com.lorvavo.alrara.ui.wilma.activities.utilities;

import account.AccountRepository;

import account2.SchoolAccount;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.base.SignInActivity2;
import app.chat.ThemeUtils;
import app.dialog.SheetDialog;
import app.model2.ChildProfile;

import com.lorvavo.alrara.R;

import model2.DatedEntry;

import logstore.ErrorLogRepository;

import java.text.DateFormat;

public class ErrorLogContentViewer extends SignInActivity2 {
    private ChildProfile session;
    private SchoolAccount profile;

    private TextView contentView;
    private TextView nameView;
    private TextView idView;
    private TextView timeView;
    private ImageView iconView;
    private Button sendButton;
    private Button deleteButton;
    private AccountRepository settings;
    private ErrorLogRepository logRepository;
    private DatedEntry log;
    /**
     * Stays null until onCreate builds it; exportLog appends it after the header, so the email and
     * the screen show the same text.
     */
    private String exportText = null;

    private void bindViews() {
        contentView = findViewById(R.id.content);
        nameView = findViewById(R.id.logname);
        timeView = findViewById(R.id.created);
        idView = findViewById(R.id.logid);
        iconView = findViewById(R.id.notificon);
        sendButton = findViewById(R.id.send);
        deleteButton = findViewById(R.id.delete);
    }

    private void closeViewer(View view) {
        finish();
    }

    private static void dismissDialog(SheetDialog dialog, View view) {
        dialog.getDialog().dismiss();
    }

    private void deleteLog(SheetDialog dialog, View view) {
        // The entry is identified by its title, the ID shown on screen, together with the current
        // account and profile.
        logRepository.delete(log.getTitle(), profile, session);
        dialog.getDialog().dismiss();
        finish();
    }

    private void confirmDelete(View view) {
        SheetDialog.Builder deleteDialog = new SheetDialog.Builder(this);
        deleteDialog.setTitle(getString(R.string.delete_log_entry));
        deleteDialog.setMessage(getString(R.string.are_you_sure));
        // The close action carries the "delete" label and the done action the "cancel" label, so
        // the listeners below are paired to match those labels.
        deleteDialog.setCloseText(getString(R.string.delete));
        deleteDialog.setDoneText(getString(R.string.cancel));
        deleteDialog.setDoneListener(ErrorLogContentViewer::dismissDialog);
        deleteDialog.setCloseListener(this::deleteLog);
        deleteDialog.build().show();
    }

    private void exportLog(View view) {
        Intent Email = new Intent(Intent.ACTION_SENDTO);
        // The header repeats the ID and name and gives the timestamp as epoch milliseconds from
        // getDate().getTime(), not the formatted date shown on screen.
        String mailText = "------" +
                "\nID: " +
                log.getTitle() +
                "\nName: " +
                log.getNote() +
                "\nTimestamp: " +
                log.getDate().getTime() +
                "\n" +
                "------" +
                "\n\n"
                + exportText;
        // ACTION_SENDTO with a mailto URI limits the choice to email apps. Uri.encode keeps the
        // spaces and newlines in the subject and body intact inside the query string.
        Email.setData(Uri.parse("mailto:logs@support.example" + "?subject=" + Uri.encode(getString(R.string.app_name)) + " 463 log export" + "&body=" + Uri.encode(mailText)));
        startActivity(Email);
    }

    private void bindClickListeners() {
        deleteButton.setOnClickListener(this::confirmDelete);
        sendButton.setOnClickListener(this::exportLog);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setTitle(getString(R.string.title_activity_error_log_viewer));
        setContentView(R.layout.activity_errorlog_content_viewer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(this::closeViewer);

        logRepository = new ErrorLogRepository(this);
        profile = settings.getCurrentAccount();
        session = settings.getMergedCurrentProfile();
        Intent logintent = getIntent();

        // Views and listeners are bound before the extra is checked, so a missing entry still
        // finishes cleanly with nothing filled in.
        bindViews();
        bindClickListeners();

        if (logintent.getExtras() == null || !logintent.hasExtra("log")) {
            finish();
            return;
        }
        log = (DatedEntry) logintent.getSerializableExtra("log");
        if (log == null) {
            finish();
            return;
        }
        // The note field holds the entry's type and is compared against three known keys; any
        // other value gets the warning icon. The same value is shown as the name below.
        if (log.getNote().equals("notif_exception")) {
            iconView.setImageResource(R.drawable.ic_error_red);
        } else if (log.getNote().equals("notif_error")) {
            iconView.setImageResource(R.drawable.ic_error_notification);
        } else if (log.getNote().equals("notif_debug")) {
            iconView.setImageResource(R.drawable.ic_debug_info);
        } else {
            iconView.setImageResource(R.drawable.ic_log_warning);
        }
        nameView.setText(log.getNote());
        // Formats the date with the device locale's default date and time style.
        String text = DateFormat.getDateTimeInstance().format(log.getDate());
        timeView.setText(text);
        idView.setText(log.getTitle());

        exportText = logRepository.buildExportText(log, profile, session);
        contentView.setText(exportText);
    }
}
