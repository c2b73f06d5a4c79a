/*
 * Toggle switch built as a RelativeLayout in which a round inner layout acts as the thumb and
 * holds a knob view with a bomb drawable. A click animates the outer tint and the thumb's left
 * margin over 300 ms, flips the state, swaps the static drawable for the animation drawable or
 * back, and tells the listener. turnOn and turnOff set the same states at once, with no animation
 * and no listener call. setup ends with turnOn, so a new switch starts checked.
 */
package net.bridanor.bridanor;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

public class DestructSwitchButton extends RelativeLayout {
    private boolean isChecked = false;
    private RelativeLayout innerLayout;
    /**
     * Same object as the inner layout's LayoutParams, so changing leftMargin and requesting layout
     * moves the thumb.
     */
    private LayoutParams thumbParams;
    /**
     * Sizes in dp, converted with BridaNor.dpToPx: the inner circle is 30 - 2 * 2 = 26 dp and the
     * knob 26 - 2 * 4 = 18 dp.
     */
    private int edgeInset = 2;
    private int ringInset = 4;
    private int switchSize = 30;
    private int switchWidth = 47;
    /**
     * Pixel left margins of the thumb in the off and on positions, filled in by setup.
     */
    private int offMargin = 0;
    private int onMargin = 0;
    private View knob;
    private AnimationDrawable litAnimation;
    private Drawable unlitDrawable;
    private OnDestructChangeListener changeListener = null;

    public DestructSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context, attrs, 0);
    }

    /**
     * Called before isChecked flips, so it reads the old state and animates from the current
     * colour to the other one; a checked switch goes from the checked colour to the unchecked one.
     */
    private void animateColor() {
        int startColor = getResources().getColor(R.color.destruct_outer_circle_unchecked);
        int endColor = getResources().getColor(R.color.destruct_outer_circle_checked);

        int start = isChecked ? endColor : startColor;
        int end = !isChecked ? endColor : startColor;
        ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), start, end);
        anim.setDuration(300);
        anim.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        getBackground().setTint((Integer) animation.getAnimatedValue());
                    }
                });
        anim.start();
    }

    private void animateThumb() {
        // Like animateColor, it reads the state before it flips: a checked switch slides from
        // onMargin to offMargin, an unchecked one the other way.
        ValueAnimator anim = ValueAnimator.ofInt(isChecked ? onMargin : offMargin,
                !isChecked ? onMargin : offMargin);
        anim.setDuration(300);
        anim.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        thumbParams.leftMargin = (int) animation.getAnimatedValue();
                        // Layout is requested on every frame because only the shared params object
                        // changed.
                        requestLayout();
                    }
                });
        anim.start();
    }

    public void setup(Context context, AttributeSet attrs, int defStyleAttr) {
        innerLayout = new RelativeLayout(context);
        innerLayout.setGravity(Gravity.CENTER);
        getResources().getDrawable(R.drawable.destruct_switch_inner_background).setTint(getResources().getColor(
                R.color.destruct_inner_circle));
        innerLayout.setBackground(getResources().getDrawable(R.drawable.destruct_switch_inner_background));
        LayoutParams innerParams = new LayoutParams(
                (int) BridaNor.dpToPx(switchSize - edgeInset * 2),
                (int) BridaNor.dpToPx(switchSize - edgeInset * 2));
        innerParams.setMargins((int) BridaNor.dpToPx(edgeInset),0, 0, 0);
        innerParams.addRule(CENTER_VERTICAL, TRUE);
        offMargin = (int) BridaNor.dpToPx(edgeInset);
        // The on margin puts the thumb's right edge at the switch width: 47 - (2 + 26) = 19 dp,
        // rounded up to whole pixels.
        onMargin = (int) Math.ceil(BridaNor.dpToPx(switchWidth - (edgeInset + (switchSize - edgeInset * 2))));
        thumbParams = innerParams;
        innerLayout.setLayoutParams(innerParams);

        knob = new View(context);
        int unlitColor = getResources().getColor(R.color.destruct_inner_circle_text_unchecked);
        int litColor = getResources().getColor(R.color.destruct_inner_circle_text_checked);
        unlitDrawable = getResources().getDrawable(R.drawable.bomb_unlit);
        unlitDrawable.setTint(unlitColor);
        litAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.bomb_animation);
        litAnimation.setTint(litColor);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) BridaNor.dpToPx(switchSize - edgeInset * 2 - ringInset * 2), (int) BridaNor.dpToPx(switchSize - edgeInset * 2 - ringInset * 2));
        params.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
        knob.setLayoutParams(params);
        knob.setBackground(unlitDrawable);
        innerLayout.addView(knob);

        addView(innerLayout);

        // The view must have a background set from its layout attributes, because it is tinted
        // here, in animateColor and in turnOn and turnOff.
        getBackground().setTint(getResources().getColor(R.color.destruct_outer_circle_unchecked));
        setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animateColor();
                        animateThumb();
                        // The two animations have already read the old value; the drawable swap
                        // and the listener below use the new one.
                        isChecked = !isChecked;
                        knob.setBackground(isChecked ? litAnimation : unlitDrawable);
                        if (isChecked) {
                            litAnimation.start();
                        } else {
                            litAnimation.stop();
                        }

                        if (changeListener != null) {
                            changeListener.onChanged(isChecked);
                        }
                    }
                });

        // Every new switch starts checked with the animation running, and no listener sees this
        // initial state.
        turnOn();
    }

    /**
     * Sets the unchecked look at once, without animation and without calling the listener.
     */
    public void turnOff() {
        isChecked = false;
        knob.setBackground(unlitDrawable);
        litAnimation.stop();
        getBackground().setTint(getResources().getColor(R.color.destruct_outer_circle_unchecked));
        thumbParams.leftMargin = offMargin;
        requestLayout();
    }

    /**
     * Mirror of turnOff for the checked state, which also starts the animation drawable.
     */
    public void turnOn() {
        isChecked = true;
        knob.setBackground(litAnimation);
        litAnimation.start();
        getBackground().setTint(getResources().getColor(R.color.destruct_outer_circle_checked));
        thumbParams.leftMargin = onMargin;
        requestLayout();
    }

    /**
     * A null listener is allowed and stops change reports, because the click handler checks for
     * it.
     */
    public void setOnDestructChangeListener(OnDestructChangeListener listener) {
        changeListener = listener;
    }

    public interface OnDestructChangeListener {
        void onChanged(boolean checked);
    }

}
