package com.king.galrovik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Keep;

import java.io.InputStream;

@Keep
public class FileUtils {

    public static InputStream openFile(Context context, String name) {
        if (context == null) {
            return null;
        }
        InputStream inputStream = null;
        try {
            if (name.startsWith("content:///")) {
                inputStream = context.getAssets().open(name.substring("content:///".length()));
            } else if (name.startsWith("file:///")) {
                inputStream = context.getAssets().open(name.substring("file:///".length()));
            } else {
                inputStream = context.getAssets().open(name);
            }
        } catch (Exception e) {
        }

        // Null on a null context or on any open failure, since the exception is swallowed.
        return inputStream;
    }

    public static Bitmap openImage(Context context, String name) {
        InputStream inputStream = openFile(context, name);
        if (inputStream == null) {
            return null;
        }
        // decodeStream returns null when the data cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch (Exception e) {
        }
        return bitmap;
    }
}
