/*
 * Shows each identity module as one list row, with the module's main text on top and its sub text
 * beneath it, parsed as HTML. The adapter keeps its own reference to the list it was given, and
 * each row is read from that list by position.
 */
package nerd.mobileidentity.modules;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nerd.mobileidentity.R;

public class MobileIdentityModuleAdapter extends ArrayAdapter<MobileIdentityModule> {

    private ArrayList<MobileIdentityModule> items;
    private Context cContext;

    public MobileIdentityModuleAdapter(Context context, int textViewResourceId, ArrayList<MobileIdentityModule> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            cContext = context;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row keeps its inflated layout, so only a missing row is inflated, and it is
        // inflated without a parent.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.main_action_list_item, null);
        }
        MobileIdentityModule o = items.get(position);
        if (o != null) {
	        TextView tt = (TextView) v.findViewById(R.id.actionField);
	        TextView bt = (TextView) v.findViewById(R.id.actionDescriptionField);
            if (tt != null) {
                tt.setText(o.getListMain());                            
            }
            if(bt != null){
                bt.setText(Html.fromHtml(o.getListSub()));                                
            }
        }
        return v;
	}

}
