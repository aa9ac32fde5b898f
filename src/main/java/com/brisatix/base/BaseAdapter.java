/*
 * Base list adapter that keeps the last animated row position, which resetAnimation sets back to
 * -1; animate does nothing here.
 */
package com.brisatix.base;

import android.content.Context;
import android.view.View;

public abstract class BaseAdapter extends android.widget.BaseAdapter
{
	protected int lastPosition = -1;

	public void resetAnimation()
	{
		this.lastPosition = -1;
	}

	protected void animate(Context context, View row, int position)
	{
	}
}
