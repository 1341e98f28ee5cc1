package unnamed;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The store (panels, banner, buttons, categories) for the current user. Each good load from the
 * server is kept in the preferences, with the user it was for, so that a failed load can fall back
 * on it. Observers get ContentEvents on the main thread; a new login of another user clears the
 * store and loads it again.
 */
public class CategoryStore extends Observable implements Observer
{
  private static final String KEY_STORE = "category_store";
  private static final String KEY_STORE_USER = "category_store_user";
  private static CategoryStore sInstance = null;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Runnable> loadedRunnables = new ArrayList<>();
  private StoreObject storeObject;
  /** The user the store in memory was loaded for. */
  private String storeUser;
  /** Counts the loads started; only the latest one's result is used. */
  private int loadCount;

  private CategoryStore()
  {
    LoginManager.getInstance().addObserver(this);
  }

  public static synchronized CategoryStore getInstance()
  {
    if (sInstance == null)
    {
      sInstance = new CategoryStore();
    }
    return sInstance;
  }

  public StoreObject getStoreObject()
  {
    return this.storeObject;
  }

  public Category getCategory(String id)
  {
    if (this.storeObject != null && this.storeObject.getCategories() != null)
    {
      for (Category category : this.storeObject.getCategories())
      {
        if (TextUtils.equals(category.getId(), id))
        {
          return category;
        }
      }
    }
    return null;
  }

  /** Runs the runnable now when a store is loaded, else once the next load brings one. */
  public void whenLoaded(Runnable runnable)
  {
    if (this.storeObject != null)
    {
      runnable.run();
    }
    else
    {
      this.loadedRunnables.add(runnable);
    }
  }

  /** Shows the kept copy at once when nothing is loaded yet, then loads from the server. */
  public void reload()
  {
    if (this.storeObject == null)
    {
      this.showKeptCopy();
    }
    this.refresh();
  }

  /** Loads the store from the server; a failure falls back on the kept copy when nothing is loaded. */
  public void refresh()
  {
    final int load = ++this.loadCount;
    final String user = currentUserId();
    ApiClient.fetchStore(new ValueCallback<String>()
    {
      @Override
      public void onValue(String json)
      {
        if (load != loadCount)
        {
          return;
        }
        StoreObject store = null;
        try
        {
          store = json == null ? null : DeviceUtils.fromJson(json, StoreObject.class);
        }
        catch (Exception e)
        {
          Logger.error(e);
        }
        if (store != null)
        {
          SettingsManager.getInstance().getPreferences().edit()
            .putString(KEY_STORE, json).putString(KEY_STORE_USER, user).apply();
          setStore(1, store, user);
        }
        else if (storeObject != null || !showKeptCopy())
        {
          notifyContent(2);
        }
      }
    });
  }

  /** Shows the copy kept for the current user, if there is one. */
  private boolean showKeptCopy()
  {
    SharedPreferences preferences = SettingsManager.getInstance().getPreferences();
    String user = currentUserId();
    if (user == null || !user.equals(preferences.getString(KEY_STORE_USER, null)))
    {
      return false;
    }
    StoreObject store = null;
    try
    {
      store = DeviceUtils.fromJson(preferences.getString(KEY_STORE, null), StoreObject.class);
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
    if (store == null)
    {
      return false;
    }
    this.setStore(4, store, user);
    return true;
  }

  private void setStore(int type, StoreObject store, String user)
  {
    this.storeObject = store;
    this.storeUser = user;
    this.notifyContent(type);
    List<Runnable> runnables = new ArrayList<>(this.loadedRunnables);
    this.loadedRunnables.clear();
    for (Runnable runnable : runnables)
    {
      runnable.run();
    }
  }

  private void notifyContent(int type)
  {
    this.setChanged();
    this.notifyObservers(new ContentEvent(type, this.storeObject));
  }

  private static String currentUserId()
  {
    Credentials user = LoginManager.getInstance().getCurrentUser();
    return user == null ? null : user.getUserId();
  }

  /** A login (type 1 or 2) of another user than the store's clears the store; any login reloads it. */
  @Override
  public void update(Observable observable, Object data)
  {
    if (data instanceof LoginEvent && ((LoginEvent)data).getType() != 3)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          if (storeObject != null && !TextUtils.equals(storeUser, currentUserId()))
          {
            storeObject = null;
            storeUser = null;
            notifyContent(3);
          }
          refresh();
        }
      });
    }
  }
}
