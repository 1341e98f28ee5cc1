/*
 * Extends ReaderActivity with a launch intent builder, main-thread dispatch of the article menu
 * and view-change notification. onCreate reads the intent extras before calling the parent
 * onCreate, so issueId and currentPage are set when the parent builds the reader fragment, and it
 * sets the reader layout only after the parent returns. Each setContentView variant tells the
 * notifier that the views changed, passing this activity as the HasViews source.
 */
package com.valnomex.whitelabel.reader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.helsingborgsdagblad.R;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import unnamed.Hotspot;

public final class ReaderActivity_
  extends ReaderActivity
  implements HasViews
{

  /**
   * Holds this activity's view-change listeners; it is installed as the current notifier only
   * around the parent onCreate.
   */
  private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();



  public static Builder intentBuilder(Context context) {
    return new Builder(context);
  }

  /**
   * savedInstanceState is unused: the extras are read from the intent on every creation, including
   * recreation.
   */
  private void readExtras(Bundle savedInstanceState) {
    readIntentExtras();
  }

  @Override
  protected void showArticleMenu(final Hotspot hotspot, final int type) {
    // The menu is built and shown only on the main thread; a call from any other thread is posted
    // to it with no delay and an empty task id.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showArticleMenu(hotspot, type);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {

        @Override
        public void run() {
          ReaderActivity_.super.showArticleMenu(hotspot, type);
        }
      }, 0L);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This activity's notifier is current only during onCreate, then the previous one is restored.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
    // Must come before super.onCreate, which needs issueId and currentPage to build the reader
    // fragment.
    readExtras(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // This layout supplies root_container for the reader transaction that the parent scheduled.
    setContentView(R.layout.activity_reader);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    notifier.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    notifier.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    notifier.notifyViewChanged(this);
  }

  @Override
  public View findViewById(int id) {
    return super.findViewById(id);
  }

  public static class Builder
    extends ActivityIntentBuilder<Builder>
  {

    private Fragment fragment;
    private android.support.v4.app.Fragment supportFragment;

    public Builder(Context context) {
      super(context, ReaderActivity_.class);
    }



    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (supportFragment!= null) {
        supportFragment.startActivityForResult(intent, requestCode);
      } else {
        if (this.fragment!= null) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fragment.startActivityForResult(intent, requestCode, lastOptions);
          } else {
            fragment.startActivityForResult(intent, requestCode);
          }
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              context.startActivity(intent, lastOptions);
            } else {
              context.startActivity(intent);
            }
          }
        }
      }
      return new PostActivityStarter(context);
    }

  }

}
