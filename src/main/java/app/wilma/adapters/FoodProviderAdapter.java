/*
 * Lists login providers through an ArrayAdapter as single-choice rows, each with a name, an icon
 * and a radio button. The selected index starts at the default given to the constructor and
 * changes when a row or its radio is tapped. After a change the whole list rebinds, so only one
 * radio stays checked. Icons come from Picasso for Aromi and Dfj providers, loaded into a Target
 * kept as a view tag, and from the provider's own logo otherwise. getSelectedItem reads the item
 * at the current selection.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorvavo.alrara.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.List;

import app.model2.LoginProvider;
import app.menu3.Restaurant;

public class FoodProviderAdapter extends ArrayAdapter<LoginProvider> {
    private final Context context;
    private Restaurant listener;
    /**
     * Index of the chosen row. It is not range-checked, so the default passed in must be a valid
     * position for getSelectedItem.
     */
    private int selectedPosition = 0;
    /**
     * Radio last bound or tapped as selected, kept so it can be unchecked when another row is
     * picked.
     */
    private RadioButton selectedRadioButton;

    private Object tag;

    public FoodProviderAdapter(Context context, int textViewResourceId, List<LoginProvider> objects, int defaultProvider, Object tag, Restaurant listener) {
        super(context, textViewResourceId, objects);
        this.context = context;


        selectedPosition = defaultProvider;
        this.tag = tag;

        this.listener = listener;
    }

    public LoginProvider getSelectedItem() {
        return getItem(selectedPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Reuses convertView when the list passes one; the position tag is only set on newly
        // inflated rows.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.foodprovider, parent, false);
            v.setTag(position);
        }
        LoginProvider provider = getItem(position);
        RadioButton radioButton = v.findViewById(R.id.radioButton2);


        if (provider != null) {
            TextView providerName = v.findViewById(R.id.providerName);
            ImageView providerIcon = v.findViewById(R.id.providerIcon);

            providerIcon.setTag(position * 100);


            // Both branches that load from a URL go through Picasso, and a failed load leaves the
            // icon empty. A loaded bitmap calls notifyDataSetChanged so the list rebinds with
            // it. Other providers use their bundled logo, or a fallback drawable when there is
            // none.
            if (provider.isAromi()) {
                RequestCreator squLoad = Picasso.get().load(provider.getAromiProvider().getImage());
                Target targetIcon = new Target() {

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Drops the bitmap if this icon view has since been rebound to another
                        // target, so a recycled row does not show a stale icon.
                        if (providerIcon.getTag(R.id.providerIcon) != this) return;
                        providerIcon.setImageBitmap(bitmap);
                        notifyDataSetChanged();
                    }


                };

                // Clears the previous icon first, so the row shows nothing until the new load
                // finishes.
                providerIcon.setImageBitmap(null);
                // Storing the target as a view tag also holds a strong reference to it, which
                // matters because Picasso keeps targets only weakly.
                providerIcon.setTag(R.id.providerIcon, targetIcon);
                squLoad.into(targetIcon);
            } else if (provider.isDfj()) {
                RequestCreator squLoad = Picasso.get().load(provider.getDfjProvider().getImage());
                Target targetIcon = new Target() {
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (providerIcon.getTag(R.id.providerIcon) != this) return;
                        providerIcon.setImageBitmap(bitmap);
                        notifyDataSetChanged();
                    }
                };
                providerIcon.setImageBitmap(null);
                providerIcon.setTag(R.id.providerIcon, targetIcon);
                squLoad.into(targetIcon);
            } else {
                providerIcon.setImageBitmap(null);
                // Clearing the tag makes any pending target from an earlier bind ignore its
                // result.
                providerIcon.setTag(R.id.providerIcon, null);
                if (provider.getLogo() != null) {
                    providerIcon.setImageBitmap(provider.getLogo());
                } else {
                    providerIcon.setImageResource(R.drawable.ic_block_child);
                }
            }


            // The check state is set on every bind because a recycled view carries the checked
            // state of its previous row.
            if (position == selectedPosition) {
                radioButton.setChecked(true);
                selectedRadioButton = radioButton;
            } else {
                radioButton.setChecked(false);
            }
            providerName.setText(provider.getProviderName());
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the already selected row does nothing. Otherwise the new radio is
                    // checked, the old one unchecked, and notifyDataSetChanged rebinds every row
                    // to match selectedPosition.
                    if (position != selectedPosition) {
                        selectedPosition = position;
                        radioButton.setChecked(true);

                        if (selectedRadioButton != null) {
                            selectedRadioButton.setChecked(false);
                        }

                        selectedRadioButton = radioButton;

                        notifyDataSetChanged();
                    }
                }
            });

            // The radio gets the same handler as the row, since a tap on the radio itself does not
            // reach the row's listener.
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position != selectedPosition) {
                        selectedPosition = position;
                        radioButton.setChecked(true);

                        if (selectedRadioButton != null) {
                            selectedRadioButton.setChecked(false);
                        }

                        selectedRadioButton = radioButton;

                        notifyDataSetChanged();
                    }
                }
            });
        }

        return v;
    }
}
