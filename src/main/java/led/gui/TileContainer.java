/*
 * Shows pages of tiles in a full-size RelativeLayout with an optional background, and runs the
 * enter and exit animations between pages. Instance keeps two page slots: slot 0 holds the main
 * page, and slot 1 holds an extra page that is dropped once it fades out; index picks the slot
 * that the next load or fade acts on. A fade gives each tile its own Android animation, and every
 * tile reports to one counter. When the count reaches the page's tile count, the end step is
 * posted to the main handler; it sends the closing phase notices and then replays requests queued
 * while slot 0's tiles were moving. After the first page load, a repeating handler task also calls
 * autoCycle on each tile of slot 0 until release removes it.
 */
package led.gui;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import led.anim.AnimationAdapter;
import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ExecutionContext;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import led.gui.Appearable.Phase;
import led.logging.AppLogger;
import led.logging.Logger2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * GUI type whose instances are tile containers; instantiate builds one and initialises it before
 * returning it.
 */
public class TileContainer extends BaseGUI {
		
	/**
	 * Any default children that addDefaults supplies replace the node's children through
	 * withChildren; when it supplies none, the node is used unchanged. The Instance is initialised
	 * with init before it is returned.
	 */
	@Override
	public Context2 instantiate(DataNode node, Context2 position) {
		List<DataNode> nodes = new ArrayList<DataNode>();
		addDefaults(nodes);
		node = nodes.size() == 0 ? node : node.withChildren(nodes);
		
		ledata.core.Instance r = new Instance(this, node, position);
		r.init();
		return r;
	}


	/**
	 * Runtime object of one container. Both Handlers are created with the no-argument constructor,
	 * so they post to the looper of the thread that creates them.
	 */
	public static class Instance extends ViewInstance {

		/**
		 * Repeating autoCycle task, created together with handler on the first page load.
		 */
		TileAnimator animator;
		/**
		 * Two page slots: 0 is the main page and 1 an extra page that onAnimationEnded detaches
		 * and clears after it fades out. Null until attachTo and again after release.
		 */
		TileCollection.TileCollectionPage[] collections;
		Handler handler;
		/**
		 * Cache for getBackground; null until first looked up, and cleared by release.
		 */
		private PageItem background;
		/**
		 * Background as attached by attachTo; release releases it.
		 */
		PageItem backgroundView;
		/**
		 * tilesMoving is set only while a slot 0 fade runs. While it is set, loads into an
		 * occupied slot and new fades wait in pendingRequests; onAnimationEnded clears it.
		 */
		boolean tilesMoving, ready, started, animating, stopped;
		/**
		 * Set when a fade starts and cleared by onAnimationEnded after it sends DID_SHOW or
		 * DID_DISAPPEAR.
		 */
		boolean fadingOut, fadingIn; // true if fadeOut animation is in progress
		String pendingTag, lastCollectionName;
		String savedTag;
		/**
		 * Requests made while tilesMoving was set, replayed in order by onAnimationEnded.
		 */
		private Queue<PendingRequest> pendingRequests = new LinkedList<PendingRequest>();
		/**
		 * Slot that the next load or fade acts on. It must be 0 or 1 to index collections, and it
		 * keeps whatever value the last caller or replayed request gave it.
		 */
		int index = 0;
		/**
		 * Slot of the running fade, kept so that completion counts and notifies that page even if
		 * index changes meanwhile.
		 */
		int animatingIndex = 0;

		/**
		 * Monitor for the finish counter. createView sets it to 0 and release sets it to null,
		 * which makes late tile finishes return early.
		 */
		Integer animationLock = 0;
		/**
		 * Tiles that have reported the running fade finished; reset at each fade start and again
		 * when the count completes.
		 */
		int endedCount = 0;

		public Instance(TypeFactory type, DataNode node, Context2 position) {
			super(type, node, position);
		}
			

		/**
		 * Looks up the child object named BackgroundView once and caches it; a null result is
		 * looked up again on the next call.
		 */
		public PageItem getBackground() {
			if (background == null) {
				background = (PageItem) getChildObject("BackgroundView");
			}
			return background;
		}

		/**
		 * Exposes only BackgroundView as a member; every other name yields an empty binding.
		 */
		@Override
		public ActionResult select(String memberName) {
			if ("BackgroundView".equals(memberName)) { return new Binding(getBackground(), false); }
			return Binding.empty();
		}

		/**
		 * setTileCollection, fadeInCollection and fadeOutCollection set index first, so the
		 * request and any queued copy of it target that slot; index keeps the new value
		 * afterwards.
		 */
		void setTileCollection(String name ,int index) {
			this.index = index;
			loadTileCollection(name);
		}
		
		void fadeInCollection(String animation,int index){
			this.index = index;
			fadeIn(animation);
		}
		
