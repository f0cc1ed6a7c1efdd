// Stand-in for Enzo's Lcd (a JavaFX control, no Android build served here): an Android view that draws
// its value in large digits and its caption at the lower left, as an LCD panel.
package eu.hansolo.enzo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class Lcd extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float value = 0;
    private String lowerLeftText = "";

    public Lcd(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(200, 216, 176));
    }

    public void setValue(float v) {
        value = v;
        invalidate();
    }

    public float getValue() { return value; }

    public void setLowerLeftText(String text) {
        lowerLeftText = text;
        invalidate();
    }

    public String getLowerLeftText() { return lowerLeftText; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(h * 0.55f);
        canvas.drawText(String.format(Locale.US, "%1.3f", value), getWidth() - h * 0.1f, h * 0.6f, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(h * 0.22f);
        canvas.drawText(lowerLeftText, h * 0.1f, h * 0.92f, paint);
    }
}
