/*
 * Keeps the app's one current login and tells observers whenever it changes. init restores stored
 * user credentials, or falls back to a guest account taken from storage or fetched from the API.
 * login and logout switch accounts. Each change goes either through applyLogin or through a
 * failure branch that clears the user and sends a type 3 LoginEvent. SettingsManager supplies and
 * persists the credentials, and the instance is a lazily created singleton.
 */
package unnamed;

import com.crashlytics.android.Crashlytics;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager extends Observable
{
  private static LoginManager sInstance = null;
  private Credentials currentUser;

  private LoginManager()
  {
    // Nothing to do here
  }

  public static LoginManager getInstance()
  {
    if (sInstance == null)
    {
      sInstance = new LoginManager();
    }

    return sInstance;
  }

  private void applyLogin(final Credentials creds, final boolean saveAccount)
  {
    try
    {
      // Any exception while building the log message is swallowed, so logging alone cannot abort
      // the login.
      Logger.debug("LoginManager", "login() - " + creds.getUserId() + " (" + creds.getAccountType() + ")" + "\n shouldSaveAccount: " + saveAccount);
    }
    catch (Exception e)
    {
      // Ignore
    }

    // 2 when nobody was logged in before, 1 when an existing login is replaced
    final int eventType = (this.currentUser == null) ? 2 : 1;

    // The event type above must be read before this assignment, because it depends on whether a
    // user was already set.
    this.currentUser = creds;

    // Tags crash reports with the id of the account now in use.
    Crashlytics.setUserIdentifier(this.currentUser.getUserId());

    // java.util.Observable sends nothing unless setChanged is called before notifyObservers.
    this.setChanged();
    this.notifyObservers(new LoginEvent(eventType, this.currentUser));

    // Credentials are persisted only after observers have been notified, so an observer reading
    // storage during notification still sees the previous file contents.
    if (saveAccount)
    {
      SettingsManager.getInstance().storeCredentials(creds);
    }
  }

  /**
   * Uses stored guest credentials synchronously when present. Otherwise it requests a new guest
   * account and finishes in the callback, so currentUser keeps its old value until the response
   * arrives.
   */
  private void ensureGuestLogin()
  {
    Logger.debug("LoginManager", "checkGuest()");

    Credentials creds =
      SettingsManager.getInstance().getCredentials(Credentials.AccountType.Guest);

    if (creds != null)
    {
      // Already have guest credentials use these.
      this.applyLogin(creds, false);
    }
    else
    {
      Logger.debug("LoginManager", "No guest stored, making guestRequest to Valnomex.");

      // A failure leaves nobody logged in, so a user logged out just before does not stay current.

      ApiClient.fetchGuestAccount(new ValueCallback<JSONObject>()
      {
        @Override
        public void onValue(final JSONObject jsonBody)
        {
          if (jsonBody == null)
          {
            LoginManager.this.currentUser = null;
            LoginManager.this.setChanged();
            LoginManager.this.notifyObservers(new LoginEvent(3, LoginManager.this.currentUser));
          }
          else
          {
            // A missing or non-integer code yields -1, which, like any value other than 100, is
            // treated as a failure.
            int code = jsonBody.optInt("code", -1);

            if (code != 100)
            {
              Logger.error("LoginManager", "Error fetching guestAccount code: " + code);
              LoginManager.this.currentUser = null;
              LoginManager.this.setChanged();
              LoginManager.this.notifyObservers(new LoginEvent(3, LoginManager.this.currentUser));
            }
            else
            {
              try
              {
                // getString throws JSONException when a key is absent, and the catch below turns
                // that into a type 3 event.
                final String uid = jsonBody.getString("uid");
                final String token = jsonBody.getString("token");

                if (DeviceUtils.isEmpty(uid) || DeviceUtils.isEmpty(token))
                {
                  LoginManager.this.currentUser = null;
                  LoginManager.this.setChanged();
                  LoginManager.this.notifyObservers(new LoginEvent(3, LoginManager.this.currentUser));
                }
                else
                {
                  Credentials guest = new Credentials(uid, token, Credentials.AccountType.Guest);
                  // The fetched guest is saved so that the next ensureGuestLogin finds it without
                  // a request.
                  LoginManager.this.applyLogin(guest, true);
                }
              }
              catch (JSONException ex)
              {
                Crashlytics.logException(ex);
                LoginManager.this.currentUser = null;
                LoginManager.this.setChanged();
                LoginManager.this.notifyObservers(new LoginEvent(3, LoginManager.this.currentUser));
              }
            }
          }
        }
      });
    }
  }

  /**
   * Always persists the credentials, unlike the restore in init, which passes false.
   */
  public void login(Credentials creds)
  {
    this.applyLogin(creds, true);
  }

  public boolean isLoggedIn(Credentials.AccountType accountType)
  {
    // True only when someone is logged in with exactly this type; a guest login does not count as
    // User.
    return (this.currentUser != null && accountType == this.currentUser.getAccountType());
  }

  /**
   * Does nothing once a user is set, so repeated calls do not re-notify observers. Stored User
   * credentials take precedence over any guest.
   */
  public void init()
  {
    if (this.currentUser == null)
    {
      Logger.debug("LoginManager", "init()!");

      Credentials creds = SettingsManager.getInstance().getCredentials(Credentials.AccountType.User);

      if (creds != null)
      {
        // We are logged in as a user
        this.applyLogin(creds, false);
      }
      else
      {
        this.ensureGuestLogin();
      }
    }
  }

  public Credentials getCurrentUser()
  {
    return this.currentUser;
  }

  public void logout()
  {
    Logger.debug("logoutUser()");

    // Only a User login can be logged out. Its stored credentials are removed first so a later
    // init cannot restore them, and then a guest login replaces it.
    if (this.currentUser != null && this.currentUser.getAccountType() == Credentials.AccountType.User)
    {
      SettingsManager.getInstance().removeCredentials(Credentials.AccountType.User);
      this.ensureGuestLogin();
    }
    else
    {
      Logger.warn("Calling logoutUser() when not logged in as a user.");
    }
  }
}
