/*
 * Receives a request's progress levels (0, 1 or 1000) with text, then its result code and reply
 * data.
 */
package nerd.mobileidentity.modules.spi.requests;

import org.json.JSONObject;

public interface SPIServerRequestHandler 
{
  public void serverRequestProgress(Integer pProgress, String pProgressInfo);

  public void serverRequestResult(String pRemoteFunc, Integer pResult, JSONObject pIncomingData);
}
