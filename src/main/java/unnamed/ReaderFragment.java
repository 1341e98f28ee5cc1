/*
 * Drives a page reader for one issue. bindIssue looks the issue up by issueId, observes it and
 * creates a PageIndex that converts the current page into portrait and landscape pager positions.
 * setupViews inflates the optional stubs that match the orientation and settings, groups the
 * issue's hotspots by page, and connects ReaderPagerAdapter, the ViewPager and the SeekBar, so
 * that paging, seeking and setCurrentPage all go through pageIndex. The first setup schedules a
 * bar toggle and an optional start-page web view; later setups only reapply the bar state.
 * Observer updates from the issue refresh the page count, download progress, hotspots and dynamic
 * content.
 */
package unnamed;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.reader.ReaderActivity;
import com.valnomex.whitelabel.reader.helpers.PageIndex;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ReaderFragment extends Fragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, Observer {

	private Issue issue;
	protected String issueId;
	protected int startPosition;

	/**
	 * Shared by the pager listener, the seek bar and setCurrentPage. It holds the current page and
	 * converts it to a portrait or landscape position depending on the portrait field.
	 */
	protected PageIndex pageIndex;
	protected Boolean initialized;
	protected boolean barsVisible = true;
	/**
	 * Set in setupViews from the configuration; it decides which PageIndex position the pager and
	 * the seek bar use.
	 */
	private boolean portrait;
	protected ViewPager viewPager;
	protected RelativeLayout topBar;
	protected LinearLayout bottomBar;
	protected SeekBar seekBar;
	protected ProgressBar progressBar;
	protected ViewStub dynamicContentStub;
	protected ViewStub hotspotStub;
	protected ViewStub shareStub;
	protected ViewStub tocStub;
	protected ViewStub portraitSliderStub;
	protected ViewStub landscapeSliderStub;
	/**
	 * Set during the first setupViews. While it stays true, later setups skip the scheduled bar
	 * toggle and the start-page web view.
	 */
	protected boolean firstLayoutDone;
	private View dynamicContentView;
	private View tocButton;
	private View hotspotButton;
	private View shareButton;
	private View sliderPreview; // portrait/landscape
	private SimpleDraweeView previewImage; // portrait
	private SimpleDraweeView previewImageLeft; // landscape
	private SimpleDraweeView previewImageRight; // landscape
	private TextView sliderText; // portrait/landscape
	private ReaderPagerAdapter pagerAdapter;
	/**
	 * Hotspots keyed by page number, each list sorted by Hotspot.OrderComparator; stays null until
	 * indexPages receives a non-empty list.
	 */
	private SparseArray<List<Hotspot>> pageGroups;
	
	protected void bindIssue() {
			
		issue = IssueManager.getInstance().getIssue(issueId);
		// An unknown issue id sends the reader back through the activity's back handling, and
		// issue stays null.
		if (issue == null) {
			goBack();
		} else {
			issue.addObserver(this);

			// Only create the page index if it isn't already set, e.g. when the activity is restored.
			if (pageIndex == null) {
				// The maximum is the zero-based last page, so an issue of 20 pages gives 19.
				pageIndex = new PageIndex(startPosition, issue.getPageCount() - 1);
			}
		}
	}
	
	public void setCurrentPage(int page) {
		// Without a pageIndex the pager is left alone, but analytics still receives the page.
		if (pageIndex != null) {
			pageIndex.setCurrent(page);
			if (viewPager != null) {
				
				// Select the item for the current orientation.
				viewPager.setCurrentItem(portrait ? pageIndex.getPortraitIndex() : pageIndex.getLandscapeIndex());
			}
		}
		GoogleAnalyticsManager.getInstance().setCurrentPage(page);
	}
	
	protected void indexPages(List<Hotspot> hotspots) {
		if (hotspots != null && !hotspots.isEmpty()) {
			// A fresh map replaces the old one, so hotspots from earlier calls are dropped; a null
			// or empty list keeps the previous grouping.
			pageGroups = new SparseArray<List<Hotspot>>();
			for (Hotspot hotspot : hotspots) {
				List<Hotspot> hotspotList = pageGroups.get(hotspot.getPage());
				if (hotspotList == null) {
					hotspotList = new ArrayList<Hotspot>();
				}
				hotspotList.add(hotspot);
				pageGroups.put(hotspot.getPage(), hotspotList);
			}
			for (int i=0;i<pageGroups.size(); i++) {
				int page = pageGroups.keyAt(i);
				List<Hotspot> hotspotList = pageGroups.get(page);
				if (hotspotList != null) {
					Collections.sort(hotspotList, new Hotspot.OrderComparator());
				}
				
				// Check if the current hotspot affects any of the mounted articles
				// If this is the case, reset the page.
				int currentPage = pageIndex.getCurrent();
				// currentPage is reread on every iteration, so the pre-increment only makes the
				// third test page == current + 1. With current 5, pages 4, 5 and 6 trigger
				// resetPage(3), resetPage(4) and resetPage(5), since the adapter position is page
				// minus one.
				if (pagerAdapter != null && (page == currentPage || page == currentPage-1 || page == ++currentPage)) {
					pagerAdapter.resetPage(page-1);
				}
			}
		}
	}
	
	protected void setBarsVisible(final boolean visible, boolean animate) {
		// Hiding the bars also fades out an open slider preview.
		if (!visible) { 
			hideSlider();
		}
		// Without animation the end state is set directly: when hidden, the top bar moves up by
		// its own height, the bottom bar moves down by its own height, and the toc button is
		// turned 180 degrees.
		if (!animate) {
			if (tocButton != null) {
				tocButton.setPivotX(tocButton.getWidth()/2);
				tocButton.setPivotY(tocButton.getHeight()/2);
				tocButton.setRotation(visible ? 0 : 180);
			}
			if (topBar != null) {
				float offsetY = -topBar.getHeight();
				topBar.setTranslationY(visible ? 0 : offsetY);
				DeviceUtils.setVisible(topBar, visible);
			}
			if (bottomBar != null) {
				float offsetY = bottomBar.getHeight();
				bottomBar.setTranslationY(visible ? 0 : offsetY);
				DeviceUtils.setVisible(bottomBar, visible);
			}
		} else {	
			
			// The rotation starts from the angle of the previous state, because barsVisible is
			// updated only at the end, and it turns a further 180 degrees.
			final float tocToStartValue = barsVisible ? 0 : 180;
			final float tocToEndValue = tocToStartValue + 180;
			final BaseInterpolator fadeInterpolator = visible ? new AccelerateInterpolator() : new DecelerateInterpolator();
			final int duration = 250;
			
			if (tocButton != null) {
				// The toc button stays disabled until its rotation ends, which blocks repeat taps
				// during the turn.
				tocButton.setEnabled(false);
				RotateAnimation rotation = new RotateAnimation(
						tocToStartValue, tocToEndValue, tocButton.getWidth()/2, tocButton.getHeight()/2);
				rotation.setDuration(duration);
				// fillAfter keeps the end offset drawn after the animation, because a view
				// animation does not change the view's own translation.
				rotation.setFillAfter(true);
				rotation.setInterpolator(fadeInterpolator);
				rotation.setAnimationListener(new AnimationEndListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						tocButton.setEnabled(true);
					}
				});
				tocButton.startAnimation(rotation);
			}
			if (topBar != null) {
				// Showing slides the top bar in from one bar height above; hiding slides it up by
				// the same amount.
				final float topBarStartOffset = visible ? -topBar.getHeight() : 0;
				final float topBarEndOffset = visible ? 0 : -topBar.getHeight();
				TranslateAnimation translation = new TranslateAnimation(0f, 0f, topBarStartOffset, topBarEndOffset);
				translation.setDuration(duration);
				translation.setFillAfter(true);
				translation.setInterpolator(fadeInterpolator);
				translation.setAnimationListener(new AnimationEndListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Visibility changes when the slide starts, so a bar that is being shown
						// is visible while it slides in.
						DeviceUtils.setVisible(topBar, visible);
					}
				});
				topBar.startAnimation(translation);
			}
			if (bottomBar != null) {
				final float bottomBarStartOffset = visible ? bottomBar.getHeight() : 0;
				final float bottomBarEndOffset = visible ? 0 : bottomBar.getHeight();
				TranslateAnimation translation = new TranslateAnimation(0f, 0f, bottomBarStartOffset, bottomBarEndOffset);
				translation.setDuration(duration);
				translation.setFillAfter(true);
				translation.setInterpolator(fadeInterpolator);
				translation.setAnimationListener(new AnimationEndListener() {					
					@Override
					public void onAnimationStart(Animation animation) {
						DeviceUtils.setVisible(bottomBar, visible);
					}
				});
				bottomBar.startAnimation(translation);
			}
		}
		// Recorded only after the animations start, because they read the previous value for their
		// start positions.
		barsVisible = visible;
	}
	
	public List<Hotspot> getPageGroup(int page) {
		// Null when no hotspots have been indexed or when the page has none.
		return pageGroups == null ? null : pageGroups.get(page);
	}
	
	protected void setupViews() {
		
		// Each call inflates only the slider stub for the current orientation: portrait has one
		// preview image and landscape has two, so the image fields of the other orientation stay
		// null.
		portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		
		if (portrait) {
			sliderPreview = portraitSliderStub.inflate();
			previewImage = (SimpleDraweeView) sliderPreview.findViewById(R.id.slider_preview_image);
			sliderText = (TextView) sliderPreview.findViewById(R.id.slider_textView);
		} else {
			sliderPreview = landscapeSliderStub.inflate();
			previewImageLeft = (SimpleDraweeView) sliderPreview.findViewById(R.id.slider_preview_image_left);
			previewImageRight = (SimpleDraweeView) sliderPreview.findViewById(R.id.slider_preview_image_right);
			sliderText = (TextView) sliderPreview.findViewById(R.id.slider_textView);
		}
		
		// Conditional setup
		ReaderConfig config = SettingsManager.getInstance().getSettings(true);
		if (config != null) {
			// The null checks on the button fields keep each stub from being inflated twice on a
			// later setup, since a ViewStub can be inflated only once.
			if (config.isTocEnabled() && tocButton == null && tocStub != null) {
				tocButton = tocStub.inflate();
				tocButton.setOnClickListener(this);
				
				// Tweak padding
				int padding = (int) getResources().getDimension(R.dimen.reader_button_size);
				topBar.setPadding(0, 0, padding, 0);
			}
			if (config.isHotspotEnabled() && hotspotButton == null && hotspotStub != null) {
				hotspotButton = hotspotStub.inflate();
				hotspotButton.setOnClickListener(this);
				hotspotButton.setSelected(true);
			}
			
			// The share button appears only when the issue has a non-empty share URL; its article
			// and page tags are set to null, leaving only the URL tag.
			final String shareUrl = issue.getShareUrl();
			
			if (!TextUtils.isEmpty(shareUrl) && shareButton == null && shareStub != null) {
				shareButton = shareStub.inflate();
				shareButton.setOnClickListener(this);
				
				// Set url
				shareButton.setTag(R.id.share_url, shareUrl);
				shareButton.setTag(R.id.share_article_id, null);
				shareButton.setTag(R.id.share_page, null);
				
				// Tweak alignment
				if (hotspotButton == null) {
					ViewGroup.LayoutParams params = shareButton.getLayoutParams();
					if (params instanceof RelativeLayout.LayoutParams) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.ALIGN_PARENT_END);
						} else {
							((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						}
					} else {
						Logger.error("Oi! The fragment_reader.xml has changed and the shareButton is no longer located in a RelativeLayout!");
					}
				}
			}
		}
		
		// indexPages runs before the new adapter is assigned, so any page resets it triggers go to
		// the adapter from an earlier setup, or to none on the first setup.
		showDynamicContent();
		indexPages(issue.getHotspots());
		
		if (seekBar != null) {
			seekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		}
		
		pagerAdapter = new ReaderPagerAdapter(this, issue, portrait);
		// Pager positions reported by the adapter are written into the index for the current
		// orientation, and the resulting page is then passed to the issue, the seek bar and
		// analytics.
		pagerAdapter.setPageListener(new ValueCallback<Integer>() {

			@Override
			public void onValue(Integer value) {
				if (pageIndex != null) {
					if (portrait)
						pageIndex.setPortraitIndex(value);
					else
						pageIndex.setLandscapeIndex(value);
					issue.setCurrentPage(pageIndex.getCurrent());
				}
				if (seekBar != null) {
					seekBar.setProgress(value);
				}
				GoogleAnalyticsManager.getInstance().setCurrentPage(pageIndex.getCurrent());
			}});
		// Turning off saving stops the ViewPager from restoring its own position; the position
		// comes from pageIndex instead.
		viewPager.setSaveEnabled(false);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(pagerAdapter);

		seekBar.setOnSeekBarChangeListener(this);
		// The seek bar's range and progress are orientation positions, not page numbers, the same
		// values the page listener writes into it.
		seekBar.setMax((portrait ? pageIndex.getPortraitMax() : pageIndex.getLandscapeMax()));
		seekBar.setProgress(portrait ? pageIndex.getPortraitIndex() : pageIndex.getLandscapeIndex());
		// Moves the pager to the index's current page; 1 is used only when there is no index.
		setCurrentPage(pageIndex == null ? 1 : pageIndex.getCurrent());
		
		if (!firstLayoutDone) {
			firstLayoutDone = true;
	
			// When no intro is shown, the bars are toggled once, 500 ms after the first layout
			// pass. The listener removes itself, so it reacts only to that pass.
			boolean showIntro = config != null && config.isShowIntro();
			if (!showIntro) {
				
				// Toggle the visibility of the bars once the layout is done
				final View view = getView();
				if (view != null) {
					view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {						
						@Override
						public void onGlobalLayout() {
							// removeOnGlobalLayoutListener exists from API 16; older versions use
							// the earlier method name.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								view.getViewTreeObserver().removeOnGlobalLayoutListener (this);
							} else {
								view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}

							new Handler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									setBarsVisible(!barsVisible, true);
								}
							}, 500);
						}
					});
				}
			}
			
			if (issue != null) {
				List<DynamicContent> contents = issue.getDynamicContents();
				if (contents != null && !contents.isEmpty()) {
					for (DynamicContent content : contents) {
						final String url = content.getUrl();
						// Only the first "startpage" entry with a non-empty URL that matches the
						// web URL pattern is opened; the break ends the search there.
						if (content.getType().equals("startpage") && !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()){
							new Handler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									
									try {
										// Any web fragment already on the back stack is popped
										// first, so this adds only one.
										getFragmentManager().popBackStack(WebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
										WebFragment fragment = ExternalWebFragment.newBuilder().setUrl(url).setShareButtonDisabled(true).build();
										getFragmentManager().beginTransaction()
															.setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
															.add(R.id.root_container, fragment, WebFragment.class.getSimpleName())
															.addToBackStack(WebFragment.class.getSimpleName())
															.commit();
									} catch (Exception e) {
										// Failures in the delayed transaction, such as committing
										// after the activity state is saved, are logged and
										// otherwise ignored.
										Logger.warn(e);
									}
								}
							}, 500);
							break;
						}
					}
				}
			}
		} else {
			// On later setups the bars are animated back into their recorded state.
			setBarsVisible(barsVisible, true);
		}
	}
	
	public boolean isSinglePageMode() {
		return false;
	}

	public void goToPreviousPage() {	
		setCurrentPage(pageIndex.getCurrent()-1);
	}

	public void goToNextPage() {
		setCurrentPage(pageIndex.getCurrent()+1);
	}

	public void toggleBars() {
		setBarsVisible(!barsVisible, true);
	}

	/** Asked by ReaderActivity before it finishes: consumes the press only to close an open slider preview. */
	public boolean handleBack() {
		if (sliderPreview == null || sliderPreview.getVisibility() != View.VISIBLE) {
			return false;
		}
		hideSlider();
		return true;
	}

	public void goBack() {
		ReaderActivity activity = (ReaderActivity) getActivity();
		if (activity != null) {
			activity.onBackPressed();
		}
	}

	protected void showSlider() {
		if (sliderPreview != null && sliderPreview.getVisibility() != View.VISIBLE) {
			AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setDuration(250);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setFillAfter(true);
			fadeIn.setAnimationListener(new AnimationEndListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// The slider is made visible when the fade-in starts, so the fade-in is drawn.
					sliderPreview.setVisibility(View.VISIBLE);
				}
				
			});
			sliderPreview.startAnimation(fadeIn);
		}
	}
	
	protected void hideSlider() {
		if (sliderPreview != null && sliderPreview.getVisibility() == View.VISIBLE) {
			// Fades out from the current alpha. INVISIBLE is set only at the end, so until then
			// showSlider and handleBack still treat the slider as open.
			AlphaAnimation fadeOut = new AlphaAnimation(sliderPreview.getAlpha(), 0.0f);
			fadeOut.setDuration(250);
			fadeOut.setInterpolator(new AccelerateInterpolator());
			fadeOut.setFillAfter(true);
			fadeOut.setAnimationListener(new AnimationEndListener() {
				
				@Override
				public void onAnimationEnd(Animation animation) {
					sliderPreview.setVisibility(View.INVISIBLE);
				}
				
			});
			sliderPreview.startAnimation(fadeOut);
		}
	}
	
	protected void updateProgress() {
		if (progressBar != null) {
			if (issue != null && issue.isDownloading()) {
				// The maximum is three units per page, so 10 pages give a bar range of 30 against
				// which issue.getProgress() is shown.
				progressBar.setMax(issue.getPageCount() * 3);
				progressBar.setProgress(issue.getProgress());
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}
	
	protected void showDynamicContent() {
		if (issue != null && issue.getArticles() != null && !issue.getArticles().isEmpty()) {
			GoogleAnalyticsManager.getInstance().setPageTitles(issue.getArticles());
			// The stub is inflated at most once, and only while the issue has articles; nothing
			// here removes the view later.
			if (dynamicContentView == null && dynamicContentStub != null) {
				dynamicContentView = dynamicContentStub.inflate();
				dynamicContentView.setOnClickListener(this);
			}
		}
	}
	
	public int getCurrentPage() {
		// Returns the portrait position whatever the current orientation, and 0 when there is no
		// index.
		return pageIndex == null ? 0 : pageIndex.getPortraitIndex(); 
	}
	
	@Override
	public void onClick(View v) {
		FragmentManager manager;
		switch (v.getId()) {
			case R.id.toggle_button: toggleBars(); break;
			case R.id.toc_button: 
				manager = getFragmentManager();
				// Any table-of-contents fragment already present is popped first, so at most one
				// is on the back stack.
				manager.popBackStackImmediate(TocListFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				TocListFragment tocListFragment = TocFragment.newBuilder().setIssueId(issueId).build();
				manager.beginTransaction()
					   .setCustomAnimations(R.anim.enter_from_bottom, 0, 0, R.anim.exit_to_bottom)
					   .add(R.id.root_container, tocListFragment, TocListFragment.class.getSimpleName())
					   .addToBackStack(TocListFragment.class.getSimpleName())
					   .commit();
				break;
			case R.id.hotspot_button:
				if (pagerAdapter != null) {
					// The hotspot button's selected state serves as the zoom flag passed to the
					// adapter; it starts selected when inflated.
					v.setSelected(!v.isSelected());
					pagerAdapter.setZoomEnabled(v.isSelected());
				}
				break;
			case R.id.share_button: 
				final FragmentActivity activity = getActivity();
				if (activity instanceof ReaderActivity) {
					((ReaderActivity)activity).onShareButton(v); 
				}
				break;
 		}
	}	
	
	@Override
	public void onDestroy() {
		if (issue != null) {
			// Removing the observer stops the issue from calling update on a destroyed fragment.
			issue.deleteObserver(this);
		}
		super.onDestroy();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		try {
			// The preview appears only for user drags and only when slider preview is enabled; any
			// exception is logged, not rethrown.
			if (seekBar != null && fromUser && SettingsManager.getInstance().getSettings(true).isSliderPreview()) {
				showSlider();
				if (portrait) {
					if (sliderText != null) {
						// Portrait shows the one-based page number, so progress 4 shows "5", and
						// loads the image of zero-based page 4.
						sliderText.setText(String.valueOf(seekBar.getProgress() + 1));
					}
					if (issue != null) {
						Page page = issue.getPage(seekBar.getProgress());
						if (page != null && !TextUtils.isEmpty(page.getImagePath())) {
							previewImage.setImageURI(Uri.fromFile(new File(page.getImagePath())));
						}						
					}
				} else {

					if (sliderText != null) {
						int index = (seekBar.getProgress() * 2);
						int left = index+1;
						int right = index+2;
						// Progress p shows pages 2p and 2p+1. Left is blank for p = 0, and right
						// is blank once 2p+1 is past the page count. With 20 pages, p = 0 gives "
						// - 1" and p = 3 gives "6 - 7". With 8 pages, p = 4 gives "8 - ".
						left = (left > 1) ? (index)	: 0; // seekBar.getProgress() != 0
						right = (right <= issue.getPageCount() + 1) ? index+1 : 0;
						String leftTitle = (left > 0) ? String.valueOf(left) : " ";
						String rightTitle = (right > 0) ? String.valueOf(right) : " ";
						sliderText.setText(String.format("%s - %s", leftTitle, rightTitle));
					}
					if (issue != null) {
						// As in portrait, getPage takes zero-based indexes, so p = 3 loads indexes
						// 5 and 6, the pages labelled 6 and 7. For p = 0 the left lookup asks for
						// index -1, and an image is set only if a page comes back.
						int index = (seekBar.getProgress()*2);
						int left = index;
						int right = index+1;

						Page page;
						page = issue.getPage(left-1);
						if (page != null && !TextUtils.isEmpty(page.getImagePath())) {
							previewImageLeft.setImageURI(Uri.fromFile(new File(page.getImagePath())));
						}

						page = issue.getPage(right-1);
						if (page != null && !TextUtils.isEmpty(page.getImagePath())) {
							previewImageRight.setImageURI(Uri.fromFile(new File(page.getImagePath())));
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {	
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (portrait) {
			// The released position is stored as an orientation position, and setCurrentPage then
			// moves the pager to the matching page.
			pageIndex.setPortraitIndex(seekBar.getProgress());
		} else {
			pageIndex.setLandscapeIndex(seekBar.getProgress());
		}
		setCurrentPage(pageIndex.getCurrent());
		hideSlider();
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof IssueUpdate) {
			IssueUpdate issueUpdate = (IssueUpdate) data;
			Issue updatedIssue = issueUpdate.getIssue();
			// Updates for other issues are ignored; for this issue the received object replaces
			// the one held.
			if (issueId.equals(updatedIssue.getId())) {
				issue = updatedIssue;
				
				// Update page count, but keep current page
				pageIndex.setMaxPage(issue.getPageCount()-1);
				
				// Thumbnail updates skip this step; other updates that carry a page index pass it
				// to the adapter's setPreviousPageActive.
				if (issueUpdate.getType() != IssueUpdate.Type.Thumbnail) {
					Integer index = issueUpdate.getPageIndex();
					if (index != null) {
						pagerAdapter.setPreviousPageActive(index);
					}
				}
				updateProgress();
			}
		} 
		else if (data instanceof ArticleEvent) {
			ArticleEvent articleEvent = (ArticleEvent) data;
			// A hotspot event for this issue regroups hotspots from the event's list only,
			// replacing the earlier grouping.
			if (articleEvent.getIssueId().equals(issueId) && articleEvent.getHotspots() != null) {
				indexPages(articleEvent.getHotspots());
			}
		}
		else if (data instanceof ArticleRemovedEvent) {
			ArticleRemovedEvent removedEvent = (ArticleRemovedEvent) data;
			if (removedEvent.getIssueId().equals(issueId)) {
				// After an article is removed only the dynamic content step runs again; a view
				// that is already inflated stays in place.
				showDynamicContent();
			}
		}
	}
}
