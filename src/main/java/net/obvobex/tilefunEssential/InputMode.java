/*
 * Touch input states: no gesture, or a drag in progress.
 */
package net.obvobex.tilefunEssential;

enum InputMode {
    NONE, DRAG
};
