package com.telvilix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll change to one listener through its own
 * OnScrollChangeListener interface.
 */
public class ObservableScrollView extends ScrollView
{
  private OnScrollChangeListener onScrollChangeListener;

 
  public interface OnScrollChangeListener
  {
    /**
     * Called when the scroll position of a view changes.
     * 
     * @param v
     *          The view whose scroll position has changed.
     * @param scrollX
     *          Current horizontal scroll origin.
     * @param scrollY
     *          Current vertical scroll origin.
     * @param oldScrollX
     *          Previous horizontal scroll origin.
     * @param oldScrollY
     *          Previous vertical scroll origin.
     */
    public void onScrollChange(ScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
  }

  public ObservableScrollView(Context context)
  {
    super(context);
  }

  public ObservableScrollView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt)
  {
    // The listener is told only after the default handling has run.
    super.onScrollChanged(l, t, oldl, oldt);

    if (onScrollChangeListener != null)
    {
      // l and t are the new horizontal and vertical origins. They are passed in the same order as
      // the interface parameters.
      onScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
    }
  }

  /**
   * Only one listener is held. A new one replaces the old, and null stops the callbacks.
   */
  public void setOnScrollChangeListener(
      OnScrollChangeListener onScrollChangeListener)
  {
    this.onScrollChangeListener = onScrollChangeListener;
  }

  public OnScrollChangeListener getOnScrollChangeListener()
  {
    return onScrollChangeListener;
  }
}
