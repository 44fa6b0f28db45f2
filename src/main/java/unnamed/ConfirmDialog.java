/*
 * Collects a title and two listeners, then create() builds an AlertDialog around the inflated
 * confirmation layout. Each create call inflates a new view, so the check box starts as the layout
 * defines it. Setters called after create do not affect a dialog that already exists.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.happy.vision.R;

/**
 * The delete confirmation of the download list: a title, a "delete the file too" check box and
 * cancel / confirm buttons. Confirm hands the check box's state to the OnConfirmListener.
 */
public class ConfirmDialog {

    public interface OnConfirmListener {
        void onConfirm(DialogInterface dialog, boolean deleteFile);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private DialogInterface.OnClickListener cancelListener;
        private OnConfirmListener confirmListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCancelListener(DialogInterface.OnClickListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder setConfirmListener(OnConfirmListener listener) {
            this.confirmListener = listener;
            return this;
        }

        public AlertDialog create() {
            // Inflated with no parent because the AlertDialog attaches the view itself.
            View view = LayoutInflater.from(context).inflate(R.layout.screens_confirm_dialog, null);
            // Final so the click handler reads the check box when confirm is tapped, not when the
            // dialog is built.
            final CheckBox deleteFileBox = (CheckBox) view.findViewById(R.id.screens_confirm_delete_file);
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel, cancelListener)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming with no listener set only closes the dialog.
                            if (confirmListener != null) {
                                confirmListener.onConfirm(dialog, deleteFileBox.isChecked());
                            }
                        }
                    })
                    .create();
        }
    }
}
