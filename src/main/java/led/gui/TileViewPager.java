/*
 * Defines a tile view. The factory appends its built-in attribute defaults to each script node and
 * creates a TileViewPagerPresenter. On attachTo, the presenter reads its attributes and places the
 * foreground view. It then builds one of three layouts: a single tile placed directly in the root
 * RelativeLayout, a ViewPager fed by fragments when swiping is allowed, or a flipper otherwise. A
 * touch listener on the root tracks the press state and fires OnClick on release. applyStyle
 * paints a layered background, and release undoes the attach state and drops every cached
 * attribute and child node.
 */
package led.gui;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.android.GuiGlobals;
import app.android.ViewFragment;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.ExecutionContext;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class TileViewPager extends BaseGUI {
	/**
	 * Parsed once per factory in the constructor, then appended as child nodes to every script
	 * node this factory instantiates. It carries values such as ContentCycleDelay 4, AllowSwipe Y
	 * and TileCornerRadius 4.
	 */
	private DataNode defaults;

	public TileViewPager() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults TileBorderColor=\"\" GradientFromColor=\"\" CornerBottomRightRounded=\"Y\" CornerBottomLeftRounded=\"Y\" TileBorderWidth=\"0\" InvisibleClick=\"N\" AutoRepeat=\"Y\" ContentCycleDelay=\"4\" CornerTopLeftRounded=\"Y\" StayPressedOnClick=\"N\" CornerTopRightRounded=\"Y\" ShowPageDots=\"N\" TransitionStyle=\"\" TileCornerRadius=\"4\" AllowSwipe=\"Y\" ContentCycleStyle=\"Serial\" PageDotsOffset=\"5\" GradientToColor=\"\"><Size Height=\"-1\" Width=\"-1\"/></Defaults>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}
	@Override
        public void addDefaults(List<DataNode> pending)
	{
		// This type's defaults are placed in the list ahead of anything the base class adds.
		pending.add(defaults);
		super.addDefaults(pending);
	}
	@Override
        public Context2 instantiate(DataNode scriptNode, Context2 parent) 
	{
		List<DataNode> pending = new ArrayList<DataNode>();
		addDefaults(pending);
		// With no pending defaults, the script node is used unchanged; otherwise a node with the
		// defaults added as extra children is used.
		DataNode scriptNode2 = pending.size() == 0 ? scriptNode : scriptNode.withChildren(pending);
		Instance newInst = new TileViewPagerPresenter(this,scriptNode2, parent);
		newInst.init();
		return newInst;

	}
	/**
	 * Fields with a leading underscore cache attribute or child nodes on first access; release
	 * resets them to null so the next access looks them up again.
	 */
	public static class TileViewPagerPresenter extends BaseGUI.ViewInstance {
		private Object _showPageDots;		// node for attribute ShowPageDots
		private Object _ContentCycleDelay;		// node for attribute ContentCycleDelay
		private Object _TileBorderColor;		// node for attribute TileBorderColor
		private Object _TileCornerRadius;		// node for attribute TileCornerRadius
		private Object _TileBorderWidth;		// node for attribute TileBorderWidth
		private Object _TransitionStyle;		// node for attribute TransitionStyle
		private Object _StayPressedOnClick;		// node for attribute StayPressedOnClick
		private Object _InvisibleClick;		// node for attribute InvisibleClick
		private Object _GradientFromColor;		// node for attribute GradientFromColor
		private Object _GradientToColor;		// node for attribute GradientToColor
		private Object _AllowSwipe;		// node for attribute AllowSwipe
		private ReadOnlyList.TypedList<PageItem> _List;		// node for body ReadOnlyList
		private PageItem _ForegroundView;		// node for body PageItem

		private Producer _OnSwipe;		// node for body action
		private Producer _OnTileViewWillShow;		// node for body action
		private Producer _OnClick;		// node for body action
		/**
		 * Replaced in attachTo by the TransitionStyle attribute when it is set, or by LeftSlide
		 * when swiping is allowed and no style is given.
		 */
		SlideStyle slideStyle = SlideStyle.Fade;
		boolean noAutoLock, activityActive=false;
		ViewFlipper flipper;
		ViewPager pager;
		TileCollection.TileCollectionPage collection;
		int containerId;
		/**
		 * centerGradient is set by the touch listener and read by applyStyle to choose the
		 * pressed-look gradient instead of the bevel.
		 */
		boolean animating, pendingFlag, nopSlide, layoutReady, swipeEnabled = false, centerGradient = false, pressed=false;
		/**
		 * These are the outermost colours of the gradients built in applyStyle: white at one edge,
		 * black at the other.
		 */
		int lightColor = 0xffffffff, darkColor = 0xff000000, previousPage, startPage;
		Producer clickAction=null, willShowAction=null;
		boolean invisibleClick=false, stayPressed=false, showPageDots=false;
		/**
		 * Set in onPrepare to a whole number from 0 up to ContentCycleDelay minus one.
		 */
		int randomStartPage;
		SlideStyle pendingSlideStyle, savedSlideStyle;
		TileFragmentAdapter tileAdapter;
		Producer swipeAction=null;
		public TileViewPagerPresenter(TypeFactory f, DataNode data, Context2 parent) {
			super(f,data,parent);		}
		/**
		 * Each typed getter resolves its attribute node with the current scope's converter, then
		 * reads it as the given type under the attribute name.
		 */
		public double getTileBorderWidth() {
			return readDouble(tileBorderWidthFor(this.getRuntime().getCurrentScope().getConverter()),this.getRuntime().getCurrentScope().getConverter(),"TileBorderWidth");
		}
		public String getTransitionStyle() {
			return readString(transitionStyleFor(this.getRuntime().getCurrentScope().getConverter()),this.getRuntime().getCurrentScope().getConverter(),"TransitionStyle");
		}
		public boolean isStayPressedOnClick() {
			return readBoolean(stayPressedOnClickFor(this.getRuntime().getCurrentScope().getConverter()),this.getRuntime().getCurrentScope().getConverter(),"StayPressedOnClick");
		}
		public boolean isInvisibleClick() {
			return readBoolean(invisibleClickFor(this.getRuntime().getCurrentScope().getConverter()),this.getRuntime().getCurrentScope().getConverter(),"InvisibleClick");
		}
		public String getGradientFromColor() {
			return readString(gradientFromColorFor(this.getRuntime().getCurrentScope().getConverter()),this.getRuntime().getCurrentScope().getConverter(),"GradientFromColor");
		}
		public String getGradientToColor() {
			return readString(gradientToColorFor(this.getRuntime().getCurrentScope().getConverter()),this.getRuntime().getCurrentScope().getConverter(),"GradientToColor");
		}
		public boolean isAllowSwipe() {
			return readBoolean(allowSwipeFor(this.getRuntime().getCurrentScope().getConverter()),this.getRuntime().getCurrentScope().getConverter(),"AllowSwipe");
		}
		/**
		 * A missing child leaves the cache null, so a later call looks it up again.
		 */
		public Producer getOnSwipeAction()
		{
			if(_OnSwipe == null)
				_OnSwipe = (Producer) getChildObject("OnSwipe");
			return _OnSwipe;
		}
		public Producer getOnTileViewWillShowAction()
		{
			if(_OnTileViewWillShow == null)
				_OnTileViewWillShow = (Producer) getChildObject("OnTileViewWillShow");
			return _OnTileViewWillShow;
		}
		public Producer getOnClickAction()
		{
			if(_OnClick == null)
				_OnClick = (Producer) getChildObject("OnClick");
			return _OnClick;
		}
		/**
		 * The foreground is attached into the root before any tiles. It is centred horizontally,
		 * with its location used as left, top, right and bottom margins.
		 */
		void layoutForeground()
		{
			PageItem fore = getForegroundView();
			if(fore != null)
			{
				fore.attachTo(this,(ViewGroup)view);
				RelativeLayout.LayoutParams rel = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				int [] loc = fore.getLocation();
				rel.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rel.setMargins(loc[0], loc[1], loc[2], loc[3]);
				fore.getView().setLayoutParams(rel);
			}
		}
		/**
		 * The layout depends on the tile count and on swipeEnabled. With 1 tile, the tile is laid
		 * out directly in the root. With 3 tiles and AllowSwipe Y, a ViewPager is used. With 3
		 * tiles and AllowSwipe N, a flipper is used. Zero tiles also goes to the pager or flipper
		 * branch.
		 */
		void buildContentView()
		{
			if(getTiles().size() == 1){
				layoutTiles((ViewGroup) view,new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			} else if(swipeEnabled) {
				// The tiles are attached with no parent or container here, because the adapter
				// later places each tile view inside its own fragment.
				tileAdapter = new TileFragmentAdapter(createTileList(null,null),this,GuiGlobals.getActivity().getSupportFragmentManager());
				pager = new ViewPager(GuiGlobals.getMainFrame().getContext());
				// FragmentPagerAdapter names its fragments after the container view's id, so the
				// pager needs its own id.
				pager.setId(GuiGlobals.nextId());
				pager.setAdapter(tileAdapter);
				pager.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				((ViewGroup)view).addView(pager);
				// Swap in a scroller with a fixed duration through reflection
				try {
					
					Field mScroller = null;
					// Looks up the pager's scroller field by its name and replaces it with
					// FixedScroller, so every page change animates for a fixed 500 ms. If the
					// field is not found, the exception is swallowed and the pager keeps its
					// default scroller.
					mScroller = ViewPager.class.getDeclaredField("mScroller");
					mScroller.setAccessible(true);
					Interpolator sInterpolator = new DecelerateInterpolator();
					// The scroller slows down toward the end of each page change.
					FixedScroller sFixedScroller = new FixedScroller(pager.getContext(), sInterpolator);
					mScroller.set(pager, sFixedScroller);
					} catch (Exception e) {
				}

			} else {
				// The flipper holds every tile as a child and shows one at a time.
				flipper = new TileFlipper(GuiGlobals.getMainFrame().getContext());
				flipper.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				((ViewGroup)view).addView(flipper);
				
				FrameLayout.LayoutParams frl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				
				// Tiles are centred in the flipper.
				frl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				layoutTiles(flipper,frl);
			}
		}
		/**
		 * Records the slide style first. setSlideStyle keeps it only for a pager with more than
		 * one tile.
		 */
		void installTouchListener()
		{
			setSlideStyle(slideStyle);
			view.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(final View v, MotionEvent event) {
					// A press turns on the pressed look only for a plain click target: a click
					// action exists, swiping is off and InvisibleClick is N.
					if(event.getAction() == MotionEvent.ACTION_DOWN) { 
						pressed = true;
						if(!swipeEnabled && clickAction != null && !invisibleClick) {
							centerGradient = true;
						}
					}
					else if(event.getAction() == MotionEvent.ACTION_MOVE) { 
						// Any move cancels the press, so a drag never fires the click action.
						pressed = false; 
					}
					else if(event.getAction() == MotionEvent.ACTION_UP) {
						// Only fire the click action on UP
						if(pressed && clickAction != null) {
							pressed = false;
							// With StayPressedOnClick Y, centerGradient stays true after the
							// click.
							if(!stayPressed)
								centerGradient = false;
							v.playSoundEffect(AudioManager.FX_KEY_CLICK);
							fireClick(v);
							
						}
					}
					// Every touch on the root is reported as handled.
					return true;
				}
			});
		}

		/**
		 * Returns src with one extra child node that holds a map from TileKey to the current
		 * tileKey value.
		 */
		DataNode withTileKey(DataNode src)
		{
			Map<String,Object> cc = new HashMap<String,Object>();
			cc.put("TileKey", DataNode.wrap(tileKey));
			return src.withChild(DataNode.wrap(cc));
		}
		public DataNode showPageDotsFor(ValueConverter conv)
		{
			if(_showPageDots == null)
				_showPageDots = getAttrObject("ShowPageDots");
			return resolveSource(_showPageDots,conv);
		}
		/**
		 * Built from the "View" children on the first call and kept until release.
		 */
		public ReadOnlyList.TypedList<PageItem> getTiles()
		{
			if(_List == null)
			{
				ArrayList<PageItem> array = (ArrayList<PageItem>) Converter.cast(getChildren("View",false));
				_List = new ReadOnlyList.TypedList<PageItem>(array);
			}
			return _List;
		}  
		int tileKey;
		/**
		 * Attaches every tile to aview, each with its own copy of rel holding its margins.
		 */
		void layoutTiles(ViewGroup aview,MarginLayoutParams rel)
		{
			for(int i=0; i < getTiles().size(); i++)
			{
				PageItem itr = getTiles().get(i);
				itr.attachTo(this,aview);
				int [] loc = itr.getLocation();
				// The copy keeps the same params type as rel, so the flipper branch gets
				// FrameLayout params with the centring gravity and the single tile branch gets
				// RelativeLayout params.
				MarginLayoutParams own = rel instanceof FrameLayout.LayoutParams ? new FrameLayout.LayoutParams((FrameLayout.LayoutParams) rel) : new RelativeLayout.LayoutParams(rel);
				own.setMargins(loc[0], loc[1], loc[2], loc[3]);
				itr.getView().setLayoutParams(own);
			}
		}
		/**
		 * The call context is savedPage, or the null node when there is none, plus the TileKey
		 * child. endCall sits in finally, so the context is closed even when the action throws.
		 */
		void fireClick(Object source)
		{
			DataNode dn = savedPage != null ? savedPage : DataNode.nullNode();
			dn = withTileKey(dn);
			ExecutionContext ec = this.getRuntime().beginCall(dn,true);
			try {
				clickAction.produce();
			} finally {
				this.getRuntime().endCall(ec);
			}
		}
		void setSlideStyle(SlideStyle ss)
		{
			// The style is kept only for a pager of two or more tiles; in every other case the
			// call does nothing.
			if(swipeEnabled && getTiles().size() > 1) {
				pendingSlideStyle = ss;
			}
		}

		/**
		 * "View" yields a fresh list of the tiles, flagged true. The other known names yield a
		 * single value flagged false, and an unknown name yields an empty binding.
		 */
		@Override
		public ActionResult select(String name)
		{
			Binding bb;
			if("View".equals(name))
			{
				ArrayList<Object> newArray = new ArrayList<Object>();
				for(PageItem it : getTiles())
					newArray.add(it);
				bb = new Binding(newArray,true);
			}
			else if("ForegroundView".equals(name)) 
				bb = new Binding(getForegroundView(),false);
			else if("OnSwipe".equals(name)) 		// produced
			{
				bb = new Binding(getOnSwipeAction(),false);
			}
			else if("OnTileViewWillShow".equals(name)) 		// produced
			{
				bb = new Binding(getOnTileViewWillShowAction(),false);
			}
			else if("OnClick".equals(name)) 		// produced
			{
				bb = new Binding(getOnClickAction(),false);
			}
			else
				bb = Binding.empty();
			return bb;
		}
		public DataNode contentCycleDelayFor(ValueConverter conv)
		{
			if(_ContentCycleDelay == null)
				_ContentCycleDelay = getAttrObject("ContentCycleDelay");
			return resolveSource(_ContentCycleDelay,conv);
		}
		@Override
		public void attachTo(PageItem parent, ViewGroup into) 
		{
			// layoutReady stays false while the base class initialises. applyStyle restyles tiles
			// and the foreground only while it is true.
			layoutReady = false;
			containerId = GuiGlobals.DEFAULT_SIZE;

			super.doInit(parent,into);
			
			startPage = 0;
			previousPage = -1;
			layoutReady = true;
			pendingFlag = false;
			clickAction = getOnClickAction();
			willShowAction = getOnTileViewWillShowAction();
			invisibleClick = isInvisibleClick();
			stayPressed = isStayPressedOnClick();
			showPageDots = isShowPageDots();
			swipeEnabled = isAllowSwipe();
			swipeAction = getOnSwipeAction();
			// SlideStyle.valueOf is case-sensitive and throws IllegalArgumentException for any
			// text that is not one of the five constant names.
			String ss = getTransitionStyle();
			if(!ss.isEmpty())
				slideStyle = SlideStyle.valueOf(ss);
			else if(swipeEnabled)
				slideStyle = SlideStyle.LeftSlide;
			// The order matters: swipeEnabled and the actions must be read before buildContentView
			// and the touch listener use them.
			layoutForeground();
			buildContentView();
			installTouchListener();
			
		}
		/**
		 * Each tile gets its own MATCH_PARENT params object, so the margins of one tile do not
		 * leak into another.
		 */
		ArrayList<PageItem> createTileList(PageItem parent, ViewGroup into)
		{
			ArrayList<PageItem> array = new ArrayList<PageItem>();
			for(int i=0; i < getTiles().size(); i++)
			{
				final PageItem ptile = getTiles().get(i);
				// In the pager case, parent and into are both null, as passed from
				// buildContentView.
				ptile.attachTo(parent, into);
				RelativeLayout.LayoutParams  rel = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				
				int [] loc = ptile.getLocation();
				rel.setMargins(loc[0], loc[1], loc[2], loc[3]);
				ptile.getView().setLayoutParams(rel);
				array.add(ptile);
			}
			return array;
		}
		public DataNode tileBorderColorFor(ValueConverter conv)
		{
			if(_TileBorderColor == null)
				_TileBorderColor = getAttrObject("TileBorderColor");
			return resolveSource(_TileBorderColor,conv);
		}
		public boolean isShowPageDots() {
			return readBoolean(showPageDotsFor(this.getRuntime().getCurrentScope().getConverter()),this.getRuntime().getCurrentScope().getConverter(),"ShowPageDots");
		}
		public int getContentCycleDelay() {
			return readInt(contentCycleDelayFor(this.getRuntime().getCurrentScope().getConverter()),this.getRuntime().getCurrentScope().getConverter(),"ContentCycleDelay");
		}
		public PageItem getForegroundView()
		{
			if(_ForegroundView == null)
				_ForegroundView = (PageItem) getChildObject("ForegroundView");
			return _ForegroundView;
		}
		@Override
		public View createView()
		{
			// The root is a RelativeLayout, which layoutForeground, buildContentView and release
			// all cast it to.
			return new RelativeLayout(GuiGlobals.getMainFrame().getContext());
		}
		@Override
		public List<Object> children()
		{
			// The order is tiles, then foreground, then the three actions; absent children are
			// skipped.
			ArrayList<Object> c = new ArrayList<Object>();
			for(PageItem x : getTiles()) c.add(x);
			if( getForegroundView() != null) c.add(getForegroundView());
			if( getOnSwipeAction() != null) c.add(getOnSwipeAction());
			if( getOnTileViewWillShowAction() != null) c.add(getOnTileViewWillShowAction());
			if( getOnClickAction() != null) c.add(getOnClickAction());
			return c;
		}
		@Override
		public void release()
		{
			((RelativeLayout)view).removeAllViews();
			animating = false;
			pendingFlag = false;
			noAutoLock = false;
			activityActive = false;
			collection = null;
			if( flipper != null )
				flipper.removeAllViews();
			flipper = null;
			nopSlide = false;
			savedSlideStyle = null;
			layoutReady = false;
			clickAction = null;
			willShowAction = null;
			invisibleClick=false;
			stayPressed=false;
			showPageDots=false;
			swipeAction=null;
			// The tiles must be released before _List is cleared; otherwise getTiles would rebuild
			// the list from the children instead.
			for(int i=0; i < getTiles().size(); i++) {
				PageItem itr = getTiles().get(i);
				itr.release();
			}
			_List=null;
			_showPageDots=null;
			_ContentCycleDelay=null;
			if(_ForegroundView != null)
				_ForegroundView.release();
			_ForegroundView=null;
			_TileBorderColor=_TileCornerRadius=_TileBorderWidth=null;
			_TransitionStyle=_StayPressedOnClick=_InvisibleClick=null;
			_GradientFromColor=_GradientToColor=_AllowSwipe=null;
			_OnSwipe=_OnTileViewWillShow=_OnClick=null;
			// The base class is released last, after this class's state is cleared.
			super.release();
		}
		public double getTileCornerRadius() {
			return readDouble(tileCornerRadiusFor(this.getRuntime().getCurrentScope().getConverter()),this.getRuntime().getCurrentScope().getConverter(),"TileCornerRadius");
		}
		public DataNode tileCornerRadiusFor(ValueConverter conv)
		{
			if(_TileCornerRadius == null)
				_TileCornerRadius = getAttrObject("TileCornerRadius");
			return resolveSource(_TileCornerRadius,conv);
		}
		@Override
		void onPrepare()
		{
			// animating stays true while the tile and foreground content is refreshed.
			animating = true;
			for(PageItem apage : getTiles())
				apage.updateViewContent();
			PageItem pfg = getForegroundView();
			if(pfg != null)
				pfg.updateViewContent();
			// A random start step below ContentCycleDelay, so tiles do not all cycle together.
			randomStartPage = (int) (Math.random() * getContentCycleDelay());
			animating = false;
		}
		public DataNode tileBorderWidthFor(ValueConverter conv)
		{
			if(_TileBorderWidth == null)
				_TileBorderWidth = getAttrObject("TileBorderWidth");
			return resolveSource(_TileBorderWidth,conv);
		}
		@Override
		public void applyStyle()
		{
			// Does nothing until the base class marks the instance initialised.
			if(initialized)
			{
				final String back = getBackgroundColorValue();
				final String fromBack = getGradientFromColor();
				final String toBack = getGradientToColor();
				float cornerRadius = (float) getTileCornerRadius();
				// A TileCornerRadius of 0 falls back to the base class's corner radius.
				if(cornerRadius == 0)
					cornerRadius = (float) getCornerRadiusValue();
				
				ShapeDrawable.ShaderFactory sf = null;
				// When both gradient colours are set, they win over the background colour: a
				// vertical gradient runs from GradientFromColor at the top to GradientToColor at
				// the bottom.
				if( ! fromBack.isEmpty() && ! toBack.isEmpty() )
				{
					final int fc = GuiGlobals.parseColor(fromBack);
					final int tc = GuiGlobals.parseColor(toBack);
					sf = new ShapeDrawable.ShaderFactory() {
						
						@Override
						public Shader resize(int width, int height) {
							
							return new LinearGradient(0, 0, 0, height, fc, tc, Shader.TileMode.MIRROR);
			            }
					};
				}
				else if(!back.isEmpty())
				{
					final int backInt = GuiGlobals.parseColor(back);
					// A lighter and a darker shade of the background are derived for the bevel
					// edges.
					final int backLight = GuiGlobals.adjustColor(backInt, 0.9f, 0);
					final int backDark = GuiGlobals.adjustColor(backInt, 0.5f, 0.2f);
					if(centerGradient)
					{
						final int[] colors = new int[] {darkColor,backDark,backDark,lightColor};
						sf = new ShapeDrawable.ShaderFactory() {
							@Override
							public Shader resize(int width, int height) {
								// Each edge strip is 3 px as a fraction of the height. At height
								// 100, the stops are 0, .03, .97 and 1: black at the top, the dark
								// shade through the body, and white in the last 3 px.
								float strip = 3.0f / height;
								final float [] stops = new float[] { 0, strip, 1 - strip, 1};
								return new LinearGradient(0, 0, 0, height, colors, stops, Shader.TileMode.MIRROR);
	            			}
						};
					}
					else
					{
						final int[] colors = new int[] {lightColor,backLight,backInt,backInt,backLight,darkColor};
						sf = new ShapeDrawable.ShaderFactory() {
							@Override
							public Shader resize(int width, int height) {
	      						// The band width is 10 px clamped to at most 20% of the height,
	      						// but never under 5 px. At height 100, this gives .1, so the stops
	      						// are 0, .03, .1, .9, .97 and 1. At height 20, 5/20 = .25 beats
	      						// .2.
	      						float range = Math.max (5f / (float) height,
	      								Math.min(10.0f / (float) height, .2f));
	      						float strip = 3f / (float) height;
								final float[] stops= new float[] {0, strip, range,
										1 - range, 1 - strip, 1};
								return new LinearGradient(0, 0, 0, height, colors, stops, Shader.TileMode.MIRROR);
	            			}
						};
					}
				}
				
				List<Drawable> drs = new ArrayList<Drawable>();
				
				// The fill layer is rounded when the radius is positive, otherwise a plain
				// rectangle.
				PaintDrawable pd = new PaintDrawable();
				drs.add(pd);
				if(cornerRadius > 0)
					pd.setCornerRadius(cornerRadius);
				else
					pd.setShape(new RectShape());
				pd.setShaderFactory(sf);
				String tilecolor = getTileBorderColor();
				if(!tilecolor.isEmpty())
				{
					int tileBorderColor = GuiGlobals.parseColor(tilecolor);
					
					float tileborderwidth = (float) getTileBorderWidth();
					// A border colour that parses to 0 adds no border layer.
					if(tileBorderColor != 0)
					{
						PaintDrawable pd2 = new PaintDrawable();
						drs.add(pd2);
						if(cornerRadius > 0)
							pd2.setCornerRadius(cornerRadius);
						pd2.getPaint().setColor(tileBorderColor);
						pd2.getPaint().setStyle(Paint.Style.STROKE);
						// The width is truncated to whole dp before conversion to pixels, so 1.5
						// becomes 1.
						pd2.getPaint().setStrokeWidth(GuiGlobals.dpToPx( (int)tileborderwidth));
					}
				}
				if(layoutReady)
				{
					for(PageItem apage : getTiles()) apage.setViewStyle();
					PageItem pfg = getForegroundView();
					if(pfg != null)
						pfg.setViewStyle();
				}

				// The layers draw in list order: the fill first, then the stroked border on top.
				if(drs.size() > 0)
					view.setBackgroundDrawable( new LayerDrawable(drs.toArray(new PaintDrawable[drs.size()])));
			}
		}
	
		public DataNode transitionStyleFor(ValueConverter conv)
		{
			if(_TransitionStyle == null)
				_TransitionStyle = getAttrObject("TransitionStyle");
			return resolveSource(_TransitionStyle,conv);
		}
		
		public DataNode stayPressedOnClickFor(ValueConverter conv)
		{
			if(_StayPressedOnClick == null)
				_StayPressedOnClick = getAttrObject("StayPressedOnClick");
			return resolveSource(_StayPressedOnClick,conv);
		}
		
		public DataNode invisibleClickFor(ValueConverter conv)
		{
			if(_InvisibleClick == null)
				_InvisibleClick = getAttrObject("InvisibleClick");
			return resolveSource(_InvisibleClick,conv);
		}		
		
		public DataNode gradientFromColorFor(ValueConverter conv)
		{
			if(_GradientFromColor == null)
				_GradientFromColor = getAttrObject("GradientFromColor");
			return resolveSource(_GradientFromColor,conv);
		}
		
		public DataNode gradientToColorFor(ValueConverter conv)
		{
			if(_GradientToColor == null)
				_GradientToColor = getAttrObject("GradientToColor");
			return resolveSource(_GradientToColor,conv);
		}
		
		public DataNode allowSwipeFor(ValueConverter conv)
		{
			if(_AllowSwipe == null)
				_AllowSwipe = getAttrObject("AllowSwipe");
			return resolveSource(_AllowSwipe,conv);
		}	
		
		public String getTileBorderColor() {
			return readString(tileBorderColorFor(this.getRuntime().getCurrentScope().getConverter()),this.getRuntime().getCurrentScope().getConverter(),"TileBorderColor");
		}	
		
		/**
		 * TransitionStyle must exactly match one of these names.
		 */
		public static enum SlideStyle {
			UpSlide,
			DownSlide,
			LeftSlide,
			RightSlide,
			Fade
		}
		
		/**
		 * Serves a fixed tile list to the ViewPager; the count is the list size at construction.
		 */
		class TileFragmentAdapter extends android.support.v4.app.FragmentPagerAdapter                                       
	    {
			private ArrayList<PageItem> tiles;


			public TileFragmentAdapter(ArrayList<PageItem> tiles, Context2 parent, FragmentManager fm) 
			{ 
				super(fm); 
				this.tiles = tiles;
			}

	        @Override
	        public Fragment getItem(int i)                        
	        {
	        	// FragmentPagerAdapter calls getItem only when no fragment exists yet for the
	        	// position. The tile's view is wrapped in a new RelativeLayout owned by a
	        	// ViewFragment.
	        	PageItem pi = tiles.get(i);
	        	View v = pi.getView();
	        	RelativeLayout rl = new RelativeLayout(GuiGlobals.getMainFrame().getContext());
	        	// The tile view must have no parent here, since addView throws
	        	// IllegalStateException for a view that already has one.
	        	rl.addView(v);
	        	return new ViewFragment(pi,rl);
	        }

	        @Override
	        public int getCount()                
	        {
	        	return tiles.size();
	        }
	    }

		class FixedScroller extends Scroller {  
	        /**
	         * Both startScroll overloads pass this value to the base Scroller in place of any
	         * duration they receive.
	         */
	        private int duration = 500;  
	  
	        public FixedScroller(Context context, Interpolator interpolator) {  
	            super(context, interpolator);  
	        }  
	  
	        @Override  
	        public void startScroll(int startX, int startY, int dx, int dy) {  
	            // Ignore received duration, use fixed one instead  
	            super.startScroll(startX, startY, dx, dy, duration);  
	        }  
	  
	        @Override  
	        public void startScroll(int startX, int startY, int dx, int dy, int duration) {  
	            // Ignore received duration, use fixed one instead  
	            super.startScroll(startX, startY, dx, dy, this.duration);  
	        }  
	    }  
	}
}
