/*
 * Keeps a catalogue of downloadable custom map packages and drives each one through download,
 * unzip, activation and deletion. A JSON index fetched from the web service is cached in the
 * settings table and merged with the packages already unpacked in the app's external files folder.
 * Each package's state is rebuilt from the files on disk and from static name lists of operations
 * still running. Callers get a Runnable callback whenever a map's state changes, both when an
 * operation starts and again when its background work ends.
 */
package dk.pelmetix.buddyfinder.custom_map;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.BFApplication;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.custom_map.CustomMapsHelper.CustomMap.State;
import dk.pelmetix.buddyfinder.database.tables.TableSettings;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.joda.time.DateTime;

public class CustomMapsHelper {
	/**
	 * A system property with this name can override the base. The index and every zip are fetched
	 * as this base plus a relative name, so the value must end with a slash.
	 */
	private static final String CUSTOM_MAPS_URL_BASE = System.getProperty("buddyfinder.custommaps.url", "http://maps.app.example/custom-maps/");
	private static final String LOCAL_FOLDER = "custom-maps";
	private static final String SETTING_CUSTOM_MAP_RESPONSE = "custom_map_response";
	private static final String SETTING_CUSTOM_MAP_TIMESTAMP = "custom_map_timestamp";
	private static final String MAP_JSON_FILE = "map.json";
	private static final String MAP_ACTIVE_FILE = "map.active";
	
