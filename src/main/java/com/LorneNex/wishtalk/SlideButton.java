/*
 * SeekBar used as a slide-to-confirm control. A drag must start on the thumb; when it is released
 * past 70, the registered listener's onComplete runs, and the bar then snaps back to 0. setThumb
 * keeps the drawable so the touch test can read its bounds.
 */
package com.LorneNex.wishtalk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class SlideButton
  extends SeekBar
{
  private Drawable thumb;
  private Callback slideListener;
  
  public SlideButton(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    try
    {
      // Action 0 is ACTION_DOWN; a press outside the thumb bounds returns false, so the gesture is
      // not taken.
      if (paramMotionEvent.getAction() == 0)
      {
        // Only start sliding when the touch begins on the thumb
        if (!this.thumb.getBounds().contains((int)paramMotionEvent.getX(), (int)paramMotionEvent.getY())) {
          return false;
        }
      }
      else if (paramMotionEvent.getAction() == 1)
      {
        // Progress must exceed 70: a release at 71 fires onComplete, while a release at 70 does
        // not.
        if (getProgress() > 70)
        {
          try
          {
            // An error thrown by the listener is logged, and the reset below still runs.
            this.slideListener.onComplete();
          }
          catch (Throwable localThrowable)
          {
            CommonGui.getInstance().logError(2, "slidebutton handleSlide", localThrowable);
          }
        }
        setProgress(0);
        return true;
      }
      super.onTouchEvent(paramMotionEvent);
    }
    catch (Throwable e)
    {
      CommonGui.getInstance().logError(2, "slidebutton onTouchEvent", e);
    }
    return true;
  }
  
  public void setSlideButtonListener(Callback paramCallback)
  {
    this.slideListener = paramCallback;
  }
  
  @Override
  public void setThumb(Drawable paramDrawable)
  {
    try
    {
      super.setThumb(paramDrawable);
      this.thumb = paramDrawable;
      return;
    }
    catch (Throwable e)
    {
      CommonGui.getInstance().logError(2, "slidebutton setThumb", e);
    }
  }
}
