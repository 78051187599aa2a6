/*
 * Declares a tile-based view component for layouts described as data nodes. TileView supplies a
 * parsed set of default attributes and builds Instance objects, merging those defaults into the
 * layout and calling init. An Instance reads its attributes lazily through cached keys, then lays
 * out its "View" children either directly in its own FrameLayout (one tile or none) or inside a
 * flipper (two or more), with an optional foreground view placed on top. attachTo must run before
 * any page switching, because it reads the behaviour flags into fields, creates the flipper and
 * installs the touch and click listeners. After that, onPrepare builds the gradient background,
 * and showPage, autoCycle and the swipe methods move between tiles, with the animating flag
 * blocking a new transition until the incoming animation ends; release tears all of this down.
 */
package led.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.ExecutionContext;
import ledata.core.Producer;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;
import led.parser.ParseException2;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class TileView extends BaseGUI {
	
	/**
	 * Fallback attributes parsed once per TileView. If parsing throws, the exception is logged and
	 * the field keeps null.
	 */
	private DataNode defaults;
	public TileView() {
		try {
			// Values are strings: flags use "Y"/"N", colours and TransitionStyle are empty,
			// TileCornerRadius is 4, ContentCycleDelay is 4, ContentCycleStyle is "Serial", and
			// the Size child carries -1 for height and width.
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults TileBorderColor=\"\" GradientFromColor=\"\" CornerBottomRightRounded=\"N\" CornerBottomLeftRounded=\"N\" TileBorderWidth=\"0\" InvisibleClick=\"N\" AutoRepeat=\"Y\" ContentCycleDelay=\"4\" CornerTopLeftRounded=\"N\" StayPressedOnClick=\"N\" CornerTopRightRounded=\"N\" ShowPageDots=\"N\" TransitionStyle=\"\" TileCornerRadius=\"4\" AllowSwipe=\"Y\" ContentCycleStyle=\"Serial\" PageDotsOffset=\"5\" GradientToColor=\"\"><Size Height=\"-1\" Width=\"-1\"/></Defaults>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}
	
	/**
	 * Adds this class's defaults before the base class adds its own, so they come first in the
	 * list that instantiate merges.
	 */
	@Override
	public void addDefaults(List<DataNode> defaultses) {
		defaultses.add(defaults);
		super.addDefaults(defaultses);
	}
	
	/**
	 * Collects the defaults, attaches them as children of the layout when the list is not empty,
	 * and calls init on the new Instance before returning it.
	 */
	@Override
	public Context2 instantiate(DataNode layout, Context2 parent) {
		List<DataNode> defaultses = new ArrayList<DataNode>();
		addDefaults(defaultses);
		DataNode mergedLayout = layout;
		if (defaultses.size() != 0)
			mergedLayout = layout.withChildren(defaultses);
		Instance instance = new Instance(this, mergedLayout, parent);
		instance.init();
		return instance;
	}
	
	
	/**
	 * Runtime object for one tile view in a layout. Its fields hold the view hierarchy, the flags
	 * read in attachTo, and the paging state that showPage and the swipe methods share.
	 */
	public static class Instance extends BaseGUI.ViewInstance {
		
		/**
		 * Each of these key fields holds the object getAttrObject returned for one attribute,
		 * fetched on first use; release sets them back to null so the next read looks the
		 * attribute up again.
		 */
		private Object tileBorderColorKey;
		private Object tileCornerRadiusKey;
		private Object tileBorderWidthKey;
		private Object transitionStyleKey;
		private Object stayPressedKey;
		private Object invisibleClickKey;
		private Object gradientFromKey;
		private Object gradientToKey;
		private Object cornerTopLeftKey;
		private Object cornerTopRightKey;
		private Object cornerBottomLeftKey;
		private Object cornerBottomRightKey;
		private Object allowSwipeKey;
		/**
		 * Every get...Param method follows the same pattern: it fetches the attribute key once,
		 * then resolves it again through resolveSource with the caller's converter on each call,
		 * so the value can change with the scope while the lookup cost is paid only once.
		 */
		public DataNode getTileBorderColorParam(ValueConverter converter) {
			if (tileBorderColorKey == null)
				tileBorderColorKey = getAttrObject("TileBorderColor");
			return resolveSource(tileBorderColorKey, converter);
		}
		public DataNode getTileCornerRadiusParam(ValueConverter converter) {
			if (tileCornerRadiusKey == null)
				tileCornerRadiusKey = getAttrObject("TileCornerRadius");
			return resolveSource(tileCornerRadiusKey, converter);
		}
		public DataNode getTileBorderWidthParam(ValueConverter converter) {
			if (tileBorderWidthKey == null)
				tileBorderWidthKey = getAttrObject("TileBorderWidth");
			return resolveSource(tileBorderWidthKey, converter);
		}
		public DataNode getTransitionStyleParam(ValueConverter converter) {
			if (transitionStyleKey == null)
				transitionStyleKey = getAttrObject("TransitionStyle");
			return resolveSource(transitionStyleKey, converter);
		}
		public DataNode getStayPressedOnClickParam(ValueConverter converter) {
			if (stayPressedKey == null)
				stayPressedKey = getAttrObject("StayPressedOnClick");
			return resolveSource(stayPressedKey, converter);
		}
		public DataNode getInvisibleClickParam(ValueConverter converter) {
			if (invisibleClickKey == null)
				invisibleClickKey = getAttrObject("InvisibleClick");
			return resolveSource(invisibleClickKey, converter);
		}
		public DataNode getGradientFromColorParam(ValueConverter converter) {
			if (gradientFromKey == null)
				gradientFromKey = getAttrObject("GradientFromColor");
			return resolveSource(gradientFromKey, converter);
		}
		public DataNode getGradientToColorParam(ValueConverter converter) {
			if (gradientToKey == null)
				gradientToKey = getAttrObject("GradientToColor");
			return resolveSource(gradientToKey, converter);
		}
		public DataNode getCornerTopLeftRoundedParam(ValueConverter converter) {
			if (cornerTopLeftKey == null)
				cornerTopLeftKey = getAttrObject("CornerTopLeftRounded");
			return resolveSource(cornerTopLeftKey, converter);
		}
		public DataNode getCornerTopRightRoundedParam(ValueConverter converter) {
			if (cornerTopRightKey == null)
				cornerTopRightKey = getAttrObject("CornerTopRightRounded");
			return resolveSource(cornerTopRightKey, converter);
		}
		public DataNode getCornerBottomLeftRoundedParam(ValueConverter converter) {
			if (cornerBottomLeftKey == null)
				cornerBottomLeftKey = getAttrObject("CornerBottomLeftRounded");
			return resolveSource(cornerBottomLeftKey, converter);
		}
		public DataNode getCornerBottomRightRoundedParam(ValueConverter converter) {
			if (cornerBottomRightKey == null)
				cornerBottomRightKey = getAttrObject("CornerBottomRightRounded");
			return resolveSource(cornerBottomRightKey, converter);
		}
		public DataNode getAllowSwipeParam(ValueConverter converter) {
			if (allowSwipeKey == null)
				allowSwipeKey = getAttrObject("AllowSwipe");
			return resolveSource(allowSwipeKey, converter);
		}
		private Object autoRepeatKey;
		private Object contentCycleStyleKey;
		private Object showPageDotsKey;
		private Object offsetKey;
		private Object contentCycleDelayKey;
		/**
		 * Cached action children. A lookup that returns null is repeated on the next call, because
		 * null also means not fetched yet.
		 */
		private Producer swipeActionCache;
		private Producer willShowActionCache;
		private Producer clickActionCache;
		public DataNode getAutoRepeatParam(ValueConverter converter) {
			if (autoRepeatKey == null)
				autoRepeatKey = getAttrObject("AutoRepeat");
			return resolveSource(autoRepeatKey, converter);
		}
		public DataNode getContentCycleStyleParam(ValueConverter converter) {
			if (contentCycleStyleKey == null)
				contentCycleStyleKey = getAttrObject("ContentCycleStyle");
			return resolveSource(contentCycleStyleKey, converter);
		}
		public DataNode getShowPageDotsParam(ValueConverter converter) {
			if (showPageDotsKey == null)
				showPageDotsKey = getAttrObject("ShowPageDots");
			return resolveSource(showPageDotsKey, converter);
		}
		public DataNode getContentCycleDelayParam(ValueConverter converter) {
			if (contentCycleDelayKey == null)
				contentCycleDelayKey = getAttrObject("ContentCycleDelay");
			return resolveSource(contentCycleDelayKey, converter);
		}
		@SuppressWarnings("unchecked")
		public ReadOnlyList.TypedList<PageItem> getTiles() {
			if (tiles == null) {
				ArrayList<PageItem> cvs = (ArrayList<PageItem>) Converter.toList(getChildren("View", false));
				ReadOnlyList.TypedList<PageItem> pgs = new ReadOnlyList.TypedList<PageItem>(cvs);
				tiles = pgs;
			}
			return tiles;
		}
		/**
		 * Fetched lazily like the actions; a null result is looked up again on each call.
		 */
		public PageItem getForegroundView() {
			if (foregroundView == null) {
				foregroundView = (PageItem) getChildObject("ForegroundView");
			}
			return foregroundView;
		}
		/**
		 * The typed getters read the value afresh on every call with the current scope's
		 * converter, so they follow the scope that is active at call time. attachTo copies most of
		 * them into fields once.
		 */
		public boolean isAutoRepeat() {
			return readBoolean(getAutoRepeatParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AutoRepeat");
		}
		
		public String getContentCycleStyle() {
			return readString(getContentCycleStyleParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "ContentCycleStyle");
		}
		
		public boolean isShowPageDots() {
			return readBoolean(getShowPageDotsParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "ShowPageDots");
		}
		
		public int getContentCycleDelay() {
			return readInt(getContentCycleDelayParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "ContentCycleDelay");
		}
		
		public String getTileBorderColor() {
			return readString(getTileBorderColorParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "TileBorderColor");
		}
		
		public double getTileCornerRadius() {
			return readDouble(getTileCornerRadiusParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "TileCornerRadius");
		}
		
		public double getTileBorderWidth() {
			return readDouble(getTileBorderWidthParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "TileBorderWidth");
		}
		
		public String getTransitionStyle() {
			return readString(getTransitionStyleParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "TransitionStyle");
		}
		
		public boolean isStayPressedOnClick() {
			return readBoolean(getStayPressedOnClickParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "StayPressedOnClick");
		}
		
		public boolean isInvisibleClick() {
			return readBoolean(getInvisibleClickParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "InvisibleClick");
		}
		
		public String getGradientFromColor() {
			return readString(getGradientFromColorParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "GradientFromColor");
		}
		
		public String getGradientToColor() {
			return readString(getGradientToColorParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "GradientToColor");
		}
		
		public boolean isCornerTopLeftRounded() {
			return readBoolean(getCornerTopLeftRoundedParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "CornerTopLeftRounded");
		}
		
		public boolean isCornerTopRightRounded() {
			return readBoolean(getCornerTopRightRoundedParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "CornerTopRightRounded");
		}
		
		public boolean isCornerBottomLeftRounded() {
			return readBoolean(getCornerBottomLeftRoundedParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "CornerBottomLeftRounded");
		}
		
		public boolean isCornerBottomRightRounded() {
			return readBoolean(getCornerBottomRightRoundedParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "CornerBottomRightRounded");
		}
		
		public boolean isAllowSwipe() {
			return readBoolean(getAllowSwipeParam(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AllowSwipe");
		}
		
		public Producer getSwipeAction() {
			if (swipeActionCache == null)
				swipeActionCache = (Producer) getChildObject("OnSwipe");
			return swipeActionCache;
		}
		public Producer getWillShowAction() {
			if (willShowActionCache == null)
				willShowActionCache = (Producer) getChildObject("OnTileViewWillShow");
			return willShowActionCache;
		}
		public Producer getClickAction() {
			if (clickActionCache == null)
				clickActionCache = (Producer) getChildObject("OnClick");
			return clickActionCache;
		}
		
		/**
		 * The order of these constants matters, because showPage and initGestures compute with
		 * ordinals. UpSlide is 0 and DownSlide 1 (ordinal / 2 == 0, vertical), LeftSlide 2 and
		 * RightSlide 3 (ordinal / 2 == 1, horizontal), Fade 4, Current 5 and None 6. Below Fade
		 * means a slide, None or later means an invisible fade, and Fade or Current means a
		 * crossfade.
		 */
		public enum Transition {
			UpSlide,
			DownSlide,
			LeftSlide,
			RightSlide,
			Fade,
			Current,
			None
		}
		
		private ReadOnlyList.TypedList<PageItem> tiles;
		private PageItem foregroundView;
		/**
		 * Set by setTileSource and cleared by release.
		 */
		TileCollection.TileCollectionPage collection;
		/**
		 * Sent as the TileKey value in the context that flashOnClick passes to the click action.
		 */
		int tileIndex;
		/**
		 * True only while onPrepare rebuilds the background and tile contents.
		 */
		boolean updating;
		/**
		 * Durations in milliseconds. applyAnimation uses swipeDuration while swiping is true and
		 * defaultDuration otherwise.
		 */
		int defaultDuration = 1000;
		int swipeDuration = 400;
		/**
		 * Created by layoutTiles only when there are two or more tiles and null otherwise;
		 * showPage calls it directly.
		 */
		ViewFlipper flipper;
		/**
		 * attachTo resets currentIndex to 0 and previousIndex to -1; showPage updates both.
		 */
		int currentIndex;
		int previousIndex;
		/**
		 * Set by showPage and cleared when the incoming animation ends. While it is true, showPage
		 * does nothing and the swipe methods only record a pending direction.
		 */
		boolean animating;
		boolean attached;
		/**
		 * The transition passed to the last showPage; the next/previous methods compare it against
		 * the direction they are about to use.
		 */
		Transition currentTransition;
		/**
		 * Set by initGestures to the transition style in effect; showPreviousPage uses its
		 * opposite.
		 */
		Transition swipeDirection;
		Transition transitionStyle;
		boolean swipeNextPending;
		boolean swipePrevPending;
		boolean swiping;
		/**
		 * Step counter that autoCycle takes modulo ContentCycleDelay; a page switch happens when
		 * it is 0.
		 */
		int cycleStep;
		boolean invisibleClick;
		boolean stayPressedOnClick;
		boolean showPageDots;
		
		/**
		 * Corner radius in pixels, computed by applyStyle.
		 */
		float cornerRadius;
		
		/**
		 * lightColor and darkColor form the outer edge stops of the base-colour gradient. inverted
		 * selects the pressed-looking variant, which takes effect at the next applyBackground.
		 */
		int lightColor;
		int darkColor;
		boolean inverted;
		
		String gradientFromColor;
		String gradientToColor;
		String borderColor;
		float borderWidth;
		boolean autoRepeat;
		Producer swipeAction;
		boolean swipeEnabled;
		String baseColor;
		Producer willShowAction;
		Producer clickAction;
		/**
		 * Exists only when swipes are allowed and there are at least two tiles; the touch listener
		 * checks it for null.
		 */
		GestureDetector gestureDetector;
		boolean longPressed;
		float touchX;
		float touchY;
		int savedState;
		
		/**
		 * The radii start at zero because applyBackground only writes cornerRadius into the
		 * corners whose flag is on.
		 */
		public Instance(TypeFactory f, DataNode layout, Context2 p) {
			super(f, layout, p);
			transitionStyle = Transition.Fade;
			swipeNextPending = false;
			swipePrevPending = false;
			inverted = false;
			longPressed = false;
			touchX = 0;
			touchY = 0;
			
			lightColor = Color.WHITE;
			darkColor = Color.BLACK;
			defaultDuration = 1000;
			swipeDuration = 400;
			clickAction = null;
			willShowAction = null;
			invisibleClick = false;
			showPageDots = false;
			autoRepeat = true;
			swipeAction = null;
			
			topLeftRadius = bottomLeftRadius = bottomRightRadius = topRightRadius = 0;
		}
		
		/**
		 * Hides or shows this view first, then every tile and the foreground view with the same
		 * value.
		 */
		@Override
		public void setHidden(boolean selected) {
			super.setHidden(selected);
			for (PageItem c : getTiles()) {
				c.setHidden(selected);
			}
			PageItem fg = getForegroundView();
			if (fg != null) {
				fg.setHidden(selected);
			}
		}
		
		/**
		 * Resolves a child property by name. "View" builds a new list of all tiles with the flag
		 * true; the other four names wrap their single cached child with false; any other name
		 * gives Binding.empty().
		 */
		@Override
		public ActionResult select(String property) {
			Binding result;
			if ("View".equals(property)) {
				
				ArrayList<Object> vals = new ArrayList<Object>();
				for (Context2 element: getTiles()) {
					vals.add(element);
				}
				result = new Binding(vals, true);
			} else
				if ("ForegroundView".equals(property)) {
					result = new Binding(getForegroundView(), false);
				} else
					if ("OnSwipe".equals(property)) {
						result = new Binding(getSwipeAction(), false);
					} else
						if ("OnTileViewWillShow".equals(property)) {
							result = new Binding(getWillShowAction(), false);
						} else
							if ("OnClick".equals(property)) {
								result = new Binding(getClickAction(), false);
							} else {
								result = Binding.empty();
							}
			return result;
		}
		
		/**
		 * Per-corner radii kept between applyBackground calls. Corners whose flag is off keep
		 * whatever value they already had.
		 */
		float topLeftRadius = 0, bottomLeftRadius=0, bottomRightRadius = 0, topRightRadius = 0;
		
		/**
		 * Builds the background as a LayerDrawable: a shaped PaintDrawable with an optional
		 * gradient shader, then an optional stroked border on top. It reads the colour strings
		 * that applyStyle fills in, so applyStyle must have run first; calling isEmpty on a null
		 * field would throw.
		 */
		private void applyBackground() {
			// check for gradient
			ShapeDrawable.ShaderFactory sf = null;
			
			// A two-colour gradient needs both ends set. With only one of them set, the
			// base-colour branch is used instead.
			if (gradientFromColor.isEmpty() == false && gradientToColor.isEmpty() == false) {
				final int colorStart = GuiGlobals.parseColor(gradientFromColor);
				final int colorEnd = GuiGlobals.parseColor(gradientToColor);
				sf = new ShapeDrawable.ShaderFactory() {
					
					@Override
					public Shader resize(int width, int height) {
						// A vertical gradient running from the top edge to the bottom edge.
						return new LinearGradient(0, 0, 0, height, colorStart, colorEnd, Shader.TileMode.MIRROR);
					}
				};
			} else
				if (baseColor.isEmpty() == false) {
					final int base = GuiGlobals.parseColor(baseColor);
					final int light = GuiGlobals.adjustColor(base, 0.9f, 0);
					final int dark = GuiGlobals.adjustColor(base, 0.5f, 0.2f);
					if (inverted) {
						// Inverted look: darkColor blends into dark over the top 3 px, stays flat,
						// then blends into lightColor over the bottom 3 px. At height 100 the
						// offsets are 0, 0.03, 0.97, 1.
						final int[] colors = new int[] {darkColor, dark, dark, lightColor};
						sf = new ShapeDrawable.ShaderFactory() {
							
							@Override
							public Shader resize(int width, int height) {
								float[] offsets = new float[] {0, 3f / height, 1 - 3f / height, 1};
								return new LinearGradient(0, 0, 0, height, colors, offsets, Shader.TileMode.MIRROR);
							}
						};
					} else {
						final int[] colors = new int[] {lightColor, light, base, base, light, darkColor};
						sf = new ShapeDrawable.ShaderFactory() {
							
							@Override
							public Shader resize(int width, int height) {
								// Bevel band size: value = max(5/h, min(10/h, 0.2)). At h = 100
								// this is 0.1, giving offsets 0, 0.03, 0.1, 0.9, 0.97, 1. At h =
								// 20 the 0.2 cap applies, but 5/20 = 0.25 wins, giving 0, 0.15,
								// 0.25, 0.75, 0.85, 1.
								float value = Math.max(5f / height, Math.min(10f / height, 0.2f));
								float[] offsets = new float[] {0, 3f / height, value, 1 - value, 1 - 3f / height, 1};
								return new LinearGradient(0, 0, 0, height, colors, offsets, Shader.TileMode.MIRROR);
							}
						};
					}
				}
			List<PaintDrawable> items = new ArrayList<PaintDrawable>();
			PaintDrawable backgroundDrawable = new PaintDrawable();
			items.add(backgroundDrawable);
			
			boolean anyRounded = false;
			// With the default radius 4 and every Corner...Rounded flag "N", anyRounded stays
			// false and all four corners get the uniform radius. Setting any flag switches to
			// per-corner radii, given as x,y pairs in the order top-left, top-right, bottom-right,
			// bottom-left.
			if (cornerRadius > 0) {
				if (isCornerBottomLeftRounded()) {
					bottomLeftRadius = cornerRadius;
					anyRounded = true;
				}
				if (isCornerBottomRightRounded()) {
					bottomRightRadius = cornerRadius;
					anyRounded = true;
				}
				if (isCornerTopLeftRounded()) {
					topLeftRadius = cornerRadius;
					anyRounded = true;
				}
				if (isCornerTopRightRounded()) {
					topRightRadius = cornerRadius;
					anyRounded = true;
				}
				if (anyRounded)
					backgroundDrawable.setCornerRadii(new float[] {topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius,
							bottomLeftRadius, bottomLeftRadius});
				else
					backgroundDrawable.setCornerRadius(cornerRadius);
			}
			else
				backgroundDrawable.setShape(new RectShape());
			// sf stays null when no gradient and no base colour are set.
			backgroundDrawable.setShaderFactory(sf);
			
			// A border layer is added only when the colour string is set and parses to a non-zero
			// int. It uses the uniform cornerRadius even when per-corner rounding is on.
			if (borderColor.isEmpty() == false) {
				int borderColorInt = GuiGlobals.parseColor(borderColor);
				if (borderColorInt != 0) {
					PaintDrawable borderDrawable = new PaintDrawable();
					items.add(borderDrawable);
					if (cornerRadius > 0) {
						borderDrawable.setCornerRadius(cornerRadius);
					}
					borderDrawable.getPaint().setColor(borderColorInt);
					borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
					// The width is truncated to whole dp before conversion, so 1.5 becomes 1.
					borderDrawable.getPaint().setStrokeWidth(GuiGlobals.dpToPx((int) borderWidth));
				}
			}
			
			if (items.size() > 0) {
				// Layers draw in list order, so the border is painted over the background.
				Drawable drawable = new LayerDrawable(items.toArray(new PaintDrawable[items.size()]));
				NavigationDialog.setBackgroundCompat(view, drawable);
			}
		}
		
		/**
		 * The from/to values are absolute pixel offsets. Only the animation marked isNew gets the
		 * end listener.
		 */
		Animation createSlideAnimation(float fromX, float toX, float fromY, float toY, boolean isNew) {
			TranslateAnimation slide = new TranslateAnimation(fromX, toX, fromY, toY);
			applyAnimation(slide, isNew);
			return slide;
		}
		
		Animation createFadeAnimation(float from, float to, boolean isNew) {
			AlphaAnimation fade = new AlphaAnimation(from, to);
			applyAnimation(fade, isNew);
			return fade;
		}
		/**
		 * Adds the tile key to the data source.
		 * @param source - the original data source
		 * @return the new data source
		 */
		DataNode withTileKey(DataNode source) {
			Map<String, Object> indexMap = new HashMap<String, Object>();
			indexMap.put("TileKey", DataNode.wrap(tileIndex));
			return source.withChild(DataNode.wrap(indexMap));
		}
		
		/**
		 * Clears only the flipper's own animation; it does nothing when there is no flipper, as
		 * with fewer than two tiles.
		 */
		public void stopAnimation() {
			if (flipper != null) {
				flipper.clearAnimation();
			}
		}
		
		public void finishAnimating() {
			animating = false;
		}
		
		
		/**
		 * Does nothing until the instance is initialized.
		 */
		@Override
		public void applyStyle() {
			if (initialized) {
				// Multiplying by 100 before the int conversion keeps two decimals: 2.5 dp becomes
				// 250, is converted, then divided back by 100. A result of zero falls back to the
				// base corner radius.
				cornerRadius = GuiGlobals.dpToPx((int) (100 * getTileCornerRadius())) / 100.0f;
				if (cornerRadius == 0)
					cornerRadius = (float) getCornerRadiusValue();
				gradientFromColor = getGradientFromColor();
				gradientToColor = getGradientToColor();
				String wrappedBase = getBackgroundColorValue();
				baseColor = wrappedBase;
				borderWidth = (float) getTileBorderWidth();
				borderColor = getTileBorderColor();
				// Tiles are restyled only after attachTo has attached them.
				if (attached) {
					for (PageItem v : getTiles()) {
						v.setViewStyle();
					}
					PageItem fg = getForegroundView();
					if (fg != null) {
						fg.setViewStyle();
					}
				}
				// Removes any pressed tint that flashOnClick left, for example when
				// StayPressedOnClick is "Y".
				if (view.getBackground() != null) {
					view.getBackground().setColorFilter(null);
				}
			}
		}
		
		/**
		 * Attaches each tile to the given parent (the flipper or the root frame), then gives it
		 * margins from getLocation in left, top, right, bottom order. The cast requires
		 * FrameLayout parameters, which both callers pass.
		 */
		void applyMargins(ViewGroup parent, ViewGroup.MarginLayoutParams layout) {
			// Each tile gets its own copy of the LayoutParams, holding its own margins.
			for (int i = 0; i < getTiles().size(); i++) {
				PageItem vp = getTiles().get(i);
				vp.attachTo(this, parent);
				int[] padding = vp.getLocation();
				FrameLayout.LayoutParams own = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) layout);
				own.setMargins(padding[0], padding[1], padding[2], padding[3]);
				vp.getView().setLayoutParams(own);
			}
		}
		
		void applyAnimation(Animation animation, boolean isNew) {
			
			// Only the incoming animation reports its end, so onAnimationEnded runs once per
			// transition.
			if (isNew) {
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						onAnimationEnded();
					}
				});
			}
			animation.setInterpolator(new DecelerateInterpolator());
			// The duration is fixed when the animation is created, so the swipe methods must set
			// swiping before calling showNextPage or showPreviousPage.
			animation.setDuration(swiping ? swipeDuration : defaultDuration);
		}
		
		/**
		 * Takes effect only when applyBackground runs again.
		 */
		public void setInverted(boolean inverted) {
			this.inverted = inverted;
		}
		
		/**
		 * Returns the tiles, then the foreground view and the three actions, each added only when
		 * present.
		 */
		@Override
		public List<Object> children() {
			
			List<Object> kids = new ArrayList<Object>();
			for (Context2 child : getTiles()) {
				kids.add(child);
			}
			if (getForegroundView() != null)
				kids.add(getForegroundView());
			if (getSwipeAction() != null)
				kids.add(getSwipeAction());
			if (getWillShowAction() != null)
				kids.add(getWillShowAction());
			if (getClickAction() != null)
				kids.add(getClickAction());
			return kids;
		}
		
		/**
		 * Resets the view state and flags, releases every tile and the foreground before dropping
		 * them, and clears all cached keys so that a later use starts again from the layout.
		 * super.release runs last, after this class's children are released.
		 */
		@Override
		public void release() {
			((ViewGroup) view).removeAllViews();
			updating = false;
			animating = false;
			collection = null;
			
			if (flipper != null) {
				flipper.removeAllViews();
			}
			flipper = null;
			swipeNextPending = false;
			swipePrevPending = false;
			swiping = false;
			currentTransition = null;
			attached = false;
			gestureDetector = null;
			
			clickAction = null;
			willShowAction = null;
			invisibleClick = false;
			stayPressedOnClick = false;
			showPageDots = false;
			
			swipeAction = null;
			autoRepeat = true;
			
			// getTiles still returns the cached list here, because tiles is set to null only after
			// the loop.
			for (int i = 0; i < getTiles().size(); i++) {
				getTiles().get(i).release();
			}
			tiles = null;
			autoRepeatKey = null;
			contentCycleStyleKey = null;
			showPageDotsKey = null;
			offsetKey = null;
			contentCycleDelayKey = null;
			if (foregroundView != null) {
				foregroundView.release();
			}
			foregroundView = null;
			tileBorderColorKey = null;
			tileCornerRadiusKey = null;
			tileBorderWidthKey = null;
			transitionStyleKey = null;
			stayPressedKey = null;
			invisibleClickKey = null;
			gradientFromKey = null;
			gradientToKey = null;
			cornerTopLeftKey = null;
			cornerTopRightKey = null;
			cornerBottomLeftKey = null;
			cornerBottomRightKey = null;
			allowSwipeKey = null;
			swipeActionCache = null;
			willShowActionCache = null;
			clickActionCache = null;
			super.release();
		}
		
		@Override
		@SuppressLint("NewApi")
		public View createView() {
			FrameLayout layout = new FrameLayout(GuiGlobals.getMainFrame().getContext());
			// A hardware layer is requested only on API levels that support it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				layout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			layout.setClipChildren(true);
			// uiTag must parse as an int or Integer.parseInt throws. The id is looked up by
			// resource name, and getIdentifier returns 0 when no resource matches.
			if (uiTag != null) {
				Context context = GuiGlobals.getMainFrame().getContext();
				String package_name = context.getPackageName();
				layout.setId(context.getResources().getIdentifier(NavigationDialog.getIdString(Integer.parseInt(uiTag)), "id", package_name));
				AppLogger.getInstance().info("DEBUG", "UITag: " + Integer.parseInt(uiTag));
				AppLogger.getInstance().info("DEBUG", "ID:  " + layout.getId());
			}
			return layout;
		}
		
		/**
		 * Rebuilds the background and refreshes the content of every tile and the foreground view,
		 * with updating set for the duration.
		 */
		@Override
		void onPrepare() {
			updating = true;
			applyBackground();
			for (PageItem vp : getTiles()) {
				vp.updateViewContent();
			}
			PageItem fg = getForegroundView();
			if (fg != null) {
				fg.updateViewContent();
			}
			// Starts the cycle counter at a random step in [0, delay - 1], so with the default
			// delay of 4 the first automatic switch comes after a random 1 to 4 autoCycle calls.
			cycleStep = (int) (Math.random() * getContentCycleDelay());
			updating = false;
		}
		
		/**
		 * Maps each slide to its reverse. Fade and Current both map to Fade, and None maps to
		 * None.
		 */
		Transition getOpposite(Transition direction) {
			Transition oppositeDirection;
			switch (direction) {
			case UpSlide:
				oppositeDirection = Transition.DownSlide;
				break;
			case DownSlide:
				oppositeDirection = Transition.UpSlide;
				break;
			case LeftSlide:
				oppositeDirection = Transition.RightSlide;
				break;
			case RightSlide:
				oppositeDirection = Transition.LeftSlide;
				break;
			case None:
				oppositeDirection = Transition.None;
				break;
			default:
				oppositeDirection = Transition.Fade;
				break;
				
			}
			return oppositeDirection;
		}
		
		@Override
		public void attachTo(PageItem parent, ViewGroup parentView) {
			// attached stays false during super.doInit, so an applyStyle called from there
			// does not style tiles that are not attached yet.
			attached = false;
			// Set before super.doInit runs.
			savedState = GuiGlobals.DEFAULT_SIZE;
			super.doInit(parent, parentView);
			currentIndex = 0;
			previousIndex = -1;
			attached = true;
			animating = false;
			// These flags and actions are read once here, so later attribute changes do not affect
			// behaviour until the next attachTo.
			clickAction = getClickAction();
			willShowAction = getWillShowAction();
			invisibleClick = isInvisibleClick();
			stayPressedOnClick = isStayPressedOnClick();
			showPageDots = isShowPageDots();
			swipeEnabled = isAllowSwipe();
			swipeAction = getSwipeAction();
			autoRepeat = isAutoRepeat();
			// A non-empty TransitionStyle must exactly match an enum constant name, or valueOf
			// throws. When it is empty, swipeable views default to LeftSlide and the others keep
			// Fade from the constructor.
			String ss = getTransitionStyle();
			if (ss.isEmpty() == false)
				transitionStyle = Transition.valueOf(ss);
			else if (swipeEnabled) {
				transitionStyle = Transition.LeftSlide;
			}
			// Tiles are added before the foreground, so the FrameLayout draws the foreground on
			// top of them.
			layoutTiles();
			layoutForeground();
			attachListeners();
		}
		
		void layoutForeground() {
			PageItem fg = getForegroundView();
			if (fg != null) {
				// The foreground fills the root frame, inset by the margins from its own
				// getLocation.
				fg.attachTo(this, (ViewGroup) view);
				
				// set initial layout params
				
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				int[] padding = fg.getLocation();
				layoutParams.setMargins(padding[0], padding[1], padding[2], padding[3]);
				
				fg.getView().setLayoutParams(layoutParams);
				
			}
		}
		
		void layoutTiles() {
			
			// Two or more tiles go inside a new TileFlipper that fills the root frame. A single
			// tile, or none, is placed in the root frame directly and no flipper exists.
			if (getTiles().size() > 1) {
				flipper = new TileFlipper(GuiGlobals.getMainFrame().getContext());
				flipper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
				((ViewGroup) view).addView(flipper);
				FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				layout.gravity = Gravity.CENTER;
				applyMargins(flipper, layout);
			} else {
				FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				layout.gravity = Gravity.CENTER;
				applyMargins((ViewGroup) view, layout);
			}
		}
		
		/**
		 * Uses the axis of the given direction. Vertical styles turn up and down flings into next
		 * and previous, and horizontal styles do the same for left and right flings; Fade and
		 * later styles (ordinal / 2 of 2 or 3) match neither axis.
		 */
		void initGestures(final Transition direction) {
			if (swipeEnabled && getTiles().size() > 1) {
				swipeDirection = direction;
				gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.OnGestureListener() {
					
					@Override
					public boolean onDown(MotionEvent arg0) {
						return false;
					}
					
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						// The threshold is 200 px between the start and end points. Moving the
						// finger left (horizontal) or up (vertical) goes to the next tile, and the
						// opposite motion goes to the previous one. Returning true consumes the
						// fling, so it does not also count as a click.
						if ((e1.getX() - e2.getX() > 200) && direction.ordinal() / 2 == 1 || (e1.getY() - e2.getY() > 200) && direction.ordinal() / 2 == 0) {
							swipeToNext();
						} else
							if ((e2.getX() - e1.getX() > 200) && direction.ordinal() / 2 == 1 || (e2.getY() - e1.getY() > 200) && direction.ordinal() / 2 == 0) {
								swipeToPrevious();
							}
						return true;
					}
					
					@Override
					public void onLongPress(MotionEvent arg0) {
						// Records where the press happened. Only non-swipeable, visible, clickable
						// tiles switch to the inverted look, which appears at the next
						// applyBackground.
						longPressed = true;
						touchX = arg0.getX();
						touchY = arg0.getY();
						if (swipeEnabled == false && clickAction != null && invisibleClick == false) {
							inverted = true;
						}
						
					}
					
					@Override
					public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
						return false;
					}
					
					@Override
					public void onShowPress(MotionEvent arg0) {
					}
					
					@Override
					public boolean onSingleTapUp(MotionEvent arg0) {
						return false;
					}
					
				});
			}
		}
		
		void attachListeners() {
			
			// Gestures are set up from the final transitionStyle chosen in attachTo.
			initGestures(transitionStyle);
			view.setClickable(true);
			view.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View source, MotionEvent event) {
					// Without a detector this returns false, so the view processes the touch
					// normally and clicks still fire.
					return gestureDetector != null && gestureDetector.onTouchEvent(event);
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View source) {
					source.playSoundEffect(SoundEffectConstants.CLICK);
					// Exceptions from the click action are logged here rather than thrown out of
					// the click callback.
					try {
						flashOnClick(source);
					} catch (Exception e) {
						AppLogger.getInstance().exception("TileViewInstance", e);
					}
				}			
			});
		}
		
		/**
		 * Runs the click action in a new call frame whose context is the saved page, or a null
		 * node, with TileKey added. endCall sits in finally, so the frame is closed even when the
		 * action throws.
		 */
		void flashOnClick(final Object sender) {
			if (clickAction != null) {
				DataNode context = savedPage != null ? savedPage : DataNode.nullNode();
				ExecutionContext frame = getRuntime().beginCall(withTileKey(context), true);	
				try {
					final Drawable backgroundColor = view.getBackground();
					if (backgroundColor != null) {
						// Halves each colour channel and adds 0x28: white 255 becomes 127 + 40 =
						// 167, and black becomes 40.
						backgroundColor.setColorFilter(new LightingColorFilter(0xff7f7f7f, 0xff282828));
						// Without StayPressedOnClick the tint is cleared after 1300 ms by a
						// Handler on the calling thread; otherwise it stays until applyStyle
						// clears it.
						if (stayPressedOnClick == false) {
							(new Handler()).postDelayed(new Runnable() {
								public void run() {
									if (backgroundColor != null) {
										backgroundColor.setColorFilter(null);
									}
								}
							}, 1300);
						}
					}
					// The action runs after the tint is applied, so the pressed look is already
					// set while it executes.
					clickAction.produce();
				} finally {
					getRuntime().endCall(frame);
				}
			}
		}
		
		void onAnimationEnded() {
			animating = false;
		}
		
		void showNextPage() {
			// Setting cycleStep to 1 restarts the automatic cycle count after a manual switch.
			cycleStep = 1;
			int value = getTiles().size();
			if (value >= 2) {
				Transition direction;
				
				if (swiping)
					direction = swipeDirection;
				else
					direction = transitionStyle;
				// Wraps around: with 3 tiles and currentIndex 2, the next page is (2 + 1) % 3 = 0.
				int page;
				if (animating && direction == currentTransition)
					page = currentIndex;
				else
					page = (currentIndex + 1) % value;
				showPage(page, direction);
			}
		}
		
		void showPreviousPage() {
			cycleStep = 1;
			int value = getTiles().size();
			if (value >= 2) {
				// Always uses the reverse of swipeDirection, which initGestures set when it
				// created the detector that triggers swipes. Wrap example: 3 tiles at index 0
				// gives (0 + 3 - 1) % 3 = 2.
				Transition direction = getOpposite(swipeDirection);
				int page;
				if (animating && direction == currentTransition)
					page = currentIndex;
				else
					page = (currentIndex + value - 1) % value;
				showPage(page, direction);
			}
		}
		
		void swipeToNext() {
			// During an animation the swipe only records which direction is pending, clearing the
			// other one.
			if (animating) {
				swipeNextPending = true;
				swipePrevPending = false;
			} else {
				// The swipe action runs first, in its own frame with SwipeTarget set to "Next",
				// before the page changes.
				if (swipeAction != null) {
					HashMap<String, Object> paramMap = new HashMap<String, Object>();
					paramMap.put("SwipeTarget", DataNode.wrap("Next"));
					DataNode params = DataNode.wrap(paramMap);
					ExecutionContext frame = getRuntime().beginCall(params, true);
					try {
						swipeAction.produce();
					} finally {
						getRuntime().endCall(frame);
					}
				}
				// swiping makes showNextPage use swipeDirection and makes applyAnimation pick the
				// 400 ms duration; the page change itself runs in a separate frame with a null
				// context.
				swiping = true;
				ExecutionContext oldFrame = getRuntime().beginCall(DataNode.nullNode(), true);
				try {
					showNextPage();
				} finally {
					getRuntime().endCall(oldFrame);
				}
				swiping = false;
			}
		}
		
		void swipeToPrevious() {
			if (animating) {
				swipePrevPending = true;
				swipeNextPending = false;
			} else {
				if (swipeAction != null) {
					HashMap<String, Object> paramMap = new HashMap<String, Object>();
					paramMap.put("SwipeTarget", DataNode.wrap("Previous"));
					DataNode params = DataNode.wrap(paramMap);
					ExecutionContext oldFrame = getRuntime().beginCall(params, true);
					try {
						swipeAction.produce();
					} finally {
						getRuntime().endCall(oldFrame);
					}
				}
				swiping = true;
				ExecutionContext frame = getRuntime().beginCall(DataNode.nullNode(), true);
				try {
					showPreviousPage();
				} finally {
					getRuntime().endCall(frame);
				}
				swiping = false;
			}
		}
		
		void autoCycle() {
			ReadOnlyList.TypedList<PageItem> all = getTiles();
			int size = all.size();
			// Cycles only with at least two tiles. Without AutoRepeat it stops on the last tile:
			// with 3 tiles, once currentIndex is 2.
			if (size >= 2 && (autoRepeat || currentIndex != getTiles().size() - 1)) {
				// In Serial style with delay 4, a switch at step 0 leaves cycleStep at 2
				// (showNextPage sets it to 1, then it is incremented), so the next switch comes
				// three calls later. The random style leaves the counter alone and waits four
				// calls.
				if (cycleStep == 0) {
					if (getContentCycleStyle().equalsIgnoreCase("Serial")) {
						showNextPage();
					} else {
						int index;
						do {
							// Draws indexes until one differs from currentIndex. This ends because
							// there are at least two tiles.
							index = (int) (Math.random() * all.size());
						} while (index == currentIndex);
						showPage(index, transitionStyle);
					}
				}
				cycleStep = (cycleStep + 1) % getContentCycleDelay();
			}
		}
		
		
		void showPageByName(int i, String styleName) {
			cycleStep = 1;
			// styleName must be an exact Transition constant name. Asking for the page that is
			// already current does nothing.
			Transition t = Transition.valueOf(styleName);
			int pageIndex = i;
			if (currentIndex != pageIndex)
				showPage(pageIndex, t);
		}
		
		void showPage(int i, Transition t) {
			
			// A request made while an animation runs is dropped rather than queued.
			if (animating == false) {
				
				if (willShowAction != null) {
					Map<String, Object> indexMap = new HashMap<String, Object>();
					indexMap.put("ViewIndex", DataNode.wrap(i));
					// OnTileViewWillShow gets ViewIndex set to the target index before any
					// animation starts. The frame opens a new scope only when no current scope
					// exists.
					ExecutionContext f = getRuntime().beginCall(DataNode.wrap(indexMap), getRuntime().getCurrentScope() == null);
					try {
						willShowAction.produce();
					} finally {
						getRuntime().endCall(f);
					}
				}
				if (t.ordinal() < Transition.Fade.ordinal()) {
					
					int index = (int) t.ordinal();
					// horiz is the signed width for horizontal slides and 0 for vertical ones;
					// vert is the signed height for vertical slides and 0 for horizontal ones.
					// LeftSlide gives horiz = +width, so the new tile enters from the right and
					// the old one leaves to the left. UpSlide gives vert = -height, so the new
					// tile enters from below (fromY = +height) and the old one leaves upward. Both
					// values use the view's size at call time.
					float horiz = (1 - (index % 2)*2) * (index / 2) * view.getWidth();
					float vert = (1 - ((1- ((index %2)*1)) * 2))  * (1 - (index / 2)) * view.getHeight();
					flipper.setInAnimation(createSlideAnimation(horiz, 0, (-1 * vert), 0, true));
					flipper.setOutAnimation(createSlideAnimation(0, -horiz, 0, vert, false));
				} else
					if (t.ordinal() >= Transition.None.ordinal()) {
						// None animates both tiles at zero alpha. The in-animation still carries
						// the end listener, so animating clears after the default duration.
						flipper.setInAnimation(createFadeAnimation(0, 0, true));
						flipper.setOutAnimation(createFadeAnimation(0, 0, false));
					} else {
						// Fade and Current crossfade, fading the new tile in and the old one out.
						flipper.setInAnimation(createFadeAnimation(0, 1, true));
						flipper.setOutAnimation(createFadeAnimation(1, 0, false));
					}
				// The flipper steps forward for currentIndex + 1; any other target is shown
				// directly, so currentIndex matches the child the flipper shows.
				int nextIndex = (currentIndex + 1) % getTiles().size();
				if (i == nextIndex) {
					flipper.showNext();
				} else {
					flipper.setDisplayedChild(i);
				}
				currentTransition = t;
				previousIndex = currentIndex;
				currentIndex = i;
				
				// Stays true until onAnimationEnded runs for the incoming animation.
				animating = true;
			}
		}
		
		/**
		 * Stores the owning collection page and this view's index in it. The index becomes TileKey
		 * for click actions.
		 */
		void setTileSource(TileCollection.TileCollectionPage collection, int h) {
			this.collection = collection;
			this.tileIndex = h;
		}
	}
}