	/**
	 * Shared by every call in this class; the maps themselves are rebuilt on each refresh, so
	 * nothing else is kept on it.
	 */
	private static AsyncHttpClient sHttpClient = new AsyncHttpClient();
	/**
	 * Keyed by map name and rebuilt from scratch by every refresh, so entries are fresh objects
	 * each time and old instances held by callers are not updated.
	 */
	private static Map<String, CustomMap> sCustomMaps = new HashMap<String, CustomMap>();
	/**
	 * These three lists hold the names of maps with work still running. Refreshes create new
	 * CustomMap objects, so updateMapState reads in-flight states from these lists. The lists are
	 * synchronized because background threads and receivers add and remove names.
	 */
	private static Collection<String> sDownloadingMapNames = Collections.synchronizedList(new ArrayList<String>());
	private static Collection<String> sUnzippingMapNames = Collections.synchronizedList(new ArrayList<String>());
	private static Collection<String> sDeletingMapNames = Collections.synchronizedList(new ArrayList<String>());

	
	/**
	 * Only a parsed response whose success flag is true replaces the cache, so a failed or
	 * malformed fetch leaves the previous index in place. The handler calls onFinish after both
	 * success and failure, so runOnDone always runs once.
	 */
	public static void refreshMapsFromWebservice(final BFActivity activity, final Runnable runOnDone) {
		sHttpClient.get(CUSTOM_MAPS_URL_BASE + "index.json", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				BFApplication.logVerbose("Custom map Response: %s", response);
				
				CustomMapResponse cmr = WebserviceClient.GSON.fromJson(response, CustomMapResponse.class);
				if (cmr != null && cmr.success) {
					saveCustomMapResponse(activity, response);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				Crouton.showText(activity, activity.getString(R.string.error_http_failure_format, content), Style.ALERT);
			}
			
			@Override
			public void onFinish() {
				if (runOnDone != null)
					runOnDone.run();
			}
		});
	}
	
	/**
	 * Stores the raw JSON rather than parsed maps; readAvailableCustomMaps parses it again on each
	 * refresh. The timestamp is the current time in epoch milliseconds.
	 */
	private static void saveCustomMapResponse(Context context, String json) {
		TableSettings.put(context, SETTING_CUSTOM_MAP_RESPONSE, json);
		TableSettings.put(context, SETTING_CUSTOM_MAP_TIMESTAMP, new DateTime().getMillis());
	}
	
	
	/**
	 * Synchronized because refreshCustomMaps clears and refills the shared static map. Callers get
	 * a copy, so later refreshes do not change a collection already returned.
	 */
	public static synchronized Collection<CustomMap> getCustomMaps(Context context) {
		refreshCustomMaps(context);
		return new ArrayList<CustomMap>(sCustomMaps.values());
	}
	
	/**
	 * The order of checks sets priority. A map whose map.json is unpacked reads as Active or
	 * Inactive before any running operation is looked at. A zip still on disk shows Downloaded
	 * even while its name is in the deleting list, and Deleting shows only after the zip is gone.
	 */
	private static void updateMapState(Context context, CustomMap map) {
		if (isCustomMapActive(context, map))
			map.state = State.Active;
		else if (isCustomMapInactive(context, map))
			map.state = State.Inactive;
		else if (sUnzippingMapNames.contains(map.name))
			map.state = State.Unzipping;
		else if (sDownloadingMapNames.contains(map.name))
			map.state = State.Downlading;
		else if (isCustomMapZipFileDownloaded(context, map))
			map.state = State.Downloaded;
		else if (sDeletingMapNames.contains(map.name))
			map.state = State.Deleting;
		else
			map.state = State.NotDownloaded;
	}
	
	/**
	 * Unzipped maps are put in after the web index, so a map with the same name in both is
	 * represented by its local map.json copy and its metadata.
	 */
	private static void refreshCustomMaps(Context context) {
		sCustomMaps.clear();
		
		Collection<CustomMap> availableMaps = readAvailableCustomMaps(context);
		for (CustomMap map : availableMaps) {
			sCustomMaps.put(map.name, map);
		}
		
		Collection<CustomMap> unzippedMaps = readUnzippedCustomMaps(context);
		for (CustomMap map : unzippedMaps) {
			sCustomMaps.put(map.name, map);
		}
	}
	
	/**
	 * Every subfolder holding a map.json counts as a map, whether or not it appears in the web
	 * index. A file that fails to read or parse is logged and skipped, so one bad folder does not
	 * hide the others.
	 */
	private static Collection<CustomMap> readUnzippedCustomMaps(Context context) {
		File allMapsDir = getCustomMapsDirectory(context);
		
		Collection<CustomMap> result = new ArrayList<CustomMap>();
		if (allMapsDir.exists()) {
			File[] directories = allMapsDir.listFiles();
			for (File dir : directories) {
				if (dir.isDirectory()) {
					File mapFile = new File(dir, MAP_JSON_FILE);
					if (mapFile.exists()) {
						try {
							String json = getStringFromFile(mapFile.getAbsolutePath());
							CustomMap map = WebserviceClient.GSON.fromJson(json, CustomMap.class);
							if (map != null && map.name != null) {
								updateMapState(context, map);
								result.add(map);
							}
						} catch (Exception e) {
							BFApplication.logError(e, "Reading json file %s", mapFile.getAbsolutePath());
						}
					}
				}
			}
			
		}
		return result;
	}
		
	/**
	 * Returns an empty collection when no response is cached yet or when the cached one is not
	 * marked successful.
	 */
	private static Collection<CustomMap> readAvailableCustomMaps(Context context) {
		Collection<CustomMap> result = new ArrayList<CustomMap>();
		
		String responseJson = TableSettings.getString(context, SETTING_CUSTOM_MAP_RESPONSE);
		if (!TextUtils.isEmpty(responseJson)) {
			CustomMapResponse cmr = WebserviceClient.GSON.fromJson(responseJson, CustomMapResponse.class);
			if (cmr != null && cmr.success) {
				for (CustomMap newMap : cmr.maps) {
					updateMapState(context, newMap);
					result.add(newMap);
				}
			}
		}
		
		return result;
	}
	
	public static Long getCustomMapsTimestamp(Context context) {
		return TableSettings.getLong(context, SETTING_CUSTOM_MAP_TIMESTAMP);
	}
	
	public static File getCustomMapsDirectory(Context context) {
		return new File(context.getExternalFilesDir(null), LOCAL_FOLDER);
	}
	
	/**
	 * Sets the Deleting state and calls runOnUpdate right away, then again on the UI thread after
	 * the background work ends. The application context is kept so the task does not hold on to
	 * the caller.
	 */
	public static void deleteCustomMap(final Context context, final CustomMap map, final Runnable runOnUpdate) {
		final Context appContext = context.getApplicationContext();
		map.state = State.Deleting;
		sDeletingMapNames.add(map.name);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Delete the zip file
				File zipFile = getMapZipFile(appContext, map);
				if (zipFile != null && zipFile.exists()) {
					zipFile.delete();
				}
				
				// Delete the map folder (including all its files)
				File mapDir = getMapDirectory(appContext, map);
				if (mapDir != null && mapDir.exists()) {
					deleteRecursive(mapDir);
				}
				
				// Set on the background thread, so the new state is seen by a refresh or by the
				// second runOnUpdate call.
				map.state = State.NotDownloaded;
				sDeletingMapNames.remove(map.name);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				runOnUpdate.run();
			}
		}.execute();
		
		runOnUpdate.run();
	}
	
	/**
	 * Children are deleted before their parent because File.delete only removes empty directories.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * Returns null when the map names no zip or when the name resolves outside the maps folder.
	 * Creates the maps folder as a side effect, so callers can write into it.
	 */
	public static File getMapZipFile(Context context, CustomMap map) {
		if (TextUtils.isEmpty(map.zipfile))
			return null;
		
		File customMapsDirectory = getCustomMapsDirectory(context);
		if (!customMapsDirectory.exists()) {
			customMapsDirectory.mkdirs();
		}
		File zipFile = new File(customMapsDirectory, map.zipfile);
		return isInsideDirectory(customMapsDirectory, zipFile) ? zipFile : null;
	}
	
	private static File getMapDirectory(Context context, CustomMap map) {
		File customMapsDirectory = getCustomMapsDirectory(context);
		File mapDir = new File(customMapsDirectory, map.name);
		return isInsideDirectory(customMapsDirectory, mapDir) ? mapDir : null;
	}
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. For example, with
	 * the base at /x/custom-maps, "../a.zip" resolves to /x/a.zip and is rejected. The trailing
	 * separator stops a sibling such as /x/custom-maps2/a.zip from matching. An I/O error counts
	 * as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String basePath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Refuses a zip name that would land outside the maps folder, reporting NotDownloaded without
	 * enqueueing anything. DownloadManager saves the file at the same relative path that
	 * getMapZipFile later resolves.
	 */
	public static void downloadCustomMap(final Context context, final CustomMap map, final Runnable runOnUpdate) {
		final Context appContext = context.getApplicationContext();
		if (!TextUtils.isEmpty(map.zipfile) && getMapZipFile(appContext, map) == null) {
			map.state = State.NotDownloaded;
			runOnUpdate.run();
			return;
		}
		Request r = new Request(Uri.parse(CUSTOM_MAPS_URL_BASE + map.zipfile));
		r.setDestinationInExternalFilesDir(appContext, null, String.format("%s/%s", LOCAL_FOLDER, map.zipfile));
        final DownloadManager dm = (DownloadManager)appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        final long enqueuedId = dm.enqueue(r);
        
        // DOWNLOAD_COMPLETE is broadcast for every download, so the receiver acts only on its own
        // id. It unregisters itself once its id arrives, so it handles exactly one completion.
        BroadcastReceiver onComplete = new BroadcastReceiver() {
		    public void onReceive(Context ctx, Intent intent) {
		    	// Other downloads' completions are left to their own receivers
		    	long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		    	if (downloadId != enqueuedId)
		    		return;
		    	ctx.unregisterReceiver(this);
		    	
		        Query query = new Query().setFilterById(downloadId);
		        Cursor c = dm.query(query);
		        // A missing row or any status other than successful, such as failed, counts as not
		        // downloaded, so the user can try again.
		        if (c.moveToFirst()) {
		            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		            if (status == DownloadManager.STATUS_SUCCESSFUL) {
		                map.state = State.Downloaded;
		            } else {
		            	map.state = State.NotDownloaded;
		            }
		        } else {
		        	map.state = State.NotDownloaded;
		        }
		        c.close();
		        
		        sDownloadingMapNames.remove(map.name);
		        runOnUpdate.run();
		    }
		};
		appContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        
		// Set after the receiver is registered, and runOnUpdate fires now to show the Downlading
		// state. It fires again from the receiver when the download finishes.
		map.state = State.Downlading;
		sDownloadingMapNames.add(map.name);
        runOnUpdate.run();
        
        sHttpClient.get(CUSTOM_MAPS_URL_BASE + map.zipfile, new AsyncHttpResponseHandler() {});
	}
	
	/**
	 * Marks the map Unzipping and notifies at once. The background task extracts into the map's
	 * own folder, and runOnUpdate runs again on the UI thread when it ends. Each exit path removes
	 * the name from the unzipping list so state derivation does not stay on Unzipping.
	 */
	public static void unpackCustomMap(final Context context, final CustomMap map, final Runnable runOnUpdate) {
		
		final Context appContext = context.getApplicationContext();
		map.state = State.Unzipping;
		sUnzippingMapNames.add(map.name);
		runOnUpdate.run();
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Make sure the Directory is present
				File mapDir = getMapDirectory(appContext, map);
				// A null folder means the map name resolves outside the maps folder, so nothing is
				// extracted.
				if (mapDir == null) {
					map.state = State.NotDownloaded;
					sUnzippingMapNames.remove(map.name);
					return null;
				}
				if (!mapDir.exists()) {
					mapDir.mkdirs();
				}
				
				File zipFile = getMapZipFile(appContext, map);
				if (zipFile != null && zipFile.exists()) {
					String mapPath = mapDir.getAbsolutePath();
					
					int size;
				    byte[] buffer = new byte[2048];
					try {
						ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
						ZipEntry ze = null;
						// Computed once with a trailing separator so each entry can be checked by
						// a prefix test, as isInsideDirectory does for zip and folder names.
						String mapCanonicalPath = mapDir.getCanonicalPath() + File.separator;
						
					    while ((ze = zin.getNextEntry()) != null) {
					        Log.v("Decompress", "Unzipping " + ze.getName());
					        
					        // Skip entries that would end up outside the map folder
					        if (!new File(mapPath + "/" + ze.getName()).getCanonicalPath().startsWith(mapCanonicalPath))
					        	continue;
					 
					        if(ze.isDirectory()) {
					            File f = new File(mapPath + "/" + ze.getName());
					            if (!f.isDirectory())
					                f.mkdirs();
					        } else {
					        	// Zips may list files in folders without separate folder entries
					        	new File(mapPath + "/" + ze.getName()).getParentFile().mkdirs();
					        	FileOutputStream fout = new FileOutputStream(mapPath + "/" + ze.getName());
					        	BufferedOutputStream bout = new BufferedOutputStream(fout, buffer.length);
					 
					            // Copies the current entry in 2048-byte chunks; read returns -1 at
					            // the end of the entry, not the end of the archive.
					            while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
					            	bout.write(buffer, 0, size);
					            }

					            bout.flush();
					            bout.close();
					            fout.flush();
					            fout.close();
					            zin.closeEntry();
					        }
					 
					    }
					    zin.close();
						
					    // Inactive is only a fallback. setCustomMapActive creates map.active and
					    // re-derives the state as Active only when map.json was among the
					    // extracted files; otherwise it returns without changes and the map stays
					    // Inactive.
					    map.state = State.Inactive;
					    setCustomMapActive(appContext, map, true);
					    // The zip is deleted only after a complete extraction. On an exception it
					    // stays on disk, and the next refresh reports it as Downloaded.
					    zipFile.delete();
					} catch (Exception e) {
						BFApplication.logError(e, "Unzip");
						map.state = State.NotDownloaded;
					}
				    
				    sUnzippingMapNames.remove(map.name);
				} else {
					map.state = State.NotDownloaded;
					sUnzippingMapNames.remove(map.name);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				runOnUpdate.run();
			}
		}.execute();
	}
	
	
	
	public static boolean isCustomMapZipFileDownloaded(Context context, CustomMap map) {
		File zipFile = getMapZipFile(context, map);
		return zipFile != null && zipFile.exists();
	}
	
	/**
	 * A folder without map.json does not count, so a partly extracted package is not treated as
	 * installed.
	 */
	public static boolean isCustomMapUnzipped(Context context, CustomMap map) {
		File mapDir = getMapDirectory(context, map);
		if (mapDir != null && mapDir.exists()) {
			File mapFile = new File(mapDir, MAP_JSON_FILE);
			return mapFile.exists();
		}
		return false;
	}
	
	/**
	 * Active and Inactive are both false for a map that is not unpacked, so neither check matches
	 * before extraction.
	 */
	public static boolean isCustomMapActive(Context context, CustomMap map) {
		if (!isCustomMapUnzipped(context, map))
			return false;
		
		File mapDir = getMapDirectory(context, map);
		File activeFile = new File(mapDir, MAP_ACTIVE_FILE);
		return activeFile.exists();
	}
	
	public static boolean isCustomMapInactive(Context context, CustomMap map) {
		if (!isCustomMapUnzipped(context, map))
			return false;
		
		File mapDir = getMapDirectory(context, map);
		File activeFile = new File(mapDir, MAP_ACTIVE_FILE);
		return !activeFile.exists();
	}
	
	/**
	 * The empty map.active file is the only record of activation, so it survives restarts and
	 * refreshes. If creating it fails, the error is ignored and the state re-derived below stays
	 * Inactive.
	 */
	public static void setCustomMapActive(Context context, CustomMap map, boolean active) {
		if (!isCustomMapUnzipped(context, map))
			return;
		
		File mapDir = getMapDirectory(context, map);
		File activeFile = new File(mapDir, MAP_ACTIVE_FILE);
		
		if (active && !activeFile.exists()) {
			try {
				activeFile.createNewFile();
			} catch (IOException e) { }
		} else if (!active && activeFile.exists()) {
			activeFile.delete();
		}
		
		updateMapState(context, map);
	}
	
	
	/**
	 * Reads with the platform default charset and appends a newline after every line. A file
	 * without a final newline therefore gains one, and CRLF endings become LF.
	 */
	private static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line).append("\n");
	    }
	    return sb.toString();
	 }
	
	/**
	 * Closes the stream only after a successful read; an exception from the read skips the close.
	 */
	private static String getStringFromFile(String filePath) throws Exception {
	    File fl = new File(filePath);
	    FileInputStream fin = new FileInputStream(fl);
	    String ret = convertStreamToString(fin);
	    //Make sure to close all streams.
	    fin.close();
	    return ret;
	}
	
	/**
	 * Filled by Gson from both the web index and each map.json. The name is the key in the static
	 * map and the folder name on disk, and zipfile is resolved against both the URL base and the
	 * maps folder.
	 */
	public static class CustomMap {
		public String name;
		public String title;
		public String zipfile;
		private List<Bound> bounds;
		public State state;
		
		public static enum State {
			NotDownloaded,
			Downlading,
			Downloaded,
			Unzipping,
			Inactive,
			Active,
			Deleting;
		}
		
		/**
		 * Builds a new list on every call, and returns an empty one when the JSON had no bounds.
		 */
		public Collection<LatLng> getBounds() {
			List<LatLng> result = new ArrayList<LatLng>();
			if (bounds != null) {
				for (Bound b : bounds) {
					result.add(b.getAsLatLng());
				}
			}
			return result;
		}
		
		@Override
		public String toString() {
			return "CustomMap [name=" + name + ", title=" + title + ", zipfile=" + zipfile + ", state=" + state + "]";
		}

		private static class Bound {
			public double latitude;
			public double longitude;
			
			public LatLng getAsLatLng() {
				return new LatLng(latitude, longitude);
			}
		}
	}
	
	/**
	 * Shape of the index JSON. The success flag defaults to false, so a response that lacks it is
	 * treated as unsuccessful and never cached or used.
	 */
	private static class CustomMapResponse {
		public boolean success = false;
		public List<CustomMap> maps;
		
		@Override
		public String toString() {
			return "CustomMapResponse [maps=" + maps + ", success=" + success + "]";
		}
		
		
	}
}
