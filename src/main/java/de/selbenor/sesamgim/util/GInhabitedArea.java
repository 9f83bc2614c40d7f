/*
 * Empty class with no fields or methods, so it has no behavior.
 */
package de.selbenor.sesamgim.util;

public class GInhabitedArea {

}
