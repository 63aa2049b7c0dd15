/*
 * Serves map tiles from PNG files stored on the device under the custom maps directory. The
 * constructor collects the names of active custom maps once, so maps activated later are not seen
 * by this instance. For each tile request, the y index is flipped between the two tile schemes.
 * The active map folders are then tried in their listed order, and the first existing file is read
 * whole into memory; finding none yields NO_TILE.
 */
package dk.pelmetix.buddyfinder.main.location;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import dk.pelmetix.buddyfinder.BFApplication;
import dk.pelmetix.buddyfinder.custom_map.CustomMapsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CustomMapTileProvider implements TileProvider {
	private final File mMapDir;
	private List<String> mSearchFolders = new ArrayList<String>();
	private static final int TILE_WIDTH = 256;
	private static final int TILE_HEIGHT = 256;
	private static final int BUFFER_SIZE = 16 * 1024;
	private Context mContext;
	
	public CustomMapTileProvider(Context context) {
		mContext = context;
		mMapDir = CustomMapsHelper.getCustomMapsDirectory(mContext);
		
		findFoldersToSearch();
	}
	
	private void findFoldersToSearch() {
		// If the directory is missing, the search list stays empty and every request returns
		// NO_TILE.
		if (mMapDir.exists()) {
			for (CustomMapsHelper.CustomMap m : CustomMapsHelper.getCustomMaps(mContext)) {
				if (m.state == CustomMapsHelper.CustomMap.State.Active) {
					mSearchFolders.add(m.name);
					BFApplication.logVerbose("Custom active map %s", m.name);
				}
			}
		}
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		byte[] image;
		y = correctY(y, zoom);
		
		BFApplication.logVerbose("Looking for x %d, y %d, zoom %d", x, y, zoom);
		
		image = readTileImage(x, y, zoom);
		
		return (image == null)?NO_TILE:new Tile(TILE_WIDTH, TILE_HEIGHT, image);
	}
	
	// Converts the y coordinate between the TMS and Google tile schemes
	private int correctY(int y, int zoom) {
		// Example: at zoom 2 there are 4 rows, so row 0 becomes 3 and row 3 becomes 0.
		return (1 << zoom) - y - 1;
	}
	
	private byte[] readTileImage(int x, int y, int zoom) {
		FileInputStream in = null;
		ByteArrayOutputStream buffer = null;
		byte[] result = null;
		
		// The first folder holding the file wins; a read error or out-of-memory on that file
		// returns null at once instead of trying later folders.
		for (String name : mSearchFolders) {
			File tile = getTileFile(name, x, y, zoom);
			if (!tile.exists())
				continue;
			try {
				in = new FileInputStream(tile);
				buffer = new ByteArrayOutputStream();
	
				int nRead;
				byte[] data = new byte[BUFFER_SIZE];
	
				while ((nRead = in.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, nRead);
				}
	
				buffer.flush();
				BFApplication.logVerbose("Found tile x %d, y %d, zoom %d (size: %d)", x, y, zoom, buffer.size());
				result = buffer.toByteArray();
				break;
			} catch (IOException e) {
				return null;
			} catch (OutOfMemoryError e) {
				return null;
			} finally {
				if (in != null) try { in.close(); } catch (Exception ignore) {}
				if (buffer != null) try { buffer.close(); } catch (Exception ignore) {}
			}
		}
		
		return result;
	}
	
	private File getTileFile(String folder, int x, int y, int zoom) {
		// Layout is folder/zoom/x/y.png under the maps directory, with y already converted.
		return new File(mMapDir, folder + "/" + zoom + "/" + x + "/" + y + ".png");
	}
}
