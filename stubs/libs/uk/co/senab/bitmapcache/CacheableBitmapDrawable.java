/*
 * Stand-in for the android-bitmapcache library, which no registry serves: the bitmap drawable that
 * BitmapLruCache keeps.
 */
package uk.co.senab.bitmapcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class CacheableBitmapDrawable extends BitmapDrawable {

    CacheableBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }
}
