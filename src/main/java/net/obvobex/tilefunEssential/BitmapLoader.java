package net.obvobex.tilefunEssential;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class to centralize loading and scaling code for bitmaps.
 */
public final class BitmapLoader {
    /**
     * Compute a power-of-two sampleSize one step below the given scale.
     */
    private static int computeSampleSize(float scale) {
    	// Finds the smallest power of two at or above scale, then halves it. Scale 5 gives 8, then
    	// 4. Scales at or below 1 give 0, which BitmapFactory treats as 1.
    	int ps = 1;
    	while (ps < scale) {
    		ps = ps << 1;
    	}
    	ps = ps >> 1;
    	return ps;
    }

    /*
     * Loads a bitmap sampled down towards the specified size.  The image
     * bounds are read first to compute a power-of-two sample size, then the
     * image is decoded with it.  Returns null on any failure.
     */
    public static Bitmap loadBitmap(Context context, Uri imageUri, float width, float height) {
    	Bitmap result = null;
    	InputStream inputStream = null;
    	try {
    		inputStream = openStream(context, imageUri);
    		if (inputStream != null) {
    			BitmapFactory.Options options = new BitmapFactory.Options();
    			options.inJustDecodeBounds = true;     // Avoid OOM, only read bitmap size
    			// The bounds-only pass consumes the stream, so it is closed and reopened for the
    			// real decode.
    			BitmapFactory.decodeStream(inputStream, null, options);

    			inputStream.close();

                float sampleScale = Math.min((float)options.outWidth  / width,
                                             (float)options.outHeight / height);
               
    			// outWidth and outHeight stay non-positive when the bounds could not be read.
    			if (options.outWidth > 0 && options.outHeight > 0) {
    				options = new BitmapFactory.Options();
    	            options.inSampleSize = computeSampleSize(sampleScale);
    				inputStream = openStream(context, imageUri);
    				if (inputStream != null) {
    					result = BitmapFactory.decodeStream(inputStream, null, options);
    					inputStream.close();
    				}
    			}
    		}    		
    	} catch (FileNotFoundException e) {
    	} catch (IOException e) {
    	} catch (Exception e) {
    	}
    	// Every exception is swallowed, so callers only ever see null on failure.
    	return result;
    }

    /*
     * Attempts to open a bitmap stream for either an asset or content URI
     */
    private static InputStream openStream(Context context, Uri imageUri) {
    	InputStream bitmapStream = null;
    	try {		
    		// A URI without an authority names a picture in the assets directory,
    		// anything else is opened through the ContentResolver.
    		if (imageUri.getAuthority() == null) {
    			AssetManager asset = context.getAssets();
    			bitmapStream = asset.open(imageUri.toString());
    		}
    		else {
    			ContentResolver resolver = context.getContentResolver();
    			bitmapStream = resolver.openInputStream(imageUri);
    		}
    	}
    	catch (FileNotFoundException e) {
    	} catch (IOException e) {
    	}
    	// Null when the asset or content could not be opened.
    	return bitmapStream;
    }
}
