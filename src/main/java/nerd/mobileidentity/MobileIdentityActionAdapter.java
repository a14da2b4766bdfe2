/*
 * Renders MobileIdentityAction rows for a ListView. Each row shows the action's name and, below
 * it, its description, which is removed from the row when the action has none. Row views that
 * scrolled off screen are reused, so only new rows are inflated.
 */
package nerd.mobileidentity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MobileIdentityActionAdapter extends ArrayAdapter<MobileIdentityAction> {

        private ArrayList<MobileIdentityAction> items;
        private Context cContext;

        public MobileIdentityActionAdapter(Context context, int textViewResourceId, ArrayList<MobileIdentityAction> items) {
                super(context, textViewResourceId, items);
                this.items = items;
                this.cContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // convertView carries a row that scrolled off screen; only when there is none is a
                // row inflated from main_action_list_item, with no parent, so it is not attached
                // here.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)this.cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.main_action_list_item, null);
                }
                // Indexes the same list given to the constructor, which ArrayAdapter also counts,
                // so position maps directly onto it.
                MobileIdentityAction o = items.get(position);
                if (o != null) {
                        TextView tt = (TextView) v.findViewById(R.id.actionField);
                        TextView td = (TextView) v.findViewById(R.id.actionDescriptionField);
                        
                        if (tt != null) {
                              tt.setText(o.getName());                            
                        }
                        
                        if (td != null) {
                        	// Both branches set visibility because a reused row may still be GONE
                        	// from an earlier action with no description; GONE also frees the
                        	// field's space, unlike INVISIBLE.
                        	if( o.hasDescription() ) {
                        		td.setVisibility(View.VISIBLE);
                                td.setText(o.getDescription());
                        	} else {
                        		td.setVisibility(View.GONE);
                        	}                            
                        }
                }
                return v;
        }

}