		void fadeOutCollection(String animation,int index){
			this.index = index;
			fadeOut(animation);
		}
		
		ViewGroup getContainer() {
			return (ViewGroup) view;
		}

		/**
		 * Each new view re-enables finish counting by giving animationLock a value again after a
		 * release cleared it. The layout fills its parent.
		 */
		@Override
		protected View createView() {
			animationLock = 0;
			RelativeLayout l = new RelativeLayout(GuiGlobals.getMainFrame()
					.getContext());
			l.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			return l;
		}

		/**
		 * Lists the background as the only child, or nothing when there is none.
		 */
		@Override
		public List<Object> children() {
			ArrayList<Object> r = new ArrayList<Object>();
			if (getBackground() != null)
				r.add(getBackground());
			return r;
		}

		/**
		 * Removes every child view and resets the animation state. Clearing the mainHandler posts
		 * keeps a pending onAnimationEnded from running against the nulled slots, and removing
		 * animator from handler drops its pending run.
		 */
		@Override
		public void release() {
			if (view != null)
				((RelativeLayout) view).removeAllViews();
			collections = null;
			savedTag = null;
			// The fading flags and endedCount are cleared here as well.
			fadingIn = fadingOut = false;
			endedCount = 0;
			tilesMoving = ready = started = animating = stopped = false;
			pendingTag = lastCollectionName = null;
			animationLock = null;
			if (backgroundView != null) {
				backgroundView.release();
			}
			backgroundView = null;
			background = null;
			if (handler != null)
				handler.removeCallbacks(animator);
			mainHandler.removeCallbacksAndMessages(null);
			handler = null;
			animator = null;
			super.release();
		}

		/**
		 * Refreshes the background and then the page in the current slot, each only if present.
		 */
		@Override
		void onPrepare() {
			PageItem i = getBackground();
			if (i != null)
				i.updateViewContent();
			if (collections != null && collections[index] != null) {
				collections[index].updateViewContent();
			}
		}          

		/**
		 * Called when the view joins its parent: registers itself, starts with two empty slots and
		 * cleared movement flags, and attaches the background so it fills the container.
		 */
		@Override
		public void attachTo(PageItem parent, ViewGroup layout) {
			super.attachTo(parent, layout);
			
			registerSelf();
			
			collections = new TileCollection.TileCollectionPage[2];
			collections[0] = null;
			collections[1] = null;
			
			tilesMoving = false;
			ready = false;
			started = false;
			animating = false;
			// The background is attached first, so it is the RelativeLayout's first child and
			// draws beneath views added to it later.
			backgroundView = getBackground();
			if (backgroundView != null) {
				backgroundView.attachTo(this, (ViewGroup) view);
				backgroundView.getView().setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
			}
		}

		/**
		 * Forwards the phase only to the page in the current slot; the other slot is not told.
		 */
		@Override
		public void onPhaseChanged(Phase phase, Object sender) {
			AppLogger.getInstance().error("TileContainer",
					"tile container: guiEventFired");
			if(collections != null && collections[index] != null)
			collections[index].notifyPhase(phase, sender);
		}

		/**
		 * Loads the child named collectionName into the current slot; a null or empty name does
		 * nothing. An occupied slot is replaced only when no slot 0 fade is running; otherwise the
		 * request is queued for onAnimationEnded. An empty slot is filled at once, even during a
		 * fade.
		 */
		void loadTileCollection(String collectionName) {
			AppLogger.getInstance().debug("TileContainer",
					"setTileCollection: " + collectionName);
			if(collectionName== null || collectionName.isEmpty())
				return;

			boolean isFirstTime = collections[index] == null;
			
			if (!isFirstTime) {
				AppLogger.getInstance().debug("TileContainer",
						"do setTileCollection - not first time");
				if (tilesMoving) {
					AppLogger.getInstance().debug("TileContainer",
					"do setTileCollection - tiles moving");
					PendingRequest p = new PendingRequest();
					p.collectionName = collectionName;
					p.type = PendingRequest.RequestType.SetTileCollectionName;
					p.index = index;
					pendingRequests.add(p);
					return;
				}
				AppLogger.getInstance().debug("TC",
						"do setTileCollection - disconnecting");
				
				AppLogger.getInstance().debug("TC", "before disconnect");
				collections[index].detachFromContainer();
				AppLogger.getInstance().debug("TC", "after disconnect");
			}
			AppLogger.getInstance().debug("TC", "---------------------------"+ collectionName);
			// The child may be an inflate wrapper, in which case its delegate is the page; either
			// way the result is cast to TileCollectionPage.
			Context2 b = getChild2(collectionName);
			if (b instanceof InflateIGUI.InflateState)
				collections[index] = (TileCollection.TileCollectionPage) ((InflateIGUI.InflateState) b).getDelegate();
			else
				collections[index] = (TileCollection.TileCollectionPage) b;
			AppLogger.getInstance().debug("TileContainer", "updateContent");
			// The page is attached and its content refreshed before the fade below starts on its
			// tiles.
			collections[index].attach(this);
			collections[index].updateViewContent();
			
			// Only the first page loaded into slot 0 fades in by itself, with FadeInLand; a slot 1
			// page is shown only by a separate fade call.
			if (isFirstTime && index != 1) {
				fadeIn("FadeInLand");
			}
	

			// The autoCycle task starts with the first load and is not started again while handler
			// exists.
			if (handler == null) {
				handler = new Handler();
				
				animator = new TileAnimator();
				scheduleAnimator();
			}
		
		}

