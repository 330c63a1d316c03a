/*
 * Supplies view animation helpers. setAnimation maps a fixed set of string keys to animation
 * resources loaded with AnimationUtils. Each show/hide helper passes one of those keys, starts the
 * animation on the given view and then sets the view's visibility. Most helpers first ask
 * misc.viewIsVis about the view, so a show helper acts only when that check is false and a hide
 * helper only when it is true. getColorDrawable separately turns a colour key into a
 * ColorDrawable. All members are static and keep no state between calls.
 */
package net.ralverex.trackit.includes;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import net.ralverex.trackit.R;

public class getAnimations extends Application {

    /**
     * Only the key "black" resolves a colour, read from R.color.black through the context's
     * resources. Any other key returns a ColorDrawable built with no colour argument. A null key
     * throws NullPointerException because equals is called on it.
     */
    public static ColorDrawable getColorDrawable(Context _context, String _type) {

        ColorDrawable colorDrawable = new ColorDrawable();

        if (_type.equals("black")) {
            colorDrawable = new ColorDrawable(_context.getResources().getColor(R.color.black));
        }

        return colorDrawable;
    }

    /**
     * Keys are matched exactly and case-sensitively. A key not listed leaves animation null, so
     * null is returned. A null key makes the string switch throw NullPointerException. Each call
     * inflates a new Animation, so two views never share one instance through this method.
     */
    public static Animation setAnimation(Context _context, String _type) {

        Animation animation = null;

        switch (_type) {
            case "slideDownToBottom":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_down);
                break;
            case "slideDownToBottomSlow":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_down_slow);
                break;
            case "slideUpFromBottom":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_up);
                break;
            case "slideUpFromBottomSlow":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_up_slow);
                break;
            case "slideDownFromTop":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_down_from_top);
                break;
            case "slideDownFromTopFast":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_down_from_top_fast);
                break;
            case "slideDownFromTopSlow":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_down_from_top_slow);
                break;
            case "slideUpToTop":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_up_to_top);
                break;
            case "slideUpToTopFast":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_up_to_top_fast);
                break;
            case "slideUpToTopSlow":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_up_to_top_slow);
                break;
            case "slideMapNavDown":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_map_nav_down);
                break;
            case "slideMapNavUp":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_map_nav_up);
                break;
            case "slideInRight":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_in_right);
                break;
            case "slideInLeft":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_in_left);
                break;
            case "slideOutRight":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_out_right);
                break;
            case "slideOutLeft":
                animation = AnimationUtils.loadAnimation(_context, R.anim.slide_out_left);
                break;
            case "fadeInFast":
                animation = AnimationUtils.loadAnimation(_context, R.anim.fade_in_fast);
                break;
            case "fadeInSlow":
                animation = AnimationUtils.loadAnimation(_context, R.anim.fade_in_slow);
                break;
            case "fadeOutFast":
                animation = AnimationUtils.loadAnimation(_context, R.anim.fade_out_fast);
                break;
            case "fadeOutSlow":
                animation = AnimationUtils.loadAnimation(_context, R.anim.fade_out_slow);
                break;
        }

        return animation;
    }

    /**
     * Skipped when misc.viewIsVis returns true, so repeated calls on a shown view do not restart
     * the slide.
     */
    public static void slideDownShow(Context _context, View _view) {
        if (!misc.viewIsVis(_view)) {
            _view.startAnimation(setAnimation(_context, "slideDownFromTop"));
            _view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE also removes the view from layout. slideDownHide plays the same slideDownToBottom
     * animation but leaves the view INVISIBLE, still taking its space.
     */
    public static void slideDownGone(Context _context, View _view) {
        if (misc.viewIsVis(_view)) {
            _view.startAnimation(setAnimation(_context, "slideDownToBottom"));
            _view.setVisibility(View.GONE);
        }
    }

    /**
     * Pairs with slideUpGone: both use the same slideUpToTop animation, but INVISIBLE keeps the
     * view's layout space.
     */
    public static void slideUpHide(Context _context, View _view) {
        if (misc.viewIsVis(_view)) {
            _view.startAnimation(setAnimation(_context, "slideUpToTop"));
            _view.setVisibility(View.INVISIBLE);
        }
    }

    public static void slideUpGone(Context _context, View _view) {
        if (misc.viewIsVis(_view)) {
            _view.startAnimation(setAnimation(_context, "slideUpToTop"));
            _view.setVisibility(View.GONE);
        }
    }

    public static void slideDownHide(Context _context, View _view) {
        if (misc.viewIsVis(_view)) {
            _view.startAnimation(setAnimation(_context, "slideDownToBottom"));
            _view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counterpart of the slide-down hide helpers for entry from below: runs only when
     * misc.viewIsVis is false.
     */
    public static void slideUpShow(Context _context, View _view) {
        if (!misc.viewIsVis(_view)) {
            _view.startAnimation(setAnimation(_context, "slideUpFromBottom"));
            _view.setVisibility(View.VISIBLE);
        }
    }

    public static void fadeInView(Context _context, View _view) {
        if (!misc.viewIsVis(_view)) {
            _view.startAnimation(setAnimation(_context, "fadeInFast"));
            _view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * fadeOutView and fadeOutGone share the fadeOutFast animation and differ only in the final
     * visibility: INVISIBLE here, GONE below.
     */
    public static void fadeOutView(Context _context, View _view) {
        if (misc.viewIsVis(_view)) {
            _view.startAnimation(setAnimation(_context, "fadeOutFast"));
            _view.setVisibility(View.INVISIBLE);
        }
    }

    public static void fadeOutGone(Context _context, View _view) {
        if (misc.viewIsVis(_view)) {
            _view.startAnimation(setAnimation(_context, "fadeOutFast"));
            _view.setVisibility(View.GONE);
        }
    }

    /**
     * Ends in GONE, not INVISIBLE, so the view's space is released. slideOutLeftHide does the same
     * with the slideOutLeft animation.
     */
    public static void slideOutRightHide(Context _context, View _view) {
        if (misc.viewIsVis(_view)) {
            _view.startAnimation(setAnimation(_context, "slideOutRight"));
            _view.setVisibility(View.GONE);
        }
    }

    public static void slideOutLeftHide(Context _context, View _view) {
        if (misc.viewIsVis(_view)) {
            _view.startAnimation(setAnimation(_context, "slideOutLeft"));
            _view.setVisibility(View.GONE);
        }
    }

    /**
     * Plays the slideInLeft animation, and only when misc.viewIsVis is false.
     */
    public static void slideInRightShow(Context _context, View _view) {
        if (!misc.viewIsVis(_view)) {
            _view.startAnimation(setAnimation(_context, "slideInLeft"));
            _view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Has no visibility check, so the slideInRight animation restarts on every call even when the
     * view is already shown.
     */
    public static void slideInLeftShow(Context _context, View _view) {
        _view.startAnimation(setAnimation(_context, "slideInRight"));
        _view.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the same slideInRight animation as slideInLeftShow with no visibility check, but leaves
     * the view INVISIBLE.
     */
    public static void slideInLeftInvisible(Context _context, View _view) {
        _view.startAnimation(setAnimation(_context, "slideInRight"));
        _view.setVisibility(View.INVISIBLE);
    }
}
