/*
 * Declares an abstract effect lattice tied to a compiler Global. A concrete lattice chooses an
 * Effect type that carries an unknown flag and supplies top, bottom, unknown, join, meet, lte,
 * diff and the strict-privilege queries. joinAll folds join, and EffectOps lets callers write u, n
 * and <=.
 */
package bratarex

import scala.tools.nsc.Global
import scala.reflect.ClassTag

trait EffectLattice {
    val global: Global

    type Effect <: WithUnknownEffect
    /**
     * This ClassTag lets code match on the abstract Effect type at runtime.
     */
    implicit val ctEvidence: ClassTag[Effect]
    
    def top: Effect
    def bottom: Effect
    def unknown: Effect

    def effectForPureAnnotated: Effect = bottom
    
    def join(a: Effect, b: Effect): Effect
    def meet(a: Effect, b: Effect): Effect
    def lte(a: Effect, b: Effect): Boolean
    
    def diff(a: Effect, b: Effect): Effect
    /**
     * These helpers combine only the unknown flags: a join or lte result is unknown if either side
     * is, a meet only if both are, and a diff only if a is unknown and b is not.
     */
    def joinUnknown(a: Effect, b: Effect): Boolean = a.unknown || b.unknown
    def meetUnknown(a: Effect, b: Effect): Boolean = a.unknown && b.unknown
    def diffUnknown(a: Effect, b: Effect): Boolean = !b.unknown && a.unknown
    def lteUnknown(a: Effect, b: Effect): Boolean = a.unknown || b.unknown

    /**
     * Folds left to right starting from bottom, so joinAll(x, y) is join(join(bottom, x), y).
     */
    final def joinAll(effs: Effect*): Effect = 
        if (!effs.isEmpty) {
            var acc: Effect = bottom
            for (eff <- effs) {
                acc = join(acc, eff)
            }
            acc
        } else bottom

    def default: Effect
    
    implicit class EffectOps(eff: Effect) {
        def u(other: Effect): Effect = join(eff, other)
        def n(other: Effect): Effect = meet(eff, other)
        def <=(other: Effect): Boolean = lte(eff, other)
    }

    def getStrictPrivileges(eff: Effect): Effect
    
    def getStrictPrivilegesTree(eff: Effect): List[Global#Tree]

    /**
     * OverrideEffect is any type that exposes its Effect as e; constructNeededEffect wraps an
     * Effect into one.
     */
    type OverrideEffect <: {def e:Effect}
    implicit val ctEvidenceOverrideEffect: ClassTag[OverrideEffect]
    def constructNeededEffect(e: Effect): OverrideEffect
    
    def getStrictPrivilegesSimple(eff: Effect) = 0
}
