package unnamed;

/**
 * SettingsEvent - Optional information passed to observers.
 * Type 1: settings freshly loaded from the server, 2: previously stored settings.
 */
public class SettingsEvent
{
  private int type;
  private ReaderConfig settings;

  public SettingsEvent(int type, ReaderConfig settings)
  {
    this.type = type;
    this.settings = settings;
  }

  public int getType()
  {
    return this.type;
  }

  public ReaderConfig getSettings()
  {
    return this.settings;
  }
}
