/*
 * Lets a background thread ask the user to pick a certificate, or to acknowledge that none exists,
 * and blocks until the user answers. Each public method builds a dialog builder with the optional
 * theme, posts a task to the UI thread and waits on this object's monitor. The task shows the
 * dialog and stores it in dialog; a listener then sets selectedIndex for a pick and calls
 * notifyAll, after which the waiting thread dismisses the dialog. These methods must not run on
 * the UI thread, because waiting there would block the listeners from ever running.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.pelterix.R;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Certificate selection UI.
*/

public final class CertificateUI extends DialogStyle {

    /**
     * Set by the UI-thread task and read by the waiting thread after wait returns.
     */
    AlertDialog dialog = null;
	/**
	 * -1 means nothing was selected; the item listener writes this field while holding the
	 * monitor.
	 */
	int selectedIndex;

	/**
	 * Constructor.
	 */
	public CertificateUI (Activity activity) {
		super("CertificateUI");
		// appContext is static, so the activity of the most recently constructed instance is used
		// by every instance.
		CertificateUI.appContext = activity;
		this.selectedIndex = -1;
	}

	/**
	 * Shows a dialog to select one of the given certificates.
	 * @return the index of the selected certificate, or -1 if none was selected
	 */
	public int showCertificateSelectionDialog(X509Certificate[] certificates) {		
		AlertDialog.Builder alertDialog = null;
		// A themeResource of -1 means no theme was set; any other value is passed to the builder.
		if (themeResource == -1) 
			alertDialog = new AlertDialog.Builder(appContext);
		else
			alertDialog = new AlertDialog.Builder(appContext, themeResource);
	
		final LayoutInflater inflater = appContext.getLayoutInflater();
		// The monitor is held while the task is posted, so no listener can notify before wait
		// starts; wait releases the monitor.
		synchronized (CertificateUI.this) {
			// Resets the index so that a choice from an earlier call is not returned again.
			selectedIndex = -1;
			appContext.runOnUiThread(new CertificateListTask(this, alertDialog, inflater, certificates, CertificateUI.this));
			try {
                // For example, tapping the third row sets selectedIndex to 2 before notifyAll, so
                // this call returns 2.
                CertificateUI.this.wait();
                dialog.dismiss();
                // Cancel notifies without setting selectedIndex, so it stays -1.
                return selectedIndex;
            } catch (InterruptedException e) { throw new RuntimeException(e); }	
		}
	}

	/** 
	 * Show an error dialog saying that there is no certificate available.
	 */			
	public void noCertificateAvailableAlert() {
		AlertDialog.Builder alertDialog = null;
		if (themeResource == -1) 
			alertDialog = new AlertDialog.Builder(appContext);
		else
			alertDialog = new AlertDialog.Builder(appContext, themeResource);
		synchronized (CertificateUI.this) {
			// Uses the same post-and-wait handshake as the selection dialog, but the OK listener
			// only notifies and sets nothing.
			appContext.runOnUiThread(new NoCertificateAlertTask(this, alertDialog, CertificateUI.this) );
			try {
                CertificateUI.this.wait();
                dialog.dismiss();
            } catch (InterruptedException e) { throw new RuntimeException(e); }		
		}	
	}

	/**
	 * Each row shows the subject's first CN, if any, as title and the full subject DN below it.
	 */
	class CertificateAdapter extends ArrayAdapter<X509Certificate> {
	   private final Activity activity;
	   private final X509Certificate[] certificates;
	   
	   public CertificateAdapter(Context context, X509Certificate[] certificates) {
	      // Resource id 0 is passed because getView inflates its own row layout.
	      super(context, 0, certificates); 
	      this.activity = (Activity) context;
	      this.certificates = certificates; 
	   }
	   	   
	   @Override
	   public View getView(int position, View view, ViewGroup parent) {
	      LayoutInflater inflater = activity.getLayoutInflater();
	      // A new row is inflated on every call; the view argument is not reused.
	      View rowView= inflater.inflate(R.layout.lib_certificate_item, null);
	      rowView.setBackgroundColor(backgroundColor);
	      
	      TextView txtTitle = rowView.findViewById(R.id.certItem);
	      TextView txtDesc = rowView.findViewById(R.id.certDescription);
	      
	      Typeface type = textTypeface;
		  // Falls back to the default sans-serif typeface when none is configured.
		  if(type==null) {
			  type = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		  }		  
	      txtTitle.setTypeface(type);
	      txtTitle.setTextColor(textColor);
	      txtDesc.setTypeface(type);
	      txtDesc.setTextColor(textColor);
	      
	      // Extract CN from certificate and use this as display string
	      X509Certificate cert = certificates[position];
		  // For example, a subject "CN=A B, O=X" gives the title "A B"; a subject with no CN gives
		  // an empty RDN array and therefore an empty title.
		  X500Name x500name = new X500Name(cert.getSubjectDN().toString());
		  RDN[] certDn = x500name.getRDNs(BCStyle.CN);
		  txtTitle.setText(certDn.length > 0 ? IETFUtils.valueToString(certDn[0].getFirst().getValue()) : "");
		  txtDesc.setText(certificates[position].getSubjectDN().toString());
	      return rowView;
	   }
	}  
	
}
