package bratarex

/** Support for the domains' rules that give library and application paths their effects. */
trait DefaultEffects { self: EffectDomain =>
  import global._

  /** The type without effect annotations, for rules that look at the plain result type. */
  def removeAllEffectAnnotations(tpe: Type): Type =
    tpe.filterAnnotations(annot => !(relClass :: allEffectAnnots).contains(annot.atp.typeSymbol))
}
