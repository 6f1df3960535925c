/*
 * ItemList subtype with no changes, so it keeps one item per nonzero id.
 */
package app.model;

public class Bin extends ItemList {}
