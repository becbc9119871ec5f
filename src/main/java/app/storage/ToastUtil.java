/*
 * Shows one styled toast at a time. Any toast still held in the static field is cancelled before a
 * new one is built near the top centre with the given background, text colour and 28sp centred
 * text.
 */
package app.storage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {

    public static Toast toast = null;

    public static void printLog(String msg) {
        System.out.println(msg);
    }

    public static void showToast(Context context, String contentText, String textColor, int backgroundId) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        // The application context is used, so the static field never keeps the caller's context
        // alive.
        toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);

        toast.setText(contentText);

        // The toast sits 400 pixels below the top edge.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 400);
        // This long duration replaces the short one passed to makeText.
        toast.setDuration(Toast.LENGTH_LONG);
        toast.getView().setBackgroundResource(backgroundId);
        // Finds the platform's message TextView in the default toast view; textColor must be a
        // string Color.parseColor accepts, such as "#FFFFFF", or an IllegalArgumentException is
        // thrown.
        int messageId = Resources.getSystem().getIdentifier("message", "id", "android");
        TextView v = (TextView) toast.getView().findViewById(messageId);
        v.setTextColor(Color.parseColor(textColor));
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        v.setGravity(Gravity.CENTER);
        toast.show();
    }

}
