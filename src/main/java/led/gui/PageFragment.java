/*
 * Fragment that shows a prebuilt page view passed in through newInstance, applying a scale and,
 * once, a side rotation. The view, page and context are kept as fields, while position, scale and
 * the one-shot flags go in the arguments bundle. onDestroy releases the page and drops both
 * references.
 */
package led.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import led.logging.AppLogger;
import led.logging.Logger2;

public class PageFragment extends Fragment {

	View pageView;

	Context context;

	boolean ready = false;

	PageItem page;

	/**
	 * Leaves pageView null, so an instance built through this constructor, including one recreated
	 * by the framework, returns no view from onCreateView.
	 */
	public PageFragment() {
	}

	public static PageFragment newInstance(PageItem page, View pageView, Context context, int pos, float scale, boolean isFirst, boolean isLeft, boolean isRight) {
		PageFragment f = new PageFragment();
		f.pageView = pageView;
		f.page = page;
		f.context = context;
		Bundle b = new Bundle();
		b.putInt("pos", pos);
		b.putFloat("scale", scale);
		b.putBoolean("IsFirst", isFirst);
		b.putBoolean("IsLeft", isLeft);
		b.putBoolean("IsRight", isRight);

		f.setArguments(b);

		return f;
	}

	public View getPageView() {
		return pageView;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = null;

		// Returns null when either the container or the supplied view is missing.
		if (container != null && pageView != null) {

			float scale = getArguments().getFloat("scale");
			boolean isFirst = getArguments().getBoolean("IsFirst");

			// The scale and rotation setters need API level 11.
			if (Build.VERSION.SDK_INT > 10) {
				if (isFirst) {
					pageView.setScaleX(0.8f);
					pageView.setScaleY(0.8f);
					// Clearing each flag in the arguments makes the first page's 0.8 scale, and
					// the 60-degree tilts below, apply only the first time the view is created;
					// later creations use just the plain scale.
					getArguments().putBoolean("IsFirst", false);
				} else {
					pageView.setScaleX(scale);
					pageView.setScaleY(scale);

					if (getArguments().getBoolean("IsLeft")) {
						pageView.setRotationY(60);
						getArguments().putBoolean("IsLeft", false);
					}

					if (getArguments().getBoolean("IsRight")) {
						pageView.setRotationY(-60);
						getArguments().putBoolean("IsRight", false);
					}
				}
			}

			view = (View) pageView;
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		int pos = getArguments().getInt("pos");

		Logger2 logger = AppLogger.getInstance();
		logger.debug("MyFragment.destroy:", "pos:" + pos);

		if (page != null) {
			// Ties the page's lifetime to this fragment, and the nulling below lets the view and
			// page be collected.
			page.release();
		}

		pageView = null;
		page = null;
	}
}
