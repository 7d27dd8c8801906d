/*
 * Connects compiler trees to the simple I/O effect lattice by turning effect annotations into
 * lattice effects and back, and by deciding the effect of calls and method definitions. For each
 * tree kind, updateEffect, annotateEffect and neededEffect send calls, method or module references
 * and definitions to private helpers that first split the tree into a function, its type arguments
 * and its argument types. obtainEffect then applies a fixed sequence of path-matching rules, where
 * a matching rule replaces the effect and a non-matching one passes the earlier result on. All
 * lattice values come from one lattice instance that shares this domain's compiler global.
 */
package bratarex.simpleio

import bratarex.EffectDomain

abstract class SimpleIODomain extends EffectDomain{

  import global._

  /**
   * The early initializer sets global before the SimpleIOLattice body runs, so its lazy symbols
   * and imports see a non-null compiler. The refinement ties lattice.global to this global, so its
   * Trees and Types mix with this domain's own.
   */
  lazy val lattice : SimpleIOLattice {val global : SimpleIODomain.this.global.type} = new {
    val global : SimpleIODomain.this.global.type = SimpleIODomain.this.global
  } with SimpleIOLattice

  import lattice._

  lazy val annotationClasses : List[Symbol] = List(simpleNoIOClass, simpleOutputClass, simpleInputClass)

  /**
   * `default` is by-name and is evaluated again on every fold step, for its unknown flag, as well
   * as when nothing is kept.
   */
  def parseAnnotationInfos(annots : List[AnnotationInfo], default : => Effect) : Effect = {
    //only keep the privilege annotations
    val anns = annots.filter(annotationClasses contains _.atp.typeSymbol)
    // The fold starts at bottom and joins one single-privilege effect per kept annotation. For
    // example, simpleOutput plus simpleInput yields both privileges, because neither class is
    // assignable to the other and elimSub keeps both.
    if (anns isEmpty) default
    else
      (bottom /: anns)((eff, annot) => {
        val tpe = annot.atp.typeSymbol match {
          case sym if sym == simpleNoIOClass => new SimpleIOSimpleNoIO()
          case _ if annot.atp.typeSymbol == simpleOutputClass => new SimpleIOSimpleOutput()
          // After the filter, the only annotation reaching this case is simpleInputClass.
          case _ => new SimpleIOSimpleInput()
        }
        join(eff, SimpleIOEffect(List(tpe), default.unknown))
      })
  }

  def toAnnotation(eff : Effect) : List[AnnotationInfo] = {
    def toAnnotationInfo(eff : SimpleIOType) : AnnotationInfo = eff match {
      case _ : SimpleIOSimpleNoIO => AnnotationInfo(simpleNoIOClass.tpe, List(), List())
      case _ : SimpleIOSimpleOutput => AnnotationInfo(simpleOutputClass.tpe, List(), List())
      case _ : SimpleIOSimpleInput => AnnotationInfo(simpleInputClass.tpe, List(), List())
    }
    val l = eff.tps.map(toAnnotationInfo)
    if(eff.unknown)
      // The unknown flag becomes one more annotation after the privilege annotations.
      l ++ List(AnnotationInfo(unknownClass.tpe, List(), List()))
    else l
  }

  override def updateEffect(tree : Tree, eff : Effect, rtpe : Type) : Effect = {
    // Effect annotations are stripped from the result type before the rules compare against it.
    val resultType = removeAllEffectAnnotations(rtpe)

    tree match {
      // Calls, type applications, references to methods and references to non-package modules are
      // all treated as calls. Definitions use their own parameters, and any other tree keeps the
      // given effect.
      case Apply(_, _) | TypeApply(_, _) =>
        obtainApplyEffect(tree, eff, resultType)
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isMethod =>
        obtainApplyEffect(tree, eff, resultType)
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage =>
        obtainApplyEffect(tree, eff, resultType)
      case DefDef(_, _, _, _, _, _) =>
        obtainDefEffect(tree, eff, resultType)
      case _ => eff
    }
  }

  override def annotateEffect(tree : Tree) : Option[Effect] = {
    tree match {
      case Apply(_, _) | TypeApply(_, _) =>
        obtainApplyOption(tree)
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isMethod =>
        obtainApplyOption(tree)
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage =>
        obtainApplyOption(tree)
      case DefDef(_, _, _, _, _, _) =>
        obtainDefOption(tree)
      case _ => None
    }
  }

  override def adjust(tree : Tree): Tree = {
    super.adjust(tree)
    tree match {
      case DefDef(_, _, _, _, _, _) =>
      case _ =>
    }
    tree
  }

  override def neededEffect(tree : Tree) : Option[Effect] = tree match {
    case Apply(_, _) | TypeApply(_, _) =>
      obtainNeeded(tree)
    case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isMethod =>
      obtainNeeded(tree)
    case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage =>
      obtainNeeded(tree)
    case _ => None
  }

