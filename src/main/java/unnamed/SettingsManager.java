/*
 * Owns the reader settings and the on-disk credentials file. initialize must run first: it
 * registers for login events, opens preferences, moves the credentials file into private storage
 * and publishes the last saved settings. refresh fetches settings from the API, saves a successful
 * result in preferences and notifies observers with a SettingsEvent. Any login event other than a
 * failure triggers refresh. Credentials are kept as one JSON string inside a Java serialization
 * stream and are re-read from disk on every access, not cached.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.gson.JsonSyntaxException;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;

import org.json.JSONObject;

public class SettingsManager extends Observable implements Observer
{
  private static SettingsManager sInstance = null;

  /**
   * Assigned in initialize, first to the shared-storage location and then to the app's private
   * files directory; writeToDisk dereferences it.
   */
  private File storageDir;

  /**
   * Lazily built fallback that getSettings(true) returns while no real settings exist; it is
   * cleared when a fetch succeeds.
   */
  private ReaderConfig defaultSettings;
  private ReaderConfig settings;
  private SharedPreferences preferences;
  /**
   * Non-null while a settings request is awaiting its response, which isRefreshing reports.
   */
  private Call refreshCall = null;

  private SettingsManager()
  {
    // Nothing to do here.
  }

  public static SettingsManager getInstance()
  {
    if (sInstance == null)
    {
      sInstance = new SettingsManager();
    }
    return sInstance;
  }

  private void writeToDisk(PermanentJson json)
  {
    // mkdirs returns false when the directory already exists, so exists() is checked as well. If
    // neither holds, or json is null, nothing is written.
    if (json != null && (this.storageDir.mkdirs() || this.storageDir.exists()))
    {
      FileOutputStream fos = null;
      ObjectOutputStream oos = null;

      try
      {
        fos = new FileOutputStream(new File(this.storageDir, "credentials"));
        oos = new ObjectOutputStream(fos);
        // The whole object is written as one serialized String, the only form readFromDisk
        // accepts. FileOutputStream replaces the file's previous contents.
        oos.writeObject(json.toString());
      }
      catch (Exception e)
      {
        Logger.error("SettingsManager", "Error saving permanentJSON.");
        Logger.debug("SettingsManager", e);
      }
      finally
      {
        try
        {
          if (oos != null)
          {
            oos.close();
          }
          if (fos != null)
          {
            fos.close();
          }
        }
        catch (IOException e)
        {
          Logger.warn("SettingsManager", "Failed to close output file.");
          Logger.error("SettingsManager", e);
        }
      }
    }
  }

  private PermanentJson readFromDisk()
  {
    final File input = new File(this.storageDir, "credentials");

    PermanentJson root = null;

    if (input.exists())
    {
      FileInputStream fis = null;
      ObjectInputStream ois = null;

      try
      {
        fis = new FileInputStream(input);
        // resolveClass throws for every class descriptor, so only values that need no class
        // lookup, such as a String, can be read. Anything else fails with InvalidClassException
        // and falls into the catch.
        ois = new ObjectInputStream(fis)
        {
          @Override
          protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
          {
            // The credentials file only ever holds a single String
            throw new InvalidClassException(desc.getName(), "Unexpected class in credentials file");
          }

          @Override
          protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
          {
            throw new InvalidClassException("Unexpected proxy class in credentials file");
          }
        };

        // A corrupt file, another object type or invalid JSON all land in the catch and leave root
        // null.
        String json = (String)ois.readObject();

        root = new PermanentJson(json);
      }
      catch (Exception e)
      {
        Logger.error("SettingsManager", "Error loading permanentJSON.");
        Logger.debug("SettingsManager", e);
      }
      finally
      {
        try
        {
          if (ois != null)
          {
            ois.close();
          }
          if (fis != null)
          {
            fis.close();
          }
        }
        catch (IOException e)
        {
          Logger.warn("SettingsManager", "Failed to close input file.");
          Logger.error("SettingsManager", e);
        }
      }
    }

    // A missing or unreadable file becomes an empty object, so callers never get null and the next
    // write replaces the bad file.
    if (root == null)
    {
      root = new PermanentJson();
    }

    return root;
  }

  /**
   * Reads the file on every call and returns null when no complete pair is stored for the type.
   */
  public Credentials getCredentials(Credentials.AccountType accountType)
  {
    PermanentJson settings = this.readFromDisk();
    return settings.getCredentials(accountType);
  }

  /**
   * With returnDefaultValues true the result is never null, because the defaults are built on
   * first need. With false it stays null until settings are loaded.
   */
  public ReaderConfig getSettings(boolean returnDefaultValues)
  {
    if (returnDefaultValues && this.settings == null)
    {
      if (this.defaultSettings == null)
      {
        this.defaultSettings = new ReaderConfig();
      }
      return this.defaultSettings;
    }
    else
    {
      return this.settings;
    }
  }

  public void initialize(Context context)
  {
    // Every later LoginEvent now reaches update. Observable ignores a second registration, so
    // calling initialize again does not double the refreshes.
    LoginManager.getInstance().addObserver(SettingsManager.this);

    // Mode 0 is Context.MODE_PRIVATE.
    this.preferences = context.getSharedPreferences(context.getPackageName() + ".preferences", 0);
    this.storageDir = Environment.getExternalStoragePublicDirectory(".Valnomex" + File.separatorChar + context.getPackageName());

    // Credentials live in the app's private files. A file that earlier versions left on shared
    // storage is moved there, unless private credentials exist already, and then removed.
    File oldCredentials = new File(this.storageDir, "credentials");
    // readFromDisk uses storageDir, so the old file must be read while storageDir still points at
    // shared storage, before the reassignment below.
    PermanentJson oldJson = oldCredentials.exists() ? this.readFromDisk() : null;
    this.storageDir = context.getFilesDir();
    if (oldJson != null && !new File(this.storageDir, "credentials").exists())
    {
      this.writeToDisk(oldJson);
    }
    // The old file is deleted whether or not it was copied, including when private credentials
    // already existed. delete on a missing file just returns false.
    oldCredentials.delete();

    try
    {
      // When no settings were saved, the default "{}" string is parsed instead. Malformed JSON is
      // logged and leaves settings null.
      this.settings = DeviceUtils.fromJson(this.preferences.getString("previous_successful_settings", new JSONObject().toString()), ReaderConfig.class);
    }
    catch (JsonSyntaxException e)
    {
      Logger.error(e);
    }

    // Observers registered before initialize receive the stored settings as a type 2 event. No
    // event is sent when parsing failed or gave null.
    if (this.settings != null)
    {
      this.setChanged();
      this.notifyObservers(new SettingsEvent(2, this.settings));
    }
  }

  public void storeCredentials(Credentials credentials)
  {
    if (credentials != null)
    {
      // Read-modify-write, so the credentials of the other account type already on disk are kept.
      this.writeToDisk(this.readFromDisk().putCredentials(credentials));
    }
  }

  public SharedPreferences getPreferences()
  {
    return this.preferences;
  }

  public void removeCredentials(Credentials.AccountType accountType)
  {
    if (accountType != null)
    {
      this.writeToDisk(this.readFromDisk().removeCredentials(accountType));
    }
  }

  public boolean isRefreshing()
  {
    return this.refreshCall != null;
  }

  /**
   * Cancels a still-pending request before starting a new one; any exception from cancel is
   * ignored.
   */
  public void refresh()
  {
    try
    {
      if (this.refreshCall != null && !this.refreshCall.isCanceled())
      {
        this.refreshCall.cancel();
      }
    }
    catch (Exception e)
    {
      // Do nothing
    }

    this.refreshCall = ApiClient.fetchSettings(new ValueCallback<ApiResult<ReaderConfig>>()
    {
      @Override
      public void onValue(ApiResult<ReaderConfig> result)
      {
        // Cleared before anything else, so isRefreshing is already false while observers run.
        refreshCall = null;

        if (result != null && result.isSuccess())
        {
          settings = result.getResult();
          // Dropping the defaults means getSettings(true) now returns the fetched settings.
          defaultSettings = null;

          // Update the ui
          setChanged();
          notifyObservers(new SettingsEvent(1, settings));
          // The JSON is built before the force-logout flag is cleared below, so the saved copy
          // keeps the fetched flag value.
          preferences.edit().putString("previous_successful_settings", DeviceUtils.toJson(settings)).apply();

          if (settings.isForceLogout())
          {
            // The logout below happens only for a User login; for a guest session the flag is
            // simply cleared.
            settings.setForceLogout(false);

            if (LoginManager.getInstance().isLoggedIn(Credentials.AccountType.User))
            {
              // logout leads to a guest login whose LoginEvent reaches update, which starts
              // another refresh.
              LoginManager.getInstance().logout();

              String message = settings.getLogoutMessage();
              if (message != null)
              {
                BaseActivity activity = MainApplication.getCurrentActivity();
                if (activity != null)
                {
                  activity.showAlert(null, message);
                }
              }
            }
          }
        }
        else if (settings == null)
        {
          // Reached only when the fetch failed and no settings are loaded yet. Observers receive a
          // type 2 event with whatever the saved copy yields, even null. When settings already
          // exist, a failure changes nothing.
          settings = DeviceUtils.fromJson(preferences.getString("previous_successful_settings", null), ReaderConfig.class);

          setChanged();
          notifyObservers(new SettingsEvent(2, settings));
        }
      }
    });
  }

  /**
   * Receives notifications from every Observable it is registered with, but acts only on
   * LoginEvent payloads.
   */
  @Override
  public void update(Observable observable, Object data)
  {
    // Type 3 is a failed login; any other login event reloads the settings
    if (data instanceof LoginEvent && ((LoginEvent)data).getType() != 3)
    {
      this.refresh();
    }
  }
}
