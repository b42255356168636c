/*
 * Callbacks for drawings being added, changed or deleted; a deletion passes only the drawing id.
 */
package com.misaro.sem.Networking.Handlers;

import com.misaro.sem.Models.Drawing;

public interface DrawingHandler {
    void drawingAdded(Drawing drawing);
    void drawingChanged(Drawing drawing);
    void drawingDeleted(int drawingId);
}
