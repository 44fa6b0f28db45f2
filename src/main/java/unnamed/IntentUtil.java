package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.happy.vision.R;

public class IntentUtil {

    /**
     * Starts the intent; when no installed app can handle it, tells the user instead of failing.
     */
    public static void startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.screens_no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }
}
