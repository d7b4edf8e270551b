/*
 * Marker type with no members; ZwaveNode implements it.
 */
package ej.basedriver;

public interface Node {

}
