/*
 * Common base type for the data objects that AbsDiagram subclasses display.
 */
package com.meldeza.pf.ui.widget.diagrams;

public abstract class AbsDiagramData {

    public AbsDiagramData() {}
}
