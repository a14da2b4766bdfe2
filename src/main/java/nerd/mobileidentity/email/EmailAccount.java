package nerd.mobileidentity.email;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import nerd.mobileidentity.helpers.DatabaseObject;

/**
 * A stored row of "email_accounts". The public v-fields mirror the entries of vData, keyed by the
 * column names in vFields.
 */
public class EmailAccount extends DatabaseObject {
	public String vEmail = "";
	public String vName = "";
	public String vUser = "";
	public String vPass = "";
	public String vHost = "";
	public Integer vPort = 0;
	public Boolean vSSL = false;
	
	/**
	 * Default constructor. Sets up the table name and field definitions. If an 
	 * Integer is provided, the object is initialised from that ID; if a String 
	 * is provided, it is initialised from that SQL statement.
	 */
	public EmailAccount (Context conn) { 
		super(conn);
		vTable = "email_accounts"; 
		
		// These keys must match those read in load() and written in save(). The same map is
		// repeated in all three constructors, so they must change together.
		vFields = new HashMap<String,String>() { 
			private static final long serialVersionUID = 1L; 
		{ 
			put("email","VARCHAR(50)");
			put("name","VARCHAR(100)");
			put("user","VARCHAR(100)");
			put("pass", "VARCHAR(100)");
			put("host","VARCHAR(100)");
			put("port","INTEGER");
			put("ssl","TINYINT");
		} }; 
		
		vData = new HashMap<String,String>();
	}
	public EmailAccount (Context conn, Integer nID) {
		super(conn);
		vTable = "email_accounts"; 
		
		vFields = new HashMap<String,String>() { 
			private static final long serialVersionUID = 1L; 
		{put("email","VARCHAR(50)");
		put("name","VARCHAR(100)");
		put("user","VARCHAR(100)");
		put("pass", "VARCHAR(100)");
		put("host","VARCHAR(100)");
		put("port","INTEGER");
		put("ssl","TINYINT");} };
		vData = new HashMap<String,String>();
		
		// Loads only after vTable and vFields are set, since init needs the schema.
		init(nID);
	}
	public EmailAccount (Context conn, String sSQL) {
		super(conn);
		vTable = "email_accounts"; 
		
		vFields = new HashMap<String,String>() { 
			private static final long serialVersionUID = 1L;  
		{ put("email","VARCHAR(50)");
		put("name","VARCHAR(100)");
		put("user","VARCHAR(100)");
		put("pass", "VARCHAR(100)");
		put("host","VARCHAR(100)");
		put("port","INTEGER");
		put("ssl","TINYINT");} };		
		vData = new HashMap<String,String>();
		
		// Callers use hasLoaded() afterwards to tell whether the SQL matched a row.
		init(sSQL);
	}
	
	public String getSpinnerText () { return vName + " <" + vEmail + ">"; }
	public String getValue () { return vID.toString(); }

	@Override
	public String toString () { return vName + " <" + vEmail + ">"; }
	public String getListMain () { return vName; }
	public String getListSub () { return vEmail; }
	

	// Custom getList method. This allows the return of a list of actual objects,
	//   includes the ability to pass a filter for searching, and defaults the 
	//   filter so that needing to provide one is optional.
	public ArrayList<EmailAccount> getList (Context conn, String sFilter) {
		// Each ID is fetched again by its own query, so n accounts cost n + 1 queries.
		ArrayList<Integer> listOfIDs = getIdList(sFilter);
		ArrayList<EmailAccount> oReturn = new ArrayList<EmailAccount>();
		for (Integer nID : listOfIDs) {
			oReturn.add(new EmailAccount(conn, nID));
		}
		return oReturn;
	}
	public ArrayList<EmailAccount> getList (Context conn) { return getList(conn, ""); }
	
	// Setup the data loading, needed in order to break the "vData" object into 
	//   additional, manageable fields.
	@Override
	public void load () {
		// The parent must fill vData before it is split into the fields.
		super.load();
		
		vEmail = vData.get("email");
		vName = vData.get("name");
		vUser = vData.get("user");
		vPass = vData.get("pass");
		vHost = vData.get("host");
		// The port must be stored as a decimal string; a missing or non-numeric value throws
		// NumberFormatException.
		vPort = new Integer(vData.get("port"));
		// Boolean(String) is true only for "true" in any case, which is what save() writes; any
		// other stored value reads as false.
		vSSL = new Boolean(vData.get("ssl"));
	}
	
	// Setup the data saving, needed in order to take the extra fields from the 
	//   object and bring them into the "vData" object for saving.
	@Override
	public void save () {
		// The fields are copied into vData first because the parent persists only vData.
		vData.put("email", vEmail);
		vData.put("name", vName);
		vData.put("user", vUser);
		vData.put("pass", vPass);
		vData.put("host", vHost);
		vData.put("port", vPort.toString());
		vData.put("ssl", vSSL.toString());
		
		super.save();
	}
}
