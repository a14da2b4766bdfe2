/*
 * Stores a certificate in a "certificates_local" table row through DatabaseObject. It keeps three
 * values: the certificate as Base64 text of its encoded bytes, its serial number and a display
 * alias. Constructors set the table name, column types and empty values, then may initialise from
 * an id or SQL. load copies the row's columns into the fields, and save copies them back before
 * the base class writes. Readers such as getEmail, hasEmail, getListMain and getListSub decode and
 * parse the stored text on each call, so they reflect whatever was last set or loaded.
 */
package nerd.mobileidentity.certificates;

import android.content.Context;

import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import nerd.mobileidentity.helpers.DatabaseObject;
import nerd.mobileidentity.pki.PKIHelpers;

import org.xmlrpc.android.Base64Coder;

public class LocalCertificate extends DatabaseObject {
	final private static Pattern rfc2822 = Pattern.compile(
	        "^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$"
	);
	private String vAlias;
	/**
	 * Base64 text of the certificate's encoded bytes; empty until setCertificate or load runs.
	 */
	private String vCertificate;
	private BigInteger vCertSerial;

	public LocalCertificate(Context context) {
		super(context);

		this.vTable = "certificates_local";
		// Maps column name to SQL type for the base class; these three keys are the ones load
		// reads and save writes.
		this.vFields =
			new HashMap<String, String>() {{
			    put("certificate", "LONGTEXT");
			    put("certserial", "BIGINT");
			    put("alias", "LONGTEXT");
			}};
		this.vData = new HashMap<String, String>();
		this.vCertificate = "";
		this.vCertSerial = BigInteger.ZERO;
		this.vAlias = "";
	}
	
	public LocalCertificate(Context context, Integer id) {
		super(context);

		this.vTable = "certificates_local";
		this.vFields =
			new HashMap<String, String>() {{
			    put("certificate", "LONGTEXT");
			    put("certserial", "BIGINT");
			    put("alias", "LONGTEXT");
			}};
		this.vData = new HashMap<String, String>();
		this.vCertificate = "";
		this.vCertSerial = BigInteger.ZERO;
		this.vAlias = "";
		this.init(id);
	}
	
	public LocalCertificate(Context context, String sql) {
		super(context);

		this.vTable = "certificates_local";
		this.vFields =
			new HashMap<String, String>() {{
			    put("certificate", "LONGTEXT");
			    put("certserial", "BIGINT");
			    put("alias", "LONGTEXT");
			}};
		this.vData = new HashMap<String, String>();
		this.vCertificate = "";
		this.vCertSerial = BigInteger.ZERO;
		this.vAlias = "";
		this.init(sql);
	}
	
	/**
	 * Builds one LocalCertificate per id returned by getIdList, each constructed with its own id.
	 * The receiver only serves as the query handle.
	 */
	public ArrayList<LocalCertificate> getList(Context context, String filters) {
		ArrayList<Integer> IDs = this.getIdList(filters);
		ArrayList<LocalCertificate> accounts = new ArrayList<LocalCertificate>();
		
		for(Integer i: IDs) {
			accounts.add(new LocalCertificate(context, i));
		}
		
		return accounts;
	}
	
	public ArrayList<LocalCertificate> getList(Context context) {
		return this.getList(context, "");
	}

	public void setData(X509Certificate cert, String alias) {
		// A null or empty alias falls back to the subject DN name, so a certificate added without
		// an alias still gets a readable label.
		this.setAlias((alias == null || alias.length() == 0) ? cert.getSubjectDN().getName() : alias);
		this.setCertificate(cert);
	}

	public String getEmail() {
		try {
			X509Certificate c = (X509Certificate)PKIHelpers.certFromBytes(Base64Coder.decode(vCertificate));
			if (c.getSubjectAlternativeNames() == null) return null;
	        Iterator<List<?>> i =  c.getSubjectAlternativeNames().iterator();
	                
	        while (i.hasNext()) {
	        	// Each subject alternative name entry is a list whose value sits at index 1. The
	        	// value is trimmed, and the first one that matches the pattern is returned.
	        	// Returns null when there are none, none match or parsing fails.
	        	String email = String.valueOf(i.next().get(1)).trim();
	        	if(rfc2822.matcher(email).matches()) {
	        		return email;
	        	}
	        }
		}
		catch(CertificateParsingException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public Boolean hasEmail(String email) {
		try {
			X509Certificate c = (X509Certificate)PKIHelpers.certFromBytes(Base64Coder.decode(vCertificate));
			if (c.getSubjectAlternativeNames() == null) return false;
	        Iterator<List<?>> i =  c.getSubjectAlternativeNames().iterator();
	                
	        while (i.hasNext()) {
	        	String e = String.valueOf(i.next().get(1)).trim();

	        	if(e.equals(email)) return true;
	        }
		}
		catch(CertificateParsingException e) {
			e.printStackTrace();
		}

		return false;
	}

	public void setAlias(String alias) {
		this.vAlias = alias;
	}

	public String getListMain() {
		// Note: an invalid certificate will throw an error when trying to get DN. Thus we default to a "bad cert" message
		String alias = "Invalid Certificate";
		
		if(this.vAlias.length() > 0) {
			alias = this.vAlias;
		}
		else {
			// Any exception while decoding or parsing is swallowed, so the "Invalid Certificate"
			// default is returned.
			try {
				alias = ((X509Certificate)PKIHelpers.certFromBytes(Base64Coder.decode(vCertificate))).getSubjectDN().getName();
			}
			catch(Exception e) {
			}
		}

		return alias;
	}
	
	public String getListSub() {
		try {
			X509Certificate c = (X509Certificate)PKIHelpers.certFromBytes(Base64Coder.decode(vCertificate));
	        Iterator<List<?>> i =  c.getSubjectAlternativeNames().iterator();
	        String alternates = "";
	        
	        while (i.hasNext()) {	        	
	        	alternates = alternates + i.next().get(1);
	        	
	        	if(i.hasNext()) {
	        		alternates = alternates + "\n";
	        	}
	        }
	        
	        return alternates;
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return "";
	}
	
	public X509Certificate getCertificate() {
		return (X509Certificate)PKIHelpers.certFromBytes(Base64Coder.decode(vCertificate));
	}

	public BigInteger getCertificateSerial() {
		return this.vCertSerial;
	}

	/**
	 * The serial is set only after encoding succeeds, so if encoding throws, the exception is
	 * logged and both fields keep their previous values.
	 */
	public void setCertificate(X509Certificate cert) {
		try {
			this.vCertificate = new String(Base64Coder.encode(cert.getEncoded()));
			this.vCertSerial = cert.getSerialNumber();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void load() {
		// The base load fills vData first and the fields are then copied from it. certserial must
		// hold a decimal integer string for the BigInteger parse.
		super.load();
		vAlias = vData.get("alias");
		vCertificate = vData.get("certificate");
		vCertSerial = new BigInteger(vData.get("certserial"));
	}
	
	public void save() {
		// Fields are copied into vData before super.save so the base class writes the current
		// values; the serial is stored as decimal text.
		vData.put("alias", vAlias);
		vData.put("certificate", vCertificate);
		vData.put("certserial", this.vCertSerial.toString());
		super.save();
	}
}
