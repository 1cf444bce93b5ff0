/*
 * Copies a bundled map asset to the given path if it is not already there, then builds the
 * mapsforge rendering objects (graphic factory, file tile cache, display model, job queue,
 * database renderer, render theme) and keeps them in static fields. get then renders one tile on
 * request, saves it as a PNG under the app cache at tiles/zoom/x/y.png and returns that absolute
 * path, or returns the existing file's path when that PNG is already there. initialize must run
 * before get, because get reads the context, job queue, renderer and map file that initialize
 * sets.
 */
package com.garriren.bsas;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.IOUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.queue.JobQueue;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

public class AnimaMap extends Thread {
    final static String TAG = "AnimaMap";

    /**
     * Each get call adds one job, takes a job back with get() and removes the job it holds in its
     * finally block.
     */
    private static JobQueue<RendererJob> jobQueue;
    private static DisplayModel displayModel;
    private static DatabaseRenderer databaseRenderer;
    /**
     * Stays the built-in theme unless initialize gets past the renderer constructor and replaces
     * it with the asset theme.
     */
    private static XmlRenderTheme xmlRenderTheme = InternalRenderTheme.OSMARENDER;

    private static File mapFile;
    /**
     * initialize sets this to 1.5, and every RendererJob built in get receives it.
     */
    private static float textScale = 1f;

    /**
     * Pixel side length given to every Tile built in get.
     */
    public static short TILE_SIZE = 256;

    private static Context context;


    /**
     * Returns true on every path that does not throw. A failed asset copy throws RuntimeException,
     * while renderer or theme setup failures are only logged. A null deviceRatio throws
     * NullPointerException when it is unboxed for the scale factor.
     */
    public static boolean initialize(String mapName, Context _context, Application app, Double deviceRatio) {
        context = _context;

        mapFile = new File(mapName);
        // An existing file at mapName is reused as it is, so the asset is copied only on the first
        // run for that path.
        if(!mapFile.exists()){
            InputStream is = null;
            FileOutputStream fos = null;
            try{
                // Hago copia del archivo de mapa original a la memoria del celular.
                Log.v("ANIMUS", "Copiando mapa");
                // The whole asset is read into one buffer sized by available(); on any failure the
                // partial file is removed and the error rethrown unchecked.
                is = context.getAssets().open("mapsforge_preload.animus");
                int size = is.available();
                byte[] buffer = new byte[size];
                new DataInputStream(is).readFully(buffer);
                is.reset();
                is.close();
                fos = new FileOutputStream(mapFile);
                fos.write(buffer);
                fos.flush();
                fos.close();
            } catch (Exception e){
                mapFile.delete();
                throw new RuntimeException(e);
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(fos);
            }

        } else {
            // El archivo ya existe
            Log.v("ANIMUS", "El mapa ya está cargado en " + mapFile);
        }

        // The factory instance must be created from the Application before INSTANCE is read on the
        // next line.
        AndroidGraphicFactory.createInstance(app);
        AndroidGraphicFactory androidGraphicFactory = AndroidGraphicFactory.INSTANCE;

        File mapCacheFile = new File(context.getCacheDir().getPath() + "/map4.cache");
        // The cache holds up to 5000 tiles in the map4.cache directory under the app cache dir,
        // and the renderer receives it below.
        FileSystemTileCache tileCacheF = new FileSystemTileCache(5000, mapCacheFile, androidGraphicFactory);

        displayModel = new DisplayModel();
        // The user scale is the reciprocal of the device ratio, e.g. a ratio of 2.0 gives 1 / 2.0
        // = 0.5.
        displayModel.setUserScaleFactor(1 / deviceRatio.floatValue());
        textScale = 1.5f;

        MapViewPosition mapViewPosition = new MapViewPosition(displayModel);

        jobQueue = new JobQueue<RendererJob>(mapViewPosition, displayModel);

        MapDatabase mapDatabase = new MapDatabase();
        mapDatabase.openFile(mapFile);

        try{
            // Para establecer un renderer se necesita la base de datos
            databaseRenderer = new DatabaseRenderer(mapDatabase, androidGraphicFactory, tileCacheF);
            xmlRenderTheme = new AssetsRenderTheme(context, "", "rendertheme/osmarender.xml");
        } catch (Throwable e){
            Log.i(TAG, Log.getStackTraceString(e));
        }

        return true;
    }

    /**
     * Synchronized on the class, so only one tile is handled at a time across all callers. Returns
     * an empty string when the renderer yields no bitmap or the PNG write raises IOException.
     */
    public static synchronized String get(int x, int y, byte zoom){

        String tileString = "";

        Tile tile = new Tile(x, y, zoom, TILE_SIZE);

        RendererJob rendererJob = new RendererJob(tile, mapFile, xmlRenderTheme, displayModel, textScale, false, false);

        // The job is queued before the cache check, so a cache hit must still take it back with
        // jobQueue.get().
        jobQueue.add(rendererJob);

        try {
            // Same path that the write below produces, so a second request for the same x, y and
            // zoom returns here without rendering.
            File cachedTile = new File( context.getCacheDir().getPath()+"/tiles/"+ zoom +"/"+ x +"/"+ y +".png" );

            if( cachedTile.exists() ){
                jobQueue.get();
                tileString = cachedTile.getAbsolutePath();
                return tileString;
            } else {
                rendererJob = jobQueue.get();
            }
            TileBitmap bitmap = databaseRenderer.executeJob(rendererJob);


            if(bitmap != null){
                // Guarda el tile renderizado como PNG en el cache de la app.
                FileOutputStream fos = null;
                try {
                    // Creates the zoom and x directories, which must exist before the
                    // FileOutputStream can open the file.
                    new File(context.getCacheDir().getPath() + "/tiles/" + zoom + "/" + x +"/").mkdirs();
                    File file = new File(context.getCacheDir().getPath()+"/tiles/"+ zoom +"/"+ x +"/"+ y +".png");
                    fos = new FileOutputStream(file);
                    bitmap.compress(fos);
                    tileString = file.getAbsolutePath();
                } catch (IOException e) {
                    Log.d(TAG, "Caching error");
                } finally {
                    IOUtils.closeQuietly(fos);
                }
            }

        } catch (Throwable e) {
            Log.i("TileCache", "TileCache get failed");
            throw new RuntimeException(e);
        } finally {
            jobQueue.remove(rendererJob);
        }

        return tileString;
    }
}
