/*
 * Checks the plugin end to end on the simpleIO program below. It covers where errors are reported
 * and with which text, how bad option lists abort, how unchecks silences matching calls, how @rel
 * lets a method call its function parameter, and how unknown effects become checks that run with
 * the program.
 */
package bratarex

import org.junit.Assert._
import org.junit.Test

class PluginTest {
  import Scalac._

  val program = """import scala.annotation.effects._
object Main {
  def fakePrint(s: String): Unit @pure = ()
  def quiet(): Unit @simpleNoIO = fakePrint("x")
  def loud(): Unit @simpleOutput = fakePrint("y")
}"""

  @Test def reportsACallThatTheAnnotationDoesNotGrantAtItsLine(): Unit = {
    val compiled = compile(program, "domains:simpleIO")
    assertEquals(List(4), compiled.errorLines)
    // The message is the assertion's failure text, so a mismatch prints the error that was
    // reported.
    assertTrue(compiled.errors.head._2, compiled.errors.head._2.contains("Required priv.:@simpleOutput"))
    assertEquals(Nil, compile(program.replace("@simpleNoIO", "@simpleOutput"), "domains:simpleIO").errors)
  }

  @Test def optionErrorsAbortWithTheirMessage(): Unit = {
    assertEquals(List((0, "No effect domain specified")), compile(program).errors)
    assertEquals(List((0, "No effect domain specified")), compile(program, "domains:nothing").errors)
    assertEquals(List((0, "Unknown setting: domain:simpleIO")), compile(program, "domain:simpleIO").errors)
    assertEquals(List((0, "Multiple 'domain' settings")), compile(program, "domains:simpleIO", "domains:ref").errors)
    assertEquals(List((0, "Multiple 'uncheck' settings")), compile(program, "domains:simpleIO", "unchecks:a", "unchecks:b").errors)
  }

  @Test def unchecksSilencesTheCallsItMatches(): Unit = {
    val unannotated = program.replace("Unit @pure", "Unit")
    // Without @pure, fakePrint has no annotated effect, so both callers fail. unchecks:Main.fake*
    // silences loud's call, while a pattern matching nothing leaves both errors.
    assertEquals(List(4, 5), compile(unannotated, "domains:simpleIO").errorLines)
    assertEquals(List(4), compile(unannotated, "domains:simpleIO", "unchecks:Main.fake*").errorLines)
    assertEquals(List(4, 5), compile(unannotated, "domains:simpleIO", "unchecks:Other.fake*").errorLines)
  }

  @Test def aMethodRelativeToAFunctionMayCallIt(): Unit = {
    val twice = """import scala.annotation.effects._
object Main {
  def twice(f: Int => Int): Int @pure @rel(f) = f(f(1))
  def twiceBad(f: Int => Int): Int @pure = f(f(1))
  def use(): Int @pure = twice(x => x)
}"""
    assertEquals(List(4), compile(twice, "domains:ref").errorLines)
  }

  @Test def unknownEffectsAreCheckedWhenTheProgramRuns(): Unit = {
    val unknown = """import scala.annotation.effects._
object Main {
  def fakePrint(s: String): Unit @pure = ()
  def g(): Unit @unknown = fakePrint("x")
  def main(args: Array[String]): Unit @simpleNoIO = g()
}"""
    val failing = compile(unknown, "domains:simpleIO")
    assertEquals(Nil, failing.errors)
    assertEquals(Some("Missing privileges: simpleOutput() for Main.this.fakePrint(\"x\") at Test.scala:4"),
      run(failing, "Main").map(_.getMessage))
    assertEquals(None, run(compile(unknown.replace("@simpleNoIO", "@simpleOutput"), "domains:simpleIO"), "Main"))
    // a function passed where the effect is unknown is cast with its parameters' types as seen at the call
    val passing = unknown.replace("@simpleNoIO", "@simpleOutput @simpleInput").replace("fakePrint(\"x\")", "{ List(1).foreach(x => ()); () }")
    assertEquals(None, run(compile(passing, "domains:simpleIO"), "Main"))
    // a list of functions is no function, and is passed on as it is
    val functions = passing.replace("List(1).foreach(x => ())", "all(List(x => x))")
      .replace("= ()\n", "= ()\n  def all(fs: List[Int => Int]): Unit @pure = ()\n")
    assertEquals(None, run(compile(functions, "domains:simpleIO"), "Main"))
  }

  @Test def callsWithSeveralArgumentListsAreCheckedWhenTheProgramRuns(): Unit = {
    val curried = """import scala.annotation.effects._
object Main {
  def fakePrint(s: String): Unit @pure = ()
  def add(a: Int)(b: Int): Int @simpleOutput = { fakePrint("add"); a + b }
  def curried(): Int @unknown = add(1)(2)
  def mapped(): List[Int] @unknown = List(1).map(x => x + 1)
  def main(args: Array[String]): Unit @simpleOutput @simpleInput =
    if (curried() != 3 || mapped() != List(2)) throw new Error("wrong result")
}"""
    val options = List("domains:simpleIO", "unchecks:scala.*:java.*")
    assertEquals(None, run(compile(curried, options: _*), "Main"))
    assertEquals(Some("Missing privileges: simpleOutput() for Main.this.add(1)(2) at Test.scala:5"),
      run(compile(curried.replace("@simpleOutput @simpleInput", "@simpleInput"), options: _*), "Main").map(_.getMessage))
  }
}
