package unnamed;

import com.valnomex.whitelabel.managers.store.model.StoreObject;

/**
 * ContentEvent - Optional information passed to CategoryStore's observers.
 * Type 1: the store came fresh from the server, 2: loading failed and nothing changed,
 * 3: the store was cleared (a different user logged in), 4: the store was read from the copy kept
 * from the last good load.
 */
public class ContentEvent
{
  private final int type;
  private final StoreObject storeObject;

  public ContentEvent(int type, StoreObject storeObject)
  {
    this.type = type;
    this.storeObject = storeObject;
  }

  public int getType()
  {
    return this.type;
  }

  public StoreObject getStoreObject()
  {
    return this.storeObject;
  }
}
