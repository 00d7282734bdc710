/*
 * How much of the board to redraw; BoardLoadTask uses ALL.
 */
package net.obvobex.tilefunEssential;

enum RedrawMode {
    ALL, GROUPONLY, LOADING
};
