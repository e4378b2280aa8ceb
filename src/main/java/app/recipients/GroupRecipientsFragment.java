/*
 * Shows the recipients of one RecipientGroup as a single-column selectable list. newInstance
 * stores the group and the starting selection in the arguments, onCreate reads them back, and
 * onViewCreated builds the adapter from them, so the fragment must be created through newInstance.
 * User changes are copied from the adapter and forwarded to the host activity. Selections arriving
 * as fragment results through the base class are pushed into the adapter.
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

import java.util.ArrayList;
import java.util.List;

import app.model2.Recipient;
import app.model2.RecipientGroup;

import adapters.RecipientListAdapter;

public class GroupRecipientsFragment extends RecipientsFragment {

    private RecipientGroup group;
    private List<Recipient> selected = new ArrayList<>();

    private RecipientListAdapter adapter;

    /**
     * selected is cast to ArrayList for the bundle, so callers must pass an ArrayList.
     */
    public static GroupRecipientsFragment newInstance(RecipientGroup group, List<Recipient> selected) {
        GroupRecipientsFragment fragment = new GroupRecipientsFragment();
        Bundle args = new Bundle();
        args.putSerializable("recipients_group", group);
        args.putSerializable("recipients_selected", (ArrayList<Recipient>) selected);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Before the view exists the adapter is null, so only the field is updated and the adapter
     * picks it up when it is created.
     */
    @Override
    public void onRecipientsSelected(List<Recipient> recipients) {
        this.selected = recipients;
        if (adapter != null) {
            adapter.setSelectedRecipients(recipients);
        }
    }

    private GroupRecipientListener listener;

    /**
     * The host must implement GroupRecipientListener; otherwise attaching fails with a
     * RuntimeException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            this.listener = (GroupRecipientListener) context;
        } catch (ClassCastException castException) {
            throw new RuntimeException("Activity doesn't implement RecipientFragmentInterface which is required!");
        }
    }

    public interface GroupRecipientListener {
        void onRecipientsChanged(List<Recipient> recipients);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            group = (RecipientGroup) getArguments().getSerializable("recipients_group");
            // The restored selection is added to the initial empty list, so selected starts with
            // the recipients passed to newInstance.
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
        // The adapter is assigned inside the call so the callback can read its current selection;
        // each change replaces selected and is forwarded to the listener.
        recyclerView.setAdapter(adapter = new RecipientListAdapter(recyclerView, group.getRecipients(), selected, new RecipientListAdapter.SelectionChangedListener() {
            @Override
            public void onSelectionChanged() {
                selected = adapter.getSelectedRecipients();
                listener.onRecipientsChanged(selected);
            }
        }));
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
    }
}
