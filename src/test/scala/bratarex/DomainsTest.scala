/*
 * Each test compiles a program under one or more "domains:" options and compares the lines, or the
 * (line, message) pairs, of the errors reported. The imports string is prefixed to the first
 * source line, so line numbers count from that line.
 */
package bratarex

import org.junit.Assert._
import org.junit.Test

/** Each domain name on a program with a method that lacks a privilege and one that has it. */
class DomainsTest {
  import Scalac._

  def errorLines(source: String, options: String*) = compile(source, options: _*).errorLines
  val imports = "import scala.annotation.effects._; "

  @Test def ref(): Unit =
    assertEquals(List(3), errorLines(imports + """object Cell { def read(): Int @pure = 1; def write(x: Int): Unit @pure = (); def alloc(): Int @pure = 0 }
object Main {
  def bad(): Int @read = { Cell.alloc(); Cell.read() }
  def good(): Int @read @alloc = { Cell.alloc(); Cell.read() }
}""", "domains:ref"))

  @Test def example(): Unit =
    assertEquals(List(4, 7, 8, 9, 11), errorLines("package foo { " + imports + """object bar {
  def write[T](x: T): Unit @pure = ()
  def readWrites(): Unit @writee[String] = write[String]("a")
  def readOnly(): Unit @pure = write[String]("a")
  def both(): Unit @reade @writee[String] = bar.write[String]("a")
  def wider(): Unit @reade @writee[AnyRef] = bar.write[String]("a")
  def noRead(): Unit @writee[String] = bar.write[String]("a")
  def other(): Unit @reade @writee[Int] = bar.write[String]("a")
  def sub(): Unit @reade @subwritee[String] = bar.write[String]("a")
  def generic(): Unit @reade @writee[List[String]] = bar.write[List[String]](Nil)
  def itsArgument(): Unit @reade @writee[List[String]] = bar.write[String]("a")
} }""", "domains:example"))

  @Test def myIO(): Unit =
    assertEquals(List((3, "Not enought privileges to print here")), compile("""object Main {
  def loud(): Unit @scala.annotation.effects.io = println("a")
  def quiet(): Unit @scala.annotation.effects.noIo = println("b")
}""", "domains:myIO", "unchecks:scala.Predef.*").errors)

  @Test def dbAccess(): Unit =
    assertEquals(List(3), errorLines("""package models { object Users { def find(): Int = 1 } }
package controllers { """ + imports + """object Users {
  def list(): Int @noAccess = models.Users.find()
  def list2(): Int @access = models.Users.find()
} }""", "domains:DBAccess"))

  @Test def simpleIOUnderEachOfItsNames(): Unit =
    for (name <- List("simpleIO", "simpleSEIO", "simpleTPIO"))
      // The domain name is the failure message, so a failing assertion names the domain.
      assertEquals(name, List(3), errorLines(imports + """object Main {
  def fakePrint(s: String): Unit @pure = ()
  def quiet(): Unit @simpleNoIO = fakePrint("x")
  def loud(): Unit @simpleOutput = fakePrint("y")
}""", "domains:" + name))

  @Test def exceptions(): Unit =
    assertEquals(List(5, 7), errorLines(imports + """import java.io.IOException
object Main {
  val ex: IOException @pure = new IOException("x")
  def throws(): Int @throws[IOException] = throw ex
  def pure(): Int @pure = throw ex
  def caught(): Int @pure = try { throw ex } catch { case e: IOException => 0 }
  def notCaught(): Int @pure = try { throw ex } catch { case e: IllegalStateException => 0 }
  def wider(): Int @throws[Exception] = throw ex
}""", "domains:exceptions"))

  @Test def app(): Unit = {
    // run gives None when main returns normally; otherwise it gives the exception it threw.
    val compiled = compile("object Main { def main(args: Array[String]): Unit = println(1) }", "domains:app")
    assertEquals(Nil, compiled.errors)
    assertEquals(None, run(compiled, "Main"))
  }

  @Test def twoDomainsReportTheErrorsOfEach(): Unit =
    for (domains <- List("ref:simpleIO", "ref:simpleIO:app"))
      assertEquals(domains, List(5, 6), errorLines(imports + """object Cell { def write(x: Int): Unit @pure = () }
object Main {
  def fakePrint(s: String): Unit @pure = ()
  def good(): Unit @simpleOutput @write = { Cell.write(1); fakePrint("x") }
  def noWrite(): Unit @simpleOutput @read = { Cell.write(1); fakePrint("x") }
  def noOutput(): Unit @simpleNoIO @write = { Cell.write(1); fakePrint("x") }
}""", "domains:" + domains))

  @Test def myIOBesideAnotherDomainNeedsNoPrivilegeForNoIO(): Unit = {
    val program = imports + """object Cell { def write(x: Int): Unit @write = () }
object Main {
  def later(): Unit @unknown = Cell.write(1)
  def main(args: Array[String]): Unit @write @io = later()
}"""
    val options = List("domains:ref:myIO", "unchecks:scala.*:java.*")
    assertEquals(None, run(compile(program, options: _*), "Main"))
    // Under @read, the inserted check fails with a message naming the missing write(), the call
    // and its line. IOLattice gives no IO no privilege, so nothing about IO is reported.
    assertEquals(Some("Missing privileges: write() for Cell.write(1) at Test.scala:3"),
      run(compile(program.replace("@write @io", "@read @io"), options: _*), "Main").map(_.getMessage))
  }
}
