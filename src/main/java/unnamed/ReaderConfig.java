/*
 * Gson fills the exposed fields by their serialized names and leaves a field null when the JSON
 * lacks it. The getters turn null into a default: for booleans that is false, except for the TOC,
 * hotspots and slider preview, which default to true. getTheme, getOrientationSettings and
 * getNumberOfGroups write their default into the field on first call and return that same value
 * afterwards.
 */
package unnamed;

import android.graphics.Color;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The app's settings as the server sends them (SettingsManager keeps the last good copy as JSON).
 * Every getter falls back to a default when the server leaves the field out, so
 * {@code new ReaderConfig()} is the default configuration.
 */
public class ReaderConfig
{
  /**
   * Used by getNumberOfGroups when the server sends no number_of_groups.
   */
  private static final int DEFAULT_NUMBER_OF_GROUPS = 1;

  @Expose
  @SerializedName("theme")
  private ThemeSettings mTheme;

  @Expose
  @SerializedName("orientation")
  private OrientationSettings mOrientationSettings;

  /** The tint of the toolbar's account button for logged-in users, as "#RRGGBB". */
  @Expose
  @SerializedName("toolbar_color")
  private String mToolbarColor;

  /**
   * The flags are Boolean objects so a missing key (null) differs from false, and each getter
   * picks its own default.
   */
  @Expose
  @SerializedName("login_prompt")
  private Boolean mLoginPromptEnabled;

  @Expose
  @SerializedName("cover_preview_disabled")
  private Boolean mCoverPreviewDisabled;

  @Expose
  @SerializedName("cover_only_mode")
  private Boolean mCoverOnlyMode;

  @Expose
  @SerializedName("delete_button_text")
  private String mDeleteButtonText;

  @Expose
  @SerializedName("delete_dialog_title")
  private String mDeleteDialogTitle;

  @Expose
  @SerializedName("delete_dialog_message")
  private String mDeleteDialogMessage;

  @Expose
  @SerializedName("toc_enabled")
  private Boolean mTocEnabled;

  @Expose
  @SerializedName("hotspot_enabled")
  private Boolean mHotspotEnabled;

  @Expose
  @SerializedName("show_intro")
  private Boolean mShowIntro;

  @Expose
  @SerializedName("slider_preview")
  private Boolean mSliderPreview;

  /** Rows of issues each category shows on the store page. */
  @Expose
  @SerializedName("number_of_groups")
  private Integer mNumberOfGroups;

  @Expose
  @SerializedName("force_logout")
  private Boolean mForceLogout;

  @Expose
  @SerializedName("logout_message")
  private String mLogoutMessage;

  @Expose
  @SerializedName("app_tracker_id")
  private String mAppTrackerId;

  @Expose
  @SerializedName("global_tracker_id")
  private String mGlobalTrackerId;

  public ReaderConfig()
  {
  }

  public ThemeSettings getTheme()
  {
    // Created once and kept, so later callers share the same default ThemeSettings.
    if (this.mTheme == null)
    {
      this.mTheme = new ThemeSettings();
    }
    return this.mTheme;
  }

  public OrientationSettings getOrientationSettings()
  {
    if (this.mOrientationSettings == null)
    {
      this.mOrientationSettings = new OrientationSettings();
    }
    return this.mOrientationSettings;
  }

  /**
   * White (which leaves a tinted drawable unchanged) when the colour is missing or unreadable.
   */
  public int getToolbarColor()
  {
    if (DeviceUtils.isEmpty(this.mToolbarColor))
    {
      return Color.WHITE;
    }
    try
    {
      // A value without the leading hash gets one: "1A2B3C" becomes "#1A2B3C". Color.parseColor
      // throws IllegalArgumentException for text it cannot read, such as "#12", which the catch
      // turns into white.
      return Color.parseColor(this.mToolbarColor.charAt(0) == '#' ? this.mToolbarColor : '#' + this.mToolbarColor);
    }
    catch (IllegalArgumentException e)
    {
      return Color.WHITE;
    }
  }

  public boolean isLoginPromptEnabled()
  {
    // Null, meaning the key was absent, reads as false.
    return this.mLoginPromptEnabled != null && this.mLoginPromptEnabled;
  }

  public boolean isCoverPreviewDisabled()
  {
    return this.mCoverPreviewDisabled != null && this.mCoverPreviewDisabled;
  }

  public boolean isCoverOnlyMode()
  {
    return this.mCoverOnlyMode != null && this.mCoverOnlyMode;
  }

  /** Null or empty means the built-in text. */
  public String getDeleteButtonText()
  {
    return this.mDeleteButtonText;
  }

  public String getDeleteDialogTitle()
  {
    return this.mDeleteDialogTitle;
  }

  public String getDeleteDialogMessage()
  {
    return this.mDeleteDialogMessage;
  }

  public boolean isTocEnabled()
  {
    // Here absence reads as true: the TOC stays on unless the server sends false.
    return this.mTocEnabled == null || this.mTocEnabled;
  }

  public boolean isHotspotEnabled()
  {
    return this.mHotspotEnabled == null || this.mHotspotEnabled;
  }

  public boolean isShowIntro()
  {
    return this.mShowIntro != null && this.mShowIntro;
  }

  public boolean isSliderPreview()
  {
    // Slider preview too is on unless sent as false.
    return this.mSliderPreview == null || this.mSliderPreview;
  }

  public int getNumberOfGroups()
  {
    if (this.mNumberOfGroups == null)
    {
      // Stored so the value stays fixed for later calls; with no key, the store page shows one row
      // per category.
      this.mNumberOfGroups = DEFAULT_NUMBER_OF_GROUPS;
    }
    return this.mNumberOfGroups;
  }

  public boolean isForceLogout()
  {
    return this.mForceLogout != null && this.mForceLogout;
  }

  public void setForceLogout(boolean forceLogout)
  {
    // The only setter; once set, isForceLogout answers this value instead of the server's.
    this.mForceLogout = forceLogout;
  }

  public String getLogoutMessage()
  {
    return this.mLogoutMessage;
  }

  public String getAppTrackerId()
  {
    return this.mAppTrackerId;
  }

  public String getGlobalTrackerId()
  {
    return this.mGlobalTrackerId;
  }
}
