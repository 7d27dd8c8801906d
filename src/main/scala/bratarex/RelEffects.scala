package bratarex

/**
 * Relative effects: a result type annotated @rel(f) says that the method's effect is relative to
 * the function passed for its parameter f, so that calling f inside it is no error of its own.
 */
trait RelEffects { self: EffectDomain =>
  import global._

  /** The parameters that the effect of the enclosing method is relative to. */
  class RelEffectList(val params: List[Symbol])

  final lazy val relClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.rel"))

  def relFromAnnotationList(annots: List[AnnotationInfo]): List[Symbol] =
    annots.filter(_.atp.typeSymbol == relClass).flatMap(_.args.map(_.symbol))

  def relFromAnnotation(tpe: Type): List[Symbol] = relFromAnnotationList(tpe.finalResultType.annotations)

  /** A call of a parameter that the enclosing method's effect is relative to. */
  def hasRelativeEffect(tree: Tree): Boolean = {
    val callee = tree match {
      case Select(qualifier, _) => qualifier
      case _ => tree
    }
    getRelEffects(tree).params contains callee.symbol
  }

  /** A flag per parameter, true where the effect of sym is relative to that parameter. */
  def isPolymorphic(sym: Symbol): List[List[Boolean]] = {
    val rel = relFromAnnotation(sym.info)
    sym.paramss.map(_.map(rel contains _))
  }
}
