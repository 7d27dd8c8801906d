/*
 * Assigns reference effects to calls of methods named alloc, write or read, and converts between
 * effects and annotation lists. Effects read from annotations are built by joining, in the
 * lattice, onto an empty-reference effect.
 */
package bratarex.ref

import bratarex.EffectDomain

abstract class RefDomain extends EffectDomain {
  import global._

  lazy val lattice: RefLattice {
    val global: RefDomain.this.global.type
  } = new RefLattice {
    val global: RefDomain.this.global.type = RefDomain.this.global
  }
  import lattice._

  lazy val annotationClasses: List[Symbol] = List(readClass, writeClass, allocClass, emptyRefClass)

  /**
   * The by-name default is evaluated when no effect annotation remains, and again for each kept
   * annotation to copy its unknown flag into that annotation's effect.
   */
  def parseAnnotationInfos(annots: List[AnnotationInfo], default: ⇒ Effect): Effect = {
    // filter out non-effect annotations
    val anns = annots.filter(x => annotationClasses.contains(x.atp.typeSymbol))
    if (anns.isEmpty)
      default
    else {
      (RefEffect(emptyRefClass.tpe) /: anns)(
        (eff, annot) => join(eff, RefEffect(List(annot.atp), default.unknown)))
    }
  }

  /**
   * Each effect type becomes an annotation without arguments; an unknown effect adds one more, of
   * unknownClass.
   */
  def toAnnotation(eff: Effect): List[AnnotationInfo] = {
    val l = eff.tps.map(tp => AnnotationInfo(tp, List(), List()))
    if (eff.unknown)
      l ++ List(AnnotationInfo(unknownClass.tpe, List(), List()))
    else l
  }

  override def adjust(tree: Tree): Tree = {
    super.adjust(tree)
    tree
  }

  override def neededEffect(tree: Tree): Option[Effect] = tree match {

    // Matching uses only the symbol's simple name, so a method named write on any owner matches.
    case Apply(s, _) if isAlloc(s.symbol) =>
      Some(RefEffect(allocClass.tpe))
    case Apply(s, _) if isWrite(s.symbol) =>
      Some(RefEffect(writeClass.tpe))
    case Apply(s, _) if isRead(s.symbol) =>
      Some(RefEffect(readClass.tpe))

    case _ => None
  }

  private lazy val allocNames = List("alloc").map(s => newTermName(s))
  private lazy val writeNames = List("write").map(s => newTermName(s))
  private lazy val readNames = List("read").map(s => newTermName(s))

  private def isAlloc(sym: Symbol) = {
    sym != NoSymbol && (allocNames contains sym.name)
  }
  private def isWrite(sym: Symbol) = {
    sym != NoSymbol && (writeNames contains sym.name)
  }
  private def isRead(sym: Symbol) = {
    sym != NoSymbol && (readNames contains sym.name)
  }

}
