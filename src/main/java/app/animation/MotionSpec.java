package app.animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;

import collection.IndexedMap;

import java.util.ArrayList;
import java.util.List;

/**
 * This helper class wraps the {@link AnimationTiming}s needed for a motion specification and provides
 * an easy way to get the timing at runtime when an animation actually runs.
 */
public class MotionSpec {

    private final IndexedMap<String, AnimationTiming> timings = new IndexedMap<>();
    private final IndexedMap<String, PropertyValuesHolder[]> values = new IndexedMap<>();

    /**
     * Only an ObjectAnimator carries a property name, which is the key into both maps. Any other
     * animator type is rejected here.
     */
    private static void addAnimator(MotionSpec spec, Animator animator) {
        if (!(animator instanceof ObjectAnimator)) {
            throw new IllegalArgumentException("Animator must be an ObjectAnimator: " + animator);
        }

        ObjectAnimator objectAnimator = (ObjectAnimator) animator;
        spec.setValues(objectAnimator.getPropertyName(), objectAnimator.getValues());
        spec.setTiming(objectAnimator.getPropertyName(), AnimationTiming.fromAnimator(objectAnimator));
    }

    /**
     * Create a {@link MotionSpec} based on attributes.
     *
     * @param context the {@link Context} in which to extract the timing information.
     * @param attrs   the {@link TypedArray} to get attributes from.
     * @param index   the index of the attribute to get the {@link Animator} resource ID.
     *
     * @return null if the index is invalid or the id is invalid. Otherwise, a {@link MotionSpec}
     * representing the timing information of the animation.
     */
    public static MotionSpec fromAttributes(Context context, TypedArray attrs, int index) {
        // An absent attribute and an attribute with no resource id (0) both give null.
        if (!attrs.hasValue(index)) {
            return null;
        }
        int id = attrs.getResourceId(index, 0);
        if (id == 0) {
            return null;
        }
        return fromResource(context, id);
    }

    /**
     * Create a {@link MotionSpec} based on a resource ID. This should be passed an animator resource
     * ID that can be loaded using {@link AnimatorInflater#loadAnimator(Context, int)}.
     *
     * @param context the {@link Context} in which to extract the timing information.
     * @param id      the android resource id.
     *
     * @return null if the id is invalid. Otherwise, a {@link MotionSpec} representing the
     * timing information of the animation.
     */
    public static MotionSpec fromResource(Context context, int id) {
        // Any exception while loading or converting makes this return null instead of throwing.
        // This includes a missing resource or a child animator rejected by addAnimator.
        try {
            Animator animator = AnimatorInflater.loadAnimator(context, id);
            // Only the direct children of a set are added. A nested AnimatorSet is not an
            // ObjectAnimator, so it throws in addAnimator and the result is null.
            if (animator instanceof AnimatorSet) {
                return fromAnimators(((AnimatorSet) animator).getChildAnimations());
            } else if (animator != null) {
                List<Animator> animators = new ArrayList<>();
                animators.add(animator);
                return fromAnimators(animators);
            } else {
                return null;
            }
        } catch (Exception e) {
            String msg = "Can\'t load animation resource ID #0x" + Integer.toHexString(id);
            return null;
        }
    }

    private static MotionSpec fromAnimators(List<Animator> animators) {
        MotionSpec spec = new MotionSpec();
        for (int i = 0, size = animators.size(); i < size; i++) {
            addAnimator(spec, animators.get(i));
        }
        return spec;
    }

    /**
     * Returns the {@link AnimationTiming} for the given property name. If none is found, an
     * {@link IllegalArgumentException} is thrown such that {@link #hasTiming(String)} should be
     * called first.
     */
    public AnimationTiming getTiming(String propertyName) {
        // A property whose stored timing is null counts as absent, so it throws here as well.
        if (hasTiming(propertyName)) {
            return timings.get(propertyName);
        }
        throw new IllegalArgumentException();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MotionSpec)) {
            return false;
        }
        MotionSpec other = (MotionSpec) obj;
        // Equality and hashCode look only at the timings. Two specs with the same timings but
        // different property values are equal.
        return timings.equals(other.timings);
    }

    /**
     * Returns the total duration of animations in this spec, which is typically the amount of
     * time from the first frame of an animation's delay to the last frame of the longest
     * animation.
     */
    public long getTotalDuration() {
        // Starting at 0 means an empty spec has duration 0. For example, delay 100 with duration
        // 200, and delay 0 with duration 250, give 300.
        long maxDuration = 0;
        for (int i = 0, size = timings.size(); i < size; i++) {
            AnimationTiming timing = timings.valueAt(i);
            maxDuration = Math.max(maxDuration, timing.getDelay() + timing.getDuration());
        }
        return maxDuration;
    }

    /**
     * Returns whether the property with the given name appears as a timing.
     */
    public boolean hasTiming(String propertyName) {
        return timings.get(propertyName) != null;
    }

    /**
     * Sets the PropertyValuesHolders for a property name.
     *
     * @param propertyName The name of a property.
     * @param values       The PropertyValuesHolders associated with the property name.
     */
    public void setValues(String propertyName, PropertyValuesHolder[] values) {
        this.values.put(propertyName, values);
    }

    @Override
    public int hashCode() {
        return timings.hashCode();
    }

    /**
     * Sets the timing information for a property in this spec.
     *
     * @param propertyName The name of a property.
     * @param timing       The timing information associated with the property name.
     */
    public void setTiming(String propertyName, AnimationTiming timing) {
        timings.put(propertyName, timing);
    }

    @Override
    public String toString() {
        return "\n" + MotionSpec.class.getName() + '{'
                + Integer.toHexString(System.identityHashCode(this))
                + " timings: " + timings + "}\n";
    }
}
