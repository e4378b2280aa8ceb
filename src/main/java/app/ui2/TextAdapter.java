/*
 * Displays the names of a list of MenuComponent objects in a RecyclerView, one component-layout
 * row per item, with no selection or click handling.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.menu.model.MenuComponent;

import com.lorvavo.alrara.R;

import java.util.List;

public class TextAdapter extends RecyclerView.Adapter<TextAdapter.NameHolder> {
    private Context context;
    private List<MenuComponent> items;
    private String tag = this.getClass().getSimpleName();
    public class NameHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        NameHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.componentName);

        }
    }

    public TextAdapter(Context context, List<MenuComponent> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(TextAdapter.NameHolder holder, final int position) {
        final MenuComponent menuComponent = items.get(position);
        holder.nameView.setText(menuComponent.getName());
    }

    @Override
    public TextAdapter.NameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.component, parent, false);
        TextAdapter.NameHolder nameHolder = new TextAdapter.NameHolder(view);
        return nameHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
