/*
 * Hosts one child view centred inside itself and forwards its ad listener, ad size and ad unit id
 * accessors to a shared delegate. Measurement sizes the container to its first child when that
 * child is not GONE. Otherwise it falls back to dimensions obtained from the ad size, or to zero
 * if none can be read. The result is then raised to the suggested minimum and resolved against the
 * parent's measure specs, and layout centres that same child.
 */
package ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.internal.client.g0_2;
import com.google.android.gms.internal.ads.mm0;

import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;

import t1.b_2;
import t1.f_2;

public final class AdContainerView extends ViewGroup {
    /**
     * Every getter and setter below goes through this delegate, including getAdSize called from
     * onMeasure.
     */
    @NotOnlyInitialized
    private g0_2 delegate;

    public b_2 getAdListener() {
        return this.delegate.d();
    }

    public f_2 getAdSize() {
        return this.delegate.e();
    }

    public String getAdUnitId() {
        return this.delegate.m();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child != null && child.getVisibility() != 8) {
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Centres the child. For a 300 px wide container and a 250 px wide child, left is (300
            // - 250) / 2 = 25. Integer division leaves any odd pixel on the right.
            int left = ((r - l) - childWidth) / 2;
            int top = ((b - t) - childHeight) / 2;
            child.layout(left, top, left + childWidth, top + childHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        View child = getChildAt(0);
        if (child != null && child.getVisibility() != 8) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();
        } else {
            f_2 adSize = null;
            // An empty container still needs a size. A NullPointerException here is logged and
            // treated as no size, which gives 0 x 0.
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                mm0.e("Unable to retrieve ad size.", e);
            }
            if (adSize != null) {
                Context context = getContext();
                int width2 = adSize.d(context);
                int height2 = adSize.b(context);
                width = width2;
                height = height2;
            } else {
                height = 0;
                width = 0;
            }
        }
        // An EXACTLY spec overrides the chosen size, and an AT_MOST spec caps it.
        setMeasuredDimension(View.resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec), View.resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    public void setAdListener(b_2 listener) {
        this.delegate.t(listener);
    }

    public void setAdSize(f_2 adSize) {
        this.delegate.u(adSize);
    }

    public void setAdUnitId(String adUnitId) {
        this.delegate.w(adUnitId);
    }

    protected AdContainerView() {
        super(null);
    }
}
