/*
 * Orders AlertHit objects by ascending weight; any other type throws ClassCastException.
 */
package app.drive;

import java.util.Comparator;

public final class WeightComparator implements Comparator { @Override public int compare(Object o1, Object o2) { return Float.compare(((AlertHit) o1).weight, ((AlertHit) o2).weight); } }
