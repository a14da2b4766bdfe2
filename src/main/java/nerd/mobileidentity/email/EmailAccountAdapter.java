/*
 * Shows each email account as a list row with its name and address. getView reuses the recycled
 * row view when one is passed in and only inflates the row layout otherwise, then fills the row's
 * two text views from the account at that position.
 */
package nerd.mobileidentity.email;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nerd.mobileidentity.R;

public class EmailAccountAdapter extends ArrayAdapter<EmailAccount> {
	private ArrayList<EmailAccount> items;
	private Context cContext;
	
	public EmailAccountAdapter (Context context, int textViewResourceID, ArrayList<EmailAccount> items) {
		super(context, textViewResourceID, items);
		this.items = items;
		this.cContext = context;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Inflation only happens when there is no recycled row, so scrolling reuses existing
		// views.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.email_account_list_item, null);
		}
		EmailAccount o = items.get(position);
		if (o != null) {
			TextView tt = (TextView) v.findViewById(R.id.nameText);
			TextView bt = (TextView) v.findViewById(R.id.emailText);
			// Rows whose layout lacks either text view are left without that text.
			if (tt != null) tt.setText(o.getListMain());
			if (bt != null) bt.setText(o.getListSub());
		}
		return v;
	}
}
