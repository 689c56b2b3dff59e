// Stand-in for the Kotlin runtime's one-argument function type.
package unnamed;

interface ActionEvent {
    Object dispatch(Object value);
}
