package unnamed;

/**
 * LoginEvent - Optional information passed to observers.
 * Type 1: an existing login was replaced, 2: first login, 3: guest login failed.
 */
public final class LoginEvent
{
  private final int type;
  private final Credentials credentials;

  public LoginEvent(int type, Credentials credentials)
  {
    this.type = type;
    this.credentials = credentials;
  }

  public int getType()
  {
    return this.type;
  }

  public Credentials getCredentials()
  {
    return this.credentials;
  }
}