		/**
		 * Starts the named enter animation on every tile of the current slot, or queues it while a
		 * slot 0 fade runs. The page gets WILL_SHOW now and DID_SHOW from onAnimationEnded once
		 * all its tiles report. A page with no tiles never reports, so that end never comes.
		 */
		void fadeIn(String tag) {

			if (tilesMoving) {
				PendingRequest p = new PendingRequest();
				p.collectionName = tag;
				p.type = PendingRequest.RequestType.FadeIn;
				p.index = index;
				pendingRequests.add(p);
			} else {
				AppLogger.getInstance().debug("TileContainer",
						"fadeInAnimation");
				collections[index].notifyPhase(Phase.WILL_SHOW, this);
				animating = true;
				// Only slot 0 fades block; requests arriving during a slot 1 fade run at once.
				if(index == 0)
					tilesMoving = true;
				// Reset before any tile can report, because skipped tiles report from inside the
				// chosen animation's loop.
				endedCount = 0;
				fadingIn = true;
				animatingIndex = index;

				// Names match case-insensitively. For any other name one of cases 0 to 4 is
				// chosen at random.
				int tag_i = tag.equalsIgnoreCase("FadeInCircle") ? 0
						: tag.equalsIgnoreCase("FadeInLand") ? 1
								: tag.equalsIgnoreCase("FadeInRight") ? 2
										: tag.equalsIgnoreCase("FadeInSlideDoor") ? 3
												: tag.equalsIgnoreCase("FadeIn") ? 4
														: tag.equalsIgnoreCase("SlideInLeft") ? 5
																: tag.equalsIgnoreCase("SlideInRight") ? 6
																		: (int) (Math
																				.random() * 5);

				switch (tag_i) {
				case 0:
					startFadeInCircle();
					break;
				case 1:
					fadeInLand();
					break;
				case 2:
					fadeInRight();
					break;
				case 3:
					fadeInSlideDoor();
					break;
				case 4:
					fadeInAlpha();
					break;
				case 5:
					slideInLeft();
					break;
				case 6:
					slideInRight();
					break;
				case 7:
					endWithoutAnimation();
					break;
				default:
					AppLogger.getInstance().error("TileContainer",
							"problem choosing fade in animation");
					startFadeInCircle();
					break;
				}
			}
		}

		/**
		 * Mirror of fadeIn for exit animations: WILL_DISAPPEAR now and DID_DISAPPEAR at the end,
		 * where a slot 1 page is also detached and removed.
		 */
		void fadeOut(String tag) {
			if (tilesMoving) {
				PendingRequest p = new PendingRequest();
				p.collectionName = tag;
				p.type = PendingRequest.RequestType.FadeOut;
				p.index = index;
				pendingRequests.add(p);
			} else {
				AppLogger.getInstance().debug(
						"TileContainer", "fadeOutAnimation - " + tag);
				collections[index].notifyPhase(Phase.WILL_DISAPPEAR, this);
				animating = false;
				if(index == 0)
				tilesMoving = true;
				endedCount = 0;

				fadingOut = true;
				animatingIndex = index;
				// Name lookup here matches fadeIn's: case-insensitive, and other names pick 0 to 4.
				int tag_i = tag.equalsIgnoreCase("FadeOutCircle") ? 0
						: tag.equalsIgnoreCase("FadeOutLevitate") ? 1
								: tag.equalsIgnoreCase("FadeOutLeft") ? 2
										: tag.equalsIgnoreCase("FadeOutSlideDoor") ? 3
												: tag.equalsIgnoreCase("FadeOut") ? 4
														: tag.equalsIgnoreCase("SlideOutLeft") ? 5
																: tag.equalsIgnoreCase("SlideOutRight") ? 6
																		: (int) (Math
																				.random() * 5);

				switch (tag_i) {
				case 0:
					fadeOutCircle();
					break;
				case 1:
					fadeOutLevitate();
					break;
				case 2:
					fadeOutLeft();
					break;
				case 3:
					fadeOutSlideDoor();
					break;
				case 4:
					fadeOutAlpha();
					break;
				case 5:
					slideOutLeft();
					break;
				case 6:
					slideOutRight();
					break;
				case 7:
					endWithoutAnimation();
					break;
				default:
					AppLogger.getInstance().error(
							"TileContainer",
							"fadeOutAnimation problem choosing fade out animation");
					fadeOutCircle();
					break;
				}
			}
		}

