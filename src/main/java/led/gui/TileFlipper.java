package led.gui;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * The flipper that steps a tile view through its content views.
 */
public class TileFlipper extends ViewFlipper {
    /**
     * Only the context constructor exists, so this view cannot be inflated from XML.
     */
    public TileFlipper(Context context) {
        super(context);
    }
}
