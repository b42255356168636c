/*
 * Callbacks for overlays being added, changed or deleted; a deletion passes only the overlay id.
 */
package com.misaro.sem.Networking.Handlers;

import com.misaro.sem.Models.Overlay;

public interface OverlayHandler {
    void overlayAdded(Overlay overlay);
    void overlayChanged(Overlay overlay);
    void overlayDeleted(int overlayId);
}