		/**
		 * Pushes each tile away from the container's center while fading it out. The offset points
		 * along the center-to-tile direction, with x weighted 20 and y weighted 2, scaled to
		 * length 200 and then halved. For a tile 10 px right of and 50 px below the center, the
		 * deltas are 200 and 100 and the length is 200/223.6 ≈ 0.894, so the tile ends about 89 px
		 * right and 45 px down. A tile exactly at the center fades in place.
		 */
		private void fadeOutCircle() {
			AppLogger.getInstance().debug("TileContainer",
					"fadeOutCircleAnimation");
			int width = 20, height = 2;
			float degrees = 200;

			int[] parentXY = getCenter(view);

			// Tiles with no view or with GONE visibility count as finished at once, so the total
			// still reaches the tile count.
			for (TileView.Instance t :collections[index].getTileViews()) {
				t.stopAnimation();
				View content = t.getView();
				if (content == null || content.getVisibility() == View.GONE) {
					onTileAnimationEnded();
					continue;
				}
				int[] childXY = getCenter(content);

				float deltaX = (childXY[0] - parentXY[0]) * width;
				float deltaY = (childXY[1] - parentXY[1]) * height;
				float length = 0;
				if (deltaX != 0 || deltaY != 0)
					length = (float) (degrees / Math.sqrt(deltaX
							* deltaX + deltaY * deltaY));

				float tX = deltaX * length;
				float tY = deltaY * length;

				TranslateAnimation a = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.ABSOLUTE, tX / 2,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.ABSOLUTE, tY / 2);
				AlphaAnimation b = new AlphaAnimation(1, 0);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new AccelerateInterpolator());
				set.addAnimation(a);
				set.addAnimation(b);
				set.setAnimationListener(endListener);
				set.setDuration(duration);
				// fillAfter keeps the faded, shifted state after the end, so the tile stays
				// invisible afterwards.
				set.setFillAfter(true);

