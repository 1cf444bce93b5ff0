/*
 * Robolectric tests for the MapsforgeOSMTileSource Cordova plugin that MainActivity's appView
 * holds. Native graphics mode is used so that rendered tiles have real pixels. The plugin is
 * fetched from the running activity's plugin manager. Each call passes the shared callback, which
 * queues every PluginResult so that call can wait for the answer. setMapFile leaves a file the
 * size of the bundled map asset at the given path. drawTile renders a 256-pixel PNG under
 * cache/tiles/zoom/x/y and answers its path, or sends nothing when no map is set.
 */
package com.garriren.bsas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsforgeOSMTileSourceTest {

    private MainActivity activity;
    private CordovaPlugin plugin;
    private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

    /** What the plugin sends back to the page, as Cordova's bridge would receive it. */
    private final CallbackContext callback = new CallbackContext("MapsforgeOSMTileSource1", null) {
        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    };

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ReflectionHelpers reads the appView field by name, whatever its access.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        plugin = appView.getPluginManager().getPlugin("MapsforgeOSMTileSource");
        shadowOf((WebView) appView.getView()).performSuccessfulPageLoadClientCallbacks();
    }

    private PluginResult call(String action, Object... args) throws Exception {
        assertTrue(plugin.execute(action, new JSONArray(args), callback));
        // poll waits up to 30 seconds for rendering and gives null on timeout. A call that never
        // answers then fails where its result is used, instead of hanging the test.
        return results.poll(30, TimeUnit.SECONDS);
    }

    @Test
    public void setMapFileOpensTheBundledMapAndDrawTileRendersAndCachesTiles() throws Exception {
        File map = new File(activity.getFilesDir(), "buenosaires.map");
        // Compared by ordinal because getStatus returns the status as an int.
        assertEquals(PluginResult.Status.OK.ordinal(), call("setMapFile", map.getPath(), 2.0).getStatus());
        assertEquals(activity.getAssets().open("mapsforge_preload.animus").available(), map.length());

        // The tile of Avenida de Mayo and Avenida 9 de Julio at zoom 16.
        String path = call("drawTile", "22139", "39490", "16").getStrMessage();
        File tile = new File(activity.getCacheDir(), "tiles/16/22139/39490.png");
        // The answer is the absolute path of the cached PNG for zoom 16, x 22139, y 39490.
        assertEquals(tile.getAbsolutePath(), path);
        BufferedImage drawn = ImageIO.read(tile);
        assertEquals(256, drawn.getWidth());
        assertEquals(256, drawn.getHeight());
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < 256; x += 4) {
            for (int y = 0; y < 256; y += 4) {
                colours.add(drawn.getRGB(x, y));
            }
        }
        // Sampling every fourth pixel in both directions and finding more than one colour shows
        // that map data was drawn, not a blank fill.
        assertTrue(colours.size() > 1);

        assertTrue(tile.setLastModified(1000000000L));
        assertEquals(path, call("drawTile", "22139", "39490", "16").getStrMessage());
        // Backdating the file and finding the same time after a second drawTile shows that the
        // cached tile is answered without being rewritten.
        assertEquals(1000000000L, tile.lastModified());
    }

    @Test
    public void drawTileBeforeSetMapFileSendsNothing() throws Exception {
        assertTrue(plugin.execute("drawTile", new JSONArray(new Object[]{ "22139", "39490", "16" }), callback));
        // With no map file set, execute still returns true but no result arrives within one
        // second.
        assertNull(results.poll(1, TimeUnit.SECONDS));
    }

    @Test(expected = NumberFormatException.class)
    public void drawTileWithANonNumericCoordinateThrows() throws Exception {
        // The coordinates are parsed as numbers, and the NumberFormatException reaches the caller
        // instead of becoming an error result.
        plugin.execute("drawTile", new JSONArray(new Object[]{ "x", "39490", "16" }), callback);
    }

    @Test
    public void unknownActionAnswersFalse() throws Exception {
        assertFalse(plugin.execute("zoomIn", new JSONArray(), callback));
    }
}
