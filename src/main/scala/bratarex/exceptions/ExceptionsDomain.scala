package bratarex.exceptions

import scala.tools.nsc.Global
import bratarex._
import bratarex.ref.RefLattice

/**
 * Effects are the exception types that code may throw, written scala.throws[T] on result types:
 * throw needs the type of what it throws, and a try's block may throw what its cases catch.
 */
abstract class ExceptionsDomain extends EffectDomain {
  self =>
  lazy val lattice: ExceptionsLattice { val global: self.global.type } = new {
    val global: self.global.type = self.global
  } with ExceptionsLattice

  import global._
  import lattice._

  lazy val annotationClasses: List[Symbol] = List(definitions.ThrowsClass)

  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => Effect): Effect = {
    val anns = annots.filter(annot => annotationClasses.contains(annot.atp.typeSymbol))
    if (anns.isEmpty) default
    else anns.foldLeft(bottom)((eff, annot) => join(eff, RefEffect(annot.atp.typeArgs, default.unknown)))
  }

  override def adjust(tree: Tree): Tree = {
    super.adjust(tree)
    tree match {
      case Try(block, catches, _) => adjust(block, getEffect(tree) u RefEffect(catches.map(_.pat.tpe)))
      case _ =>
    }
    tree
  }

  override def neededEffect(tree: Tree): Option[Effect] = tree match {
    case Throw(expr) => Some(RefEffect(expr.tpe))
    case _ => None
  }
}

/** Lists of Throwable types ordered by subtyping, from none up to Throwable. */
abstract class ExceptionsLattice extends RefLattice {
  import global._

  override lazy val top: Effect = RefEffect(definitions.ThrowableTpe)
  override lazy val bottom: Effect = RefEffect(Nil)
  override lazy val unknown: Effect = RefEffect(Nil, true)

  /** Each type becomes its class literal. */
  override def getStrictPrivilegesTree(eff: Effect): List[Global#Tree] = eff.tps.map(tp => Literal(Constant(tp)))
}
