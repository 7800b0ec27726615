/*
 * Holds one set of text sizes, dimensions, paddings and margins for the guide floating window as
 * plain public fields, five of them float and nineteen int. Callers fill it through the
 * 24-argument constructor, through the no-argument constructor that zeroes every field, through
 * the setters, or by writing the public fields directly, since each setter only assigns. equals,
 * hashCode and toString all read the same 24 fields in the same order, so two instances holding
 * the same values compare equal and hash alike. No method validates or converts a value; whatever
 * units the caller supplies are stored as given.
 */
package app.guide;

/**
 * 导航引导悬浮窗的文字大小、尺寸与间距信息
 */
public final class GuideViewInfo {
    /**
     * The five float fields come first in the constructor, equals, hashCode and toString; equals
     * compares them with Float.compare, so NaN matches NaN while 0.0f and -0.0f count as
     * different.
     */
    public float tvGuideTitleTextSize;
    public float tvGuideCountdownTextSize;
    public float tvGuideAlwaysShowTip;
    public float tvGuideAlwaysShowTipMarLeft;
    public float tvGuideAlwaysShowTipMarRight;
    /**
     * titleTopMargin is the first int field; it has no getter or setter here and is reached only
     * through the public field and the constructor.
     */
    public int titleTopMargin;
    public int iconWidth;
    public int iconHeight;
    /**
     * llRootHeight and llRootGuidHeight are two separate heights; neither is derived from the
     * other or from the padding fields, so each must be set on its own.
     */
    public int llRootHeight;
    public int llRootGuidHeight;
    /**
     * The four root paddings are independent ints with no sign check; a negative value is stored
     * and returned unchanged.
     */
    public int llRootPaddingTop;
    public int llRootPaddingBottom;
    public int llRootPaddingLeft;
    public int llRootPaddingRight;
    public int llRootMarTop;
    public int countdownMarTop;
    public int iconContainerMarEnd;
    /**
     * The lock-icon and error-icon sizes and margins close the field list and also close the
     * constructor parameters, the hash fold and the equality checks, all in this same order.
     */
    public int iconLockWidth;
    public int iconLockHeight;
    public int iconLockMar;
    public int iconErrorWidth;
    public int iconErrorHeight;
    public int iconErrorMarLeft;
    public int iconErrorMarRight;




    /**
     * Each getter and setter reads or writes exactly one field with no clamping or copying;
     * because the fields are public, a direct write has the same effect as the setter.
     */
    public final float getTvGuideTitleTextSize() {
        return tvGuideTitleTextSize;
    }

    /**
     * Changing any field of an instance already stored as a key in a hash-based collection changes
     * its hashCode, so that entry would no longer be found; set values before such use.
     */
    public final void setTvGuideTitleTextSize(float tvGuideTitleTextSize) {

        this.tvGuideTitleTextSize = tvGuideTitleTextSize;
    }


    public final float getTvGuideCountdownTextSize() {
        return this.tvGuideCountdownTextSize;
    }

    public final void setTvGuideCountdownTextSize(float tvGuideCountdownTextSize) {

        this.tvGuideCountdownTextSize = tvGuideCountdownTextSize;
    }


    public final float getTvGuideAlwaysShowTip() {
        return this.tvGuideAlwaysShowTip;
    }

    public final void setTvGuideAlwaysShowTip(float tvGuideAlwaysShowTip) {

        this.tvGuideAlwaysShowTip = tvGuideAlwaysShowTip;
    }

    public final float getTvGuideAlwaysShowTipMarLeft() {
        return this.tvGuideAlwaysShowTipMarLeft;
    }

    public final void setTvGuideAlwaysShowTipMarLeft(float tvGuideAlwaysShowTipMarLeft) {

        this.tvGuideAlwaysShowTipMarLeft = tvGuideAlwaysShowTipMarLeft;
    }


    public final float getTvGuideAlwaysShowTipMarRight() {
        return this.tvGuideAlwaysShowTipMarRight;
    }

    public final void setTvGuideAlwaysShowTipMarRight(float tvGuideAlwaysShowTipMarRight) {

        this.tvGuideAlwaysShowTipMarRight = tvGuideAlwaysShowTipMarRight;
    }


    public final int getIconWidth() {
        return this.iconWidth;
    }

    public final void setIconWidth(int iconWidth) {

        this.iconWidth = iconWidth;
    }


    public final int getIconHeight() {
        return this.iconHeight;
    }

    public final void setIconHeight(int iconHeight) {

        this.iconHeight = iconHeight;
    }

