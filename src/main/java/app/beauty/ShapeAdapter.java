/*
 * Shows a row of shape choices in a RecyclerView, each an icon over a label, with at most one
 * highlighted selection and a switch that enables or disables every row. onBindViewHolder paints
 * each row in one of three states: enabled and selected, enabled and unselected, or disabled. A
 * click on an enabled row with a listener set moves the highlight and then reports the position.
 * setEnabled and clearSelection redraw every row, while setItemLabel and a click redraw only the
 * rows they touch.
 */
package app.beauty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import qmcx.com.trackercamera.R;

public class ShapeAdapter extends RecyclerView.Adapter<ShapeAdapter.ShapeViewHolder> {

    public Context context;
    public ArrayList<ShapeItem> items;
    /**
     * Integer.MAX_VALUE means "nothing selected", because no bound position can equal it;
     * clearSelection restores this value.
     */
    public int selectedPosition = Integer.MAX_VALUE;
    /**
     * When false, rows are drawn faded in the disabled colour and clicks are ignored.
     */
    public boolean enabled = true;
    public OnShapeClickListener listener;

    public ShapeAdapter(Context context, ArrayList<ShapeItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Each row is inflated from beauty_shape_item without being attached, so the RecyclerView can
     * add it itself.
     */
    @Override
    public ShapeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.beauty_shape_item, parent, false);
        return new ShapeViewHolder(v);
    }

    public void setListener(OnShapeClickListener listener) {
        this.listener = listener;
    }

    public void setItemLabel(int position, String label) {
        // A null list, an out-of-range position or a null item is ignored silently, so callers
        // need no bounds check.
        if (items == null || position < 0 || position >= items.size()) return;
        ShapeItem item = items.get(position);
        if (item == null) return;
        item.label = label;
        // Only this row is rebound, so its selection and enabled styling are redrawn together with
        // the new label.
        notifyItemChanged(position);
    }

    public void clearSelection() {
        selectedPosition = Integer.MAX_VALUE;
        notifyDataSetChanged();
    }

    /**
     * Rebinds a row from its ShapeItem and the shared enabled and selectedPosition state, then
     * attaches a click handler that uses this binding's position.
     */
    @Override
    public void onBindViewHolder(ShapeViewHolder holder, final int position) {
        final ShapeItem item = items.get(position);
        holder.icon.setImageResource(item.iconRes);
        holder.label.setText(item.label);

        if (enabled) {
            holder.label.setTextColor(Color.WHITE);
        } else {
            holder.label.setTextColor(context.getResources().getColor(R.color.ms_disable_color));
        }

        // The selected row gets a blue-tinted label and a darker icon background; the cast
        // requires the icon layout's background to be a GradientDrawable.
        if (enabled && (selectedPosition == position)) {
            holder.label.setTextColor(Color.parseColor("#CC4A90E2"));
            holder.iconLayout.setAlpha(1.0f);
            holder.label.setAlpha(1.0f);
            ((GradientDrawable) holder.iconLayout.getBackground()).setColor(context.getResources().getColor(R.color.black25PercentColor));

        } else if (enabled && (selectedPosition != position)) {
            ((GradientDrawable) holder.iconLayout.getBackground()).setColor(context.getResources().getColor(R.color.colorTranslucent));
            // Unselected enabled rows keep a translucent icon background, white text and full
            // opacity.
            holder.label.setTextColor(Color.WHITE);
            holder.iconLayout.setAlpha(1.0f);
            holder.label.setAlpha(1.0f);
        } else if (!enabled) {
            ((GradientDrawable) holder.iconLayout.getBackground()).setColor(context.getResources().getColor(R.color.ms_disable_color));
            holder.label.setTextColor(Color.WHITE);
            // Disabled rows drop the icon and the label to half opacity, whatever selectedPosition
            // holds.
            holder.iconLayout.setAlpha(0.5f);
            holder.label.setAlpha(0.5f);
        }

        // The handler keeps the position from this bind, so a row must be rebound for it to report
        // a new position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While disabled, clicks neither change the selection nor reach the listener.
                if (!enabled){
                    return;
                }
                // With no listener set, a click leaves the selection unchanged.
                if (listener != null) {
                    // The old row is rebound first so it loses its highlight, then the new
                    // position is stored and its row is rebound before the listener runs.
                    notifyItemChanged(selectedPosition);
                    selectedPosition = position;
                    notifyItemChanged(selectedPosition);
                    listener.onItemClick(view, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The flag affects every row's styling, so the whole list is redrawn.
     */
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * Holds the icon container, the icon and the label of one row, looked up once when the row
     * view is created.
     */
    public static class ShapeViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout iconLayout;
        public ImageView icon;
        public TextView label;

        public ShapeViewHolder(View itemView) {
            super(itemView);
            iconLayout = itemView.findViewById(R.id.shape_icon_layout);
            icon = itemView.findViewById(R.id.shape_icon);
            label = itemView.findViewById(R.id.shape_txt);
        }
    }

    /**
     * Called after the selection has moved to the clicked position.
     */
    public interface OnShapeClickListener {
        void onItemClick(View view, int position);
    }
}
