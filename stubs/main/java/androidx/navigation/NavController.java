// Stands in for the navigation library's androidx.navigation.NavController (not served here):
// reads a graph from res/xml and shows its fragments in the host's container.
package androidx.navigation;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.util.SparseIntArray;

import org.xmlpull.v1.XmlPullParser;

public class NavController {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final Context context;
    private final FragmentManager fragmentManager;
    private final int containerId;
    private final SparseArray<String> fragments = new SparseArray<>();
    /**
     * Actions from every fragment go into one map keyed by action id, whereas the library looks an
     * action up on the current destination.
     */
    private final SparseIntArray actions = new SparseIntArray();

    public NavController(Context context, FragmentManager fragmentManager, int containerId, int graphId, boolean showStart) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        int startDestination = 0;
        XmlResourceParser parser = context.getResources().getXml(graphId);
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                int id = parser.getAttributeResourceValue(ANDROID, "id", 0);
                if ("navigation".equals(parser.getName())) {
                    startDestination = parser.getAttributeResourceValue(null, "startDestination", 0);
                } else if ("fragment".equals(parser.getName())) {
                    fragments.put(id, parser.getAttributeValue(ANDROID, "name"));
                } else if ("action".equals(parser.getName())) {
                    actions.put(id, parser.getAttributeResourceValue(null, "destination", 0));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad navigation graph", e);
        } finally {
            parser.close();
        }
        if (showStart) navigate(startDestination);
    }

    public void navigate(int resId) {
        String name = fragments.get(actions.get(resId, resId));
        if (name == null) {
            throw new IllegalArgumentException("navigation destination " + resId + " is unknown to this NavController");
        }
        // The transaction replaces the container's fragment without adding to the back stack, so
        // Back does not return to the previous destination as it does with the library's
        // NavController.
        fragmentManager.beginTransaction()
                .replace(containerId, Fragment.instantiate(context, name, null))
                .commit();
    }
}
