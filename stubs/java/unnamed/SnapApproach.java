// Stand-in for the UI toolkit's snap-fling approach animation.
package unnamed;

interface SnapApproach {
    Object approach(ScrollTarget scope, Float offset, Float velocity, UnaryFunction onStep, ResumeHandle continuation);
}
