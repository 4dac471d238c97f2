/*
 * Stand-in for com.tonicartos.superslim.LinearSLM of the superslim library (not served by Maven
 * Central). Only the id that marks a section as a plain list of full-width rows; the rows are laid
 * out by LayoutManager.
 */
package com.tonicartos.superslim;

public class LinearSLM {

    public static final int ID = 1;
}
