/*
 * Adapts a list of AppItem entries for an Android list view. Each row is inflated from a layout
 * and shows the item's icon, plus its name text looked up from string resources through the stored
 * context.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import qmcx.com.trackercamera.R;

public class AppListAdapter extends BaseAdapter {

    public Context context = null;
    public LayoutInflater inflater = null;

    public ArrayList<AppItem> items = null;

    public AppListAdapter(Context ctx, ArrayList<AppItem> items) {
        super();

        this.context = ctx;
        this.items = items;
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        // The count comes straight from the backing list, so items must be non-null and reflect
        // whatever the caller last put in it.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes if entries before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated on each call; convertView is not reused.
        View view = inflater.inflate(R.layout.view_app_list, null);

        ImageView icon = (ImageView) view.findViewById(R.id.app_icon);
        TextView name = (TextView) view.findViewById(R.id.app_name);

        icon.setImageResource(items.get(position).iconResId);
        name.setText(context.getResources().getString(items.get(position).nameResId));

        return view;
    }

}
