// Stand-in for the UI toolkit's popup position provider.
package unnamed;

interface PopupPositioner {
    long calculatePosition(IntBounds anchorBounds, long windowSize, Direction layoutDirection, long popupSize);
}
