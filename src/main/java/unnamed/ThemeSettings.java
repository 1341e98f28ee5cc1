/*
 * Holds theme colours and the drop-shadow flag as read by Gson, and normalises each colour when it
 * is read. The getters fill in defaults for a missing primary colour, secondary colour and shadow
 * flag, add a missing '#', and expand three-digit shorthand to six digits. The normalised value is
 * written back to the field, so later calls return it unchanged.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class ThemeSettings
{
  private final static String DEFAULT_PRIMARY_COLOR = "#339FAF";
  private final static String DEFAULT_SECONDARY_COLOR = "#747474";
  private final static boolean DEFAULT_DROPSHADOW = true;

  @Expose
  @SerializedName("primary_color")
  private String mPrimaryColor;

  @Expose
  @SerializedName("secondary_color")
  private String mSecondaryColor;

  @Expose
  @SerializedName("danger_color")
  private String mDangerColor;

  @Expose
  @SerializedName("dropshadow")
  private Boolean mDropShadow;

  public ThemeSettings()
  {
  }

  public String getPrimaryColor()
  {
    if (DeviceUtils.isEmpty(this.mPrimaryColor))
    {
      this.mPrimaryColor = DEFAULT_PRIMARY_COLOR;
    }

    // charAt(0) cannot throw here, because an empty value was replaced by the default above.
    if (this.mPrimaryColor.charAt(0) != '#')
    {
      this.mPrimaryColor = '#' + this.mPrimaryColor;
    }

    // Length 4 means '#' plus three digits. The %1$s%1$s pattern doubles each digit, so "#3AF"
    // becomes "#33AAFF". Any other length passes through unchanged.
    if (this.mPrimaryColor.length() == 4)
    {
      this.mPrimaryColor = String.format(Locale.UK, "#%1$s%1$s%2$s%2$s%3$s%3$s", this.mPrimaryColor.charAt(1), this.mPrimaryColor.charAt(2), this.mPrimaryColor.charAt(3));
    }

    return this.mPrimaryColor;
  }

  public String getSecondaryColor()
  {
    if (DeviceUtils.isEmpty(this.mSecondaryColor))
    {
      this.mSecondaryColor = DEFAULT_SECONDARY_COLOR;
    }

    // Same steps as for the primary colour; for example, "747474" without a '#' becomes "#747474".
    if (this.mSecondaryColor.charAt(0) != '#')
    {
      this.mSecondaryColor = '#' + this.mSecondaryColor;
    }

    if (this.mSecondaryColor.length() == 4)
    {
      this.mSecondaryColor = String.format(Locale.UK, "#%1$s%1$s%2$s%2$s%3$s%3$s", this.mSecondaryColor.charAt(1), this.mSecondaryColor.charAt(2), this.mSecondaryColor.charAt(3));
    }

    return this.mSecondaryColor;
  }

  public String getDangerColor()
  {
    // Unlike the other colours, there is no default: an absent value returns null and leaves the
    // field untouched.
    if (DeviceUtils.isEmpty(this.mDangerColor))
    {
      return null;
    }
    else
    {
      if (this.mDangerColor.charAt(0) != '#')
      {
        this.mDangerColor = '#' + this.mDangerColor;
      }

      if (this.mDangerColor.length() == 4)
      {
        this.mDangerColor = String.format(Locale.UK, "#%1$s%1$s%2$s%2$s%3$s%3$s", this.mDangerColor.charAt(1), this.mDangerColor.charAt(2), this.mDangerColor.charAt(3));
      }
    }

    return this.mDangerColor;
  }

  public boolean isDropShadow()
  {
    if (this.mDropShadow == null)
    {
      this.mDropShadow = DEFAULT_DROPSHADOW;
    }

    return this.mDropShadow;
  }
}
