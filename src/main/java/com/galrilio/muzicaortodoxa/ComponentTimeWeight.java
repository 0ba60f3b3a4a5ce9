/*
 * Immutable value that pairs a component name with a timestamp and a float weight, and gives it
 * value-based equality, a matching hash and a readable string.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ComponentTimeWeight {
    public final ComponentName component;
    public final long time;
    public final float weight;

    public ComponentTimeWeight(ComponentName component, long time, float weight) {
        this.component = component;
        this.time = time;
        this.weight = weight;
    }

    /**
     * Builds the component from its flattened "package/class" form; if unflattenFromString cannot
     * parse the string, component ends up null, and equals and hashCode both allow for that.
     */
    public ComponentTimeWeight(String flattenedName, long time, float weight) {
        this(ComponentName.unflattenFromString(flattenedName), time, weight);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else if (this.getClass() != other.getClass()) {
            return false;
        } else {
            ComponentTimeWeight that = (ComponentTimeWeight) other;
            if (this.component == null) {
                if (that.component != null) {
                    return false;
                }
            } else if (!this.component.equals(that.component)) {
                return false;
            }

            // Weights are compared by bit pattern, so NaN equals NaN while 0.0f and -0.0f differ;
            // hashCode uses the same bits, which keeps the two methods consistent.
            return this.time != that.time ? false
                    : Float.floatToIntBits(this.weight) == Float.floatToIntBits(that.weight);
        }
    }

    @Override
    public final int hashCode() {
        int result = 0;
        if (this.component != null) {
            result = this.component.hashCode();
        }

        // A null component adds 0. The long time is folded to an int by XOR of its high and low
        // halves, e.g. time 0x100000001 folds to 0.
        result = (result + 31) * 31 + (int) (this.time ^ this.time >>> 32);
        return result * 31 + Float.floatToIntBits(this.weight);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        // The output starts with "[; " and labels the component "activity", e.g. "[; activity:...;
        // time:...; weight:...]".
        builder.append("; activity:").append(this.component);
        builder.append("; time:").append(this.time);
        // new BigDecimal(float) prints the float's exact binary value, e.g. 0.1f appears as
        // 0.100000001490116119384765625.
        builder.append("; weight:").append(new BigDecimal(this.weight));
        builder.append("]");
        return builder.toString();
    }
}
