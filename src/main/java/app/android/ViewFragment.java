/*
 * Shows a view built elsewhere for a PageItem, moving the view out of any other parent into the
 * fragment's container, and releases the page when the fragment is destroyed.
 */
package app.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import led.gui.PageItem;

@SuppressLint("ValidFragment")
public class ViewFragment extends Fragment {
    View view;
    PageItem page;
    boolean wasDestroyed = false;

    /**
     * A fragment created through this constructor, as when the system re-creates it, has no view,
     * so onCreateView returns null.
     */
    public ViewFragment() {
    }

    public ViewFragment(PageItem page, View view) {

        this.view = view;
        this.page = page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View item = null;
        if (view != null) {
            ViewParent parent = view.getParent();
            // A view can have only one parent, and adding it to the container while it still has
            // another would throw IllegalStateException.
            if (parent != container && parent != null) {
                ((ViewGroup) parent).removeView(view);
            }
            item = view;
        }

        return item;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (page != null)
            page.release();
        // Dropping both references after release keeps the destroyed fragment from holding the
        // page or its view.
        view = null;
        page = null;
        wasDestroyed = true;


    }
}
