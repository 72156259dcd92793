package id.valviria.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import id.valviria.ai.net.ServerSettings
import id.valviria.stub.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the stub server, points the app's server setting at it, launches
 * MainActivity under Robolectric, waits past the splash, optionally taps a nav label (-Dscreen=Paket),
 * then prints the texts on screen and writes target/app-start.png. Not a test (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer(Integer.getInteger("stub.port", 0), "operator@valviria.test", "operator123",
            mapOf("monthly" to 15000L, "yearly" to 150000L)).start()
        println("Stub server: ${server.baseUrl} (operator operator@valviria.test / operator123)")
        ServerSettings(ApplicationProvider.getApplicationContext()).url = server.baseUrl
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitFor("Halo, saya Valviria")
            System.getProperty("screen")?.takeIf { it.isNotBlank() }?.let { label ->
                rule.onAllNodesWithText(label)[0].performClick()
            }
            // About 9 s of app time (animations, typewriter) and 1.5 s of real time (a server reply).
            repeat(30) { rule.mainClock.advanceTimeBy(300); Thread.sleep(50) }
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            println("---- on screen ----")
            texts.forEach { println(it.text) }
            println("-------------------")
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val out = File(System.getProperty("shot", "target/app-start.png")).absoluteFile
                out.parentFile?.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: $out")
            }
        }
        server.stop()
    }
}
