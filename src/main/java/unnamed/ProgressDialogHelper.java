/*
 * Singleton that shows one indeterminate, non-cancellable progress dialog over an activity and
 * cancels it later. Exceptions from the dialog calls are swallowed.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressDialogHelper {

    public static ProgressDialogHelper getInstance() {
        return instance;
    }
    public ProgressDialog progressDialog;
    private static ProgressDialogHelper instance = new ProgressDialogHelper();


    private ProgressDialogHelper() {

    }

    public void show(Activity activity, String msg) {
        try {
            // Each call to show replaces the stored dialog, so dismiss cancels only the most
            // recent one.
            progressDialog = ProgressDialog.show(activity,null,msg,true);
            progressDialog.setCancelable(false);
        } catch (Exception e) {}

    }

    public void dismiss() {
        try {
            if(progressDialog != null){
                progressDialog.cancel();
            }
        } catch (Exception e) {
            DebugLog.log(" cancel dialog !");
        }
    }

}