    /**
     * Returns the stored value as last set; an instance from the no-argument constructor reports 0
     * until assigned.
     */
    public final int getLlRootHeight() {
        return this.llRootHeight;
    }

    public final void setLlRootHeight(int llRootHeight) {

        this.llRootHeight = llRootHeight;
    }


    public final int getLlRootGuidHeight() {
        return this.llRootGuidHeight;
    }

    public final void setLlRootGuidHeight(int llRootGuidHeight) {

        this.llRootGuidHeight = llRootGuidHeight;
    }


    public final int getLlRootPaddingTop() {
        return this.llRootPaddingTop;
    }
    public final void setLlRootPaddingTop(int llRootPaddingTop) {

        this.llRootPaddingTop = llRootPaddingTop;
    }

    public final int getLlRootPaddingBottom() {
        return this.llRootPaddingBottom;
    }
    public final void setLlRootPaddingBottom(int llRootPaddingBottom) {

        this.llRootPaddingBottom = llRootPaddingBottom;
    }

    public final int getLlRootPaddingLeft() {
        return this.llRootPaddingLeft;
    }

    public final void setLlRootPaddingLeft(int llRootPaddingLeft) {

        this.llRootPaddingLeft = llRootPaddingLeft;
    }

    public final int getLlRootPaddingRight() {
        return this.llRootPaddingRight;
    }

    public final void setLlRootPaddingRight(int llRootPaddingRight) {

        this.llRootPaddingRight = llRootPaddingRight;
    }

    public final int getLlRootMarTop() {
        return this.llRootMarTop;
    }

    public final void setLlRootMarTop(int llRootMarTop) {

        this.llRootMarTop = llRootMarTop;
    }

    public final int getCountdownMarTop() {
        return this.countdownMarTop;
    }

    public final void setCountdownMarTop(int countdownMarTop) {

        this.countdownMarTop = countdownMarTop;
    }

    public final int getIconContainerMarEnd() {
        return this.iconContainerMarEnd;
    }

    public final void setIconContainerMarEnd(int iconContainerMarEnd) {

        this.iconContainerMarEnd = iconContainerMarEnd;
    }

    public final int getIconLockWidth() {
        return this.iconLockWidth;
    }

    public final void setIconLockWidth(int iconLockWidth) {

        this.iconLockWidth = iconLockWidth;
    }


    public final int getIconLockHeight() {
        return this.iconLockHeight;
    }

    public final void setIconLockHeight(int iconLockHeight) {

        this.iconLockHeight = iconLockHeight;
    }

    public final int getIconLockMar() {
        return this.iconLockMar;
    }

    public final void setIconLockMar(int iconLockMar) {

        this.iconLockMar = iconLockMar;
    }


    public final int getIconErrorWidth() {
        return this.iconErrorWidth;
    }

    public final void setIconErrorWidth(int iconErrorWidth) {

        this.iconErrorWidth = iconErrorWidth;
    }

    public final int getIconErrorHeight() {
        return this.iconErrorHeight;
    }

    public final void setIconErrorHeight(int iconErrorHeight) {

        this.iconErrorHeight = iconErrorHeight;
    }


    public final int getIconErrorMarLeft() {
        return this.iconErrorMarLeft;
    }

    public final void setIconErrorMarLeft(int iconErrorMarLeft) {

        this.iconErrorMarLeft = iconErrorMarLeft;
    }

    public final int getIconErrorMarRight() {
        return this.iconErrorMarRight;
    }

    public final void setIconErrorMarRight(int iconErrorMarRight) {

        this.iconErrorMarRight = iconErrorMarRight;
    }

