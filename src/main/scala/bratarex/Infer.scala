package bratarex

/**
 * Latent effects: what calling a method does, once the functions passed for the parameters its
 * effect is relative to are known.
 */
trait Infer { self: EffectDomain =>
  import global._
  import treeInfo.Applied

  /**
   * The annotated effect of sym joined with the effects passed for its relative parameters. A
   * function passed on from a parameter that rel lists is left out: the enclosing method is relative
   * to it, so the callers of that method account for it.
   */
  def latent(sym: Symbol, passed: Map[Symbol, lattice.Effect], passedAs: Map[Symbol, Symbol], rel: RelEffectList): lattice.Effect =
    relFromAnnotation(sym.info).filterNot(param => passedAs.get(param).exists(rel.params.contains))
      .foldLeft(fromAnnotation(sym.info))((eff, param) => passed.get(param).fold(eff)(lattice.join(eff, _)))

  /** The latent effect of a call; the effect of a passed function is that of its apply. */
  def computeLatentEffect(tree: Tree): lattice.Effect = {
    val Applied(fun, _, argss) = tree
    val (unaryArgs, _) = splitRepeatedParamss(fun.symbol.paramss, argss)
    val passed = unaryArgs.map { case (param, arg) => param -> fromAnnotation(arg.tpe.memberType(arg.tpe.member(nme.apply))) }
    latent(fun.symbol, passed.toMap, unaryArgs.map { case (param, arg) => param -> arg.symbol }.toMap, getRelEffects(tree))
  }

  /**
   * Pairs each parameter with its argument; the arguments of a repeated parameter go apart, as one
   * list for that parameter.
   */
  def splitRepeatedParamss(paramss: List[List[Symbol]], argss: List[List[Tree]]): (List[(Symbol, Tree)], List[(Symbol, List[Tree])]) = {
    val split = (paramss zip argss).map { case (params, args) =>
      if (params.nonEmpty && definitions.isRepeated(params.last))
        (params.init zip args, List(params.last -> args.drop(params.length - 1)))
      else
        (params zip args, Nil)
    }
    (split.flatMap(_._1), split.flatMap(_._2))
  }
}
