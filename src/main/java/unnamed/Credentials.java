/*
 * Holds one account's user id, token and account type, with getters and no setters, and renders
 * them as a JSON string.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class Credentials
{
  public enum AccountType
  {
    Guest, User; // indexes: 0,  1
  }

  private String userId;
  private String token;
  private AccountType accountType;

  public Credentials(final String userId, final String token, final AccountType accountType)
  {
    this.userId = userId;
    this.token = token;
    this.accountType = accountType;
  }

  public String getUserId()
  {
    return this.userId;
  }

  public String getToken()
  {
    return this.token;
  }

  public AccountType getAccountType()
  {
    return this.accountType;
  }

  public String toJson() throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("user_id", this.userId);
    json.put("user_token", this.token);
    // The type is written as its enum ordinal, so Guest becomes 0 and User 1; reordering or
    // inserting AccountType constants changes these numbers.
    json.put("account_type", this.accountType.ordinal());
    return json.toString();
  }
}
