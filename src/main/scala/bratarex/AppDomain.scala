/*
 * Ties an AppLattice to this domain's global and recognises no annotations, so parsing always
 * yields the caller's default effect.
 */
package bratarex

abstract class AppDomain extends EffectDomain {
  val lattice : AppLattice { val global : AppDomain.this.global.type } = new AppLattice {
    val global : AppDomain.this.global.type = AppDomain.this.global
  }

  import global._

  lazy val annotationClasses : List[Symbol] = List()
  def parseAnnotationInfos(annots : List[AnnotationInfo], default: => lattice.AppEffect) = default
}
