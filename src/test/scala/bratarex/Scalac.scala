package bratarex

import java.io.File
import java.nio.file.Files
import scala.reflect.internal.FatalError
import scala.reflect.internal.util.BatchSourceFile
import scala.tools.nsc.{Global, Settings}
import scala.tools.nsc.reporters.StoreReporter

/** scalac with the plug-in loaded from the built classes, as -Xplugin loads it. */
object Scalac {
  private def location(c: Class[_]) = c.getProtectionDomain.getCodeSource.getLocation.getPath
  val classes = location(classOf[EffectsCheckerPlugin])
  val classpath = classes + File.pathSeparator + location(classOf[Option[_]])

  /** The errors' lines and messages (line 0 for an abort), and where the classes went. */
  case class Compiled(errors: List[(Int, String)], out: File) {
    def errorLines = errors.map(_._1).distinct.sorted
  }

  def compile(source: String, pluginOptions: String*): Compiled = {
    val out = Files.createTempDirectory("effects").toFile
    val settings = new Settings(msg => throw new IllegalArgumentException(msg))
    settings.processArguments(List("-Xplugin:" + classes, "-d", out.getPath,
      "-classpath", classpath) ++ pluginOptions.map("-P:effects:" + _), true)
    val reporter = new StoreReporter
    val global = new Global(settings, reporter)
    try {
      new global.Run().compileSources(List(new BatchSourceFile("Test.scala", source)))
      Compiled(reporter.infos.toList.filter(_.severity == reporter.ERROR).map(info => (info.pos.line, info.msg)), out)
    } catch {
      // scalac builds the plug-in through reflection, which wraps what its constructor throws
      case e: java.lang.reflect.InvocationTargetException if e.getCause.isInstanceOf[FatalError] =>
        Compiled(List((0, e.getCause.getMessage.trim.linesIterator.next)), out)
    }
  }

  /** Runs the main of a compiled object; what it threw, if anything. */
  def run(compiled: Compiled, main: String): Option[Throwable] = {
    val loader = new java.net.URLClassLoader(Array(compiled.out.toURI.toURL), getClass.getClassLoader)
    try {
      loader.loadClass(main).getMethod("main", classOf[Array[String]]).invoke(null, Array[String]())
      None
    } catch {
      case e: java.lang.reflect.InvocationTargetException => Some(e.getCause)
    }
  }
}
