package vi.mdf.nodsl.modeling.util.filesupport.richtext;

import aquintos.log.Log;
import aquintos.utilities.concurrent.ThreadUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.novosoft.mdf.ext.MDFAutoCloseable;

/**
 * This class provides the functionality to process rich text files. It helps to reduce database connections
 * by using a single thread to run in the background and store all rich text files which were added in an
 * optimized manner.
 *
 */
public final class LocalRichTextStorageExecutor implements MDFAutoCloseable {

	/**
	 * A blockingQueue to hold the compressed rich text contents, the respective unique identifiers and the
	 * workspace directory to which they belong.
	 */
	private BlockingQueue< CompressedRichTextContent > _richTextQueue = new LinkedBlockingQueue<>();

	/**
	 * A flag to indicate whether this executor should stop processing once it has been closed.
	 * All remaining tasks within the queue will be finished.
	 */
	private volatile boolean _keepProcessing = true;

	/** When this amount of rich text files was reached, a database access is triggered. */
	private static final int MAX_ITEMS = 500;
	
	/**
	 * Set once by start from the constructor; isRunning still checks for null.
	 */
	private Future<Void> _task;

	/**
	 * Creates the executor and starts the execution of the {@link #processRichTextQueue()} method.
	 */
	public LocalRichTextStorageExecutor () {
		this._keepProcessing = true;
		start();
	}

	/**
	 * Starts the processing of the queue in a separate thread.
	 */
	private void start () {
		_task = ThreadUtils.executeInSeparateThread(this::processRichTextQueue);
	}

	/**
	 * Processes the queue in the background thread. It takes the compressed contents and their UUIDs from
	 * the {@link #_richTextQueue} blockingQueue and stores them batched per rich text workspace directory.
	 */
	private void processRichTextQueue() {
		// poll the queue
		try {
			// Continue processing as long as not closed or while there still are tasks to process
			while (this._keepProcessing || !this._richTextQueue.isEmpty()) {
				// An idle queue is checked every 500 ms, so new items and close can each wait up
				// to about that long.
				if (this._richTextQueue.isEmpty()) {
					// If there are currently no items in the queue, wait for 500ms
					Thread.sleep(500);
				} else {
					// Else, process the items
					// Three attributes are retrieved from the queue: UUID, content and workspace directory
					// The map is accessed with the workspace directory as key and maps the uuids to their contents
					final Map<File, Map<String, byte[]>> connection2RichTexts = Collections.synchronizedMap ( new HashMap<> ());
	
					// Counter for added items
					int counter = 0;
	
					// Process the queue as long as there are objects inside
					while (true) {
						// Take the first item from the queue and continue if the object is not null
						final CompressedRichTextContent richTextFile = this._richTextQueue.poll(10L, TimeUnit.MILLISECONDS);
	
						/*
						 * If the queue is empty, the object will be null and the batch insert gets triggered,
						 * even if the maxItems limit was not reached.
						 * If the queue is non-empty and the maxItems limit wasn't reached either, it will just
						 * not be null and everything will continue as normal.
						 */
						if ( richTextFile != null ) {
							// Check first if there already is an entry for the current workspace directory
							final Map<String, byte[]> uuid2Data = connection2RichTexts.computeIfAbsent(richTextFile._richTextWorkspaceDirectory,
									currentrichtextFilesEntry -> Collections.synchronizedMap(new HashMap<>()));
	
							// Update the values again
							uuid2Data.put(richTextFile._richTextUUID, richTextFile._content);
	
							// Logic with counter and maxitems
							counter++;
	
							// Items are collected until 500 are gathered or the queue is empty.
							// For example, 1200 items queued at once flush as 500, 500 and 200. A
							// repeated UUID within one batch keeps only its latest content.
							if (!this._richTextQueue.isEmpty() && (counter < MAX_ITEMS)) {
								continue;
							}
						}
						/*
						 * If the program reaches this point, the max items were already added
						 * or the queue is now empty.
						 */ 	
						// Do for each workspace directory
						connection2RichTexts.entrySet().forEach(richTextEntriesPerConnectionEntry -> {
							// Batch processes the entries of this workspace directory
							MDFRichTextLocalDataBaseManager.updateOrInsertRichTextBatched(
									richTextEntriesPerConnectionEntry.getValue(), richTextEntriesPerConnectionEntry.getKey());
						});
	
						// After each workspace directory was processed, break the loop
						break;
					}
				}
			}
		} catch (final InterruptedException e) {
			// Only interruption is handled; it ends the loop, and items still queued are not
			// stored.
			Log.logException("Interrupted while processing rich text queue", e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Sets the _keepProcessing variable to false in order to give the hint to finish all running tasks and then
	 * stop the execution of this Executor. If the _richTextQueue still has tasks to process it will
	 * keep processing them.
	 */
	@Override
	public void close() {
		// Does not wait; the loop drains the queue before it exits. addRichText does not check
		// this flag, so items added after the loop ends stay unprocessed.
		this._keepProcessing = false;
	}

	/**
	 * Checks if the service is running.
	 *
	 * @return true, if is running
	 */
	public boolean isRunning() {
		// Turns false as soon as close is called, even while queued items are still being stored.
		if (!this._keepProcessing || this._task == null || this._task.isCancelled() || this._task.isDone()) {
			return false;
		}
		return true;
	}

	/**
	 * Adds the rich text.
	 *
	 * @param richText the rich text
	 * @return true, if successful
	 */
	public boolean addRichText(final CompressedRichTextContent richText) {
		try {
			// The queue is unbounded, so put does not block for capacity; a null argument throws
			// NullPointerException.
			this._richTextQueue.put(richText);
			return true;
		} catch (final InterruptedException e) {
			Log.logException("Interrupted while waiting to add rich text to queue", e);
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Gets the task.
	 *
	 * @return the task
	 */
	public Future<Void> getTask() {
		return this._task;
	}
}
