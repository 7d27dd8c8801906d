package bratarex

/**
 * Two domains checked at once, over the pair lattice of theirs. Where only one of them has a needed
 * or annotated effect, the other side of the pair is its lattice's bottom.
 */
abstract class BiEffectDomain extends EffectDomain {
  val d1: EffectDomain { val global: BiEffectDomain.this.global.type }
  val d2: EffectDomain { val global: BiEffectDomain.this.global.type }

  lazy val lattice: BiLattice { val l1: d1.lattice.type; val l2: d2.lattice.type } = new {
    val global: BiEffectDomain.this.global.type = BiEffectDomain.this.global
    val l1: d1.lattice.type = d1.lattice
    val l2: d2.lattice.type = d2.lattice
  } with BiLattice

  import global._
  import lattice.BiEffect

  lazy val annotationClasses: List[Symbol] = d1.annotationClasses ++ d2.annotationClasses

  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => BiEffect): BiEffect =
    BiEffect(d1.parseAnnotationInfos(annots, default.e1), d2.parseAnnotationInfos(annots, default.e2))

  override def updateEffect(tree: Tree, effect: BiEffect, rtpe: Type): BiEffect =
    BiEffect(d1.updateEffect(tree, effect.e1, rtpe), d2.updateEffect(tree, effect.e2, rtpe))

  override def neededEffect(tree: Tree): Option[BiEffect] = pair(d1.neededEffect(tree), d2.neededEffect(tree))

  override def annotateEffect(tree: Tree): Option[BiEffect] = pair(d1.annotateEffect(tree), d2.annotateEffect(tree))

  private def pair(e1: Option[d1.lattice.Effect], e2: Option[d2.lattice.Effect]): Option[BiEffect] =
    if (e1.isEmpty && e2.isEmpty) None
    else Some(BiEffect(e1.getOrElse(d1.lattice.bottom), e2.getOrElse(d2.lattice.bottom)))
}
