/*
 * Shows an image from a file path, an app asset or binary data in an ImageView built by
 * ImageLoader, and maps attributes to the view's scaling, border, corners and background.
 * applyVisibility does all the work. It resolves the Image source, hides the view when the source
 * is empty, sets the scale type and border, then loads the picture. The path last loaded is
 * remembered so that a repeat call with the same path does not load it again; disappearing and
 * release clear it so the next call reloads. Attribute objects are fetched once and kept, but are
 * resolved again on each read.
 */
package led.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.android.BitmapWorkerTask;
import app.android.GuiGlobals;
import app.android.ImageLoader;
import app.android.MainActivity;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.FilePaths;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;

/**
 * The class Image defines XML attributes for an image view and maps them to
 * an Android image view. Defaults cover MaskColor, MaintainAspectRatio, Scale
 * and FillStyle.
 */

public class Image extends BaseGUI {

	private DataNode defaults;

	public Image() {
		try {
			defaults = DataNode.NodeFactory
					.fromXmlString("<Defaults "
							+ "MaskColor=\"\" MaintainAspectRatio=\"Yes\" Scale=\"1\" FillStyle=\"None\"/>");
		} catch (led.parser.ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}

	@Override
	public void addDefaults(List<DataNode> list) {
		list.add(defaults);
		super.addDefaults(list);
	}

	@Override
	public Context2 instantiate(DataNode definition, Context2 parent) {
		List<DataNode> list = new ArrayList<DataNode>();
		this.addDefaults(list);
		if (list.size() != 0) {
			definition = definition.withChildren(list);
		}
		ImageState declaration = new ImageState(this, definition, parent);
		declaration.init();
		return declaration;
	}

	public static class ImageState extends BaseGUI.ViewInstance {
		public static int count = 0;
		private Object imageDefaults;
		private Object cachedFrame;
		private Object aspectRatioDefaults;
		private Object fillStyleDefaults;
		private Object m;
		private String currentImagePath = null;

		public ImageState(TypeFactory definition, DataNode contextNode, Context2 parent) {
			super(definition, contextNode, parent);
		}

		private ImageView createImageView() {
			return ImageLoader.getInstance().createOvalImageView();
		}

		@Override
		public void applyVisibility() {
			if (view != null) {
				view.setDrawingCacheEnabled(true);
				ImageView imageView = (ImageView) view;
				DataNode msource = getImageDefaults();
				boolean scaleImage = this.maintainAspectRatio();
				String fillStyle = getFillStyle();
				String path = "";
				imageView.setVisibility(View.VISIBLE);
				// Binary sources skip the path step and are decoded below. A null or empty text
				// source clears and hides the view and forgets the loaded path.
				if (!DataNode.BinaryNode.isBinary(msource)) {
					if (msource == null || msource.string() == null
							|| msource.string().isEmpty()) {
						imageView.setImageBitmap(null);
						currentImagePath = null;
						imageView.setVisibility(View.GONE);
						return;
					}
					path = FilePaths.getInstance().buildPath(msource.string(),
							false);
				}
				// With MaintainAspectRatio on, FillStyle "fit" (in any case) fits the image inside
				// the view, and any other value, such as the default None, crops it to fill. With
				// it off, the image is stretched to the view.
				if (scaleImage) {
					imageView.setAdjustViewBounds(true);
					if (fillStyle.equalsIgnoreCase("fit"))
						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					else
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				int i = 0;
				int c = 0;
				String b = this.getBorderColorValue();
				// Border width and color stay 0 unless a color is set, and a parse error leaves
				// both at 0. A value such as 0xFF0000 becomes #FF0000 for Color.parseColor. Width
				// and corner radius are converted from dp to pixels.
				if (!b.isEmpty()) {
					try {
						i = Color.parseColor(b.replaceFirst("0x", "#"));
						c = GuiGlobals.dpToPx((int) this.getBorderWidthValue());
					} catch (Exception e) {
						AppLogger.getInstance().logError("Image",
								"failed to parse image border attributes", e);
					}
				}
				int s = GuiGlobals.dpToPx((int) this.getCornerRadiusValue());
				ImageLoader.getInstance().applyBorder((ImageView) view, c, i,
						s);
				imageView.setBackgroundColor(Color.parseColor(this
						.getBackgroundColorValue().replaceFirst("0x", "#")));
				if (!DataNode.BinaryNode.isBinary(msource)) {
					// Loads only when the path differs from the one last loaded, so repeat calls
					// for the same image do no work.
					if (currentImagePath == null
							|| !currentImagePath.equals(path)) {
						currentImagePath = path;
						loadImage(path, (ImageView) view);
					}
				} else {
					// Binary data is decoded on every call; setBitmap ignores a null result.
					byte[] data = DataNode.BinaryNode.asBytes(msource);
					Bitmap b1 = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					this.setBitmap(b1);
				}
			}
		}

		public DataNode getImageDefaults() {
			return this.getImageDefaults(getRuntime().getCurrentScope().getConverter());
		}

		/**
		 * Only the raw attribute object is cached. It is resolved with the given converter on
		 * every call, so values that depend on the scope stay current.
		 */
		public DataNode getImageDefaults(ValueConverter tc) {
			if (imageDefaults == null) {
				imageDefaults = this.getAttrObject("Image");
			}
			return this.resolveSource(imageDefaults, tc);
		}

		public void setBitmap(Bitmap b1) {
			if (b1 != null && view != null) {
				AppLogger
						.getInstance()
						.debug("Image",
								"setImageBitmap. check why do we still need this method");
				ImageView image = (ImageView) view;
				image.setImageBitmap(b1);
			}
		}

		public void loadImage(String path, ImageView image) {
			// The name after the last slash decides the route: "img/icons/logo.png" is looked up
			// as the asset "logo.png". A found asset loads through a BitmapWorkerTask with the
			// full path; anything else is loaded as a file URI.
			String resourceName = path.substring(path.lastIndexOf('/') + 1);
			if (MainActivity.hasAsset(resourceName)) {
				BitmapWorkerTask task = new BitmapWorkerTask(image);
				task.execute(path);
			} else {
				Uri uri = Uri.fromFile(new File(path));
				ImageLoader.getInstance().loadInto(image, uri);
			}
		}

		@Override
		public void doInit(PageItem parent, ViewGroup viewGroup) {
			super.doInit(parent, viewGroup);
			registerSelf();
		}

		@Override
		public led.util.Bindings.ActionResult select(String name) {
			return led.util.Bindings.Binding.empty();
		}

		public DataNode getAspectRatioDefaults(ValueConverter tc) {
			if (aspectRatioDefaults == null) {
				aspectRatioDefaults = this.getAttrObject("MaintainAspectRatio");
			}
			return this.resolveSource(aspectRatioDefaults, tc);
		}

		@Override
		public void onPhaseChanged(Appearable.Phase phase, Object obj) {
			if (phase == Appearable.Phase.DID_DISAPPEAR) {
				AppLogger.getInstance().debug("Image",
						"DID_DISAPPEAR on image occured");
				System.out.flush();
				if (view != null) {
					((ImageView) view).setImageBitmap(null);
					// Cleared along with the bitmap so the next applyVisibility loads the image
					// again.
					currentImagePath = null;
				}
			}
		}

		public DataNode getFillStyleDefaults(ValueConverter tc) {
			if (fillStyleDefaults == null) {
				fillStyleDefaults = this.getAttrObject("FillStyle");
			}
			return this.resolveSource(fillStyleDefaults, tc);
		}

		public boolean maintainAspectRatio() {
			DataNode stringValueExp = this
					.getAspectRatioDefaults(getRuntime().getCurrentScope().getConverter());
			return this.readBoolean(stringValueExp, getRuntime().getCurrentScope().getConverter(),
					"MaintainAspectRatio");
		}

		public String getFillStyle() {
			DataNode stringValueExp = this
					.getFillStyleDefaults(getRuntime().getCurrentScope().getConverter());
			return this.readString(stringValueExp, getRuntime().getCurrentScope().getConverter(),
					"FillStyle");
		}

		@Override
		public void applyStyle() {

		}

		@Override
		protected View createView() {

			return createImageView();
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}

		@Override
		public void release() {
			imageDefaults = null;
			cachedFrame = null;
			aspectRatioDefaults = null;
			fillStyleDefaults = null;
			m = null;
			currentImagePath = null;
			ImageView image = (ImageView) view;
			if (image != null) {
				image.setImageBitmap(null);
			}
			super.release();
		}

	}

}
