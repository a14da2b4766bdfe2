/*
 * Renders MobileIdentityAccount rows. Each row shows the module name, the account's main list text
 * and an HTML-formatted sub text. The sub text's whole row is hidden when it renders to nothing.
 * Rows that scrolled off screen are reused instead of being inflated again.
 */
package nerd.mobileidentity.accounts;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nerd.mobileidentity.R;

/**
 * Adapter to display list of available accounts to user
 */
public class MobileIdentityAccountAdapter extends ArrayAdapter<MobileIdentityAccount> {

        private ArrayList<MobileIdentityAccount> items;
        private Context cContext;

        public MobileIdentityAccountAdapter(Context context, int textViewResourceId, ArrayList<MobileIdentityAccount> items) {
                super(context, textViewResourceId, items);
                this.items = items;
                this.cContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A new row is inflated only when no reused view is passed in; it has no parent,
                // so it is not attached here.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)this.cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.action_account_list_item, null);
                }
                // Positions index the list given to the constructor, the same one ArrayAdapter
                // counts, so position and row count agree.
                MobileIdentityAccount o = items.get(position);
                if (o != null) {
                        TextView ta = (TextView) v.findViewById(R.id.moduleField);
                        TextView tt = (TextView) v.findViewById(R.id.certText);
                        TextView bt = (TextView) v.findViewById(R.id.infoText);
                        
                        if (ta != null) {
                            ta.setText( o.getModuleName() );                            
                        }
                        
                        if (tt != null) {
                              tt.setText(o.getListMain());                            
                        }
                        
                        if (bt != null) {
                            // getListSub is parsed as HTML, so tags such as <b> are styled rather
                            // than shown as text.
                            bt.setText(Html.fromHtml(o.getListSub()));
                            
                            // Show or hide individual info bar(s)
                            View row = v.findViewById(R.id.infoRow);
                            // The check uses the rendered text, so markup with no visible
                            // characters, e.g. "<b></b>", gives length 0 and hides infoRow. Both
                            // branches set visibility because a reused row may keep the state left
                            // by an earlier account.
                            if( bt.getText().length() > 0 ) {
                                row.setVisibility(View.VISIBLE);
                            } else {
                                row.setVisibility(View.GONE);
                            }
                        }

                }
                return v;
        }

}