				content.startAnimation(set);
			}
			AppLogger.getInstance().debug("TileContainer",
					"fadeOutCircleAnimation - ended");
		}

		/**
		 * Enters each tile along the same weighted outward direction as fadeOutCircle, moving from
		 * the full length-200 offset back to its place while fading in. A zero component is
		 * replaced by minus half the screen size on that axis. So a tile level with the center
		 * comes from above, and a tile at the center comes from the upper left.
		 */
		private void startFadeInCircle() {
			int width = 20, height = 2;
			float degrees = 200;

			int[] parentXY = getCenter(view);

			for (TileView.Instance t : collections[index].getTileViews()) {
				t.finishAnimating();
				View content = t.getView();
				if (content == null || content.getVisibility() == View.GONE) {
					onTileAnimationEnded();
					continue;
				}
				
				AlphaAnimation b = new AlphaAnimation(0, 1);

				int[] childXY = getCenter(content);

				float deltaX = (childXY[0] - parentXY[0]) * width;
				float deltaY = (childXY[1] - parentXY[1]) * height;
				float length = 0;
				if (deltaX != 0 || deltaY != 0)
					length = (float) (degrees / Math.sqrt(deltaX
							* deltaX + deltaY * deltaY));

				float tX = deltaX * length;
				float tY = deltaY * length;

				if (tX == 0)
					tX = -GuiGlobals.getScreenSize().x / 2;
				if (tY == 0)
					tY = -GuiGlobals.getScreenSize().y / 2;

				TranslateAnimation a = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, tX,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.ABSOLUTE, tY,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new DecelerateInterpolator());
				set.addAnimation(b);
				set.addAnimation(a);
				set.setAnimationListener(endListener);
				set.setDuration(duration);
				set.setFillAfter(true);

				content.setAnimation(set);
				set.start();
			}
		}

		/**
		 * Skips the tile animations and only posts the end step.
		 */
		private void endWithoutAnimation() {
			scheduleEndAnimation();
		}

		/**
		 * Moves each tile one screen width toward positive x while fading it out, after a delay of
		 * delayScale times (0.4·x/height + 0.1·y/width) of the tile center. For a center at (540,
		 * 960) in a 1080×1920 view, that is 50·(0.1125 + 0.0889) ≈ 10 ms.
		 */
		private void fadeOutLeft() {
			
			for (TileView.Instance t : collections[index].getTileViews()) {
				t.stopAnimation();
				View content = t.getView();
				if (content == null || content.getVisibility() == View.GONE) {
					onTileAnimationEnded();
					continue;
				}
				TranslateAnimation a = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.ABSOLUTE, GuiGlobals
								.getScreenSize().x,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				AlphaAnimation b = new AlphaAnimation(1, 0);

				int[] center = getCenter(content);
				double s = delayScale * (0.4 * center[0] / view.getHeight()
						+ 0.1 * center[1] / view.getWidth());
				a.setStartOffset((long) s);
				b.setStartOffset((long) s);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new AccelerateInterpolator());
				set.addAnimation(a);
				set.addAnimation(b);
				set.setAnimationListener(endListener);
				set.setDuration(duration);
				set.setFillAfter(true);

				content.setAnimation(set);
				set.start();
			}
		}

		/**
		 * Slides each tile in from one screen width toward positive x while fading it in, all
		 * tiles at once with no delays.
		 */
		private void fadeInRight() {
			for (TileView.Instance t : collections[index].getTileViews()) {
				t.finishAnimating();
				View content = t.getView();
				if (content == null || content.getVisibility() == View.GONE) {
					onTileAnimationEnded();
					continue;
				}
				TranslateAnimation a = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, GuiGlobals
								.getScreenSize().x,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				AlphaAnimation b = new AlphaAnimation(0, 1);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new DecelerateInterpolator());
				set.addAnimation(a);
				set.addAnimation(b);
				set.setAnimationListener(endListener);
				set.setDuration(duration);
				set.setFillAfter(true);

				content.setAnimation(set);
				set.start();
			}
		}

		/**
		 * Whichever branch below is taken, each tile enters from one screen width toward positive
		 * x while fading in, with no delay.
		 */
		private void fadeInSlideDoor() {
			int counter = 0;
			for (TileView.Instance t : collections[index].getTileViews()) {
				t.finishAnimating();

				View content = t.getView();
				if (content == null || content.getVisibility() == View.GONE) {
					onTileAnimationEnded();
					continue;
				}
				int tY = GuiGlobals.getScreenSize().x;
				TranslateAnimation a;

				int[] center = getCenter(content);

				if (counter++ % 2 == 0)
					if (center[0] < view.getWidth() / 2)
						a = new TranslateAnimation(
								TranslateAnimation.ABSOLUTE, tY,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
					else
						a = new TranslateAnimation(
								TranslateAnimation.ABSOLUTE, tY,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				else if (center[0] <= view.getWidth() / 2)
					a = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
							tY, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				else
					a = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
							tY, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

				AlphaAnimation b = new AlphaAnimation(0, 1);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new DecelerateInterpolator());
				set.addAnimation(a);
				set.addAnimation(b);
				set.setAnimationListener(endListener);
				set.setDuration(duration);
				set.setFillAfter(true);

				content.setAnimation(set);
				set.start();
			}

		}

		/**
		 * Sends tiles on the left half of the container off to the left and the rest off to the
		 * right. Each fades out after a delay of delayScale·0.4·y/height; a center at y 960 in a
		 * 1920-pixel-high view gives 10 ms. Even and odd tiles differ only for a center exactly on
		 * the midline: even ones go right and odd ones go left.
		 */
		private void fadeOutSlideDoor() {
			int counter = 0;
			for (TileView.Instance t : collections[index].getTileViews()) {
				t.stopAnimation();

				View content = t.getView();
				if (content == null || content.getVisibility() == View.GONE) {
					onTileAnimationEnded();
					continue;
				}

				int[] center = getCenter(content);
				int size = GuiGlobals.getScreenSize().x;
				TranslateAnimation tAnimation;
				if (counter++ % 2 == 0)
					if (center[0] < view.getWidth() / 2)

						tAnimation = new TranslateAnimation(
								TranslateAnimation.ABSOLUTE, -size,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
					else
						tAnimation = new TranslateAnimation(
								TranslateAnimation.ABSOLUTE, size,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
					
				else if (center[0] <= view.getWidth() / 2)
					tAnimation = new TranslateAnimation(
							TranslateAnimation.ABSOLUTE, -size,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				else
					tAnimation = new TranslateAnimation(
							TranslateAnimation.ABSOLUTE, size,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

				long s = (long) (delayScale * (0.4 * center[1] / view.getHeight() ));
				AppLogger.getInstance().warn("OutSlideDoor",
						"startDelay: " + s);
				tAnimation.setStartOffset(s);
				AlphaAnimation b = new AlphaAnimation(1, 0);
				b.setStartOffset(s);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new AccelerateInterpolator());

				set.addAnimation(b);
				set.addAnimation(tAnimation);
				set.setAnimationListener(endListener);
				set.setDuration(duration);
				set.setFillAfter(true);

				content.setAnimation(set);
				set.start();
			}

			
		}

		/**
		 * Drops each tile from half a screen above while fading it in, lower-right tiles first.
		 * The first pass finds the largest weight 0.5·y/height + 0.2·x/width among tiles with a
		 * size. Each tile then waits (spread + max − own weight) × delayScale ms, floored at 0.
		 * With a maximum of 0.7, a top-left tile of weight 0 waits (0.01 + 0.7)·50 ≈ 35 ms, while
		 * the heaviest tile waits 0.5 ms, truncated to 0.
		 */
		private void fadeInLand() {

			AppLogger.getInstance().debug("TileContainer",
					"On Animation Start:");

			double maxDelay = 0;
			double s;
			ReadOnlyList.ValueList<TileView.Instance> list =  collections[index].getTileViews();
			
			for (TileView.Instance t : list) {
				t.finishAnimating();
				View content = t.getView();
				if (content != null) {
					int[] center = getCenter(content);
					if (content.getHeight() == 0 || content.getWidth() == 0)
						continue;
					s = 0.5 * center[1] / view.getHeight() + 0.2 * center[0]
							/ view.getWidth();
					maxDelay = Math.max(maxDelay, s);
				}
			}

			for (TileView.Instance t : list) {

				View content = t.getView();
				boolean noAnimation = content == null
						|| content.getVisibility() == View.GONE;

				// Besides null or GONE views, a tile counts as done without animating when its
				// parent's layout params give it zero height; for LinearLayout params, only when
				// the weight is zero too.
				if (!noAnimation) {
					ViewGroup.LayoutParams lp =
							((View) content.getParent()).getLayoutParams();
					if(lp instanceof LinearLayout.LayoutParams){
						LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
						noAnimation = llp.height == 0 && llp.weight == 0;
					} else {
						noAnimation = lp.height == 0;
					}
				}
				
				if (noAnimation) {
					onTileAnimationEnded();
					continue;
				}

				TranslateAnimation a = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.ABSOLUTE, -GuiGlobals
								.getScreenSize().y / 2,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				AlphaAnimation b = new AlphaAnimation(0, 1);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new DecelerateInterpolator());
				set.addAnimation(a);
				set.addAnimation(b);

				int[] center = getCenter(content);
				s = 0.5 * center[1] / view.getHeight() + 0.2 * center[0]
						/ view.getWidth();

				s = Math.max(0, (spread + maxDelay - s) * delayScale);
				a.setStartOffset((long) s);
				b.setStartOffset((long) s);

				set.setAnimationListener(endListener);
				set.setDuration(duration);
				set.setFillAfter(true);

				AppLogger.getInstance().debug("TileContainer",
						"view.startAnimation:");
				content.startAnimation(set);
			}
			AppLogger.getInstance().debug("TileContainer",
					"fade In Land animation ended:");
		}

		/**
		 * Lifts each tile a quarter screen up while fading it out, top-left tiles first. minDelay
		 * is the smallest weight 0.4·y/height + 0.1·x/width over tiles with a view, and each delay
		 * is (own + spread − min) × delayScale. The first tile waits 0.5 ms, truncated to 0. With
		 * a minimum of 0.05, a tile of weight 0.4 waits (0.4 + 0.01 − 0.05)·50 = 18 ms.
		 */
		private void fadeOutLevitate() {
double minDelay=10;
			for (TileView.Instance t : collections[index].getTileViews()) {
				t.stopAnimation();

				View content = t.getView();
				if (content != null) {
					int[] x = getCenter(content);
					minDelay = Math.min(minDelay, 0.4 * x[1] / view.getHeight()
							+ 0.1 * x[0] / view.getWidth());
				}
			}

			for (TileView.Instance t : collections[index].getTileViews()) {
				View content = t.getView();
				if (content == null || content.getVisibility() == View.GONE) {
					onTileAnimationEnded();
					continue;
				}

				TranslateAnimation ANIMATION = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.ABSOLUTE, -GuiGlobals
								.getScreenSize().y / 4);
				AlphaAnimation alPD = new AlphaAnimation(1, 0);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new AccelerateInterpolator());

				set.addAnimation(ANIMATION);
				set.addAnimation(alPD);

				int[] x = getCenter(content);
				double teta = delayScale
						* (0.4 * x[1] / view.getHeight() + 0.1 * x[0]
								/ view.getWidth() + spread - minDelay);
				ANIMATION.setStartOffset((long) teta);
				alPD.setStartOffset((long) teta);

				set.setAnimationListener(endListener);
				set.setDuration(duration);
				set.setFillAfter(true);
				content.startAnimation(set);

			}
		}

		/**
		 * One listener shared by every tile animation; each end adds one to the finish count.
		 */
		Animation.AnimationListener endListener = new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				onTileAnimationEnded();
			}
		};

		/**
		 * Runs animator again after GuiGlobals.DELAY_MS on handler; handler must already exist.
		 */
		void scheduleAnimator() {
			handler.postDelayed(animator, GuiGlobals.DELAY_MS);
		}

		/**
		 * Repeating task that lets each tile of slot 0 run autoCycle inside its own runtime call,
		 * closed in finally even when autoCycle throws. Any exception is logged and the next run
		 * is scheduled in finally, so the cycle continues until release removes it.
		 */
		class TileAnimator implements Runnable {

			@Override
			public void run() {
				try {

					// Only slot 0 tiles cycle; an empty slot 0 throws here, and the catch logs it
					// before rescheduling.
					ReadOnlyList.ValueList<TileView.Instance> list = collections[0].getTileViews();
					for (int i = 0; i < list.size(); i++) {
						TileView.Instance x = list.get(i);
						ExecutionContext c = getRuntime().beginCall(DataNode.nullNode(), true);
						try {
							x.autoCycle();
						} finally {
							getRuntime().endCall(c);
						}

					}
				} catch (Exception f) {
					AppLogger.getInstance().error("TileContainer",
							"TileAnimator exception!");
				} finally {
					scheduleAnimator();
				}
			}
		}

		
		
		/**
		 * Counts finished tile animations; once every tile is done, the end
		 * of the whole animation is scheduled.
		 */
		void onTileAnimationEnded() {
			// Every tile must report here exactly once per animation. Animated tiles report
			// through endListener, and skipped tiles (null, GONE or zero height) call this
			// directly. The total therefore reaches the tile count only after the last tile has
			// finished. An animation that ends after release has no container left to finish.
			if (animationLock == null)
				return;
			synchronized (animationLock) {
				Logger2 logger = AppLogger.getInstance();
				logger.debug("TileContainer",
						"syncAnimationEnded:");
				endedCount++;
				// The count is compared with the tile count of the animating slot, not the current
				// one, so a change of index during the fade does not change the target.
				if (endedCount == collections[animatingIndex].getTileViews().size()) {
	
					logger.debug("TileContainer",
							"Animation actually ended:");
					endedCount = 0;
	
					scheduleEndAnimation();
				}
			}
		}

		/**
		 * Posting, rather than calling onAnimationEnded directly, lets the last tile's callback or
		 * the animation start loop return first; release drops a pending post.
		 */
		void scheduleEndAnimation() {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onAnimationEnded();
				}
			}, 10);
		}
		
		/**
		 * Created with the owning object, so it posts to the looper of the thread that constructs
		 * the Instance.
		 */
		Handler mainHandler = new Handler();
		
		/** Subroutine. Call to complete fade animations. */
		void onAnimationEnded() {
			AppLogger.getInstance().debug("TileContainer",
					"callAnimationEnded");

			// tilesMoving is cleared first so that the replayed requests below start instead of
			// being queued again.
			tilesMoving = false;
			if(fadingIn){ 
				collections[animatingIndex].notifyPhase(Phase.DID_SHOW, this);
				fadingIn = false;
			}

			if (fadingOut) {
				collections[animatingIndex].notifyPhase(Phase.DID_DISAPPEAR, this);	
				fadingOut = false;
				// A slot 1 page is removed after it disappears, and slot 0's page then gets
				// WILL_SHOW.
				if(animatingIndex == 1){
					collections[animatingIndex].detachFromContainer();
					 collections[animatingIndex] = null;
					collections[0].notifyPhase(Phase.WILL_SHOW, this);
				}
			}

			AppLogger.getInstance().debug("TileContainer",
					"before callstack");

			// Queued requests replay inside one runtime call. Loads run back to back, but the
			// first fade stops the loop and leaves the rest queued until that fade ends. Each
			// request also resets index to its own slot.
			ExecutionContext parent = getRuntime().beginCall(DataNode.nullNode(), true);
			try {

				boolean noMore = false;

				while (!noMore && !pendingRequests.isEmpty()) {
					PendingRequest p = pendingRequests.poll();
					index = p.index;
					
					switch (p.type) {
					case FadeIn:
						fadeIn(p.collectionName);
						noMore = true;
						continue;

					case FadeOut:
						fadeOut(p.collectionName);
						noMore = true;
						continue;
					case SetTileCollectionName:
						loadTileCollection(p.collectionName);
					}
				}
			} catch (Exception e) {
				AppLogger.getInstance().logError("TileContainer",
						"failed in callAnimationEnded_delayed", e);
			} finally {
				getRuntime().endCall(parent);
			}

			AppLogger.getInstance().debug("TileContainer",
					"after callstack");

		}

		/**
		 * A deferred load or fade. For SetTileCollectionName, collectionName is the page's child
		 * name; for the fades, it is the animation tag. index is the slot that was current when
		 * the request was queued.
		 */
		private static class PendingRequest {
			private enum RequestType {
				FadeIn, FadeOut, SetTileCollectionName
			}

			public RequestType type;

			public String collectionName;

			public int index;
		}

		/**
		 * Slides each tile in from one screen width toward negative x, with no fade.
		 */
		private void slideInRight() {
			for (TileView.Instance t : collections[index].getTileViews()) {
				t.stopAnimation();
				View content = t.getView();
				if (content == null || content.getVisibility() == View.GONE) {
					onTileAnimationEnded();
					continue;
				}
				TranslateAnimation a = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, -GuiGlobals
								.getScreenSize().x,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new AccelerateInterpolator());
				set.addAnimation(a);

				set.setAnimationListener(endListener);
				set.setDuration(duration);
				set.setFillAfter(true);

				content.startAnimation(set);
			}
		}

		/**
		 * Enters from one screen width toward positive x; translation only.
		 */
		private void slideInLeft() {
			for (TileView.Instance t : collections[index].getTileViews()) {
				t.stopAnimation();
				View content = t.getView();
				if (content == null || content.getVisibility() == View.GONE) {
					onTileAnimationEnded();
					continue;
				}
				TranslateAnimation a = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, GuiGlobals
								.getScreenSize().x,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new AccelerateInterpolator());
				set.addAnimation(a);

				set.setAnimationListener(endListener);
				set.setDuration(duration);
				set.setFillAfter(true);

				content.startAnimation(set);
			}
		}

		/**
		 * Leaves toward negative x by one screen width; translation only.
		 */
		private void slideOutLeft() {
			for (TileView.Instance t : collections[index].getTileViews()) {
				t.stopAnimation();
				View content = t.getView();
				if (content == null || content.getVisibility() == View.GONE) {
					onTileAnimationEnded();
					continue;
				}
				TranslateAnimation a = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.ABSOLUTE, -GuiGlobals
								.getScreenSize().x,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new AccelerateInterpolator());
				set.addAnimation(a);

				set.setAnimationListener(endListener);
				set.setDuration(duration);
				set.setFillAfter(true);

				content.startAnimation(set);
			}
		}

		/**
		 * Leaves toward positive x by one screen width; translation only.
		 */
		private void slideOutRight() {
			for (TileView.Instance t : collections[index].getTileViews()) {
				t.stopAnimation();
				View content = t.getView();
				if (content == null || content.getVisibility() == View.GONE) {
					onTileAnimationEnded();
					continue;
				}
				TranslateAnimation a = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.ABSOLUTE, GuiGlobals
								.getScreenSize().x,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new AccelerateInterpolator());
				set.addAnimation(a);

				set.setAnimationListener(endListener);
				set.setDuration(duration);
				set.setFillAfter(true);

				content.startAnimation(set);
			}
		}

		/**
		 * Fades every visible tile in at its place, with no movement or delay.
		 */
		private void fadeInAlpha() {

			AppLogger.getInstance().info("animation",
					"fadeInAnimation");
			for (TileView.Instance t : collections[index].getTileViews()) {
				t.finishAnimating();

				AppLogger.getInstance().info("animation",
				"setting tile anim");
				View content = t.getView();
				if (content == null || content.getVisibility() == View.GONE) {
					onTileAnimationEnded();
					continue;
				}

				AlphaAnimation b = new AlphaAnimation(0, 1);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new DecelerateInterpolator());
				set.addAnimation(b);

				set.setAnimationListener(endListener);
				set.setDuration(duration);
				set.setFillAfter(true);

				content.setAnimation(set);
				set.start();
			}

		}

		/**
		 * Fades every visible tile out in place; fillAfter leaves it transparent.
		 */
		private void fadeOutAlpha() {
			for (TileView.Instance t : collections[index].getTileViews()) {
				t.stopAnimation();

				View content = t.getView();
				if (content == null || content.getVisibility() == View.GONE) {
					onTileAnimationEnded();
					continue;
				}

				AlphaAnimation b = new AlphaAnimation(1, 0);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new DecelerateInterpolator());
				set.addAnimation(b);

				set.setAnimationListener(endListener);
				set.setDuration(duration);
				set.setFillAfter(true);

				content.setAnimation(set);
				set.start();
			}

		}

		/**
		 * Length of every tile animation in milliseconds.
		 */
		int duration = 300;
		/**
		 * delayScale turns the position weights used for staggering into milliseconds; spread is
		 * added to those weights before scaling, which is worth 0.5 ms.
		 */
		double delayScale = 50, spread = 0.01;
		boolean animationsEnabled = true;

		/** Returns the center of the view in window coordinates. */
		private int[] getCenter(View view) {
			// The half sizes use integer division, and adding them to the int array truncates, so
			// a 101-pixel-wide view at x 200 has its center at x 250.
			float xc = view.getWidth() / 2;
			float yc = view.getHeight() / 2;
			int[] loc = new int[2];
			view.getLocationInWindow(loc);
			loc[0] += xc;
			loc[1] += yc;

			return loc;
		}

	}
}
