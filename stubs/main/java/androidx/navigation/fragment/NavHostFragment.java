// Stands in for the navigation library's androidx.navigation.fragment.NavHostFragment (not served here):
// in a layout, <fragment android:id=... android:name="androidx.navigation.fragment.NavHostFragment"
// navGraph="@xml/..."/> shows the graph's start fragment (navGraph has no namespace: no attr is declared for it).
package androidx.navigation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.navigation.NavController;

public class NavHostFragment extends Fragment {
    private int graphId;
    private NavController navController;

    public static NavController findNavController(Fragment fragment) {
        for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
            // Returns the field as it is, so before onCreateView this gives null; the library's
            // NavHostFragment makes its NavController in onCreate.
            if (f instanceof NavHostFragment) return ((NavHostFragment) f).navController;
        }
        throw new IllegalStateException("Fragment " + fragment + " does not have a NavController set");
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        graphId = attrs.getAttributeResourceValue(null, "navGraph", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setId(getId());
        // here, not in onCreate: a restored fragment is created before onInflate gives it the graph
        navController = new NavController(getContext(), getChildFragmentManager(), getId(), graphId, savedInstanceState == null);
        return view;
    }
}
