/*
 * Binds LocalCertificate items to rows of the local_certificate_list_item layout. getListMain goes
 * on the first line and getListSub goes in an extra row that is hidden when empty. A row passed
 * back as convertView is reused instead of being inflated again.
 */
package nerd.mobileidentity.certificates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import nerd.mobileidentity.R;

public class LocalCertificateAdapter extends ArrayAdapter<LocalCertificate> {
	/**
	 * The same list given to the ArrayAdapter superclass, used here to fetch the item at each
	 * position.
	 */
	private ArrayList<LocalCertificate> items;
	private Context cContext;
	
    public LocalCertificateAdapter(Context context, int textViewResourceId, ArrayList<LocalCertificate> items) {
    	super(context, textViewResourceId, items);
    	this.items = items;    	
    	cContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
    	if (v == null) {
    		LayoutInflater vi = (LayoutInflater)cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		v = vi.inflate(R.layout.local_certificate_list_item, null);
    	}
    	LocalCertificate o = items.get(position);
    	if (o != null) {
    		TextView at = (TextView) v.findViewById(R.id.aliasText);
    		TextView bt = (TextView) v.findViewById(R.id.extraText);
    		TableRow br = (TableRow) v.findViewById(R.id.extraRow);
    		String s = o.getListSub();
    		
    		if(at != null) at.setText(o.getListMain());

    		// An empty sub string, as for a certificate with no alternative names or one that
    		// fails to parse, hides the extra row.
    		if(s.length() == 0) {
    			br.setVisibility(View.GONE);
    		}
    		else {
    			// A recycled row may have been hidden before
    			br.setVisibility(View.VISIBLE);
    			if(bt != null) {
    				bt.setText(s);
    			}
    		}
    	}
    	
    	return v;
    }    

}
