package nerd.mobileidentity.accounts;

import nerd.mobileidentity.helpers.Errors;

/**
 * Interface for methods used exclusively between Activity & accounts.
 */

public interface MobileIdentityAccountHandler {
    
    /**
     * Show us a progress dialog :)
     *
     * @param vSteps Number of total steps
     */
    public void progressShow(Integer vSteps);
    
    /**
     * Update progress bar percentage & text
     *
     * @param vPercentage
     * @param vText
     */
    public void progressUpdate(Integer vPercentage, String vText);

    /**
     * Update progress bar percentage, text and detail (below the bar)
     *
     * @param vPercentage Percentage
     * @param vText Progress Text
     * @param vDetails Additional detail to update
     */
    public void progressUpdate(Integer vPercentage, String vText, String vDetails);

    /**
     * Background thread (app's) async progress update
     * 
     * @param vText
     */
    public void backgroundProgressUpdate(String vText);
    
    /**
     * Allow access on PKI - called AFTER we aquire access
     */
    public void accountAccessGranted();
    
    /**
     * Called after access to the account was denied
     */
    public void accountAccessDenied(Integer errorCode, Errors errorInfo);
}
