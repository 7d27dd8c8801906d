package bratarex.simpleio

import bratarex.EffectLattice
import bratarex.WithUnknownEffect

abstract class SimpleIOLattice extends EffectLattice {

  val global : scala.tools.nsc.Global
  import global._

  /**
   * These are lazy, so the mirror lookups happen only after global is set and only when first
   * used.
   */
  lazy val simpleNoIOClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.simpleNoIO"))
  lazy val simpleOutputClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.simpleOutput"))
  lazy val simpleInputClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.simpleInput"))

  lazy val nothingType = definitions.NothingClass.tpe

  /**
    * The type of effects:
    * Set of privileges plus ?
    */
  type Effect = SimpleIOEffect

  sealed case class SimpleIOEffect(tps : List[SimpleIOType] = List(), override val unknown : Boolean = false) extends WithUnknownEffect {
    def this(tp : SimpleIOType) = this(List(tp))
    override def toString : String = tps.map("@" + _.toString).mkString(" ") + ((if(unknown) "+?" else ""))
  }

  abstract class SimpleIOType {
    /**
     * a lte b holds when b's class equals a's class or is a superclass of it. The three concrete
     * classes are unrelated, so only subclasses that override lte, like simpleNoIO, reach beyond
     * their own class.
     */
    def lte(b : SimpleIOType) : Boolean = b.getClass().isAssignableFrom(this.getClass())
    def lteCovariant(aTp : Type, bTp : Type) : Boolean = aTp <:< bTp
    def lteContravariant(aTp : Type, bTp : Type) : Boolean = bTp <:< aTp
    def lteInvariant(aTp : Type, bTp : Type) : Boolean = aTp =:= bTp
    def lteCoContravariant(aTp : Type, bTp : Type) : Boolean = aTp <:< bTp || bTp <:< aTp
  }

  import scala.reflect.ClassTag
  val ctEvidence = implicitly[ClassTag[Effect]]

  def lteOneTps[T](aTp : T, bTps : List[T], lteFunc : (T,T) => Boolean) : Boolean = bTps.exists(lteFunc(aTp, _))

  class SimpleIOSimpleNoIO extends SimpleIOType {
    override def lte(b : SimpleIOType) : Boolean = true
    override def toString : String = "simpleNoIO"
  }

  object SimpleIOSimpleNoIO {
    def apply() : SimpleIOSimpleNoIO = new SimpleIOSimpleNoIO()
    /**
     * Returns true for any value of the static type, so a pattern like SimpleIOSimpleNoIO() only
     * tests the class.
     */
    def unapply(a : SimpleIOSimpleNoIO) : Boolean = true
  }

  class SimpleIOSimpleOutput extends SimpleIOType {
    override def toString : String = "simpleOutput"
  }

  object SimpleIOSimpleOutput {
    def apply() : SimpleIOSimpleOutput = new SimpleIOSimpleOutput()
    def unapply(a : SimpleIOSimpleOutput) : Boolean = true
  }

  class SimpleIOSimpleInput extends SimpleIOType {
    override def toString : String = "simpleInput"
  }

  object SimpleIOSimpleInput {
    def apply() : SimpleIOSimpleInput = new SimpleIOSimpleInput()
    def unapply(a : SimpleIOSimpleInput) : Boolean = true
  }

  object SimpleIOEffect {
    def apply(tp : SimpleIOType) : SimpleIOEffect = new SimpleIOEffect(tp)
  }
  //We define some helper constants that will be used to implement the lattice operations
  lazy val top = SimpleIOEffect(List(new SimpleIOSimpleOutput(), new SimpleIOSimpleInput()))
  /**
   * Bottom is [simpleNoIO], not an empty list.
   */
  lazy val bottom = SimpleIOEffect(List(new SimpleIOSimpleNoIO()))
  lazy val unknown = SimpleIOEffect(List(new SimpleIOSimpleNoIO()), true)
  def default : Effect = bottom

  def lte(a : Effect, b : Effect) : Boolean =
    lteUnknown(a, b) ||
      a.tps.forall(lteOne(_, b))

  //checks if given principal is dominated by some privilege on the right
  def lteOne(aTp : SimpleIOType, b : Effect) : Boolean = aTp match {
    // simpleNoIO is dominated even when b has an empty tps list.
    case _ : SimpleIOSimpleNoIO => true
    case _ => b.tps.exists(aTp lte _)
  }

