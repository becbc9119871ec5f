/*
 * Draws a bitmap clipped to a circle. The constructor wraps the bitmap in a clamped shader on an
 * anti-aliased paint and takes the shorter side as the diameter. draw then paints a circle of that
 * diameter from the canvas origin, so the circle shows the top-left square of the bitmap.
 */
package app.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleBitmapDrawable extends Drawable {

    public Bitmap bitmap;
    public Paint paint;
    public int diameter;

    public CircleBitmapDrawable(Bitmap bitmap, int alpha){
        this.bitmap = bitmap;
        //图片渲染器
        BitmapShader bitmapShader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint = new Paint();
        //抗锯齿
        paint.setAntiAlias(true);
        //设置渲染
        paint.setShader(bitmapShader);
        paint.setAlpha(alpha);

        //得到图片宽高的较小值
        diameter = Math.min(this.bitmap.getWidth(), this.bitmap.getHeight());

    }

    @Override
    public void draw(Canvas canvas) {
        //在画布上画出一个圆
        canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return diameter;
    }

    @Override
    public int getIntrinsicWidth() {
        return diameter;
    }

    @Override
    public int getOpacity() {

        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);

    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);

    }
}
