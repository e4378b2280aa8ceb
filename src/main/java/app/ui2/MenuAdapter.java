/*
 * Binds Menu2 items to cards in a RecyclerView, each showing the name, the municipality, an image
 * loaded by Picasso and a radio button, and lets the user pick one entry. The chosen index lives
 * in selectedPosition, and the button currently checked lives in selectedButton. That way a new
 * tap can uncheck the old button directly instead of rebinding the list. Each new choice is
 * reported to the listener passed to the constructor.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.model.Menu2;

import com.lorvavo.alrara.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import menu.MenuUrls;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuHolder> {
    private Context context;
    private List<Menu2> items;
    /**
     * -1 means nothing is chosen. The field is public, but views reflect a change only when they
     * are next bound.
     */
    public int selectedPosition = -1;
    private String tag = this.getClass().getSimpleName();
    private OnItemSelectedListener listener;
    private RadioButton selectedButton = null;

    /**
     * Returns null when nothing is chosen: items.get(-1) throws, the catch returns null, and an
     * index past the end after the list shrinks is handled the same way.
     */
    public Menu2 getSelectedItem(){
        try{
            return items.get(selectedPosition);
        } catch (Exception ex) {
            return null;
        }
    }

    public class MenuHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView schoolView;
        CircleImageView imageView;
        private CardView cardView;
        private RadioButton radioButton;

        MenuHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.roleName);
            imageView = view.findViewById(R.id.roleProfileImage);
            schoolView = view.findViewById(R.id.roleSchool);
            radioButton = view.findViewById(R.id.radioButton3);
            cardView = view.findViewById(R.id.rootCard);
        }
    }

    public interface  OnItemSelectedListener {
        public void onItemSelected(int position, Menu2 menu);
    }

    public MenuAdapter(Context context, List<Menu2> items,OnItemSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }



    @Override
    public void onBindViewHolder(MenuAdapter.MenuHolder holder, final int position) {
        final Menu2 menu = items.get(position);
        holder.radioButton.setChecked(position == selectedPosition);
        // Holders are recycled, so selectedButton must follow whichever holder shows the chosen
        // position. If this holder was tracked but now shows another row, the reference is dropped
        // so a later tap cannot uncheck an unrelated row.
        if (position == selectedPosition) {
            selectedButton = holder.radioButton;
        } else if (selectedButton == holder.radioButton) {
            selectedButton = null;
        }
        holder.nameView.setText(menu.getName());
        holder.schoolView.setText(menu.getLocation().getMunicipality());

        new StringBuilder().append("Imaǵe URL: ").append(MenuUrls.menuImageUrl(menu));
        Picasso.get().load(MenuUrls.menuImageUrl(menu)).into(holder.imageView);
        View.OnClickListener onClickListener =new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the row that is already chosen does nothing. Otherwise the listener is
                // told first, then the old button is unchecked and this holder's button becomes
                // the tracked one.
                if(selectedPosition!=position){
                    listener.onItemSelected(position, menu);
                    selectedPosition = position;
                    holder.radioButton.setChecked(true);
                    if(selectedButton!=null){
                        selectedButton.setChecked(false);
                    }
                    selectedButton = holder.radioButton;
                }
            }
        };
        holder.radioButton.setOnClickListener(onClickListener);
        holder.itemView.setOnClickListener(onClickListener);

    }

    @Override
    public MenuAdapter.MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wilma_food_menu, parent, false);
        MenuAdapter.MenuHolder menuHolder = new MenuAdapter.MenuHolder(view);
        return menuHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
