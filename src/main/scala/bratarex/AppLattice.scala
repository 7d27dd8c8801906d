/*
 * Defines a one-point effect lattice: every operation returns a field-less AppEffect, join and
 * meet keep their first argument, and ordering always holds. Override effects just wrap an
 * AppEffect in NeededEffect.
 */
package bratarex

import scala.tools.nsc
import nsc.Global
import scala.reflect.ClassTag

abstract class AppLattice extends EffectLattice {
  val global : Global

  import global._

  type Effect = AppEffect

  implicit val ctEvidence = ClassTag[AppEffect](classOf[AppEffect])

  def join(a: AppEffect, b: AppEffect): AppEffect = a
  def meet(a: AppEffect, b: AppEffect): AppEffect = a
  /**
   * Every pair counts as ordered, so any effect is both above and below any other.
   */
  def lte(a: AppEffect, b: AppEffect): Boolean = true
  def diff(a: AppEffect, b: AppEffect): AppEffect = bottom
  override def default : AppEffect = AppEffect()
  override def top : AppEffect = AppEffect()
  override def bottom : AppEffect = AppEffect()

  def getStrictPrivileges(eff: AppEffect): AppEffect = bottom
  def getStrictPrivilegesTree(eff: AppEffect): List[Tree] = List()

  case class AppEffect() extends WithUnknownEffect {
    override def toString = "@app"
  }

  /**
   * Differs from the fresh AppEffect() built by top, bottom and default only in its unknown flag
   * being set.
   */
  override val unknown: AppEffect = new AppEffect { override val unknown = true }

  type OverrideEffect = NeededEffect

  def constructNeededEffect(e: AppEffect) : NeededEffect = NeededEffect(e)
  case class NeededEffect(e: AppEffect)

  implicit val ctEvidenceOverrideEffect = ClassTag[NeededEffect](classOf[NeededEffect])

}
