/*
 * Static Android UI helpers: a dialog that passes a latitude/longitude pair to an external
 * navigation app or to a web maps link, a background setter that checks the API level, and a fixed
 * mapping from small integers to id strings. The dialog first asks the package manager whether any
 * activity handles the app's URI scheme, and adds that button only if one does. The maps and
 * Cancel buttons are always added. The last dialog shown is kept in a static field so that Cancel
 * can dismiss it.
 */
package led.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import java.util.List;

import app.android.GuiGlobals;

public class NavigationDialog {


	/**
	 * Holds the most recently created dialog; each show replaces it, and Cancel dismisses and
	 * clears it.
	 */
	private static AlertDialog dialog = null;

	public static void showNavigationDialog(String latitude, String longitude) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				Uri.parse("waze://?ll=%f,%f&navigate=yes"));
		
		boolean wazeIsInstalled = true;

		PackageManager packageManager = GuiGlobals.getMainFrame().getContext().getPackageManager();
		// The probe intent is never started; it is used only for this query, and an empty result
		// hides the app button.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		
		if (list.isEmpty()) {
			wazeIsInstalled = false;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(GuiGlobals.getMainFrame().getContext());
		builder.setMessage("Navigate with: ").setTitle("");

		if (wazeIsInstalled) {
			builder.setPositiveButton("Waze", new DialogInterface.OnClickListener() {
				// The coordinates are inserted exactly as the caller passes them, so "1.5" and
				// "2.5" give ll=1.5,2.5.
				String url = "waze://?ll="   + latitude + "," + longitude + "&navigate=yes";

				public void onClick(DialogInterface dialog, int which){
					Intent waze = new Intent(android.content.Intent.ACTION_VIEW, 
							Uri.parse(url));

					GuiGlobals.getMainFrame().getContext().startActivity(waze);
				}
			});
		}

		builder.setNeutralButton("Google Maps", new DialogInterface.OnClickListener() {
			String url = "http://maps.google.com/maps?daddr="+ latitude + "," + longitude + "&navigate=yes";

			public void onClick(DialogInterface dialog, int which){
				Intent googleMaps = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse(url));

				GuiGlobals.getMainFrame().getContext().startActivity(googleMaps);
			}
		});


		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dismissDialog();
			}
		});

		dialog = builder.create();
		dialog.show();
	}

	private static void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@SuppressWarnings("deprecation")
	public static void setBackgroundCompat(View view, Drawable drawable) {
		// setBackground exists from API level 16; older versions fall back to the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Maps 1 to 20 to "id1" through "id20"; any other value, including 0 or a negative number,
	 * returns a single space.
	 */
	public static String getIdString(int i) {
		String id = " ";
		switch (i) {
		case 1:
			id = "id1";
			break;
		case 2:
			id = "id2";
			break;
		case 3:
			id = "id3";
			break;
		case 4:
			id = "id4";
			break;
		case 5:
			id = "id5";
			break;
		case 6:
			id = "id6";
			break;
		case 7:
			id = "id7";
			break;
		case 8:
			id = "id8";
			break;
		case 9:
			id = "id9";
			break;
		case 10:
			id = "id10";
			break;
		case 11:
			id = "id11";
			break;
		case 12:
			id = "id12";
			break;
		case 13:
			id = "id13";
			break;
		case 14:
			id = "id14";
			break;
		case 15:
			id = "id15";
			break;
		case 16:
			id = "id16";
			break;
		case 17:
			id = "id17";
			break;
		case 18:
			id = "id18";
			break;
		case 19:
			id = "id19";
			break;
		case 20:
			id = "id20";
			break;
		default:
			break;
		}
		return id;
	}
}
