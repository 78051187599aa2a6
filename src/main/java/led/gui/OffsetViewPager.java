/*
 * ViewPager that shifts every requested item by half of an offset set from within the package, so
 * index zero lands in the middle of the range.
 */
package led.gui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

public class OffsetViewPager extends ViewPager {

	private int offsetAmount;

	public OffsetViewPager(Context context) {
		super(context);
	}

	private int getOffsetAmount() {
		return offsetAmount;
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		setCurrentItem(0);
	}
	
	@Override
	public void setCurrentItem(int item) {
		int tmpItem = item;
		if (getAdapter() != null) {
			// Integer half: an offset of 1000 turns item 3 into 503, and the default offset of 0
			// shifts nothing.
			tmpItem += (getOffsetAmount()/2);
		}
		super.setCurrentItem(tmpItem);
	}
	
	void setOffsetAmount(int amount) {
		offsetAmount = amount;
	}
}
