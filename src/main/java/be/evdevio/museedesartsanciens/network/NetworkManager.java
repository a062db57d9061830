/*
 * Sends the app's HTTP traffic through one shared Volley queue, which each request method first
 * creates if needed through initNetwork. checkUpdate and updateDatas fetch the same structure
 * JSON: the first only compares its version with a given one, while the second stores version,
 * language and raw text in MainActivity.tinydb and then notifies its listener. downloadFile writes
 * each media body to a numbered file, records the URL-to-path mapping in DbUtils and advances the
 * shared static counters to report batch progress. stopAllTransactions cancels everything in the
 * queue.
 */
package be.evdevio.museedesartsanciens.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.LruCache;

import be.evdevio.museedesartsanciens.MainActivity;
import be.evdevio.museedesartsanciens.R;
import be.evdevio.museedesartsanciens.database.DbUtils;
import be.evdevio.museedesartsanciens.interfaces.CheckUpdateListener;
import be.evdevio.museedesartsanciens.interfaces.DatasUpdateListener;
import be.evdevio.museedesartsanciens.interfaces.MediasDownloadListener;
import be.evdevio.museedesartsanciens.utils.Messages;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {

	public static String TAG = "NetworkManager";
	
	/**
	 * Shared by every method here and null until initNetwork runs; stopAllTransactions checks for
	 * null, but getImageLoader passes it on as it is.
	 */
	private static RequestQueue queue;
	/**
	 * Batch counters for downloadFile: each finished request, whether it succeeds or fails, adds
	 * one to itemsDownloaded, and completion is reported once that count reaches itemsToDownload.
	 * Nothing in this class sets itemsToDownload or resets itemsDownloaded.
	 */
	public static int itemsToDownload;
	public static int itemsDownloaded;

	
	
	/**
	 * Check for a possible application update
	 * @param version
	 * @param listener
	 * @param context
	 * @param notifyIfUpToDate
     */
	public static void checkUpdate (final String version, final CheckUpdateListener listener, final Context context, final boolean notifyIfUpToDate) {

		initNetwork(context);

		String url = UrlBuilder.structureUrl();

		//send request
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						try {

							JSONObject structure  = new JSONObject(response);
							String receivedVersion = structure.getString("version");

							// Any difference counts as an update, not only a higher version: a
							// local "2.1" against a received "2.0" still gives true.
							boolean canUpdate = !receivedVersion.equals(version);

							// Only the success path reaches the listener; a network error shows
							// a message instead.
							listener.OnCheckUpdateDone(canUpdate,notifyIfUpToDate );

						} catch (JSONException e) {

							e.printStackTrace();
							Messages.showMessage(context, context.getResources().getString(R.string.error), context.getResources().getString(R.string.error_try_again_later));
							Log.e("trace " + TAG, e.toString());

						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						// The failure is told to the user, as a malformed answer is.
						Log.e("trace " + TAG, "volley error : " + error.toString());
						Messages.showMessage(context, context.getResources().getString(R.string.error), context.getResources().getString(R.string.error_try_again_later));

						
					}
				});

		queue.add(request);
	}


	
	
	/**
	 * Fetches the structure JSON and, only if it parses and has both "language" and "version",
	 * saves them with the raw response and calls onDatasUpdated; any failure shows a generic error
	 * and skips the listener.
	 */
	public static void updateDatas(final Context context,  final DatasUpdateListener listener) {
		
		
		initNetwork(context);

		String url = UrlBuilder.structureUrl();

		//send request
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						try {
							
							//convert data to jsonobject
							// Parsing must succeed before anything is stored, so malformed JSON
							// leaves the previously saved structure untouched.
							JSONObject structure  = new JSONObject(response);

							//get received language
							String language = structure.getString("language");

							//get received version
							String datasVersion = structure.getString("version");
							
							//save
							MainActivity.tinydb.putString("datasVersion", datasVersion);
							MainActivity.tinydb.putString("datasLanguage", language);
							MainActivity.tinydb.putString("structure", response);

							// Called only after all three values are saved, so the listener
							// already finds the new values in tinydb.
							listener.onDatasUpdated();

							
						} catch (final JSONException e) {
							
							e.printStackTrace();
							Log.e("trace " + TAG, e.toString());
							Messages.showMessage(context, context.getResources().getString(R.string.error), context.getResources().getString(R.string.error_try_again_later));
							
						}
						
						

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("trace " + TAG, "volley error : " + error.toString());
						Messages.showMessage(context, context.getResources().getString(R.string.error), context.getResources().getString(R.string.error_try_again_later));



					}
				});

		queue.add(request);

		
	}
	
	
	
	/**
	 * Interrupt all current files and datas downloads
	 */
	public static void stopAllTransactions() {
		
		if (queue != null) {
			
			//cancel all transactions
			queue.cancelAll(new RequestQueue.RequestFilter() {
				
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
			
		}
		else {
			Log.d("trace " + TAG, "no queue to stop transactions");
		}
		
		
		
	}

	
	
	
	
	public static boolean checkInternet(Context context) {

		//check if internet is available
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		if (info != null && info.isConnected()) {

			return true;
		}
		else {

			return false;
		}
		
	}
	
	
	
	/**
	 * Each call builds a new loader with its own cache, so bitmaps are cached only within one
	 * loader instance; this method does not call initNetwork itself.
	 */
	public static ImageLoader getImageLoader() {
		
		return new ImageLoader(queue, new ImageLoader.ImageCache() {
	        private final LruCache<String, Bitmap>
	            mCache = new LruCache<String, Bitmap>(10);
	        public void putBitmap(String url, Bitmap bitmap) {
	            mCache.put(url, bitmap);
	        }
	        public Bitmap getBitmap(String url) {
	            return mCache.get(url);
	        }
	    });
	}
	
	
	
	public static void initNetwork(Context context) {
		
		
		//volley request queue
		if (queue == null) {
			// newRequestQueue also starts the queue's worker threads, so creating the queue once
			// and reusing it avoids extra thread pools.
			queue = Volley.newRequestQueue(context);
		}
	}
	
	
	/**
	 * Downloads one media file; the progress callback runs once per request whether the file is
	 * saved, fails to save or fails on the network, so the batch count keeps moving when a file is
	 * lost.
	 */
	public static void downloadFile(final String fileUrl, final File directory, final Context context, final MediasDownloadListener listener) {
		
		initNetwork(context);
		
		InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, fileUrl,
				new Response.Listener<byte[]>() {
					@Override
					public void onResponse(byte[] response) {

						try {

							
							if (response!=null) {
								
								int bufferSize = 1024;
								InputStream in = new ByteArrayInputStream(response);
								
								// The extension is taken from the last dot of the URL's last path
								// segment; a name without one gets none.
								String urlName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
								// For ".../media/photo.v2.jpg" urlName is "photo.v2.jpg" and
								// fileExt is ".jpg"; with 4 paths already saved, the file becomes
								// "file_4.jpg" inside directory.
								String fileExt = urlName.contains(".") ? urlName.substring(urlName.lastIndexOf(".")) : "";
								String filename = "file_" + DbUtils.getSavedFilesLocalPaths().size();
								File file = new File(directory, filename + fileExt);

								//create file
								BufferedOutputStream bos = new BufferedOutputStream(
										new FileOutputStream(file));

								final byte[] buffer = new byte[bufferSize];

								int len;
								while ((len = in.read(buffer)) != -1) {
									bos.write(buffer, 0, len);
								}
								bos.flush();
								
								bos.close();
								in.close();

								
								//save local path
								String realPath = file.toString();
								// Recorded only after the file is written and closed, so an
								// exception while writing leaves no mapping for this URL.
								DbUtils.saveLocalFilePath(fileUrl, realPath);
							}



						} catch (Exception e) {
							Log.e("trace" + TAG, "UNABLE TO DOWNLOAD FILE : " + e.toString());
							e.printStackTrace();
						}
						
						//update progress
						itemsDownloaded++;
						
						//notify listener
						listener.onDownloadMediasProgress(itemsDownloaded, itemsToDownload);
						
						// With itemsToDownload at 3, the third callback sees 3 >= 3 and reports
						// completion.
						if (itemsDownloaded >= itemsToDownload) {
							listener.onDownloadMediasComplete();
						}
						
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						
						error.printStackTrace();
						Log.e("trace " + TAG, error.toString());
						
						//update progress
						itemsDownloaded++;
						
						//notify listener
						listener.onDownloadMediasProgress(itemsDownloaded, itemsToDownload);
						
						if (itemsDownloaded >= itemsToDownload) {
							listener.onDownloadMediasComplete();
						}
						

					}
				} ,null);


		// add it to the RequestQueue
		queue.add(request);
		
		
	}
}
