package com.raldavex.moneywise;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * Needed to tell the tab host that it should NOT clear the focus when we take focus away from it in the buttons
 */
public class TabHostExt extends TabHost
{
	public TabHostExt(Context context)
	{
		super(context);
	}
	
	public TabHostExt(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public void onTouchModeChanged(boolean isInTouchMode)
	{
		// Deliberately skips the TabHost handling of touch-mode changes.
		return;
	}
}
