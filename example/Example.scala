import scala.annotation.effects._

object Example {
  // simpleIO's rules: a call of fakePrint with a String needs @simpleOutput
  def fakePrint(s: String): Unit @pure = ()

  def quiet(): Unit @simpleNoIO = ()
  def loud(): Unit @simpleOutput = fakePrint("checked when compiling")
  // an unknown effect is checked when the program runs
  def later(): Unit @unknown = fakePrint("checked when running")

  def main(args: Array[String]): Unit @simpleOutput = { quiet(); later(); println("done") }
}
