/*
 * Holds which screen orientations are allowed, as read by Gson from the "landscape" and "portrait"
 * keys. A key missing from the JSON leaves its field null, and the getter then stores and returns
 * true.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrientationSettings
{
  private static final boolean DEFAULT_LANDSCAPE = true;
  private static final boolean DEFAULT_PORTRAIT = true;

  @SerializedName("landscape")
  @Expose
  private Boolean mLandscape;

  @SerializedName("portrait")
  @Expose
  private Boolean mPortrait;

  public OrientationSettings()
  {
  }

  public boolean isLandscape()
  {
    if (this.mLandscape == null)
    {
      this.mLandscape = DEFAULT_LANDSCAPE;
    }
    return this.mLandscape;
  }

  public boolean isPortrait()
  {
    if (this.mPortrait == null)
    {
      this.mPortrait = DEFAULT_PORTRAIT;
    }
    return this.mPortrait;
  }
}
