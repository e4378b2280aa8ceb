/*
 * Feeds a list view from an array of ResourceParam through an ArrayAdapter. Each row shows a name,
 * a value and an icon resource, with the icon tinted white in dark mode.
 */
package app.wilma.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;
import app.model2.ResourceParam;

public class SignerInfoAdapter extends ArrayAdapter<ResourceParam> {
    private final Activity activity;
    private int layoutResId;
    private ResourceParam[] signerInfos;

    public SignerInfoAdapter(Activity activity, int layoutResId, ResourceParam[] signerInfos) {
        super(activity, layoutResId, signerInfos);
        this.layoutResId = layoutResId;
        this.activity = activity;
        this.signerInfos = signerInfos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated from layoutResId on every call. With a null root, the true
        // attachToRoot argument has no effect and the inflated root is returned. The layout must
        // contain the three signerinfo ids looked up below.
        View rowView = this.activity.getLayoutInflater().inflate(this.layoutResId, null, true);
        TextView nameText = rowView.findViewById(R.id.signerinfo_name);
        TextView valueText = rowView.findViewById(R.id.signerinfo_value);
        ImageView iconView = rowView.findViewById(R.id.signerinfo_icon);
        // Reads from the array given to the constructor, which is the same array passed to
        // ArrayAdapter, so positions line up with the adapter's count.
        ResourceParam param = this.signerInfos[position];
        nameText.setText(param.getParamName());
        valueText.setText(param.getParamValue());
        iconView.setImageResource(param.getIconResource());
        if (ThemeUtils.isDarkMode(this.activity)) {
            ThemeUtils.tintImageWhite(iconView);
        }
        return rowView;
    }
}
