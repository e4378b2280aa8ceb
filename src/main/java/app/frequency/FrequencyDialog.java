/*
 * Builds a dialog that counts how often each grade text occurs among the given exams and lists the
 * counts sorted by grade text. createDialog wraps the view from createFrequencyView in a Material
 * dialog. Its negative button opens a help page in a browser, and its positive button closes the
 * dialog.
 */
package app.frequency;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.Exam;
import app.wilma.adapters.FrequencyAdapter;

import com.lorvavo.alrara.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tabs.NamedValue;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class FrequencyDialog {


    public static AlertDialog createDialog(Context context, List<Exam> exams) {
        LayoutInflater inflater = LayoutInflater.from(context);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        View v = createFrequencyView(inflater, exams);

        builder.setView(v);
        builder.setNegativeButton(R.string.whats_freq, (dialog, which) -> openFrequencyHelp(context, dialog, which));
        builder.setPositiveButton(R.string.close, (dialog, which) -> onCloseClicked(dialog, which));

        AlertDialog creationDialog = builder.create();
        return creationDialog;
    }

    public static View createFrequencyView(LayoutInflater factory, List<Exam> exams) {
        View v = factory.inflate(R.layout.dialog_frequency, null, false);

        RecyclerView recyclerView = v.findViewById(R.id.freqview);
        List<NamedValue> items = new ArrayList<>();
        // Process exam grades
        for (Exam e : exams) {
            // Each exam starts a candidate with count 1. Whether it merges into an existing entry
            // depends on NamedValue.equals, since contains and indexOf both use it. On a match,
            // that entry's value goes up by one instead of a duplicate being added.
            NamedValue freq = new NamedValue(e.getGradeText(), 1);
            if (items.contains(freq)) {
                int index = items.indexOf(freq);
                if (index != -1) {
                    NamedValue item = items.get(index);
                    item.setValue(item.getValue() + 1);
                    items.set(index, item);
                }
            } else {
                items.add(freq);
            }
        }

        // String.compareTo sorts by character codes, not numerically: "10" sorts before "9", and
        // "8" before "8+".
        Collections.sort(items, (l,r )-> {
            return compareByName(l, r);
        });

        FrequencyAdapter adapter = new FrequencyAdapter(items);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));
        return v;
    }


    private static void openFrequencyHelp(Context context, DialogInterface dialog, int which) {
        // The URL is a server base from a string resource with the help path appended. Without an
        // app that handles ACTION_VIEW, startActivity throws ActivityNotFoundException.
        String helpUrl = context.getString(R.string.alrara_server) + "/help/freqmenu";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(helpUrl));
        context.startActivity(browserIntent);
    }

    private static void onCloseClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static int compareByName(NamedValue l, NamedValue r) {
        return l.getName().compareTo(r.getName());
    }
}
