/*
 * Keeps effects as lists of privilege entries, each an ExampleType with a class name and lists of
 * type arguments. Effect a is below effect b when each entry of a, except emptyRefe, is below some
 * entry of b. join concatenates the two lists and prunes them with elimSub, meet keeps the entries
 * covered by the other side, and diff keeps the entries of a that b does not cover.
 * getStrictPrivilegesTree turns entries into trees that build the matching annotation case
 * classes, so inserted checks can compare them when the program runs.
 */
package bratarex.example

import scala.reflect.ClassTag
import scala.tools.nsc.Global
import bratarex._

/**
 * Privileges reade, writee[T], alloce[A, B], emptyRefe, test[T], sub and subwritee[T]. One is below
 * another of its class or a superclass (subwritee is below writee), with covariant type arguments;
 * emptyRefe is below all.
 */
abstract class ExampleLattice extends EffectLattice {
  val global: Global
  import global._

  case class ExampleEffect(tps: List[ExampleType] = Nil, override val unknown: Boolean = false) extends WithUnknownEffect {
    def this(tp: ExampleType) { this(List(tp)) }
    override def toString = tps.map("@" + _.toString).mkString(" ") + (if (unknown) "+?" else "")
  }
  /**
   * Builds an effect with the single given entry.
   */
  object ExampleEffect {
    def apply(tp: ExampleType): ExampleEffect = new ExampleEffect(tp)
  }

  lazy val nothingType = definitions.NothingClass.tpe

  /** name is the privilege's annotation class; tpss its type arguments. */
  sealed abstract class ExampleType(val name: String, val tpss: List[List[Type]] = Nil) {
    /**
     * b's class must be this entry's class or a superclass of it, and the argument lists are
     * compared pairwise. Each type in a list must be a subtype of some type in b's list at the
     * same position: writee[String] is below writee[AnyRef], but not the reverse. zip stops at the
     * shorter list, and an empty list passes forall, so missing argument lists constrain nothing.
     */
    def lte(b: ExampleType): Boolean =
      b.getClass.isAssignableFrom(this.getClass) && (tpss zip b.tpss).forall {
        case (tps, bTps) => tps.forall(x => lteOneTps(x, bTps, lteCovariant))
      }
    def lteCovariant(aTp: Type, bTp: Type) = { aTp <:< bTp }
    /**
     * Each argument list prints in brackets with its types joined by "|", so alloce((List(String),
     * List(Int))) prints as "alloce[String][Int]".
     */
    override def toString = name + tpss.map(_.mkString("[", "|", "]")).mkString
  }
  /**
   * Returns false when bTps is empty, because exists finds nothing.
   */
  def lteOneTps[T](aTp: T, bTps: List[T], lteFunc: (T, T) => Boolean): Boolean = bTps.exists(bTp => lteFunc(aTp, bTp))

  case class ExampleReade() extends ExampleType("reade")
  case class ExampleWritee(tps: List[Type]) extends ExampleType("writee", List(tps))
  case class ExampleAlloce(tps: (List[Type], List[Type])) extends ExampleType("alloce", List(tps._1, tps._2))
  case class ExampleEmptyRefe() extends ExampleType("emptyRefe") {
    override def lte(b: ExampleType) = true
  }
  case class ExampleTest(tps: List[Type]) extends ExampleType("test", List(tps))
  case class ExampleSub() extends ExampleType("sub")
  case class ExampleSubwritee(tps: List[Type]) extends ExampleType("subwritee", List(tps)) {
    /**
     * ExampleSubwritee is not a subclass of ExampleWritee, so the class test alone would never
     * place it below writee. This override adds that case: subwritee[String] is below
     * writee[AnyRef] because writee[String] is.
     */
    override def lte(b: ExampleType) = super.lte(b) || (b.isInstanceOf[ExampleWritee] && ExampleWritee(tps).lte(b))
  }

  type Effect = ExampleEffect
  val ctEvidence = implicitly[ClassTag[Effect]]

  /**
   * Any as every type argument lets covariance cover any typed entry. subwritee is covered through
   * writee[Any], and emptyRefe through its own override, so every entry is below top.
   */
  lazy val top: Effect = {
    val any = List(definitions.AnyClass.tpe)
    ExampleEffect(List(ExampleReade(), ExampleWritee(any), ExampleAlloce((any, any)), ExampleTest(any), ExampleSub()))
  }
  /**
   * Its one entry is emptyRefe, which lteOne accepts against any effect, including one with an
   * empty list.
   */
  lazy val bottom: Effect = ExampleEffect(ExampleEmptyRefe())
  lazy val unknown: Effect = ExampleEffect(List(ExampleEmptyRefe()), true)
  def default = bottom

