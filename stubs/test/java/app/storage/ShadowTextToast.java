/*
 * The toast itself comes from Robolectric's makeText. Its text is then set on the inflated message
 * view, as the platform's own makeText does.
 */
package app.storage;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stands in, on the Robolectric host, for the view Toast.makeText gives an app targeting SDK 28:
 * Robolectric's toast has none, the platform's is its transient_notification layout, whose
 * android:id/message ToastUtil restyles. Listed in robolectric.properties' shadows.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        View view = LayoutInflater.from(context).inflate(
                Resources.getSystem().getIdentifier("transient_notification", "layout", "android"), null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        toast.setView(view);
        return toast;
    }
}
