/*
 * Builds a product effect lattice from two component lattices, l1 and l2. Each effect is a pair,
 * and every operation runs componentwise on the matching halves before pairing the results again.
 * Privilege trees from both sides are concatenated, with l1's trees first.
 */
package bratarex

import tools.nsc.Global
import scala.reflect.ClassTag

/**
  * Combine two lattices as a product.
  */
trait BiLattice extends EffectLattice {
  val l1: EffectLattice
  val l2: EffectLattice

  case class BiEffect(e1: l1.Effect, e2: l2.Effect) extends WithUnknownEffect {
    /**
     * A pair counts as unknown as soon as either component is unknown.
     */
    override val unknown = e1.unknown || e2.unknown
    override def toString = s"BiEffect($e1, $e2)" + (if(unknown) "+¿" else "")
  }
  type Effect = BiEffect

  case class NeededEffect(e: BiEffect)
  type OverrideEffect = NeededEffect

  override implicit val ctEvidence: ClassTag[BiEffect] = ClassTag(classOf[BiEffect])

  override def top: BiEffect = BiEffect(l1.top, l2.top)
  override def bottom: BiEffect = BiEffect(l1.bottom, l2.bottom)
  override def unknown: BiEffect = BiEffect(l1.unknown, l2.unknown)
  override def default: BiEffect = BiEffect(l1.default, l2.default)

  /**
   * For example, joining (x1, y1) with (x2, y2) gives (l1.join(x1, x2), l2.join(y1, y2)).
   */
  override def join(a: BiEffect, b: BiEffect): BiEffect = BiEffect(l1.join(a.e1, b.e1), l2.join(a.e2, b.e2))
  override def meet(a: BiEffect, b: BiEffect): BiEffect = BiEffect(l1.meet(a.e1, b.e1), l2.meet(a.e2, b.e2))

  /**
   * This is the product order: a pair lies below another only when both halves do, so incomparable
   * halves make the pairs incomparable.
   */
  override def lte(a: BiEffect, b: BiEffect): Boolean = l1.lte(a.e1, b.e1) && l2.lte(a.e2, b.e2)

  def diff(a: BiEffect, b: BiEffect): BiEffect = BiEffect(l1.diff(a.e1, b.e1), l2.diff(a.e2, b.e2))

  override def getStrictPrivileges(eff: BiEffect): BiEffect =
    BiEffect(l1.getStrictPrivileges(eff.e1), l2.getStrictPrivileges(eff.e2))
  override def getStrictPrivilegesTree(eff: BiEffect): List[Global#Tree] = {
    l1.getStrictPrivilegesTree(eff.e1) ++ l2.getStrictPrivilegesTree(eff.e2)
  }

  override implicit val ctEvidenceOverrideEffect: ClassTag[NeededEffect] = ClassTag(classOf[NeededEffect])
  override def constructNeededEffect(e: BiEffect): NeededEffect = NeededEffect(e)
}