  //checks if a principal is dominated by the another one
  def lteOneOne(aTp : SimpleIOType, bTp : SimpleIOType) : Boolean =
    aTp lte bTp

  /**
   * Removes dominated and duplicate entries. Example: [simpleNoIO, simpleOutput, simpleOutput]
   * becomes [simpleOutput].
   */
  def elimSub(aTps : List[SimpleIOType]) : List[SimpleIOType] = aTps match {
    case Nil => Nil
    case (t :: ts) =>
      // 1. Find all subtypes of t and remove them
      val (subtypes, others) = ts.partition(lteOneOne(_, t))
      // 2. recursively eliminate types that are subtypes of elements remaining in `others`
      val rest = elimSub(others)
      // 3. keep t only if it is not dominated by a type in `rest`
      if(rest exists (lteOneOne(t, _))) rest
      else t :: rest
  }

  def revoke(aTps : List[SimpleIOType], tps : List[SimpleIOType]) : List[SimpleIOType] = {
    (aTps /: tps)(revoke)
  }

  /**
   * Revoking simpleOutput removes simpleNoIO and simpleOutput. Revoking simpleNoIO removes only
   * simpleNoIO.
   */
  def revoke(aTps : List[SimpleIOType], tp : SimpleIOType) : List[SimpleIOType] = {
    aTps.filterNot(lteOneOne(_, tp))
  }

  def join(a : Effect, b : Effect) : Effect = {
    // This keeps bottom's simpleNoIO out of the result when the other side has privileges.
    // Example: join([simpleNoIO], [simpleInput]) gives [simpleInput].
    val tps = if(a <= bottom) {
      b.tps
    } else if(b <= bottom) {
      a.tps
    } else {
      a.tps ++ b.tps
    }
    SimpleIOEffect(elimSub(tps), joinUnknown(a, b))
  }

  def meet(a : Effect, b : Effect) : Effect = {
    val keepA = a.tps.filter(lteOne(_, b))
    val keepB = b.tps.filter(lteOne(_, a))
    // Drops entries of A that keepB already covers. Example: meet([simpleOutput], [simpleInput])
    // gives an empty tps list rather than bottom.
    val aNotB = (keepA).filterNot(aTp => (keepB).exists(aTp lte _))
    SimpleIOEffect(aNotB ++ keepB, meetUnknown(a, b))
  }

  /**
    * Obtains the difference between effect a and b.
    *   Subtracts each element in b from each element in a if the element in b is smaller
    *   (no need to consider if it is actually in a due to weaking).
    * @param a The minuend
    * @param b The subtrahend
    * @return The difference between a and b. It holds that b union diff(a,b) = a
    */
  def diff(a : Effect, b : Effect) : Effect = {
    //retain only tps in a that are not dominated by b
    val valid = (a.tps).filter(!lteOne(_, b))
    // Example: diff([simpleOutput, simpleInput], [simpleInput]) gives [simpleOutput]. diff(x, x)
    // gives an empty list.
    SimpleIOEffect(elimSub(valid), diffUnknown(a, b))
  }

  /**
   * Keeps the privileges and always clears the unknown flag.
   */
  def getStrictPrivileges(eff : Effect) : Effect = SimpleIOEffect(eff.tps)

  def getStrictPrivilegesTree(eff : Effect) : List[scala.tools.nsc.Global#Tree] = {
    eff.tps.flatMap(_ match {
      case _ : SimpleIOSimpleNoIO => List(reify{scala.annotation.effects.simpleNoIO()}.tree)
      case _ : SimpleIOSimpleOutput => List(reify{scala.annotation.effects.simpleOutput()}.tree)
      case _ : SimpleIOSimpleInput => List(reify{scala.annotation.effects.simpleInput()}.tree)
    }).toList
  }

  type OverrideEffect = NeededEffect
  sealed case class NeededEffect(e : Effect)
  val ctEvidenceOverrideEffect: ClassTag[OverrideEffect] = implicitly[ClassTag[OverrideEffect]]
  def constructNeededEffect(e : Effect) : OverrideEffect = NeededEffect(e)
}
