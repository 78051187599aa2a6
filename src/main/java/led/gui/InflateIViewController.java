/*
 * Acts as a page container by building the container named by its Profile attribute and forwarding
 * container calls to it. The delegate is created on first use and kept until execute clears it.
 * Adding into a frame and reloading both run the delegate call inside this instance's scope frame.
 * They skip all work when the scope already has an error. Otherwise they apply parameters and
 * generate variables from the definition, then pop the frame and any pushed parameter in a finally
 * block.
 */
package led.gui;

import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Converter;

public class InflateIViewController extends TypeFactory {
	public InflateIViewController() {
	}

	@Override
	public Context2 instantiate(DataNode definition, Context2 parent) {
		InflateControllerState state = new InflateControllerState(this,
				definition, parent);
		state.init();
		return state;
	}

	public static class InflateControllerState extends Instance implements
			PageContainer {
		public InflateControllerState(TypeFactory parent, DataNode definition,
				Context2 cr) {
			super(parent, definition, cr);
		}

		@Override
		public Context2 findChild(String name, boolean crossScope) {
			// This instance's own children are searched first. Only on a miss is the delegate
			// searched, and always across scopes whatever crossScope was.
			Context2 value = super.findChild(name, crossScope);
			if (value == null) {
				PageContainer item = this.getDelegate();
				value = item.findChild(name, true);
			}
			return value;
		}

		@Override
		public void attachFragmentManager(FragmentTransaction fragMgr) {
			this.getDelegate().attachFragmentManager(fragMgr);
		}

		@Override
		public void addChild(PageContainer holder) {
			this.getDelegate().addChild(holder);
		}

		@Override
		public void addChildTo(PageContainer item, FrameLayout frameLayout) {
			if (!this.getRuntime().getCurrentScope().hasError()) {
				// applyParams reports whether a parameter was pushed, which decides the popParam
				// in the finally block.
				boolean ps = this.applyParams();
				DataNode def = this.getDefinition();
				this.generateVars(def);
				try {
					// A failure here is reported on the scope and logged, not rethrown, so the
					// caller carries on.
					this.initDelegate(item, frameLayout);
				} catch (Exception e) {
					this.getRuntime().getCurrentScope()
							.fail("InflateIViewController.init failed: "
									+ Converter.describe(e));
					ErrorReporter.getReporter().logException(e);
				} finally {
					// The frame on top must be this instance; if a different one is popped, the
					// mismatch is reported as a scope failure rather than thrown.
					if (this.getRuntime().getCurrentScope().popFrame() != this) {
						this.getRuntime().getCurrentScope()
								.fail("InflateIViewController.init popped a different instance");
					}
					if (ps)
						this.getRuntime().getCurrentScope().popParam();
				}
			}
		}

		@Override
		public led.util.Bindings.ActionResult select(String name) {
			return led.util.Bindings.Binding.empty();
		}

		@Override
		public void detachFragmentManager(FragmentTransaction fragMgr) {
			this.getDelegate().detachFragmentManager(fragMgr);
		}

		public void initDelegate(PageContainer item, FrameLayout frameLayout) {
			this.getDelegate().addChildTo(item, frameLayout);
		}

		@Override
		public void reload() {
			// Same frame and parameter handling as addChildTo, with the delegate's reload in place
			// of adding it.
			if (!this.getRuntime().getCurrentScope().hasError()) {
				boolean ps = this.applyParams();
				DataNode def = this.getDefinition();
				this.generateVars(def);
				try {
					this.updateDelegate();
				} catch (Exception e) {
					this.getRuntime().getCurrentScope()
							.fail("InflateIViewController.updateViewController failed: "
									+ Converter.describe(e));
					ErrorReporter.getReporter().logException(e);
				} finally {
					if (this.getRuntime().getCurrentScope().popFrame() != this) {
						this.getRuntime().getCurrentScope()
								.fail("InflateIViewController.updateViewController popped a different instance");
					}
					if (ps)
						this.getRuntime().getCurrentScope().popParam();
				}
			}
		}

		@Override
		public FragmentTransaction getFragmentManager() {
			return this.getDelegate().getFragmentManager();
		}

		PageContainer getDelegate() {
			// Built from the resolved Profile; the created child must be a PageContainer.
			if (delegate == null) {
				delegate = (PageContainer) this
						.createChild(getProfileDefaults());
			}
			return delegate;
		}

		@Override
		public PageContainer getParent() {
			return this.getDelegate().getParent();
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}

		public void execute() {
			// Dropping the delegate makes the next call build a fresh one from the current Profile
			// value.
			delegate = null;
		}

		@Override
		public void viewDidAppear() {
			this.getDelegate().viewDidAppear();
		}

		@Override
		public void viewWillDisappear() {
			this.getDelegate().viewWillDisappear();
		}

		public DataNode getProfileDefaults() {
			return this.getProfileDefaults(getRuntime().getCurrentScope().getConverter());
		}

		public DataNode getProfileDefaults(ValueConverter c) {
			if (profileDefaults == null) {
				profileDefaults = this.getAttrObject("Profile");
			}
			return this.resolveSource(profileDefaults, c);
		}

		public void updateDelegate() {
			PageContainer pc = this.getDelegate();
			pc.reload();
		}

		private Object profileDefaults;
		PageContainer delegate;

	}
}
