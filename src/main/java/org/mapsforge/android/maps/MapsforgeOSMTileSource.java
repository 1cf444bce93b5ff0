package org.mapsforge.android.maps;

import com.garriren.bsas.AnimaMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that opens a map file and renders map tiles for the JS side.
 */
public class MapsforgeOSMTileSource extends CordovaPlugin {

    Boolean mapaAbierto = false;

    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if (action.equals("setMapFile")) {
            final String mapname = args.getString(0);
            final Double deviceRatio =  args.getDouble(1);
            AnimaMap.initialize(mapname, cordova.getActivity(), cordova.getActivity().getApplication(), deviceRatio);
            mapaAbierto = true;
            callbackContext.success();
            return true;
        }
        if (action.equals("drawTile")) {
            // Tile coordinates arrive as strings, so a non-numeric value throws
            // NumberFormatException rather than JSONException.
            final int X = Integer.valueOf(args.getString(0));
            final int Y = Integer.valueOf(args.getString(1));
            // Zoom must parse as a byte (-128 to 127); anything else throws NumberFormatException
            // out of execute.
            final byte Z = Byte.parseByte(args.getString(2));

            // Render the tile on a worker thread so the JS thread isn't blocked;
            // nothing is sent back until a map file has been opened.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    if (mapaAbierto) {
                        callbackContext.success(AnimaMap.get(X, Y, Z));
                    }
                }
            });
            // The result reaches JS later through the callback.
            return true;
        }
        // False tells Cordova the action is unknown.
        return false;
    }
}
