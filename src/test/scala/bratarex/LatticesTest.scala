/*
 * Exercises the lattices directly on a compiler instance. Starting a Run lets the tests use
 * definitions such as StringTpe. Each lattice is created with an early definition, so its global
 * is set before the class body runs.
 */
package bratarex

import org.junit.Assert._
import org.junit.Test
import scala.tools.nsc.{Global, Settings}
import bratarex.example.ExampleLattice
import bratarex.exceptions.ExceptionsLattice

class LatticesTest {
  val global = new Global(new Settings)
  global.settings.classpath.value = Scalac.classpath
  new global.Run
  import global.definitions._

  val example = new { val global: LatticesTest.this.global.type = LatticesTest.this.global } with ExampleLattice
  import example._
  val writeString = ExampleEffect(ExampleWritee(List(StringTpe)))
  val writeAnyRef = ExampleEffect(ExampleWritee(List(AnyRefTpe)))

  /**
   * Going by these assertions, unknown sits both above top and below bottom. join and diff keep
   * the flag, meet drops it, and unknown minus unknown is known.
   */
  @Test def anUnknownSideIsComparableAndKeptByJoinAndDiff(): Unit = {
    assertTrue(lte(top, unknown))
    assertTrue(lte(unknown, bottom))
    assertTrue(join(writeString, unknown).unknown)
    assertFalse(meet(writeString, unknown).unknown)
    assertTrue(diff(unknown, writeString).unknown)
    assertFalse(diff(unknown, unknown).unknown)
  }

  @Test def typeArgumentsAreCovariantAndSubwriteeIsBelowWritee(): Unit = {
    assertTrue(lte(writeString, writeAnyRef))
    assertFalse(lte(writeAnyRef, writeString))
    val subwriteString = ExampleEffect(ExampleSubwritee(List(StringTpe)))
    assertTrue(lte(subwriteString, writeString))
    assertFalse(lte(writeString, subwriteString))
    assertFalse(lte(ExampleEffect(ExampleSub()), writeAnyRef))
    // Joining with bottom leaves writeString, which elimSub then drops under writeAnyRef.
    assertEquals(writeAnyRef, join(join(writeString, bottom), writeAnyRef))
    val reade = ExampleEffect(ExampleReade())
    assertEquals(reade, diff(join(reade, writeString), writeAnyRef))
    // revoke matches by name only, so test[Nothing] removes test[String].
    assertEquals(List(reade.tps.head, ExampleAlloce((List(StringTpe), List(IntTpe)))),
      revoke(List(reade.tps.head, ExampleTest(List(StringTpe)), ExampleAlloce((List(StringTpe), List(IntTpe)))), ExampleTest(List(NothingTpe))))
  }

  @Test def exceptionsAreOrderedBySubtyping(): Unit = {
    val exceptions = new { val global: LatticesTest.this.global.type = LatticesTest.this.global } with ExceptionsLattice
    import exceptions._
    val List(io, exception, error) = List("java.io.IOException", "java.lang.Exception", "java.lang.Error").map(LatticesTest.this.global.rootMirror.getRequiredClass(_).tpe)
    assertTrue(lte(RefEffect(io), RefEffect(exception)))
    assertFalse(lte(RefEffect(exception), RefEffect(io)))
    // top is Throwable, which covers both IOException and Error.
    assertTrue(lte(RefEffect(List(io, error)), top))
    assertFalse(lte(top, RefEffect(List(exception, error))))
    assertEquals(RefEffect(exception), join(RefEffect(io), RefEffect(exception)))
    // Exception covers IOException but not Error, so only Error remains.
    assertEquals(RefEffect(error), diff(RefEffect(List(io, error)), RefEffect(exception)))
  }
}
