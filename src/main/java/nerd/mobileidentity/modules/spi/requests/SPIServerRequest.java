/*
 * Runs one signed and encrypted XML-RPC call off the UI thread. The caller fills a JSON payload
 * through put, then executes the task with the remote function name and the OTP secret. submit
 * adds the user id, key id and a fresh OTP code under "for", plus one filler field whose name and
 * length are both random. It hands the JSON text to the SPIServerRequestSecurity object, sends
 * that object's outgoing data and session along with the request version, and passes the reply
 * back to it for checking. Progress strings reach the handler through onProgressUpdate and the
 * final code through onPostExecute; each instance submits only once, and cancellation is checked
 * between steps.
 */
package nerd.mobileidentity.modules.spi.requests;

import android.content.Context;
import android.os.AsyncTask;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Random;
import java.util.UUID;

import nerd.mobileidentity.R;
import nerd.mobileidentity.helpers.OtpGenerator;
import nerd.mobileidentity.modules.spi.SPIAccountData;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public class SPIServerRequest extends AsyncTask<String, String, Integer>
{
  /**
   * Shared by every instance and read only when submit builds the XML-RPC client, so changing it
   * affects only requests submitted afterwards.
   */
  public static String vServerHostName = "http://requests.example/server2.php";

  public static Integer progressSteps = 4 + 39;

  /**
   * Sent as the first XML-RPC parameter, ahead of the security object's outgoing data and session.
   */
  Integer vRequestVersion = 1;

  XMLRPCClient vXMLRPCClient = null;
  SPIServerRequestHandler cHandler = null;
  Context cContext = null;

  SPIAccountData vAccountData = null;

  JSONObject vData = new JSONObject();
  String vRemoteFunc = null;
  /**
   * Guards submit so that a second call returns -1 without rebuilding or resending the payload.
   */
  Boolean vSubmitted = false;

  SPIServerRequestSecurity cSecurity = null;

  /**
   * Filled only when a reply was processed and the task was not yet cancelled at that point;
   * otherwise it stays null.
   */
  Integer vIncomingStatus = null;
  JSONObject vIncomingData = null;

  Boolean inBackground = false;

  /**
   * Expects the remote function name in func[0] and the OTP secret in func[1]. A JSON failure
   * while building the payload is reported as -666, which is not one of the SPIServerRequestErrors
   * codes.
   */
  @Override
  protected Integer doInBackground(String... func) 
  {
    inBackground = true;

    Integer vResult;
    try {
      vResult = submit(func[0], func[1]);
    } catch (JSONException e) {
      e.printStackTrace();
      vResult = -666;
    }
    return vResult;
  }

  @Override
  protected void onPreExecute() 
  {
    if (cHandler != null)
      cHandler.serverRequestProgress(0, cContext.getString(R.string.preparing_server_request));
  }

  @Override
  protected void onProgressUpdate(String... progress) 
  {
    if (cHandler != null)
    {
      // A single string is an ordinary step and is reported as level 1; a pair whose second item
      // is "final" is reported as 1000; any other shape is dropped.
      if (progress.length == 1)
        cHandler.serverRequestProgress(1, progress[0]);
      else if (progress.length == 2 && progress[1].contentEquals("final"))
        cHandler.serverRequestProgress(1000, progress[0]);
    }
  }

  @Override
  protected void onPostExecute(Integer result)
  {
    // vIncomingData is still null here when the request failed or was cancelled before the reply
    // was stored.
    if (cHandler != null)
      cHandler.serverRequestResult(vRemoteFunc, result, vIncomingData);
  }

  /**
   * Account data must be non-null because initialize reads its user and key ids, and the security
   * object has to exist before the key pair and the context's server key are set on it.
   */
  public SPIServerRequest(SPIServerRequestHandler pHandler, Context pContext, SPIAccountData pAccountData)
  {
    cHandler = pHandler;
    vAccountData = pAccountData;
    cContext = pContext;

    initialize();

    cSecurity.setKeyPair(pAccountData.getKeyPair());
    cSecurity.setServerPublicKey(SPIServerRequestSecurity.getServerPublicKey(pContext));
  }

  public SPIServerRequest(SPIServerRequestHandler pHandler, Context pContext, SPIAccountData pAccountData, PublicKey pServerPublicKey)
  {
    this(pHandler, pContext, pAccountData);

    // Replaces the server key that the other constructor loaded from the context.
    cSecurity.setServerPublicKey(pServerPublicKey);
  }

  /**
   * Lets other code, such as the security object that was handed this instance, post a progress
   * line that the handler receives as level 1.
   */
  public void newUpdate(String pMessage)
  {
    publishProgress(pMessage);
  }

  private void initialize()
  {
    cSecurity = new SPIServerRequestSecurity(this, vAccountData.getUserid(), vAccountData.getKeyid());
  }

  public Integer getIncomingStatus()
  {
    return vIncomingStatus;
  }

  public JSONObject getIncomingData()
  {
    return vIncomingData;
  }

  public void put(String pIndex, Object pObject) throws JSONException
  {
    vData.put(pIndex, pObject);
  }

  /**
   * Replaces the whole payload with the given object; submit later adds its "for" and filler keys
   * into that same object.
   */
  public void put(JSONObject pData)
  {
    vData = pData;
  }

  public JSONObject data()
  {
    return vData;
  }

  public JSONObject incomingData()
  {
    return vIncomingData;
  }

  public Integer submit(String pFunc, String pOtpSecret) throws JSONException
  {
    vRemoteFunc = pFunc;

    return submit(pOtpSecret);
  }

  /**
   * Joins UUID strings of 36 characters each until there are at least pCharacterCount characters,
   * then cuts the result to a random length from 1 to pCharacterCount. For 256 that is eight UUIDs
   * (288 characters) cut to 1..256. A count of 0 makes nextInt throw.
   */
  public static String getRandomString(Integer pCharacterCount)
  {
    Random vRandom = new Random();
    String vRandomString = UUID.randomUUID().toString();

    while (vRandomString.length() < pCharacterCount)
      vRandomString += UUID.randomUUID().toString();

    vRandomString = vRandomString.substring(0, vRandom.nextInt(pCharacterCount) + 1);

    return vRandomString;
  }

  public Integer submit(String pOtpSecret) throws JSONException
  {
    Integer vResult;
    vResult = -1;

    if (!vSubmitted)
    {
      vSubmitted = true;

      // If OTP generation throws, the code stays empty and the request still goes ahead with it.
      String vOtpCode = "";
      try {
        publishProgress(cContext.getString(R.string.generating_otp));
        OtpGenerator vOtpGenerator = new OtpGenerator(vAccountData.getOtpSecret(pOtpSecret));
        vOtpCode = vOtpGenerator.generateTimeoutCode();
      } catch (GeneralSecurityException exception) {
        exception.printStackTrace();
      }
        
      if (isCancelled())
        vResult = SPIServerRequestErrors.CANCELED;
      else 
      {
        // This data has to be inserted into the request itself for adding them to the data signature:

        publishProgress(cContext.getString(R.string.preparing_critical_data));

        JSONObject vForData = new JSONObject();
 
        vForData.put("userid", vAccountData.getUserid());
        vForData.put("keyid", vAccountData.getKeyid());
        vForData.put("otpCode", vOtpCode);

        vData.put("for", vForData);

        String vRandom;

        // Repeats while the drawn name matches a key already in vForData.
        do
          vRandom = getRandomString(32);
        while (vForData.has(vRandom));

        vData.put(vRandom, getRandomString(256));

        if (isCancelled())
          vResult = SPIServerRequestErrors.CANCELED;
        else 
        {
          publishProgress(cContext.getString(R.string.activating_security_module));
          // 0 means the security object prepared the outgoing data and session; any other value is
          // returned unchanged.
          vResult = cSecurity.prepareOutgoingData(vData.toString());
          if (vResult == 0)
          {
            if (isCancelled())
              vResult = SPIServerRequestErrors.CANCELED;
            else 
            {
              publishProgress(cContext.getString(R.string.contacting_server));
              vXMLRPCClient = new XMLRPCClient(vServerHostName);

              if (isCancelled())
                vResult = SPIServerRequestErrors.CANCELED;
              else 
              {
                try
                {
                  publishProgress(cContext.getString(R.string.sending_request));
                  // This local vData shadows the payload field and holds the raw reply string.
                  String vData = (String) vXMLRPCClient.call(vRemoteFunc, vRequestVersion, cSecurity.outgoingData(), cSecurity.outgoingSession());

                  publishProgress(cContext.getString(R.string.parsing_reply));
                  vResult = cSecurity.processIncomingData(vData);
                } catch (XMLRPCException e) {
                  e.printStackTrace();
                  // Negated, unlike the other codes here, and returned at once so the incoming
                  // status and data stay unset; SPIServerRequestErrors.showErrorResult folds it
                  // back to 10.
                  vResult = -SPIServerRequestErrors.XMLRPC_CONNECTION_FAILED;
                  return vResult;
                }
                if (isCancelled())
                  vResult = SPIServerRequestErrors.CANCELED;
                else 
                {
                  // The status keeps processIncomingData's result even when that result is
                  // non-zero.
                  vIncomingStatus = vResult;
                  vIncomingData = cSecurity.getIncomingData();

                  publishProgress(cContext.getString(R.string.process_finished));

                  // A cancel arriving this late turns the result into CANCELED even though the
                  // incoming data was already stored.
                  if (isCancelled())
                    vResult = SPIServerRequestErrors.CANCELED;
                }
              }
            }
          }
        }
      }
    }

    // -1 only when this instance had already been submitted.
    return vResult;
  }

  public Context getContext()
  {
    return cContext;
  }
}
