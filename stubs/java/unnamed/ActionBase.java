// Stand-in for the Kotlin runtime's bound function reference, handing on to kotlin-stdlib's.
package unnamed;

import kotlin.jvm.internal.FunctionReferenceImpl;

/** A bound function reference; the subclass says what invoking it does. */
abstract class ActionBase extends FunctionReferenceImpl {
    ActionBase(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
