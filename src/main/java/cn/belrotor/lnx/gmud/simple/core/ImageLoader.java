package cn.belrotor.lnx.gmud.simple.core;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the numbered images from the assets, img/N.png. Every call decodes a fresh Bitmap, because
 * the mini-games recycle theirs while Tiles keeps its own copies of the same numbers.
 */
class ImageLoader {
    static AssetManager assets;

    static Bitmap load(int id) {
        try (InputStream in = assets.open("img/" + id + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new IllegalStateException("missing image " + id, e);
        }
    }
}
