/*
 * ArrayAdapter of strings whose filter hands back the whole list for any prefix.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class StringFilterAdapter extends ArrayAdapter<String> {

	private List<String> items;
	
	public StringFilterAdapter(Context context, int textViewResourceId,
			List<String> objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
	}
		
	/**
	 * One filter instance is created on first use and reused after that.
	 */
	@Override
    public Filter getFilter() {
        if(filter == null)
                filter = new ListFilter();
           return filter;
    }
	 
	private Filter filter;
	 
    class ListFilter extends Filter {
       
    	private ListFilter(){
    	}
       
    	@Override
        protected FilterResults performFiltering(CharSequence prefix) {
               FilterResults results = new FilterResults();
               ArrayList<String> newItems = new ArrayList<String>();
			   for (String item : items) {
				   newItems.add(item);
			   }

               results.values = newItems;
               results.count = newItems.size();
               return results;
           }
    	
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            items = (List<String>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }  
    }
}