  /**
   * When lteUnknown gives no answer, the lists decide. For example, reade plus writee[String] is
   * not below writee[AnyRef], because no entry covers reade.
   */
  def lte(a: Effect, b: Effect): Boolean = lteUnknown(a, b) || a.tps.forall(lteOne(_, b))

  def lteOne(aTp: ExampleType, b: Effect): Boolean = aTp.isInstanceOf[ExampleEmptyRefe] || b.tps.exists(aTp lte _)

  def lteOneOne(aTp: ExampleType, bTp: ExampleType) = aTp.lte(bTp)

  /** Drops the entries that another one covers, and duplicates. */
  def elimSub(aTps: List[ExampleType]): List[ExampleType] = aTps match {
    case Nil => Nil
    case t :: ts =>
      val rest = elimSub(ts.filterNot(lteOneOne(_, t)))
      if (rest.exists(lteOneOne(t, _))) rest else t :: rest
  }

  /** Removes every entry of tp's privilege, whatever its type arguments. */
  def revoke(aTps: List[ExampleType], tp: ExampleType): List[ExampleType] = aTps.filterNot(_.name == tp.name)

  /**
   * elimSub leaves only the largest entries: joining writee[String] with writee[AnyRef] gives just
   * writee[AnyRef].
   */
  def join(a: Effect, b: Effect): Effect = {
    // Keeps a bottom side's emptyRefe out of the combined list.
    val tps = if (a <= bottom) b.tps else if (b <= bottom) a.tps else a.tps ++ b.tps
    ExampleEffect(elimSub(tps), joinUnknown(a, b))
  }

  /**
   * keepB takes b's entries that a covers. From a's entries covered by b, it drops those already
   * below a kept entry of b. For a = writee[AnyRef] and b = writee[String], keepB is
   * [writee[String]], and writee[AnyRef] is dropped because String does not cover AnyRef. The
   * result is not passed through elimSub.
   */
  def meet(a: Effect, b: Effect): Effect = {
    val keepB = b.tps.filter(lteOne(_, a))
    val aNotB = a.tps.filter(lteOne(_, b)).filterNot(aTp => keepB.exists(aTp lte _))
    ExampleEffect(aNotB ++ keepB, meetUnknown(a, b))
  }

  /**
   * When b covers every entry, the result has an empty list rather than bottom's emptyRefe entry.
   * For example, reade plus writee[String] minus writee[AnyRef] leaves reade.
   */
  def diff(a: Effect, b: Effect): Effect = ExampleEffect(elimSub(a.tps.filterNot(lteOne(_, b))), diffUnknown(a, b))

  /**
   * Keeps the entries and resets the unknown flag to false.
   */
  def getStrictPrivileges(eff: Effect): Effect = ExampleEffect(eff.tps)

  /** Each privilege becomes its annotation's case class, holding the names of its type arguments. */
  def getStrictPrivilegesTree(eff: Effect): List[Global#Tree] = {
    def list(elems: List[Tree]) = Apply(Ident(rootMirror.staticModule("scala.collection.immutable.List")), elems)
    eff.tps.map { tp =>
      val names = if (tp.tpss.isEmpty) Nil else List(list(tp.tpss.map(tps => list(tps.map(t => Literal(Constant(t.toString)))))))
      Apply(Select(Ident(rootMirror.staticModule("scala.annotation.effects." + tp.name)), newTermName("apply")), names)
    }
  }

  /**
   * These classes are looked up in the compiler's root mirror on first use, so they must be on the
   * classpath of the compilation.
   */
  lazy val readeClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.reade"))
  lazy val writeeClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.writee"))
  lazy val alloceClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.alloce"))
  lazy val emptyRefeClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.emptyRefe"))
  lazy val testClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.test"))
  lazy val subClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.sub"))
  lazy val subwriteeClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.subwritee"))

  /**
   * Wraps an effect as the lattice's OverrideEffect. constructNeededEffect is its only builder
   * shown.
   */
  type OverrideEffect = NeededEffect
  val ctEvidenceOverrideEffect = implicitly[ClassTag[OverrideEffect]]
  case class NeededEffect(e: Effect)
  def constructNeededEffect(e: Effect): OverrideEffect = NeededEffect(e)
}
