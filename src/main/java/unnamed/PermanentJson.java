/*
 * A JSON object that stores at most one User and one Guest credential pair under separate keys;
 * SettingsManager reads it from disk and writes it back. putCredentials and removeCredentials
 * return this, so each call chains straight into a write.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class PermanentJson extends JSONObject
{
  PermanentJson()
  {
  }

  PermanentJson(String json) throws JSONException
  {
    super(json);
  }

  /**
   * Returns null unless both the id and the token are present and non-empty. Any type other than
   * User, including null, reads the guest keys.
   */
  public Credentials getCredentials(Credentials.AccountType account)
  {
    String uid, token;

    if (account == Credentials.AccountType.User)
    {
      uid = this.optString("userUid", null);
      token = this.optString("userToken", null);
    }
    else
    {
      uid = this.optString("guestUid", null);
      token = this.optString("guestToken", null);
    }

    return (!DeviceUtils.isEmpty(uid) && !DeviceUtils.isEmpty(token))
           ? new Credentials(uid, token, account)
           : null;
  }

  public PermanentJson putCredentials(Credentials creds)
  {
    try
    {
      if (creds.getAccountType() == Credentials.AccountType.User)
      {
        this.put("userUid", creds.getUserId());
        this.put("userToken", creds.getToken());
      }
      else
      {
        this.put("guestUid", creds.getUserId());
        this.put("guestToken", creds.getToken());
      }
    }
    catch (JSONException e)
    {
      // A failed put is only logged, and the object is still returned, so the caller writes
      // whatever was stored.
      Logger.debug("PermanentJSON", e);
    }

    return this;
  }

  /**
   * Removing keys that are absent changes nothing, so clearing an account twice has no further
   * effect.
   */
  PermanentJson removeCredentials(Credentials.AccountType account)
  {
    if (account == Credentials.AccountType.User)
    {
      this.remove("userUid");
      this.remove("userToken");
    }
    else
    {
      this.remove("guestUid");
      this.remove("guestToken");
    }

    return this;
  }
}
