/*
 * ItemList subtype that inherits id-keyed storage and lookup unchanged.
 */
package app.model;

public class Stack extends ItemList {}
