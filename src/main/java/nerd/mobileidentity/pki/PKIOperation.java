/*
 * Base class for PKI tasks that run in the background as an AsyncTask and show progress in an
 * ActionProgressDialog. run() calls beforeEverything. With an account, it then requests account
 * access and continues in accountAccessGranted; without one, it goes straight to beforeExecution
 * and execute(). vExecute lets beforeExecution stop the task. onPreExecute calls pkiInit and opens
 * the dialog sized from PKI_STEPS, so subclasses set PKI_STEPS in their constructors.
 * doInBackground calls pkiPerform, whose publishProgress messages reach onProgressUpdate, and
 * onPostExecute closes the dialog and calls pkiComplete on status 0 or pkiError otherwise.
 */
package nerd.mobileidentity.pki;

import android.app.Activity;
import android.os.AsyncTask;

import java.security.Security;

import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.accounts.MobileIdentityAccountHandler;
import nerd.mobileidentity.actions.ActionProgressDialog;
import nerd.mobileidentity.actions.ActionProgressDialogHandler;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.helpers.Errors;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public abstract class PKIOperation
extends AsyncTask<Void, String, Integer>
implements ActionProgressDialogHandler,MobileIdentityAccountHandler
{
	static
	{
		// Registering at class load makes the provider available to every subclass before any of
		// them runs. Security.addProvider does not add a provider with the same name twice.
		Security.addProvider(new BouncyCastleProvider());
	}
	protected Activity cContext = null;
	protected ActionProgressDialog vProgressDialog = null;
	protected Boolean vProgressShowing = false;
	protected String vOperationTitle = "PKI Operation";
	protected Integer PKI_STEPS = 0;
	protected MobileIdentityAccount vAccount = null;
	/**
	 * A subclass can set this to false in beforeExecution so that execute() is skipped.
	 */
	protected Boolean vExecute = true;
	
	public PKIOperation(Activity context, MobileIdentityAccount account)
	{
		cContext=context;
		vAccount=account;
	}
	
	public PKIOperation(Activity context)
	{
		cContext=context;
	}

	protected void beforeEverything()
	{
		
	}
	
	/**
	 * to be overridden by subclass if any action has to be performed before
	 * the execution of the operation (but after the account access request is
	 * granted)
	 */
	protected void beforeExecution()
	{
		
	}
	
	/**
	 * An AsyncTask may be executed only once, so each instance supports a single run.
	 */
	public void run()
	{
		beforeEverything();
		if(vAccount!=null)
		{
			vAccount.accessRequest(this);
		}
		else
		{
			beforeExecution();
			if(vExecute)
				this.execute();
		}
	}
	
	@Override
	public void accountAccessGranted()
	{
		beforeExecution();
		if(vExecute)
			this.execute();
	}
	
	@Override
	public void accountAccessDenied(Integer status, Errors errorHandler)
	{
		// Access can be denied before any dialog exists, so the null check comes first.
		if((vProgressDialog!=null)&&(vProgressDialog.isVisible))
			vProgressDialog.done();
		errorHandler.showErrorResult(cContext, status);
	}

	@Override
	public void progressShow(Integer steps)
	{
		// The flag stops a second call from opening another dialog.
		if(!vProgressShowing)
		{
			vProgressShowing = true;
			vProgressDialog = new ActionProgressDialog(
					cContext, this, vOperationTitle, false);
			stepCount(steps);
			if(!vProgressDialog.isVisible)
				vProgressDialog.show();
		}
	}
	
	protected void stepsAdd(Integer steps)
	{
		PKI_STEPS+=steps;
	}
	
	protected void stepCount(Integer steps)
	{
		// For example, PKI_STEPS 5 plus steps 0 gives the dialog 5 steps.
		Integer progressSteps = 0;
		progressSteps+=PKI_STEPS;
		progressSteps+=steps;
		vProgressDialog.setSteps(progressSteps);
	}
	
	
	protected void pkiError(Integer status)
	{
		Errors errorHandler = new PKIErrors(cContext);
		errorHandler.showErrorResult(cContext, status);
	}
	
	protected abstract Integer pkiPerform();
	
	protected abstract void pkiInit();
	
	@Override
	protected Integer doInBackground(Void... func) 
	{
		return pkiPerform();
	}
	

	protected abstract void pkiComplete();
	
	@Override
	protected void onPreExecute()
	{
		pkiInit();
		progressShow(0);
	}
	
	@Override
	protected void onProgressUpdate(String... progress)
	{
		// One string advances the dialog by 1 and sets the message. With two strings, a second
		// string of "final" passes 1000 as the amount; any other second string is shown as the
		// operation label with an advance of 1.
		if(progress.length<=1)
		{
			vProgressDialog.update(1, progress[0]);
		}
		else if(progress.length == 2)
		{
			if(progress[1].contentEquals("final"))
				vProgressDialog.update(1000, progress[0]);
			else
				vProgressDialog.update(1, progress[0], progress[1]);
		}
	}
	
	@Override
	protected void onPostExecute(Integer status)
	{
		if(vProgressDialog.isVisible)
			vProgressDialog.done();
		// The null check comes before the comparison, so the Integer is never unboxed when null.
		if(status!=null && status==0)
		{
			pkiComplete();
		}
		else
			pkiError(status);
	}

	@Override
	public void onActionProgressCancel()
	{
		Alerts.show(cContext, "should cancel now (but won't)");
	}

	@Override
	public void progressUpdate(Integer progressAmount, String progressState)
	{
		vProgressDialog.update(progressAmount, progressState);
	}
	
	@Override
	public void progressUpdate(Integer progressAmount, String progressState,
			String progressOperation)
	{
		vProgressDialog.update(progressAmount, progressState, progressOperation);
	}

	@Override
	public void backgroundProgressUpdate(String progressState)
	{
		// publishProgress is protected in AsyncTask, so this lets handler callbacks post progress
		// from the background thread.
		publishProgress(progressState);
	}
}
