/*
 * Downloads collection XML parts and adds their articles to the template model, reporting one
 * FetchResult per request. A request names either a single collection, which loads its next part,
 * or a map of collection names to flags, where true asks for the whole-collection file. Only one
 * CollectionsLoader is active at a time: a new request or a model update cancels the old one,
 * which reports a cancel result, and the callbacks it gets later are ignored. Each download sends
 * a stored etag, and if the download fails, a previously saved file is parsed instead.
 */
package com.cybetec.services.data;

import com.cybetec.NewManager;
import com.cybetec.model.data.Data;
import com.cybetec.module.template.AppTemplate;
import com.cybetec.network.download.DownloadResult;
import com.cybetec.network.download.HttpDownloadClient;
import com.cybetec.network.download.HttpDownloadClientTask;
import com.cybetec.network.download.HttpDownloadTaskListener;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.thread.BackgroundThread;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExternalCollectionsManager extends BaseDataManager {
	
	/**
	 * Not final, so its value is 0 unless set elsewhere; fetchData only handles requests whose
	 * methodId equals it.
	 */
	public static int FETCH_COLLECTIONS; 

	
	private class CollectionsLoader {
		
		private FetchListener mListener;
		/**
		 * Number of part loads in the map variant that have not completed yet.
		 */
		private int mCounter;
		private boolean mWasCollectionAdded;
		/**
		 * Set by cancel so that completions arriving later do not report a second result.
		 */
		private boolean mIsCanceled;
		private boolean mWasError;

		@SuppressWarnings("unchecked")
		void loadMoreArticles(Map<String, Boolean> collectionIds, FetchListener listener) {
			mListener = listener;
			// Set before any load starts, because a negative part completes at once inside load.
			// With an empty map no load runs, so onFinished is never reached.
			mCounter = collectionIds.size();
			
			for (Map.Entry<String, Boolean> entry : collectionIds.entrySet()) {
				String collectionName = entry.getKey();
				// Integer.MAX_VALUE selects the whole-collection URL and file; otherwise the model
				// supplies the next part number, and a negative one completes with no update.
				final int part = entry.getValue() ? Integer.MAX_VALUE : mModel.getNextCollectionPart(collectionName);
				
				final CollectionPartLoader partLoader = new CollectionPartLoader();
				partLoader.load(collectionName, part, new CompleteListener() {
					
					@Override
					public void complete() {
						// Counts as added only when a part was parsed and yielded at least one
						// article.
						if (partLoader.update && partLoader.count > 0) {
							mWasCollectionAdded = true;
						}
						if (partLoader.error) {
							mWasError = true;
						}
						--mCounter;
						if (mCounter == 0) {
							onFinished();
						}
					}
					
				});
			}
		}
		
		void loadMoreArticlesFromStart(String collectionId, FetchListener listener) {
			mListener = listener;
			
			final CollectionPartLoader partLoader = new CollectionPartLoader();
			final int part = mModel.getNextCollectionPart(collectionId); 
			
			partLoader.load(collectionId, part, new CompleteListener() {
				
				@Override
				public void complete() {
					// Unlike the map variant, an update counts here even when zero articles were
					// parsed.
					if (partLoader.update) {
						mWasCollectionAdded = true;
					}
					if (partLoader.error) {
						mWasError = true;
					}
					onFinished();
				}
				
			});
		}
		
		void loadMoreArticlesFromEnd(final String collectionId, FetchListener listener) {
			mListener = listener;
			
			final CollectionPartLoader partLoader = new CollectionPartLoader();
			// Takes the model's previous part; a negative value completes at once with neither
			// flag.
			final int part = mModel.getPrevCollectionPart(collectionId);

			partLoader.load(collectionId, part, new CompleteListener() {
				
				@Override
				public void complete() {
					// When part 0 updated, the model is asked again; -1 means no earlier part
					// remains and the load ends as added. Otherwise another load runs before
					// finishing, and its outcome is read from the first loader's flags.
					if (part == 0) {
						if (partLoader.update) {
							final int validPart = mModel.getPrevCollectionPart(collectionId);
							if (validPart == -1) {
								mWasCollectionAdded = true;
								onFinished();
							}
							else {
								CollectionPartLoader loader = new CollectionPartLoader();
								loader.load(collectionId, part, new CompleteListener() {
									
									@Override
									public void complete() {
										if (partLoader.update) {
											mWasCollectionAdded = true;
										}
										if (partLoader.error) {
											mWasError = true;
										}
										onFinished();
									}
											
								});
							}
						}
						else {
							if (partLoader.error) {
								mWasError = true;
							}
							onFinished();
						}
					}
					else {
						if (partLoader.update) {
							mWasCollectionAdded = true;
						}
						if (partLoader.error) {
							mWasError = true;
						}
						onFinished();
					}
				}
				
			});
		}

		/**
		 * Returns early for a canceled loader. Otherwise it clears the manager's reference and
		 * reports an error ahead of any update, so a mixed batch reports an error.
		 */
		private void onFinished() {
			if (mIsCanceled) {
				return;
			}

			mLoader = null;
			if (mListener != this) {
				if (mWasError) {
					mListener.onFetchFinished(FetchResult.createError());
				}
				else {
					mListener.onFetchFinished(FetchResult.createUpdate(mWasCollectionAdded));
				}
			}
		}
		
		void cancel() {
			// The flag is set first, so that onFinished callbacks still in flight return early.
			mIsCanceled = true;
			mLoader = null;
			if (mListener != this) {
				mListener.onFetchFinished(FetchResult.createCancel());
			}
		}
		
		/**
		 * Performs one download-and-parse. Its outcome is left in update, error and count, then
		 * read by the CompleteListener passed to load.
		 */
		private class CollectionPartLoader {
			
			CompleteListener listener;
			boolean update;
			boolean error;
			int count;
			
			void load(final String collectionName, final int part, CompleteListener listener) {
				this.listener = listener;

				if (part < 0) {
					onFinished(false, false);
					return;
				}

				final AppTemplate template = NewManager.getInstance().getTemplate();
				// The lowercased name's MD5 makes the key case-insensitive and is used in the URL,
				// the file name and the etag key.
				final String collection = StringUtils.md5(collectionName.toLowerCase());
				final String collectionTag = collection;

				String fileName;
				String url;
				final String etag;

				// For example, name "News" and part 2 give "collection-<md5>-2.xml" and etag key
				// "<md5>-2". The whole-collection form drops the "-part" suffix from both.
				if (part == Integer.MAX_VALUE) {
					etag = collectionTag;
					url = template.getUrl().getCollectionUrl(collection);
					fileName = "collection-" + collection + ".xml";
				}
				else {
					etag = collectionTag + "-" + part;
					url = template.getUrl().getCollectionUrl(collection, part);
					fileName = "collection-" + collection + "-" + part + ".xml";
				}

				final File file = template.getFile(fileName);

				LogSystem.d("Fetch collection " + collectionName + " (" + collection + "), part " + part);

				HttpDownloadClient client = new HttpDownloadClient();
				client.setUrl(url);
				client.setPath(template.getPath());
				// The saved etag for this key is sent so the server can answer that nothing
				// changed.
				client.setEtag(template.getEtagValue(etag));

				HttpDownloadClientTask task = new HttpDownloadClientTask(client);
				task.start(new HttpDownloadTaskListener() {
					
					@Override
					public void onDownloadFinished(DownloadResult result) {
						if (result.success) {
							// The new etag is saved only when the content changed and the server
							// sent one.
							if (result.changed && result.etag != null) {
								template.putEtagValue(etag, result.etag);
							}
							onCollectionLoaded(collectionName, part, file);
						}
						else {
							// After a failed download, a cached file is still parsed. Without one,
							// an error is flagged only for errorCode -1; any other code completes
							// with neither flag.
							if (file.exists()) {
								onCollectionLoaded(collectionName, part, file);
							}
							else {
								onFinished(false, result.errorCode == -1);
							}
						}
					}

				});
			}

			private void onFinished(boolean update, boolean error) {
				this.update = update;
				this.error = error;
				if (listener != null) {
					listener.complete();
				}
			}

			private void onCollectionLoaded(final String name, final int part, final File file) {
				new BackgroundThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Parsing runs on a background thread. Its completion always reports
							// update true, even if parsing threw, in which case count stays 0.
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							XmlPullParser parser = factory.newPullParser();
							parser.setInput(new FileInputStream(file), null);

							count = mModel.addCollectionsData(parser, name, part);

							LogSystem.d("Collection " + name + " is fetched" + " with " + count + " articles");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}, new CompleteListener() {
					
					@Override
					public void complete() {
						onFinished(true, false);
					}
				}).start(true);
			}

		}
		
	}
	
	/**
	 * The loader currently running, or null; cleared on finish or cancel.
	 */
	private CollectionsLoader mLoader;


	@Override
	protected List<Data> onTemplateModelUpdated() {
		// Cancel loading on model was updated
		cancelDownloading();
		// Returns null, so this manager adds no data to the model update.
		return null;
	}
	
	@Override
	public void clearCache() {
		// this data manager doesn't save its data
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fetchData(FetchRequest request, FetchListener listener) {
		if (request.methodId == FETCH_COLLECTIONS) {
			cancelDownloading();
			mLoader = new CollectionsLoader();
			// A String argument means one collection read forward; anything else is cast to the
			// map of names to whole-file flags.
			if (request.args[0] instanceof String) {
				mLoader.loadMoreArticlesFromStart((String) request.args[0], listener);
			}
			else {
				mLoader.loadMoreArticles((Map) request.args[0], listener);
			}
		}
	}

	public void cancelDownloading() {
		if (mLoader != null) {
			// The field is cleared before cancel, so the cancel callback sees no current loader.
			CollectionsLoader loader = mLoader;
			mLoader = null;
			loader.cancel();
		}
	}

	public void loadMoreArticles(String collectionId, boolean forward, FetchListener listener) {
		cancelDownloading();
		mLoader = new CollectionsLoader();
		// forward loads the model's next part; otherwise the previous part is loaded through
		// loadMoreArticlesFromEnd.
		if (forward) {
			mLoader.loadMoreArticlesFromStart(collectionId, listener);
		}
		else {
			mLoader.loadMoreArticlesFromEnd(collectionId, listener);
		}
	}
	
}
