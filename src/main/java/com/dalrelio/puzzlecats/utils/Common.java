package com.dalrelio.puzzlecats.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class Common {

    /**
     * Decodes a level's picture from the assets, sampled down to about the view's size. The name
     * is the level ("3") or the asset ("3.jpg"); both mean "3.jpg". Returns null when the asset
     * cannot be read.
     */
    public static Bitmap getPicFromAsset(ImageView imageView, String name, AssetManager am) {
        String assetName = name.endsWith(".jpg") ? name : name + ".jpg";
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream is = am.open(assetName);
            BitmapFactory.decodeStream(is, null, options);
            is.close();

            // Halves the size while both sides stay at least the view's.
            options.inSampleSize = 1;
            while (imageView.getWidth() > 0 && imageView.getHeight() > 0
                    && options.outWidth / (options.inSampleSize * 2) >= imageView.getWidth()
                    && options.outHeight / (options.inSampleSize * 2) >= imageView.getHeight()) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            is = am.open(assetName);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setPicFromAsset(ImageView imageView, String name, AssetManager am) {
        imageView.setImageBitmap(getPicFromAsset(imageView, name, am));
    }
}
