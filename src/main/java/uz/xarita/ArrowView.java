/*
 * The car arrow in the middle of the map: a triangle pointing up, turned by setAngle, in day or
 * night colours, and in the warning colour while a camera point is hot.
 */
package uz.xarita;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ArrowView extends View {
    public float angle;
    public boolean night;
    public boolean hot;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public ArrowView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAngle(float angle) { this.angle = angle; invalidate(); }

    public void setNight(boolean night) { this.night = night; invalidate(); }

    public void setHot(boolean hot) { this.hot = hot; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.9f;
        path.reset();
        path.moveTo(cx, cy - r);
        path.lineTo(cx + r * 0.7f, cy + r);
        path.lineTo(cx, cy + r * 0.5f);
        path.lineTo(cx - r * 0.7f, cy + r);
        path.close();
        canvas.save();
        canvas.rotate(angle, cx, cy);
        paint.setColor(hot ? 0xFFE24B4B : night ? 0xFF8AB4F8 : 0xFF2F6FBE);
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
