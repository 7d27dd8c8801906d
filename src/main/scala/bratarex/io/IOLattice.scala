/*
 * Orders effects as a two-point lattice on a single io flag, with no IO below IO. Each operation
 * is a Boolean operation on the flags, combined with the unknown-flag helpers. At run time, only
 * an effect with IO produces a privilege tree.
 */
package bratarex.io

import scala.reflect.ClassTag
import scala.tools.nsc.Global
import bratarex._

/** Two points: no IO below IO. */
abstract class IOLattice extends EffectLattice {
  val global: Global
  import global._

  case class IOEffect(io: Boolean, override val unknown: Boolean = false) extends WithUnknownEffect {
    override def toString = (if (io) "@io" else "@noIo") + (if (unknown) "+?" else "")
  }

  type Effect = IOEffect
  val ctEvidence = implicitly[ClassTag[Effect]]

  lazy val top: Effect = IOEffect(true)
  lazy val bottom: Effect = IOEffect(false)
  lazy val unknown: Effect = IOEffect(false, true)
  def default = bottom

  /**
   * a is below b unless a has IO and b does not.
   */
  def lte(a: Effect, b: Effect): Boolean = lteUnknown(a, b) || !a.io || b.io
  def join(a: Effect, b: Effect): Effect = IOEffect(a.io || b.io, joinUnknown(a, b))
  def meet(a: Effect, b: Effect): Effect = IOEffect(a.io && b.io, meetUnknown(a, b))
  /**
   * a keeps its IO only where b has none, so IO minus IO is no IO.
   */
  def diff(a: Effect, b: Effect): Effect = IOEffect(a.io && !b.io, diffUnknown(a, b))

  /**
   * Drops the unknown flag and keeps only io.
   */
  def getStrictPrivileges(eff: Effect): Effect = IOEffect(eff.io)

  // Needing no IO needs no privilege at run time, as bottom does in the other lattices.
  def getStrictPrivilegesTree(eff: Effect): List[Global#Tree] =
    if (eff.io) List(Apply(Select(Ident(rootMirror.staticModule("scala.annotation.effects.io")), newTermName("apply")), Nil))
    else Nil

  type OverrideEffect = NeededEffect
  val ctEvidenceOverrideEffect = implicitly[ClassTag[OverrideEffect]]
  case class NeededEffect(e: Effect)
  def constructNeededEffect(e: Effect): OverrideEffect = NeededEffect(e)
}
