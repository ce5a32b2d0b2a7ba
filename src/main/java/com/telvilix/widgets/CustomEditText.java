package com.telvilix.widgets;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * The standard TextInputEditText widget, but it clears its focus when the back
 * key is pressed while the keyboard is shown.
 * 
 */
public class CustomEditText extends TextInputEditText
{
  public CustomEditText(Context context)
  {
    super(context);
  }
  
  public CustomEditText(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }
  
  /**
   * Runs before the keyboard sees the key, on both the down and the up event of back. The super
   * result is returned, so the key is still passed on and the keyboard still closes.
   */
  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      clearFocus();
    }
    return super.onKeyPreIme(keyCode, event);
  }


}
