/*
 * Keeps effects as lists of annotation types, ordered by subtyping. a is below b when each type of
 * a, except emptyRef, is a subtype of some type of b. join, meet and diff have the same shape as
 * in ExampleLattice, with <:< in place of the entry order. ExceptionsLattice reuses these
 * operations over Throwable types.
 */
package bratarex.ref

import scala.reflect.ClassTag
import scala.tools.nsc.Global
import bratarex._

/** Privileges are the annotation types read, write and alloc; emptyRef is below all of them. */
abstract class RefLattice extends EffectLattice {
  val global: Global
  import global._

  case class RefEffect(tps: List[Type] = Nil, override val unknown: Boolean = false) extends WithUnknownEffect {
    override def toString = tps.map("@" + _.toString).mkString(" ") + (if (unknown) "+?" else "")
  }
  object RefEffect {
    def apply(tp: Type): RefEffect = new RefEffect(List(tp))
  }

  type Effect = RefEffect
  val ctEvidence = implicitly[ClassTag[Effect]]

  lazy val readClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.read"))
  lazy val writeClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.write"))
  lazy val allocClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.alloc"))
  lazy val emptyRefClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.emptyRef"))

  /**
   * These three types are unrelated by subtyping, so top keeps all of them, and any effect built
   * from them is below top.
   */
  lazy val top: Effect = RefEffect(List(readClass.tpe, writeClass.tpe, allocClass.tpe))
  lazy val bottom: Effect = RefEffect(emptyRefClass.tpe)
  lazy val unknown: Effect = RefEffect(List(emptyRefClass.tpe), true)
  def default = bottom

  def lte(a: Effect, b: Effect): Boolean = lteUnknown(a, b) || a.tps.forall(lteOne(_, b))

  /**
   * An emptyRef entry is covered even by an effect with an empty list.
   */
  def lteOne(aTp: Type, b: Effect): Boolean = aTp.typeSymbol == emptyRefClass || b.tps.exists(aTp <:< _)

  /** Drops the types that another one covers, and duplicates. */
  def elimSub(aTps: List[Type]): List[Type] = aTps match {
    case Nil => Nil
    case t :: ts =>
      val rest = elimSub(ts.filterNot(_ <:< t))
      if (rest.exists(t <:< _)) rest else t :: rest
  }

  def join(a: Effect, b: Effect): Effect = {
    // Keeps a bottom side's emptyRef out of the combined list.
    val tps = if (a <= bottom) b.tps else if (b <= bottom) a.tps else a.tps ++ b.tps
    RefEffect(elimSub(tps), joinUnknown(a, b))
  }

  /**
   * keepB is b's types that a covers. From a's types covered by b, those below a kept type are
   * dropped: meeting Exception with IOException gives IOException.
   */
  def meet(a: Effect, b: Effect): Effect = {
    val keepB = b.tps.filter(lteOne(_, a))
    val aNotB = a.tps.filter(lteOne(_, b)).filterNot(aTp => keepB.exists(aTp <:< _))
    RefEffect(aNotB ++ keepB, meetUnknown(a, b))
  }

  /**
   * When b covers every type, the result has an empty list.
   */
  def diff(a: Effect, b: Effect): Effect = RefEffect(elimSub(a.tps.filterNot(lteOne(_, b))), diffUnknown(a, b))

  def getStrictPrivileges(eff: Effect): Effect = RefEffect(eff.tps)

  /**
   * Each type becomes a call of its companion's apply with no arguments, such as read.apply().
   * This fits the case classes in effects.scala.
   */
  def getStrictPrivilegesTree(eff: Effect): List[Global#Tree] =
    eff.tps.map(tp => Apply(Select(Ident(tp.typeSymbol.companionModule), newTermName("apply")), Nil))

  type OverrideEffect = NeededEffect
  val ctEvidenceOverrideEffect = implicitly[ClassTag[OverrideEffect]]
  case class NeededEffect(e: Effect)
  def constructNeededEffect(e: Effect): OverrideEffect = NeededEffect(e)
}
