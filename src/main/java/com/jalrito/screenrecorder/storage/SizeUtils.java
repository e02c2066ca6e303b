package com.jalrito.screenrecorder.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The size choices behind the sliders. Settings store an index into one of these lists; the
 * settings screens and MainService read the same list for the same setting.
 */
public class SizeUtils {
    private static final List<Integer> SIZES = range(5, 100, 5);
    private static final List<Integer> TRANSPARENCIES = range(10, 100, 10);
    private static final List<Integer> TEXT_SIZES = range(8, 48, 2);

    static {
        Collections.reverse(TRANSPARENCIES);
    }

    private static List<Integer> range(int from, int to, int step) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i <= to; i += step) {
            list.add(i);
        }
        return list;
    }

    /** Percent of the shorter screen side for the logo, and stroke widths in px for drawing. */
    public static List<Integer> getSizes() {
        return new ArrayList<>(SIZES);
    }

    public static List<Integer> logoSizes() {
        return getSizes();
    }

    /** Percent of the shorter screen side for the camera preview. */
    public static List<Integer> getSizeValues() {
        return getSizes();
    }

    public static List<Integer> cameraSizes() {
        return getSizeValues();
    }

    /** Opacity percent of the camera preview, from opaque down. */
    public static List<Integer> getTransparencyValues() {
        return new ArrayList<>(TRANSPARENCIES);
    }

    public static List<Integer> transparencies() {
        return getTransparencyValues();
    }

    /** Text sizes in sp for the text overlay. */
    public static List<Integer> getSizeList() {
        return new ArrayList<>(TEXT_SIZES);
    }

    public static List<Integer> textSizes() {
        return getSizeList();
    }

    /** The value at a stored index; an index outside the list gives its nearest end. */
    public static int valueAt(List<?> list, int index) {
        int i = Math.max(0, Math.min(index, list.size() - 1));
        return ((Number) list.get(i)).intValue();
    }

    public static int getSizeValue(List<?> list, int index) {
        return valueAt(list, index);
    }

    public static int getSize(List<?> list, int index) {
        return valueAt(list, index);
    }
}
