/*
 * Turns a kid's avatar value into an image. A short number ("0", "1", ...) is the index of a
 * built-in avatar in the buildin_avatars array; anything else is the path of a photo saved by
 * AvatarPicker. A photo that cannot be read falls back to the first built-in avatar.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.ralnoro.iwawa.iwawahome_lite.R;

public class AvatarUtils {

    public static Bitmap getAvatar(Context context, String avatar) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(avatar) && !TextUtils.isDigitsOnly(avatar)) {
            bitmap = BitmapFactory.decodeFile(avatar);
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    getBuiltinAvatarId(context, avatar));
        }
        return bitmap;
    }

    /**
     * The avatar cut to a circle, for the round heads of the kid screens.
     */
    public static Drawable getCircleAvatarDrawable(Context context, String avatar) {
        Bitmap source = getAvatar(context, avatar);
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // centre the square crop on the source
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return new BitmapDrawable(context.getResources(), circle);
    }

    /**
     * Resource id of built-in avatar number avatar; index 0 for anything that is not a valid
     * index.
     */
    private static int getBuiltinAvatarId(Context context, String avatar) {
        TypedArray avatars = context.getResources().obtainTypedArray(R.array.buildin_avatars);
        int index = 0;
        if (!TextUtils.isEmpty(avatar) && TextUtils.isDigitsOnly(avatar)) {
            index = Integer.parseInt(avatar);
            if (index >= avatars.length()) {
                index = 0;
            }
        }
        int id = avatars.getResourceId(index, 0);
        avatars.recycle();
        return id;
    }
}
