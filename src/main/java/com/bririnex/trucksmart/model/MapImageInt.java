package com.bririnex.trucksmart.model;

/**
 * Element type of MapFragment's unused testMap list; it has no members.
 */
public class MapImageInt {
}
