/*
 * Frame layout that paints a foreground drawable over the edge strips covered by system window
 * insets. The drawable comes from the insetForeground attribute; fitSystemWindows stores the
 * insets and enables drawing only when a drawable exists, and draw then paints the four strips
 * over the children. The drawable's callback is attached only while the view is in a window.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused for every strip so draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    // Interfaces -----------------------------------------------------------------------------------------------------

    public interface InsetsCallback {
    }

    // Constructors ---------------------------------------------------------------------------------------------------

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing stays off until fitSystemWindows delivers insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null) {
            if (scrimDrawable == null) {
                return;
            }

            // Translating by the scroll offset keeps the strips on the visible edges when the
            // content scrolls; restoreToCount undoes it.
            int saveCount = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side strips span only between the top and bottom strips, so corners are painted
            // once; with height 1000, top 24 and bottom 48, the left strip covers y 24 to 952.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);

        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy of the insets, and returning true marks them consumed, so children are not
        // padded by them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Redraws on the next animation frame to paint the new strips.
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets a changing drawable invalidate this view; it is cleared on detach
            // so the drawable no longer refers to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
