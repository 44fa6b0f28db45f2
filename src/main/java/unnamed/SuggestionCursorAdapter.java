/*
 * Turns each row of a suggestion cursor into a platform single-line list item. CursorAdapter calls
 * newView to make a row view and bindView to fill it from the cursor's current row.
 */
package unnamed;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The SearchView's suggestion rows: one text line per row, from SUGGEST_COLUMN_TEXT_1. */
public class SuggestionCursorAdapter extends CursorAdapter {

    public SuggestionCursorAdapter(Context context, Cursor cursor) {
        // Flags 0 leaves out auto-requery and content-observer registration, so the cursor is only
        // replaced by the caller.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // The cursor must carry this column; the text comes from the row the cursor is moved to.
        textView.setText(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }
}
