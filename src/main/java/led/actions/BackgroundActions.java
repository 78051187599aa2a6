/*
 * Runs background tasks on a fixed thread pool, capping how many run at once and ordering them
 * through per-priority queues and categories. An enqueued task goes into its priority's queue, and
 * dispatchNextTask starts at most one waiting task per call. Each finished task posts its
 * AfterDone step to the handler's thread, which frees its slot and dispatches again, so the queues
 * drain one completion at a time. HttpRequest tasks skip the queues and the slot limit. State is
 * built on the first enqueue and is not rebuilt after shutdown.
 */
package led.actions;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.android.MainActivity;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.ExecutionContext;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.ThreadContext;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.http.ResponseCallback;
import led.io.HttpRequest;
import led.logging.AppLogger;
import led.parser.ParseException2;

public class BackgroundActions extends TypeFactory {

	public static class BackgroundManager extends Instance {
		
		private class QueuedTask implements Runnable {
			public BackgroundAction.BackgroundActionInstance action;
			public DataNode params;
			public String category;
			public Producer inBackgroundAction;
			public DataNode result;
			public QueuedTask selfTask = this;
			public QueuedTask(BackgroundAction.BackgroundActionInstance action, DataNode params, String category) {
				this.action = action;
				this.params = params;
				this.category = category;
				// The InBackground producer is resolved when the task is queued, not when it runs.
				this.inBackgroundAction = this.action.resolveInBackgroundAction();
			}
			
