/*
 * Shows a list of ClassRecipient entries as a single-column selectable list through
 * GroupListAdapter, starting from a selection passed to newInstance. Arguments are read in
 * onCreate and the adapter is built in onViewCreated, so the fragment must be created through
 * newInstance. User changes go to the host's PersonRecipientListener. Selections arriving as
 * fragment results through the base class reach the adapter via onRecipientsSelected.
 */
package app.recipients;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.messages.list.RecipientAdapter;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import app.model2.ClassRecipient;
import app.model2.Recipient;
import app.model2.RecipientGroup;

import adapters.GroupListAdapter;
import adapters.RecipientListAdapter;

public class PersonRecipientsFragment extends RecipientsFragment {

    /**
     * group starts empty and is filled from the arguments in onCreate; with no arguments it stays
     * empty.
     */
    private List<ClassRecipient> group = new ArrayList<>();
    private List<Recipient> selected = new ArrayList<>();

    private GroupListAdapter adapter;

    /**
     * Both lists are cast to ArrayList for the bundle, so callers must pass ArrayList instances.
     */
    public static PersonRecipientsFragment newInstance(List<ClassRecipient> group, List<Recipient> selected) {
        PersonRecipientsFragment fragment = new PersonRecipientsFragment();
        Bundle args = new Bundle();
        args.putSerializable("recipients_group", (ArrayList<ClassRecipient>) group);
        args.putSerializable("recipients_selected", (ArrayList<Recipient>) selected);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the new selection and, once the view exists, pushes it into the adapter; earlier
     * calls only update the field used to build it.
     */
    @Override
    public void onRecipientsSelected(List<Recipient> recipients) {
        this.selected = recipients;
        if (adapter != null) {
            adapter.setSelectedRecipients(recipients);
        }
    }

    private PersonRecipientListener listener;

    /**
     * The host must implement PersonRecipientListener; otherwise attaching fails with a
     * RuntimeException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            this.listener = (PersonRecipientListener) context;
        } catch (ClassCastException castException) {
            throw new RuntimeException("Activity doesn't implement RecipientFragmentInterface which is required!");
        }
    }

    public interface PersonRecipientListener {
        void onRecipientsChanged(List<Recipient> recipients);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Values are appended to the empty initial lists rather than replacing them.
            group.addAll((ArrayList<ClassRecipient>) getArguments().getSerializable("recipients_group"));
            selected.addAll((ArrayList<Recipient>) getArguments().getSerializable("recipients_selected"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recipients_basic, null);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        new Gson().toJson(group);
        // Every SelectionListener callback is empty, so per-recipient and per-group events cause
        // no action here; only the SelectionChangedListener passed last reports changes.
        recyclerView.setAdapter(adapter = new GroupListAdapter(group, selected, new RecipientAdapter.SelectionListener() {
            @Override
            public void onRecipientSelected(int adapterPosition, int childPosition, Recipient recipient) {

            }

            @Override
            public void onRecipientReset(int adapterPosition, int childPosition, Recipient recipient) {

            }

            @Override
            public void onRecipientDeselected(int adapterPosition, int childPosition, Recipient recipient) {

            }

            @Override
            public void onRecipientRefreshed(int adapterPosition, int childPosition, Recipient recipient) {

            }

            @Override
            public void onGroupRemoved(int position, RecipientGroup group) {

            }

            @Override
            public void onGroupAdded(int position, RecipientGroup group) {

            }
        }, recyclerView, new RecipientListAdapter.SelectionChangedListener() {
            // Reads the adapter's whole selection after each change and forwards it, so the host
            // always gets the full list rather than only what changed.
            @Override
            public void onSelectionChanged() {
                selected = adapter.getSelectedRecipients();
                listener.onRecipientsChanged(selected);
            }
        }));
        // One span makes the grid a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
    }
}
