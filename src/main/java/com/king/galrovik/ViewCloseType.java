/*
 * Maps the two close modes to 0 and 1; getTypeFromValue turns 0 into CLOSE_CURRENT and any other
 * value into CLOSE_ALL.
 */
package com.king.galrovik;

import androidx.annotation.Keep;

@Keep
public enum ViewCloseType
{
	CLOSE_CURRENT(0),
	CLOSE_ALL(1);
	
	private int mCloseType = 0;
	
	private ViewCloseType(int type)
	{
		mCloseType = type;
	}
	
	static ViewCloseType getTypeFromValue(int value)
	{
		if(value == 0)
		{
			return CLOSE_CURRENT;
		}
		else
		{
			return CLOSE_ALL;
		}
	}
	
	public int type()
	{
		return mCloseType;
	}
}