			@Override
			public void run() {
				// When MainActivity.destroyed is set, the task neither runs nor posts AfterDone,
				// so it keeps its place in runningTasks.
				if (MainActivity.destroyed) return;
				
				ThreadContext tc = ThreadContext.current();
				ExecutionContext ctx = tc.beginCall(DataNode.wrap(null), true);
				
				try {
					this.result = ctx.evaluateProducer(this.inBackgroundAction, this.params);
				} catch (Exception ex) {
					AppLogger.getInstance().exception("BackgroundActions", ex);
					// A failed task still ends its call and frees its slot through AfterDone,
					// which gets a null Result, as an HttpRequest task does.
					this.result = DataNode.wrap(null);
				}
				tc.endCall(ctx);
				
				// Runs on the handler's thread. AfterDone is fetched inside a short call on the
				// manager's runtime, queued with Original and Result, and run by runPending; only
				// then is the slot freed and the next task dispatched.
				Runnable afterDoneTask = new Runnable() {
					@Override
					public void run() {
						try {
							DataNode params = DataNode.MapNode.of(new String[]{"Original", "Result"}, 
									new DataNode[]{QueuedTask.this.params, QueuedTask.this.result}, "Params");
							ExecutionContext ctx = BackgroundManager.this.getRuntime().beginCall(DataNode.wrap(null), true);
							Producer afterDoneAction = null;
							try {
								afterDoneAction = QueuedTask.this.action.getAfterDoneAction();
							} finally { BackgroundManager.this.getRuntime().endCall(ctx); }
							BackgroundManager.this.getRuntime().enqueue(afterDoneAction, params);
							BackgroundManager.this.getRuntime().runPending();
							// Because the slot is freed only after AfterDone has run, a waiting
							// task of the same category stays held back until then.
							synchronized (BackgroundManager.this.runningTasks) {
								BackgroundManager.this.runningTasks.remove(QueuedTask.this.selfTask);
							}
							
							BackgroundManager.this.dispatchNextTask();
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
				};
				if (! MainActivity.destroyed) mainHandler.post(afterDoneTask);
			}
		}
		
		/**
		 * Holds at most concurrentLimit tasks, and its monitor guards the queue and slot changes
		 * made by dispatch, cancellation and completion.
		 */
		private ArrayList<QueuedTask> runningTasks;
		private ExecutorService executor;
		
		/**
		 * Does nothing if no task was ever enqueued. Clearing executionContext makes
		 * dispatchNextTask start nothing from then on. Queued tasks stay queued, because
		 * ensureInitialized does not rebuild the pool.
		 */
		public void shutdown() {
			if (this.runningTasks == null) return;
			synchronized (runningTasks) {
				this.executor.shutdownNow();
			}
			this.executionContext = null;
		}
		
		/**
		 * Lowest priority index that may still hold waiting tasks; enqueue lowers it and
		 * dispatchNextTask moves it past empty queues.
		 */
		private int scanPriority;
		private ArrayList<LinkedList<QueuedTask>> priorityQueues = null;
		private ThreadContext executionContext;
		/**
		 * The no-argument Handler binds to the looper of the thread that constructs the manager,
		 * so every AfterDone step runs there.
		 */
		private Handler mainHandler = new Handler();
		
		private boolean isInvalidPriority(int priorityIndex) {
			boolean rv = false;
			
			if (priorityIndex >= this.priorityQueues.size()) {
				ErrorReporter.getReporter().logError("Accessing priority queue " + priorityIndex + " while there are only " + this.priorityQueues.size());
				rv = true;
			}
			
			return rv;
		}
		
		/**
		 * MaxConcurrent and PriorityCount are read only once here. With the default PriorityCount
		 * of 5 and MaxConcurrent 2, queues 0 to 4 are built and the pool has two threads. A
		 * MaxConcurrent of zero or less makes newFixedThreadPool throw.
		 */
		private void ensureInitialized() {
			if (this.priorityQueues == null) {
				this.executionContext = new ThreadContext();
				this.scanPriority = 0;
				this.concurrentLimit = this.getMaxConcurrent();
				this.executor = Executors.newFixedThreadPool(this.concurrentLimit);
				this.runningTasks = new ArrayList<BackgroundManager.QueuedTask>(this.concurrentLimit);
				int priorityCount = this.getPriorityCount();
				this.priorityQueues = new ArrayList<LinkedList<QueuedTask>>(priorityCount);
				for (int i = 0; i < priorityCount; i++) {
					this.priorityQueues.add(new LinkedList<QueuedTask>());
				}
			}
		}
		
		/**
		 * An HTTP task takes neither a slot nor a queue place. The first child of the resolved
		 * InBackground producer is used as the request generator, and its callback drives
		 * completion.
		 */
		private void runHttpRequest(ExecutionContext calledFrom, final BackgroundAction.BackgroundActionInstance action) {
			final DataNode params = calledFrom.peekParam();
			
			HttpRequest.RequestGenerator httpReqG = (HttpRequest.RequestGenerator)action.resolveInBackgroundAction().children().get(0);
			httpReqG.send(new ResponseCallback<DataNode>() {
				
				@Override
				public void onFailure(DataNode r) {
					runCompletion(r);
				}
				
				@Override
				public void onSuccess(DataNode d) {
					runCompletion(d);
				}

				// Success and failure take the same path, and AfterDone gets whatever node the
				// callback delivers as Result.
				private void runCompletion(DataNode d) {
					Runnable completionTask = createCompletionTask(d, params, action);
					if (! MainActivity.destroyed) mainHandler.post(completionTask);
				}
				
			});
		}
		
		/**
		 * Matches the queued task's AfterDone step, except that it has no slot to free; it still
		 * calls dispatchNextTask.
		 */
		private Runnable createCompletionTask(final DataNode result, final DataNode params, final BackgroundAction.BackgroundActionInstance action) {
			Runnable afterDoneTask = new Runnable() {
				@Override
				public void run() {
					try {
						DataNode completionParams = DataNode.MapNode.of(new String[]{"Original", "Result"}, 
								new DataNode[]{params, result}, "Params");
						ExecutionContext ctx = BackgroundManager.this.getRuntime().beginCall(DataNode.wrap(null), true);
						Producer afterDoneAction = null;
						try {
							afterDoneAction = action.getAfterDoneAction();
						} finally { BackgroundManager.this.getRuntime().endCall(ctx); }
						BackgroundManager.this.getRuntime().enqueue(afterDoneAction, completionParams);
						BackgroundManager.this.getRuntime().runPending();
						BackgroundManager.this.dispatchNextTask();
					} catch (Exception ex) {
						AppLogger.getInstance().logError("BackgroundActions", "failed to execute after done", ex);
					}
				}
				
			};
			return afterDoneTask;
		}
		
		private void dispatchNextTask() {
			synchronized (this.runningTasks) {
				// Also taken after shutdown, when executionContext is null.
				if (this.runningTasks.size() == this.concurrentLimit || this.executionContext == null) {
					// All slots are busy or the manager has been shut down
				} else {
					QueuedTask highestPriority = null;
					if (this.runningTasks.size() == 0) { 
						highestPriority = null;
					} else {
						// The oldest running task is the only one whose priority is compared with
						// scanPriority.
						highestPriority = this.runningTasks.get(0);
					}
					
					int lowestRunningPriority = Integer.MAX_VALUE;
					if (highestPriority == null) {
						lowestRunningPriority = Integer.MAX_VALUE;
					} else {
						ExecutionContext ctx = this.executionContext.beginCall(highestPriority.params, true);
						try {
							lowestRunningPriority = ctx.getConverter().getInteger(highestPriority.action.getPriority(ctx.getConverter()), 0);
						} finally {
							this.executionContext.endCall(ctx);
						}
					}
						
					while (this.scanPriority < this.priorityQueues.size() && runningTasks.size() < concurrentLimit) {
						// No queue is opened while the oldest running task has a smaller priority
						// index. For example, an oldest running task at 0 with scanPriority 2
						// stops here; one at 3 with scanPriority 1 lets queue 1 be examined.
						if (lowestRunningPriority < this.scanPriority) break;
						
						LinkedList<QueuedTask> q = priorityQueues.get(this.scanPriority);
						if (q.size() == 0) {
							this.scanPriority++;
							continue;
						}
						boolean found = false;
						for (Iterator<QueuedTask> i = q.iterator(); i.hasNext() == true;) {
							QueuedTask wa = i.next();
							boolean ok = true;
							ExecutionContext ctx = this.executionContext.beginCall(wa.params, true);
							try {
								Boolean waitForCategory = ctx.getConverter().getBoolean(wa.action.getWaitForCategory(ctx.getConverter()), true);
								// A task is held back only when WaitForCategory is true, its
								// category is non-empty and a running task has the same category
								// ignoring case. A later task in the same queue may still start
								// ahead of it.
								if (waitForCategory == true && ! wa.category.isEmpty()) {
									ok = true;
									for (QueuedTask ra : runningTasks) {
										ok = ra.category.equalsIgnoreCase(wa.category) ? false : ok;
									}
								}
							} finally {
								this.executionContext.endCall(ctx);
							}
							found = ok;
							if (found) {
								// Dispatch the wa
								runningTasks.add(wa);
								i.remove();
								// The task is marked running and removed from its queue under the
								// lock before the pool runs it.
								executor.execute(wa);
								break;
							}
						}
						// Only the first non-empty queue is examined, at most one task is started
						break;
					}
				}
			}
		}
		
		private Object maxConcurrent;
		public DataNode getMaxConcurrent(ValueConverter converter) {
			if (maxConcurrent == null) maxConcurrent = this.getAttrObject("MaxConcurrent");
			return this.resolveSource(maxConcurrent, converter);
		}
		private int concurrentLimit;
		public int getMaxConcurrent() { return this.readInt(
				getMaxConcurrent(this.getRuntime().getCurrentScope().getConverter()), 
				this.getRuntime().getCurrentScope().getConverter(), 
				"MaxConcurrent");
		}
		
		private Object priorityCount;
		public DataNode getPriorityCount(ValueConverter converter) {
			if (priorityCount == null) priorityCount = this.getAttrObject("PriorityCount");
			return this.resolveSource(priorityCount, converter);
		}
		public int getPriorityCount() { return this.readInt(
				getPriorityCount(this.getRuntime().getCurrentScope().getConverter()), 
				this.getRuntime().getCurrentScope().getConverter(), 
				"PriorityCount");
		}
		
		public BackgroundManager(TypeFactory tf, DataNode n, Context2 r) {
			super(tf, n, r);
		}

		@Override
		public ActionResult select(String e) {
			return Binding.empty();
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}

		/**
		 * Removes only waiting tasks of the given priority whose category matches ignoring case.
		 * Running tasks, HTTP tasks and scanPriority are not touched.
		 */
		public void cancelQueued(int priority, String category) {
			// Called before ensureInitialized has run, there is nothing queued to remove.
			if (this.priorityQueues == null) return ;
			if (this.isInvalidPriority(priority)) return ;
			
			synchronized (runningTasks) {
				LinkedList<QueuedTask> q = this.priorityQueues.get(priority);
				Iterator<QueuedTask> iter = q.iterator();
				while (iter.hasNext()) {
					QueuedTask t = iter.next();
					if (category.equalsIgnoreCase(t.category)) {
						iter.remove();
					}
				}
			}
		}

		public void enqueue(ExecutionContext calledFrom, BackgroundAction.BackgroundActionInstance action) {
			this.ensureInitialized();
			if ("HttpRequest".equals(action.getActionType())) {
				this.runHttpRequest(calledFrom, action);
			} else {
				// A priority index at or above the queue count is logged and the task is dropped.
				int priorityIndex = action.getPriority();
				if (this.isInvalidPriority(priorityIndex)) return ;
				String category = action.getCategory();
				QueuedTask wa = new QueuedTask(action, calledFrom.peekParam(), category);
				LinkedList<QueuedTask> p = this.priorityQueues.get(priorityIndex);
				p.addLast(wa);
				// Lets dispatch reach a newly filled queue: with scanPriority 3, a task queued at
				// 1 sets scanPriority to 1.
				if (this.scanPriority > priorityIndex) this.scanPriority = priorityIndex;
				this.dispatchNextTask();
			}
		}
	}
	
	private DataNode defaults;
	
	public BackgroundActions() {
		try {
			// Only PriorityCount gets a default; MaxConcurrent has none here.
			this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults PriorityCount=\"5\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}
	

	@Override
	public Context2 instantiate(DataNode definition, Context2 runtime) {
		definition = definition.withChild(this.defaults);
		BackgroundManager retVal = new BackgroundManager(this, definition, runtime);
		retVal.init();
		return retVal;
	}

}