  /**
    * Obtains the inferred effect for a tree
    * @param tree The tree
    * @param eff The currently inferred effect
    * @param resultType The result type
    * @return
    */
  private def obtainApplyEffect(tree : Tree, eff : Effect, resultType : Type) : Effect = {
    // Applied splits the tree into the core function, its type arguments and its value argument
    // lists. Flattening means position 0 is the first argument of the first list.
    val treeInfo.Applied(fun, tparams, vparamss) = tree
    val targs = tparams.map(tt => tt.tpe)
    val argss = vparamss.flatten.map(aa => aa.tpe)
    obtainEffect("call", tree, fun, targs, argss, eff, resultType)
  }
  private def obtainDefEffect(tree : Tree, eff : Effect, resultType : Type) : Effect = {
    val targs = tree.symbol.typeParams.map(tt => tt.tpe)
    val DefDef(_, _, _, vparamss, _, _) = tree
    val argss = vparamss.flatten.map(aa => aa.symbol.tpe)
    obtainEffect("def", tree, tree, targs, argss, eff, resultType)
  }
  /**
   * The rules run in order and each one falls back to the previous result, so the last rule that
   * matches wins. Paths from buildPath are searched without a start anchor but with an end anchor.
   * For example, a symbol path ending in scala.Predef.readLine matches the read rule.
   */
  private def obtainEffect(operation : String, tree : Tree, fun : Tree, genericParams : List[Type], params : List[Type], eff : Effect, resultType : Type) : Effect = {

    val eff0 = operation match {
      case "def" if "views\\.html\\.dummy\\.apply$".r.findAllIn(buildPath(fun.symbol)).hasNext => //match on def
        SimpleIOEffect(List(new SimpleIOSimpleNoIO()))
      case _ => eff
    }

    val eff1 = operation match {
      case "def" if "views\\.html\\.foo\\.apply$".r.findAllIn(buildPath(fun.symbol)).hasNext => //match on def
        (for {
          // This applies only when the definition has at least one type parameter; otherwise eff0
          // is kept.
          g1 <- genericParams.lift(0)
        } yield SimpleIOEffect(List(new SimpleIOSimpleNoIO()))).getOrElse(eff0)
      case _ => eff0
    }

    val eff2 = operation match {
      case "call" if "scala\\.Predef\\.read[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext => //match on call
        // Some(resultType) is always defined, so a match always yields input.
        Some(resultType).map(_ => SimpleIOEffect(List(new SimpleIOSimpleInput())))
          .getOrElse(eff1)
      case _ => eff1
    }

    val eff3 = operation match {
      case "call" if "fakePrint$".r.findAllIn(buildPath(fun.symbol)).hasNext => //match on call
        (for {
          // Output is assigned only when the first argument's type conforms to String; any other
          // first argument, or none at all, keeps eff2.
          p1 <- params.lift(0) if p1 <:< definitions.StringClass.tpe
        } yield SimpleIOEffect(List(new SimpleIOSimpleOutput()))).getOrElse(eff2)
      case _ => eff2
    }

    val eff4 = operation match {
      case "call" if "readM$".r.findAllIn(buildPath(fun.symbol)).hasNext => //match on call
        SimpleIOEffect(List(new SimpleIOSimpleInput()))
      case _ => eff3
    }

    val eff5 = operation match {
      case "def" if "scala\\.Predef\\.read[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext => //match on def
        (for {
          // This needs at least one parameter; a parameterless definition keeps eff4.
          p1 <- params.lift(0)
          r <- Some(resultType)
        } yield SimpleIOEffect(List(new SimpleIOSimpleInput()))).getOrElse(eff4)
      case _ => eff4
    }

    eff5
  }

  private def obtainApplyOption(tree : Tree) : Option[Effect] = {
    val treeInfo.Applied(fun, tparams, vparamss) = tree
    val targs = tparams.map(tt => tt.tpe)
    val argss = vparamss.flatten.map(aa => aa.tpe)
    obtainOption("call", tree, fun, targs, argss)
  }
  private def obtainDefOption(tree : Tree) : Option[Effect] = {
    val targs = tree.symbol.typeParams.map(tt => tt.tpe)
    val DefDef(_, _, _, vparamss, _, _) = tree
    val argss = vparamss.flatten.map(aa => aa.symbol.tpe)
    obtainOption("def", tree, tree, targs, argss)
  }
  /**
   * Only calls whose path ends in fff get an explicit input effect; every other tree gets None.
   */
  private def obtainOption(operation : String, tree : Tree, fun : Tree, genericParams : List[Type], params : List[Type]) : Option[Effect] = {

    val eff0 = operation match {
      case "call" if "fff$".r.findAllIn(buildPath(fun.symbol)).hasNext => //match on call
        Some(SimpleIOEffect(List(new SimpleIOSimpleInput())))
      case _ => None
    }

    eff0
  }

  private def obtainNeeded(tree : Tree) : Option[Effect] = {
    val treeInfo.Applied(fun, targs, argss) = tree

    val effs = List()

    if (effs.length > 0) {
      val xi = (bottom /: effs) { (feff, eff) => join(feff, eff) }
      Some(xi)
    }
    else
      None
  }
}
