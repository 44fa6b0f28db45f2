/*
 * Wraps AlertDialog.Builder: each setter forwards to it and returns this, so calls can be chained
 * before create().
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Builds the app's simple dialogs: a title, a message or a single-choice list, and OK / Cancel.
 */
public class DialogUtils {

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * A tap on an item checks it and reports its position to the listener.
         */
        public Builder setSingleChoiceItems(String[] items, int checkedItem,
                                            final AdapterView.OnItemClickListener listener) {
            // Adapts the dialog's click callback to an AdapterView listener, passing the tapped
            // position as both position and id.
            builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        // The list behind the single-choice items, passed to the listener as its
                        // parent view.
                        ListView listView = ((AlertDialog) dialog).getListView();
                        // A ListView's children are only the rows on screen, so the position is
                        // offset by the first visible one: position 7 with first visible 5 gives
                        // child 2.
                        listener.onItemClick(listView,
                                listView.getChildAt(which - listView.getFirstVisiblePosition()), which, which);
                    }
                }
            });
            return this;
        }

        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            // The button text is the platform's OK string.
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /**
         * Each call builds a new dialog from the builder's current settings.
         */
        public AlertDialog create() {
            return builder.create();
        }
    }
}