    /**
     * Takes the 24 values positionally: the five floats first, then the nineteen ints in
     * field-declaration order. Adjacent parameters of the same type, such as iconLockWidth and
     * iconLockHeight, can be swapped without a compile error, so call sites must follow this order
     * exactly.
     */
    public GuideViewInfo(float tvGuideTitleTextSize, float tvGuideCountdownTextSize,  float tvGuideAlwaysShowTip, float tvGuideAlwaysShowTipMarLeft, float tvGuideAlwaysShowTipMarRight,int titleTopMargin, int iconWidth, int iconHeight, int llRootHeight, int llRootGuidHeight, int llRootPaddingTop, int llRootPaddingBottom, int llRootPaddingLeft, int llRootPaddingRight, int llRootMarTop, int countdownMarTop, int iconContainerMarEnd, int iconLockWidth, int iconLockHeight, int iconLockMar, int iconErrorWidth, int iconErrorHeight, int iconErrorMarLeft, int iconErrorMarRight) {

        this.tvGuideTitleTextSize = tvGuideTitleTextSize;
        this.tvGuideCountdownTextSize = tvGuideCountdownTextSize;
        this.tvGuideAlwaysShowTip = tvGuideAlwaysShowTip;
        this.tvGuideAlwaysShowTipMarLeft = tvGuideAlwaysShowTipMarLeft;
        this.tvGuideAlwaysShowTipMarRight = tvGuideAlwaysShowTipMarRight;

        // The int assignments start here; titleTopMargin is the sixth argument, between the last
        // float and iconWidth.
        this.titleTopMargin = titleTopMargin;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.llRootHeight = llRootHeight;
        this.llRootGuidHeight = llRootGuidHeight;
        this.llRootPaddingTop = llRootPaddingTop;
        this.llRootPaddingBottom = llRootPaddingBottom;
        this.llRootPaddingLeft = llRootPaddingLeft;
        this.llRootPaddingRight = llRootPaddingRight;
        this.llRootMarTop = llRootMarTop;
        this.countdownMarTop = countdownMarTop;
        this.iconContainerMarEnd = iconContainerMarEnd;
        this.iconLockWidth = iconLockWidth;
        this.iconLockHeight = iconLockHeight;
        this.iconLockMar = iconLockMar;
        this.iconErrorWidth = iconErrorWidth;
        this.iconErrorHeight = iconErrorHeight;
        this.iconErrorMarLeft = iconErrorMarLeft;
        this.iconErrorMarRight = iconErrorMarRight;
    }
    /**
     * Delegates to the full constructor with five 0F and nineteen 0 arguments, so every size,
     * padding and margin starts at zero; hashCode of such an instance is 0 because
     * floatToIntBits(0F) is 0 and every later step adds 0.
     */
    public GuideViewInfo() {
    this(0F,0F,0F,0F,0F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
}


    @Override
    public String toString() {
        // Concatenates every field as name=value in declaration order; floats print in
        // Float.toString form, such as 14.0 for a text size of 14F.
        return "GuidViewInfo(tvGuideTitleTextSize=" + this.tvGuideTitleTextSize + ", tvGuideCountdownTextSize=" + this.tvGuideCountdownTextSize + ", tvGuideAlwaysShowTip=" + this.tvGuideAlwaysShowTip +  ", tvGuideAlwaysShowTipMarLeft=" + this.tvGuideAlwaysShowTipMarLeft +  ", tvGuideAlwaysShowTipMarRight=" + this.tvGuideAlwaysShowTipMarRight + ", titleTopMargin=" + this.titleTopMargin+ ", iconWidth=" + this.iconWidth + ", iconHeight=" + this.iconHeight + ", llRootHeight=" + this.llRootHeight + ", llRootGuidHeight=" + this.llRootGuidHeight + ", llRootPaddingTop=" + this.llRootPaddingTop + ", llRootPaddingbottom=" + this.llRootPaddingBottom + ", llRootPaddingLeft=" + this.llRootPaddingLeft + ", llRootPaddingRight=" + this.llRootPaddingRight + ", llRootMarTop=" + this.llRootMarTop + ", countdownMarTop=" + this.countdownMarTop + ", iconContainerMarEnd=" + this.iconContainerMarEnd + ", iconLockWidth=" + this.iconLockWidth + ", iconLockHeight=" + this.iconLockHeight + ", iconLockMar=" + this.iconLockMar + ", iconErrorWidth=" + this.iconErrorWidth + ", iconErrorHeight=" + this.iconErrorHeight + ", iconErrorMarLeft=" + this.iconErrorMarLeft + ", iconErrorMarRight=" + this.iconErrorMarRight + ")";
    }

    @Override
    public int hashCode() {
        // Folds all fields with the multiplier 31, starting from the bits of the first float.
        // Example: with every field 0 except iconErrorMarLeft = 2 and iconErrorMarRight = 1, the
        // result is 2 after iconErrorMarLeft and 2 * 31 + 1 = 63 at the end.
        float floatValue = this.tvGuideTitleTextSize;
        // floatToIntBits maps every NaN to a single value and gives -0.0f the bits
        // Integer.MIN_VALUE rather than 0, which matches how Float.compare treats those values in
        // equals.
        int result = Float.floatToIntBits(floatValue);
        floatValue = this.tvGuideCountdownTextSize;
        // The product may overflow and wrap; hashCode only has to stay equal for equal objects,
        // and wrapping keeps that.
        result = result * 31 + Float.floatToIntBits(floatValue);
        floatValue = this.tvGuideAlwaysShowTip;
        result = result * 31 + Float.floatToIntBits(floatValue);
        floatValue = this.tvGuideAlwaysShowTipMarLeft;
        result = result * 31 + Float.floatToIntBits(floatValue);
        floatValue = this.tvGuideAlwaysShowTipMarRight;
        result = result * 31 + Float.floatToIntBits(floatValue);
        // From here the int fields are added directly, in the same order as the constructor
        // parameters.
        result = result * 31 + this.titleTopMargin;
        result = result * 31 + this.iconWidth;
        result = result * 31 + this.iconHeight;
        result = result * 31 + this.llRootHeight;
        result = result * 31 + this.llRootGuidHeight;
        result = result * 31 + this.llRootPaddingTop;
        result = result * 31 + this.llRootPaddingBottom;
        result = result * 31 + this.llRootPaddingLeft;
        result = result * 31 + this.llRootPaddingRight;
        result = result * 31 + this.llRootMarTop;
        result = result * 31 + this.countdownMarTop;
        result = result * 31 + this.iconContainerMarEnd;
        result = result * 31 + this.iconLockWidth;
        result = result * 31 + this.iconLockHeight;
        result = result * 31 + this.iconLockMar;
        result = result * 31 + this.iconErrorWidth;
        result = result * 31 + this.iconErrorHeight;
        result = result * 31 + this.iconErrorMarLeft;
        result = result * 31 + this.iconErrorMarRight;
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Identity falls through to true at the end; otherwise null or any other type fails the
        // instanceof test and returns false, and the first field that differs returns false
        // without checking the rest.
        if (this != other) {
            // Because the class is final, instanceof accepts only exact GuideViewInfo instances,
            // which keeps equals symmetric.
            if (other instanceof GuideViewInfo) {
                GuideViewInfo that = (GuideViewInfo)other;
                // Float.compare, unlike ==, treats two NaN values as equal and 0.0f versus -0.0f
                // as different, in line with the floatToIntBits step in hashCode.
                if (Float.compare(this.tvGuideTitleTextSize, that.tvGuideTitleTextSize) != 0) {
                    return false;
                }

                if (Float.compare(this.tvGuideCountdownTextSize, that.tvGuideCountdownTextSize) != 0) {
                    return false;
                }

                if (Float.compare(this.tvGuideAlwaysShowTip, that.tvGuideAlwaysShowTip) != 0) {
                    return false;
                }
                if (Float.compare(this.tvGuideAlwaysShowTipMarLeft, that.tvGuideAlwaysShowTipMarLeft) != 0) {
                    return false;
                }
                if (Float.compare(this.tvGuideAlwaysShowTipMarRight, that.tvGuideAlwaysShowTipMarRight) != 0) {
                    return false;
                }
                // The int fields are compared with != in the same order that hashCode folds them.
                if (this.titleTopMargin != that.titleTopMargin) {
                    return false;
                }
                if (this.iconWidth != that.iconWidth) {
                    return false;
                }
                if (this.iconHeight != that.iconHeight) {
                    return false;
                }
                if (this.llRootHeight != that.llRootHeight) {
                    return false;
                }
                if (this.llRootGuidHeight != that.llRootGuidHeight) {
                    return false;
                }
                if (this.llRootPaddingTop != that.llRootPaddingTop) {
                    return false;
                }
                if (this.llRootPaddingBottom != that.llRootPaddingBottom) {
                    return false;
                }
                if (this.llRootPaddingLeft != that.llRootPaddingLeft) {
                    return false;
                }
                if (this.llRootPaddingRight != that.llRootPaddingRight) {
                    return false;
                }
                if (this.llRootMarTop != that.llRootMarTop) {
                    return false;
                }
                if (this.countdownMarTop != that.countdownMarTop) {
                    return false;
                }
                if (this.iconContainerMarEnd != that.iconContainerMarEnd) {
                    return false;
                }
                if (this.iconLockWidth != that.iconLockWidth) {
                    return false;
                }
                if (this.iconLockHeight != that.iconLockHeight) {
                    return false;
                }
                if (this.iconLockMar != that.iconLockMar) {
                    return false;
                }
                if (this.iconErrorWidth != that.iconErrorWidth) {
                    return false;
                }
                if (this.iconErrorHeight != that.iconErrorHeight) {
                    return false;
                }
                if (this.iconErrorMarLeft != that.iconErrorMarLeft) {
                    return false;
                }
                if (this.iconErrorMarRight != that.iconErrorMarRight) {
                    return false;
                }
            } else {
                return false;
            }
        }

        // Reached both when other is this same instance and when all 24 comparisons matched.
        return true;
    }


}
