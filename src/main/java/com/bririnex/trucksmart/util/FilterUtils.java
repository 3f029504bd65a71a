/*
 * Small list helpers: dropping MapFilter entries whose site id repeats, plus generic filter and
 * map that build new lists in input order through callback objects.
 */
package com.bririnex.trucksmart.util;

import com.bririnex.trucksmart.model.MapFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FilterUtils {

    public static ArrayList<MapFilter> removeDuplicates(List<MapFilter> mapFilterList) {
        // keeps the first entry per site id (case-insensitive), in list order
        Set<String> seenSiteIds = new HashSet<>();
        final ArrayList<MapFilter> mapFilterArrayList = new ArrayList<>();
        for (MapFilter mapFilter : mapFilterList) {
            // Set.add returns false for a key already seen, so one call both tests and records the
            // key. Locale.ROOT keeps lower-casing independent of the device language. For site ids
            // "A7", "a7", "B2" the result holds the first and third filters.
            if (seenSiteIds.add(mapFilter.getSiteId().toLowerCase(Locale.ROOT))) {
                mapFilterArrayList.add(mapFilter);
            }
        }

        return mapFilterArrayList;
    }

    public abstract static class MapFn<T, S> {
        public abstract S fn(T p);
    }

    public abstract static class FilterFn<T> {
        public abstract boolean fn(T p);
    }

    /**
     * Keeps the elements whose predicate returns true, in input order; an empty input gives an
     * empty list, and the input list is left unchanged.
     */
    public static <T> List<T> filter(List<T> population, FilterFn<T> fn) {
        List<T> res = new ArrayList<T>();
        for (T p: population) {
            if (fn.fn(p)) {
                res.add(p);
            }
        }
        return res;
    }

    /**
     * The wildcards let a function written for a supertype run over a list of subtypes; the result
     * has one entry per input element, in order.
     */
    public static <T, S> List<S> map(List<? extends T> population, MapFn<? super T, S> fn) {
        List<S> res = new ArrayList<S>();
        for (T p: population) {
            res.add(fn.fn(p));
        }
        return res;
    }
}
