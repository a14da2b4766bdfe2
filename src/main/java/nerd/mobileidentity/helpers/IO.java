/*
 * File helpers. They write a stream or byte array to a path, read a whole file, open a file in a
 * viewer app matched by its MIME type, and share a certificate. Sharing writes the certificate's
 * encoded bytes to a fixed external-storage path and then opens a send chooser. Failures print a
 * stack trace and return false or null, or show a toast.
 */
package nerd.mobileidentity.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;

public class IO {
	public static Boolean saveFile(String filename, InputStream is) {
		try (FileOutputStream fos = new FileOutputStream(filename)) {
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1. The input stream is not closed
			// here, so the caller owns it.
			while ((len = is.read(buf)) > -1) {
				fos.write(buf, 0, len);
			}
			fos.flush();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static Boolean saveFile(String filename, byte[] buf) {
		File myFile = new File(filename);

		try (FileOutputStream fos = new FileOutputStream(myFile)) {
			fos.write(buf);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public byte[] loadFile(File file) {
		byte[] buffer = null;

		try (InputStream is = new FileInputStream(file)) {
			// The buffer is sized by available() and filled by a single read call.
			buffer = new byte[is.available()];
			is.read(buffer);
		} catch (Exception e) {
			e.printStackTrace();
			buffer = null;
		}

		return buffer;
	}

	public static void inspectFile(Context ctx, String path) {
		inspectFile(ctx, Uri.parse("file://" + path));
	}

	public static void inspectFile(Context ctx, Uri data) {
		if (data != null) {
			try {
				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
				// The MIME type comes from the extension, so ".pdf" gives application/pdf. An
				// unknown extension gives a null type. A failure to start an activity shows the
				// toast below.
				String extension = MimeTypeMap.getFileExtensionFromUrl(data.toString());
				String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				myIntent.setDataAndType(data, mimetype);
				ctx.startActivity(myIntent);
			} catch (Exception e) {
				Alerts.show(ctx, "Sorry, none of the installed applications offered to preview this file.");
			}
		} else {
			Alerts.show(ctx, "Sorry, can't preview this.");
		}
	}

	public static void sendCertificate(Context ctx, Certificate cert) {
		try {
			new File("/sdcard/data/nerd.mobileidentity/").mkdirs();
			// Every call overwrites the same file, and the chooser attaches that file's URI.
			if (!IO.saveFile("/sdcard/data/nerd.mobileidentity/my-certificate.crt", cert.getEncoded())) {
				Errors.log("SAVE FAILED");
			} else {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				emailIntent.setType("application/x-x509-ca-cert");
				ArrayList<Uri> uris = new ArrayList<Uri>();
				uris.add(Uri.parse("file:///sdcard/data/nerd.mobileidentity/my-certificate.crt"));
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				ctx.startActivity(Intent.createChooser(emailIntent, "Send Certificate..."));
			}
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
	}
}
